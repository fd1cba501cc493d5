/*
 * Two-way hook: emitData sends a changed ProductItem out and listenData receives one.
 */
package com.quanevo.app.Interfaces;

import com.quanevo.app.Models.ProductItem;

public interface  UpdateProductListener {

    void emitData(ProductItem product);
    void listenData(ProductItem product);
}
