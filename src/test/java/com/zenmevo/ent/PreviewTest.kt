/*
 * Robolectric tests of the file preview screen. The preview helper opens a card holding one file,
 * taps the file and waits for the open-with button. Each test then checks how that file kind is
 * shown: image, paged PDF, text, CSV table, slides, or unsupported. One test checks the intent
 * sent to other apps.
 */
package com.zenmevo.ent

import android.content.Intent
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    /**
     * The open-with label has a leading space, so it is matched exactly as shown.
     */
    private fun preview(file: File): AppDriver {
        val app = AppDriver()
        app.openNewCard("preview", listOf(file))
        app.click(file.name)
        app.expect(" 用其它应用打开")
        return app
    }

    /**
     * The image label alone is not enough; the failure text must also be absent.
     */
    private fun AppDriver.expectImage() {
        expect("图片")
        assertFalse(has("图片加载失败"))
    }

    @Test
    fun imagePreview() = preview(testFile("photo.png")).expectImage()

    @Test
    fun pdfPreviewTurnsPages() {
        val pdf = testFile("doc.pdf")
        // PDFBox writes a blank two-page PDF for the preview to page through.
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(pdf) }
        val app = preview(pdf)
        app.expect("第 1 / 2 页")
        // The next-page label carries a trailing space.
        app.click("下一页 ")
        app.expect("第 2 / 2 页")
        app.expectImage()
    }

    @Test
    fun textPreview() = preview(testFile("notes.txt", "plain words")).expect("plain words")

    @Test
    fun csvPreviewShowsSheets() = preview(testFile("table.csv", "a,b\n1,2")).expect("1 | 2")

    @Test
    fun pptxPreviewShowsSlidesInOrder() {
        val deck = testFile("deck.pptx")
        ZipOutputStream(deck.outputStream()).use { zip ->
            for ((n, runs) in listOf(2 to "<a:t>Plan</a:t><a:t>next</a:t>", 1 to "<a:t>Intro</a:t><a:t>first &amp; point</a:t>")) {
                zip.putNextEntry(ZipEntry("ppt/slides/slide$n.xml"))
                zip.write("<p:sld xmlns:p=\"p\" xmlns:a=\"a\"><p:txBody>$runs</p:txBody></p:sld>".toByteArray())
            }
        }
        // Each slide shows as its first run as the title, the other runs as bullet lines, and a
        // blank line between slides.
        preview(deck).expect("Intro\n• first & point\n\nPlan\n• next")
    }

    @Test
    fun unsupportedKindIsSaid() = preview(testFile("blob.bin")).expect("该类型暂不支持在线预览")

    @Test
    fun openWithOtherAppSendsViewIntent() {
        val app = preview(testFile("notes.txt", "plain words"))
        app.click(" 用其它应用打开")
        app.idle(500)
        // The chooser intent wraps the actual view intent in EXTRA_INTENT.
        val view = app.sent().first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.data.toString().endsWith("notes.txt"))
    }
}
