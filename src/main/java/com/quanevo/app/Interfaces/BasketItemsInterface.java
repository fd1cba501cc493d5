/*
 * Callback set a basket list uses to make its host refresh basket data and call showPD or hidePD.
 */
package com.quanevo.app.Interfaces;

public interface BasketItemsInterface {
    void refreshBasketData();

    void showPD();

    void hidePD();
}
