// Stand-in for ExoPlayer 2's Player (com.google.android.exoplayer2, not served here): the playback
// states and listener the app uses.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlayerError(PlaybackException error) {}

        default void onPlaybackStateChanged(int playbackState) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    MediaItem getCurrentMediaItem();

    void prepare();

    void play();

    void pause();

    boolean isPlaying();

    void release();
}
