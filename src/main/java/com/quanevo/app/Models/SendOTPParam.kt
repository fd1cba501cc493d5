/*
 * Parameter holder with phone code, number and user id, plus a forceOTP boolean.
 */
package com.quanevo.app.Models

class SendOTPParam(
    val phone_code: String,
    val phone_no: String,
    val user_id: String,
    val forceOTP: Boolean
)
