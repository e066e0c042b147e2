// Stand-in for ExoPlayer 2's SimpleExoPlayer (not served here): plays one media item through the
// platform MediaPlayer and tells its listeners of errors and state changes.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements ExoPlayer {
    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    private SurfaceHolder surfaceHolder;
    private boolean prepared;
    private boolean playWhenPrepared;

    public SimpleExoPlayer(Context context) { this.context = context; }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) { this.context = context; }

        public SimpleExoPlayer build() { return new SimpleExoPlayer(context); }
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void setMediaItem(MediaItem item) {
        release();
        mediaItem = item;
    }

    @Override public MediaItem getCurrentMediaItem() { return mediaItem; }

    /** Called by PlayerView when its surface comes and goes. */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
    }

    @Override public void prepare() {
        if (mediaItem == null || mediaPlayer != null) return;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            state(STATE_READY);
            if (playWhenPrepared) mp.start();
        });
        mediaPlayer.setOnCompletionListener(mp -> state(STATE_ENDED));
        // Errors leave the state unchanged here, where ExoPlayer moves to STATE_IDLE; errorCode is
        // MediaPlayer's what value, not a PlaybackException.ERROR_CODE_* constant.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            PlaybackException error = new PlaybackException("playback failed: " + what, what);
            for (Listener l : new ArrayList<>(listeners)) l.onPlayerError(error);
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, mediaItem.uri);
            if (surfaceHolder != null) mediaPlayer.setDisplay(surfaceHolder);
            state(STATE_BUFFERING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            PlaybackException error = new PlaybackException(String.valueOf(e.getMessage()), 0);
            for (Listener l : new ArrayList<>(listeners)) l.onPlayerError(error);
        }
    }

    @Override public void play() {
        playWhenPrepared = true;
        if (prepared) mediaPlayer.start();
    }

    @Override public void pause() {
        playWhenPrepared = false;
        if (prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override public boolean isPlaying() { return prepared && mediaPlayer.isPlaying(); }

    /**
     * Can be prepared again afterwards; a released ExoPlayer cannot be used.
     */
    @Override public void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        state(STATE_IDLE);
    }

    /**
     * Listeners hear every call, even a repeated state, while ExoPlayer reports only changes.
     */
    private void state(int state) {
        for (Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(state);
    }
}
