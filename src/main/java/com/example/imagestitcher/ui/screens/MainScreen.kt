/*
 * Builds the app's only screen from StitchViewModel state: an error banner, a lazy list of
 * controls and image rows, and an export dialog. The screen keeps no state except the picker
 * launcher. Every button just calls a view-model method, and every shown value is read from the
 * model during composition. The launcher is created once here and passed with the model to
 * MainScreenListContent, which fills the list from the internal pieces below.
 */
package com.example.imagestitcher.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.imagestitcher.data.model.ImageItem
import com.example.imagestitcher.ui.components.PreviewCanvas
import com.example.imagestitcher.ui.theme.glassBackground
import com.example.imagestitcher.ui.theme.glassBorder
import com.example.imagestitcher.ui.theme.screenBackground
import com.example.imagestitcher.ui.theme.textPrimary
import com.example.imagestitcher.ui.theme.textSecondary
import com.example.imagestitcher.util.StitchMode
import com.example.imagestitcher.viewmodel.ExportFormat
import com.example.imagestitcher.viewmodel.StitchViewModel

/**
 * 主界面：错误提示、图片列表与拼接控制、导出对话框。
 */
@Composable
fun MainScreen(viewModel: StitchViewModel) {
    // GetMultipleContents returns every URI the user chose in one list, or an empty list on
    // cancel, and that list goes straight to addImages.
    val pickImagesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris -> viewModel.addImages(uris) }

    Column(modifier = Modifier.fillMaxSize().background(screenBackground)) {
        // The banner exists only while errorMessage is non-null, for example after a file fails to
        // decode. 关闭 calls clearError rather than hiding the row locally.
        viewModel.errorMessage?.let { message ->
            Row(
                modifier = Modifier.fillMaxWidth().background(Color(0xFFB3261E)).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(message, color = textPrimary, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.clearError() }) { Text("关闭", color = textPrimary) }
            }
        }
        // A lazy list lets the screen scroll and composes only the items on screen. fillMaxSize
        // here takes the height left below the banner, because Column measures its children in
        // order.
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = MainScreenListContent(viewModel, pickImagesLauncher)
        )
    }

    // AlertDialog opens in its own window, so although it is declared outside the Column it
    // appears over the list whenever the flag is true.
    if (viewModel.showExportDialog) {
        ExportDialog(viewModel)
    }
}

@Composable
private fun ExportDialog(viewModel: StitchViewModel) {
    // Read during composition because exportImage needs a resolver to write the file, and the
    // non-composable onClick lambda below cannot read a composition local.
    val contentResolver = LocalContext.current.contentResolver
    // Back, an outside tap and 取消 all call showExportDialog(false) without exporting. 保存 does not
    // hide the dialog itself, so it stays open until the model turns the flag off, which the
    // export test waits for.
    AlertDialog(
        onDismissRequest = { viewModel.showExportDialog(false) },
        title = { Text("导出图片") },
        text = {
            Column {
                // One row per ExportFormat entry, labelled by its label. The checked row is
                // whichever equals exportFormat.
                ExportFormat.entries.forEach { format ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = viewModel.exportFormat == format,
                                onClick = { viewModel.updateExportFormat(format) }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // onClick is null so the radio button takes no clicks of its own; the
                        // selectable Row owns the click, making the whole row the target.
                        RadioButton(selected = viewModel.exportFormat == format, onClick = null)
                        Text(format.label, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.exportImage(contentResolver) }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.showExportDialog(false) }) { Text("取消") }
        }
    )
}

@Composable
internal fun MainScreenTopSpacer() {
    Spacer(modifier = Modifier.height(24.dp))
}

@Composable
internal fun MainScreenHeader(viewModel: StitchViewModel) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "图片拼接",
            color = textPrimary,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // Hidden while the list is empty, so 清空全部 appears only when there is something to clear.
        if (viewModel.imageList.isNotEmpty()) {
            TextButton(onClick = { viewModel.clearAll() }) { Text("清空全部", color = textSecondary) }
        }
    }
}

@Composable
internal fun MainScreenPickButton(pickImagesLauncher: ManagedActivityResultLauncher<String, List<Uri>>) {
    Button(onClick = { pickImagesLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
        Text("选择图片")
    }
}

@Composable
internal fun MainScreenImageListTitle(viewModel: StitchViewModel) {
    Text("已选择 ${viewModel.imageList.size} 张图片", color = textPrimary, fontSize = 18.sp)
}

@Composable
internal fun MainScreenImageRow(index: Int, item: ImageItem, viewModel: StitchViewModel) {
    // Modifier order matters: clip comes before background so the fill keeps its rounded corners,
    // and padding comes last so it insets the content and not the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(glassBackground)
            .border(1.dp, glassBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            val bitmap = item.bitmap
            // Drawing a recycled bitmap throws. A bitmap already freed, as remove and clear-all do
            // after a stitch in the tests, therefore falls back to the placeholder text like a
            // null one.
            if (bitmap != null && !bitmap.isRecycled) {
                // rotate turns only the drawing by rotation degrees clockwise; the bitmap stays as
                // decoded and the box stays 64dp square.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().rotate(item.rotation.toFloat())
                )
            } else {
                Text("加载中", color = textSecondary, fontSize = 12.sp)
            }
        }
        Column(modifier = Modifier.padding(start = 12.dp)) {
            // Numbers are one-based, so index 0 as the base reads 图片 1（基准）. The base mark follows
            // the item, so moving the base down shows 图片 2（基准）.
            Text(
                "图片 ${index + 1}" + if (item.isBaseline) "（基准）" else "",
                color = textPrimary
            )
            Row {
                // Actions pass the item's id, not its index, so a click still names the same item
                // after the list has been reordered.
                TextButton(onClick = { viewModel.moveImageUp(item.id) }) { Text("上移") }
                TextButton(onClick = { viewModel.moveImageDown(item.id) }) { Text("下移") }
                TextButton(onClick = { viewModel.rotateImage(item.id) }) { Text("旋转") }
            }
            Row {
                TextButton(onClick = { viewModel.setBaselineImage(item.id) }) { Text("设为基准") }
                TextButton(onClick = { viewModel.removeImage(item.id) }) { Text("删除") }
            }
        }
    }
}

@Composable
internal fun MainScreenStitchFooter(viewModel: StitchViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The active mode gets a filled Button and the rest get outlined ones; all of them
            // call updateStitchMode. Every mode other than VERTICAL is labelled 左右拼接.
            StitchMode.entries.forEach { mode ->
                val label = if (mode == StitchMode.VERTICAL) "上下拼接" else "左右拼接"
                if (viewModel.stitchMode == mode) {
                    Button(onClick = { viewModel.updateStitchMode(mode) }) { Text(label) }
                } else {
                    OutlinedButton(onClick = { viewModel.updateStitchMode(mode) }) { Text(label, color = textPrimary) }
                }
            }
        }
        // Destructured as width, then height. In horizontal mode a 40 × 20 base keeps height 20,
        // and a 20 × 40 image scales by half to 10 × 20, so the text reads 50 × 20.
        val (width, height) = viewModel.estimatedSize
        Text("预计尺寸: $width × $height px", color = textSecondary)
        // stitchResult may be null before any stitch. PreviewCanvas shows the final-size text the
        // tests wait for.
        PreviewCanvas(viewModel.stitchResult)
    }
}

@Composable
internal fun MainScreenStitchButton(viewModel: StitchViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Disabled while isLoading, so a second stitch cannot be started from here while one runs.
        Button(
            onClick = { viewModel.performStitch() },
            enabled = !viewModel.isLoading,
            modifier = Modifier.weight(1f)
        ) { Text("开始拼接") }
        // Shown only once a result holds a bitmap; error results carry a null bitmap, so they
        // never offer export.
        if (viewModel.stitchResult?.bitmap != null) {
            Button(
                onClick = { viewModel.showExportDialog(true) },
                enabled = !viewModel.isLoading,
                modifier = Modifier.weight(1f)
            ) { Text("导出") }
        }
        if (viewModel.isLoading) {
            CircularProgressIndicator(color = textPrimary, modifier = Modifier.size(24.dp))
        }
    }
}
