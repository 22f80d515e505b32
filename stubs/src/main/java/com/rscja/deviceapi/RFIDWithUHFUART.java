// Stand-in for the Chainway UHF SDK's reader class (com.rscja.deviceapi.RFIDWithUHFUART), which
// the app reaches by reflection. Not the SDK: only the members ChainwayReaderAdapter calls, plus a
// static control surface for tests and runs: the tags in range, whether the module is present
// (absent → init returns false, as on a device without it) and whether opening it fails.
package com.rscja.deviceapi;

import android.content.Context;
import com.rscja.deviceapi.entity.UhfTagInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDWithUHFUART {
    public static final List<UhfTagInfo> tagsInRange = new CopyOnWriteArrayList<>();
    public static volatile boolean present = true;
    /** true: init throws, as a module that does not answer. */
    public static volatile boolean failOpen = false;
    private static final long ROUND_MS = 50;
    private static final RFIDWithUHFUART INSTANCE = new RFIDWithUHFUART();

    private final ConcurrentLinkedQueue<UhfTagInfo> buffer = new ConcurrentLinkedQueue<>();
    private volatile boolean open;
    private volatile int power = 30;
    private volatile IUHFInventoryCallback callback;
    private volatile Thread loop;

    public static RFIDWithUHFUART getInstance() { return INSTANCE; }

    /** Puts a tag in range with its RSSI in dBm. */
    public static void putTag(String epc, double rssi) {
        tagsInRange.add(new UhfTagInfo(epc, String.format(Locale.ROOT, "%.2f", rssi), "1"));
    }

    /** Back to a present, empty, closed module. */
    public static void reset() {
        tagsInRange.clear();
        present = true;
        failOpen = false;
        INSTANCE.free();
    }

    public boolean init(Context context) {
        if (failOpen) throw new IllegalStateException("UHF module did not answer");
        open = present;
        return open;
    }

    public boolean setPower(int dbm) { if (dbm < 5 || dbm > 30) return false; power = dbm; return true; }

    public int getPower() { return power; }

    public void setInventoryCallback(IUHFInventoryCallback cb) { callback = cb; }

    /** Reports the tags in range every round on a background thread until stopInventory(). */
    public synchronized boolean startInventoryTag() {
        if (!open) return false;
        if (loop != null) return true;
        buffer.clear();
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (UhfTagInfo tag : tagsInRange) {
                    IUHFInventoryCallback cb = callback;
                    if (cb != null) cb.callback(tag);
                    else if (buffer.size() < 1000) buffer.offer(tag);
                }
                try { Thread.sleep(ROUND_MS); } catch (InterruptedException e) { return; }
            }
        }, "uhf-stub-inventory");
        t.setDaemon(true);
        loop = t;
        t.start();
        return true;
    }

    /** Next tag heard while no callback is set; null when none waits. */
    public UhfTagInfo readTagFromBuffer() { return buffer.poll(); }

    public synchronized boolean stopInventory() {
        Thread t = loop;
        loop = null;
        if (t == null) return false;
        t.interrupt();
        if (t != Thread.currentThread()) try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return true;
    }

    public boolean free() {
        stopInventory();
        callback = null;
        open = false;
        return true;
    }
}
