/*
 * Runs a permission gate before starting the game. On API 23 or higher, with a target SDK above
 * 22, it checks four permissions and shows dialogs if any is missing. checkShowPermissionNotice
 * picks either an explanation dialog or a go-to-settings dialog, using a first-launch flag kept in
 * shared preferences. Both routes end in onRequestPermissionsResult with code 102, which enters
 * the game or shows a refusal notice that enters it anyway. isEnteredSystemSetting links
 * enterSystemSetting to onResume, so returning from settings re-runs that same check.
 */
package com.fennolor.unisdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

public class UniSplashActivity extends Activity {
    /**
     * Every check loops over this array and requestAllPermission asks for all of it in one
     * request, so an added entry is covered everywhere at once.
     */
    private final String permissions[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Explanation shown before the first request; it describes storage, microphone and phone
     * identifier use, so it should stay in step with the permissions array.
     */
    private final String permissionNotice = "权限要求：\n\n" +
            "为了更好的游戏体验，请您授予以下权限：\n" +
            "存储文件权限：游戏需要将一些游戏数据存放着收集存储中，方便您顺利进行游戏。\n\n" +
            "麦克风权限：游戏需要使用麦克风，用于游戏中的语音交流录入。\n\n" +
            "获取电话识别码权限：游戏需要使用电话的识别码，用于创建用户相关数据。\n";

    /**
     * Shown when a request result still leaves any permission denied; its only button continues
     * into the game.
     */
    private final String permissionRefuseNotice = "因您拒绝了一些权限的申请，因此有些功能(如存储更新包数据)将无法进行，敬请见谅。";
    private final String gotoSystemSettingNotice = "请您切换到设置页面的管理应用程序权限，授予游戏需要的相关权限，用以获得正常的游戏体验。";
    private final String permissionTitle = "提醒";
    private final String permissionBtnNext = "确定";
    private final String gotoSystemSettingBtnNext = "设置";
    private final String gotoSystemSettingBtnCancel = "取消";

    /**
     * Set just before leaving for the system settings page and read by onResume, so the check runs
     * once on return rather than on every resume.
     */
    private boolean isEnteredSystemSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //android 6.0 后的权限检测。
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1
            && this.getTargetSdkVersion() > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Reached on API 23 or higher, where runtime permissions exist, and only when the app
            // also targets above 22; apps targeting 22 or lower get their permissions at install
            // time.
            Log.d("google permission", "enter googlePlayPermissionRoutine");
            googlePlayPermissionRoutine();
        } else {
            // Older devices, a target SDK of 22 or lower, or the 0 that getTargetSdkVersion
            // returns on failure all skip the dialogs and start the game at once.
            enterGame();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("google permission", "onResume");
        // Re-check the permissions after returning from the system settings page
        if (isEnteredSystemSetting) {
            // Cleared before re-checking so that a later resume, such as after the request prompt
            // closes, does not run the check again.
            isEnteredSystemSetting = false;
            // Reuses the result handler with code 102. The null arrays are never read there,
            // because it queries the current grant state itself: all granted enters the game,
            // otherwise the refusal notice appears.
            onRequestPermissionsResult(102, null, null);
        }
    }

    private void googlePlayPermissionRoutine() {
        if (!isPermissionAllGranted()) {
            Log.d("google permission", "permission check failed.");
            checkShowPermissionNotice(this.permissionNotice, this.permissionTitle,
                    1000, this.permissionBtnNext
            );
        } else {
            enterGame();
        }
    }

    private int getTargetSdkVersion() {
        // Stays 0 if the package lookup throws, which makes onCreate treat the app as targeting a
        // pre-23 SDK.
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    private boolean isPermissionAllGranted() {
        for (int i = 0; i < permissions.length; ++i) {
            // Stops at the first permission not granted, so true means all four are granted.
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean shouldOnePermissionShowRational() {
        for (int i = 0; i < permissions.length; ++i) {
            // True if at least one permission has the rationale flag. The platform sets it after a
            // plain denial and clears it once the user picks don't ask again; it is also false for
            // a permission never requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                return true;
            }
        }
        return false;
    }

    private  void requestAllPermission() {
        // Posted to the UI thread because it is called from dialog callbacks; the answer arrives
        // in onRequestPermissionsResult with request code 102.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(UniSplashActivity.this, permissions, 102);
            }
        });
    }

    private void checkShowPermissionNotice(String permissionMessage, String permissionTitle, int requestCode, String buttonText) {
        // The private preferences file "is" holds one flag, "isfirst", which reads false only while
        // the last answer to request 102 left a permission denied.
        SharedPreferences preferences = getSharedPreferences("is", MODE_PRIVATE);
        //判断是否是第一次开启应用
        boolean isFirstOpen = preferences.getBoolean("isfirst", true);
        //如果是第一次启动，则先进行权限申请apply.
        if (!isFirstOpen && !shouldOnePermissionShowRational()) {
            // A denial on record and no rationale flag on any permission: the user has chosen don't
            // ask again, so the system will no longer show its prompt and the user is pointed to
            // the settings page instead.
            Log.d("google permission", "user has choose dont ask again.");
            showGotoSettingsNotice(this.gotoSystemSettingNotice, this.permissionTitle,
                    1002, this.gotoSystemSettingBtnNext, this.gotoSystemSettingBtnCancel
            );
        } else {
            Log.d("google permission", "show permission rational");
            showPermissionNotice(permissionMessage, permissionTitle, requestCode, buttonText);
        }
    }

    private void showPermissionNotice(String dialogMessage, String dialogTitle, int requestCode, String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UniSplashActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setMessage(dialogMessage).setTitle(dialogTitle);
                // Not cancelable, so touching outside cannot dismiss it; back is handled by the
                // key listener instead.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        boolean result = true;
                        switch (keyCode) {
                            // Search is consumed and does nothing, so it cannot act on the dialog.
                            case KeyEvent.KEYCODE_SEARCH:
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                // Back behaves like the button: it requests the permissions, then
                                // closes the dialog by hand, since only the button closes it
                                // automatically.
                                requestAllPermission();
                                dialogInterface.dismiss();
                                break;
                            default:
                                // Returning false passes every other key to the dialog's default
                                // handling.
                                result = false;
                                break;
                        }
                        return result;
                    }
                });
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button closes the dialog itself, so only the request is
                        // needed here.
                        requestAllPermission();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void showPermissionRefuseNotice(String dialogMessage, String dialogTitle, int requestCode, String buttonText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UniSplashActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setMessage(dialogMessage).setTitle(dialogTitle);
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        boolean result = true;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SEARCH:
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                // Back on the refusal notice continues into the game just like its
                                // button; denied permissions stay denied.
                                enterGame();
                                dialogInterface.dismiss();
                                break;
                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }
                });
                builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        enterGame();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Used once the system will no longer prompt: the positive button leaves for the settings
     * page, while the negative button and back go straight to the game.
     */
    public void showGotoSettingsNotice(String dialogMessage, String dialogTitle, int requestCode, String positiveText, String negativeText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UniSplashActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                builder.setMessage(dialogMessage).setTitle(dialogTitle);
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        boolean result = true;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SEARCH:
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                enterGame();
                                dialogInterface.dismiss();
                                break;
                            default:
                                result = false;
                                break;
                        }
                        return result;
                    }
                });
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The activity is not finished here, so it is still present when the user
                        // returns and onResume re-checks.
                        enterSystemSetting();
                    }
                });
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        enterGame();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void enterGame() {
        // Starts the activity registered for this package name plus ".MAIN", for example
        // com.example.game.MAIN for package com.example.game; finish removes the splash so back
        // does not return to it.
        Intent mainIntent = new Intent(getPackageName() + ".MAIN");
        startActivity(mainIntent);
        finish();
    }

    private void enterSystemSetting() {
        // Set before the settings page opens so the onResume that follows the return sees it.
        isEnteredSystemSetting = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A package URI naming this app opens the settings page on its own details, where
                // its permissions can be changed.
                localIntent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                startActivity(localIntent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d("google permission", "onRequestPermissionsResult");
        // Only code 102 is handled, which covers both the real request and the call from onResume;
        // the outcome comes from isPermissionAllGranted, not from the passed arrays.
        switch (requestCode) {
            case 102:
                // Stored on the answer, not when the explanation shows, so that a launch before any
                // answer, or after all were granted, does not read a missing rationale flag as don't
                // ask again.
                boolean allGranted = isPermissionAllGranted();
                getSharedPreferences("is", MODE_PRIVATE).edit().putBoolean("isfirst", allGranted).commit();
                if (!allGranted) {
                    // Any permission still denied leads to the refusal notice, whose every path
                    // ends in the game.
                    showPermissionRefuseNotice(this.permissionRefuseNotice, this.permissionTitle,
                            1001, this.permissionBtnNext
                    );
                } else {
                    enterGame();
                }
                break;
            default:
                break;
        }
    }
}
