/*
 * Checks the data loader classes against the test server. A call sends its own fields together
 * with versionCode, time and the signed-in userID, and an image upload sends its map fields and
 * file. An unsupported image type is refused before any request, and an unreachable server gives
 * null and a toast.
 */
package com.torderia.common.utils;

import static cn.aldelio.caige.AppTestSupport.*;
import static org.junit.Assert.*;

import cn.aldelio.caige.AppTestSupport;
import cn.aldelio.caige.activity.main.LikeActivity;

import com.torderia.common.utils.dataloader.DataLoaderCoreAccount;
import com.torderia.common.utils.dataloader.DataLoaderCoreAd;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.server.SongQuizServer;

public class DataLoaderTest extends AppTestSupport {

    /**
     * Serves only as the Context the loaders need. JUnit builds a fresh instance, and so a fresh
     * activity, for each test.
     */
    private final LikeActivity activity = Robolectric.buildActivity(LikeActivity.class).setup().get();

    @Test
    public void aCallPostsItsFieldsWithTheLoginHeaderAndTheCommonFields() throws Exception {
        String userID = signIn();
        JSONObject reply = new DataLoaderCoreAccount().getCoinList(activity, "2", "20");
        // The server answers unserved paths with a message naming the path. The request line
        // starts with the path and lists each field as name=value.
        assertEquals("/Core/client/account/getCoinList is not served by the stand-in", reply.getString("message"));
        String request = lastRequest();
        assertTrue(request, request.startsWith("/Core/client/account/getCoinList "));
        for (String field : new String[]{"pageNow=2", "pageSize=20", "versionCode=1", "time=", "userID=" + userID}) {
            assertTrue(request, request.contains(field));
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("parentID", "7");
        reply = new DataLoaderCoreAd().loadBaseImageBytes(activity, map, DataLoaderCoreAd.CPA_STEP_UPLOAD, "png", new byte[]{1, 2, 3});
        assertTrue(reply.has("message"));
        // The server logs a file as its byte count, so the three-byte upload appears as [3 bytes].
        assertTrue(lastRequest(), lastRequest().contains("parentID=7") && lastRequest().contains("file=[3 bytes]"));
    }

    @Test
    public void anImageTypeOtherThanPngOrJpgIsRefusedWithoutARequest() throws Exception {
        // The received count is the same before and after, which proves that no request went out
        // for the gif.
        int requests = SongQuizServer.received.size();
        JSONObject reply = new DataLoaderCoreAd().cpaStepUpload(activity, "1", "2", "3", "gif", new File("shot.gif"));
        assertEquals("图片类型不支持", reply.getString("message"));
        assertEquals(requests, SongQuizServer.received.size());
    }

    @Test
    public void aServerThatCannotBeReachedGivesNullAndAToast() {
        String port = System.getProperty("http.proxyPort");
        // A proxy port of 1 makes the request fail, so the loader returns null. The toast is
        // awaited only after the port has been restored.
        System.setProperty("http.proxyPort", "1");
        try {
            assertNull(new DataLoaderCoreAccount().getAccountInfo(activity));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        waitForToast("网络异常，获取数据失败！");
    }
}
