/*
 * Test that runs the app's launch as a user would. It builds the launcher SplashActivity, agrees
 * in the privacy popup and confirms the alert that follows. It grants the two permissions
 * BaseActivity requests and waits for the splash to finish. It then builds MainActivity from the
 * intent the splash started and prints the balance, the question and its choices.
 */
package cn.aldelio.caige;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.aldelio.caige.activity.main.MainActivity;
import cn.aldelio.caige.activity.main.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in its host here (README): launches the launcher activity as Android does,
 * agrees to the privacy popup, grants what the system dialog asks, and prints the screens.
 * Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestSupport {

    @Test
    public void start() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("splash: privacy popup");
        // waitForPopup runs the main looper until a showing popup holds the agree button.
        waitForPopup(R.id.agree).findViewById(R.id.agree).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("splash: " + shadowOf(alert).getMessage());
        // The positive button confirms the alert, which leads to the permission request.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the system's permission dialog: the user allows both, and the splash screen resumes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming repeats what happens when the user returns from the system's
        // permission dialog.
        splash.pause().resume();
        waitFor(() -> splash.get().isFinishing());
        System.out.println("splash: " + text(splash.get().getWindow().getDecorView(), R.id.status));

        // Robolectric records a started activity instead of launching it, so the test builds
        // MainActivity itself from that intent.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = main.findViewById(android.R.id.content);
        // The balance is filled only after the worker threads' replies reach the main looper, so
        // the test waits for non-empty text.
        waitFor(() -> main.findViewById(R.id.answer_layout) != null && text(screen, R.id.balance).length() > 0);
        System.out.println("main: balance " + text(screen, R.id.balance) + ", " + text(screen, R.id.total_pass_count));
        System.out.println("main: question " + text(screen, R.id.question_title));
        ViewGroup choices = main.findViewById(R.id.answer_layout);
        // Each row of answer_layout prints its choice label and its answer text.
        for (int i = 0; i < choices.getChildCount(); i++) {
            System.out.println("  " + text(choices.getChildAt(i), R.id.answer_choice) + ". " + text(choices.getChildAt(i), R.id.answer_text));
        }
    }
}
