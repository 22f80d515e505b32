// Stand-in for the Sunmi RFID SDK's com.sunmi.rfid.ReaderCall (the reader's event callback).
// Not the SDK: only the members the app's SunmiReaderAdapter overrides.
package com.sunmi.rfid;

import com.sunmi.rfid.entity.DataParameter;

public abstract class ReaderCall {
    /** A tag read; state 1 or 2 carries a tag. */
    public abstract void onTag(byte cmd, byte state, DataParameter tag);

    /** A command finished. */
    public abstract void onSuccess(byte cmd, DataParameter params);

    /** A command failed. */
    public abstract void onFiled(byte cmd, byte state, String msg);
}
