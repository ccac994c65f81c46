package com.meldelix.core.dapi;

import org.json.JSONException;

/**
 * The answer to a DAPI v1.1 request; read like a v1.2 one.
 */
public class DAPIResponse1 extends DAPIResponse {
    public DAPIResponse1(String body) throws JSONException {
        super(body);
    }
}
