/*
 * Robolectric tests of the update flows against a local vendor server stub. A newer app build is
 * offered in a dialog, downloaded to external storage and handed to the package installer once
 * installs from this app are allowed. Newer thermometer firmware is downloaded to the cache and
 * written over BLE from Settings. Each test publishes a version on the server before it builds the
 * shared rig, so Home finds that version as it starts; a new server is started before every test
 * and stopped after it.
 */
package com.torsavik.thermometer.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendatro.sdk.utils.SharedPreferences.SpUtils;
import com.torsavik.thermometer.R;
import com.torsavik.thermometer.StaticReset;
import com.torsavik.thermometer.stubs.ThermometerStub;
import com.torsavik.thermometer.stubs.VendorServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StaticReset {

    private VendorServerStub server;
    /**
     * Built inside each test, and only after the server holds the version under test, because Home
     * looks for updates as the rig starts it.
     */
    private TimerAndSettingsTest.Rig rig;

    @Before
    public void startServer() throws Exception {
        server = new VendorServerStub();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Gives non-constant content, so a truncated, shifted or reordered copy fails the array
     * comparisons; byte i is (i*37+11) cut to 8 bits, for example i=0 gives 11, i=1 gives 48 and
     * i=7 gives 270-256=14.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 37 + 11);
        }
        return b;
    }

    /**
     * Returns the first shown dialog whose view tree holds the given id, or null if none does, so
     * the lookup does not depend on the order in which dialogs appeared.
     */
    private static Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void newerAppIsOfferedDownloadedAndInstalledOnceAllowed() throws Exception {
        byte[] apk = bytes(300_000);
        server.addAppVersion("YOUR_APP_ID", 2, "Faster probes", false, "BBQFood.apk", apk);
        rig = new TimerAndSettingsTest.Rig();
        HomeActivity home = rig.home.get();
        // Home finds version 2 at start-up and shows its notes in the tips dialog with the cancel
        // button visible.
        rig.await(() -> dialogWith(R.id.update_text) != null);
        Dialog tips = dialogWith(R.id.update_text);
        assertEquals("Faster probes", ((TextView) tips.findViewById(R.id.update_text)).getText().toString());
        assertEquals(View.VISIBLE, tips.findViewById(R.id.cancel_download).getVisibility());
        tips.findViewById(R.id.download).performClick();
        // Done when the newest dialog is an AlertDialog without a progress bar, which is the
        // install prompt that follows a finished download.
        rig.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.progress) == null);
        Dialog download = dialogWith(R.id.progress);
        // The download dialog is found by its progress bar although it no longer shows; the bar's
        // max and progress both equal the 300,000 bytes, which are shown as 0.3M.
        assertFalse(download.isShowing());
        assertEquals(List.of(apk.length, apk.length), List.of(((ProgressBar) download.findViewById(R.id.progress)).getMax(),
                ((ProgressBar) download.findViewById(R.id.progress)).getProgress()));
        assertEquals("0.3M", ((TextView) download.findViewById(R.id.progress_total)).getText().toString());
        // The APK must land byte for byte in the Download folder of external storage, under the
        // file name the server gave.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/BBQFood.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please allow this app to install updates", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting the prompt makes Home ask Settings for permission to install unknown apps and
        // wait for the result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.idle(100);
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // A cancelled result only shows a toast; once the package manager reports that installs
        // are allowed, an OK result starts the installer with a content URI from the app's file
        // provider and a read grant so the installer may open it.
        shadowOf(home).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Installing the update was not allowed", ShadowToast.getTextOfLatestToast());
        shadowOf(rig.app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.torsavik.thermometer.fileprovider/download/BBQFood.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** Publishes the firmware and lets Home download it; returns the DFU frames the thermometer gets from then on. */
    private List<byte[]> firmwareDownloaded(byte[] ota) throws Exception {
        // Publishes firmware version 7 with two notes separated by ';', and the rig is built
        // afterwards so that Home downloads it at start.
        server.addFirmware("YOUR_APP_ID", 7, "Steadier readings;Longer battery", "BBQFood.ota", ota);
        rig = new TimerAndSettingsTest.Rig();
        File file = new File(rig.app.getExternalCacheDir(), "BBQFood.ota");
        // The download counts as done once the FIRMWARE_PATH preference is non-empty, and the file
        // in the external cache must then match the published bytes.
        rig.await(() -> !SpUtils.getString(rig.app, "FIRMWARE_PATH", "").isEmpty());
        assertArrayEquals(ota, Files.readAllBytes(file.toPath()));
        // Synchronized because frames are added from the GATT callback and read by the test's
        // await conditions.
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        List<BluetoothGatt> gatts = shadowOf(rig.stub.device()).getBluetoothGatts();
        // The last GATT opened on the stub's device is the app's current link, and its callback is
        // wrapped here.
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        BluetoothGattCallback link = gatt.getGattCallback();
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (ThermometerStub.DFU_DATA.equals(c.getUuid())) {
                    // Stores a copy rather than the characteristic's own array, so later writes
                    // cannot change a recorded frame.
                    frames.add(c.getValue().clone());
                }
                // Forwarded after recording, so the app still sees each write and can go on with
                // the upgrade.
                link.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                // Passed on so the app still learns when the link drops and comes back, which
                // upgradeTimesOutOnlyWhenItDoesNotFinish relies on.
                link.onConnectionStateChange(g, status, state);
            }
        });
        return frames;
    }

    /** Settings, firmware row, OK in the DfuDialog: Home gets the result and starts the upgrade. */
    private Dialog upgrade() {
        HomeActivity home = rig.home.get();
        // The left icon opens Settings, and rig.open returns the controller of the activity Home
        // started.
        home.findViewById(R.id.iv_left).performClick();
        ActivityController<?> set = rig.open(home);
        // The 'new' marker shows that Settings knows of the downloaded firmware.
        assertEquals(View.VISIBLE, set.get().findViewById(R.id.tv_new).getVisibility());
        set.get().findViewById(R.id.frame_firm).performClick();
        rig.idle(100);
        Dialog dfu = ShadowDialog.getLatestDialog();
        // Each ';'-separated note appears on its own line, and each line ends with a newline.
        assertEquals("Steadier readings\nLonger battery\n", ((TextView) dfu.findViewById(R.id.tv_log)).getText().toString());
        // Confirming closes Settings with a result; going back to Home delivers that result, and
        // Home then shows the waiting dialog the callers watch to know when the upgrade has ended.
        dfu.findViewById(R.id.btn_left).performClick();
        rig.back(home, set);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertEquals("Updating firmware…", ((TextView) wait.findViewById(R.id.dialog_title)).getText().toString());
        assertTrue(wait.isShowing());
        return wait;
    }

    @Test
    public void newerFirmwareIsDownloadedAndWrittenToTheThermometerFromSettings() throws Exception {
        byte[] ota = bytes(100);
        firmwareDownloaded(ota);
        Dialog wait = upgrade();
        rig.await(() -> !wait.isShowing());
        // The 100 bytes go out as 7 frames of 16 data bytes, so the thermometer holds 112 bytes:
        // the image followed by 12 zero bytes, matching what Arrays.copyOf pads with.
        assertArrayEquals(Arrays.copyOf(ota, 112), rig.stub.firmware());
        assertEquals(0, rig.stub.rejected());
    }

    @Test
    public void otaFramesCarryTheSequenceFfTheChecksumAndZeroPaddedData() throws Exception {
        byte[] ota = bytes(4100);
        List<byte[]> frames = firmwareDownloaded(ota);
        Dialog wait = upgrade();
        rig.await(() -> !wait.isShowing());
        // 4100 bytes need 257 frames: 256 full frames carry 4096 bytes, and the last carries 4
        // data bytes plus 12 zeros.
        assertEquals(257, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            int sum = 0;
            for (byte b : f) {
                sum += b & 0xff;
            }
            // Bytes 0 and 1 hold the frame index, low byte first, so frame 256 gives 0x00, 0x01;
            // byte 2 is 0xff, and byte 3 is a checksum chosen so that all frame bytes sum to 0xff
            // modulo 256.
            assertEquals(List.of(i & 0xff, i >> 8, 0xff, 0xff), List.of(f[0] & 0xff, f[1] & 0xff, f[2] & 0xff, sum & 0xff));
            byte[] data = Arrays.copyOfRange(ota, i * 16, Math.min(ota.length, i * 16 + 16));
            // The data sits in bytes 4 to 19 and is zero-padded in the last frame.
            assertArrayEquals(Arrays.copyOf(data, 16), Arrays.copyOfRange(f, 4, 20));
        }
    }

    @Test
    public void upgradeTimesOutOnlyWhenItDoesNotFinish() throws Exception {
        List<byte[]> frames = firmwareDownloaded(bytes(1000));
        Dialog wait = upgrade();
        // The link is dropped mid-upgrade, once at least three frames have been written.
        rig.await(() -> frames.size() >= 3);
        rig.stub.dropLink();
        // At 290 s the waiting dialog is already gone but the timeout toast has not yet appeared;
        // it shows by 300 s.
        rig.idle(290_000);
        assertFalse(wait.isShowing());
        assertFalse("The firmware update timed out".equals(ShadowToast.getTextOfLatestToast()));
        rig.idle(10_000);
        assertEquals("The firmware update timed out", ShadowToast.getTextOfLatestToast());

        // The thermometer advertises again and reconnects. A full upgrade of 1000 bytes (63
        // frames, 1008 bytes) must then finish, and its timeout must never fire, so no toast is
        // added in the following 300 s.
        rig.stub.advertise(-50);
        rig.await(() -> rig.stub.connected());
        rig.idle(2000);
        int toasts = ShadowToast.shownToastCount();
        Dialog again = upgrade();
        rig.await(() -> !again.isShowing());
        assertEquals(1008, rig.stub.firmware().length);
        rig.idle(300_000);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
