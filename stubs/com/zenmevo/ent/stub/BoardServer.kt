/*
 * Stand-in for the board server the app talks to (none can be had here). A small in-memory HTTP
 * server written from the app's own calls in Api.kt, Net.kt, PreviewViewer.kt and api/Models.kt:
 * accounts and session cookies, workspaces, board cards with versions, comments and read receipts,
 * files with previews (PDF pages through Apache PDFBox) and voice clips. Everything is lost when
 * it stops. A TLS opening is refused at once, so the app's https attempt fails fast and falls back
 * to http. Start: see README.md.
 */
package com.zenmevo.ent.stub

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONArray
import org.json.JSONObject

class BoardServer(port: Int = 0) {
    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Request(val method: String, val path: String, val query: Map<String, String>,
                          val headers: Map<String, String>, val body: ByteArray)
    private class Reply(val code: Int, val body: ByteArray, val type: String)
    private class Part(val name: String, val filename: String?, val bytes: ByteArray)

    private class User(val id: Int, val username: String, val password: String, val displayName: String)
    private class Env(val id: Long, val name: String, val code: String, val inviteCode: String,
                      val owner: User, val createdAt: Long, val members: MutableSet<User>)
    private class StoredFile(val id: Long, val envId: Long, val name: String, val bytes: ByteArray, var ver: Int = 1)
    private class Comment(val id: Long, val text: String, val createdAt: Long, val author: User)
    private class Version(val id: Long, val version: Int, val author: User, val createdAt: Long, val summary: String,
                          val note: String, val fileIds: List<Long>, val voiceRef: String, var pinned: Boolean = false)
    private class Card(val id: Long, val env: Env, val code4: String, val type: String, var note: String,
                       val createdAt: Long, val author: User, var voiceRef: String, val fileIds: MutableList<Long>) {
        var pinned = false
        var status = "pending"
        var statusBeforeArchive = "pending"
        val reads = LinkedHashMap<User, Long>()
        val comments = ArrayList<Comment>()
        val versions = ArrayList<Version>()
    }

    private val socket = ServerSocket(port)
    val port: Int get() = socket.localPort
    private val random = SecureRandom()
    private var nextId = 1L
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val envs = ArrayList<Env>()
    private val cards = ArrayList<Card>()
    private val files = HashMap<Long, StoredFile>()
    private val voices = HashMap<String, ByteArray>()

    fun start(): BoardServer {
        Thread({
            while (!socket.isClosed) {
                val s = try { socket.accept() } catch (_: Exception) { break }
                Thread({ s.use { serve(it) } }, "board-conn").apply { isDaemon = true }.start()
            }
        }, "board-accept").apply { isDaemon = true }.start()
        return this
    }

    fun stop() = socket.close()

    // ---------- HTTP ----------

    private fun serve(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        input.mark(1)
        // 0x16 opens a TLS handshake: this server speaks plain http only.
        if (input.read() == 0x16) return
        input.reset()
        val req = readRequest(input) ?: return
        val reply = try {
            synchronized(this) { route(req) }
        } catch (e: HttpError) {
            json(JSONObject().put("error", e.message), e.code)
        } catch (e: Exception) {
            json(JSONObject().put("error", e.toString()), 500)
        }
        val head = "HTTP/1.1 ${reply.code} X\r\nContent-Type: ${reply.type}\r\n" +
            "Content-Length: ${reply.body.size}\r\nConnection: close\r\n\r\n"
        s.getOutputStream().apply { write(head.toByteArray()); write(reply.body); flush() }
    }

    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.size() == 0) null else out.toString(Charsets.UTF_8.name())
            if (b == '\n'.code) return out.toString(Charsets.UTF_8.name()).trimEnd('\r')
            out.write(b)
        }
    }

    private fun readRequest(input: InputStream): Request? {
        val first = readLine(input)?.split(" ") ?: return null
        if (first.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            val i = line.indexOf(':')
            if (i > 0) headers[line.substring(0, i).trim().lowercase()] = line.substring(i + 1).trim()
        }
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0)
        var read = 0
        while (read < body.size) {
            val n = input.read(body, read, body.size - read)
            if (n < 0) break
            read += n
        }
        val path = first[1].substringBefore('?')
        val query = first[1].substringAfter('?', "").split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        return Request(first[0], path, query, headers, body)
    }

    private fun json(o: JSONObject, code: Int = 200) =
        Reply(code, o.toString().toByteArray(), "application/json; charset=utf-8")

    private fun bytes(b: ByteArray, type: String = "application/octet-stream") = Reply(200, b, type)

    private fun multipart(req: Request): List<Part> {
        val boundary = req.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw HttpError(400, "需要 multipart 表单")
        val text = String(req.body, Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        var at = text.indexOf("--$boundary")
        while (at >= 0) {
            val start = at + boundary.length + 2
            if (text.startsWith("--", start)) break
            val headEnd = text.indexOf("\r\n\r\n", start)
            val next = text.indexOf("\r\n--$boundary", headEnd)
            if (headEnd < 0 || next < 0) break
            val head = String(req.body.copyOfRange(start, headEnd), Charsets.UTF_8)
            val disposition = head.lines().firstOrNull { it.lowercase().startsWith("content-disposition") }.orEmpty()
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            parts += Part(name, filename, req.body.copyOfRange(headEnd + 4, next))
            at = next + 2
        }
        return parts
    }

    // ---------- routing ----------

    private fun now() = System.currentTimeMillis() / 1000

    private fun body(req: Request): JSONObject =
        try { JSONObject(String(req.body, Charsets.UTF_8).ifBlank { "{}" }) } catch (_: Exception) { throw HttpError(400, "请求格式错误") }

    private fun user(req: Request): User {
        val cookies = req.headers["cookie"].orEmpty().split(';').map { it.trim() }
        return cookies.firstNotNullOfOrNull { sessions[it] } ?: throw HttpError(401, "请先登录")
    }

    private fun env(id: String?, u: User): Env {
        val e = envs.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "环境不存在")
        if (u !in e.members) throw HttpError(403, "无权访问该环境")
        return e
    }

    private fun route(req: Request): Reply = when ("${req.method} ${req.path}") {
        "GET /api/info" -> json(JSONObject().put("name", "board stub").put("version", "1"))
        "POST /api/register" -> register(body(req))
        "POST /api/login" -> login(body(req))
        "POST /api/logout" -> {
            req.headers["cookie"].orEmpty().split(';').forEach { sessions.remove(it.trim()) }
            json(JSONObject())
        }
        "GET /api/me" -> user(req).let { u ->
            json(JSONObject().put("user", userJson(u))
                .put("envs", JSONArray(envs.filter { u in it.members }.map { envJson(it, u) })))
        }
        "POST /api/env" -> envAction(user(req), body(req))
        "GET /api/board" -> user(req).let { u ->
            val e = env(req.query["env_id"], u)
            val id = req.query["id"]
            if (id != null) json(JSONObject().put("item", cardJson(card(e, id.toLongOrNull()))))
            else {
                val status = req.query["status"].orEmpty()
                val list = cards.filter { it.env == e && (status.isEmpty() || it.status == status) }
                    .sortedWith(compareByDescending<Card> { it.pinned }.thenByDescending { it.createdAt }.thenByDescending { it.id })
                json(JSONObject().put("items", JSONArray(list.map { cardJson(it) })))
            }
        }
        "POST /api/board" -> boardAction(user(req), body(req))
        "POST /api/files/upload" -> user(req).let { u ->
            val parts = multipart(req)
            val e = env(parts.firstOrNull { it.name == "env_id" }?.bytes?.toString(Charsets.UTF_8), u)
            val saved = parts.filter { it.name == "file" && it.filename != null }.map {
                val f = StoredFile(nextId++, e.id, it.filename!!, it.bytes)
                files[f.id] = f
                JSONObject().put("file_id", f.id).put("name", f.name).put("size", f.bytes.size)
            }
            if (saved.isEmpty()) throw HttpError(400, "没有文件")
            json(JSONObject().put("saved", JSONArray(saved)))
        }
        "GET /api/files/download" -> bytes(file(req).bytes)
        "GET /api/files/preview" -> file(req).let {
            if (!isImage(it.name)) throw HttpError(400, "不是图片")
            bytes(it.bytes, "image/${it.name.substringAfterLast('.').lowercase()}")
        }
        "GET /api/files/preview_doc" -> json(previewDoc(file(req)))
        "GET /api/files/preview_pdf" -> file(req).let { f ->
            Loader.loadPDF(f.bytes).use { doc ->
                val page = req.query["page"]?.toIntOrNull() ?: 0
                if (page !in 0 until doc.numberOfPages) throw HttpError(404, "页码超出范围")
                val scale = req.query["scale"]?.toFloatOrNull() ?: 1f
                val image = PDFRenderer(doc).renderImage(page, scale)
                val out = ByteArrayOutputStream()
                ImageIO.write(image, "png", out)
                bytes(out.toByteArray(), "image/png")
            }
        }
        "POST /api/board/voice" -> user(req).let { u ->
            val parts = multipart(req)
            val e = env(parts.firstOrNull { it.name == "env_id" }?.bytes?.toString(Charsets.UTF_8), u)
            val voice = parts.firstOrNull { it.name == "voice" } ?: throw HttpError(400, "没有语音")
            val ref = "voice/${e.id}/${nextId++}_${voice.filename ?: "voice.m4a"}"
            voices[ref] = voice.bytes
            json(JSONObject().put("voice_ref", ref))
        }
        "GET /api/board/voice" -> user(req).let { u ->
            val e = env(req.query["env_id"], u)
            val ref = req.query["path"].orEmpty()
            if (!ref.startsWith("voice/${e.id}/")) throw HttpError(404, "语音不存在")
            bytes(voices[ref] ?: throw HttpError(404, "语音不存在"), "audio/mp4")
        }
        else -> throw HttpError(404, "未知接口 ${req.path}")
    }

    // ---------- accounts and workspaces ----------

    private fun token() = "zv_session=" + ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun session(u: User): Reply {
        val t = token()
        sessions[t] = u
        return json(JSONObject().put("token", t).put("user", userJson(u)))
    }

    private fun register(b: JSONObject): Reply {
        val name = b.optString("username").trim()
        val password = b.optString("password")
        if (name.isEmpty() || password.isEmpty()) throw HttpError(400, "用户名和密码不能为空")
        if (name in users) throw HttpError(409, "用户名已存在")
        val u = User(users.size + 1, name, password, b.optString("display_name").trim().ifEmpty { name })
        users[name] = u
        return session(u)
    }

    private fun login(b: JSONObject): Reply {
        val u = users[b.optString("username").trim()]
        if (u == null || u.password != b.optString("password")) throw HttpError(401, "用户名或密码错误")
        return session(u)
    }

    private fun envAction(u: User, b: JSONObject): Reply {
        val e = when (b.optString("action")) {
            "create" -> {
                val name = b.optString("name").trim()
                val code = b.optString("code").trim()
                if (name.isEmpty() || code.isEmpty()) throw HttpError(400, "名称和环境码不能为空")
                if (envs.any { it.code.equals(code, ignoreCase = true) }) throw HttpError(409, "环境码已存在")
                Env(nextId++, name, code, randomCode(6) { c -> envs.none { it.inviteCode == c } }, u, now(), mutableSetOf(u))
                    .also { envs += it }
            }
            "join" -> {
                val invite = b.optString("invite_code").trim()
                val e = envs.firstOrNull { it.inviteCode.equals(invite, ignoreCase = true) } ?: throw HttpError(404, "邀请码无效")
                e.members += u
                e
            }
            else -> throw HttpError(400, "未知操作")
        }
        return json(JSONObject().put("env", envJson(e, u)))
    }

    private fun randomCode(length: Int, free: (String) -> Boolean): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
            if (free(c)) return c
        }
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("username", u.username)
        .put("display_name", u.displayName).put("role", "user")

    private fun envJson(e: Env, u: User) = JSONObject().put("id", e.id).put("name", e.name).put("code", e.code)
        .put("invite_code", e.inviteCode).put("is_owner", e.owner == u).put("owner", e.owner.displayName)
        .put("created_at", e.createdAt)

    // ---------- board ----------

    private fun card(e: Env, id: Long?) = cards.firstOrNull { it.env == e && it.id == id } ?: throw HttpError(404, "卡片不存在")

    private fun fileIds(e: Env, text: String): List<Long> {
        val arr = try { JSONArray(text.ifBlank { "[]" }) } catch (_: Exception) { throw HttpError(400, "file_ids 格式错误") }
        return (0 until arr.length()).map { i ->
            val id = arr.optLong(i)
            if (files[id]?.envId != e.id) throw HttpError(400, "文件不存在")
            id
        }
    }

    private fun voiceRef(e: Env, b: JSONObject): String? {
        if (!b.has("voice_ref")) return null
        val ref = b.optString("voice_ref")
        if (ref.isNotEmpty() && (!ref.startsWith("voice/${e.id}/") || ref !in voices)) throw HttpError(400, "语音不存在")
        return ref
    }

    private fun addVersion(c: Card, u: User, summary: String) {
        c.versions += Version(nextId++, (c.versions.maxOfOrNull { it.version } ?: 0) + 1, u, now(), summary,
            c.note, c.fileIds.toList(), c.voiceRef)
    }

    private fun boardAction(u: User, b: JSONObject): Reply {
        val e = env(b.optString("env_id"), u)
        when (b.optString("action")) {
            "add" -> {
                val note = b.optString("note").trim()
                val ids = fileIds(e, b.optString("file_ids"))
                val voice = voiceRef(e, b).orEmpty()
                if (note.isEmpty() && ids.isEmpty() && voice.isEmpty()) throw HttpError(400, "内容不能为空")
                val code4 = randomCode(4) { c -> cards.none { it.env == e && it.code4 == c } }
                val c = Card(nextId++, e, code4, b.optString("type").ifBlank { "note" }, note, now(), u, voice, ids.toMutableList())
                ids.forEach { files[it]!!.ver = 1 }
                addVersion(c, u, "创建")
                cards += c
                return json(JSONObject().put("item", cardJson(c)))
            }
            "pin_version" -> {
                val v = cards.filter { it.env == e }.flatMap { it.versions }.firstOrNull { it.id == b.optLong("version_id") }
                    ?: throw HttpError(404, "版本不存在")
                v.pinned = b.optInt("pinned") == 1
                return json(JSONObject())
            }
        }
        val c = card(e, b.optLong("board_id"))
        when (b.optString("action")) {
            "update_content" -> {
                val added = if (b.has("file_ids")) fileIds(e, b.optString("file_ids")) else emptyList()
                val voice = voiceRef(e, b)
                val note = if (b.has("note")) b.optString("note") else null
                if (added.isEmpty() && voice == null && (note == null || note == c.note)) throw HttpError(400, "没有新内容")
                val version = (c.versions.maxOfOrNull { it.version } ?: 0) + 1
                added.forEach { files[it]!!.ver = version }
                c.fileIds += added.filter { it !in c.fileIds }
                if (voice != null) c.voiceRef = voice
                if (note != null) c.note = note
                val summary = listOfNotNull(
                    if (added.isNotEmpty()) "新增 ${added.size} 个文件" else null,
                    if (voice != null) "新语音" else null,
                    if (note != null && note != c.versions.last().note) "修改备注" else null,
                ).joinToString("、")
                addVersion(c, u, summary)
            }
            "rollback" -> {
                val target = c.versions.firstOrNull { it.version == b.optInt("version") } ?: throw HttpError(404, "版本不存在")
                c.note = target.note
                c.voiceRef = target.voiceRef
                c.fileIds.clear(); c.fileIds += target.fileIds
                addVersion(c, u, "回滚到版本 ${target.version}")
            }
            "delete" -> { cards -= c; return json(JSONObject()) }
            "comment" -> {
                val text = b.optString("text").trim()
                if (text.isEmpty()) throw HttpError(400, "评论不能为空")
                c.comments += Comment(nextId++, text, now(), u)
            }
            "mark_read" -> c.reads.putIfAbsent(u, now())
            "pin" -> c.pinned = b.optInt("pinned") == 1
            "archive" -> if (b.optInt("archived") == 1) {
                if (c.status != "archived") { c.statusBeforeArchive = c.status; c.status = "archived" }
            } else if (c.status == "archived") c.status = c.statusBeforeArchive
            else -> throw HttpError(400, "未知操作")
        }
        return json(JSONObject().put("item", cardJson(c)))
    }

    private fun cardJson(c: Card): JSONObject {
        val readers = c.reads.map { (who, at) -> JSONObject().put("name", who.displayName).put("at", at) }
        return JSONObject().put("id", c.id).put("code4", c.code4).put("type", c.type).put("note", c.note)
            .put("pinned", if (c.pinned) 1 else 0).put("created_at", c.createdAt).put("status", c.status)
            .put("author", c.author.displayName).put("voice_ref", c.voiceRef)
            .put("file_ref", c.fileIds.firstOrNull() ?: 0)
            .put("files", JSONArray(c.fileIds.mapNotNull { files[it] }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("size", it.bytes.size)
                    .put("is_image", isImage(it.name)).put("ver", it.ver)
            }))
            .put("read_info", JSONObject().put("total", c.env.members.size).put("read_count", readers.size)
                .put("readers", JSONArray(readers)))
            .put("comments", JSONArray(c.comments.map {
                JSONObject().put("id", it.id).put("text", it.text).put("created_at", it.createdAt).put("author", it.author.displayName)
            }))
            .put("versions", JSONArray(c.versions.map {
                JSONObject().put("id", it.id).put("version", it.version).put("changed_by", it.author.displayName)
                    .put("changed_at", it.createdAt).put("pinned", if (it.pinned) 1 else 0).put("summary", it.summary)
                    .put("note", it.note).put("file_ids", JSONArray(it.fileIds)).put("voice_ref", it.voiceRef)
            }))
    }

    // ---------- files ----------

    private fun isImage(name: String) = name.substringAfterLast('.').lowercase() in setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")

    private fun file(req: Request): StoredFile {
        val e = env(req.query["env_id"], user(req))
        val f = files[req.query["id"]?.toLongOrNull()]
        if (f == null || f.envId != e.id) throw HttpError(404, "文件不存在")
        return f
    }

    private fun previewDoc(f: StoredFile): JSONObject = when (f.name.substringAfterLast('.').lowercase()) {
        "pdf" -> Loader.loadPDF(f.bytes).use { JSONObject().put("kind", "pdf").put("pages", it.numberOfPages) }
        "txt", "md", "log", "json", "xml" -> JSONObject().put("kind", "text").put("text", String(f.bytes, Charsets.UTF_8))
        "csv" -> {
            val rows = String(f.bytes, Charsets.UTF_8).lines().filter { it.isNotEmpty() }.map { JSONArray(csvRow(it)) }
            JSONObject().put("kind", "sheets")
                .put("sheets", JSONArray().put(JSONObject().put("name", f.name.substringBeforeLast('.')).put("rows", JSONArray(rows))))
        }
        "pptx" -> JSONObject().put("kind", "slides").put("slides", JSONArray(pptxSlides(f.bytes).map { runs ->
            JSONObject().put("title", runs.firstOrNull() ?: "").put("lines", JSONArray(runs.drop(1)))
        }))
        else -> JSONObject().put("kind", "unsupported")
    }

    /** Each ppt/slides/slideN.xml of a deck, in the order of N, as the texts of its <a:t> runs. */
    private fun pptxSlides(bytes: ByteArray): List<List<String>> {
        val slides = sortedMapOf<Int, List<String>>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val n = Regex("ppt/slides/slide(\\d+)\\.xml").matchEntire(entry.name)?.groupValues?.get(1)?.toInt() ?: continue
                val runs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(zip.readBytes().inputStream()).getElementsByTagName("a:t")
                slides[n] = (0 until runs.length).map { runs.item(it).textContent }
            }
        }
        return slides.values.toList()
    }

    /** One CSV line into cells: commas split, double quotes group, "" inside quotes is a quote. */
    private fun csvRow(line: String): List<String> {
        val cells = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                quoted && ch == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                ch == ',' && !quoted -> { cells += cell.toString(); cell.clear() }
                else -> cell.append(ch)
            }
            i++
        }
        cells += cell.toString()
        return cells
    }
}

/** Starts the server on the port given as the first argument (8080 when none) until killed. */
fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    val server = BoardServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("board stub listening on port ${server.port}")
    Thread.currentThread().join()
}
