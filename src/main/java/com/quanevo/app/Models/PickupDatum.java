package com.quanevo.app.Models;

/**
 * An entry of Common's "pickup_data". No screen reads its fields.
 */
public class PickupDatum {
}
