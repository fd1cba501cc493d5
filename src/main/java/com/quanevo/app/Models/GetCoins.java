package com.quanevo.app.Models;

/**
 * Common's "get_coins". No screen reads its fields.
 */
public class GetCoins {
}
