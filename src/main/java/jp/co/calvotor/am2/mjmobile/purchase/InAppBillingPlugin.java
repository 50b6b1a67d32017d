/*
 * Bridges a Unity game to the Android in-app billing service (API version 3) for one-time "inapp"
 * items. It binds the service, fetches item details and owned purchases, launches purchases and
 * consumes them. Unity registers IDs with AddProductID, then calls BindService; once connected,
 * requestProductsInfo queries on a worker thread and posts replacements of the shared products map
 * and ownedProducts list to the main looper. Purchases start in BuyProduct and finish in
 * OnBuyProductResult, which refetches the owned list. Outcomes reach Unity as JSON strings sent to
 * the InAppPurchaseBeh object's OnDelegateHandler method, keyed by event_name.
 */
package jp.co.calvotor.am2.mjmobile.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvotor.am2.mjmobile.ExtendedUnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin
{
  private static final boolean DEBUG_LOG = true;
  private static final String ITEM_TYPE_INAPP = "inapp";
  private static final String ITEM_TYPE_SUBS = "subs";

  private static final int BILLING_API_VERSION = 3;

  /**
   * Response codes the billing service puts under RESPONSE_CODE; the code only compares against OK
   * (0) and treats every other value as failure.
   */
  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
  public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

  /**
   * Keys read from the Bundles and Intents that the service returns.
   */
  private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  private static final String RESPONSE_CODE = "RESPONSE_CODE";
  private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
  private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

  private static final String SIGNATURE_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAndWo0hRCxGgKg/9F6pV8aNPS5m36AU4zXNvwf77Q8ZCcIgMFnFcUHYzoJlfpzL5j53wIjnGWv/8ceac0+FwY4x0Vx4xvwLdeto0H+sd0T2mJA4ZtvhPQN3pzHxoMxXC+qfpGKrYiC2Gk01KFsLsTPAgo/BKyP0iXVr5y0GQggsVmxfUsU4vRIsdkrzn8dq9tvaYULDWGCJEuCb7pyOJDC0oe7ry2+aubwvcwJy+0BWa5Cjy7qt/7+ql/RJvGOClwKTOwKUxvfRrvVaxDMp5KHrnE8Voxp7gYq1O3BYmbWPaV8dpki+JnOcBnwxAg5PjBoXVPOYujBT8bVCxKlMPWeQIDAQAB";

  /**
   * Maps each registered ID to its details. An entry holds null from AddProductID until a details
   * response replaces the whole map. It is written on the main looper and read by the request
   * thread.
   */
  private Map<ProductID, ProductInfo> products;
  /**
   * Purchases the service reports as owned. The list is rebuilt in full on the main looper by
   * updateOwnedProductInfo and shrunk by ConsumePurchase.
   */
  private List<OwnedProductInfo> ownedProducts;

  /**
   * Null until onServiceConnected runs, and set back to null when the service disconnects.
   */
  private IInAppBillingService iabService;
  /**
   * Kept so the same connection object can be passed to unbindService; non-null means a bind has
   * been requested.
   */
  private ServiceConnection serviceConnection;

  public InAppBillingPlugin()
  {
    products = new HashMap<ProductID, ProductInfo>();
    ownedProducts = new ArrayList<OwnedProductInfo>();
  }

  /**
   * Reports whether any installed service answers the billing bind action. It reads
   * currentActivity, so the Unity activity must exist. Example: with no billing app installed, the
   * query returns an empty list and this gives false.
   */
  public static boolean IsBillingAvailable()
  {
    Context context = ExtendedUnityPlayerActivity.currentActivity;

    PackageManager packageManager = context.getPackageManager();

    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);

    return intentServices.size() > 0;
  }

  /**
   * Handles three cases. If the service is connected, it only refreshes product info. If a
   * connection object exists but the service is gone, it unbinds and binds anew. If nothing is
   * bound, it binds. In the bind cases product info is requested later from onServiceConnected, so
   * this returns before any event reaches Unity.
   */
  public void BindService()
  {
    final InAppBillingPlugin plugin = this;

    if(serviceConnection != null && iabService != null)
    {
      logDebug("BindService() : service already connected. call requestProductsInfo()");
      plugin.requestProductsInfo();
    }
    else
    {
      if(serviceConnection != null)
      {
        // すでにコネクションが切れているかもしれないのでunbindする。
        logDebug("BindService() : unbind serviceConnection to rebind service.");
        ExtendedUnityPlayerActivity.currentActivity.unbindService(serviceConnection);
      }

      logDebug("BindService() : create ServiceConnection");
      serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          logDebug("onServiceConnected");
          // Converts the raw binder into the billing interface so its calls go through IPC.
          plugin.iabService = IInAppBillingService.Stub.asInterface(service);

          // Requesting details right after connecting is what makes BindService the start of the
          // product request.
          plugin.requestProductsInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          plugin.iabService = null;
          logDebug("onServiceDisconnected");
        }
      };

      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      // Restricting the intent to the store's package sends the bind to that app's service;
      // Android rejects implicit service intents in bindService.
      serviceIntent.setPackage("com.android.vending");
      // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks then
      // arrive on the main thread.
      ExtendedUnityPlayerActivity.currentActivity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    logDebug("BindService done.");
  }

  /**
   * Unbinds and forgets the connection, so a later BindService takes the fresh-bind path instead
   * of unbinding an already released connection.
   */
  public void OnDestroy()
  {
    if(serviceConnection != null) {
      ExtendedUnityPlayerActivity.currentActivity.unbindService(serviceConnection);
      serviceConnection = null;
    }
  }

  /**
   * Registers an ID with a null details slot. A duplicate keeps its existing entry, so registering
   * "coin100" twice does not wipe details already loaded.
   */
  public void AddProductID(String productID)
  {
    ProductID pid = new ProductID(productID);
    if(!products.containsKey(pid)){
      products.put(pid, null);
    }
  }

  /**
   * Drops every ID and any loaded details; a details request made afterwards sends an empty ID
   * list.
   */
  public void ClearProductID()
  {
    products.clear();
  }

  /**
   * Returns null both for unknown IDs and for IDs whose details have not arrived, since both give
   * a null ProductInfo.
   */
  public String GetProductPrice(String productID)
  {
    ProductInfo prodInfo = getProductInfo(productID);
    return prodInfo != null ? prodInfo.Price : null;
  }
  public String GetProductTitle(String productID)
  {
    ProductInfo prodInfo = getProductInfo(productID);
    return prodInfo != null ? prodInfo.Title : null;
  }
  public String GetProductContent(String productID)
  {
    ProductInfo prodInfo = getProductInfo(productID);
    return prodInfo != null ? prodInfo.Description : null;
  }


  /**
   * Gives the order ID of the first owned purchase, or null when none is owned. ConsumePurchase
   * removes the consumed entry, so alternating this call with consuming walks through every owned
   * purchase.
   */
  public String GetOwnedProductOrderID()
  {
    return ownedProducts.size() > 0 ? ownedProducts.get(0).OrderID : null;
  }

  /**
   * Fails at once with PaymentTransactionFailed when the ID has no loaded details, for example
   * after AddProductID but before the details response. Otherwise the buy intent is fetched on the
   * main looper and the purchase screen is launched. userID goes to the service as the developer
   * payload.
   */
  public void BuyProduct(String productID, String userID)
  {
    final InAppBillingPlugin plugin = this;

    ProductInfo product = getProductInfo(productID);
    if(product == null)
    {
      UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
              "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
      return;
    }

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          Bundle buyIntentBundle = plugin.iabService.getBuyIntent(
                  BILLING_API_VERSION,
                  ExtendedUnityPlayerActivity.currentActivity.getPackageName(),
                  productID,
                  ITEM_TYPE_INAPP,
                  userID);

          // Any code other than OK, such as ITEM_ALREADY_OWNED (7) for an item not yet consumed,
          // reports failure with the product ID.
          int responseCode = buyIntentBundle.getInt(RESPONSE_CODE);

          if(responseCode == BILLING_RESPONSE_RESULT_OK){
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The empty fill-in Intent and zero flags launch the PendingIntent unchanged; its
            // result returns to the activity tagged with BUY_PRODUCT_REQUEST_CODE.
            ExtendedUnityPlayerActivity.currentActivity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    ExtendedUnityPlayerActivity.BUY_PRODUCT_REQUEST_CODE,
                    new Intent(),
                    0,
                    0,
                    0);
          }
          else{
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                    "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
          }

        } catch (RemoteException e) {
          logError(e.toString());
          UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                  "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
        } catch (IntentSender.SendIntentException e) {
          logError(e.toString());
          UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                  "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productID + "\"}");
        } catch (NullPointerException e) {
          // e.g. the service is not bound yet or no buy intent was returned
          logError(e.toString());
        }
      }
    });
  }

  /**
   * Checks resultCode before the service's RESPONSE_CODE. A missing RESPONSE_CODE extra reads as
   * 0, which counts as OK. Example: the user backs out, resultCode is RESULT_CANCELED, and
   * PaymentTransactionFailed is sent with an empty transaction_id.
   */
  public void OnBuyProductResult(int resultCode, Intent data)
  {
    logDebug("OnBuyProductResult resultCode : " + resultCode);
    if(data == null)
    {
      logError("OnBuyProductResult : data is null");
      UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
              "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
      return;
    }

    try {
      int responseCode = data.getIntExtra(RESPONSE_CODE, 0);

      if(resultCode != Activity.RESULT_OK)
      {
        logError("OnBuyProductResult resultCode NG(" + resultCode + ")");
        UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
        return;
      }
      if(responseCode != BILLING_RESPONSE_RESULT_OK)
      {
        logError("OnBuyProductResult responseCode NG(" + responseCode + ")");
        UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
        return;
      }

      String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
      String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

      // parsed only to validate the purchase data
      OwnedProductInfo ownedProduct = new OwnedProductInfo(purchaseData, dataSignature);
      logDebug("OnBuyProductResult dataSignature : " + dataSignature);

      // Instead of adding the parsed purchase, the whole owned list is refetched and replaced in a
      // posted task. PaymentTransactionPurchased is therefore sent before the new order ID becomes
      // visible to the lookups.
      updateOwnedProductInfo(this, new Handler(Looper.getMainLooper()));

      UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
              "{\"event_name\":\"PaymentTransactionPurchased\"}");

    } catch (JSONException e) {
      logError("OnBuyProductResult : throws JSONException");
      UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
              "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
    }
  }

  /**
   * Consumes the owned purchase with this order ID using its purchase token. The local entry is
   * removed only when the service returns OK, so after a failed consume it stays available for
   * another attempt. Unknown order IDs are logged and ignored. The service call blocks the calling
   * thread.
   */
  public void ConsumePurchase(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("consumePurchase unknown orderID : " + orderID);
      return;
    }

    try {
      logDebug("ConsumePurchase start. orderID : " + orderID);
      int responseCode = iabService.consumePurchase(BILLING_API_VERSION, ExtendedUnityPlayerActivity.currentActivity.getPackageName(), orderedProduct.PurchaseToken);
      if(responseCode != BILLING_RESPONSE_RESULT_OK)
      {
        logError("consumePurchase failed. orderID : " + orderID);
      }
      else
      {
        removeOwnedProductInfo(orderedProduct);
        logDebug("consumePurchase done. orderID : " + orderID);
      }
    } catch (RemoteException e) {
      logError("consumePurchase failed with RemoteException. orderID : " + orderID);
    }
  }

  /**
   * This getter and the ones below look up an owned purchase by order ID; when nothing matches,
   * they log an error and return null.
   */
  public String GetProductID(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("GetProductID unknown orderID : " + orderID);
      return null;
    }

    logDebug("GetProductID found productID : " + orderedProduct.ID);

    return orderedProduct.ID.toString();
  }

  public String GetPurchaseToken(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("GetPurchaseToken unknown orderID : " + orderID);
      return null;
    }

    logDebug("GetPurchaseToken found purchaseToken");

    return orderedProduct.PurchaseToken;
  }

  public String GetInAppPurchaseData(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("GetInAppPurchaseData unknown orderID : " + orderID);
      return null;
    }

    logDebug("GetInAppPurchaseData found InAppPurchaseData : " + orderedProduct.InAppPurchaseData);

    return orderedProduct.InAppPurchaseData;
  }

  public String GetSignature(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("GetPurchaseToken unknown orderID : " + orderID);
      return null;
    }

    logDebug("GetSignature found Signature : " + orderedProduct.Signature);

    return orderedProduct.Signature;
  }

  public String GetDeveloperPayload(String orderID)
  {
    OwnedProductInfo orderedProduct = getOwnedProductInfo(orderID);
    if(orderedProduct == null)
    {
      logError("GetPurchaseToken unknown orderID : " + orderID);
      return null;
    }

    logDebug("GetDeveloperPayload found : " + orderedProduct.DeveloperPayload);

    return orderedProduct.DeveloperPayload;
  }


  /**
   * Wraps the string so the lookup uses ProductID's value-based equals and hashCode.
   */
  private ProductInfo getProductInfo(String productID)
  {
    ProductID pid = new ProductID(productID);
    return products.containsKey(pid) ? products.get(pid) : null;
  }

  /**
   * Linear search that returns the first purchase with this order ID, or null. A null orderID
   * never matches, because equals(null) is false.
   */
  private OwnedProductInfo getOwnedProductInfo(String orderID)
  {
    for(OwnedProductInfo info : ownedProducts){
      if(info.OrderID.equals(orderID)){
        return info;
      }
    }
    return null;
  }

  /**
   * Removes the first entry whose order ID matches. IDs are compared rather than object identity,
   * so an equal entry from a rebuilt list is removed too.
   */
  private void removeOwnedProductInfo(OwnedProductInfo info)
  {
    for(int i = 0; i < ownedProducts.size(); i++)
    {
      if(ownedProducts.get(i).OrderID.equals(info.OrderID))
      {
        ownedProducts.remove(i);
        logDebug("removeOwnedProductInfo : remove orderID " + info.OrderID);
        return;
      }
    }
  }

  /**
   * Sends the registered IDs to getSkuDetails on a new thread, because the binder call blocks. On
   * OK it posts a task that replaces products with the returned details and sends
   * ProductsRequestCompleted, then refreshes owned purchases. A non-OK code, RemoteException or
   * JSONException sends ProductsRequestInvalid instead.
   */
  private void requestProductsInfo()
  {
    final InAppBillingPlugin plugin = this;

    logDebug("requestProductsInfo() called.");

    // Bound to the main looper, so both posted updates run there in the order they were posted.
    final Handler handler = new Handler(Looper.getMainLooper());

    Thread requestThread = new Thread(new Runnable(){
      @Override
      public void run() {
        try {
          logDebug("requestProductsInfo(): Thread start.");
          ArrayList<String> idList = new ArrayList<String>();
          // The map is read from the worker thread; the IDs are copied into a string list, which
          // is the form the service request takes.
          for (Map.Entry<ProductID, ProductInfo> entry : products.entrySet()) {
            logDebug("request product info : " + entry.getKey());
            idList.add(entry.getKey().toString());
          }

          Bundle querySkuDetails = new Bundle();
          querySkuDetails.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, idList);

          String packageName = ExtendedUnityPlayerActivity.currentActivity.getPackageName();
          logDebug("package name : " + packageName);
          Bundle skuDetails = plugin.iabService.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, querySkuDetails);

          {
            int response = skuDetails.getInt(RESPONSE_CODE);
            logDebug("getSkuDetails returns " + response);
            if (response != BILLING_RESPONSE_RESULT_OK) {
              JSONObject json = new JSONObject();
              json.put("event_name", "ProductsRequestInvalid");

              UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", json.toString());
              return;
            }
          }

          final ArrayList<String> detailList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);


          // 商品リストの更新はUIスレッド側で行う
          handler.post(new Runnable() {
            @Override
            public void run() {

              {
                // Clearing first leaves only the IDs the service returned details for. IDs it did
                // not return are dropped and are not requested again unless re-added.
                plugin.products.clear();
                for (String detail : detailList) {
                  try {
                    ProductInfo prodInfo = new ProductInfo(new JSONObject(detail));
                    plugin.products.put(prodInfo.ID, prodInfo);

                    logDebug("res ID : " + prodInfo.ID);
                    logDebug("res Title : " + prodInfo.Title);
                    logDebug("res Price : " + prodInfo.Price);
                    logDebug("res Type : " + prodInfo.Type);
                    logDebug("res Description : " + prodInfo.Description);

                  } catch (JSONException exception) {
                    // A detail missing any required field is skipped, so that ID ends up without
                    // details.
                    continue;
                  }
                }

                {
                  JSONObject json = new JSONObject();
                  try {
                    json.put("event_name", "ProductsRequestCompleted");
                  } catch (JSONException e) {
                    // JSON エラーが起こるような場合、もはやUnity側での対処は無理だと思うので後は無視。
                    // まず起こらないはず。
                    return;
                  }
                  UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", json.toString());
                }

              }
            }
          });

          // This is queued after the products task, so ProductsRequestCompleted reaches Unity
          // before the owned list is replaced.
          if(!updateOwnedProductInfo(plugin, handler)){
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                    "{\"event_name\":\"ProductsRequestInvalid\"}");
          }

        } catch (RemoteException e) {
          UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                  "{\"event_name\":\"ProductsRequestInvalid\"}");
        } catch (JSONException e) {
          UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                  "{\"event_name\":\"ProductsRequestInvalid\"}");
        }
      }
    });
    requestThread.start();
  }

  /**
   * Fetches owned inapp purchases, passing a null continuation token so the list starts from its
   * beginning, and posts a task that rebuilds ownedProducts. Returns false on RemoteException or a
   * non-OK code and leaves the list untouched; true means only that the rebuild was queued. Being
   * static, it takes the plugin as an argument.
   */
  private static boolean updateOwnedProductInfo(
          final InAppBillingPlugin plugin,
          Handler handler)
  {
    Bundle result;
    try
    {
      result = plugin.iabService.getPurchases(
              BILLING_API_VERSION,
              ExtendedUnityPlayerActivity.currentActivity.getPackageName(),
              ITEM_TYPE_INAPP,
              null);
    }
    catch(RemoteException e)
    {
      logError("updateOwnedProductInfo : failed with RemoteException");
      return false;
    }

    int response = result.getInt(RESPONSE_CODE);
    logDebug("getPurchases returns " + response);

    if (response != BILLING_RESPONSE_RESULT_OK)
    {
      return false;
    }

    final ArrayList<String> purchaseDataList = result.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
    final ArrayList<String> signatureList = result.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

    handler.post(new Runnable() {
      @Override
      public void run() {
        plugin.ownedProducts.clear();
        // The data and signature lists are paired by index; an entry whose JSON lacks a required
        // field is skipped.
        for (int i = 0; i < purchaseDataList.size(); i++)
        {
          try
          {
            String purchaseData = purchaseDataList.get(i);
            String signature = signatureList.get(i);

            OwnedProductInfo orderedProduct = plugin.new OwnedProductInfo(purchaseData, signature);
            plugin.ownedProducts.add(orderedProduct);

            logDebug("owned orderId : " + orderedProduct.OrderID);
            logDebug("owned productID : " + orderedProduct.ID);
            logDebug("owned purchaseTime : " + orderedProduct.PurchaseTime);
            logDebug("owned purchaseState : " + orderedProduct.PurchaseState);
            logDebug("owned developerPayload : " + orderedProduct.DeveloperPayload);
            logDebug("owned purchaseToken : (present)");
            logDebug("owned signature : " + orderedProduct.Signature);
          }
          catch(JSONException exception){
            continue;
          }
        }
        logDebug("updateOwnedProductInfo done.");
      }
    });

    return true;
  }



  /**
   * All logs use the IAB tag, and debug messages are written at info level.
   */
  private static void logDebug(String message) {
    Log.i("IAB", message);
  }

  private static void logError(String message) {
    Log.e("IAB", message);
  }
  private static void logWarn(String message) {
    Log.w("IAB", message);
  }


  /**
   * Value wrapper for product IDs. equals and hashCode delegate to the string, so separately
   * created instances with the same text find the same map entry. A null value throws when hashed.
   */
  private class ProductID
  {
    private final String value;
    public ProductID(String value)
    {
      this.value = value;
    }

    @Override
    public String toString()
    {
      return this.value;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ProductID) {
        ProductID pid = (ProductID) o;
        return value.equals(pid.value);
      } else {
        return false;
      }
    }

    @Override
    public int hashCode(){
      return value.hashCode();
    }
  }

  /**
   * Details parsed from one SKU-details JSON string; the constructor throws JSONException if any
   * of the five keys is missing.
   */
  public class ProductInfo
  {
    public final ProductID ID;
    public final String Type;
    public final String Price;
    public final String Title;
    public final String Description;

    public ProductInfo(JSONObject json) throws JSONException {
      this.ID = new ProductID(json.getString("productId"));
      this.Type = json.getString("type");
      this.Price = json.getString("price");
      this.Title = json.getString("title");
      this.Description = json.getString("description");
    }
  }

  /**
   * One owned purchase parsed from the purchase-data JSON, keeping the raw JSON and its signature
   * next to the extracted fields. A missing productId, purchaseToken, purchaseTime, purchaseState
   * or developerPayload throws JSONException.
   */
  public class OwnedProductInfo
  {
    public final String OrderID;
    public final ProductID ID;
    public final String PurchaseToken;
    public final String PurchaseTime;
    public final String PurchaseState;
    public final String DeveloperPayload;

    public final String InAppPurchaseData;
    public final String Signature;

    public OwnedProductInfo(String purchaseData, String signature) throws JSONException {
      this.InAppPurchaseData = purchaseData;

      JSONObject json = new JSONObject(purchaseData);

      this.ID = new ProductID(json.getString("productId"));
      this.PurchaseToken = json.getString("purchaseToken");
      this.PurchaseTime = json.getString("purchaseTime");
      this.PurchaseState = json.getString("purchaseState");
      this.DeveloperPayload = json.getString("developerPayload");
      this.Signature = signature;

      // orderId is optional; when it is absent, the token-based ID still gives the order-ID
      // lookups a key.
      if(json.has("orderId")) {
        this.OrderID = json.getString("orderId");
      }
      else
      {
        // no orderId (sandbox purchase): derive one from the purchase token
        this.OrderID = "SANDBOX_" + this.PurchaseToken;
        logDebug("orderId for sandbox : " + this.OrderID);
      }
    }

  }
}
