/*
 * Builds synthetic Abcde.N-square ARGB crops, each a uniform skin colour with a mole-coloured
 * shape drawn on it. It checks which ABCD flags Abcde.analyse raises, along with their display
 * text, progress and onCount.
 */
package com.talrevia.egas

import org.junit.Assert.assertEquals
import org.junit.Test

class AbcdeTest {
    private val skin = 0xFFE0B090.toInt()
    private val mole = 0xFF402010.toInt()

    /**
     * Pixels are filled row by row, with x = index % N and y = index / N, matching the layout
     * getPixels produces.
     */
    private fun crop(colour: (x: Int, y: Int) -> Int) =
        IntArray(Abcde.N * Abcde.N) { colour(it % Abcde.N, it / Abcde.N) }

    /**
     * A filled disc centred on (128, 128); the strict < leaves out pixels lying exactly at
     * distance r.
     */
    private fun disc(r: Int, colour: (x: Int, y: Int) -> Int = { _, _ -> mole }) =
        crop { x, y -> if ((x - 128) * (x - 128) + (y - 128) * (y - 128) < r * r) colour(x, y) else skin }

    private fun shown(res: Abcde.Result) = res.flags.map { "${it.key} ${it.display} ${it.on}" }

    @Test
    fun roundDarkMoleOnSkinRaisesNoFlag() {
        val res = Abcde.analyse(disc(40))
        assertEquals(listOf("A 0.00 false", "B 0.8× false", "C 1 false", "D 30% false"), shown(res))
        assertEquals(0, res.onCount)
    }

    @Test
    fun eachIndicatorFiresOnALesionMadeForIt() {
        val box = 78..177
        // Only cells with x < y inside the 100×100 box are filled, leaving a right triangle that
        // is not symmetric.
        val triangle = crop { x, y -> if (x in box && y in box && x - 78 < y - 78) mole else skin }
        // Only even columns are filled, giving 50 one-pixel stripes with a jagged border.
        val comb = crop { x, y -> if (x in box && y in box && x % 2 == 0) mole else skin }
        val tones = intArrayOf(0x00, 0x40, 0x80)
        val variegated = disc(40) { x, y ->
            val i = (x + 3 * y) % 27
            (0xFF shl 24) or (tones[i / 9] shl 16) or (tones[i / 3 % 3] shl 8) or tones[i % 3]
        }
        for ((lesion, key) in listOf(triangle to "A", comb to "B", variegated to "C", disc(110) to "D")) {
            val res = Abcde.analyse(lesion)
            // The key passed as the message names the lesion whose assertion failed.
            assertEquals(key, listOf(key), res.flags.filter { it.on }.map { it.key })
            assertEquals(key, 1, res.onCount)
            assertEquals(key, 1f, res.flags.single { it.on }.progress)
        }
    }

    @Test
    fun tooFewPixelsAboveMeanPlusSpreadFallsBackToTheMean() {
        // a 10×10 spot alone passes mean + 0.4·std; the slightly darker left half passes the mean
        val res = Abcde.analyse(crop { x, y -> if (x in 0..9 && y in 0..9) mole else if (x < 128) 0xFFDEDEDE.toInt() else 0xFFE0E0E0.toInt() })
        assertEquals("D 100% true", shown(res)[3])
    }

    @Test
    fun fewerThanFiftyPixelsGivesUp() {
        // A 7×7 square gives 49 mole pixels, one short of fifty.
        val res = Abcde.analyse(crop { x, y -> if (x in 100..106 && y in 100..106) mole else skin })
        assertEquals(List(4) { false }, res.flags.map { it.on })
        assertEquals(List(4) { "—" }, res.flags.map { it.display })
        assertEquals(List(4) { 0f }, res.flags.map { it.progress })
        assertEquals(0, res.onCount)
    }
}
