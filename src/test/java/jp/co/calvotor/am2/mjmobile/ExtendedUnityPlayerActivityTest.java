/*
 * Checks under Robolectric that a started activity is published as currentActivity and that a
 * result carrying the purchase request code reaches the plugin.
 */
package jp.co.calvotor.am2.mjmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest
{
  @Test
  public void startHandsThePurchaseScreenResultToThePlugin() throws Exception
  {
    Activity activity = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup().get();
    assertSame(activity, ExtendedUnityPlayerActivity.currentActivity);

    // A RESULT_OK result with a null Intent carries no purchase data. The plugin therefore reports
    // a failed transaction, and that being the first Unity message proves the result was routed to
    // it.
    shadowOf(activity).callOnActivityResult(ExtendedUnityPlayerActivity.BUY_PRODUCT_REQUEST_CODE, Activity.RESULT_OK, null);
    assertEquals("PaymentTransactionFailed", PlayStoreHost.awaitUnityEvent(1).getString("event_name"));
  }
}
