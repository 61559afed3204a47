/*
 * User endpoints for profile, automatic registration, feedback and comment evidence. The text and
 * status calls post a small map through loadBase. addCommentEvidence uploads a file through
 * loadBaseImage with the type fixed to jpg. The file is therefore sent as image/jpeg named
 * image.jpg, whatever it contains. getCommentStatus and addCommentEvidence both send the same
 * fixed appID.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreUser extends DataLoader {

    public static final String GET_USER_INFO = HOST_NAME + PROJECT_NAME_CORE + "/client/user/getUserInfo";
    public static final String AUTO_REGIST = HOST_NAME + PROJECT_NAME_CORE + "/client/user/autoRegist";
    public static final String FEEDBACK = HOST_NAME + PROJECT_NAME_CORE + "/client/user/feedback";
    public static final String GET_COMMENT_STATUS = HOST_NAME + PROJECT_NAME_CORE + "/client/user/getCommentStatus";
    public static final String ADD_COMMENT_EVIDENCE = HOST_NAME + PROJECT_NAME_CORE + "/client/user/addCommentEvidence";

    public JSONObject getUserInfo(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, GET_USER_INFO);
    }

    /**
     * Posts an empty parameter map to the registration URL.
     */
    public JSONObject autoRegist(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, AUTO_REGIST);
    }

    /**
     * content is posted as given, with no length or emptiness check.
     */
    public JSONObject feedback(BaseActivity activity, String content) {
        HashMap<String, String> map = new HashMap<>();
        map.put("content", content);
        return super.loadBase(activity, map, FEEDBACK);
    }

    public JSONObject getCommentStatus(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appID", "YOUR_APP_ID");
        return super.loadBase(activity, map, GET_COMMENT_STATUS);
    }

    /**
     * The appID ends up in both the query string and the body, because loadBaseImage copies the
     * map into the URL.
     */
    public JSONObject addCommentEvidence(BaseActivity activity, File file) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appID", "YOUR_APP_ID");
        return super.loadBaseImage(activity, map, ADD_COMMENT_EVIDENCE, "jpg", file);
    }

}
