// Stand-in for the Chainway HF SDK's ISO15693 reader (com.rscja.deviceapi.RFIDWithISO15693), which
// the app reaches by reflection. Not the SDK: only the members ChainwayHfReaderAdapter calls, plus
// a static control surface for tests and runs: the UIDs in range, whether the module is present
// (absent → init returns false), whether opening it fails and whether each inventory round fails.
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.HfTagInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDWithISO15693 {
    public static final List<String> uidsInRange = new CopyOnWriteArrayList<>();
    public static volatile boolean present = true;
    /** true: init throws, as a module that does not answer. */
    public static volatile boolean failOpen = false;
    /** true: every inventory round throws, as a module that stops answering. */
    public static volatile boolean failRounds = false;
    private static final long RADIO_MS = 20;
    private static final RFIDWithISO15693 INSTANCE = new RFIDWithISO15693();

    private volatile boolean open;
    private int next;

    public static RFIDWithISO15693 getInstance() { return INSTANCE; }

    /** Back to a present, empty, closed module. */
    public static void reset() {
        uidsInRange.clear();
        present = true;
        failOpen = false;
        failRounds = false;
        INSTANCE.free();
    }

    public boolean init() {
        if (failOpen) throw new IllegalStateException("HF module did not answer");
        open = present;
        return open;
    }

    /** One inventory round (blocks as the radio does): the next tag in range in turn, null if none. */
    public synchronized HfTagInfo inventory() {
        if (failRounds) throw new IllegalStateException("HF module did not answer");
        if (!open) return null;
        try { Thread.sleep(RADIO_MS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
        List<String> uids = List.copyOf(uidsInRange);
        if (uids.isEmpty()) return null;
        return new HfTagInfo(uids.get(next++ % uids.size()));
    }

    public boolean free() { open = false; return true; }
}
