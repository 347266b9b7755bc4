/*
 * Runs the store screen for one in-app product. It connects a billing client, restores earlier
 * purchases, looks up the product, enables the buy button only when the product is known and not
 * yet installed, and launches the purchase. A purchase of that product, new or restored, reveals
 * two single-choice questions. Their answers are stored with an installed flag in the default
 * shared preferences, and then the data is reloaded and a user-change event is posted. Each step
 * checks the installed flag, so the questions and buying are not offered again.
 */
package com.zenlevio.imuscle.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zenlevio.imuscle.helpers.DataHelper;
import com.zenlevio.imuscle.helpers.EventService;
import com.zenlevio.imuscle.helpers.Utils;
import com.the3d4medical.imuscle2.smartphones.R;

import java.util.Collections;
import java.util.List;

public class StoreFragment extends FrameLayout {

    /**
     * Told when the close button is pressed, after the billing connection has been ended.
     */
    public interface StoreListener {
        void onClose();
    }

    private Context mContext;
    private View mView;
    private Button mBuyButton;
    private TextView mStatusView;
    private View mQuestionsFrame;
    private ListView mProfessionList;
    private ListView mInterestList;
    private Button mQuestionsDoneButton;

    private BillingClient mBillingClient;
    /**
     * Set once product details arrive; buy relies on it, which is why the buy button starts
     * disabled.
     */
    private ProductDetails mProductDetails;
    private StoreListener mListener;

    public StoreFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.store, this);

        this.mStatusView = (TextView) this.mView.findViewById(R.id.store_status);

        ((Button) this.mView.findViewById(R.id.close_button)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBillingClient.endConnection();
                if (mListener != null) mListener.onClose();
            }
        });

        this.mBuyButton = (Button) this.mView.findViewById(R.id.buy_button);
        // Stays disabled until product details are returned and the pack is not installed.
        this.mBuyButton.setEnabled(false);
        this.mBuyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });

        // After the purchase: the home presets are chosen by profession and goal (DataHelper.parsePresets)
        this.mQuestionsFrame = this.mView.findViewById(R.id.questions_frame);
        this.mProfessionList = (ListView) this.mView.findViewById(R.id.profession_list);
        this.mProfessionList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, context.getResources().getStringArray(R.array.store_professions)));
        this.mInterestList = (ListView) this.mView.findViewById(R.id.interest_list);
        this.mInterestList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, context.getResources().getStringArray(R.array.store_interests)));

        // Shared by both lists: the done button is enabled only when each list has a checked row,
        // whichever list was tapped last.
        AdapterView.OnItemClickListener answerListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mQuestionsDoneButton.setEnabled(mProfessionList.getCheckedItemPosition() != ListView.INVALID_POSITION
                        && mInterestList.getCheckedItemPosition() != ListView.INVALID_POSITION);
            }
        };
        this.mProfessionList.setOnItemClickListener(answerListener);
        this.mInterestList.setOnItemClickListener(answerListener);

        this.mQuestionsDoneButton = (Button) this.mView.findViewById(R.id.questions_done_button);
        this.mQuestionsDoneButton.setEnabled(false);
        this.mQuestionsDoneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked positions are 0-based but stored ids are 1-based, so the first
                // profession is saved as 1.
                installHomePack(mProfessionList.getCheckedItemPosition() + 1, mInterestList.getCheckedItemPosition() + 1);
            }
        });

        this.mBillingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // OK results go through the same check as restored purchases. A user cancel is
                // silent, and any other code shows the unavailable message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkPurchases(purchases);
                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    mStatusView.setText(mContext.getString(R.string.store_unavailable));
                }
            }
        }).enablePendingPurchases().build();

        this.mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Without a working connection nothing is queried, and the buy button stays
                // disabled.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mStatusView.setText(mContext.getString(R.string.store_unavailable));
                    return;
                }
                queryStore();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection disables buying until a product details response enables the
                // button again.
                mBuyButton.setEnabled(false);
            }
        });

        // A pack installed earlier shows as installed at once, before any billing reply.
        if (isInstalled()) showInstalled();
    }

    public void setStoreListener(StoreListener listener) {
        this.mListener = listener;
    }

    private boolean isInstalled() {
        // The same preference key is written by installHomePack; it defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean("home_pack_is_buying", false);
    }

    // Purchases made before (restored) and the product on offer
    private void queryStore() {
        // Both queries are asynchronous and independent, so their replies may arrive in either
        // order, and each reply checks the installed flag on its own.
        this.mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    checkPurchases(purchases);
                }
            }
        });

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(Utils.SKU_HOME_PACK).setProductType(BillingClient.ProductType.INAPP).build();
        this.mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // An empty list, as when the store has no such product, is treated like a failed
                // query.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                    mStatusView.setText(mContext.getString(R.string.store_unavailable));
                    return;
                }
                mProductDetails = productDetailsList.get(0);
                // Buying is offered only while the installed flag is false.
                mBuyButton.setEnabled(!isInstalled());
            }
        });
    }

    private void buy() {
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(this.mProductDetails).build();
        // The context is cast to Activity because the billing flow needs one to show its screen.
        BillingResult billingResult = this.mBillingClient.launchBillingFlow((Activity) this.mContext, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParams)).build());
        // Only a failure to launch is handled here; the purchase result itself comes back through
        // onPurchasesUpdated.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.mStatusView.setText(this.mContext.getString(R.string.store_unavailable));
        }
    }

    private void checkPurchases(List<Purchase> purchases) {
        // Null lists are ignored, and once the pack is installed no purchase reopens the
        // questions.
        if (purchases == null || isInstalled()) return;

        for (Purchase purchase : purchases) {
            // Pending purchases are skipped: only a completed purchase of the home pack product
            // counts, and the first match ends the scan.
            if (purchase.getProducts().contains(Utils.SKU_HOME_PACK) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                this.mBuyButton.setEnabled(false);
                this.mQuestionsFrame.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    // The pack is paid for: its exercises and the presets for these answers are loaded from now on
    private void installHomePack(int professionId, int interestId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mContext).edit();
        editor.putBoolean("home_pack_is_buying", true);
        editor.putInt("UserProfessionId", professionId);
        editor.putInt("UserInterestId", interestId);
        // commit saves synchronously, so the values are stored before the reload and the event
        // below.
        editor.commit();

        this.mQuestionsFrame.setVisibility(View.GONE);
        showInstalled();

        DataHelper.getInstance().loadData(true);
        EventService.getInstance().post("UserDidChanged", null);
    }

    /**
     * Shared by the constructor and installHomePack: disables buying and shows the installed
     * status.
     */
    private void showInstalled() {
        this.mBuyButton.setEnabled(false);
        this.mStatusView.setText(this.mContext.getString(R.string.store_installed));
    }
}
