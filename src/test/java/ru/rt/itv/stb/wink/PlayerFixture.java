/*
 * Sets up a fresh WinkActivity, a stub-decoder environment, the Media server and a PlayerExo with
 * native context 7 before each test, and stops the player and closes the server after it. Because
 * the context is 7, every expected native call string starts with "7".
 */
package ru.rt.itv.stb.wink;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.rt.itv.stb.stubs.AppStart;
import ru.rt.itv.stb.stubs.NativeSide;

/** A started WinkActivity, the test media and a PlayerExo made as the native side makes it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerFixture {
    Media media;
    WinkActivity activity;
    PlayerExo player;

    @Before
    public void start() throws Exception {
        NativeSide.calls.clear();
        AppStart.registerDecoders();
        media = new Media();
        activity = Robolectric.buildActivity(WinkActivity.class).setup().get();
        player = AppStart.newPlayer(activity, 7);
    }

    @After
    public void stop() throws Exception {
        player.stopPlayer();
        media.close();
    }

    static boolean called(String call) {
        // Matches by prefix, so callers can leave out trailing arguments they do not care about.
        return NativeSide.calls.stream().anyMatch(c -> c.startsWith(call));
    }
}
