// Stand-in for the Sunmi RFID SDK's reader helper (what RFIDManager.getHelper() returns).
// Not the SDK: only the members the app's SunmiReaderAdapter calls. An inventory command reports
// RFIDManager.tagsInRange through ReaderCall.onTag on a background thread, once per round.
package com.sunmi.rfid;

import com.sunmi.rfid.entity.DataParameter;

public class RFIDHelper {
    static final byte CMD_REAL_TIME_INVENTORY = (byte) 0x89;
    static final byte CMD_INVENTORY = (byte) 0x80;
    private static final long ROUND_MS = 50;

    private volatile ReaderCall call;
    private volatile Thread loop;

    public int getScanModel() { return 100; }

    public void registerReaderCall(ReaderCall readerCall) { call = readerCall; }

    public void unregisterReaderCall() { call = null; stopLoop(); }

    /** repeat -1 (0xFF): rounds until the next command or unregister; else that many rounds. */
    public void realTimeInventory(byte repeat) { start(CMD_REAL_TIME_INVENTORY, repeat); }

    public void inventory(byte repeat) { start(CMD_INVENTORY, repeat); }

    private synchronized void start(byte cmd, byte repeat) {
        stopLoop();
        ReaderCall c = call;
        if (c == null) return;
        if (RFIDManager.uhfUnsupported) { c.onFiled(cmd, (byte) 0, "This device doesn't support UHF"); return; }
        if (RFIDManager.failNext > 0) { RFIDManager.failNext--; c.onFiled(cmd, (byte) 0, "reader busy"); return; }
        Thread t = new Thread(() -> {
            for (int round = 0; repeat == -1 || round < (repeat & 0xFF); round++) {
                if (Thread.currentThread().isInterrupted() || call != c) return;
                for (DataParameter tag : RFIDManager.tagsInRange) c.onTag(cmd, (byte) 1, tag);
                try { Thread.sleep(ROUND_MS); } catch (InterruptedException e) { return; }
            }
            if (call == c) c.onSuccess(cmd, null);
        }, "sunmi-rfid-stub-inventory");
        t.setDaemon(true);
        loop = t;
        t.start();
    }

    private synchronized void stopLoop() {
        Thread t = loop;
        loop = null;
        if (t != null) t.interrupt();
    }
}
