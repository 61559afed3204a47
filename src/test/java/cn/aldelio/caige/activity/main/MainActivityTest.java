/*
 * Checks that the two radio tabs swap MainActivity's current fragment between MainFragment and
 * PersonalFragment, then checks the back-key exit rule. A first back press only shows a toast, and
 * a second press within two seconds finishes the activity. The test sleeps in real time to show
 * that a press older than the window no longer counts.
 */
package cn.aldelio.caige.activity.main;

import static cn.aldelio.caige.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import cn.aldelio.caige.AppTestSupport;
import cn.aldelio.caige.R;
import cn.aldelio.caige.fragment.main.MainFragment;
import cn.aldelio.caige.fragment.main.PersonalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {

    private static void back(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }

    @Test
    public void theTabsSwitchFragmentsAndBackTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = (MainActivity) startMain();
        assertTrue(activity.currentFragment instanceof MainFragment);
        activity.findViewById(R.id.rb_personal).performClick();
        assertTrue(activity.currentFragment instanceof PersonalFragment);
        activity.findViewById(R.id.rb_main).performClick();
        assertTrue(activity.currentFragment instanceof MainFragment);

        back(activity);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // 2100 ms is just past the two-second window, so the next press counts as a first press
        // again. Resetting the toasts makes the next assertion see only that press's toast.
        Thread.sleep(2100);
        ShadowToast.reset();
        back(activity);
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
