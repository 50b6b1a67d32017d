// Stand-in for the Play Store's in-app billing service (a billing service, not rebuilt here). It keeps the store's
// state in memory: a catalog that its caller fills, as a developer fills the store's console, the pending buy and
// what is owned. Its purchase screen answers unpaid unless a test's own call sets paid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
  private static final int RESULT_OK = 0;
  private static final int RESULT_USER_CANCELED = 1;
  private static final int RESULT_ITEM_UNAVAILABLE = 4;
  private static final int RESULT_DEVELOPER_ERROR = 5;
  private static final int RESULT_ITEM_ALREADY_OWNED = 7;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  // the store answers at most 20 ids a request
  private static final int MAX_SKUS_PER_REQUEST = 20;

  private final Context context;
  /**
   * A new RSA key pair per instance signs every purchase, so no key the app could hold verifies
   * these signatures. The Play Store instead signs with the private half of the app's licence key
   * from the Play Console.
   */
  private final KeyPair signingKey;
  private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
  // owned purchases by product id: { purchase data, signature, purchase token }
  private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

  private String pendingProductID;
  private String pendingDeveloperPayload;
  private boolean paid;
  private boolean licenseTester;
  private int orderCount;

  public PlayStoreBillingService(Context context) throws GeneralSecurityException
  {
    this.context = context;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    this.signingKey = generator.generateKeyPair();
  }

  public void addProduct(String productID, String price, String title, String description) throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("productId", productID);
    json.put("type", "inapp");
    json.put("price", price);
    json.put("title", title);
    json.put("description", description);
    catalog.put(productID, json);
  }

  // for a test's own call only: the purchase screen's buyer pays (unpaid otherwise)
  public void setPaid(boolean paid)
  {
    this.paid = paid;
  }

  // for a test's own call only: paid purchases are a licence tester's, whose data has no orderId
  public void setLicenseTester(boolean licenseTester)
  {
    this.licenseTester = licenseTester;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
  {
    ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
    if(ids == null || ids.size() > MAX_SKUS_PER_REQUEST)
    {
      return response(RESULT_DEVELOPER_ERROR);
    }
    ArrayList<String> details = new ArrayList<String>();
    for(String id : ids)
    {
      if(catalog.containsKey(id))
      {
        details.add(catalog.get(id).toString());
      }
    }
    Bundle bundle = response(RESULT_OK);
    bundle.putStringArrayList("DETAILS_LIST", details);
    return bundle;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    if(!catalog.containsKey(sku))
    {
      return response(RESULT_ITEM_UNAVAILABLE);
    }
    if(owned.containsKey(sku))
    {
      return response(RESULT_ITEM_ALREADY_OWNED);
    }
    pendingProductID = sku;
    pendingDeveloperPayload = developerPayload;
    Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
    Bundle bundle = response(RESULT_OK);
    bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
    return bundle;
  }

  // the purchase screen's result for the last buy intent, as Android hands it to the activity that started it
  public ActivityResult purchaseScreenResult() throws GeneralSecurityException, JSONException
  {
    if(!paid)
    {
      return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
    }
    JSONObject json = new JSONObject();
    if(!licenseTester)
    {
      json.put("orderId", "GPA." + (++orderCount));
    }
    json.put("packageName", context.getPackageName());
    json.put("productId", pendingProductID);
    json.put("purchaseTime", System.currentTimeMillis());
    json.put("purchaseState", 0);
    json.put("developerPayload", pendingDeveloperPayload);
    String purchaseToken = UUID.randomUUID().toString();
    json.put("purchaseToken", purchaseToken);
    String purchaseData = json.toString();

    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(signingKey.getPrivate());
    signer.update(purchaseData.getBytes());
    String signature = Base64.getEncoder().encodeToString(signer.sign());

    owned.put(pendingProductID, new String[] { purchaseData, signature, purchaseToken });
    Intent data = new Intent()
            .putExtra("RESPONSE_CODE", RESULT_OK)
            .putExtra("INAPP_PURCHASE_DATA", purchaseData)
            .putExtra("INAPP_DATA_SIGNATURE", signature);
    return new ActivityResult(Activity.RESULT_OK, data);
  }

  /**
   * apiVersion, packageName, type and continuationToken are ignored, and every owned item comes
   * back in one page with no continuation token. The Play Store instead returns only items of the
   * asked type.
   */
  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    ArrayList<String> items = new ArrayList<String>(owned.keySet());
    ArrayList<String> dataList = new ArrayList<String>();
    ArrayList<String> signatureList = new ArrayList<String>();
    for(String[] purchase : owned.values())
    {
      dataList.add(purchase[0]);
      signatureList.add(purchase[1]);
    }
    Bundle bundle = response(RESULT_OK);
    bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
    bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
    return bundle;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
  {
    for(Map.Entry<String, String[]> purchase : owned.entrySet())
    {
      if(purchase.getValue()[2].equals(purchaseToken))
      {
        owned.remove(purchase.getKey());
        return RESULT_OK;
      }
    }
    return RESULT_ITEM_NOT_OWNED;
  }

  private static Bundle response(int responseCode)
  {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", responseCode);
    return bundle;
  }
}
