// Stand-in for the Unity engine's UnityPlayer (Unity is not rebuilt here): only what the plugin calls.
// A message to the game is written to the Android log under the tag "Unity", where a run and the tests read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
  public static void UnitySendMessage(String gameObject, String methodName, String message)
  {
    Log.i("Unity", gameObject + "." + methodName + " " + message);
  }
}
