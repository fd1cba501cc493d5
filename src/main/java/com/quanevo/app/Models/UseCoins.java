package com.quanevo.app.Models;

/**
 * Common's "use_coins". No screen reads its fields.
 */
public class UseCoins {
}
