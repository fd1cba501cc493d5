/*
 * Gson type token that captures ProductItem as its type argument and holds the socket listener
 * that creates it.
 */
package com.quanevo.app.activities;

import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Models.ProductItem;

class ProductItemTypeToken extends TypeToken<ProductItem>{
    final BasketActivitySocketListener listener;

    ProductItemTypeToken(BasketActivitySocketListener listener){
        super();
        this.listener = listener;
    }
}
