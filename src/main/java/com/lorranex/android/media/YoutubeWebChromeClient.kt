/*
 * Holds one factory whose anonymous client overrides two WebChromeClient callbacks and keeps no
 * state between calls.
 */
package com.lorranex.android.media

import android.content.Context
import android.graphics.Bitmap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

/**
 * Chrome client of the web-media WebViews: grants the pages' requests for protected (DRM) media,
 * which their players need to start, and denies every other permission. A transparent poster
 * replaces WebView's default grey play-button frame shown before a video starts.
 */
internal fun youtubeWebChromeClient(context: Context): WebChromeClient = object : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        // When a request names protected media along with other resources, only the
        // protected-media entries are granted and the others are left out of the grant.
        val protectedMedia = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
        if (protectedMedia.isNotEmpty()) request.grant(protectedMedia.toTypedArray()) else request.deny()
    }

    // A new 1×1 ARGB_8888 bitmap starts fully transparent, so nothing shows where the poster would
    // be.
    override fun getDefaultVideoPoster(): Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}
