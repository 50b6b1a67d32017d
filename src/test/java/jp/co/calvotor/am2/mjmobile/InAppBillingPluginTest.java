package jp.co.calvotor.am2.mjmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStoreBillingService;

import jp.co.calvotor.am2.mjmobile.purchase.InAppBillingPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest
{
  private ActivityController<ExtendedUnityPlayerActivity> controller;
  private PlayStoreBillingService store;
  private InAppBillingPlugin plugin;
  /**
   * Number of Unity messages already consumed, so nextEvent waits for message events+1. It is not
   * reset when setUp runs again inside a test, because the log keeps growing within that test.
   */
  private int events;

  @Before
  public void setUp() throws Exception
  {
    // setup() runs create, start and resume, so onCreate has already replaced the static plugin
    // read next.
    controller = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
    plugin = ExtendedUnityPlayerActivity.inAppBillingPlugin;
  }

  private void installStore() throws Exception
  {
    store = PlayStoreHost.install();
    store.addProduct("coin_100", "¥120", "100 coins", "A bag of 100 coins");
    store.addProduct("coin_500", "¥480", "500 coins", "A chest of 500 coins");
  }

  private JSONObject nextEvent() throws Exception
  {
    return PlayStoreHost.awaitUnityEvent(++events);
  }

  private static long ownedListUpdates()
  {
    // Counts the IAB log lines marking a finished owned-list refresh. The products event alone
    // does not show that this refresh has landed.
    return ShadowLog.getLogsForTag("IAB").stream().filter(item -> item.msg.equals("updateOwnedProductInfo done.")).count();
  }

  // waits for the products and for the owned list that the same request brings, so that neither lands later
  private void loadProducts(String... productIDs) throws Exception
  {
    long updates = ownedListUpdates();
    for(String productID : productIDs)
    {
      plugin.AddProductID(productID);
    }
    plugin.BindService();
    assertEquals("ProductsRequestCompleted", nextEvent().getString("event_name"));
    // The count was taken before BindService, so a refresh that finishes before the products event
    // is still seen as new.
    PlayStoreHost.idleUntil(() -> ownedListUpdates() > updates);
  }

  private JSONObject buy(String productID, String userID) throws Exception
  {
    plugin.BuyProduct(productID, userID);
    // Idles the looper, takes the store's answer for the pending buy and hands it to the activity
    // with the request code Robolectric recorded for the started intent.
    PlayStoreHost.finishPurchaseScreen(controller.get(), store);
    return nextEvent();
  }

  private String ownedItems() throws Exception
  {
    String packageName = RuntimeEnvironment.getApplication().getPackageName();
    // Reads owned product ids straight from the store, bypassing the plugin, for example
    // "[coin_100]" after one paid buy or "[]" after a consume.
    return store.getPurchases(3, packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString();
  }

  @Test
  public void billingIsAvailableOnlyWithThePlayStoreInstalled() throws Exception
  {
    // Before install, no service answers the billing bind intent.
    assertFalse(InAppBillingPlugin.IsBillingAvailable());
    installStore();
    assertTrue(InAppBillingPlugin.IsBillingAvailable());
  }

  @Test
  public void productCatalogAnswersWhatTheStoreSaid() throws Exception
  {
    installStore();
    // coin_999 is not in the catalog, so the store leaves it out of the details. The request still
    // completes and that id's lookups give null.
    loadProducts("coin_100", "coin_999");
    assertEquals("¥120", plugin.GetProductPrice("coin_100"));
    assertEquals("100 coins", plugin.GetProductTitle("coin_100"));
    assertEquals("A bag of 100 coins", plugin.GetProductContent("coin_100"));
    assertNull(plugin.GetProductTitle("coin_999"));

    // asked again while connected
    plugin.ClearProductID();
    // After ClearProductID, a new BindService loads only coin_500, so coin_100's details are gone.
    loadProducts("coin_500");
    assertEquals("500 coins", plugin.GetProductTitle("coin_500"));
    assertNull(plugin.GetProductTitle("coin_100"));
  }

  @Test
  public void storeErrorInvalidatesTheProductsRequest() throws Exception
  {
    installStore();
    // i runs from 0 to 20, adding 21 ids, one over the store's 20-id limit. getSkuDetails answers
    // DEVELOPER_ERROR and the plugin sends ProductsRequestInvalid.
    for(int i = 0; i <= 20; i++)
    {
      plugin.AddProductID("coin_" + i);
    }
    plugin.BindService();
    assertEquals("ProductsRequestInvalid", nextEvent().getString("event_name"));
  }

  @Test
  public void paidPurchaseIsOwnedWithItsDetails() throws Exception
  {
    installStore();
    loadProducts("coin_100");
    // Without this, the purchase screen answers canceled.
    store.setPaid(true);
    assertEquals("PaymentTransactionPurchased", buy("coin_100", "user-0001").getString("event_name"));

    // The store numbers orders "GPA." plus a counter, so the first paid buy here is "GPA.1". Every
    // lookup below keys on it.
    String orderID = plugin.GetOwnedProductOrderID();
    assertEquals("coin_100", plugin.GetProductID(orderID));
    assertEquals("user-0001", plugin.GetDeveloperPayload(orderID));
    JSONObject purchaseData = new JSONObject(plugin.GetInAppPurchaseData(orderID));
    assertEquals(orderID, purchaseData.getString("orderId"));
    assertEquals(purchaseData.getString("purchaseToken"), plugin.GetPurchaseToken(orderID));
    // The store signs with a key it makes itself, so only the signature's presence is checked.
    assertTrue(plugin.GetSignature(orderID).length() > 0);
  }

  @Test
  public void bindServiceLoadsWhatIsAlreadyOwned() throws Exception
  {
    installStore();
    loadProducts("coin_100");
    store.setPaid(true);
    buy("coin_100", "user-0001");
    // Destroying and running setUp again gives a fresh activity and plugin while the store keeps
    // its owned map. The reload below can then only learn of the purchase from the store's owned
    // list.
    controller.pause().stop().destroy();

    setUp();
    loadProducts("coin_100");
    assertEquals("coin_100", plugin.GetProductID(plugin.GetOwnedProductOrderID()));
    assertEquals("user-0001", plugin.GetDeveloperPayload(plugin.GetOwnedProductOrderID()));
  }

  @Test
  public void consumedPurchaseIsNoLongerOwned() throws Exception
  {
    installStore();
    loadProducts("coin_100");
    store.setPaid(true);
    buy("coin_100", "user-0001");

    // Consuming by order id clears the purchase from both the plugin and the store, as the two
    // assertions check.
    plugin.ConsumePurchase(plugin.GetOwnedProductOrderID());
    assertNull(plugin.GetOwnedProductOrderID());
    assertEquals("[]", ownedItems());
  }

  @Test
  public void destroyUnbindsTheBillingService() throws Exception
  {
    installStore();
    loadProducts("coin_100");
    controller.pause().stop().destroy();
    // The one billing connection opened by BindService is unbound by onDestroy.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void failedPurchasesOwnNothing() throws Exception
  {
    installStore();
    loadProducts("coin_100");

    // no purchase screen: the plugin or the store refuses at once
    plugin.BuyProduct("coin_500", "user-0001");
    JSONObject notLoaded = nextEvent();
    assertEquals("PaymentTransactionFailed", notLoaded.getString("event_name"));
    // When refused before any order exists, transaction_id carries the product id.
    assertEquals("coin_500", notLoaded.getString("transaction_id"));

    // The store is still unpaid, so the screen answers canceled: a failure, with nothing owned.
    assertEquals("PaymentTransactionFailed", buy("coin_100", "user-0001").getString("event_name"));
    assertNull(plugin.GetOwnedProductOrderID());
    assertEquals("[]", ownedItems());

    store.setPaid(true);
    buy("coin_100", "user-0001");
    // coin_100 is already owned, so the buy is refused with a failure event and the owned list
    // stays at one item.
    plugin.BuyProduct("coin_100", "user-0001");
    assertEquals("PaymentTransactionFailed", nextEvent().getString("event_name"));
    assertEquals("[coin_100]", ownedItems());
  }

  @Test
  public void ownedPurchaseLookupsByOrderID() throws Exception
  {
    installStore();
    loadProducts("coin_100");
    store.setPaid(true);
    // A licence tester's purchase data has no orderId, so the plugin keys it by "SANDBOX_" plus
    // the purchase token, as the next assertion checks.
    store.setLicenseTester(true);
    buy("coin_100", "user-0001");

    String orderID = plugin.GetOwnedProductOrderID();
    assertEquals("SANDBOX_" + plugin.GetPurchaseToken(orderID), orderID);

    // For an order id the plugin never saw, every getter gives null and consuming it changes
    // nothing in the plugin or the store.
    String unknown = "GPA.unknown";
    assertNull(plugin.GetProductID(unknown));
    assertNull(plugin.GetPurchaseToken(unknown));
    assertNull(plugin.GetInAppPurchaseData(unknown));
    assertNull(plugin.GetSignature(unknown));
    assertNull(plugin.GetDeveloperPayload(unknown));
    plugin.ConsumePurchase(unknown);
    assertEquals(orderID, plugin.GetOwnedProductOrderID());
    assertEquals("[coin_100]", ownedItems());
  }
}
