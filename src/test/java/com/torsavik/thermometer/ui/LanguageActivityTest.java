/*
 * Checks that confirming a language stores its index and code and restarts Home with a flag saying
 * whether the language changed, and that screens built afterwards use it. choose() opens a fresh
 * language screen each time. The second call therefore also shows that the saved choice comes back
 * checked, with the title already translated.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.entity.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest extends StaticReset {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(Activity activity, int pos) {
        // Drains the main looper first so the list has laid out and the holder for pos exists.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static boolean checked(Activity activity, int pos) {
        return row(activity, pos).findViewById(R.id.iv_select).getVisibility() == View.VISIBLE;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Opens the language screen, picks the row (if any) and confirms; returns the Home restart. */
    private Intent choose(int pos, String expectedTitle, int checkedBefore) {
        Activity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        assertEquals(expectedTitle, title(language));
        assertTrue(checked(language, checkedBefore));
        // A negative pos confirms without picking, keeping the current language.
        if (pos >= 0) {
            row(language, pos).performClick();
            assertTrue(checked(language, pos));
            assertFalse(checked(language, checkedBefore));
        }
        language.findViewById(R.id.iv_right).performClick();
        assertTrue(language.isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class, shadowOf(home).getIntentClass());
        return home;
    }

    @Test
    public void deutschIsSavedAndLaterScreensReadGerman() {
        // Row 2 is stored as index 2 and code "de", and a DegreeActivity built afterwards titles
        // itself in German.
        assertTrue(choose(2, "Language", 0).getBooleanExtra("Language", false));
        assertEquals(2, SpUtils.getInt(app, Constant.LANGUAGE_INDEX, -1));
        assertEquals("de", SpUtils.getString(app, Constant.LANGUAGE_CONFIG, ""));
        assertEquals("Rezept wählen", title(Robolectric.buildActivity(DegreeActivity.class).setup().get()));
        // Confirming the unchanged language sends the flag as false.
        assertFalse(choose(-1, "Sprache", 2).getBooleanExtra("Language", true));
    }
}
