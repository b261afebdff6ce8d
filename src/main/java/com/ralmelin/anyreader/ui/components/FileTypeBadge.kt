/*
 * Gives each FileKind its own theme colour and Material icon, then draws them as a compact badge.
 * The two extension properties map a kind to its colour and icon, and FileTypeBadge reads both to
 * paint a rounded square with a gradient fill and a white icon centred on it. No state is kept, so
 * the badge depends only on its arguments.
 */
package com.ralmelin.anyreader.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Article
import androidx.compose.material.icons.automirrored.rounded.InsertDriveFile
import androidx.compose.material.icons.automirrored.rounded.Notes
import androidx.compose.material.icons.rounded.Brush as BrushIcon
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.DataObject
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralmelin.anyreader.data.FileKind
import com.ralmelin.anyreader.ui.theme.typeArdoc
import com.ralmelin.anyreader.ui.theme.typeCode
import com.ralmelin.anyreader.ui.theme.typeCsv
import com.ralmelin.anyreader.ui.theme.typeDatabase
import com.ralmelin.anyreader.ui.theme.typeExcel
import com.ralmelin.anyreader.ui.theme.typeJson
import com.ralmelin.anyreader.ui.theme.typeLog
import com.ralmelin.anyreader.ui.theme.typeMarkdown
import com.ralmelin.anyreader.ui.theme.typePdf
import com.ralmelin.anyreader.ui.theme.typePowerPoint
import com.ralmelin.anyreader.ui.theme.typeText
import com.ralmelin.anyreader.ui.theme.typeUnknown
import com.ralmelin.anyreader.ui.theme.typeWord

/**
 * Each FileKind gets a colour from the theme palette. The when has no else branch, so adding a new
 * FileKind stops this from compiling until the new kind gets a colour here.
 */
val FileKind.color: Color get() = when (this) {
    FileKind.PDF -> typePdf
    FileKind.SQLITE -> typeDatabase
    FileKind.TEXT -> typeText
    FileKind.CSV -> typeCsv
    FileKind.LOG -> typeLog
    FileKind.JSON -> typeJson
    FileKind.MARKDOWN -> typeMarkdown
    FileKind.CODE -> typeCode
    FileKind.DOCX -> typeWord
    FileKind.XLSX -> typeExcel
    FileKind.PPTX -> typePowerPoint
    FileKind.ARDOC -> typeArdoc
    FileKind.UNKNOWN -> typeUnknown
}

/**
 * Like the colour mapping, this when covers each kind with no fallback. The brush icon is imported
 * as BrushIcon so its name does not clash with the graphics Brush used for the gradient.
 */
val FileKind.icon: ImageVector get() = when (this) {
    FileKind.PDF -> Icons.Rounded.PictureAsPdf
    FileKind.SQLITE -> Icons.Rounded.Storage
    FileKind.TEXT -> Icons.Rounded.Description
    FileKind.CSV -> Icons.Rounded.GridOn
    FileKind.LOG -> Icons.Rounded.Terminal
    FileKind.JSON -> Icons.Rounded.DataObject
    FileKind.MARKDOWN -> Icons.AutoMirrored.Rounded.Notes
    FileKind.CODE -> Icons.Rounded.Code
    FileKind.DOCX -> Icons.AutoMirrored.Rounded.Article
    FileKind.XLSX -> Icons.Rounded.TableChart
    FileKind.PPTX -> Icons.Rounded.Slideshow
    FileKind.ARDOC -> Icons.Rounded.BrushIcon
    FileKind.UNKNOWN -> Icons.AutoMirrored.Rounded.InsertDriveFile
}

/**
 * Every measurement scales from size. With the default 44dp, the corner radius is size / 4 = 11dp
 * and the icon is size * 0.55 = 24.2dp, so the badge keeps its shape at any size.
 */
@Composable
fun FileTypeBadge(kind: FileKind, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    // The gradient runs from the kind's colour at 88% alpha to the same colour fully opaque. With
    // linearGradient's default start and end points, this gives a faint top-left-to-bottom-right
    // shading without changing the hue.
    val gradient = Brush.linearGradient(listOf(kind.color.copy(alpha = 0.88f), kind.color))
    Box(
        modifier = modifier
            .size(size)
            .background(gradient, RoundedCornerShape(size / 4)),
        contentAlignment = Alignment.Center,
    ) {
        // Screen readers hear kind.label. The white tint is the same for every kind, so it
        // contrasts with the coloured background rather than matching it.
        Icon(kind.icon, contentDescription = kind.label, modifier = Modifier.size(size * 0.55f), tint = Color.White)
    }
}
