/*
 * Holds the stitched bitmap and its size, or null, zeros and an error message.
 */
package com.example.imagestitcher.util

import android.graphics.Bitmap

data class StitchResult(
    val bitmap: Bitmap?,
    val width: Int,
    val height: Int,
    val errorMessage: String? = null
)
