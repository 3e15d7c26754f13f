package com.lorranex.android.vault

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorranex.android.R
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors

/**
 * An in-app browser that keeps nothing: it takes no cookies, and no cache, web storage, form data
 * or history survive the screen. Back goes back in the page history first, then leaves.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VaskPrivateBrowserScreen(url: String, onBack: () -> Unit) {
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val pageUrl = remember { mutableStateOf(url) }
    val loading = remember { mutableStateOf(true) }
    val canGoBack = remember { mutableStateOf(false) }

    BackHandler {
        val webView = webViewState.value
        if (canGoBack.value && webView != null) webView.goBack() else onBack()
    }
    // Cookies are refused while this screen is open and the app-wide setting is put back after, so
    // other web views of the app keep their own sign-ins.
    DisposableEffect(Unit) {
        val cookieManager = CookieManager.getInstance()
        val acceptedCookies = cookieManager.acceptCookie()
        cookieManager.setAcceptCookie(false)
        onDispose {
            webViewState.value?.let { webView ->
                webView.stopLoading()
                webView.clearHistory()
                webView.clearCache(true)
                webView.clearFormData()
                webView.destroy()
            }
            webViewState.value = null
            cookieManager.setAcceptCookie(acceptedCookies)
        }
    }

    Column(Modifier.fillMaxSize().background(VaskColors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VaskCircleButton(Icons.AutoMirrored.Filled.ArrowBack, R.string.back, onBack)
            Spacer(Modifier.width(12.dp))
            Icon(Icons.Filled.Lock, contentDescription = null, tint = VaskColors.secondaryText)
            Spacer(Modifier.width(6.dp))
            Text(
                pageUrl.value,
                color = VaskColors.primaryText,
                fontSize = 14.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = VaskColors.accentBlue)
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, pageStartUrl: String?, favicon: android.graphics.Bitmap?) {
                            loading.value = true
                            pageStartUrl?.let { pageUrl.value = it }
                        }

                        override fun onPageFinished(view: WebView, finishedUrl: String?) {
                            loading.value = false
                            canGoBack.value = view.canGoBack()
                        }
                    }
                    webViewState.value = this
                    loadUrl(url)
                }
            },
        )
    }
}
