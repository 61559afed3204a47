/*
 * Holds one shared SoundPool and a map from the app's sound ids to the ids the pool returns on
 * load. play sounds only when the stored "voice_switch" is "on".
 */
package com.torderia.common.utils.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import cn.aldelio.caige.R;

import com.torderia.common.utils.MyUtils;

import java.util.HashMap;

public class SoundManager {

    //通关音效
    public static final int SOUND_PASS = 107;

    private static SoundPool soundPool;
    private static final HashMap<Integer, Integer> soundMap = new HashMap<>();

    //SplashActivity初始化时每次都会调用，音效只加载一次
    public static void init(Context context) {
        if (soundPool != null) {
            return;
        }
        // Up to 4 streams at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // play needs the id the pool returns from load, not SOUND_PASS itself.
        soundMap.put(SOUND_PASS, soundPool.load(context, R.raw.pass, 1));
    }

    //只在声音开关为"on"时播放
    public static void play(int id) {
        // An unknown id or a missing pool is ignored silently.
        if (soundPool != null && soundMap.containsKey(id) && "on".equals(MyUtils.getLocalParam("voice_switch"))) {
            soundPool.play(soundMap.get(id), 1, 1, 0, 0, 1);
        }
    }
}
