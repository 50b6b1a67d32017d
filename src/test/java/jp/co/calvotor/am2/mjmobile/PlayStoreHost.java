package jp.co.calvotor.am2.mjmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

// The Android host's part, shared by the example and the tests: installs the Play Store stand-in as the Play Store
// app is installed on a phone, waits for the plugin's work, reads what reached Unity and plays the purchase screen.
public final class PlayStoreHost
{
  private static final String HANDLER = "InAppPurchaseBeh.OnDelegateHandler ";
  private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

  public static PlayStoreBillingService install() throws Exception
  {
    ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packageManager.addServiceIfNotPresent(component);
    packageManager.addIntentFilterForService(component, new IntentFilter(BIND_ACTION));

    PlayStoreBillingService store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(BIND_ACTION).setPackage("com.android.vending"), component, store);
    return store;
  }

  // the messages sent to Unity, in order
  public static List<String> unityMessages()
  {
    List<String> messages = new ArrayList<String>();
    for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
    {
      messages.add(item.msg);
    }
    return messages;
  }

  // the plugin asks the store on a thread of its own and posts to the main looper: idle it until done, 5 s at most
  public static void idleUntil(BooleanSupplier done) throws InterruptedException
  {
    long deadline = System.currentTimeMillis() + 5000;
    while(!done.getAsBoolean())
    {
      if(System.currentTimeMillis() > deadline)
      {
        throw new AssertionError("timed out; sent to Unity: " + unityMessages());
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  // waits for the n-th message to Unity, which must go to InAppPurchaseBeh.OnDelegateHandler, and answers its event
  public static JSONObject awaitUnityEvent(int n) throws Exception
  {
    idleUntil(() -> unityMessages().size() >= n);
    String message = unityMessages().get(n - 1);
    if(!message.startsWith(HANDLER))
    {
      throw new AssertionError("not sent to " + HANDLER + ": " + message);
    }
    return new JSONObject(message.substring(HANDLER.length()));
  }

  // the purchase screen that BuyProduct() started answers the activity
  public static void finishPurchaseScreen(Activity activity, PlayStoreBillingService store) throws Exception
  {
    shadowOf(Looper.getMainLooper()).idle();
    ActivityResult result = store.purchaseScreenResult();
    shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
            result.getResultCode(), result.getResultData());
    shadowOf(Looper.getMainLooper()).idle();
  }
}
