// Stand-in for the Chainway UHF SDK's inventory callback interface
// (com.rscja.deviceapi.interfaces.IUHFInventoryCallback). Not the SDK: only what the app's
// ChainwayReaderAdapter reaches by reflection (a dynamic proxy answering "callback").
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UhfTagInfo;

public interface IUHFInventoryCallback {
    void callback(UhfTagInfo tag);
}
