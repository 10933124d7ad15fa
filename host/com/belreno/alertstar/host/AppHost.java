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
    ShadowActivity.IntentForResult permissions;
    Activity asker;
    int toastsSeen = 0;
    String lastScreen = "";

    /** Starts the launcher activity named by the manifest and settles. */
    public Activity launch() {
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

    /** Runs the main looper and the host's part until nothing more happens. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 400 && quiet < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) { quiet = 0; continue; }
            quiet++;
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Lets time pass on the device's clock (delayed work, timers), then settles. */
    public void waitFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    boolean step() {
        boolean changed = false;
        Activity top = top();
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
            View v = findText(root, text);
            if (v != null) { v.performClick(); settle(); return; }
        }
        throw new IllegalStateException("nothing reads \"" + text + "\" on " + screenName());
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
    static byte[] photo() {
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
            long now = wall ? org.robolectric.shadows.ShadowSystem.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                shadowOf(am).fireAlarm(alarm);
                settle();
            }
        }
    }

    public void back() { top().onBackPressed(); settle(); }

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

    static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.isClickable() || !(v.getParent() instanceof View) ? v : clickableParent(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
            out.append("(toast) ").append(v == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : collect(v)).append('\n');
        }
        return out.toString();
    }

    void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && v instanceof EditText && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty()) out.append(label(v)).append(text.replace('\n', ' ')).append('\n');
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
