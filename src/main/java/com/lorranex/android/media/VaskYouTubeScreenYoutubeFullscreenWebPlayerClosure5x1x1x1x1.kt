/*
 * A WebViewClient that injects four self-contained scripts each time a page finishes loading, then
 * reports the watched video. A history update also reports the video. One script hides "open in
 * app" prompts and repeats the check on every DOM mutation. Another unmutes a muted video that is
 * playing. A third sends a Subscribe click to window.VaskNative.onSubscribe as JSON {channelId,
 * title}, but only if that object exists. The fourth sweeps the DOM, including shadow roots, every
 * 500 ms to hide ad elements and press their skip and close controls.
 */
package com.lorranex.android.media

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Both state holders are passed in from outside, so any other holder of lastReportedVideoId sees
 * the same id. The video-changed callback is read through State, so the latest one is used at call
 * time.
 */
class VaskYouTubeScreenYoutubeFullscreenWebPlayerClosure5x1x1x1x1 internal constructor(private val lastReportedVideoId: MutableState<String>, private val currentOnVideoChanged: State<(String, String, String) -> Unit>) : WebViewClient() {
    /**
     * The ad sweep hides three kinds of element: any element whose tag is in adTags; any row tag
     * whose text, when 400 characters or fewer, has a Sponsored-like badge at the start of a line;
     * and any element whose class contains an adClassHints entry. A clickable element is pressed
     * when its class holds ad-skip or ytp-ad-skip, or when its text plus aria-label is under 40
     * characters and starts with Skip. For example, "Skip Ad" (7 characters) is clicked, and
     * ytp-ad-overlay-close-button is always clicked. Hidden elements stay in the traversal, so
     * every pass visits them again.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        // The "open in app" pass marks each element it hides with data-vask-hidden, so later
        // mutation passes skip it. It matches only whole trimmed texts such as "Open in app". The
        // unmute pass leaves paused or already unmuted videos alone, stops its 800 ms timer after
        // sixty seconds, and also clicks the first unmute-like control it finds. The Subscribe
        // hook takes the channel from ytInitialPlayerResponse.videoDetails if it can, otherwise
        // from the first link containing /channel/UC, and sends nothing when neither gives an id.
        super.onPageFinished(view, url)
        // Runs after every page load; each script guards itself with a window
        // flag so it is installed once per document.
        //
        // Hides the "open in app" links and buttons.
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
""",
            null,
        )
        // Unmutes a playing video, on every play event and on a timer for the
        // first minute.
        view.evaluateJavascript(
            """
(function(){
  if (window.__vaskUnmute) return;
  window.__vaskUnmute = true;
  var startedAt = Date.now();
  function unmuteButton(){
    return document.querySelector(
      '.ytp-unmute, .ytp-unmute-button, button[aria-label*="Unmute" i], ' +
      'button[aria-label*="Включить звук" i], .ytp-volume-slider-handle'
    );
  }
  function force(){
    var v = document.querySelector('video');
    if (!v || !v.muted || v.paused) return;
    try { v.muted = false; v.volume = 1; } catch (e) {}
    var button = unmuteButton();
    if (button && typeof button.click === 'function') {
      try { button.click(); } catch (e) {}
    }
  }
  document.addEventListener('play', force, true);
  var timer = setInterval(function(){
    force();
    if (Date.now() - startedAt > 60000) clearInterval(timer);
  }, 800);
  force();
})();
""",
            null,
        )
        // Passes a Subscribe click, with the channel's id and title, to the
        // native bridge.
        view.evaluateJavascript(
            """
(function(){
  if (window.__vaskSubHook) return;
  window.__vaskSubHook = true;
  function channelInfo(){
    try {
      var details = window.ytInitialPlayerResponse && window.ytInitialPlayerResponse.videoDetails;
      if (details && details.channelId) {
        return { channelId: details.channelId, title: details.author || '' };
      }
      var link = document.querySelector('a[href*="/channel/UC"]');
      if (link) {
        var m = (link.getAttribute('href') || '').match(/channel\/(UC[\w-]+)/);
        if (m) return { channelId: m[1], title: (link.textContent || '').trim() };
      }
    } catch (e) {}
    return null;
  }
  document.addEventListener('click', function(ev){
    var target = ev.target;
    var button = target && target.closest ? target.closest('button, .yt-spec-button-shape-next, ytd-subscribe-button-renderer') : null;
    if (!button) return;
    var label = (button.textContent || '').trim().toLowerCase();
    if (label !== 'subscribe' && label !== 'подписаться') return;
    var info = channelInfo();
    if (!info) return;
    try {
      if (window.VaskNative && window.VaskNative.onSubscribe) {
        window.VaskNative.onSubscribe(JSON.stringify(info));
      }
    } catch (e) {}
  }, true);
})();
""",
            null,
        )
        // Every half second hides ad elements and sponsored rows, and presses
        // the skip and close controls of ads.
        view.evaluateJavascript(
            """
(function(){
  if (window.__vaskNoAds) return;
  window.__vaskNoAds = true;

  var adTags = ['ytd-promoted-sparkles-web-renderer','ytd-promoted-video-renderer',
    'ytd-display-ad-renderer','ytd-ad-slot-renderer','ytd-in-feed-ad-layout-renderer',
    'ytd-banner-promo-renderer','ytd-statement-banner-renderer','ytd-companion-slot-renderer',
    'ytd-player-legacy-desktop-watch-ads-renderer','ytm-promoted-video-renderer',
    'ytm-promoted-sparkles-web-renderer','ytm-companion-slot-renderer',
    'ytm-promoted-sparkles-text-search-renderer','ytmusic-desktop-upsell-renderer',
    'ytmusic-instream-bar-renderer','ytmusic-paid-content-overlay-renderer',
    'ytmusic-flagship-ad-title-renderer','ytmusic-flagship-ad-bar-renderer'];
  var rowTags = ['ytd-item-section-renderer','ytm-item-section-renderer','ytd-rich-item-renderer',
    'ytd-video-renderer','ytd-compact-video-renderer','ytd-rich-section-renderer',
    'ytm-video-with-context-renderer','ytmusic-responsive-list-item-renderer'];
  var adClassHints = ['ad-slot','masthead-ad','player-ads','ad-overlay','featured-product','upsell'];
  // Raw string: these single backslashes are exactly what the JS regex sees.
  var badge = /(^|\n)\s*(Sponsored|Promoted|Промо|Реклама|Спонсор)/i;
  var skipLabel = /^(Skip|Пропустить)\b/i;

  function collect(root, out){
    var nodes = root.querySelectorAll('*');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      out.push(node);
      if (node.shadowRoot) collect(node.shadowRoot, out);
    }
    return out;
  }

  function sweep(){
    var all = collect(document, []);
    for (var i = 0; i < all.length; i++) {
      var node = all[i];
      var tag = (node.tagName || '').toLowerCase();
      var cls = (node.getAttribute && node.getAttribute('class')) || '';

      if (adTags.indexOf(tag) > -1) { node.style.setProperty('display','none','important'); continue; }
      var own = node.textContent || '';
      // Only a single row may be hidden. The same tag also names whole sections,
      // and hiding one of those blanked the page (10-08).
      if (own.length > 400) own = '';
      if (rowTags.indexOf(tag) > -1 && badge.test(own)) {
        node.style.setProperty('display','none','important');
        continue;
      }
      var isAdClass = false;
      for (var a = 0; a < adClassHints.length; a++) {
        if (cls.indexOf(adClassHints[a]) > -1) { isAdClass = true; break; }
      }
      if (isAdClass) { node.style.setProperty('display','none','important'); }

      // The skip and close controls: pressed, never guessed at by the media itself.
      var clickable = tag === 'button' || (node.getAttribute && node.getAttribute('role') === 'button')
        || cls.indexOf('skip') > -1 || cls.indexOf('close') > -1;
      if (!clickable) continue;
      var label = ((node.textContent || '') + ' ' + ((node.getAttribute && node.getAttribute('aria-label')) || '')).trim();
      if (cls.indexOf('ad-skip') > -1 || cls.indexOf('ytp-ad-skip') > -1 ||
          (label.length < 40 && skipLabel.test(label))) {
        try { node.click(); } catch (e) {}
      }
      if (cls.indexOf('ytp-ad-overlay-close-button') > -1) { try { node.click(); } catch (e) {} }
    }
  }

  sweep();
  setInterval(sweep, 500);
})();
""",
            null,
        )
        // The report runs after all four scripts are queued. It is given the same last-id state
        // that the poller compares against.
        reportWatchedVideo(lastReportedVideoId, currentOnVideoChanged, view)
    }

    // In-page navigations don't reload the document, so a history update
    // reports the watched video as well.
    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // This can fire alongside onPageFinished for the same navigation. Both paths hand
        // reportWatchedVideo the same last-id state and callback.
        reportWatchedVideo(lastReportedVideoId, currentOnVideoChanged, view)
    }
}
