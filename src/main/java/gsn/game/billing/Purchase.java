/*
 * Parses the purchase JSON once, in the constructor, and keeps the raw text and the signature for
 * the game. Keys that are missing become empty strings; text that isn't a JSON object throws
 * JSONException.
 */
package gsn.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
	String mItemType;
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		// Takes "token" if present, otherwise "purchaseToken", otherwise an empty string, which
		// consumeAsync treats as a missing token.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
