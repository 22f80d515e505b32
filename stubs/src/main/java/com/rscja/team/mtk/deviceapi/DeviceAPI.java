// Stand-in for the Chainway DeviceAPI serial-port UHF class (com.rscja.team.mtk.deviceapi.DeviceAPI),
// which the app reaches by reflection. Not the SDK: only the members DeviceApiSerialReaderAdapter
// calls, plus a static control surface for tests and runs: the EPCs in range, whether the module is
// present (absent → every port fails to open, as on a device without it) and whether each inventory
// round fails.
package com.rscja.team.mtk.deviceapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceAPI {
    public static final List<String> epcsInRange = new CopyOnWriteArrayList<>();
    public static volatile boolean present = true;
    /** true: every inventory round throws, as a module that stops answering. */
    public static volatile boolean failRounds = false;

    private volatile String port;
    private final StringBuilder received = new StringBuilder();

    /** Back to a present module with nothing in range. */
    public static void reset() {
        epcsInRange.clear();
        present = true;
        failRounds = false;
    }

    public int ModulePowerOn(String port, int level) { return present ? 0 : -1; }

    public int ModulePowerOff(String port, int level) { return 0; }

    /** 0 when the port opens, -1 otherwise. */
    public int UHFOpenAndConnect(String port) {
        if (!present) return -1;
        this.port = port;
        return 0;
    }

    public String UHFGetVersion() { return port == null ? null : "stub-uhf-1.0"; }

    /** One inventory round: what is in range lands in the receive buffer. */
    public synchronized int UHFInventory(char q, char session) {
        if (failRounds) throw new IllegalStateException("UHF module did not answer");
        if (port == null) return -1;
        for (String epc : epcsInRange) received.append(epc).append(',');
        return 0;
    }

    /** What the rounds gathered since the last call, comma separated; "" when nothing. */
    public synchronized String UHFGetReceived() {
        String s = received.toString();
        received.setLength(0);
        return s;
    }

    public int[] UHFGetRSSI() { return new int[0]; }

    public synchronized int UHFStopGet() { received.setLength(0); return 0; }

    public int UHFCloseAndDisconnect() { port = null; return 0; }
}
