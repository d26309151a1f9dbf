/*
 * Hosts the Qt-based app in an Android activity and passes Android-side events on to native code.
 * onCreate first clears a stored cache version file when the installed version code changes, then
 * sets up account session callbacks, optionally calls a static ExoPlayer surface helper by
 * reflection, builds the media session connector and may register a notification listener. onStart
 * copies launch extras and view-intent targets into fields that native code reads through getters,
 * and onPause clears them, so those values last only from a start until the next pause. Session
 * outcomes and deep-link targets reach native code through static native methods, and key codes
 * are remapped before they reach the Qt base class.
 */
package ru.rt.itv.stb.wink;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.qtproject.qt.android.bindings.QtActivity;
import org.xmlpull.v1.XmlPullParserException;

import ru.rt.itv.stb.account.api.SessionCallback;
import ru.rt.itv.stb.account.api.WinkAccountInfoManager;
import ru.rt.itv.stb.account.api.WinkAccountManager;

public class WinkActivity extends QtActivity
{
    private static final String TAG = "WinkActivity";
    private static final String WINK_CACHE_VERSION_FILE = "/data/data/ru.rt.itv.stb.wink/qt-reserved-files/cache.version";
    private static final String WINK_VERSION_CODE_PREFERENCE = "last_app_version_code";
    /**
     * Static flag set in onStart and cleared in onStop, so isActivityStarted can be read without
     * an instance.
     */
    private static boolean mIsActivityStarted = false;
    private static final String XMLTAG_TIMEZONE = "timezone";
    private WinkAccountManager mWinkAccountManager;
    private WinkAccountInfoManager mWinkAccountInfoManager;
    /**
     * Set in onStart to the running activity; setTimeZone reaches the alarm service through it, so
     * it needs onStart to have run.
     */
    private static WinkActivity mInstance;
    private NetworkInterfacesInfo mNetworkInfo;
    /**
     * Like the two fields below, this launch hint is filled from intents in onStart or onNewIntent
     * and reset to its default in onPause.
     */
    private boolean mIsAppLaunchByKeyMediaLast = false;
    private static final String SETTING_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    //handle Wink application launch from 3rd party side.
    private String mAppLaunchAssistCommand;
    /**
     * Holds the SearchManager.QUERY extra of a matching view intent, or null; cleared in onPause.
     */
    private String mAppLaunchWinkTarget;
    private AudioHelper mAudioHelper;
    private static final Pair<String, String> ACTION_VIEW_RECOMMENDATION_DATA_URI
            = new Pair<>("wink", "target");

    private MediaSessionConnector mMediaSessionConnector = null;
    /**
     * Applied in onKeyDown and onKeyUp before the Qt base class sees the key: app switch becomes
     * F1, gamepad A becomes Enter and gamepad B becomes Back.
     */
    private static Map<Integer,Integer> sKeyMap = new HashMap<Integer,Integer>() {{
        put(KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_F1);
        put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER);
        put(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK);
    }};

    public MediaSessionConnector getMediaSessionConnector() {
        return mMediaSessionConnector;
    }

    /**
     * Registration is posted to the UI thread, so a caller on another thread returns before the
     * receiver is registered.
     */
    public void registerBroadcastReceiver(long receiverId) {
        runOnUiThread(new RegisterReceiverRunnable(this, receiverId));
    }

    /**
     * mNetworkInfo is created in onStart, so this method and the next need onStart to have run
     * first.
     */
    public void registerDefaultNetworkTracer() {
        mNetworkInfo.regDefaultNetworkCallbackTracer();
    }

    public void registerNetworkTracer(int networkType) {
        mNetworkInfo.regNetworkCallbackBasedTracer(networkType);
    }

    public static boolean isActivityStarted()
    {
        return mIsActivityStarted;
    }

    public NetworkInterfacesInfo getNetworkInterfacesInfo() {
        return mNetworkInfo;
    }

    /**
     * Maps an app-side zone name to a system time zone id through the timezones XML resource, then
     * sets that id on the AlarmManager. A name with no entry is logged and ignored, and the
     * resource is parsed again on every call.
     */
    public void setTimeZone(String zone)
    {
        Map<String, String> timeZones = getTimeZones();
        final String systemId = timeZones.get(zone);
        if (null == systemId) {
            Log.e(TAG, "Can't find id for " + zone);
            return;
        }
        TimeZone timeZone = TimeZone.getTimeZone(systemId);
        AlarmManager alarm = (AlarmManager) mInstance.getSystemService(Context.ALARM_SERVICE);
        alarm.setTimeZone(timeZone.getID());
    }

    public boolean getIsAppLaunchByKeyMediaLast() {
        return mIsAppLaunchByKeyMediaLast;
    }

    public String getAppLaunchByAssistCommand() {
        return mAppLaunchAssistCommand;
    }

    public String getAppLaunchWinkTarget() {
        return mAppLaunchWinkTarget;
    }

    /**
     * Walks the parser event by event, and for each timezone start tag stores its id attribute as
     * key and the text that follows as value. An element with id X and text Y gives the entry X ->
     * Y, and elements missing either part are skipped. Parse or read errors are logged, and the
     * entries collected so far are returned, so the map may be partial or empty.
     */
    private Map<String, String> getTimeZones()
    {
        Map<String, String> map = new HashMap<>();
        try (XmlResourceParser xmlResourceParser = getResources().getXml(R.xml.timezones))
        {
            while (xmlResourceParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                // Test only the start of the timezone elements, ignore file start and end
                if (xmlResourceParser.getEventType() == XmlResourceParser.START_TAG &&
                    xmlResourceParser.getName().equals(XMLTAG_TIMEZONE)) {
                    // Get attribute for the start element
                    String key = xmlResourceParser.getAttributeValue(null, "id");
                    // Advance to the value in text element
                    xmlResourceParser.next();
                    String value = xmlResourceParser.getText();
                    if (null != value && null != key) {
                        map.put(key, value);
                    }
                }
                // Runs for every event, including the text event already read, until END_DOCUMENT
                // ends the loop.
                xmlResourceParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            // There is a mistake in timezones.xml
            Log.e(TAG, "Ill-formatted timezones.xml file");
        }
        catch (IOException e) {
            // timezones.xml could not be read
            Log.e(TAG, "Unable to read timezones.xml file");
        }
        return map;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which activityIntentHandler reads.
        setIntent(intent);
        activityIntentHandler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStarted = true;
        mInstance = this;
        // Network info and the audio helper are built again on each start, replacing the earlier
        // instances.
        mNetworkInfo = new NetworkInterfacesInfo(this);

        mAudioHelper = new AudioHelper(this);
        mAudioHelper.requestAudioFocus();

        Intent intent = getIntent();
        // Extras are read only when present, so a start without them keeps the defaults restored
        // in onPause.
        if (intent.hasExtra("isAppLaunchByKeyMediaLast")) {
            mIsAppLaunchByKeyMediaLast = intent.getBooleanExtra("isAppLaunchByKeyMediaLast",
                                                                    false);
        }

        if (intent.hasExtra("assistCommand")) {
            mAppLaunchAssistCommand = intent.getStringExtra("assistCommand");
            Log.d(TAG, "Launch is via assist command: " + mAppLaunchAssistCommand);
        }

        activityIntentHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After this, the hints are set again only by onStart or onNewIntent; a pause followed by
        // a resume without a stop leaves them cleared.
        mIsAppLaunchByKeyMediaLast = false;
        mAppLaunchAssistCommand = null;
        mAppLaunchWinkTarget = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsActivityStarted = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMediaSessionConnector != null) {
            mMediaSessionConnector.destroy();
        }

        // mAudioHelper is created in onStart, so this line needs the activity to have started at
        // least once.
        mAudioHelper.abandonAudioFocus();
        // Ends the whole process after teardown, so no static state carries over to a later
        // launch.
        System.exit(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so any removal happens before the base class is created.
        cleanCacheVersionIfNeed();

        super.onCreate(savedInstanceState);
        try
        {
            mWinkAccountInfoManager = WinkAccountInfoManager.get(this);
            // Each session outcome goes on to native code: success passes the token, the uid and
            // the account id as the third argument; cancel and skip share one not-started call;
            // failure drops the throwable.
            mWinkAccountManager = WinkAccountManager.get(this, new SessionCallback()
            {
                @Override
                public void onSessionSucceed(String accountId, String mmsToken)
                {
                    onWinkSessionStarted(mmsToken, mWinkAccountInfoManager.getUid(), accountId);
                }

                @Override
                public void onSessionCancelled()
                {
                    onWinkSessionNotStarted();
                }

                @Override
                public void onSessionSkipped()
                {
                    onWinkSessionNotStarted();
                }

                @Override
                public void onSessionFailed(Throwable tr)
                {
                    onWinkSessionFailed();
                }
            });

            // Loading PlayerExo by name lets the activity run without it; an absent class is
            // logged at info level and setup goes on.
            Class playerExoClass = Class.forName("ru.rt.itv.stb.wink.PlayerExo");
            Method createPlayerSurfaces = playerExoClass.getMethod("createPlayerSurfaces", Activity.class);
            // The null receiver works because createPlayerSurfaces is looked up as a static method
            // taking the activity.
            createPlayerSurfaces.invoke(null, this);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "Don't use ExoPlayer as player backend");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No such method in PlayerExo: " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "onCreate exception" + e.toString());
        }

        // Created outside the try, so it exists even when account or player setup threw; onDestroy
        // destroys it.
        mMediaSessionConnector = new MediaSessionConnector(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // isNotificationPolicyAccessGranted exists only from API 23 (M), so older releases skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            requestNotificationPermission();
        }
    }

    /**
     * Adds WinkNotificationListener to the secure enabled_notification_listeners setting, once; it
     * needs WRITE_SECURE_SETTINGS and does nothing without it.
     */
    private void requestNotificationPermission() {
        int permCheckResult = checkPermission("android.permission.WRITE_SECURE_SETTINGS",
                                                Process.myPid(),
                                                Process.myUid());
        if (permCheckResult != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Have no permission:android.permission.WRITE_SECURE_SETTINGS");
            return;
        }

        String enabledNotificationListenersList =
                Settings.Secure.getString(getContentResolver(), SETTING_NOTIFICATION_LISTENERS);
        // The short flattened component name is the form that is compared against the list and
        // appended to it.
        String listenerFlattenName = new ComponentName(this, WinkNotificationListener.class).flattenToShortString();
        String notificationListenersSettingValue;
        if (enabledNotificationListenersList == null || enabledNotificationListenersList.isEmpty()) {
            notificationListenersSettingValue = listenerFlattenName;
        } else if (Arrays.asList(enabledNotificationListenersList.split(":")).contains(listenerFlattenName)) {
            return;
        } else {
            // Keeps the existing entries and adds this listener after a colon separator.
            notificationListenersSettingValue = enabledNotificationListenersList + ":" + listenerFlattenName;
        }

        Log.i(TAG, "Adding to system notification listeners, new listener list: " + notificationListenersSettingValue);

        Settings.Secure.putString(getContentResolver(),
                                SETTING_NOTIFICATION_LISTENERS,
                                notificationListenersSettingValue);
    }

    /**
     * Takes a target only from a VIEW intent whose scheme and host match
     * ACTION_VIEW_RECOMMENDATION_DATA_URI. The target JSON comes from the SearchManager.QUERY
     * extra, not from the URI, and it is both stored for the getter and pushed to native code.
     * Intents without data return with nothing logged.
     */
    private void activityIntentHandler() {
        Intent launchIntent = getIntent();
        if (launchIntent == null) {
            return;
        }

        Uri data = launchIntent.getData();
        if (data == null) {
            return;
        }

        String action = launchIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action) &&
            ACTION_VIEW_RECOMMENDATION_DATA_URI.first.equals(launchIntent.getScheme()) &&
            ACTION_VIEW_RECOMMENDATION_DATA_URI.second.equals(data.getHost()))
        {
            mAppLaunchWinkTarget = launchIntent.getStringExtra(SearchManager.QUERY);
            winkTargetRecieved(mAppLaunchWinkTarget);

            Log.d(TAG, "scheme: " + launchIntent.getScheme()
                + " host: " + data.getHost()
                + " target json: " + mAppLaunchWinkTarget);
        } else {
            Log.d(TAG, "Unsupported intent link");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search and mute are not consumed, so the system handles them.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }

        // Keys without an entry in sKeyMap pass through unchanged.
        return super.onKeyDown(sKeyMap.getOrDefault(keyCode, keyCode), event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return false;
        }

        // A synthetic down is made from this up event and sent through onKeyDown first, so it is
        // remapped to F1 like any other down before the up follows.
        if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            onKeyDown(keyCode, KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN));
        }

        return super.onKeyUp(sKeyMap.getOrDefault(keyCode, keyCode), event);
    }

    /**
     * Compares the installed version code with the saved one. On any difference it deletes the
     * cache version file if present and saves the current code, and this includes the first run,
     * where the saved value is -1. If saved 41 and installed 42, the file is removed and 42 is
     * stored; the next launch sees 42 twice and returns at once. A failed delete is not retried,
     * but the new code is still saved.
     */
    private void cleanCacheVersionIfNeed() {
        int currentAppVersion = getCurrentVersionCode();
        int lastAppVersion = getLastVersionCode();
        if (currentAppVersion == lastAppVersion) return;

        File cacheVersionFile = new File(WINK_CACHE_VERSION_FILE);
        if (cacheVersionFile.exists()) {
            if (cacheVersionFile.delete()){
                android.util.Log.i(TAG, "Wink cache version file was removed");
            }
        }
        saveVersionCode(currentAppVersion);
    }

    private int getCurrentVersionCode() {
        // Stays 0 when the package lookup throws, and that 0 is then compared and saved like a
        // real code.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        android.util.Log.i(TAG, "Wink current version code: " + versionCode);
        return versionCode;
    }

    private int getLastVersionCode() {
        // getPreferences is storage private to this activity class, so the saved code belongs to
        // WinkActivity alone.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int versionCode = prefs.getInt(WINK_VERSION_CODE_PREFERENCE, -1);
        android.util.Log.i(TAG, "Wink saved version code: " + versionCode);
        return  versionCode;
    }

    private void saveVersionCode(int versionCode) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(WINK_VERSION_CODE_PREFERENCE, versionCode);
        // apply persists in the background; readers in this process see the new value at once.
        prefEditor.apply();
    }

    /**
     * This method and the three after it delegate to the account manager created in onCreate with
     * the session callback; replaceSession maps to updateToken.
     */
    public void startSession()
    {
        mWinkAccountManager.startSession();
    }

    public void replaceSession()
    {
        mWinkAccountManager.updateToken();
    }

    public void endSession()
    {
        mWinkAccountManager.endSession();
    }

    public void removeAccount()
    {
        mWinkAccountManager.removeAccounts();
    }

    /**
     * Native methods; session results and launch targets reach native code through these calls.
     */
    private static native void onWinkSessionStarted(String mmsToken, String uid, String deviceId);
    private static native void onWinkSessionNotStarted();
    private static native void onWinkSessionFailed();
    public static native void winkTargetRecieved(String target);

    /**
     * Reads the supported_push_types meta-data of the ru.rt.itv.stb.winkservices package as a
     * string-array resource id, then loads that array from that package's resources. A missing
     * package, missing meta-data, a zero id or any other exception gives the empty array.
     */
    public String[] getSupportedNotificationTypes()
    {
        String[] pushTypes = new String[0];
        try
        {
            PackageManager pkgmgr = getPackageManager();
            ApplicationInfo app = pkgmgr.getApplicationInfo(
                    "ru.rt.itv.stb.winkservices",
                    PackageManager.GET_META_DATA);

            if (app != null) {
                int resId = app.metaData.getInt("supported_push_types", 0);
                if (resId != 0) {
                    Resources rt = pkgmgr.getResourcesForApplication(
                            "ru.rt.itv.stb.winkservices");
                    pushTypes = rt.getStringArray(resId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return pushTypes;
    }
}
