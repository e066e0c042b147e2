package com.cylaren.trader.controller.message

import android.os.Bundle
import activity.BaseActivity
import app.messages.AccountListFragment
import com.cylaren.asatrader.R

/** The account messages (typical messages pushed to this customer) in one list. */
class TypicalMessagesPage : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_typical_messages)
        setActionBarTitleRes(R.string.account_messages)
        reloadMessages()
    }

    /** Called when pushed messages change while this page is shown. */
    fun reloadMessages() {
        // Skipped while finishing or after state is saved, where a fragment commit would throw.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        // A new fragment each time, so the list loads again from the start.
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, AccountListFragment()).commit()
    }
}
