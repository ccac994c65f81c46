// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
}
