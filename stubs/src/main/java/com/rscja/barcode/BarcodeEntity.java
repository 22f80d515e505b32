// Stand-in for the Chainway barcode SDK's decode result (handed to DecodeCallback). Not the SDK:
// only the getters the app's ChainwayBarcodeAdapter calls by reflection.
package com.rscja.barcode;

public class BarcodeEntity {
    private final int resultCode;
    private final String data;
    private final String name;

    public BarcodeEntity(int resultCode, String data, String name) {
        this.resultCode = resultCode;
        this.data = data;
        this.name = name;
    }

    public int getResultCode() { return resultCode; }

    public String getBarcodeData() { return data; }

    /** Symbology, e.g. "EAN13", "QRCODE". */
    public String getBarcodeName() { return name; }
}
