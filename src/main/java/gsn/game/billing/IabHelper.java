/*
 * Wraps the Play Store billing service's interface for "inapp" items. startSetup binds the service
 * and marks setup done only when isBillingSupported answers OK. Until then launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync throw. They also share one async slot, so starting a second
 * operation before the first ends throws IllegalStateException. The slot is freed when a purchase
 * fails to start, when handleActivityResult takes the purchase result, or when a worker thread
 * finishes. handleActivityResult must be fed from the hosting activity's onActivityResult, and
 * worker results reach their listeners through mHandler on the main looper.
 */
package gsn.game.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3, "inapp" items). Calls that wait
 * on the service run on a worker thread and report back on the UI thread. Purchase signatures are
 * not checked here: the game checks them.
 */
public class IabHelper {
	/**
	 * The store's response codes; RESPONSE_DESC has a text for each of 0 to 8.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * The helper's own codes are negative, which is how getResponseDesc tells them apart from
	 * store codes.
	 */
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	static final String TAG = "IabHelper";

	/**
	 * Entries have the form "code:text" and are split on '/'; getResponseDesc matches them by
	 * prefix.
	 */
	private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Service Unavailable/"
			+ "3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/"
			+ "7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token/-1008:Unknown error").split("/");

	boolean mDebugLog = false;
	boolean mSetupDone = false;
	/**
	 * mAsyncInProgress and mAsyncOperation are changed only in the synchronized flag methods,
	 * because operations started on the caller's thread are ended on worker threads.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	Context mContext;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener are set when a purchase screen is launched, and
	 * handleActivityResult reads them to claim that screen's result.
	 */
	int mRequestCode;
	String mSignatureBase64;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so the async listeners run on the UI thread whatever thread posts
	 * to it.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the helper holds no activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Negative codes are looked up in HELPER_DESC and all others in RESPONSE_DESC. The colon in
	 * the prefix stops -100 from matching "-1001:". For example, 7 gives "Item Already Owned",
	 * while 12, found in neither table, gives "12:Unknown".
	 */
	public static String getResponseDesc(int code) {
		String[] table = code < 0 ? HELPER_DESC : RESPONSE_DESC;
		for (String entry : table) {
			if (entry.startsWith(code + ":")) {
				return entry.substring(entry.indexOf(':') + 1);
			}
		}
		return code + ":Unknown";
	}

	/** Binds the store's billing service; no service, or no "inapp" billing, is a failed setup. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A second call after a successful setup throws. After a failed setup mSetupDone stays
		// false, so the method can be called again.
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Android calls this on the main thread once the bind completes. Only an OK answer
				// from isBillingSupported sets mSetupDone; any other code is passed to the
				// listener unchanged.
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
						result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug(result.toString());
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService refuses, no connection will ever arrive, so the listener hears of the
		// failure at once, before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	/**
	 * Unbinds only if a connection was requested. Clearing mPurchaseListener makes
	 * handleActivityResult refuse a purchase result that arrives later. The async slot is not
	 * freed here.
	 */
	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Starts the store's buy screen for result; a refused buy intent reports failure at once. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Setup is checked before the async slot is taken, so a helper that isn't set up throws
		// without holding the slot.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// A refused buy intent frees the slot and is reported with no Purchase; nothing is
			// launched.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				result = new IabResult(response, "Unable to buy item");
				if (listener != null) {
					listener.onIabPurchaseFinished(result, null);
				}
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored before the screen starts. The slot stays
			// taken until handleActivityResult sees this request code.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
		} catch (RemoteException e) {
			flagEndAsync();
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			if (listener != null) {
				listener.onIabPurchaseFinished(result, null);
			}
		}
	}

	/** Returns whether the result was the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or no purchase waiting, returns false and leaves the slot as it
		// is, so the activity can pass every result here.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared and the slot freed before any callback. A repeated result is
		// then refused, and the listener may start a consume straight away.
		mPurchaseListener = null;
		flagEndAsync();
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK.
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Checks run in this order: activity result code, store response, then presence of data
		// and signature. For example, RESULT_OK with RESPONSE_CODE 7 reports code 7 and no
		// Purchase.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (purchaseData == null || dataSignature == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
		} else {
			Purchase purchase;
			try {
				// Purchase JSON that doesn't parse is reported as IABHELPER_BAD_RESPONSE.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/** Queries the owned purchases on a worker thread; the listener is called on the UI thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The store calls block, so they run on a new thread. The listener gets the Inventory even
		// on error, holding whatever pages were read before the failure.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// The slot is freed before posting, so another operation can start by the time the
				// listener runs.
				flagEndAsync();
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			// Pages are read until the continuation token is absent or empty. Both lists must be
			// present, of equal length and paired by index. A SKU seen twice keeps the later
			// purchase, since Inventory keys purchases by SKU.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Fills inv with the details of the given SKUs; returns the store's response code. */
	public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus)
			throws RemoteException, JSONException {
		// Runs on the caller's thread, with no setup check and no async slot.
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		// With no DETAILS_LIST, a non-OK code is returned as it is. An absent or OK code still
		// means a bad reply, so 0 becomes IABHELPER_BAD_RESPONSE (-1002).
		if (details == null) {
			int response = getResponseCode(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : details) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Consumes the purchase on a worker thread; the listener is called on the UI thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				String token = purchase.getToken();
				// A purchase without a token fails with IABHELPER_MISSING_TOKEN, and the store is
				// never called.
				if (token == null || token.length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
				} else {
					try {
						int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getSku());
					}
				}
				flagEndAsync();
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized together with flagEndAsync, because the slot is taken on the caller's thread
	 * and freed on worker threads.
	 */
	synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/** The store sends the code as an int, or as a long on some versions; absent means OK. */
	static int getResponseCode(Bundle b) {
		// A null bundle or a missing key counts as OK. A Long such as 7L comes back as the int 7.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return o instanceof Long ? (int) ((Long) o).longValue() : (Integer) o;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
