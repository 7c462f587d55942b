/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): UnitySendMessage writes
 * one log line with what Unity's C# side would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
