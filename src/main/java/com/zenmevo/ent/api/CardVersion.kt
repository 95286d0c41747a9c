/*
 * Records one revision of a card: who changed it, when, and which files.
 */
package com.zenmevo.ent.api

data class CardVersion(val id: Long, val version: Int, val author: String, val createdAt: Long, val pinned: Boolean, val summary: String, val note: String, val fileIds: List<Long>, val voiceRef: String)
