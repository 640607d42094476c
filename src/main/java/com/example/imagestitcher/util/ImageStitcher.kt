/*
 * Joins a list of image items into one bitmap, stacked top to bottom or placed left to right,
 * after applying each item's rotation. A baseline image sets the shared width (vertical) or height
 * (horizontal), and every other image is scaled in proportion to it. The baseline is the first
 * item flagged as baseline that has a bitmap, or else the first item with a bitmap.
 * calculateStitchedSize predicts the output size from dimensions alone, without creating any
 * bitmaps. stitchImages rotates, scales and draws the images on a canvas, then returns the bitmap
 * or an error message in a StitchResult, recycling the copies it made along the way.
 */
package com.example.imagestitcher.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.example.imagestitcher.data.model.ImageItem

object ImageStitcher {

    /**
     * 旋转 Bitmap 指定角度
     */
    fun rotateBitmap(source: Bitmap, degrees: Int): Bitmap {
        // A zero angle hands back the same instance, so the caller must not recycle the result
        // unless it owns the source.
        if (degrees == 0) return source
        val matrix = Matrix().apply {
            postRotate(degrees.toFloat())
        }
        // The filter flag is true, so the rotation is smoothed. The new bitmap covers the rotated
        // bounds, so for 90 degrees its width and height swap.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * 获取旋转后的实际宽高
     * 90度和270度时，宽高交换
     */
    fun getRotatedDimensions(bitmap: Bitmap, rotation: Int): Pair<Int, Int> {
        // Only 90 and 270 after the modulo swap the sides, so 450 becomes 90 and swaps. Any other
        // value, 180 included, keeps the bitmap's own order.
        val normalizedRotation = rotation % 360
        return when (normalizedRotation) {
            90, 270 -> Pair(bitmap.height, bitmap.width)
            else -> Pair(bitmap.width, bitmap.height)
        }
    }

    /**
     * 计算拼接尺寸，不需要实际执行解码和绘制。
     */
    fun calculateStitchedSize(
        images: List<ImageItem>,
        mode: StitchMode
    ): Pair<Int, Int> {
        if (images.isEmpty()) return Pair(0, 0)

        // An item flagged as baseline but with no bitmap is passed over here.
        val baselineIndex = images.indexOfFirst { it.isBaseline && it.bitmap != null }
        val targetIndex = if (baselineIndex >= 0) {
            baselineIndex
        } else {
            images.indexOfFirst { it.bitmap != null }
        }

        if (targetIndex < 0) return Pair(0, 0)

        val baselineItem = images[targetIndex]
        val (baseWidth, baseHeight) = getRotatedDimensions(baselineItem.bitmap!!, baselineItem.rotation)

        // A baseline with no area would make every scale factor meaningless, so the size is
        // reported as zero.
        if (baseWidth <= 0 || baseHeight <= 0) return Pair(0, 0)

        // Items without a bitmap map to zero sizes, which the loops below skip.
        val imageSizes = images.map { image ->
            image.bitmap?.let { getRotatedDimensions(it, image.rotation) } ?: Pair(0, 0)
        }

        return when (mode) {
            StitchMode.VERTICAL -> {
                var totalHeight = 0
                imageSizes.forEach { (width, height) ->
                    if (width <= 0 || height <= 0) return@forEach
                    // For example, with a base width of 1000, a 500 by 400 image gets a scale of
                    // 2.0 and adds 800 to the height. The toInt call truncates any fractional
                    // pixels.
                    val scale = baseWidth.toFloat() / width
                    totalHeight += (height * scale).toInt()
                }
                Pair(baseWidth, totalHeight)
            }

            StitchMode.HORIZONTAL -> {
                var totalWidth = 0
                imageSizes.forEach { (width, height) ->
                    if (width <= 0 || height <= 0) return@forEach
                    // For example, with a base height of 600, an 800 by 300 image gets a scale of
                    // 2.0 and adds 1600 to the width.
                    val scale = baseHeight.toFloat() / height
                    totalWidth += (width * scale).toInt()
                }
                Pair(totalWidth, baseHeight)
            }
        }
    }

    /**
     * 拼接图片列表
     * @param images 图片列表
     * @param mode 拼接模式
     * @return 拼接结果
     */
    fun stitchImages(
        images: List<ImageItem>,
        mode: StitchMode
    ): StitchResult {
        // An empty list returns an error result before anything is allocated.
        if (images.isEmpty()) {
            return StitchResult(null, 0, 0, "没有图片可拼接")
        }

        // These two lists run in parallel. A false flag marks a rotated copy that this method
        // created and must recycle; a true flag marks the item's own bitmap, which is left alone.
        val rotated = mutableListOf<Bitmap>()
        val rotatedIsOriginal = mutableListOf<Boolean>()

        try {
            // 准备所有带旋转的 Bitmap
            for (item in images) {
                // Items without a bitmap are skipped, so an index into rotated can be smaller than
                // the matching index into images.
                val bitmap = item.bitmap ?: continue
                if (item.rotation != 0) {
                    rotated.add(rotateBitmap(bitmap, item.rotation))
                    rotatedIsOriginal.add(false)
                } else {
                    rotated.add(bitmap)
                    rotatedIsOriginal.add(true)
                }
                }
            // Reached only when every item lacked a bitmap.
            if (rotated.isEmpty()) {
            return StitchResult(null, 0, 0, "无法加载图片")
        }

        // 确定基准图片（优先使用 isBaseline 标记的图片）
        val baselineIndex = images.indexOfFirst { it.isBaseline && it.bitmap != null }
        val targetIndex = if (baselineIndex >= 0) baselineIndex
        else images.indexOfFirst { it.bitmap != null }

            // 图片列表中的下标换算为已加载 Bitmap 列表中的下标
            val baseBitmap = rotated[images.take(targetIndex).count { it.bitmap != null }]
            // For example, with items [no bitmap, B, C as baseline], targetIndex is 2, two earlier
            // items have one bitmap between them, and so rotated[1] is C. Base sizes are read
            // after rotation.
            val baseWidth = baseBitmap.width
            val baseHeight = baseBitmap.height

            return when (mode) {
                StitchMode.VERTICAL -> {
                    // 垂直拼接 - 以基准宽度为准
                    val targetWidth = baseWidth
                    var totalHeight = 0
                    val scaled = mutableListOf<Bitmap>()
                    val scaledIsOriginal = mutableListOf<Boolean>()

                    try {
                        for (bitmap in rotated) {
                            // For example, with a target width of 1000, a 2000 by 1200 bitmap gets
                            // a scale of 0.5 and a new height of 600.
                            val scale = targetWidth.toFloat() / bitmap.width
                            val newHeight = (bitmap.height * scale).toInt()

                            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, newHeight, true)
                            // createScaledBitmap can return the very same bitmap when the size
                            // already matches. The identity check stops this loop from recycling a
                            // rotated copy or a caller's bitmap.
                            scaledIsOriginal.add(scaledBitmap === bitmap)
                            totalHeight += newHeight
                            scaled.add(scaledBitmap)
                        }

                        // Out of memory and invalid sizes, such as a zero total, become an error
                        // result; the finally blocks still recycle the scaled and rotated copies.
                        val result = try {
                            Bitmap.createBitmap(targetWidth, totalHeight, Bitmap.Config.ARGB_8888)
                        } catch (e: OutOfMemoryError) {
                            return StitchResult(null, 0, 0, "图片过大，内存不足")
                        } catch (e: IllegalArgumentException) {
                            return StitchResult(null, 0, 0, "图片尺寸超出系统限制")
                        }

                        val canvas = Canvas(result)
                        var y = 0
                        for ((index, bitmap) in scaled.withIndex()) {
                            // Each image is drawn at the running offset and then recycled right
                            // away if it was a scaled copy, which lowers peak memory.
                            canvas.drawBitmap(bitmap, 0f, y.toFloat(), null)
                            y += bitmap.height

                            if (!scaledIsOriginal[index]) {
                                bitmap.recycle()
                            }
                        }

                        StitchResult(result, targetWidth, totalHeight)
                    } finally {
                        // Runs after an early return or an exception as well. The isRecycled check
                        // skips copies that the drawing loop has already freed.
                        scaled.forEachIndexed { index, bitmap ->
                            if (!scaledIsOriginal[index] && !bitmap.isRecycled) {
                                bitmap.recycle()
                            }
                        }
                    }
                }

                StitchMode.HORIZONTAL -> {
                    // 水平拼接 - 以基准高度为准
                    val targetHeight = baseHeight
                    var totalWidth = 0
                    val scaled = mutableListOf<Bitmap>()
                    val scaledIsOriginal = mutableListOf<Boolean>()

                    try {
                        for (bitmap in rotated) {
                            // For example, with a target height of 600, a 1200 by 1200 bitmap gets
                            // a scale of 0.5 and a new width of 600.
                            val scale = targetHeight.toFloat() / bitmap.height
                            val newWidth = (bitmap.width * scale).toInt()

                            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, targetHeight, true)
                            scaledIsOriginal.add(scaledBitmap === bitmap)
                            totalWidth += newWidth
                            scaled.add(scaledBitmap)
                        }

                        val result = try {
                            Bitmap.createBitmap(totalWidth, targetHeight, Bitmap.Config.ARGB_8888)
                        } catch (e: OutOfMemoryError) {
                            return StitchResult(null, 0, 0, "图片过大，内存不足")
                        } catch (e: IllegalArgumentException) {
                            return StitchResult(null, 0, 0, "图片尺寸超出系统限制")
                        }

                        val canvas = Canvas(result)
                        var x = 0
                        for ((index, bitmap) in scaled.withIndex()) {
                            // Each image is placed at the running x offset, and scaled copies are
                            // freed once they are drawn.
                            canvas.drawBitmap(bitmap, x.toFloat(), 0f, null)
                            x += bitmap.width

                            if (!scaledIsOriginal[index]) {
                                bitmap.recycle()
                            }
                        }

                        StitchResult(result, totalWidth, targetHeight)
                    } finally {
                        // Frees the scaled copies left behind when the result bitmap could not be
                        // created.
                        scaled.forEachIndexed { index, bitmap ->
                            if (!scaledIsOriginal[index] && !bitmap.isRecycled) {
                                bitmap.recycle()
                            }
                        }
                    }
                }
            }
        } finally {
            // The outer finally frees the rotated copies after either branch ends, early returns
            // included. The returned result bitmap is a separate allocation and is not touched.
            rotated.forEachIndexed { index, bitmap ->
                if (!rotatedIsOriginal[index] && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }
        }
    }
}
