/*
 * Holds one comment with its author and creation time, built by parseComment.
 */
package com.zenmevo.ent.api

data class Comment(
    val id: Long,
    val text: String,
    val createdAt: Long,
    val author: String,
)
