// Stand-in for q.rorbin:badgeview (not served): the Badge interface with only the members the app calls.
package q.rorbin.badgeview

import android.view.View

interface Badge {
    fun setBadgeText(text: String?): Badge
    fun setBadgeGravity(gravity: Int): Badge
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge
    fun bindTarget(target: View): Badge
}
