/*
 * Draws one row of a lazy list of image files: a checkbox, a cropped thumbnail and the file name.
 * The item at the index is cast to File, and its absolute path serves as the selection key. The
 * row's checked state is read from and written to the shared SnapshotStateList. Because that list
 * is snapshot state, adding or removing a path recomposes the rows that read it.
 */
package com.teltania.pachinko.screen

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.request.ImageRequest

import java.io.File

class UsbImageItemContent(
    private val items: List<*>,
    private val selected: SnapshotStateList<String>,
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a File.
        val file = items[index] as File
        val isChecked = selected.contains(file.absolutePath)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The callback is remembered per file, so a new lambda is built only when the row
            // shows a different file.
            Checkbox(
                checked = isChecked,
                // Selection is tracked by absolute path
                onCheckedChange = remember<(Boolean) -> Unit>(file) {
                    { checked ->
                        if (checked) selected.add(file.absolutePath)
                        else selected.remove(file.absolutePath)
                    }
                }
            )
            Spacer(Modifier.width(4.dp))
            // Coil loads the file asynchronously; Crop fills the 72 by 40 dp box and cuts off
            // edges that don't match its aspect ratio.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(file)
                    .build(),
                contentDescription = file.name,
                modifier = Modifier
                    .size(width = 72.dp, height = 40.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(8.dp))
            // The weight lets the name take the width left over after the fixed checkbox,
            // thumbnail and spacers.
            Text(
                text = file.name,
                fontSize = 13.sp,
                maxLines = 2,
                modifier = Modifier.weight(1f)
            )
        }
    }
}
