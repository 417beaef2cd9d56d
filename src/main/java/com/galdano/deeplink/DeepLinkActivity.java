/*
 * Bridges Android launch, notification and permission events into Unity by sending string messages
 * to the AppsFlyerTrackerCallbacks game object, and offers static helpers that Unity can call.
 * onCreate and onNewIntent read the incoming Intent. View links go through onDeeplink, while
 * intents with a local_context extra go to OnLocalNotificationsReceived, each after a delay posted
 * on a Handler. The delayed tasks read static fields when they run, so Unity receives the last
 * value stored. The permission helpers use the instance set in onCreate, and each answer returns
 * through onRequestPermissionsResult as a coded number.
 */
package com.galdano.deeplink;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class DeepLinkActivity extends MessagingUnityPlayerActivity {
    /**
     * Set in onCreate and null until then; the static permission helpers and GCMExtends read it
     * through getInstance.
     */
    protected static DeepLinkActivity instance;
    protected static final String gameObject = "AppsFlyerTrackerCallbacks";
    protected static final String deeplinkMethod = "OnOpenURL";
    protected static final String LocalNotiMethod = "OnLocalNotificationsReceived";
    protected static final String PermissinGrantedMethod = "OnPermissinGranted";
    /**
     * Shared by the activity and its delayed runnables, so if a second link arrives within the
     * 3000 ms wait, both runnables send the newer value.
     */
    protected static String deeplink = "";
    protected static String local_context = "";
    public static boolean AppInForeGround = false;

    public static DeepLinkActivity getInstance(){
        return instance;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent launchIntent = getIntent();
        Log.d(this.getClass().getName(), "onCreate " + launchIntent.getAction() + " " + launchIntent.getDataString());
        onDeeplink(getIntent());
        // A notification tap can start the activity too; it then waits as a link at launch does.
        if (launchIntent.getStringExtra("local_context") != null) {
            local_context = launchIntent.getStringExtra("local_context");
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(gameObject, LocalNotiMethod, local_context);
                }
            }, 3000L);
        }
    }

    protected void onNewIntent(Intent intent) {
        String strlocal_context = intent.getStringExtra("local_context");
        // Without local_context the intent is treated as a possible link: the base class receives
        // it, and onDeeplink runs only when a data URI is present. With local_context the base
        // class is not called, and the extra reaches Unity after 1000 ms instead of the 3000 ms
        // used at launch.
        if (strlocal_context == null){
            Log.d(this.getClass().getName(), "onNewIntent " + intent.getDataString());
            super.onNewIntent(intent);
            if (intent.getDataString() != null)
                this.onDeeplink(intent);
        }else {
            Log.d(this.getClass().getName(), "onNewIntent " + strlocal_context);
            local_context = strlocal_context;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.UnitySendMessage(DeepLinkActivity.gameObject, DeepLinkActivity.LocalNotiMethod, DeepLinkActivity.local_context);
                }
            }, 1000L);
        }

    }

    protected void onDeeplink(Intent intent) {
        // Only ACTION_VIEW intents carry a deep link; other launches send no link to Unity.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            deeplink = intent.getDataString();
            Log.d(this.getClass().getName(), "onDeeplink " + deeplink);
            // getDataString returns null for a VIEW intent that has no URI, and then nothing is
            // posted.
            if (deeplink != null) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UnityPlayer.UnitySendMessage(DeepLinkActivity.gameObject, DeepLinkActivity.deeplinkMethod, DeepLinkActivity.deeplink);
                    }
                }, 3000L);
            }
        }

    }

    protected void onPause() {
        super.onPause();
        Log.d(this.getClass().getName(), "onPause ");
    }

    protected void onResume() {
        super.onResume();
        Log.d(this.getClass().getName(), "onResume ");
    }

    protected void onDestroy() {
        Log.d(this.getClass().getName(), "onDestroy ");
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("PermissionGranter", "onRequestPermissionsResult " + requestCode);
        // Only the first result decides the reply, a negative number that encodes both the request
        // code and the outcome. For requestCode 5, granted sends -6, denied with a rationale to
        // show sends -7, and any other denial sends -8. If both arrays are empty, no message is
        // sent.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 已授予权限
            UnityPlayer.UnitySendMessage(gameObject, PermissinGrantedMethod, String.valueOf(-requestCode-1));
        } else if (permissions.length > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                UnityPlayer.UnitySendMessage(gameObject, PermissinGrantedMethod, String.valueOf(-requestCode-2));
            }else{
                UnityPlayer.UnitySendMessage(gameObject, PermissinGrantedMethod, String.valueOf(-requestCode-3));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
    /**
     * Needs instance to be set by onCreate; the outcome arrives later in
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void requestPermission( String permission,int requestCode){
        ActivityCompat.requestPermissions(instance, new String[]{permission}, requestCode);
    }

    /**
     * Asks for both permissions at once, but the reply to Unity reflects only permission1's
     * result.
     */
    public static void requestPermissions( String permission1,String permission2,int requestCode){
        ActivityCompat.requestPermissions(instance, new String[]{permission1,permission2}, requestCode);
    }

    /**
     * 复制内容到剪切板
     *
     * @param context
     * @param copyStr
     */
    public static void CopyTextToClipboard(Context context, String copyStr) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "data" only describes the clip; copyStr is the text placed on the clipboard,
        // replacing its previous content.
        ClipData mClipData = ClipData.newPlainText("data", copyStr);
        cm.setPrimaryClip(mClipData);
    }

    public static void CallVibrate(Context context){
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        //震动150ms
        VibrationEffect effect = VibrationEffect.createOneShot(150,10);
        // The effect runs once for 150 ms at amplitude 10, on the 1 to 255 scale that
        // VibrationEffect uses.
        vibrator.vibrate(effect);
    }

    public static void OpenExternalApp(String GamePackage, String GameUrl){
        PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
        try {
            // Throws NameNotFoundException when GamePackage is not installed; that case, like a
            // disabled app, ends without opening anything.
            ApplicationInfo apkInfo = packageManager.getApplicationInfo(GamePackage,0);
            if(apkInfo.enabled) {
                Uri uri = Uri.parse(GameUrl);
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                // setPackage limits the VIEW intent to GamePackage, so GameUrl opens only in that
                // app and no chooser appears.
                it.setPackage(GamePackage);
                UnityPlayer.currentActivity.startActivity(it);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }
}
