/*
 * Tests the personal tab of MainActivity: the profile header and login area, the pass ranking, the
 * collected and passed song records with paging and preview playback, feedback, and the privacy
 * page. Tests prepare server state through the API with call and passAndCollect, open the tab with
 * personal(), and check what the app sent by parsing the request lines SongQuizServer.received
 * records. Failure cases redirect http.proxyPort, either to port 1 or to a throwaway local server,
 * and restore it in a finally block.
 */
package cn.aldelio.caige.fragment.main;

import static cn.aldelio.caige.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.aldelio.caige.AppTestSupport;
import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.main.MainActivity;

import com.torderia.common.utils.MyUtils;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import stubs.server.SongQuizServer;

public class PersonalFragmentTest extends AppTestSupport {

    /**
     * Drawable ids that the play buttons store in their tags: START while idle and STOP while
     * playing.
     */
    private static final int START = R.drawable.game_image_music_controller_start;
    private static final int STOP = R.drawable.game_image_music_controller_stop;
    /**
     * Set by personal(), so a test can later pause and resume the activity or read its fragment.
     */
    private ActivityController<MainActivity> controller;

    /** The personal tab of the signed-in user's main screen, its profile loaded. */
    private View personal() {
        // Waits for the quiz screen's question title before switching tabs, so the main fragment
        // has loaded. It then waits until the personal view exists and its user title is filled
        // in.
        MainActivity activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        waitFor(() -> activity.findViewById(R.id.question_title) != null);
        activity.findViewById(R.id.rb_personal).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_feedback) != null && text(activity.currentFragment.getView(), R.id.user_title).length() > 0);
        return activity.currentFragment.getView();
    }

    /** Passes the user's next section and collects its song, through the server's own API. */
    private static void passAndCollect(String userID, String token) throws Exception {
        // Fetches the next section, answers it with its own song name and collects that song. The
        // answer is JSON, URL-encoded into the query string as UTF-8.
        JSONObject section = call("CaiGe/client/game/getNextSection", userID, token), song = section.getJSONObject("songData");
        String answer = new JSONObject().put("sectionID", section.getJSONObject("question").getInt("id")).put("answer", song.getString("name")).toString();
        call("CaiGe/client/game/passSection?answerData=" + URLEncoder.encode(answer, "UTF-8"), userID, token);
        call("CaiGe/client/game/collectSong?songID=" + song.getInt("id"), userID, token);
    }

    /** One field of each request to the named API sent as this user, in order. */
    private static List<String> sent(String name, String userID, String field) {
        List<String> values = new ArrayList<>();
        // For a line shaped like "/CaiGe/client/game/collectSong songID=101&... userID=7", a name
        // of collectSong and a field of songID yield "101". Only lines whose path ends with the
        // name and that end with this userID count. A counted line without the field adds null, so
        // the list's size still equals the number of requests.
        for (String line : SongQuizServer.received.toArray(new String[0])) {
            Matcher m = Pattern.compile("[ &]" + field + "=([^& ]*)").matcher(line);
            if (line.split(" ")[0].endsWith("/" + name) && line.endsWith(" userID=" + userID)) {
                values.add(m.find() ? m.group(1) : null);
            }
        }
        return values;
    }

    /**
     * Returns -1 instead of throwing, so the call can sit inside a waitFor condition while the
     * server is still catching up.
     */
    private static int collectedCount() {
        try {
            return callAsUser("CaiGe/client/game/getSongCollection").getInt("chengyuCollectedCount");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Waits until both the adapter count and the grid's laid-out children reach the expected row
     * count, because callers read the child views directly.
     */
    private static GridView openRecords(View personal, int rows) {
        personal.findViewById(R.id.collected_record).performClick();
        GridView grid = waitForPopup(R.id.change).findViewById(R.id.list);
        waitFor(() -> grid.getAdapter().getCount() == rows && grid.getChildCount() == rows);
        return grid;
    }

    @Test
    public void profileShowsNicknameRoundAvatarAndHidesLoginOnceBound() throws Exception {
        String id = signIn();
        View view = personal();
        assertEquals("游客" + id, text(view, R.id.user_title));
        // The avatar becomes a BitmapDrawable once the image has loaded and been rounded.
        waitFor(() -> view.<ImageView>findViewById(R.id.user_icon).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_layout).getVisibility());
        // hasBindWX stays unset until a bound profile is seen. Pause and resume make the tab
        // reload the profile, which then hides the login area and stores "true".
        assertNull(MyUtils.getLocalParam("hasBindWX"));

        bindWx(id);
        controller.pause().resume();
        waitFor(() -> view.findViewById(R.id.login_layout).getVisibility() == View.GONE);
        assertEquals("true", MyUtils.getLocalParam("hasBindWX"));
    }

    @Test
    public void rankingListsUsersMostPassesFirst() throws Exception {
        String me = signIn();
        // A second guest, registered with empty credentials, passes one section, so it must rank
        // above the signed-in user who has passed none.
        JSONObject other = call("Core/client/user/autoRegist", "", "");
        passAndCollect(other.getString("userID"), other.getString("token"));
        ListView list = personal().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() >= 2 && list.getChildCount() > 0);

        List<String> rows = new ArrayList<>();
        // Walks every adapter row and checks that the pass counts never rise. Counts are shown
        // with the 关 suffix, which is stripped before parsing.
        for (int i = 0, last = Integer.MAX_VALUE; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            int passes = Integer.parseInt(text(row, R.id.pass_count).replace("关", ""));
            assertTrue(passes <= last);
            last = passes;
            rows.add(text(row, R.id.user_title) + " " + text(row, R.id.pass_count));
        }
        int theirs = rows.indexOf("游客" + other.getString("userID") + " 1关");
        assertTrue(theirs >= 0 && theirs < rows.indexOf("游客" + me + " 0关"));
    }

    @Test
    public void aRankingThatFailsKeepsTheRowsAndAnEmptyOneEmptiesTheList() throws Exception {
        signIn();
        ListView list = personal().findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0);
        // The first resume uses port 1, so the ranking request fails; finishTasks lets it
        // complete, and the old rows must stay. The second resume points the proxy at a local
        // server that answers every path with an empty list, which must clear the rows.
        String port = System.getProperty("http.proxyPort");
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            byte[] reply = "{\"list\":[]}".getBytes();
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        empty.start();
        try {
            System.setProperty("http.proxyPort", "1");
            controller.pause().resume();
            finishTasks();
            assertTrue(list.getChildCount() > 0);
            System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
            controller.pause().resume();
            waitFor(() -> list.getChildCount() == 0);
        } finally {
            // Restoring the port and stopping the local server in finally keeps a failure here
            // from breaking later tests.
            System.setProperty("http.proxyPort", port);
            empty.stop(0);
        }
    }

    @Test
    public void collectionsCountListSwitchPlayOneAtATimeAndToggleCollect() throws Exception {
        String id = signIn();
        passAndCollect(id, MyUtils.getLocalParam("token"));
        passAndCollect(id, MyUtils.getLocalParam("token"));
        View view = personal();
        // After two passes with collection, both the collected and the appeared counts read two
        // songs.
        waitFor(() -> text(view, R.id.chengyu_collected).equals("2个歌曲"));
        assertEquals("2个歌曲", text(view, R.id.chengyu_appear));

        GridView grid = openRecords(view, 2);
        View popup = popup();
        assertEquals("收藏歌曲", text(popup, R.id.title));
        assertEquals("《茉莉花》", text(grid.getChildAt(0), R.id.song_name));
        assertEquals("歌手：民歌", text(grid.getChildAt(1), R.id.singer));

        View play0 = grid.getChildAt(0).findViewById(R.id.play), play1 = grid.getChildAt(1).findViewById(R.id.play);
        // This click happens before any media info is registered, so playback does not start and
        // the tag stays START. Once ShadowMediaPlayer knows both 60-second sources, starting row 1
        // resets row 0 to START, and clicking a playing row stops it.
        play0.performClick();
        assertEquals(START, play0.getTag());
        for (int song = 101; song <= 102; song++) {
            Uri uri = Uri.parse(HOST + "stub/song/" + song + ".wav");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getContext(), uri), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        }
        play0.performClick();
        assertEquals(STOP, play0.getTag());
        play1.performClick();
        assertEquals(START, play0.getTag());
        assertEquals(STOP, play1.getTag());
        play1.performClick();
        assertEquals(START, play1.getTag());
        play0.performClick();
        // The fragment's private mediaPlayer is read by reflection. Idling the looper for 61
        // seconds runs past the 60-second track, after which the tag is back to START and the
        // player is in the released END state.
        MediaPlayer played = ReflectionHelpers.getField(controller.get().currentFragment, "mediaPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(START, play0.getTag());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());

        View collect = grid.getChildAt(0).findViewById(R.id.collect);
        // Un-collecting flips the tag to 0 at once. The wait then checks that a collectSong
        // request for song 101 was sent and that the server now counts one collected song.
        collect.performClick();
        assertEquals(0, collect.getTag());
        waitFor(() -> sent("collectSong", id, "songID").contains("101") && collectedCount() == 1);

        // The change button toggles the popup between the collected and passed lists. The passed
        // list is requested with collected=1.
        popup.findViewById(R.id.change).performClick();
        assertEquals("通关歌曲", text(popup, R.id.title));
        waitFor(() -> sent("getSongCollectionList", id, "collected").contains("1"));
        popup.findViewById(R.id.change).performClick();
        assertEquals("收藏歌曲", text(popup, R.id.title));
    }

    @Test
    public void prevStopsAtPageZero() throws Exception {
        String id = signIn();
        openRecords(personal(), 0);
        // Starting from page 0, the clicks prev, next, prev must request pages 0, 1, 0, so prev at
        // page 0 reloads page 0. Each step waits for one more request than before, counting the
        // one sent when the popup opened.
        int[] buttons = {R.id.prev, R.id.next, R.id.prev};
        for (int i = 0; i < buttons.length; i++) {
            int count = i + 2;
            popup().findViewById(buttons[i]).performClick();
            waitFor(() -> sent("getSongCollectionList", id, "pageNow").size() == count);
        }
        assertEquals(List.of("0", "0", "1", "0"), sent("getSongCollectionList", id, "pageNow"));
    }

    @Test
    public void feedbackNeedsTextThenSendsItAndShowsTheReply() throws Exception {
        String id = signIn();
        View view = personal();
        view.findViewById(R.id.tv_feedback).performClick();
        // Confirming with no text shows the prompt toast and sends no feedback request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("请输入要反馈的意见！");
        assertTrue(sent("feedback", id, "content").isEmpty());

        view.findViewById(R.id.tv_feedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("歌太少了");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("感谢您的反馈");
        assertFalse(dialog.isShowing());
        assertEquals(List.of(URLEncoder.encode("歌太少了", "UTF-8")), sent("feedback", id, "content"));
    }

    @Test
    public void privacyPageAgreeStoresConsentAndExitClosesTheApp() throws Exception {
        signIn();
        // Consent is cleared first so that agree can be seen storing it again.
        MyUtils.setLocalParam("agree_private", null);
        View view = personal();
        view.findViewById(R.id.tv_private).performClick();
        View popup = waitForPopup(R.id.private_content);
        assertEquals(controller.get().getString(R.string.private_contract), shadowOf((WebView) popup.findViewById(R.id.private_content)).getLastLoadedUrl());
        popup.findViewById(R.id.agree).performClick();
        assertEquals("true", MyUtils.getLocalParam("agree_private"));
        // Agree closes the popup window. On the reopened page, exit finishes the activity.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        view.findViewById(R.id.tv_private).performClick();
        waitForPopup(R.id.exit).findViewById(R.id.exit).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
