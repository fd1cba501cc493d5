/*
 * Fixed server base URLs: one for API requests, and three identical roots for general, profile and
 * driver images.
 */
package com.quanevo.app;

public class Config {

    public static final String BaseURL = "http://203.0.113.10:8000/api/v1/";
    public static final String ImagesBaseUrl = "http://203.0.113.10:8000/";
    public static final String ProfileImageBaseUrl = "http://203.0.113.10:8000/";
    public static final String DriverImageBaseURL = "http://203.0.113.10:8000/";

}
