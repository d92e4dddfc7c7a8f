/*
 * STAND-IN FOR THE ANDROID SYSTEM'S PART, for the start command and the tests: what a phone gives the
 * app before it runs (Bluetooth LE present and on, location on, the permissions a user grants) and
 * BleService bound and unbound as the system does it. Robolectric delivers a bound service's binder
 * only when told which one.
 */
package com.torsavik.thermometer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.rendatro.sdk.ble.single.BleService;
import com.torsavik.thermometer.entity.Constant;

import org.robolectric.Robolectric;

public final class Host {

    private Host() {
    }

    /** Switches Bluetooth, location and the permissions on and binds a new BleService; returns it. */
    public static BleService up(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Constant.needPermissions);
        // As on a phone, unbinding reports no lost service to the unbinding connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        return service;
    }
}
