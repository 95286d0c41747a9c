/*
 * Robolectric tests that scanning a QR code on the connect screen fills in the server address, and
 * that a picture with no code leaves the app unconnected.
 */
package com.zenmevo.ent

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrTest {
    @Test
    fun scannedServerCodeConnects() {
        val app = AppDriver()
        app.click("扫一扫连接")
        // The scanned text is a bare host and port; the app shows it as an http address.
        app.camera(TestBoard.address)
        app.expect("连接服务器：http://${TestBoard.address}")
    }

    @Test
    fun pictureWithoutCodeConnectsNowhere() {
        val app = AppDriver()
        app.click("扫一扫连接")
        app.camera("")
        app.expect("未识别到二维码")
        // The connect screen stays up and no server URL is stored.
        assertTrue(app.has("连接企业服务器") && Store.serverUrl.isEmpty())
    }
}
