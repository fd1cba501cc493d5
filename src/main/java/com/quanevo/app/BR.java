/*
 * Declares one public integer constant, _all, fixed at zero.
 */
package com.quanevo.app;

public class BR {
    public static final int _all = 0;
}
