/*
 * Read status of a card; readers holds (name, at) pairs.
 */
package com.zenmevo.ent.api

data class ReadInfo(
    val total: Int,
    val readCount: Int,
    val readers: List<Pair<String, Long>>,
)
