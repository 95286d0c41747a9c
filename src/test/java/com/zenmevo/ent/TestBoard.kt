package com.zenmevo.ent

import com.zenmevo.ent.stub.BoardServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertTrue

/** The stub board server the tests share, in-process on a free port, and plain calls to it. */
object TestBoard {
    val server by lazy { BoardServer().start() }
    val address get() = "127.0.0.1:${server.port}"
    private var count = 0
    private val http = OkHttpClient()

    fun unique(prefix: String) = "$prefix${System.nanoTime() % 100000}${count++}"

    fun call(path: String, body: JSONObject? = null, cookie: String = ""): JSONObject {
        val b = Request.Builder().url("http://$address$path").header("Cookie", cookie)
        if (body != null) b.post(body.toString().toRequestBody("application/json".toMediaType()))
        http.newCall(b.build()).execute().use { return JSONObject(it.body.string()) }
    }

    /** A new user's session cookie. */
    fun user(name: String = unique("u")): String =
        call("/api/register", JSONObject().put("username", name).put("password", "pw").put("display_name", name)).getString("token")

    fun createEnv(cookie: String, name: String): JSONObject =
        call("/api/env", JSONObject().put("action", "create").put("name", name).put("code", name), cookie).getJSONObject("env")
}

fun AppDriver.connect() {
    type("服务器地址", TestBoard.address)
    click("连 接")
    expect("没有账号？去注册")
}

/** Connects and registers a new user through the screens; returns the user name. */
fun AppDriver.register(): String {
    val name = TestBoard.unique("u")
    connect()
    click("没有账号？去注册")
    type("昵称", name); type("用户名", name); type("密码", "secret")
    click("注 册 并 登 录")
    expect("工作空间")
    return name
}

/** Registers, creates a workspace through the screens and opens its board; returns its name (also its code). */
fun AppDriver.openNewBoard(): String {
    register()
    val env = TestBoard.unique("E")
    click("+"); type("环境名称", env); type("环境编号", env); click("创建")
    expect("还没有卡片")
    return env
}

/** Waits for text; fails showing the screen when it does not come. */
fun AppDriver.expect(text: String, ms: Long = 20000) {
    if (!waitFor(text, ms)) throw AssertionError("\"$text\" not shown:\n${screen()}")
}

/** A file for the picker: a small PNG for *.png, else the given text. */
fun testFile(name: String, text: String = "hello $name"): File {
    val f = File(Files.createTempDirectory("pick").toFile(), name)
    if (name.endsWith(".png")) ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f) else f.writeText(text)
    return f
}

/** The signed-in user's cards in the open workspace, as the server holds them. */
fun serverCards(status: String = ""): List<JSONObject> {
    val items = TestBoard.call("/api/board?env_id=${Store.envId}&status=$status", cookie = Store.token).getJSONArray("items")
    return (0 until items.length()).map { items.getJSONObject(it) }
}

/** A board action as the signed-in user, in the open workspace. */
fun boardAction(action: String, vararg fields: Pair<String, Any>): JSONObject {
    val body = JSONObject().put("action", action).put("env_id", Store.envId)
    fields.forEach { (k, v) -> body.put(k, v) }
    return TestBoard.call("/api/board", body, Store.token)
}

/** Adds a card with note and files through the board's form and opens it. */
fun AppDriver.openNewCard(note: String, files: List<File> = emptyList(), voice: Boolean = false) {
    openNewBoard()
    click("+"); type("备注", note)
    if (files.isNotEmpty()) { click("选择文件（可多选）"); pick(files) }
    if (voice) { Microphone.audio = testFile("take.m4a", "some audio"); click("录音"); click("停止 0s") }
    click("添加")
    expect(note); click(note); expect("新建版本")
}
