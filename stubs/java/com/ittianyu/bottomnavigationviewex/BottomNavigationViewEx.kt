// Stand-in for com.github.ittianyu:BottomNavigationViewEx (not served): material's
// BottomNavigationView with only the members the app calls.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

class BottomNavigationViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    /** Off: items keep their size and place when selected. */
    fun enableAnimation(enable: Boolean): BottomNavigationViewEx = apply { isItemHorizontalTranslationEnabled = enable }

    /** Off: every item shows its label. */
    fun enableShiftingMode(enable: Boolean): BottomNavigationViewEx = apply {
        labelVisibilityMode = if (enable) NavigationBarView.LABEL_VISIBILITY_AUTO else NavigationBarView.LABEL_VISIBILITY_LABELED
    }

    fun enableItemShiftingMode(enable: Boolean): BottomNavigationViewEx = apply { isItemHorizontalTranslationEnabled = enable }

    fun getBottomNavigationItemView(position: Int): BottomNavigationItemView =
        (getChildAt(0) as ViewGroup).getChildAt(position) as BottomNavigationItemView

    fun setIconTintList(position: Int, tint: ColorStateList?): BottomNavigationViewEx = apply {
        getBottomNavigationItemView(position).setIconTintList(tint)
    }
}
