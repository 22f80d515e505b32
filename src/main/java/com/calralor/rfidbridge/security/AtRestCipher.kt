package com.calralor.rfidbridge.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Cifrado en reposo de la cola de lecturas y del historial de conteo.
 *
 * Texto sellado: `RBENC1:` + base64(IV de 12 bytes + cifrado AES-256-GCM con su etiqueta). La
 * clave se genera y se queda en el almacén de claves de la plataforma (AndroidKeyStore). Ante
 * cualquier fallo se devuelve null, nunca el texto en claro.
 */
object AtRestCipher {
    private const val TAG = "AtRestCipher"
    private const val PREFIX = "RBENC1:"
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "rfidbridge_at_rest_v1"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile
    private var cachedKey: SecretKey? = null

    fun isSealed(text: String): Boolean = text.startsWith(PREFIX)

    /** true si la clave del almacén existe o se pudo crear. */
    fun available(): Boolean = key() != null

    fun encryptUtf8(plain: String): String? = try {
        val secret = key() ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The key store picks the IV itself; a caller-chosen IV would be refused.
        cipher.init(Cipher.ENCRYPT_MODE, secret)
        val iv = cipher.iv
        if (iv == null || iv.size != IV_BYTES) throw IllegalStateException("IV inesperado")
        val sealed = iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        PREFIX + Base64.encodeToString(sealed, Base64.NO_WRAP)
    } catch (t: Throwable) {
        Log.e(TAG, "no se pudo cifrar", t)
        null
    }

    /** Callers only pass sealed text; anything else gives null, as does a wrong key or tag. */
    fun decryptUtf8(sealed: String): String? = try {
        if (!isSealed(sealed)) {
            null
        } else {
            val secret = key() ?: return null
            val bytes = Base64.decode(sealed.substring(PREFIX.length), Base64.NO_WRAP)
            if (bytes.size <= IV_BYTES) throw IllegalArgumentException("texto sellado corto")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
            String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
        }
    } catch (t: Throwable) {
        Log.e(TAG, "no se pudo descifrar", t)
        null
    }

    /** La clave del almacén; se crea la primera vez. null si el almacén no está. */
    @Synchronized
    private fun key(): SecretKey? {
        cachedKey?.let { return it }
        return try {
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            val key = (ks.getKey(ALIAS, null) as? SecretKey) ?: generate()
            cachedKey = key
            key
        } catch (t: Throwable) {
            Log.e(TAG, "almacén de claves no disponible", t)
            null
        }
    }

    private fun generate(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }
}
