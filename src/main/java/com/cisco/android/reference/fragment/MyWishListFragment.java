/*
 * Shows the signed-in user's wish list and lets the user open an item's details or remove it.
 * onCreateView registers the fragment as an observer of the shared RemoteInterface, then either
 * fetches the list through getProducts or asks the activity to sign in. Boolean notifications in
 * update fetch the list again on true and clear it on false. getProducts stores the result in
 * _wishListItems and rebuilds the adapter, which binds each row and wires its tap and remove
 * button. Removal updates the server and WishListCache, then fetches the list again; onDestroy
 * undoes the observer registration.
 */
package com.cisco.android.reference.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.WishListCache;
import com.cisco.android.reference.model.Genre;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.WishListItem;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MyWishListFragment extends ListFragment implements Observer {

    /**
     * Binds each WishListItem into a wishlist_product_list_item row: image, title, rating,
     * description, type label, length and genres. getView inflates its own row and never calls
     * super, so the layout and text view id passed to the super constructor are not used to build
     * rows.
     */
    private class MyWishlistArrayAdapter extends ArrayAdapter<WishListItem> {

        /**
         * Maps null and the literal strings "null" and "n/a" (in any case) to an empty string, so
         * placeholder values from the model never reach a TextView; for example "N/A" gives "".
         */
        private String normalizeString(String strInput) {
            if (strInput == null
                    || strInput.equalsIgnoreCase("null")
                    || strInput.equalsIgnoreCase("n/a")) {
                return "";
            }

            return strInput;
        }

        public MyWishlistArrayAdapter(ArrayList<WishListItem> wishListItems) {
            // getActivity() supplies the context, so the adapter must be built while the fragment
            // is attached; getProducts checks this before building one, and onResume runs while
            // attached.
            super(getActivity(), R.layout.myvault_cell, R.id.category_title, _wishListItems);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // check if we have a view to recycle, if not, inflate a new one
            if (rowView == null) {
                // Inflated with a null parent, so the row is not attached here and the ListView
                // adds it itself.
                rowView = inflater.inflate(R.layout.wishlist_product_list_item, null);
            }

            final WishListItem wishListItem = getItem(position);

            // The listener is set again on every bind because a recycled row still holds the
            // listener from its previous item; it captures this bind's position. The size check
            // skips the tap if the list has since shrunk below that position.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_wishListItems.size() > position) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                        // setSkuToParentSku is applied to a new WishListItem built from the stored
                        // one, not to the object held in _wishListItems.
                        WishListItem copyItem = new WishListItem(_wishListItems.get(position));
                        copyItem.setSkuToParentSku();

                        ProductDetailsFragment fragment = new ProductDetailsFragment(copyItem);

                        AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity) getActivity();

                        // Detach, add and addToBackStack go into one transaction, so pressing Back
                        // pops it and reattaches the wish list in place of the details fragment.
                        transaction.detach(MyWishListFragment.this);
                        transaction.add(R.id.fragment_container, fragment, "product_details_fragment");
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });

            if (wishListItem != null) {

                ImageView productImage = (ImageView) rowView.findViewById(R.id.show_details_image);
                ImageView view = (ImageView) rowView.findViewById(R.id.image_divider);
                TextView productTitle = (TextView) rowView.findViewById(R.id.product_title);
                TextView productDuration = (TextView) rowView.findViewById(R.id.product_duration);
                TextView productGenre = (TextView) rowView.findViewById(R.id.product_genre);
                TextView productDescription = (TextView) rowView.findViewById(R.id.product_description);
                TextView rated = (TextView) rowView.findViewById(R.id.rated);
                TextView videoContentTypeTextView = (TextView) rowView.findViewById(R.id.video_content_type);

                Button remove = (Button) rowView.findViewById(R.id.remove_button);

                // Removal uses the item captured at bind time, not a lookup by position when
                // tapped.
                remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (wishListItem != null) {
                            doRemoveFromFavourites(wishListItem);
                        }
                    }
                });

                if (rated != null) {
                    rated.setText(wishListItem.getParentalRating());
                }

                ImageDownloader.download(wishListItem.getImageUrl(), productImage);

                if (productDescription != null) {
                    productDescription.setText(normalizeString(wishListItem.getShortDescription()));
                }

                productTitle.setText(wishListItem.getName());

                String displayString = null;
                String videoContentType = wishListItem.getVideoContentType();

                // A type of "tvshow" in any case picks the tvshow label, and any other non-null
                // type picks the movie label; a null type leaves displayString null, and
                // normalizeString then shows it as "".
                if (videoContentType != null) {
                    videoContentType = videoContentType.toLowerCase();

                    if (videoContentType.compareToIgnoreCase("tvshow") == 0) {
                        displayString = getResources().getString(R.string.tvshow);
                    } else {
                        displayString = getResources().getString(R.string.movie);
                    }
                }

                // The " | " separator is added only when there is both a label and a non-empty
                // length; for example a movie with length "95 min" shows the movie label plus " |
                // " beside "95 min", while an empty length shows the bare label.
                if(displayString!=null&&wishListItem.getLength()!=null&&wishListItem.getLength().length()>0) {
                	displayString = displayString + " | ";
                }              

                videoContentTypeTextView.setText(normalizeString(displayString));

                if(displayString==null) {
                	productDuration.setText(normalizeString(wishListItem.getLength()));
                }
                else {
                	productDuration.setText(normalizeString(wishListItem.getLength()));
                }

                // Genre names are joined with commas and no spaces, each passed through
                // normalizeString; for example "Drama" and "n/a" give "Drama,". A null or empty
                // genre list clears the field.
                String genres = new String("");
                if (wishListItem.getGenres() != null && wishListItem.getGenres().size() > 0) {
                    for (int i = 0; i < wishListItem.getGenres().size(); i++) {
                        if (i == 0) {
                            genres = normalizeString(wishListItem.getGenres().get(i).getName());
                        } else {
                            genres += "," + normalizeString(wishListItem.getGenres().get(i).getName());
                        }
                    }

                    productGenre.setText(genres);
                } else {
                    productGenre.setText("");
                }
            }

            return rowView;
        }
    }

    /**
     * The last list returned by the remote interface. It is null before the first successful fetch
     * and after a logout or failed fetch; onResume uses this to choose between showing the list
     * and only hiding the spinner.
     */
    private ArrayList<WishListItem> _wishListItems;

    private static String _searchText = new String("");

    private ProgressBar _progressBar;

    private String _contentType;

    @SuppressLint("NewApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.mywishlist_main, container, false);
        
        // Keeps this instance and its fields, including _wishListItems, when the activity is
        // recreated.
        setRetainInstance(true);

        // Runs on every onCreateView and is paired with deleteObserver in onDestroy;
        // java.util.Observable does not add an observer that is already registered.
        RemoteInterface.getDefaultInterface().addObserver(this);

        _progressBar = (ProgressBar) ret.findViewById(R.id.progress_bar);

        // When not logged in, the activity's sign-in flow starts; a later true notification in
        // update fetches the list if the fragment is visible then.
        if (RemoteInterface.getDefaultInterface().isLoggedIn()) {
            getProducts();
        } else if (getActivity() != null) {
            ((AndroidReferenceSolutionActivity) getActivity()).signInClicked(null);
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RemoteInterface.getDefaultInterface().deleteObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored list is shown at once. If logged out with no list, only the spinner is hidden.
        // If logged in with no list yet, the spinner keeps running until the fetch started in
        // onCreateView returns.
        if (_wishListItems != null) {
            setListAdapter(new MyWishlistArrayAdapter(_wishListItems));

            getListView().setVisibility(ListView.VISIBLE);
            _progressBar.setVisibility(View.GONE);
        } else if (!RemoteInterface.getDefaultInterface().isLoggedIn()) {
            _progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable obs, Object obj) {
        // The notification argument is read as a Boolean login state: true for signed in, false
        // for signed out.
        if (obs instanceof RemoteInterface) {
            // A logout drops the cached list even while the fragment is hidden or detached, so
            // the next user does not see it. Otherwise notifications are ignored then.
            if (!(Boolean) obj) {
                _wishListItems = null;
                setListAdapter(null);
            }
            // Refetching and UI changes happen only while the fragment is visible; on logout this
            // branch also hides the spinner, but only while the fragment is still in an activity.
            if (isVisible()) {
                if ((Boolean) obj) {
                    getProducts();
                } else {
                    _wishListItems = null;

                    if (getActivity() != null) {
                        setListAdapter(null);
                        _progressBar.setVisibility(View.GONE);
                        getListView();
                    }
                }
            }
        }
    }

    /**
     * Hides the list and shows the spinner while a view exists, then requests the wish list
     * asynchronously. A non-null result that arrives while the fragment is attached replaces
     * _wishListItems and the adapter; any other result clears both.
     */
    private void getProducts() {

        if (getView() != null) {
            getListView().setVisibility(View.INVISIBLE);
            _progressBar.setVisibility(View.VISIBLE);
        }

        RemoteInterface.getDefaultInterface().getWishList(new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {

            @Override
            public void onCompletion(ArrayList<WishListItem> wishListItems) {
                Log.d("#GETPRODUCTS#", "getProducts onComplete");

                if (getActivity() != null && wishListItems != null) {
                    Log.d("#GETPRODUCTS#", "getProducts onComplete size returned " + wishListItems.size());

                    _wishListItems = wishListItems;

                    setListAdapter(new MyWishlistArrayAdapter(_wishListItems));

                    if (getView() != null) {
                        _progressBar.setVisibility(View.GONE);
                        ListView listView = getListView();

                        if (listView != null) {
                            listView.setVisibility(ListView.VISIBLE);
                            // setDividerHeight takes pixels, so this sets a 5-pixel gap between
                            // rows.
                            listView.setDividerHeight(5);
                        }
                    }
                } else {
                    // Reached on a null result or when the fragment has left its activity; either
                    // case drops the stored list.
                    _wishListItems = null;

                    setListAdapter(null);
                    _progressBar.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Repeats the navigation from the row listener in getView: a copy of the tapped item with its
     * sku set to its parent sku opens in ProductDetailsFragment, and Back returns to this list.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (_wishListItems.size() > position) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            WishListItem copyItem = new WishListItem(_wishListItems.get(position));
            copyItem.setSkuToParentSku();

            ProductDetailsFragment fragment = new ProductDetailsFragment(copyItem);

            AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity) getActivity();

            transaction.detach(this);
            transaction.add(R.id.fragment_container, fragment, "product_details_fragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Asks the remote interface to remove the product's sku, passing false as the first argument.
     * On success it drops the sku from WishListCache and fetches the list again, so the rows match
     * the server. On failure it only shows a toast, and only while attached. A null product does
     * nothing.
     */
    private void doRemoveFromFavourites(final Product product) {
        if (product != null) {
            RemoteInterface.getDefaultInterface().removeFromWishList(false, product.getSku(),
                    new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                        @Override
                        public void onCompletion(Boolean status, String message) {
                            if (status) {
                                // The toast is left out once the fragment has left its activity;
                                // the cache and the list are still updated.
                                if (getActivity() != null) {
                                    Toast t = Toast.makeText(getActivity(),
                                            "\"" + product.getName() + "\" " + getActivity().getResources().getString(R.string.has_been_removed_from_wishlist),
                                            10000);
                                    t.show();
                                }

                                WishListCache.removeFromWishListCache(product.getSku());
                                getProducts();
                            } else if (getActivity() != null) {
                                Toast t = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.failed_to_remove_product_from_wishlist), 5000);
                                t.show();
                            }
                        }
                    });
        }
    }
}
