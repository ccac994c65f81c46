package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * DAPI call sent as a POST. The method name, arguments and credentials are kept in the params map,
 * and the signed payload is built from them only in onPreExecute.
 */
public class DAPIRequest extends BaseRequest<DAPIResponse> {

  private static final long serialVersionUID = 7440075128231387002L;
  private static final String LOG_TAG = DAPIRequest.class.getSimpleName();

  /**
   * These keys are also read by DAPIClient1 in preQueueDispatch to re-sign user auth requests, so
   * renaming them affects both classes.
   */
  protected static final String SN_ID = "sn";
  protected static final String APP_ID = "ai";
  protected static final String SECRET = "secret";
  protected static final String SESSION = "session";

  private static final String METHOD_NAME = "a";
  private static final String METHOD_PARAMS = "al";

  protected static final String USER = "user";

  private static final boolean TRACE_ENABLED = false;

  /**
   * Null only after the package constructor. In that case onPreExecute attaches no body.
   */
  protected DAPIType mType;

  public String mMediaPath;
  public String mMediaType;

  // Constructors --------------------------------------------------------------------------------

  /**
   * Package constructor that only sets the URL; no DAPI type is assigned.
   *
   * @param url
   *          The initial URL for the DAPI request.
   */
  DAPIRequest(final String url) {

    // And use the POST method
    super(url, Type.POST, null);
  }

  /**
   * Used to construct a DAPI request.
   *
   * @param url
   *          The DAPI endpoint URL
   * @param methodName
   *          The method name, ie. "user.getProfileInfo"
   * @param argumentsList
   *          The JSON-encoded list argumentsList for the method call.
   * @param appId
   *          The application ID
   * @param listener
   *          The associated ResponseListener to catch callbacks.
   */
  public DAPIRequest(final String url, final String methodName, final String argumentsList,
      final String appId, final ResponseListener<DAPIResponse> listener) {

    this(url, methodName, argumentsList, appId, null, null, listener);
  }

  // DAPI Auth Flow
  /**
   * Used to construct a non-immediate DAPI request. Means there's no immediate response and the
   * transaction is simply set in the queue to resolve.
   *
   * @param url
   *          The DAPI endpoint URL
   * @param methodName
   *          The method name, ie. "user.getProfileInfo"
   * @param argumentsList
   *          The JSON-encoded list argumentsList for the method call.
   * @param appId
   *          The application ID
   */
  public DAPIRequest(final String url, final String methodName, final String argumentsList,
      final String appId, final SNID snid, final String secret) {

    this(url, methodName, argumentsList, appId, snid, secret, (ResponseListener<DAPIResponse>) null);
  }

  /**
   * Used to construct a DAPI request.
   *
   * @param url
   *          The DAPI endpoint URL
   * @param methodName
   *          The method name, ie. "user.getProfileInfo"
   * @param argumentsList
   *          The JSON-encoded list argumentsList for the method call.
   * @param appId
   *          The application ID
   * @param listener
   *          The associated ResponseListener to catch callbacks.
   */
  public DAPIRequest(final String url, final String methodName, final String argumentsList,
      final String appId, final SNID snid, final String secret,
      final ResponseListener<DAPIResponse> listener) {

    super(url, Type.POST, null);

    putGenericParams(listener, methodName, argumentsList, appId, snid);

    // App auth when a secret is given, otherwise a blank signature
    if (secret != null) {
      // Any non-null secret selects app auth, including an empty one. Null gives an unsigned
      // request.
      getParams().put(DAPIRequest.SECRET, secret);
      mType = DAPIType.APP_AUTH;
    } else {
      mType = DAPIType.BLANK_SIGNATURE;
    }
  }

  // Constructor for user auth call
  public DAPIRequest(final String url, final String methodName, final String argumentsList,
      final String appId, final SNID snid, final String session, final String user) {

    this(url, methodName, argumentsList, appId, snid, session, user, null);
  }

  // Constructor for user auth call
  public DAPIRequest(final String url, final String methodName, final String argumentsList,
      final String appId, final SNID snid, final String session, final String user,
      final ResponseListener<DAPIResponse> listener) {

    super(url, Type.POST, null);

    // Add all the generic info
    putGenericParams(listener, methodName, argumentsList, appId, snid);

    // The session and user are stored even when null. encodePayload signs with the session value.
    getParams().put(DAPIRequest.SESSION, session);
    getParams().put(DAPIRequest.USER, user);

    mType = DAPIType.USER_AUTH;
  }

  public void setMediaPath(final String mediaPath) {
    this.mMediaPath = mediaPath;
  }

  public void setMediaType(final String mediaType) {
    this.mMediaType = mediaType;
  }

  /**
   * MULTIPART is signed with the "session" param, like USER_AUTH, and only the user auth
   * constructors set that param. setMediaPath must also be called, or no body is attached.
   */
  public void enableMultiPart() {
    mType = DAPIType.MULTIPART;
  }

  /**
   * Utility method to put in the generic DAPI parameters
   *
   * @param listener
   *          The listener if not null
   * @param methodName
   *          The DAPI method name
   * @param argumentsList
   *          The arguments in JSON format
   * @param appId
   *          The Application ID
   * @param snid
   *          The currently provided social network ID
   */
  private void putGenericParams(final ResponseListener<DAPIResponse> listener,
      final String methodName, final String argumentsList, final String appId, final SNID snid) {

    // If there's a listener to catch it at some point, add it
    if (listener != null) {
      // Only requests given a listener are marked immediate. Without one the request depends on a
      // listener attached later.
      setIsImmediate(true);
      setListener(listener);
    }

    // Add all of the params
    getParams().put(DAPIRequest.METHOD_NAME, methodName);
    getParams().put(DAPIRequest.METHOD_PARAMS, argumentsList);
    getParams().put(DAPIRequest.APP_ID, appId);
    // Without an SNID, "sn" is absent. App auth then encodes a null network ID, and onPostExecute
    // skips the session update.
    if (snid != null) {
      getParams().put(DAPIRequest.SN_ID, snid.toString());
    }
  }

  // Accessors -----------------------------------------------------------------------------------

  /**
   * Retrieves the method name of the request.
   *
   * @return The method name
   */
  public String getMethod() {
    return getParams().get(DAPIRequest.METHOD_NAME);
  }

  /**
   * Retrieves the arguments of the request.
   *
   * @return The arguments
   */
  public String getArgs() {
    return getParams().get(DAPIRequest.METHOD_PARAMS);
  }

  /**
   * Retrieves the DAPI request type.
   *
   * @return one of the DAPIType values.
   */
  public DAPIType getDapiType() {
    return mType;
  }

  public String getUrl() {
    return mUrl;
  }

  // BaseRequest overloaded methods ---------------------------------------------------------------

  @Override
  public void onPreExecute(final HttpRequestBase requestBase) {

    // Encoding waits until execution so that a session token refreshed in the params before
    // dispatch is the one used to sign.
    if (mType != null) {
      Log.i(DAPIRequest.LOG_TAG, "Performing DAPI encoding, for type: " + mType.name());
      final String p = this.encodePayload();

      if (mType == DAPIType.MULTIPART) {
        // Upload image as a part in a multi part form
        assignMultipartRequestBody(requestBase, p, this.mMediaPath, this.mMediaType);
      } else {
        // The cast holds because every constructor passes Type.POST.
        assignRequestBody(requestBase, p);
      }
    }
  }

  @Override
  public void onPostExecute() {
    // Without a listener the response is never read.
    if (hasListener()) {

      if (hasErrors()) {
        // Transport errors come back with a null response object.
        getListener().onError(getErrorCode(), getErrorMessage(), null);
      } else {
        final String strResponse = readResponse();

        try {
          final DAPIResponse result = new DAPIResponse(strResponse);
          if (result.getError() != null) {
            // A DAPI-level error is passed with the transport error code, plus the parsed result.
            getListener().onError(getErrorCode(), result.getError().toString(), result);
          } else {
            // Try to populate the user session with this requests
            // translated token.
            final UserSessionManager usm = UserSessionManager.getInitializedInstance();
            if (null != usm) {
              // Try to grab the snid from the request.
              final String reqSnid = getParams().get(DAPIRequest.SN_ID);
              // The translated token is stored only when the request has an SNID, a session exists
              // for it, and the token is non-empty.
              if (false == TextUtils.isEmpty(reqSnid)) {
                // Convert the request SNID into a real object.
                final SNID snid = SNID.getSNID(reqSnid);
                final UserSession userSession = usm.getSession(snid);
                if ((null != userSession) && false == TextUtils.isEmpty(result.getTranslatedToken())) {
                  userSession.setTranslatedToken(result.getTranslatedToken());
                } else {
                  Log.d(DAPIRequest.LOG_TAG, "There was a snid in the request but no user session object available or already populated");
                  // We where not able to find the user session object or already populated skip over this.
                }
              }
            }
            getListener().onSuccess(getResponse().getStatusLine().getStatusCode(),
                getResponse().getAllHeaders(), result);
          }
        } catch (final Exception e) {
          // This catch also covers exceptions thrown by the listener's onSuccess, which are then
          // reported through onError.
          Log.d(DAPIRequest.LOG_TAG, "exception: ", e);
          // null should never be returned. means we have a json parsing problem
          getListener().onError(getErrorCode(), e.toString(), null);
        }
      }
    }
  }

  // DAPIRequest ---------------------------------------------------------------------------------

  protected String readResponse() {
    String strResponse = null;
    final HttpResponse response = getResponse();
    if (response != null) {
      final HttpEntity entity = response.getEntity();
      try {
        final InputStream is = entity.getContent();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        final StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          // Each line gets a trailing "\n", so "a\r\nb" becomes "a\nb\n".
          sb.append(line).append("\n");
        }
        strResponse = sb.toString();
      } catch (final IOException e) {
        // On a read failure the partial text is dropped and null is returned.
        e.printStackTrace();
      } finally {
        EntityUtils.consumeQuietly(entity);
      }
    }

    return strResponse;
  }

  /**
   * Returns null for an unknown type or an encoder failure. The assign methods then log and leave
   * the request without a body.
   */
  protected String encodePayload() {
    String p = null;

    String methodName = getParams().get(DAPIRequest.METHOD_NAME);
    final String args = getParams().get(DAPIRequest.METHOD_PARAMS);

    try {

      // BLANK_SIGNATURE passes no key, APP_AUTH signs with the app ID, network and secret, and
      // USER_AUTH and MULTIPART sign with the session token.
      switch (mType) {
        case BLANK_SIGNATURE:
          p = DAPIEncoder.encodePayload(methodName, args, null);
          Log.i(DAPIRequest.LOG_TAG, "Method: " + methodName + " args: " + args + "p: " + p);
          break;
        case APP_AUTH: {
          final String applicationId = getParams().get(DAPIRequest.APP_ID);
          final String socialNetworkId = getParams().get(DAPIRequest.SN_ID);
          final String signatureSecret = getParams().get(DAPIRequest.SECRET);
          p =
              DAPIEncoder.encodePayload(methodName, args, null, applicationId, socialNetworkId,
                  signatureSecret);
          Log.i(DAPIRequest.LOG_TAG, "Method: " + methodName + " args: " + args + "p: " + p);
          break;
        }

        case USER_AUTH:
        case MULTIPART: {
          final String signatureSecret = getParams().get(DAPIRequest.SESSION);
          p = DAPIEncoder.encodePayload(methodName, args, null, signatureSecret);
          Log.i(DAPIRequest.LOG_TAG, "Method: " + methodName + " args: " + args + "p: " + p);
          break;
        }

        default:
          Log.e(DAPIRequest.LOG_TAG, "Unknown request type");
          break;
      }

    } catch (final Exception e) {
      Log.e(DAPIRequest.LOG_TAG, "Error encoding payload in DAPI request: ", e);
    }

    return p;
  }

  /**
   * The call object is not signed. It is null if encoding throws.
   */
  JSONObject getEncodedCall() {
    String methodName = getParams().get(DAPIRequest.METHOD_NAME);
    final String args = getParams().get(DAPIRequest.METHOD_PARAMS);

    JSONObject call = null;
    try {
      call = DAPIEncoder.encodeCall(methodName, args, null);
    } catch (final Exception e) {
      Log.e(DAPIRequest.LOG_TAG, "Error encoding payload in DAPI request: ", e);
    }

    return call;
  }

  private void assignRequestBody(final HttpRequestBase requestBase, final String p) {
    if (p != null) {
      final UrlEncodedFormEntity form = encodeBody(p);

      if (form != null) {
        ((HttpEntityEnclosingRequestBase) requestBase).setEntity(form);
      } else {
        Log.e(DAPIRequest.LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
      }
    } else {
      Log.e(DAPIRequest.LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
    }
  }

  private void assignMultipartRequestBody(final HttpRequestBase httpReqBase, final String p, final String mediaPath,
                                          final String type) {
    // Both the payload and a media path are required. Otherwise no entity is set.
    if (null != p && null != mediaPath) {
      final SimpleMultipartEntity body = this.encodeMultipartBody(p, mediaPath, type);
      if (null != body) {
        ((HttpEntityEnclosingRequestBase) httpReqBase).setEntity(body);
      } else {
        Log.e(DAPIRequest.LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
      }
    } else {
      Log.e(DAPIRequest.LOG_TAG, "Payload is null, cannot be assigned to DAPI request");
    }
  }

  private UrlEncodedFormEntity encodeBody(final String p) {
    final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

    // Hardcoded for now
    pairs.add(new BasicNameValuePair("v", "1.2"));
    // The form body has two fields: the version "v" and the encoded payload "p".
    pairs.add(new BasicNameValuePair("p", p));

    UrlEncodedFormEntity form = null;

    try {
      form = new UrlEncodedFormEntity(pairs);
    } catch (final UnsupportedEncodingException e) {
      Log.e(DAPIRequest.LOG_TAG, "Encoding exception: " + e.toString());
    }

    return form;
  }

  private SimpleMultipartEntity encodeMultipartBody(final String payload, final String mediaPath, final String type) {
    SimpleMultipartEntity entity = null;

    try {

      entity = new SimpleMultipartEntity();

      final File mediaFile = new File(mediaPath);
      final InputStream ins = new FileInputStream(mediaFile);
      final String filename = mediaFile.getName();

      // Hardcoded for now, add other request parameters here
      final String dapiVersion = "1.1";
      // Multipart bodies send version "1.1", while form bodies send "1.2".
      entity.addPart("v", dapiVersion);
      entity.addPart("p", payload);
      entity.addPart("image", filename, ins);

      // The file stream is closed right after addPart, so the entity must have taken its contents
      // by then.
      ins.close();
      entity.closeStream();
      Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: " + dapiVersion + ", " + filename);

    } catch (final IOException e) {
      Log.e(DAPIRequest.LOG_TAG, "Encoding exception: " + e.toString());
      entity = null;
    }

    return entity;
  }

  // Enum for DAPI request types
  public static enum DAPIType {
    /**
     * encodePayload has a case for each of these values. Adding a value means adding its signing
     * case there, or the request is sent without a body.
     */
    BLANK_SIGNATURE, APP_AUTH, USER_AUTH, MULTIPART
  }

}
