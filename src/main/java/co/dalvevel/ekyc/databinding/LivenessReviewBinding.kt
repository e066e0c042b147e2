/*
 * Holds the root view of a liveness review item and its VideoView, which bind looks up by id in an
 * inflated view.
 */
package co.dalvevel.ekyc.databinding

import android.view.View
import android.widget.VideoView
import co.dalvevel.ekyc.R

/** The views of fragment_liveness_review_item. */
class LivenessReviewBinding(@JvmField val root: View, @JvmField val videoView: VideoView) {
    companion object {
        @JvmStatic
        fun bind(view: View) = LivenessReviewBinding(view, view.findViewById(R.id.videoView))
    }
}
