/*
 * Checks four SDK helpers on Robolectric: a loading dialog that shows itself when built, duration
 * and timestamp formatting, integer Fahrenheit/Celsius conversion, and the XOR checksum over a
 * byte frame. Each test stands alone. Only the timestamp test changes process-wide state, the
 * default time zone, and it puts the zone back.
 */
package com.rendatro.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.rendatro.sdk.base.R;
import com.rendatro.sdk.utils.byteUtils.ByteUtils;
import com.rendatro.sdk.utils.dateUtils.DateUtil;
import com.rendatro.sdk.utils.loading.LoadingDialog;
import com.torsavik.thermometer.StaticReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilsTest extends StaticReset {

    @Test
    public void loadingDialogShowsItsTextAndHonoursCancelable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The constructor shows the dialog at once, so no show() call comes first. With two
        // arguments, back dismisses it.
        LoadingDialog dialog = new LoadingDialog(activity, "Connecting...");
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Connecting...", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());

        // Passing false makes back do nothing, so the dialog stays up.
        LoadingDialog upgrade = new LoadingDialog(activity, "Upgrading", false);
        upgrade.onBackPressed();
        assertTrue(upgrade.isShowing());
    }

    @Test
    public void dateUtilFormatsDurationsAndLocalTimestamps() {
        assertEquals("00:00:00", DateUtil.secondToDate(0));
        // Negative input is clamped to zero rather than giving a signed duration. 3725 s splits
        // into 1 h, 2 min and 5 s, and hours are not capped at two digits.
        assertEquals("00:00:00", DateUtil.secondToDate(-90));
        assertEquals("01:02:05", DateUtil.secondToDate(3725));
        assertEquals("10:10:10", DateUtil.secondToDate(36610));
        assertEquals("100:00:00", DateUtil.secondToDate(360000));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Input is milliseconds shown in the default zone, so epoch 0 reads two hours past
            // midnight at GMT+02:00. The trailing 999 ms are dropped, not rounded up.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            assertEquals("1970-01-01 02:00:00", DateUtil.timeStamp2Date(0));
            assertEquals("2024-12-17 15:04:05", DateUtil.timeStamp2Date(1734440645999L));
        } finally {
            // Restoring the zone keeps the change from leaking into later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void temperatureConversionsRoundToNearestAndRoundTrip() {
        // getIntFtoC45 takes tenths of a °F and gives tenths of a °C, rounded to nearest: 125.0 °F
        // is 51.67 °C, so 517. getIntCtoF takes tenths of a °C and gives whole °F: 68.3 °C is
        // 154.94 °F, so 155.
        assertEquals(517, Utils.getIntFtoC45(1250));
        assertEquals(155, Utils.getIntCtoF(683));
        assertEquals("155", Utils.getStringCtoF(683));
        assertEquals(0, Utils.getIntFtoC45(320));
        assertEquals(3000, Utils.getIntFtoC45(5720));
        assertEquals(-178, Utils.getIntFtoC45(0));
        assertEquals(-400, Utils.getIntFtoC45(-400));
        // 2.5 °C is 36.5 °F and −2.5 °C is 27.5 °F, so halves round upward, to 37 and 28.
        assertEquals(37, Utils.getIntCtoF(25));
        assertEquals(28, Utils.getIntCtoF(-25));
        assertEquals(0, Utils.getIntCtoF(-178));
        assertEquals(-41, Utils.getIntCtoF(-403));
        assertEquals("-4", Utils.getStringCtoF(-200));
        // Every whole degree from −40 to 572 °F must survive the round trip through tenths of
        // Celsius.
        for (int f = -40; f <= 572; f++) {
            assertEquals(f, Utils.getIntCtoF(Utils.getIntFtoC45(f * 10)));
        }
    }

    @Test
    public void byteXorIsTheFrameChecksum() {
        byte[] frame = {0x55, (byte) 0xAA, 0x01, 0x03, (byte) 0xA0, 0x05, 0x00, 0x00};
        // 0x55^0xAA gives 0xFF, then ^0x01 gives 0xFE, ^0x03 gives 0xFD, ^0xA0 gives 0x5D and
        // ^0x05 gives 0x58. The two zero bytes change nothing.
        assertEquals(0x58, ByteUtils.byteXOR(frame));
        // With its checksum stored in the last byte, the whole frame XORs to zero. An empty array
        // also yields zero.
        frame[7] = 0x58;
        assertEquals(0, ByteUtils.byteXOR(frame));
        assertEquals((byte) 0xFF, ByteUtils.byteXOR(new byte[]{(byte) 0x80, 0x7F}));
        assertEquals(0, ByteUtils.byteXOR(new byte[0]));
    }
}
