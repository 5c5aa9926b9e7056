// Stand-in for the Unity engine's player, not the engine: a message to the game's scripts is logged
// under the tag "Unity" as "object.method: text".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String text) {
        Log.i("Unity", object + "." + method + ": " + text);
    }
}
