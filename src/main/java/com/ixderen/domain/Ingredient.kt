/*
 * Models one recipe ingredient and renders it as text, scaling any quantity by a rational factor
 * before joining it with the unit, name and preparation.
 */
package com.ixderen.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Ingredient(
    val id: String = UUID.randomUUID().toString(),
    val section: String = "",
    val quantity: IngredientQuantity? = null,
    val unit: String = "",
    val name: String,
    val preparation: String = "",
    val originalText: String = "",
) {
    /** "1 1/2 cups Granny Smith apples, peeled and sliced" */
    fun display(factor: Rational = Rational.ONE): String {
        val sb = StringBuilder()
        // A null quantity or blank scaled text adds nothing, so the result never starts with a
        // stray space.
        quantity?.scaledBy(factor)?.display()?.let { if (it.isNotBlank()) sb.append(it).append(' ') }
        if (unit.isNotBlank()) sb.append(unit).append(' ')
        sb.append(name)
        if (preparation.isNotBlank()) sb.append(", ").append(preparation)
        return sb.toString()
    }
}
