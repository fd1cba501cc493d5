package com.quanevo.app.Models;

/**
 * An entry of Common's "deals". No screen reads its fields.
 */
public class Deal {
}
