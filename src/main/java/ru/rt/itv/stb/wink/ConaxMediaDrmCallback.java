/*
 * Serves DRM requests for ExoPlayer. Provisioning is delegated to ExoPlayer's
 * HttpMediaDrmCallback. Key requests are posted with OkHttp to the license server, with a token in
 * a PreAuthorization header. The token comes from a debug token URL when one is configured,
 * otherwise from the IDrmTokenProvider. Failures are reported as text through the optional
 * ErrorHandler, and the method returns null instead of throwing.
 */
package ru.rt.itv.stb.wink;

import android.util.Pair;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ConaxMediaDrmCallback implements MediaDrmCallback {
  private static String mMediaType = "application/octet-stream";
  static final String TAG = "DrmCallback";
  private HttpMediaDrmCallback mHttpMediaDrmCallback = null;
  private String mUserAgent;
  private String mLicenseServerUrl;
  private OkHttpClient mOkHttpClient = new OkHttpClient();
  private IDrmTokenProvider mDrmTokenProvider;
  private ErrorHandler mErrorHandler;

  public ConaxMediaDrmCallback(String licenseServerUrl, String userAgent, IDrmTokenProvider drmTokenProvider, ErrorHandler errorHandler) {
    mLicenseServerUrl = licenseServerUrl;
    mUserAgent = userAgent;
    mDrmTokenProvider = drmTokenProvider;
    mErrorHandler = errorHandler;

    // exoplayer HttpMediaDrmCallback is used just for Provision Requests.
    mHttpMediaDrmCallback = new HttpMediaDrmCallback(mLicenseServerUrl, false,
      new DefaultHttpDataSource.Factory().setUserAgent(mUserAgent));
  }

  /**
   * Reads the value by reflection on android.os.SystemProperties.get; get is static, so the class
   * object passed as receiver is ignored. Any failure is logged and yields null.
   */
  private static String getSystemProperty(String key) {
    Class<?> osSystemProperties = null;
    String result = null;

    try {
      osSystemProperties = Class.forName("android.os.SystemProperties");
      Method getProperties = osSystemProperties.getMethod("get", String.class);
      result = (String) getProperties.invoke(osSystemProperties, key);
    } catch (Exception e) {
      ERROR("Failed to read system property " + key + e.toString());
    }

    return result;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) {
    byte[] response = null;

    try {
      // Only IOException is caught; it is reported and null goes back to ExoPlayer.
      response = mHttpMediaDrmCallback.executeProvisionRequest(uuid, provisionRequest);
    } catch (IOException e) {
      ERROR("executeProvisionRequest exception: " + e.toString());
      processError("Provision request error: " + e.getMessage());
    }

    return response;
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) {
    byte[] response = null;

    // Every exception from the license request ends here, including one from reading the response
    // body. The handler gets a generic message and the detail goes only to the log.
    try {
      response = doLicenseRequest(request);
    } catch (Exception e) {
      ERROR("executeKeyRequest exception: " + e.toString());
      processError("Unknown key request error");
    }

    return response;
  }

  private  void processError(String errorMessage) {
    if (mErrorHandler != null) {
      mErrorHandler.handleError(errorMessage);
    }
  }

  /**
   * Fetches a token with a plain GET and joins the body lines with no separator, so "ab\ncd"
   * becomes "abcd". Returns null if the call fails before the body is read; a failure while
   * reading returns the lines read so far.
   */
  private String getDebugToken(String url) {
    String token = null;

    Request request = new Request.Builder().url(url).build();

    try (Response response = mOkHttpClient.newCall(request).execute()) {
      InputStream inputStream = response.body().byteStream();
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      token = "";
      String currentLine;

      while ((currentLine = bufferedReader.readLine()) != null) {
        token += currentLine;
      }
    } catch (Exception e) {
      LOG(String.format("Failed to get token: %s. '%s'", e.toString(), url));
    }

    return token;
  }

  /**
   * Receives the text of each reported failure; passing null to the constructor suppresses these
   * reports.
   */
  public interface ErrorHandler {
    void handleError(String errorMessage);
  }

  private byte[] doLicenseRequest(ExoMediaDrm.KeyRequest request) throws Exception {
    LOG("doLicenseRequest");

    // A missing URL is reported before any token is fetched.
    if (mLicenseServerUrl == null || mLicenseServerUrl.isEmpty()) {
      processError("License server URL is not set");
      return null;
    }

    // First check token url from environment variable.
    String debugTokenUrl = System.getenv("QTV_MEDIA_TOKEN_URL");

    // The environment variable takes precedence; the system property is read only when the
    // variable is unset or empty.
    if (debugTokenUrl == null || debugTokenUrl.isEmpty()) {
      // Then check debug token generator URL from system properties.
      debugTokenUrl = getSystemProperty("QTV_MEDIA_TOKEN_URL");
    }

    String token = null;

    if (debugTokenUrl != null && !debugTokenUrl.isEmpty()) {
      // Query token from debug token generator.
      token = getDebugToken(debugTokenUrl);
      LOG(String.format("Debug token url is '%s'", debugTokenUrl));
    } else {
      Pair<Boolean, String> result = mDrmTokenProvider.getDrmToken(this, request);

      // A false flag from the provider ends the request with null, without a report through the
      // error handler here.
      if (!result.first) {
        return null;
      }

      token = result.second;
    }

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.addHeader("PreAuthorization", token);
    requestBuilder.addHeader("Accept", mMediaType);
    requestBuilder.addHeader("User-Agent", mUserAgent);
    // The key request bytes are posted unchanged as application/octet-stream.
    RequestBody requestBody = RequestBody.create(MediaType.get(mMediaType), request.getData());
    Request wrappedRequest = requestBuilder.post(requestBody).url(mLicenseServerUrl).build();

    // An empty string marks success; each catch maps its exception class to the text given to the
    // handler.
    String responseError = "";
    Response licenseServerResponse = null;

    try {
      licenseServerResponse = mOkHttpClient.newCall(wrappedRequest).execute();
    } catch (UnknownHostException e) {
      ERROR("Unknown host exception: " + e.toString());
      responseError = "Can't resolve host";
    } catch (UnknownServiceException e) {
      ERROR("Unknown service exception: " + e.toString());
      responseError = "Service is unknown";
    } catch (ConnectException e) {
      ERROR("Connection exception: " + e.toString());
      responseError = "Connection is refused";
    } catch (SocketTimeoutException e) {
      ERROR("Connection timeout exception: " + e.toString());
      responseError = "Connection timeout";
    } catch (Exception e) {
      ERROR("license request exception: " + e.toString());
      responseError = "Unknown connection error";
    }

    if (!responseError.isEmpty()) {
      processError(responseError);
      return null;
    }

    if (licenseServerResponse.body() == null) {
      processError("Empty license response");
      ERROR("Empty license response body");
      return null;
    }

    // Only status 200 is accepted; other codes reach the handler as "code, message", e.g. "403,
    // Forbidden".
    if (licenseServerResponse.code() != 200) {
      processError(licenseServerResponse.code() + ", " + licenseServerResponse.message());
      licenseServerResponse.close();
      return null;
    }

    // bytes() reads the whole body and closes it.
    return licenseServerResponse.body().bytes();
  }

  private static void LOG(String text) {
    android.util.Log.d(TAG, text);
  }

  private static void ERROR(String text) {
    android.util.Log.e(TAG, text);
  }
}
