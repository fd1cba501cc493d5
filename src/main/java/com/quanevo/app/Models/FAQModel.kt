/*
 * Immutable data class for one FAQ entry, holding question and answer texts and an order number.
 */
package com.quanevo.app.Models

data class FAQModel (
     val question: String,
     val answer: String,
     val order: Int,
     val _id: String,
     val answer_h: String,
     val question_h: String,
)
