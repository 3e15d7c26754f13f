/*
 * Keeps one video stream alive across screens, driving either an ExoPlayer or a WebView page
 * depending on the mode set by publish. Screens fetch the shared view through player, texture or
 * web, and call parkWeb when they stop showing the WebView, which moves it into a nearly
 * transparent holder on the activity's window instead of destroying it. A main-thread loop started
 * on first use samples the active player every second, resumes playback the person did not pause,
 * and publishes a VaskVideoNowPlaying as Compose state. The loop only publishes once publish has
 * supplied a ref, and stop clears that ref again.
 */
package com.lorranex.android.media

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Single owner of the app's one playback stream, shared by the native and web
 * paths.
 *
 * The player outlives the screen that started it: the same [WebView] (or
 * [ExoPlayer]) is handed back to every screen that asks, rather than letting each
 * create its own. This object exposes what has to be visible to everyone: whether
 * it is playing, how far through it is, and a way to stop it.
 */
object VaskVideoMedia {

  /**
   * Chooses which player toggle and sample act on; set only by publish.
   */
  enum class Mode { Native, Web }

  /**
   * The first sample runs after half this interval, and each later one a full interval after the
   * previous sample.
   */
  private const val POLL_INTERVAL_MS = 1_000L
  private const val FILL = ViewGroup.LayoutParams.MATCH_PARENT

  // The window root of the activity that last asked for the WebView; the parking
  // container is added to it.
  private var holderRoot: ViewGroup? = null
  private var webInstance: WebView? = null
  private var textureInstance: TextureView? = null
  private var playerInstance: ExoPlayer? = null

  // The nearly invisible container the WebView moves into while no VaskVideo
  // screen is showing it.
  private var parkHolder: FrameLayout? = null

  /**
   * Cleared by stop and not otherwise written in this object.
   */
  var loadedId: String? = null
  /**
   * While null, sample returns before reading either player, so nothing is published.
   */
  private var ref: VaskVideoRef? = null
  private var mode: Mode = Mode.Native

  /**
   * Bound to the main looper, so sample and every WebView call it makes run on the UI thread.
   */
  private val ticker = Handler(Looper.getMainLooper())
  private var polling: Runnable? = null

  // Whether a VaskVideo screen is on top right now.
  var screenVisible by mutableStateOf(false)
  /**
   * Set by toggle and cleared by stop; while true, neither path's sample resumes playback.
   */
  private var userPaused = false
  /**
   * Set by parkWeb and cleared after the first web sample that resumes on a visible screen.
   */
  private var resumeOnReturn = false

  /**
   * Null until a ref is published and sampled, and null again after stop.
   */
  var nowPlaying: VaskVideoNowPlaying? by mutableStateOf(null)
    private set

  /** The native player; created on first use. */
  fun player(context: Context): ExoPlayer = playerInstance ?: ExoPlayer.Builder(
    context.applicationContext,
  ).build().also {
    // Playback starts as soon as the player has media ready, with no separate play call.
    it.playWhenReady = true
    playerInstance = it
    startPolling()
  }

  /**
   * Created with the application context, so the view holds no reference to the asking activity.
   */
  fun texture(context: Context): TextureView = textureInstance ?: TextureView(
    context.applicationContext,
  ).also { textureInstance = it }

  /** The single browser-based player, created on first use. */
  fun web(context: Context, configure: (WebView) -> Unit): WebView {
    webInstance?.let { existing ->
      // Follow the asking activity's window so parking never targets a destroyed one.
      val root = (context as? Activity)?.window?.decorView as? ViewGroup
      // Compared by identity: a holder left on the previous window is detached so the next parkWeb
      // builds one on the new root.
      if (root != null && root !== holderRoot) {
        parkHolder?.let { (it.parent as? ViewGroup)?.removeView(it) }
        parkHolder = null
        holderRoot = root
      }
      // Still alive, still playing. Give it back to whoever is asking, taking it out
      // of its previous parent first.
      (existing.parent as? ViewGroup)?.removeView(existing)
      // Undoes the 0.01 alpha applied by parkWeb.
      existing.alpha = 1f
      return existing
    }
    // The activity's window root, where the player is parked while no screen shows it.
    holderRoot = (context as? Activity)?.window?.decorView as? ViewGroup
    // The application context keeps the long-lived WebView from holding the first activity that
    // asked.
    val created = WebView(context.applicationContext)
    configure(created)
    webInstance = created
    // Applied at once, and again on every web sample.
    ensureVisibleState(created)
    startPolling()
    return created
  }

  /** Take the player out of whatever screen is showing it, without stopping it. */
  fun parkWeb() {
    val view = webInstance ?: return
    // Remember whether it was playing before moving it.
    resumeOnReturn = nowPlaying?.isPlaying == true
    (view.parent as? ViewGroup)?.removeView(view)
    // Without a known window root the view stays detached, neither shown nor parked.
    val root = holderRoot ?: return
    val holder = parkHolder ?: FrameLayout(view.context).also {
      parkHolder = it
      // Nearly transparent rather than fully, and not clickable or focusable, so
      // a finger on the screen is not aimed at something the person cannot see.
      it.alpha = 0.01f
      it.isClickable = false
      it.isFocusable = false
      // Index 0 places the holder beneath the window's existing content.
      root.addView(it, 0, FrameLayout.LayoutParams(
        FILL,
        FILL,
      ))
    }
    // Set on the view too, and reset to 1 by web when a screen takes it back.
    view.alpha = 0.01f
    holder.addView(view, FrameLayout.LayoutParams(
      FILL,
      FILL,
    ))
  }

  // Makes the page report itself as always visible and keeps visibility change
  // events from reaching it, so the video is not paused when it is not on screen.
  private const val ALWAYS_VISIBLE_JS = """
(function(){
  if (window.__vaskAlwaysVisible) return '1';
  window.__vaskAlwaysVisible = true;
  try {
    Object.defineProperty(document, 'hidden', { get: function(){ return false; }, configurable: true });
    Object.defineProperty(document, 'visibilityState', { get: function(){ return 'visible'; }, configurable: true });
    Object.defineProperty(document, 'webkitHidden', { get: function(){ return false; }, configurable: true });
    Object.defineProperty(document, 'webkitVisibilityState', { get: function(){ return 'visible'; }, configurable: true });
  } catch (e) {}
  // The event itself must not reach the player: the announcement alone is enough for it
  // to stop, whatever the property answers afterwards.
  var swallow = function(event){ event.stopImmediatePropagation(); };
  document.addEventListener('visibilitychange', swallow, true);
  document.addEventListener('webkitvisibilitychange', swallow, true);
  return '1';
})();
"""

  /**
   * Used by stop; pauses only the first video element on the page.
   */
  private const val PAUSE_JS = """
(function(){
  var v = document.querySelector('video');
  if (v) v.pause();
  return '1';
})();
"""

  /**
   * Calls play only when the element is paused, so extra calls do nothing.
   */
  private const val RESUME_JS = """
(function(){
  var v = document.querySelector('video');
  if (v && v.paused) v.play();
  return '1';
})();
"""

  /**
   * Returns 1 when it starts playback and 0 otherwise, but toggle discards the result.
   */
  private const val TOGGLE_JS = """
(function(){
  var v = document.querySelector('video');
  if (!v) return '0';
  if (v.paused) { v.play(); return '1'; }
  v.pause();
  return '0';
})();
"""

  // Answers "playing|positionSec|durationSec".
  private const val WEB_STATE_JS = """
(function(){
  var v = document.querySelector('video');
  if (!v) return '0|0|0';
  return (v.paused ? '0' : '1') + '|' + Math.floor(v.currentTime || 0) + '|' + Math.floor(v.duration || 0);
})();
"""

  // Also run on every sample: the overrides live on the page's own document and a
  // new page starts without them.
  private fun ensureVisibleState(view: WebView) {
    // The page-side flag makes repeated runs return early once the overrides are installed.
    view.evaluateJavascript(ALWAYS_VISIBLE_JS, null)
  }

  /**
   * Starts the sampling loop if no earlier call has, so publishing a ref alone is enough to begin
   * reporting.
   */
  fun publish(mode: Mode, ref: VaskVideoRef) {
    this.mode = mode
    this.ref = ref
    startPolling()
  }

  // Play/pause for whichever path is loaded; a pause asked for by the person is
  // remembered so it is not undone in the background.
  fun toggle() {
    // True only when the toggle is pausing: if the last sample showed it playing, this call pauses
    // it and the pause sticks.
    userPaused = nowPlaying?.isPlaying ?: false
    when (mode) {
      // Flips the requested state rather than the actual one, so a player still buffering is
      // paused as well.
      Mode.Native -> playerInstance?.let { it.playWhenReady = !it.playWhenReady }
      Mode.Web -> webInstance?.evaluateJavascript(
        TOGGLE_JS,
        null,
      )
    }
  }

  fun stop() {
    // Wrapped so a failing player or page call cannot skip the state reset below.
    runCatching {
      playerInstance?.apply { pause(); stop(); clearMediaItems() }
      webInstance?.evaluateJavascript(PAUSE_JS, null)
    }
    // The loop keeps running after this, but sample returns early until publish is called again.
    ref = null
    loadedId = null
    userPaused = false
    nowPlaying = null
  }

  private fun startPolling() {
    // The loop is never removed here, so later calls do nothing.
    if (polling != null) return
    val runnable = object : Runnable {
      override fun run() {
        sample()
        ticker.postDelayed(this, POLL_INTERVAL_MS)
      }
    }
    polling = runnable
    ticker.postDelayed(runnable, POLL_INTERVAL_MS / 2)
  }

  // Reads state off whichever player is loaded. Asynchronous for the WebView, so the
  // value reported can lag by a beat.
  private fun sample() {
    // Read once, so every value published by this sample belongs to the same ref.
    val current = ref ?: return
    when (mode) {
      Mode.Native -> {
        val player = playerInstance ?: return
        // An emptied player, such as after stop, is left idle and unreported.
        if (player.mediaItemCount == 0) return
        // Keep playing while no VaskVideo screen is showing. An explicit pause from
        // the person is the one pause that is allowed to stick, so it is left alone.
        val wantsToPlay = !screenVisible &&
          !userPaused &&
          !player.isPlaying &&
          player.playbackState != Player.STATE_IDLE &&
          player.playbackState != Player.STATE_ENDED
        // Idle and ended states are excluded, since play alone would not restart them.
        if (wantsToPlay) runCatching { player.play() }
        // Counted as playing as soon as play was asked for.
        val playing = wantsToPlay || player.isPlaying
        val position = runCatching { player.currentPosition }.getOrDefault(0L)
        // Any other state, or a negative unknown duration, is reported as 0.
        val duration = if (player.playbackState == Player.STATE_READY) player.duration else 0L
        publish(current, playing, position, duration.coerceAtLeast(0L))
      }
      Mode.Web -> {
        val view = webInstance ?: return
        ensureVisibleState(view)
        view.evaluateJavascript(
          WEB_STATE_JS,
        ) { raw ->
          val parts = raw?.trim()?.removeSurrounding("\"")?.split("|") ?: return@evaluateJavascript
          if (parts.size < 3) return@evaluateJavascript
          val pausedByPage = parts[0] == "0"
          // No screen is showing it: keep it playing unless the person paused it.
          val wantsToPlay = !screenVisible && !userPaused && pausedByPage
          if (wantsToPlay) {
            view.evaluateJavascript(RESUME_JS, null)
          }
          // Back on a screen: resume what was playing when it was parked.
          val returning = screenVisible && resumeOnReturn && !userPaused && pausedByPage
          if (returning) {
            resumeOnReturn = false
            view.evaluateJavascript(RESUME_JS, null)
          }
          // Reported as playing as soon as a resume was sent, before the page confirms it.
          val playing = wantsToPlay || returning || !pausedByPage
          publish(
            current,
            isPlaying = playing,
            positionMs = (parts[1].toLongOrNull() ?: 0L) * 1_000L,
            durationMs = (parts[2].toLongOrNull() ?: 0L) * 1_000L,
          )
        }
      }
    }
  }

  /**
   * Builds the snapshot from the ref's identity fields plus the sampled playback values.
   */
  private fun publish(current: VaskVideoRef, isPlaying: Boolean, positionMs: Long, durationMs: Long) {
    val next = VaskVideoNowPlaying(
      videoId = current.videoId,
      title = current.title,
      author = current.author,
      isPlaying = isPlaying,
      positionMs = positionMs,
      durationMs = durationMs,
    )
    // Only publish when something actually changed, so unchanged samples cause no
    // recomposition.
    if (nowPlaying != next) nowPlaying = next
  }
}
