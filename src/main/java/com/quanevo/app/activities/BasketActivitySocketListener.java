/*
 * Handles a basket update pushed over a socket: the first event argument is JSON for one product,
 * which is parsed with Gson on the activity's UI thread. If the product belongs to the driver now
 * shown, its quantity is copied onto the matching entry in currentDriverProducts and that adapter
 * row is refreshed. Otherwise the entry in allBasketProducts that matches both driver and product
 * is updated with no view refresh. IDs compare case-insensitively, only the first match changes,
 * and nothing happens when no drivers are selected or no entry matches.
 */
package com.quanevo.app.activities;

import android.util.Log;

import com.google.gson.Gson;
import com.quanevo.app.Models.ProductItem;

import java.lang.reflect.Type;

import io.socket.emitter.Emitter;

class BasketActivitySocketListener implements Emitter.Listener{
    final BasketActivity activity;

    BasketActivitySocketListener(BasketActivity activity){
        this.activity = activity;
    }

    @Override
    public void call(final Object... args) {
        // Runs on the UI thread because it edits the lists behind the adapter and calls
        // notifyItemChanged.
        activity.runOnUiThread(() -> {
            Gson gson = new Gson();
            // The token captures ProductItem as the target type, so a single object is read, not a
            // list.
            Type listType = new ProductItemTypeToken(this).getType();
            ProductItem basketProduct = gson.fromJson(args[0].toString(), listType);

            Log.e("UC User", "Recieved data :" + basketProduct.toString());

            if (activity.selectedDrivers != null && activity.selectedDrivers.size() > 0) {
                Log.e("UC", "Selected Driver Name : " + activity.selectedDrivers.get(activity.currentDriverIndex).getDriverName());

                if (activity.selectedDrivers.get(activity.currentDriverIndex).getDriverId().equalsIgnoreCase(basketProduct.getDriverId())) {
                    int index = -1;
                    for(int i = 0; i < activity.currentDriverProducts.size(); i++) {
                        if(activity.currentDriverProducts.get(i).getProductID().equalsIgnoreCase(basketProduct.getProductID())) {
                            index = i;
                            break;
                        }
                    }

                    if(index != -1) {
                        activity.currentDriverProducts.get(index).setQuantity(basketProduct.getQuantity());
                        activity.mBasketItemsAdapter.notifyItemChanged(index);
                    }
                } else{
                    if (activity.allBasketProducts != null && activity.allBasketProducts.size() > 0) {
                        int index = -1;
                        for(int i = 0; i < activity.allBasketProducts.size(); i++) {
                            if(activity.allBasketProducts.get(i).getDriverId().equalsIgnoreCase(basketProduct.getDriverId()) && activity.allBasketProducts.get(i).getProductID().equalsIgnoreCase(basketProduct.getProductID())) {
                                index = i;
                                break;
                            }
                        }

                        if(index != -1) {
                            activity.allBasketProducts.get(index).setQuantity(basketProduct.getQuantity());
                        }
                    }
                }
            }
        });
    }
}
