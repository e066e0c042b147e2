// Stand-in for ExoPlayer 2's PlayerView (not served here): a video surface under a small controller
// (exo_controller holding exo_play, exo_pause and exo_fullscreen_button), with only the members the
// app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.cylaren.asatrader.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private Player player;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout controller = new LinearLayout(context);
        controller.setId(R.id.exo_controller);
        controller.setGravity(Gravity.CENTER);
        ImageButton play = new ImageButton(context);
        play.setId(R.id.exo_play);
        play.setImageResource(android.R.drawable.ic_media_play);
        play.setOnClickListener(v -> { if (player != null) player.play(); });
        ImageButton pause = new ImageButton(context);
        pause.setId(R.id.exo_pause);
        pause.setImageResource(android.R.drawable.ic_media_pause);
        pause.setOnClickListener(v -> { if (player != null) player.pause(); });
        FrameLayout fullscreen = new FrameLayout(context);
        fullscreen.setId(R.id.exo_fullscreen_button);
        ImageButton fullscreenIcon = new ImageButton(context);
        fullscreenIcon.setImageResource(android.R.drawable.ic_menu_crop);
        fullscreenIcon.setClickable(false);
        fullscreen.addView(fullscreenIcon);
        // Both buttons stay shown and the controller never hides, where ExoPlayer's controller
        // shows only one of play and pause and hides after a timeout.
        controller.addView(play);
        controller.addView(pause);
        controller.addView(fullscreen);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { attach(holder); }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override public void surfaceDestroyed(SurfaceHolder holder) { attach(null); }
        });
    }

    private void attach(SurfaceHolder holder) {
        if (player instanceof SimpleExoPlayer) ((SimpleExoPlayer) player).setVideoSurfaceHolder(holder);
    }

    public Player getPlayer() { return player; }

    public void setPlayer(Player player) {
        // The previous player keeps this surface here; PlayerView detaches the old player's video
        // output when a new player is set.
        this.player = player;
        android.view.Surface surface = surfaceView.getHolder().getSurface();
        attach(surface != null && surface.isValid() ? surfaceView.getHolder() : null);
    }

    public View getVideoSurfaceView() { return surfaceView; }
}
