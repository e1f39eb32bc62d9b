package com.cisco.android.megacable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import com.cisco.android.reference.fragment.VODFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidReferenceSolutionActivityTest {

    @Test
    public void startsOnTheOnDemandScreenWithItsTabs() {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.append(bar.getTabAt(i).getText()).append('|');
        }
        assertEquals("On Demand|Free|Live TV|My Vault|Settings|", tabs.toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VODFragment);
    }
}
