package com.belreno.alertstar.Utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.belreno.alertstar.App;
import com.belreno.alertstar.R;
import com.belreno.alertstar.model.Agenda;
import com.belreno.alertstar.model.MyGeofence;
import com.belreno.alertstar.model.MyThreat;
import com.belreno.alertstar.model.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.geofire.GeoFire;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared state and helpers of the app: Firebase handles, the signed-in user and the friend,
 * geofence and threat lists, database node names, preference keys, message and push kinds, and
 * static helpers for dates, maps, alarms, notifications and small UI effects.
 */
public class MyUtils {

    // Firebase ---------------------------------------------------------------------------------
    public static DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
    public static StorageReference mStorage = FirebaseStorage.getInstance().getReference();
    public static FirebaseAuth auth = FirebaseAuth.getInstance();
    // A session kept by Firebase Auth from an earlier run, so the splash and login screens can
    // sign in again automatically.
    public static FirebaseUser mUser = auth.getCurrentUser();
    public static User cur_user = null;

    // Database nodes: each value is the constant's own name.
    public static final String tbl_user = "tbl_user";
    public static final String tbl_geo_user = "tbl_geo_user";
    public static final String tbl_admin = "tbl_admin";
    public static final String tbl_admin_message = "tbl_admin_message";
    public static final String tbl_message = "tbl_message";
    public static final String tbl_chat = "tbl_chat";
    public static final String tbl_chat_group = "tbl_chat_group";
    public static final String tbl_friend = "tbl_friend";
    public static final String tbl_geofence = "tbl_geofence";
    public static final String tbl_geo_geofence = "tbl_geo_geofence";
    public static final String tbl_threat = "tbl_threat";
    public static final String tbl_geo_threat = "tbl_geo_threat";
    public static final String tbl_threat_like = "tbl_threat_like";
    public static final String tbl_agenda = "tbl_agenda";
    public static final String tbl_agenda_share = "tbl_agenda_share";
    public static final String tbl_location_history = "tbl_location_history";

    // Storage folders; file names are appended directly.
    public static final String storage_user = "user/";
    public static final String storage_chat = "chat/";
    public static final String storage_geofence = "geofence/";
    public static final String storage_threat = "threat/";

    // Live positions of all users, keyed by uid.
    public static GeoFire geo_user = new GeoFire(mDatabase.child(tbl_geo_user));

    // Accepted friends where cur_user sent the request (1) or received it (2).
    public static ArrayList<User> array_friend1 = new ArrayList<>();
    public static ArrayList<User> array_friend2 = new ArrayList<>();
    public static ArrayList<MyGeofence> array_geofence = new ArrayList<>();
    public static ArrayList<MyThreat> array_threat = new ArrayList<>();

    // Preference keys of JSON lists.
    public static final String my_location_history = "my_location_history";
    public static final String my_entered_geofence = "my_entered_geofence";
    public static final String my_entered_threat = "my_entered_threat";

    // MyMessage.type values; 0 is left unused.
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_SOS = 2;
    public static final int TYPE_GEOFENCE = 3;
    public static final int TYPE_THREAT = 4;
    public static final int TYPE_AGENDA = 5;
    public static final int TYPE_INFO = 6;

    // Push kinds; each is also the boolean preference key of its notification switch.
    public static final String PUSH_CHAT = "PUSH_CHAT";
    public static final String PUSH_GEOFENCE = "PUSH_GEOFENCE";
    public static final String PUSH_THREAT = "PUSH_THREAT";
    public static final String PUSH_AGENDA = "PUSH_AGENDA";
    public static final String PUSH_INVITE = "PUSH_INVITE";
    public static final String PUSH_SOS = "PUSH_SOS";

    // Default map centre (Abidjan) and the GeoFire search radius in metres around the user.
    public static LatLng basePos = new LatLng(5.345317, -4.024429);
    public static int geo_radius = 1000;

    private static final String TAG = "MyUtils";
    private static final String CHANNEL_ID = "alertstar_alerts";
    private static final AtomicInteger notificationId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));
    private static final OkHttpClient httpClient = new OkHttpClient();

    // Background work of the tasks below; results go back through the main looper.
    static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MyUtils-worker");
        t.setDaemon(true);
        return t;
    });
    static final Handler main = new Handler(Looper.getMainLooper());

    // Session ----------------------------------------------------------------------------------

    public static void FirebaseLogout() {
        if (auth != null) auth.signOut();
        mUser = null;
    }

    /** The FCM token App.getFCMToken saved, or "" before it arrives. */
    public static String getDeviceToken(Context context) {
        return App.readPreference("DEVICE_TOKEN", "");
    }

    /**
     * Asks the push function at App.fcmFuncUrl to notify one device. The request is sent in the
     * background and its outcome is only logged. Nothing is sent without a token or a URL.
     */
    public static void sendPushMessage(String token, String title, String body, String type) {
        if (token == null || token.isEmpty() || App.fcmFuncUrl == null || App.fcmFuncUrl.isEmpty()) return;
        try {
            JSONObject json = new JSONObject();
            json.put("token", token).put("title", title).put("body", body).put("type", type);
            Request request = new Request.Builder().url(App.fcmFuncUrl)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.w(TAG, "push failed", e);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    Log.d(TAG, "push " + response.code() + ": " + response.body().string());
                }
            });
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(TAG, "push not sent", e);
        }
    }

    public static void sendNotification(Context context, String title, String message, int smallIcon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build();
        manager.notify(notificationId.incrementAndGet(), notification);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when every permission is granted. Otherwise all of them are requested, in the given
     * order, with requestCode (the caller's onRequestPermissionsResult reads them by index), and
     * false is returned.
     */
    public static boolean checkPermissionFirst(Activity activity, int requestCode, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    // Friends ----------------------------------------------------------------------------------

    /** Both friend lists without duplicates, plus cur_user when includeMe is set. */
    public static ArrayList<User> getTotalFriendsArray(boolean includeMe) {
        ArrayList<User> total = new ArrayList<>();
        for (User user : array_friend1) if (!isContainedUser(user, total)) total.add(user);
        for (User user : array_friend2) if (!isContainedUser(user, total)) total.add(user);
        if (includeMe && cur_user != null && !isContainedUser(cur_user, total)) total.add(cur_user);
        return total;
    }

    public static boolean isContainedUser(User user, ArrayList<User> users) {
        return getUserIndexFromArray(user, users) >= 0;
    }

    /** Index of the user with the same uid, or -1. */
    public static int getUserIndexFromArray(User user, ArrayList<User> users) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).uid != null && users.get(i).uid.equals(user.uid)) return i;
        }
        return -1;
    }

    // Dark enough for white text.
    private static final int[] PALETTE = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA,
            0xFFF4511E, 0xFF00897B, 0xFF3949AB, 0xFF6D4C41, 0xFFD81B60, 0xFF546E7A};

    public static int getColorFromPhone(String phone) {
        return PALETTE[Math.floorMod(phone == null ? 0 : phone.hashCode(), PALETTE.length)];
    }

    public static int getColorByName(String name) {
        return PALETTE[Math.floorMod(name == null ? 0 : name.trim().toLowerCase(Locale.ROOT).hashCode(), PALETTE.length)];
    }

    /** Accepts the formatted text of a phone field ("+1 (555) 123-4567") with 6 to 15 digits. */
    public static boolean isValidPhoneNumber(String phone) {
        if (phone == null || !phone.matches("\\+?[0-9 ().\\-]+")) return false;
        int digits = phone.replaceAll("\\D", "").length();
        return digits >= 6 && digits <= 15;
    }

    public static String getRandom6NumberString() {
        return String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
    }

    // UI -----------------------------------------------------------------------------------------

    public static void shakeView(View view) {
        TranslateAnimation shake = new TranslateAnimation(0, 10 * view.getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(500);
        shake.setInterpolator(new CycleInterpolator(5));
        view.startAnimation(shake);
    }

    /** One full turn around the view's centre. */
    public static void rotatingView(View view) {
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        view.startAnimation(rotate);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }

    public static void showCustomToast(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        ((TextView) view.findViewById(R.id.toast_text)).setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Removes each live listener from the query it listens to, and empties the map. */
    public static void removeListeners(Map<ValueEventListener, Query> map) {
        for (Map.Entry<ValueEventListener, Query> entry : map.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        map.clear();
    }

    public static void copy_text(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    // Geo ----------------------------------------------------------------------------------------

    /** Distance in metres. */
    public static double distanceBetween(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }

    public static String formatDistance(int meters) {
        if (meters < 1000) return meters + " m";
        return String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    /** Rounded up to whole minutes, e.g. 3720 s gives "1 h 2 min". */
    public static String formatDuration(int seconds) {
        int minutes = (seconds + 59) / 60;
        if (minutes < 60) return minutes + " min";
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    // Size of the cells that trimLat/trimLng snap positions to, so fixes within them merge.
    private static final double TRIM_METERS = 50;
    private static final double METERS_PER_DEGREE = 111320;

    public static double trimLat(double lat) {
        double step = TRIM_METERS / METERS_PER_DEGREE;
        return Math.round(lat / step) * step;
    }

    /**
     * A degree of longitude shrinks with cos(latitude), so the step widens to keep the cell size; it is
     * taken at the trimmed latitude, so fixes in one cell get the same step and merge.
     */
    public static double trimLng(double lng, double lat) {
        double step = TRIM_METERS / (METERS_PER_DEGREE * Math.max(Math.cos(Math.toRadians(trimLat(lat))), 0.01));
        return Math.round(lng / step) * step;
    }

    // Dates --------------------------------------------------------------------------------------
    // Date and time strings that are compared or parsed back share these two English patterns:
    // getDateString(d) + " " + getTime(h, m) is what getDateTimeByString reads, and times are
    // "hh:mm a" as FamilyTrackActivity parses them.
    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "hh:mm a";

    private static String format(String pattern, Locale locale, Date date) {
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    /** Milliseconds since the epoch. */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /** Milliseconds as text, for file names. */
    public static String getTimestampString() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getCurrentDateTimeString() {
        return format("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, new Date());
    }

    public static String getDateString(Date date) {
        return format(DATE, Locale.ENGLISH, date);
    }

    public static String getDateStringFromTimestamp(long timestamp) {
        return getDateString(new Date(timestamp));
    }

    public static String getTimeString(Date date) {
        return format(TIME, Locale.ENGLISH, date);
    }

    public static String getTime(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return getTimeString(calendar.getTime());
    }

    public static String getTimeStringFromTimestamp(long timestamp) {
        return getTimeString(new Date(timestamp));
    }

    public static String getDateTimeString(Date date) {
        return format(DATE + " " + TIME, Locale.ENGLISH, date);
    }

    /** Reads getDateString + " " + getTime text back; null if the text has another form. */
    public static Date getDateTimeByString(String dateTime) {
        try {
            return new SimpleDateFormat(DATE + " " + TIME, Locale.ENGLISH).parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getChatDateString(Date date) {
        return format("MMMM dd, yyyy", Locale.getDefault(), date);
    }

    public static String getMessageTimeString(Date date) {
        return format("MMM dd, hh:mm a", Locale.getDefault(), date);
    }

    public static String getMonthDateString(Date date) {
        return format("MMM dd", Locale.getDefault(), date);
    }

    public static String getYearMonthString(Date date) {
        return format("MMMM yyyy", Locale.getDefault(), date);
    }

    // Agenda alarms ------------------------------------------------------------------------------

    /**
     * Rings AgendaAlarmReceiver at agenda.date. The PendingIntent's request code is agenda.req_code,
     * so setting it again moves the same alarm. A time already past is not scheduled.
     */
    public static void setAgendaAlarm(Context context, Agenda agenda) {
        if (agenda.date == null || agenda.date.getTime() <= System.currentTimeMillis()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = agendaIntent(context, agenda, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, agenda.date.getTime(), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, agenda.date.getTime(), pendingIntent);
        }
    }

    public static void cancelAgendaAlarm(Context context, Agenda agenda) {
        PendingIntent pendingIntent = agendaIntent(context, agenda, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent agendaIntent(Context context, Agenda agenda, int flags) {
        Intent intent = new Intent(context, AgendaAlarmReceiver.class)
                .putExtra(AgendaAlarmReceiver.EXTRA_CONTENT, agenda.content);
        return PendingIntent.getBroadcast(context, agenda.req_code, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    // Tasks --------------------------------------------------------------------------------------

    /** Reverse geocodes a position on a worker thread and reports on the main thread. */
    public static class GetAddressTask {
        private final Context context;
        private final LatLng position;
        private final OnAddressResult listener;

        public GetAddressTask(Context context, LatLng position, OnAddressResult listener) {
            this.context = context;
            this.position = position;
            this.listener = listener;
        }

        public void execute() {
            worker.execute(() -> {
                String address = null;
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(position.latitude, position.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) address = addresses.get(0).getAddressLine(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String result = address;
                main.post(() -> {
                    if (result != null && !result.isEmpty()) listener.onAddressCompleted(result);
                    else listener.onAddressError(context.getString(R.string.undefined_address_try_again));
                });
            });
        }
    }

    /**
     * Adds one marker to the map. A worker thread fetches what the icon needs (only a friend's
     * photo); the marker, whose snippet names its kind and whose tag is its model object, is then
     * added on the main thread and reported there.
     */
    abstract static class MarkerTask {
        final Context context;
        final GoogleMap map;
        final OnMarkerLoadResult listener;

        MarkerTask(Context context, GoogleMap map, OnMarkerLoadResult listener) {
            this.context = context;
            this.map = map;
            this.listener = listener;
        }

        Bitmap fetchPhoto() throws Exception {
            return null;
        }

        abstract void addToMap(Bitmap photo);

        public void execute() {
            worker.execute(() -> {
                Bitmap photo = null;
                try {
                    photo = fetchPhoto();
                } catch (Exception e) {
                    // The plain pin is used instead.
                    Log.w(TAG, "marker photo not loaded", e);
                }
                Bitmap fetched = photo;
                main.post(() -> {
                    try {
                        addToMap(fetched);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onMarkerLoadedError(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                });
            });
        }

        int iconSize() {
            return (int) (48 * context.getResources().getDisplayMetrics().density);
        }

        Bitmap pin(int drawableRes) {
            int size = iconSize();
            Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        }

        Marker addMarker(LatLng position, Bitmap icon, String snippet, Object tag) {
            Marker marker = map.addMarker(new MarkerOptions().position(position).anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)));
            marker.setSnippet(snippet);
            marker.setTag(tag);
            return marker;
        }

        Circle addCircle(LatLng center, int radius, int fillColorRes, int strokeColorRes) {
            return map.addCircle(new CircleOptions().center(center).radius(radius)
                    .fillColor(ContextCompat.getColor(context, fillColorRes))
                    .strokeColor(ContextCompat.getColor(context, strokeColorRes))
                    .strokeWidth(2f));
        }
    }

    public static class LoadGeofenceMarker extends MarkerTask {
        private final MyGeofence geofence;

        public LoadGeofenceMarker(MyGeofence geofence, Context context, GoogleMap map, OnMarkerLoadResult listener) {
            super(context, map, listener);
            this.geofence = geofence;
        }

        @Override
        void addToMap(Bitmap photo) {
            LatLng center = new LatLng(geofence.lat, geofence.lng);
            Marker marker = addMarker(center, pin(R.drawable.pin_geofence), "geofence", geofence);
            listener.onMarkerCircleLoadedSuccess(marker, addCircle(center, geofence.radius, R.color.blue_alpha, R.color.blue));
        }
    }

    public static class LoadThreatMarker extends MarkerTask {
        private final MyThreat threat;

        public LoadThreatMarker(MyThreat threat, Context context, GoogleMap map, OnMarkerLoadResult listener) {
            super(context, map, listener);
            this.threat = threat;
        }

        @Override
        void addToMap(Bitmap photo) {
            LatLng center = new LatLng(threat.lat, threat.lng);
            Marker marker = addMarker(center, pin(R.drawable.threat_red), "threat", threat);
            listener.onMarkerCircleLoadedSuccess(marker, addCircle(center, threat.radius, R.color.orange_circle_alpha, R.color.orange));
        }
    }

    /** The user's photo in a white ring, or the plain user pin when there is no photo. */
    public static class LoadFriendMarker extends MarkerTask {
        private final User user;
        private final LatLng position;

        public LoadFriendMarker(User user, Context context, LatLng position, GoogleMap map, OnMarkerLoadResult listener) {
            super(context, map, listener);
            this.user = user;
            this.position = position;
        }

        @Override
        Bitmap fetchPhoto() throws Exception {
            if (user.photo == null || user.photo.isEmpty()) return null;
            int size = iconSize();
            return Glide.with(context.getApplicationContext()).asBitmap().load(user.photo)
                    .apply(RequestOptions.circleCropTransform()).submit(size, size).get(10, TimeUnit.SECONDS);
        }

        @Override
        void addToMap(Bitmap photo) {
            Bitmap icon = photo == null ? pin(R.drawable.pin_user) : ringed(photo);
            listener.onMarkerLoadedSuccess(addMarker(position, icon, "friend", user));
        }

        private Bitmap ringed(Bitmap photo) {
            int size = iconSize(), ring = size / 12;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            canvas.drawBitmap(photo, null, new Rect(ring, ring, size - ring, size - ring), new Paint(Paint.FILTER_BITMAP_FLAG));
            return bitmap;
        }
    }
}
