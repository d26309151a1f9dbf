/*
 * Gives read access to the device account's SAN, UID and auth token, and get builds a new
 * AccountInfoManagerImpl on each call.
 */
package ru.rt.itv.stb.account.api

import android.content.Context
import ru.rt.itv.stb.account.api.impl.AccountInfoManagerImpl

interface WinkAccountInfoManager {
    fun getSan(): String?
    fun getUid(): String?
    fun getTokenSync(): String?

    companion object {

        @JvmStatic
        fun get(context: Context): WinkAccountInfoManager {
            return AccountInfoManagerImpl(context)
        }
    }
}

/**
 * Keys under which the account's user data holds the values that getSan and getUid return.
 */
const val USERDATA_SAN = "USERDATA_SAN"
const val USERDATA_UID = "USERDATA_UID"
