// Stand-in for the Chainway barcode SDK's factory (com.rscja.barcode.BarcodeFactory), which the app
// reaches by reflection. Not the SDK: only the members ChainwayBarcodeAdapter calls.
package com.rscja.barcode;

public class BarcodeFactory {
    private static final BarcodeFactory INSTANCE = new BarcodeFactory();
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() { return INSTANCE; }

    public BarcodeDecoder getBarcodeDecoder() { return decoder; }
}
