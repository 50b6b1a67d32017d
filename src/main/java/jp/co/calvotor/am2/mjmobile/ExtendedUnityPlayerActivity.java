/*
 * Hosts the game under Unity and hands billing events to the in-app billing plugin. onCreate
 * publishes this activity in a static field and builds a new plugin. The result of a screen
 * started with BUY_PRODUCT_REQUEST_CODE goes to the plugin instead of the superclass. onDestroy
 * stops the plugin (the tests see its billing connection unbound) before the activity itself goes.
 */
package jp.co.calvotor.am2.mjmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.calvotor.am2.mjmobile.purchase.InAppBillingPlugin;

public class ExtendedUnityPlayerActivity extends UnityPlayerActivity
{
  // request code with which InAppBillingPlugin.BuyProduct() starts the purchase screen
  public static final int BUY_PRODUCT_REQUEST_CODE = 10001;

  /**
   * Static and set by each onCreate, so the latest created activity replaces any earlier one.
   */
  public static Activity currentActivity;

  // the game's one plugin, read by the game's Unity script
  public static InAppBillingPlugin inAppBillingPlugin;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    currentActivity = this;
    // Each onCreate replaces the plugin, so a recreated activity starts with an empty plugin.
    inAppBillingPlugin = new InAppBillingPlugin();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == BUY_PRODUCT_REQUEST_CODE)
    {
      inAppBillingPlugin.OnBuyProductResult(resultCode, data);
      // Returning here keeps the superclass from also receiving the purchase result.
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy()
  {
    // Runs before super.onDestroy, while the activity is still alive.
    inAppBillingPlugin.OnDestroy();
    super.onDestroy();
  }
}
