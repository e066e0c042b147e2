package co.dalvevel.ekyc.ui.kyc

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.dalvevel.ekyc.R

/** Last screen of the flow: the "message" and "image" it was given, and a button that leaves. */
class ResultFragment : Fragment(R.layout.fragment_result) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A screen reached with no "message" shows the rejected text.
        view.findViewById<TextView>(R.id.tvMessage).text = arguments?.getString("message") ?: getString(R.string.kyc_result_rejected)
        // 0 is getInt's default and never a valid resource id, so a missing "image" shows the
        // reject icon.
        view.findViewById<ImageView>(R.id.ivResult).setImageResource(arguments?.getInt("image", 0)?.takeIf { it != 0 } ?: R.drawable.ic_ai_reject_64dp)
        view.findViewById<View>(R.id.btnReturn).setOnClickListener { requireActivity().finish() }
    }
}
