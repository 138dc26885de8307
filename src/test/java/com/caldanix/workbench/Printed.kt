package com.caldanix.workbench

import android.graphics.Bitmap
import android.graphics.Color

/** Pixels darker than mid-grey. */
fun darkPixels(bitmap: Bitmap): Int {
    var n = 0
    for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) if (dark(bitmap.getPixel(x, y))) n++
    return n
}

/** True when both bitmaps have the same size and the same dark pixels. */
fun sameInk(a: Bitmap, b: Bitmap): Boolean {
    if (a.width != b.width || a.height != b.height) return false
    for (y in 0 until a.height) for (x in 0 until a.width) {
        if (dark(a.getPixel(x, y)) != dark(b.getPixel(x, y))) return false
    }
    return true
}

private fun dark(c: Int) = Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128_000
