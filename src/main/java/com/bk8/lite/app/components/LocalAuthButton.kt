/*
 * Shows a tappable unlock control that checks the user with the fingerprint prompt when biometrics
 * are usable, or else with the system lock-screen credential screen, and reports the outcome to a
 * registered listener. setupUI runs on view creation and on every resume: it picks the icon and
 * label from what the device supports and wires the taps. A tap goes through authenticateUser,
 * which prefers biometrics to the passcode. Biometric results arrive in the prompt callbacks and
 * passcode results in onActivityResult, and both end in onAuthDone. Reports go through a null-safe
 * call, so a listener set after a tap misses that result.
 */
package com.bk8.lite.app.components

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bk8.lite.app.MyApp
import com.bk8.lite.app.R

class LocalAuthButton : Fragment(){

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the return from the lock-screen
         * credential screen.
         */
        const val INTENT_AUTHENTICATE = 1
    }

    /**
     * Receives every auth result and text-button tap; while it is null, these are silently
     * dropped.
     */
    private var authButtonOnClickListener: AuthButtonEventListener? = null
    /**
     * Set to the inflated layout in onCreateView.
     */
    internal var view: View? = null

    enum class BioAuthResult {
        SUCCESS,
        FAIL
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.auth_button, container, false).also { view = it }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // Runs again on each resume, so the icon and label follow fingerprint or screen-lock
        // changes made while the fragment was hidden; the click listeners are simply replaced.
        setupUI()
    }

    private fun setupUI() {
        canAuthenticateLocally("Own")

        requireView().findViewById<LinearLayout>(R.id.authButtonContainer).setOnClickListener {
            authenticateUser()
        }

        requireView().findViewById<TextView>(R.id.textButton).setOnClickListener {
            authButtonOnClickListener?.onTextButtonClicked()
        }
    }

    /**
     * Returns true when either method is available and updates the icon and label to match. For
     * example, with no fingerprint enrolled but a PIN set, the passcode icon and text are shown
     * and true is returned. When from is "Main", the biometric branch leaves the label as it is,
     * while the passcode branch sets it whatever from is. The getView() checks skip the updates
     * when no view exists yet.
     */
    fun canAuthenticateLocally(from: String): Boolean {
        var returnValue = false
        if (hasBioAuth() == true) {
            if (getView()?.findViewById<ImageView>(R.id.authIcon) != null) {
                requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.icon_fingerprint)
            }
            if (from != "Main") {
                if (getView()?.findViewById<TextView>(R.id.authLabel) != null) {
                    requireView().findViewById<TextView>(R.id.authLabel).text = resources.getText(R.string.tap_to_fingerprint)
                }
            }
            returnValue = true
        } else {
            if (hasPasscode() == true) {
                if (getView()?.findViewById<ImageView>(R.id.authIcon) != null) {
                    requireView().findViewById<ImageView>(R.id.authIcon).setImageResource(R.drawable.passcode)
                }
                if (getView()?.findViewById<TextView>(R.id.authLabel) != null) {
                    requireView().findViewById<TextView>(R.id.authLabel).text = resources.getText(R.string.tap_to_passcode)
                }
                returnValue = true
            }
        }
        return returnValue
    }

    /**
     * When neither method is available, nothing is shown and the listener gets no result.
     */
    fun authenticateUser() {
        if (hasBioAuth() == true) {
            activity?.runOnUiThread {
                authenticateViaBiometrics()
            }
        } else {
            if (hasPasscode() == true) {
                authenticateViaPasscode()
            }
        }
    }

    /**
     * Only BIOMETRIC_SUCCESS counts; any other status, such as no hardware or nothing enrolled,
     * gives false.
     */
    private fun hasBioAuth(): Boolean {
        val biometricManager = BiometricManager.from(MyApp.applicationContext())
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    /**
     * From API 23 isDeviceSecure is used, and older versions fall back to isKeyguardSecure. A
     * missing KeyguardManager gives false.
     */
    private fun hasPasscode(): Boolean {
        var returnValue = false
        val keyguardManager = MyApp.applicationContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            returnValue = keyguardManager?.isDeviceSecure ?: false
        } else {
            returnValue = keyguardManager?.isKeyguardSecure ?: false
        }
        return returnValue
    }

    private fun authenticateViaBiometrics() {
        // The prompt builder requires negative button text when device credentials are not
        // allowed; tapping that button ends in onAuthenticationError.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(MyApp.applicationContext().resources.getText(R.string.authenticate_fingerprint))
            .setNegativeButtonText(MyApp.applicationContext().resources.getText(R.string.cancel))
            .build()

        // Callbacks run on the main thread's executor, so no thread is left behind per prompt;
        // runOnUiThread then calls the listener at once.
        val biometricPrompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(requireContext()),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    activity?.runOnUiThread {
                        authButtonOnClickListener?.onAuthDone(BioAuthResult.FAIL)
                    }
                    println("FAIL")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    println("SUCCESS")
                    activity?.runOnUiThread {
                        authButtonOnClickListener?.onAuthDone(BioAuthResult.SUCCESS)
                    }
                }

                // Called for each rejected finger while the prompt stays open, so the listener may
                // get FAIL and later SUCCESS from the same prompt.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    activity?.runOnUiThread {
                        authButtonOnClickListener?.onAuthDone(BioAuthResult.FAIL)
                    }
                    println("FAIL")
                }
            })

        biometricPrompt.authenticate(promptInfo)
    }

    private fun authenticateViaPasscode() {
        val keyguardManager: KeyguardManager? = MyApp.applicationContext()
            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The credential screen opens as a separate activity; its outcome comes back to
        // onActivityResult under INTENT_AUTHENTICATE.
        val myIntentAuthenticate = keyguardManager?.createConfirmDeviceCredentialIntent(resources.getText(R.string.authenticate_passcode), resources.getText(R.string.enter_passcode))
        startActivityForResult(myIntentAuthenticate, INTENT_AUTHENTICATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK under INTENT_AUTHENTICATE counts as success; a cancel, or a result under
        // any other request code, is reported as FAIL.
        if (requestCode == INTENT_AUTHENTICATE && resultCode == Activity.RESULT_OK) {
            authButtonOnClickListener?.onAuthDone(BioAuthResult.SUCCESS)
        } else {
            authButtonOnClickListener?.onAuthDone(BioAuthResult.FAIL)
        }
    }

    interface AuthButtonEventListener {
        fun onAuthDone(result: BioAuthResult)
        fun onTextButtonClicked()
    }

    fun setAuthButtonEventListener(listener: AuthButtonEventListener) {
        authButtonOnClickListener = listener
    }
}
