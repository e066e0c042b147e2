/*
 * Shows menu rows in a RecyclerView. A row either runs its action when tapped or, if it has a
 * non-empty subMenu, expands to show a nested MenuAdapter inside the same row. Menu entries hold
 * only data. The badge view, the nested list's visibility and the arrow rotation live on the
 * recycled item views.
 */
package app.login

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.media.ActivityProvider

import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.inflateLayout
import com.cylaren.trader.controller.helper.extension.toggleVisibility
import com.cylaren.trader.controller.helper.extension.setVisibilityState

import q.rorbin.badgeview.QBadgeView

class MenuAdapter(private val items: List<Menu>) :
    RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    /**
     * Data for one row. titleText, when set, replaces titleRes. A null textColorRes falls back to
     * black. A non-empty subMenu turns the row into an expander, so tapping it does not run
     * action.
     */
    data class Menu(
        val titleRes: Int,
        val iconRes: Int,
        val action: () -> Unit,
        val bgColorRes: Int? = null,
        val textColorRes: Int? = null,
        val subMenu: List<Menu>? = null,
        val titleText: String? = null,
        val badge: String? = null
    )

    inner class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Rewrites the row's background, title, icon, badge and click listener from item, because
         * a recycled holder may still show another Menu.
         */
        fun bind(item: Menu) = with(itemView) {

            // Background
            if (item.bgColorRes == null) findViewById<LinearLayout>(R.id.menuLayout).background = null
            else findViewById<LinearLayout>(R.id.menuLayout).setBackgroundResource(item.bgColorRes)

            // Title
            findViewById<TextView>(R.id.titleTextView).text = item.titleText ?: context.getString(item.titleRes)
            findViewById<TextView>(R.id.titleTextView).setTextColor(
                ActivityProvider.getColor2(item.textColorRes ?: R.color.black)
            )

            // Icon
            findViewById<ImageView>(R.id.iconImageView).setImageResource(item.iconRes)

            // Expand Indicator
            val hasSubMenu = !item.subMenu.isNullOrEmpty()
            val expandImageView = findViewById<ImageView>(R.id.expandImageView)
            expandImageView.setVisibilityState(hasSubMenu)

            // Click behavior
            val menuLayout = findViewById<LinearLayout>(R.id.menuLayout)
            // The default tap runs the entry's action. For rows with a sub menu, this listener is
            // overwritten further down, so only one of the two behaviours applies.
            menuLayout.setOnClickListener { onItemClick(item, it) }

            // Badge
            if (menuLayout.tag != null && menuLayout.tag is QBadgeView) {
                (menuLayout.tag as QBadgeView).setBadgeText(item.badge)
            } else {
                // On the first bind of a view, one QBadgeView is anchored to the title and kept in
                // the layout's tag. Later rebinds of that recycled view only change its text and
                // do not attach a second badge.
                menuLayout.tag = QBadgeView(context)
                    .setBadgeGravity(Gravity.TOP or Gravity.START)
                    .setGravityOffset(0f, 4f, true)
                    .setBadgeText(item.badge)
                    .bindTarget(findViewById<TextView>(R.id.titleTextView))
            }

            if (hasSubMenu) {
                updateExpandArrow()
                // Replaces the action listener set above, so tapping a parent row toggles its
                // nested list.
                findViewById<LinearLayout>(R.id.menuLayout).setOnClickListener {
                    onExpandClick(it)
                }
                // hasSubMenu guarantees that subMenu is non-null here. A fresh nested adapter is
                // built on every bind.
                findViewById<RecyclerView>(R.id.subMenuRecyclerView).adapter = MenuAdapter(item.subMenu!!)
            }

            else { findViewById<RecyclerView>(R.id.subMenuRecyclerView).hide() }
        }
        /**
         * Toggles the nested list, then updates the arrow from the resulting visibility.
         */
        private fun onExpandClick(it: View?) = with(itemView) {
            findViewById<RecyclerView>(R.id.subMenuRecyclerView).toggleVisibility()
            updateExpandArrow()
        }
        /**
         * The arrow turns to 180 degrees only while the nested list is VISIBLE. INVISIBLE and GONE
         * both rotate it back to 0, animating from the current angle.
         */
        private fun View.updateExpandArrow() {
            val isExpanded = findViewById<RecyclerView>(R.id.subMenuRecyclerView).visibility == View.VISIBLE
            val rotation = if (isExpanded) 180f else 0f
            findViewById<ImageView>(R.id.expandImageView).animate().rotation(rotation)
        }
    }

    private fun onItemClick(item: Menu, view: View) {
        item.action()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder =
        MenuViewHolder(parent.inflateLayout(R.layout.layout_profile_menu_item))

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) = holder.bind(items[position])
    override fun getItemCount(): Int = items.size
}
