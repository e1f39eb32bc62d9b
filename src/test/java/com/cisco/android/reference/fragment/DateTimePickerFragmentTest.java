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

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerFragmentTest {

    /** Drags a wheel up by about two items, as a finger would, and lets it settle. */
    private static void drag(VerticalWheelView wheel) {
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        float step = wheel.getHeight() / (float) wheel.getVisibleItems();
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x, y - i * step / 5, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 2 * step, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    public void liveTvDatePickerWheelsMoveToAnotherHourAndMinute() throws Exception {
        AndroidReferenceSolutionActivity activity = AppTestSupport.startMainActivity();
        activity.getActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        LiveTVFragment liveTv = (LiveTVFragment) activity.getSupportFragmentManager().findFragmentByTag("livetv");
        liveTv.getView().findViewById(R.id.date_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        DateTimePickerFragment picker = (DateTimePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("DateTimePicker");
        DatePicker datePicker = (DatePicker) picker.getView().findViewById(R.id.datePicker);
        Calendar before = (Calendar) datePicker.getMyTime().clone();
        VerticalWheelView[] wheels = (VerticalWheelView[]) field(datePicker, "myViews");
        drag(wheels[DatePicker.HOUR]);
        drag(wheels[DatePicker.MINUTE]);

        Calendar after = datePicker.getMyTime();
        assertNotEquals(before.get(Calendar.HOUR_OF_DAY), after.get(Calendar.HOUR_OF_DAY));
        assertNotEquals(before.get(Calendar.MINUTE), after.get(Calendar.MINUTE));

        picker.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar chosen = Calendar.getInstance();
        chosen.setTime((Date) field(liveTv, "_currentDate"));
        assertEquals(after.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.HOUR_OF_DAY));
        assertEquals(after.get(Calendar.MINUTE), chosen.get(Calendar.MINUTE));
    }
}
