// Stand-in for Samsung IAP's IapHelper (Samsung IAP is a billing service these machines lack).
// With nothing set it answers unpaid: every call gets a non-zero ErrorVo. Only a test's own call
// (addProduct, setPaymentResult) sets another answer; then it keeps the products, purchases and owned
// items in memory and answers from them. Answers come on the main thread, as the real helper's do.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IapHelper {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NOT_AVAILABLE = -1000;
    public static final int ERROR_ITEM_NOT_FOUND = -1002;

    private static IapHelper instance;

    private static final Map<String, ProductVo> products = new LinkedHashMap<>();
    private static final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private static Integer paymentResult;
    private static int sequence;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** A test's own call: the store offers this product (JSON with mItemId, mItemPrice, mCurrencyCode...). */
    public static synchronized void addProduct(String productJson) throws JSONException {
        ProductVo product = new ProductVo(productJson);
        products.put(product.getItemId(), product);
    }

    /** A test's own call: the error code the next payments end with (0 pays); null means unpaid again. */
    public static synchronized void setPaymentResult(Integer errorCode) {
        paymentResult = errorCode;
    }

    /** Forgets every answer a test set. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        paymentResult = null;
    }

    /**
     * Only OPERATION_MODE_TEST_FAILURE changes answers in this stub; OPERATION_MODE_TEST behaves
     * as production here, whereas the real test mode makes purchases that are not charged.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /**
     * Empty here, while the real helper releases its binding to the IAP service on dispose.
     */
    public void dispose() {
    }

    private boolean available() {
        return !products.isEmpty() && mode != HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
    }

    private static ErrorVo error(int code) {
        return new ErrorVo(code, code == ERROR_NONE ? "" : code == ERROR_NOT_AVAILABLE
                ? "Samsung IAP is not available on this device" : "The store refused the request");
    }

    private static boolean wanted(String ids, String itemId) {
        return ids == null || ids.isEmpty() || ids.equals("all") || Arrays.asList(ids.split(",")).contains(itemId);
    }

    public void getProductsDetails(final String itemIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> list = new ArrayList<>();
        final ErrorVo result;
        synchronized (IapHelper.class) {
            result = error(available() ? ERROR_NONE : ERROR_NOT_AVAILABLE);
            if (available()) {
                for (ProductVo product : products.values()) {
                    if (wanted(itemIds, product.getItemId())) {
                        list.add(product);
                    }
                }
            }
        }
        handler.post(() -> listener.onGetProducts(result, list));
    }

    /**
     * productType is matched against item ids here through wanted, while the real helper takes a
     * product type such as item or subscription, or all.
     */
    public void getOwnedList(final String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        final ErrorVo result;
        synchronized (IapHelper.class) {
            result = error(available() ? ERROR_NONE : ERROR_NOT_AVAILABLE);
            if (available()) {
                for (OwnedProductVo item : owned.values()) {
                    if (wanted(productType, item.getItemId())) {
                        list.add(item);
                    }
                }
            }
        }
        handler.post(() -> listener.onGetOwnedProducts(result, list));
    }

    /**
     * No payment screen is shown and showSuccessDialog is ignored, unlike the real helper, which
     * opens the store's checkout UI; the outcome comes only from setPaymentResult and the products
     * added.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        PurchaseVo purchase = null;
        int code;
        synchronized (IapHelper.class) {
            ProductVo product = products.get(itemId);
            if (!available() || paymentResult == null) {
                code = ERROR_NOT_AVAILABLE;
            } else if (product == null) {
                code = ERROR_ITEM_NOT_FOUND;
            } else {
                code = paymentResult;
            }
            if (code == ERROR_NONE) {
                try {
                    int n = ++sequence;
                    JSONObject json = new JSONObject(product.getJsonString());
                    json.put("mPaymentId", "PAY" + n).put("mPurchaseId", "PUR" + n)
                            .put("mPassThroughParam", passThroughParam)
                            .put("mPurchaseDate", System.currentTimeMillis());
                    purchase = new PurchaseVo(json.toString());
                    owned.put(itemId, new OwnedProductVo(json.toString()));
                } catch (JSONException e) {
                    code = ERROR_ITEM_NOT_FOUND;
                }
            }
        }
        final ErrorVo result = error(code);
        final PurchaseVo answer = purchase;
        handler.post(() -> listener.onPayment(result, answer));
    }

    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> list = new ArrayList<>();
        int code = available() ? ERROR_NONE : ERROR_NOT_AVAILABLE;
        synchronized (IapHelper.class) {
            List<String> ids = Arrays.asList(purchaseIds.split(","));
            for (String id : ids) {
                String found = null;
                for (Map.Entry<String, OwnedProductVo> e : owned.entrySet()) {
                    if (id.equals(e.getValue().getPurchaseId())) {
                        found = e.getKey();
                    }
                }
                if (found == null || code != ERROR_NONE) {
                    code = code == ERROR_NONE ? ERROR_ITEM_NOT_FOUND : code;
                    continue;
                }
                owned.remove(found);
                try {
                    list.add(new ConsumeVo(new JSONObject().put("mPurchaseId", id).put("mStatusCode", 0).toString()));
                } catch (JSONException ignored) {
                }
            }
        }
        final ErrorVo result = error(code);
        handler.post(() -> listener.onConsumePurchasedItems(result, list));
    }
}
