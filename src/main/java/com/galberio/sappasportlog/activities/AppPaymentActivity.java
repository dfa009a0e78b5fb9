/*
 * Screen that sells the app license through in-app billing and closes with RESULT_OK once the
 * license is found. onCreate builds the UI with the purchase button disabled and connects a
 * JucyPurchaseObserver to a PaymentChecker, whose onStart, onStop and onDestroy follow the
 * activity's. The observer turns billing callbacks into calls on the private on* methods, which
 * set the message text and the button state. Once billing is supported, the user can either buy at
 * once or must wait for past transactions to be restored first; validateAndFinish ends both paths
 * by checking the stored license.
 */
package com.galberio.sappasportlog.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.billing.BillingService;
import com.galberio.sappasportlog.billing.Consts;
import com.galberio.sappasportlog.billing.PaymentChecker;
import com.galberio.sappasportlog.utils.LicenseUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.utils.ThemeUtils;

/**
 * Activity for payments in google play.
 *
 *
 */
public class AppPaymentActivity extends Activity {

    private static final String TAG = "AppPaymentActivity";

    /**
     * Boolean intent extras read in onCreate that choose the info text; both default to false.
     */
    public static final String EXTRA_PAID_FEATURE = "paidFeature";
    public static final String EXTRA_BUY_NOW = "buynow";

    /**
     * Ids passed to showCustomMessage, each mapped to one message string. No dialog is shown; the
     * text goes into msgTextView.
     */
    private static final int DIALOG_CANNOT_CONNECT = 1;
    private static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED = 2;
    private static final int DIALOG_BILLING_NOT_SUPPORTED = 3;
    private static final int DIALOG_PRESS_TO_PURCHASE = 4;
    private static final int DIALOG_PROCESSING_PAYMENT = 5;
    private static final int DIALOG_PURCHASE_FAILED = 6;
    private static final int DIALOG_RESTORE_TRANSACTIONS_FAILED = 7;
    private static final int DIALOG_PAYMENT_CANCELED = 8;
    private static final int DIALOG_PURCHASE_SUCCEEDED = 9;

    /**
     * Created with the activity and handed to the observer; onDestroy clears its queue.
     */
    private final Handler paymentHandler = new Handler();

    private PaymentChecker paymentCheck;
    private JucyPurchaseObserver paymentListener;

    private TextView msgTextView;

    private Button purchaseBtn;

    private boolean isPaidFeature;
    private boolean isBuyNow;

    /**
     * Set when onPurchaseSupported finds a restore is needed, and cleared when the restore
     * succeeds or fails. While it is set, purchase successes do not trigger validation.
     */
    private boolean restoreTransactionsInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.setTransparentThemeToActivity(this);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        setContentView(R.layout.apppayment);

        // The window fills the screen width, and its height follows the content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView infoTextView = (TextView) findViewById(R.id.apppayment_info);

        isPaidFeature = getIntent().getBooleanExtra(EXTRA_PAID_FEATURE, false);
        isBuyNow = getIntent().getBooleanExtra(EXTRA_BUY_NOW, false);

        // The paid-feature text wins when both extras are set; with neither set, the layout's own
        // text stays.
        if (isPaidFeature) {
            infoTextView.setText(R.string.apppayment_fullfeature);
        } else if (isBuyNow) {
            infoTextView.setText(R.string.apppayment_buynow);
        }

        // Purchase button
        purchaseBtn = (Button) findViewById(R.id.apppayment_purchase_btn);
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });
        // The button stays disabled until billing is known to be supported or the license check
        // fails.
        purchaseBtn.setEnabled(false);

        msgTextView = (TextView) findViewById(R.id.apppayment_msg);

        // payments
        paymentListener = new JucyPurchaseObserver(this, paymentHandler);
        // The observer is built first because the checker takes it in its constructor.
        paymentCheck = new PaymentChecker(this, paymentListener);
        paymentCheck.onCreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a placeholder entry in the saved state
        outState.putString("sfgfdfgdfgcwertr", "sgfdbert34gfsgd");
        super.onSaveInstanceState(outState);
    }

    /**
     * A failed restore clears the pending flag and disables the button, unlike a failed purchase,
     * which re-enables it.
     */
    private void onPurchaseTransactionsFailed() {
        Log.d(TAG, "onPurchaseTransactionsFailed()");
        restoreTransactionsInProgress = false;
        showCustomMessage(DIALOG_RESTORE_TRANSACTIONS_FAILED);

        purchaseBtn.setEnabled(false);
    }

    private void onPurchaseNotSupported() {
        Log.d(TAG, "onPurchaseNotSupported()");
        showCustomMessage(DIALOG_BILLING_NOT_SUPPORTED);
        purchaseBtn.setEnabled(false);
    }

    /**
     * Re-enabling the button lets the user retry after a failed request.
     */
    private void onPurchaseFailed() {
        Log.d(TAG, "onPurchaseFailed()");
        showCustomMessage(DIALOG_PURCHASE_FAILED);
        purchaseBtn.setEnabled(true);
    }

    private void onPurchaseRequestSent() {
        Log.d(TAG, "onPurchaseRequestSent()");
        showCustomMessage(DIALOG_PROCESSING_PAYMENT);
    }

    /**
     * Only cancellations for the product id also checked in validateAndFinish change the result,
     * message and button; other ids are only logged.
     */
    private void onPurchaseCanceled(String productId) {
        Log.d(TAG, "onPuchaseCanceled()");
        if ("gplaypre1".equals(productId)) {
            setResult(Activity.RESULT_CANCELED);

            showCustomMessage(DIALOG_PAYMENT_CANCELED);
            purchaseBtn.setEnabled(true);
        }
    }

    /**
     * An id with no matching case leaves the text unchanged but still makes the message view
     * visible.
     */
    private void showCustomMessage(int messageId) {
        switch (messageId) {
            case DIALOG_CANNOT_CONNECT:
                msgTextView.setText(R.string.cannot_connect_message);
                break;
            case DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED:
                msgTextView.setText(R.string.subscriptions_not_supported_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED:
                msgTextView.setText(R.string.billing_not_supported_message);
                break;
            case DIALOG_PROCESSING_PAYMENT:
                msgTextView.setText(R.string.apppayment_processing_payment);
                break;
            case DIALOG_PURCHASE_FAILED:
                msgTextView.setText(R.string.apppayment_purchase_failed_tryagain);
                break;
            case DIALOG_PAYMENT_CANCELED:
                msgTextView.setText(R.string.apppayment_cancelled_tryagain);
                break;
            case DIALOG_PRESS_TO_PURCHASE:
                msgTextView.setText(R.string.apppayment_press_activate_to_start);
                break;
            case DIALOG_RESTORE_TRANSACTIONS_FAILED:
                msgTextView.setText(R.string.apppayment_restore_transactions);
                break;
            case DIALOG_PURCHASE_SUCCEEDED:
                msgTextView.setText(R.string.apppayment_purchase_ok);
                break;
        }

        msgTextView.setVisibility(View.VISIBLE);
    }

    private void onPurchaseRefunded(String productId) {
        Log.d(TAG, "onPurchaseRefunded() productId = " + productId);
    }

    private void onPurchaseSucceeded(String productId) {
        Log.d(TAG, "onPurchaseSucceeded() productId = " + productId + ", " +
                "_restoreTransactionsInProgress = " + restoreTransactionsInProgress);

        // During a restore, validation is left to onPurchaseTransactionsRestored, which runs it
        // after the restore completes.
        if (!restoreTransactionsInProgress) {
            validateAndFinish();
        }
    }

    private void onPurchaseTransactionsRestored() {
        Log.d(TAG, "onPurchaseTransactionsRestored(), " + restoreTransactionsInProgress);

        // Called on every successful restore response, even when no restore was pending.
        paymentCheck.setDBInitialized();
        if (restoreTransactionsInProgress) {
            restoreTransactionsInProgress = false;

            validateAndFinish();
        }
    }

    private void validateAndFinish() {
        // With the license stored, the activity ends with RESULT_OK. Otherwise the purchase prompt
        // is shown and the button enabled.
        if (SharedPrefsUtils.hasLicense(this, null, "gplaypre1")) {

            showCustomMessage(DIALOG_PURCHASE_SUCCEEDED);
            purchaseBtn.setEnabled(false);

            setResult(RESULT_OK);
            finish();
        } else {
            showCustomMessage(DIALOG_PRESS_TO_PURCHASE);
            purchaseBtn.setEnabled(true);
        }
    }

    private void onPurchaseSupported() {
        Log.d(TAG, "onPurchaseSupported()");

        // True means no restore is needed and buying can start now. On false the button stays
        // disabled until the restore response arrives.
        boolean initialized = paymentCheck.restoreTransactionsIfNecessary();
        if (initialized) {
            showCustomMessage(DIALOG_PRESS_TO_PURCHASE);
            purchaseBtn.setEnabled(true);
        } else {
            restoreTransactionsInProgress = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // The checker's onStart and onStop are tied to the activity's visible period.
        paymentCheck.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        paymentCheck.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Drops callbacks still queued on paymentHandler before the fields they would touch are
        // cleared.
        paymentHandler.removeCallbacksAndMessages(null);

        // The null check and reset keep the checker from being torn down twice.
        if (paymentCheck != null) {
            paymentCheck.onDestroy();
            paymentCheck = null;
        }

        paymentListener = null;

        msgTextView = null;
        purchaseBtn = null;

        super.onDestroy();
    }

    private void purchase() {
        Log.d(TAG, "purchase()");
        // Hides any earlier message while the new request is pending.
        msgTextView.setVisibility(View.GONE);

        // The button stays disabled while the request is in flight. A failure or cancellation
        // re-enables it; success leaves it disabled.
        purchaseBtn.setEnabled(false);

        // Requests the product name from LicenseUtil with a null second argument.
        paymentCheck.requestPurchase(LicenseUtil.getGPlayProductName(this), null);
    }

    /**
     * Implementation of PurchaseObserver
     *
     *
     */
    public class JucyPurchaseObserver extends PaymentChecker.PaymentPurchaseObserver {

        public JucyPurchaseObserver(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.i(TAG, "supported: " + supported);
            // A null type is treated as in-app billing. Subscription reports are ignored, and any
            // other type shows the subscriptions-not-supported text.
            if (type == null || type.equals("inapp")) {
                if (supported) {
                    AppPaymentActivity.this.onPurchaseSupported();
                } else {
                    AppPaymentActivity.this.onPurchaseNotSupported();
                }
            } else if (type.equals("subs")) {
                // subscriptions are not handled here
            } else {
                showMessage(DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + ", purchaseState: " + purchaseState + ", paylod: " + developerPayload);
            // PURCHASED and REFUNDED have their own handlers; every other state is handled as a
            // cancellation.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                AppPaymentActivity.this.onPurchaseSucceeded(itemId);
            } else if (purchaseState == Consts.PurchaseState.REFUNDED) {
                AppPaymentActivity.this.onPurchaseRefunded(itemId);
            } else {
                AppPaymentActivity.this.onPurchaseCanceled(itemId);
            }
        }

        @Override
        public void onRequestPurchaseResponse (final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);

            // RESULT_OK only means the request was accepted, so just the processing text is shown;
            // the outcome arrives later through onPurchaseStateChange.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server, productID: " + request.mProductId);
                AppPaymentActivity.this.onPurchaseRequestSent();
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase, productID: " + request.mProductId);
                AppPaymentActivity.this.onPurchaseCanceled(request.mProductId);
            } else {
                Log.i(TAG, "purchase failed, productID: " + request.mProductId);
                AppPaymentActivity.this.onPurchaseFailed();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            Log.i(TAG, "onRestoreTransactionsResponse()");
            // Any code other than RESULT_OK counts as a failed restore.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "onRestoreTransactionsResponse(), OK");
                AppPaymentActivity.this.onPurchaseTransactionsRestored();
            } else {
                Log.d(TAG, "onRestoreTransactionsResponse(), error: " + responseCode);
                AppPaymentActivity.this.onPurchaseTransactionsFailed();
            }
        }

        @Override
        public void showMessage(int messageId) {
            AppPaymentActivity.this.showCustomMessage(messageId);
        }
    }
}
