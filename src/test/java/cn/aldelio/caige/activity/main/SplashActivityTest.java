/*
 * Drives SplashActivity through its start-up paths: the privacy consent popup, the permission
 * dialog and its fallback to the app settings screen, automatic guest sign-in ending in
 * MainActivity, and the dialog shown when the server cannot be reached. Tests set up and check
 * state through MyUtils local params such as agree_private and voice_switch, and through the
 * permissions granted on the shadow application.
 */
package cn.aldelio.caige.activity.main;

import static cn.aldelio.caige.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import cn.aldelio.caige.AppTestSupport;
import cn.aldelio.caige.R;

import com.torderia.common.utils.MyUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTestSupport {

    /**
     * Runs the activity through setup, then gives waitFor one pass with a condition that already
     * holds, so work queued during start-up can run before the test inspects it.
     */
    private ActivityController<SplashActivity> launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> true);
        return controller;
    }

    /**
     * The tests tell the permission, settings and failure dialogs apart only by the label on the
     * positive button, so this waits until the latest dialog is showing with that label.
     */
    private static AlertDialog waitForAlert(String button) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && button.contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Grants both permissions the splash asks for, so start-up continues without the permission
     * dialog.
     */
    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void consentShowsThePrivacyPageAndAgreeGoesOn() {
        ActivityController<SplashActivity> controller = launch();
        View view = waitForPopup(R.id.private_content);
        WebView web = view.findViewById(R.id.private_content);
        assertEquals(controller.get().getString(R.string.private_contract), shadowOf(web).getLastLoadedUrl());

        view.findViewById(R.id.agree).performClick();
        // Agreeing stores consent as "true" and switches voice on, and the permission dialog
        // follows.
        assertEquals("true", MyUtils.getLocalParam("agree_private"));
        assertEquals("on", MyUtils.getLocalParam("voice_switch"));
        assertTrue(waitForAlert("开始授权").isShowing());
    }

    @Test
    public void consentExitClosesEveryActivity() {
        ActivityController<SplashActivity> controller = launch();
        waitForPopup(R.id.exit).findViewById(R.id.exit).performClick();
        assertTrue(controller.get().isFinishing());
        // Exit finishes the activity without storing consent.
        assertNull(MyUtils.getLocalParam("agree_private"));
    }

    @Test
    public void permissionsAreRequestedThenSentToSettingsAfterFiveTries() {
        MyUtils.setLocalParam("agree_private", "true");
        ActivityController<SplashActivity> controller = launch();
        // Each of the five rounds presses the positive button, checks that two permissions were
        // requested, and then pauses and resumes so the activity checks again. After the fifth
        // refused round, the dialog's label changes, and its button starts the app details
        // settings screen.
        for (int i = 0; i < 5; i++) {
            AlertDialog alert = waitForAlert("开始授权");
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            assertEquals(2, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions.length);
            controller.pause().resume();
        }
        waitForAlert("去授权").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());

        // Returning from settings still without the permissions shows the same dialog again, and
        // its negative button finishes the splash.
        controller.pause().resume();
        waitForAlert("去授权").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
    }

    @Test
    public void startUpRegistersAGuestAndOpensTheMainScreen() {
        MyUtils.setLocalParam("agree_private", "true");
        grantAll();
        ActivityController<SplashActivity> controller = launch();
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("自动登录中...", text(controller.get().getWindow().getDecorView(), R.id.status));
        // A finished start-up leaves limit at "0", a non-empty userID and token, and voice
        // switched on.
        assertEquals("0", MyUtils.getLocalParam("limit"));
        assertTrue(MyUtils.getLocalParam("userID").length() > 0);
        assertTrue(MyUtils.getLocalParam("token").length() > 0);
        assertEquals("on", MyUtils.getLocalParam("voice_switch"));
    }

    @Test
    public void aFailingServerOffersRetryAndRetryGoesOn() {
        MyUtils.setLocalParam("agree_private", "true");
        grantAll();
        // A proxy port of 1 makes the start-up requests fail. The finally block restores the old
        // port once the failure dialog is up, so the retry on the negative button reaches the
        // server, registers a user and finishes the splash.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        ActivityController<SplashActivity> controller;
        try {
            controller = launch();
            waitForAlert("退出");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals("加载必要的基础配置信息失败，请确认您的网络正常后重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> controller.get().isFinishing());
        assertNotNull(MyUtils.getLocalParam("userID"));
    }
}
