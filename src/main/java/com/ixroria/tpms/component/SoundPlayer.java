/*
 * Plays and stops the alarm sound by handing each call to MusicUtil with the context saved at
 * construction. The constructor also reads the music stream's maximum volume into max. Play and
 * stop are synchronized on the instance, isPlaying reports MusicUtil's state, and destroy only
 * stops playback.
 */
package com.ixroria.tpms.component;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.ixroria.tpms.R;

public class SoundPlayer {

    private SoundPool sPool;

    private int soundId;
    private int max;
    private int current;
    private int streamId;

    private boolean isPlaying;
    private static MediaPlayer mp = null;
    private Context context;

    public SoundPlayer(Context context) {

        this.context = context;
        AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        max = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public synchronized void play() {
        MusicUtil.play(context, R.raw.alarm);
    }

    public synchronized void stop(){
        MusicUtil.stop(context);
    }

    public boolean isPlaying(){
        return MusicUtil.isPlaying();
    }

    public  void  destroy(){
        stop();
    }
}
