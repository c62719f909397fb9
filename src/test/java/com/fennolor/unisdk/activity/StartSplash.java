/*
 * Starts the splash as the launcher would and prints what comes up. An example, not a test: its
 * name is outside surefire's default includes, so it runs only when named with -Dtest=StartSplash.
 */
package com.fennolor.unisdk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartSplash {
    /** Takes the package's launch intent and starts the activity that it names. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launchIntent).setup();
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity splash = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println(shadowOf(dialog).getTitle() + "\n\n" + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button.getText().length() > 0) {
                    System.out.println("[" + button.getText() + "]");
                }
            }
        } else {
            Intent started = shadowOf(splash).getNextStartedActivity();
            System.out.println("started " + started.getAction() + ": " + splash.getPackageManager()
                    .resolveActivity(started, 0).activityInfo.name);
        }
    }
}
