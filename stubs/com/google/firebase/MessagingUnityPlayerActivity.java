// Stand-in for the Firebase Unity SDK's MessagingUnityPlayerActivity: Unity's player activity and
// nothing more.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
