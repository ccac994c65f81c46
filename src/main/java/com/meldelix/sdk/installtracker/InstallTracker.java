/*
 * A single shared client, built on the application context, turns each tracking event into one GET
 * request and queues it for immediate sending. send builds the URL from InstallTrackerSetup's
 * current values and the event's own name/value pairs, leaving out any pair whose value is null,
 * and the response listener only logs the outcome. preQueueDispatch passes the queue through
 * unchanged.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.net.Uri;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Sends install-attribution requests to the install-tracking server set in InstallTrackerSetup:
 * a GET of server + "install/<event>" with the game id, the player's zid and the attribution
 * values (creative, source, affiliate), plus the event's own values.
 */
public class InstallTracker extends BaseClient {
    private static final String TAG = InstallTracker.class.getSimpleName();
    private static InstallTracker sInstance;

    private InstallTracker(Context context) {
        super(context);
    }

    public static synchronized InstallTracker getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept, not the caller's, so an activity passed in is not
            // held by the singleton.
            sInstance = new InstallTracker(context.getApplicationContext());
        }
        return sInstance;
    }

    public void appLaunch(String gameId) {
        send("app_launch", gameId);
    }

    public void adClick(String gameId, String targetGameId) {
        send("ad_click", gameId, "target_game_id", targetGameId);
    }

    public void adClickForUrl(String gameId, String url) {
        send("ad_click", gameId, "url", url);
    }

    public void ftueComplete(String gameId, String snid, String snuid) {
        send("ftue_complete", gameId, "snid", snid, "snuid", snuid);
    }

    public void adNetworkConfirmDownload(String gameId) {
        send("confirm_download", gameId);
    }

    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
        return queue;
    }

    private void send(final String event, String gameId, String... values) {
        // server is read at each send, so a change to it applies to the next event; app_launch
        // adds the path segment install/app_launch after the server's own path.
        Uri.Builder url = Uri.parse(InstallTrackerSetup.server).buildUpon().appendEncodedPath("install/" + event);
        String[] common = {"game_id", gameId, "zid", InstallTrackerSetup.zid,
                "creative", InstallTrackerSetup.creative, "source", InstallTrackerSetup.source,
                "affiliate", InstallTrackerSetup.affiliate};
        for (String[] pairs : new String[][] {common, values}) {
            // values must hold name/value pairs, an even count; a null value drops its pair, so a
            // null zid leaves zid out of the query while game_id stays.
            for (int i = 0; i < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    url.appendQueryParameter(pairs[i], pairs[i + 1]);
                }
            }
        }
        BaseRequest<HttpEntity> request = new BaseRequest<HttpEntity>(url.build().toString(), BaseRequest.Type.GET,
                new ResponseListener<HttpEntity>() {
                    public void onSuccess(int statusCode, Header[] headers, HttpEntity data) {
                        Log.i(TAG, event + " sent");
                    }

                    // Errors are only logged; the event is not sent again here.
                    public void onError(int errorCode, String errorMessage, HttpEntity data) {
                        Log.e(TAG, event + " failed: " + errorCode + " " + errorMessage);
                    }
                });
        request.setIsImmediate(true);
        addRequestToQueue(request);
    }
}
