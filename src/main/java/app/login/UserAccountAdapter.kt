/*
 * Lists account usernames and puts a check mark on the selected one. Tapping a name makes it the
 * selection and redraws every row.
 */
package app.login

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.fadeIn
import com.cylaren.trader.controller.helper.extension.hide

import user.UserRepository

class UserAccountAdapter(private val items: List<String>)
    : RecyclerView.Adapter<UserAccountAdapter.AccountViewHolder>() {
    /**
     * Starts as the first account, so items must be non-empty or construction throws
     * IndexOutOfBoundsException. Only taps change it afterwards.
     */
    var selectedUser: String = items[0]
        private set

    inner class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(username: String) = with(itemView) {
            // Fades the check in for the selected name and hides it for the others, which also
            // clears a mark left on a recycled view.
            if (username == selectedUser) findViewById<ImageView>(R.id.checkMark).fadeIn()
            else findViewById<ImageView>(R.id.checkMark).hide()
            findViewById<TextView>(R.id.usernameTextView).text = UserRepository.formatUsername(username)
            findViewById<TextView>(R.id.usernameTextView).setOnClickListener { onUsernameClick(username, it) }
        }
    }

    private fun onUsernameClick(
        username: String,
        it: View?
    ) {
        selectedUser = username
        // Rebinds every row, so the previously selected row loses its mark and the tapped row
        // gains it.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_login_user_account_item, parent, false)
        return AccountViewHolder(view)
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) = holder.bind(items[position])
    override fun getItemCount(): Int = items.size
}
