/*
 * Runs the plug-in once end to end as a runnable walkthrough rather than a check. It plays the
 * three parties in turn: Android launches the game by a deep link and then taps a notification,
 * the Unity game's scripts call the static plug-in methods, and Firebase pushes a message while
 * the game is in front. Log lines and println results both go to standard output. It leans on
 * PluginJobsTest's idle(), install() and push() for the clock, the package setup and the message
 * delivery.
 */
package com.galdano.deeplink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** An example, not a test: plays Android, the Unity game and Firebase, and prints what each step gave. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Sends Robolectric's log to stdout, so the "Unity" lines from the stub print in order
        // among the println output.
        ShadowLog.stream = System.out;
        // Android: a launch by a deep link, then a notification tap while the game runs.
        String link = System.getProperty("link", "mygame://reward?id=42");
        ActivityController<DeepLinkActivity> game = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        DeepLinkActivity activity = game.get();
        // Three seconds lets the launch link's delayed OnOpenURL run.
        PluginJobsTest.idle(3000);
        game.newIntent(new Intent(activity, DeepLinkActivity.class).putExtra("local_context", "award-7"));
        // One second lets the tap's local_context message reach Unity.
        PluginJobsTest.idle(1000);

        // The Unity game's C# scripts.
        DeepLinkActivity.requestPermission("android.permission.CAMERA", 5);
        System.out.println("permission request code: " + shadowOf(activity).getLastRequestedPermission().requestCode);
        // Result 0 is PERMISSION_GRANTED, so this prints the granted-case message.
        activity.onRequestPermissionsResult(5, new String[]{"android.permission.CAMERA"}, new int[]{0});
        DeepLinkActivity.CopyTextToClipboard(activity, "invite-123");
        System.out.println("clipboard: " + activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        DeepLinkActivity.CallVibrate(activity);
        System.out.println("vibration ms: " + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        // The package must be installed and enabled, or OpenExternalApp starts nothing and the
        // println below would fail on null.
        PluginJobsTest.install(activity, "com.example.othergame", true);
        DeepLinkActivity.OpenExternalApp("com.example.othergame", "othergame://open");
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity().toUri(0));

        // Firebase: a notification message with an awardID in its data, while the game is in front.
        for (Notification n : PluginJobsTest.push(true, "Daily reward", "chest-1")) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", tap local_context: "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("local_context"));
        }
    }
}
