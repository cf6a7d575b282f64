package random

import kotlin.random.Random

/**
 * The random numbers the scenes share: a [Random] backed by Kotlin's default generator, so it
 * offers nextFloat(), nextBoolean(), nextInt(n), nextInt(from, until), nextLong(until) and the rest.
 */
object RandomSource : Random() {
    override fun nextBits(bitCount: Int): Int = Random.Default.nextBits(bitCount)
}
