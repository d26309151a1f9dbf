package ru.rt.itv.stb.account.api

import android.app.Activity
import ru.rt.itv.stb.account.api.impl.AccountManagerImpl

/**
 * Each call goes through AccountManager.getAuthTokenByFeatures with a single option flag.
 */
interface WinkAccountManager {
    fun startSession()
    fun startSession(cancelAllowed: Boolean = true, skipAllowed: Boolean = false, skipSuccessScreen: Boolean = false)
    fun endSession()
    fun removeAccounts()
    fun updateToken()

    companion object {

        // Creates a new instance on every call; a null callback makes results go unreported.
        @JvmStatic
        fun get(activity: Activity, sessionCallback: SessionCallback?): WinkAccountManager {
            return AccountManagerImpl(activity, sessionCallback)
        }
    }
}
