/*
 * Loads and saves the app's settings and operator credentials, keeping secrets out of unencrypted
 * storage. At construction, openPrefs picks one SharedPreferences backend: an encrypted store
 * backed by an AES-256-GCM master key, a test-only file when the build fingerprint is
 * "robolectric", or an in-memory MemoryPrefs holding only non-secret values. Every property then
 * reads and writes through that single backend. Before the switch, any plain-file data is moved
 * into the encrypted store, or, when encryption fails, its secret keys are erased. Session and
 * rental helpers remove groups of keys together.
 */
package com.calralor.rfidbridge

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Configuración persistente de la app.
 * El almacenamiento real usa EncryptedSharedPreferences (Keystore).
 * Si el Keystore falla, NO usamos prefs en claro:
 * secretos solo en memoria para esta ejecución (el login no persiste).
 */
class AppPrefs(context: Context) {
    /**
     * This must stay above the next line, because property initializers run in declaration order
     * and openPrefs reads appContext; moving it lower would leave it null during openPrefs.
     */
    private val appContext = context.applicationContext

    /**
     * openPrefs runs once here, and every accessor below uses the backend it returns for the life
     * of this object.
     */
    private val opened = openPrefs()
    private val sp = opened.prefs
    /**
     * When true, the secret accessors return empty strings and their setters ignore writes.
     */
    val secureStoreFailed: Boolean = opened.failed
    /** Secretos y ajustes solo en memoria (Keystore no disponible). Desaparecen al cerrar la app. */
    val secureStoreVolatile: Boolean = opened.volatile

    /**
     * Groups the chosen backend with the two flags that are exposed through secureStoreFailed and
     * secureStoreVolatile.
     */
    private data class Opened(
        val prefs: SharedPreferences,
        val failed: Boolean,
        val volatile: Boolean = false,
    )

    private fun openPrefs(): Opened {
        /**
         * The plain file is opened first so both branches can use it: the success path migrates
         * it, and the failure path wipes its secrets and copies the rest.
         */
        val plainPrefs = appContext.getSharedPreferences(PREFS_PLAIN, Context.MODE_PRIVATE)
        return try {
            val masterKey =
                MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
            val secure =
                EncryptedSharedPreferences.create(
                    appContext,
                    PREFS_SECURE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            // Migration happens only after the encrypted store has opened without throwing, so old
            // plain data is never cleared unless it has somewhere to go.
            migratePlainToSecure(plainPrefs, secure)
            Opened(secure, failed = false)
        } catch (e: Throwable) {
            Log.e(TAG, "Almacén cifrado no disponible; sesión solo en memoria", e)
            Log.e(CrashLog.TAG, "Keystore", e)
            // No dejar tokens en prefs en claro: borrar secretos y usar memoria.
            wipeSecrets(plainPrefs)
            // Without an encrypted store, the outcome is either "test" or "closed"; "closed" takes
            // the else branch and falls back to memory.
            val mode = credentialStoreMode(secureOpened = false, fingerprint = Build.FINGERPRINT)
            if (mode == "test") {
                Opened(appContext.getSharedPreferences(PREFS_TEST, Context.MODE_PRIVATE), failed = false)
            } else {
                memoryFallback(plainPrefs)
            }
        }
    }

    /** Solo no-secretos persisten; credenciales viven en RAM hasta cerrar la app. */
    private fun memoryFallback(plain: SharedPreferences): Opened {
        // Non-secret settings such as the server URL and reader survive this run. Secrets start
        // empty and are lost when the process ends.
        val mem = MemoryPrefs()
        copyNonSecrets(plain, mem)
        return Opened(mem, failed = false, volatile = true)
    }

    private fun failClosed(plain: SharedPreferences): Opened {
        val mem = MemoryPrefs()
        copyNonSecrets(plain, mem)
        return Opened(mem, failed = true)
    }

    /**
     * commit is synchronous, so the secrets are gone from the plain file before this method
     * returns.
     */
    private fun wipeSecrets(plain: SharedPreferences) {
        plain.edit()
            .remove(KEY_API_KEY)
            .remove(KEY_SESSION)
            .remove(KEY_OPERATOR)
            .remove(KEY_OPERATOR_ID)
            .commit()
    }

    /**
     * Keys in SECRET_KEYS are skipped. Only String, Int, Boolean, Long and Float values are
     * copied, so string sets are dropped.
     */
    private fun copyNonSecrets(from: SharedPreferences, to: SharedPreferences) {
        val ed = to.edit()
        from.all.forEach { (k, v) ->
            if (k in SECRET_KEYS) return@forEach
            when (v) {
                is String -> ed.putString(k, v)
                is Int -> ed.putInt(k, v)
                is Boolean -> ed.putBoolean(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
            }
        }
        ed.commit()
    }

    /**
     * An in-memory SharedPreferences. Edits are staged in pending and reach m only on commit or
     * apply, and registered listeners are never called.
     */
    private class MemoryPrefs : SharedPreferences {
        private val m = mutableMapOf<String, Any?>()
        /**
         * This returns the backing map itself, not a copy.
         */
        override fun getAll(): Map<String, *> = m
        override fun getString(key: String?, defValue: String?): String? =
            m[key] as? String ?: defValue
        @Suppress("UNCHECKED_CAST")
        override fun getStringSet(key: String?, defValues: Set<String>?): Set<String>? =
            m[key] as? Set<String> ?: defValues
        override fun getInt(key: String?, defValue: Int): Int = m[key] as? Int ?: defValue
        override fun getLong(key: String?, defValue: Long): Long = m[key] as? Long ?: defValue
        override fun getFloat(key: String?, defValue: Float): Float = m[key] as? Float ?: defValue
        override fun getBoolean(key: String?, defValue: Boolean): Boolean =
            m[key] as? Boolean ?: defValue
        override fun contains(key: String?): Boolean = m.containsKey(key)
        override fun edit(): SharedPreferences.Editor = object : SharedPreferences.Editor {
            private val pending = mutableMapOf<String, Any?>()
            override fun putString(key: String, value: String?) = apply { pending[key] = value }
            override fun putStringSet(key: String, values: MutableSet<String>?) =
                apply { pending[key] = values }
            override fun putInt(key: String, value: Int) = apply { pending[key] = value }
            override fun putLong(key: String, value: Long) = apply { pending[key] = value }
            override fun putFloat(key: String, value: Float) = apply { pending[key] = value }
            override fun putBoolean(key: String, value: Boolean) = apply { pending[key] = value }
            // A null staged by remove makes commit delete the key instead of storing null.
            override fun remove(key: String) = apply { pending[key] = null }
            // Unlike other edits, clear empties the stored map at once, before any commit.
            override fun clear() = apply { pending.clear(); m.clear() }
            override fun commit(): Boolean {
                // Staged changes are applied in insertion order. For example, putString("a","x")
                // followed by remove("a") leaves "a" absent.
                pending.forEach { (k, v) ->
                    if (v == null) m.remove(k) else m[k] = v
                }
                pending.clear()
                return true
            }
            override fun apply() {
                commit()
            }
        }
        override fun registerOnSharedPreferenceChangeListener(
            listener: SharedPreferences.OnSharedPreferenceChangeListener?,
        ): Unit = Unit

        override fun unregisterOnSharedPreferenceChangeListener(
            listener: SharedPreferences.OnSharedPreferenceChangeListener?,
        ): Unit = Unit
    }

    private fun migratePlainToSecure(plain: SharedPreferences, secure: SharedPreferences) {
        // Three cases: an empty plain file does nothing; if the encrypted store already has data,
        // it wins and the plain file is just emptied; otherwise the plain values are copied
        // across.
        val all = plain.all
        if (all.isEmpty()) return
        if (secure.all.isNotEmpty()) {
            plain.edit().clear().commit()
            return
        }
        val ed = secure.edit()
        for ((k, v) in all) {
            // Only the same five scalar types as copyNonSecrets are carried over; string sets are
            // not migrated.
            when (v) {
                is String -> ed.putString(k, v)
                is Int -> ed.putInt(k, v)
                is Boolean -> ed.putBoolean(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
            }
        }
        // apply updates the encrypted store in memory at once, so the plain file can be cleared
        // safely on the next line.
        ed.apply()
        plain.edit().clear().commit()
    }

    /**
     * The setter trims spaces and then trailing slashes, so " a/b// " is saved as "a/b".
     */
    var serverUrl: String
        get() = sp.getString(KEY_URL, "https://rfid-backend.example") ?: ""
        set(v) = sp.edit().putString(KEY_URL, v.trim().trimEnd('/')).apply()

    /**
     * Unlike the session fields, the API key is trimmed before it is saved.
     */
    var apiKey: String
        get() = if (secureStoreFailed) "" else sp.getString(KEY_API_KEY, "") ?: ""
        set(v) {
            if (secureStoreFailed) return
            sp.edit().putString(KEY_API_KEY, v.trim()).apply()
        }

    var location: String
        get() = sp.getString(KEY_LOCATION, BuildConfig.DEFAULT_LOCATION) ?: ""
        set(v) = sp.edit().putString(KEY_LOCATION, v.trim()).apply()

    var readerId: String
        get() = sp.getString(KEY_READER, "") ?: ""
        set(v) = sp.edit().putString(KEY_READER, v.trim()).apply()

    /**
     * When nothing is stored, the default is built again on each read and is not persisted until
     * it is set explicitly.
     */
    var deviceId: String
        get() = sp.getString(KEY_DEVICE, defaultDeviceId()) ?: ""
        set(v) = sp.edit().putString(KEY_DEVICE, v.trim()).apply()

    private fun defaultDeviceId(): String {
        val androidId =
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return "${devicePrefix()}-$androidId"
    }

    internal fun devicePrefix(): String {
        val mfr = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // Checks run in order, and the first match wins. A generic manufacturer with a model
        // containing "C72" gets "C72"; anything unmatched gets "HH".
        return when {
            mfr.contains("sunmi", ignoreCase = true) -> "L3"
            mfr.contains("chainway", ignoreCase = true) || model.contains("C72", ignoreCase = true) -> "C72"
            else -> "HH" // handheld genérico
        }
    }

    /** Servidor, API key y lector configurados. */
    val isConfigured: Boolean get() =
        serverUrl.isNotBlank() &&
            apiKey.isNotBlank() &&
            readerId.isNotBlank()

    // ── Sesión de operador ──
    var sessionToken: String
        get() = if (secureStoreFailed) "" else sp.getString(KEY_SESSION, "") ?: ""
        set(v) {
            if (secureStoreFailed) return
            sp.edit().putString(KEY_SESSION, v).apply()
        }

    var operatorProfile: String
        get() = if (secureStoreFailed) "" else sp.getString(KEY_OPERATOR, "") ?: ""
        set(v) {
            if (secureStoreFailed) return
            sp.edit().putString(KEY_OPERATOR, v).apply()
        }

    var operatorId: String
        get() = if (secureStoreFailed) "" else sp.getString(KEY_OPERATOR_ID, "") ?: ""
        set(v) {
            if (secureStoreFailed) return
            sp.edit().putString(KEY_OPERATOR_ID, v).apply()
        }

    // ── Campos y ajustes (no sensibles) ──
    var rfMode: String
        get() = sp.getString(KEY_RF_MODE, "uhf") ?: "uhf"
        set(v) = sp.edit().putString(KEY_RF_MODE, v).apply()

    /** Potencia UHF, limitada a 5..30. */
    var uhfPower: Int
        get() = sp.getInt(KEY_UHF_POWER, 30).coerceIn(5, 30)
        set(v) = sp.edit().putInt(KEY_UHF_POWER, v.coerceIn(5, 30)).apply()

    var rentalProjectId: String
        get() = sp.getString(KEY_RENTAL_ID, "") ?: ""
        set(v) = sp.edit().putString(KEY_RENTAL_ID, v).apply()

    var rentalProjectRef: String
        get() = sp.getString(KEY_RENTAL_REF, "") ?: ""
        set(v) = sp.edit().putString(KEY_RENTAL_REF, v).apply()

    var rentalMode: String
        get() = sp.getString(KEY_RENTAL_MODE, "") ?: ""
        set(v) = sp.edit().putString(KEY_RENTAL_MODE, v).apply()

    /**
     * The project reference is not required; only the id and the mode must be non-blank.
     */
    fun isRentalActive(): Boolean = rentalProjectId.isNotBlank() && rentalMode.isNotBlank()

    /**
     * All three rental keys are removed in one edit, so they are cleared together.
     */
    fun clearRental() {
        sp.edit()
            .remove(KEY_RENTAL_ID)
            .remove(KEY_RENTAL_REF)
            .remove(KEY_RENTAL_MODE)
            .apply()
    }

    var continuousScan: Boolean
        get() = sp.getBoolean(KEY_CONTINUOUS, true)
        set(v) = sp.edit().putBoolean(KEY_CONTINUOUS, v).apply()

    var operatorMustChangePassword: Boolean
        get() = sp.getBoolean(KEY_MUST_CHANGE_PASSWORD, false)
        set(v) = sp.edit().putBoolean(KEY_MUST_CHANGE_PASSWORD, v).apply()

    // ── Modo captura ──
    /** Área/zona activa del conteo. Vacío = sin área. */
    var captureArea: String
        get() = sp.getString(KEY_CAPTURE_AREA, "") ?: ""
        set(v) = sp.edit().putString(KEY_CAPTURE_AREA, v).apply()

    /** Id de la sesión de captura en curso. Vacío = sin sesión. */
    var captureSessionId: String
        get() = sp.getString(KEY_CAPTURE_SESSION, "") ?: ""
        set(v) = sp.edit().putString(KEY_CAPTURE_SESSION, v).apply()

    val isLoggedIn: Boolean get() = sessionToken.isNotBlank()

    /** Última sincronización del catálogo. */
    var lastCatalogSyncAt: String?
        get() = sp.getString(KEY_LAST_CATALOG_SYNC, null)
        set(v) = sp.edit().putString(KEY_LAST_CATALOG_SYNC, v).apply()

    var lastUsername: String
        get() = sp.getString(KEY_LAST_USERNAME, "") ?: ""
        set(v) = sp.edit().putString(KEY_LAST_USERNAME, v.trim()).apply()

    /** Dirección MAC de la impresora Bluetooth vinculada (vacío = ninguna). */
    var printerMac: String
        get() = sp.getString(KEY_PRINTER_MAC, "") ?: ""
        set(v) = sp.edit().putString(KEY_PRINTER_MAC, v.trim()).apply()

    /**
     * This logs out the operator but keeps the API key, server, reader and lastUsername, as well
     * as the capture area and session. Rental keys are removed in a second edit through
     * clearRental.
     */
    fun clearSession() {
        sp.edit()
            .remove(KEY_SESSION)
            .remove(KEY_OPERATOR)
            .remove(KEY_OPERATOR_ID)
            .remove(KEY_MUST_CHANGE_PASSWORD)
            .apply()
        clearRental()
    }

    companion object {
        private const val TAG = "AppPrefs"
        private const val PREFS_PLAIN = "rfid_bridge"
        private const val PREFS_SECURE = "rfid_bridge_secure"
        private const val PREFS_TEST = "rfid_bridge_robolectric"

        /**
         * Decide el backend del almacén de credenciales. Sin Keystore: pruebas (Robolectric)
         * usan prefs de test; el device real NO cae a prefs en claro (fail-closed → memoria).
         */
        internal fun credentialStoreMode(secureOpened: Boolean, fingerprint: String): String =
            when {
                secureOpened -> "encrypted"
                fingerprint == "robolectric" -> "test"
                else -> "closed"
            }
        private const val KEY_URL = "server_url"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_LOCATION = "location"
        private const val KEY_READER = "reader_id"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_SESSION = "session_token"
        private const val KEY_OPERATOR = "operator_profile"
        private const val KEY_OPERATOR_ID = "operator_id"
        private const val KEY_RF_MODE = "rf_mode"
        private const val KEY_UHF_POWER = "uhf_power"
        private const val KEY_RENTAL_ID = "rental_project_id"
        private const val KEY_CAPTURE_AREA = "capture_area"
        private const val KEY_CAPTURE_SESSION = "capture_session"
        private const val KEY_RENTAL_REF = "rental_project_ref"
        private const val KEY_RENTAL_MODE = "rental_mode"
        private const val KEY_CONTINUOUS = "continuous_scan"
        private const val KEY_MUST_CHANGE_PASSWORD = "must_change_password"
        private const val KEY_LAST_CATALOG_SYNC = "last_catalog_sync"
        private const val KEY_LAST_USERNAME = "last_username"
        private const val KEY_PRINTER_MAC = "printer_mac"
        /**
         * These must match the keys removed by wipeSecrets and guarded by secureStoreFailed. A
         * secret missing from this set would be copied into the memory fallback.
         */
        private val SECRET_KEYS = setOf(KEY_API_KEY, KEY_SESSION, KEY_OPERATOR, KEY_OPERATOR_ID)
    }

}
