package com.lorranex.android.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Android host for one brokered web-media session. It owns a single [WebView] created on
 * the service's `startURL` and keeps it alive for the whole session so page audio never
 * stops. Extra page scripts from [scripts] are run after each page load.
 */
class VaskWebMediaHost(
    private val context: Context,
    val sourceName: String,
    private val startURL: String,
    private val userAgent: String?,
    private val scripts: List<String>,
    /** Render the page at its real desktop layout (wide viewport, don't shrink-to-fit). */
    private val wideViewport: Boolean = false,
) {
    private var web: WebView? = null

    /** Now-playing info for the control bar, read from the page's own media session. */
    var nowPlaying: VaskWebMediaNowPlaying? by mutableStateOf(null)
        private set

    private val ticker = Handler(Looper.getMainLooper())
    private var polling: Runnable? = null

    /** Lazily create the one WebView under the app context; reuse it afterwards. */
    fun obtain(): WebView {
        // A View can have only one parent, so the reused WebView is detached from its old
        // container first; adding it elsewhere while still attached would throw
        // IllegalStateException.
        web?.let { existing ->
            (existing.parent as? ViewGroup)?.removeView(existing)
            // Polling is resumed here because the WebView may be handed out again after park();
            // startPolling() ignores the call if a loop is already running.
            startPolling()
            return existing
        }
        // The application context keeps this long-lived WebView from holding on to an Activity
        // that gets destroyed.
        val wv = WebView(context.applicationContext).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets the page start audio without a tap, since the user interacts with the app's
            // control bar rather than the page.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = wideViewport
            // Overview mode is tied to wideViewport so a wide layout is zoomed out to fit instead
            // of shown at 1:1.
            settings.loadWithOverviewMode = wideViewport
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            if (userAgent != null) settings.userAgentString = userAgent
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Hide the site's open-in-app buttons, matched by their id or exact label.
                    // Only `display:none !important` is applied, so the text nodes and click
                    // handlers stay untouched; a MutationObserver catches late-added ones.
                    view.evaluateJavascript(
                        """
                        (function(){
                          if (window.__vaskHideOpenApp) return;
                          window.__vaskHideOpenApp = true;
                          var re = /^(open (in )?(the )?(youtube )?app|open app|открыть в приложении|открыть приложение|открыть youtube|смотреть в приложении)${'$'}/i;
                          function hide(){
                            var els = document.querySelectorAll('a, button, [role="button"], #open-in-app-button');
                            for (var i = 0; i < els.length; i++){
                              var el = els[i];
                              if (el.getAttribute('data-vask-hidden')) continue;
                              var t = (el.textContent || '').trim();
                              if (el.id === 'open-in-app-button' || re.test(t)){
                                el.style.setProperty('display', 'none', 'important');
                                el.setAttribute('data-vask-hidden', '1');
                              }
                            }
                          }
                          hide();
                          try { new MutationObserver(hide).observe(document.documentElement, {childList:true, subtree:true, characterData:true}); } catch (e) {}
                        })();
                        """.trimIndent(),
                        null,
                    )
                    // Extra scripts run after the hide script and again on every page load,
                    // including in-page navigations that finish a new load, so they must tolerate
                    // running more than once.
                    scripts.forEach { view.evaluateJavascript(it, null) }
                }
            }
            webChromeClient = youtubeWebChromeClient(context)
            loadUrl(startURL)
        }
        web = wv
        startPolling()
        return wv
    }

    /**
     * Release the WebView from any transient Compose container without destroying the
     * session.
     */
    fun park() {
        // Only detaches the view, so the page and its audio keep running and polling continues.
        web?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /**
     * Toggle the page's media directly. We toggle the registered media element that is
     * actually playing, else the first `<video>`/`<audio>` in the page, else the last
     * registered one.
     */
    fun togglePlayback() {
        web?.evaluateJavascript(
            """
            (function(){
              var registry = window.__vaskMedia || [];
              var media = null;
              for (var i = 0; i < registry.length; i++) {
                if (registry[i] && !registry[i].paused) { media = registry[i]; break; }
              }
              if (!media) media = document.querySelector('video, audio');
              if (!media && registry.length) media = registry[registry.length - 1];
              if (!media) return 0;
              if (media.paused) { try { media.play(); } catch (e) {} } else { media.pause(); }
              return 1;
            })();
            """.trimIndent(),
            null,
        )
    }

    /** Pause the web media (soft — the WebView stays alive) and end this session's claim
     *  on the active slot. */
    fun stop() {
        web?.evaluateJavascript(
            """
            (function(){
              var registry = window.__vaskMedia || [];
              var media = null;
              for (var i = 0; i < registry.length; i++) {
                if (registry[i] && !registry[i].paused) { media = registry[i]; break; }
              }
              if (!media) media = document.querySelector('video, audio');
              if (!media && registry.length) media = registry[registry.length - 1];
              if (!media) return 0;
              try { media.pause(); } catch (e) {}
              return 1;
            })();
            """.trimIndent(),
            null,
        )
        // Clearing nowPlaying right away hides the control bar without waiting up to
        // POLL_INTERVAL_MS for the next poll.
        nowPlaying = null
        // The identity check ensures that if another host has since claimed the active slot,
        // stopping this one does not clear it.
        if (VaskWebMedia.active === this) VaskWebMedia.active = null
    }

    /**
     * Read the page's visible text (capped) asynchronously.
     * `evaluateJavascript`'s result is a JSON literal — wrap it under a key and unwrap so
     * the string value decodes.
     */
    fun readPageText(onResult: (String) -> Unit) {
        // With no WebView yet, the callback still fires, with an empty string.
        val wv = web ?: run { onResult(""); return }
        wv.evaluateJavascript(
            """
            (function(){
              var text = ((document.body && document.body.innerText) || '').trim();
              if (text.length > 4000) text = text.slice(0, 4000);
              return text;
            })();
            """.trimIndent()
        ) { raw ->
            if (raw.isNullOrEmpty() || raw == "null") { onResult(""); return@evaluateJavascript }
            // evaluateJavascript hands back a JSON literal, e.g. the text ab"c arrives as "ab\"c"
            // with quotes. Embedding it as {"v":"ab\"c"} lets JSONObject unescape it. Malformed
            // input yields null, which is reported as an empty string.
            val s = runCatching { JSONObject("{\"v\":" + raw + "}").getString("v") }.getOrNull()
            if (s == null) { onResult(""); return@evaluateJavascript }
            onResult(s)
        }
    }

    // MARK: - Now-playing poll (reads the page's media session)

    private fun startPolling() {
        // obtain() can be called many times; this guard keeps a single self-reposting chain
        // instead of stacking several.
        if (polling != null) return
        val r = object : Runnable {
            override fun run() {
                readNowPlaying()
                // Re-posts itself, so once started the loop runs every POLL_INTERVAL_MS on the
                // main thread for as long as this host lives.
                ticker.postDelayed(this, POLL_INTERVAL_MS)
            }
        }
        polling = r
        ticker.postDelayed(r, POLL_INTERVAL_MS)
    }

    /**
     * Read now-playing from the page. Title prefers the page's
     * `navigator.mediaSession.metadata`; without it, the document title is used with a
     * trailing " - <Brand>" / " | <Brand>" suffix stripped.
     * Artwork: mediaSession artwork, else the page's `og:image`.
     *
     * The runtime returns the evaluateJavascript result as a JSON string literal, so we
     * wrap it under a key and unwrap before parsing the object.
     */
    private fun readNowPlaying() {
        // Before obtain() has created a WebView there is nothing to read, and the tick is skipped.
        val wv = web ?: return
        wv.evaluateJavascript(
            """
            (function(){
              var registry = window.__vaskMedia || [];
              var media = null;
              for (var i = 0; i < registry.length; i++) {
                if (registry[i] && !registry[i].paused) { media = registry[i]; break; }
              }
              if (!media) media = document.querySelector('video, audio');
              if (!media && registry.length) media = registry[registry.length - 1];

              var title = '';
              var artist = '';
              var artwork = '';
              try {
                var meta = navigator.mediaSession && navigator.mediaSession.metadata;
                if (meta) {
                  title = meta.title || '';
                  artist = meta.artist || '';
                  var art = meta.artwork && meta.artwork.length ? meta.artwork[meta.artwork.length - 1] : null;
                  if (art && art.src) artwork = art.src;
                }
              } catch (e) {}

              if (!title) {
                var raw = (document.title || '').trim();
                var suffix = /( - | [|] )?(YouTube Music|YouTube|Spotify|Яндекс Музыка|Yandex Music)${'$'}/i;
                title = raw.replace(suffix, '').trim();
              }
              if (!artwork) {
                var img = document.querySelector('meta[property="og:image"]');
                artwork = img ? (img.getAttribute('content') || '') : '';
              }
              return JSON.stringify({
                label: title.slice(0, 200),
                artist: artist.slice(0, 120),
                playing: media ? !media.paused : false,
                hasMedia: !!media,
                position: media && isFinite(media.currentTime) ? media.currentTime : 0,
                duration: media && isFinite(media.duration) ? media.duration : 0,
                artwork: artwork
              });
            })();
            """.trimIndent()
        ) { raw ->
            if (raw.isNullOrEmpty() || raw == "null") return@evaluateJavascript
            // The page returns JSON.stringify output, so decoding takes two steps: first the outer
            // string literal, then the object inside it.
            val payloadText = runCatching { JSONObject("{\"v\":" + raw + "}").getString("v") }.getOrNull()
                ?: return@evaluateJavascript
            val json = runCatching { JSONObject(payloadText) }.getOrNull()
                ?: return@evaluateJavascript

            // When the page has no media element, the last nowPlaying is kept rather than cleared.
            if (!json.optBoolean("hasMedia", false)) return@evaluateJavascript
            val label = json.optString("label", "")
            val artist = json.optString("artist", "")
            val artworkURL = json.optString("artwork", "")
            val isPlaying = json.optBoolean("playing", false)

            // The script substitutes 0 for a non-finite currentTime or duration, such as the NaN
            // duration before metadata loads, so these are 0.0 in that case rather than NaN.
            val position = json.optDouble("position", 0.0)
            val duration = json.optDouble("duration", 0.0)

            val np = VaskWebMediaNowPlaying(label, artist, artworkURL, isPlaying, position, duration)
            // Data-class equality means an unchanged poll does not write the state, so readers of
            // nowPlaying are not recomposed every 3 s.
            if (nowPlaying != np) nowPlaying = np
            // Claim the active slot only on a positive "is playing" signal; it is cleared in stop().
            if (isPlaying) VaskWebMedia.active = this
        }
    }

    private companion object {
        /** Fallback now-playing refresh cadence. */
        const val POLL_INTERVAL_MS = 3000L
    }
}
