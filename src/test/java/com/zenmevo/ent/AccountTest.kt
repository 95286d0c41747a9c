package com.zenmevo.ent

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun typedHostFallsBackFromHttpsToHttp() {
        val app = AppDriver()
        app.connect()
        assertTrue(app.has("连接服务器：http://${TestBoard.address}"))
        assertEquals("http://${TestBoard.address}", Store.serverUrl)
    }

    @Test
    fun unreachableHostShowsBothFailures() {
        val app = AppDriver()
        app.type("服务器地址", "127.0.0.1:1")
        app.click("连 接")
        app.expect("备选 http://127.0.0.1:1")
        assertTrue(app.has("连接企业服务器"))
    }

    @Test
    fun registerLandsOnEmptyWorkspaceList() {
        val app = AppDriver()
        app.register()
        app.expect("还没有工作空间")
    }

    @Test
    fun failedWorkspaceListShowsTheError() {
        val app = AppDriver()
        app.register()
        Store.token = "zv_session=ended"
        app.restart()
        app.expect("请先登录")
        assertFalse(app.has("还没有工作空间"))
    }

    @Test
    fun signOutThenRestartLandsOnSignInAndSignInWorks() {
        val app = AppDriver()
        val name = app.register()
        app.click("退出")
        app.expect("没有账号？去注册")
        app.restart()
        assertTrue(app.has("没有账号？去注册"))
        app.type("用户名", name); app.type("密码", "secret")
        app.click("登 录")
        app.expect("工作空间")
    }

    @Test
    fun wrongPasswordShowsServerError() {
        val app = AppDriver()
        val name = TestBoard.unique("u")
        TestBoard.user(name)
        app.connect()
        app.type("用户名", name); app.type("密码", "wrong")
        app.click("登 录")
        app.expect("用户名或密码错误")
    }

    @Test
    fun backFromSignInChangesServer() {
        val app = AppDriver()
        app.connect()
        app.click("‹")
        assertTrue(app.has("连接企业服务器"))
        app.restart()
        assertTrue(app.has("连接企业服务器"))
    }

    @Test
    fun createAndJoinWorkspaces() {
        val app = AppDriver()
        app.register()
        val other = TestBoard.createEnv(TestBoard.user(), TestBoard.unique("J"))
        app.click("+"); app.click("有邀请码？加入")
        app.type("邀请码", other.getString("invite_code")); app.click("加入")
        app.expect("还没有卡片")
        assertTrue(app.has(other.getString("name")))
        app.click("返回")
        app.click("+"); app.type("环境名称", "Mine"); app.type("环境编号", "M${TestBoard.unique("")}"); app.click("创建")
        app.expect("还没有卡片")
        app.click("返回")
        app.expect("Mine")
        assertTrue(app.has(other.getString("name")))
    }
}
