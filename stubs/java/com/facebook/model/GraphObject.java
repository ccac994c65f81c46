// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String name);

    JSONObject getInnerJSONObject();
}
