/*
 * Holds JavaScript snippets for evaluation inside a WebView and the Compose screen that shows that
 * WebView. The hook script keeps a window-level registry of audio and video elements that the page
 * plays, pauses or fires media events on. The now-playing, pause and toggle scripts share a
 * preamble that reads this registry before falling back to the DOM, so only elements the hook has
 * already seen can be found outside the DOM. Each script that installs hooks or timers sets a
 * window flag and returns 1 early when injected again, so repeated injection into one page adds no
 * second timer or wrapper. The screen borrows the host's view while it is shown and hands it back
 * on release.
 */
package com.lorranex.android.media

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.lorranex.android.R
import com.lorranex.android.ui.VaskColors

/** A mobile Safari user agent string. */
private const val MOBILE_SAFARI_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Mobile/15E148 Safari/604.1"

/**
 * Shared preamble that resolves the media element into `media`: the first registered
 * element that is playing, otherwise the first `video`/`audio` on the page, otherwise
 * the last registered one.
 */
private const val PLAYING_ELEMENT_JS = """
  var registry = window.__vaskMedia || [];
  var media = null;
  for (var i = 0; i < registry.length; i++) {
    if (registry[i] && !registry[i].paused) { media = registry[i]; break; }
  }
  if (!media) media = document.querySelector('video, audio');
  if (!media && registry.length) media = registry[registry.length - 1];
"""

/**
 * Declines the music player's upsell dialogs, hides upsell/ad elements (also inside
 * open shadow roots) and presses the ad's skip control, every 500 ms.
 */
const val VASK_MUSIC_ADS_JS: String = """
(function(){
  if (window.__vaskMusicAds) return 1;
  window.__vaskMusicAds = true;

  var upsellText = /without the ads|ad-free music|Premium for ad|без рекламы/i;
  var declineText = /^\s*(No thanks|Not now|Не сейчас|Нет, спасибо)\s*${'$'}/i;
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
 * Resumes the page's `video` once the page is visible again if it went from playing
 * to paused while the page was hidden. Polls every second.
 */
const val VASK_MUSIC_KEEP_PLAYING_JS: String = """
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
 * Finds banner-like premium offer blocks, presses their close control if one exists
 * and hides them otherwise. Runs every 700 ms.
 */
const val VASK_SPOTIFY_UPSELL_JS: String = """
(function(){
  if (window.__vaskSpotifyUpsell) return 1;
  window.__vaskSpotifyUpsell = true;

  var offerWord = /premium/i;
  var offerIntent = /([${'$'}]\s?\d|₽|€|free|бесплатн|month|месяц|try |попроб|upgrade|купить|подключ|get it|save)/i;
  var closeLabel = /^(close|dismiss|закрыть|скрыть|отказаться)\b/i;
  var closeGlyph = /^\s*[×✕✖]\s*${'$'}/;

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
 * Presses the most restrictive choice of a cookie consent prompt and hides cookie/consent
 * banners, retrying every 700 ms for a limited number of ticks.
 */
const val VASK_WEB_CONSENT_JS: String = """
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
 * Registers every `audio`/`video` element the page plays, pauses or fires media events
 * on into `window.__vaskMedia`, which the other scripts consult.
 */
const val VASK_WEB_MEDIA_HOOK_JS: String = """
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
 * Reports title, artist, artwork and playback state of the resolved media element as
 * JSON. Media Session metadata wins; otherwise the document title without site branding
 * and the page's `og:image`.
 */
const val VASK_WEB_NOW_PLAYING_JS: String = """
(function(){
$PLAYING_ELEMENT_JS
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
"""

/** The page's visible text, trimmed and cut to 4000 characters. */
const val VASK_WEB_PAGE_TEXT_JS: String = """
(function(){
  var text = ((document.body && document.body.innerText) || '').trim();
  if (text.length > 4000) text = text.slice(0, 4000);
  return text;
})();
"""

/** Pauses the resolved media element. Returns 1 if there was one, 0 if not. */
const val VASK_WEB_PAUSE_JS: String = """
(function(){
$PLAYING_ELEMENT_JS
  if (!media) return 0;
  try { media.pause(); } catch (e) {}
  return 1;
})();
"""

/** Play/pause the resolved media element. Returns 1 if there was one, 0 if not. */
const val VASK_WEB_TOGGLE_JS: String = """
(function(){
$PLAYING_ELEMENT_JS
  if (!media) return 0;
  if (media.paused) { try { media.play(); } catch (e) {} } else { media.pause(); }
  return 1;
})();
"""

/**
 * Full-screen host for a web module: shows the host's WebView with a back button on top
 * and marks the host's module as the active web media module while on screen.
 */
@Composable
fun VaskWebModuleScreen(host: VaskWebMediaHost, onBack: () -> Unit) {
    // Intercepts system back while this screen is composed and routes it to the same onBack that
    // the on-screen button uses, so both ways out leave through one path.
    BackHandler(onBack = onBack)
    // Keyed on host, so the effect runs again only when a different host instance is passed.
    // Compose disposes the previous effect before it starts the new one, so the old host's cleanup
    // always comes before the new module assignment.
    DisposableEffect(host) {
        // This shared global is written inside the effect and not in the composable body. That way
        // it happens once per host after composition succeeds, not on every recomposition, and it
        // stays set until this effect is disposed.
        VaskWebMedia.module = VaskWebMediaHosts.moduleOf(host)
        // The last expression of a DisposableEffect block must be a DisposableEffectResult. This
        // call provides it, and its dispose runs when the host key changes or when the screen
        // leaves composition.
        VaskWebMediaHostVaskWebModuleScreenLambdaLambdaInlinedOnDisposeClosure2x1x1()
    }
    // Box draws its children in declaration order, so the WebView sits underneath and the back
    // button is drawn above it. The background colour shows behind the view wherever the view
    // itself draws nothing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VaskColors.background)
    ) {
        // The view comes from host.obtain() instead of being created here, so its lifetime belongs
        // to the host. The factory runs once for each AndroidView instance and not on
        // recomposition. onRelease calls park() when this AndroidView leaves composition, which
        // pairs each obtain with exactly one park.
        AndroidView(
            factory = { host.obtain() },
            modifier = Modifier.fillMaxSize(),
            onRelease = { host.park() }
        )
        // Declared after the AndroidView, the button lies on top of the page in its area and takes
        // touches there. It is top-centred and placed 52dp down. onBack is passed by position as
        // the button's onClick.
        VaskWebModuleBackButton(
            onBack,
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = 52.dp)
        )
    }
}

/** Pill-shaped "back" button shown over the web module. */
@Composable
fun VaskWebModuleBackButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order decides the result. The caller's modifier comes first, so alignment and outer
    // padding apply outside the pill. Clip comes before background, so the fill is rounded.
    // Clickable comes before the inner padding, so the padded area also counts as touch target.
    // RoundedCornerShape(50) uses 50 percent of the shorter side as the corner radius, so a pill
    // 36dp tall gets 18dp radii and fully round ends.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(VaskColors.cardBackground)
            .shadow(4.dp, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        // The label comes from a string resource, so it follows the device locale. Its 14sp size
        // scales with the user's font-size setting, which makes the pill grow with it.
        Text(
            text = stringResource(R.string.back),
            color = VaskColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
