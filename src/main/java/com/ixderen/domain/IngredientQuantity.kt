/*
 * Models an ingredient amount as an exact rational, a rational range or free text, each
 * serializable and able to render itself for display or return a copy scaled by a rational factor.
 */
package com.ixderen.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface IngredientQuantity {
    fun display(): String

    fun scaledBy(factor: Rational): IngredientQuantity

    /**
     * The SerialName values tag each subtype in serialized output, so renaming one stops stored
     * data with the old tag from being read.
     */
    @Serializable
    @SerialName("exact")
    data class Exact(val value: Rational) : IngredientQuantity {
        override fun display(): String = value.friendly()
        override fun scaledBy(factor: Rational): Exact = copy(value = value * factor)
    }

    @Serializable
    @SerialName("range")
    data class Range(val minimum: Rational, val maximum: Rational) : IngredientQuantity {
        override fun display(): String = "${minimum.friendly()}–${maximum.friendly()}"
        /**
         * Both bounds are multiplied by the same factor through copy, leaving the original range
         * unchanged.
         */
        override fun scaledBy(factor: Rational): Range =
            copy(minimum = minimum * factor, maximum = maximum * factor)
    }

    @Serializable
    @SerialName("text")
    data class Text(val value: String) : IngredientQuantity {
        override fun display(): String = value

        // Free-form text cannot be scaled, so it is returned unchanged.
        override fun scaledBy(factor: Rational): Text = this
    }
}
