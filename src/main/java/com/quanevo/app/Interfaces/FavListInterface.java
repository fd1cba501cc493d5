/*
 * Callback pair a favourites list uses to request the continue-or-checkout pop-up and a
 * basket-count refresh.
 */
package com.quanevo.app.Interfaces;

public interface FavListInterface {
    void showContinueOrCheckoutPopUp();

    void callGetBasketCountApi();

}
