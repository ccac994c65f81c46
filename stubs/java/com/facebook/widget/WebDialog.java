// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// A feed or requests dialog: it shows what will be posted or sent, with Send and Cancel. Send
// records it in StandInFacebook.posts and completes with a post id, or a request id and the
// recipients ("to[0]", ...); Cancel completes with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.StandInFacebook;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, com.facebook.FacebookException error);
    }

    private final Context mContext;
    private final String mAction;
    private final Bundle mParameters;
    private final OnCompleteListener mListener;

    private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
        mContext = context;
        mAction = action;
        mParameters = parameters;
        mListener = listener;
    }

    public void show() {
        // Pressing Back dismisses this dialog without calling the listener, whereas the SDK's
        // dialog reports a FacebookOperationCanceledException.
        new AlertDialog.Builder(mContext)
                .setTitle(mAction)
                .setMessage(String.valueOf(mParameters.getString("message", mParameters.getString("name", ""))))
                .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onComplete(send(), null);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onComplete(null, new FacebookOperationCanceledException("cancelled"));
                    }
                })
                .show();
    }

    private Bundle send() {
        Bundle values = new Bundle();
        JSONObject params = new JSONObject();
        try {
            for (String key : mParameters.keySet()) {
                params.put(key, String.valueOf(mParameters.get(key)));
            }
            StandInFacebook.posts.add(new JSONObject().put("dialog", mAction).put("params", params));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Ids count every recorded post and request, so after two earlier entries a feed post gets
        // "100001_3".
        String id = String.valueOf(StandInFacebook.posts.size());
        if (mAction.equals("feed")) {
            values.putString("post_id", StandInFacebook.PLAYER_ID + "_" + id);
        } else {
            values.putString("request", "request-" + id);
            String to = mParameters.getString("to");
            // Recipients come only from a comma-separated "to" parameter, while the SDK's dialog
            // lets the player pick friends when none are given.
            String[] recipients = to == null ? new String[0] : to.split(",");
            for (int i = 0; i < recipients.length; i++) {
                values.putString("to[" + i + "]", recipients[i]);
            }
        }
        return values;
    }

    private static class BuilderBase<T extends BuilderBase<T>> {
        private final Context mContext;
        private final String mAction;
        private final Bundle mParameters;
        private OnCompleteListener mListener;

        BuilderBase(Context context, String action, Bundle parameters) {
            mContext = context;
            mAction = action;
            mParameters = parameters == null ? new Bundle() : parameters;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mAction, mParameters, mListener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        /**
         * The session is ignored here.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, "apprequests", parameters);
        }
    }
}
