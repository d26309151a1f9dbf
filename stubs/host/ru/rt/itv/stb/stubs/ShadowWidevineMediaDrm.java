package ru.rt.itv.stb.stubs;

import android.media.MediaDrm;

import java.util.HashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Widevine CDM behind android.media.MediaDrm, a device that can't run here: it
 * opens sessions, makes each key request from the init data (the PSSH box) as it is, and takes
 * any key response. As the device does, it refuses a null key response.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {
    private int mSessions;

    @Implementation
    protected byte[] openSessionNative(int level) {
        // Ids are one byte and repeat after 256 opens; a device's do not.
        return new byte[] {(byte) ++mSessions};
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) {
        if (response == null) {
            throw new IllegalArgumentException("key response is null");
        }
        return new byte[0];
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        return new HashMap<>();
    }
}
