// Stand-in for Unity's UnityPlayer, the host that loads this library and cannot run here:
// only the game's current activity, which the game fills.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
