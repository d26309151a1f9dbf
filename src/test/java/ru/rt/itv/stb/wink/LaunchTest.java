/*
 * Starts WinkActivity with a launcher intent as Android would and checks what a launch does. It
 * covers the Qt cache marker file, the stored version code, the player view, the media session,
 * audio focus, the notification listener setting and the launch extras. The marker sits at a fixed
 * path on the real file system, so it and its folders are removed after each test.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.view.View;
import android.view.ViewGroup;


import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launch as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static final File CACHE_VERSION = new File("/data/data/ru.rt.itv.stb.wink/qt-reserved-files/cache.version");
    private static final String LISTENERS = "enabled_notification_listeners";

    @After
    public void removeCacheVersion() {
        CACHE_VERSION.delete();
        // File.delete removes a directory only when it is empty, so the file goes first, then its
        // folder, then the folder above.
        CACHE_VERSION.getParentFile().delete();
        CACHE_VERSION.getParentFile().getParentFile().delete();
    }

    private static Intent launcher() {
        // Both extras are read back through getIsAppLaunchByKeyMediaLast and
        // getAppLaunchByAssistCommand.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("isAppLaunchByKeyMediaLast", true).putExtra("assistCommand", "{\"type\":\"tv\"}");
    }

    @Test
    public void launchOnNewVersionClearsCacheAndJoinsNotificationListenersOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission the activity leaves the secure setting unset, as the second test
        // checks.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        Settings.Secure.putString(app.getContentResolver(), LISTENERS, "other/.Listener");
        CACHE_VERSION.getParentFile().mkdirs();
        assertTrue(CACHE_VERSION.createNewFile());

        ActivityController<WinkActivity> controller = Robolectric.buildActivity(WinkActivity.class, launcher()).setup();
        WinkActivity activity = controller.get();

        assertFalse(CACHE_VERSION.exists());
        // When no last_app_version_code is stored, the launch counts as a new version: the marker
        // file is deleted and this version code is saved.
        assertEquals(108300000, activity.getPreferences(Context.MODE_PRIVATE).getInt("last_app_version_code", -1));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The PlayerView is the second child of the content view and starts out invisible.
        assertTrue(content.getChildAt(1) instanceof PlayerView);
        assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());
        assertTrue(activity.getMediaSessionConnector() != null);
        // The listener is appended after the existing entry with a colon, so other/.Listener is
        // kept.
        assertEquals("other/.Listener:ru.rt.itv.stb.wink/.WinkNotificationListener",
                Settings.Secure.getString(app.getContentResolver(), LISTENERS));
        ServiceInfo listener = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
        assertEquals("ru.rt.itv.stb.wink.WinkNotificationListener android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                listener.name + " " + listener.permission);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertTrue(activity.getIsAppLaunchByKeyMediaLast());
        assertEquals("{\"type\":\"tv\"}", activity.getAppLaunchByAssistCommand());

        // Pausing clears both launch values.
        controller.pause();
        assertFalse(activity.getIsAppLaunchByKeyMediaLast());
        assertNull(activity.getAppLaunchByAssistCommand());

        // A second launch finds the listener already present and does not add it again.
        Robolectric.buildActivity(WinkActivity.class, launcher()).setup();
        assertEquals("other/.Listener:ru.rt.itv.stb.wink/.WinkNotificationListener",
                Settings.Secure.getString(app.getContentResolver(), LISTENERS));
    }

    @Test
    public void launchOnSameVersionKeepsCacheAndWithoutPermissionLeavesListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first launch stores the version code, so a marker created afterwards survives the
        // second launch.
        Robolectric.buildActivity(WinkActivity.class, launcher()).setup();
        CACHE_VERSION.getParentFile().mkdirs();
        assertTrue(CACHE_VERSION.createNewFile());

        Robolectric.buildActivity(WinkActivity.class, launcher()).setup();

        assertTrue(CACHE_VERSION.exists());
        assertNull(Settings.Secure.getString(app.getContentResolver(), LISTENERS));
    }
}
