/*
 * Compares ImageStitcher's size estimate with its real output in both modes. The list mixes a
 * rotated image, an item without a bitmap and a chosen base, and the tests also check the error
 * results returned when nothing can be stitched.
 */
package com.example.imagestitcher.util

import android.graphics.Bitmap
import android.net.Uri
import com.example.imagestitcher.data.model.ImageItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageStitcherTest {
    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    @Test
    fun estimateMatchesStitchWithRotationChosenBaseAndUnloadedItem() {
        val images = listOf(
            ImageItem(uri = Uri.EMPTY, bitmap = bitmap(40, 20), rotation = 90),
            ImageItem(uri = Uri.EMPTY),
            ImageItem(uri = Uri.EMPTY, bitmap = bitmap(30, 60), isBaseline = true)
        )
        // The base is 30 wide; the rotated 20 × 40 item scales by 1.5 to 60 high.
        assertEquals(30 to 120, ImageStitcher.calculateStitchedSize(images, StitchMode.VERTICAL))
        // The base height of 60 scales the rotated 20 × 40 image by 1.5 to 30 × 60; the unloaded
        // item adds nothing, so the width is 30 + 30.
        assertEquals(60 to 60, ImageStitcher.calculateStitchedSize(images, StitchMode.HORIZONTAL))
        for (mode in StitchMode.entries) {
            val result = ImageStitcher.stitchImages(images, mode)
            // The output must match the estimate, and its bitmap must really have the reported
            // size.
            assertEquals(ImageStitcher.calculateStitchedSize(images, mode), result.width to result.height)
            assertEquals(result.width to result.height, result.bitmap!!.width to result.bitmap!!.height)
        }
    }

    @Test
    fun nothingToStitchGivesErrorResults() {
        // An empty list and a list whose only item has no bitmap give different messages, both
        // with a null bitmap and 0 × 0.
        assertEquals(StitchResult(null, 0, 0, "没有图片可拼接"), ImageStitcher.stitchImages(emptyList(), StitchMode.VERTICAL))
        assertEquals(StitchResult(null, 0, 0, "无法加载图片"), ImageStitcher.stitchImages(listOf(ImageItem(uri = Uri.EMPTY)), StitchMode.VERTICAL))
    }
}
