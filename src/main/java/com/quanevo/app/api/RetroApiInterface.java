/*
 * Declares the backend's HTTP endpoints as Retrofit service methods: Retrofit generates the
 * implementation, and each method only builds a Call, which sends nothing until the caller runs
 * execute or enqueue. Paths have no leading slash, so they resolve beneath the base URL's path; a
 * base ending in api/v1/ turns cart/cart-list into api/v1/cart/cart-list. Replies arrive either as
 * a raw Gson JsonObject the caller must pick apart or mapped by the converter into Common,
 * CommonTemp or DriverBoxResponse.
 */
package com.quanevo.app.api;

import com.google.gson.JsonObject;
import com.quanevo.app.Models.ApplyCouponParams;
import com.quanevo.app.Models.CheckoutParamModel;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.CommonTemp;
import com.quanevo.app.Models.DriverBoxResponse;
import com.quanevo.app.Models.RefreshCartDealsParams;
import com.quanevo.app.Models.SendOTPParam;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetroApiInterface {
    /**
     * Form variant that posts phone_no URL-encoded to sendOtpMobile. The overload below has the
     * same Java name but posts a JSON body to send_otp, so the argument type alone picks the
     * endpoint.
     */
    @POST("user_app/sendOtpMobile")
    @FormUrlEncoded
    Call<JsonObject> sendOTP(
            @Field("phone_no") String phone_no);

    /**
     * The converter serializes SendOTPParam to JSON, and the Gson used here leaves its null fields
     * out.
     */
    @POST("user_app/send_otp")
    Call<JsonObject> sendOTP(
           @Body SendOTPParam params);

    @POST("user_app/verifyMobileOtp")
    @FormUrlEncoded
    Call<JsonObject> verifySignUpOTP(
            @Field("phone_no") String phone_no,
            @Field("otp") String otp);

    @POST("contactUs/contactUsNow")
    @FormUrlEncoded
    Call<JsonObject> contactUs(
            @Field("user_id") String user_id,
            @Field("message") String message,
            @Field("email") String email,
            @Field("name") String name,
            @Field("phone_number") String phone_number);

    @GET("faq/faq-listing")
    Call<JsonObject> getFAQs();

    /**
     * Unlike verifySignUpOTP, this call also sends user_id and posts to verify_otp.
     */
    @POST("user_app/verify_otp")
    @FormUrlEncoded
    Call<JsonObject> verifyOTP(
            @Field("phone_no") String phone_no,
            @Field("user_id") String user_id,
            @Field("otp") String otp);

    @POST("user/remember_password")
    @FormUrlEncoded
    Call<JsonObject> forgotPassword(
            @Field("email") String email);

    @GET("termsAndPolicies/getAllTermsAndPolicies")
    Call<JsonObject> getAppData();

    /**
     * Longitude is sent under the form key long here, while getDriverLocation and getCart send it
     * as lon.
     */
    @POST("user/updateUserLocation")
    @FormUrlEncoded
    Call<JsonObject> updateUserLocation(
            @Field("user_id") String user_id,
            @Field("lat") String lat,
            @Field("long") String longitude,
            @Field("location") String location);

    @POST("box_driver_locations/getLocationAndPickupTime")
    @FormUrlEncoded
    Call<JsonObject> getDriverLocation(
            @Field("user_id") String user_id,
            @Field("lat") String lat,
            @Field("lon") String lon);

    /**
     * device_type is an int, written as its decimal text, so 1 goes out as "1";
     * updateUserOnlineStatus and updateDeviceToken take it as a String instead.
     */
    @POST("user_app/loginapi")
    @FormUrlEncoded
    Call<Common> userLogin(
            @Field("email") String email,
            @Field("password") String password,
            @Field("device_id") String device_id,
            @Field("device_type") int device_type,
            @Field("session_id") String session_id);


    /**
     * The id replaces {driver_id} and is percent-encoded, so a value containing a slash stays one
     * path segment.
     */
    @GET("box_drivers/box_drivers-listing/{driver_id}")
    Call<DriverBoxResponse> getDriverBoxes(@Path("driver_id") String driverId);

    /**
     * Takes the same nine fields as userRegistrationWithoutPhone; only the path differs,
     * registrationapiPhone versus registrationapi.
     */
    @POST("user_app/registrationapiPhone")
    @FormUrlEncoded
    Call<Common> userRegistration(
            @Field("email") String email,
            @Field("password") String password,
            @Field("password_confirmation") String password_confirmation,
            @Field("device_id") String device_id,
            @Field("device_type") int device_type,
            @Field("session_id") String session_id,
            @Field("login_type") String login_type,
            @Field("role") String role,
            @Field("name") String name);

    @POST("user_app/registrationapi")
    @FormUrlEncoded
    Call<Common> userRegistrationWithoutPhone(
            @Field("email") String email,
            @Field("password") String password,
            @Field("password_confirmation") String password_confirmation,
            @Field("device_id") String device_id,
            @Field("device_type") int device_type,
            @Field("session_id") String session_id,
            @Field("login_type") String login_type,
            @Field("role") String role,
            @Field("name") String name);

    /**
     * Logout is a GET, so both ids travel in the query string, for example
     * logoutapi?user_id=7&session_id=abc.
     */
    @GET("user_app/logoutapi")
    Call<Common> logout(@Query("user_id") String user_id, @Query("session_id") String session_id);

    @Multipart
    @POST("user_app/edit_profile")
    Call<Common> updateProfile(
            @Query("user_id") String user_id,
            @Query("name") String name,
            @Query("device_id") String device_id,
            @Query("device_type") int device_type,
            @Query("phone_number") String phone_number,
            @Query("address") String address,
            @Query("city") String city,
            @Query("state") String state,
            @Query("post_code") String post_code, @Query("description") String description,
            @Part MultipartBody.Part image);

    @POST("user_app/edit_profile")
    @FormUrlEncoded
    Call<Common> updateProfileWithoutPic(
            @Field("user_id") String user_id,
            @Query("name") String name,
            @Query("device_id") String device_id,
            @Query("device_type") int device_type,
            @Query("phone_number") String phone_number,
            @Query("address") String address,
            @Query("city") String city,
            @Query("state") String state,
            @Query("post_code") String post_code, @Query("description") String description);

    @POST("user_app/my_profile")
    @FormUrlEncoded
    Call<Common> getMyProfile(
            @Field("user_id") String user_id);


    /**
     * Shares the update_token path with updateDeviceToken but sends position and status instead of
     * a device id. lat and long are doubles written as Double.toString text, so 32.08 becomes
     * "32.08".
     */
    @POST("user_app/update_token")
    @FormUrlEncoded
    Call<Common> updateUserOnlineStatus(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("lat") double lat,
            @Field("long") double longitude,
            @Field("status") String status,
            @Field("device_type") String device_type);

    /**
     * Form fields are written in parameter order, so this posts lat, lon, session_id, type.
     * getNearestDriverMultiple posts type before session_id to the same path and parses the reply
     * as CommonTemp instead of Common.
     */
    @POST("user_app/location_driver")
    @FormUrlEncoded
    Call<Common> getNearestDriver(@Field("lat") double latitude, @Field("lon") double longitude, @Field("session_id") String session_id,
                                  @Field("type") int type);

    @POST("user_app/location_driver")
    @FormUrlEncoded
    Call<CommonTemp> getNearestDriverMultiple(@Field("lat") double latitude, @Field("lon") double longitude,
                                              @Field("type") int type,
                                              @Field("session_id") String session_id);

    /**
     * Posts directly under the base path with product_id. addToBasketNew posts under cart/ with
     * final_product_id and coupon_status and returns raw JSON.
     */
    @POST("add-products-to-cart")
    @FormUrlEncoded
    Call<Common> addToBasket(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("product_id") String product_id,
            @Field("quantity") int quantity, @Field("driver_id") String driver_id, @Field("box_id") String box_id);

    @POST("cart/add-products-to-cart")
    @FormUrlEncoded
    Call<JsonObject> addToBasketNew(
            @Field("coupon_status") String coupon_status,
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("final_product_id") String product_id,
            @Field("quantity") int quantity, @Field("driver_id") String driver_id, @Field("box_id") String box_id);

    @POST("user_app/update_token")
    @FormUrlEncoded
    Call<JsonObject> updateDeviceToken(
            @Field("user_id") String user_id,
            @Field("device_type") String device_type,
            @Field("device_id") String device_id,
            @Field("session_id") String session_id);

    /**
     * notification_status is an int sent as its decimal text, so 0 goes out as "0".
     */
    @POST("notification_status")
    @FormUrlEncoded
    Call<Common> changeNotifStatus(
            @Field("user_id") String user_id,
            @Field("notification_type") String notification_type,
            @Field("notification_status") int notification_status);

    @POST("order_history")
    @FormUrlEncoded
    Call<Common> clearOrderHistory(
            @Field("user_id") String user_id
    );

    /**
     * The List is expanded into one basket_prod pair per element, so [a, b] gives
     * basket_prod=a&basket_prod=b. Null elements are skipped, and an empty list sends no
     * basket_prod at all. The total goes as Double.toString text, so 10 becomes "10.0".
     */
    @POST("coupon/apply-coupon")
    @FormUrlEncoded
    Call<JsonObject> applyCoupon(
            @Field("session_id") String session_id,
            @Field("discount_coupon") String coupon_code,
            @Field("total") double item_total,
            @Field("basket_prod") List<String> items);

    /**
     * JSON overload of the same path; here the fields of ApplyCouponParams decide the request
     * shape, not form keys.
     */
    @POST("coupon/apply-coupon")
    Call<JsonObject> applyCoupon(
            @Body ApplyCouponParams params);

    @POST("coupon/refreshCartDealCoupons")
    Call<JsonObject> refreshCartDeals(
            @Body RefreshCartDealsParams params);

    /**
     * Sends the whole CheckoutParamModel as one JSON body and maps the reply to Common.
     */
    @POST("order/checkout")
    Call<Common> checkout(
            @Body CheckoutParamModel params);

    @POST("user_app/favourite_status")
    @FormUrlEncoded
    Call<Common> updateFavStatus(
            @Field("session_id") String session_id,
            @Field("status") int status,
            @Field("product_id") String product_id,
            @Field("driver_id") String driver_id,
            @Field("box_id") String box_id,
            @Field("user_id") String user_id
    );

    /**
     * The map becomes a JSON object keyed by the map's keys. The Gson in RetroApiClient is built
     * without serializeNulls, so an entry whose value is null is dropped rather than sent as null.
     */
    @POST("user_app/favourite_status")
    Call<Common> updateFavStatusNew(
            @Body HashMap<String, Object> params
    );

    /**
     * removeProduct and removeProductNew send identical fields to the same path. They differ only
     * in reading the reply as Common or as a raw JsonObject.
     */
    @POST("cart/delete-products-to-cart")
    @FormUrlEncoded
    Call<Common> removeProduct(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("final_product_id") String product_id, @Field("box_id") String box_id
            , @Field("driver_id") String driver_id);

    @POST("cart/delete-products-to-cart")
    @FormUrlEncoded
    Call<JsonObject> removeProductNew(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("final_product_id") String product_id, @Field("box_id") String box_id
            , @Field("driver_id") String driver_id);

    /**
     * lat and lon are Strings here, so the caller formats them; a null one is left out of the form
     * body.
     */
    @POST("cart/cart-list")
    @FormUrlEncoded
    Call<Common> getCart(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("lat") String lat,
            @Field("lon") String lon);

    /**
     * driverId and productId use camel-case keys, unlike the snake_case driver and product keys of
     * every other method in this interface.
     */
    @POST("user_app/product-detail")
    @FormUrlEncoded
    Call<Common> getProductDetail(
            @Field("user_id") String user_id,
            @Field("driverId") String driver_id,
            @Field("productId") String product_id, @Field("session_id") String session_id, @Field("box_id") String box_id);

    @POST("coupon/coupon-listing-for-app")
    @FormUrlEncoded
    Call<JsonObject> getMyDeals(
            @Field("session_id") String session_id,
            @Field("user_id") String user_id);

    @POST("user_app/favourite_products")
    @FormUrlEncoded
    Call<Common> getFavProducts(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id);

    @POST("user_app/nearest_driver_product")
    @FormUrlEncoded
    Call<Common> getProductsOfDriver(
            @Field("driver_id") String driver_id,
            @Field("user_id") String user_id,
            @Field("session_id") String session_id, @Field("box_id") String box_id);

    @POST("product_notification")
    @FormUrlEncoded
    Call<Common> getProductNotifications(
            @Field("user_id") String user_id);

    @POST("cart/remove-all-product-from-cart")
    @FormUrlEncoded
    Call<JsonObject> deleteCartProducts(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id);

    /**
     * Sends only driver_id and session_id; no user_id goes with it.
     */
    @POST("cart/removeAllDriverProductsFromCart")
    @FormUrlEncoded
    Call<Common> removeDriverProductFromCart(
            @Field("driver_id") String driver_id,
            @Field("session_id") String session_id);

    /**
     * Identifies the cart line by the same three keys removeProduct uses: final_product_id,
     * driver_id and box_id.
     */
    @POST("cart/decrease-products-from-cart")
    @FormUrlEncoded
    Call<JsonObject> deleteQuantityOfProduct(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id,
            @Field("final_product_id") String final_product_id,
            @Field("driver_id") String driver_id,
            @Field("box_id") String box_id
    );

    @POST("cart/basket_count")
    @FormUrlEncoded
    Call<Common> getBasketCount(
            @Field("user_id") String user_id,
            @Field("session_id") String session_id);

    @POST("timer_duration")
    @FormUrlEncoded
    Call<Common> getTimersDurations(
            @Field("user_id") String user_id,
            @Field("driver_id") String driver_id);

    /**
     * A GET, so both ids go as query parameters rather than form fields.
     */
    @GET("order/my_orders")
    Call<Common> getMyOrders(
            @Query("session_id") String session_id,
            @Query("user_id") String user_id);


    @GET()
    Call<JsonObject> delete(
            @Url String url);

    @FormUrlEncoded
    @POST("user_app/verifyAccountDelete")
    Call<JsonObject> deleteAccount(@Field("user_id") String user_id);

    @GET("user_app/server-version-listing")
    Call<JsonObject> getServerVersion();

    @FormUrlEncoded
    @POST("update_device_info")
    Call<Common> updateFcmToken(@Field("user_id") String user_id, @Field("device_id") String device_id);


    @GET()
    Call<JsonObject> initiateTranzillaPayment(@Url String url);

    @FormUrlEncoded
    @POST
    Call<JsonObject> approveTransaction(@Url String url
            , @Field("transactionId") String transactionId
            , @Field("transactionToken") String transactionToken
            , @Field("paymentSum") String paymentSum
            , @Field("transactionTypeId") String transactionTypeId
            , @Field("firstPaymentSum") String firstPaymentSum
            , @Field("periodicalPaymentSum") String periodicalPaymentSum
            , @Field("paymentsNum") String paymentsNum
            , @Field("allPaymentsNum") String allPaymentsNum
            , @Field("paymentDate") String paymentDate
            , @Field("asmachta") String asmachta
            , @Field("description") String description
            , @Field("fullName") String fullName
            , @Field("payerPhone") String payerPhone
            , @Field("payerEmail") String payerEmail
            , @Field("cardSuffix") String cardSuffix
            , @Field("cardType") String cardType
            , @Field("cardTypeCode") String cardTypeCode
            , @Field("cardBrand") String cardBrand
            , @Field("cardBrandCode") String cardBrandCode
            , @Field("cardExp") String cardExp
            , @Field("processId") String processId
            , @Field("processToken") String processToken
            , @Field("pageCode") String pageCode
    );

    /**
     * Posts pageCode, processId and processToken to the URL the caller gives; these are the same
     * three keys approveTransaction ends with.
     */
    @FormUrlEncoded
    @POST
    Call<JsonObject> getPaymentProcessInfo(@Url String url
            , @Field("pageCode") String pageCode
            , @Field("processId") String processId
            , @Field("processToken") String processToken);

    /**
     * Bracketed keys such as pageField[phone] are sent as literal names, percent-encoded on the
     * wire as pageField%5Bphone%5D. sum is a String, so the caller decides how the amount is
     * formatted.
     */
    @FormUrlEncoded
    @POST
    Call<JsonObject> getBitPaymentUrl(@Url String url
            , @Field("pageCode") String pageCode
            , @Field("userId") String userId
            , @Field("successUrl") String successUrl
            , @Field("pageField[phone]") String pageFieldPhone
            , @Field("sum") String sum
            , @Field("maxPaymentNum") String maxPaymentNum
            , @Field("cancelUrl") String cancelUrl
            , @Field("cField1") String cField1
            , @Field("cField2") String cField2
            , @Field("description") String description
            , @Field("pageField[fullName]") String pageFieldFullName
            , @Field("pageField[email]") String pageFieldEmail
    );

    @FormUrlEncoded
    @POST("user_app/get-coins")
    Call<Common> getCoinsBalance(
            @Field("user_id") String user_id);

    /**
     * product_total goes as Double.toString text and coins as a plain integer, so 49.9 and 20 give
     * product_total=49.9&coins=20.
     */
    @FormUrlEncoded
    @POST("use_coins")
    Call<Common> useCoins(
            @Field("user_id") String user_id
            , @Field("product_total") double product_total
            , @Field("coins") int coins);

    /**
     * Removes a coupon by session, driver and coupon id; unlike most cart calls, no user_id is
     * sent.
     */
    @POST("coupon/delete-coupon-from-cart")
    @FormUrlEncoded
    Call<JsonObject> deleteCoupon(
            @Field("session_id") String session_id,
            @Field("driver_id") String driver_id,
            @Field("coupon_id") String coupon_id);
}
