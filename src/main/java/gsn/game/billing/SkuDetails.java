package gsn.game.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, kept as the JSON the store sent.
 */
public class SkuDetails {
	String mSku;
	String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject(mJson).optString("productId");
	}
}
