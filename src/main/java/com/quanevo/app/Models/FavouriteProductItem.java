/*
 * Holds one favourite-product entry: product id and name (with a product_name_h variant), image,
 * price and discount, box, driver and warehouse ids, stock and cart quantities, several status
 * values, a cart expiry time and a nested driver_list. No constructor is declared, so Gson uses
 * the implicit no-arg constructor and field initialisers run before JSON values are applied. Every
 * field has a getter and a setter, though some accessor names differ from their field names.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FavouriteProductItem {
    /**
     * The initialiser gives 0, and that value survives whenever a reply omits "basket_item_type".
     * An explicit JSON null still overwrites it with null.
     */
    @SerializedName("basket_item_type")
    @Expose
    private Integer basketItemType = 0;

    /**
     * Read from "product_name_h" and kept apart from name, which comes from "product_name". The
     * two are independent strings.
     */
    @SerializedName("product_name_h")
    @Expose
    private String nameH;

    public String getNameH() {
        return nameH;
    }

    public void setNameH(String nameH) {
        this.nameH = nameH;
    }

    /**
     * A nested list of FavProductDriverModel from "driver_list". It stays null when the key is
     * missing.
     */
    @SerializedName("driver_list")
    @Expose
    private List<FavProductDriverModel> driverList;

    /**
     * The getter is getDriversList but the setter is setDriverList, so the two do not pair by
     * name.
     */
    public List<FavProductDriverModel> getDriversList() {
        return driverList;
    }

    public void setDriverList(List<FavProductDriverModel> driverList) {
        this.driverList = driverList;
    }

    /**
     * Stored as a primitive int, so it is 0 when the key is absent. The accessors box and unbox it
     * around that.
     */
    @SerializedName("cart_expire_time")
    @Expose
    private int cartExpireTime;

    /**
     * Autoboxes the int on return, so this getter never returns null.
     */
    public Integer getCartExpireTime() {
        return cartExpireTime;
    }

    /**
     * Unboxes its argument, so passing null throws NullPointerException.
     */
    public void setCartExpireTime(Integer integer) {
        this.cartExpireTime = integer;
    }

    @SerializedName("available_status")
    @Expose
    private String availableStatus;
    @SerializedName("box_id")
    @Expose
    private String boxId;
    @SerializedName("cart_quantity")
    @Expose
    private Integer cartQuantity;
    /**
     * discount arrives as a String, unlike the Float price, so any arithmetic on it first needs a
     * numeric conversion.
     */
    @SerializedName("discount")
    @Expose
    private String discount;
    @SerializedName("discount_type")
    @Expose
    private String discountType;
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    /**
     * favStatus is a primitive int: an absent key leaves 0, and a JSON null is rejected by Gson
     * rather than stored.
     */
    @SerializedName("fav_status")
    @Expose
    private int favStatus;
    @SerializedName("product_image")
    @Expose
    private String image;
    /**
     * The JSON key "available_products" fills maxQuantity, and getMaxQuantity reads that same
     * value.
     */
    @SerializedName("available_products")
    @Expose
    private Integer maxQuantity;
    @SerializedName("product_name")
    @Expose
    private String name;
    /**
     * price is a boxed Float, so a missing price is null, and unboxing it for arithmetic would
     * throw.
     */
    @SerializedName("price")
    @Expose
    private Float price;
    @SerializedName("product_id")
    @Expose
    private String productID;
    @SerializedName("product_status")
    @Expose
    private Integer productStatus;
    @SerializedName("quantity")
    @Expose
    private Integer quantity;
    @SerializedName("range_status")
    @Expose
    private String rangeStatus;
    @SerializedName("warehouse_id")
    @Expose
    private String warehouseId;

    /**
     * The accessors spell it WarehouseID, while the field is warehouseId from "warehouse_id".
     */
    public String getWarehouseID() {
        return warehouseId;
    }

    public void setWarehouseID(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getCartQuantity() {
        return cartQuantity;
    }

    public void setCartQuantity(Integer cartQuantity) {
        this.cartQuantity = cartQuantity;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public Integer getProductStatus() {
        return productStatus;
    }

    public void setProductStatus(Integer productStatus) {
        this.productStatus = productStatus;
    }

    public int getFavStatus() {
        return favStatus;
    }

    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public Integer getBasketItemType() {
        return basketItemType;
    }

    public void setBasketItemType(Integer basketItemType) {
        this.basketItemType = basketItemType;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public String getAvailableStatus() {
        return availableStatus;
    }

    public void setAvailableStatus(String availableStatus) {
        this.availableStatus = availableStatus;
    }

    public String getRangeStatus() {
        return rangeStatus;
    }

    public void setRangeStatus(String rangeStatus) {
        this.rangeStatus = rangeStatus;
    }

}
