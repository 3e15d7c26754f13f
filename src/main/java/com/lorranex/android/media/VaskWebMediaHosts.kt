/*
 * Builds three web music hosts once per process, each from a start address, an optional user agent
 * and a list of JavaScript sources to inject into its pages, and maps hosts to VaskWebMediaModule
 * values and back. ensure must run before any host property, moduleOf or hostOf is used. Every
 * script list starts with the media hook, which wraps HTMLMediaElement play and pause and listens
 * in the capture phase for media events, so each audio or video element touched lands once in
 * window.__vaskMedia. Each script sets a window flag on first run and returns at once when it is
 * already set, so a repeated injection adds no second hooks or timers.
 */
package com.lorranex.android.media

import android.content.Context

/**
 * The three web music services and the scripts injected into their pages.
 */
object VaskWebMediaHosts {
    //region Singletons
    lateinit var spotify: VaskWebMediaHost
        /**
         * Only ensure assigns these three properties. Until it has run, reading any of them throws
         * UninitializedPropertyAccessException, and so do moduleOf and hostOf, which read them.
         */
        private set

    /**
     * The host stored here gets the two ad scripts and the keep-playing script, all on page
     * timers. The ad scripts sweep every 500 ms through the document and every open shadow root
     * they reach. The keep-playing script checks the first video once a second. Example: the video
     * plays, then the page is hidden and the video is found paused, so pausedBySystem is set.
     * While the page stays hidden nothing is pressed. On the first tick after it is visible again
     * with the video still paused, the flag is cleared and play is called once.
     */
    lateinit var youTubeMusic: VaskWebMediaHost
        private set

    lateinit var yandexMusic: VaskWebMediaHost
        private set
    //endregion

    //region Construction
    fun ensure(context: Context) {
        // The three hosts are assigned in one call with spotify first, so a set spotify is taken
        // to mean all three exist. Every later call returns here, and the same host objects are
        // kept for the life of the process.
        if (::spotify.isInitialized) return
        // The hosts get the application context, so the caller's own context, such as an Activity,
        // is not handed on into this process-wide object.
        val host = context.applicationContext

        // Spotify's upsell script sweeps div, section and aside every 700 ms with no end. An
        // element counts as an offer only when its text matches "premium" and one of the price or
        // intent words, and its box is banner-like: at least 55% of the window width, 40 to 320 px
        // high, top in the upper half, text of 12 to 420 characters. Example: in a 390 by 800
        // window, a 300 by 100 box at top 120 passes, since 300 ≥ 214.5 and 120 ≤ 400. The sweep
        // climbs to the outermost such ancestor and presses a short close-labelled button or a
        // lone cross, otherwise hides it.
        spotify = VaskWebMediaHost(
            host,
            "Spotify",
            "https://open.spotify.com",
            MOBILE_USER_AGENT,
            listOf(MEDIA_HOOK_SCRIPT, SpotifyConsentScript, SpotifyUpsellScript),
        )

        // No user agent override here.
        youTubeMusic = VaskWebMediaHost(
            host,
            "YouTube Music",
            "https://music.youtube.com",
            null,
            listOf(
                MEDIA_HOOK_SCRIPT,
                YouTubeMusicConsentScript,
                YouTubeMusicUnmuteScript,
                YouTubeMusicAdblockScript,
                YouTubeMusicAdSkipScript,
                YouTubeMusicKeepPlayingScript,
            ),
            true,
        )

        // Yandex Music gets the same iPhone Safari user agent as Spotify and only the consent and
        // unmute scripts, with no ad or offer handling. Its unmute script is the same text as
        // YouTube Music's, including the same selectors and the same window.__vaskUnmute flag.
        yandexMusic = VaskWebMediaHost(
            host,
            "Yandex Music",
            "https://music.yandex.ru",
            MOBILE_USER_AGENT,
            listOf(MEDIA_HOOK_SCRIPT, YandexMusicConsentScript, YandexMusicUnmuteScript),
        )
    }
    //endregion

    //region Modules
    fun moduleOf(host: VaskWebMediaHost): VaskWebMediaModule =
        when (host) {
            // The match compares against the three stored hosts, so only the objects built by
            // ensure map by name. Any host that equals neither spotify nor youTubeMusic, including
            // one built elsewhere, falls through to else and yields YandexMusic.
            spotify -> VaskWebMediaModule.Spotify
            youTubeMusic -> VaskWebMediaModule.YouTubeMusic
            else -> VaskWebMediaModule.YandexMusic
        }

    /**
     * This when lists every module and has no else, so it is exhaustive: adding a
     * VaskWebMediaModule value will not compile until it gets a branch here, while moduleOf would
     * quietly map the new host to YandexMusic. For the three built hosts, hostOf(moduleOf(host))
     * returns the same host.
     */
    fun hostOf(module: VaskWebMediaModule): VaskWebMediaHost =
        when (module) {
            VaskWebMediaModule.Spotify -> spotify
            VaskWebMediaModule.YouTubeMusic -> youTubeMusic
            VaskWebMediaModule.YandexMusic -> yandexMusic
        }
    //endregion

    private const val MOBILE_USER_AGENT =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/18.0 Mobile/15E148 Safari/604.1"

    /**
     * Collects every audio and video element the page plays or pauses into `window.__vaskMedia`.
     */
    private const val MEDIA_HOOK_SCRIPT = """
(function(){
  if (window.__vaskMediaHooked) return 1;
  window.__vaskMediaHooked = true;
  window.__vaskMedia = [];

  function remember(element){
    if (!element || !element.tagName) return;
    var tag = element.tagName.toUpperCase();
    if (tag !== 'AUDIO' && tag !== 'VIDEO') return;
    if (window.__vaskMedia.indexOf(element) < 0) window.__vaskMedia.push(element);
  }

  var proto = window.HTMLMediaElement && window.HTMLMediaElement.prototype;
  if (proto && proto.play) {
    var originalPlay = proto.play;
    proto.play = function(){
      remember(this);
      try { return originalPlay.apply(this, arguments); } catch (e) { return null; }
    };
    var originalPause = proto.pause;
    proto.pause = function(){
      remember(this);
      try { return originalPause.apply(this, arguments); } catch (e) {}
    };
  }
  var events = ['play','playing','pause','ended','loadedmetadata','ratechange'];
  for (var i = 0; i < events.length; i++) {
    document.addEventListener(events[i], function(event){
      if (event && event.target) remember(event.target);
    }, true);
  }
  return 1;
})();
"""

    /**
     * Presses a "decline" / "necessary only" button on the cookie banner and hides consent blocks
     * meanwhile, for a limited number of ticks. "Accept all" is never touched.
     */
    private const val SpotifyConsentScript = """
(function(){
  if (window.__vaskConsent) return 1;
  window.__vaskConsent = true;

  var least = /(отклонить|только необходим|не согласен|reject|decline|essential only|necessary only|only required)/i;

  function visible(node){
    var box = node.getBoundingClientRect();
    return box.width > 8 && box.height > 8;
  }

  function press(pattern){
    var nodes = document.querySelectorAll('button, [role=button], a');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (!visible(node)) continue;
      var label = ((node.innerText || node.textContent || '') + ' ' +
                   (node.getAttribute('aria-label') || '')).trim();
      if (label.length > 60) continue;
      if (pattern.test(label)) { try { node.click(); return true; } catch (e) {} }
    }
    return false;
  }

  function hideBanners(){
    var nodes = document.querySelectorAll('[class*=cookie i], [id*=cookie i], [class*=consent i], [id*=consent i], [class*=gdpr i]');
    for (var i = 0; i < nodes.length; i++) {
      try { nodes[i].style.setProperty('display','none','important'); } catch (e) {}
    }
  }

  var ticks = 0;
  var timer = setInterval(function(){
    if (press(least)) { clearInterval(timer); return; }
    hideBanners();
    if (++ticks > 25) clearInterval(timer);
  }, 700);
  return 1;
})();
"""

    /**
     * Closes Spotify's Premium offer banners. An element counts as an offer by its own text and its
     * banner-like size; the outermost such element has its close button pressed, or is hidden when it
     * has none.
     */
    private const val SpotifyUpsellScript = """
(function(){
  if (window.__vaskSpotifyUpsell) return 1;
  window.__vaskSpotifyUpsell = true;

  var offerWord = /premium/i;
  var offerIntent = /([$]\s?\d|₽|€|free|бесплатн|month|месяц|try |попроб|upgrade|купить|подключ|get it|save)/i;
  var closeLabel = /^(close|dismiss|закрыть|скрыть|отказаться)\b/i;
  var closeGlyph = /^\s*[×✕✖]\s*$/;

  function text(node){ return ((node.innerText || node.textContent) || '').trim(); }

  function bannerLike(node){
    var box = node.getBoundingClientRect();
    if (box.width < window.innerWidth * 0.55) return false;
    if (box.height < 40 || box.height > 320) return false;
    if (box.top > window.innerHeight * 0.5) return false;
    var own = text(node);
    if (own.length < 12 || own.length > 420) return false;
    return true;
  }

  function pressClose(host){
    var nodes = host.querySelectorAll('button, [role=button]');
    for (var i = 0; i < nodes.length; i++) {
      var label = ((nodes[i].getAttribute('aria-label') || '') + ' ' + text(nodes[i])).trim();
      if (label.length > 30) continue;
      if (closeLabel.test(label) || closeGlyph.test(label)) {
        try { nodes[i].click(); return true; } catch (e) {}
      }
    }
    return false;
  }

  function isOffer(node){
    var own = text(node);
    return offerWord.test(own) && offerIntent.test(own) && bannerLike(node);
  }

  function sweep(){
    var blocks = document.querySelectorAll('div, section, aside');
    for (var i = 0; i < blocks.length; i++) {
      var node = blocks[i];
      if (!isOffer(node)) continue;
      var host = node;
      var parent = host.parentElement;
      while (parent && isOffer(parent)) { host = parent; parent = host.parentElement; }
      if (pressClose(host)) continue;
      try { host.style.setProperty('display', 'none', 'important'); } catch (e) {}
    }
  }

  sweep();
  setInterval(sweep, 700);
  return 1;
})();
"""

    /**
     * The same text as the Spotify and Yandex Music consent scripts, sharing the
     * window.__vaskConsent flag, so at most one of them runs in a given page. The timer fires
     * every 700 ms and stops after the first successful press. Otherwise it hides every element
     * whose class or id contains cookie, consent or gdpr, case-insensitive, and stops once the
     * counter passes 25, that is after 26 ticks or about 18.2 seconds. Only labels of at most 60
     * characters on visible controls larger than 8 px each way are tested, and only against the
     * decline pattern, so an accept button is never pressed.
     */
    private const val YouTubeMusicConsentScript = """
(function(){
  if (window.__vaskConsent) return 1;
  window.__vaskConsent = true;

  var least = /(отклонить|только необходим|не согласен|reject|decline|essential only|necessary only|only required)/i;

  function visible(node){
    var box = node.getBoundingClientRect();
    return box.width > 8 && box.height > 8;
  }

  function press(pattern){
    var nodes = document.querySelectorAll('button, [role=button], a');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (!visible(node)) continue;
      var label = ((node.innerText || node.textContent || '') + ' ' +
                   (node.getAttribute('aria-label') || '')).trim();
      if (label.length > 60) continue;
      if (pattern.test(label)) { try { node.click(); return true; } catch (e) {} }
    }
    return false;
  }

  function hideBanners(){
    var nodes = document.querySelectorAll('[class*=cookie i], [id*=cookie i], [class*=consent i], [id*=consent i], [class*=gdpr i]');
    for (var i = 0; i < nodes.length; i++) {
      try { nodes[i].style.setProperty('display','none','important'); } catch (e) {}
    }
  }

  var ticks = 0;
  var timer = setInterval(function(){
    if (press(least)) { clearInterval(timer); return; }
    hideBanners();
    if (++ticks > 25) clearInterval(timer);
  }, 700);
  return 1;
})();
"""

    /**
     * Hides ad renderers, sponsored rows and elements with ad classes, and presses the ad skip and
     * overlay close controls, reaching into open shadow roots.
     */
    private const val YouTubeMusicAdblockScript = """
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
"""

    /**
     * Declines the Premium prompts, hides upsell banners and presses the ad's own skip control,
     * reaching into open shadow roots.
     */
    private const val YouTubeMusicAdSkipScript = """
(function(){
  if (window.__vaskMusicAds) return 1;
  window.__vaskMusicAds = true;

  var upsellText = /without the ads|ad-free music|Premium for ad|без рекламы/i;
  var declineText = /^\s*(No thanks|Not now|Не сейчас|Нет, спасибо)\s*$/i;
  var skipText = /^(Skip|Пропустить)\b/i;

  function hide(node){ if (node && node.style) node.style.setProperty('display','none','important'); }

  // Every element we can reach, including the ones inside open shadow roots.
  function collect(root, out){
    var nodes = root.querySelectorAll('*');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      out.push(node);
      if (node.shadowRoot) collect(node.shadowRoot, out);
    }
    return out;
  }

  function press(pattern, classHint){
    var all = collect(document, []);
    for (var i = 0; i < all.length; i++) {
      var node = all[i];
      var tag = (node.tagName || '').toLowerCase();
      var name = ((node.getAttribute && (node.getAttribute('class') || '')) + ' ' + tag);
      var label = ((node.innerText || node.textContent || '') + ' ' +
                   ((node.getAttribute && node.getAttribute('aria-label')) || '')).trim();
      var matchesClass = classHint && name.indexOf(classHint) > -1;
      if (!matchesClass && !(tag === 'button' || node.getAttribute && node.getAttribute('role') === 'button')) continue;
      if (!matchesClass && !pattern.test(label)) continue;
      if (label.length > 60 && !matchesClass) continue;
      try { node.click(); return true; } catch (e) {}
    }
    return false;
  }

  function killUpsell(){
    var all = collect(document, []);
    for (var i = 0; i < all.length; i++) {
      var node = all[i];
      var tag = (node.tagName || '').toLowerCase();
      if (tag.indexOf('upsell') > -1 || tag.indexOf('flagship-ad') > -1 ||
          tag.indexOf('instream') > -1 || tag.indexOf('paid-content') > -1) {
        hide(node);
        continue;
      }
      if (node.children.length > 2) continue;
      var text = node.textContent || '';
      if (text.length > 220 || !upsellText.test(text)) continue;
      var host = node;
      for (var up = 0; up < 5; up++) {
        var parent = host.parentElement || (host.getRootNode && host.getRootNode().host);
        if (!parent) break;
        host = parent;
        var name = (host.tagName || '').toLowerCase();
        if (name.indexOf('upsell') > -1 || name.indexOf('flagship') > -1 ||
            name.indexOf('instream') > -1 || name.indexOf('message') > -1) break;
      }
      hide(host);
    }
  }

  function sweep(){
    if (press(declineText, null)) return;
    killUpsell();
    // The advertisement's own skip control — present only during a break.
    press(skipText, 'ad-skip');
  }

  sweep();
  setInterval(sweep, 500);
  return 1;
})();
"""

    /**
     * Resumes the video once the page is visible again, if it was paused while the page was hidden.
     */
    private const val YouTubeMusicKeepPlayingScript = """
(function(){
  if (window.__vaskMusicKeepPlaying) return 1;
  window.__vaskMusicKeepPlaying = true;
  var pausedBySystem = false;
  var wasPlaying = false;
  setInterval(function(){
    var video = document.querySelector('video');
    if (!video) return;
    var hidden = document.hidden === true;
    if (video.paused) {
      if (hidden && wasPlaying) pausedBySystem = true;
    } else if (hidden) {
      // Playing is fine while hidden; nothing to do.
    }
    wasPlaying = !video.paused;
    if (wasPlaying) pausedBySystem = false;
    if (!hidden && pausedBySystem && video.paused) {
      pausedBySystem = false;
      try { video.play(); } catch (e) {}
    }
  }, 1000);
  return 1;
})();
"""

    /**
     * Unmutes a muted video that is actually playing and presses the player's unmute button. It
     * keeps watching on play events and on a timer, but not longer than a minute.
     */
    private const val YouTubeMusicUnmuteScript = """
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
"""

    /**
     * Yandex Music's copy of the consent script. Banners are hidden only between ticks that find
     * no decline button. Once a press succeeds the timer is cleared before hideBanners runs again,
     * so any consent block the page keeps showing after the press is left alone. A press that
     * throws counts as no match, and the loop moves on to the next control in document order.
     */
    private const val YandexMusicConsentScript = """
(function(){
  if (window.__vaskConsent) return 1;
  window.__vaskConsent = true;

  var least = /(отклонить|только необходим|не согласен|reject|decline|essential only|necessary only|only required)/i;

  function visible(node){
    var box = node.getBoundingClientRect();
    return box.width > 8 && box.height > 8;
  }

  function press(pattern){
    var nodes = document.querySelectorAll('button, [role=button], a');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (!visible(node)) continue;
      var label = ((node.innerText || node.textContent || '') + ' ' +
                   (node.getAttribute('aria-label') || '')).trim();
      if (label.length > 60) continue;
      if (pattern.test(label)) { try { node.click(); return true; } catch (e) {} }
    }
    return false;
  }

  function hideBanners(){
    var nodes = document.querySelectorAll('[class*=cookie i], [id*=cookie i], [class*=consent i], [id*=consent i], [class*=gdpr i]');
    for (var i = 0; i < nodes.length; i++) {
      try { nodes[i].style.setProperty('display','none','important'); } catch (e) {}
    }
  }

  var ticks = 0;
  var timer = setInterval(function(){
    if (press(least)) { clearInterval(timer); return; }
    hideBanners();
    if (++ticks > 25) clearInterval(timer);
  }, 700);
  return 1;
})();
"""

    /**
     * The unmute script acts only when the first video in the document is both muted and playing;
     * a paused or unmuted video is left untouched, so a user who mutes a playing video is unmuted
     * again while the script is still watching. It then sets volume to 1 and clicks the first
     * control matching the unmute selectors. The 800 ms timer clears itself once more than 60000
     * ms have passed since injection, about 75 ticks. The capture-phase play listener is never
     * removed, so every later play event still calls force.
     */
    private const val YandexMusicUnmuteScript = """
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
"""
}
