package com.rendatro.sdk.utils.permissionsUtils;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.NotificationManagerCompat;

public class PermissionsUtil {

    /**
     * Whether location services are on: the GPS or the network provider.
     */
    public static boolean isLocationServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether the user lets this app post notifications.
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
