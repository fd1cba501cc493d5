/*
 * Empty class that declares no fields, constructor parameters or members.
 */
package com.quanevo.app.Models

class BitPaymentParams
