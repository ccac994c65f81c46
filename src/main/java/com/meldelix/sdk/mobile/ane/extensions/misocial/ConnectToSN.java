/*
 * Starts a social-network login from AS3 and reports the resulting zid back. The FREFunction call
 * stores the AIR activity, FRE context, callback id, network id and app id in static fields,
 * initializes MiSocial and ConnectionManager, then launches ConnectToSNActivity. That activity
 * calls MiSocial.connectToSN and, on success or error, invokes the AS3 callback and finishes.
 * ConnectService can launch the same activity from a background intent using the static callback
 * id and app id, so call must have run first. The activity reads its network id from the static
 * snid, not from the intent.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ConnectToSN implements FREFunction {
	/**
	 * This static state is shared by call, ConnectService and ConnectToSNActivity. Each new call
	 * overwrites it, so only the most recent request's context and ids are kept.
	 */
	protected static MiSocial miSocial;
	protected static Activity airActivity;
	protected static FREContext freContext;
	protected static String cbIdString;
	public static SocialUtil.SNID snid;
	protected static String appId;
	
    public ConnectToSN() {
		
	}

    /**
     * cbIdString is the string id that gets passed back to the 
     * AS3 to look up its reference to the appropriate callback function in its 
     * map of callbacks. 
     */
    public FREObject call(FREContext airContext, FREObject[] args)
    {
        try {
        	Log.i(ZdkANEContext.TAG, "Calling into context");
        	// Resource ids are looked up by name on the AIR context and cached in
        	// ZdkANEContext.resources under the same names, so they are in place before the
        	// activity starts.
        	ZdkANEContext.resources.put("drawable.close", airContext.getResourceId("drawable.close"));
        	ZdkANEContext.resources.put("string.com_facebook_loading", airContext.getResourceId("string.com_facebook_loading"));
        	ZdkANEContext.resources.put("layout.com_facebook_login_activity_layout", airContext.getResourceId("layout.com_facebook_login_activity_layout"));
        	ZdkANEContext.resources.put("id.com_facebook_login_activity_progress_bar", airContext.getResourceId("id.com_facebook_login_activity_progress_bar"));
        	ZdkANEContext.resources.put("drawable.com_facebook_close", airContext.getResourceId("drawable.com_facebook_close"));
        	ZdkANEContext.resources.put("string.com_facebook_internet_permission_error_title", airContext.getResourceId("string.com_facebook_internet_permission_error_title"));
        	ZdkANEContext.resources.put("string.com_facebook_internet_permission_error_message", airContext.getResourceId("string.com_facebook_internet_permission_error_message"));

            airActivity = airContext.getActivity();
            cbIdString = args[0].getAsString();
            snid = SocialUtil.SNID.getSNID(args[1].getAsString());
            appId = args[2].getAsString();
            MiSocial.initialize(airActivity.getApplicationContext(), appId);
            miSocial = MiSocial.getInstance();

            ConnectionManager.INSTANCE.init(airContext.getActivity());
            // freContext is set before the activity starts because the activity's listeners read
            // it to deliver the callback.
            freContext = airContext;

            // The activity is started from the AIR activity itself, so no FLAG_ACTIVITY_NEW_TASK
            // is needed. The network id is not put in the extras; the activity reads it from the
            // static field.
            Intent i = new Intent(airActivity.getApplicationContext(), ConnectToSNActivity.class);

            i.putExtra("cbId", cbIdString);
            i.putExtra("appId", appId);
            airActivity.startActivity(i);
        }
        catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

        return null;
    }

    public static class ConnectService extends IntentService {
        public ConnectService() {
            super("ConnectService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // The activity is launched from the application context, which Android requires to
            // carry FLAG_ACTIVITY_NEW_TASK, and MULTIPLE_TASK is added on top. onHandleIntent runs
            // on the IntentService worker thread.
            Intent i = new Intent(getApplicationContext(), ConnectToSNActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            i.putExtra("cbId", cbIdString);
            i.putExtra("appId", appId);
            getApplicationContext().startActivity(i);
        }
    }

    public static class ConnectToSNActivity extends Activity {
        /**
         * These per-activity copies are taken in onCreate, so a later ConnectToSN.call does not
         * change which callback id, app id or network this activity uses.
         */
        String cbIdString;
        private String appId;
        private SocialUtil.SNID snid;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(ZdkANEContext.TAG, "ConnectToSNActivity.onCreate");

            final Bundle extras = getIntent().getExtras();
            cbIdString = extras.getString("cbId");
            appId = extras.getString("appId");
            snid = ConnectToSN.snid;

            // Both outcomes call back through the static freContext, which reflects the most
            // recent call, and then close this activity. Success sends {"zid": response} with
            // status 0; error sends null data with the SDK status and message.
            MiSocial.connectToSN(this, snid, appId, new SocialUtil.SocialResponseListener<String>() {
                @Override
                public void onRequestComplete(String response) {
                    Log.i(ZdkANEContext.TAG, "connect to sn success: " + response);

                    JSONObject json = new JSONObject();
                    try {
                        json.put("zid", response);
                        Utilities.callCallback(ConnectToSN.freContext, cbIdString, json, 0, "");
                        finish();
                    }
                    catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onError(int status, String error) {
                    try {
                        Log.i(ZdkANEContext.TAG, "This is the status error " + String.valueOf(status));
                        Log.i(ZdkANEContext.TAG, "ERROR " + error);
                        Utilities.callCallback(ConnectToSN.freContext, cbIdString, null, status, error);
                        finish();
                    }
                    catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Activity results are forwarded to MiSocial so that the login flow started by
            // connectToSN, which was given this activity, can complete.
            MiSocial.authorizeCallback(requestCode, resultCode, data);
        }
    }
}
