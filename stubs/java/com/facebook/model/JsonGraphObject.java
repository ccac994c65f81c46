// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// A graph object (a user, or a post) backed by its JSON.
package com.facebook.model;

import org.json.JSONObject;

import java.util.ArrayList;

public class JsonGraphObject implements GraphUser {
    private final JSONObject mJson;

    public JsonGraphObject(JSONObject json) {
        mJson = json;
    }

    public Object getProperty(String name) {
        return mJson.opt(name);
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    public String getId() {
        return mJson.optString("id", null);
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }

    /** A list of graph objects. */
    public static class List extends ArrayList<GraphUser> implements GraphObjectList<GraphUser> {
        public List(java.util.List<JsonGraphObject> objects) {
            super(objects);
        }
    }
}
