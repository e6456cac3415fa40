/*
 * Shows a web page inside the app. start packs a URL and an optional title into the Intent.
 * initView configures the WebView and attaches a chrome client that drives the progress bar and
 * toolbar title. initData loads the URL. Back presses walk the WebView's history before leaving
 * the screen, and onDestroy detaches the WebView from its parent before the activity is torn down.
 */
package com.sellelix.aijian.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.base.BaseViewModel

class WebViewActivity : BaseVMActivity<BaseViewModel>() {
    companion object {
        @JvmStatic
        fun start(context: Context, url: String, title: String = "") {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("title", title)
            )
        }
    }

    override fun layoutRes(): Int {
        return R.layout.activity_web_view
    }

    override fun viewModelClass(): Class<BaseViewModel> {
        return BaseViewModel::class.java
    }

    override fun initView() {
        // The refresh layout's pull gesture is switched off, so it never fires on this screen.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_web).isEnabled = false
        // This value is read once and captured by the chrome client below; a missing or empty
        // extra lets the page title take over.
        val mTitle = intent.getStringExtra("title")

        val webSetting: WebSettings = findViewById<WebView>(R.id.webView).settings
        //设置UA
        webSetting.userAgentString = "Android/Aijian"
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        //设置WebView可触摸放大缩小
        webSetting.setSupportZoom(true)
        //设置WebView支持JS交互
        webSetting.javaScriptEnabled = true
        //将图片调整到适合WebView的大小
        webSetting.useWideViewPort = true
        //缩放至屏幕的大小
        webSetting.loadWithOverviewMode = true
        // 设置默认编码
        webSetting.defaultTextEncodingName = "UTF-8"
        // 设置缓存模式
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.domStorageEnabled = true            //开启 DOM storage API 功能
        webSetting.allowFileAccess = true     //设置可以访问文件
        webSetting.blockNetworkImage = false  //是否阻止网络图像
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An https page will not load http subresources. The SDK check only changes anything
            // on devices older than API 21.
            webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress callbacks can still arrive after finish(), so the method returns early
                // rather than touch views of a closing activity.
                if (isFinishing) return
                findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                // Once progress reaches 100 the bar stays hidden; nothing here makes it visible
                // again for later navigations.
                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // A caller-supplied title always wins. For example, start(ctx, url, "Help") keeps
                // "Help" whatever the page reports.
                if (!mTitle.isNullOrEmpty()) {
                    setToolbarTitle(mTitle)
                } else {
                    if (view?.title.isNullOrEmpty()) return
                    // The == false check only passes when both view and its title are non-null,
                    // which allows view.title to be used directly. Titles containing "http", such
                    // as a bare URL, leave the toolbar unchanged.
                    if (view?.title?.contains("http") == false) {
                        setToolbarTitle(view.title)
                    }
                }
            }
        }
    }

    override fun initData() {
        val url = intent.getStringExtra("url")
        // When the "url" extra is missing, a fixed search page is loaded instead.
        findViewById<WebView>(R.id.webView).loadUrl(url ?: "https://www.baidu.com")
    }

    override fun onDestroy() {
        // The WebView is removed from its parent before super.onDestroy() runs, so it is detached
        // from the view tree first.
        if (findViewById<WebView>(R.id.webView) != null) {
            val parent = findViewById<WebView>(R.id.webView).parent
            if (parent != null) {
                (parent as ViewGroup).removeView(findViewById<WebView>(R.id.webView))
            }
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back goes through the page history first; the activity closes only when there is nothing
        // left to go back to.
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            super.onBackPressed()
        }
    }

}
