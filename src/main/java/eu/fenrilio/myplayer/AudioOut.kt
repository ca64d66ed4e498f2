package eu.fenrilio.myplayer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Build
import androidx.media3.common.Format
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Politique de sortie audio et diagnostic : un mode de sortie simple et un état lisible de ce qui
 * joue réellement.
 */
object AudioOut {
    /** Modes de sortie audio (réglage). */
    const val MODE_AUTO = ""                       // défaut : capacités réelles de la sortie
    /**
     * Any other stored mode value falls through to the output's real capabilities.
     */
    const val MODE_PCM = "pcm"
    const val MODE_PASSTHROUGH = "passthrough"

    /** Force le PCM pour le reste de la session. */
    @Volatile var sessionPcm = false

    /** Capacités annoncées au sink pour forcer le passthrough, quelle que soit la sortie réelle. */
    private val forcedPassthrough = AudioCapabilities(
        intArrayOf(
            AudioFormat.ENCODING_PCM_16BIT,
            AudioFormat.ENCODING_AC3,          // AC3
            AudioFormat.ENCODING_E_AC3,        // E-AC3
            AudioFormat.ENCODING_E_AC3_JOC,    // E-AC3 JOC (Atmos)
            AudioFormat.ENCODING_DTS,
            AudioFormat.ENCODING_DTS_HD,
        ),
        8,  // max 7.1
    )

    /** Encodages compressés interrogés pour le diagnostic des capacités. */
    private val passthroughEncodings = intArrayOf(
        AudioFormat.ENCODING_AC3,
        AudioFormat.ENCODING_E_AC3,
        AudioFormat.ENCODING_E_AC3_JOC,
        AudioFormat.ENCODING_AC4,
        AudioFormat.ENCODING_DTS,
        AudioFormat.ENCODING_DTS_HD,
        AudioFormat.ENCODING_DOLBY_TRUEHD,
    )

    /** Fabrique de renderers selon la politique : PCM imposé → capacités PCM seules ;
     *  passthrough → capacités forcées ; sinon capacités réelles de la sortie.
     *  @param forcePcm impose le PCM. */
    fun renderersFactory(ctx: Context, forcePcm: Boolean): DefaultRenderersFactory {
        val caps = when {
            // Order matters: a PCM request from the caller, session or setting outranks
            // passthrough.
            forcePcm || sessionPcm || Settings.audioMode == MODE_PCM -> pcmOnly
            Settings.audioMode == MODE_PASSTHROUGH -> forcedPassthrough
            // A test override that claims passthrough even when the mode is automatic.
            Settings.audioTestCaps == "claim" -> forcedPassthrough
            else -> null // AUTO : capacités réelles
        }
        // Null keeps the stock factory, so the sink queries the real output.
        return if (caps == null) DefaultRenderersFactory(ctx)
        else object : DefaultRenderersFactory(ctx) {
            // Only the capabilities are replaced; the float and playback-params flags are
            // forwarded unchanged.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink = DefaultAudioSink.Builder()
                .setAudioCapabilities(caps)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        }
    }

    /** Mode de sortie ACTIF pour la session courante (statut, toast, diagnostic). */
    fun pcmActive(forcePcm: Boolean): Boolean =
        forcePcm || sessionPcm || Settings.audioMode == MODE_PCM

    /** Trace la piste réellement ouverte : encodage, fréquence et format source. */
    fun noteTrack(cfg: AudioSink.AudioTrackConfig, source: Format?) {
        // Any encoding outside these five is labelled as passthrough.
        val pcm = cfg.encoding == AudioFormat.ENCODING_PCM_16BIT ||
            cfg.encoding == AudioFormat.ENCODING_PCM_FLOAT ||
            cfg.encoding == AudioFormat.ENCODING_PCM_32BIT ||
            cfg.encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ||
            cfg.encoding == AudioFormat.ENCODING_PCM_8BIT
        // Channel count is the number of bits set in the mask; a 5.1 mask has 6 bits, giving
        // "5.1".
        val what = if (pcm) "PCM " + channelsLabel(Integer.bitCount(cfg.channelConfig))
                   else "Passthrough " + encodingName(cfg.encoding)
        val src = source?.let {
            // Keeps the MIME subtype, e.g. "audio/eac3" gives "EAC3"; a missing type shows "?".
            val short = (it.sampleMimeType?.substringAfter('/')?.uppercase(Locale.ROOT) ?: "?") +
                if (it.channelCount > 0) " " + channelsLabel(it.channelCount) else ""
            " ← source $short"
        }.orEmpty()
        // Integer division truncates, so 44100 Hz shows as "44 kHz".
        Settings.audioLastStart = "${fmt.format(Date())} · $what ${cfg.sampleRate / 1000} kHz$src"
        // The ok flag always matches the latest start or failure entry.
        Settings.audioLastOk = true
    }

    /** Trace une initialisation de piste en échec. */
    fun noteFailure(code: String, source: Format?) {
        // With no source or MIME type, the suffix is empty.
        val src = source?.sampleMimeType?.let { " (source ${it.substringAfter('/').uppercase(Locale.ROOT)})" }.orEmpty()
        Settings.audioLastStart = "${fmt.format(Date())} · échec $code$src"
        Settings.audioLastOk = false
    }

    /** Trace un repli après l'échec « code » sur la source donnée. */
    fun noteFallback(code: String, source: Format?) {
        val src = source?.sampleMimeType?.let { " · source ${it.substringAfter('/').uppercase(Locale.ROOT)}" }.orEmpty()
        // Kept in its own field so it never overwrites the last start or failure entry.
        Settings.audioFallbackNote = "${fmt.format(Date())} · après $code$src"
    }

    // ── Affichages lisibles (diagnostic) ──

    /** Capacités réelles de la sortie. */
    fun describeCapabilities(ctx: Context): String {
        // Any failure reading capabilities is reported as "?".
        val caps = try { AudioCapabilities.getCapabilities(ctx) } catch (_: Exception) { return "?" }
        // Only the encodings listed in passthroughEncodings are checked.
        val encs = passthroughEncodings.filter { caps.supportsEncoding(it) }.map { encodingName(it) }
        val pt = if (encs.isEmpty()) "PCM uniquement" else encs.joinToString(", ")
        return "$pt · ${channelsLabel(caps.maxChannelCount, detailed = true)}"
    }

    /** Périphériques de sortie, avec leurs formats compressés et leur nombre de canaux. */
    fun describeDevices(ctx: Context): String {
        // getDevices requires API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "—"
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return "—"
        val outs = try { am.getDevices(AudioManager.GET_DEVICES_OUTPUTS) } catch (_: Exception) { return "?" }
        // No output device at all gives "aucune" rather than an empty string.
        if (outs.isEmpty()) return "aucune"
        // Identical entries are merged, e.g. two USB devices that share a label and formats.
        return outs.map { d ->
            val encs = d.encodings
                .filter { it != AudioFormat.ENCODING_PCM_16BIT && it != AudioFormat.ENCODING_PCM_8BIT && it != AudioFormat.ENCODING_PCM_FLOAT && it != AudioFormat.ENCODING_DEFAULT /* hors PCM et défaut */ }
                .map { encodingName(it) }
            // An empty channel list gives null, and the channel part is then left out.
            val ch = d.channelCounts.maxOrNull()
            val meta = buildList {
                if (encs.isNotEmpty()) add(encs.joinToString(", "))
                if (ch != null) add(channelsLabel(ch, detailed = true))
            }.joinToString(" · ")
            deviceName(d.type) + if (meta.isNotEmpty()) " ($meta)" else ""
        }.distinct().joinToString(", ")
    }

    /** Nom lisible d'un encodage android.media.AudioFormat. */
    fun encodingName(e: Int): String = when (e) {
        AudioFormat.ENCODING_PCM_16BIT -> "PCM 16 bits"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM flottant"
        AudioFormat.ENCODING_AC3 -> "AC3"
        AudioFormat.ENCODING_E_AC3 -> "E-AC3"
        AudioFormat.ENCODING_DTS -> "DTS"
        AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
        AudioFormat.ENCODING_MP3 -> "MP3"
        AudioFormat.ENCODING_AAC_LC -> "AAC"
        AudioFormat.ENCODING_DOLBY_TRUEHD -> "TrueHD"
        AudioFormat.ENCODING_AC4 -> "AC-4"
        AudioFormat.ENCODING_E_AC3_JOC -> "E-AC3 JOC"
        else -> "format $e" // identifiant constant android.media.AudioFormat.*
    }

    private fun deviceName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Haut-parleur"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
        // Both USB types share one label, so identical entries can collapse.
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET -> "USB"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Casque"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth"
        AudioDeviceInfo.TYPE_LINE_ANALOG -> "Analogique"
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Optique/SPDIF"
        AudioDeviceInfo.TYPE_TELEPHONY -> "Téléphonie"
        else -> "sortie $type"
    }

    /** detailed = true : toujours « n canaux » ; sinon libellés courants (« stéréo », « 5.1 », « 7.1 »). */
    private fun channelsLabel(n: Int, detailed: Boolean = false): String = when {
        // Zero or negative counts display "?".
        n <= 0 -> "?"
        n == 1 -> "mono"
        n == 2 && !detailed -> "stéréo"
        n == 6 && !detailed -> "5.1"
        n == 8 && !detailed -> "7.1"
        else -> "$n canaux"
    }

    /**
     * The library's default capabilities, used when PCM is imposed.
     */
    private val pcmOnly get() = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
    /**
     * A new formatter on each access, because SimpleDateFormat is not thread-safe.
     */
    private val fmt get() = SimpleDateFormat("HH:mm", Locale.getDefault())
}
