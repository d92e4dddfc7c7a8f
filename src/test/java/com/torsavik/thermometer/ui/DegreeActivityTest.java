/*
 * Checks preset deletion on the degree screen. The first launch seeds nine built-in presets in the
 * database, and the test then saves two custom ones. In edit mode only custom rows can be selected
 * and removed, and both the adapter count and the stored rows are checked after deleting.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rendatro.sdk.base.db.DBManage;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.bean.DegreeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen keeps row 9 laid out, since findViewHolderForAdapterPosition returns null for
 * rows that are not on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class DegreeActivityTest extends StaticReset {

    private static DegreeBean preset(long id, String name) {
        DegreeBean bean = new DegreeBean();
        bean.setId(id);
        bean.setDegreeName(name);
        bean.setTempOrTimer(true);
        bean.setIcon(9);
        bean.setMaxTemp(680);
        return bean;
    }

    private static View item(Activity activity, int pos) {
        // Idling first lets any pending list layout run before a holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (Object bean : DBManage.getInstance().findAll(DegreeBean.class)) {
            // Built-ins are recorded by id, so the check does not depend on their stored names.
            names.add(((DegreeBean) bean).isDefault() ? "built-in " + ((DegreeBean) bean).getId() : ((DegreeBean) bean).getDegreeName());
        }
        return names;
    }

    @Test
    public void editModeDeletesSelectedPresetsOnly() {
        Activity first = Robolectric.buildActivity(DegreeActivity.class).setup().get();
        // With only the nine seeded built-ins, edit mode shows no delete bar.
        first.findViewById(R.id.iv_right).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.bottom_red).getVisibility());
        assertEquals(9, savedNames().size());
        DBManage.getInstance().save(preset(1700000000001L, "Ribs"));
        DBManage.getInstance().save(preset(1700000000002L, "Salmon"));

        Activity degree = Robolectric.buildActivity(DegreeActivity.class).setup().get();
        degree.findViewById(R.id.iv_right).performClick();
        assertEquals(View.VISIBLE, degree.findViewById(R.id.bottom_red).getVisibility());
        assertEquals(View.GONE, degree.findViewById(R.id.bottom_btn_two).getVisibility());
        // Built-in rows hide the select mark, while custom rows show it.
        assertEquals(View.GONE, item(degree, 0).findViewById(R.id.iv_select).getVisibility());
        assertEquals(View.VISIBLE, item(degree, 9).findViewById(R.id.iv_select).getVisibility());
        // Tapping built-in row 0 deletes nothing. Row 9 is the first custom preset, which the
        // result shows is Ribs.
        item(degree, 0).performClick();
        item(degree, 9).performClick();
        degree.findViewById(R.id.btn_left_red).performClick();

        // Deleting keeps the screen open and leaves the nine built-ins plus Salmon, in both the
        // adapter and the database.
        assertFalse(degree.isFinishing());
        assertEquals(10, ((RecyclerView) degree.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        List<String> names = savedNames();
        assertEquals(10, names.size());
        assertTrue(names.contains("Salmon"));
        assertFalse(names.contains("Ribs"));
        for (int i = 0; i < 9; i++) assertTrue(names.contains("built-in " + i));
    }
}
