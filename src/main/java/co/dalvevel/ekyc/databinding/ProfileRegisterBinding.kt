/*
 * Gives typed access to the views of the mobile registration form: bind looks up the accept
 * button, the mobile input and its layout by id under the given root, and keeps that root
 * alongside them.
 */
package co.dalvevel.ekyc.databinding

import android.view.View
import co.dalvevel.ekyc.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** The views of fragment_profile_register. */
class ProfileRegisterBinding(
    @JvmField val root: View,
    @JvmField val btnAccept: MaterialButton,
    @JvmField val etMobile: TextInputEditText,
    @JvmField val tilMobile: TextInputLayout,
) {
    companion object {
        @JvmStatic
        fun bind(view: View) = ProfileRegisterBinding(view, view.findViewById(R.id.btnAccept), view.findViewById(R.id.etMobile), view.findViewById(R.id.tilMobile))
    }
}
