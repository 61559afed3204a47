/*
 * Runs the startup gate that comes before the main screen. Each time the activity resumes, init()
 * is posted to the splash container. Until the privacy terms are accepted, it shows them as a
 * full-screen web page. After acceptance it initialises the analytics, sound, loading and ad
 * libraries and checks runtime permissions. With every permission granted, a background thread
 * fetches the base config and registers automatically when no stored userID and token exist. It
 * then posts FINISH or SHOW_AD, and both end with MainActivity started and this activity finished.
 * Failures show an alert that offers exit or retry.
 */
package cn.aldelio.caige.activity.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.BaseActivity;
import cn.aldelio.caige.app.AppController;

import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.StringUtil;
import com.torderia.common.utils.ad.AdDelegater;
import com.torderia.common.utils.dataloader.DataLoaderCoreConfig;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.loading.CustomLoadingBarFactory;
import com.torderia.common.utils.loading.CustomLoadingDialogFactory;
import com.torderia.common.utils.media.SoundManager;
import com.torderia.common.widget.ProgressWebView;
import com.torderia.common.widget.popwindow.CommonPopupWindow;
import com.dyhdyh.widget.loading.LoadingConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {
    /**
     * Codes for msgHandler. SHOW_AD only re-sends FINISH, so both config outcomes lead to
     * MainActivity.
     */
    public static final int FINISH = 1;
    public static final int SHOW_AD = 2;
    public static final int FORCE_UPDATE = 3;

    private AdDelegater adDelegater;
    /**
     * Kept in a field so showPrivate can tell whether the terms popup is already on screen.
     */
    CommonPopupWindow privatePopWindow;

    /**
     * Bound to the main thread; the config thread reaches the UI through post() and
     * sendEmptyMessage() on this handler.
     */
    private final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH:
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    SplashActivity.this.finish();
                    break;
                case SHOW_AD:
                    msgHandler.sendEmptyMessage(FINISH);
                    break;
            }
        }
    };

    /**
     * Counts taps on the start-granting button. After five taps the dialog sends the user to the
     * system app-details screen instead of asking again.
     */
    private int grantTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_splash);
    }

    /**
     * Runs on every resume and again right after the user agrees, so the permission check repeats
     * whenever the user comes back from a permission dialog or the settings screen.
     */
    private void init() {
        if (!"true".equals(MyUtils.getLocalParam("agree_private"))) {
            showPrivate();
        } else {
            initSDK();
            requirePermission();
        }
    }

    /**
     * Called again on each init once the terms are accepted, so these SDK calls repeat on every
     * resume. voice_switch is set to on only when it has never been stored.
     */
    private void initSDK() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        UMConfigure.setLogEnabled(false);
        SoundManager.init(this);

        splashHolder = findViewById(R.id.splash_container);

        LoadingConfig.setFactory(new CustomLoadingBarFactory(), new CustomLoadingDialogFactory());
        AdDelegater.init(this);

        if (MyUtils.getLocalParam("voice_switch") == null){
            MyUtils.setLocalParam("voice_switch", "on");
        }
    }

    private void requirePermission() {
        // Below Android 6, permissions are granted at install time, so the config loads directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            loadConfig();
        } else {
            checkPermission();
            // The size of lackedPermission, read right after checkPermission(), decides whether a
            // dialog is needed and is also the count shown in its text.
            if (lackedPermission.size() > 0) {
                // Exits the whole app and logs the refusal as an analytics event.
                DialogInterface.OnClickListener leftClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        AppController.getInstance().exit();
                        MobclickAgent.onEvent(SplashActivity.this, "PermissionDeniedExit");
                    }
                };
                DialogInterface.OnClickListener rightClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Requests the permissions and counts the attempt. When the activity
                        // resumes afterwards, onResume reruns init and this check.
                        checkAndRequestPermission();
                        arg0.dismiss();
                        grantTimes++;
                        MobclickAgent.onEvent(SplashActivity.this, "PermissionGrant");
                    }
                };
                DialogInterface.OnClickListener rightClick2 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Opens this app's page in system settings through a package: URI, where
                        // the user can switch the permissions on by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + SplashActivity.this.getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                };
                if (grantTimes < 5) {
                    makeAlert("提示", "《" + getResources().getString(R.string.app_name) + "》运行需要您进行" + lackedPermission.size() + "项授权，请在开始授权后进行授权，否则将无法正常运行。", rightClick, leftClick, "开始授权", "退出应用");
                } else {
                    makeAlert("提示", "《" + getResources().getString(R.string.app_name) + "》运行需要您进行" + lackedPermission.size() + "项授权，请在权限列表中将所需权限置为允许。", rightClick2, leftClick, "去授权", "退出应用");
                }
            } else {
                loadConfig();
            }
        }
    }

    /**
     * Network calls run on a new thread. Status text is posted to msgHandler because views may
     * only be touched on the main thread. A retry from loadConfigFail starts another thread from
     * the config request onward.
     */
    private void loadConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    msgHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.status)).setText("正在加载配置信息...");
                        }
                    });
                    DataLoaderCoreConfig dataLoaderCoreConfig = new DataLoaderCoreConfig();
                    JSONObject report = dataLoaderCoreConfig.getConfig(SplashActivity.this, "base");
                    // A null report, or one without config, is treated as a failure. limit is
                    // copied into local storage, or "0" when the config lacks it.
                    if (report != null && report.has("config")) {
                        if (report.getJSONObject("config").has("limit")) {
                            MyUtils.setLocalParam("limit", report.getJSONObject("config").getString("limit"));
                        } else {
                            MyUtils.setLocalParam("limit", "0");
                        }

                        String userID = MyUtils.getLocalParam("userID");
                        String token = MyUtils.getLocalParam("token");
                        // Auto-registration runs only when the stored userID or token is empty.
                        // New credentials are stored only when both returned values are non-empty;
                        // otherwise the load stops with a failure alert.
                        if (StringUtil.isEmptyString(userID) || StringUtil.isEmptyString(token)) {
                            //需要自动登录
                            msgHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.status)).setText("自动登录中...");
                                }
                            });
                            DataLoaderCoreUser dataLoaderCoreUser = new DataLoaderCoreUser();
                            JSONObject jsonObject = dataLoaderCoreUser.autoRegist(SplashActivity.this);
                            if (jsonObject == null || !jsonObject.has("userID") || !jsonObject.has("token")) {
                                loadConfigFail("自动登录失败");
                                return;
                            } else {
                                userID = jsonObject.getString("userID");
                                token = jsonObject.getString("token");
                                if (StringUtil.isEmptyString(userID) || StringUtil.isEmptyString(token)) {
                                    loadConfigFail("自动登录失败");
                                    return;
                                } else {
                                    MyUtils.setLocalParam("userID", userID);
                                    MyUtils.setLocalParam("token", token);
                                }
                            }
                        }

                        // The ad-limit check only chooses which message is sent; both lead to
                        // FINISH.
                        if (!MyUtils.isAdLimit(SplashActivity.this)) {
                            msgHandler.sendEmptyMessage(SHOW_AD);
                        } else {
                            msgHandler.sendEmptyMessage(FINISH);
                        }
                    } else {
                        loadConfigFail("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
                    }
                } catch (JSONException e) {
                    // A JSON error anywhere in the response gives the same failure alert as a
                    // missing config.
                    e.printStackTrace();
                    loadConfigFail("加载必要的基础配置信息失败，请确认您的网络正常后重试！");
                }
            }
        }).start();
    }

    /**
     * The first listener exits the app and the second reruns loadConfig, paired in order with the
     * two button labels.
     */
    private void loadConfigFail(String message) {
        makeAlert("提示", message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        AppController.getInstance().exit();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        loadConfig();
                        arg0.dismiss();
                    }
                }, "退出", "重试");
    }

    private ViewGroup splashHolder;

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Posting to the container defers init until the view is attached. Because this is in
        // onResume, the gate runs again each time the activity returns to the foreground.
        findViewById(R.id.splash_container).post(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home are consumed, so the splash cannot be dismissed while the gate is running.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showPrivate() {
        // Repeated resumes would otherwise stack a second terms popup on top of the first.
        if (privatePopWindow != null && privatePopWindow.isShowing())
            return;
        privatePopWindow = new CommonPopupWindow.Builder(SplashActivity.this)
                .setView(R.layout.main_popup_private)
                .setWidthAndHeight(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(R.style.popup_window_anim)
                .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {
                    @Override
                    public void getChildView(View view, int layoutResId) {
                        ProgressWebView myWebView = view.findViewById(R.id.private_content);
                        // Returning true after loadUrl keeps every link inside the popup's
                        // WebView.
                        myWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                //使用WebView加载显示url
                                view.loadUrl(url);
                                //返回true
                                return true;
                            }
                        });
                        myWebView.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                //頁面加載時會多次調用該方法
                                setProgress(newProgress * 100);
                            }
                        });
                        WebSettings wv = myWebView.getSettings();
                        wv.setJavaScriptEnabled(true);
                        wv.setBuiltInZoomControls(false);
                        wv.setJavaScriptCanOpenWindowsAutomatically(true);
                        wv.setAppCacheEnabled(true);
                        wv.setDomStorageEnabled(true);
                        // The terms page URL comes from a string resource.
                        myWebView.loadUrl(getResources().getString(R.string.private_contract));
                        view.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                privatePopWindow.dismiss();
                                // The flag is saved before init() runs again, so that call takes
                                // the SDK and permission branch instead of reopening the terms.
                                MyUtils.setLocalParam("agree_private", "true");
                                init();
                            }
                        });
                        view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppController.getInstance().exit();
                            }
                        });
                    }
                })
                .setOutsideTouchable(false)
                .create();
        privatePopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
