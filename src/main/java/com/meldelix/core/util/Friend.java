package com.meldelix.core.util;

import org.json.JSONObject;

/**
 * A player on a social network: the game's zid, the network's user id and the name, with the
 * network's raw data when there is some.
 */
public class Friend {
    public String mZid;
    public String mSNUID;
    public String mName;
    public JSONObject mData;

    public Friend(String zid, String snuid) {
        this(zid, snuid, null, null);
    }

    public Friend(String zid, String snuid, String name, JSONObject data) {
        mZid = zid;
        mSNUID = snuid;
        mName = name;
        mData = data;
    }
}
