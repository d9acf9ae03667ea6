// Stand-in for Unity's player, which no registry serves and which is not rebuilt here. It holds
// only the member that the plug-ins call, and writes each message to the Android log (tag
// "Unity") so that the example and the tests can read what the game receives.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs, unlike Unity, which delivers the message to the named game object.
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
