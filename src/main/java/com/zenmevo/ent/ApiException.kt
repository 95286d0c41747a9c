/*
 * An exception that carries the HTTP status code alongside its error message.
 */
package com.zenmevo.ent

class ApiException(val code: Int, message: String) : Exception(message)
