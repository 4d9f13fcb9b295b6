/*
 * Handles the one-time ad-removal purchase through the Play Billing client built in the
 * constructor. Once the connection is set up, it loads the product details for SKU_UNLOCK and the
 * existing purchases. handlePurchases runs both from that query and from onPurchasesUpdated after
 * a billing flow; it marks the unlock as owned and acknowledges it. doBillingFlowUnlock starts a
 * purchase only once both the connection and the product details are ready.
 */
package com.project.jjan.game2048.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

/**
 * 광고 제거 인앱 결제 (Google Play 결제 라이브러리)
 */
public class PayUtil implements PurchasesUpdatedListener {

    public static final String SKU_UNLOCK = "unlock";   // 광고 제거 상품 아이디

    private Activity mActivity;
    private BillingClient mBillingClient;
    private SkuDetails mSkuUnlock;          // 광고 제거 상품 정보
    /**
     * Set to true when a purchased unlock is seen and never reset to false here; it lives only in
     * this object.
     */
    private boolean mIsUnlock = false;      // 광고 제거 구매 여부

    public PayUtil(Activity activity) {
        mActivity = activity;
        // Registering this as the listener routes the results of launchBillingFlow to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // If setup fails, neither query runs, so mSkuUnlock stays null and no earlier
                // purchase is found.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                // 광고 제거 상품 정보와 구매 내역 조회
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(SKU_UNLOCK))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                mBillingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
                    // Only the first details object is kept, since a single SKU is requested.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && !skuDetailsList.isEmpty())
                        mSkuUnlock = skuDetailsList.get(0);
                });
                // Picks up an unlock bought before this object was created.
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchases) -> handlePurchases(result, purchases));
            }

            // After a lost connection, isConnected returns false and doBillingFlowUnlock shows its
            // toast; nothing here reconnects.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        handlePurchases(billingResult, purchases);
    }

    // 광고 제거 구매가 완료된 경우 구매 확인(acknowledge) 처리
    private void handlePurchases(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            // Skips other products and purchases still pending; only PURCHASED ones count.
            if (!purchase.getSkus().contains(SKU_UNLOCK) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            mIsUnlock = true;
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Play refunds purchases that stay unacknowledged. The result here is ignored, so
                // a failed acknowledge is tried again only when handlePurchases next sees this
                // purchase.
                mBillingClient.acknowledgePurchase(params, result -> { });
            }
        }
    }

    public boolean isConnected() {
        return mBillingClient.isReady();
    }

    public SkuDetails getSkuUnlock() {
        return mSkuUnlock;
    }

    public boolean isUnlock() {
        return mIsUnlock;
    }

    // 광고 제거 구매 화면 표시
    public void doBillingFlowUnlock() {
        // launchBillingFlow needs SkuDetails, and those exist only after a successful setup and
        // query.
        if (!isConnected() || mSkuUnlock == null) {
            FunctionUtil.showToast(mActivity, "인터넷 연결 상태가 원활하지 않습니다!");
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(mSkuUnlock).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }
}
