/*
 * Stands in for the game, the host program that the splash starts through the action
 * com.fennolor.unisdk.MAIN; it is no game and only lets the splash's code run.
 */
package com.fennolor.unisdk;

import android.app.Activity;

public class GameActivity extends Activity {
}
