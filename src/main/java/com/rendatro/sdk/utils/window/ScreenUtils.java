/*
 * Converts dp to whole pixels using the display density.
 */
package com.rendatro.sdk.utils.window;

import android.content.Context;

public class ScreenUtils {

    /**
     * dp to whole pixels, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values: 10 dp at density 2.75 is 27.5 +
        // 0.5, which gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
