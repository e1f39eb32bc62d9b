/*
 * Robolectric tests drive the Live TV tab of the main activity against a local backend that is
 * started before each test and stopped after it. Each test opens the tab through openGuide, which
 * waits until the fragment has an adapter, its progress bar is gone and rows are laid out. The
 * helpers then read channels and programmes back from the list adapter or from the row views.
 * Playback is checked through the next activity the shadow records, and favourites through a fresh
 * query to the remote interface. One test puts a rewriting loopback proxy in front of the backend,
 * and every test runs with the default time zone forced to UTC.
 */
package com.cisco.android.reference.fragment;

import static com.cisco.android.megacable.AppTestSupport.startBackend;
import static com.cisco.android.megacable.AppTestSupport.startMainActivity;
import static com.cisco.android.megacable.AppTestSupport.waitFor;
import static com.cisco.android.megacable.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.R;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.helper.DatePicker;
import com.cisco.android.reference.helper.FavouriteButton;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Product;
import com.cisco.android.reference.model.Program;
import com.cisco.android.reference.model.WishListItem;
import com.cisco.android.reference.playback.PlayMediaNexPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTVFragmentTest {

    /**
     * Owned by one test at a time: created in start and released in stop. Some tests stop it early
     * so that later requests fail.
     */
    private BackendServer backend;
    /**
     * Holds the default zone from before the test, so that stop can put it back and later test
     * classes in the same JVM do not inherit UTC.
     */
    private TimeZone zone;

    @Before
    public void start() {
        // programme times are checked below as minutes past the half hour, which the UTC zone keeps
        zone = TimeZone.getDefault();
        // Set before the backend and activity start, so every date the app formats or parses
        // during the test is in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        backend = startBackend();
    }

    @After
    public void stop() {
        // The backend goes first; the zone is restored only afterwards, so nothing still running
        // against the backend sees a zone change mid-test.
        AppTestSupport.stopBackend(backend);
        TimeZone.setDefault(zone);
    }

    /** Opens the Live TV tab and waits for the grid of the first region. */
    private static LiveTVFragment openGuide(AndroidReferenceSolutionActivity activity) {
        // Navigation index 2 is taken to be the Live TV tab, and the fragment is found under the
        // "livetv" tag. Both must match how the activity registers its tabs, or the cast below
        // gets null or the wrong fragment.
        activity.getActionBar().setSelectedNavigationItem(2);
        LiveTVFragment liveTv = (LiveTVFragment) activity.getSupportFragmentManager().findFragmentByTag("livetv");
        // Returning before the grid is laid out would let the callers' getChildAt(0) return null.
        waitForGrid(liveTv);
        return liveTv;
    }

    private static void waitForGrid(final LiveTVFragment liveTv) {
        // The progress bar is looked up once, up front, so the fragment must already have a view
        // when this is called.
        final View progress = liveTv.getView().findViewById(R.id.progress_bar);
        // All three conditions are needed: the adapter can already be set while a load still shows
        // the progress bar, and list children only exist after a layout pass.
        waitFor(() -> liveTv.getListAdapter() != null && progress.getVisibility() == View.GONE
                && liveTv.getListView().getChildCount() > 0);
    }

    /**
     * Codes come back in adapter order, which is the order the guide shows. Each item is cast to
     * Channel.
     */
    private static List<String> stations(LiveTVFragment liveTv) {
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < liveTv.getListAdapter().getCount(); i++) {
            codes.add(((Channel) liveTv.getListAdapter().getItem(i)).getStationCode());
        }
        return codes;
    }

    /**
     * The two regions share three channels but differ in their local channel and their last
     * channel. A scroll of one row must also move the other rows and the time header.
     */
    @Test
    public void guideShowsTheRegionsChannelsInNumberOrderAndScrollsTogether() {
        LiveTVFragment liveTv = openGuide(startMainActivity());
        Spinner regions = (Spinner) liveTv.getView().findViewById(R.id.region_spinner);
        assertEquals(2, regions.getAdapter().getCount());
        assertEquals("[NEWS24, LOCAL NORTH, SPORTS1, KIDS, MOVIES+]", stations(liveTv).toString());
        ListView rows = liveTv.getListView();
        View first = rows.getChildAt(0);
        assertEquals("NEWS24", ((TextView) first.findViewById(R.id.channel_name)).getText().toString());
        assertTrue(((ViewGroup) first.findViewById(R.id.channel_programs)).getChildCount() > 0);

        // With animate false the spinner tells its listener later. Waiting for DOCS first matters
        // because the old region's grid would satisfy waitForGrid at once.
        regions.setSelection(1, false);
        waitFor(() -> stations(liveTv).contains("DOCS"));
        waitForGrid(liveTv);
        assertEquals("[NEWS24, LOCAL SOUTH, SPORTS1, KIDS, DOCS]", stations(liveTv).toString());

        // The time header's horizontal scroll view is the parent of the time slot layout, not the
        // layout itself.
        HorizontalScrollView timeRow = (HorizontalScrollView) liveTv.getView().findViewById(R.id.time_slot_layout).getParent();
        HorizontalScrollView row0 = (HorizontalScrollView) rows.getChildAt(0).findViewById(R.id.channel_scrollview);
        HorizontalScrollView row1 = (HorizontalScrollView) rows.getChildAt(1).findViewById(R.id.channel_scrollview);
        // The second row is scrolled to 100 px past the first row's current position. The first
        // row and the header must then report the same x, which shows the scrolling is linked from
        // any row.
        int x = row0.getScrollX() + 100;
        row1.scrollTo(x, 0);
        assertEquals(x, row0.getScrollX());
        assertEquals(x, timeRow.getScrollX());
    }

    /**
     * The failing reload has to be answered after the fragment is removed; the test passes only if
     * handling that late answer does not crash.
     */
    @Test
    public void programmesAnsweredAfterTheGuideIsGoneEndQuietly() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        LiveTVFragment liveTv = openGuide(activity);
        // Once the backend is stopped, the reload triggered below fails instead of returning data.
        backend.stop();
        // back on the tab, today's programmes are asked for again; the guide goes before the answer
        activity.getActionBar().setSelectedNavigationItem(0);
        activity.getActionBar().setSelectedNavigationItem(2);
        activity.getSupportFragmentManager().beginTransaction().remove(liveTv).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Lets the pending request finish and its callback run against the removed fragment.
        AppTestSupport.waitForRequests();
        // Shows the fragment really was detached when the answer came.
        assertEquals(null, liveTv.getActivity());
    }

    /** The first programme block of the first row. */
    private static View firstProgramme(LiveTVFragment liveTv) {
        // Assumes the grid is laid out: the first row's programme container, then its first block.
        return ((ViewGroup) liveTv.getListView().getChildAt(0).findViewById(R.id.channel_programs)).getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the player screen to be started and returns the URL it was given. */
    private static String playedUrl(AndroidReferenceSolutionActivity activity) {
        // A one-element array lets the lambda store the Intent, because a lambda can only capture
        // effectively final locals. getNextStartedActivity removes the intent it returns, so it
        // must be kept here.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PlayMediaNexPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        // The player receives its stream URL in the "CUSTOM_URL" extra.
        return started[0].getStringExtra("CUSTOM_URL");
    }

    @Test
    public void tappingAProgrammeOpensItsDetailsAndTappingAgainClosesThem() {
        LiveTVFragment liveTv = openGuide(startMainActivity());
        View details = liveTv.getView().findViewById(R.id.program_details);
        View block = firstProgramme(liveTv);
        // The expected texts are taken from the adapter's own first programme, so the assertions
        // do not depend on the fixture's wording.
        Program programme = ((Channel) liveTv.getListAdapter().getItem(0)).getPrograms().get(0);

        block.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(programme.getShortTitle(), text(details, R.id.program_title));
        assertEquals(programme.getShortDescription(), text(details, R.id.episode_description));
        // Only a suffix is checked, so the genre label may carry a prefix before the genres.
        assertTrue(text(details, R.id.program_genre).endsWith(programme.getGenres()));
        // While signed out, the details panel shows a prompt to log in to watch.
        assertEquals(View.VISIBLE, details.findViewById(R.id.login_to_watch_text).getVisibility());

        // A second tap on the same block toggles the panel off again.
        block.performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void watchOfAnEntitledChannelPlaysItsLiveStream() {
        // The entitlement is marked before the activity starts, so it already exists when the
        // guide loads after sign-in.
        backend.markPaid(AppTestSupport.USERNAME, "LIVE-PACK");
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        LiveTVFragment liveTv = openGuide(activity);
        firstProgramme(liveTv).performClick();
        View details = liveTv.getView().findViewById(R.id.program_details);
        // An entitled channel labels the button with the watch-channel string rather than the
        // preview one.
        assertEquals(activity.getString(R.string.watch_channel), text(details, R.id.watch_button));

        details.findViewById(R.id.watch_button).performClick();
        String url = playedUrl(activity);
        // The URL must be the first channel's HLS URL, served by the loopback backend as the live
        // stream of channel 5001.
        assertEquals(((Channel) liveTv.getListAdapter().getItem(0)).geturlHls(), url);
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/media/live-5001.m3u8"));
    }

    /**
     * The same flow without markPaid: the button reads as a preview and plays the channel's
     * preview stream.
     */
    @Test
    public void previewOfAChannelNotPaidForPlaysItsTrailer() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        LiveTVFragment liveTv = openGuide(activity);
        firstProgramme(liveTv).performClick();
        View details = liveTv.getView().findViewById(R.id.program_details);
        assertEquals(activity.getString(R.string.preview), text(details, R.id.watch_button));

        details.findViewById(R.id.watch_button).performClick();
        assertTrue(playedUrl(activity).endsWith("/media/preview-5001.m3u8"));
    }

    @Test
    public void playingWhileSignedOutAsksToSignInThenPlays() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        LiveTVFragment liveTv = openGuide(activity);
        // Tapping the channel logo while signed out opens the "signin" dialog and starts no
        // player.
        liveTv.getListView().getChildAt(0).findViewById(R.id.channel_image).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("signin") != null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        View signInView = activity.getSupportFragmentManager().findFragmentByTag("signin").getView();
        ((EditText) signInView.findViewById(R.id.email)).setText(AppTestSupport.USERNAME);
        ((EditText) signInView.findViewById(R.id.password)).setText(AppTestSupport.PASSWORD);
        // Once signed in, playback goes ahead on its own. The account has paid for nothing, so the
        // preview stream is played.
        signInView.findViewById(R.id.sign_in_button).performClick();
        assertTrue(playedUrl(activity).endsWith("/media/preview-5001.m3u8"));
    }

    @Test
    public void starOnAChannelRowAddsAndRemovesAFavouriteChannel() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        LiveTVFragment liveTv = openGuide(activity);
        View star = liveTv.getListView().getChildAt(0).findViewById(R.id.favourite_button);

        // The star is disabled while its request is in flight, so the wait needs both the enabled
        // state and the fav_on drawable.
        star.performClick();
        waitFor(() -> star.isEnabled() && shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.fav_on);
        // The first row is channel 5001, so the backend's favourite list holds exactly that code.
        assertEquals("[5001]", favouriteChannels().toString());

        star.performClick();
        waitFor(() -> star.isEnabled() && shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.fav_off);
        assertEquals("[]", favouriteChannels().toString());
    }

    @Test
    public void channelStarGivenAFilmAddsTheFilm() throws Exception {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        // The details fragment keeps its product in the private m_product field, which is read by
        // reflection to get a film Product for the star.
        java.lang.reflect.Field shown = ProductDetailsFragment.class.getDeclaredField("m_product");
        shown.setAccessible(true);
        Product film = (Product) shown.get(OnDemandTestSupport.openFromOnDemand(activity, "MOV-1003", false));
        LiveTVFragment liveTv = openGuide(activity);
        FavouriteButton star = (FavouriteButton) liveTv.getListView().getChildAt(0).findViewById(R.id.favourite_button);

        // The star on the channel row is switched to the film, with both flags false.
        star.setProduct(film, false, false);
        star.performClick();
        waitFor(() -> star.isEnabled() && shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.fav_on);
        // The favourite channel list stays empty, so the tap no longer targeted the row's channel.
        assertEquals("[]", favouriteChannels().toString());
    }

    /** The account's favourite channels as the backend holds them. */
    private static List<String> favouriteChannels() {
        final List<String> skus = new ArrayList<String>();
        final boolean[] done = new boolean[1];
        // The query passes 0, 10 and "name" as given. Results arrive in the completion handler.
        RemoteInterface.getDefaultInterface().getEPGClientFavourites(0, 10, "name",
                new RemoteInterface.CompletionHandler<ArrayList<WishListItem>>() {
                    @Override
                    public void onCompletion(ArrayList<WishListItem> items) {
                        for (WishListItem item : items) {
                            skus.add(item.getSku());
                        }
                        // The flag is set only after every SKU has been added, so the wait returns
                        // a complete list.
                        done[0] = true;
                    }
                });
        waitFor(() -> done[0]);
        return skus;
    }

    @Test
    public void pickingADateLoadsTheProgrammesOfThatTime() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        LiveTVFragment liveTv = openGuide(activity);
        liveTv.getView().findViewById(R.id.date_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DateTimePicker") != null);
        DateTimePickerFragment picker = (DateTimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("DateTimePicker");
        DatePicker wheels = (DatePicker) picker.getView().findViewById(R.id.datePicker);
        // Three days ahead at 21:00 UTC, because the default zone is UTC during these tests.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, 3);
        chosen.set(Calendar.HOUR_OF_DAY, 21);
        chosen.set(Calendar.MINUTE, 0);
        // The picker's listener is called directly with the chosen time, instead of turning the
        // wheels.
        wheels.getOnTimeChangedListener().onTimeDecided(chosen);
        picker.getView().findViewById(R.id.done_button).performClick();
        waitForGrid(liveTv);

        // The date button shows the chosen day as yyyy/MM/dd.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(chosen.getTime()), text(liveTv.getView(), R.id.date_button));
        long at = chosen.getTimeInMillis();
        for (int i = 0; i < liveTv.getListAdapter().getCount(); i++) {
            boolean covered = false;
            for (Program p : ((Channel) liveTv.getListAdapter().getItem(i)).getPrograms()) {
                // A programme covers the moment when it starts at or before it and ends after it.
                // For example, 20:30–21:30 covers 21:00, but 20:30–21:00 does not.
                covered |= !p.getStartDate().after(new Date(at)) && p.getEndDate().after(new Date(at));
            }
            assertTrue("channel " + i, covered);
        }

        // back on the tab later, the guide is today's again
        activity.getActionBar().setSelectedNavigationItem(0);
        activity.getActionBar().setSelectedNavigationItem(2);
        waitFor(() -> covers(liveTv, System.currentTimeMillis()));
    }

    /**
     * Only the first channel is checked. A null adapter answers false, so waitFor keeps polling
     * while the guide reloads.
     */
    private static boolean covers(LiveTVFragment liveTv, long at) {
        if (liveTv.getListAdapter() == null) {
            return false;
        }
        for (Program p : ((Channel) liveTv.getListAdapter().getItem(0)).getPrograms()) {
            if (p.getStartDate().getTime() <= at && p.getEndDate().getTime() > at) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void noPlaybackWhileOtherAudioPlays() {
        AndroidReferenceSolutionActivity activity = startMainActivity();
        signIn(activity);
        LiveTVFragment liveTv = openGuide(activity);
        // The shadow reports that other music is playing before the channel logo is tapped.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        liveTv.getListView().getChildAt(0).findViewById(R.id.channel_image).performClick();
        // The exact toast text is checked, and no player activity may have started.
        assertEquals("Por favor, detener el reproductor otra corriendo", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void regionWhoseChannelsCannotBeLoadedSaysNoProgrammes() {
        LiveTVFragment liveTv = openGuide(startMainActivity());
        // With the backend stopped, the new region's channel request is bound to fail.
        backend.stop();
        ((Spinner) liveTv.getView().findViewById(R.id.region_spinner)).setSelection(1, false);
        // an earlier request still in flight may fail too: wait for the region's own answer
        waitFor(() -> liveTv.getActivity().getString(R.string.no_programs).equals(ShadowToast.getTextOfLatestToast())
                && liveTv.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // After the failure the list itself stays visible rather than being hidden.
        assertEquals(View.VISIBLE, liveTv.getListView().getVisibility());
    }

    /**
     * A loopback server in front of the backend that moves every programme 13 minutes earlier,
     * as a guide whose programmes do not start on the half hour.
     */
    private HttpServer offHalfHourGuide() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // Every request is forwarded with its raw path and query to the backend's port.
            String target = "http://127.0.0.1:" + backend.getPort() + exchange.getRequestURI().getRawPath()
                    + "?" + exchange.getRequestURI().getRawQuery();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The backend's body is read whole and later replayed with status 200.
            try (InputStream in = new URL(target).openStream()) {
                in.transferTo(body);
            }
            byte[] reply = body.toByteArray();
            // Only schedule responses are rewritten; every other reply passes through unchanged.
            if (target.contains("/schedules?")) {
                try {
                    // The pattern has a literal .000Z, so it reads and writes whole seconds in
                    // UTC.
                    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
                    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    JSONArray schedules = new JSONArray(new String(reply, "UTF-8"));
                    for (int i = 0; i < schedules.length(); i++) {
                        JSONArray events = schedules.getJSONObject(i).getJSONArray("events");
                        for (int j = 0; j < events.length(); j++) {
                            JSONObject times = events.getJSONObject(j).getJSONObject("programSchedule");
                            for (String key : new String[] {"startDate", "endDate"}) {
                                // Both ends of every event move 13 minutes earlier, for example
                                // 20:30:00.000Z becomes 20:17:00.000Z.
                                times.put(key, utc.format(new Date(utc.parse(times.getString(key)).getTime() - 13 * 60000L)));
                            }
                        }
                    }
                    reply = schedules.toString().getBytes("UTF-8");
                } catch (Exception e) {
                    // Wrapped because the exchange handler may only throw IOException.
                    throw new IOException(e);
                }
            }
            // The length is taken after the rewrite, so it matches the bytes actually sent.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        proxy.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The proxy's base URL is stored under the app's vod_url preference key, so the activity
        // started afterwards sends its requests through the proxy. commit writes synchronously,
        // before the activity reads the preference.
        app.getSharedPreferences("AndroidReferenceSolutionActivity", Context.MODE_PRIVATE).edit().putString(app.getString(R.string.vod_url),
                "http://127.0.0.1:" + proxy.getAddress().getPort() + "/RefSolnIntegration/").commit();
        return proxy;
    }

    /** The guide widens its window to the first and last programmes and rounds it to the half hour. */
    @Test
    public void wideningTheWindowLeavesTheProgrammesTimesAlone() throws Exception {
        // The proxy must be set up before startMainActivity reads the base URL.
        HttpServer proxy = offHalfHourGuide();
        try {
            LiveTVFragment liveTv = openGuide(startMainActivity());
            for (int i = 0; i < liveTv.getListAdapter().getCount(); i++) {
                List<Program> programmes = ((Channel) liveTv.getListAdapter().getItem(i)).getPrograms();
                // Epoch minutes modulo 30 give the offset past the half hour in UTC. A start at
                // 20:17 gives 17, and one at 20:47 gives 47 % 30 = 17. This shows the grid's
                // rounded window did not alter the programmes' own times.
                assertEquals(17, programmes.get(0).getStartDate().getTime() / 60000 % 30);
                assertEquals(17, programmes.get(programmes.size() - 1).getEndDate().getTime() / 60000 % 30);
            }
            String firstTime = text(firstProgramme(liveTv), R.id.program_time);
            // The first block's time label must show a :17 or :47 minute.
            assertTrue(firstTime, firstTime.contains(":17") || firstTime.contains(":47"));
        } finally {
            // The proxy is stopped at once, even when an assertion fails.
            proxy.stop(0);
        }
    }
}
