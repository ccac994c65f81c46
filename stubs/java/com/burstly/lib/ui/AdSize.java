// Stand-in for the Burstly ad SDK's AdSize (an ad service, not to be had).
package com.burstly.lib.ui;

public class AdSize {
}
