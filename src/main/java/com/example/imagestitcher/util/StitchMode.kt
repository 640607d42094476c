/*
 * Chooses whether stitched images are stacked vertically or side by side.
 */
package com.example.imagestitcher.util

enum class StitchMode {
    VERTICAL,   // 上下拼接
    HORIZONTAL  // 左右拼接
}
