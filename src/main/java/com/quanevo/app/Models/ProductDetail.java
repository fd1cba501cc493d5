/*
 * Gson target for one product's detail: ids of product, driver and box, names and descriptions
 * with _h variants, images and icons, price, the two quantities, favourite flag and coupon fields.
 * Three setters let a screen change quantity, cart quantity and favourite state in place before
 * the object is shown again or written back out.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * "product_detail" of user_app/product-detail. Gson also writes it to the socket, so the keys it
 * shares with ProductItem are the same.
 */
public class ProductDetail {
    @SerializedName("product_id")
    @Expose
    private String productId;
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    @SerializedName("box_id")
    @Expose
    private String boxId;
    @SerializedName("product_name")
    @Expose
    private String productName;
    @SerializedName("product_name_h")
    @Expose
    private String productNameH;
    @SerializedName("product_desc")
    @Expose
    private String productDesc;
    @SerializedName("product_desc_h")
    @Expose
    private String productDescH;
    @SerializedName("product_image")
    @Expose
    private String productImage;
    @SerializedName("detail_image")
    @Expose
    private String detailImage;
    /**
     * Null, not an empty list, when the response omits product_icons.
     */
    @SerializedName("product_icons")
    @Expose
    private List<String> productIcons;
    /**
     * Boxed Float, so a missing price is null, and unboxing it for arithmetic then throws a
     * NullPointerException.
     */
    @SerializedName("price")
    @Expose
    private Float productPrice;
    /**
     * quantity and cart_quantity are separate keys, each null when absent.
     */
    @SerializedName("quantity")
    @Expose
    private Integer quantity;
    @SerializedName("cart_quantity")
    @Expose
    private Integer cartQuantity;
    /**
     * An int, so an absent fav_status reads as 0.
     */
    @SerializedName("fav_status")
    @Expose
    private int favStatus;
    /**
     * coupon_type is a free string; nothing here limits its values.
     */
    @SerializedName("coupon_type")
    @Expose
    private String couponType;
    /**
     * special_price is a string while price is a Float, so comparing the two needs parsing.
     */
    @SerializedName("special_price")
    @Expose
    private String specialPrice;

    public String getProductId() {
        return productId;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getBoxId() {
        return boxId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductNameH() {
        return productNameH;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductDescH() {
        return productDescH;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getDetailImage() {
        return detailImage;
    }

    public List<String> getProductIcons() {
        return productIcons;
    }

    public Float getProductPrice() {
        return productPrice;
    }

    public Integer getQuantity() {
        return quantity;
    }

    /**
     * Changes only this object; nothing here sends the new value anywhere.
     */
    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getCartQuantity() {
        return cartQuantity;
    }

    public void setCartQuantity(Integer cartQuantity) {
        this.cartQuantity = cartQuantity;
    }

    public int getFavStatus() {
        return favStatus;
    }

    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getSpecialPrice() {
        return specialPrice;
    }
}
