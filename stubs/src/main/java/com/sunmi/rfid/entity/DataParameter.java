// Stand-in for the Sunmi RFID SDK's com.sunmi.rfid.entity.DataParameter (a tag's fields by key).
// Not the SDK: only the members the app's SunmiReaderAdapter calls, plus put() for the stand-in.
package com.sunmi.rfid.entity;

import java.util.HashMap;
import java.util.Map;

public class DataParameter {
    private final Map<String, String> values = new HashMap<>();

    /** Keys the app reads: "tag_epc", "tag_rssi", "ant_id". */
    public String getString(String key) { return values.get(key); }

    public DataParameter put(String key, String value) { values.put(key, value); return this; }
}
