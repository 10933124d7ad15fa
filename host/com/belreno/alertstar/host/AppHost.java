package com.belreno.alertstar.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host here: Robolectric plays the device. It starts the launcher activity of the manifest
 * (through the real App), then does the part that Robolectric records but leaves to its caller: it
 * starts the activities and services the app asks for, hands results back, finishes what finishes,
 * and shows each screen's visible texts. Commands come from HostScript (the start command's script).
 */
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    final Map<Activity, Integer> requestCodes = new HashMap<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the app asked of other apps (a picker, a camera, settings); the user answers with answer(). */
    final Deque<ShadowActivity.IntentForResult> outside = new ArrayDeque<>();
    Activity lastSeen;
    ShadowActivity.IntentForResult permissions;
    Activity asker;
    int toastsSeen = 0;
    /** Time let pass by wait/later: the app reads the machine's wall clock, so wall-clock alarms come due on it plus this. */
    long passed = 0;
    String lastScreen = "";

    /** Starts the launcher activity named by the manifest and settles. */
    public Activity launch() {
        HostContacts.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("the manifest names no launcher activity");
        main.setClassName(app, found.get(0).activityInfo.name);
        start(main, -1);
        show(true);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs the main looper and the host's part until nothing more happens: no screen or service to
     * start or finish, and no other thread running the app's code (a network call, a task).
     */
    public void settle() {
        int quiet = 0;
        long end = System.nanoTime() + 30_000_000_000L;
        while (quiet < 5 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step() || backgroundBusy()) quiet = 0; else quiet++;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    static boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("com.belreno.alertstar.") && !c.startsWith("com.belreno.alertstar.host.")
                        || c.startsWith("backend.") || c.endsWith("DecodeJob")) return true;
            }
        }
        return false;
    }

    /** Lets time pass on the device's clock (delayed work, timers), then settles. */
    public void waitFor(Duration time) {
        passed += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** The app's own timer threads (e.g. the sign-in code's countdown) run on real time: let it pass. */
    public void passRealTime(Duration time) {
        for (long left = time.toMillis(); left > 0; left -= 200) {
            try { Thread.sleep(Math.min(200, left)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    boolean step() {
        boolean changed = false;
        // Started activities are recorded for the whole app, so any activity seen can be asked.
        Activity top = top() != null ? top() : lastSeen;
        if (top != null) {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) { startService(service); changed = true; }
        while ((service = shadowOf(app).getNextStoppedService()) != null) { stopService(service); changed = true; }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) { finish(c); changed = true; }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissions = new ShadowActivity.IntentForResult(intent, requestCode);
            asker = top();
            System.out.println("(host) the app asks for " + String.join(", ", asked()));
            return;
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
            outside.push(new ShadowActivity.IntentForResult(intent, requestCode));
            System.out.println("(host) asks another app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) finish(c);
            }
            Activity caller = top();
            if (caller != null && !caller.isFinishing()) stack.peek().pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.push(c);
            lastSeen = c.get();
            if (requestCode >= 0 && caller != null) requestCodes.put(c.get(), requestCode);
            c.setup();
        } catch (ClassNotFoundException e) {
            System.out.println("(host) not an activity of this app: " + intent);
        }
    }

    void finish(ActivityController<? extends Activity> c) {
        boolean wasTop = stack.peek() == c;
        stack.remove(c);
        Activity done = c.get();
        c.pause().stop().destroy();
        Integer code = requestCodes.remove(done);
        if (wasTop && !stack.isEmpty()) {
            Activity below = top();
            if (code != null) {
                ShadowActivity s = shadowOf(done);
                shadowOf(below).receiveResult(new Intent(done, done.getClass()), s.getResultCode(), s.getResultIntent());
            }
            if (!below.isFinishing()) stack.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            System.out.println("(host) not a service of this app: " + intent);
        }
    }

    void stopService(Intent intent) {
        ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
        if (c != null) c.destroy();
    }

    // ----- what a user does -----

    /**
     * The view with this id name, in a showing dialog first, then on the screen; "name#2" is the third
     * visible view with that id (rows of a list).
     */
    public View find(String idName) {
        String[] parts = idName.split("#");
        int id = app.getResources().getIdentifier(parts[0], "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view id named " + parts[0]);
        List<View> found = new ArrayList<>();
        for (View root : roots()) collectById(root, id, found);
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        if (index < found.size()) return found.get(index);
        throw new IllegalStateException("no visible view " + idName + " on " + screenName());
    }

    static void collectById(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectById(g.getChildAt(i), id, found);
        }
    }

    public void longClick(String idName) { find(idName).performLongClick(); settle(); }

    public void click(String idName) { find(idName).performClick(); settle(); }

    public void type(String idName, String text) { ((EditText) find(idName)).setText(text); settle(); }

    /** Taps the button of a dialog, or any visible view, whose text is this. */
    public void tap(String text) {
        for (View root : roots()) {
            View v = first(root, TextView.class, t -> text.contentEquals(t.getText()));
            if (v == null) continue;
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                clickableParent(v).performClick();
            }
            settle();
            return;
        }
        throw new IllegalStateException("nothing reads \"" + text + "\" on " + screenName());
    }

    /** Picks the entry reading this text from a list or grid (such as a bottom-sheet menu), dialogs first. */
    public void item(String text) {
        for (View root : roots()) {
            android.widget.AdapterView<?> list = first(root, android.widget.AdapterView.class, l -> l.getAdapter() != null && position(l, text) >= 0);
            if (list == null) continue;
            int i = position(list, text);
            list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            settle();
            return;
        }
        throw new IllegalStateException("no list entry reads \"" + text + "\" on " + screenName());
    }

    static String title(Object o) {
        return o instanceof android.view.MenuItem ? String.valueOf(((android.view.MenuItem) o).getTitle()) : String.valueOf(o);
    }

    /** The position of the entry reading this text in the list, or -1. */
    static int position(android.widget.AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) if (text.equals(title(list.getItemAtPosition(i)))) return i;
        return -1;
    }

    String[] asked() {
        return permissions.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** Answers the app's latest permission request as the user would in the system dialog. */
    public void answerPermissions(boolean allow) {
        if (permissions == null) throw new IllegalStateException("no permission was asked for");
        String[] names = asked();
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(names); else shadowOf(app).denyPermissions(names);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        int code = permissions.requestCode;
        permissions = null;
        shadowOf(asker).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
        settle();
    }

    /**
     * Answers what the app asked of another app: a picked file (gallery), a photo written to the
     * camera's output, or a cancel.
     */
    public void answerOutside(String how, String file) {
        if (outside.isEmpty()) throw new IllegalStateException("nothing was asked of another app");
        ShadowActivity.IntentForResult asked = outside.pop();
        Intent data = null;
        int result = Activity.RESULT_CANCELED;
        try {
            if (how.equals("pick")) {
                java.io.File copy = new java.io.File(app.getCacheDir(), "picked-" + System.nanoTime() + ".jpg");
                java.nio.file.Files.write(copy.toPath(), file == null ? photo() : java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)));
                data = new Intent().setData(android.net.Uri.fromFile(copy));
                result = Activity.RESULT_OK;
            } else if (how.equals("camera")) {
                android.net.Uri out = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                try (java.io.OutputStream o = app.getContentResolver().openOutputStream(out)) { o.write(photo()); }
                result = Activity.RESULT_OK;
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(top()).receiveResult(asked.intent, result, data);
        settle();
    }

    /** A photo as a camera or a gallery would hand it over: a small JPEG. */
    public static byte[] photo() {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(android.graphics.Color.rgb(40, 120, 200));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Turns the device's network off or on, telling the app's network callbacks. */
    @SuppressWarnings("deprecation")
    public void network(boolean on) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                on ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        for (android.net.ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            if (on) c.onAvailable(network); else c.onLost(network);
        }
        settle();
    }

    /** A location fix from the device's GPS. */
    public void location(double lat, double lng) {
        android.location.LocationManager lm = app.getSystemService(android.location.LocationManager.class);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        settle();
    }

    /** Lets time pass and fires the alarms that fall due, as the device's alarm service would. */
    public void later(Duration time) {
        android.app.AlarmManager am = app.getSystemService(android.app.AlarmManager.class);
        waitFor(time);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            boolean wall = alarm.type == android.app.AlarmManager.RTC || alarm.type == android.app.AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() + passed : android.os.SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                shadowOf(am).fireAlarm(alarm);
                settle();
            }
        }
    }

    public void back() { top().onBackPressed(); settle(); }

    /** The screen's map (Google Maps' stand-in), or null when it shows none. */
    com.google.android.gms.maps.GoogleMap map() {
        if (!(top() instanceof androidx.fragment.app.FragmentActivity)) return null;
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof com.google.android.gms.maps.SupportMapFragment) return ((com.google.android.gms.maps.SupportMapFragment) f).peekMap();
        }
        return null;
    }

    /** Prints what the map draws: markers (kind, name, position), circles and route lines. */
    public void printMap() {
        com.google.android.gms.maps.GoogleMap map = map();
        if (map == null) { System.out.println("(map) none on " + screenName()); return; }
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
            System.out.printf(java.util.Locale.US, "(marker %s) %s at %.5f,%.5f%s%n", m.getSnippet(), nameOf(m.getTag()), m.getPosition().latitude, m.getPosition().longitude,
                    m.getTitle() == null ? "" : " \"" + m.getTitle().replace("\n", " | ") + "\"");
            if (m.isInfoWindowShown() && m.getInfoWindowView() != null) System.out.println("  (info window) " + collect(m.getInfoWindowView()));
        }
        for (com.google.android.gms.maps.model.Circle c : map.getCircles()) {
            System.out.printf(java.util.Locale.US, "(circle #%08X) %.0f m around %.5f,%.5f%n", c.getStrokeColor(), c.getRadius(), c.getCenter().latitude, c.getCenter().longitude);
        }
        for (com.google.android.gms.maps.model.Polyline p : map.getPolylines()) {
            System.out.println("(line #" + String.format("%08X", p.getColor()) + ") " + p.getPoints().size() + " points");
        }
    }

    /** A model's name (or description) for printing. */
    static String nameOf(Object tag) {
        if (tag == null) return "";
        for (String field : new String[]{"name", "description"}) {
            try { return String.valueOf(tag.getClass().getField(field).get(tag)); } catch (ReflectiveOperationException ignored) { }
        }
        return tag.toString();
    }

    /** Another member's phone turns their SOS on or off (their app writes their isSOS). */
    public void memberSos(String uid, boolean on) {
        com.belreno.alertstar.Utils.MyUtils.mDatabase.child(com.belreno.alertstar.Utils.MyUtils.tbl_user).child(uid).child("isSOS").setValue(on);
        settle();
    }

    /** Taps the map's marker of this kind ("friend", "geofence", "threat"); "kind#N" is the N-th of them. */
    public void clickMarker(String kind) {
        String[] parts = kind.split("#");
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        for (com.google.android.gms.maps.model.Marker m : map().getMarkers()) {
            if (parts[0].equals(m.getSnippet()) && index-- == 0) { map().performMarkerClick(m); settle(); return; }
        }
        throw new IllegalStateException("no " + kind + " marker on the map");
    }

    /** Taps the map away from its markers. */
    public void tapMap() { map().performMapClick(map().getCameraPosition().target); settle(); }

    /** Pans and zooms the map so that it centres on this point at this zoom; the camera then settles. */
    public void pan(double lat, double lng, float zoom) {
        map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(lat, lng), zoom));
        settle();
    }

    /** Taps the map at this point. */
    public void tapMapAt(double lat, double lng) { map().performMapClick(new com.google.android.gms.maps.model.LatLng(lat, lng)); settle(); }

    /** Picks the suggestion reading this text from the drop-down of the screen's autocomplete field. */
    public void suggest(String text) {
        android.widget.AutoCompleteTextView field = findType(android.widget.AutoCompleteTextView.class);
        android.widget.ListAdapter list = field.getAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (!text.contentEquals(((android.widget.Filterable) list).getFilter().convertResultToString(list.getItem(i)))) continue;
            // The drop-down's row, as the user taps it (its list is not laid out here).
            android.widget.ListView rows = new android.widget.ListView(field.getContext());
            rows.setAdapter(list);
            field.getOnItemClickListener().onItemClick(rows, null, i, list.getItemId(i));
            settle();
            return;
        }
        throw new IllegalStateException("no suggestion reads \"" + text + "\" on " + screenName());
    }

    /** Prints the stand-in database's node at this path: its children, one a line (as the backend holds them). */
    public void printDb(String path) {
        com.google.firebase.database.DataSnapshot[] got = new com.google.firebase.database.DataSnapshot[1];
        com.google.firebase.database.FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override public void onDataChange(com.google.firebase.database.DataSnapshot s) { got[0] = s; }
            @Override public void onCancelled(com.google.firebase.database.DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        if (got[0].getChildrenCount() == 0) { System.out.println("(db " + path + ") " + got[0].getValue()); return; }
        System.out.println("(db " + path + ") " + got[0].getChildrenCount() + " children");
        for (com.google.firebase.database.DataSnapshot child : got[0].getChildren()) System.out.println("  " + child.getKey() + " = " + child.getValue());
    }

    // ----- pickers, the calendar, notifications -----

    /** The first visible view of this type, in a showing dialog first, then on the screen. */
    <T extends View> T findType(Class<T> type) {
        for (View root : roots()) {
            T v = first(root, type, t -> true);
            if (v != null) return v;
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " shows on " + screenName());
    }

    /** The first shown view of this type under v (v included, depth first) that matches, or null. */
    public static <T extends View> T first(View v, Class<T> type, java.util.function.Predicate<? super T> match) {
        if (!v.isShown()) return null;
        if (type.isInstance(v) && match.test(type.cast(v))) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Turns the showing date picker to YYYY-MM-DD (it keeps to its own min/max); the user then taps OK. */
    public void pickDate(String ymd) {
        String[] p = ymd.split("-");
        findType(android.widget.DatePicker.class).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        settle();
    }

    /** Turns the showing time picker to HH:MM (24 h); a TimePickerDialog then wants its OK. */
    public void pickTime(String hm) {
        String[] p = hm.split(":");
        android.widget.TimePicker picker = findType(android.widget.TimePicker.class);
        picker.setHour(Integer.parseInt(p[0]));
        picker.setMinute(Integer.parseInt(p[1]));
        settle();
    }

    /** Back pressed while a dialog shows: the top dialog closes if it may be cancelled. */
    public void closeDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) { dialogs.get(i).onBackPressed(); break; }
        }
        settle();
    }

    /** Taps day D of the month the showing CompactCalendarView shows, where the view draws it. */
    public void tapDay(int day) {
        com.github.sundeepk.compactcalendarview.CompactCalendarView cal = findType(com.github.sundeepk.compactcalendarview.CompactCalendarView.class);
        cal.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(cal.getWidth(), cal.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        int firstDayOfWeek;
        try {
            java.lang.reflect.Field f = cal.getClass().getDeclaredField("compactCalendarController");
            f.setAccessible(true);
            Object controller = f.get(cal);
            java.lang.reflect.Field d = controller.getClass().getDeclaredField("firstDayOfWeekToDraw");
            d.setAccessible(true);
            firstDayOfWeek = d.getInt(controller);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.setTime(cal.getFirstDayOfCurrentMonth());
        int cell = day - 1 + Math.floorMod(first.get(java.util.Calendar.DAY_OF_WEEK) - firstDayOfWeek, 7);
        // a row of day names, then the weeks; cells are width/7 by getHeightPerDay(), taps read at their middles
        float w = cal.getWidth() / 7f, h = cal.getHeightPerDay();
        float x = (cell % 7) * w + w / 2 + cal.getPaddingRight() - cal.getPaddingLeft(), y = (cell / 7 + 1) * h + h / 2;
        long t = android.os.SystemClock.uptimeMillis();
        cal.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        cal.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The notifications the device shows: title and text. */
    public void printNotifications() {
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("(notification) " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    /** Each visible view with this id: its kind, its colour (card or plain background) and its children. */
    public void printViews(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : roots()) collectById(root, id, found);
        for (int i = 0; i < found.size(); i++) {
            View v = found.get(i);
            Integer color = v instanceof androidx.cardview.widget.CardView
                    ? Integer.valueOf(((androidx.cardview.widget.CardView) v).getCardBackgroundColor().getDefaultColor())
                    : v.getBackground() instanceof android.graphics.drawable.ColorDrawable
                    ? Integer.valueOf(((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor()) : null;
            System.out.println("(" + idName + "#" + i + ") " + v.getClass().getSimpleName()
                    + (color == null ? "" : " " + colorName(color))
                    + (v instanceof ViewGroup ? ", " + ((ViewGroup) v).getChildCount() + " children" : ""));
        }
    }

    /** The name of the app's colour with this value, else its hex. */
    String colorName(int color) {
        java.lang.reflect.Field[] colors;
        try {
            colors = Class.forName(app.getPackageName() + ".R$color").getFields();
        } catch (ClassNotFoundException e) {
            colors = new java.lang.reflect.Field[0];
        }
        for (java.lang.reflect.Field f : colors) {
            try {
                if (app.getColor(f.getInt(null)) == color) return f.getName();
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a colour R names but the resources lack
            }
        }
        return String.format("#%08X", color);
    }

    /**
     * Another member's phone reports a fix: the location history record their app writes (as
     * TabActivity.sendMyLocation does), dated daysAgo days back at hh:mm on the device's calendar.
     */
    public void history(String uid, int daysAgo, String hhmm, double lat, double lng) {
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.DATE, -daysAgo);
        at.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.split(":")[0]));
        at.set(java.util.Calendar.MINUTE, Integer.parseInt(hhmm.split(":")[1]));
        at.set(java.util.Calendar.SECOND, 0);
        com.belreno.alertstar.Utils.MyUtils.mDatabase.child(com.belreno.alertstar.Utils.MyUtils.tbl_location_history).push()
                .setValue(new com.belreno.alertstar.model.LocationHistory("", uid, lat, lng, at.getTimeInMillis()));
        settle();
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    static View clickableParent(View v) {
        View p = v;
        while (p.getParent() instanceof View && !p.isClickable()) p = (View) p.getParent();
        return p.isClickable() ? p : v;
    }

    // ----- what the screen shows -----

    public String screenName() {
        return top() == null ? "(no screen)" : top().getClass().getSimpleName();
    }

    /** The screen's name, then its visible texts ("[id] text"), the open dialogs' and new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + screenName() + " ==\n");
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) out.append("-- dialog --\n");
            texts(roots.get(i), out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            View v = toasts.get(toastsSeen).getView();
            out.append("(toast) ").append(v == null ? org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(toasts.get(toastsSeen)), "text") : collect(v)).append('\n');
        }
        return out.toString();
    }

    void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.webkit.WebView) {
            out.append(label(v)).append("(page) ").append(((android.webkit.WebView) v).getUrl()).append('\n');
        }
        if (v instanceof com.github.sundeepk.compactcalendarview.CompactCalendarView) {
            // the month's event dots, by day
            com.github.sundeepk.compactcalendarview.CompactCalendarView cal = (com.github.sundeepk.compactcalendarview.CompactCalendarView) v;
            java.util.TreeSet<Integer> days = new java.util.TreeSet<>();
            java.util.Calendar c = java.util.Calendar.getInstance();
            for (com.github.sundeepk.compactcalendarview.domain.Event e : cal.getEventsForMonth(cal.getFirstDayOfCurrentMonth())) {
                c.setTimeInMillis(e.getTimeInMillis());
                days.add(c.get(java.util.Calendar.DAY_OF_MONTH));
            }
            if (!days.isEmpty()) out.append(label(v)).append("(dots on ").append(days.toString().replaceAll("[\\[\\]]", "")).append(")\n");
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && v instanceof EditText && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty()) out.append(label(v)).append(text.replace('\n', ' ')).append('\n');
            if (t.getError() != null) out.append(label(v)).append("(error) ").append(t.getError()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    String collect(View v) {
        StringBuilder b = new StringBuilder();
        texts(v, b);
        return b.toString().trim().replaceAll("\\[[^\\]]*\\] ", "").replace('\n', ' ');
    }

    String label(View v) {
        if ((v.getId() >>> 24) != 0x7f && (v.getId() >>> 24) != 0x01) return "";
        try {
            return "[" + app.getResources().getResourceEntryName(v.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Prints the screen when it changed, or when asked. */
    public void show(boolean always) {
        String s = screen();
        if (always || !s.equals(lastScreen) || s.contains("(toast)")) System.out.print(s);
        lastScreen = s;
    }
}
