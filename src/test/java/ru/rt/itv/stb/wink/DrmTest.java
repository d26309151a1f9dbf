/*
 * Plays a DASH stream whose manifest carries a Widevine PSSH and checks the token and licence flow
 * around the player. The native side is asked for a token through requestDrmToken, the test
 * answers, and the licence POST goes to a separate MockWebServer. The media server, the player and
 * called come from PlayerFixture. The tests cover the licence request, token checks against the
 * PSSH content id, token errors, a debug token URL, licence failures and provisioning.
 */
package ru.rt.itv.stb.wink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

import ru.rt.itv.stb.stubs.NativeSide;
import shaka.media.WidevinePsshDataOuterClass.WidevinePsshData;

/** DRM licence requests, with the Widevine CDM's stand-in. */
public class DrmTest extends PlayerFixture {
    /**
     * The PSSH holds content id film-1, each token payload names its content in contentRef, and
     * checkDrmToken compares the two.
     */
    private static final byte[] PSSH = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID,
            WidevinePsshData.newBuilder().setContentId(ByteString.copyFromUtf8("film-1")).build().toByteArray());
    private final MockWebServer licence = new MockWebServer();

    @Before
    public void serveDrmStream() throws Exception {
        // Entries in bodies take precedence over the media resources. drm.mpd is therefore the
        // stock manifest with a ContentProtection element, holding the base64 PSSH, inserted
        // before its first SegmentTemplate.
        media.bodies.put("drm.mpd", new String(
                getClass().getResourceAsStream("/media/manifest.mpd").readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst("<SegmentTemplate", "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                        + "<pssh xmlns=\"urn:mpeg:cenc:2013\">" + Base64.encodeToString(PSSH, Base64.NO_WRAP)
                        + "</pssh></ContentProtection><SegmentTemplate"));
        licence.start();
    }

    @After
    public void stopLicenceServer() throws Exception {
        licence.shutdown();
    }

    private static String part(String json) {
        // Uses URL-safe base64 without padding or line breaks, the encoding of each dot-separated
        // token part.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** A token as the native side gives it: header, payload and signature, base64url. */
    static String token(String contentRef, String jti) {
        // The header carries kid, and the payload carries jti and contentRef, which are the fields
        // the checks below exercise. The signature is the literal sig.
        return part("{\"exp\":\"1\",\"alg\":\"RS256\",\"kid\":\"~~~\"}") + "." + part("{\"mode\":\"m\",\"scope\":\"s\",\"exp\":\"1\","
                + "\"operatorId\":\"o\",\"jti\":\"" + jti + "\",\"contentRef\":\"" + contentRef + "\",\"licenseDuration\":\"60\"}") + ".sig";
    }


    private void play(String licenceUrl) throws Exception {
        player.setWidevineLicenseUrl(licenceUrl);
        assertTrue(Media.play(player, media.url("drm.mpd"), false, 0));
        player.resume();
    }

    private void answer(boolean error, String text) throws Exception {
        // Waits for the token request, then hands the answer over from a new thread and joins it.
        // The player thus receives it off the test thread, and the call has finished before the
        // test goes on.
        assertTrue(Media.until(() -> called("requestDrmToken(7)")));
        Thread native_ = new Thread(() -> {
            if (error) {
                player.handleDrmTokenError(text);
            } else {
                player.handleDrmTokenUpdated(text);
            }
        });
        native_.start();
        native_.join();
    }

    @Test
    public void licenceRequestCarriesTokenAndKeyRequest() throws Exception {
        licence.enqueue(new MockResponse().setBody("licence"));
        play(licence.url("/license").toString());
        answer(false, token("film-1", "j1"));
        RecordedRequest request = licence.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        // Here the key request equals the PSSH bytes, so the POST body must match them byte for
        // byte.
        assertArrayEquals(PSSH, request.getBody().readByteArray());
        assertEquals(token("film-1", "j1"), request.getHeader("PreAuthorization"));
        assertEquals("application/octet-stream", request.getHeader("Accept"));
        assertEquals("RT-STB-FW/1.0 (stb, android) exoplayer/2.18.5", request.getHeader("User-Agent"));
        assertFalse(called("reportPlayerError") || called("playerError"));
    }

    @Test
    public void tokenIsCheckedAgainstStreamPssh() throws Exception {
        play(licence.url("/license").toString());
        assertTrue(Media.until(() -> called("requestDrmToken(7)")));
        NativeSide.calls.clear();
        // A well-formed token whose contentRef is film-1 passes without any native call.
        assertTrue(player.checkDrmToken(token("film-1", "j1"), null));
        assertEquals(List.of(), NativeSide.calls);
        assertTrue(player.checkDrmToken(token("film-1", "j1").replace(part("{\"exp\":\"1\",\"alg\":\"RS256\",\"kid\":\"~~~\"}"),
                part("{\"exp\":\"1\",\"alg\":\"RS256\"}")), null));
        assertTrue(player.checkDrmToken(token("film-1", ""), null));
        assertTrue(player.checkDrmToken("header.payload", null));
        // A missing kid, an empty jti or an unparsable token is only reported through
        // reportPlayerError, with codes 0, 1 and 0, and is still accepted. Exactly these three
        // calls are expected.
        assertEquals(3, NativeSide.calls.size());
        assertTrue(called("reportPlayerError(7, 0, Failed to get drm token header field 'kid'"));
        assertTrue(called("reportPlayerError(7, 1, Empty drm token payload field 'jti'"));
        assertTrue(called("reportPlayerError(7, 0, Failed to parse token header.payload"));
        // Only a contentRef that differs from the PSSH content id rejects the token, reported as a
        // playerError with code 2.
        assertFalse(player.checkDrmToken(token("film-2", "j1"), null));
        assertTrue(called("playerError(7, 2, Pssh contentId 'film-1' is not equal to target one 'film-2'"));
    }

    @Test
    public void tokenErrorStopAndDebugTokenUrl() throws Exception {
        play(licence.url("/license").toString());
        // The text of a token error reaches the native side as a playerError with code 0.
        answer(true, "no subscription");
        assertTrue(Media.until(() -> called("playerError(7, 0, no subscription")));
        player.stopPlayer();

        NativeSide.calls.clear();
        play(licence.url("/license").toString());
        assertTrue(Media.until(() -> called("requestDrmToken(7)")));
        // When the player is stopped before any token arrives, no licence request follows within a
        // second.
        player.stopPlayer();
        assertNull(licence.takeRequest(1, TimeUnit.SECONDS));

        media.bodies.put("token", token("film-1", "debug"));
        // With QTV_MEDIA_TOKEN_URL set, the player fetches the token body from that URL and sends
        // it as PreAuthorization without asking the native side.
        ShadowSystemProperties.override("QTV_MEDIA_TOKEN_URL", media.url("token"));
        NativeSide.calls.clear();
        licence.enqueue(new MockResponse().setBody("licence"));
        play(licence.url("/license").toString());
        assertEquals(token("film-1", "debug"), licence.takeRequest(10, TimeUnit.SECONDS).getHeader("PreAuthorization"));
        assertFalse(called("requestDrmToken"));
    }

    @Test
    public void licenceFailuresReachPlayerErrorByType() throws Exception {
        // Each row pairs a licence URL with the start of the expected error text. The media server
        // answers license with 403, the .invalid domain never resolves, nothing is expected to
        // listen on port 1, and an empty URL is reported on its own.
        String[][] failures = {{media.url("license"), "403, "}, {"http://wink.invalid/license", "Can't resolve host"},
                {"http://127.0.0.1:1/license", "Connection is refused"}, {"", "License server URL is not set"}};
        for (String[] failure : failures) {
            NativeSide.calls.clear();
            play(failure[0]);
            // An empty URL fails without a requestDrmToken call, so waiting for one would only
            // time out.
            if (!failure[0].isEmpty()) {
                answer(false, token("film-1", "j1"));
            }
            assertTrue(failure[1], Media.until(() -> called("playerError(7, 0, " + failure[1])));
            player.stopPlayer();
        }
    }

    @Test
    public void provisioningGoesThroughHttpMediaDrmCallback() throws Exception {
        media.bodies.put("provision", "certificate");
        ConaxMediaDrmCallback callback = new ConaxMediaDrmCallback(media.url("license"), "agent", player, null);
        // ConaxMediaDrmCallback appends the request data to the provisioning URL as signedRequest
        // and returns the response body.
        byte[] response = callback.executeProvisionRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.ProvisionRequest("request".getBytes(StandardCharsets.UTF_8), media.url("provision?key=1")));
        assertEquals("certificate", new String(response, StandardCharsets.UTF_8));
        assertEquals("/provision?key=1&signedRequest=request", media.requests.get(0).getPath());
        // A 404 from a missing path yields null rather than an exception.
        assertNull(callback.executeProvisionRequest(C.WIDEVINE_UUID,
                new ExoMediaDrm.ProvisionRequest(new byte[0], media.url("missing?key=1"))));
    }
}
