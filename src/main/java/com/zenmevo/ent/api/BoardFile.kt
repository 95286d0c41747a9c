/*
 * Describes one file attached to a card, including whether it is an image.
 */
package com.zenmevo.ent.api

data class BoardFile(val id: Long, val name: String, val size: Long, val isImage: Boolean, val ver: Int)
