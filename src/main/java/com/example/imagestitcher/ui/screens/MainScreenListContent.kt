/*
 * Builds the main screen's lazy list, adding the spacer, header and pick button first and the
 * image title, rows, footer and stitch button after them, in that order.
 */
package com.example.imagestitcher.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.example.imagestitcher.viewmodel.StitchViewModel

// Content of the main screen's LazyColumn; image rows and stitch controls only appear once images are picked.
internal class MainScreenListContent(
    private val viewModel: StitchViewModel,
    private val pickImagesLauncher: ManagedActivityResultLauncher<String, List<Uri>>
) : (LazyListScope) -> Unit {
    /**
     * Being a (LazyListScope) -> Unit, an instance can be passed where LazyColumn expects its
     * LazyListScope content lambda.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { MainScreenTopSpacer() }
        lazyColumn.item { MainScreenHeader(viewModel) }
        lazyColumn.item { MainScreenPickButton(pickImagesLauncher) }
        // The check runs on each invoke. An empty list gives three items, and three images give
        // eight.
        if (viewModel.imageList.isNotEmpty()) {
            lazyColumn.item { MainScreenImageListTitle(viewModel) }
            // Each row receives its list position along with the item.
            lazyColumn.itemsIndexed(viewModel.imageList) { index, item ->
                MainScreenImageRow(index, item, viewModel)
            }
            lazyColumn.item { MainScreenStitchFooter(viewModel) }
            lazyColumn.item { MainScreenStitchButton(viewModel) }
        }
    }
}
