// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.JsonGraphObject;

import java.util.List;

public class Response {
    private final Request mRequest;
    private final GraphObject mGraphObject;
    private final List<JsonGraphObject> mList;
    private final FacebookRequestError mError;

    Response(Request request, GraphObject graphObject, List<JsonGraphObject> list, FacebookRequestError error) {
        mRequest = request;
        mGraphObject = graphObject;
        mList = list;
        mError = error;
    }

    public Request getRequest() {
        return mRequest;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    @SuppressWarnings("unchecked")
    public <T extends GraphObject> GraphObjectList<T> getGraphObjectListAs(Class<T> type) {
        // The type argument is ignored and each item is a JsonGraphObject, unlike the SDK, which
        // wraps them as the type asked for.
        return mList == null ? null : (GraphObjectList<T>) new JsonGraphObject.List(mList);
    }

    @Override
    public String toString() {
        return "{Response: " + (mError != null ? "error " + mError.getErrorMessage() : mGraphObject != null ? mGraphObject : mList) + "}";
    }
}
