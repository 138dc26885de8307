/*
 * Draws a product label as black text on a white bitmap at 8 dots per millimetre, and can encode
 * the bitmap as PNG. fromMap turns a loosely typed map into a Spec. build lays out the label from
 * the bottom up first: the code line, then the price. The top of the price block becomes a limit.
 * Name lines and the spec line are then placed from the top down, and each is skipped if it would
 * cross that limit.
 */
package com.caldanix.workbench.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream

/**
 * 把标签效果渲染成单色位图（热敏打印用的光栅图）。
 *
 * 位图按 8 点/毫米（203dpi）记数：40×30mm 标签 → 320×240px。
 */
object LabelRenderer {

    private const val DOTS = 8f // 每毫米点数（203dpi ≈ 8）

    data class Spec(
        val name: String = "",
        val spec: String = "",
        val unit: String = "",
        val price: String = "",
        val code: String = "",
        val widthMm: Float = 40f,
        val heightMm: Float = 30f,
        val showSpec: Boolean = true,
        val showCode: Boolean = true,
    )

    /** 渲染成单色位图。 */
    fun build(spec: Spec): Bitmap {
        /**
         * A 40×30 mm label gives 320×240 px. coerceAtLeast(1) keeps createBitmap from getting 0,
         * for example 0.1 mm × 8 = 0.8, which truncates to 0.
         */
        val w = (spec.widthMm * DOTS).toInt().coerceAtLeast(1)
        val h = (spec.heightMm * DOTS).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val padX = PAD_X_MM * DOTS
        val padY = PAD_Y_MM * DOTS
        val contentW = w - padX * 2
        val centerX = w / 2f

        val ink = Paint().apply {
            isAntiAlias = false
            color = Color.BLACK
            typeface = Typeface.DEFAULT
        }

        // 准备码号 + 价格
        val code = if (spec.showCode) spec.code.trim() else ""
        /**
         * The reserved code height is 2.6 × 8 × 1.4 ≈ 29.1 px. It is 0 when the code is hidden or
         * blank, so the price then sits lower.
         */
        val codeH = if (code.isNotEmpty()) CODE_SIZE_MM * DOTS * 1.4f else 0f // 粗估码的行高
        val priceStr = "¥" + spec.price.ifBlank { "--" }

        // —— 自下而上占位：码 → 价格 ——
        var bottom = h - padY

        // 码号居中行
        if (code.isNotEmpty()) {
            val p = Paint(ink).apply {
                textSize = CODE_SIZE_MM * DOTS
                textAlign = Paint.Align.CENTER
            }
            val fm = p.fontMetrics
            // Subtracting descent puts the lowest glyph edge on the bottom margin.
            canvas.drawText(code, centerX, bottom - fm.descent, p)
        }
        /**
         * The 4.8 px gap is subtracted even with no code line. For a 240 px label: 224 − 29.12 −
         * 4.8 = 190.08.
         */
        bottom = bottom - codeH - 4.8f

        // 价格（大号居中，放得下就用最大字号）
        run {
            val p = Paint(ink).apply {
                typeface = Typeface.DEFAULT_BOLD
                textAlign = Paint.Align.CENTER
                textSize = PRICE_SIZE_MM * DOTS
            }
            // 价格太长就缩一点，别挤出边
            while (p.measureText(priceStr) > contentW && p.textSize > PRICE_MIN_MM * DOTS) {
                p.textSize -= 2.4f
            }
            val fm = p.fontMetrics
            val baseline = bottom - fm.descent
            val priceTop = baseline + fm.ascent
            canvas.drawText(priceStr, centerX, baseline, p)
            // ascent is negative, so baseline + ascent is the top of the price glyphs. The name
            // and spec must stay 8 px above it.
            bottom = priceTop - 8f // 价格上沿
        }
        val priceTop = bottom

        // —— 自上而下：名称（两行）→ 规格/单位（一行）——
        var y = padY
        // 名称
        val nameP = Paint(ink).apply {
            typeface = Typeface.DEFAULT_BOLD
            textSize = NAME_SIZE_MM * DOTS
        }
        val nameLine = nameP.textSize * 1.3f
        val nameFm = nameP.fontMetrics
        /**
         * Only the first two wrapped lines are kept, and the rest of the name is dropped.
         */
        val nameLines = wrap(spec.name, nameP, contentW).take(NAME_MAX_LINES)
        for (line in nameLines) {
            // y is the top of the line, and drawing at y − ascent keeps the glyphs below it. A
            // line that would reach the price block ends the loop.
            if (y + nameLine > priceTop) break
            canvas.drawText(line, padX, y - nameFm.ascent, nameP)
            y += nameLine
        }

        // 规格 · 单位（一行小字，放不下就略）
        val specLine = listOf(spec.spec.trim(), spec.unit.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
        if (spec.showSpec && specLine.isNotEmpty()) {
            val sp = Paint(ink).apply { textSize = SPEC_SIZE_MM * DOTS }
            val sfm = sp.fontMetrics
            val sHeight = sp.textSize * 1.3f
            // The spec line is never wrapped, and it is drawn only if its full height fits above
            // the price.
            if (y + sHeight <= priceTop) {
                canvas.drawText(specLine, padX, y - sfm.ascent, sp)
            }
        }

        return bmp
    }

    /** 把位图编码成 PNG。 */
    fun toPng(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it); it.toByteArray() }

    /** Map → Spec。 */
    fun fromMap(m: Map<*, *>): Spec = Spec(
        name = m["name"]?.toString() ?: "",
        spec = m["spec"]?.toString() ?: "",
        unit = m["unit"]?.toString() ?: "",
        price = m["price"]?.toString() ?: "",
        code = m["code"]?.toString() ?: "",
        widthMm = (m["widthMm"] as? Number)?.toFloat()?.takeIf { it > 0f } ?: 40f,
        heightMm = (m["heightMm"] as? Number)?.toFloat()?.takeIf { it > 0f } ?: 30f,
        showSpec = m["showSpec"] as? Boolean ?: true,
        showCode = m["showCode"] as? Boolean ?: true,
    )

    // —— 折行：按宽度逐字铺，能自适应中英文 ——
    private fun wrap(text: String, paint: Paint, maxW: Float): List<String> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // Text that fits returns as one line without per-character measuring.
        if (paint.measureText(t) <= maxW) return listOf(t)
        val lines = ArrayList<String>()
        val cur = StringBuilder()
        for (ch in t) {
            cur.append(ch)
            // This is a greedy split by characters. The character that overflows starts the next
            // line, so a single character wider than maxW still gets a line of its own.
            if (paint.measureText(cur.toString()) > maxW) {
                cur.deleteCharAt(cur.length - 1)
                if (cur.isNotEmpty()) lines.add(cur.toString())
                cur.clear()
                cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) lines.add(cur.toString())
        return lines
    }

    // —— 排版常量（毫米）——
    private const val PAD_X_MM = 2.5f    // 左右边距（mm）
    private const val PAD_Y_MM = 2.0f    // 上下边距（mm）
    private const val NAME_SIZE_MM = 3.4f   // 货品名称
    private const val SPEC_SIZE_MM = 2.8f   // 规格/单位
    private const val PRICE_SIZE_MM = 9.0f  // 价格大字
    private const val PRICE_MIN_MM = 5.0f    // 价格最小字号
    private const val CODE_SIZE_MM = 2.6f   // 码号
    private const val NAME_MAX_LINES = 2     // 名称最多两行，再长截断
}
