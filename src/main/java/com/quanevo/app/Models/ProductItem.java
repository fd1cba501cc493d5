/*
 * Gson target for a product row in driver product lists, the basket and socket payloads. Besides
 * the server's fields it carries basketItemType, which the basket sets itself. Setters for name,
 * image, price, both quantities, the favourite flag and that type let a row be rewritten locally
 * before it is serialised again.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One product of "driver_product_data", "basket_products" and "payload". Gson also writes it back
 * for the socket, so the keys are the server's.
 */
public class ProductItem {
    /**
     * A string here, unlike DealDiscount's int product_id.
     */
    @SerializedName("product_id")
    @Expose
    private String productID;
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    @SerializedName("box_id")
    @Expose
    private String boxId;
    @SerializedName("warehouse_id")
    @Expose
    private String warehouseId;
    @SerializedName("product_name")
    @Expose
    private String name;
    @SerializedName("product_name_h")
    @Expose
    private String nameH;
    @SerializedName("product_image")
    @Expose
    private String image;
    /**
     * Boxed, so a missing price is null rather than 0.
     */
    @SerializedName("price")
    @Expose
    private Float price;
    @SerializedName("quantity")
    @Expose
    private Integer quantity;
    @SerializedName("cart_quantity")
    @Expose
    private Integer cartQuantity;
    /**
     * Primitive int, so a missing cart_expire_time reads as 0.
     */
    @SerializedName("cart_expire_time")
    @Expose
    private int cartExpireTime;
    /**
     * An int flag, 0 when fav_status is absent from the JSON.
     */
    @SerializedName("fav_status")
    @Expose
    private int favStatus;
    /**
     * discount and discount_type are plain strings; no parsing happens here.
     */
    @SerializedName("discount")
    @Expose
    private String discount;
    @SerializedName("discount_type")
    @Expose
    private String discountType;
    @SerializedName("coupon_type")
    @Expose
    private String couponType;
    /**
     * special_price stays a string beside the Float price.
     */
    @SerializedName("special_price")
    @Expose
    private String specialPrice;
    /**
     * "" for a product from the server; "1" for a discount row the basket adds itself.
     */
    @SerializedName("basket_item_type")
    @Expose
    private String basketItemType = "";

    public String getProductID() {
        return productID;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getBoxId() {
        return boxId;
    }

    public String getWarehouseID() {
        return warehouseId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameH() {
        return nameH;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    /**
     * Setting quantity does not touch cartQuantity; each setter changes one field only.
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

    public int getCartExpireTime() {
        return cartExpireTime;
    }

    public int getFavStatus() {
        return favStatus;
    }

    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public String getDiscount() {
        return discount;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getSpecialPrice() {
        return specialPrice;
    }

    public String getBasketItemType() {
        return basketItemType;
    }

    /**
     * Gson builds this class through its no-argument constructor, so the "" default survives when
     * basket_item_type is absent. It is replaced only by a value in the JSON or by this setter.
     */
    public void setBasketItemType(String basketItemType) {
        this.basketItemType = basketItemType;
    }
}
