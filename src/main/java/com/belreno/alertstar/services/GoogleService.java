package com.belreno.alertstar.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belreno.alertstar.R;

/**
 * Foreground location service. While it runs, every fix from the GPS and network providers is
 * broadcast to this app as Intent "LocationIntent" with the Location under "loc"; TabActivity
 * listens for it.
 */
public class GoogleService extends Service implements LocationListener {
    private static final String ACTION_LOCATION = "LocationIntent";
    private static final String CHANNEL_ID = "alertstar_location";
    private static final int NOTIFICATION_ID = 1001;
    private static final long INTERVAL_MS = 5000;

    private LocationManager locationManager;
    private boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        // TabActivity starts it with action "start"; a sticky restart comes with no intent and
        // resumes the updates as well.
        if (!started) {
            started = true;
            startLocationUpdates();
        }
        return START_STICKY;
    }

    private void startForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon_round)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_tracking_is_enabled))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.getAllProviders().contains(provider)) continue;
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, this, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            }
        } catch (SecurityException e) {
            Log.w("GoogleService", "location permission missing", e);
        }
        // The newest known fix goes out at once, so the map does not wait for the first update.
        if (last != null) onLocationChanged(last);
    }

    @Override
    public void onLocationChanged(Location location) {
        sendBroadcast(new Intent(ACTION_LOCATION).setPackage(getPackageName()).putExtra("loc", location));
    }

    // Needed below API 30, where LocationListener has no default for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
