/*
 * Sealed set of app screens: Board carries the chosen Env, and Detail carries the chosen
 * BoardCard.
 */
package com.zenmevo.ent

import com.zenmevo.ent.api.BoardCard
import com.zenmevo.ent.api.Env

sealed class Screen {
    object Connect : Screen()
    object Login : Screen()
    object Envs : Screen()
    data class Board(val env: Env) : Screen()
    data class Detail(val card: BoardCard) : Screen()
}
