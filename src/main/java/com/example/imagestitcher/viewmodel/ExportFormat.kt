/*
 * Defines export choices, each pairing a quality number from 60 to 100 with a display label.
 */
package com.example.imagestitcher.viewmodel

enum class ExportFormat(val quality: Int, val label: String) {
    PNG(100, "PNG"),
    JPEG_HIGH(95, "JPEG 高质量"),
    JPEG_MEDIUM(80, "JPEG 中等"),
    JPEG_LOW(60, "JPEG 低质量");
}
