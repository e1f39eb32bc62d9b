package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VODFragmentTest {

    private BackendServer backend;

    @Before
    public void start() {
        backend = startBackend();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void onDemandScreenFillsFromTheBackend() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        final ViewFlipper featured = (ViewFlipper) activity.findViewById(R.id.featured_flipper);
        final ListView rows = (ListView) activity.findViewById(R.id.category_list_view);
        final Spinner genres = (Spinner) activity.findViewById(R.id.genre_spinner);
        waitFor(() -> featured.getChildCount() > 0 && rows.getAdapter() != null && rows.getAdapter().getCount() > 0
                && genres.getAdapter() != null && genres.getAdapter().getCount() > 1);
        assertTrue(featured.getChildCount() > 0);
    }
}
