/*
 * Combines several DAPI requests into one HTTP request and splits the reply back into per-call
 * results. A batch is built with either app credentials (secret, app id, network) or user
 * credentials (session, user, app id, network), and these decide its type. addRequest collects
 * requests, and encodePayload turns their encoded calls into one JSON array signed with the
 * batch's credentials. onPostExecute removes the held requests from the connection manager's store
 * and reports the outcome of each call to the batch's own listener.
 */
package com.meldelix.core.dapi;

import android.text.TextUtils;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchedDAPIRequest extends DAPIRequest {
    private static final String TAG = BatchedDAPIRequest.class.getSimpleName();
    private static final long serialVersionUID = 73748531731703561L; 
    /**
     * Requests held by the batch, in the order added. It stays null until the first addRequest,
     * and encodePayload and onPostExecute both treat null as an empty batch.
     */
    private List<DAPIRequest> mRequests;

    /**
     * App auth batch: the credentials go into the request params under the keys that encodePayload
     * and the client read back ("secret", "ai", "sn").
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String secret, ResponseListener<DAPIResponse> listener){
        this(url, listener);
        getParams().put("secret", secret);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        mType = DAPIRequest.DAPIType.APP_AUTH;
    }

    /**
     * User auth batch: only "session" is used when encoding, while "sn" is read again in
     * onPostExecute to find the session whose translated token is refreshed.
     */
    public BatchedDAPIRequest(String url, String appId, SocialUtil.SNID snid, String session, String user, ResponseListener<DAPIResponse> listener){
        this(url, listener);
        getParams().put("session", session);
        getParams().put("user", user);
        getParams().put("ai", appId);
        getParams().put("sn", snid.toString());
        mType = DAPIRequest.DAPIType.USER_AUTH;
    }
    
    /**
     * Shared by both public constructors, which set the params and the type afterwards. A null
     * listener is not set, and hasListener later decides whether any result is reported.
     */
    private BatchedDAPIRequest(String url, ResponseListener<DAPIResponse> listener) {
        super(url);
        if(listener != null) {
            setListener(listener);
        }
    }
    
    public void addRequest(DAPIRequest request)
    {
        if(mRequests == null) {
            mRequests = new ArrayList<DAPIRequest>();
        }
        mRequests.add(request);
    }

    /**
     * Returns null when no request was added, when the type is neither APP_AUTH nor USER_AUTH, or
     * when encoding throws. Otherwise each held request adds its getEncodedCall() as one element
     * of the calls array, in insertion order.
     */
    @Override
    protected String encodePayload() {
        Log.d(TAG, "encoding payload in batched mode");
        String p = null;
        if(mRequests != null) {
            try {
                JSONArray calls = new JSONArray();
                for(DAPIRequest request: mRequests) {
                    calls.put(request.getEncodedCall());
                }
                
                switch(mType) {
                    case APP_AUTH: {
                        String appId = getParams().get("ai");
                        String snId = getParams().get("sn");
                        String secret = getParams().get("secret");
                        p = DAPIEncoder.encodePayload(appId, snId, secret, calls);
                        break;
                    }
                    // User auth signs with the session token alone; appId and snid stay in the
                    // params but are not part of this payload.
                    case USER_AUTH: {
                        String session = getParams().get("session");
                        p = DAPIEncoder.encodePayload(session, calls);
                        break;
                    }
                    default:{
                        Log.e(TAG, "Unsupported request type");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error encoding batched dapi payload", e);
            }
        }
        return p;
    }

    @Override
    public void onPostExecute() {
        //delete requests
        if(mRequests != null) {
            // Held requests are dropped from the connection manager's stored requests by tracking
            // id before anything else, so they are removed whether the batch succeeded or failed
            // and whether or not a listener exists.
            for(DAPIRequest req: mRequests) {
                ConnectionManager.INSTANCE.dropRequestFromDB(req.getTrackingId());
            }
        }
        
        // Without a listener nothing is reported. A transport error is passed on with this
        // request's error code and message and no response object.
        if(this.hasListener()) {
            if(this.hasErrors()) {
                this.getListener().onError(this.getErrorCode(), this.getErrorMessage(), null);
                Log.v(TAG, "response error " + this.getErrorMessage());
            } else {
                String response = readResponse();
                Log.v(TAG, "batched response=" + response);
                DAPIResponse result = null;
                JSONArray calls = null;
                try {
                    result = new DAPIResponse(response);
                    // A reply the server marks as failed ends the whole batch with one onError.
                    // Its message is the error object's "message" field, or an empty string when
                    // that field is missing.
                    if(!result.isSuccess()) {
                        Log.d(TAG, "response had an error and no calls");
                        if(result.getError() != null && result.getError().has("message")) {
                            getListener().onError(getErrorCode(), result.getError().getString("message"), result);
                        } else {
                            getListener().onError(getErrorCode(), "", result);
                        }
                        return;
                    }
                    calls = result.getCalls();

                    // Check to see if the result has a session key and update the corresponding session
                    UserSessionManager usm = UserSessionManager.getInitializedInstance();
                    if (usm != null) {
                        // The translated token from the reply is stored on the session of the
                        // network named in this batch's "sn" param. App auth batches also carry
                        // "sn", so they can refresh it too.
                        String reqSnid = getParams().get("sn");
                        if (!TextUtils.isEmpty(reqSnid)){
                            SocialUtil.SNID snid = SocialUtil.SNID.getSNID(reqSnid);
                            UserSession userSession = usm.getSession(snid);
                            if (userSession != null && !TextUtils.isEmpty(result.getTranslatedToken())){
                                userSession.setTranslatedToken(result.getTranslatedToken());
                            }else{
                                Log.e(TAG,"There was a snid in the request but no user session object available");
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "exception in response format: ", e);
                    this.getListener().onError(this.getErrorCode(), e.toString(), null);
                    return;
                }
             
                if(calls != null) {
                    try {
                        int nCallsInResponse = calls.length();
                        // The same response object is reused for every call: its "calls" field is
                        // replaced by a one-element array and serialized into a fresh
                        // DAPIResponse. With three calls, the listener gets three onSuccess calls,
                        // each seeing only its own call plus the shared top-level fields.
                        JSONObject responseObject = result.getResponse();

                        for(int i = 0;  i < nCallsInResponse; i++) {
                            //process each call result individually
                            try {
                                JSONObject call = calls.getJSONObject(i);
                                JSONArray c = new JSONArray();
                                if(call != null) {
                                    c.put(call);
                                }
                                responseObject.put("calls", c);
                                //make response object
                                DAPIResponse dapiResponse = new DAPIResponse(responseObject.toString());
                                // Each success carries the batch's HTTP status and headers, since
                                // the individual calls have no response of their own.
                                getListener().onSuccess(this.getResponse().getStatusLine().getStatusCode(), this.getResponse().getAllHeaders(), dapiResponse);
                            } catch(Exception e) {
                                // A failure on one call reports onError for that call only, and
                                // the loop goes on with the next index.
                                Log.d(TAG, "exception: ", e);
                                getListener().onError(this.getErrorCode(), e.toString(), result);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "exception in response format: ", e);
                        this.getListener().onError(this.getErrorCode(), e.toString(), result);
                    }
                    
                } else {
                    // A successful reply without a calls array is still reported as an error, with
                    // the raw response text as the message.
                    Log.d(TAG, "response had no error and no calls");
                    this.getListener().onError(this.getErrorCode(), response, result);
                }
            }
        } 
    }
}
