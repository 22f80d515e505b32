// Stand-in for the Sunmi RFID SDK's com.sunmi.rfid.RFIDManager (binds the RFID service and hands
// out its helper). Not the SDK: only the members the app's SunmiReaderAdapter calls, plus a static
// control surface for tests and runs: the tags in range, whether the service is present, whether
// binding fails, whether the module refuses UHF and how many commands fail once before it answers.
package com.sunmi.rfid;

import android.content.Context;
import com.sunmi.rfid.entity.DataParameter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDManager {
    /** Tags the reader hears, as the SDK reports them (tag_epc, tag_rssi, ant_id). */
    public static final List<DataParameter> tagsInRange = new CopyOnWriteArrayList<>();
    /** false: no RFID service on the device, connect() binds nothing and getHelper() stays null. */
    public static volatile boolean present = true;
    /** true: connect() throws, as a failed bind. */
    public static volatile boolean failConnect = false;
    /** true: an inventory command fails with the module's "doesn't support UHF". */
    public static volatile boolean uhfUnsupported = false;
    /** How many of the next inventory commands fail with a passing error ("reader busy"). */
    public static volatile int failNext = 0;

    private static final RFIDManager INSTANCE = new RFIDManager();
    private volatile RFIDHelper helper;

    public static RFIDManager getInstance() { return INSTANCE; }

    /** Puts a tag in range; rssi in dBm as the SDK's text. */
    public static void putTag(String epc, int rssi) {
        tagsInRange.add(new DataParameter().put("tag_epc", epc).put("tag_rssi", String.valueOf(rssi)).put("ant_id", "1"));
    }

    /** Back to a present, empty reader, not connected. */
    public static void reset() {
        tagsInRange.clear();
        present = true;
        failConnect = false;
        uhfUnsupported = false;
        failNext = 0;
        INSTANCE.disconnect();
    }

    public void setPrintLog(boolean enabled) { }

    public void connect(Context context) {
        if (failConnect) throw new IllegalStateException("bind to RFID service failed");
        if (present && helper == null) helper = new RFIDHelper();
    }

    public void disconnect() {
        RFIDHelper h = helper;
        helper = null;
        if (h != null) h.unregisterReaderCall();
    }

    /** Null until connected. */
    public RFIDHelper getHelper() { return helper; }
}
