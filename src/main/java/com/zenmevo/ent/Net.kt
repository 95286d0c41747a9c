/*
 * Sends requests to the configured server through one shared OkHttp client. Each request is built
 * by req, which joins baseUrl with a path and adds the stored token as a Cookie header. JSON
 * replies go through parse, which turns a failed status into ApiException. The suspend calls
 * switch to Dispatchers.IO, while download blocks the calling thread. baseUrl must be set before
 * any call, since every path is appended to it.
 */
package com.zenmevo.ent

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object Net {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    var baseUrl: String = ""
        set(v) { field = v.trimEnd('/') }

    // 使用系统默认的证书与主机名校验
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun req(path: String, method: String, body: RequestBody?): Request.Builder {
        val b = Request.Builder().url(baseUrl + path)
            .addHeader("User-Agent", "ZenmeVoEnt-Android/1.0")
        // The token is sent as the whole Cookie value as it is stored. A blank token sends no
        // Cookie header.
        if (Store.token.isNotBlank()) b.addHeader("Cookie", Store.token)
        // A POST or DELETE with no body gets an empty JSON object "{}" as its body.
        when (method) {
            "GET" -> b.get()
            "POST" -> b.post(body ?: "{}".toRequestBody(JSON))
            "DELETE" -> b.delete(body ?: "{}".toRequestBody(JSON))
        }
        return b
    }

    private fun parse(resp: Response): JSONObject {
        if (!resp.isSuccessful) {
            val txt = resp.body?.string().orEmpty()
            // The fallback message is built from the status code. It is replaced by the body's
            // "error" field when the body parses as JSON, and it is kept when the body is not JSON
            // or has no such field.
            var msg = "${resp.code})"
            try { msg = JSONObject(txt).optString("error", msg) } catch (_: Exception) {}
            throw ApiException(resp.code, msg)
        }
        val t = resp.body?.string().orEmpty()
        // A blank success body gives an empty JSONObject instead of a parse error.
        return if (t.isBlank()) JSONObject() else JSONObject(t)
    }

    /// 返回 null 表示连接成功，否则返回错误描述
    suspend fun testConnection(url: String): String? = withContext(Dispatchers.IO) {
        try {
            // Any HTTP reply, including an error status, counts as connected. Only a thrown
            // exception returns text, formed as its class name plus its message.
            val u = url.trimEnd('/') + "/api/info"
            client.newCall(Request.Builder().url(u).get().build()).execute().close()
            null
        } catch (e: Exception) {
            ("${e.javaClass.simpleName}: ${e.message ?: ""}").trim()
        }
    }

    suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(req(path, "GET", null).build()).execute().use { parse(it) }
    }

    suspend fun postJson(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(req(path, "POST", body.toString().toRequestBody(JSON)).build())
            .execute().use { parse(it) }
    }

    suspend fun getBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        val resp = client.newCall(req(path, "GET", null).build()).execute()
        // The error body is not read here, so the message holds only the status code.
        if (!resp.isSuccessful) {
            resp.close()
            throw ApiException(resp.code, "${resp.code})")
        }
        resp.body!!.bytes()
    }

    /// 下载文件到 dir/<name>，返回该文件（调用方负责切到 IO 线程）
    fun download(dir: File, fileId: Long, name: String): File {
        // The environment id is read from Store when the call is made.
        val resp = client.newCall(req("/api/files/download?env_id=${Store.envId}&id=$fileId", "GET", null).build()).execute()
        resp.use {
            if (!it.isSuccessful) throw ApiException(it.code, "${it.code})")
            // The whole body is held in memory, then written over any existing file with that
            // name.
            return File(dir, name).apply { writeBytes(it.body!!.bytes()) }
        }
    }

    /// 多部分上传： fields(字符串), fileParts(字段, 文件名, 文件)
    suspend fun upload(path: String, fields: Map<String, String>,
                       fileParts: List<Triple<String, String, File>>): JSONObject = withContext(Dispatchers.IO) {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((k, v) in fields) mb.addFormDataPart(k, v)
        for ((field, filename, file) in fileParts) {
            // The content type comes from the lowercased extension, so "A.JPG" is sent as
            // image/jpeg and an unknown extension as application/octet-stream.
            val ext = file.extension.lowercase()
            val ctype = when (ext) {
                "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"
                "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "wav" -> "audio/wav"
                else -> "application/octet-stream"
            }.toMediaType()
            // Each file is read fully into memory before the request is sent.
            mb.addFormDataPart(field, filename, file.readBytes().toRequestBody(ctype))
        }
        client.newCall(req(path, "POST", mb.build()).build()).execute().use { parse(it) }
    }
}
