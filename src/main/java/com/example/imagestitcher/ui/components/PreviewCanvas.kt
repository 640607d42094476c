/*
 * Shows a stitched result inside a rounded, glass-styled box and scales very large images down to
 * a display copy first. Two effects keyed on stitchResult work together. The LaunchedEffect fills
 * previewDisplayBitmap with either the original or a scaled copy made on Dispatchers.Default. The
 * DisposableEffect's onDispose recycles that copy when the result changes or the composable
 * leaves. isGeneratingPreview shows a spinner while scaling runs. Otherwise the Canvas
 * letter-boxes the preview, and the caption reports the result's own size.
 */
package com.example.imagestitcher.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.imagestitcher.ui.theme.glassBackground
import com.example.imagestitcher.ui.theme.glassBorder
import com.example.imagestitcher.ui.theme.textSecondary
import com.example.imagestitcher.util.StitchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PreviewCanvas(
    stitchResult: StitchResult?,
    modifier: Modifier = Modifier
) {
    // 状态：用于存放生成的预览图
    var previewDisplayBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // True only while a scaling run is in progress, and the when below checks it before any ready
    // bitmap, so a stale preview is never shown alongside the spinner.
    var isGeneratingPreview by remember { mutableStateOf(false) }

    // 当 stitchResult 变化或组件销毁时，清理旧的预览图
    DisposableEffect(stitchResult) {
        onDispose {
            // 只有当预览图不是原图时，才手动回收生成的缩略图，原图不能在这里回收
            if (previewDisplayBitmap != null && previewDisplayBitmap !== stitchResult?.bitmap) {
                previewDisplayBitmap?.recycle()
            }
            previewDisplayBitmap = null // 清除 State 引用，防止 Canvas 绘制已回收的图
            // A cancelled scaling run never reaches its reset below, so the next result starts
            // without the spinner.
            isGeneratingPreview = false
        }
    }

    // 在后台协程中生成缩略图
    LaunchedEffect(stitchResult) {
        val original = stitchResult?.bitmap
        if (original != null) {
            val maxLimit = 2048 // 预览图最大长宽
            // Only images with a side above 2048 go through scaling and the spinner. A 2048×2048
            // image is shown directly.
            if (original.width > maxLimit || original.height > maxLimit) {
                isGeneratingPreview = true
                // Assigned back on the effect's thread, so a run cancelled by a newer result
                // drops its copy instead of replacing the newer preview.
                previewDisplayBitmap = withContext(Dispatchers.Default) {
                    // The longer side sets the ratio so that it lands on 2048. For example,
                    // 8192×1000 gives a scale of 0.25 and a 2048×250 copy.
                    val scale = maxLimit.toFloat() / maxOf(original.width, original.height)
                    // coerceAtLeast(1) keeps very thin images valid. For example, 20000×5 scales
                    // the short side to about 0.5, which truncates to 0 and is raised to 1.
                    val newWidth = (original.width * scale).toInt().coerceAtLeast(1)
                    val newHeight = (original.height * scale).toInt().coerceAtLeast(1)

                    // 仅生成用于屏幕显示的缩略图，绝不回收或修改 original (stitchResult.bitmap)
                    val scaled = try {
                        Bitmap.createScaledBitmap(original, newWidth, newHeight, true)
                    } catch (e: Exception) {
                        // This fallback makes the preview the original, which the identity check
                        // in onDispose then leaves alone.
                        original // 缩放失败直接显示原图
                    }
                    scaled
                }
                isGeneratingPreview = false
            } else {
                // 图片足够小，直接显示原图（依然是只读显示，不修改）
                previewDisplayBitmap = original
            }
        } else {
            // A null result clears the preview so that the placeholder text is shown.
            previewDisplayBitmap = null
        }
    }

    // 变量缓存
    val currentBitmap = previewDisplayBitmap
    // These are copied into local vals because delegated state properties cannot be smart-cast to
    // non-null inside the when branch.
    val currentResult = stitchResult

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(glassBackground)
            .border(1.dp, glassBorder, RoundedCornerShape(16.dp))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        when {
            isGeneratingPreview -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = textSecondary)
                    Text(
                        "正在生成超大图预览...",
                        color = textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
            currentBitmap != null && currentResult != null -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(300.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0x20FFFFFF))
                    ) {
                        // 绘制前检查 Bitmap 是否已被回收
                        if (currentBitmap.isRecycled) return@Canvas

                        val canvasWidth = size.width
                        val canvasHeight = size.height
                        val bitmapWidth = currentBitmap.width.toFloat()
                        val bitmapHeight = currentBitmap.height.toFloat()

                        // 计算适配缩放比例
                        val scale = minOf(
                            canvasWidth / bitmapWidth,
                            canvasHeight / bitmapHeight
                        )

                        // The fitted size keeps the aspect ratio. For example, a 1000×300 canvas
                        // and a 2048×512 preview give min(0.488, 0.586) = 0.488, so the image is
                        // 1000×250 with left = 0 and top = 25.
                        val scaledWidth = bitmapWidth * scale
                        val scaledHeight = bitmapHeight * scale
                        val left = (canvasWidth - scaledWidth) / 2f
                        val top = (canvasHeight - scaledHeight) / 2f

                        // 平移画布
                        drawContext.transform.translate(left, top)

                        // Draw errors are swallowed, so the inverse translate below still runs and
                        // the canvas transform is always restored.
                        try {
                            // 转换为 ImageBitmap 后绘制
                            drawImage(
                                image = currentBitmap.asImageBitmap(),
                                dstSize = IntSize(scaledWidth.toInt(), scaledHeight.toInt())
                            )
                        } catch (e: Exception) {
                            // 绘制出错时跳过这一帧
                        }

                        // 恢复画布变换矩阵
                        drawContext.transform.translate(-left, -top)
                    }
                    // This shows the result's width and height rather than the preview bitmap's,
                    // so a scaled preview still reports the full output size.
                    Text(
                        text = "最终尺寸: ${currentResult.width} × ${currentResult.height} px",
                        color = textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
            else -> {
                // This also shows briefly after a new result arrives, because onDispose has
                // cleared the preview and the effect has not yet assigned the next one.
                Text("点击拼接预览结果", color = textSecondary, fontSize = 14.sp)
            }
        }
    }
}
