/*
 * Holds product details and owned purchases, each map keyed by SKU in insertion order; adding a
 * second entry for the same SKU replaces the first. getAllPurchases returns a copy, so callers
 * can't change the map through it.
 */
package gsn.game.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases, by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.mSku, d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
