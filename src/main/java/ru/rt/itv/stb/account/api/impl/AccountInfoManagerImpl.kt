/*
 * Finds the first device account whose type matches the rt_account_type resource, then reads its
 * user data or its auth token through the platform AccountManager. Every public getter repeats
 * this lookup, so each result reflects the accounts present at the moment of that call. A missing
 * account or a failed token request yields null, not an exception.
 */
package ru.rt.itv.stb.account.api.impl

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import ru.rt.itv.stb.account.api.R
import ru.rt.itv.stb.account.api.USERDATA_SAN
import ru.rt.itv.stb.account.api.USERDATA_UID
import ru.rt.itv.stb.account.api.WinkAccountInfoManager

class AccountInfoManagerImpl(private val context: Context) : WinkAccountInfoManager {

    private val mAccountManager by lazy {
        AccountManager.get(context)
    }

    private val mAccountType by lazy {
        context.getString(R.string.rt_account_type)
    }

    private val mAuthTokenType by lazy {
        context.getString(R.string.rt_auth_token_type)
    }

    /**
     * Null when no account of the type exists, or when the account lacks the key.
     */
    override fun getSan(): String? {
        return getWinkAccount()?.let { getData(it, USERDATA_SAN)  }
    }

    override fun getUid(): String? {
        return getWinkAccount()?.let { getData(it, USERDATA_UID)  }
    }

    override fun getTokenSync(): String? {
        return getWinkAccount()?.let { getToken(it)  }
    }

    private fun getWinkAccount(): Account? {
        // When several accounts of this type exist, only the first one in the list returned by
        // accounts is used.
        return mAccountManager.accounts.firstOrNull { it.type == mAccountType }
    }

    private fun getData(account: Account, key: String): String? {
        return mAccountManager.getUserData(account, key)
    }

    private fun getToken(account: Account): String? {
        return try {
            // Blocks until the authenticator answers. With no activity passed, a result that asks
            // for user interaction carries an intent instead of a token, so getString returns
            // null.
            mAccountManager.getAuthToken(account, mAuthTokenType, null, null, null, null).result.getString(AccountManager.KEY_AUTHTOKEN)
        } catch (t: Throwable) {
            null
        }
    }
}
