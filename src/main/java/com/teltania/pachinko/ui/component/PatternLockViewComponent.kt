package com.teltania.pachinko.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * 3x3 grid pattern lock built with raw Compose Canvas + pointerInput.
 *
 * No third-party pattern-lock library is used.
 *
 * How it works:
 * - A single [pointerInput] coroutine handles Press / Move / Release events for
 *   the whole pattern gesture.
 * - [onSizeChanged] on the outer [Box] stores the exact pixel size so hit-testing
 *   and drawing always use the same dimensions — no hardcoded pixel values.
 * - Touch position is stored in state and read by the [Canvas] draw lambda so
 *   the line-follow stroke renders on every Move event.
 *
 * Dot index mapping (3x3):
 *   0  1  2
 *   3  4  5
 *   6  7  8
 *
 * @param onPatternDetected Called with the ordered list of selected dot indices (0–8) when the user releases the pattern.
 * @param onPatternStart Called immediately when a new Press begins.
 * @param onPatternCleared Called when the pattern ends with fewer than [minPointsForCallback] dots.
 * @param error Drives the error colour swap (blue/purple → red/orange). Defaults to false.
 * @param minPointsForCallback Minimum dot count required before [onPatternDetected] is invoked. Defaults to 2.
 */
@Composable
fun PatternLockViewComponent(
    modifier: Modifier = Modifier,
    onPatternDetected: (List<Int>) -> Unit,
    onPatternStart: () -> Unit = {},
    onPatternCleared: () -> Unit = {},
    error: Boolean = false,
    minPointsForCallback: Int = 2
) {
    val gridSize = 3

    // ── State ─────────────────────────────────────────────────────────────────

    // Ordered list of dot indices selected in the current drag gesture.
    var selectedPoints by remember { mutableStateOf<List<Int>>(emptyList()) }

    // Live finger/stylus position — drives the line-follow segment in the Canvas.
    var touchPosition by remember { mutableStateOf<Offset?>(null) }

    // Exact pixel size of the grid area. Updated via onSizeChanged so all
    // hit-testing and drawing maths use correct, runtime-measured dimensions.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }

    // ── Colours derived from [error] ──────────────────────────────────────────
    // Primary and secondary swap to red/orange in error mode; idle dot colours stay fixed.
    val primary = Color(if (error) 0xFFE53935 else 0xFF4A90E2)
    // A change to error yields new colours, which re-keys the remembered draw lambda.
    val secondary = Color(if (error) 0xFFFF7043 else 0xFF7B61FF)
    val idleStroke = Color(0xFFB0BEC5)
    val idleFill = Color(0xFFECEFF1)

    // ── Pointer gesture handler ───────────────────────────────────────────────
    // Remembered against the caller callbacks and minPointsForCallback. Dynamic
    // values (selectedPoints, canvasSize) are read from their state at event time.
    val pointerInputHandler = remember(
        onPatternStart,
        minPointsForCallback,
        onPatternDetected,
        onPatternCleared
    ) {
        PointerInputEventHandler { awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Press -> {
                        // Reset any previous pattern and notify the caller that a
                        // new gesture has started.
                        selectedPoints = emptyList()
                        // Fires on every press, even one that lands outside all dots.
                        onPatternStart()
                        val currentPosition = event.changes.firstOrNull()?.position
                        touchPosition = currentPosition

                        // canvasSize stays zero until the first layout pass, so hit-testing is
                        // skipped for presses that arrive earlier.
                        if (currentPosition != null && canvasSize.width > 0) {

                            // Tight hit radius so a dot only registers when centred
                            val hitRadius = canvasSize.width.toFloat() / gridSize * 0.30f
                            val dotIndex = getDotAtPosition(
                                position = currentPosition,
                                gridSize = gridSize,
                                canvasSize = canvasSize,
                                hitRadius = hitRadius
                            )

                            // A dot is added at most once per gesture. Passing back over an
                            // already selected dot neither re-adds it nor draws a segment back to
                            // it.
                            if (dotIndex != null && dotIndex !in selectedPoints) {
                                // List plus builds a new list, so the state sees a new value and
                                // the Canvas redraws.
                                selectedPoints = selectedPoints + dotIndex
                            }
                        }
                    }

                    PointerEventType.Move -> {
                        // Update the live finger position so the Canvas line-follow
                        // segment repaints immediately on every frame of movement.
                        val currentPosition = event.changes.firstOrNull()?.position
                        touchPosition = currentPosition

                        if (currentPosition != null && canvasSize.width > 0) {

                            val hitRadius = canvasSize.width.toFloat() / gridSize * 0.30f
                            val dotIndex = getDotAtPosition(
                                position = currentPosition,
                                gridSize = gridSize,
                                canvasSize = canvasSize,
                                hitRadius = hitRadius
                            )

                            if (dotIndex != null && dotIndex !in selectedPoints) {
                                selectedPoints = selectedPoints + dotIndex
                            }
                        }
                    }

                    PointerEventType.Release -> {
                        // Clearing the position removes the trailing follow segment on the next
                        // draw.
                        touchPosition = null

                        // Captured before the reset below. The reset assigns a new empty list, so
                        // the list handed to the callback is unaffected.
                        val finalPattern = selectedPoints
                        // With enough dots the pattern goes to onPatternDetected. A shorter,
                        // non-empty pattern triggers onPatternCleared. A release with no dots hit
                        // calls neither callback. If minPointsForCallback is 0 or less, an empty
                        // pattern is passed to onPatternDetected.
                        when {
                            finalPattern.size >= minPointsForCallback -> onPatternDetected(finalPattern)
                            finalPattern.isNotEmpty() -> onPatternCleared()
                        }

                        selectedPoints = emptyList()
                    }

                    else -> Unit
                }
            }
        } }
    }

    // ── Canvas draw lambda ────────────────────────────────────────────────────
    // Remembered against the colours only; the selected points, touch position and
    // canvas size are read from state at draw time, so the canvas redraws when they change.
    val drawPattern: DrawScope.() -> Unit = remember(primary, secondary) {
        {
            drawPatternGrid(
                gridSize = gridSize, selectedPoints = selectedPoints,
                touchPosition = touchPosition, canvasSize = canvasSize,
                primaryColor = primary, secondaryColor = secondary,
                idleStroke = idleStroke, idleFill = idleFill
            )
        }
    }

    // ── Composable tree ───────────────────────────────────────────────────────
    Box(modifier = modifier
        .aspectRatio(1f)
        .padding(16.dp)
        // Keep the drawable grid square while still allowing the caller to provide
        // background, margins, or dimensions such as `.fillMaxWidth()`.
        .onSizeChanged {
            // Store the live pixel size so hit-testing and drawing always agree
            // with the actual on-screen dimensions.
            canvasSize = it
        }
        .pointerInput(Unit, pointerInputHandler),
        contentAlignment = Alignment.TopStart) {
        // The Canvas fills the Box inside its padding. onSizeChanged and pointerInput both come
        // after padding in the modifier chain, so canvasSize, touch positions and drawing all
        // share the same padded coordinate space.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawPattern)
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Drawing and hit-testing helpers.
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Draws the complete pattern grid: dots, connecting line segments, and an optional
 * live line-follow segment to the current touch position.
 *
 * @param touchPosition Live finger position for the trailing line-follow segment, or null when not touching.
 * @param canvasSize Exact pixel size of the grid, used for consistent cell-width calculation across hit-testing and drawing.
 */
private fun DrawScope.drawPatternGrid(
    gridSize: Int,
    selectedPoints: List<Int>,
    touchPosition: Offset?,
    canvasSize: IntSize,
    primaryColor: Color,
    secondaryColor: Color,
    idleStroke: Color,
    idleFill: Color
) {
    // Skips drawing before layout so the cell maths never works from a zero size.
    if (canvasSize.width == 0 || canvasSize.height == 0) return

    // cellHeight is kept separate from cellWidth. The aspectRatio(1f) normally makes them equal,
    // but the hit radius is based on width only.
    val cellWidth = canvasSize.width.toFloat() / gridSize
    val cellHeight = canvasSize.height.toFloat() / gridSize
    
    val unselectedRadius = cellWidth * 0.13f
    val selectedRadius = cellWidth * 0.10f
    val ringRadius = cellWidth * 0.22f
    // With a 100 px cell, the radii are 13 px for an idle dot, 10 px for the selected core, 22 px
    // for the ring and 30 px for the halo. The halo matches the 0.30 hit radius used for touches.
    val pulseRadius = cellWidth * 0.30f

    // Completed segments
    if (selectedPoints.size > 1) {
        // Segments are drawn before the dots so that the dots paint over the line ends. n selected
        // points give n − 1 segments.
        for (i in 0 until selectedPoints.size - 1) {
            val startOffset = getDotCenter(selectedPoints[i], gridSize, cellWidth, cellHeight)
            val endOffset = getDotCenter(selectedPoints[i + 1], gridSize, cellWidth, cellHeight)
            drawLine(
                brush = Brush.linearGradient(listOf(primaryColor, secondaryColor), startOffset, endOffset),
                start = startOffset, end = endOffset, strokeWidth = 10f, cap = StrokeCap.Round
            )
        }
    }

    // Live follow segment (visual continuity)
    if (touchPosition != null && selectedPoints.isNotEmpty()) {
        // Anchored to the most recently added dot. Before the first dot is hit, there is no anchor
        // and no follow line.
        val lastOffset = getDotCenter(selectedPoints.last(), gridSize, cellWidth, cellHeight)
        drawLine(
            color = secondaryColor.copy(alpha = 0.55f),
            start = lastOffset, end = touchPosition, strokeWidth = 8f, cap = StrokeCap.Round
        )
    }

    // Grid Dots
    for (row in 0 until gridSize) {
        for (col in 0 until gridSize) {
            val center = Offset(cellWidth / 2f + col * cellWidth, cellHeight / 2f + row * cellHeight)
            // Uses the same row * gridSize + col index as getDotAtPosition and getDotCenter. For
            // example, row 1, col 2 is index 5.
            val isSelected = row * gridSize + col in selectedPoints

            if (isSelected) {
                drawCircle(primaryColor.copy(alpha = 0.18f), pulseRadius, center)
                drawCircle(primaryColor, ringRadius, center, style = Stroke(width = 4f))
                drawCircle(
                    brush = Brush.radialGradient(listOf(secondaryColor, primaryColor), center, selectedRadius),
                    radius = selectedRadius, center = center
                )
            } else {
                drawCircle(idleFill, unselectedRadius, center)
                drawCircle(idleStroke, unselectedRadius, center, style = Stroke(width = 2f))
            }
        }
    }
}

/**
 * Returns the pixel-space centre of the grid dot at [index] (0–8).
 *
 * Uses the exact [cellWidth] and [cellHeight] derived from the canvas size so this
 * stays consistent with [getDotAtPosition].
 */
private fun getDotCenter(index: Int, gridSize: Int, cellWidth: Float, cellHeight: Float): Offset {
    // Inverse of the row-major index. For example, index 5 gives row 1, col 2.
    val row = index / gridSize  // row   0-2
    val col = index % gridSize  // 0-2

    return Offset(
        x = cellWidth / 2f + col * cellWidth,
        y = cellHeight / 2f + row * cellHeight
    )
}

/**
 * Maps a touch [position] to a grid dot index (0–8), or null if no dot is within
 * [hitRadius] pixels of the touch point.
 *
 * Uses the exact [canvasSize] so hit-testing matches the actual drawn layout.
 *
 * @param position    Raw touch position in the same coordinate space as the Canvas.
 * @param gridSize    Grid dimension (3 for a 3×3 grid).
 * @param canvasSize  Exact pixel size of the grid.
 * @param hitRadius   Maximum distance (px) from dot centre that counts as a hit.
 */
private fun getDotAtPosition(position: Offset, gridSize: Int, canvasSize: IntSize, hitRadius: Float): Int? {
    // A zero size means layout has not happened yet, so no dot can match.
    if (canvasSize.width == 0 || canvasSize.height == 0) return null

    val cellWidth = canvasSize.width.toFloat() / gridSize
    val cellHeight = canvasSize.height.toFloat() / gridSize

    for (row in 0 until gridSize) {
        for (col in 0 until gridSize) {

            val dx = position.x - (cellWidth / 2f + col * cellWidth)
            val dy = position.y - (cellHeight / 2f + row * cellHeight)
            // Returns the first match in row-major order. Because hit circles do not overlap at
            // the 0.30 factor, that order never decides between two dots.
            if (sqrt((dx * dx + dy * dy).toDouble()) <= hitRadius) {
                return row * gridSize + col
            }

        }
    }

    return null
}
