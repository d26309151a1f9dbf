/*
 * Checks how WinkActivity drives an Android sign-in session and what it reports to the native
 * side, and how WinkAccountInfoManager reads account data. Each test starts a real activity under
 * Robolectric, puts at most one account of TYPE into the AccountManager and compares the calls
 * NativeSide recorded. Account results arrive on the main looper, so each step goes through
 * answer, which idles that looper before it reads the recorded calls.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.rt.itv.stb.account.api.WinkAccountInfoManager;
import ru.rt.itv.stb.stubs.NativeSide;
import ru.rt.itv.stb.stubs.ShadowSignInAccountManager;

/** Sign-in session and account info, with the sign-in service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String TYPE = "ru.rt.itv.stb.account";
    private static final String TOKEN_TYPE = "ru.rt.itv.stb.account.token";
    private final Account account = new Account("user@wink", TYPE);
    private WinkActivity activity;
    private AccountManager accounts;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(WinkActivity.class).setup().get();
        accounts = AccountManager.get(activity);
        // Launching may itself record native calls, and clearing them limits each test's lists to
        // what the test triggers.
        NativeSide.calls.clear();
    }

    private void addAccount(String token) {
        accounts.addAccountExplicitly(account, null, null);
        // The activity reports the USERDATA_UID value as the session's uid, and USERDATA_SAN is
        // read back through getSan.
        accounts.setUserData(account, "USERDATA_SAN", "san-1");
        accounts.setUserData(account, "USERDATA_UID", "uid-1");
        accounts.setAuthToken(account, TOKEN_TYPE, token);
    }

    private List<String> answer(Runnable call) {
        NativeSide.calls.clear();
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list so that a later clear does not empty a result already taken.
        return List.copyOf(NativeSide.calls);
    }

    @Test
    public void startSessionReachesNativeSideWithTokenUidAndAccount() {
        addAccount("token-1");
        assertEquals(List.of("onWinkSessionStarted(token-1, uid-1, user@wink)"), answer(activity::startSession));
    }

    @Test
    public void sessionAnswersAndTokenOptions() {
        // With cancelNext or skipNext queued, startSession reports onWinkSessionNotStarted either
        // way. With neither queued and no account present, it reports nothing and opens the system
        // add-account screen.
        ShadowSignInAccountManager.cancelNext();
        assertEquals(List.of("onWinkSessionNotStarted()"), answer(activity::startSession));
        ShadowSignInAccountManager.skipNext();
        assertEquals(List.of("onWinkSessionNotStarted()"), answer(activity::startSession));
        assertEquals(List.of(), answer(activity::startSession));
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, signIn.getAction());

        // An account whose token is null makes startSession report onWinkSessionFailed.
        addAccount(null);
        assertEquals(List.of("onWinkSessionFailed()"), answer(activity::startSession));
        accounts.setAuthToken(account, TOKEN_TYPE, "token-1");
        // replaceSession stores a new token that differs from token-1 and starts the session with
        // it. endSession then clears the token and removeAccount deletes the account, and neither
        // of them calls the native side.
        List<String> replaced = answer(activity::replaceSession);
        String token = accounts.peekAuthToken(account, TOKEN_TYPE);
        assertNotEquals("token-1", token);
        assertEquals(List.of("onWinkSessionStarted(" + token + ", uid-1, user@wink)"), replaced);
        assertEquals(List.of(), answer(activity::endSession));
        assertNull(accounts.peekAuthToken(account, TOKEN_TYPE));
        assertEquals(List.of(), answer(activity::removeAccount));
        assertEquals(0, accounts.getAccountsByType(TYPE).length);
    }

    @Test
    public void accountInfoReadsFirstAccountOfType() {
        WinkAccountInfoManager info = WinkAccountInfoManager.get(activity);
        assertNull(info.getSan());
        assertNull(info.getUid());
        assertNull(info.getTokenSync());
        addAccount("token-1");
        assertEquals("san-1", info.getSan());
        assertEquals("uid-1", info.getUid());
        assertEquals("token-1", info.getTokenSync());
        accounts.setUserData(account, "USERDATA_UID", null);
        assertNull(info.getUid());
    }
}
