/*
 * Tests the Live TV date and time picker: dragging its wheels with synthetic touches changes the
 * chosen hour and minute, Done hands the choice to the Live TV screen even after the activity is
 * recreated, and the date wheel gets the right day across a daylight-saving change. Private fields
 * are read by reflection to compare the picker's state with what the screen took. No backend is
 * started, so these tests depend only on the picker's own behaviour.
 */
package com.cisco.android.reference.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cisco.android.megacable.AndroidReferenceSolutionActivity;
import com.cisco.android.megacable.AppTestSupport;
import com.cisco.android.megacable.R;
import com.cisco.android.reference.helper.DatePicker;
import com.cisco.android.reference.helper.VerticalWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerFragmentTest {

    /** Drags a wheel up by about two items, as a finger would, and lets it settle. */
    private static void drag(VerticalWheelView wheel) {
        // Touches at the wheel's centre; x never changes, so only vertical movement is sent.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        // One item's height: for example, a 300-pixel wheel showing 5 items gives a 60-pixel step.
        float step = wheel.getHeight() / (float) wheel.getVisibleItems();
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of step/5, 40 ms apart, bring the finger up by two whole items (10 × 12 =
            // 120 pixels with the numbers above) over 400 ms.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x, y - i * step / 5, 0));
        }
        // The finger lifts at two steps up, one second after it went down, which leaves little
        // speed for a fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 2 * step, 0));
        // Three seconds of fake time lets the wheel's scroll animation finish and snap to an item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass is not found.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Opens the Live TV date picker and returns the Live TV screen. */
    private static LiveTVFragment openPicker(AndroidReferenceSolutionActivity activity) {
        // Navigation tab index 2 is taken to be Live TV; the fragment is then looked up by the tag
        // "livetv".
        activity.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        LiveTVFragment liveTv = (LiveTVFragment) activity.getSupportFragmentManager().findFragmentByTag("livetv");
        liveTv.getView().findViewById(R.id.date_button).performClick();
        // A second of fake time lets the picker dialog come up and lay out its wheels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return liveTv;
    }

    private static DateTimePickerFragment picker(AndroidReferenceSolutionActivity activity) {
        return (DateTimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("DateTimePicker");
    }

    @Test
    public void liveTvDatePickerWheelsMoveToAnotherHourAndMinute() throws Exception {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        LiveTVFragment liveTv = openPicker(activity);

        DateTimePickerFragment picker = picker(activity);
        DatePicker datePicker = (DatePicker) picker.getView().findViewById(R.id.datePicker);
        // A copy, so the comparison below is against the time before the drags, whether or not the
        // picker changes the calendar it returns.
        Calendar before = (Calendar) datePicker.getMyTime().clone();
        // The wheels are indexed by the DatePicker constants HOUR, MINUTE and DATE.
        VerticalWheelView[] wheels = (VerticalWheelView[]) field(datePicker, "myViews");
        drag(wheels[DatePicker.HOUR]);
        drag(wheels[DatePicker.MINUTE]);

        Calendar after = datePicker.getMyTime();
        // A two-item drag must move both values; a drag too short to pass an item would fail here.
        assertNotEquals(before.get(Calendar.HOUR_OF_DAY), after.get(Calendar.HOUR_OF_DAY));
        assertNotEquals(before.get(Calendar.MINUTE), after.get(Calendar.MINUTE));

        picker.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar chosen = Calendar.getInstance();
        // _currentDate is what the Live TV screen took from Done. Comparing it field by field with
        // the picker tests the hand-over, not the wheels.
        chosen.setTime((Date) field(liveTv, "_currentDate"));
        assertEquals(after.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(after.get(Calendar.MINUTE), chosen.get(Calendar.MINUTE));
    }

    @Test
    public void dateChosenBeforeRotationIsTakenByDoneAfterIt() throws Exception {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        LiveTVFragment liveTv = openPicker(activity);
        DatePicker datePicker = (DatePicker) picker(activity).getView().findViewById(R.id.datePicker);
        Calendar chosen = new GregorianCalendar();
        // Two days ahead at 21:00, a value unlikely to match the picker's starting time.
        chosen.add(Calendar.DAY_OF_MONTH, 2);
        chosen.set(Calendar.HOUR_OF_DAY, 21);
        chosen.set(Calendar.MINUTE, 0);
        // Calls the picker's listener directly, as if the wheels had settled on this time, without
        // needing a drag.
        datePicker.getOnTimeChangedListener().onTimeDecided(chosen);

        // After recreation the picker is found again through the activity liveTv is attached to,
        // and its Done must still deliver the time chosen before.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picker((AndroidReferenceSolutionActivity) liveTv.getActivity()).getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar shown = Calendar.getInstance();
        shown.setTime((Date) field(liveTv, "_currentDate"));
        // Day of year and hour together show that both the date and the time survived the
        // rotation.
        assertEquals(chosen.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));
        assertEquals(21, shown.get(Calendar.HOUR_OF_DAY));
    }

    /** A time just after midnight in summer, counted from a start in winter, is on its own day. */
    @Test
    public void dateWheelShowsTheDayOfAnEarlySummerMorning() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // New York observes daylight saving, so a July time differs from the winter offset by one
        // hour; the default zone is replaced for this test only.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            DatePicker datePicker = new DatePicker(RuntimeEnvironment.getApplication());
            // 00:30 is the case at risk: if the one-hour offset were applied wrongly, the time
            // would fall back to 23:30 on July 14.
            datePicker.initializeWithTime(new GregorianCalendar(2026, Calendar.JULY, 15, 0, 30));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            VerticalWheelView[] wheels = (VerticalWheelView[]) field(datePicker, "myViews");
            // The date wheel's item index is the epoch day, so the expected index is the epoch day
            // of 2026-07-15.
            assertEquals(LocalDate.of(2026, 7, 15).toEpochDay(), wheels[DatePicker.DATE].getCurrentItem());
        } finally {
            // Restores the previous default zone even when the assertion fails, so later tests in
            // the same JVM are not affected.
            TimeZone.setDefault(zone);
        }
    }
}
