/*
 * Wraps the server's HTTP endpoints in suspend calls that return parsed models, using Net for
 * transport and Store for session state. Login and register write Store.token, and logout clears
 * both the token and Store.envId. Each board, file and voice call reads Store.envId when it runs,
 * so the current environment must be set before those calls. All board changes post to the same
 * endpoint with a different "action" field, and most of them parse the returned card from "item".
 */
package com.zenmevo.ent.api

import com.zenmevo.ent.Net
import com.zenmevo.ent.Store
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** 类型安全的 API 封装。 */
object Api {

    // ---------- 鉴权 ----------
    suspend fun login(username: String, password: String): User {
        val data = Net.postJson("/api/login", JSONObject()
            .put("username", username).put("password", password))
        // optString stores an empty token instead of failing when "token" is missing. The token is
        // saved before the user is parsed, so a missing "user" object still throws JSONException
        // with the token already stored.
        Store.token = data.optString("token")
        return parseUser(data.getJSONObject("user"))
    }

    suspend fun register(username: String, password: String, name: String): User {
        val data = Net.postJson("/api/register", JSONObject()
            .put("username", username).put("password", password)
            .put("display_name", name))
        // Same order as login: the token is stored first, then "user" is parsed, which throws if
        // it is absent.
        Store.token = data.optString("token")
        return parseUser(data.getJSONObject("user"))
    }

    suspend fun logout() {
        // 服务端注销失败时仍清除本地登录状态
        try { Net.postJson("/api/logout", JSONObject()) } catch (e: Exception) {}
        Store.token = ""
        Store.envId = ""
    }

    // ---------- 会话 ----------
    suspend fun me(): JSONObject = Net.getJson("/api/me")

    suspend fun listEnvs(): List<Env> {
        // Environments come from the same /api/me response as me(), taken from its "envs" array;
        // if that array is absent, the result is an empty list.
        val data = Net.getJson("/api/me")
        val arr: JSONArray? = data.optJSONArray("envs")
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseEnv(arr.getJSONObject(it)) }
    }

    suspend fun createEnv(name: String, code: String): Env {
        val data = Net.postJson("/api/env", JSONObject()
            .put("action", "create").put("name", name).put("code", code))
        return parseEnv(data.getJSONObject("env"))
    }

    suspend fun joinEnv(inviteCode: String): Env {
        val data = Net.postJson("/api/env", JSONObject()
            .put("action", "join").put("invite_code", inviteCode))
        return parseEnv(data.getJSONObject("env"))
    }

    // ---------- 看板 ----------
    suspend fun listCards(status: String?): List<BoardCard> {
        // A null or blank status leaves out the filter. For example, status "done" gives
        // "env_id=<envId>&status=done".
        val q = if (status.isNullOrBlank()) "env_id=${Store.envId}" else "env_id=${Store.envId}&status=$status"
        val data = Net.getJson("/api/board?$q")
        val arr = data.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { parseCard(arr.getJSONObject(it)) }
    }

    suspend fun addCard(type: String, note: String, fileIds: List<Long>, voiceRef: String = ""): BoardCard {
        val payload = JSONObject()
            .put("action", "add")
            .put("env_id", Store.envId)
            .put("type", type)
            .put("note", note)
            .put("file_ids", fileIds.joinToString(",", "[", "]"))
        // voice_ref is added only when non-blank, so the default "" sends no such field.
        if (voiceRef.isNotBlank()) payload.put("voice_ref", voiceRef)
        val data = Net.postJson("/api/board", payload)
        return parseCard(data.getJSONObject("item"))
    }

    /** 将卡片回滚到指定版本 */
    suspend fun rollback(cardId: Long, version: Int): BoardCard {
        val data = Net.postJson("/api/board", JSONObject()
            .put("action", "rollback").put("env_id", Store.envId)
            .put("board_id", cardId).put("version", version))
        return parseCard(data.getJSONObject("item"))
    }

    suspend fun updateContent(cardId: Long, note: String?, fileIds: List<Long>?, voiceRef: String? = null): BoardCard {
        val payload = JSONObject().put("action", "update_content").put("env_id", Store.envId).put("board_id", cardId)
        // A null argument leaves its field out of the payload. An empty fileIds list still sends
        // "[]", so "not given" and "empty" produce different requests.
        if (note != null) payload.put("note", note)
        if (fileIds != null) payload.put("file_ids", fileIds.joinToString(",", "[", "]"))
        if (voiceRef != null) payload.put("voice_ref", voiceRef)
        val data = Net.postJson("/api/board", payload)
        return parseCard(data.getJSONObject("item"))
    }

    /** 单张卡片 */
    suspend fun getCard(cardId: Long): BoardCard {
        val data = Net.getJson("/api/board?env_id=${Store.envId}&id=$cardId")
        return parseCard(data.getJSONObject("item"))
    }

    suspend fun pinCard(cardId: Long, pinned: Boolean) {
        Net.postJson("/api/board", JSONObject()
            .put("action", "pin").put("env_id", Store.envId)
            .put("board_id", cardId).put("pinned", if (pinned) 1 else 0))
    }

    suspend fun archiveCard(cardId: Long, archived: Boolean) {
        Net.postJson("/api/board", JSONObject()
            .put("action", "archive").put("env_id", Store.envId)
            .put("board_id", cardId).put("archived", if (archived) 1 else 0))
    }

    /** 置顶 / 取消置顶某个版本 */
    suspend fun pinVersion(versionId: Long, pinned: Boolean) {
        Net.postJson("/api/board", JSONObject()
            .put("action", "pin_version").put("env_id", Store.envId)
            .put("version_id", versionId).put("pinned", if (pinned) 1 else 0))
    }

    /** 删除卡片 */
    suspend fun deleteCard(cardId: Long) {
        Net.postJson("/api/board", JSONObject()
            .put("action", "delete").put("env_id", Store.envId).put("board_id", cardId))
        // The response is discarded; callers get no card back.
    }

suspend fun uploadFiles(files: List<File>): List<Long> {
        // Every file becomes a multipart part named "file" with its own name, and all parts go in
        // one request alongside the env_id form field.
        val parts = files.map { Triple("file", it.name, it) }
        val data = Net.upload("/api/files/upload", mapOf("env_id" to Store.envId), parts)
        val arr = data.optJSONArray("saved") ?: return emptyList()
        if (arr.length() == 0) return emptyList()
        // optLong yields 0 for an entry without file_id, so the list keeps one value per saved
        // entry, in order.
        return (0 until arr.length()).map { arr.getJSONObject(it).optLong("file_id") }
    }

    suspend fun downloadBytes(fileId: Long): ByteArray =
        Net.getBytes("/api/files/download?env_id=${Store.envId}&id=$fileId")

    // ===== 语音卡 =====

    /** 上传语音文件，返回 voice_ref */
    suspend fun uploadVoice(file: File): String {
        val parts = listOf(Triple("voice", file.name, file))
        val data = Net.upload("/api/board/voice", mapOf("env_id" to Store.envId), parts)
        // Returns "" if the response has no voice_ref.
        return data.optString("voice_ref")
    }

    /** 获取语音文件内容 */
    suspend fun fetchVoice(voiceRef: String): ByteArray {
        // The reference is URL-encoded because it travels as a query value; for example, "a/b c"
        // becomes "a%2Fb+c".
        val ref = URLEncoder.encode(voiceRef, "UTF-8")
        return Net.getBytes("/api/board/voice?env_id=${Store.envId}&path=$ref")
    }

    // ===== 评论 =====

    suspend fun comment(cardId: Long, text: String) {
        // The server response is ignored; only a thrown error signals failure.
        Net.postJson("/api/board", JSONObject()
            .put("action", "comment").put("env_id", Store.envId)
            .put("board_id", cardId).put("text", text))
    }

    suspend fun markRead(cardId: Long) {
        Net.postJson("/api/board", JSONObject()
            .put("action", "mark_read").put("env_id", Store.envId)
            .put("board_id", cardId))
    }
}
