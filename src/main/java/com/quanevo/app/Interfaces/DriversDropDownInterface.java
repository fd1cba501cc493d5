/*
 * Single-method callback that hands a Driver picked from a drop-down to its host to fetch that
 * driver's products.
 */
package com.quanevo.app.Interfaces;

import com.quanevo.app.Models.Driver;

public interface DriversDropDownInterface {
    void fetchAnotherDriverProducts(Driver driver);
}
