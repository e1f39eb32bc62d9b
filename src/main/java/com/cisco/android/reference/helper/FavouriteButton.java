/*
 * Shows a star toggle for one product or channel, reflecting whether its SKU is in the shared
 * WishListCache and adding or removing it through RemoteInterface when tapped. A successful
 * request updates the cache, which signals SYNCHED to every registered button, and update then
 * redraws the star; a failed one restores the star and shows the server message. When the user is
 * not signed in, a tap records a pending add and opens sign-in, and the next SYNCHED signal while
 * logged in replays the tap. Star changes are posted on a Handler after _delay milliseconds, 600
 * after a tap and 0 otherwise.
 */
package com.cisco.android.reference.helper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Product;

import java.util.Observable;
import java.util.Observer;

public class FavouriteButton extends ImageButton implements Observer
{
    /**
     * When both are set, the product takes precedence in getProductSku and isChannel.
     */
    private Product _product = null;
    private Channel _channel = null;
    /**
     * Read in update: only when true does an IN_PROGRESS signal swap the star for the progress
     * animation.
     */
    private boolean _showProgresOnSynch = false;
    private boolean _synchOnSetProduct = true;
    /**
     * Set when a tap happens while signed out, so the tap can be replayed once the sign-in sync
     * reports SYNCHED.
     */
    private boolean _pendingFavouriteAdd = false;
    /**
     * Milliseconds that the next star redraw waits; performOnClick sets 600 and each posted redraw
     * resets it to 0.
     */
    private int _delay = 0;
    
    public FavouriteButton(Context context)
    {
        super(context);
        init();
    }

    public FavouriteButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public FavouriteButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Starts hidden and only becomes visible once a product or channel is set. The shared cache's
     * observable keeps a reference to this view until it leaves its window.
     */
    private void init()
    {
        setBackgroundResource(R.drawable.fav_off);
        setOnClickListener(FavouriteButtonListener);
        setVisibility(GONE);
        WishListCache.addObserver(this);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Observable skips an observer already registered, so this call after the one in init adds
        // no duplicate; it re-registers a view that was detached and attached again.
        WishListCache.addObserver(this);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        WishListCache.deleteObserver(this);
    }
    
    private String getProductSku()
    {
    	// Empty when neither a product nor a channel is set; the product's SKU overrides the
    	// channel key when both are present.
    	String sku = "";
    	
    	if (_channel != null)
    	{
    		sku = _channel.getChannelPk();
    	}
    	
    	if (_product != null)
    	{
    		sku = _product.getSku();
    	}
    	
    	return sku;
    }
    
    private boolean isChannel()
    {
    	// The product wins when both are set, as in getProductSku.
    	return _channel != null && _product == null;
    }
    
    private void showErrorMessage(String msg)
    {
    	// Null or empty messages show no dialog, leaving only the restored star.
    	if (msg != null && msg.length() > 0)
    	{
            CustomDialog.show(AndroidReferenceSolutionActivity.getContext(), "", msg);
    	}
    }
    
    private void performOnClick()
    {
    	// With nothing to act on, a pending replay is simply dropped.
    	if (_product == null && _channel == null)
    	{
    		_pendingFavouriteAdd = false;
    	}
        else
        {
        	// Delays the star redraw that follows the cache signal by 600 ms after a tap.
        	_delay = 600;
        	
        	if (WishListCache.isInWishList(getProductSku()))
        	{
        		// A replayed tap only ever adds: if the sign-in sync shows the item already saved,
        		// the pending flag is cleared and nothing is removed.
        		if (_pendingFavouriteAdd)
        		{
        			_pendingFavouriteAdd = false;
        		}
        		else
        		{
            		showProgressAnimation();
                    RemoteInterface.getDefaultInterface().removeFromWishList(isChannel(), getProductSku(), new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                        @Override
                        public void onCompletion(Boolean t, String msg)
                        {
                            // On success the progress animation is left running;
                            // removeFromWishListCache signals SYNCHED, and update's
                            // updateStarState replaces it with the off star.
                            if (t)
                            {
                            	WishListCache.removeFromWishListCache(getProductSku());
                            }
                            else
                            {
                            	hideProgressAnimation();
                                showErrorMessage(msg);
                            }
                        }
                    });
        		}
        	}
        	else
        	{
            	// Cleared before the request, so the SYNCHED signal raised by addToWishListCache
            	// does not replay the tap a second time.
            	_pendingFavouriteAdd = false;
                showProgressAnimation();
                RemoteInterface.getDefaultInterface().addToWishList(isChannel(), getProductSku(), new RemoteInterface.MessageCompletionHandler<Boolean, String>() {
                    @Override
                    public void onCompletion(Boolean t, String msg)
                    {
                        if (t)
                        {
                            WishListCache.addToWishListCache(getProductSku());
                        }
                        else
                        {
                        	hideProgressAnimation();
                            showErrorMessage(msg);
                        }
                    }
                });        		
        	}
        }    	
    }
    
    private void showStarOn()
    {
    	// The Handler binds to the calling thread's Looper, so the redraw runs on that thread
    	// after _delay ms.
    	Handler h = new Handler();
    	h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showStar();
	            _delay = 0;
			}
		}, _delay);    	
    }
    
    private void showStar()
    {
        setBackgroundResource(R.drawable.fav_on);
        
        setEnabled(true);
    }
    
    private void hideStar()
    {
        setBackgroundResource(R.drawable.fav_off);
        
        setEnabled(true);
    }
    
    private void showStarOff()
    {
    	Handler h = new Handler();
    	h.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hideStar();
	            _delay = 0;
			}
		}, _delay);
    }
    
    private void showProgressAnimation()
    {
    	setEnabled(false);
        
        setBackgroundResource(R.drawable.wishlist_progress_animation);
        // The cast needs the wishlist_progress_animation resource to be a frame animation; the
        // button stays disabled until showStar or hideStar re-enables it.
        AnimationDrawable frameAnimation = (AnimationDrawable)getBackground();
        frameAnimation.start();
    }
    
    private void hideProgressAnimation()
    {
        updateStarState();
    }
    
    private OnClickListener FavouriteButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Signed-out taps go to the sign-in screen instead; the tap itself is replayed from
            // update once the sync after login completes.
            if (!RemoteInterface.getDefaultInterface().isLoggedIn())
            {
            	_pendingFavouriteAdd = true;
            	
                AndroidReferenceSolutionActivity activity = (AndroidReferenceSolutionActivity)AndroidReferenceSolutionActivity.getContext();
                if (activity != null)
                {
                    activity.signInClicked(null);
                }
            }
            else
                performOnClick();
           
        }
    };

    
    public void setProduct(Product product, boolean showProgressOnSynch, boolean synchOnSetProduct)
    {
    	_showProgresOnSynch = showProgressOnSynch;
    	_synchOnSetProduct = synchOnSetProduct;
    	
        _product = product;
        
        // With synchOnSetProduct false the star reflects the cache as it stands; a later SYNCHED
        // signal redraws it.
        if (_synchOnSetProduct && RemoteInterface.getDefaultInterface().isLoggedIn())
        {
            WishListCache.synchWishList();
        }
        
        if (_product != null)
        {
        	setVisibility(VISIBLE);
        }
        
        if (WishListCache.isInWishList(getProductSku()))
        {
        	showStarOn();
        }
        else
        {
        	showStarOff();
        }
    }
    
    public void setProduct(Channel product, boolean showProgressOnSynch, boolean synchOnSetProduct)
    {
    	_showProgresOnSynch = showProgressOnSynch;
    	_synchOnSetProduct = synchOnSetProduct;
    	
        _channel = product;
        
        if (_synchOnSetProduct && RemoteInterface.getDefaultInterface().isLoggedIn())
        {
            WishListCache.synchWishList();
        }
        
        if (_channel != null)
        {
        	setVisibility(VISIBLE);
        }
        
        if (WishListCache.isInWishList(getProductSku()))
        {
        	showStarOn();
        }
        else
        {
        	showStarOff();
        }
    }    
    
    private boolean isProductEntitled()
    {
    	// Checks the channel first, the reverse of getProductSku; false when neither is set.
    	if (_channel != null)
    	{
    		return _channel.isEntitled();
    	}
    	
    	if (_product != null)
    	{
    		return _product.isEntitled();
    	}
    	
    	return false;
    }
    
    private void updateStarState()
    {
        // With no product or channel set the button is left as it is.
        if (_product != null || _channel != null)
        {
        	setVisibility(VISIBLE);
        	
        	if (WishListCache.isInWishList(getProductSku()))
        	{
        		showStarOn();
        	}
        	else
        	{
        		showStarOff();
        	}
        }
    }
    
    @Override
    public void update(Observable observable, Object data)
    {
        if (observable instanceof WishListCacheState)
        {
            WishListCache.WishListState state = (WishListCache.WishListState)data;
            
            switch (state)
            {
            case IN_PROGRESS:
                // Both the opt-in flag and a bound item are needed, so buttons with nothing bound
                // stay hidden during a sync.
                if (_showProgresOnSynch && (_product != null || _channel != null))
                {
                	setVisibility(VISIBLE);
                	showProgressAnimation();
                }
                break;
                
            case SYNCHED:
                updateStarState();
                
                // Replays a tap made while signed out, using whatever product or channel is bound
                // when the sync completes.
                if (RemoteInterface.getDefaultInterface().isLoggedIn() &&
                    _pendingFavouriteAdd)
                {
                	performOnClick();
                }
            	break;
            	
            case CLEARED:
                updateStarState();
               	break;
                
			default:
				break;
            }
        }
    }
}
