/*
 * Client calls for CPA tasks: listing, detail, reporting each step, and fetching a sub-task award.
 * A task is addressed by parentID, then subID and stepID. The step calls differ only in their
 * extra field: none for setup, a usage time for the trial step, free text for input, and an image
 * for upload. All calls go through loadBase except the upload, which goes through loadBaseImage,
 * so its IDs also travel in the query string.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderCoreAd extends DataLoader {

    public static final String GET_CPA_LIST = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaList";
    public static final String GET_CPA_DETAIL = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaDetail";
    public static final String CPA_STEP_SETUP_DONE = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepSetupDone";
    public static final String CPA_STEP_TRY_DONE = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepTryDone";
    public static final String CPA_STEP_INPUT = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepInput";
    public static final String CPA_STEP_UPLOAD = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/cpaStepUpload";
    public static final String GET_CPA_SUB_AWARD = HOST_NAME + PROJECT_NAME_CORE + "/client/ad/getCpaSubAward";


    public JSONObject getCpaList(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, GET_CPA_LIST);
    }

    public JSONObject getCpaDetail(BaseActivity activity, String parentID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        return super.loadBase(activity, map, GET_CPA_DETAIL);
    }

    /**
     * The three IDs are sent exactly as given. The same set of parameter names is reused by the
     * other step methods.
     */
    public JSONObject cpaStepSetupDone(BaseActivity activity, String parentID, String subID, String stepID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        map.put("subID", subID);
        map.put("stepID", stepID);
        return super.loadBase(activity, map, CPA_STEP_SETUP_DONE);
    }

    public JSONObject cpaStepTryDone(BaseActivity activity, String parentID, String subID, String stepID, String usageTime) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        map.put("subID", subID);
        map.put("stepID", stepID);
        // The value travels under the key useageTime, which is spelled differently from the
        // parameter name.
        map.put("useageTime", usageTime);
        return super.loadBase(activity, map, CPA_STEP_TRY_DONE);
    }

    public JSONObject cpaStepInput(BaseActivity activity, String parentID, String subID, String stepID, String input) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        map.put("subID", subID);
        map.put("stepID", stepID);
        map.put("input", input);
        return super.loadBase(activity, map, CPA_STEP_INPUT);
    }

    /**
     * imageType must be "png" or "jpg". Anything else returns a message object with no upload.
     * With a valid type, the three IDs are sent both as query parameters and in the body.
     */
    public JSONObject cpaStepUpload(BaseActivity activity, String parentID, String subID, String stepID, String imageType, File file) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        map.put("subID", subID);
        map.put("stepID", stepID);
        return super.loadBaseImage(activity, map, CPA_STEP_UPLOAD, imageType, file);
    }

    /**
     * Needs only parentID and subID; no step is named.
     */
    public JSONObject getCpaSubAward(BaseActivity activity, String parentID, String subID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", parentID);
        map.put("subID", subID);
        return super.loadBase(activity, map, GET_CPA_SUB_AWARD);
    }



}
