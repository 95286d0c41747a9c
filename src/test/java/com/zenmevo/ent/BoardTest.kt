/*
 * Robolectric tests of the workspace board screen, driven through AppDriver. Each test registers a
 * new user and workspace with openNewBoard. Most seed cards with boardAction calls straight to the
 * test server, then check what the screen shows. Tests that add cards through the form read the
 * stored result back with serverCards.
 */
package com.zenmevo.ent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    @Test
    fun openWorkspaceShowsItsCards() {
        val app = AppDriver()
        val env = app.openNewBoard()
        // The four-character card code comes from the server's reply to the add action; the test
        // uses it later to find the card's label on screen.
        val code = boardAction("add", "note" to "first note").getJSONObject("item").getString("code4")
        // The card was added on the server, not through the form, so the board is left and
        // reopened by the workspace name that openNewBoard returned before its cards are checked.
        app.click("返回"); app.click(env)
        app.expect("first note")
        // The card's code is shown with a leading # next to its status label.
        assertTrue(app.has("#$code") && app.has("待办"))
    }

    @Test
    fun statusFilterShowsOnlyThatStatus() {
        val app = AppDriver()
        app.openNewBoard()
        boardAction("add", "note" to "open one")
        val id = boardAction("add", "note" to "old one").getJSONObject("item").getLong("id")
        // Archiving keeps the card on the server but changes its status, so each status filter
        // must show exactly one of the two cards.
        boardAction("archive", "board_id" to id, "archived" to 1)
        app.click("已归档")
        app.expect("old one")
        assertFalse(app.has("open one"))
        app.click("待办")
        app.expect("open one")
        assertFalse(app.has("old one"))
    }

    @Test
    fun addCardWithNoteAndTwoFiles() {
        val app = AppDriver()
        app.openNewBoard()
        app.click("+")
        app.type("备注", "two files")
        app.click("选择文件（可多选）")
        app.pick(listOf(testFile("a.png"), testFile("b.txt")))
        // The picker summary joins the chosen file names with 、 in the order they were picked.
        app.expect("a.png、b.txt")
        app.click("添加")
        app.expect("two files")
        // single() also fails if the form created more than one card.
        val card = serverCards().single()
        assertEquals("two files", card.getString("note"))
        assertEquals(2, card.getJSONArray("files").length())
    }

    @Test
    fun addCardWithVoiceClip() {
        AppDriver().openNewCard("spoken", voice = true)
        val card = serverCards().single()
        assertEquals("voice", card.getString("type"))
        assertTrue(card.getString("voice_ref").isNotEmpty())
    }

    @Test
    fun emptyCardIsRefused() {
        val app = AppDriver()
        app.openNewBoard()
        // A card with no note, no file and no voice clip is submitted.
        app.click("+"); app.click("添加")
        app.expect("请填写备注、选择文件或录音")
        // The refusal happens before any request reaches the server.
        assertTrue(serverCards().isEmpty())
    }

    @Test
    fun scannedCardCodeOpensThatCard() {
        val app = AppDriver()
        val env = app.openNewBoard()
        val code = boardAction("add", "note" to "linked card").getJSONObject("item").getString("code4")
        app.click("扫码")
        // The scanned text is the workspace code, a slash, then the card code; an empty file count
        // shows that the card's detail screen opened.
        app.camera("$env/$code")
        app.expect("文件（0）")
        assertTrue(app.has("linked card"))
    }

    @Test
    fun scannedCodeOfUnknownWorkspaceIsReported() {
        val app = AppDriver()
        app.openNewBoard()
        app.click("扫码")
        // The message must name the workspace code that could not be found.
        app.camera("NOSUCHENV/ABCD")
        app.expect("未找到环境码 NOSUCHENV")
    }
}
