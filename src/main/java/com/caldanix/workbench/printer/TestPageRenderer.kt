/*
 * Renders a one-page printer self-test as a black-on-white ARGB bitmap, measured in printer dots
 * at 8 per millimetre. build asks layout for a fixed list of text, rule and ruler elements filled
 * from the Spec. It sums their heights through heightOfMm to size the page, then draws the same
 * elements top to bottom while advancing a y cursor. heightOfMm and the drawing loop share
 * textPaint and wrap, so the measured height matches what is drawn. When fixedHeightMm is zero or
 * less, a dashed tear line is drawn where the tail margin begins.
 */
package com.caldanix.workbench.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 自检页位图渲染。
 *
 * 输出：黑字白底；高 = 固定高度（标签），或内容高 + 尾部留白（连续纸）。
 * 以“毫米刻度 + 内容行”一页式呈现打印质量。
 */
object TestPageRenderer {

    /** 渲染所需的上下文参数。 */
    data class Spec(
        val deviceName: String,
        val address: String,
        /** 1 间隙纸 / 2 黑标纸 / 3 连续纸 / 4 透明纸 / 其它未知。 */
        val paperType: Int,
        val density: Int,
        val widthMm: Float = 70f,
        /** > 0 固定页面高度（标签）；<= 0 使用内容高 + tailMm。 */
        val fixedHeightMm: Float = 0f,
        val tailMm: Float = 25f
    )

    private const val DOTS_PER_MM = 8f          // 203dpi ≈ 8dots/mm
    private const val PADDING_MM = 2f
    /**
     * Each text line advances 1.35 times its text size: 3.5 mm text is 28 dots, so each line
     * advances 37.8 dots.
     */
    private const val LINE_HEIGHT_RATIO = 1.35f

    /** 渲染后生成 Bitmap（黑白位图）。 */
    fun build(spec: Spec): Bitmap {
        // With the default 70 mm width this gives 560 dots, leaving 528 dots of content width
        // after 16 dots of padding on each side.
        val w = (spec.widthMm * DOTS_PER_MM).toInt()
        val elements = layout(spec)
        // Each Text counts its wrapped lines, as the drawing loop does, and the top padding is
        // included. The rule is drawn inside its own advance.
        val contentHeightMm = PADDING_MM + elements.sumOf { it.heightOfMm(w - PADDING_MM * DOTS_PER_MM * 2).toDouble() }.toFloat()
        val total =
            if (spec.fixedHeightMm > 0) spec.fixedHeightMm
            else contentHeightMm + spec.tailMm
        // A positive fixed height is used as given, whatever the content needs; otherwise the page
        // is content plus tail. The result is clamped to at least 1 dot so createBitmap never gets
        // a zero height.
        val h = (total * DOTS_PER_MM).toInt().coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val pad = PADDING_MM * DOTS_PER_MM
        val contentWidth = w - pad * 2
        val paint = Paint().apply {
            isAntiAlias = false
            color = Color.BLACK
            typeface = Typeface.DEFAULT
        }
        var y = pad

        for (element in elements) {
            when (element) {
                is Element.Text -> {
                    // Each text gets its own paint, so its size, alignment and weight do not leak
                    // into later elements; heightOfMm measures with the same paint.
                    val textPaint = textPaint(element)
                    // The x anchor pairs with the paint's textAlign: centered text is anchored at
                    // the page middle and right-aligned text at the right padding edge.
                    val x = when (element.align) {
                        Paint.Align.CENTER -> w / 2f
                        Paint.Align.RIGHT -> w - pad
                        else -> pad
                    }
                    for (line in wrap(element.text, textPaint, contentWidth)) {
                        // The ascent is negative, so subtracting it places the tops of the glyphs
                        // at the current y.
                        val baseline = y - textPaint.fontMetrics.ascent
                        canvas.drawText(line, x, baseline, textPaint)
                        y += textPaint.textSize * LINE_HEIGHT_RATIO
                    }
                    // The gap is added once after the last wrapped line, which matches the single
                    // gapAfterMm in heightOfMm.
                    y += element.gapAfterMm * DOTS_PER_MM
                }
                is Element.Rule -> {
                    // 分隔线画在当前位置下方 4 点处，不计入行进高度
                    val lineY = y + 4f
                    val rulePaint = Paint(paint).apply { color = Color.BLACK }
                    canvas.drawRect(pad, lineY, w - pad, lineY + 1.5f, rulePaint)
                    y += element.gapAfterMm * DOTS_PER_MM + 1.5f
                }
                is Element.Ruler -> {
                    val rulerHeight = element.heightMm * DOTS_PER_MM
                    val rulerPaint = Paint(paint).apply {
                        strokeWidth = 1.5f
                    }
                    // At 70 mm wide, ticks fall at mm 0 to 66 (x = 16 to 544). At mm 67, x = 552
                    // passes the right padding and the loop stops. Every fifth tick runs the full
                    // height; the others start 45% of the way down.
                    for (mm in 0..spec.widthMm.toInt()) {
                        val x = pad + mm * DOTS_PER_MM
                        if (x > w - pad) break
                        val from = if (mm % 5 == 0) y else y + rulerHeight * 0.45f
                        canvas.drawLine(x, from, x, y + rulerHeight, rulerPaint)
                    }
                    val bottom = y + rulerHeight
                    val basePaint = Paint(paint).apply { color = Color.BLACK }
                    // A 1-dot base line closes the ruler at its bottom edge.
                    canvas.drawRect(pad, bottom - 1f, w - pad, bottom, basePaint)
                    y += rulerHeight + element.gapAfterMm * DOTS_PER_MM
                }
            }
        }

        // 仅连续纸，画截断线标示手撕位
        if (spec.fixedHeightMm <= 0) {
            // For continuous paper h is about (content + tail) × 8, so this lands near the end of
            // the content. If the tail is larger than the whole height, cutY is not positive and
            // no line is drawn.
            val cutY = h - spec.tailMm * DOTS_PER_MM
            if (cutY > 0) {
                val cutPaint = Paint(paint).apply { strokeWidth = 1f }
                var dx = pad
                // The dashes are 8 dots long with 8-dot gaps, and the last dash is clipped at the
                // right padding edge.
                while (dx < w - pad) {
                    canvas.drawLine(dx, cutY, kotlin.math.min(dx + 8f, w - pad), cutY, cutPaint)
                    dx += 16f
                }
            }
        }
        return bmp
    }

    // ---- 版面元素 ----

    private sealed interface Element {
        data class Text(
            val text: String,
            val sizeMm: Float,
            val align: Paint.Align = Paint.Align.LEFT,
            val bold: Boolean = false,
            val gapAfterMm: Float = 1.2f
        ) : Element
        data class Rule(val gapAfterMm: Float = 2f) : Element
        data class Ruler(
            val heightMm: Float = 3f,
            val gapAfterMm: Float = 2f
        ) : Element
    }

    /**
     * This must match how far each element advances y in build. The rule's 1.5 dots become 1.5 / 8
     * ≈ 0.19 mm. A text wraps within maxWidth dots, measured with the paint that draws it.
     */
    private fun Element.heightOfMm(maxWidth: Float): Float = when (val e = this) {
        is Element.Text -> e.sizeMm * LINE_HEIGHT_RATIO * wrap(e.text, textPaint(e), maxWidth).size + e.gapAfterMm
        is Element.Rule -> e.gapAfterMm + 1.5f / DOTS_PER_MM
        is Element.Ruler -> e.heightMm + e.gapAfterMm
    }

    /** Black, aliased text at the element's size, alignment and weight. */
    private fun textPaint(e: Element.Text) = Paint().apply {
        isAntiAlias = false
        color = Color.BLACK
        textSize = e.sizeMm * DOTS_PER_MM
        textAlign = e.align
        typeface = if (e.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    private fun layout(spec: Spec): List<Element> {
        // The timestamp is taken once, each time build calls layout.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val now = fmt.format(Date())
        // Unknown paper type codes are shown as their raw number in parentheses.
        val paperName = when (spec.paperType) {
            NiimbotDriver.PAPER_GAP -> "间隙纸（标签）"
            NiimbotDriver.PAPER_BLACK_MARK -> "黑标纸"
            NiimbotDriver.PAPER_CONTINUOUS -> "连续纸（收据）"
            NiimbotDriver.PAPER_TRANSPARENT -> "透明纸"
            else -> "未知(${spec.paperType})"
        }
        // This is the same dot width that build uses for the bitmap.
        val canvasDots = (spec.widthMm * DOTS_PER_MM).toInt()
        // A blank device name is replaced with a placeholder label.
        val machine = if (spec.deviceName.isBlank()) "（未识别机型）" else spec.deviceName
        return listOf(
            Element.Text("示例打印自检", 6f, Paint.Align.CENTER, bold = true, gapAfterMm = 0.5f),
            Element.Text("Example Print Self-Test", 3f, Paint.Align.CENTER, gapAfterMm = 2f),
            Element.Rule(),
            Element.Text("打印机：$machine", 3.5f),
            Element.Text("地址：${spec.address}", 3.5f),
            Element.Text("纸型：$paperName", 3.5f),
            Element.Text("浓度：${spec.density}    画布：${canvasDots}×${spec.widthMm.toInt()}mm@200dpi", 3.5f),
            Element.Text("时间：$now", 3.5f, gapAfterMm = 2f),
            Element.Rule(),
            Element.Text("中文渲染检查：示例科技 批次效期 款号规格", 3.5f),
            Element.Text("数字符号检查：0123456789 ¥1,234.56 -+×÷", 3.5f),
            Element.Text("英文对照：ABCDEFGHIJKLMNOPQRSTUVWXYZ", 3.5f),
            Element.Text("小字对照（3mm）：此处若糊成黑块则说明字号过小", 3f, gapAfterMm = 2f),
            Element.Rule(),
            Element.Text("刻度尺（每格 1mm，每 5mm 加长）", 3f, gapAfterMm = 1f),
            Element.Ruler(heightMm = 4f),
            Element.Text(
                if (spec.fixedHeightMm > 0)
                    "标签模式：高度固定 ${spec.fixedHeightMm.toInt()}mm"
                else
                    "连续纸模式：本机无切刀，尾部留白 ${spec.tailMm.toInt()}mm 为手撕位",
                3f,
                gapAfterMm = 1f
            )
        )
    }

    /**
     * Text that fits is returned whole. Otherwise lines are filled greedily one character at a
     * time, and a line breaks just before the character that would push it past maxWidth. A single
     * character wider than maxWidth still ends up on a line of its own.
     */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        if (paint.measureText(text) <= maxWidth) return listOf(text)
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        for (ch in text) {
            sb.append(ch)
            if (paint.measureText(sb.toString()) > maxWidth) {
                sb.deleteCharAt(sb.length - 1)
                // The builder can be empty here only when one character alone is too wide;
                // skipping it avoids adding an empty line.
                if (sb.isNotEmpty()) out.add(sb.toString())
                sb.clear()
                sb.append(ch)
            }
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        // The fallback guarantees at least one line, so a Text always has a nonzero line count in
        // both heightOfMm and build.
        return out.ifEmpty { listOf("") }
    }
}
