/*
 * User record from parseUser; displayName may equal username.
 */
package com.zenmevo.ent.api

data class User(
    val id: Int,
    val username: String,
    val displayName: String,
    val role: String,
)
