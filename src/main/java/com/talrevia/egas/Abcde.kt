/*
 * Scores a 256×256 ARGB crop on four image indicators and counts how many pass fixed thresholds.
 * analyse turns the pixels into an inverted luminance map and thresholds it into a binary mask,
 * tracking the mask's inclusive bounding box. Mirror mismatch, a perimeter-to-area ratio, coarse
 * colour bins and area coverage are then all read from that one shared mask and box. reflMismatch
 * and min1 are helpers used only by analyse.
 */
package com.talrevia.egas

import kotlin.math.sqrt

/**
 * ABCD-style mole analysis from a 256×256 crop.
 *
 * Computes four independent indicators and reports how many of them fire.
 * The thresholds are heuristic.
 */
object Abcde {

    /**
     * display holds the formatted value shown to users, and progress is that value scaled against
     * a fixed reference and capped at 1 by min1.
     */
    data class Flag(
        val key: String,
        val name: String,
        val sub: String,
        val display: String,
        val on: Boolean,
        val progress: Float
    )

    /**
     * onCount is the number of flags whose on field is true.
     */
    data class Result(val flags: List<Flag>, val onCount: Int)

    const val N = 256

    /**
     * argb is read row-major at y * N + x, so it must hold at least N * N pixels.
     */
    fun analyse(argb: IntArray): Result {
        // ---- build an inverted luminance map: darker pixels score higher ----
        // Pixels above mean + 0.4 * std of that map are treated as lesion.
        val gray = FloatArray(N * N)
        var sum = 0.0
        for (i in gray.indices) {
            val c = argb[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val lum = (r + g + b) / 3f
            gray[i] = 255f - lum // invert: dark becomes high
            sum += gray[i]
        }
        // These are population statistics over all pixels; in a perfectly uniform image std is 0,
        // so the threshold equals the mean and no pixel passes the strict comparison.
        val mean = sum / (N * N)
        var varSum = 0.0
        for (v in gray) varSum += (v - mean) * (v - mean)
        val std = sqrt(varSum / (N * N))
        val threshold = mean + 0.4 * std

        // ---- global binary mask ----
        var mask = IntArray(N * N) // 1 = object
        var count = 0
        var minX = N; var minY = N; var maxX = 0; var maxY = 0
        for (y in 0 until N) for (x in 0 until N) {
            val idx = y * N + x
            if (gray[idx] > threshold) {
                mask[idx] = 1; count++
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }

        // fallback if too little found
        if (count < 200) {
            count = 0
            for (i in mask.indices) mask[i] = if (gray[i] > mean) 1 else 0
            minX = N; minY = N; maxX = 0; maxY = 0
            for (y in 0 until N) for (x in 0 until N) {
                if (mask[y * N + x] == 1) {
                    count++
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }

        // With fewer than 50 mask pixels, all four flags come back off with a dash and zero
        // progress.
        if (count < 50) {
            // Give up gracefully – everything off
            val none = listOf(
                Flag("A", "Asymmetry", "shape unevenness", "—", false, 0f),
                Flag("B", "Border", "edge irregularity", "—", false, 0f),
                Flag("C", "Colour", "distinct colours", "—", false, 0f),
                Flag("D", "Diameter", "relative size", "—", false, 0f)
            )
            return Result(none, 0)
        }

        // The bounds are inclusive, so a mask one column wide gives bw = 1.
        val bw = maxX - minX + 1
        val bh = maxY - minY + 1

        // ---- A: Asymmetry (horizontal + vertical mirror mismatch) ----
        val aScore = (reflMismatch(minY, maxY, minX, maxX, mask, N, horiz = true) +
                reflMismatch(minY, maxY, minX, maxX, mask, N, horiz = false)) / 2.0
        // Each mirror score lies between 0 and 1, so their average does too.
        val aOn = aScore > 0.32
        val aDisp = "%.2f".format(aScore)

        // ---- B: Border irregularity (perimeter² / (4π · area)) ----
        var perim = 0
        for (y in minY..maxY) for (x in minX..maxX) {
            val idx = y * N + x
            if (mask[idx] == 0) continue
            // The image-edge tests come first and short-circuit, so the neighbour lookups never
            // index outside the array.
            val edge = x == 0 || x == N - 1 || y == 0 || y == N - 1 ||
                    mask[idx - 1] == 0 || mask[idx + 1] == 0 ||
                    mask[idx - N] == 0 || mask[idx + N] == 0
            if (edge) perim++
        }
        // A filled 20×20 square has 400 pixels and 76 edge pixels, giving 76² / (400 · 4π) ≈ 1.15,
        // which stays below the 3.2 cut-off.
        val comp = if (count > 0) perim.toDouble() * perim / (count * 4.0 * Math.PI) else 0.0
        val bOn = comp > 3.2
        val bDisp = "%.1f×".format(comp)

        // ---- C: Colour variegation (distinct colours inside mask, 2-bit) ----
        val colours = HashSet<Int>()
        for (i in mask.indices) if (mask[i] == 1) {
            val c = argb[i]
            // Keeping the top 2 bits of each channel gives 4 levels per channel, so the 6-bit key
            // allows at most 64 bins.
            val r = ((c shr 16) and 0xFF) shr 6
            val g = ((c shr 8) and 0xFF) shr 6
            val b = (c and 0xFF) shr 6
            colours.add((r shl 4) or (g shl 2) or b)
        }
        val cCount = colours.size
        val cOn = cCount > 10
        val cDisp = "$cCount"

        // ---- D: Diameter (shown as bbox size, flagged by area coverage) ----
        val diameterFrac = maxOf(bw, bh).toDouble() / N
        val coverage = count.toDouble() / (N * N)
        val dOn = coverage > 0.28
        val dDisp = "${(diameterFrac * 100).toInt()}%"

        val flags = listOf(
            Flag("A", "Asymmetry", "shape unevenness", aDisp, aOn, min1((aScore / 0.6).toFloat())),
            Flag("B", "Border", "edge irregularity", bDisp, bOn, min1(((comp - 1) / 6).toFloat())),
            Flag("C", "Colour", "distinct colours", cDisp, cOn, min1(cCount / 24f)),
            Flag("D", "Diameter", "relative size", dDisp, dOn, min1((coverage / 0.5).toFloat()))
        )
        return Result(flags, flags.count { it.on })
    }

    /**
     * Only values above 1 are clamped.
     */
    private fun min1(v: Float): Float = if (v > 1f) 1f else v

    private fun reflMismatch(
        minY: Int, maxY: Int, minX: Int, maxX: Int,
        mask: IntArray, n: Int, horiz: Boolean
    ): Double {
        var diff = 0
        var tot = 0
        // Each pixel in the box is compared with its mirror across the box centre; tot counts
        // pairs where either pixel is set, and the result is 0 when none are.
        for (y in minY..maxY) for (x in minX..maxX) {
            val a = mask[y * n + x]
            val rx = if (horiz) minX + maxX - x else x
            val ry = if (horiz) y else minY + maxY - y
            val b = mask[ry * n + rx]
            if (a != b) diff++
            if (a == 1 || b == 1) tot++
        }
        return if (tot > 0) diff.toDouble() / tot else 0.0
    }
}
