// Stand-in for the game's own launcher activity, which Unity provides and which is not rebuilt
// here: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {}
