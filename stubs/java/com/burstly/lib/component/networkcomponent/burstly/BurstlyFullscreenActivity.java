// Stand-in for the Burstly ad SDK's full-screen activity (an ad service, not to be had): shows a
// placeholder ad, wrapped by the registered decorators, and tells the listener when it is shown
// and when it is closed.
package com.burstly.lib.component.networkcomponent.burstly;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class BurstlyFullscreenActivity extends Activity {
    public interface IDecorator {
        View decorate(View content, Activity rootActivity);
    }

    private static final Map<String, IDecorator> sDecorators = new LinkedHashMap<String, IDecorator>();
    /** The listener of the view whose ad this activity shows. */
    public static IBurstlyAdListener sListener;

    public static void addDecorator(String key, IDecorator decorator) {
        sDecorators.put(key, decorator);
    }

    public static void removeDecorator(String key) {
        sDecorators.remove(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = new View(this);
        content.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        for (IDecorator decorator : sDecorators.values()) {
            content = decorator.decorate(content, this);
        }
        setContentView(content);
        sListener.adNetworkPresentFullScreen(BurstlyView.NETWORK);
    }

    @Override
    public void finish() {
        super.finish();
        if (sListener != null) {
            IBurstlyAdListener listener = sListener;
            sListener = null;
            listener.adNetworkDismissFullScreen(BurstlyView.NETWORK);
        }
    }
}
