/*
 * Connects the cocos2d-x IAP plugin interface to the Zalo payment SDK. payForProduct runs on the
 * main thread. It turns the "paymentInfo" JSON into a ZaloPaymentInfo, signs it with an HMAC
 * chosen by "securityMode", and then picks a pay overload from the optional "paymentOption" or
 * "methodType" keys. The SDK reports back through paymentListener, which forwards results to
 * IAPWrapper.onPayResult using the static mAdapter. The constructor registers this object with
 * PluginWrapper for lifecycle callbacks, and onDestroy unregisters it. mContext must be an
 * Activity, because getActivity casts it.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.payment.direct.HMACHelper;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentInfo;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentItem;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentListener;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentOption;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentWraper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPZalo implements InterfaceIAP, PluginListener {
	static final String TAG = "IAPZalo";

	/**
	 * Fallback skuID used when the payment JSON has no "skuID".
	 */
	static final String IAB_SKU = "point";
	static final int RC_REQUEST = 10001;

	Context mContext = null;
	/**
	 * Static, and overwritten by each new instance, so every payment callback is reported against
	 * the most recently constructed IAPZalo.
	 */
	static InterfaceIAP mAdapter = null;
	static boolean bDebug = true;
			
	     
	protected static void LogE(String msg, Exception e) {
		Log.e(IAPZalo.TAG, msg, e);
		// The exception may be null, as in the "PaymentMethodType info is wrong!" call, and then
		// only the message is logged.
		if (e != null)
			e.printStackTrace();
	}

	protected static void LogD(String msg) {
		if (bDebug) {
			Log.d(IAPZalo.TAG, msg);
		}
	}

	public IAPZalo(Context context) {
		mContext = context;
		mAdapter = this;
		// Registration lets PluginWrapper deliver activity results and lifecycle events here;
		// onDestroy removes it.
		PluginWrapper.addListener(this);
	}

	private Context getContext() {
		return mContext;
	}
	
	private Activity getActivity() {
		// Throws ClassCastException if the constructor was given a Context that is not an
		// Activity.
		return (Activity) mContext;
	}
		
	public void initWithKey(String base64EncodedPublicKey) {
	}


	/**
	 * The codes sent to IAPWrapper are 4 for both SMS callbacks and completions and 2 for cancel.
	 * Completion sends a JSON string, SMS sends "{}" and cancel sends plain text.
	 */
	ZaloPaymentListener paymentListener = new ZaloPaymentListener() {
		@Override
		public void onSMSCallBack(String info) {
			LogD("onSMSCallBack: " + info);
			IAPWrapper.onPayResult(mAdapter, 4, "{}");
		}

		@Override
		public void onComplete(ZaloPaymentWraper paymentWrapper) {
			LogD("onComplete: " + paymentWrapper.code);
			JSONObject obj = new JSONObject();
			try {
				obj.put("amount", paymentWrapper.amount);
				obj.put("channel", paymentWrapper.channel);
				obj.put("appTranxID", paymentWrapper.appTranxID);
				obj.put("code", paymentWrapper.code);

				// The nested billing result is added only when the SDK supplied one.
				if (paymentWrapper.result != null) {
					JSONObject iabResult = new JSONObject();
					iabResult.put("isSuccess", paymentWrapper.result.isSuccess());
					iabResult.put("response", paymentWrapper.result.getResponse());
					iabResult.put("message", paymentWrapper.result.getMessage());
					obj.put("result", iabResult);
				}

				obj.put("status", ZaloHelper.getPaymentStatus(paymentWrapper.status));
			} catch (JSONException e) {
				LogE("Parse ZaloPaymentWraper error ", e);
			}
			// Sent even after a JSONException, so the receiver may get an object holding only the
			// fields put before the failure.
			IAPWrapper.onPayResult(mAdapter, 4, obj.toString());
		}

		@Override
		public void onCancel() {
			LogD("User Canceled");
			IAPWrapper.onPayResult(mAdapter, 2, "User canceled!");
		}
	};
		
	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		LogD("initDeveloperInfo invoked " + cpInfo.toString());
	}
		
	@Override
	public void payForProduct(final Hashtable<String, String> productInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {
		    @Override
		    public void run() {
		    	// securityMode is the key into HMACHelper.HMACS used by genPaymentMac; a missing
		    	// or non-numeric value throws here, on the main thread.
		    	final int securityMode = Integer.parseInt(productInfo.get("securityMode"));
		    	final String paymentKey = productInfo.get("paymentKey");
		    	final String jsonInfo = productInfo.get("paymentInfo");
				LogD("payForProduct invoked " + productInfo.toString());

		    	ZaloPaymentInfo zpi;
				try {
					// Malformed paymentInfo JSON ends the request without calling IAPWrapper, so
					// the game gets no pay result.
					zpi = createPaymentInfoWithJson(new JSONObject(jsonInfo), securityMode, paymentKey);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				// createPaymentInfoWithJson returns null when a required field is missing; this
				// path also reports nothing to IAPWrapper.
				if (zpi == null) {
					//Payment info invalid
					LogD("PaymentInfo nulled!");
				}else {
							
					// Precedence: "paymentOption" wins over "methodType", and with neither key the
					// SDK's default pay flow is used.
					if (productInfo.containsKey("paymentOption"))
					{	
						try {							
							JSONObject info = new JSONObject(productInfo.get("paymentOption"));
							JSONArray listMethod = info.getJSONArray("excludePaymentMethodTypes");
							List<ZaloPaymentService.PaymentMethodType> excludeChannels = new ArrayList<ZaloPaymentService.PaymentMethodType>();
							for (int i=0;i<listMethod.length();i++)
							{
								// Names that ZaloHelper cannot map come back as null and are
								// dropped, so unknown names do not exclude any channel.
								ZaloPaymentService.PaymentMethodType methodType = ZaloHelper.getZaloPaymentMethodByName(listMethod.getString(i));
								if (methodType != null)
									excludeChannels.add(methodType);
							}
							
							ZaloPaymentOption option = new ZaloPaymentOption(null, excludeChannels);
							ZaloPaymentService.Instance.pay(getActivity(), zpi, option, paymentListener);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						if (productInfo.containsKey("methodType"))
						{							
							// A numeric id that ZaloHelper maps to a method type; an unknown id
							// leads to the error log below and no payment.
							int methodId = Integer.parseInt(productInfo.get("methodType"));
							ZaloPaymentService.PaymentMethodType methodType = ZaloHelper.getZaloPaymentMethod(methodId);
													
							if (methodType != null)
							{
								//Call pay with the given method directly
								ZaloPaymentService.Instance.pay(getActivity(), methodType, zpi, paymentListener);
							}else{
								LogE("PaymentMethodType info is wrong!", null);
							}
						}else
							ZaloPaymentService.Instance.pay(getActivity(), zpi, paymentListener);
					}
				}
			}		     
		});
	}

	/**
	 * Requires the string keys appTranxID, description, displayInfo, displayName, embedData,
	 * appUser and payType. Any getString or item getter that throws makes this return null.
	 * appTime is the current clock, so two calls give different MACs.
	 */
	private ZaloPaymentInfo createPaymentInfoWithJson(JSONObject info, int securityMode, String paymentKey) {
		try {
			ZaloPaymentInfo zpi = new ZaloPaymentInfo();
			zpi.appTime = System.currentTimeMillis();
			zpi.appTranxID = info.getString("appTranxID");
			zpi.appID = ZaloHelper.getZaloAppId(getActivity());
			zpi.description = info.getString("description");

			zpi.displayInfo = info.getString("displayInfo");
			zpi.displayName = info.getString("displayName");
			zpi.embedData = info.getString("embedData");
			if (info.has("skuID"))
				zpi.skuID = info.getString("skuID");
			else
				zpi.skuID = IAB_SKU;

			zpi.appUser = info.getString("appUser");
			zpi.payType = info.getString("payType");
			// A non-empty "items" array overrides any "amount" key: the amount is the sum of price
			// times quantity, e.g. prices 10000 and 5000 with quantities 2 and 1 give 25000.
			if (info.has("items") && info.getJSONArray("items").length() > 0) {
				JSONArray listItems = info.getJSONArray("items");
				zpi.items = new ArrayList<ZaloPaymentItem>();
				long amount = 0;
				for (int i = 0; i < listItems.length(); i++) {
					JSONObject jsonItem = listItems.getJSONObject(i);
					ZaloPaymentItem item = new ZaloPaymentItem();
					item.itemID = jsonItem.getString("itemID");
					item.itemName = jsonItem.getString("itemName");
					item.itemPrice = jsonItem.getLong("itemPrice");
					item.itemQuantity = jsonItem.getLong("itemQuantity");
					zpi.items.add(item);
					amount += item.itemPrice * item.itemQuantity;
				}
				zpi.amount = amount;
			} else {
				// With no items, the amount comes from "amount" or defaults to 0, and buildItemMac
				// contributes an empty string.
				zpi.items = null;
				if (info.has("amount"))
				{
					zpi.amount = info.getLong("amount");
				}else
				{
					zpi.amount = 0;
				}
			}
			// Computed last because the MAC covers amount and appTime, which are set above.
			zpi.mac = genPaymentMac(zpi, securityMode, paymentKey);
			return zpi;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins each item as itemID.itemName.itemPrice.itemQuantity with no separator between items,
	 * e.g. ("A","gem",100,2) then ("B","coin",50,1) gives "A.gem.100.2B.coin.50.1"; a null list
	 * gives "".
	 */
	private String buildItemMac(List<ZaloPaymentItem> paymentItems) {
		String itemMac = "";
		if (paymentItems != null) {
			StringBuilder sb = new StringBuilder(256);
			//Build item
			for (ZaloPaymentItem zaloPaymentItem : paymentItems) {
				sb
				.append(zaloPaymentItem.itemID)
				.append(".")
				.append(zaloPaymentItem.itemName)
				.append(".")
				.append(zaloPaymentItem.itemPrice)
				.append(".")
				.append(zaloPaymentItem.itemQuantity);
			}
			itemMac = sb.toString();
		}
		return itemMac;
	}

	//Generate the payment MAC with the given security mode and key
	private String genPaymentMac(ZaloPaymentInfo paymentInfo, int securityMode, String key){
		StringBuilder sb = new StringBuilder(256);
		// Fields are concatenated with no separators in this fixed order, so any change in order,
		// field or formatting changes the resulting MAC.
		sb.append(paymentInfo.appID)
		.append(paymentInfo.appTranxID)
		.append(paymentInfo.amount)
		.append(buildItemMac(paymentInfo.items))
		.append(paymentInfo.appTime)
		.append(paymentInfo.description)
		.append(paymentInfo.embedData);
		// The hex HMAC uses the algorithm that HMACS maps securityMode to, keyed with the caller's
		// paymentKey.
		return HMACHelper.HMacHexStringEncode(HMACHelper.HMACS.get(securityMode), key, sb.toString());
	}


	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return "IAPv3Jan2014";
	}

	/**
	 * Returns false when there is no active network or when the check throws, and true only if the
	 * active network reports itself available.
	 */
	private boolean networkReachable()
	{
		boolean bRet = false;
		try {
			ConnectivityManager conn = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conn.getActiveNetworkInfo();
			if (netInfo == null)
			{
				bRet = false;
			}
			else
			{
				bRet = netInfo.isAvailable();
			}
		} catch (Exception e) {
			LogE("Fail to check network status", e);
		}
		LogD("NetWork reachable : " + bRet);
		return bRet;
	}
	
	/**
	 * Forwards the result to the current mAdapter before logging it.
	 */
	private static void payResult(int ret, String msg)
	{
		IAPWrapper.onPayResult(mAdapter, ret, msg);
		IAPZalo.LogD("GooglePlay result : " + ret + " msg : " + msg);
	}

	@Override
	public String getPluginVersion() {
		return "1.0.0";
	}

	public void refreshPurchases() {
		Log.e("IAPZalo","TODO implement refreshPurchases");
	}
	 
	void setWaitScreen(boolean set) {
		
	}
		
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The payload is not checked; every purchase is accepted.

		return true;
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("onActivityResult(" + requestCode + ", " + resultCode + ", data)");
		
		return true;
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onDestroy() {
		PluginWrapper.removeListener(this);		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}	
	
}
