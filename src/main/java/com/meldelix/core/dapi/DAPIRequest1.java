/*
 * Builds a POST call to a remote API, encoded as a URL-encoded form or a multipart form, and hands
 * the parsed reply to an optional listener. Each constructor stores the method name, arguments, a
 * process-wide sequence number, app id and network id in the base request's parameter map, plus
 * either a client secret or session and user values, and records which auth mode applies. In
 * onPreExecute those parameters are read back and passed to DAPIEncoder1 for a payload and a
 * signature, and the request entity is set from them. In onPostExecute the received body is read
 * as text, wrapped in DAPIResponse1 and reported to the listener. Multipart mode and its media
 * path must be set before onPreExecute, because mType and mMediaPath are read there.
 */
package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.DAPIEncoder1;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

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

public class DAPIRequest1 extends BaseRequest<DAPIResponse1>
{
  public static final String SN_ID = "sn";
  public static final String SESSION = "session";
  public static final String USER = "user";

  private static final String METHOD_NAME = "a";
  private static final String METHOD_PARAMS = "al";
  private static final String COMMAND_ID = "id";
  private static final String APP_ID = "ai";

  private static final String SECRET = "secret";

  private static final long serialVersionUID = 7440075128231387002L;
  private static final boolean TRACE_ENABLED = false;
  private static final String LOG_TAG = "DAPIRequest1";

  /**
   * Shared by every instance and changed only inside the synchronized requestCounter, so each
   * request built in this process gets its own id string, starting at "1".
   */
  private static int mCounter = 0;
  /**
   * Set by every constructor and by enableMultiPart; onPreExecute picks the encoding and the body
   * shape from it, and builds no body at all when it is null.
   */
  private DAPIType mType;

  public enum DAPIType
  {
    BLANK_SIGNATURE,  // no authorization for server request
    APP_AUTH,         // client secret used for server request
    USER_AUTH,        // session key used for server request
    MULTIPART         // binary post method
  };

  public DAPIRequest1(final String urlString,
                      final String apiMethod,
                      final String methodArgs,
                      final String appId,
                      final SocialUtil.SNID snId, final String clientSecret)
  {
    // The cast is needed because a bare null in seventh place would match both the listener
    // constructor and the session/user constructor, which also takes seven arguments with a String
    // there.
    this(urlString, apiMethod, methodArgs, appId, snId, clientSecret, (ResponseListener<DAPIResponse1>) null);
  }

  public DAPIRequest1(final String urlString,
                      final String apiMethod,
                      final String methodArgs,
                      final String appId,
                      final SocialUtil.SNID snId,
                      final String clientSecret,
                      final ResponseListener<DAPIResponse1> listener)
  {
    super(urlString, BaseRequest.Type.POST, null);

    // requestCounter is called here, so the command id is fixed when the object is built, not when
    // it is sent.
    this.putGenericParams(listener, apiMethod, methodArgs, requestCounter(), appId, snId);

    //add in explicit auth type clientSecret
    if (null != clientSecret)
    {
      // With a secret the mode is APP_AUTH, and performEncoding later signs with this value; with
      // null the request goes out with an empty signature, which encodeBody leaves out of the
      // form.
      this.getParams().put(SECRET, clientSecret);
      mType = DAPIType.APP_AUTH;
    }
    else
    {
      //insert the key with a null value
      this.getParams().put(SECRET, null);
      mType = DAPIType.BLANK_SIGNATURE;
    }
  }

  public DAPIRequest1(final String urlString, final String apiMethod, final String methodArgs,
                      final String appId, final SocialUtil.SNID snId,
                      final String sessionParam, final String userParam)
  {
    this(urlString, apiMethod, methodArgs, appId, snId, sessionParam, userParam, null);
  }

  public DAPIRequest1(final String urlString, final String apiMethod, final String methodArgs,
                      final String appId, final SocialUtil.SNID snId,
                      final String sessionParam, final String userParam,
                      final ResponseListener<DAPIResponse1> listener)
  {
    super(urlString, BaseRequest.Type.POST, null);

    this.putGenericParams(listener, apiMethod, methodArgs, requestCounter(), appId, snId);

    // performEncoding reads these back for the payload; if either is null the payload becomes an
    // empty string instead of the constructor failing.
    this.getParams().put(SESSION, sessionParam);
    this.getParams().put(USER, userParam);
    mType = DAPIType.USER_AUTH;
  }

  /**
   * Read only in MULTIPART mode; a null path means assignMultipartRequestBody sets no entity.
   */
  public String mMediaPath = null;
  public String mMediaType = null;

  public void setMediaPath(String path) {
    mMediaPath = path;
  }

  public void setMediaType(String type) {
    mMediaType = type;
  }

  /**
   * Replaces whichever auth mode the constructor chose; the payload then includes the session and
   * user values, and the body is built from mMediaPath, so that path must be set first.
   */
  public void enableMultiPart() {
    mType = DAPIType.MULTIPART;
  }

  private void putGenericParams(final ResponseListener<DAPIResponse1> listener, final String apiMethod,
                                final String methodArgs, final String requestId,
                                final String appId, final SocialUtil.SNID snId)
  {
    // A listener makes the request immediate, and it is the only route by which onPostExecute
    // reports anything; without one the response is never read.
    if (null != listener)
    {
      this.setIsImmediate(true);

      this.setListener(listener);
    }

    this.getParams().put(METHOD_NAME, apiMethod);
    this.getParams().put(METHOD_PARAMS, methodArgs);
    this.getParams().put(COMMAND_ID, requestId);
    this.getParams().put(APP_ID, appId);
    // snId must not be null, because toString is called on it directly.
    this.getParams().put(SN_ID, snId.toString());
  }

  public String getMethod()
  {
    return this.getParams().get(METHOD_NAME);
  }

  public String getArgs()
  {
    return this.getParams().get(METHOD_PARAMS);
  }

  public DAPIType getDapiType()
  {
    return mType;
  }

  @Override
  public void onPreExecute(final HttpRequestBase request)
  {
    String payload = null;
    String signature = null;

    // BLANK_SIGNATURE and APP_AUTH build the payload without session data, while USER_AUTH and
    // MULTIPART include it; the signature is empty for BLANK_SIGNATURE and comes from a second
    // performEncoding call otherwise.
    if (null != mType)
    {
      switch (mType)
      {
        case BLANK_SIGNATURE:
          payload = performEncoding(false, true);
          signature = "";
          break;
        case APP_AUTH:
          payload = performEncoding(false, true);
          signature = performEncoding(false, false);
          break;
        case USER_AUTH:
          payload = performEncoding(true, true);
          signature = performEncoding(true, false);
          break;
        case MULTIPART:
          payload = performEncoding(true, true);
          signature = performEncoding(true, false);
        default:
          break;
      }

      // The multipart body carries only the payload and the media file, so the signature computed
      // for MULTIPART does not reach the request.
      if (mType == DAPIType.MULTIPART) {
        assignMultipartRequestBody(request, payload, mMediaPath, mMediaType);
      }
      else {
        assignRequestBody(request, payload, signature);
      }
    }
  }

  @Override
  public void onPostExecute()
  {
    DAPIResponse1 response;

    if (this.hasListener())
    {
      if (this.hasErrors())
      {
        this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
      }
      else
      {
        // Reached only when the base request reports no errors, so a response is expected to be
        // present here.
        final String jsonResponse = readResponse();

        try
        {
          response = new DAPIResponse1(jsonResponse);

          // onSuccess runs inside the try, so an exception thrown by the listener itself is also
          // routed to onError, with the base error code and the exception text.
          this.getListener().onSuccess(
            this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), response);
        }
        catch (final Exception e)
        {
          this.getListener().onError(this.getErrorCode(), e.toString(), null);
        }
      }
    }
  }

  /**
   * Returns null when there is no response or when reading fails; otherwise it returns the whole
   * body as one string.
   */
  private String readResponse() {
    String responseString = null;
    HttpResponse httpResponse = this.getResponse();
    HttpEntity entity = null;
    InputStream inputStream = null;
    BufferedReader reader = null;
    StringBuilder builder = null;

    if (null != httpResponse)
    {
      entity = httpResponse.getEntity();

      try
      {
        inputStream = entity.getContent();
        // InputStreamReader without a charset argument decodes with the platform default.
        reader = new BufferedReader( new InputStreamReader(inputStream));
        builder = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null)
        {
          // readLine strips each line terminator, so "\r\n" endings become "\n", and any body with
          // at least one line ends with a newline; an empty body gives an empty string.
          builder.append(line + "\n");
        }

        responseString = builder.toString();
      }
      catch (IOException e)
      {
        // After a read failure the trace is printed and null is returned, not the partial text.
        e.printStackTrace();
      }
      finally
      {
        // Runs on both success and failure, so the entity content is released either way.
        EntityUtils.consumeQuietly(entity);
      }
    }
    return responseString;
  }

  /**
   * Two flags select one of four encodings: userAuth with isPayload gives the session payload,
   * userAuth alone gives a signature without the secret, isPayload alone gives the plain payload,
   * and neither gives a signature built with SECRET.
   */
  private String performEncoding(final boolean userAuth, final boolean isPayload)
  {
    final String apiMethod = this.getParams().get(METHOD_NAME);
    final String methodArgs = this.getParams().get(METHOD_PARAMS);
    final String requestId = this.getParams().get(COMMAND_ID);
    final String appId = this.getParams().get(APP_ID);
    final String snId = this.getParams().get(SN_ID);
    String encodedString;

    try
    {
      if (userAuth)
      {
        if (!isPayload)
        {
          encodedString = DAPIEncoder1.encodeSignature(apiMethod, methodArgs, requestId, appId, snId);
        }
        else
        {
          final String sessionParam = this.getParams().get(SESSION);
          final String userParam = this.getParams().get(USER);

          // Both values are required; with the user set but the session null, for example, the
          // payload is blank, while the signature branch above does not check either value.
          if ((null != sessionParam) && (null != userParam))
          {
            encodedString =
              DAPIEncoder1.encodePayload(apiMethod, methodArgs, requestId, appId, snId, sessionParam, userParam); // for user authentication
          }
          else
          {
            // session or user token is missing
            Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + userAuth + ", isPayload: " + isPayload);
            encodedString = "";
          }
        }
      }
      else
      {
      	if(isPayload)
      	{
          encodedString = DAPIEncoder1.encodePayload(apiMethod, methodArgs, requestId, appId, snId); // no authentication
      	}
      	else
      	{
          final String secret = this.getParams().get(SECRET);

          if (null != secret)
          {
            encodedString = DAPIEncoder1.encodeSignature(apiMethod, methodArgs, requestId, appId, snId, secret);
          }
          else
          {
            // app or client secret is missing
            Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + userAuth + ", isPayload: " + isPayload);
            encodedString = "";
          }
      	}
      }
    }
    catch (final Exception e)
    {
    	Log.e(LOG_TAG, "Error encoding payload or signature in DAPI request: " + e.toString());
    	Log.i(LOG_TAG, "Performing blank DAPI encoding, isUserAuth: " + userAuth + ", isPayload: " + isPayload);

      // Any encoder exception yields an empty string, never null, so assignRequestBody still sends
      // a body with an empty payload.
      encodedString = "";
    }

    return encodedString;
  }

  private void assignRequestBody(final HttpRequestBase request, final String payload, final String signature)
  {
    UrlEncodedFormEntity requestBody;

    // performEncoding's own fallbacks are empty strings, so this check rejects only a null
    // returned by DAPIEncoder1.
    if ((null != payload) && (null != signature))
    {
      Log.d(LOG_TAG, " payload: " + payload);
      Log.d(LOG_TAG, "signature: " + signature);

      requestBody = this.encodeBody(payload, signature);
      // The entity is attached through a cast to HttpEntityEnclosingRequestBase, which requires
      // that the request built by the base class can carry a body, as a POST does.
      if (null != requestBody)
      {
        ((HttpEntityEnclosingRequestBase)request).setEntity(requestBody);
      }
      else
      {
      	Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
      }
    }
    else
    {
      Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
    }
  }

  private void assignMultipartRequestBody(final HttpRequestBase request, final String payload, final String path, final String type)
  {
    SimpleMultipartEntity requestBody;

    if ((null != payload) && (null != path))
    {

      requestBody = this.encodeMultipartBody(payload, path, type);
      if (null != requestBody)
      {
        ((HttpEntityEnclosingRequestBase)request).setEntity(requestBody);
      }
      else
      {
        Log.e(LOG_TAG, "Encoded body is null, cannot be assigned to DAPI request");
      }
    }
    else
    {
      Log.e(LOG_TAG, "Payload and/or signature is null, cannot be assigned to DAPI request");
    }
  }

  private UrlEncodedFormEntity encodeBody(final String payload, final String signature)
  {
    final List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();
    UrlEncodedFormEntity formEntity = null;

    // Field "v" holds 1.1, the value the multipart log calls the dapi version; "p" carries the
    // payload.
    formParams.add(new BasicNameValuePair("v", "1.1"));
    formParams.add(new BasicNameValuePair("p", payload));
    Log.d(LOG_TAG, formParams.toString());

    // An empty signature, as in BLANK_SIGNATURE, leaves out the "s" field entirely instead of
    // sending it blank.
    if (!TextUtils.isEmpty(signature))
    {
      formParams.add(new BasicNameValuePair("s", signature));
    }

    try
    {
      formEntity = new UrlEncodedFormEntity(formParams);
      Log.d(LOG_TAG, "body: " + formEntity);
    }
    catch (UnsupportedEncodingException e) {
      // After this failure the method returns null, and assignRequestBody logs that and sets no
      // entity.
      Log.e(LOG_TAG, "Encoding exception: " + e.toString());
    }

    return formEntity;
  }

  private SimpleMultipartEntity encodeMultipartBody(final String payload, final String path, final String type)
  {
    SimpleMultipartEntity formEntity = null;
    File mediaFile;

    try
    {
      formEntity = new SimpleMultipartEntity();
      mediaFile = new File(path);
      // A missing or unreadable file throws an IOException here, which makes the method return
      // null so that no body is assigned.
      final InputStream inStream = new FileInputStream(mediaFile);
      final String mediaName = mediaFile.getName();
      formEntity.addPart("v", "1.1");
      formEntity.addPart("p", payload);
      // The media part is sent under the file's own name, so a path such as /sdcard/pic.jpg gives
      // pic.jpg.
      formEntity.addPart("image", mediaName, inStream);
      inStream.close();
      formEntity.closeStream();

      Log.d(LOG_TAG, "encodeMultipartBody dapi version and media name: 1.1, " + mediaName);
    }
    catch(IOException e) {
      Log.e(LOG_TAG, "Encoding exception: " + e.toString());
      formEntity = null;
    }

    return formEntity;
  }

  /**
   * Static and synchronized, so two constructors running at the same time cannot get the same
   * value; after Integer.MAX_VALUE the int increment wraps to a negative number.
   */
  protected static synchronized String requestCounter()
  {
    return Integer.toString(++mCounter);
  }
}
