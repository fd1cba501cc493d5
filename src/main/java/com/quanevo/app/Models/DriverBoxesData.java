/*
 * Maps one box entry with public fields: box_id plus product_type and a product_type_h variant.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.SerializedName;

public class DriverBoxesData {

    @SerializedName("product_type")
    public String productType;
    @SerializedName("product_type_h")
    public String productTypeH;

    @SerializedName("box_id")
    public String boxId;
}
