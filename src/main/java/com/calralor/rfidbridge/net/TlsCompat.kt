package com.calralor.rfidbridge.net

import android.content.Context
import com.calralor.rfidbridge.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.IOException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Compatibilidad TLS/red para el cliente.
 *
 * Arma un trust store programatico: anclas del sistema + las dos raices ISRG Root X1/X2
 * (en res/raw). Ademas desactiva redirects y aplica una allowlist de host.
 */
object TlsCompat {

    @Volatile private var socketFactory: SSLSocketFactory? = null
    @Volatile private var trustManager: X509TrustManager? = null

    fun install(context: Context) {
        // Any failure inside runCatching is swallowed and leaves both fields null, so a later call
        // retries.
        if (trustManager != null) return
        runCatching {
            val cf = CertificateFactory.getInstance("X.509")
            val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }

            // Anclas del sistema (mantiene TODO el resto de las raices).
            val sysTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            sysTmf.init(null as KeyStore?)
            val sysTm = sysTmf.trustManagers.firstOrNull() as? X509TrustManager
            // The custom store replaces the platform anchors, so they are copied in. Without this
            // only the two ISRG roots would be trusted.
            sysTm?.acceptedIssuers?.forEachIndexed { i, cert ->
                ks.setCertificateEntry("sys-$i", cert)
            }

            // Raices ISRG (Let's Encrypt) desde res/raw.
            listOf(R.raw.isrgrootx1, R.raw.isrgrootx2).forEachIndexed { i, resId ->
                context.resources.openRawResource(resId).use { stream ->
                    val cert = cf.generateCertificate(stream)
                    if (cert is X509Certificate) ks.setCertificateEntry("isrg-$i", cert)
                }
            }

            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(ks)
            // With no X509 manager nothing is stored, and applyTo keeps OkHttp's default trust.
            val tm = tmf.trustManagers.firstOrNull() as? X509TrustManager ?: return@runCatching
            val ctx = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(tm), null)
            }
            socketFactory = ctx.socketFactory
            trustManager = tm
        }
    }

    /** Aplica TLS + seguridad de red a un OkHttpClient. */
    fun applyTo(builder: OkHttpClient.Builder) {
        // The application interceptor only sees the first request. With redirects off, a 3xx
        // cannot lead to a host the allowlist never checked.
        builder.followRedirects(false).followSslRedirects(false)
        // Read once here, so clients built before install keep the default trust.
        val sf = socketFactory
        val tm = trustManager
        if (sf != null && tm != null) {
            builder.sslSocketFactory(sf, tm)
        }
        builder.addInterceptor(Interceptor { chain ->
            val req = chain.request()
            if (!HostAllowlist.isAllowed(req.url)) {
                // Thrown before the network is touched, so nothing is sent to that host.
                throw IOException("host no permitido: ${req.url.host}")
            }
            chain.proceed(req)
        })
    }
}
