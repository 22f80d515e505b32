package com.calralor.rfidbridge.net

import java.net.URI

import okhttp3.HttpUrl

/**
 * Host allow-list: the token is only sent over HTTPS to the baked-in host, or,
 * in debug mode, to any HTTPS host or a lab cleartext endpoint (localhost or a
 * private IPv4 address).
 */
object HostAllowlist {
    fun bakedHost(): String? = hostOf("https://rfid-backend.example")

    /**
     * Debug mode is always false on this path.
     */
    fun isAllowed(url: HttpUrl): Boolean =
        isAllowed(
            requestUrl = url.toString(),
            bakedUrl = "https://rfid-backend.example",
            debug = false,
        )

    fun isAllowed(requestUrl: String, bakedUrl: String, debug: Boolean): Boolean {
        val uri = try { URI(requestUrl.trim()) } catch (_: Throwable) { return false }
        // A URL with user info is refused, so credentials written before the host never pass.
        if (!uri.userInfo.isNullOrEmpty()) return false
        // IPv6 brackets are removed, so "[::1]" compares as "::1" in the lab check.
        val host = uri.host?.lowercase()?.trim()?.removePrefix("[")?.removeSuffix("]") ?: return false
        if (host.isEmpty()) return false
        when (uri.scheme?.lowercase()) {
            "https" -> if (debug) return true else {
                // Outside debug mode only the baked-in host is accepted.
                return host == (hostOf(bakedUrl) ?: return false)
            }
            "http" -> if (debug) return isLabCleartextHost(host)
            else -> return false
        }
        // Plain http outside debug mode reaches this line and is refused.
        return false
    }

    internal fun isLabCleartextHost(host: String): Boolean {
        if (host == "localhost" || host == "::1") return true
        val parts = host.split('.')
        if (parts.size != 4) return false
        // Any non-numeric part rejects the whole host, e.g. "10.0.0.x".
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        return when {
            octets[0] == 10 -> true
            octets[0] == 127 -> true
            octets[0] == 192 && octets[1] == 168 -> true
            octets[0] == 172 && octets[1] in 16..31 -> true
            else -> false
        }
    }

    fun hostOf(url: String): String? = try { URI(url.trim()).host?.lowercase() } catch (_: Throwable) { null }
}
