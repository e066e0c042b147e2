/*
 * Adapter for a horizontal-style list of login pages, one per entry in items, where each entry is
 * either the fingerprint page or the credential page and picks its own layout. Each
 * LoginViewHolder wires its page's listeners in bindItem, and the shared login button reports a
 * username and password or a fingerprint request through the constructor callbacks. Captcha images
 * arrive as Captcha payloads on notifyItemChanged, which show the captcha without rebinding. The
 * shown captcha is kept in captchaDto so that any page's login button can attach its id.
 */
package app.login

import android.util.Base64
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import app.dto.Captcha
import app.media.BiometricHelper
import app.order3.InputCaptcha
import app.media.DialogHelper
import app.ui.FontSpanHelper
import app.ui.binding.CaptchaBinding

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.dpToPx
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.hideKeyboard
import com.cylaren.trader.controller.helper.extension.removeWhitespace
import com.cylaren.trader.controller.helper.extension.setLayoutHeight
import com.cylaren.trader.controller.helper.extension.setTextWithIcon
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.trader.controller.helper.view.VerticalTextView

import user.UserRepository

import java.util.Locale

/**
 * The users list feeds the three user rows on the fingerprint page; more than three users enlarges
 * both cards and shows the other-users row.
 */
class LoginMethodAdapter(
    private val items: List<String>,
    private val users: List<String>,
    private val onScrollRequest: (position: Int, isHalfToHalf: Boolean) -> Unit,
    private val onSelectUser: (userId: String) -> Unit,
    private val onLoginWithFingerprint: (InputCaptcha?) -> Unit,
    private val onLoginWithCredentials: (username: String, password: String, InputCaptcha?) -> Unit,
    private val onOtherUsersClicked: () -> Unit,
    private val onForgotPasswordClicked: () -> Unit,
    private val getCaptcha: (isRefresh: Boolean) -> Unit
) : RecyclerView.Adapter<LoginMethodAdapter.LoginViewHolder>() {
    /**
     * Set by showCaptcha and read by every holder's login button; while it is null or has no
     * captchaId, logins carry a null InputCaptcha.
     */
    var captchaDto: Captcha? = null

    /**
     * Each position gets its own view type, so onCreateViewHolder can map the type straight back
     * to an items index.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginViewHolder {
        // viewType equals the position, so getLayoutRes indexes items with it.
        val layoutId = getLayoutRes(viewType)
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return LoginViewHolder(view)
    }

    override fun onBindViewHolder(holder: LoginViewHolder, position: Int) {
        holder.bindItem(items[position])
    }

    /**
     * Only the two known entries map to layouts; any other entry yields 0.
     */
    private fun getLayoutRes(position: Int): Int = when (items[position]) {
        LOGIN_WITH_FINGERPRINT -> R.layout.layout_login_fingerprint_item
        LOGIN_WITH_CREDENTIAL -> R.layout.layout_login_input_item
        else -> 0
    }

    override fun getItemCount(): Int = items.size

    fun scrollToUser(name: String, isHalfToHalf: Boolean = false) {
        // indexOf returns -1 when the name is not in items, and that -1 is passed on to
        // onScrollRequest unchanged.
        onScrollRequest(items.indexOf(name), isHalfToHalf)
    }

    fun containsUser(name: String) = items.contains(name)

    inner class LoginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val expandedHeight: Int =
            itemView.context.resources.getDimensionPixelSize(R.dimen.login_method_card_expanded_height)

        fun bindItem(item: String) {
            when (item) {
                LOGIN_WITH_FINGERPRINT -> showFingerprintLogin()
                LOGIN_WITH_CREDENTIAL -> showCredentialLogin()
            }

            itemView.findViewById<Button>(R.id.loginButton).setOnClickListener {
                // The captcha answer is read from the captchaView's edit text only when a captcha
                // with an id is currently set.
                val captchaValue = captchaDto?.captchaId?.let {
                    InputCaptcha(
                        it,
                        itemView.findViewById<View>(R.id.captchaView)
                            .findViewById<EditText>(R.id.captchaEditText).text
                            .toString()
                    )
                }
                // Credential logins hide the keyboard first and call back 50 ms later, which gives
                // the keyboard time to start closing. The username is lowercased with Locale.US so
                // the result does not depend on the device language.
                if (item == LOGIN_WITH_CREDENTIAL) {
                    it.hideKeyboard()
                    it.postDelayed({
                        onLoginWithCredentials(
                            itemView.findViewById<EditText>(R.id.usernameEditText).text.removeWhitespace()
                                .lowercase(Locale.US),
                            itemView.findViewById<EditText>(R.id.passwordEditText).text.toString(),
                            captchaValue
                        )
                    }, 50)
                } else {
                    onLoginWithFingerprint(captchaValue)
                }
            }
        }

        // Called from the payload bind path. It stores the captcha for all holders, decodes its
        // Base64 image into a bitmap and clears any earlier answer so a refreshed image starts
        // empty.
        fun showCaptcha(captcha: Captcha) {
            val view = CaptchaBinding.bind(itemView.findViewById<View>(R.id.captchaView))
            view.root.show()
            captchaDto = captcha

            val decoded = Base64.decode(captcha.image, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)

            view.captchaImageView.setImageBitmap(bitmap)
            view.captchaEditText.setText("")
        }

        fun showCredentialLogin() {
            // Without a fingerprint page, the side button leading to it is hidden and the card's
            // left margin becomes 12dp, while the other margins are kept.
            if (containsUser(LOGIN_WITH_FINGERPRINT).not()) {
                itemView.findViewById<CardView>(R.id.loginWithFingerprintButton).hide()
                itemView.findViewById<CardView>(R.id.loginCardView).apply {
                    layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                        setMargins(
                            12.dpToPx(),
                            topMargin,
                            rightMargin,
                            bottomMargin
                        )
                    }
                }
            }
            // The captcha stays hidden until a Captcha payload calls showCaptcha; its refresh
            // control asks for a new captcha with isRefresh true.
            itemView.findViewById<View>(R.id.captchaView).hide()

            itemView.findViewById<View>(R.id.captchaView).findViewById<LinearLayout>(R.id.captchaRefreshView)
                .setOnClickListener {
                    getCaptcha(true)
                }

            // With more than three users the fingerprint page grows taller, and this card uses the
            // same expanded height so both pages line up.
            if (users.size > 3) {
                itemView.findViewById<CardView>(R.id.loginCardView)
                    .setLayoutHeight(expandedHeight)
                itemView.findViewById<CardView>(R.id.loginWithFingerprintButton)
                    .setLayoutHeight(expandedHeight)
            }

            // On devices without fingerprint support, the side label switches to the
            // login-with-code text, which matches the fingerprint page's button.
            if (!BiometricHelper.isFingerprintAvailable(itemView.context)) {
                itemView.findViewById<VerticalTextView>(R.id.loginWithFingerTextView).apply {
                    setText(R.string.login_with_code)
                }
            }

            // Font
            val usernameEditText = itemView.findViewById<EditText>(R.id.usernameEditText)
            FontSpanHelper.applySansSerif(usernameEditText)
            // Password toggle
            DialogHelper.bindPasswordToggle(
                itemView.findViewById<ImageView>(R.id.passwordVisibility),
                itemView.findViewById<EditText>(R.id.passwordEditText)
            )

            // Focusing either field scrolls the credential page into full view, keeping the inputs
            // visible above the keyboard.
            itemView.findViewById<EditText>(R.id.usernameEditText).apply {
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) scrollToUser("login_with_credential")
                }
            }
            itemView.findViewById<EditText>(R.id.passwordEditText).apply {
                setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) scrollToUser("login_with_credential")
                }
            }
            // The side button scrolls to the fingerprint page with isHalfToHalf set to true.
            itemView.findViewById<CardView>(R.id.loginWithFingerprintButton).setOnClickListener {
                scrollToUser("login_with_fingerprint", true)
            }

            itemView.findViewById<AppCompatTextView>(R.id.forgotPasswordButton).setOnClickListener {
                onForgotPasswordClicked()
            }
        }

        fun showFingerprintLogin() {
            // More than three users also reveals the other-users row, which opens the full list
            // through onOtherUsersClicked.
            if (users.size > 3) {
                itemView.findViewById<FrameLayout>(R.id.otherUsersRow).show()
                itemView.findViewById<CardView>(R.id.loginCardView)
                    .setLayoutHeight(expandedHeight)
                itemView.findViewById<CardView>(R.id.loginWithCredentialButton)
                    .setLayoutHeight(expandedHeight)
            }
            itemView.findViewById<View>(R.id.captchaView).hide()
            itemView.findViewById<View>(R.id.captchaView).findViewById<LinearLayout>(R.id.captchaRefreshView)
                .setOnClickListener {
                    getCaptcha(true)
                }

            // The three fixed rows, check marks and name views are matched by index.
            val userRows = listOf(
                itemView.findViewById<FrameLayout>(R.id.userRow1),
                itemView.findViewById<FrameLayout>(R.id.userRow2),
                itemView.findViewById<FrameLayout>(R.id.userRow3)
            )
            val checkMarks = listOf(
                itemView.findViewById<ImageView>(R.id.checkMark1),
                itemView.findViewById<ImageView>(R.id.checkMark2),
                itemView.findViewById<ImageView>(R.id.checkMark3)
            )
            val usernameTextViews = listOf(
                itemView.findViewById<TextView>(R.id.usernameTextView1),
                itemView.findViewById<TextView>(R.id.usernameTextView2),
                itemView.findViewById<TextView>(R.id.usernameTextView3)
            )

            // Row i shows users[i] when that user exists and is hidden otherwise. For example,
            // with two users rows 1 and 2 are filled and row 3 is hidden.
            for (i in usernameTextViews.indices) {
                if (users.size > i) {
                    usernameTextViews[i].text = UserRepository.formatUsername(users[i])
                    userRows[i].setOnClickListener {
                        onSelectUser(users[i])
                        // Tapping a row clears every check mark and then fades in only the tapped
                        // row's mark, so exactly one stays visible.
                        checkMarks.forEach { it.hide() }
                        checkMarks[i].fadeIn()
                    }
                } else {
                    userRows[i].hide()
                }
            }
            // Every bind selects the first user through the callback, but it does not show that
            // user's check mark.
            if (users.isNotEmpty()) onSelectUser(users[0])

            itemView.findViewById<TextView>(R.id.otherUsersButton).setOnClickListener {
                onOtherUsersClicked()
            }

            itemView.findViewById<CardView>(R.id.loginWithCredentialButton).setOnClickListener {
                scrollToUser("login_with_credential", true)
            }

            // With fingerprint support the button shows text plus a fingerprint icon; otherwise it
            // shows the code-login text and its padding is zeroed.
            if (BiometricHelper.isFingerprintAvailable(itemView.context)) {
                itemView.findViewById<AppCompatButton>(R.id.loginButton).setTextWithIcon(
                    itemView.context.getString(R.string.login_with_fingerprint),
                    R.drawable.icon_fingerprint_white
                )
            } else {
                itemView.findViewById<AppCompatButton>(R.id.loginButton).apply {
                    text = itemView.context.getString(R.string.login_with_code)
                    setPadding(0, 0, 0, 0)
                }
            }
        }
    }

    override fun onBindViewHolder(
        holder: LoginViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A Captcha as the first payload updates only the captcha area and leaves listeners and
        // user selection untouched; any other or empty payload list runs the full bindItem.
        if (payloads.isNotEmpty() && payloads[0] is Captcha) {
            holder.showCaptcha(payloads[0] as Captcha)
        } else
            holder.bindItem(items[position])
    }

    companion object {
        private const val LOGIN_WITH_FINGERPRINT = "login_with_fingerprint"
        private const val LOGIN_WITH_CREDENTIAL = "login_with_credential"
    }
}
