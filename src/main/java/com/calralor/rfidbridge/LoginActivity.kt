/*
 * Handles operator login against the portal and then enrollment of this device, storing the
 * session, reader identity and API key in AppPrefs. onCreate wires the screen and, when a session
 * already exists, resumes at the right step: forced password change, main screen or enrollment.
 * attemptLogin calls AuthClient on the IO dispatcher and switches to Main to write prefs, then
 * opens the password-change dialog or enrolls. A successful password change also leads to
 * enrollDeviceIfNeeded. Enrollment ends in goToMain or in an error shown after setLoading(false),
 * because setLoading hides the error text.
 */
package com.calralor.rfidbridge

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.calralor.rfidbridge.databinding.ActivityLoginBinding
import com.calralor.rfidbridge.net.AuthClient
import com.calralor.rfidbridge.net.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Primera pantalla: login del operador contra el portal + enrolamiento
 * automatico del lector (registra el equipo con su device_id y obtiene la
 * API key de lector del portal). Persiste la sesion localmente.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Assigned in onCreate and read by every method here and by KeyRecovery, so none of them may
     * run before onCreate.
     */
    internal lateinit var prefs: AppPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = AppPrefs(this)
        CrashLog.maybeShow(this)

        // The clients read serverUrl through provider lambdas, so each request uses the value
        // stored at that moment, not this label.
        binding.txtServer.text = prefs.serverUrl.ifBlank { "Servidor sin configurar" }

        if (prefs.secureStoreVolatile) {
            showError("El Keystore no arrancó. Puedes entrar, pero la sesión no se guarda al cerrar la app.")
        }
        // Both checks run independently. If both flags are set, this message overwrites the
        // previous one because showError replaces the text.
        if (prefs.secureStoreFailed) {
            // Almacén cifrado caído: bloquear la entrada hasta reiniciar el equipo.
            showError("El almacén cifrado no arrancó. No se guardó la clave ni la " +
                    "sesión. Reinicia el equipo y vuelve a entrar; si persiste, el " +
                    "Keystore falló.")
            // Login stays disabled here, but the isLoggedIn branch below still runs on its own.
            binding.btnLogin.isEnabled = false
            binding.btnBridgeMode.isEnabled = false
        }
        binding.inputUser.setText(prefs.lastUsername)
        // With a remembered username, the cursor starts in the password field.
        if (prefs.lastUsername.isNotBlank()) binding.inputPassword.requestFocus()

        // The button and the keyboard's Done action both call attemptLogin. The listener returns
        // true only for Done, so other actions keep their default handling.
        binding.btnLogin.setOnClickListener { attemptLogin() }
        // Done en el teclado = iniciar sesión.
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { attemptLogin(); true } else false
        }

        // No hay modo Bridge Local manual: el botón se oculta.
        binding.btnBridgeMode.visibility = View.GONE

        // Ya hay sesión: ir directo si el equipo está configurado; si no, enrolar.
        if (prefs.isLoggedIn) {
            // This runs before the isConfigured check, so even a configured device repeats the
            // forced change. The empty argument leaves the current-password field for the operator
            // to fill.
            if (prefs.operatorMustChangePassword) {
                // No saltarse el cambio obligatorio por relanzar la app.
                showPasswordChange("")
            } else if (prefs.isConfigured) {
                goToMain()
            } else {
                // enrollDeviceIfNeeded never shows progress itself, so each caller turns loading
                // on first.
                setLoading(true)
                enrollDeviceIfNeeded()
            }
        }
    }

    private fun attemptLogin() {
        // The username is trimmed and the password is not, so spaces inside a password are kept. A
        // password made only of spaces still fails isBlank.
        val user = binding.inputUser.text.toString().trim()
        val pass = binding.inputPassword.text.toString()
        if (user.isBlank() || pass.isBlank()) {
            showError("Usuario y contraseña requeridos")
            return
        }
        setLoading(true)
        // lifecycleScope cancels this work if the activity is destroyed, so the Main block may
        // never run.
        lifecycleScope.launch(Dispatchers.IO) {
            val res = AuthClient(baseUrlProvider = { prefs.serverUrl }).login(user, pass)
            withContext(Dispatchers.Main) {
                // A success flag without a profile goes to the error branch, which shows the
                // fallback text if the error is blank.
                if (res.success && res.profile != null) {
                    // The token is saved before enrolling because PortalClient reads it through
                    // tokenProvider.
                    prefs.sessionToken = res.token
                    prefs.operatorId = res.profile.id
                    // The display name falls back to the username, e.g. fullName "" and username
                    // "op1" give "op1".
                    prefs.operatorProfile = res.profile.fullName.ifBlank { res.profile.username }
                    prefs.lastUsername = user
                    // Persisting the flag makes a relaunch return to the password change (see
                    // onCreate).
                    prefs.operatorMustChangePassword = res.profile.mustChangePassword
                    if (res.profile.mustChangePassword) {
                        // The typed password is passed along to prefill the dialog's
                        // current-password field.
                        showPasswordChange(pass)
                    } else {
                        enrollDeviceIfNeeded()
                    }
                } else {
                    setLoading(false)
                    showError(res.error.ifBlank { "No se pudo iniciar sesión" })
                }
            }
        }
    }

    /** Enrola el lector y persiste su API key, reader_id y sala que devuelve el portal. */
    internal fun enrollDeviceIfNeeded() {
        lifecycleScope.launch(Dispatchers.IO) {
            val result = PortalClient(
                baseUrlProvider = { prefs.serverUrl },
                tokenProvider = { prefs.sessionToken },
            ).enroll(
                deviceId = prefs.deviceId,
                model = Build.MANUFACTURER + " " + Build.MODEL,
                appVersion = BuildConfig.VERSION_NAME,
            )
            withContext(Dispatchers.Main) {
                // The branches are checked in order: blocked, then a portal response, then an
                // earlier configuration, then the error.
                when {
                    result.blocked -> {
                        // The session is cleared before the error is shown, so a relaunch goes
                        // back to the login form.
                        prefs.clearSession()
                        setLoading(false)
                        showError("Este equipo fue bloqueado por el administrador")
                    }
                    // Solo persiste la key si viene en el body; si no, conserva la key local.
                    result.response != null -> {
                        // A null or whitespace-only key becomes "" and is not stored, so the local
                        // key is kept.
                        val bodyKey = result.response.apiKey?.trim().orEmpty()
                        if (bodyKey.isNotEmpty()) {
                            prefs.apiKey = bodyKey
                        } else if (prefs.apiKey.isNullOrBlank()) {
                            // No hay key local ni en el body: no reportar sesión sin
                            // identidad válida.
                            setLoading(false)
                            showError("Este equipo ya está enrolado y no hay API key local. " +
                                "Pedí al administrador que rote la clave en el portal.")
                            // Ofrecer recuperar la key; si se recupera, entra a la pantalla principal.
                            KeyRecovery.show(this@LoginActivity, prefs) { goToMain() }
                            // Returning here skips readerId, location and goToMain. KeyRecovery's
                            // callback opens the main screen only after a recovery.
                            return@withContext
                        }
                        // readerId is always overwritten with the response value, unlike location
                        // below.
                        prefs.readerId = result.response.readerId
                        // Solo pisa la sala local si el portal trae una sala no vacía.
                        result.response.location?.takeIf { it.isNotBlank() }
                            ?.let { prefs.location = it }
                        goToMain()
                    }
                    // If enrollment failed without a response but the device was configured
                    // before, the stored values are used.
                    prefs.isConfigured -> goToMain()
                    else -> {
                        setLoading(false)
                        showError(result.error.ifBlank { "No se pudo enrolar; reintenta con conexión" })
                    }
                }
            }
        }
    }

    /** Cambio obligatorio de contraseña antes de enrolar. Cancelar borra la sesión. */
    internal fun showPasswordChange(currentPassword: String) {
        // Progress is hidden because the dialog now takes over the flow.
        setLoading(false)
        val current = android.widget.EditText(this).apply {
            hint = "Contraseña actual"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(currentPassword)
        }
        val newPassword = android.widget.EditText(this).apply {
            hint = "Nueva contraseña (mínimo 8 caracteres)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val repeatPassword = android.widget.EditText(this).apply {
            hint = "Repite la nueva contraseña"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
            addView(current); addView(newPassword); addView(repeatPassword)
        }
        // The positive button gets no listener here. Its own listener is set on show, so a failed
        // validation does not close the dialog. Cancel clears the session, and the dialog cannot
        // be dismissed by back or an outside tap.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Cambio de contraseña requerido")
            .setView(box)
            .setPositiveButton("Cambiar", null)
            .setNegativeButton("Cancelar") { _, _ -> prefs.clearSession() }
            .setCancelable(false)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener {
                    val newValue = newPassword.text.toString()
                    val currentValue = current.text.toString()
                    // An 8-character password such as "abc12345", repeated exactly, passes. Seven
                    // characters or a mismatch keeps the dialog open. The current password is only
                    // checked by the server.
                    if (newValue.length < 8 || newValue != repeatPassword.text.toString()) {
                        newPassword.error = "Mínimo 8 caracteres y ambas contraseñas deben coincidir"
                        return@setOnClickListener
                    }
                    // Disabling the button blocks repeat requests while one is in flight. It is
                    // enabled again once the result arrives.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                    lifecycleScope.launch(Dispatchers.IO) {
                        val res = AuthClient(baseUrlProvider = { prefs.serverUrl })
                            .changePassword(prefs.sessionToken, currentValue, newValue)
                        withContext(Dispatchers.Main) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            if (res.success) {
                                // The flag is cleared before enrolling so a relaunch does not ask
                                // again.
                                prefs.operatorMustChangePassword = false
                                dialog.dismiss()
                                setLoading(true)
                                enrollDeviceIfNeeded()
                            } else {
                                // The server's error text is shown on the new-password field, and
                                // the dialog stays open for another try.
                                newPassword.error = res.error
                            }
                        }
                    }
                }
        }
        dialog.show()
    }

    /**
     * Call this after setLoading, which hides the error view.
     */
    internal fun showError(message: String) {
        binding.txtError.text = message
        binding.txtError.visibility = View.VISIBLE
    }

    internal fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        // Turning loading off re-enables login without checking the store flags from onCreate.
        binding.btnLogin.isEnabled = !loading
        binding.txtError.visibility = View.GONE
    }

    internal fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes login from the back stack, so Back from the main screen does not return
        // here.
        finish()
    }
}
