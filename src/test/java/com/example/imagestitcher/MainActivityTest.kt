/*
 * Drives MainActivity under Robolectric through its real buttons. Images are fed in by answering
 * the picker's recorded intent with file URIs, and each test reads screen text to check rows, base
 * marks, size estimates, errors, export and bitmap freeing. Nothing here scrolls, so the tall
 * h2000dp qualifier leaves room for every lazy row and the footer. Sizes follow from scaling each
 * image to the base's width in vertical mode or the base's height in horizontal mode.
 */
package com.example.imagestitcher

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.imagestitcher.ui.components.PreviewCanvas
import com.example.imagestitcher.util.StitchResult
import com.example.imagestitcher.viewmodel.StitchViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job run as a user runs it: buttons pressed on MainActivity's screen, images handed in through the picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Writes a blank PNG of the given size into cacheDir and returns the File; PNG is lossless, so
     * the quality value has no effect.
     */
    private fun png(name: String, width: Int, height: Int) = File(composeRule.activity.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * index picks among nodes with the same text in tree order; for example, 删除 at index 1 is the
     * second row's button.
     */
    private fun click(text: String, index: Int = 0) = composeRule.onAllNodesWithText(text)[index].performClick()

    /**
     * Polls for up to 10 seconds until some node shows the text; waitUntil throws if it never
     * appears.
     */
    private fun waitFor(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Picks a 40 × 20 and a 20 × 40 image; vertical with the first as base gives 40 × (20 + 80). */
    private fun pick(vararg files: File = arrayOf(png("a.png", 40, 20), png("b.png", 20, 40))) {
        // Robolectric records the picker intent instead of opening it. The reply puts every file
        // URI into ClipData, where GetMultipleContents reads multiple picks from.
        click("选择图片")
        val activity = shadowOf(composeRule.activity)
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        activity.receiveResult(request, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Only the default two-image pick has a known estimate to wait for; single-file callers
        // wait themselves.
        if (files.size == 2) waitFor("预计尺寸: 40 × 100 px")
    }

    @Test
    fun startShowsTitleAndPickButton() {
        composeRule.onNodeWithText("图片拼接").assertExists()
        composeRule.onNodeWithText("选择图片").assertExists()
    }

    @Test
    fun pickedImagesBecomeRowsWithTheFirstAsBase() {
        pick()
        composeRule.onNodeWithText("已选择 2 张图片").assertExists()
        composeRule.onNodeWithText("图片 1（基准）").assertExists()
        composeRule.onNodeWithText("图片 2").assertExists()
    }

    @Test
    fun unreadableFileShowsLoadErrorThatCanBeDismissed() {
        // The file is never written, so decoding fails and the banner appears.
        pick(File(composeRule.activity.cacheDir, "missing.png"))
        waitFor("部分图片加载失败，请重试")
        click("关闭")
        composeRule.onNodeWithText("部分图片加载失败，请重试").assertDoesNotExist()
    }

    @Test
    fun rowsMoveDownAndUp() {
        pick()
        // The base mark follows its image: after moving down it reads 图片 2（基准）, and 上移 on row 2
        // brings it back.
        click("下移")
        composeRule.onNodeWithText("图片 2（基准）").assertExists()
        click("上移", 1)
        composeRule.onNodeWithText("图片 1（基准）").assertExists()
    }

    @Test
    fun rotatingTheBaseSwapsItsSides() {
        pick()
        // The base 40 × 20 turns into 20 × 40, fixing the width at 20; the other 20 × 40 needs no
        // scaling, giving 20 × (40 + 40).
        click("旋转")
        composeRule.onNodeWithText("预计尺寸: 20 × 80 px").assertExists()
    }

    @Test
    fun secondRowAsBaseSetsTheWidth() {
        pick()
        // A width of 20 halves the 40 × 20 image to 20 × 10, giving 20 × (10 + 40).
        click("设为基准", 1)
        composeRule.onNodeWithText("图片 2（基准）").assertExists()
        composeRule.onNodeWithText("预计尺寸: 20 × 50 px").assertExists()
    }

    @Test
    fun removingTheBasePassesItOn() {
        pick()
        // Deleting the base leaves the 20 × 40 image, which becomes image 1 and the base.
        click("删除")
        composeRule.onNodeWithText("已选择 1 张图片").assertExists()
        composeRule.onNodeWithText("图片 1（基准）").assertExists()
        composeRule.onNodeWithText("预计尺寸: 20 × 40 px").assertExists()
    }

    @Test
    fun horizontalModeKeepsTheBaseHeight() {
        pick()
        click("左右拼接")
        composeRule.onNodeWithText("预计尺寸: 50 × 20 px").assertExists()
    }

    @Test
    fun stitchShowsTheFinalSize() {
        pick()
        click("开始拼接")
        waitFor("最终尺寸: 40 × 100 px")
    }

    /** PreviewCanvas alone in place of the screen, so the result changes while the large one is still being scaled. */
    @Test
    fun newResultWhileALargePreviewIsScaledIsShown() {
        // State read by PreviewCanvas; assigning it from the test thread recomposes the canvas
        // with the new result.
        var stitchResult by mutableStateOf(StitchResult(Bitmap.createBitmap(4096, 4096, Bitmap.Config.ARGB_8888), 4096, 4096))
        composeRule.runOnUiThread { composeRule.activity.setContent { PreviewCanvas(stitchResult) } }
        composeRule.waitForIdle()
        stitchResult = StitchResult(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 40, 20)
        waitFor("最终尺寸: 40 × 20 px")
    }

    @Test
    fun exportAsJpegWritesToPictures() {
        pick()
        click("开始拼接")
        waitFor("最终尺寸: 40 × 100 px")
        click("导出")
        listOf("PNG", "JPEG 高质量", "JPEG 中等", "JPEG 低质量").forEach { composeRule.onNodeWithText(it).assertExists() }
        click("JPEG 高质量")
        click("保存")
        // The dialog title vanishing marks that the export finished and the dialog closed.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText("导出图片").fetchSemanticsNodes().isEmpty() }

        val resolver = composeRule.activity.contentResolver
        // Robolectric's resolver records inserts; single() fails on zero or several.
        val insert = shadowOf(resolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val bytes = resolver.openInputStream(Uri.parse("content://media/external/images/media/1"))!!.use { it.readBytes() }
        // Masking with 0xFF turns the signed byte into 0 to 255; JPEG data starts with 0xFF 0xD8.
        assertEquals(0xFF, bytes[0].toInt() and 0xFF)
        assertEquals(0xD8, bytes[1].toInt() and 0xFF)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(40 to 100, bitmap.width to bitmap.height)
    }

    @Test
    fun clearAllEmptiesListAndPreview() {
        pick()
        click("开始拼接")
        waitFor("最终尺寸: 40 × 100 px")
        click("清空全部")
        composeRule.onNodeWithText("图片 1（基准）").assertDoesNotExist()
        composeRule.onNodeWithText("最终尺寸: 40 × 100 px").assertDoesNotExist()
        composeRule.onNodeWithText("选择图片").assertExists()
    }

    @Test
    fun removeAndClearAllDuringAStitchFreeTheImagesOnlyAfterIt() {
        pick(png("wide.png", 4000, 2000))
        pick(png("small.png", 40, 20))
        waitFor("预计尺寸: 4000 × 4000 px")
        // Holds both bitmaps before the stitch so the test can watch them after the rows that
        // owned them are gone.
        val (wide, small) = ViewModelProvider(composeRule.activity)[StitchViewModel::class.java].imageList.map { it.bitmap!! }
        val mainLooper = shadowOf(Looper.getMainLooper())
        click("开始拼接")
        // Both removals happen while the stitch still runs; advancing the main looper lets queued
        // work run between them.
        click("删除", 1)
        mainLooper.idleFor(Duration.ofMillis(200))
        click("清空全部")
        // Neither bitmap is freed yet because the running stitch still reads them; each later poll
        // advances the looper until both are recycled.
        assertFalse(wide.isRecycled || small.isRecycled)
        composeRule.waitUntil(10_000) {
            mainLooper.idleFor(Duration.ofMillis(50))
            wide.isRecycled && small.isRecycled
        }
    }
}
