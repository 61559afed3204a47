/*
 * Fetches one named configuration entry by posting its configName through loadBase. It returns the
 * parsed reply, or null after a toast.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreConfig extends DataLoader {

    public static final String GET_CONFIG = HOST_NAME + PROJECT_NAME_CORE + "/client/config/getConfigDetail";

    public JSONObject getConfig(BaseActivity activity, String configName) {
        HashMap<String, String> map = new HashMap<>();
        map.put("configName", configName);
        return super.loadBase(activity, map, GET_CONFIG);
    }

}
