package com.quanevo.app.Utils

/**
 * Actions of the app's local broadcasts.
 */
class BroadCastConstant {
    companion object {
        val REFRESH_SCREEN = "com.quanevo.app.REFRESH_SCREEN"
    }
}
