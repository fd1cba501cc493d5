/*
 * Single-method callback that passes the chosen Driver back to the home screen.
 */
package com.quanevo.app.Interfaces;

import com.quanevo.app.Models.Driver;

public interface DriversListInterface {

    void goBackToHomeScreenWithDriverId(Driver driver);

}
