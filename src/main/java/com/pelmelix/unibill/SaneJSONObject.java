package com.pelmelix.unibill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put does not throw: a value that JSON cannot hold is printed and left out.
 */
public class SaneJSONObject extends JSONObject {
    @Override
    public SaneJSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
