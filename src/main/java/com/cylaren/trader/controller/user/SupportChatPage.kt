/*
 * Shows a web-based support chat inside a WebView, with a progress spinner, an error panel with
 * retry, and file uploads through the system picker. onCreate lays out the screen, then
 * loadChatPage configures the WebView, installs its clients and loads the page, while the error
 * callbacks swap the WebView for the error panel. A file request from the page stores its callback
 * in one of two fields and starts a picker; onActivityResult hands the pick back and clears the
 * field. Page script can close the screen through the bridge named "Android".
 */
package com.cylaren.trader.controller.user

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import com.cylaren.asatrader.R
import com.cylaren.trader.controller.helper.extension.hide
import com.cylaren.trader.controller.helper.extension.show
import com.cylaren.asatrader.R.id as ViewIds
import activity.BaseActivity

class SupportChatPage : BaseActivity() {

  /**
   * Pending upload callbacks; each is answered once and then cleared, with null meaning nothing
   * was chosen.
   */
  private var legacyFileCallback: ValueCallback<Uri>? = null
  private var fileCallback: ValueCallback<Array<Uri>>? = null


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_support_chat)
    setup()
  }

  private fun setup() {
    loadChatPage()
    bindClickListeners()
  }

  private fun bindClickListeners() {
    findViewById<ImageView>(ViewIds.retryButton)
      .setOnClickListener {
        onRetryClick(it)
      }
    findViewById<ImageView>(ViewIds.closeButton)
      .setOnClickListener {
        onCloseClick(it)
      }
  }

  private fun onRetryClick(view: View) {
    // Retry runs the whole setup again, including the settings, bridge and clients.
    loadChatPage()
  }

  private fun onCloseClick(view: View) {
    finish()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun loadChatPage() {
    // The error panel is hidden first, because onPageFinished shows the WebView only while that
    // panel is hidden.
    findViewById<Group>(ViewIds.groupErrorState).hide()
    findViewById<WebView>(ViewIds.chatWebView).apply {
      settings.javaScriptEnabled = true
      settings.javaScriptCanOpenWindowsAutomatically = true
      settings.domStorageEnabled = true
      // Page script can call Android.closeWindow() to finish this activity.
      addJavascriptInterface(JsBridge(this@SupportChatPage), "Android")
    }
    findViewById<ProgressBar>(ViewIds.progressBar).show()

    findViewById<WebView>(ViewIds.chatWebView).webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        findViewById<ProgressBar>(ViewIds.progressBar)?.hide()
        // onPageFinished also fires after a failed load, so this check keeps the error panel in
        // place instead of the broken page.
        if (!findViewById<Group>(ViewIds.groupErrorState).isVisible)
          findViewById<WebView>(ViewIds.chatWebView).show()
      }
      // Every link opens inside this same WebView; returning true stops the default handling.
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl(url)
        return true
      }

      override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
      ) {
        // Only main-frame failures switch to the error panel; a failed image or script leaves the
        // page showing.
        if (request?.isForMainFrame == true) {
          findViewById<ProgressBar>(ViewIds.progressBar)?.hide()
          findViewById<WebView>(ViewIds.chatWebView).hide()
          findViewById<Group>(ViewIds.groupErrorState).show()
        }
        super.onReceivedError(view, request, error)
      }

      // This older overload has no request, so every error it reports is treated as a page
      // failure.
      override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
      ) {
        findViewById<ProgressBar>(ViewIds.progressBar)?.hide()
        findViewById<WebView>(ViewIds.chatWebView).hide()
        findViewById<Group>(ViewIds.groupErrorState).show()
      }
    }
    findViewById<WebView>(ViewIds.chatWebView).webChromeClient = object : WebChromeClient() {
      @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
      override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
      ): Boolean {
        // An earlier request still waiting is answered with null so it is not left pending before
        // the new callback replaces it.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        // Save the file path callback. See onActivityResult for more details.
        fileCallback = filePathCallback
        // Throws if the WebView passes no chooser parameters.
        val intent2: Intent = fileChooserParams!!.createIntent()
        try {
          startActivityForResult(intent2, FILE_CHOOSER_RESULT_CODE)
        } catch (e: ActivityNotFoundException) {
          // With no app able to pick a file, the callback is dropped and false tells the WebView
          // the chooser was not shown.
          fileCallback = null
          showMessageRes(R.string.error_occurred)
          return false
        }
        return true
      }

      override fun openFileChooser(
        uploadMsg: ValueCallback<Uri>,
        acceptType: String,
        capture: String
      ) {
        // This older path always asks for images and uses request code 1, not
        // FILE_CHOOSER_RESULT_CODE.
        legacyFileCallback = uploadMsg
        var i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        this@SupportChatPage.startActivityForResult(
          Intent.createChooser(i, "File Chooser"),
          1
        )
      }


    }

    findViewById<WebView>(ViewIds.chatWebView).loadUrl("https://chat.brokerage.example/livechatmobile")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Results for other requests, or with no pending callback, are ignored on this path.
      if (requestCode != FILE_CHOOSER_RESULT_CODE || fileCallback == null)
        return

      // parseResult yields null when the picker was cancelled, which the page reads as no file.
      val onReceiveValue =
        WebChromeClient.FileChooserParams.parseResult(resultCode, data)

      fileCallback?.onReceiveValue(onReceiveValue)
      fileCallback = null
    } else {
      // On older devices, any result not for request 1 shows an upload failure message.
      if (requestCode != 1) {
        showMessageRes(R.string.upload_failed)
        return
      }
      if (legacyFileCallback == null)
        return

      // A cancelled pick or one with no data is passed on as null.
      val result = if (data == null || resultCode != RESULT_OK) null else data.data
      legacyFileCallback?.onReceiveValue(result)
      legacyFileCallback = null
    }
  }

  /**
   * The activity is nullable, so closeWindow does nothing when none was given.
   */
  class JsBridge(private val activity: Activity?) {
    @JavascriptInterface
    fun closeWindow() {
      activity?.finish()
    }
  }


  companion object {
    const val FILE_CHOOSER_RESULT_CODE = 100
  }
}
