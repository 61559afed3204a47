/*
 * Account endpoints. Each method builds a fresh parameter map and posts it through loadBase to a
 * fixed Core URL. It returns the parsed reply, or null after a toast when nothing comes back. The
 * paged lists take pageNow and pageSize as strings and send them unchanged. None of the methods
 * checks its arguments before sending.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAccount extends DataLoader {

    public static final String GET_ACCOUNT_INFO = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getAccountInfo";
    public static final String GET_WX_PUB_BIND_STATUS = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getWxPubBindStatus";
    public static final String WITHDRAWAL_TO_WX = HOST_NAME + PROJECT_NAME_CORE + "/client/account/withdrawalToWX";
    public static final String GET_COIN_LIST = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getCoinList";
    public static final String GET_WITHDRAWAL_RECORD = HOST_NAME + PROJECT_NAME_CORE + "/client/account/getWithdrawalRecord";


    public JSONObject getAccountInfo(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, GET_ACCOUNT_INFO);
    }

    public JSONObject getWxPubBindStatus(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, GET_WX_PUB_BIND_STATUS);
    }

    /**
     * quantity is passed through as a string, with no parsing or range check here.
     */
    public JSONObject withdrawalToWX(BaseActivity activity, String quantity) {
        HashMap<String, String> map = new HashMap<>();
        map.put("quantity", quantity);
        return super.loadBase(activity, map, WITHDRAWAL_TO_WX);
    }

    /**
     * Both paging values go into the map verbatim. For example, asking for page 2 of 20 rows sends
     * pageNow=2 and pageSize=20.
     */
    public JSONObject getCoinList(BaseActivity activity, String pageNow, String pageSize) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pageNow", pageNow);
        map.put("pageSize", pageSize);
        return super.loadBase(activity, map, GET_COIN_LIST);
    }

    public JSONObject getWithdrawalRecord(BaseActivity activity, String pageNow, String pageSize) {
        HashMap<String, String> map = new HashMap<>();
        map.put("pageNow", pageNow);
        map.put("pageSize", pageSize);
        return super.loadBase(activity, map, GET_WITHDRAWAL_RECORD);
    }

}
