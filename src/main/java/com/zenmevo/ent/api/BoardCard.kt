/*
 * Holds one board card with its files, read info, comments and version history.
 */
package com.zenmevo.ent.api

/**
 * firstImageFile returns the first image file, else the file whose id equals primaryFileId, else
 * null; voiceRef defaults to empty.
 */
data class BoardCard(
    val id: Long, val code4: String, val type: String, val note: String, val pinned: Boolean,
    val createdAt: Long, val status: String, val author: String,
    val files: List<BoardFile>, val primaryFileId: Long?,
    val readInfo: ReadInfo?, val comments: List<Comment>, val versions: List<CardVersion>,
    val voiceRef: String = ""
) {
    /** 第一张图片文件（用于卡片缩略图），优先取首张图片，否则按 primaryFileId 查找 */
    val firstImageFile: BoardFile? get() = files.firstOrNull { it.isImage } ?: files.firstOrNull { it.id == primaryFileId }

    /** 标题：备注首行，没有备注时用 #code4 */
    val title: String get() = note.lineSequence().firstOrNull { it.isNotBlank() } ?: "#$code4"
}
