package cn.aldelio.caige.app;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. Its instance is the Context of the shared utils, and it keeps the open
 * activities so exit() can finish them all.
 */
public class AppController extends Application {

    /**
     * Set in onCreate, which runs before any activity starts. It is null until then.
     */
    private static AppController instance;

    /**
     * Changed from activity lifecycle callbacks, which run on the main thread.
     */
    private final List<Activity> activityList = new ArrayList<>();

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Finishes every activity still open. The process itself is left to the system.
     */
    public void exit() {
        // Walks a copy, so removeActivity calls that follow the finishes cannot change the list
        // being iterated.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
    }
}
