/*
 * Shared colors that the screens import for the background, cards and text.
 */
package com.example.imagestitcher.ui.theme

import androidx.compose.ui.graphics.Color

// 深色背景上的半透明“玻璃”卡片
val screenBackground = Color(0xFF1B2233)
val glassBackground = Color(0x26FFFFFF)
val glassBorder = Color(0x4DFFFFFF)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xB3FFFFFF)
