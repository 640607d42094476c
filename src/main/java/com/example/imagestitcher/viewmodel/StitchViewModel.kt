/*
 * Holds Compose-observable state for an ordered image list, a stitch mode, an export format and a
 * result, and drives loading, stitching and saving through coroutines in viewModelScope. Every
 * mutator replaces imageList with a new list rather than changing it in place, and most then call
 * updateEstimatedSize so estimatedSize follows the list and mode. addImages appends items at once
 * and loadBitmaps later fills their bitmaps by matching ids. removeImage and clearAll recycle
 * bitmaps only after the jobs running at that moment finish, plus 200 ms. State is written on
 * viewModelScope's main-thread coroutines, while decoding, stitching and file output run on other
 * dispatchers.
 */
package com.example.imagestitcher.viewmodel

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.example.imagestitcher.data.model.ImageItem
import com.example.imagestitcher.util.ImageStitcher
import com.example.imagestitcher.util.StitchMode
import com.example.imagestitcher.util.StitchResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主视图模型 - 管理应用状态和业务逻辑
 * 
 * 功能：
 * - 管理图片列表
 * - 控制拼接模式切换
 * - 处理图片操作（删除、排序、旋转等）
 * - 执行图片拼接
 * - 导出拼接结果
 */
class StitchViewModel(
    private val contentResolver: ContentResolver
) : ViewModel() {

    // 预加载 Bitmap 时的目标最大边长，用于估算采样率。
    private val maxDecodeDimension = 2048

    // ==================== 状态变量 ====================

    /** 输入的图片列表 */
    var imageList by mutableStateOf<List<ImageItem>>(emptyList())
        private set

    /** 当前拼接模式 */
    var stitchMode by mutableStateOf(StitchMode.VERTICAL)
        private set

    /** 拼接结果 */
    var stitchResult by mutableStateOf<StitchResult?>(null)
        private set

    /** 预估输出尺寸 */
    var estimatedSize by mutableStateOf<Pair<Int, Int>>(0 to 0)
        private set

    /** 导出格式 */
    var exportFormat by mutableStateOf(ExportFormat.PNG)
        private set

    /** 是否显示导出对话框 */
    var showExportDialog by mutableStateOf(false)
        private set

    /** 加载状态 */
    var isLoading by mutableStateOf(false)
        private set

    /** 错误消息 */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    // ==================== 拼接模式相关 ====================

    /**
     * 更新拼接模式
     */
    fun updateStitchMode(mode: StitchMode) {
        // The estimate depends on the mode, so it is recomputed at once.
        stitchMode = mode
        updateEstimatedSize()
    }

    // ==================== 图片列表操作 ====================

    /**
     * 添加图片到列表
     */
    fun addImages(uris: List<Uri>) {
        // Only the first item of a batch added to an empty list becomes baseline, so adding [a, b]
        // to an empty list marks a, and any later batch marks nothing.
        val isFirstBatch = imageList.isEmpty()
        val newItems = uris.mapIndexed { index, uri ->
            ImageItem(
                uri = uri,
                isBaseline = isFirstBatch && index == 0
            )
        }
        // Items appear with no bitmap until loadBitmaps finishes and swaps in copies that carry
        // one.
        imageList = imageList + newItems
        loadBitmaps(newItems)
    }

    /**
     * 删除指定图片
     */
    fun removeImage(id: String) {
        // An unknown id leaves the list unchanged, though a recycle coroutine with a null bitmap
        // is still launched and the estimate recomputed.
        val itemToRemove = imageList.firstOrNull { it.id == id }
        val wasBaseline = itemToRemove?.isBaseline == true
        val bitmapToRecycle = itemToRemove?.bitmap
        imageList = imageList.filter { it.id != id }

        // The bitmap is freed 200 ms after the item leaves the list rather than at once, so a
        // frame still drawing the old list does not touch freed pixels, and only after the jobs
        // already running, such as a stitch of the old list, have finished.
        val runningJobs = viewModelScope.coroutineContext.job.children.toList()
        // The snapshot of child jobs is taken before this launch, so the recycle coroutine does
        // not wait on itself, and jobs started after this point are not waited for.
        viewModelScope.launch {
            runningJobs.joinAll()
            delay(200)
            bitmapToRecycle?.recycle()
        }

        // Removing the baseline hands the flag to whatever is now first, so [A*, B, C] minus A
        // becomes [B*, C].
        if (wasBaseline && imageList.isNotEmpty()) {
            imageList = imageList.toMutableList().apply {
                this[0] = this[0].copy(isBaseline = true)
            }
        }
        updateEstimatedSize()
    }

    /**
     * 上移图片
     */
    fun moveImageUp(id: String) {
        val index = imageList.indexOfFirst { it.id == id }
        // indexOfFirst gives -1 for an unknown id, and index 0 is already at the top; both fail
        // this check and leave the list as is.
        if (index > 0) {
            imageList = imageList.toMutableList().apply {
                val temp = this[index]
                this[index] = this[index - 1]
                this[index - 1] = temp
            }
        }
    }

    /**
     * 下移图片
     */
    fun moveImageDown(id: String) {
        val index = imageList.indexOfFirst { it.id == id }
        // Excludes -1 (not found) and the last index, which has nothing below it.
        if (index >= 0 && index < imageList.size - 1) {
            imageList = imageList.toMutableList().apply {
                val temp = this[index]
                this[index] = this[index + 1]
                this[index + 1] = temp
            }
        }
    }

    /**
     * 旋转图片（顺时针90度）
     */
    fun rotateImage(id: String) {
        imageList = imageList.map { item ->
            if (item.id == id) {
                // 顺时针旋转90度，循环：0 → 90 → 180 → 270 → 0
                item.copy(rotation = (item.rotation + 90) % 360)
            } else {
                item
            }
        }
        updateEstimatedSize()
    }

    /**
     * 设置基准图片
     */
    fun setBaselineImage(id: String) {
        // Every item is copied with the flag set only where the id matches, so at most one item is
        // baseline, and an unknown id leaves none.
        imageList = imageList.map { item ->
            item.copy(isBaseline = item.id == id)
        }
        updateEstimatedSize()
    }

    // ==================== 导出相关 ====================

    /**
     * 更新导出格式设置
     */
    fun updateExportFormat(format: ExportFormat) {
        exportFormat = format
    }

    /**
     * 显示/隐藏导出对话框
     */
    fun showExportDialog(show: Boolean) {
        // Inside this function the assignment targets the property of the same name, not the
        // function.
        showExportDialog = show
    }

    /**
     * 导出拼接图片到相册
     */
    fun exportImage(contentResolver: ContentResolver) {
        // Uses the resolver passed in, which shadows the constructor field; with no stitch result
        // the call returns without any state change.
        val bitmap = stitchResult?.bitmap ?: return
        
        viewModelScope.launch {
            isLoading = true
            try {
                // Any format other than PNG is written as JPEG, for both the MIME type and the
                // extension below.
                val mimeType = if (exportFormat == ExportFormat.PNG) {
                    "image/png"
                } else {
                    "image/jpeg"
                }
                
                val fileExtension = if (exportFormat == ExportFormat.PNG) {
                    "png"
                } else {
                    "jpg"
                }
                
                val fileName = "stitched_${System.currentTimeMillis()}.$fileExtension"
                
                val contentValues = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(android.provider.MediaStore.Images.Media.MIME_TYPE, mimeType)
                    // RELATIVE_PATH is only set on API 29 and above; older versions insert without
                    // it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, 
                            android.os.Environment.DIRECTORY_PICTURES)
                    }
                }
                
                // Both the MediaStore insert and the compression run on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    val uri = contentResolver.insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )
                    
                    // If insert or openOutputStream returns null, the elvis branch throws, and the
                    // catch below turns it into errorMessage.
                    uri?.let {
                        contentResolver.openOutputStream(it)?.use { outputStream ->
                            val format = if (exportFormat == ExportFormat.PNG) {
                                Bitmap.CompressFormat.PNG
                            } else {
                                Bitmap.CompressFormat.JPEG
                            }
                            // PNG is lossless, so the quality value only affects JPEG output.
                            bitmap.compress(format, exportFormat.quality, outputStream)
                        }
                    } ?: throw Exception("无法创建文件")
                }
                
                // Only success clears the error and closes the dialog; on failure the dialog stays
                // open showing the message.
                errorMessage = null
                showExportDialog = false
            } catch (e: Exception) {
                errorMessage = "导出失败: ${e.message}"
            } finally {
                isLoading = false
            }
        }
    }

    // ==================== 拼接逻辑 ====================

    /**
     * 执行图片拼接
     */
    fun performStitch() {
        // Checked before launching, so an empty list sets the message without toggling isLoading.
        if (imageList.isEmpty()) {
            errorMessage = "请先添加图片"
            return
        }
        
        viewModelScope.launch {
            isLoading = true
            try {
                // imageList and stitchMode are read when this block starts on the Default
                // dispatcher, not when performStitch was called.
                val result = withContext(Dispatchers.Default) {
                    ImageStitcher.stitchImages(
                        imageList,
                        stitchMode
                    )
                }
                stitchResult = result
                // A result with no error of its own clears any earlier message.
                errorMessage = result.errorMessage
            } catch (e: Exception) {
                errorMessage = "拼接失败: ${e.message}"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 清除错误消息
     */
    fun clearError() {
        errorMessage = null
    }

    /**
     * 清除所有
     */
    fun clearAll() {
        // References are captured before the state is cleared, and recycling happens only once
        // nothing in state points at these bitmaps and the jobs already running, which may still
        // read them, have finished.
        val runningJobs = viewModelScope.coroutineContext.job.children.toList()
        // Captured before the state below is cleared, since afterwards nothing in state still
        // refers to these bitmaps.
        val bitmapsToRecycle = imageList.mapNotNull { it.bitmap }
        val resultBitmapToRecycle = stitchResult?.bitmap

        imageList = emptyList()
        stitchResult = null
        estimatedSize = 0 to 0
        errorMessage = null
        isLoading = false

        // 释放已加载的图片和拼接结果的 Bitmap。
        // After those jobs, and 200 ms later as in removeImage, so a frame still drawing them
        // does not touch freed pixels.
        viewModelScope.launch {
            runningJobs.joinAll()
            delay(200)
            bitmapsToRecycle.forEach { it.recycle() }
            resultBitmapToRecycle?.recycle()
        }
    }

    /**
     * 加载图片的 Bitmap：先读取尺寸，宽高都超过 [maxDecodeDimension] 的两倍时
     * 按 2 的幂估算采样率，再解码为 ARGB_8888。
     */
    private fun loadBitmaps(items: List<ImageItem>) {
        // One coroutine per call decodes every item in parallel on IO and waits for all of them
        // before touching state.
        viewModelScope.launch {
            val results = items.map { item ->
                async(Dispatchers.IO) {
                    try {
                        val maxWidth = maxDecodeDimension
                        val maxHeight = maxDecodeDimension
                        var inSampleSize = 1
                        // Only grows the sample while both halved sides stay at least 2048, so
                        // 5000x3000 keeps 1 (1500 < 2048), while 10000x9000 goes 1→2→4 (halves
                        // 5000/4500, then 2500/2250, then 1250 stops) and decodes at about
                        // 2500x2250.
                        fun estimateSampleSize(width: Int, height: Int): Int {
                            var sample = 1
                            if (height > maxHeight || width > maxWidth) {
                                val halfH = height / 2
                                val halfW = width / 2
                                while ((halfH / sample) >= maxHeight && (halfW / sample) >= maxWidth) {
                                    sample *= 2
                                }
                            }
                            return sample
                        }
                        // 先读取图片尺寸，估算采样率。
                        contentResolver.openInputStream(item.uri)?.use { stream ->
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            // With inJustDecodeBounds no pixels are allocated; only outWidth and
                            // outHeight are filled, and an unreadable stream leaves them at -1,
                            // which yields a sample of 1.
                            BitmapFactory.decodeStream(stream, null, bounds)
                            inSampleSize = estimateSampleSize(bounds.outWidth, bounds.outHeight)
                        }
                        // A fresh stream is opened because the bounds pass consumed the first; a
                        // null stream, a failed decode or any exception gives null for this item.
                        contentResolver.openInputStream(item.uri)?.use { stream ->
                            BitmapFactory.decodeStream(
                                stream,
                                null,
                                BitmapFactory.Options().apply {
                                    inPreferredConfig = Bitmap.Config.ARGB_8888
                                    this.inSampleSize = inSampleSize
                                }
                            )
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
            }.awaitAll()

            // Bitmaps are merged by id into the list as it is now, so items moved meanwhile get
            // the right bitmap and items removed meanwhile are skipped.
            val updated = imageList.toMutableList()
            var updatedAny = false
            // Any single null result raises one shared message for the whole batch.
            var error = false

            items.forEachIndexed { index, item ->
                val bitmap = results[index]
                if (bitmap != null) {
                    val i = updated.indexOfFirst { it.id == item.id }
                    if (i >= 0) {
                        updated[i] = updated[i].copy(bitmap = bitmap)
                        updatedAny = true
                    }
                } else {
                    error = true
                }
            }

            if (error) {
                errorMessage = "部分图片加载失败，请重试"
            }
            // State is replaced once per batch, and the estimate recomputed, only when at least
            // one bitmap landed.
            if (updatedAny) {
                imageList = updated
                updateEstimatedSize()
            }
        }
    }

    /**
     * 更新预估尺寸
     */
    private fun updateEstimatedSize() {
        // Delegates entirely to ImageStitcher with the current list and mode.
        estimatedSize = ImageStitcher.calculateStitchedSize(imageList, stitchMode)
    }

    /**
     * ViewModel 工厂类
     */
    class Factory(private val contentResolver: ContentResolver) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds only StitchViewModel with the given resolver; any other class throws.
            if (modelClass.isAssignableFrom(StitchViewModel::class.java)) {
                return StitchViewModel(contentResolver) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
