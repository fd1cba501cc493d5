/*
 * Single-method listener that is handed an auth token string once one is obtained.
 */
package com.quanevo.app.Interfaces;

public interface InstaAuthListener {
    void onInstaTokenReceived(String auth_token);


}
