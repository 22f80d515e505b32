package com.calralor.rfidbridge

import com.rscja.barcode.BarcodeDecoder
import com.rscja.deviceapi.RFIDWithISO15693
import com.rscja.deviceapi.RFIDWithUHFUART
import com.rscja.team.mtk.deviceapi.DeviceAPI
import com.sunmi.rfid.RFIDManager
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox
import stubs.backend.StandInBackend
import java.lang.reflect.Method

/**
 * Test configuration: inside the sandbox, the stand-in backend is started (which makes the JVM
 * trust its certificate) and put back to its seed state before Robolectric creates the
 * Application, whose onCreate copies the JVM's trust anchors (TlsCompat.install); the stand-in
 * devices are put back to present, with nothing in range.
 */
class BridgeTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val backend = sandbox.bootstrappedClass<Any>(StandInBackend::class.java)
        backend.getMethod("reset").invoke(backend.getMethod("shared").invoke(null))
        listOf(RFIDManager::class.java, RFIDWithUHFUART::class.java, RFIDWithISO15693::class.java, DeviceAPI::class.java, BarcodeDecoder::class.java)
            .forEach { sandbox.bootstrappedClass<Any>(it).getMethod("reset").invoke(null) }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
