/*
 * Hosts the app's tabbed main screen: a radio group picks which fragment fills the content
 * container, and a map of fragments keyed by the checked button id is consulted before the
 * fragment factory is asked for a new one. A handler on the main thread either shows a full-screen
 * interstitial popup or applies a guest-login result, storing the returned userID and token
 * locally and then asking each attached BaseFragment to reload. Resume and pause are forwarded to
 * the analytics agent, and the back key needs two presses within two seconds before the whole app
 * exits.
 */
package cn.aldelio.caige.activity.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.BaseActivity;
import cn.aldelio.caige.app.AppController;
import cn.aldelio.caige.fragment.BaseFragment;
import cn.aldelio.caige.fragment.FragmentFactory;

import com.torderia.common.utils.DateUtil;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.UpdateService;
import com.torderia.common.widget.popwindow.CommonPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Message codes for msgHandler; its switch handles SHOW_INSERT and LOAD_GUEST_LOGIN_DATA_OK,
     * and any other code passes through without effect.
     */
    public static final int SHOW_INSERT = 10;
    public static final int SHOW_UPDATE = 11;
    public static final int LOAD_GUEST_LOGIN_DATA_OK = 12;
    private RadioGroup radioGroup;
    private FragmentManager fragmentManager;

    CommonPopupWindow couponPackPopWindow = null;

    UpdateService updateService;
    CommonPopupWindow updatePopWindow = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_main);

        updateService = new UpdateService(this);

        fragmentManager = getFragmentManager();
        radioGroup = findViewById(R.id.rg_tab);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The id is re-read from the group instead of using the callback argument, so the
                // transaction follows the button that is checked now.
                checkedId = group.getCheckedRadioButtonId();
                // The key is the decimal string of the button id. A cached fragment is reused;
                // otherwise FragmentFactory builds one from the raw id. Either way replace()
                // removes whatever fragment currently sits in R.id.content.
                if (fragmentMap.containsKey(Integer.toString(checkedId))) {
                    currentFragment = fragmentMap.get(Integer.toString(checkedId));
                    fragmentTransaction.replace(R.id.content, currentFragment);
                    fragmentTransaction.commit();
                } else {
                    currentFragment = FragmentFactory.getInstanceByIndex(checkedId);
                    fragmentTransaction.replace(R.id.content, currentFragment);
                    fragmentTransaction.commit();
                }
            }
        });
        // Does the same selection once at startup for the button the layout leaves checked,
        // because registering the listener does not fire it for the initial state. If nothing is
        // checked, the id is -1 and that value goes to the factory.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentMap.containsKey(Integer.toString(checkedId))) {
            currentFragment = fragmentMap.get(Integer.toString(checkedId));
            fragmentTransaction.replace(R.id.content, currentFragment);
            fragmentTransaction.commit();
        } else {
            currentFragment = FragmentFactory.getInstanceByIndex(checkedId);
            fragmentTransaction.replace(R.id.content, currentFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Keys are radio button ids turned into strings with Integer.toString; both selection paths
     * above read it.
     */
    private Map<String, Fragment> fragmentMap = new HashMap<>();
    /**
     * Set on every tab change to the fragment just placed into R.id.content.
     */
    public Fragment currentFragment = null;

    CommonPopupWindow popupWindowInsertAD = null;

    /**
     * Shows the interstitial only when the installed version code is below the stored
     * ad_control_version_code, and at most once per 24 * 3600 = 86400 time-stamp units. A null
     * ad_pop_time short-circuits the check, so the first call passes. Example: last stamp 1000,
     * now 87401, gap 86401 > 86400, so the popup is queued and 87401 is stored. Both version
     * values go through Integer.parseInt.
     */
    private void showPopAD() {
        if (Integer.parseInt(MyUtils.getVersionCode(MainActivity.this)) < Integer.parseInt(MyUtils.getLocalParam("ad_control_version_code"))) {
            if (MyUtils.getLocalParam("ad_pop_time") == null || Integer.parseInt(DateUtil.getTimeStamp()) - Integer.parseInt(MyUtils.getLocalParam("ad_pop_time")) > 24 * 3600) {
                // The popup is built on the handler, not here. The stamp is written right after
                // queueing, so a second call inside the window does nothing.
                msgHandler.sendEmptyMessage(SHOW_INSERT);
                MyUtils.setLocalParam("ad_pop_time", DateUtil.getTimeStamp());
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * popups and fragment reloads run on the UI thread.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_INSERT:
                    // A new popup is built on each message, replacing the reference to any earlier
                    // one.
                    popupWindowInsertAD = null;
                    popupWindowInsertAD = new CommonPopupWindow.Builder(MainActivity.this)
                            .setView(R.layout.common_popup_insert_ad)
                            .setWidthAndHeight(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                            .setAnimationStyle(R.style.popup_window_anim)
                            .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                                @Override
                                public void getChildView(View view, int layoutResId) {
                                    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Clearing the field after dismissing drops the
                                            // reference to the closed popup.
                                            popupWindowInsertAD.dismiss();
                                            popupWindowInsertAD = null;
                                        }
                                    });
                                    view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                                }
                            })
                            .setOutsideTouchable(false)
                            .create();
                    // Centred on the decor view and sized to fill the screen; outside touches are
                    // set not to dismiss it.
                    popupWindowInsertAD.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    break;
                case LOAD_GUEST_LOGIN_DATA_OK:
                    // msg.obj is read as the login response; a null obj leaves everything
                    // unchanged.
                    JSONObject report = (JSONObject) msg.obj;
                    if (report != null) {
                        try {
                            // Both userID and token must be present before anything is stored.
                            if (report.has("userID") && report.has("token")) {
                                MyUtils.setLocalParam("userID", report.getString("userID"));
                                MyUtils.setLocalParam("token", report.getString("token"));
                                // Every attached BaseFragment reloads with the new credentials;
                                // null entries, detached fragments and other fragment types are
                                // skipped.
                                List<Fragment> fragments = fragmentManager.getFragments();
                                for (int i = 0; i < fragments.size(); i++) {
                                    Fragment fragment = fragments.get(i);
                                    if (fragment == null || !fragment.isAdded() || !(fragment instanceof BaseFragment)) {
                                        continue;
                                    }
                                    Log.i("moneyshake", "i:" + i);
                                    ((BaseFragment) fragment).loadData();
                                }
                            } else {
                                // Without both fields, the server's message replaces this default
                                // text in the alert when it is present.
                                String message = "登录失败";
                                if (report.has("message")) {
                                    message = report.getString("message");
                                }
                                makeAlert("提示", message, null, null);
                            }
                        } catch (JSONException e) {
                            // A malformed field is only logged; no alert is shown on this path.
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns false if the package is not installed. Otherwise it queries ACTION_MAIN activities
     * in that package, starts only the first one resolved and returns true; an empty result or a
     * null first entry returns false.
     */
    private boolean RunApp(String packages) {
        PackageInfo pi = null;
        try {
            pi = this.getPackageManager().getPackageInfo(packages, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.setPackage(pi.packageName);
        PackageManager pManager = this.getPackageManager();
        List<ResolveInfo> apps = pManager.queryIntentActivities(resolveIntent, 0);
        Iterator<ResolveInfo> iterator = apps.iterator();
        if (iterator.hasNext()) {
            ResolveInfo ri = iterator.next();
            if (ri == null) {
                return false;
            }
            String packageName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(packageName, className);
            intent.setComponent(cn);
            // NEW_TASK launches the other app in its own task; RESET_TASK_IF_NEEDED brings that
            // task to its root state if it is already running.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            this.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Milliseconds of the last back press that showed the hint; it starts at 0, so the first press
     * shows the hint.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat from a held key. The event is consumed, so back
        // never finishes this activity directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exit() {
        // Example: a press at 10000 ms shows the hint; a press at 11500 ms (1500 ms later) exits;
        // a press at 12500 ms instead shows the hint again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastUtil.show("再按一次退出应用");
            mExitTime = System.currentTimeMillis();
        } else {
            AppController.getInstance().exit();
        }
    }
}
