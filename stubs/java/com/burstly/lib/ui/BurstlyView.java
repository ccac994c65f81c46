// Stand-in for the Burstly ad SDK's ad view (an ad service, not to be had). A request for an ad
// with a publisher id and a zone id "loads" a placeholder interstitial at once and shows it full
// screen in BurstlyFullscreenActivity; without both ids it fails to load.
package com.burstly.lib.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.burstly.lib.BurstlySdk;
import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;

public class BurstlyView extends View {
    public static final String NETWORK = "burstly";

    private String mPublisherId;
    private String mZoneId;
    private IBurstlyAdListener mListener;

    public BurstlyView(Context context) {
        super(context);
    }

    public void setPublisherId(String publisherId) {
        mPublisherId = publisherId;
    }

    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    public void setBurstlyViewId(String viewId) {
    }

    public void setDefaultSessionLife(int seconds) {
    }

    public void setBurstlyAdListener(IBurstlyAdListener listener) {
        mListener = listener;
    }

    public void sendRequestForAd() {
        mListener.startRequestToServer();
        mListener.finishRequestToServer();
        if (!BurstlySdk.isInitialized() || mPublisherId == null || mZoneId == null) {
            mListener.failedToLoad(NETWORK);
            mListener.failedToDisplayAds();
            return;
        }
        mListener.attemptingToLoad(NETWORK);
        mListener.didLoad(NETWORK, true);
        BurstlyFullscreenActivity.sListener = mListener;
        getContext().startActivity(new Intent(getContext(), BurstlyFullscreenActivity.class));
    }

    public void onHideActivity() {
    }

    public void onShowActivity() {
    }

    public void destroy() {
        mListener = null;
    }
}
