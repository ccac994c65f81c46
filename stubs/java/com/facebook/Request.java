// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// Graph requests answer from StandInFacebook: "me", "me/friends", "fql.query" (friends using the
// app or not, named by "uid"), and a POST to "<id>/feed", which records the post and answers its id.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;
import com.facebook.model.JsonGraphObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mMethod;
    private Callback mCallback;
    private GraphUserCallback mUserCallback;
    private GraphUserListCallback mListCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters == null ? new Bundle() : parameters;
        mMethod = method;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET, null);
        request.mUserCallback = callback;
        return request;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        Request request = new Request(session, "me/friends", null, HttpMethod.GET, null);
        request.mListCallback = callback;
        return request;
    }

    /**
     * Runs the requests on the main looper and makes no network call, whereas the SDK's task sends
     * them over HTTP in the background.
     */
    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    public Session getSession() {
        return mSession;
    }

    /** FQL answers name a user by "uid", a number. */
    private static JSONObject fqlRow(JSONObject user) {
        try {
            return new JSONObject(user, new String[] {"name", "is_app_user"}).put("uid", user.getLong("id"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void run() {
        Response response;
        if (mSession == null || !mSession.isOpened()) {
            response = new Response(this, null, null, new FacebookRequestError(190, "no open session"));
        } else if (mGraphPath.equals("me")) {
            response = new Response(this, new JsonGraphObject(StandInFacebook.user(StandInFacebook.PLAYER_ID)), null, null);
        } else if (mGraphPath.equals("me/friends") || mGraphPath.equals("fql.query")) {
            // The query is not parsed; only the text "is_app_user=1" or "is_app_user=0" filters
            // the friends, where the service would evaluate the whole FQL query.
            String query = mParameters.getString("query", "");
            List<JsonGraphObject> friends = new ArrayList<JsonGraphObject>();
            for (JSONObject friend : StandInFacebook.friends()) {
                boolean appUser = friend.optBoolean("is_app_user");
                if (!query.contains("is_app_user") || query.contains("is_app_user=" + (appUser ? 1 : 0))) {
                    friends.add(new JsonGraphObject(mGraphPath.equals("me/friends") ? friend : fqlRow(friend)));
                }
            }
            response = new Response(this, null, friends, null);
        } else if (mMethod == HttpMethod.POST && mGraphPath.endsWith("/feed")) {
            JSONObject post = new JSONObject();
            try {
                JSONObject params = new JSONObject();
                for (String key : mParameters.keySet()) {
                    params.put(key, String.valueOf(mParameters.get(key)));
                }
                post.put("path", mGraphPath).put("params", params);
                StandInFacebook.posts.add(post);
                // The id counts the recorded posts, so a feed post that makes the third entry gets
                // "100001_3".
                post.put("id", StandInFacebook.PLAYER_ID + "_" + StandInFacebook.posts.size());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            response = new Response(this, new JsonGraphObject(post), null, null);
        } else {
            response = new Response(this, null, null, new FacebookRequestError(100, "unknown path " + mGraphPath));
        }
        if (mCallback != null) {
            mCallback.onCompleted(response);
        } else if (mUserCallback != null) {
            mUserCallback.onCompleted((GraphUser) response.getGraphObject(), response);
        } else if (mListCallback != null) {
            List<GraphUser> users = response.getError() == null ? new ArrayList<GraphUser>(response.getGraphObjectListAs(GraphUser.class)) : null;
            mListCallback.onCompleted(users, response);
        }
    }
}
