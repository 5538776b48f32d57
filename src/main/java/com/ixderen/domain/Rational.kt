/*
 * Exact fraction arithmetic for quantities and servings. The arithmetic operators all go through
 * of(), which reduces the result and moves the sign to the numerator. parse reads whole numbers,
 * fractions, mixed numbers, vulgar fraction characters and decimals. friendly() writes a value
 * back as a whole number, a fraction or a mixed number.
 */
package com.ixderen.domain

import kotlinx.serialization.Serializable

/**
 * An exact fraction kept in lowest terms with a positive denominator, so equal values compare
 * and serialize alike.
 */
@Serializable
data class Rational(val numerator: Long, val denominator: Long = 1) {
    init {
        // The constructor only checks the sign and does not reduce. Rational(2, 4) stays 2/4, and
        // only of() reduces.
        require(denominator > 0) { "denominator must be positive" }
    }

    /**
     * Example: 1/2 + 1/3 is of(1*3 + 1*2, 2*3), which gives 5/6.
     */
    operator fun plus(other: Rational): Rational =
        of(numerator * other.denominator + other.numerator * denominator, denominator * other.denominator)

    operator fun times(other: Rational): Rational =
        of(numerator * other.numerator, denominator * other.denominator)

    /**
     * Dividing by ZERO makes the denominator 0, so of() throws IllegalArgumentException.
     */
    operator fun div(other: Rational): Rational =
        of(numerator * other.denominator, denominator * other.numerator)

    /** "2", "3/4" or "1 1/2". */
    fun friendly(): String {
        // Long division truncates toward zero, so -3/2 gives whole -1 and rest 1, written "-1
        // 1/2".
        val whole = numerator / denominator
        val rest = kotlin.math.abs(numerator % denominator)
        return when {
            rest == 0L -> whole.toString()
            // With no whole part, the sign is kept from the numerator: -1/2 gives whole 0 and rest
            // 1, written "-1/2".
            whole == 0L -> "${if (numerator < 0) "-" else ""}$rest/$denominator"
            else -> "$whole $rest/$denominator"
        }
    }

    fun toServingsDisplay(): String = friendly()

    companion object {
        val ZERO = Rational(0)
        val ONE = Rational(1)

        private val vulgarFractions = mapOf(
            '½' to of(1, 2), '⅓' to of(1, 3), '⅔' to of(2, 3), '¼' to of(1, 4), '¾' to of(3, 4),
            '⅕' to of(1, 5), '⅖' to of(2, 5), '⅗' to of(3, 5), '⅘' to of(4, 5), '⅙' to of(1, 6),
            '⅚' to of(5, 6), '⅛' to of(1, 8), '⅜' to of(3, 8), '⅝' to of(5, 8), '⅞' to of(7, 8),
        )

        fun of(numerator: Long, denominator: Long): Rational {
            require(denominator != 0L) { "denominator must not be zero" }
            val sign = if (denominator < 0) -1 else 1
            // Example: of(2, -4) has sign -1 and divisor 2, giving -1/2. of(0, 5) has divisor 5,
            // giving 0/1.
            val divisor = gcd(kotlin.math.abs(numerator), kotlin.math.abs(denominator)).coerceAtLeast(1)
            return Rational(sign * numerator / divisor, sign * denominator / divisor)
        }

        /** Reads "2", "1/2", "1 1/2", "1½", "½" and "0.75"; anything else gives null. */
        fun parse(text: String): Rational? {
            val value = text.trim()
            if (value.isEmpty()) return null
            val last = value.last()
            // "1½" leaves "1" before the character and gives 3/2. A part that is not a whole
            // number, such as "a½", gives null.
            vulgarFractions[last]?.let { fraction ->
                val whole = value.dropLast(1).trim()
                return if (whole.isEmpty()) fraction else whole.toLongOrNull()?.let { Rational(it) + fraction }
            }
            Regex("""(\d+)\s+(\d+)/(\d+)""").matchEntire(value)?.let { match ->
                val (whole, top, bottom) = match.destructured
                // "1 1/2" gives 1 + 1/2 = 3/2. A zero bottom gives null instead of throwing.
                return if (bottom.toLong() == 0L) null else Rational(whole.toLong()) + of(top.toLong(), bottom.toLong())
            }
            Regex("""(\d+)/(\d+)""").matchEntire(value)?.let { match ->
                val (top, bottom) = match.destructured
                return if (bottom.toLong() == 0L) null else of(top.toLong(), bottom.toLong())
            }
            // Accepts "2", "0.75" and ".5". Signs, commas and anything else give null.
            Regex("""\d*\.?\d+""").matchEntire(value) ?: return null
            val decimal = value.toBigDecimal()
            // "0.75" has unscaled value 75 and scale 2, so it becomes of(75, 100), which is 3/4.
            // "2" has scale 0 and becomes 2/1.
            return of(decimal.unscaledValue().toLong(), java.math.BigInteger.TEN.pow(decimal.scale().coerceAtLeast(0)).toLong())
        }

        private tailrec fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)
    }
}
