package co.dalvevel.ekyc.databinding

import android.widget.VideoView
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton

/** The views of fragment_video_confirmation. */
class VideoConfirmationBinding(
    @JvmField val root: NestedScrollView,
    @JvmField val btnAccept: MaterialButton,
    @JvmField val btnRepeat: MaterialButton,
    @JvmField val videoView: VideoView,
)
