/*
 * Completion listener that rewinds a finished MediaPlayer to position 0, so later playback starts
 * from the beginning.
 */
package com.drasavik.flashshare.view;

import android.media.MediaPlayer;

final class PlaybackResetListener implements MediaPlayer.OnCompletionListener {

    final MipcaActivityCapture capture;

    PlaybackResetListener(MipcaActivityCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.seekTo(0);
    }
}
