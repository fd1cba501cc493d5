/*
 * Holds one parsed API reply: message and status, plus one field for each top-level key a reply
 * may carry, from user and register data through drivers, products, basket, orders, deals,
 * notifications and timers to coins. Gson fills only the keys that appear and leaves every other
 * field null. Callers therefore read the getter for the payload their endpoint sends and must
 * allow for null. Several getters are named for their use rather than their key, such as
 * getBasketCount for "data" and getDeletedItem for "payload".
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Accessors do no checks or copying. A missing or JSON-null key gives null, while an empty JSON
 * array gives a list of size 0, so the two cases stay distinguishable.
 */
public class Common {
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * status is a boxed Integer, so it is null when a reply has no "status" key. Unboxing
     * getStatus() into an int then throws NullPointerException.
     */
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("user_data")
    @Expose
    private UserData userData;
    @SerializedName("register_data")
    @Expose
    private RegisterData registerData;
    /**
     * The generic "data" key is bound to Integer. A numeric string such as "3" still parses, but
     * an object, an array or a non-numeric string makes Gson throw JsonSyntaxException for the
     * whole reply, not just this field.
     */
    @SerializedName("data")
    @Expose
    private Integer basketCount;
    /**
     * The whole driver_location_data list, read as in CommonTemp. This is a
     * different list from selectedDrivers, which comes from "driver_data".
     */
    @SerializedName("driver_location_data")
    @Expose
    private List<Driver> driverList;
    @SerializedName("driver_product_data")
    @Expose
    private List<ProductItem> driverProductData = null;
    /**
     * Only getDeletedItem reads this field and no setter writes it, so deserialisation is the only
     * way it gets a value.
     */
    @SerializedName("payload")
    @Expose
    private ProductItem productItem = null;
    @SerializedName("basket_products")
    @Expose
    private List<ProductItem> basketProducts = null;
    @SerializedName("driver_data")
    @Expose
    private List<Driver> selectedDrivers = null;
    @SerializedName("pickup_data")
    @Expose
    private List<PickupDatum> pickupData = null;
    @SerializedName("product_detail")
    @Expose
    private ProductDetail productDetail;
    /**
     * "discount" maps to CouponDiscount, while the separate "deal_discount" key maps to
     * DealDiscount. Each has its own getter and the two are never merged.
     */
    @SerializedName("discount")
    @Expose
    private CouponDiscount couponDiscount;
    @SerializedName("favourite_products")
    @Expose
    private List<FavouriteProductItem> favouriteProducts = null;
    @SerializedName("order_data")
    @Expose
    private List<OrderDatum> myOrdersData = null;
    @SerializedName("product_data")
    @Expose
    private List<ProductInOrderExpansion> productData = null;
    @SerializedName("deals")
    @Expose
    private List<Deal> deals = null;
    @SerializedName("deal_discount")
    @Expose
    private DealDiscount dealDiscount;
    @SerializedName("checkout")
    @Expose
    private Checkout checkout;
    /**
     * Product and user notifications share the ProductNotification type. They are told apart only
     * by which key, and so which getter, they came from.
     */
    @SerializedName("product_notification")
    @Expose
    private List<ProductNotification> productNotifications = null;
    @SerializedName("user_notification")
    @Expose
    private List<ProductNotification> userNotifications = null;
    @SerializedName("user_detail")
    @Expose
    private UserDetail userDetail;

    /**
     * "all_timers" fills durationData. Each entry is a DurationDatum carrying a driver id, name,
     * duration and time left.
     */
    @SerializedName("all_timers")
    @Expose
    private List<DurationDatum> durationData = null;

    @SerializedName("server_version")
    @Expose
    private String serverVersion;

    /**
     * Three coin keys each bind to their own type: get_coins to GetCoins, coins to Coins and
     * use_coins to UseCoins.
     */
    @SerializedName("get_coins")
    @Expose
    private GetCoins getCoins;

    @SerializedName("coins")
    @Expose
    private Coins coins;

    @SerializedName("use_coins")
    @Expose
    private UseCoins useCoins;

    @SerializedName("coupons")
    @Expose
    private List<AppliedCouponModel> coupons;

    /**
     * The accessor names say "applied coupons" although the field and its key are plain "coupons".
     */
    public List<AppliedCouponModel> getAppliedCoupons() {
        return coupons;
    }

    public void setAppliedCoupons(List<AppliedCouponModel> coupons) {
        this.coupons = coupons;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public RegisterData getRegisterData() {
        return registerData;
    }

    public void setRegisterData(RegisterData registerData) {
        this.registerData = registerData;
    }

    /**
     * getDriversList returns the "driver_location_data" list, whose field is named driverList. The
     * accessor name differs from the field name, so search for both when renaming.
     */
    public List<Driver> getDriversList() {
        return driverList;
    }

    public void setDriversList(List<Driver> driverList) {
        this.driverList = driverList;
    }

    public List<ProductItem> getDriverProductData() {
        return driverProductData;
    }

    public void setDriverProductData(List<ProductItem> driverProductData) {
        this.driverProductData = driverProductData;
    }

    public List<ProductItem> getBasketProducts() {
        return basketProducts;
    }

    public void setBasketProducts(List<ProductItem> basketProducts) {
        this.basketProducts = basketProducts;
    }

    public List<Driver> getSelectedDrivers() {
        return selectedDrivers;
    }

    public void setSelectedDrivers(List<Driver> selectedDrivers) {
        this.selectedDrivers = selectedDrivers;
    }

    public List<PickupDatum> getPickupData() {
        return pickupData;
    }

    public void setPickupData(List<PickupDatum> pickupData) {
        this.pickupData = pickupData;
    }

    public ProductDetail getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(ProductDetail productDetail) {
        this.productDetail = productDetail;
    }

    public List<FavouriteProductItem> getFavouriteProducts() {
        return favouriteProducts;
    }

    public void setFavouriteProducts(List<FavouriteProductItem> favouriteProducts) {
        this.favouriteProducts = favouriteProducts;
    }

    public Integer getBasketCount() {
        return basketCount;
    }

    public void setBasketCount(Integer basketCount) {
        this.basketCount = basketCount;
    }

    public CouponDiscount getCouponDiscount() {
        return couponDiscount;
    }

    public void setCouponDiscount(CouponDiscount couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public List<OrderDatum> getOrderData() {
        return myOrdersData;
    }

    public void setOrderData(List<OrderDatum> myOrdersData) {
        this.myOrdersData = myOrdersData;
    }

    /**
     * This is the top-level "product_data" list. It is separate from the per-order "product_data"
     * list that each OrderDatum in getOrderData holds.
     */
    public List<ProductInOrderExpansion> getProductData() {
        return productData;
    }

    public void setProductData(List<ProductInOrderExpansion> productData) {
        this.productData = productData;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public List<Deal> getDeals() {
        return deals;
    }

    public void setDeals(List<Deal> deals) {
        this.deals = deals;
    }

    public List<ProductNotification> getProductNotifications() {
        return productNotifications;
    }

    public void setProductNotifications(List<ProductNotification> productNotifications) {
        this.productNotifications = productNotifications;
    }

    public List<ProductNotification> getUserNotifications() {
        return userNotifications;
    }

    public void setUserNotifications(List<ProductNotification> userNotifications) {
        this.userNotifications = userNotifications;
    }

    public DealDiscount getDealDiscount() {
        return dealDiscount;
    }

    public void setDealDiscount(DealDiscount dealDiscount) {
        this.dealDiscount = dealDiscount;
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public void setCheckout(Checkout checkout) {
        this.checkout = checkout;
    }


    public List<DurationDatum> getDurationData() {
        return durationData;
    }

    public void setDurationData(List<DurationDatum> durationData) {
        this.durationData = durationData;
    }


    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Named getGetCoins because getCoins() already returns the "coins" field. The two accessors
     * read different keys and are not interchangeable.
     */
    public GetCoins getGetCoins() {
        return getCoins;
    }

    public void setGetCoins(GetCoins getCoins) {
        this.getCoins = getCoins;
    }

    public Coins getCoins() {
        return coins;
    }

    public void setCoins(Coins coins) {
        this.coins = coins;
    }

    public UseCoins getUseCoins() {
        return useCoins;
    }

    public void setUseCoins(UseCoins useCoins) {
        this.useCoins = useCoins;
    }


    public ProductItem getDeletedItem() {
        return productItem;
    }
}
