/*
 * Checks that the launcher resolves to SplashActivity, that the splash image is visible, and that
 * once the main looper runs the splash has read tbl_admin and started PermissionActivity.
 */
package com.belreno.alertstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Session.fresh();
        App.ediaSMSUrl = ""; // the splash screen is to read it
        // The stored phone is cleared; with it empty, the splash is expected to move on to
        // PermissionActivity.
        App.setPreference(App.auth_phone, "");
    }

    @Test
    public void launcherStartsSplashThroughAppAndMovesOnToPermissions() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.img_splash).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("tbl_admin is read from the database", App.ediaSMSUrl.startsWith("http://127.0.0.1:"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());
    }
}
