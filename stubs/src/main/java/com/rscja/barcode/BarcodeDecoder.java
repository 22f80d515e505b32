// Stand-in for the Chainway barcode SDK's decoder (com.rscja.barcode.BarcodeDecoder), which the app
// reaches by reflection. Not the SDK: only the members ChainwayBarcodeAdapter calls, plus a static
// control surface for tests and runs: whether an imager is present (absent → open returns false)
// and showCode(), which puts a code before the imager; a scan running (startScan until stopScan or
// the time-out) decodes it on a background thread through the DecodeCallback, once.
package com.rscja.barcode;

import android.content.Context;

public class BarcodeDecoder {
    public static final int DECODE_SUCCESS = 1;
    public static final int DECODE_TIMEOUT = 2;
    public static volatile boolean present = true;
    private static String[] inView;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity entity);
    }

    private volatile boolean open;
    private volatile int timeOutSeconds = 10;
    private volatile DecodeCallback callback;
    private Thread scan;

    /** Puts a code (and its symbology) before the imager. */
    public static synchronized void showCode(String data, String symbology) {
        inView = new String[] {data, symbology};
        BarcodeDecoder.class.notifyAll();
    }

    /** Back to a present imager with nothing before it. */
    public static synchronized void reset() {
        present = true;
        inView = null;
        BarcodeFactory.getInstance().getBarcodeDecoder().close();
    }

    public boolean open(Context context) { open = present; return open; }

    public void setDecodeCallback(DecodeCallback cb) { callback = cb; }

    public void setTimeOut(int seconds) { timeOutSeconds = seconds; }

    public synchronized boolean startScan() {
        if (!open) return false;
        if (scan != null && scan.isAlive()) return true;
        scan = new Thread(this::scanOnce, "barcode-stub-scan");
        scan.setDaemon(true);
        scan.start();
        return true;
    }

    private void scanOnce() {
        String[] code;
        long end = System.currentTimeMillis() + timeOutSeconds * 1000L;
        synchronized (BarcodeDecoder.class) {
            try {
                while (inView == null && System.currentTimeMillis() < end) {
                    BarcodeDecoder.class.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                return;
            }
            code = inView;
            inView = null;
        }
        DecodeCallback cb = callback;
        if (cb == null) return;
        if (code == null) cb.onDecodeComplete(new BarcodeEntity(DECODE_TIMEOUT, null, null));
        else cb.onDecodeComplete(new BarcodeEntity(DECODE_SUCCESS, code[0], code[1]));
    }

    public synchronized void stopScan() {
        if (scan != null) scan.interrupt();
        scan = null;
    }

    public void close() { stopScan(); open = false; callback = null; }
}
