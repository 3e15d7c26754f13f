// Stands in for the audio routing library livekit-android 2.8.1 is built against
// (com.github.davidliu:audioswitch, published on JitPack only and not served here). Only the members
// LiveKit's AudioSwitchHandler and the app call: the output devices come from AudioManager, the
// first available one of the preferred classes is selected, activate() takes the audio mode, audio
// focus and speakerphone routing for the selected device, stop() gives them back.
package com.twilio.audioswitch

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager

sealed class AudioDevice(val name: String) {
    class BluetoothHeadset(name: String = "Bluetooth") : AudioDevice(name)
    class WiredHeadset(name: String = "Wired Headset") : AudioDevice(name)
    class Earpiece(name: String = "Earpiece") : AudioDevice(name)
    class Speakerphone(name: String = "Speakerphone") : AudioDevice(name)

    override fun equals(other: Any?): Boolean = other != null && other::class == this::class && (other as AudioDevice).name == name
    override fun hashCode(): Int = this::class.hashCode() * 31 + name.hashCode()
}

abstract class AbstractAudioSwitch(
    context: Context,
    private val loggingEnabled: Boolean,
    private val focusListener: AudioManager.OnAudioFocusChangeListener,
    private val preferredDeviceList: List<Class<out AudioDevice>>,
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var manageAudioFocus = true
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    var focusMode = AudioManager.AUDIOFOCUS_GAIN
    var audioStreamType = AudioManager.STREAM_VOICE_CALL
    var audioAttributeUsageType = android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION
    var audioAttributeContentType = android.media.AudioAttributes.CONTENT_TYPE_SPEECH
    var forceHandleAudioRouting = false

    var selectedAudioDevice: AudioDevice? = null; private set
    private var userSelected: AudioDevice? = null
    private var listener: ((List<AudioDevice>, AudioDevice?) -> Unit)? = null
    private var focusRequest: AudioFocusRequest? = null
    private var savedMode: Int? = null

    val availableAudioDevices: List<AudioDevice>
        get() = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
            when (info.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDevice.BluetoothHeadset(info.productName?.toString() ?: "Bluetooth")
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDevice.WiredHeadset()
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.Earpiece()
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.Speakerphone()
                else -> null
            }
        }.distinct()

    /**
     * Enumerates the outputs only once: no device-change callbacks or broadcast receivers are
     * registered, so the listener is called again only from selectDevice, unlike the library's
     * AudioSwitch, which keeps calling it as headsets connect and disconnect.
     */
    fun start(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        this.listener = listener
        enumerate()
    }

    fun stop() {
        deactivate()
        listener = null
    }

    fun activate() {
        if (savedMode == null) savedMode = audioManager.mode
        audioManager.mode = audioMode
        if (manageAudioFocus && focusRequest == null) {
            focusRequest = AudioFocusRequest.Builder(focusMode)
                .setAudioAttributes(android.media.AudioAttributes.Builder().setUsage(audioAttributeUsageType).setContentType(audioAttributeContentType).build())
                .setOnAudioFocusChangeListener(focusListener).build()
                .also(audioManager::requestAudioFocus)
        }
        route()
    }

    fun selectDevice(device: AudioDevice?) {
        userSelected = device
        enumerate()
        if (savedMode != null) route()
    }

    private fun deactivate() {
        focusRequest?.let(audioManager::abandonAudioFocusRequest)
        focusRequest = null
        savedMode?.let { audioManager.mode = it }
        savedMode = null
        audioManager.isSpeakerphoneOn = false
    }

    private fun enumerate() {
        val devices = availableAudioDevices
        selectedAudioDevice = userSelected?.takeIf { it in devices }
            ?: preferredDeviceList.firstNotNullOfOrNull { type -> devices.firstOrNull { type.isInstance(it) } }
        if (loggingEnabled) android.util.Log.d("AudioSwitch", "devices=$devices selected=$selectedAudioDevice")
        listener?.invoke(devices, selectedAudioDevice)
    }

    private fun route() {
        audioManager.isSpeakerphoneOn = selectedAudioDevice is AudioDevice.Speakerphone
        // Only the SCO flag is set here and startBluetoothSco is never called, while the library
        // opens the SCO link before it routes audio to a Bluetooth headset.
        audioManager.isBluetoothScoOn = selectedAudioDevice is AudioDevice.BluetoothHeadset
    }
}

class AudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList)

/** The same for devices before API 23, which LiveKit picks by SDK level. */
class LegacyAudioSwitch(
    context: Context,
    loggingEnabled: Boolean,
    audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener,
    preferredDeviceList: List<Class<out AudioDevice>>,
) : AbstractAudioSwitch(context, loggingEnabled, audioFocusChangeListener, preferredDeviceList)
