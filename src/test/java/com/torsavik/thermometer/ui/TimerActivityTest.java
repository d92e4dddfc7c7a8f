/*
 * Checks that TimerActivity refuses a zero duration and returns a duration, in seconds, picked by
 * dragging its hour and minute wheels.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DegreeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest extends StaticReset {

    /** Drags the wheel up slowly by the given number of items and lets it settle. */
    private static void turn(View wheel, int items) {
        // Starts one pixel above the bottom and moves up a fifth of the wheel's height per item,
        // so five items must be visible. Events a second apart keep the drag slow.
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() - 1f, dy = items * wheel.getHeight() / 5f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y - dy, 0));
        // A second of looper time lets the wheel settle on an item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void zeroIsRefusedAndAPickedTimerReturned() {
        Activity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        TextView time = timer.findViewById(R.id.tv_time);
        assertEquals("00:00", time.getText().toString());
        // At 00:00 neither Set nor the top-right button finishes the screen or shows a dialog.
        timer.findViewById(R.id.btn_left).performClick();
        timer.findViewById(R.id.iv_right).performClick();
        assertFalse(timer.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        turn(timer.findViewById(R.id.wheel_h), 1);
        turn(timer.findViewById(R.id.wheel_m), 30);
        // The label reads hours:minutes, so 01:30 returns 5400 s; isTempOrTimer false marks the
        // bean as a timer.
        assertEquals("01:30", time.getText().toString());
        timer.findViewById(R.id.btn_left).performClick();
        assertTrue(timer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(timer).getResultCode());
        DegreeBean bean = (DegreeBean) shadowOf(timer).getResultIntent().getSerializableExtra("data");
        assertEquals(5400, bean.getTimer());
        assertFalse(bean.isTempOrTimer());
        assertFalse(shadowOf(timer).getResultIntent().getBooleanExtra("save", true));
    }
}
