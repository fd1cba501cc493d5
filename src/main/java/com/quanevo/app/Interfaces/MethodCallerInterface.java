/*
 * Host callback for product screens: reload products, open one product's details, call showPD or
 * hidePD, prompt to continue or check out, and refresh the basket count.
 */
package com.quanevo.app.Interfaces;

import com.quanevo.app.Models.ProductItem;

public interface MethodCallerInterface {
    void getProductsList();
    void goToProductDetails(ProductItem productItem);
    void showPD();
    void hidePD();
    void showContinueOrCheckoutPopUp();
    void callGetBasketCountApi();
     /**
      * Empty default body, so implementers may leave logout unhandled.
      */
     default void logoutFromApp(){

     }


}
