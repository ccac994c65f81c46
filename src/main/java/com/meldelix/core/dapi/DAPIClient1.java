package com.meldelix.core.dapi;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.List;

/**
 * Client that builds DAPI requests for one social network and queues them. Each request is signed
 * with the current user session when there is a usable one, and with app credentials otherwise.
 */
public abstract class DAPIClient1 extends BaseClient {

  private static final String LOG_TAG = DAPIClient1.class.getSimpleName();

  private String mUrl;
  private SNID mSnid;
  private String mAppId;
  private String mAppSecret;
  private final UserSessionManager mUserManager;
  private ResponseListener<DAPIResponse1> mNonImmediateResponseListener;

  public DAPIClient1(final Context context, final SNID snid) {
    this(context, "https://api.dapi.example/", snid);
  }

  public DAPIClient1(final Context context, final String url, final SNID snid) {
    super(context);

    mUrl = url;
    mSnid = snid;
    // Uses the application context, not the caller's, because the manager is kept for the client's
    // whole life.
    mUserManager = UserSessionManager.getInstance(context.getApplicationContext());
  }

  public void call(final String method, final String args,
      final ResponseListener<DAPIResponse1> listener) {

    call(method, args, /* force app auth */false, listener);
  }

  /**
   * With forceAppAuth false, user auth is used only when a session exists for mSnid and has both a
   * DAPI user and a DAPI token. Otherwise the request quietly falls back to app auth.
   */
  public void call(final String method, final String args, final boolean forceAppAuth,
      final ResponseListener<DAPIResponse1> listener) {

    // Create a request from either user or app auth
    final DAPIRequest1 r;

    final UserSession session = mUserManager.getSession(mSnid);

    if (forceAppAuth || (session == null) || TextUtils.isEmpty(session.getDapiUser())
        || TextUtils.isEmpty(session.getDapiToken())) {

      // App auth is signed with the client's own mAppId and mAppSecret. These stay null until
      // setAppId and setAppSecret are called, which is why the log reports whether the secret is
      // null.
      r = new DAPIRequest1(mUrl, method, args, mAppId, mSnid, mAppSecret, listener);
      Log.i(LOG_TAG, "creating DAPI app auth request (secret == null) => "
          + ((mAppSecret == null) ? "true" : "false"));

    } else {
      // User auth takes the app ID from the session, not from mAppId.
      r = new DAPIRequest1(mUrl, method, args, session.mAppId, mSnid, session.getDapiToken(),
          session.getDapiUser(), listener);
      Log.i(LOG_TAG, "creating DAPI user auth request");
    }

    // Add it to the request queue
    addRequestToQueue(r);
  }

  /**
   * Multipart calls never fall back to app auth.
   */
  public void call(final String method, final String args, final String filePath,
      final String mimeType, final ResponseListener<DAPIResponse1> listener) {

    // Create a user auth request; without a user session nothing is sent
    final DAPIRequest1 r;

    final UserSession session = mUserManager.getSession(mSnid);

    if (session != null && !TextUtils.isEmpty(session.getDapiUser()) &&
        !TextUtils.isEmpty(session.getDapiToken())) {
      r = new DAPIRequest1(mUrl, method, args, session.mAppId, mSnid, session.getDapiToken(),
          session.getDapiUser(), listener);
      r.setMediaPath(filePath);
      r.setMediaType(mimeType);
      r.enableMultiPart();

      addRequestToQueue(r);
    } else {
      Log.e(LOG_TAG, "User session is null, or user auth disabled, cannot make multi-part DAPI client call");
      if (listener != null) {
        listener.onError(SocialUtil.STATUS_USER_NOT_LOGGED_IN, "No user session for a multi-part DAPI call", null);
      }
    }
  }

  /**
   * Utility method to queue up a request to call the DAPI. Generally does not return a result
   * immediately. Useful for getting methods into a queue and coalesced on the client.
   *
   * @param method
   *          The DAPI name, ie. user.setStatus
   * @param args
   *          The JSON encoded arguments for the method call
   * @param forceAppAuth
   *          True if forced application authentication is required.
   */
  public void queue(final String method, final String args, final boolean forceAppAuth) {
    // A null listener leaves the response to the non-immediate listener set with
    // setNonImmediateResponseListener, if any.
    call(method, args, forceAppAuth, null);
  }

  /**
   * Shortcut for queue(final String method, final String args, final boolean forceAppAuth), but
   * uses typical queueing behavior: if there's a user logged in, we'll use that token. If not,
   * failover will occur and it'll be done through app auth.
   *
   * @param method
   *          The DAPI name, ie. user.setStatus
   * @param args
   *          The JSON encoded arguments for the method call
   */
  public void queue(final String method, final String args) {
    queue(method, args, false);
  }

  // Accessors -----------------------------------------------------------------------------------

  /**
   * Directly sets the application secret.
   *
   * @param secret
   *          The application secret if viable or app auth is required
   */
  public void setAppSecret(final String secret) {
    mAppSecret = secret;
  }

  public void setAppId(final String appId) {
    mAppId = appId;
  }

  public String getAppSecret() {
    return mAppSecret;
  }

  public String getAppId() {
    return mAppId;
  }

  /**
   * Only later calls are affected. Requests already built keep the "sn" value they were created
   * with.
   */
  public void setSocialNetworkId(final SNID snid) {
    mSnid = snid;
  }

  public UserSession getUserSession() {
    return mUserManager.getSession(mSnid);
  }

  /**
   * Sets the URL explicitly for the DAPI requests.
   *
   * @param newUrl
   *          the URL to set.
   */
  public void setUrl(final String newUrl) {
    mUrl = newUrl;
  }

  public String getUrl() {
    return mUrl;
  }

  /**
   * Response listener for non-immediate requests in-queue (for responses that are
   * pending/assumed).
   *
   * @param l
   *          The listener to be assigned to any queued requests.
   */
  public void setNonImmediateResponseListener(final ResponseListener<DAPIResponse1> l) {
    this.mNonImmediateResponseListener = l;
  }

  // Overridden handlers -------------------------------------------------------------------------

  @Override
  public List<BaseRequest<?>> preQueueDispatch(final List<BaseRequest<?>> requests) {

    // A null list is passed back unchanged.
    if (requests != null) {
      BaseRequest<?> b;
      DAPIRequest1 dapiRequest;
      for (int x = 0, len = requests.size(); x < len; x++) {
        b = requests.get(x);
        if (b instanceof DAPIRequest1) {
          dapiRequest = (DAPIRequest1) b;

          // See if there's a non-immediate response listener, if so hook up the events of the
          // requests queued without a listener of their own
          if (mNonImmediateResponseListener != null && dapiRequest.getListener() == null) {
            dapiRequest.setListener(mNonImmediateResponseListener);
          }

          // If we have a user auth request, check whether the snid and user
          // map to the current user session object. If so, refresh the request's
          // session token with the current one.
          if ((dapiRequest.getDapiType() == DAPIRequest1.DAPIType.USER_AUTH)
              || (dapiRequest.getDapiType() == DAPIRequest1.DAPIType.MULTIPART)) {

            // Try to parse the request into a valid SNID.
            try {
              // The session is looked up by the SNID stored on the request, not by mSnid, so
              // requests built before setSocialNetworkId still match their own session.
              final SNID snid =
                  SNID.getSNID(dapiRequest.getParams().get(DAPIRequest.SN_ID));
              final String requestOwner = dapiRequest.getParams().get(DAPIRequest.USER);

              final UserSession currentSession = mUserManager.getSession(snid);
              if (currentSession != null) {
                final String dapiUser = currentSession.getDapiUser();
                // The token is swapped only when the request's user is the session's current DAPI
                // user. A token refreshed after queueing is then used at dispatch, while a request
                // for another user keeps its own token.
                if ((requestOwner != null) && (dapiUser != null) && dapiUser.equals(requestOwner)) {
                  dapiRequest.getParams().put(DAPIRequest.SESSION, currentSession.getDapiToken());
                }
              }
            } catch (final NumberFormatException e) {
              Log.w(LOG_TAG,
                  "Unable to verify DAPI request SNID for re-auth, snid is invalid .. request will be failed");
              // A request whose stored SNID cannot be parsed fails with code 600 and is cancelled.
              // It still stays in the returned list.
              dapiRequest.setError(600,
                  "Invalid social network ID on DAPI request");
              dapiRequest.cancel();
            }
          }
        }
      }
    }

    // So we can queue up immediately
    return requests;
  }
}
