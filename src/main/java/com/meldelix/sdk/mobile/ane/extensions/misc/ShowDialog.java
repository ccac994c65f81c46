/*
 * Shows a native two-button alert dialog with a title and message from the runtime, and reports
 * which button was pressed to a callback id. The call returns as soon as the dialog is shown. The
 * result arrives later through Utilities.callCallback as a JSON object whose key field is OK or
 * CANCEL.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class ShowDialog implements FREFunction
{
	public FREObject call(final FREContext context, FREObject[] args)
	{
	    try
	    {
	    	// The dialog is built before the arguments are read; cbId and alertDialog are final so
	    	// the click listeners can capture them.
	    	final AlertDialog alertDialog = new AlertDialog.Builder(context.getActivity()).create();
	    	final String cbId = args[0].getAsString();
	    	String title = args[1].getAsString();
	    	String message = args[2].getAsString();

	    	alertDialog.setTitle(title);
	    	alertDialog.setMessage(message);
	    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			JSONObject info = new JSONObject();
	    			try
	    			{
	    				info.put("key", "OK");
	    				// The callback is sent before dismissing; if it throws, dismiss is skipped
	    				// here and the error is logged.
	    				Utilities.callCallback(context, cbId, info, 0, "");
	    				alertDialog.dismiss();
	    			}
	                catch(Exception e)
	                {
	                    Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	                }
	    		}
	    	});
	    	alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			JSONObject info = new JSONObject();
	    			try
	    			{
	    				info.put("key", "CANCEL");
	    				Utilities.callCallback(context, cbId, info, 0, "");
	    				alertDialog.dismiss();
	    			}
		            catch(Exception e)
		            {
		                Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		            }
	    		}
	    	});
	    	// Closing the dialog any way other than its two buttons, such as with the back key,
	    	// runs neither listener, so no callback is sent.
	    	alertDialog.show();
	    }
		catch(Exception e)
	    {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
	    }
		return null;
	}

}
