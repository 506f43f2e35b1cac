/*
 * Plays a raw sound resource once and releases the player when it completes.
 */
package com.pelromex.startouch.app.h;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer {

    public static void play(Context context, int rawResId) {
        MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawResId);
        // null when the resource cannot be played
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
