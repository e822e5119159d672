/*
 * Robolectric tests drive MainActivity from outside and then check the loaded URL, started
 * intents, dialogs, toasts and the mask view. They act through its WebViewClient and
 * WebChromeClient, the JavaScriptBridge it registers as android, permission results and the test
 * BillingClient. That BillingClient keeps its store in static fields, so store() empties it and
 * adds one product before every test. Its replies are posted to the main looper, so they appear
 * only after idle() runs them.
 */
package game.jinro.jinrogurui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.billingclient.api.BillingClient
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each test starts MainActivity as Android does, from its launcher intent or a link. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun store() {
        BillingClient.clearStore()
        // The price is in micros: 120_000_000 / 1_000_000 = 120 JPY.
        BillingClient.addProduct("gem", 120_000_000, "JPY")
    }

    /**
     * Defaults to the launcher intent. setup() takes the activity through create, start and
     * resume, and makes it visible.
     */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Runs the tasks waiting on the main looper, such as the BillingClient's posted replies.
     * Without it, a test would read state before those replies arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val MainActivity.webview get() = findViewById<WebView>(R.id.webview)
    private val MainActivity.web get() = shadowOf(webview)
    private val MainActivity.page get() = web.getJavascriptInterface("android") as JavaScriptBridge
    private val MainActivity.masked get() = findViewById<View>(R.id.mask).visibility == View.VISIBLE

    /** Waits for loadWebApp's coroutine, which asks the env endpoint off the main thread. */
    private fun loadedUrl(activity: MainActivity, before: String? = null): String? {
        // At most 500 rounds of idle() and a 10 ms sleep, about five seconds of sleeping, before
        // giving up with null. A URL equal to before is skipped, so a later load is not mistaken
        // for the one already seen.
        for (i in 1..500) {
            idle()
            activity.web.lastLoadedUrl?.takeIf { it != before }?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun shownMessage(): String {
        idle()
        // Throws if no dialog has been shown or if the latest one is not an androidx AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    private fun buy(activity: MainActivity) {
        // Marking the product paid first makes the BillingClient's billing flow record an owned
        // purchase instead of answering USER_CANCELED.
        BillingClient.markPaid("gem")
        activity.page.request("gem")
        idle()
    }

    @Test
    fun launchLoadsTheEnvironmentsAddress() {
        assertEquals("http://localhost/?", loadedUrl(start().get()))
        var query: String? = null
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
        // Records the query the activity sends and answers with a body. That body, with ?
        // appended, is expected to become the loaded address.
        server.createContext("/api/env") { exchange ->
            query = exchange.requestURI.query
            val body = "https://stage.test/".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            assertEquals("https://stage.test/?", loadedUrl(start().get()))
            assertEquals("app_version=1.0&os_type=2", query)
        } finally {
            // stop(0) sits in finally so port 80 is freed even when an assertion fails, and a
            // later test can bind it.
            server.stop(0)
        }
    }

    @Test
    fun deepLinkOnTheGamesHostLoadsAtStartAndWhileRunning() {
        // A link on localhost is loaded as given at start. One to another host sent later leaves
        // the page as it was. A later localhost link replaces it, and loadedUrl is given the old
        // URL so it waits for the new one.
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/room?id=7")))
        assertEquals("http://localhost/room?id=7", loadedUrl(controller.get()))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://other.test/room?id=8")))
        idle()
        assertEquals("http://localhost/room?id=7", controller.get().web.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/room?id=9")))
        assertEquals("http://localhost/room?id=9", loadedUrl(controller.get(), "http://localhost/room?id=7"))
    }

    @Test
    fun mailLinkOpensAMailAppWhenOneCanTakeIt() {
        val activity = start().get()
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("mailto:gm@jinro.test?subject=Hi&body=Hello")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // No app resolves ACTION_SEND with type message/rfc822 yet, so the link is expected not to
        // be overridden.
        assertFalse(activity.web.webViewClient.shouldOverrideUrlLoading(activity.webview, link))
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.test"; name = "Mail" } }
        // Registers a mail app for that intent. From here on, the mailto link should start it with
        // the address, subject and body split out of the URL.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp)
        assertTrue(activity.web.webViewClient.shouldOverrideUrlLoading(activity.webview, link))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("gm@jinro.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fileInputHandsTheChosenFileOrNullToThePage() {
        val activity = start().get()
        // Starts as an empty array, not null, so the final assertNull proves the cancelled chooser
        // passed null to the page's callback.
        var chosen: Array<Uri>? = emptyArray()
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(Uri.parse("content://files/1")), Activity.RESULT_CANCELED to null)) {
            activity.web.webChromeClient.onShowFileChooser(activity.webview, ValueCallback { chosen = it }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            assertEquals(101, chooser.requestCode)
            shadowOf(activity).receiveResult(chooser.intent, result, data)
            assertEquals(data?.data, chosen?.single())
        }
        assertNull(chosen)
    }

    @Test
    fun microphoneIsAskedOfTheUserAndThenGrantedToTheGamesPagesOnly() {
        val activity = start().get()
        loadedUrl(activity)
        val answers = mutableListOf<String>()
        fun pageAsks(origin: String) = activity.web.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += resources.joinToString() }
            override fun deny() { answers += "denied" }
        })
        // This first request comes before RECORD_AUDIO is held. It makes the activity ask the user
        // for that permission and ends as the first denied in answers.
        pageAsks("http://localhost/")
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        val audio = arrayOf(Manifest.permission.RECORD_AUDIO)
        // Granted in the shadow first so the permission check agrees with the result handed to
        // onRequestPermissionsResult, which should then reload the page once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(asked.requestCode, audio, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, activity.web.reloadInvocations)
        // Now localhost gets only audio capture, not the video it also asked for, and another host
        // is denied.
        pageAsks("http://localhost/")
        pageAsks("http://other.test/")
        assertEquals(listOf("denied", PermissionRequest.RESOURCE_AUDIO_CAPTURE, "denied"), answers)
        // A denial while a rationale should be shown gives a toast. With no rationale, a dialog is
        // expected whose positive button opens this app's details settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        activity.onRequestPermissionsResult(asked.requestCode, audio, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("マイクの権限がありません。", ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        activity.onRequestPermissionsResult(asked.requestCode, audio, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("マイクの権限がないので、アプリ情報の「許可」から設定してください。", shownMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:game.jinro.jinrogurui"), settings.data)
    }

    @Test
    fun buyingHandsThePurchaseToThePageOnlyWhenPaid() {
        // Without markPaid, the billing flow answers USER_CANCELED. That should show the failure
        // message and leave the page unmasked.
        val activity = start().get()
        activity.page.request("gem")
        assertEquals("購入に失敗しました。", shownMessage())
        assertFalse(activity.masked)
        buy(activity)
        val purchase = BillingClient.ownedPurchases().single()
        // The page gets the sku, the order id and the purchase JSON passed through JSON.stringify.
        // endsWith ignores whatever the evaluated script holds before that call.
        assertTrue(activity.web.lastEvaluatedJavascript.endsWith(
            "window.JR.sendPurchaseData(\"gem\",\"${purchase.orderId}\",JSON.stringify(${purchase.originalJson}),\"\")"))
        assertTrue(activity.masked)
        activity.page.request("gem")
        assertEquals("購入処理中です。", shownMessage())
    }

    @Test
    fun completingConsumesThePurchaseAndClosingTheDialogReloads() {
        val activity = start().get()
        buy(activity)
        // Completing with the order id consumes the purchase in the store and unmasks the page.
        // Dismissing the success dialog then causes one reload.
        activity.page.completePurchase(BillingClient.ownedPurchases().single().orderId, "user-1")
        assertEquals("購入したアイテムの反映が完了しました。", shownMessage())
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        assertFalse(activity.masked)
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals(1, activity.web.reloadInvocations)
    }

    @Test
    fun duplicateAndInvalidPurchasesAreConsumedAndFailedOnesTold() {
        val activity = start().get()
        buy(activity)
        // Duplicate and invalid answers both consume the owned purchase, each with its own
        // message. failedPurchase for an order id the store never issued only shows the failure
        // message.
        activity.page.duplicatePurchase(BillingClient.ownedPurchases().single().orderId)
        assertEquals("もう既に購入しています。", shownMessage())
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        buy(activity)
        activity.page.invalidPurchase(BillingClient.ownedPurchases().single().orderId)
        assertEquals("購入に失敗しました。\n不正なレシートです。", shownMessage())
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        activity.page.failedPurchase("order-0")
        assertEquals("購入に失敗しました。", shownMessage())
    }

    @Test
    fun visitingHomeResumesUnprocessedPurchases() {
        // The first activity buys and is destroyed while the purchase is still owned, since the
        // static store keeps it. Visiting /home in a new activity should then resume that
        // purchase.
        val before = start()
        buy(before.get())
        before.pause().stop().destroy()
        val purchase = BillingClient.ownedPurchases().single()
        val activity = start().get()
        activity.web.webViewClient.doUpdateVisitedHistory(activity.webview, "http://localhost/home", false)
        assertEquals("未処理の購入情報を反映中です。", shownMessage())
        assertTrue(activity.masked)
        assertTrue(activity.web.lastEvaluatedJavascript.contains("\"${purchase.orderId}\""))
        activity.page.completePurchase(purchase.orderId, "user-1")
        idle()
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        assertFalse(activity.masked)
    }
}
