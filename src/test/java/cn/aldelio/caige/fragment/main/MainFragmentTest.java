/*
 * Exercises MainFragment's quiz screen inside MainActivity. It covers right and wrong answers, the
 * pass popup with its sound, the collect toggle and the next section, the section timer, the
 * performance and withdrawal popups, the binding instructions, the daily red packet, and the
 * comment reward handed to LikeActivity. The helpers read the fragment's sectionData to learn the
 * correct song name, so a test can choose a right or wrong row without knowing the server's data
 * in advance. Server-side effects are checked through the last request's text or by calling the
 * API again as the signed-in user.
 */
package cn.aldelio.caige.fragment.main;

import static cn.aldelio.caige.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;

import cn.aldelio.caige.AppTestSupport;
import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.main.LikeActivity;
import cn.aldelio.caige.activity.main.MainActivity;

import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.media.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainFragmentTest extends AppTestSupport {

    /**
     * Valid only while the main tab is showing, because the cast fails once another fragment is
     * current.
     */
    private static MainFragment game(Activity activity) {
        return (MainFragment) ((MainActivity) activity).currentFragment;
    }

    /**
     * The correct answer is the name in the current section's songData, the same text shown on one
     * of the choice rows.
     */
    private static String songName(Activity activity) throws Exception {
        return game(activity).sectionData.getJSONObject("songData").getString("name");
    }

    /**
     * Clicks the answer view of the first row whose answer_text equals the choice. If no row
     * matches, the test fails, so a changed section cannot pass silently.
     */
    private static void answer(Activity activity, String choice) {
        ViewGroup choices = activity.findViewById(R.id.answer_layout);
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (text(choices.getChildAt(i), R.id.answer_text).equals(choice)) {
                choices.getChildAt(i).findViewById(R.id.answer).performClick();
                return;
            }
        }
        fail("no choice " + choice);
    }

    @Test
    public void aRightAnswerPlaysThePassSoundAndShowsTheSong() throws Exception {
        Activity activity = startMain();
        // SoundManager is initialised and voice is switched on so that the pass sound actually
        // plays. The test later reads SoundManager's static soundPool.
        SoundManager.init(activity);
        MyUtils.setLocalParam("voice_switch", "on");
        ViewGroup choices = activity.findViewById(R.id.answer_layout);
        assertEquals(4, choices.getChildCount());
        assertEquals("D", text(choices.getChildAt(3), R.id.answer_choice));
        View screen = activity.findViewById(android.R.id.content);
        assertEquals("累计通关：0关", text(screen, R.id.total_pass_count));
        assertTrue(text(screen, R.id.user_cost_time).startsWith("用时："));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_question_music_pause).getVisibility());
        // While the question music plays, the record image spins with an endlessly repeating
        // animation. Pressing pause swaps the pause icon for the play icon.
        assertEquals(Animation.INFINITE, activity.findViewById(R.id.iv_question_music_bg).getAnimation().getRepeatCount());
        activity.findViewById(R.id.iv_question_music_pause).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_question_music_play).getVisibility());

        String song = songName(activity);
        answer(activity, song);
        View passed = waitForPopup(R.id.song_name);
        assertEquals("《" + song + "》", text(passed, R.id.song_name));
        // The pass request carries the chosen name as the JSON answer field, plus the time taken.
        assertTrue(lastRequest().contains("\"answer\":\"" + song + "\""));
        assertTrue(lastRequest().contains("costTime"));
        // soundPool is a private static field, so it is read by reflection to let its shadow
        // report the pass sound. waitFor allows for the sound being played after the popup
        // appears.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(null);
        waitFor(() -> shadowOf(sounds).wasResourcePlayed(R.raw.pass));

        passed.findViewById(R.id.next).performClick();
        // After next, the test waits until the section names a different song, meaning the next
        // section has replaced it.
        waitFor(() -> !song.equals(game(activity).sectionData.optJSONObject("songData").optString("name")));
        assertTrue(text(screen, R.id.top_user_title).length() > 0);
        // The best time is shown in seconds with exactly two decimals, for example 12.34 between
        // the label and the unit.
        assertTrue(text(screen, R.id.top_cost_time).matches("用时：\\d+\\.\\d\\d秒"));
    }

    @Test
    public void theTimerStopsWhenTheScreenIsDestroyed() throws Exception {
        Activity activity = startMain();
        MainFragment game = game(activity);
        // Switching to the personal tab detaches the game fragment. Once getActivity is null,
        // advancing the main looper by one second must leave the shown time unchanged, which
        // proves the timer no longer ticks after the view is destroyed.
        activity.findViewById(R.id.rb_personal).performClick();
        waitFor(() -> game.getActivity() == null);
        String shown = text(game.mainView, R.id.user_cost_time);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, text(game.mainView, R.id.user_cost_time));
    }

    @Test
    public void aWrongAnswerShowsTheServersMessageAndNoPopup() throws Exception {
        Activity activity = startMain();
        // The first row serves as the wrong answer unless it is the right song, in which case the
        // second row is used.
        String wrong = text(((ViewGroup) activity.findViewById(R.id.answer_layout)).getChildAt(0), R.id.answer_text);
        if (wrong.equals(songName(activity))) {
            wrong = text(((ViewGroup) activity.findViewById(R.id.answer_layout)).getChildAt(1), R.id.answer_text);
        }
        answer(activity, wrong);
        waitForToast("回答错误");
        // A wrong answer only toasts the server's message, so the current popup must not be the
        // pass popup with its song_name.
        assertNull(popup().findViewById(R.id.song_name));
    }

    @Test
    public void collectFlipsAtOnceAndTheServerTogglesTheSong() throws Exception {
        Activity activity = startMain();
        answer(activity, songName(activity));
        View collect = waitForPopup(R.id.collect).findViewById(R.id.collect);
        // The collect view keeps its state in its tag, 0 for not collected and 1 for collected.
        // The tag flips at once on click, while the server's count catches up later, hence the
        // wait.
        assertEquals(0, collect.getTag());
        collect.performClick();
        assertEquals(1, collect.getTag());
        waitFor(() -> callAsUser("CaiGe/client/game/getSongCollection").optInt("chengyuCollectedCount") == 1);
    }

    @Test
    public void myPerformanceShowsTheFourPassCounts() throws Exception {
        Activity activity = startMain();
        activity.findViewById(R.id.my_performance).performClick();
        View view = waitForPopup(R.id.top_series_pass_count);
        assertEquals("通关总数：0", text(view, R.id.total_pass_count));
        assertEquals("今日通关：0", text(view, R.id.today_pass_count));
        assertEquals("当前连续通关：0", text(view, R.id.now_series_pass_count));
        // A new user's four counts, total, today, current run and best run, all start at zero.
        assertEquals("最高连续通关：0", text(view, R.id.top_series_pass_count));
    }

    @Test
    public void withdrawalAsksForBindingThenPaysAndListsTheRecord() throws Exception {
        Activity activity = startMain();
        // A new guest starts with a balance of 5000 coins, shown both on the screen and in the
        // popup.
        assertEquals("5000", text(activity.findViewById(android.R.id.content), R.id.balance));
        activity.findViewById(R.id.balance_withdrawal).performClick();
        View view = waitForPopup(R.id.withdrawal_to_wx);
        assertEquals("金币余额：5000", text(view, R.id.balance));
        // Before binding, withdrawing opens the binding instructions popup instead of paying.
        // Closing it returns to the withdrawal popup.
        view.findViewById(R.id.withdrawal_to_wx).performClick();
        waitForPopup(R.id.save_qr).findViewById(R.id.close).performClick();

        bindWx(MyUtils.getLocalParam("userID"));
        // Choosing an amount gives only that amount the selected background. 10000 exceeds the
        // 5000 balance, so the server refuses it after receiving quantity=10000. 3000 fits and
        // succeeds.
        view.findViewById(R.id.withdrawal_10000).performClick();
        assertEquals(R.drawable.main_bg_withdrawal_quantity_selected, shadowOf(view.findViewById(R.id.withdrawal_10000).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.main_bg_withdrawal_quantity_unselected, shadowOf(view.findViewById(R.id.withdrawal_3000).getBackground()).getCreatedFromResId());
        view.findViewById(R.id.withdrawal_to_wx).performClick();
        waitForToast("金币余额不足");
        assertTrue(lastRequest().contains("quantity=10000"));
        view.findViewById(R.id.withdrawal_3000).performClick();
        view.findViewById(R.id.withdrawal_to_wx).performClick();
        waitForToast("提现成功");

        view.findViewById(R.id.withdrawal_record).performClick();
        ListView list = waitForPopup(R.id.list).findViewById(R.id.list);
        // The record list then holds exactly one entry, the successful 3000-coin withdrawal.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3000金币提现到微信", text(list.getAdapter().getView(0, null, list), R.id.message));
    }

    @Test
    public void theBindingInstructionsRefreshSaveTheCodeAndLookForWeChat() throws Exception {
        Activity activity = startMain();
        activity.findViewById(R.id.balance_withdrawal).performClick();
        waitForPopup(R.id.withdrawal_to_wx).findViewById(R.id.withdrawal_to_wx).performClick();
        View view = waitForPopup(R.id.refresh_status);
        // The status starts unbound. After bindWx, the refresh button has to fetch the state again
        // before the bound text appears.
        waitFor(() -> text(view, R.id.status).equals("绑定状态：未绑定"));
        bindWx(MyUtils.getLocalParam("userID"));
        view.findViewById(R.id.refresh_status).performClick();
        waitFor(() -> text(view, R.id.status).equals("绑定状态：已绑定"));

        view.findViewById(R.id.save_qr).performClick();
        // Saving writes wx_pub_qr.jpg into the public pictures directory. The go_to_wx button then
        // ends in the not-installed toast, since no app in the test environment handles it.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wx_pub_qr.jpg").length() > 0);
        view.findViewById(R.id.go_to_wx).performClick();
        waitForToast("请先安装微信");
    }

    @Test
    public void theDailyRedPacketCountsThreeVideosThenPays() throws Exception {
        startMain();
        // A guide popup opens by itself at start-up, and its comment status starts as not
        // uploaded.
        assertEquals("状态：未上传", text(popup(), R.id.comment_status));
        // Each press of the red packet button counts one watched video. The status reads 1/3, then
        // 2/3, then 3/3, and after the third the button's label turns to claiming the reward.
        for (int watched = 1; watched <= 3; watched++) {
            String status = "观看视频领取(" + watched + "/3)";
            popup().findViewById(R.id.get_daily_redpack).performClick();
            waitFor(() -> popup().findViewById(R.id.daily_redpack_status) != null && text(popup(), R.id.daily_redpack_status).equals(status));
        }
        assertEquals("领取奖励", ((Button) popup().findViewById(R.id.get_daily_redpack)).getText().toString());
        // The guide popup is kept in a local because the binding popup replaces it as the current
        // popup. Claiming while unbound opens that binding popup. After bindWx, the same button
        // pays and hides the red packet layout.
        View guide = popup();
        guide.findViewById(R.id.get_daily_redpack).performClick();
        waitForPopup(R.id.save_qr);

        bindWx(MyUtils.getLocalParam("userID"));
        guide.findViewById(R.id.get_daily_redpack).performClick();
        waitForToast("提现成功");
        waitFor(() -> popup().findViewById(R.id.daily_redpack_layout) != null
                && popup().findViewById(R.id.daily_redpack_layout).getVisibility() == View.GONE);
    }

    @Test
    public void theCommentRewardUploadsTheScreenshot() throws Exception {
        Activity activity = startMain();
        popup().findViewById(R.id.go_to_comment).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LikeActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric records started activities but does not launch them, so LikeActivity is
        // built here from the recorded intent.
        LikeActivity like = Robolectric.buildActivity(LikeActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) like.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        Intent pick = shadowOf(like).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri screenshot = Uri.parse("content://media/external/images/1");
        // The picked image is three bytes registered on the shadow content resolver. The picker's
        // result is delivered by hand, after which the upload toast appears and the server reports
        // comment status 1.
        shadowOf(like.getContentResolver()).registerInputStream(screenshot, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(like).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(screenshot));
        waitForToast("截图已上传，等待审核");
        assertEquals(1, callAsUser("Core/client/user/getCommentStatus").getInt("status"));
    }

    @Test
    public void theWithdrawalAreaIsHiddenWhileAdsAreLimited() throws Exception {
        // With limit set to 1 before start-up, the withdrawal area is hidden and no toast is
        // shown.
        MyUtils.setLocalParam("limit", "1");
        Activity activity = startMain();
        assertEquals(View.GONE, activity.findViewById(R.id.withdrawal_layout).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
