/*
 * Drives the quiz game's main screen: it loads the next section, account balance, user info and
 * reward-guide status, and updates the screen from the results. Each load wraps a data-loader call
 * in a TaskUtil task. A non-null JSONObject result goes back tagged with one of the message codes,
 * and msgHandler reads it to update the views or open a popup. A section result builds a question
 * fragment and starts a tick timer; the fragment's answer callback stops the timer and submits the
 * answer. Popups handle pass success, award, login, performance, withdrawal, withdrawal records,
 * the WeChat binding guide and the daily reward guide. They share state through fields such as
 * sectionData, coinBalance, time and the guide-status objects, which are written when data arrives
 * and read when a popup is built.
 */
package cn.aldelio.caige.fragment.main;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.aldelio.caige.R;
import cn.aldelio.caige.activity.BaseActivity;
import cn.aldelio.caige.activity.main.LikeActivity;
import cn.aldelio.caige.fragment.BaseFragment;
import cn.aldelio.caige.fragment.FragmentFactory;
import cn.aldelio.caige.fragment.question.Answer;
import cn.aldelio.caige.fragment.question.QuestionFragment;
import cn.aldelio.caige.fragment.question.QuestionSingleChoiceMusicFragment;

import com.torderia.common.utils.DateUtil;
import com.torderia.common.utils.DisplayTool;
import com.torderia.common.utils.FileUtil;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.StringUtil;
import com.torderia.common.utils.ToastUtil;
import com.torderia.common.utils.WXTool;
import com.torderia.common.utils.ad.ADListener;
import com.torderia.common.utils.ad.AdDelegater;
import com.torderia.common.utils.dataloader.DataLoaderCoreAccount;
import com.torderia.common.utils.dataloader.DataLoaderCoreAward;
import com.torderia.common.utils.dataloader.DataLoaderCoreUser;
import com.torderia.common.utils.dataloader.DataLoaderGame;
import com.torderia.common.utils.media.SoundManager;
import com.torderia.common.utils.task.TaskDelegator;
import com.torderia.common.utils.task.TaskUtil;
import com.torderia.common.widget.popwindow.CommonPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**开始界面控制器
 * 
 *
 */
public class MainFragment extends BaseFragment {

    /**
     * Inflated root layout, set in onCreateView before anything else; checkLimit, the handler and
     * every popup's decor-view lookup depend on it existing.
     */
    View mainView=null;
    /**
     * Video ad delegate whose listener re-caches an ad after completion or close, so the next
     * showing has one ready.
     */
    AdDelegater adDelegater;
    /**
     * Separate ad delegate for the daily reward; its reward callback reports the watched video to
     * the server, which drives the daily reward progress.
     */
    AdDelegater adDelegaterDailyRedpack;
    /**
     * Latest coin count from the account response; shown on the main screen and copied into the
     * withdrawal popup when it is built, so the popup shows the value from the last account load.
     */
    int coinBalance=0;
    
    //消息定义
    public static final int LOAD_NEXT_SECTION_DATA_OK=101;
    /**
     * Message codes for msgHandler: each load method tags its result with one of these, and
     * handleMessage switches on them. Values must stay distinct.
     */
    public static final int SHOW_PASS_SUCCESS=102;
    public static final int LOAD_WITHDRAWAL_TO_WX_DATA=103;
    public static final int LOAD_WITHDRAWAL_RECORD_DATA=104;
    public static final int LOAD_BIND_WX_PUB_STATUS_DATA=105;
    public static final int LOAD_ACCOUNT_DATA=106;
    public static final int LOAD_MARQUEE_DATA=107;
    public static final int TIMER_RUN=108;
    public static final int LOAD_COLLECT_SONG_DATA=109;
    public static final int SHOW_GET_AWARD_SUCCESS=110;
    public static final int SHOW_LOGIN=111;
    public static final int LOAD_USER_INFO_DATA=112;//加载用户信息数据
    public static final int LOAD_DAILY_AWARD_VIDEO_DONE_DATA=113;//加载每日看视频完成后的上报过程
    public static final int LOAD_GET_DAILY_AWARD_DATA=114;//加载每日看视频完成后的获取过程
    public static final int LOAD_GET_GUIDE_AWARD_DATA=115;//加载评论、观看每日抢红包数据过程

    /**
     * Each popup field is reassigned whenever its show method runs, and most close handlers set
     * the field back to null. Code that checks a field for null uses it as an "is this popup open"
     * test.
     */
    CommonPopupWindow myPerformancePopup;
    CommonPopupWindow passSuccess;
    CommonPopupWindow withdrawalPopup;
    CommonPopupWindow getAwardSuccess;
    CommonPopupWindow loginPopup;
    CommonPopupWindow withdrawalDescPopup;
    CommonPopupWindow withdrawalRecordPopup;
    CommonPopupWindow awardPopup;
    /**
     * The list array from the withdrawal-record response; it must be set before
     * showWithdrawalRecord runs, because the record adapter reads its length and entries directly.
     */
    JSONArray withdrawalRecordData;
    /**
     * Written by loadGuideAwardData's task just before it posts LOAD_GET_GUIDE_AWARD_DATA. Both
     * objects are read later by showAwardGuide and its daily-reward button.
     */
    JSONObject commentStatusData;
    JSONObject dailyRedpackData;
    /**
     * The last next-section response. The pass-success popup reads its songData, and the
     * performance popup reads its pass counts, so both show data from the most recent load.
     */
    JSONObject sectionData;
    /**
     * Question id from the last section load, kept as a string; makeAnser sends it as sectionID so
     * the server knows which section is being answered.
     */
    private String sectionID;
    /**
     * Tick counter: timeControl adds one per run, roughly every 10 ms. It is shown through
     * DateUtil.millToTime and submitted as the answer's cost time.
     */
    private int time=0;
    /**
     * True while the timer should keep reposting; clearing it makes the next run of timeControl
     * stop without reposting.
     */
    boolean isTimeRun=false;
    /**
     * When true, the next onResume reloads all screen data once and then clears the flag.
     */
    boolean needReload=false;
    /**
     * The question fragment now in question_layout, replaced on each section load; onStop uses it
     * to pause music.
     */
    public QuestionFragment currentFragment=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Captured in onCreateView and used by the handler to swap question fragments, so section
     * loads must not be handled before onCreateView has run.
     */
    private FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflation must come first: checkLimit and the animation and click setup below all look
        // up views in mainView.
        mainView=inflater.inflate(R.layout.main_fragment_game, container, false);
        // Shows or hides the withdrawal area by the ad-limit status before the rest of the screen
        // is set up.
        checkLimit();
        fragmentManager = getFragmentManager();
        // A linear interpolator keeps the rotation speed constant, so the repeating light
        // animation does not ease in and out on each cycle.
        Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.ani_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        mainView.findViewById(R.id.redpack_light).startAnimation(operatingAnim);
        mainView.findViewById(R.id.balance_withdrawal).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showWithdrawal();
            }
        });
        // The listener re-caches an ad both on completion and on close, so a later showVideoAd on
        // this delegate has a loaded ad whichever way the last one ended.
        adDelegater=new AdDelegater(getActivity(), new ADListener() {
            
            @Override
            public void onShow() {
            }
            
            @Override
            public void onSkip() {
            }
            
            @Override
            public void onComplete() {
                adDelegater.cacheAd();
            }
            
            @Override
            public void onClose() {
                adDelegater.cacheAd();
            }
            
            @Override
            public void onClick() {
            }
            
            @Override
            public void onCache() {
            }

            @Override
            public void onError(AdDelegater adDelegater) {
            }

            @Override
            public void onAdReward() {
                
            }
        });
        // Pre-loads the first ad as soon as the view is created.
        adDelegater.cacheAd();
        
        // Daily reward ad delegate: it re-caches only on close, and onAdReward starts the report
        // that moves the daily reward's video count forward.
        adDelegaterDailyRedpack=new AdDelegater(getActivity(), new ADListener() {
            
            @Override
            public void onShow() {
            }
            
            @Override
            public void onSkip() {
            }
            
            @Override
            public void onComplete() {
            }
            
            @Override
            public void onClose() {
                adDelegaterDailyRedpack.cacheAd();
            }
            
            @Override
            public void onClick() {
            }
            
            @Override
            public void onCache() {
            }

            @Override
            public void onError(AdDelegater adDelegater) {
            }

            // The reward callback is the only place the daily video is reported, with platform
            // "1". The reply's handler case reloads the guide data, which reopens the award guide
            // with updated counts.
            @Override
            public void onAdReward() {
                // 观看完每日红包视频回调
                loadDailyAwardVideoDoneData("1");// 每日红包视频上报
            }
        });
        // Pre-loads the daily reward ad so the guide's button can play one right away.
        adDelegaterDailyRedpack.cacheAd();
        // Data loading comes last, so every view and both ad delegates exist before any result
        // reaches msgHandler.
        loadData();
        return mainView;
    }
    
    /**
     * 数据加载。这里要多处加载
     */
    @Override
    public void loadData() {
        // Starts four independent requests. Each posts its own message code, so the handler treats
        // each result on its own as it arrives.
        super.loadData();
        loadNextSectionData();
        loadAccountData();
        loadUserInfoData();
        loadGuideAwardData();
    }
    //加载主界面关卡数据
    public void loadNextSectionData(){
        // Same pattern as the other loaders: a task calls the data loader, and a non-null result
        // is posted with its code. A null result posts nothing, so the screen simply keeps its old
        // content.
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderGame dl=new DataLoaderGame();
                JSONObject dataContainer=dl.getNextSection((BaseActivity) getActivity());
                
                // Only a non-null container is forwarded; the handler's "获取关卡数据异常" toast branch
                // therefore runs only if a message with this code arrives from elsewhere without
                // an object.
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_NEXT_SECTION_DATA_OK;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    //加载账户数据
    public void loadAccountData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreAccount dl=new DataLoaderCoreAccount();
                JSONObject dataContainer=dl.getAccountInfo((BaseActivity) getActivity());
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_ACCOUNT_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    
    //加载用户信息数据
    public void loadUserInfoData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreUser dl=new DataLoaderCoreUser();
                JSONObject dataContainer=dl.getUserInfo((BaseActivity) getActivity());
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_USER_INFO_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    
    
    
    //加载提现记录
    public void loadWithdrawalRecordData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreAccount dl=new DataLoaderCoreAccount();
                // The two string arguments are passed to the loader as fixed values on every call.
                JSONObject dataContainer=dl.getWithdrawalRecord((BaseActivity) getActivity(),"0","100");
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_WITHDRAWAL_RECORD_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    //加载微信绑定状态
    public void loadBindWxPubStatusData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreAccount dl=new DataLoaderCoreAccount();
                JSONObject dataContainer=dl.getWxPubBindStatus((BaseActivity) getActivity());
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_BIND_WX_PUB_STATUS_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    //每日红包视频完成数据上报
    public void loadDailyAwardVideoDoneData(final String adPlatform){
        // adPlatform is passed straight to the server report; the daily reward ad callback passes
        // "1".
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreAward dl=new DataLoaderCoreAward();
                JSONObject dataContainer=dl.dailyAwardVideoDone((BaseActivity) getActivity(),adPlatform);
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_DAILY_AWARD_VIDEO_DONE_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    //每日红包看视频激励领取红包
    public void loadGetDailyAwardData(){
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreAward dl=new DataLoaderCoreAward();
                JSONObject dataContainer=dl.getDailyAward((BaseActivity) getActivity());
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_GET_DAILY_AWARD_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    //加载评论、观看每日抢红包数据
    public void loadGuideAwardData(){
        // Fetches comment status and daily reward status in one task, then posts a single message
        // only when both are present and at least one reward is still open.
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderCoreUser dl1=new DataLoaderCoreUser();
                JSONObject dataContainer1=dl1.getCommentStatus((BaseActivity) getActivity());
                DataLoaderCoreAward dl2=new DataLoaderCoreAward();
                JSONObject dataContainer2=dl2.getDailyAwardStatus((BaseActivity) getActivity());
                
                // A null comment response skips everything, and a null daily response fails the
                // check below, so the guide popup only opens when both requests return data.
                if(dataContainer1!=null){
                    try {
                        if(dataContainer1.has("status")&&dataContainer2!=null&&dataContainer2.has("status")){
                            // Comment status 3 and daily status 2 both mean the reward was already
                            // taken, as the guide popup treats them. Example: comment 3 with daily
                            // 0 still posts the message; comment 3 with daily 2 posts nothing.
                            if(dataContainer1.getInt("status")!=3||dataContainer2.getInt("status")!=2){
                                // Fields are written before the message is sent, so
                                // showAwardGuide, which runs later from the handler, reads this
                                // response pair.
                                commentStatusData=dataContainer1;
                                dailyRedpackData=dataContainer2;
                                msgHandler.sendEmptyMessage(LOAD_GET_GUIDE_AWARD_DATA);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    //加载收集数据
    public void loadCollectSongData(final String songID){
        // The server's collect reply is posted with LOAD_COLLECT_SONG_DATA, but handleMessage has
        // no case for that code, so the popup's icon is toggled locally instead.
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                DataLoaderGame dl=new DataLoaderGame();
                JSONObject dataContainer=dl.collectSong((BaseActivity) getActivity(),songID);
                
                if(dataContainer!=null){
                    Message m=msgHandler.obtainMessage();
                    m.what=LOAD_COLLECT_SONG_DATA;
                    m.obj=dataContainer;
                    msgHandler.sendMessage(m);
                }
            }
        });
    }
    
    //判断是否需要屏蔽提现功能
    private void checkLimit(){
        // The withdrawal area's visibility depends only on this ad-limit check, made once when the
        // view is created.
        if (MyUtils.isAdLimit(getActivity())) {
            mainView.findViewById(R.id.withdrawal_layout).setVisibility(View.GONE);
        }else{
            mainView.findViewById(R.id.withdrawal_layout).setVisibility(View.VISIBLE);
        }
    }


    /**
     * 显示通关成功
     */
    private void showPassSuccess() {
        // Builds a new full-screen popup each time; the close and both next buttons dismiss it and
        // null the field, and the next buttons also reload all screen data for the new section.
        passSuccess=null;
        passSuccess=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.game_popup_get_pass_section_award)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {
                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passSuccess.dismiss();
                        passSuccess=null;
                    }
                });
                view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loadData runs before dismiss, so the next section's requests are already
                        // sent while the popup closes.
                        loadData();
                        passSuccess.dismiss();
                        passSuccess=null;
                    }
                });
                view.findViewById(R.id.next2).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                        passSuccess.dismiss();
                        passSuccess=null;
                    }
                });
                // The ad-on layout is always hidden and the ad-off layout always shown here;
                // get_award has an empty listener.
                view.findViewById(R.id.layout_ad_on).setVisibility(View.GONE);
                view.findViewById(R.id.layout_ad_off).setVisibility(View.VISIBLE);
                view.findViewById(R.id.get_award).setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    }
                });
                
                try {
                    // Song details come from the last section response; if songData is missing,
                    // the JSONException is caught and the song, singer and collect setup are all
                    // skipped, but the cost time below is still shown.
                    JSONObject songData=sectionData.getJSONObject("songData");
                    TextView songName=view.findViewById(R.id.song_name);
                    TextView singer=view.findViewById(R.id.singer);
                    if(songData.has("name")){
                        songName.setText("《"+songData.getString("name")+"》");
                    }
                    if(songData.has("singer")){
                        // An empty singer string is shown as "未知" instead of a blank after the
                        // label.
                        singer.setText("歌手："+(StringUtil.isEmptyString(songData.getString("singer"))?"未知":songData.getString("singer")));
                    }
                    // The collect icon's tag is set to Integer 1 or 0 to match the server's
                    // collected flag; the click handler casts the tag to Integer, so it must be
                    // set here first.
                    if(songData.has("collected")&&songData.getInt("collected")==1){//已收藏过
                        ((ImageView)view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_collected);
                        view.findViewById(R.id.collect).setTag(1);
                    }else{
                        ((ImageView)view.findViewById(R.id.collect)).setImageResource(R.drawable.main_icon_uncollected);
                        view.findViewById(R.id.collect).setTag(0);
                    }
                    
                    view.findViewById(R.id.collect).setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // The collect request is sent first, and the icon and tag then flip
                            // without waiting for the reply. Example: tag 0 shows uncollected; one
                            // tap sends the request, shows collected and sets tag 1.
                            try {
                                JSONObject songData=sectionData.getJSONObject("songData");
                                String songID=songData.getString("id");
                                loadCollectSongData(songID);
                                
                                if(((Integer)v.getTag())==1){
                                    ((ImageView)v).setImageResource(R.drawable.main_icon_uncollected);
                                    v.setTag(0);
                                }else {
                                    ((ImageView)v).setImageResource(R.drawable.main_icon_collected);
                                    v.setTag(1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                ((TextView)view.findViewById(R.id.user_cost_time)).setText("用时："+DateUtil.millToTime(time));
            }
        })
        .setOutsideTouchable(false)
        .create();
        // The popup is shown centred over the activity's decor view, so it covers the whole
        // window, not just this fragment.
        passSuccess.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * 显示领取奖励界面
     */
    private void showGetAwardSuccess(final int awardQuantity) {
        getAwardSuccess=null;
        getAwardSuccess=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.game_popup_get_pass_section_award_success)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {
                
                // Building the award popup closes any pass-success popup still open, so the two
                // are never left stacked.
                if(passSuccess!=null&&passSuccess.isShowing()){
                    passSuccess.dismiss();
                    passSuccess=null;
                }
                view.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The next section is requested before the popup closes, and the login
                        // prompt is queued through the handler afterwards.
                        loadNextSectionData();
                        getAwardSuccess.dismiss();
                        getAwardSuccess=null;
                        String hasBindWX=MyUtils.getLocalParam("hasBindWX");
                        String showLoginPop=MyUtils.getLocalParam("showLoginPop");
                        // The login popup is requested only when neither local flag is exactly
                        // "true"; a missing value counts as not true. The user-info handler sets
                        // hasBindWX when the server reports a binding.
                        if(!"true".equals(hasBindWX)&&!"true".equals(showLoginPop)){// 看是否已经绑定了微信，要告诉用户绑定微信账号
                            msgHandler.sendEmptyMessage(SHOW_LOGIN);
                        }
                    }
                });
                


                // A banner appears only when not ad-limited; it uses a fresh delegate with no
                // listener, separate from the two video delegates.
                if(MyUtils.isAdLimit(getActivity())){
                    //屏蔽广告
                }else {
                    //显示广告
                    AdDelegater adDelegater=new AdDelegater(getActivity(), null);
                    adDelegater.showBanner(view.findViewById(R.id.ad_container));
                }
                
                
                ((TextView)view.findViewById(R.id.coin_quantity)).setText("+  "+awardQuantity);
                // Reloads the account so the main-screen balance reflects the award just shown.
                loadAccountData();
            }
        })
        .setOutsideTouchable(false)
        .create();
        getAwardSuccess.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * 显示微信登录界面
     */
    private void showLogin() {
        loginPopup=null;
        loginPopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.main_popup_login)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {
                
                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginPopup.dismiss();
                        loginPopup=null;
                    }
                });
                
                
            }
        })
        .setOutsideTouchable(false)
        .create();
        loginPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    
    /**
     * 显示我的成绩
     */
    private void showMyPerformance(View anchor) {
        // Unlike the full-screen popups, this one is wrap-content, built with outside touch
        // enabled, and shown as a drop-down under the tapped view.
        myPerformancePopup=null;
        myPerformancePopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.game_popup_performance)
        .setWidthAndHeight(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @SuppressLint("SetTextI18n")
            @Override
            public void getChildView(View view, int layoutResId) {
                // Each count line is filled only if its key exists in sectionData, so missing keys
                // leave the layout's default text.
                try {
                    if(sectionData.has("totalPassCount")){
                        ((TextView)view.findViewById(R.id.total_pass_count)).setText("通关总数："+sectionData.getInt("totalPassCount"));
                    }
                    if(sectionData.has("todayPassCount")){
                        ((TextView)view.findViewById(R.id.today_pass_count)).setText("今日通关："+sectionData.getInt("todayPassCount"));
                    }
                    if(sectionData.has("nowSeriesPassCount")){
                        ((TextView)view.findViewById(R.id.now_series_pass_count)).setText("当前连续通关："+sectionData.getInt("nowSeriesPassCount"));
                    }
                    if(sectionData.has("topSeriesPassCount")){
                        ((TextView)view.findViewById(R.id.top_series_pass_count)).setText("最高连续通关："+sectionData.getInt("topSeriesPassCount"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        })
        .setOutsideTouchable(true)
        .create();
        myPerformancePopup.showAsDropDown(anchor);
    }
    

    /**
     * 显示提现界面
     */
    private void showWithdrawal() {
        withdrawalPopup=null;
        withdrawalPopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.main_popup_withdrawal)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(final View view, int layoutResId) {
                // Starts with 3000 selected: the submit button's tag is preset to Integer 3000 and
                // its box highlighted, so a submit without choosing an amount sends 3000.
                view.findViewById(R.id.withdrawal_to_wx).setTag(3000);//默认为3000
                view.findViewById(R.id.withdrawal_3000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_selected);//固定选中3000

                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        withdrawalPopup.dismiss();
                        withdrawalPopup=null;
                        
                    }
                });
                ((TextView)view.findViewById(R.id.balance)).setText("金币余额："+coinBalance);
                view.findViewById(R.id.withdrawal_to_wx).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        withdrawalPopup.dismiss();
                        withdrawalPopup=null;

                    }
                });
                view.findViewById(R.id.withdrawal_record).setOnClickListener(new OnClickListener() {//显示提现记录
                    @Override
                    public void onClick(View v) {
                        loadWithdrawalRecordData();
                    }
                });
                
                // One shared listener for the three amount boxes: it highlights the tapped box
                // through showPrice and copies its tag, parsed as an integer, onto the submit
                // button. Example: a box tagged "10000" makes the next submit send "10000".
                OnClickListener priceClickListener=new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showPrice(v.getId());
                        // The amount boxes' tags are expected to be numeric strings from the
                        // layout; the parsed int is stored boxed, which is what the submit
                        // handler's Integer cast reads.
                        int tag=Integer.parseInt((String) v.getTag());
                        view.findViewById(R.id.withdrawal_to_wx).setTag(tag);
                    }
                };
                view.findViewById(R.id.withdrawal_3000).setOnClickListener(priceClickListener);
                view.findViewById(R.id.withdrawal_10000).setOnClickListener(priceClickListener);
                view.findViewById(R.id.withdrawal_50000).setOnClickListener(priceClickListener);
                
                view.findViewById(R.id.withdrawal_to_wx).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null tag shows the "请选择提现金额" toast; otherwise the boxed amount is sent
                        // as a decimal string, and the reply is handled under
                        // LOAD_WITHDRAWAL_TO_WX_DATA.
                        if(v.getTag()!=null){
                            final Integer quantity=(Integer)v.getTag();
                            TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
                                
                                @Override
                                public void processTask() {                                
                                    DataLoaderCoreAccount dl=new DataLoaderCoreAccount();
                                    JSONObject dataContainer=dl.withdrawalToWX((BaseActivity) getActivity(),String.valueOf(quantity));
                                    
                                    if(dataContainer!=null){
                                        Message m=msgHandler.obtainMessage();
                                        m.what=LOAD_WITHDRAWAL_TO_WX_DATA;
                                        m.obj=dataContainer;
                                        msgHandler.sendMessage(m);
                                    }
                                }
                            });
                        }else{
                            ToastUtil.show("请选择提现金额");
                        }
                    }
                });
            }
        })
        .setOutsideTouchable(false)
        .create();
        withdrawalPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * 显示奖励引导
     */
    private void showAwardGuide() {
        // An open guide popup is dismissed before a new one is built, because guide data reloads
        // after each video or claim and would otherwise stack copies.
        if(awardPopup!=null&&awardPopup.isShowing()){
            awardPopup.dismiss();
        }
        awardPopup=null;
        awardPopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.main_popup_award)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {

                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        awardPopup.dismiss();
                        awardPopup=null;
                        
                    }
                });
                try {
                    // The comment row is updated only when the key stautsName, spelled this way,
                    // is present; status 3 hides the row.
                    if(commentStatusData!=null&&commentStatusData.has("stautsName")){
                        ((TextView)view.findViewById(R.id.comment_status)).setText("状态："+commentStatusData.getString("stautsName"));
                        if(commentStatusData.getInt("status")==3){//已经获得红包了。不显示
                            view.findViewById(R.id.comment_layout).setVisibility(View.GONE);
                        }else{
                            view.findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
                        }
                    }
                    // The daily row is updated only when videoCount exists: status 2 hides it,
                    // status 1 changes the button to "领取奖励", and the progress text shows
                    // videoCount over requireVideoCount, e.g. "(2/5)".
                    if(dailyRedpackData!=null&&dailyRedpackData.has("videoCount")){
                        if(dailyRedpackData.getInt("status")==2){//已经获得红包了。不显示
                            view.findViewById(R.id.daily_redpack_layout).setVisibility(View.GONE);
                        }else{
                            view.findViewById(R.id.daily_redpack_layout).setVisibility(View.VISIBLE);
                            if(dailyRedpackData.getInt("status")==1){
                                ((Button)view.findViewById(R.id.get_daily_redpack)).setText("领取奖励");
                            }
                        }
                        ((TextView)view.findViewById(R.id.daily_redpack_status)).setText("观看视频领取("+dailyRedpackData.getString("videoCount")+"/"+dailyRedpackData.getString("requireVideoCount")+")");
                    }
                    view.findViewById(R.id.get_daily_redpack).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Status decides the button action: 1 claims the reward, 0 plays a
                                // reward video, and any other value does nothing. The status is
                                // re-read from the field on each tap, so it follows the latest
                                // guide load.
                                if(dailyRedpackData!=null&&dailyRedpackData.has("status")){
                                    if(dailyRedpackData.getInt("status")==1){//每日红包满足条件，可以领取
                                        loadGetDailyAwardData();
                                    }else if(dailyRedpackData.getInt("status")==0){
                                        // Watching through to the reward triggers onAdReward,
                                        // whose report reply reloads the guide and reopens this
                                        // popup with the new count.
                                        adDelegaterDailyRedpack.showVideoAd();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    view.findViewById(R.id.go_to_comment).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens LikeActivity for the comment task; the popup stays open behind
                            // it.
                            Intent intent = new Intent(getActivity(),
                                    LikeActivity.class);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        })
        .setOutsideTouchable(false)
        .create();
        awardPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * 提现记录
     */
    private void showWithdrawalRecord() {
        withdrawalRecordPopup=null;
        withdrawalRecordPopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.main_popup_withdrawal_record)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {
                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        withdrawalRecordPopup.dismiss();
                        withdrawalRecordPopup=null;
                    }
                });
                ((ListView)view.findViewById(R.id.list)).setAdapter(new MyAdapter(getActivity()));
            }
            
            
            
            // Reads withdrawalRecordData directly; getItem and getItemId return placeholders, so
            // rows depend only on position.
            class MyAdapter extends BaseAdapter {    
                private LayoutInflater mInflater;    
           
                public MyAdapter(Context context){    
                    this.mInflater = LayoutInflater.from(context);    
                }    
                
                @Override    
                public int getCount() {    
                    // The number of rows equals the record array's length, so the array must be
                    // non-null before this adapter is attached.
                    return withdrawalRecordData.length();    
                }    
                    
                @Override    
                public Object getItem(int position) {    
                    return null;    
                }    
                    
                @Override    
                public long getItemId(int position) {    
                    return 0;    
                }    
                    
                @Override    
                public View getView(int position, View convertView, ViewGroup parent) {    
                    ViewHolder holder= null;    
                    // Standard view-holder reuse: a new row is inflated and its three text views
                    // cached in the tag, and recycled rows get the holder back from the tag.
                    if (convertView == null) {    
                         holder=new ViewHolder();      
                         convertView = mInflater.inflate(R.layout.main_cell_withdrawal_record, null);    
                         holder.status = convertView.findViewById(R.id.status);
                         holder.message = convertView.findViewById(R.id.message);
                         holder.time = convertView.findViewById(R.id.time);
                         convertView.setTag(holder);    
                        }else {     
                            holder = (ViewHolder)convertView.getTag();    
                     }     
                    try {
                        // Each field is set only when its key exists, so on a recycled row a
                        // missing key keeps the text from whichever record used that view before.
                        if(withdrawalRecordData.getJSONObject(position).has("status")){
                            holder.status.setText(withdrawalRecordData.getJSONObject(position).getString("status"));
                        }
                        if(withdrawalRecordData.getJSONObject(position).has("message")){
                            holder.message.setText(withdrawalRecordData.getJSONObject(position).getString("message"));
                        }
                        if(withdrawalRecordData.getJSONObject(position).has("time")){
                            holder.time.setText(withdrawalRecordData.getJSONObject(position).getString("time"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return convertView;    
                }
            }
            
            // Holds one record row's three text views so getView can skip repeated findViewById
            // calls on recycled rows.
            class ViewHolder {    
                public TextView status;
                public TextView message;
                public TextView time;
            }  



        })
        .setOutsideTouchable(false)
        .create();
        withdrawalRecordPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    
    /**
     * 提现说明
     */
    private void showWithdrawalDesc() {
        withdrawalDescPopup=null;
        withdrawalDescPopup=new CommonPopupWindow.Builder(getActivity())
        .setView(R.layout.main_popup_withdrawal_desc)
        .setWidthAndHeight(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        .setAnimationStyle(R.style.popup_window_anim)
        .setViewOnclickListener(new CommonPopupWindow.ViewInterface() {

            @Override
            public void getChildView(View view, int layoutResId) {
                view.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        withdrawalDescPopup.dismiss();
                        withdrawalDescPopup=null;
                    }
                });
                view.findViewById(R.id.save_qr).setOnClickListener(new OnClickListener() {//保存到本地
                    @Override
                    public void onClick(View v) {
                        // Saves the bundled QR drawable as a bitmap file through FileUtil, then
                        // shows a toast telling the user to scan it in WeChat.
                        FileUtil.savePic(((BitmapDrawable)getResources().getDrawable(R.drawable.wx_pub_qrcode)).getBitmap(), "wx_pub_qr.jpg");
                        makeToast("二维码已保存，请去微信扫码关注");
                    }
                });
                view.findViewById(R.id.go_to_wx).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WXTool.goToWxScan(getActivity());
                    }
                });
                view.findViewById(R.id.refresh_status).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadBindWxPubStatusData();
                    }
                });
                view.findViewById(R.id.withdrawal).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        withdrawalDescPopup.dismiss();
                        withdrawalDescPopup=null;
                    }
                });
            }
        })
        .setOutsideTouchable(false)
        .create();
        withdrawalDescPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The status request is sent after the popup is shown on purpose: the handler writes the
        // binding text only when withdrawalDescPopup is non-null and showing.
        loadBindWxPubStatusData();
    }

    /**
     * Highlights one withdrawal amount box. It returns early when the withdrawal popup is not
     * built, and otherwise resets all three boxes before selecting one, so exactly one stays
     * highlighted.
     */
    public void showPrice(int id){
        if(withdrawalPopup==null){
            return;
        }
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_3000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_10000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        withdrawalPopup.getContentView().findViewById(R.id.withdrawal_50000).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_unselected);
        // id must be one of the three amount boxes in the popup's content view. Example:
        // showPrice(R.id.withdrawal_50000) un-highlights 3000 and 10000 and highlights 50000.
        withdrawalPopup.getContentView().findViewById(id).setBackgroundResource(R.drawable.main_bg_withdrawal_quantity_selected);
    } 
    
    //做题
    private void makeAnser(final String answer,final long time){
        // Submits an answer for the current sectionID with the tick count given; the question
        // fragment's callback passes MainFragment.this.time, not its own time argument.
        TaskUtil.loadingTask(getActivity(), new TaskDelegator() {
            
            @Override
            public void processTask() {
                try {
                    DataLoaderGame dl=new DataLoaderGame();
                    // The request body is a JSON string with three fields: sectionID, costTime in
                    // ticks, and the chosen answer.
                    JSONObject obj = new JSONObject();    
                    obj.put("sectionID", sectionID);    
                    obj.put("costTime",time);  
                    obj.put("answer",answer);  
                    
                    JSONObject dataContainer=dl.passSection((BaseActivity) getActivity(),obj.toString());
                    
                    if(dataContainer!=null){
                        // Only status 1 posts SHOW_PASS_SUCCESS and plays the pass sound. The
                        // server's message is shown in every case, so a missing status or message
                        // key raises JSONException, which is caught below.
                        if(dataContainer.getInt("status")==1){//如果正确
                            msgHandler.sendEmptyMessage(SHOW_PASS_SUCCESS);
                            SoundManager.play(SoundManager.SOUND_PASS);
                        }
                        // A null reply shows a two-button alert whose buttons both do nothing; no
                        // retry is made automatically.
                        ToastUtil.show(dataContainer.getString("message"));
                    }else {
                        ((BaseActivity)getActivity()).makeAlert("提示", "网络异常，获取数据失败，请重试", new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        }, new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // needReload is consumed here: one full reload, then the flag is cleared so later resumes
        // skip it.
        if(needReload){
            loadData();
            needReload=false;
        }
        MyUtils.isAdLimit(getActivity());//获取最新状态
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // The cast assumes currentFragment came from the music single-choice factory type, which
        // is the only type the section handler creates.
        if(currentFragment!=null){            
            ((QuestionSingleChoiceMusicFragment)currentFragment).musicPause();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the timer on destroy clears isTimeRun and removes the pending tick, so
        // timeControl stops reposting once the fragment is gone.
        stopTimer();
    }
    //消息接收
    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    private final Handler msgHandler=new Handler(){
        
        // Runs on the looper this handler was created on. msg.obj is null for messages sent empty,
        // so dataContainer is null in those cases, and the single catch also covers bad casts and
        // missing JSON keys.
        public void handleMessage(android.os.Message msg) {
            JSONObject dataContainer=(JSONObject)msg.obj;
            
            try {
                switch (msg.what){
                case LOAD_NEXT_SECTION_DATA_OK:
                    // Stored before the null check, so a null container also clears sectionData
                    // for the popups that read it.
                    sectionData=dataContainer;
                    if(dataContainer!=null){
                       // The performance popup is enabled only after a section has loaded, because
                       // it reads counts from sectionData.
                       mainView.findViewById(R.id.my_performance).setOnClickListener(new OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               showMyPerformance(v);
                           }
                       });
                       //加载重要的数据
                       if(dataContainer.has("totalPassCount")){
                           ((TextView)mainView.findViewById(R.id.total_pass_count)).setText("累计通关："+dataContainer.getInt("totalPassCount")+"关");
                       }else{
                           ((TextView)mainView.findViewById(R.id.total_pass_count)).setText("无通关数据");
                       }
                       if(dataContainer.has("topUserNickname")){
                           ((TextView)mainView.findViewById(R.id.top_user_title)).setText(dataContainer.getString("topUserNickname"));
                       }
                       if(dataContainer.has("topUserHeadimg")){
                           DisplayTool.loadRoundImage(getActivity(), dataContainer.getString("topUserHeadimg"), mainView.findViewById(R.id.top_user_icon));
                       }
                       if(dataContainer.has("topUserCostTime")){
                           ((TextView)mainView.findViewById(R.id.top_cost_time)).setText("用时："+(DateUtil.millToTime(dataContainer.getInt("topUserCostTime"))));
                       }
                       if(dataContainer.has("todayTopUser")){
                           JSONObject lastTopUser=dataContainer.getJSONObject("todayTopUser");
                           if(lastTopUser.has("nickname")){
                               ((TextView)mainView.findViewById(R.id.last_top_user_title)).setText(lastTopUser.getString("nickname"));
                           }
                           if(lastTopUser.has("headimgurl")){
                               DisplayTool.loadRoundImage(getActivity(), lastTopUser.getString("headimgurl"), mainView.findViewById(R.id.last_top_user_icon));
                           }
                           if(lastTopUser.has("topSeriesPassCount")){
                               ((TextView)mainView.findViewById(R.id.last_top_hit_count)).setText("连击 x"+lastTopUser.getString("topSeriesPassCount"));
                           }
                           if(lastTopUser.has("todayPassCount")){
                               ((TextView)mainView.findViewById(R.id.last_top_pass_count)).setText("今日通关 x"+lastTopUser.getString("todayPassCount"));
                           }
                       }
                       // Resets the visible timer to 0 before starting the new question, so a
                       // running count does not carry over between sections.
                       time=0;
                       ((TextView)mainView.findViewById(R.id.user_cost_time)).setText("用时："+time);
                       // The question object is required: a missing "question" or "id" key throws
                       // and is caught by the outer handler, leaving the old fragment in place.
                       JSONObject jsonQ= dataContainer.getJSONObject("question");
                       // Converts the numeric question id to a string, since makeAnser sends
                       // sectionID as a string.
                       sectionID=jsonQ.getInt("id")+"";//设置关卡编号
                       Bundle bundle=new Bundle();
                       bundle.putString("question", jsonQ.getString("questionTitle"));
                       // Choices are collected from choice_1 through choice_10 in order, skipping
                       // absent keys. Example: keys choice_1, choice_2 and choice_4 give a
                       // three-item list with choice_4 at index 2.
                       ArrayList<String> choices = new ArrayList<String>();
                       if(jsonQ.has("choice_1"))choices.add(jsonQ.getString("choice_1"));
                       if(jsonQ.has("choice_2"))choices.add(jsonQ.getString("choice_2"));
                       if(jsonQ.has("choice_3"))choices.add(jsonQ.getString("choice_3"));
                       if(jsonQ.has("choice_4"))choices.add(jsonQ.getString("choice_4"));
                       if(jsonQ.has("choice_5"))choices.add(jsonQ.getString("choice_5"));
                       if(jsonQ.has("choice_6"))choices.add(jsonQ.getString("choice_6"));
                       if(jsonQ.has("choice_7"))choices.add(jsonQ.getString("choice_7"));
                       if(jsonQ.has("choice_8"))choices.add(jsonQ.getString("choice_8"));
                       if(jsonQ.has("choice_9"))choices.add(jsonQ.getString("choice_9"));
                       if(jsonQ.has("choice_10"))choices.add(jsonQ.getString("choice_10"));
                       // resource is set only when resourceURL is present, so the fragment must
                       // handle a Bundle without it.
                       if(jsonQ.has("resourceURL")){
                           bundle.putString("resource", jsonQ.getString("resourceURL"));
                       }
                       bundle.putStringArrayList("choices", choices);
                       bundle.putString("questionID", jsonQ.getString("id"));
                       // The transaction is built from the fragment manager captured in
                       // onCreateView.
                       FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                       //Fragment传递数据
                       currentFragment=FragmentFactory.getQuestionFragmentByType(QuestionFragment.QUESTION_TYPE_SINGLE_CHOICE_MUSIC);
                       currentFragment.setArguments(bundle);
                       // The answer callback stops the timer before submitting, so the cost time
                       // sent is frozen at the moment the answer was made.
                       currentFragment.setAnswerResponse(new Answer() {
                           
                           @Override
                           public void onShow() {
                               // 此时UI显示完毕
                               currentFragment.answerStart();
                           }
                           
                           @Override
                           public void makeAnswer(String answer, long time) {
                               isTimeRun=false;
                               stopTimer();
                               // Sends the fragment's tick count from this class rather than the
                               // time the question fragment passed in.
                               makeAnser(answer, MainFragment.this.time);
                           }
                       });
                       // Replacing the container discards the previous question fragment, and
                       // currentFragment then points to the new one.
                       fragmentTransaction.replace(R.id.question_layout, currentFragment);
                       fragmentTransaction.commit();
                       // The timer starts once the transaction is committed. startTimer does
                       // nothing if already running, but time was reset to 0 above either way.
                       startTimer();
                    }else {
                        makeToast("获取关卡数据异常");
                    }
                    break;
                    
                case SHOW_PASS_SUCCESS:
                    MobclickAgent.onEvent(getActivity(), "sectionPass");
                    showPassSuccess();
                    break;
                    
                case LOAD_WITHDRAWAL_TO_WX_DATA:
                    // Withdrawal reply: status 1 shows success, -1 opens the WeChat binding guide,
                    // and anything else shows the server message or a generic failure. A container
                    // with no status is ignored.
                    if(dataContainer!=null&&dataContainer.has("status")){
                        int status=dataContainer.getInt("status");
                        if(status==1){//提现成功
                            makeToast("提现成功");
                        }else if(status==-1){//提现状态异常，提示绑定微信
                            // Status -1 leads to the binding guide, which checks the binding
                            // status again once it is visible.
                            showWithdrawalDesc();
                        }else{
                            if(dataContainer.has("message")){
                                makeToast(dataContainer.getString("message"));
                            }else{                                
                                makeToast("提现失败");
                            }
                        }
                    }
                    break;

                case LOAD_WITHDRAWAL_RECORD_DATA:
                    // A list key replaces the record data and opens the record popup; without it,
                    // the server message or a parse-error toast is shown.
                    if(dataContainer!=null&&dataContainer.has("list")){
                        withdrawalRecordData=dataContainer.getJSONArray("list");
                        showWithdrawalRecord();
                    }else if(dataContainer!=null){
                        if(dataContainer.has("message")){
                            makeToast(dataContainer.getString("message"));
                        }else{                                
                            makeToast("解析异常");
                        }
                    }
                    break;
                    
                case LOAD_BIND_WX_PUB_STATUS_DATA:
                    if(dataContainer!=null&&dataContainer.has("status")){
                        int status=dataContainer.getInt("status");
                        // Binding text is updated only while the guide popup is open; a reply
                        // after it closes is dropped.
                        if(withdrawalDescPopup!=null&&withdrawalDescPopup.isShowing()){//如果已经显示了
                            if(status==1){//如果已经绑定了
                                ((TextView)withdrawalDescPopup.getContentView().findViewById(R.id.status)).setText("绑定状态：已绑定");
                            }else{
                                ((TextView)withdrawalDescPopup.getContentView().findViewById(R.id.status)).setText("绑定状态：未绑定");
                            }
                        }
                    }else if(dataContainer!=null){
                        if(dataContainer.has("message")){
                            makeToast(dataContainer.getString("message"));
                        }else{                                
                            makeToast("解析异常");
                        }
                    }
                    break;
                    
                case LOAD_ACCOUNT_DATA:
                    // A coin key updates both the field and the main-screen balance; the
                    // withdrawal popup reads the field only when built, so an open popup keeps its
                    // old figure.
                    if(dataContainer!=null&&dataContainer.has("coin")){
                        coinBalance=dataContainer.getInt("coin");
                        ((TextView)mainView.findViewById(R.id.balance)).setText(coinBalance+"");
                    }else if(dataContainer!=null){
                        if(dataContainer.has("message")){
                            makeToast(dataContainer.getString("message"));
                        }else{                                
                            makeToast("解析异常");
                        }
                    }
                    break;

                // Each timer tick redraws the elapsed time from the shared counter.
                case TIMER_RUN:// 定时器更新
                    ((TextView)mainView.findViewById(R.id.user_cost_time)).setText("用时："+DateUtil.millToTime(time));
                    break;
                    
                case SHOW_GET_AWARD_SUCCESS:
                    // Without awardQuantity the award is skipped and the next section is loaded
                    // directly, so the game continues either way.
                    if(dataContainer!=null&&dataContainer.has("awardQuantity")){
                        showGetAwardSuccess(dataContainer.getInt("awardQuantity"));
                    }else{                             
                        makeToast("获取奖励失败，进入下一关");
                        loadNextSectionData();
                    }
                    break;
                case SHOW_LOGIN:
                    showLogin();
                    break;
                case LOAD_USER_INFO_DATA:
                    if(dataContainer!=null){
                        // Only a true hasBindWX is stored locally. A false value leaves any
                        // earlier "true" in place, and the award popup's login prompt checks that
                        // stored value.
                        if(dataContainer.has("hasBindWX")&&dataContainer.getBoolean("hasBindWX")){
                            MyUtils.setLocalParam("hasBindWX", "true");
                        }
                    }
                    break;
                // After the video report, the guide data is reloaded whatever the message, so the
                // guide popup reopens with the new video count.
                case LOAD_DAILY_AWARD_VIDEO_DONE_DATA:
                    if(dataContainer!=null){
                        if(dataContainer.has("message")){
                            makeToast(dataContainer.getString("message"));
                        }else{                                
                            makeToast("解析异常");
                        }
                        loadGuideAwardData();
                    }
                    break;
                case LOAD_GET_DAILY_AWARD_DATA:
                    // Daily claim reply mirrors the withdrawal reply: 1 shows success and
                    // refreshes the guide, and -1 opens the binding guide.
                    if(dataContainer!=null&&dataContainer.has("status")){
                        int s=dataContainer.getInt("status");
                        if(s==1){//提现成功
                            makeToast("提现成功");
                            loadGuideAwardData();
                        }else if(s==-1){//提现状态异常，提示绑定微信
                            showWithdrawalDesc();
                        }else{
                            if(dataContainer.has("message")){
                                makeToast(dataContainer.getString("message"));
                            }else{                                
                                makeToast("提现失败");
                            }
                        }
                    }
                    break;
                    
                case LOAD_GET_GUIDE_AWARD_DATA:
                    // showAwardGuide is posted to mainView's queue, so it runs after the current
                    // handling finishes.
                    mainView.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            showAwardGuide();
                        }
                    });
                    break;
                    
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    };
    
    //定时器
    Runnable timeControl=new Runnable() {

        // Each run, while isTimeRun holds, adds one tick, posts TIMER_RUN to redraw, and reposts
        // itself 10 ms later. Example: about 100 runs give time=100.
        @Override
        public void run() {
            if(isTimeRun){
                time++;
                Message msg=msgHandler.obtainMessage();
                msg.what=TIMER_RUN;
                msgHandler.sendMessage(msg);
                // Reposting only inside the isTimeRun check means clearing the flag ends the loop
                // after at most one more run, even if removeCallbacks misses a run already
                // underway.
                msgHandler.postDelayed(this, 10);
            }
        }
    };
    
    /**
     * Starting is idempotent: while running, this does nothing and does not reset time, so a
     * second call cannot stack two repost loops.
     */
    public void startTimer() {
        if (!isTimeRun) {
            time = 0;
            isTimeRun = true;
            msgHandler.postDelayed(timeControl, 10);
        }
    }

    /**
     * Clearing the flag and removing the queued run together stop the loop at once; the final time
     * value stays for submission.
     */
    public void stopTimer() {
        isTimeRun = false;
        msgHandler.removeCallbacks(timeControl);
    }
}
