/*
 * Records one revision of a card: who changed it, when, and which files.
 */
package com.zenmevo.ent.api

data class CardVersion(val version: Int, val changedBy: String, val changedAt: Long, val summary: String, val note: String, val fileIds: List<Long>, val voiceRef: String)
