/*
 * Starts, ends and refreshes a sign-in session through the platform AccountManager, and get
 * returns a new AccountManagerImpl bound to the activity and the optional callback. The OPTION_
 * constants are boolean keys put into the options bundle sent to the authenticator.
 * KEY_AUTH_SKIPPED is read back from the authenticator's result.
 */
package ru.rt.itv.stb.account.api

import android.app.Activity
import ru.rt.itv.stb.account.api.impl.AccountManagerImpl

interface WinkAccountManager {
    fun startSession()
    fun startSession(cancelAllowed: Boolean = true, skipAllowed: Boolean = false, skipSuccessScreen: Boolean = false)
    fun endSession()
    fun removeAccounts()
    fun updateToken()

    companion object {

        @JvmStatic
        fun get(activity: Activity, sessionCallback: SessionCallback?): WinkAccountManager {
            return AccountManagerImpl(activity, sessionCallback)
        }
    }
}

const val KEY_AUTH_SKIPPED = "KEY_AUTH_SKIPPED"

const val OPTION_CANCEL_ALLOWED = "OPTION_CANCEL_ALLOWED"
const val OPTION_INVALIDATE_TOKEN = "OPTION_INVALIDATE_TOKEN"
const val OPTION_REMOVE_ACCOUNT = "OPTION_REMOVE_ACCOUNT"
const val OPTION_SKIP_ALLOWED = "OPTION_SKIP_ALLOWED"
const val OPTION_SKIP_SUCCESS_SCREEN = "OPTION_SKIP_SUCCESS_SCREEN"
const val OPTION_UPDATE_TOKEN = "OPTION_UPDATE_TOKEN"
