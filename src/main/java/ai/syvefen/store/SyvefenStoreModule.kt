/*
 * Exposes Google Play Billing subscriptions to React Native: product offers, owned purchases,
 * starting a purchase, acknowledging a purchase, and opening the subscription management page.
 * Module state is read and written inside blocks posted to the main looper through the shared
 * Handler. withBilling holds calls in a queue until the BillingClient is connected, and a
 * generation counter together with a 20-second timer drops connection attempts that are stale.
 * purchase stores one pending promise, and onPurchasesUpdated later resolves it and also emits
 * each purchase to JS listeners. invalidate rejects everything still queued and ends the
 * connection.
 */
package ai.syvefen.store

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class SyvefenStoreModule(
  private val ctx: ReactApplicationContext
) : ReactContextBaseJavaModule(ctx), PurchasesUpdatedListener {
  /**
   * Built once in init with this module as its PurchasesUpdatedListener, so purchase results
   * arrive in onPurchasesUpdated.
   */
  private val client: BillingClient
  private val main = Handler(Looper.getMainLooper())
  /**
   * Promise/action pairs parked until a connection attempt ends; on setup each action runs or its
   * promise is rejected, and timeout or invalidate reject them all.
   */
  private val waiting = mutableListOf<Pair<Promise, () -> Unit>>()
  /**
   * True while a startConnection attempt is in flight, so later calls only queue instead of
   * starting a second attempt.
   */
  private var connecting = false
  private var closed = false
  /**
   * Each attempt captures ++generation; the timeout and invalidate bump it. Example: attempt
   * captures 1, the timer fires and sets 2, so a setup callback arriving afterward sees 2 != 1 and
   * does nothing.
   */
  private var generation = 0
  /**
   * Holds at most one purchase in flight; non-null makes further purchase calls reject with
   * purchase_busy until a result clears it.
   */
  private var purchasePromise: Promise? = null
  private var purchaseProduct: String? = null
  /**
   * Count of JS subscribers; transaction events are emitted only while this is above zero.
   */
  private var listeners = 0
  // Bumped on account changes so purchases queued for the previous session are refused.
  private var purchaseEpoch = 0

  init {
    // Pending purchases are enabled for one-time products and prepaid plans, so purchases can come
    // back in the PENDING state that transaction and onPurchasesUpdated report.
    client = BillingClient.newBuilder(ctx)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder()
          .enableOneTimeProducts()
          .enablePrepaidPlans()
          .build()
      )
      .build()
  }

  @ReactMethod
  fun sessionChanged() {
    // Posted rather than applied directly so the increment is ordered with the epoch reads in
    // purchase, which also run on the main looper.
    main.post { purchaseEpoch++ }
  }

  override fun getName() = "SyvefenStore"

  @ReactMethod
  fun addListener(name: String) {
    main.post { listeners++ }
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Clamped at zero: with 1 listener, removing 3 gives 0 rather than -2.
    main.post { listeners = (listeners - count.toInt()).coerceAtLeast(0) }
  }

  /**
   * Runs action on the main looper once the client is ready; a closed module rejects at once, and
   * a disconnected one queues the call and starts or joins a connection attempt.
   */
  private fun withBilling(promise: Promise, action: () -> Unit) {
    main.post {
      if (closed) {
        promise.reject("store_closed", "Store connection closed.")
        return@post
      }
      if (client.isReady) {
        action()
        return@post
      }
      waiting += promise to action
      if (connecting) return@post
      connecting = true
      val current = ++generation
      // Give up on queued calls if this connection attempt does not finish in time.
      main.postDelayed({
        if (connecting && generation == current) {
          connecting = false
          generation++
          val stalled = waiting.toList()
          waiting.clear()
          stalled.forEach {
            it.first.reject("store_timeout", "Could not connect to Google Play.")
          }
        }
      }, 20_000)
      client.startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
          main.post {
            // Ignores setup results after invalidate or from an attempt already replaced by the
            // timeout.
            if (closed || generation != current) return@post
            connecting = false
            val ready = waiting.toList()
            waiting.clear()
            // All queued actions share one result: on OK each action runs, otherwise each promise
            // is rejected with that response code.
            ready.forEach {
              if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                it.second()
              } else {
                fail(it.first, result)
              }
            }
          }
        }

        // Nothing is done on disconnect. The next call checks client.isReady and reconnects
        // through withBilling.
        override fun onBillingServiceDisconnected() = Unit
      })
    }
  }

  private fun fail(promise: Promise, result: BillingResult) {
    // The rejection code is "billing_" followed by the numeric response code, so JS can branch on
    // it while the message stays generic.
    promise.reject(
      "billing_${result.responseCode}",
      "Google Play could not complete this request."
    )
  }

  private fun transaction(p: Purchase, product: String): WritableMap {
    val out = Arguments.createMap()
    out.putString("store", "google")
    out.putString("applicationId", ctx.packageName)
    out.putString("productId", product)
    out.putString("transactionId", p.purchaseToken)
    out.putString("purchaseToken", p.purchaseToken)
    out.putString("orderId", p.orderId)
    out.putString(
      "state",
      when (p.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> "purchased"
        Purchase.PurchaseState.PENDING -> "pending"
        else -> "unknown"
      }
    )
    out.putBoolean("verified", false)
    out.putBoolean("acknowledged", p.isAcknowledged)
    out.putString("accountToken", p.accountIdentifiers?.obfuscatedAccountId)
    return out
  }

  /**
   * Flattens purchases by product: a purchase covering two products yields two rows that share one
   * purchaseToken.
   */
  private fun rows(purchases: List<Purchase>): WritableArray {
    val out = Arguments.createArray()
    purchases.forEach { purchase ->
      purchase.products.forEach { product -> out.pushMap(transaction(purchase, product)) }
    }
    return out
  }

  @ReactMethod
  fun identity(promise: Promise) {
    val out = Arguments.createMap()
    out.putString("applicationId", ctx.packageName)
    out.putString("store", "google")
    promise.resolve(out)
  }

  @ReactMethod
  fun products(ids: ReadableArray, promise: Promise) {
    // Null entries are dropped and duplicates removed, so ["a", "a", null] queries only "a"; an
    // empty list resolves [] without connecting to Play.
    val products = (0 until ids.size()).mapNotNull { ids.getString(it) }.distinct()
    if (products.isEmpty()) {
      promise.resolve(Arguments.createArray())
      return
    }
    withBilling(promise) {
      val params = QueryProductDetailsParams.newBuilder()
        .setProductList(
          products.map {
            QueryProductDetailsParams.Product.newBuilder()
              .setProductId(it)
              .setProductType(BillingClient.ProductType.SUBS)
              .build()
          }
        )
        .build()
      client.queryProductDetailsAsync(params) { result, response ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          fail(promise, result)
          return@queryProductDetailsAsync
        }
        // Builds one row per subscription offer, not per product, so a product with three base
        // plans or offers yields three rows.
        val found = Arguments.createArray()
        response.forEach { product ->
          product.subscriptionOfferDetails.orEmpty().forEach { offer ->
            val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return@forEach
            val out = Arguments.createMap()
            out.putString("productId", product.productId)
            out.putString("basePlanId", offer.basePlanId)
            out.putString("offerId", offer.offerId)
            out.putString("offerToken", offer.offerToken)
            out.putString("displayPrice", phase.formattedPrice)
            out.putString("currency", phase.priceCurrencyCode)
            out.putString("period", phase.billingPeriod)
            val pricingPhases = Arguments.createArray()
            // Every phase is still listed in order under pricingPhases, with its cycle count and
            // recurrence mode.
            offer.pricingPhases.pricingPhaseList.forEach { pricingPhase ->
              val phaseOut = Arguments.createMap()
              phaseOut.putString("displayPrice", pricingPhase.formattedPrice)
              phaseOut.putString("period", pricingPhase.billingPeriod)
              phaseOut.putInt("cycles", pricingPhase.billingCycleCount)
              phaseOut.putInt("recurrenceMode", pricingPhase.recurrenceMode)
              pricingPhases.pushMap(phaseOut)
            }
            out.putArray("pricingPhases", pricingPhases)
            found.pushMap(out)
          }
        }
        promise.resolve(found)
      }
    }
  }

  @ReactMethod
  fun transactions(restore: Boolean, promise: Promise) {
    withBilling(promise) {
      // Only subscription purchases are queried, and the rows are flattened per product as in
      // rows.
      client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
      ) { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
          promise.resolve(rows(purchases))
        } else {
          fail(promise, result)
        }
      }
    }
  }

  @ReactMethod
  fun purchase(request: ReadableMap, promise: Promise) {
    val product = request.getString("productId")
    val token = request.getString("accountToken")
    val offer = request.getString("offerToken")
    // Rejects before touching billing unless product, account token (1 to 64 chars) and offer
    // token are present and the request's applicationId matches this package.
    if (
      product.isNullOrBlank() ||
      token.isNullOrBlank() ||
      token.length > 64 ||
      offer.isNullOrBlank() ||
      request.getString("applicationId") != ctx.packageName
    ) {
      promise.reject("invalid_order", "A verified order and exact Google offer are required.")
      return
    }
    // Captures the epoch on the main looper so a sessionChanged posted earlier is already counted;
    // the epoch is compared again after connecting and after the details query.
    main.post {
      val epoch = purchaseEpoch
      withBilling(promise) {
        if (epoch != purchaseEpoch) {
          promise.reject("session_changed", "Your account changed. No purchase was started.")
          return@withBilling
        }
        if (purchasePromise != null) {
          promise.reject("purchase_busy", "A purchase is already in progress.")
          return@withBilling
        }
        if (ctx.currentActivity == null) {
          promise.reject("no_window", "Open the app before purchasing.")
          return@withBilling
        }
        // Claimed before the async details query so a second purchase during the query is rejected
        // as busy.
        purchasePromise = promise
        purchaseProduct = product
        val params = QueryProductDetailsParams.newBuilder()
          .setProductList(
            listOf(
              QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            )
          )
          .build()
        // Details are fetched again so the flow uses a ProductDetails object that really contains
        // the requested offer token; on any miss the claim is released.
        client.queryProductDetailsAsync(params) { result, details ->
          main.post {
          val detail = details.firstOrNull { it.productId == product }
          val selectedOffer = detail?.subscriptionOfferDetails?.firstOrNull { it.offerToken == offer }
          if (result.responseCode != BillingClient.BillingResponseCode.OK || detail == null || selectedOffer == null) {
            purchasePromise = null
            purchaseProduct = null
            promise.reject("product_unavailable", "This Google Play offer is no longer available.")
            return@post
          }
          val flow = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(token)
            .setProductDetailsParamsList(
              listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails(detail)
                  .setOfferToken(offer)
                  .build()
              )
            )
            .build()
          // Re-checked because the account may change, or the module close, while the details
          // query runs.
          if (closed || epoch != purchaseEpoch) {
            purchasePromise = null
            purchaseProduct = null
            promise.reject("session_changed", "Your account changed. No purchase was started.")
            return@post
          }
          val activity = ctx.currentActivity
          // The activity is fetched again since the one present before the query may have finished
          // or been destroyed.
          if (activity == null || activity.isFinishing || activity.isDestroyed) {
            purchasePromise = null
            purchaseProduct = null
            promise.reject("no_window", "Return to the app before purchasing.")
            return@post
          }
          // A thrown launch error releases the claim and rejects with purchase_error.
          val launch = try {
            client.launchBillingFlow(activity, flow)
          } catch (error: Exception) {
            purchasePromise = null
            purchaseProduct = null
            promise.reject("purchase_error", "Could not open Google Play.", error)
            return@post
          }
          // On OK the promise stays pending; onPurchasesUpdated resolves it when Play reports the
          // outcome.
          if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            purchasePromise = null
            purchaseProduct = null
            fail(promise, launch)
          }
          }
        }
      }
    }
  }

  override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
    main.post {
      if (closed) return@post
      val pending = purchasePromise
      // Any non-OK result clears the claim; user cancellation resolves with status "cancelled"
      // instead of rejecting, and other codes reject via fail.
      if (result.responseCode != BillingClient.BillingResponseCode.OK) {
        purchasePromise = null
        purchaseProduct = null
        if (pending != null) {
          if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            val cancelled = Arguments.createMap()
            cancelled.putString("status", "cancelled")
            pending.resolve(cancelled)
          } else {
            fail(pending, result)
          }
        }
        return@post
      }
      // Every product of every updated purchase is emitted to listeners, including purchases not
      // started by purchase.
      purchases.orEmpty().forEach { event ->
        event.products.forEach { product ->
          if (listeners > 0 && ctx.hasActiveReactInstance()) {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit("SyvefenStoreTransaction", transaction(event, product))
          }
          // Only a product matching the stored purchaseProduct resolves the pending promise;
          // clearing the claim means later matches in the same batch only emit events.
          if (pending != null && product == purchaseProduct) {
            purchasePromise = null
            purchaseProduct = null
            val out = Arguments.createMap()
            out.putString(
              "status",
              if (event.purchaseState == Purchase.PurchaseState.PENDING) "pending" else "purchased"
            )
            out.putMap("transaction", transaction(event, product))
            pending.resolve(out)
          }
        }
      }
    }
  }

  /**
   * Receipts do not apply to Google Play, so this always rejects.
   */
  @ReactMethod fun receipt(refresh: Boolean, promise: Promise) =
    promise.reject("not_apple", "Google purchases use a purchase token.")

  @ReactMethod
  fun finish(token: String, promise: Promise) {
    // Acknowledges one owned subscription by token: a missing or non-PURCHASED purchase rejects
    // with not_purchased, and an already acknowledged one resolves true without calling Play.
    withBilling(promise) {
      client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder()
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
      ) { result, purchases ->
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
          fail(promise, result)
          return@queryPurchasesAsync
        }
        val purchase = purchases.firstOrNull { it.purchaseToken == token }
        if (purchase == null || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
          promise.reject("not_purchased", "No completed purchase found.")
          return@queryPurchasesAsync
        }
        if (purchase.isAcknowledged) {
          promise.resolve(true)
          return@queryPurchasesAsync
        }
        client.acknowledgePurchase(
          AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
        ) {
          if (it.responseCode == BillingClient.BillingResponseCode.OK) {
            promise.resolve(true)
          } else {
            fail(promise, it)
          }
        }
      }
    }
  }

  @ReactMethod
  fun manage(promise: Promise) {
    try {
      // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is added; the promise
      // resolves true whenever startActivity does not throw.
      ctx.startActivity(
        Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/account/subscriptions")
            .buildUpon()
            .appendQueryParameter("package", ctx.packageName)
            .build()
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("manage_error", "Could not open Google Play subscriptions.", error)
    }
  }

  override fun invalidate() {
    // Cleanup is posted to the main looper; closed makes later withBilling calls and purchase
    // updates stop, and the generation bump discards a setup callback still in flight.
    main.post {
      closed = true
      generation++
      waiting.forEach { it.first.reject("store_closed", "Store connection closed.") }
      waiting.clear()
      purchasePromise?.reject("store_closed", "Check existing purchases before retrying.")
      purchasePromise = null
      client.endConnection()
    }
    // Called right away, before the posted cleanup has run.
    super.invalidate()
  }
}
