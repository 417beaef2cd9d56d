/*
 * Drives DeepLinkActivity and GCMExtends under Robolectric and checks what they hand to Unity,
 * Android and Firebase. The stub UnityPlayer writes each message for the game as a log line tagged
 * "Unity", so unity() reads back, in order, everything sent since the test began or since the last
 * ShadowLog.clear(). Delayed deliveries only run when idle() moves the main looper's clock, which
 * makes the timing assertions exact. The static flag DeepLinkActivity.AppInForeGround and
 * DeepLinkActivity.getInstance() are shared state that push() depends on. UnityHostExample reuses
 * idle(), install() and push().
 */
package com.galdano.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the plug-in offers Unity and Firebase; what Unity receives is read from its stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    /**
     * Serves both as the launch intent's data and as the payload OnOpenURL is expected to carry.
     */
    private static final String LINK = "mygame://reward?id=42";
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * An empty list that is never filled, compared against unity() to assert that nothing has
     * reached Unity yet.
     */
    private final List<String> nothing = new ArrayList<>();

    /**
     * Keeps only the message text of each "Unity" log entry, so the result compares directly with
     * lists built by sent().
     */
    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }

    private static List<String> sent(String method, String message) {
        return Arrays.asList("AppsFlyerTrackerCallbacks." + method + "(" + message + ")");
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, which is what
     * lets the activity's delayed posts fire.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup() takes the activity through create, start and resume, so onCreate already sees an
     * intent whose data is LINK.
     */
    private static ActivityController<DeepLinkActivity> launch(String action) {
        return Robolectric.buildActivity(DeepLinkActivity.class, new Intent(action, Uri.parse(LINK))).setup();
    }

    @Test
    public void deepLinkAtLaunchReachesUnityAfterThreeSeconds() {
        launch(Intent.ACTION_VIEW);
        idle(2800); // setup() itself moves the clock a few ms past onCreate
        assertEquals(nothing, unity());
        // Together with the 2800 ms above, this brackets the delivery at about 3 s after launch.
        idle(200);
        assertEquals(sent("OnOpenURL", LINK), unity());
    }

    @Test
    public void launchThatIsNotViewSendsNothingAndLinkWhileRunningDoes() {
        ActivityController<DeepLinkActivity> game = launch(Intent.ACTION_MAIN);
        // Even with LINK as its data, a MAIN launch produces nothing after 5 s, so only the VIEW
        // action triggers OnOpenURL.
        idle(5000);
        assertEquals(nothing, unity());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        idle(3000);
        assertEquals(sent("OnOpenURL", LINK), unity());
    }

    @Test
    public void notificationTapReachesUnityAfterOneSecond() {
        // The local_context extra turns a VIEW intent into a notification tap: only its value is
        // delivered, and no OnOpenURL is sent for the link.
        launch(Intent.ACTION_MAIN).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).putExtra("local_context", "award-7"));
        idle(999);
        assertEquals(nothing, unity());
        idle(3000);
        assertEquals(sent("OnLocalNotificationsReceived", "award-7"), unity());
    }

    @Test
    public void permissionRequestAndGrantedResult() {
        DeepLinkActivity activity = launch(Intent.ACTION_MAIN).get();
        // The static call reaches the launched activity, as the shadow shows by recording the
        // request on it.
        DeepLinkActivity.requestPermission(CAMERA, 9);
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        DeepLinkActivity.requestPermissions(CAMERA, Manifest.permission.RECORD_AUDIO, 5);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, request.requestCode);
        assertEquals(Arrays.asList(CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // In Android, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so this result grants
        // one permission and denies the other. It gives the single message -6.
        activity.onRequestPermissionsResult(5, request.requestedPermissions, new int[]{0, -1});
        assertEquals(sent("OnPermissinGranted", "-6"), unity());
    }

    @Test
    public void deniedPermissionTellsRationaleApartAndEmptyResultSendsNothing() {
        DeepLinkActivity activity = launch(Intent.ACTION_MAIN).get();
        // Makes shouldShowRequestPermissionRationale return true for CAMERA, which turns a denial
        // into -7 instead of -8.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.onRequestPermissionsResult(5, new String[]{CAMERA}, new int[]{-1});
        assertEquals(sent("OnPermissinGranted", "-7"), unity());
        // Cleared so that the final assertion sees only what the calls below send.
        ShadowLog.clear();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        activity.onRequestPermissionsResult(5, new String[]{CAMERA}, new int[]{-1});
        // Empty result arrays add nothing: the log afterwards holds only the -8 from the call
        // above.
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        assertEquals(sent("OnPermissinGranted", "-8"), unity());
    }

    @Test
    public void copyTextToClipboard() {
        DeepLinkActivity activity = launch(Intent.ACTION_MAIN).get();
        DeepLinkActivity.CopyTextToClipboard(activity, "invite-123");
        assertEquals("invite-123", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void callVibrateVibratesFor150Milliseconds() {
        DeepLinkActivity activity = launch(Intent.ACTION_MAIN).get();
        DeepLinkActivity.CallVibrate(activity);
        assertEquals(150, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    /**
     * Registers the package with the shadow package manager, with ApplicationInfo.enabled set as
     * given, which is the flag OpenExternalApp is checked against below.
     */
    static void install(Context context, String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void openExternalAppOnlyForInstalledEnabledPackage() {
        DeepLinkActivity activity = launch(Intent.ACTION_MAIN).get();
        install(activity, "com.example.off", false);
        DeepLinkActivity.OpenExternalApp("com.example.off", "other://open");
        DeepLinkActivity.OpenExternalApp("com.example.absent", "other://open");
        // Neither the disabled package nor the uninstalled one started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        install(activity, "com.example.on", true);
        // For an enabled package, the started intent is a VIEW of the given URI, restricted to
        // that package.
        DeepLinkActivity.OpenExternalApp("com.example.on", "other://open?x=1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("other://open?x=1", started.getDataString());
        assertEquals("com.example.on", started.getPackage());
    }

    /** Hands GCMExtends the Bundle FCM delivers (a null title makes it data-only); returns what is posted. */
    static List<Notification> push(boolean inForeground, String title, String awardID) {
        // Set before delivery, because this static flag decides the channel and priority of the
        // notification (see the last test).
        DeepLinkActivity.AppInForeGround = inForeground;
        Bundle fcm = new Bundle();
        if (title != null) {
            // RemoteMessage reads these gcm.n.* keys as its notification part; leaving them out is
            // what makes the message data-only.
            fcm.putString("gcm.n.e", "1");
            fcm.putString("gcm.n.title", title);
            fcm.putString("gcm.n.body", title + " body");
        }
        // This data value comes back to Unity as the tap intent's local_context.
        fcm.putString("awardID", awardID);
        Robolectric.buildService(GCMExtends.class).create().get().onMessageReceived(new RemoteMessage(fcm));
        // Returns every notification still posted, not just the new one, so the list grows with
        // each push until it is cancelled.
        return shadowOf(DeepLinkActivity.getInstance().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushPostsNotificationsWhoseTapsReachUnity() {
        ActivityController<DeepLinkActivity> game = launch(Intent.ACTION_MAIN);
        // Gives the app an icon, which the notification's small icon is expected to use.
        game.get().getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        Notification first = push(false, "Reward", "chest-1").get(0);
        // Two pushes leave two notifications, so the second one does not replace the first.
        assertEquals(2, push(false, "Bonus", "chest-2").size());
        assertEquals(android.R.drawable.sym_def_app_icon, first.getSmallIcon().getResId());
        assertEquals("Reward", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reward body", first.extras.getString(Notification.EXTRA_TEXT));
        // The intent wrapped by the PendingIntent, that is, what a tap on the notification would
        // deliver.
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), tap.getComponent().getClassName());
        game.newIntent(tap);
        idle(1000);
        assertEquals(sent("OnLocalNotificationsReceived", "chest-1"), unity());
        // Cleared so the next assertion proves the cold start sends the message again by itself.
        ShadowLog.clear();
        game.destroy();
        // A fresh launch from the tap intent after the game is destroyed: delivery arrives within
        // 3000 ms, rather than the 1000 ms seen while the game is running.
        Robolectric.buildActivity(DeepLinkActivity.class, tap).setup();
        idle(3000);
        assertEquals(sent("OnLocalNotificationsReceived", "chest-1"), unity());
    }

    @Test
    public void appInForeGroundPicksChannelAndPriorityAndDataOnlyPostsNothing() {
        launch(Intent.ACTION_MAIN);
        // In the foreground, a data-only message posts no notification at all.
        assertTrue(push(true, null, "chest-1").isEmpty());
        Notification loud = push(true, "Reward", "chest-1").get(0);
        assertEquals("local_channel_01", loud.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, loud.priority);
        // Cleared so that get(0) below is the notification from the background push.
        DeepLinkActivity.getInstance().getSystemService(NotificationManager.class).cancelAll();
        Notification quiet = push(false, "Reward", "chest-1").get(0);
        // In the background, the notification has no channel and default priority.
        assertNull(quiet.getChannelId());
        assertEquals(Notification.PRIORITY_DEFAULT, quiet.priority);
    }
}
