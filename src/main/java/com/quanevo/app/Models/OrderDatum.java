/*
 * Holds one order as parsed from an "order_data" list: ids, driver name and addresses, total,
 * order and pickup times, transaction fields, coupons, product lines, box names, discount, tip and
 * invoice data. A few fields have no setter, and getTransaction_method converts its stored string
 * into an Integer. Only some fields carry @Expose, so a Gson set to require @Expose would skip the
 * others, such as coupons, order_no, the pickup fields, box names, tip, transaction_method and the
 * invoice fields. isExpanded is a local state flag that travels with the parsed object.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderDatum {
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    @SerializedName("driver_name")
    @Expose
    private String driverName;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("driver_address")
    @Expose
    private String driverAddress;
    @SerializedName("discount_coupons")
    private List<OrderCouponModel> coupons;
    /**
     * total is a primitive double, so a missing "total" key reads as 0.0 rather than null.
     */
    @SerializedName("total")
    @Expose
    private double total;
    @SerializedName("order_time")
    @Expose
    private String orderTime;
    @SerializedName("transaction_type")
    @Expose
    private Integer transactionType;
    @SerializedName("transaction_status")
    @Expose
    private Integer transactionStatus;
    @SerializedName("delivered_status")
    @Expose
    private String deliveredStatus;
    /**
     * products is package-private, unlike the other fields. Other classes in the Models package
     * can read it directly as well as through getProducts.
     */
    @SerializedName("product_data")
    @Expose
    List<ProductInOrderExpansion> products;
    /**
     * orderNo is a primitive int, so an absent "order_no" key leaves 0. It has a getter only.
     */
    @SerializedName("order_no")
    private int orderNo;
    @SerializedName("pickup_address")
    private String pickupAddress;

    /**
     * The getter appears before the field it reads. pickupTime has no setter, so it is set only by
     * deserialisation.
     */
    public String getPickupTime() {
        return pickupTime;
    }

    @SerializedName("pickup_time")
    private String pickupTime;

    /**
     * Read from "time_without_waiting". It is kept separately from pickupTime and is also
     * read-only.
     */
    @SerializedName("time_without_waiting")
    private String pickupTimeWithoutWaiting;

    public String getPickupTimeWithoutWaiting() {
        return pickupTimeWithoutWaiting;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public int getOrderNo() {
        return orderNo;
    }

    /**
     * boxName has only a getter, while boxNameH from "box_name_h" has both a getter and a setter.
     */
    @SerializedName("box_name")
    private String boxName;
    @SerializedName("box_name_h")
    private String boxNameH;

    /**
     * discount and tip are strings, unlike the numeric total, so combining them with total needs a
     * parse first.
     */
    @SerializedName("discount")
    @Expose
    private String discount;
    @SerializedName("tip")
    private String tip;

    public String getBoxNameH() {
        return boxNameH;
    }

    public void setBoxNameH(String boxNameH) {
        this.boxNameH = boxNameH;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }


    public List<OrderCouponModel> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<OrderCouponModel> coupons) {
        this.coupons = coupons;
    }

    public String getBoxName() {
        return boxName;
    }


    public List<ProductInOrderExpansion> getProducts() {
        return products;
    }

    public void setProducts(List<ProductInOrderExpansion> products) {
        this.products = products;

    }

    private boolean isExpanded = false;

    /**
     * Named getIsExpanded rather than isExpanded, so frameworks expecting the usual boolean bean
     * getter naming will not find it.
     */
    public boolean getIsExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDriverAddress() {
        return driverAddress;
    }

    public void setDriverAddress(String driverAddress) {
        this.driverAddress = driverAddress;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public Integer getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    public Integer getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(Integer transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getDeliveredStatus() {
        return deliveredStatus;
    }

    public void setDeliveredStatus(String deliveredStatus) {
        this.deliveredStatus = deliveredStatus;
    }

    /**
     * transaction_method is stored as a String although its getter returns an Integer.
     */
    @SerializedName("transaction_method")
    private String transaction_method;
    @SerializedName("invoice_url")
    private String invoice_url;

    @SerializedName("invoice")
    private String invoice;

    /**
     * Re-parses the stored string on every call with Integer.valueOf: "2" gives 2. A null, empty
     * or non-numeric value throws NumberFormatException, so callers must expect that when the key
     * is absent.
     */
    public Integer getTransaction_method() {
        return Integer.valueOf(transaction_method);
    }

    /**
     * Takes a String, so any value set here goes through the same parsing when
     * getTransaction_method reads it back.
     */
    public void setTransaction_method(String transaction_method) {
        this.transaction_method = transaction_method;
    }

    public String getInvoice_url() {
        return invoice_url;
    }

    public void setInvoice_url(String invoice_url) {
        this.invoice_url = invoice_url;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }
}
