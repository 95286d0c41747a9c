/*
 * Turns org.json objects into the api data classes, using opt getters so that absent keys give
 * defaults (empty string, zero, false) instead of throwing. parseCard builds a whole card: it
 * hands nested file, comment and version arrays to parseBoardFile, parseComment and parseVersion,
 * and builds ReadInfo from read_info. The parsers share no state.
 */
package com.zenmevo.ent.api

import org.json.JSONArray
import org.json.JSONObject

// -- Parsing helpers -----------------------------------------------------

private fun idList(a: JSONArray?): List<Long> {
    // Takes ids as JSON numbers or numeric strings, so [3, "7", "x", 2.9] gives [3, 7, 2].
    // Elements that don't parse are skipped, and a null array gives an empty list.
    val out = ArrayList<Long>()
    if (a == null) return out
    for (i in 0 until a.length()) {
        val v = a.opt(i)
        when (v) {
            is Number -> out.add(v.toLong())
            else -> v?.toString()?.toLongOrNull()?.let(out::add)
        }
    }
    return out
}

/**
 * When display_name is absent, displayName falls back to username.
 */
fun parseUser(o: JSONObject) = User(
    id = o.optInt("id"),
    username = o.optString("username"),
    displayName = o.optString("display_name", o.optString("username")),
    role = o.optString("role"),
)

fun parseEnv(o: JSONObject) = Env(
    id = o.optString("id"),
    name = o.optString("name"),
    code = o.optString("code"),
    inviteCode = o.optString("invite_code"),
    isOwner = o.optBoolean("is_owner"),
    owner = o.optString("owner"),
    createdAt = o.optLong("created_at", 0),
)

fun parseBoardFile(o: JSONObject) = BoardFile(
    id = o.optLong("id"),
    name = o.optString("name"),
    size = o.optLong("size", 0),
    isImage = o.optBoolean("is_image"),
    ver = o.optInt("ver", 0),
)

/**
 * Entries in file_ids that are not ids are dropped by idList.
 */
fun parseVersion(o: JSONObject) = CardVersion(
    version = o.optInt("version"),
    id = o.optLong("id"),
    author = o.optString("changed_by"),
    createdAt = o.optLong("changed_at", 0),
    pinned = o.optInt("pinned") == 1,
    summary = o.optString("summary"),
    note = o.optString("note"),
    fileIds = idList(o.optJSONArray("file_ids")),
    voiceRef = o.optString("voice_ref"),
)

fun parseComment(o: JSONObject) = Comment(
    id = o.optLong("id"),
    text = o.optString("text"),
    createdAt = o.optLong("created_at", 0),
    author = o.optString("author"),
)

fun parseCard(o: JSONObject): BoardCard {
    // A missing array gives an empty list, but getJSONObject throws JSONException if an element is
    // not an object.
    val files = ArrayList<BoardFile>()
    o.optJSONArray("files")?.let { fa ->
        for (i in 0 until fa.length()) files.add(parseBoardFile(fa.getJSONObject(i)))
    }
    val comments = ArrayList<Comment>()
    o.optJSONArray("comments")?.let { ca ->
        for (i in 0 until ca.length()) comments.add(parseComment(ca.getJSONObject(i)))
    }
    val versions = ArrayList<CardVersion>()
    o.optJSONArray("versions")?.let { va ->
        for (i in 0 until va.length()) versions.add(parseVersion(va.getJSONObject(i)))
    }
    // Without read_info, readInfo is null; a reader with no "at" gets 0.
    val info = o.optJSONObject("read_info")?.let {
        val readers = ArrayList<Pair<String, Long>>()
        it.optJSONArray("readers")?.let { ra ->
            for (i in 0 until ra.length()) {
                val r = ra.getJSONObject(i)
                readers.add(r.optString("name") to r.optLong("at", 0))
            }
        }
        ReadInfo(
            total = it.optInt("total"),
            readCount = it.optInt("read_count"),
            readers = readers,
        )
    }
    // file_ref counts only when present, non-null and positive, so 0 or -1 gives a null
    // primaryFile.
    val primary = if (o.has("file_ref") && !o.isNull("file_ref")) o.optLong("file_ref", 0).takeIf { it > 0 } else null
    // pinned is true only for the integer 1, and a missing status becomes "pending".
    return BoardCard(
        id = o.optLong("id"),
        code4 = o.optString("code4"),
        type = o.optString("type"),
        note = o.optString("note"),
        pinned = o.optInt("pinned") == 1,
        createdAt = o.optLong("created_at", 0),
        status = o.optString("status", "pending"),
        author = o.optString("author"),
        voiceRef = o.optString("voice_ref"),
        files = files,
        primaryFileId = primary,
        readInfo = info,
        comments = comments,
        versions = versions,
    )
}
