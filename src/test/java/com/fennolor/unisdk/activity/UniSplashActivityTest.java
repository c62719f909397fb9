/*
 * Drives the splash activity through Robolectric, launched as the launcher would, across the
 * permission paths it handles. Each test first sets up some state: grants, the isfirst flag in
 * shared preferences, the rationale flag or the target SDK. It then reads the latest alert dialog,
 * the permission request made and the intents started. The helpers check a dialog's title, message
 * start and button texts, click or dismiss it, and feed a request result back. They also look for
 * the game's MAIN action among started intents while the splash finishes.
 */
package com.fennolor.unisdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import com.fennolor.unisdk.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UniSplashActivityTest {
    /**
     * The four permissions the splash is expected to request, in request order. assertArrayEquals
     * checks that order, and respond passes the same array back.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /** A launch after an answer to the request that left a permission denied. */
    private void setNotFirstLaunch() {
        // Writes false under key isfirst in preferences file is, the same value a denied answer
        // leaves behind, as the denial test checks. commit writes it before the launch reads it.
        app.getSharedPreferences("is", Context.MODE_PRIVATE).edit().putBoolean("isfirst", false).commit();
    }

    private static AlertDialog dialog(String title, String messageStart, String positive, String negative) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog is still on screen. An expected negative text of "" means
        // that button shows no label.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(messageStart));
        assertEquals(positive, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(negative, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    private static AlertDialog explanation() {
        return dialog("提醒", "权限要求", "确定", "");
    }

    private static AlertDialog refusal() {
        return dialog("提醒", "因您拒绝了一些权限", "确定", "");
    }

    private static AlertDialog gotoSettings() {
        return dialog("提醒", "请您切换到设置页面", "设置", "取消");
    }

    /** Clicks a button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(AlertDialog dialog) {
        // Back must close the dialog; each test then checks what the splash did in response.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    /** True when, among what the splash started, is the game, and the splash is finishing. */
    private static boolean startedGame(Activity splash) {
        ShadowActivity shadow = shadowOf(splash);
        // Drains the queue of started intents, so a later call sees only intents started after
        // this one. An intent with another action, such as the settings screen, is skipped.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if ("com.fennolor.unisdk.MAIN".equals(started.getAction())) {
                return splash.isFinishing();
            }
        }
        return false;
    }

    private static void respond(Activity splash, int requestCode) {
        // new int[n] is all zeros, which is PERMISSION_GRANTED for every entry. The denial test
        // still expects a refusal, so the expected outcome follows the grants set on the
        // application, not this array.
        splash.onRequestPermissionsResult(requestCode, PERMISSIONS, new int[PERMISSIONS.length]);
    }

    @Test
    public void allGrantedEntersGameWithoutDialog() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity splash = StartSplash.launch().get();

        // No dialog of any kind has been created in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(),
                app.getPackageManager().resolveActivity(game, 0).activityInfo.name);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchExplainsThenRequestsAllPermissions() throws Exception {
        // One of four granted is not enough; the other three still lead to the explanation.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity splash = StartSplash.launch().get();

        click(explanation(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // 102 is the only request code whose answer the splash acts on; the test that answers with
        // 101 shows this.
        assertEquals(102, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertFalse(startedGame(splash));
    }

    @Test
    public void backOnExplanationRequestsAndCloses() throws Exception {
        Activity splash = StartSplash.launch().get();

        pressBack(explanation());
        assertEquals(102, shadowOf(splash).getLastRequestedPermission().requestCode);
    }

    @Test
    public void requestAnsweredAllGrantedEntersGameOnlyForCode102() throws Exception {
        Activity splash = StartSplash.launch().get();
        click(explanation(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(app).grantPermissions(PERMISSIONS);

        respond(splash, 101);
        assertFalse(startedGame(splash));
        // Answering with 101 shows no new dialog and starts nothing: the latest dialog is still
        // the one captured before.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        respond(splash, 102);
        assertTrue(startedGame(splash));
    }

    @Test
    public void requestAnsweredWithDenialShowsRefusalThatEntersGame() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[2]);
        Activity splash = StartSplash.launch().get();
        click(explanation(), AlertDialog.BUTTON_POSITIVE);

        respond(splash, 102);
        // A denied answer records that the first launch is over, so the next launch takes the
        // settings path instead of explaining.
        assertFalse(app.getSharedPreferences("is", Context.MODE_PRIVATE).getBoolean("isfirst", true));
        click(refusal(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(startedGame(splash));

        // A second answer on the same splash shows the refusal again. This time it is dismissed
        // with back, which also enters the game.
        respond(splash, 102);
        pressBack(refusal());
        assertTrue(startedGame(splash));
    }

    @Test
    public void laterLaunchAfterDontAskAgainOffersSettings() throws Exception {
        setNotFirstLaunch();
        Activity splash = StartSplash.launch().get();

        click(gotoSettings(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fennolor.unisdk", settings.getDataString());
        // Opening settings keeps the splash alive, so resuming it can check again; see the
        // back-from-settings tests.
        assertFalse(splash.isFinishing());

        splash = StartSplash.launch().get();
        click(gotoSettings(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(startedGame(splash));

        splash = StartSplash.launch().get();
        pressBack(gotoSettings());
        assertTrue(startedGame(splash));
    }

    @Test
    public void laterLaunchWithNoDenialOnRecordExplainsAgain() throws Exception {
        // Leaving the explanation unanswered keeps isfirst true, so the second launch explains
        // again.
        StartSplash.launch();
        explanation();

        Activity splash = StartSplash.launch().get();
        click(explanation(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(PERMISSIONS);
        respond(splash, 102);
        // An all-granted answer also leaves isfirst untouched. After the grants are withdrawn, the
        // third launch still explains rather than offering settings.
        shadowOf(app).denyPermissions(PERMISSIONS);

        StartSplash.launch();
        explanation();
    }

    @Test
    public void laterLaunchWithRationaleFlagExplainsAgain() throws Exception {
        setNotFirstLaunch();
        // With isfirst already false, a rationale flag on RECORD_AUDIO alone brings back the
        // explanation instead of the settings dialog.
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        StartSplash.launch();

        explanation();
    }

    @Test
    public void backFromSettingsChecksOnceMore() throws Exception {
        setNotFirstLaunch();
        ActivityController<? extends Activity> controller = StartSplash.launch();
        click(gotoSettings(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(PERMISSIONS);

        // Pause then resume is how returning from the settings screen looks to the splash. The
        // grants made meanwhile let it enter the game.
        controller.pause().resume();
        assertTrue(startedGame(controller.get()));
    }

    @Test
    public void backFromSettingsStillDeniedRefusesOnce() throws Exception {
        setNotFirstLaunch();
        ActivityController<? extends Activity> controller = StartSplash.launch();
        click(gotoSettings(), AlertDialog.BUTTON_POSITIVE);

        controller.pause().resume();
        AlertDialog refused = refusal();
        // A second return with permissions still denied shows no new dialog and does not enter the
        // game.
        controller.pause().resume();
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(startedGame(controller.get()));
    }

    @Test
    public void targetSdk22EntersGameAtOnce() throws Exception {
        // Target SDK 22 is below 23, the level that brought runtime permission requests. With it,
        // no dialog is shown and the game starts at launch even though nothing was granted.
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 22;
        Activity splash = StartSplash.launch().get();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(startedGame(splash));
    }
}
