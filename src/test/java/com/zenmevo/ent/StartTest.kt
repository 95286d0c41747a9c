/*
 * Checks that a first start shows the connect screen.
 */
package com.zenmevo.ent

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsConnectScreen() {
        assertTrue(AppDriver().has("连接企业服务器"))
    }
}
