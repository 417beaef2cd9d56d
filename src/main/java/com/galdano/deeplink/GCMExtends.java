/*
 * Turns incoming Firebase messages that carry a notification payload into system notifications;
 * tapping one reopens DeepLinkActivity with the message's awardID as the local_context extra.
 * Messages with no notification payload are ignored. The service uses the running DeepLinkActivity
 * instance as the context for the notification manager, intent and builder, so that activity must
 * already have been created. Each notification takes a fresh id from a static counter, which also
 * serves as its PendingIntent request code.
 */
package com.galdano.deeplink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GCMExtends extends FirebaseMessagingService {
    protected static final String gameObject = "AppsFlyerTrackerCallbacks";
    protected static final String deeplinkMethod = "OnOpenURL";
    protected static final String LocalNotiMethod = "OnLocalNotificationsReceived";

    /**
     * Counts down from 100000, one step per notification shown; because it is static, it starts
     * again at 100000 each time the process starts.
     */
    private static int n_id = 100000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null){
            NotificationManager nm = (NotificationManager) DeepLinkActivity.getInstance().getSystemService(NOTIFICATION_SERVICE);
            Intent intent = new Intent(DeepLinkActivity.getInstance(), DeepLinkActivity.class);
            Log.d(this.getClass().getName(), "remoteMessage " + remoteMessage.getData().get("awardID"));
            // awardID travels as local_context so that DeepLinkActivity forwards it to
            // OnLocalNotificationsReceived.
            intent.putExtra("local_context", remoteMessage.getData().get("awardID"));
            // The notification's id as request code keeps each tap's awardID apart.
            PendingIntent pn_intent = PendingIntent.getActivity(DeepLinkActivity.getInstance(), n_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationChannel nc = new NotificationChannel("local_channel_01", "local_channel_01", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(nc);
            // When AppInForeGround is true, the builder uses the high-importance channel created
            // above and adds default sound, vibration and lights at high priority; otherwise it
            // passes a null channel id.
            String channelId = DeepLinkActivity.AppInForeGround ? "local_channel_01" : null;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(DeepLinkActivity.getInstance(), channelId);
            builder.setContentIntent(pn_intent).setAutoCancel(true)
                    .setSmallIcon(DeepLinkActivity.getInstance().getApplicationInfo().icon)
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody());

            if(DeepLinkActivity.AppInForeGround) {
                builder.setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            Notification n = builder.build();
            // The post-decrement posts this notification under the current id, which matches its
            // PendingIntent request code, and leaves the next id one lower.
            nm.notify(n_id--, n);
        }
    }

}
