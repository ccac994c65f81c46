/*
 * Forwards a log message from the runtime to Android's Log, choosing the level from an integer
 * priority that matches the Log constants.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class NativeLogger implements FREFunction
{

    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            int priority = args[0].getAsInt();
            String tag = args[1].getAsString();
            String msg = args[2].getAsString();

            // Priorities are compared against Log.VERBOSE through Log.ERROR; anything else, such
            // as Log.ASSERT (7) or 0, falls to the default and is logged at debug level.
            switch(priority)
            {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            default:
                Log.d(tag, msg);
            }
        }
        catch(Exception e)
        {
            // Errors reading the three arguments are reported under the extension's own tag, not
            // the caller's.
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }

}
