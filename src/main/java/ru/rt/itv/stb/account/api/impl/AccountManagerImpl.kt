/*
 * Sign-in, sign-out, account removal and token refresh all go through getAuthTokenByFeatures for
 * the configured account type and token type. Each one sends a bundle of boolean options and
 * leaves the authenticator to act on them. startSession and updateToken attach an OnTokenAcquired
 * callback, which turns the returned bundle into a SessionCallback event or launches an intent
 * that the bundle carries. endSession and removeAccounts pass no callback, so their outcome is
 * never reported.
 */
package ru.rt.itv.stb.account.api.impl

import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.OperationCanceledException
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.rt.itv.stb.account.api.KEY_AUTH_SKIPPED
import ru.rt.itv.stb.account.api.OPTION_CANCEL_ALLOWED
import ru.rt.itv.stb.account.api.OPTION_INVALIDATE_TOKEN
import ru.rt.itv.stb.account.api.OPTION_REMOVE_ACCOUNT
import ru.rt.itv.stb.account.api.OPTION_SKIP_ALLOWED
import ru.rt.itv.stb.account.api.OPTION_SKIP_SUCCESS_SCREEN
import ru.rt.itv.stb.account.api.OPTION_UPDATE_TOKEN
import ru.rt.itv.stb.account.api.R
import ru.rt.itv.stb.account.api.SessionCallback
import ru.rt.itv.stb.account.api.WinkAccountManager

class AccountManagerImpl(private val activity: Activity, private val sessionCallback: SessionCallback?) : WinkAccountManager {

    private val mAccountType by lazy {
        activity.getString(R.string.rt_account_type)
    }

    private val mAuthTokenType by lazy {
        activity.getString(R.string.rt_auth_token_type)
    }

    private val mAccountManager by lazy {
        AccountManager.get(activity)
    }

    override fun startSession() {
        startInternal()
    }

    override fun startSession(cancelAllowed: Boolean, skipAllowed: Boolean, skipSuccessScreen: Boolean) {
        startInternal(cancelAllowed, skipAllowed, skipSuccessScreen)
    }

    /**
     * These defaults match the no-argument startSession, which reaches this method with them
     * unchanged.
     */
    private fun startInternal(cancelAllowed: Boolean = true, skipAllowed: Boolean = false, skipSuccessScreen: Boolean = false) {
        val options = Bundle()
        options.putBoolean(OPTION_CANCEL_ALLOWED, cancelAllowed)
        options.putBoolean(OPTION_SKIP_ALLOWED, skipAllowed)
        options.putBoolean(OPTION_SKIP_SUCCESS_SCREEN, skipSuccessScreen)
        callAccountManager(options, OnTokenAcquired())
    }

    override fun endSession() {
        val options = Bundle()
        options.putBoolean(OPTION_INVALIDATE_TOKEN, true)
        callAccountManager(options)
    }

    override fun removeAccounts() {
        val options = Bundle()
        options.putBoolean(OPTION_REMOVE_ACCOUNT, true)
        callAccountManager(options)
    }

    override fun updateToken() {
        val options = Bundle()
        options.putBoolean(OPTION_UPDATE_TOKEN, true)
        callAccountManager(options, OnTokenAcquired())
    }

    private fun callAccountManager(options: Bundle, callback: OnTokenAcquired? = null) {
        // The same bundle is passed as both addAccountOptions and getAuthTokenOptions, so the
        // authenticator sees the flags whether it adds an account or fetches a token. The null
        // handler means the callback runs on the main thread.
        mAccountManager.getAuthTokenByFeatures(
            this.mAccountType,
            this.mAuthTokenType,
            null,
            this.activity,
            options,
            options,
            callback,
            null
        )
    }

    private inner class OnTokenAcquired : AccountManagerCallback<Bundle> {

        override fun run(future: AccountManagerFuture<Bundle>) {
            // Without a listener the future is never read, so neither a result nor an error is
            // observed.
            if (sessionCallback == null) return
            try {
                val result = future.result
                val intent: Intent? = result[AccountManager.KEY_INTENT] as? Intent
                // The skip flag is checked before the intent, so a result that carries both is
                // reported as skipped.
                if (result.getBoolean(KEY_AUTH_SKIPPED)) {
                    sessionCallback.onSessionSkipped()
                } else if (intent != null) {
                    // This path only opens the returned screen and sends no event to
                    // sessionCallback.
                    activity.startActivity(intent)
                } else {
                    // A missing name or token ends the run with a single onSessionFailed call and
                    // no success call.
                    val username = result.getString(AccountManager.KEY_ACCOUNT_NAME) ?: run {
                        sessionCallback.onSessionFailed(IllegalStateException("Null username"))
                        return
                    }
                    val token = result.getString(AccountManager.KEY_AUTHTOKEN) ?: run {
                        sessionCallback.onSessionFailed(IllegalStateException("Null token"))
                        return
                    }

                    sessionCallback.onSessionSucceed(username, token)
                }
            } catch (e: OperationCanceledException) {
                sessionCallback.onSessionCancelled()
            } catch (e: Throwable) {
                sessionCallback.onSessionFailed(e)
            }
        }
    }
}
