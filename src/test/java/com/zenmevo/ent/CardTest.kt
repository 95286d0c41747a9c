/*
 * Robolectric tests of the card detail screen. Each test opens one new card with openNewCard, acts
 * on it through the screen or with boardAction calls, and checks both what is shown and what the
 * server stores. Voice and file tests also inspect the media player shadow, Voice and the
 * downloads folder.
 */
package com.zenmevo.ent

import android.media.MediaPlayer
import com.zenmevo.ent.util.Voice
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardTest {
    /**
     * Each test works in its own new workspace with one card, so single() picks that card.
     */
    private fun card() = serverCards().single()

    @Test
    fun cardShowsItsPartsAndRefreshesCommentsAndReads() {
        val app = AppDriver()
        app.openNewCard("card note", listOf(testFile("a.txt"), testFile("b.txt")))
        assertTrue(app.has("文件（2）") && app.has("a.txt") && app.has("b.txt") && app.has("版本记录（1）"))
        app.click("版本记录（1）")
        app.expect("@")
        val id = card().getLong("id")
        // The comment and the read receipt are made over the API while the card is open; the
        // screen must pick them up without being reopened.
        boardAction("comment", "board_id" to id, "text" to "looks good")
        boardAction("mark_read", "board_id" to id)
        app.expect("评论区（1）")
        // The new workspace has only its creator as a member, so one read out of one.
        app.expect("已读回执：1 / 1 人")
        app.click("评论区（1）")
        app.expect("looks good")
    }

    @Test
    fun pinAndUnpin() {
        val app = AppDriver()
        app.openNewCard("pin me")
        app.click("置顶")
        app.expect("取消置顶")
        assertEquals(1, card().getInt("pinned"))
        app.click("取消置顶")
        // Unpinning brings back a label that the pinned state also contains, so there is nothing
        // new to wait for; the test idles for a fixed time before checking the server.
        app.idle(1000)
        assertFalse(app.has("取消置顶"))
        assertEquals(0, card().getInt("pinned"))
    }

    @Test
    fun archiveAndRestore() {
        val app = AppDriver()
        app.openNewCard("archive me")
        app.click("归档")
        app.expect("取消归档")
        assertEquals("archived", card().getString("status"))
        app.click("取消归档")
        app.expect("待办")
        assertEquals("pending", card().getString("status"))
    }

    @Test
    fun playCardVoice() {
        val app = AppDriver()
        app.openNewCard("voice card", voice = true)
        var player: MediaPlayer? = null
        // The create listener captures the player the app builds, so its shadow state can be
        // checked after playback.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        // clickAfter clicks the next clickable element after the given label, here the play
        // control of the card's voice clip.
        app.clickAfter("\u5361\u7247\u8bed\u97f3")
        app.idle(300)
        assertTrue(Voice.isPlaying())
        // After this wait, playback must have finished and the player must have been released (END
        // state).
        app.idle(1200)
        assertFalse(Voice.isPlaying())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun downloadFile() {
        val app = AppDriver()
        app.openNewCard("download me", listOf(testFile("a.txt", "file body")))
        app.clickAfter("a.txt")
        app.idle(500)
        // The latest toast must name the downloaded file.
        assertEquals("\u5df2\u4e0b\u8f7d a.txt", ShadowToast.getTextOfLatestToast())
        // The download lands in the app's external Downloads folder under the file's own name.
        val dir = app.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
        assertEquals("file body", File(dir, "a.txt").readText())
    }

    @Test
    fun newVersionWithTwoFilesAndVoice() {
        val app = AppDriver()
        app.openNewCard("versioned")
        app.click("选择文件（可多选）")
        app.pick(listOf(testFile("c.txt"), testFile("d.txt")))
        // Microphone.audio sets the bytes the next recording yields; the stop label reads 0s
        // because no recording time passes.
        Microphone.audio = testFile("v.m4a", "new audio")
        app.click("录音"); app.click("停止 0s")
        app.click("确认创建新版本")
        // The new version adds to the one made when the card was created.
        app.expect("版本记录（2）")
        assertTrue(app.has("文件（2）") && app.has("c.txt"))
        val c = card()
        assertEquals(2, c.getJSONArray("files").length())
        assertTrue(c.getString("voice_ref").isNotEmpty())
    }

    @Test
    fun newVersionWithNothingPickedIsRefused() {
        val app = AppDriver()
        app.openNewCard("nothing new")
        app.click("确认创建新版本")
        // Neither a file nor a recording was chosen, so the request is refused and no version is
        // added.
        app.expect("请选择文件或先录音")
        assertEquals(1, card().getJSONArray("versions").length())
    }

    @Test
    fun pinVersion() {
        val app = AppDriver()
        app.openNewCard("version pin")
        app.click("版本记录（1）")
        // Clicks the pin control that follows the first version entry.
        app.clickAfter("@")
        app.expect("取消置顶")
        assertEquals(1, card().getJSONArray("versions").getJSONObject(0).getInt("pinned"))
    }
}
