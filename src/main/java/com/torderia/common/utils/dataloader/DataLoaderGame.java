/*
 * Game endpoints: fetching the next section, submitting answers, getting a section award, the
 * pass-count ranking, and browsing or collecting songs. Each method builds its map and posts
 * through loadBase. The URLs sit on GAME_HOST_NAME under PROJECT_NAME rather than under the Core
 * path. Replies come back as parsed JSON, or as null after a toast when nothing arrives.
 */
package com.torderia.common.utils.dataloader;

import cn.aldelio.caige.activity.BaseActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class DataLoaderGame extends DataLoader {

    public static final String GET_NEXT_SECTION = GAME_HOST_NAME + PROJECT_NAME + "/client/game/getNextSection";
    public static final String GET_PASS_SECTION_AWARD = GAME_HOST_NAME + PROJECT_NAME + "/client/game/getPassSectionAward";
    public static final String PASS_SECTION = GAME_HOST_NAME + PROJECT_NAME + "/client/game/passSection";
    public static final String GET_PASS_COUNT_RANK_LIST = GAME_HOST_NAME + PROJECT_NAME + "/client/game/getPassCountRankList";
    public static final String GET_SONG_COLLECTION = GAME_HOST_NAME + PROJECT_NAME + "/client/game/getSongCollection";
    public static final String GET_SONG_COLLECTION_LIST = GAME_HOST_NAME + PROJECT_NAME + "/client/game/getSongCollectionList";
    public static final String COLLECT_SONG = GAME_HOST_NAME + PROJECT_NAME + "/client/game/collectSong";

    /**
     * Sends an empty map; the reply alone determines which section comes next.
     */
    public JSONObject getNextSection(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, DataLoaderGame.GET_NEXT_SECTION);
    }

    /**
     * answerData is a single string sent unchanged, so any structured answers must already be
     * serialized by the caller.
     */
    public JSONObject passSection(BaseActivity activity, String answerData) {
        HashMap<String, String> map = new HashMap<>();
        map.put("answerData", answerData);
        return super.loadBase(activity, map, DataLoaderGame.PASS_SECTION);
    }

    /**
     * Sends only sectionID. The order relative to passSection is left to the caller.
     */
    public JSONObject getPassSectionAward(BaseActivity activity, String sectionID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("sectionID", sectionID);
        return super.loadBase(activity, map, DataLoaderGame.GET_PASS_SECTION_AWARD);
    }

    public JSONObject getPassCountRankList(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, DataLoaderGame.GET_PASS_COUNT_RANK_LIST);
    }

    public JSONObject getSongCollection(BaseActivity activity) {
        HashMap<String, String> map = new HashMap<>();
        return super.loadBase(activity, map, DataLoaderGame.GET_SONG_COLLECTION);
    }

    /**
     * collected, pageNow and pageSize are sent verbatim as strings. The filter and the page are
     * therefore chosen entirely by the caller's values. For example, passing "1", "1" and "10"
     * sends exactly those three strings.
     */
    public JSONObject getSongCollectionList(BaseActivity activity, String collected, String pageNow, String pageSize) {
        HashMap<String, String> map = new HashMap<>();
        map.put("collected", collected);
        map.put("pageNow", pageNow);
        map.put("pageSize", pageSize);
        return super.loadBase(activity, map, DataLoaderGame.GET_SONG_COLLECTION_LIST);
    }

    /**
     * Only songID is sent, so the reply is the only sign of whether the song ended up collected.
     */
    public JSONObject collectSong(BaseActivity activity, String songID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("songID", songID);
        return super.loadBase(activity, map, DataLoaderGame.COLLECT_SONG);
    }
}
