/*
 * Plays one video full screen from a URI passed in the launching intent's "uri" extra. onCreate
 * reads the URI first and only then builds the player, because initPlayer needs the lateinit
 * videoUri to be set. When no readable URI is present, the page finishes instead. The single
 * ExoPlayer is kept in player, so onPause can pause it and onDestroy can release it.
 */
package com.cylaren.trader.controller.version

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import activity.BaseActivity
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import kotlinx.android.synthetic.main.activity_full_screen_video.*

class FullScreenVideoPage : BaseActivity() {

    private lateinit var videoUri: Uri
    var player: ExoPlayer? = null

    // Returns true only when the extra exists and parses; any exception is swallowed and leaves
    // videoUri unset, which makes onCreate finish the page.
    private fun readVideoUri(): Boolean {
        var success = false
        try {
            intent?.extras?.getString("uri")?.let {
                videoUri = Uri.parse(it)
                success = true
            }
        } catch (e: Exception) { }
        return success
    }

    private fun initPlayer() {

        // The bar stays visible until the listener sees its first state other than buffering and
        // hides it.
        progressBar.show()

        val player = ExoPlayer.Builder(this).build()
        this.player = player
        playerView.player = player
        val mediaItem: MediaItem = MediaItem.fromUri(videoUri)
        player.setMediaItem(mediaItem)
        player.prepare()

        player.addListener(object : Player.Listener {

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                errorTextView.show()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                progressBar.setVisibilityState(playbackState == Player.STATE_BUFFERING)
            }
        })

        // The controller's fullscreen button acts as back, closing this page.
        playerView.findViewById<View>(R.id.exo_controller).findViewById<FrameLayout>(R.id.exo_fullscreen_button).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_video)
        if( readVideoUri() )
            startPlayback()
        else
            finish()
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy and then nulled, so no later call reaches
        // a released player.
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun startPlayback() {
        initPlayer()
    }
}
