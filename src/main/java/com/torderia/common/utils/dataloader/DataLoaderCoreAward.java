/*
 * Daily award endpoints. Each one tags its request with a fixed appID before posting through
 * loadBase.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAward extends DataLoader {

    public static final String GET_DAILY_AWARD_STATUS = HOST_NAME + PROJECT_NAME_CORE + "/client/award/getDailyAwardStatus";
    public static final String GET_DAILY_AWARD = HOST_NAME + PROJECT_NAME_CORE + "/client/award/getDailyAward";
    public static final String DAILY_AWARD_VIDEO_DONE = HOST_NAME + PROJECT_NAME_CORE + "/client/award/dailyAwardVideoDone";

    /**
     * adPlatForm is sent under the key adPlatform without being checked against the AdDelegater
     * platform tags.
     */
    public JSONObject dailyAwardVideoDone(BaseActivity activity, String adPlatForm) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appID", "YOUR_APP_ID");
        map.put("adPlatform", adPlatForm);
        return super.loadBase(activity, map, DAILY_AWARD_VIDEO_DONE);
    }

    /**
     * The appID literal is repeated in all three methods. A change has to be made in each one to
     * keep the requests consistent.
     */
    public JSONObject getDailyAward(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appID", "YOUR_APP_ID");
        return super.loadBase(activity, map, GET_DAILY_AWARD);
    }

    public JSONObject getDailyAwardStatus(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appID", "YOUR_APP_ID");
        return super.loadBase(activity, map, GET_DAILY_AWARD_STATUS);
    }

}
