package com.ixroria.tpms.component;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw resource at a time, looping, until stopped.
 */
public class MusicUtil {

    private static MediaPlayer player;

    public static synchronized void play(Context ctx, int resId) {
        stop(ctx);
        player = MediaPlayer.create(ctx, resId);
        player.setLooping(true);
        player.start();
    }

    public static synchronized void stop(Context ctx) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public static synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
