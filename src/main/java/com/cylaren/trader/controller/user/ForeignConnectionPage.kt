/*
 * Notice page shown for a foreign connection; its accept button replaces the whole task with
 * HomePage. The companion check reports whether any active network interface has a VPN-style name.
 */
package com.cylaren.trader.controller.user

import activity.BaseActivity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.home.HomePage
import java.net.NetworkInterface
import java.util.Collections
import app.context.ViewIds

class ForeignConnectionPage : BaseActivity() {

    companion object {
        // An active tun/ppp interface indicates a VPN connection
        fun hasVpnInterface(): Boolean {
            // Interfaces that are down are dropped, so an idle tunnel does not count.
            val names = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp }
                .map { it.name }

            // Substring match: "tun0" or "ppp0" returns true, while "wlan0" or "rmnet0" does not.
            return names.any { name ->
                name.contains("tun") || name.contains("ppp")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_foreign_connection)

        setupAcceptButton()
    }

    private fun setupAcceptButton() {
        findViewById<Button>(ViewIds.acceptButton).setOnClickListener {
            navigateToHome(it)
        }
    }

    private fun navigateToHome(v: View) {
        finish()
        // NEW_TASK with CLEAR_TASK removes every activity from the task, leaving HomePage as its
        // root.
        startActivity(Intent(this, HomePage::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
    }
}
