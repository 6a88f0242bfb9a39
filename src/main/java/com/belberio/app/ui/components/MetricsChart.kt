/*
 * Draws a line chart of CPU, RAM and disk usage from a list of MetricPoint samples, or a
 * placeholder message when the list is empty. MetricsChart starts a one-time animation whose
 * progress sets how many samples each series draws. It lays out a legend row built from
 * LegendItem, then paints axes, percentage grid lines and three polylines on a Canvas. Values are
 * plotted on a fixed 0 to 100 scale, and missing readings count as zero.
 */
package com.belberio.app.ui.components

import android.graphics.Paint
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.belberio.app.data.model.MetricPoint
import com.belberio.app.ui.theme.Blue700
import com.belberio.app.ui.theme.Green500
import com.belberio.app.ui.theme.Grey500
import com.belberio.app.ui.theme.Orange500

@Composable
fun MetricsChart(
    points: List<MetricPoint>,
    modifier: Modifier = Modifier
) {
    // With no points, a 200dp placeholder takes the place of both the legend and the canvas,
    // matching the chart's height.
    if (points.isEmpty()) {
        Box(modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.TopStart) {
            Text("No metrics data available", modifier = Modifier.padding(16.dp), color = Grey500)
        }
        return
    }
    // The target moves from 0f to 1f once the chart is shown, so the line-drawing animation runs
    // once and later recompositions keep progress at 1.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val animationProgress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(1500, easing = FastOutSlowInEasing),
        label = "chartAnim"
    )

    Column(modifier = modifier, verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            LegendItem(Orange500, "CPU")
            LegendItem(Blue700, "RAM")
            LegendItem(Green500, "Disk")
        }
        Spacer(Modifier.height(8.dp))
        Canvas(Modifier.fillMaxWidth().height(200.dp)) {
            val w = size.width
            val h = size.height
            // The padding is in pixels, not dp, and insets all four sides; the left inset leaves
            // room for the labels drawn at x = 4. For example, a 1000 x 525 px canvas gives chartW
            // 920 and chartH 445.
            val pad = 40f
            val chartW = w - pad * 2
            val chartH = h - pad * 2

            // Null readings become 0.0, so each series has exactly one value per point and its
            // indexes line up with x(i).
            val cpuVals = points.map { it.cpu_usage ?: 0.0 }
            val ramVals = points.map { it.ram_usage ?: 0.0 }
            val diskVals = points.map { it.disk_usage ?: 0.0 }
            // The y scale is fixed to percentages rather than fitted to the data.
            val maxVal = 100.0

            drawLine(Color.LightGray.copy(alpha = 0.5f), Offset(pad, pad), Offset(pad, pad + chartH), strokeWidth = 1f)
            drawLine(Color.LightGray.copy(alpha = 0.5f), Offset(pad, pad + chartH), Offset(pad + chartW, pad + chartH), strokeWidth = 1f)

            val gridCount = 4
            // The range is inclusive, so five lines are drawn: i = 0 is the top line labelled
            // 100%, and i = 4 is the bottom axis labelled 0%, with 75%, 50% and 25% between them.
            for (i in 0..gridCount) {
                val y = pad + chartH / gridCount * i
                drawLine(Color.LightGray.copy(alpha = 0.3f), Offset(pad, y), Offset(pad + chartW, y), strokeWidth = 1f)
                val label = ((maxVal - maxVal / gridCount * i).toInt()).toString() + "%"
                val paint = Paint().apply { color = android.graphics.Color.GRAY; textSize = 22f }
                // The baseline sits 4 px below the grid line, so each label lines up roughly with
                // its line.
                drawContext.canvas.nativeCanvas.drawText(label, 4f, y + 4f, paint)
            }

            fun x(i: Int): Float {
                // Points are spread evenly across chartW; with 5 points, i = 2 lands at pad + 0.5
                // * chartW. A single point sits on the left axis.
                return if (points.size <= 1) pad else pad + (i.toFloat() / (points.size - 1).coerceAtLeast(1)) * chartW
            }
            fun y(v: Double): Float {
                // Canvas y grows downward, so the value is flipped: v = 25 with chartH 445 gives
                // 40 + 445 - 111.25 = 373.75.
                return (pad + chartH - (v / maxVal) * chartH).toFloat()
            }

            // Draws the series up to the current animation progress, ending in a dot at the last drawn point
            fun drawSeries(color: Color, values: List<Double>) {
                // A path needs two points, so a one-point list draws no series line.
                if (points.size < 2) return
                val path = Path()
                // With 10 points at progress 0.35 this gives 3 drawn points; coerceIn keeps at
                // least 2, so one segment shows from the start, and progress 1 draws all 10.
                val drawCount = (points.size * animationProgress).toInt().coerceIn(2, points.size)
                for (i in 0 until drawCount) {
                    val vx = x(i)
                    val vy = y(values[i])
                    if (i == 0) path.moveTo(vx, vy) else path.lineTo(vx, vy)
                }
                drawPath(path, color, style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                val lastX = x(drawCount - 1)
                val lastY = y(values[drawCount - 1])
                drawCircle(color, radius = 5f, center = Offset(lastX, lastY))
            }

            // Series are painted in this order, so where lines overlap, disk ends up on top of RAM
            // and RAM on top of CPU.
            drawSeries(Orange500, cpuVals)
            drawSeries(Blue700, ramVals)
            drawSeries(Green500, diskVals)
        }
    }
}

/**
 * Each legend entry is a 10dp dot in the series colour followed by its label.
 */
@Composable
private fun LegendItem(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(10.dp)) { drawCircle(color) }
        Spacer(Modifier.width(4.dp))
        Text(label, color = Grey500, style = MaterialTheme.typography.labelSmall)
    }
}
