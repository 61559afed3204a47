package cn.aldelio.caige;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.aldelio.caige.activity.main.MainActivity;

import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.task.TaskUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SongQuizServer;

/** Starts the server stand-in in this JVM and waits for what the app's worker threads post. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * The song URLs registered in startMain and the requests of call() are built from this base.
     */
    public static final String HOST = "http://www.songquiz.example/";

    @Before
    public void startServer() {
        // Integer.getInteger reads the http.proxyPort system property, or gives null when it is
        // unset. bindWx reaches the same port on 127.0.0.1.
        SongQuizServer.start(Integer.getInteger("http.proxyPort"));
        // Frames come only as waitFor moves the clock: the endless disc and loading animations
        // would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    /** Lets the app's tasks end here, so none of them closes its dialog in the next test. */
    @After
    public void finishTasks() {
        // Waits until no thread has a TaskUtil frame on its stack. The worker's anonymous Runnable
        // is named "TaskUtil$…", which is why startsWith matches it.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(TaskUtil.class.getName()))));
    }

    /** Runs the main looper until the condition holds, while the worker threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 400 rounds: 8 s of looper clock and at least 10 s of real sleep before it fails.
        for (int i = 0; i < 400; i++) {
            // Moves the paused looper clock 20 ms and runs what falls due, frames included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Real sleep lets worker threads go on. Moving the looper clock alone does not
                // advance them.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    public static void waitForToast(String text) {
        // Only the latest toast is compared. A toast replaced by another before the next check is
        // missed.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null until some popup has been shown.
        return popup == null ? null : popup.getContentView();
    }

    /** Waits for the latest popup to be one that holds the view with this id. */
    public static View waitForPopup(int id) {
        // The latest popup must hold the id and still be showing, so an earlier dismissed popup
        // does not count.
        waitFor(() -> popup() != null && popup().findViewById(id) != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return popup();
    }

    /** The last request the server's stand-in received. */
    public static String lastRequest() {
        // Throws IndexOutOfBoundsException when no request has been received yet.
        return SongQuizServer.received.get(SongQuizServer.received.size() - 1);
    }

    /** A request of the server's own, straight, as a tester would send it. */
    public static JSONObject call(String path, String userID, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
            connection.setRequestMethod("POST");
            // Empty strings mean no credentials, as signIn sends for registration.
            connection.setRequestProperty("userID", userID);
            connection.setRequestProperty("token", token);
            // getInputStream throws on a status of 400 or more, which ends as an AssertionError
            // below.
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a guest with the server and stores it, as the splash screen does. */
    public static String signIn() throws Exception {
        JSONObject user = call("Core/client/user/autoRegist", "", "");
        MyUtils.setLocalParam("agree_private", "true");
        // The same keys MyUtils.getLoginHeader reads for the app's requests.
        MyUtils.setLocalParam("userID", user.getString("userID"));
        MyUtils.setLocalParam("token", user.getString("token"));
        return user.getString("userID");
    }

    public static JSONObject callAsUser(String path) {
        return call(path, MyUtils.getLocalParam("userID"), MyUtils.getLocalParam("token"));
    }

    public static void bindWx(String userID) throws Exception {
        new URL("http://127.0.0.1:" + Integer.getInteger("http.proxyPort") + "/stub/bindWx?userID=" + userID).openStream().close();
    }

    /** A signed-in guest's main screen, with its first question loaded. */
    public static Activity startMain() throws Exception {
        signIn();
        // Songs 101 to 105 get a duration of 1000 ms with no preparation delay. Without media
        // info, Robolectric's MediaPlayer cannot prepare these URLs.
        for (int song = 101; song <= 105; song++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "stub/song/" + song + ".wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity activity = controller.get();
        // A non-empty question_title shows that the first question has loaded.
        waitFor(() -> activity.findViewById(R.id.question_title) != null
                && text(activity.findViewById(android.R.id.content), R.id.question_title).length() > 0);
        // the award guide opens with the main screen while a reward is open
        waitForPopup(R.id.get_daily_redpack);
        return activity;
    }
}
