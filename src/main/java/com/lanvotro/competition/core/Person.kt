/*
 * Records a person's name and squad, with archived defaulting to false.
 */
package com.lanvotro.competition.core

data class Person(
    val id: String = newID(),
    val name: String,
    val squad: String,
    val archived: Boolean = false,
)
