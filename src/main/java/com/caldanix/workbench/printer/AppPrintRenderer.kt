/*
 * Turns a loosely typed map describing a document into a Spec, then lays it out as one or more
 * black-on-white bitmaps for a thermal printer at 8 dots per millimetre. fromMap parses and clamps
 * the input. build turns the Spec into three lists of blocks: the header, the line items and the
 * tail. Each block knows its own height in dots and draws itself from a given top. Line items are
 * packed greedily into pages, and the tail is wrapped in one Group so it moves as a whole. Footers
 * are attached only once the final page count is known. buildRuler and toPng are standalone
 * helpers for calibration and encoding.
 */
package com.caldanix.workbench.printer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * 单据排版引擎（Android 端）。
 *
 * 按打印规范（字段显隐、字号、排序）用 [Canvas] 画成热敏纸位图，支持多页分页：
 * 明细按块贪心装页，超出页高整块换页，续页带简短表头；尾部（合计、用量、备注、签收、
 * 附注）作为整体放在最后一页，每页可带页脚（状态/时间/页码）。
 */
object AppPrintRenderer {

    // 位图按 8 点/mm 渲染。
    const val WIDTH_MM = 57f
    /**
     * Every millimetre value in this file is multiplied by DOTS to get pixels, so the default 57
     * mm width becomes 456 px.
     */
    private const val DOTS = 8f
    /**
     * Kv rows start their value at LABEL_W_MM + 1 mm from the left padding. Values therefore wrap
     * within contentW minus 12 mm (96 px).
     */
    private const val LABEL_W_MM = 11f
    /**
     * Text sizes in mm; paint() multiplies them by DOTS, so 2.6 mm gives a 20.8 px text size.
     */
    private const val SIZE_TITLE_MM = 3.6f
    private const val SIZE_LARGE_MM = 3.2f
    private const val SIZE_NORMAL_MM = 2.6f
    private const val SIZE_SMALL_MM = 2.2f
    /**
     * Used when the layout gives no page height; layoutOf clamps any supplied value to 40..300 mm.
     */
    private const val DEFAULT_MAX_PAGE_H_MM = 110f
    /**
     * build throws once pagination produces more pages than this.
     */
    const val MAX_PAGES = 20

    /**
     * One entry of the print rule. key links it to values in header, summary or line rows, group
     * selects the section that lists it, and sort orders it within that group. sizeMm comes from
     * the size keyword through sizeMmOf.
     */
    data class Field(
        val key: String = "",
        val group: String = "",
        val label: String = "",
        val visible: Boolean = true,
        val sizeMm: Float = SIZE_NORMAL_MM,
        val sort: Int = 0
    )

    /** 渲染规范，由 [fromMap] 从传入的 Map 解析。 */
    data class Spec(
        val docType: String = "sales_order",
        val title: String = "批发订单",
        val fields: List<Field> = emptyList(),
        val shopName: String = "",
        val shopContact: List<String> = emptyList(),
        val header: Map<String, String> = emptyMap(),
        val lines: List<Map<String, String>> = emptyList(),
        val summary: Map<String, String> = emptyMap(),
        val status: String = "",
        val printTime: String = "",
        val remark: String = "",
        val isReturn: Boolean = false,
        val isRed: Boolean = false,
        val layout: Layout = Layout()
    ) {
        /**
         * True only when a field with this key exists and is visible, so a key absent from fields
         * counts as hidden.
         */
        fun on(key: String): Boolean = fields.any { it.key == key && it.visible }
        /**
         * Ignores visibility and takes the first field with the key; unknown keys fall back to the
         * normal size.
         */
        fun size(key: String): Float = fields.firstOrNull { it.key == key }?.sizeMm ?: SIZE_NORMAL_MM
        /**
         * Visible fields of one group in ascending sort order; sortedBy is stable, so equal sort
         * values keep their input order.
         */
        fun group(g: String): List<Field> = fields.filter { it.group == g && it.visible }.sortedBy { it.sort }
        fun anyVisible(g: String): Boolean = group(g).isNotEmpty()
    }

    /**
     * All values are in mm. offsetX/offsetY shift the whole drawing on the canvas, and tailMm is
     * extra blank feed that build adds only to the last page.
     */
    data class Layout(
        val widthMm: Float = WIDTH_MM,
        val marginX: Float = 4f,
        val marginY: Float = 3f,
        val tailMm: Float = 15f,
        val maxPageH: Float = DEFAULT_MAX_PAGE_H_MM,
        val offsetX: Float = 0f,
        val offsetY: Float = 0f
    )

    /**
     * Tolerates missing or mistyped entries. Non-map field entries and fields without a key are
     * dropped, and a non-Number sort becomes 0. Other values are taken with toString, so numbers
     * in header or summary arrive as their text.
     */
    fun fromMap(m: Map<*, *>): Spec {
        /**
         * Returns an empty list when the key is absent or its value is not a List.
         */
        fun list(k: String) = (m[k] as? List<*>).orEmpty()
        val fields = list("fields").mapNotNull { o ->
            val fm = o as? Map<*, *> ?: return@mapNotNull null
            val key = fm["key"]?.toString() ?: return@mapNotNull null
            Field(
                key = key,
                group = fm["group"]?.toString().orEmpty(),
                label = fm["label"]?.toString().orEmpty(),
                visible = (fm["visible"] as? Boolean) != false,
                sizeMm = sizeMmOf(fm["size"]?.toString()),
                sort = (fm["sort"] as? Number)?.toInt() ?: 0
            )
        }
        return Spec(
            docType = m["docType"]?.toString() ?: "sales_order",
            title = m["title"]?.toString() ?: "批发订单",
            fields = fields,
            shopName = m["shopName"]?.toString().orEmpty(),
            shopContact = strList(m["shopContact"]),
            header = strMap(m["header"]),
            lines = list("lines").mapNotNull { (it as? Map<*, *>)?.let { mm -> strMap(mm) } },
            summary = strMap(m["summary"]),
            status = m["status"]?.toString().orEmpty(),
            printTime = m["printTime"]?.toString().orEmpty(),
            remark = m["remark"]?.toString().orEmpty(),
            isReturn = (m["isReturn"] as? Boolean) == true,
            isRed = (m["isRed"] as? Boolean) == true,
            layout = layoutOf(m["layout"], (m["widthMm"] as? Number)?.toFloat())
        )
    }

    private fun layoutOf(raw: Any?, legacyWidthMm: Float?): Layout {
        val m = raw as? Map<*, *>
        // Width resolution: nested widthMm, else top-level widthMm, else 57. A non-positive result
        // falls back to 57 before clamping to 30..108, so 0 gives 57 and 120 gives 108.
        val widthMm = (if (m != null) layoutValue(m, "widthMm", legacyWidthMm ?: WIDTH_MM) else legacyWidthMm ?: WIDTH_MM)
            .let { if (it > 0f) it else WIDTH_MM }
            .coerceIn(30f, 108f)
        // When raw is not a map, m is null and layoutValue returns each default; every value is
        // then clamped independently.
        return Layout(
            widthMm = widthMm,
            marginX = layoutValue(m, "marginX", 4f).coerceIn(0f, 15f),
            marginY = layoutValue(m, "marginY", 3f).coerceIn(0f, 15f),
            tailMm = layoutValue(m, "tailMm", 15f).coerceIn(0f, 40f),
            maxPageH = layoutValue(m, "maxPageH", DEFAULT_MAX_PAGE_H_MM).coerceIn(40f, 300f),
            offsetX = layoutValue(m, "offsetX", 0f).coerceIn(-8f, 8f),
            offsetY = layoutValue(m, "offsetY", 0f).coerceIn(-8f, 8f)
        )
    }

    private fun layoutValue(m: Map<*, *>?, key: String, fallback: Float): Float {
        // Only Number values count; a numeric string such as "5" falls back to the default.
        return (m?.get(key) as? Number)?.toFloat() ?: fallback
    }

    /**
     * Only the exact strings "large" and "small" change the size; anything else, including null,
     * gives the normal size.
     */
    private fun sizeMmOf(v: String?): Float = when (v) {
        "large" -> SIZE_LARGE_MM
        "small" -> SIZE_SMALL_MM
        else -> SIZE_NORMAL_MM
    }

    @Suppress("UNCHECKED_CAST")
    private fun strMap(m: Any?): Map<String, String> {
        // Anything that is not a Map yields an empty map.
        if (m !is Map<*, *>) return emptyMap()
        // Entries with null keys are dropped and null values become "". If two keys have the same
        // string form, toMap keeps the later one.
        return m.entries
            .mapNotNull { (k, v) -> k?.toString()?.let { it to (v?.toString() ?: "") } }
            .toMap()
    }

    /**
     * Nulls and blank strings are dropped, so shopContact never holds empty lines.
     */
    private fun strList(v: Any?): List<String> =
        (v as? List<*>).orEmpty().mapNotNull { it?.toString() }.filter { it.isNotBlank() }

    /**
     * A fresh Paint on each call, with antialiasing off so glyph edges are not blended into grey.
     */
    private fun paint(sizeMm: Float, bold: Boolean = false): Paint = Paint().apply {
        isAntiAlias = false
        color = Color.BLACK
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        textSize = sizeMm * DOTS
    }

    // ===== 文本换行（按字符逐个折行）=====

    private fun wrap(text: String, paint: Paint, maxW: Float): List<String> {
        // Wraps per character, not per word. It appends one character at a time; when the measured
        // width exceeds maxW, it removes that character, emits the line and starts the next line
        // with it. Blank text yields no lines, so callers using maxOf(1, size) still reserve one
        // line. Text that fits, or any non-positive maxW, returns the trimmed text whole.
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        if (maxW <= 0) return listOf(t)
        if (paint.measureText(t) <= maxW) return listOf(t)
        val out = mutableListOf<String>()
        val line = StringBuilder()
        for (ch in t) {
            line.append(ch)
            if (paint.measureText(line.toString()) > maxW) {
                line.deleteCharAt(line.length - 1)
                // A single character wider than maxW leaves the line empty here, so nothing is
                // emitted yet. That character then stands alone on the next emitted line.
                if (line.isNotEmpty()) out.add(line.toString())
                line.clear()
                line.append(ch)
            }
        }
        if (line.isNotEmpty()) out.add(line.toString())
        return out
    }

    /**
     * Sums in Double and converts back to Float; build uses this for header and body heights.
     */
    private fun totalH(blocks: List<Block>): Float = blocks.sumOf { it.h.toDouble() }.toFloat()

    /**
     * Uses the field label, or the fallback (callers pass the key), then shortens known long
     * labels for narrow paper. Two labels map to an empty string, and metaText then prints only
     * the value.
     */
    private fun shortLabel(f: Field, fallback: String): String =
        (f.label.ifBlank { fallback })
            .replace("客户电话", "电话")
            .replace("客户地址", "地址")
            .replace("订单日期", "日期")
            .replace("发货日期", "日期")
            .replace("退货日期", "日期")
            .replace("关联出库单", "关联")
            .replace("关联订单", "关联")
            .replace("应收 / 应退", "应退")
            .replace("整单折扣", "折扣")
            .replace("数量合计", "数量")
            .replace("金额合计", "金额")
            .replace("页脚（状态/时间/页码）", "")
            .replace("电话 / 地址 / 税号", "")

    /**
     * The full header is for the first page. The partial one, used on continuation pages, omits
     * shop contact and keeps only the docNo and customerName header fields. The title and two
     * solid rules are always present, so neither variant is ever empty.
     */
    private fun headerBlocks(s: Spec, full: Boolean, contentW: Float): List<Block> {
        val out = mutableListOf<Block>()
        if (s.on("shopName") && s.shopName.isNotBlank()) {
            out.add(Block.Text(listOf(s.shopName), s.size("shopName"), bold = true, center = true))
        }
        if (s.on("shopContact") && full && s.shopContact.isNotEmpty()) {
            out.add(Block.Text(s.shopContact, s.size("shopContact"), center = true, padAfterMm = 0.4f))
        }
        // The title always uses the fixed title size, not a field size.
        out.add(Block.Text(listOf(s.title), SIZE_TITLE_MM, bold = true, center = true, padAfterMm = 0.2f, padBeforeMm = 0.3f))
        out.add(Block.Rule(solid = true, padMm = 0.5f))
        // When both flags are set, the return tag wins.
        if (s.isReturn || s.isRed) {
            val tag = if (s.isReturn) "退　货" else "红　冲"
            out.add(Block.Text(listOf(tag), SIZE_NORMAL_MM, bold = true, center = true, padAfterMm = 0.4f, padBeforeMm = 0.6f, invert = true))
        }
        // filter keeps the sort order produced by group.
        val headerFields = if (full) s.group("header") else s.group("header").filter { it.key == "docNo" || it.key == "customerName" }
        for (f in headerFields) {
            // Header fields with no value, or a blank one, produce no row.
            val value = s.header[f.key] ?: ""
            if (value.isNotBlank()) out.add(Block.Kv(shortLabel(f, f.key), value, s.size(f.key), contentW))
        }
        out.add(Block.Rule(solid = true, padMm = 0.8f))
        return out
    }

    /**
     * Joins the visible, non-blank pieces with " · ". Unit, auxiliary unit, gift and price are
     * suffixes of the quantity and appear only when quantity is shown. Example: spec "500g",
     * quantity "10", unit "箱", price "12.00" gives "500g · 10 箱 × 12.00".
     */
    private fun detailText(s: Spec, row: Map<String, String>): String {
        val parts = mutableListOf<String>()
        if (s.on("catalogSpec")) {
            row["catalogSpec"]?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        }
        val batchNo = if (s.on("batchNo")) row["batchNo"]?.takeIf { it.isNotBlank() } else null
        batchNo?.let { parts.add("批次 $it") }

        val qty = row["quantity"] ?: ""
        if (qty.isNotBlank() && s.on("quantity")) {
            val catalogUnit = if (s.on("catalogUnit")) row["catalogUnit"] ?: "" else ""
            val auxUnit = if (s.on("auxUnit")) row["auxUnit"] ?: "" else ""
            var quantityText = qty
            if (catalogUnit.isNotBlank()) quantityText += " $catalogUnit"
            if (auxUnit.isNotBlank()) quantityText += "（$auxUnit）"
            if (s.on("giftQty")) {
                val giftQty = row["giftQty"] ?: ""
                // A literal comparison, unlike isZero: only the exact strings "0" and "0.00" count
                // as no gift.
                if (giftQty.isNotBlank() && giftQty != "0" && giftQty != "0.00") quantityText += " 赠 $giftQty"
            }
            if (s.on("unitPrice")) {
                row["unitPrice"]?.takeIf { it.isNotBlank() }?.let { quantityText += " × $it" }
            }
            parts.add(quantityText)
        }
        return parts.joinToString(" · ")
    }

    /**
     * One LineItem per row, in input order. The name is always passed regardless of field
     * visibility; code and detail text use catalogSpec's size. The dashed rule is added only when
     * there is at least one row.
     */
    private fun lineBlocks(s: Spec, contentW: Float): List<Block> {
        val out = mutableListOf<Block>()
        for (row in s.lines) {
            val name = row["catalogName"] ?: ""
            val code = row["catalogCode"] ?: ""
            val detail = detailText(s, row)
            val amount = row["lineAmount"] ?: ""
            out.add(
                Block.LineItem(
                    name = name,
                    code = code,
                    detail = detail,
                    amount = amount,
                    nameSizeMm = s.size("catalogName"),
                    detailSizeMm = s.size("catalogSpec"),
                    amountSizeMm = s.size("lineAmount"),
                    showCode = s.on("catalogCode") && code.isNotBlank(),
                    showAmount = s.on("lineAmount"),
                    maxW = contentW
                )
            )
        }
        if (out.isNotEmpty()) out.add(Block.Rule(solid = false, padMm = 0.8f))
        return out
    }

    /**
     * Builds the tail in drawing order: summary pairs two per row, the amount row with its top
     * rule, amount in words, execution boxes, remark, signature and meta line. build wraps the
     * list in one Group, which draws in exactly this order.
     */
    private fun tailBlocks(s: Spec, contentW: Float): List<Block> {
        val out = mutableListOf<Block>()
        val sumPairs = s.group("summary")
            .filter { it.key != "amount" && it.key != "amountInWords" }
            .mapNotNull { f ->
                val value = s.summary[f.key] ?: ""
                // Discount is hidden when isZero holds, e.g. "¥0.00" or "−0.00".
                if (f.key == "discountAmount" && isZero(value)) null
                else if (value.isBlank()) null
                else Block.Pair.PairData(shortLabel(f, f.key), value)
            }
        // chunked(2): three pairs give a row of two and a row of one, and a lone pair spans the
        // full content width. Every pair row uses totalQty's size.
        for (row in sumPairs.chunked(2)) {
            out.add(Block.Pair(row, s.size("totalQty"), contentW))
        }
        // Looping over the visible group, rather than reading summary directly, means the amount
        // row appears only if its field is visible and uses its label.
        for (f in s.group("summary")) {
            if (f.key != "amount") continue
            val value = s.summary[f.key] ?: ""
            if (value.isNotBlank()) out.add(Block.SumRow(shortLabel(f, f.key), value, s.size(f.key), bold = true, topRule = true, maxW = contentW))
        }
        for (f in s.group("summary")) {
            if (f.key != "amountInWords") continue
            val value = s.summary[f.key] ?: ""
            if (value.isNotBlank()) {
                val words = shortLabel(f, f.key) + "：" + value
                // Wrapped here because Text draws its lines as given and never wraps.
                out.add(Block.Text(wrap(words, paint(s.size(f.key)), contentW), s.size(f.key), padBeforeMm = 0.6f))
            }
        }

        // Missing or blank delivered or pending values are shown as "0".
        if (s.on("execQty")) {
            val done = s.summary["deliveredQty"] ?: ""
            val pending = s.summary["pendingQty"] ?: ""
            out.add(Block.ExecBoxes(
                done = done.ifBlank { "0" },
                pending = pending.ifBlank { "0" },
                sizeMm = s.size("execQty")
            ))
        }
        if (s.on("remark") && s.remark.isNotBlank()) {
            val remarkText = "备注：" + s.remark
            // Only the first three wrapped lines of the remark are kept.
            out.add(Block.Text(wrap(remarkText, paint(s.size("remark")), contentW).take(3), s.size("remark"), padBeforeMm = 1f))
        }
        if (s.on("sign")) {
            // The right-hand signature label depends on isReturn.
            out.add(Block.Sign(s.size("sign"), "客户签收", if (s.isReturn) "收货人" else "送货人"))
        }
        val meta = metaText(s)
        // The meta line is left out entirely when no visible meta field has a value.
        if (meta.isNotEmpty()) out.add(Block.Text(wrap(meta, paint(metaSize(s)), contentW), metaSize(s), center = true, padBeforeMm = 1.2f))
        return out
    }

    /**
     * The whole meta line uses the size of the first visible meta field, or small when there is
     * none.
     */
    private fun metaSize(s: Spec): Float = s.group("meta").firstOrNull()?.sizeMm ?: SIZE_SMALL_MM
    /**
     * Values come from the header map, not summary. Fields without a value are skipped, and the
     * rest are joined with " · ".
     */
    private fun metaText(s: Spec): String =
        s.group("meta").mapNotNull { f ->
            s.header[f.key]?.takeIf { it.isNotBlank() }?.let { value ->
                val label = shortLabel(f, f.key)
                if (label.isNotBlank()) "$label $value" else value
            }
        }.joinToString(" · ")
    /**
     * Strips the Unicode minus, commas and the yen sign, parses the rest, and treats |v| < 0.005
     * as zero. "¥0.004" is zero, "1,000" is not, and unparsable text is not zero.
     */
    private fun isZero(v: String): Boolean =
        v.replace("−", "-").replace(",", "").replace("¥", "").trim().toDoubleOrNull()?.let { kotlin.math.abs(it) < 0.005 } == true

    // ===== 页脚（按总页数组装）=====

    private fun footerText(s: Spec, pageNo: Int, pageCount: Int): String {
        // Every page gets the page counter. Non-last pages of a multi-page document also get the
        // continuation note, and only the last page carries status and print time. With 3 pages:
        // page 1 is "未完，见下页 · 第 1/3 页", page 3 is "status · time · 第 3/3 页".
        val parts = mutableListOf<String>()
        if (pageCount > 1 && pageNo < pageCount) parts.add("未完，见下页")
        if (pageNo == pageCount) {
            if (s.status.isNotBlank()) parts.add(s.status)
            if (s.printTime.isNotBlank()) parts.add(s.printTime)
        }
        parts.add("第 $pageNo/$pageCount 页")
        return parts.joinToString(" · ")
    }

    // ===== 排版块（行式、不可拆；作为分页的断点）=====

    private sealed class Block {
        /**
         * build stacks blocks by adding h and decides page breaks from it, so h must equal the
         * vertical space draw uses.
         */
        abstract val h: Float
        /**
         * top is the canvas y in px, w is the full bitmap width, and padX is the margin applied on
         * both left and right.
         */
        abstract fun draw(c: Canvas, top: Float, w: Int, padX: Float)

        class Text(
            private val lines: List<String>,
            sizeMm: Float,
            private val bold: Boolean = false,
            private val center: Boolean = false,
            private val padAfterMm: Float = 0f,
            private val padBeforeMm: Float = 0f,
            private val invert: Boolean = false
        ) : Block() {
            private val p = paint(sizeMm, bold)
            // Line pitch is 1.35× the text size, e.g. 20.8 px text gives 28.08 px lines.
            private val lineH = p.textSize * 1.35f
            // An empty line list still reserves one line of height.
            override val h: Float get() = (padBeforeMm + padAfterMm) * DOTS + maxOf(1, lines.size) * lineH

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                val fm = p.fontMetrics
                val y0 = top + padBeforeMm * DOTS
                // The inverted tag draws only the first line, in white on a black box centred on
                // the full width. The box is the text width plus 2.4 mm wide and lineH + 0.6 mm
                // tall; drawing returns early.
                if (invert && lines.isNotEmpty()) {
                    val text = lines.first()
                    val boxW = p.measureText(text) + 2.4f * DOTS
                    val boxLeft = (w - boxW) / 2f
                    val boxPaint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
                    c.drawRect(boxLeft, y0, boxLeft + boxW, y0 + lineH + 0.6f * DOTS, boxPaint)
                    val inv = Paint(p).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
                    c.drawText(text, w / 2f, y0 + 0.3f * DOTS - fm.ascent, inv)
                    return
                }
                p.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
                val x = if (center) w / 2f else padX
                for ((i, line) in lines.withIndex()) {
                    // Ascent is negative, so top − ascent places the baseline such that the glyph
                    // tops sit at the given y.
                    c.drawText(line, x, y0 + i * lineH - fm.ascent, p)
                }
            }
        }

        /**
         * The label sits at the left padding, unwrapped. The value wraps in a column to its right,
         * and the height counts only the value lines.
         */
        class Kv(private val label: String, value: String, sizeMm: Float, maxW: Float) : Block() {
            private val p = paint(sizeMm)
            private val lineH = p.textSize * 1.35f
            private val valueLines: List<String> = wrap(value, paint(sizeMm), maxW - (LABEL_W_MM + 1f) * DOTS)
            override val h: Float = maxOf(1, valueLines.size) * lineH

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                val fm = p.fontMetrics
                c.drawText(label, padX, top - fm.ascent, p)
                for ((i, line) in valueLines.withIndex()) {
                    c.drawText(line, padX + LABEL_W_MM * DOTS + DOTS, top + i * lineH - fm.ascent, p)
                }
            }
        }

        /**
         * Takes padMm above and below the line, plus 2.8 px for the stroke. A dashed rule
         * alternates 9.6 px on and off (1.2 mm).
         */
        class Rule(private val solid: Boolean, private val padMm: Float = 1.2f) : Block() {
            override val h: Float get() = padMm * 2f * DOTS + 2.8f
            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                val y = top + padMm * DOTS
                val paint = Paint().apply {
                    color = Color.BLACK
                    isAntiAlias = false
                    strokeWidth = if (solid) 2.8f else 2f
                    style = Paint.Style.STROKE
                    pathEffect = if (solid) null else DashPathEffect(floatArrayOf(9.6f, 9.6f), 0f)
                }
                c.drawLine(padX, y, w - padX, y, paint)
            }
        }

        /**
         * The amount sits top-right in bold on the first name line, and the name wraps within the
         * width left of it minus a 1.5 mm gap. Code is cut to one line and detail to two.
         */
        class LineItem(
            name: String,
            code: String,
            detail: String,
            amount: String,
            nameSizeMm: Float,
            detailSizeMm: Float,
            amountSizeMm: Float,
            showCode: Boolean,
            showAmount: Boolean,
            private val maxW: Float
        ) : Block() {
            private val nameP = paint(nameSizeMm, bold = true)
            private val detailP = paint(detailSizeMm)
            private val amountP = paint(amountSizeMm, bold = true)
            private val nameLineH = nameP.textSize * 1.3f
            private val detailLineH = detailP.textSize * 1.35f
            private val amountText = if (showAmount) amount.trim() else ""
            private val amountW = if (amountText.isEmpty()) 0f else amountP.measureText(amountText)
            private val nameLines: List<String> =
                wrap(name, nameP, if (amountW > 0) maxW - amountW - 1.5f * DOTS else maxW)
            private val codeLines: List<String> =
                if (showCode && code.isNotBlank()) wrap(code, detailP, maxW).take(1) else emptyList()
            private val detailLines: List<String> = wrap(detail, detailP, maxW).take(2)

            /**
             * Height is a 0.8 mm top pad, the name lines (at least one), the code line (zero or
             * one), the detail lines (at least one even if empty) and a 0.8 mm bottom pad. With
             * default sizes, one name line and no code: 27.04 + 6.4 + 28.08 + 6.4 = 67.92 px.
             */
            override val h: Float
                get() = maxOf(1, nameLines.size) * nameLineH +
                    0.8f * DOTS + codeLines.size * detailLineH +
                    maxOf(1, detailLines.size) * detailLineH + 0.8f * DOTS

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                // Starting 0.8 mm down matches the top pad counted in h.
                var y = top + 0.8f * DOTS
                val nameFm = nameP.fontMetrics
                if (amountText.isNotEmpty()) {
                    val right = Paint(amountP).apply { textAlign = Paint.Align.RIGHT }
                    // Uses the name font metrics so the amount shares the first name line's
                    // baseline.
                    c.drawText(amountText, w - padX, y - nameFm.ascent, right)
                }
                for (line in nameLines) {
                    c.drawText(line, padX, y - nameFm.ascent, nameP)
                    y += nameLineH
                }
                if (codeLines.isNotEmpty()) {
                    val codeFm = detailP.fontMetrics
                    for (line in codeLines) {
                        c.drawText(line, padX, y - codeFm.ascent, detailP)
                        y += detailLineH
                    }
                }
                if (detailLines.isNotEmpty()) {
                    val detailFm = detailP.fontMetrics
                    for (line in detailLines) {
                        c.drawText(line, padX, y - detailFm.ascent, detailP)
                        y += detailLineH
                    }
                }
            }
        }

        /**
         * Splits the width into equal columns 3 mm apart, with the label at the column's left and
         * the value right-aligned at its right edge. Height is always a single line, and neither
         * text is wrapped.
         */
        class Pair(private val items: List<PairData>, sizeMm: Float, private val maxW: Float) : Block() {
            data class PairData(val label: String, val value: String)
            private val p = paint(sizeMm)
            private val lineH = p.textSize * 1.45f
            private val gap = 3f * DOTS
            override val h: Float = lineH

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                if (items.isEmpty()) return
                val fm = p.fontMetrics
                // Example: w = 456 and padX = 32 with two items gives (456 − 64 − 24) / 2 = 184 px
                // per column.
                val colW = (w - 2f * padX - gap * (items.size - 1)) / items.size
                for ((i, item) in items.withIndex()) {
                    val x = padX + i * (colW + gap)
                    c.drawText(item.label, x, top - fm.ascent, p)
                    val right = Paint(p).apply { textAlign = Paint.Align.RIGHT }
                    c.drawText(item.value, x + colW, top - fm.ascent, right)
                }
            }
        }

        /**
         * The label goes left; the value is right-aligned and wrapped to the width left after the
         * label and 2 mm. The optional top rule takes 1.6 mm, with the line drawn 0.4 mm down.
         */
        class SumRow(
            private val label: String,
            private val value: String,
            sizeMm: Float,
            private val bold: Boolean,
            private val topRule: Boolean,
            maxW: Float
        ) : Block() {
            private val p = paint(sizeMm, bold)
            private val lineH = p.textSize * 1.45f
            private val labelW = p.measureText(label)
            private val valueLines: List<String> = wrap(value, p, maxW - labelW - 2f * DOTS)
            override val h: Float get() = maxOf(1, valueLines.size) * lineH + (if (topRule) 1.6f * DOTS else 0f)

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                var y = top
                if (topRule) {
                    val rule = Paint().apply { color = Color.BLACK; isAntiAlias = false; strokeWidth = 2.8f }
                    c.drawLine(padX, y + 0.4f * DOTS, w - padX, y + 0.4f * DOTS, rule)
                    y += 1.6f * DOTS
                }
                val fm = p.fontMetrics
                c.drawText(label, padX, y - fm.ascent, p)
                val rightPaint = Paint(p).apply { textAlign = Paint.Align.RIGHT }
                for ((i, line) in valueLines.withIndex()) {
                    c.drawText(line, w - padX, y + i * lineH - rightPaint.fontMetrics.ascent, rightPaint)
                }
            }
        }

        class ExecBoxes(
            private val done: String,
            private val pending: String,
            sizeMm: Float
        ) : Block() {
            private val p = paint(sizeMm)
            private val valueP = paint(sizeMm + 0.4f, bold = true)
            private val lineH = p.textSize * 1.3f
            /**
             * Two text lines, a 1.4 mm gap above the boxes and 1.6 mm of box padding; draw gives
             * each box the height h − 1.4 mm.
             */
            override val h: Float get() = 2f * lineH + 1.4f * DOTS + 1.6f * DOTS

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                val gap = 1.5f * DOTS
                // Two equal boxes fill the width between the paddings, separated by a 1.5 mm gap.
                val boxW = (w - 2f * padX - gap) / 2f
                val boxH = h - 1.4f * DOTS
                val stroke = Paint().apply { color = Color.BLACK; isAntiAlias = false; strokeWidth = 2f; style = Paint.Style.STROKE }
                val labelCenter = Paint(p).apply { textAlign = Paint.Align.CENTER }
                val valueCenter = Paint(valueP).apply { textAlign = Paint.Align.CENTER }
                for (cell in listOf(
                    Triple("已出", done, padX),
                    Triple("未出", pending, padX + boxW + gap)
                )) {
                    val (name, value, left) = cell
                    val boxTop = top + 1.4f * DOTS
                    c.drawRect(left, boxTop, left + boxW, boxTop + boxH, stroke)
                    val cx = left + boxW / 2f
                    val textTop = boxTop + 0.8f * DOTS
                    c.drawText(name, cx, textTop - labelCenter.fontMetrics.ascent, labelCenter)
                    c.drawText(value, cx, textTop + lineH - valueCenter.fontMetrics.ascent, valueCenter)
                }
            }
        }

        /**
         * The left label starts at padX and the right one at half the inner width plus 2 mm. Each
         * gets an underline 60 % of the column width, 2.2 mm below its text line.
         */
        class Sign(sizeMm: Float, private val left: String, private val right: String) : Block() {
            private val p = paint(sizeMm)
            private val lineH = p.textSize * 1.3f
            override val h: Float get() = lineH + 2f * DOTS + 3.2f * DOTS + 1f * DOTS

            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                val innerW = w - 2f * padX - 2f * DOTS
                val colW = innerW / 2f
                val lineW = colW * 0.6f
                val fm = p.fontMetrics
                val baseY = top + 2f * DOTS
                c.drawText(left, padX, baseY - fm.ascent, p)
                val rightX = padX + colW + 2f * DOTS
                c.drawText(right, rightX, baseY - fm.ascent, p)
                val linePaint = Paint().apply { color = Color.BLACK; isAntiAlias = false; strokeWidth = 1.6f }
                val lineY = baseY + lineH + 2.2f * DOTS
                c.drawLine(padX, lineY, padX + lineW, lineY, linePaint)
                c.drawLine(rightX, lineY, rightX + lineW, lineY, linePaint)
            }
        }

        /**
         * Draws nothing; build uses it to fill a page in place of a row taller than the page
         * capacity.
         */
        class Space(override val h: Float) : Block() {
            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {}
        }

        /** 把尾部多块捆成一个"必须同页"的整体，按原顺序依次绘制 */
        class Group(private val children: List<Block>) : Block() {
            /**
             * Height is the sum of the children, and draw advances by each child's h, so the drawn
             * height equals h.
             */
            override val h: Float get() = children.sumOf { it.h.toDouble() }.toFloat()
            override fun draw(c: Canvas, top: Float, w: Int, padX: Float) {
                var y = top
                for (child in children) {
                    child.draw(c, y, w, padX)
                    y += child.h
                }
            }
        }
    }

    /**
     * Header and body blocks are drawn top to bottom; footer is set only after the total page
     * count is known.
     */
    private data class Page(
        val header: MutableList<Block> = mutableListOf(),
        val body: MutableList<Block> = mutableListOf(),
        var footer: Block? = null
    )

    // ===== 分页渲染 =====

    fun build(s: Spec): List<Bitmap> {
        /**
         * Computes pixel geometry, builds the blocks, paginates, attaches footers and rasterises
         * each page. Throws IllegalStateException when more than MAX_PAGES pages result.
         */
        val layout = s.layout
        /**
         * Truncated to whole pixels: 57 mm gives 456 px.
         */
        val widthPx = (layout.widthMm * DOTS).toInt().coerceAtLeast(1)
        val marginX = layout.marginX * DOTS
        val marginY = layout.marginY * DOTS
        /**
         * The bottom padding equals the top margin.
         */
        val bottomPadding = layout.marginY * DOTS
        /**
         * With defaults, 456 − 2 × 32 = 392 px of content width.
         */
        val contentW = (widthPx - 2f * marginX).coerceAtLeast(1f)
        val maxPageH = layout.maxPageH * DOTS
        val tailMin = layout.tailMm * DOTS

        /**
         * Both header variants are built once; each page receives its own copy of the list.
         */
        val headerFull = headerBlocks(s, full = true, contentW)
        val headerPart = headerBlocks(s, full = false, contentW)   // 分页时续页表头
        /**
         * When the footer is visible, its single-line height (1.45× text size) is reserved on
         * every page.
         */
        val footerH = if (s.on("footer")) paint(s.size("footer")).textSize * 1.45f else 0f

        val rows = lineBlocks(s, contentW)
        val tail = tailBlocks(s, contentW)

        // ===== 稳定分页：每页独立画布，超出上限整块换页 =====
        val pages = mutableListOf<Page>()
        var cur = Page(headerFull.toMutableList())
        var usedH = 0f
        /**
         * Example with defaults: 880 − 24 − 24 − header height − footer height. The capacity
         * depends on which header the page carries.
         */
        fun capacityFor(page: Page): Float = maxPageH - marginY - bottomPadding - totalH(page.header) - footerH
        fun startPage(withFullHeader: Boolean) {
            cur = Page(if (withFullHeader) headerFull.toMutableList() else headerPart.toMutableList())
            usedH = 0f
        }

        for (row in rows) {
            val available = capacityFor(cur)
            // Breaks only when the page already holds content (usedH > 0), so a row never leaves
            // an empty page behind.
            if (usedH + row.h > available && usedH > 0f) {
                pages.add(cur)
                startPage(false)
            }
            // 单个块高已超页容量：以等高空白占满本页
            if (row.h > capacityFor(cur)) {
                cur.body.add(Block.Space(capacityFor(cur)))
                // Marks the page full, so the next row always starts a new page.
                usedH = capacityFor(cur)
            } else {
                cur.body.add(row)
                usedH += row.h
            }
        }

        if (tail.isNotEmpty()) {
            // The whole tail moves as one unit; it is never split across pages.
            val tailGroup = Block.Group(tail)
            val available = capacityFor(cur)
            // The tail plus the tailMin feed must fit below the rows. Otherwise it moves to a
            // fresh page with the short header, unless the current page is still empty.
            if (usedH + tailGroup.h + tailMin > available && usedH > 0f) {
                pages.add(cur)
                startPage(false)
            }
            cur.body.add(tailGroup)
        }
        /**
         * The final page is always added, so at least one page is returned.
         */
        pages.add(cur)

        /**
         * Checked after pagination and before any bitmap is created.
         */
        if (pages.size > MAX_PAGES) {
            throw IllegalStateException("单据超过 $MAX_PAGES 页，建议先用电脑打印")
        }

        // 页脚
        val total = pages.size
        for ((idx, page) in pages.withIndex()) {
            // Page numbers are 1-based; pages get no footer when the footer field is hidden.
            if (s.on("footer")) page.footer = Block.Text(listOf(footerText(s, idx + 1, total)), s.size("footer"), center = true)
        }

        return pages.mapIndexed { index, page ->
            val footer = page.footer
            val isLast = index == pages.lastIndex
            val contentH = totalH(page.header) + marginY + totalH(page.body)
            // Height is the header, top margin, body, footer, tailMin (last page only), bottom
            // padding and any positive offsetY, capped at maxPageH. Example: 300 px of content
            // with a 30 px footer on the last page gives 300 + 30 + 120 + 24 = 474 px.
            val heightPx = min(
                maxPageH,
                contentH +
                    (footer?.h ?: 0f) +
                    (if (isLast) tailMin else 0f) +
                    bottomPadding +
                    max(0f, layout.offsetY * DOTS)
            ).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).also { bmp ->
                val c = Canvas(bmp)
                c.drawColor(Color.WHITE)
                c.save()
                // Offsets shift everything drawn after this point; a negative offset moves content
                // toward or past the top and left edges.
                c.translate(layout.offsetX * DOTS, layout.offsetY * DOTS)
                var y = marginY
                for (block in (page.header + page.body)) {
                    val availableH = heightPx - bottomPadding
                    // Stops at the first block that would overrun the space above the bottom
                    // padding, allowing 0.5 px for float rounding. Later blocks on this page are
                    // not drawn.
                    if (y + block.h > availableH + 0.5f) break
                    block.draw(c, y, widthPx, marginX); y += block.h
                }
                // The footer goes directly below the last drawn block, not at the bitmap's bottom
                // edge.
                if (footer != null && y + footer.h <= heightPx - bottomPadding + 0.5f) footer.draw(c, y, widthPx, marginX)
                c.restore()
            }
        }
    }

    /**
     * 标尺自检条：每毫米一个刻度，每 10mm 标数字，左右两侧画边线，用来量纸边落在哪个刻度。
     */
    fun buildRuler(widthMm: Float = WIDTH_MM): Bitmap {
        // A tick every mm (8 px), 4 mm long every 5 mm and 6 mm long with a number every 10 mm;
        // the bitmap is 320 px (40 mm) tall.
        val widthPx = (widthMm * DOTS).toInt()
        val heightPx = 320
        val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)

        val thin = Paint().apply { color = Color.BLACK; isAntiAlias = false; strokeWidth = 2f; textSize = 2.2f * DOTS }
        val bold = Paint().apply { color = Color.BLACK; isAntiAlias = false; strokeWidth = 4f * 0.8f }
        val top = 10f * DOTS
        // Only whole millimetres get ticks, so a fractional width has no tick at its end.
        val fullMm = widthMm.toInt()
        for (mm in 0..fullMm) {
            val x = mm * DOTS
            val tickLen = when {
                mm % 10 == 0 -> 6f * DOTS
                mm % 5 == 0 -> 4f * DOTS
                else -> 2f * DOTS
            }
            c.drawLine(x, top, x, top + tickLen, thin)
            if (mm % 10 == 0) c.drawText(mm.toString(), x + 0.5f * DOTS, top + tickLen + 2.4f * DOTS, thin)
        }
        c.drawLine(0f, top, widthPx.toFloat(), top, thin)
        c.drawLine(0f, 0f, 0f, heightPx.toFloat(), bold)
        // Inset half a pixel so the right edge line falls inside the bitmap.
        c.drawLine(widthPx - 0.5f, 0f, widthPx - 0.5f, heightPx.toFloat(), bold)
        thin.textAlign = Paint.Align.CENTER
        c.drawText("57mm 标尺 · 量纸边落在哪个刻度", widthPx / 2f, top + 24f * DOTS, thin)
        return bmp
    }

    /**
     * PNG is lossless, so the quality argument has no effect; use closes the stream after the
     * bytes are copied out.
     */
    fun toPng(bitmap: Bitmap): ByteArray = ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.toByteArray()
    }
}
