package ru.rt.itv.stb.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

import ru.rt.itv.stb.account.api.WinkAccountManagerKt;

/**
 * Stand-in for the sign-in service that owns the account type: gives Robolectric's AccountManager
 * the getAuthTokenByFeatures it lacks, answered from the accounts, user data and tokens that it
 * holds. An account of the type gives its name and stored token; the invalidate, update and remove
 * options act on that token and account; with no account the answer is the sign-in screen's
 * intent. A test may set the next answer to a cancel or a skip, as a person on that screen would.
 */
@Implements(AccountManager.class)
public class ShadowSignInAccountManager extends ShadowAccountManager {
    private static Bundle sNextAnswer;
    private static boolean sCancelNext;

    /** The next call is answered as a skip on the sign-in screen. */
    public static void skipNext() {
        sNextAnswer = new Bundle();
        sNextAnswer.putBoolean(WinkAccountManagerKt.KEY_AUTH_SKIPPED, true);
    }

    /** The next call is answered as a cancel on the sign-in screen. */
    public static void cancelNext() {
        sCancelNext = true;
    }

    @Resetter
    public static void reset() {
        ShadowAccountManager.reset();
        sNextAnswer = null;
        sCancelNext = false;
    }

    /**
     * Unlike the real AccountManager, this checks neither type for null and never starts the
     * sign-in screen for an activity: the screen's intent comes back in the result.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Bundle result = sNextAnswer != null ? sNextAnswer : answer(accountType, authTokenType, getAuthTokenOptions);
        Future future = new Future(result, sCancelNext);
        sNextAnswer = null;
        sCancelNext = false;
        if (callback != null) {
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(future));
        }
        return future;
    }

    private Bundle answer(String accountType, String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length == 0) {
            result.putParcelable(AccountManager.KEY_INTENT, new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {accountType}));
            return result;
        }
        // With several accounts the first is taken; the real AccountManager lets the user choose.
        Account account = accounts[0];
        if (options.getBoolean(WinkAccountManagerKt.OPTION_REMOVE_ACCOUNT)) {
            removeAccountExplicitly(account);
            return result;
        }
        String token = peekAuthToken(account, authTokenType);
        if (options.getBoolean(WinkAccountManagerKt.OPTION_INVALIDATE_TOKEN)) {
            invalidateAuthToken(accountType, token);
            return result;
        }
        if (options.getBoolean(WinkAccountManagerKt.OPTION_UPDATE_TOKEN)) {
            token = UUID.randomUUID().toString();
            setAuthToken(account, authTokenType, token);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    private static class Future implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;
        private final boolean mCancelled;

        Future(Bundle result, boolean cancelled) {
            mResult = result;
            mCancelled = cancelled;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            if (mCancelled) {
                throw new OperationCanceledException("cancelled on the sign-in screen");
            }
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            return getResult();
        }
    }
}
