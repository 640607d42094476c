package com.example.imagestitcher.data.model

import android.graphics.Bitmap
import android.net.Uri
import java.util.UUID

/**
 * 待拼接的一张图片：bitmap 在后台解码完成前为 null，rotation 为顺时针角度。
 */
data class ImageItem(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri,
    val bitmap: Bitmap? = null,
    val rotation: Int = 0,
    val isBaseline: Boolean = false
)
