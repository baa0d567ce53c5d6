/*
 * Draws simple vector icons for each media kind and wraps content into rounded, clickable TV
 * tiles. KidsMediaArt gives every position as a fraction of the canvas width or height, so the
 * pictures scale with the modifier size. Its pictures are built from two helpers: screen, a
 * gradient rounded rectangle with a translucent white outline, and play, a white triangle.
 * KidsPill and KidsMediaCard place their content inside TvBox with a rounded clip. The card also
 * writes its kind to vm.homeKind when focused, and that field then drives its selected flag.
 */
package com.brirotix.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

import com.brirotix.player.domain.MediaKind

/**
 * Later draw calls paint over earlier ones, so in each branch the frames come first and the play
 * triangle last. Line and outline stroke widths such as 7f, 9f and 2f are fixed pixels and do not
 * scale with the canvas.
 */
@Composable
fun KidsMediaArt(kind: MediaKind, modifier: Modifier = Modifier) = Canvas(modifier) {
    // Positions are fractions of these sizes, for example on a 200x200 px canvas Offset(w * 0.40f,
    // h * 0.20f) is (80, 40).
    val w = size.width
    val h = size.height
    when (kind) {
        MediaKind.CHANNEL -> {
            drawLine(
                Color(0xFFB7B7FA),
                Offset(w * 0.40f, h * 0.20f),
                Offset(w * 0.32f, h * 0.04f),
                7f,
            )
            drawLine(
                Color(0xFFB7B7FA),
                Offset(w * 0.59f, h * 0.20f),
                Offset(w * 0.67f, h * 0.04f),
                7f,
            )
            // The knobs are centred on the upper ends of the two antenna lines, whose end offsets
            // they repeat.
            drawCircle(
                Color(0xFFE3D9FF),
                w * 0.045f,
                Offset(w * 0.32f, h * 0.04f),
            )
            drawCircle(
                Color(0xFFE3D9FF),
                w * 0.045f,
                Offset(w * 0.67f, h * 0.04f),
            )
            screen(w, h, 0.08f, 0.22f, 0.84f, 0.65f, listOf(Color(0xFFE3DDFF), Color(0xFF7E7BE9)))
            // The inner screen spans x 0.17 to 0.83 inside the outer frame's 0.08 to 0.92 and uses
            // a smaller corner radius than the default 0.15.
            screen(
                w,
                h,
                0.17f,
                0.30f,
                0.66f,
                0.47f,
                listOf(Color(0xFF28A9FF), Color(0xFF1643EF)),
                0.10f
            )
            // The triangle covers x 0.40 to 0.65 and y 0.38 to 0.70, inside the inner screen's y
            // range of 0.30 to 0.77.
            play(w, h, 0.40f, 0.38f)
            drawLine(
                Color(0xFFBAB6FF),
                Offset(w * 0.32f, h * 0.86f),
                Offset(w * 0.27f, h * 0.97f),
                9f,
            )
            drawLine(
                Color(0xFFBAB6FF),
                Offset(w * 0.69f, h * 0.86f),
                Offset(w * 0.74f, h * 0.97f),
                9f,
            )
        }

        MediaKind.MOVIE -> {
            screen(w, h, 0.10f, 0.30f, 0.82f, 0.64f, listOf(Color(0xFF8165EC), Color(0xFF352386)), 0.12f)
            play(w, h, 0.40f, 0.46f)
            // Tilted clapper bar with white stripes
            withTransform({ rotate(-12f, pivot = Offset(w * 0.10f, h * 0.31f)) }) {
                // The bar is drawn inside the transform, so it tilts together with its stripes by
                // -12 degrees around a point near its left end.
                screen(w, h, 0.08f, 0.13f, 0.84f, 0.21f, listOf(Color(0xFFD9C1FF), Color(0xFF9574EF)), 0.04f)
                repeat(4) {
                    // The stripes start at f = 0.16, 0.36, 0.56 and 0.76. Each one leans right by
                    // 0.09 of the width, and its stroke of w * 0.08 scales with the canvas.
                    val f = 0.16f + it * 0.20f
                    drawLine(
                        Color.White,
                        Offset(w * f, h * 0.14f),
                        Offset(w * (f + 0.09f), h * 0.33f),
                        w * 0.08f,
                    )
                }
            }
            // This circle is drawn after the transform block, so it is not rotated and sits near
            // the rotation pivot.
            drawCircle(
                Color(0xFFDDD1FF),
                w * 0.045f,
                Offset(w * 0.16f, h * 0.34f),
            )
        }

        // Three screens are drawn from back to front, each shifted left and down. The cyan one is
        // drawn last and lies on top, and the play triangle at x 0.28 to 0.53 and y 0.51 to 0.83
        // falls inside it.
        MediaKind.SERIES -> {
            screen(
                w,
                h,
                0.29f,
                0.10f,
                0.63f,
                0.65f,
                listOf(Color(0xFFCCB8FF), Color(0xFF7660E7)),
                0.12f
            )
            screen(
                w,
                h,
                0.18f,
                0.24f,
                0.64f,
                0.65f,
                listOf(Color(0xFF96C3FF), Color(0xFF4667D6)),
                0.12f
            )
            screen(
                w,
                h,
                0.07f,
                0.38f,
                0.65f,
                0.59f,
                listOf(Color(0xFF66E4FA), Color(0xFF1387E9)),
                0.12f
            )
            play(w, h, 0.28f, 0.51f)
        }
    }
}

/**
 * All geometry arguments are fractions. The corner radius is scaled by the width only, so the
 * corners stay circular, and the outline is drawn second over the same rectangle so it covers the
 * gradient's edge.
 */
private fun DrawScope.screen(
    w: Float,
    h: Float,
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    colors: List<Color>,
    radius: Float = 0.15f,
) {
    val brush = Brush.verticalGradient(colors)
    drawRoundRect(
        brush,
        Offset(w * x, h * y),
        Size(w * width, h * height),
        CornerRadius(w * radius)
    )
    drawRoundRect(
        Color.White.copy(alpha = 0.50f),
        Offset(w * x, h * y),
        Size(w * width, h * height),
        CornerRadius(w * radius),
        Stroke(2f)
    )
}

/**
 * The left edge is vertical at x with a height of 0.32h, and the tip points right at x + 0.25w,
 * halfway down at y + 0.16h.
 */
private fun DrawScope.play(w: Float, h: Float, x: Float, y: Float) {
    val path = Path().apply {
        moveTo(w * x, h * y); lineTo(
        w * (x + 0.25f),
        h * (y + 0.16f)
    ); lineTo(w * x, h * (y + 0.32f)); close()
    }
    drawPath(path, Color.White)
}

@Composable
fun KidsPill(
    vm: DemoViewModel,
    id: String,
    label: String,
    glyph: Glyph,
    purple: Boolean = false,
    onClick: () -> Unit
) {
    // The clip is applied before TvBox, so the gradient background below gets 23dp rounded
    // corners.
    TvBox(
        vm,
        id,
        Modifier.clip(RoundedCornerShape(23.dp)),
        onClick = onClick,
    ) {
        Row(
            Modifier
                .background(
                    if (purple)
                        Brush.verticalGradient(listOf(Color(0xFFA570FF), Color(0xFF7446DC)))
                    else
                        Brush.verticalGradient(listOf(Color(0xFF20A8FF), Color(0xFF0753EC)))
                )
                .padding(horizontal = 20.dp, vertical = 17.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same label string is passed to both Symbol and Txt.
            Symbol(glyph, label, Modifier.size(28.dp), Color.White)
            Txt(label, 21, bold = true)
        }
    }
}

@Composable
fun KidsMediaCard(vm: DemoViewModel, kind: MediaKind, modifier: Modifier) {
    // Local focus state changes only the border. The selected highlight comes separately from
    // vm.homeKind.
    var focused by remember { mutableStateOf(false) }
    val gradient = when (kind) {
        MediaKind.CHANNEL -> listOf(Color(0xFF1199FF), Color(0xFF0351F4))
        MediaKind.MOVIE -> listOf(Color(0xFFAC79FA), Color(0xFF7942ED))
        else -> listOf(Color(0xFF32DAD6), Color(0xFF009DAA))
    }
    TvBox(
        vm,
        "home-$kind",
        modifier.clip(RoundedCornerShape(26.dp)).onFocusChanged { focused = it.hasFocus },
        selected = vm.homeKind == kind,
        onFocused = { vm.homeKind = kind },
        onClick = { vm.navigate(vm.kindPage(kind)) },
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(gradient))
                .border(
                    if (focused) 4.dp else 1.dp,
                    if (focused) Color.White else Color.White.copy(alpha = 0.3f),
                    RoundedCornerShape(24.dp)
                )
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KidsMediaArt(kind, Modifier.size(118.dp))
            // weight(1f) gives the text the row width left after the 118dp art and the 14dp gap,
            // and longer labels are limited to two lines.
            Txt(vm.label(kind), 27, bold = true, modifier = Modifier.weight(1f), maxLines = 2)
        }
    }
}
