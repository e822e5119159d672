package game.jinro.jinrogurui

import android.webkit.JavascriptInterface

/**
 * The game's pages call this as `android`, on a thread of the WebView's own:
 * each call is handed to the activity's UI thread.
 */
class JavaScriptBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun request(productIdentifier: String) {
        activity.runOnUiThread { activity.request(productIdentifier) }
    }

    @JavascriptInterface
    fun completePurchase(orderId: String, userId: String) {
        activity.runOnUiThread { activity.completePurchase(orderId, userId) }
    }

    @JavascriptInterface
    fun duplicatePurchase(orderId: String) {
        activity.runOnUiThread { activity.duplicatePurchase(orderId) }
    }

    @JavascriptInterface
    fun invalidPurchase(orderId: String) {
        activity.runOnUiThread { activity.invalidPurchase(orderId) }
    }

    @JavascriptInterface
    fun failedPurchase(orderId: String) {
        activity.runOnUiThread { activity.failedPurchase(orderId) }
    }
}
