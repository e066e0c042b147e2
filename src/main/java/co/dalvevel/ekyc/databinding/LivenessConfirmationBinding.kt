package co.dalvevel.ekyc.databinding

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton

/** The views of fragment_liveness_confirmation. */
class LivenessConfirmationBinding(
    @JvmField val root: ConstraintLayout,
    @JvmField val btnAccept: MaterialButton,
    @JvmField val btnOpen: MaterialButton,
    @JvmField val btnRepeat: MaterialButton,
    @JvmField val tvCaptchaText: TextView,
)
