package eu.fenrilio.myplayer

import android.content.Context
import java.net.NetworkInterface
import kotlin.random.Random

/**
 * Identifiant de l'appareil au format pseudo-MAC « XX:XX:XX:XX:XX:XX » en majuscules.
 *
 * S'il existe une vraie MAC Ethernet/Wi-Fi, on l'utilise telle quelle. Sinon on génère une
 * MAC virtuelle (octet de poids fort « locally administered ») une fois pour toutes, et on la
 * garde en mémoire.
 */
object DeviceId {

    private const val PREFS = "device"
    private const val KEY_MAC = "mac"
    private const val KEY_DEVICE_KEY = "device_key"

    fun mac(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once stored, the value never changes, even if a hardware MAC becomes readable later.
        prefs.getString(KEY_MAC, null)?.let { return it }
        val fresh = readHardwareMac() ?: generateMac()
        prefs.edit().putString(KEY_MAC, fresh).apply()
        return fresh
    }

    /** La clé appareil (deviceKey) enregistrée, ou null. */
    fun savedKey(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEVICE_KEY, null)

    fun saveKey(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_DEVICE_KEY, key).apply()
    }

    /** Tente de récupérer la MAC d'une vraie interface réseau (eth0/wlan0 en priorité). */
    private fun readHardwareMac(): String? = try {
        val wanted = listOf("eth0", "wlan0")
        // Ranks eth0 as 0, wlan0 as 1 and every other interface as 99; the sort is stable, so the
        // others keep their listed order.
        NetworkInterface.getNetworkInterfaces()?.toList()
            ?.sortedBy { wanted.indexOf(it.name).let { i -> if (i < 0) 99 else i } }
            ?.firstNotNullOfOrNull { nif ->
                val bytes = nif.hardwareAddress ?: return@firstNotNullOfOrNull null
                // Only 6-byte addresses with at least one non-zero byte qualify.
                if (bytes.size != 6 || bytes.all { it.toInt() == 0 }) return@firstNotNullOfOrNull null
                bytes.joinToString(":") { "%02X".format(it) }
                    .takeIf { it != "02:00:00:00:00:00" }
            }
    } catch (e: Exception) { null }

    /** MAC virtuelle stable, octet de poids fort « localement administré » (bit 0x02). */
    private fun generateMac(): String {
        val b = ByteArray(5).also { Random.nextBytes(it) }
        // The fixed first byte 02 sets the locally administered bit, followed by five random
        // bytes, for example 02:5C:A1:07:FF:3E.
        return "02:" + b.joinToString(":") { "%02X".format(it) }
    }
}
