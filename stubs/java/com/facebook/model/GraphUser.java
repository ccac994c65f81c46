// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
