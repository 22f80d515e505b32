// Stand-in for the Chainway HF SDK's ISO15693 tag entity (what RFIDWithISO15693.inventory()
// returns). Not the SDK: only the getter the app's ChainwayHfReaderAdapter calls by reflection.
package com.rscja.deviceapi.entity;

public class HfTagInfo {
    private final String id;

    public HfTagInfo(String id) { this.id = id; }

    /** The tag's UID as hex text. */
    public String getId() { return id; }
}
