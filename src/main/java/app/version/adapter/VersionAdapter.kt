/*
 * Shows a list of VersionContent items as RecyclerView rows, each drawn as an image, video, link,
 * title or plain text. getItemViewType turns each item's type string into a numeric code.
 * onCreateViewHolder inflates the layout for that code, and ViewHolder.bind fills the row by the
 * same code. A video row gets its own ExoPlayer the first time it is bound, and the adapter
 * records that player in a shared list. Recycling a row pauses its player, and detaching the
 * adapter releases every recorded player.
 */
package app.version.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.createIntent
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.makeInvisible
import com.cylaren.trader.controller.helper.extension.postDelayed2
import com.cylaren.trader.controller.helper.extension.setVisibilityState
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.version.FullScreenVideoPage
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import app.context.ViewIds
import app.dto.VersionContent

/**
 * videoEnabled only controls whether the touch, play and pause handlers are installed on video
 * rows. Link taps go to listener.
 */
class VersionAdapter(private val videoEnabled: Boolean, private val items: List<VersionContent>, private val listener: (VersionContent) -> Unit) :
    RecyclerView.Adapter<VersionAdapter.ViewHolder>() {
    companion object

    /**
     * Filled in bind as each new player is built. A player stays with its PlayerView across
     * rebinds, so this list holds one entry per video view ever created.
     */
    private val players = mutableListOf<SimpleExoPlayer>()
    /**
     * Codes 1, 2, 4 and 8 get their own layouts. Any other code, including the 16 used for text,
     * falls to the text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            1 -> ViewHolder(inflateItem(parent, R.layout.layout_version_image_item))
            2 -> ViewHolder(inflateItem(parent, R.layout.layout_version_video_item))
            4 -> ViewHolder(inflateItem(parent, R.layout.layout_version_link_item))
            8 -> ViewHolder(inflateItem(parent, R.layout.layout_version_title_item))
            else -> ViewHolder(inflateItem(parent, R.layout.layout_version_text_item))
        }
    }

    /**
     * Only pauses and does not release the player, so the view keeps its player and media for a
     * later rebind.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        if (holder.itemViewType == 2) {
            val playerView: PlayerView = holder.itemView.findViewById(ViewIds.playerView)
            playerView.player?.pause()
        }
        super.onViewRecycled(holder)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Releases every player this adapter created once the adapter leaves the list.
        players.forEach { it.release() }
        // Emptied after release so the list does not keep released players.
        players.clear()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    private fun inflateItem(group: ViewGroup, layoutRes: Int): View {
        return LayoutInflater.from(group.context).inflate(layoutRes, group, false)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * For example, "link" gives 4, and an unknown type such as "audio" gives 16 and is shown as a
     * text row. The codes are only compared for equality.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            "image" -> 1
            "video" -> 2
            "title" -> 8
            "link" -> 4
            else -> 16
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("ClickableViewAccessibility")
        fun bind(item: VersionContent, listener: (VersionContent) -> Unit): Unit = with(itemView) {
            when (itemViewType) {
                1 -> {
                    // image
                    Glide.with(context).load(item.url).into(findViewById<ImageView>(ViewIds.imageView))
                }

                2 -> {
                    // The controller is looked up inside the PlayerView by the player's
                    // exo_controller id.
                    val controller = itemView.findViewById<PlayerView>(ViewIds.playerView)
                        .findViewById<View>(R.id.exo_controller)
                    val error = itemView.findViewById<TextView>(ViewIds.errorTextView)
                    // Hidden on every bind so a recycled view does not keep a previous item's
                    // error.
                    error.hide()
                    if (videoEnabled) {
                        // pause video when the surface is touched while playing
                        itemView.findViewById<PlayerView>(ViewIds.playerView).videoSurfaceView?.makeInvisible()
                        // Returns true, consuming the touch, only when the touch paused playback.
                        // Otherwise it returns false so the PlayerView's own touch handling runs.
                        itemView.findViewById<PlayerView>(ViewIds.playerView).setOnTouchListener { view, motionEvent ->
                            if (itemView.findViewById<PlayerView>(ViewIds.playerView).player?.isPlaying == true) {
                                itemView.findViewById<PlayerView>(ViewIds.playerView).player?.pause()
                                itemView.findViewById<PlayerView>(ViewIds.playerView).videoSurfaceView?.makeInvisible()
                                true
                            } else {
                                false
                            }
                        }

                        // The surface is made visible first, and play is then run in the block
                        // given to postDelayed2 with 100.
                        controller.findViewById<ImageButton>(ViewIds.exo_play).setOnClickListener {
                            itemView.findViewById<PlayerView>(ViewIds.playerView).videoSurfaceView?.show()
                            postDelayed2(100) {
                                itemView.findViewById<PlayerView>(ViewIds.playerView).player?.play()
                            }
                        }

                        controller.findViewById<ImageButton>(ViewIds.exo_pause).setOnClickListener {
                            itemView.findViewById<PlayerView>(ViewIds.playerView).player?.pause()
                            itemView.findViewById<PlayerView>(ViewIds.playerView).videoSurfaceView?.makeInvisible()
                        }
                    }

                    // Installed whether or not videoEnabled is set, and passes the item's url
                    // under the "uri" key.
                    controller.findViewById<FrameLayout>(ViewIds.exo_fullscreen_button).setOnClickListener {
                        val intent = context.createIntent(FullScreenVideoPage::class.java, bundleOf("uri" to item.url))
                        context.startActivity(intent)
                    }

                    // A view without a player gets one of its own.
                    val isNewPlayer = findViewById<PlayerView>(ViewIds.playerView).player == null
                    if (isNewPlayer) {
                        // Recorded in players so onDetachedFromRecyclerView can release it.
                        findViewById<PlayerView>(ViewIds.playerView).player = SimpleExoPlayer.Builder(context).build().also { players.add(it) }
                    }
                    val player = findViewById<PlayerView>(ViewIds.playerView).player
                    val mediaItem = MediaItem.fromUri(item.url)
                    // Hash codes decide whether the media changed, and a missing current item
                    // counts as 0. The spinner is shown and the media replaced only on a change,
                    // so rebinding the same URL keeps the loaded item.
                    if ((player?.currentMediaItem?.hashCode() ?: 0) != mediaItem.hashCode()) {
                        findViewById<ProgressBar>(ViewIds.progressBar).show()
                        player?.setMediaItem(mediaItem)
                    }
                    // prepare runs on every bind, even when the media item was kept.
                    player?.prepare()
                    // The listener is added only to a newly built player, so rebinding the same
                    // view does not stack duplicate listeners.
                    if (isNewPlayer) player?.addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            itemView.findViewById<TextView>(ViewIds.errorTextView).show()
                        }

                        override fun onPlaybackStateChanged(state: Int) {
                            // The spinner's visibility follows whether the state is buffering, so
                            // it drops once playback is ready or has ended.
                            itemView.findViewById<ProgressBar>(ViewIds.progressBar)
                                .setVisibilityState(state == Player.STATE_BUFFERING)
                        }
                    })
                }

                4 -> {
                    findViewById<TextView>(ViewIds.linkButton).text = item.content
                    // Link rows are the only rows that call listener, and they pass the bound
                    // item.
                    findViewById<TextView>(ViewIds.linkButton).setOnClickListener {
                        listener(item)
                    }
                }

                8 -> {
                    val title = findViewById<TextView>(ViewIds.titleTextView)
                    // The span covers the whole content. For "New", start is 0 and end is 3, so
                    // characters 0 to 3 are bold.
                    val boldSpannableString = SpannableStringBuilder()
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    val start = boldSpannableString.length
                    boldSpannableString.append(item.content)
                    val end = boldSpannableString.length
                    boldSpannableString.setSpan(boldSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    // SpannedString wraps the builder in an immutable copy before it is set on the
                    // view.
                    title.text = SpannedString(boldSpannableString)
                }

                16 -> {
                    // Plain content without styling, used for any type not matched earlier.
                    findViewById<TextView>(ViewIds.contentTextView).text = item.content
                }
            }
        }
    }
}
