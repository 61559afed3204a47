/*
 * Base for the endpoint classes in this package. It holds the address parts they concatenate into
 * URLs and three request helpers that return the server's JSON reply. loadBase posts a parameter
 * map through HTTPUtils. The two image helpers first resolve a media type, fetch login headers and
 * let MyUtils.packageURL work on the map, then copy the map into the query string and upload a
 * file or byte array. Network and parse failures show a toast and return null. An unsupported
 * image type instead returns an object holding only a message.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import com.torderia.common.utils.HTTPUtils;
import com.torderia.common.utils.MyUtils;
import com.torderia.common.utils.OkHttpUtil;
import com.torderia.common.utils.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataLoader {

    public static final String HOST_NAME = "http://www.songquiz.example/";
    public static final String PROJECT_NAME = "CaiGe";
    public static final String PROJECT_NAME_CORE = "Core";
    /**
     * Game URLs are built from this alias, which equals HOST_NAME.
     */
    public static final String GAME_HOST_NAME = HOST_NAME;

    public JSONObject loadBase(BaseActivity activity, HashMap<String, String> map, String url){
        JSONObject jsonObject = HTTPUtils.postSimple(activity, url, map);
        // A null reply becomes a toast plus null. A non-null object is returned without
        // inspection, so any error field inside it is left for the caller.
        if(jsonObject!=null){
            return jsonObject;
        }else{
            ToastUtil.show("网络异常，获取数据失败！");
            return null;
        }
    }

    public JSONObject loadBaseImage(BaseActivity activity, HashMap<String, String> map, String url, String imageType, File file){
        try {
            String mediaType = "";
            // Only the exact lowercase strings "png" and "jpg" pass. For example, "jpg" maps to
            // image/jpeg and names the upload part image.jpg. "JPG" or "jpeg" ends here with a
            // message object, no toast and no request.
            if ("png".equals(imageType)) {
                mediaType = "image/png";
            }else if ("jpg".equals(imageType)) {
                mediaType = "image/jpeg";
            }else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "图片类型不支持");
                return jsonObject;
            }
            HashMap<String, String> headerParams = MyUtils.getLoginHeader();
            // packageURL receives the same "time" value that the headers carry. It runs before the
            // loop, so whatever it leaves in the map reaches the query string.
            MyUtils.packageURL(map, activity, headerParams.get("time"));
            Iterator<String> iterator = map.keySet().iterator();
            url = url + "?";
            // Each non-null entry is appended as key=value& in HashMap order. For example,
            // {stepID=3} gives url?stepID=3&, and an empty map leaves a trailing ?.
            while (iterator.hasNext()) {
               String key = iterator.next();
               String value = map.get(key);
               if (value != null) {
                    url = url + key + "=" + value + "&";
               }
            }
            // The same map is passed again here, so its entries go in the request body as well as
            // the query.
            String response = OkHttpUtil.postImage(url, headerParams, map, "image."+imageType, mediaType, file);
            if (response != null) {
                return new JSONObject(response);
            }else {
                ToastUtil.show("网络异常，获取数据失败！");
                return null;
            }

        }catch (JSONException e){
            e.printStackTrace();
            ToastUtil.show("解析异常！");
            return null;
        }
    }

    /**
     * Follows the same steps as loadBaseImage, but hands an in-memory byte array to
     * OkHttpUtil.postBytes instead of a file.
     */
    public JSONObject loadBaseImageBytes(BaseActivity activity, HashMap<String, String> map, String url, String imageType, byte[] imageBytes){
        try {
            String mediaType = "";
            if ("png".equals(imageType)) {
                mediaType = "image/png";
            }else if ("jpg".equals(imageType)) {
                mediaType = "image/jpeg";
            }else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "图片类型不支持");
                return jsonObject;
            }
            HashMap<String, String> headerParams = MyUtils.getLoginHeader();
            MyUtils.packageURL(map, activity, headerParams.get("time"));
            Iterator<String> iterator = map.keySet().iterator();
            url = url + "?";
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = map.get(key);
                if (value != null) {
                    url = url + key + "=" + value + "&";
                }
            }
            String response = OkHttpUtil.postBytes(url, headerParams, map, "image."+imageType, mediaType, imageBytes);
            if (response != null) {
                return new JSONObject(response);
            }else {
                ToastUtil.show("网络异常，获取数据失败！");
                return null;
            }

        }catch (JSONException e){
            e.printStackTrace();
            ToastUtil.show("解析异常！");
            return null;
        }
    }
}
