/*
 * Builds one shared Retrofit instance on the first call to getClient and returns that same
 * instance on later calls, pairing an OkHttp client that logs full bodies and waits up to 250
 * seconds to connect or read with a lenient Gson converter.
 */
package com.quanevo.app.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroApiClient {
    /**
     * Relative endpoint paths resolve beneath this path, which keeps its trailing slash.
     */
    public static final String BASE_URL = "http://203.0.113.10:8000/api/v1/";

    private static Retrofit retrofit = null;
    private static HttpLoggingInterceptor logger;
    private static OkHttpClient client;

    public static Retrofit getClient() {
        // Null only until the first call, so later calls skip the whole build.
        if (retrofit == null) {
            logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = new OkHttpClient().newBuilder().addInterceptor(logger).connectTimeout(250, TimeUnit.SECONDS)
                    .readTimeout(250, TimeUnit.SECONDS).build();
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();
        }
        return retrofit;
    }
}
