/*
 * Shows a full-screen Burstly interstitial from ActionScript by launching a dedicated Android
 * activity. call stores the FRE context, loads the close-button image and registers a decorator if
 * they are not already set, then starts FullScreenActivity. That activity builds and requests the
 * ad view, and its present and dismiss callbacks report READY and DISMISSED back through the
 * stored context. The function, decorator and activity share state only through static fields, so
 * call must run before the activity is created for freContext to be set. Destroying the activity
 * unregisters and clears the decorator so the next call registers a new one.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.burstly.lib.BurstlySdk;
import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ShowFullScreenAdView implements FREFunction {

    // /////////////////////////////////////////////////////////////////////////
    // Frame data
    // /////////////////////////////////////////////////////////////////////////
    // Set by call(), for use in activity.
    public static FREContext freContext;
    /**
     * Loaded lazily on the first call and then kept; decorate adds a close button only while this
     * is non-null.
     */
    public static Drawable mCloseButton = null;
    /**
     * Non-null while a decorator is registered under "burstlyImage"; FullScreenActivity.onDestroy
     * resets it to null so the next call registers a fresh one.
     */
    public static FullScreenDecorator mFullScreenDecorator = null;

    // /////////////////////////////////////////////////////////////////////////
    // Method entry
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject resultObject = null;
        try {
            // Keep the context for callbacks from the activity.
            freContext = context;

            if (mCloseButton == null) {
                // Load the close button image once.
                mCloseButton = context
                        .getActivity()
                        .getApplicationContext()
                        .getResources()
                        .getDrawable(context.getResourceId("drawable.close"));
            }

            if (mFullScreenDecorator == null) {
                // Set up interstitial decorator if we haven't already.
                mFullScreenDecorator = new FullScreenDecorator();
                // The key "burstlyImage" must match the one passed to removeDecorator in
                // FullScreenActivity.onDestroy.
                BurstlyFullscreenActivity.addDecorator("burstlyImage",
                        mFullScreenDecorator);
            }

            // Set and launch our fullscreen delegate activity:
            Intent intent = new Intent(context.getActivity()
                    .getApplicationContext(), FullScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getActivity().startActivity(intent);

        } catch (Exception ex) {
            // A failed resource lookup or launch is only logged and the function still returns
            // null, so ActionScript learns of progress only through the display events.
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return resultObject;
    }

    // Decorator that adds a close button to the fullscreen ad:
    public static class FullScreenDecorator implements
            BurstlyFullscreenActivity.IDecorator, View.OnClickListener {
        /**
         * Held weakly so the decorator does not keep a finished activity alive; set by decorate
         * and cleared once a click has finished that activity.
         */
        Reference<Activity> mInterstitialActivity;

        /**
         * A second click, or a click after the activity has been collected, finds no activity and
         * does nothing.
         */
        @Override
        public synchronized void onClick(View view) {
            if (mInterstitialActivity != null) {
                Activity fullscreenActivity = mInterstitialActivity.get();
                if (fullscreenActivity != null) {
                    fullscreenActivity.finish();
                    mInterstitialActivity = null;
                }
            }
        }

        @Override
        public View decorate(View content, Activity rootActivity) {
            // With no close-button image loaded, the content is returned unchanged and no activity
            // reference is stored.
            View result = content;

            if (mCloseButton != null) {
                mInterstitialActivity = new WeakReference<Activity>(
                        rootActivity);

                ImageView closeButton = new ImageView(
                        mInterstitialActivity.get());
                closeButton.setImageDrawable(mCloseButton);
                closeButton.setOnClickListener(this);

                RelativeLayout layout = new RelativeLayout(
                        mInterstitialActivity.get());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                        RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);

                // The content is added first so the close button, added second, is drawn above it
                // in the top-right corner.
                layout.addView(content);
                layout.addView(closeButton, params);
                result = layout;
            }
            return result;
        }
    }

    // Activity that hosts the interstitial ad view.
    public static class FullScreenActivity extends Activity implements IBurstlyAdListener {

        /**
         * One event name carries both the READY and the DISMISSED status sent through
         * Utilities.callCallback.
         */
        public final String FULLSCREEN_DISPLAY_EVENT = "ZDK_BURSTLY_FS_DISPLAY_EVENT";
        /**
         * Static, and set only once onCreate finishes setup. onPause, onResume and onDestroy all
         * use it when it is set.
         */
        public static BurstlyView mInterstitialView;
        public String zoneId;

        public FullScreenActivity() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // Use our hidden activity to show the ad.
                BurstlySdk.init(this);

                BurstlyView interstitialView = new BurstlyView(this);
                // Publisher and zone IDs are read from static fields of StartWithApplicationIds
                // when the view is built; values set later do not affect this view.
                interstitialView.setPublisherId(StartWithApplicationIds.pubID);
                interstitialView.setZoneId(StartWithApplicationIds.interstitialID);
                interstitialView.setBurstlyViewId("interstitialBurstlyView");
                interstitialView.setDefaultSessionLife(15);

                // The listener is attached before the request is sent, so present and dismiss
                // callbacks for this request reach this activity.
                interstitialView.setBurstlyAdListener(this);
                interstitialView.sendRequestForAd();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

                addContentView(interstitialView, params);
                // Assigned last, so a failure earlier in setup leaves the field as it was.
                mInterstitialView = interstitialView;
            } catch (Exception ex) {
                Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pause and resume are forwarded to the ad view so it hides and shows along with this
            // activity.
            if (mInterstitialView != null) {
                mInterstitialView.onHideActivity();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mInterstitialView != null) {
                mInterstitialView.onShowActivity();
            }
        }

        @Override
        protected void onDestroy() {
            // The ad view is destroyed before the decorator is removed, and both happen before
            // super.onDestroy.
            if (mInterstitialView != null) {
                mInterstitialView.destroy();
            }
            BurstlyFullscreenActivity.removeDecorator("burstlyImage");
            mFullScreenDecorator = null;
            super.onDestroy();
        }

        @Override
        public void adNetworkDismissFullScreen(String adNetworkName) {
            // DISMISSED is sent before finish; if building or sending the message throws, the
            // error is logged and finish is skipped.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "DISMISSED");
                Utilities.callCallback(freContext, FULLSCREEN_DISPLAY_EVENT,
                        jsonObject, 0, "");
                finish();
            } catch (Exception ex) {
                Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
            }
        }

        @Override
        public void adNetworkPresentFullScreen(String adNetworkName) {
            // READY is sent when the network presents the ad; this activity stays open until it is
            // dismissed.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", "READY");
                Utilities.callCallback(freContext, FULLSCREEN_DISPLAY_EVENT,
                        jsonObject, 0, "");
            } catch (Exception ex) {
                Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
            }
        }

        // -----------------------------------------------------------------
        // IBurstlyAdListener
        // -----------------------------------------------------------------

        @Override
        public void adNetworkWasClicked(String adNetworkName) {
        }

        /**
         * Like adNetworkWasClicked, this and the remaining listener methods ignore their events,
         * so ActionScript hears only READY and DISMISSED.
         */
        @Override
        public void attemptingToLoad(String adNetworkName) {
        }

        @Override
        public void didLoad(String adNetworkName, boolean isInterstitial) {
        }

        @Override
        public void failedToDisplayAds() {
        }

        /**
         * A failed load sends no status event and does not finish this activity.
         */
        @Override
        public void failedToLoad(String adNetworkName) {

        }

        @Override
        public void didPrecacheAd(String adNetworkName) {
        }

        @Override
        public void finishRequestToServer() {
        }

        /**
         * The wait time is ignored and no retry is scheduled here.
         */
        @Override
        public void requestThrottled(int waitTimeInMinutes) {
        }

        @Override
        public void startRequestToServer() {
        }

        @Override
        public void onCollapse() {
        }

        @Override
        public void onExpand(boolean willFillScreen) {
        }

        @Override
        public void onHide() {
        }

        @Override
        public void onShow() {
        }

        /**
         * Size changes are not relayed; the view keeps the full-parent layout params set in
         * onCreate.
         */
        @Override
        public void viewDidChangeSize(AdSize oldSize, AdSize newSize) {
        }
    }
}
