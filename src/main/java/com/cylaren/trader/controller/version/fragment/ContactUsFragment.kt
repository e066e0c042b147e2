/*
 * Wires six contact buttons, each reading one value from AppConfig preferences and opening it. Two
 * buttons open WebviewShowActivity with a "url" extra. Telegram, Twitter and Instagram try the
 * native app first and fall back to a web address. The call button opens the dialer. A failure on
 * the second Telegram attempt or on the dialer is caught and ignored.
 */
package com.cylaren.trader.controller.version.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.ImageView

import co.belnetro.helper.ui.fragment.BaseFragment

import com.cylaren.asatrader.R

class ContactUsFragment : BaseFragment() {
    companion object {
        const val DEFAULT_INT = 0
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_contact_us
    }

    override fun initializeViews() {
        requireView().findViewById<ImageView>(R.id.agahyarButton).setOnClickListener {
            val intent = Intent(activity, WebviewShowActivity::class.java)
            intent.putExtra("url", AppConfig.instance.preferences.getString("agahyar_url", ""))
            startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.telegramButton).setOnClickListener {
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + AppConfig.instance.preferences.getString("telegram_id", "")))
            try {
                startActivity(intent)
            } catch (e: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://t.me/" + AppConfig.instance.preferences.getString("telegram_id", "")))
                try {
                    startActivity(intent)
                } catch (e: Exception) {

                }
            }
        }

        requireView().findViewById<ImageView>(R.id.twitterButton).setOnClickListener {
            var intent: Intent?
            try {
                // getPackageInfo throws when the app is not installed, and that sends the flow to
                // the https profile link.
                requireActivity().packageManager.getPackageInfo("com.twitter.android", 0)
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + AppConfig.instance.preferences.getString("twitter_id", "")))
            } catch (e: Exception) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + AppConfig.instance.preferences.getString("twitter_id", "")))
            }
            requireActivity().startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.instagramButton).setOnClickListener {
            val uri = Uri.parse("http://instagram.com/_u/" + AppConfig.instance.preferences.getString("instagram_id", ""))
            val likeIng = Intent(Intent.ACTION_VIEW, uri)
            // Limiting the intent to the Instagram package makes startActivity throw
            // ActivityNotFoundException when the app is absent, and the catch then opens the plain
            // web profile without the "_u" path.
            likeIng.setPackage("com.instagram.android")
            try {
                startActivity(likeIng)
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + AppConfig.instance.preferences.getString("instagram_id", ""))))
            }
        }

        requireView().findViewById<ImageView>(R.id.bashgahButton).setOnClickListener {
            val intent = Intent(activity, WebviewShowActivity::class.java)
            intent.putExtra("url", AppConfig.instance.preferences.getString("bashgah_url", ""))
            startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.callButton).setOnClickListener {
            try {
                // ACTION_DIAL only pre-fills the number in the dialer, so no call permission is
                // needed.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppConfig.instance.preferences.getString("phone_number", ""))))
            } catch (e: Exception) {

            }
        }
    }
}
