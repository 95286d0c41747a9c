package com.zenmevo.ent.api

// -- Data classes --------------------------------------------------------

data class Env(
    val id: String,
    val name: String,
    val code: String,
    val inviteCode: String,
    val isOwner: Boolean,
    val owner: String,
    val createdAt: Long,
)
