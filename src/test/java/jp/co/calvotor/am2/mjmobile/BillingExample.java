package jp.co.calvotor.am2.mjmobile;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBillingService;

import jp.co.calvotor.am2.mjmobile.purchase.InAppBillingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The example: starts the app under Robolectric with the Play Store stand-in installed, then plays what the game's
// Unity script does. Run it with `mvn -q test -Dtest=BillingExample`; every message sent to Unity shows (tag Unity).
@RunWith(RobolectricTestRunner.class)
public class BillingExample
{
  @Test
  public void run() throws Exception
  {
    ShadowLog.stream = System.out;
    ActivityController<ExtendedUnityPlayerActivity> controller =
            Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
    Activity activity = controller.get();
    PlayStoreBillingService store = PlayStoreHost.install();
    store.addProduct("coin_100", "¥120", "100 coins", "A bag of 100 coins");
    store.addProduct("coin_500", "¥480", "500 coins", "A chest of 500 coins");

    // the game's Unity script
    InAppBillingPlugin plugin = ExtendedUnityPlayerActivity.inAppBillingPlugin;
    System.out.println("IsBillingAvailable: " + InAppBillingPlugin.IsBillingAvailable());
    plugin.AddProductID("coin_100");
    plugin.AddProductID("coin_500");
    plugin.BindService();
    PlayStoreHost.awaitUnityEvent(1);
    for(String id : new String[] { "coin_100", "coin_500" })
    {
      System.out.println(id + ": " + plugin.GetProductTitle(id) + ", " + plugin.GetProductPrice(id)
              + ", " + plugin.GetProductContent(id));
    }
    plugin.BuyProduct("coin_100", "user-0001");
    PlayStoreHost.finishPurchaseScreen(activity, store);
    PlayStoreHost.awaitUnityEvent(2);
    controller.pause().stop().destroy();
  }
}
