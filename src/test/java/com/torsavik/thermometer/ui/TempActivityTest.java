/*
 * Exercises TempActivity, which edits a maximum or, with the "range" extra, a maximum and a
 * minimum. Values show in the current unit and are returned in tenths of a degree Celsius. The +/−
 * buttons step one degree and typed values show at once. Out-of-range or crossed values are
 * refused with a toast and the screen does not finish. The first test arrives from DegreeActivity
 * and saves the range as a named preset through CollectionDialog.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rendatro.sdk.base.db.DBManage;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DegreeBean;
import com.torsavik.thermometer.dialog.CollectionDialog;
import com.torsavik.thermometer.entity.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TempActivityTest extends StaticReset {
    private Activity temp;

    /**
     * Each call builds a new activity and replaces temp, so the helpers act on the latest screen.
     */
    private TempActivity open(boolean range) {
        temp = Robolectric.buildActivity(TempActivity.class, new Intent().putExtra("range", range)).setup().get();
        return (TempActivity) temp;
    }

    private String text(int id) {
        return ((TextView) temp.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) temp.findViewById(id)).setText(value);
    }

    /** Clicks the view and returns the toast it showed, or null when it showed none. */
    private String click(int id) {
        // Clears the toast record first so a toast from an earlier click is not taken for this
        // one.
        ShadowToast.reset();
        temp.findViewById(id).performClick();
        return ShadowToast.shownToastCount() == 0 ? null : ShadowToast.getTextOfLatestToast();
    }

    private String msg(int id) {
        return temp.getString(id);
    }

    @Test
    public void customRangeIsCollectedAsPreset() {
        // Preset 2 opens TempActivity with the range 113 to 165 °F. Its request intent is kept to
        // deliver the result back later.
        Activity degree = Robolectric.buildActivity(DegreeActivity.class, new Intent().putExtra("id", 2)).setup().get();
        degree.findViewById(R.id.btn_left).performClick();
        Intent request = shadowOf(degree).getNextStartedActivity();
        temp = Robolectric.buildActivity(TempActivity.class, request).setup().get();
        assertEquals("165°F", text(R.id.tv_high));
        assertEquals("113°F", text(R.id.tv_low));
        assertNull(click(R.id.iv_h_add));
        assertNull(click(R.id.iv_l_less));
        assertEquals("166°F", text(R.id.tv_high));
        assertEquals("112°F", text(R.id.tv_low));
        type(R.id.edt_high, "170");
        assertEquals("170°F", text(R.id.tv_high));

        click(R.id.iv_right);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CollectionDialog);
        // The dialog shows the edited range as low~high in the current unit.
        assertEquals("112~170°F", ((TextView) dialog.findViewById(R.id.tv_t)).getText().toString());
        ShadowToast.reset();
        // An empty name is refused with a toast, and both the dialog and the screen stay open.
        dialog.findViewById(R.id.btn_left).performClick();
        assertEquals(msg(R.string.name_not_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(temp.isFinishing());
        ((EditText) dialog.findViewById(R.id.edt_name)).setText("Brisket");
        dialog.findViewById(R.id.btn_left).performClick();
        assertTrue(temp.isFinishing());
        // Only the "save" flag is returned here; the preset is written once DegreeActivity
        // receives the result.
        assertEquals(Activity.RESULT_OK, shadowOf(temp).getResultCode());
        Intent result = shadowOf(temp).getResultIntent();
        assertTrue(result.getBooleanExtra("save", false));

        shadowOf(degree).receiveResult(request, Activity.RESULT_OK, result);
        List<DegreeBean> saved = DBManage.getInstance().findAll(DegreeBean.class);
        // The new preset is the tenth stored DegreeBean, in tenths of °C. 170 °F is 76.67 °C,
        // stored as 767, and 112 °F is 44.44 °C, stored as 444.
        assertEquals(10, saved.size());
        DegreeBean preset = saved.get(9);
        assertEquals("Brisket", preset.getDegreeName());
        assertTrue(preset.isRange());
        assertFalse(preset.isDefault());
        assertEquals(767, preset.getMaxTemp());
        assertEquals(444, preset.getMinTemp());
        // DegreeActivity then finishes too, passing its id 2 and the new preset up.
        assertTrue(degree.isFinishing());
        assertEquals(2, shadowOf(degree).getResultIntent().getIntExtra("id", -1));
        assertEquals("Brisket", ((DegreeBean) shadowOf(degree).getResultIntent().getSerializableExtra("data")).getDegreeName());
    }

    @Test
    public void setReturnsCelsiusMaxUnsaved() {
        Constant.DEVICE_UNIT = false;
        open(false);
        // The default maximum in Celsius is 68. One step down gives 67 °C, returned as 670.
        assertEquals("68°C", text(R.id.tv_high));
        click(R.id.iv_h_less);
        click(R.id.btn_left);
        assertTrue(temp.isFinishing());
        Intent result = shadowOf(temp).getResultIntent();
        DegreeBean bean = (DegreeBean) result.getSerializableExtra("data");
        assertEquals(670, bean.getMaxTemp());
        assertFalse(bean.isRange());
        assertTrue(bean.isDefault());
        // Set returns the value without saving a preset, unlike the collect button iv_right.
        assertFalse(result.getBooleanExtra("save", true));
    }

    @Test
    public void fahrenheitBoundsAndMessages() {
        // In Fahrenheit the limits are 32 and 572, inclusive. Stepping onto a limit is silent,
        // stepping past it toasts and keeps the value, and typed values beyond it are refused on
        // Set and on collect.
        open(false);
        type(R.id.edt_high, "33");
        assertNull(click(R.id.iv_h_less));
        assertEquals("32°F", text(R.id.tv_high));
        assertEquals(msg(R.string.set_temp_32), click(R.id.iv_h_less));
        assertEquals("32°F", text(R.id.tv_high));
        type(R.id.edt_high, "571");
        assertNull(click(R.id.iv_h_add));
        assertEquals(msg(R.string.set_temp_572), click(R.id.iv_h_add));
        assertEquals("572°F", text(R.id.tv_high));
        type(R.id.edt_high, "573");
        assertEquals(msg(R.string.set_temp_572), click(R.id.btn_left));
        type(R.id.edt_high, "31");
        assertEquals(msg(R.string.set_temp_32), click(R.id.iv_right));
        // The refused collect opened no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(temp.isFinishing());

        open(true);
        // With a range the maximum must stay strictly above the minimum. At 114 over the default
        // 113, lowering the max or raising the min toasts, and equal values are refused on Set.
        type(R.id.edt_high, "114");
        assertEquals(msg(R.string.max_than_min), click(R.id.iv_h_less));
        assertEquals(msg(R.string.max_than_min), click(R.id.iv_l_add));
        assertEquals("113°F", text(R.id.tv_low));
        type(R.id.edt_lowest, "32");
        assertEquals(msg(R.string.set_temp_32), click(R.id.iv_l_less));
        type(R.id.edt_lowest, "31");
        assertEquals(msg(R.string.set_temp_32), click(R.id.btn_left));
        type(R.id.edt_lowest, "114");
        assertEquals(msg(R.string.max_than_min), click(R.id.btn_left));
        // With the max at 573 and the min at 572, raising the min reports the 572 limit.
        type(R.id.edt_high, "573");
        type(R.id.edt_lowest, "572");
        assertEquals(msg(R.string.set_temp_572), click(R.id.iv_l_add));
        assertFalse(temp.isFinishing());
    }

    @Test
    public void celsiusBoundsAndMessages() {
        // In Celsius the limits are 0 and 300 for both fields, checked on each step and on Set.
        // The range 0 to 300 is accepted and the screen finishes.
        Constant.DEVICE_UNIT = false;
        open(true);
        assertEquals("45°C", text(R.id.tv_low));
        type(R.id.edt_lowest, "0");
        assertEquals(msg(R.string.set_temp_0), click(R.id.iv_l_less));
        type(R.id.edt_high, "300");
        assertEquals(msg(R.string.set_temp_999), click(R.id.iv_h_add));
        type(R.id.edt_lowest, "300");
        assertEquals(msg(R.string.set_temp_999), click(R.id.iv_l_add));
        type(R.id.edt_lowest, "-1");
        assertEquals(msg(R.string.set_temp_0), click(R.id.btn_left));
        type(R.id.edt_lowest, "301");
        assertEquals(msg(R.string.set_temp_999), click(R.id.btn_left));
        type(R.id.edt_high, "301");
        assertEquals(msg(R.string.set_temp_999), click(R.id.btn_left));
        type(R.id.edt_high, "-1");
        assertEquals(msg(R.string.set_temp_0), click(R.id.btn_left));
        type(R.id.edt_high, "0");
        assertEquals(msg(R.string.set_temp_0), click(R.id.iv_h_less));
        assertFalse(temp.isFinishing());
        type(R.id.edt_high, "300");
        type(R.id.edt_lowest, "0");
        assertNull(click(R.id.btn_left));
        assertTrue(temp.isFinishing());
    }
}
