// Stand-in for the Chainway UHF SDK's tag-info class (what the inventory callback and
// readTagFromBuffer() hand over). Not the SDK: only the getters the app's ChainwayReaderAdapter
// calls by reflection.
package com.rscja.deviceapi.entity;

public class UhfTagInfo {
    private final String epc;
    private final String rssi;
    private final String ant;

    public UhfTagInfo(String epc, String rssi, String ant) {
        this.epc = epc;
        this.rssi = rssi;
        this.ant = ant;
    }

    public String getEPC() { return epc; }

    /** dBm as text, e.g. "-61.40". */
    public String getRssi() { return rssi; }

    public String getAnt() { return ant; }
}
