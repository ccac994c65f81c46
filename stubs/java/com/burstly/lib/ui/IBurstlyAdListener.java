// Stand-in for the Burstly ad SDK's listener interface (an ad service, not to be had).
package com.burstly.lib.ui;

public interface IBurstlyAdListener {
    void adNetworkDismissFullScreen(String adNetworkName);

    void adNetworkPresentFullScreen(String adNetworkName);

    void adNetworkWasClicked(String adNetworkName);

    void attemptingToLoad(String adNetworkName);

    void didLoad(String adNetworkName, boolean isInterstitial);

    void failedToDisplayAds();

    void failedToLoad(String adNetworkName);

    void didPrecacheAd(String adNetworkName);

    void finishRequestToServer();

    void requestThrottled(int waitTimeInMinutes);

    void startRequestToServer();

    void onCollapse();

    void onExpand(boolean willFillScreen);

    void onHide();

    void onShow();

    void viewDidChangeSize(AdSize oldSize, AdSize newSize);
}
