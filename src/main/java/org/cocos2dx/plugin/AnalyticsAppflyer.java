/*
 * Sends purchase and level-achieved events to AppsFlyer, and turns every other analytics call into
 * a debug log of "Not support!". logPurchase and logLevelAchieved parse their input on the
 * caller's thread. They then post a Runnable through PluginWrapper.runOnMainThread, which builds
 * the event map and calls trackEvent with the context passed to the constructor. Parse failures
 * are caught and logged, and no event is sent. The debug flag is static, so setDebugMode on any
 * instance turns LogD output on or off for all of them.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsAppflyer implements InterfaceAnalytics {

	protected static String TAG = "AnalyticsAppflyer";
	/**
	 * Static and initially true, so debug messages appear until setDebugMode(false) is called on
	 * any instance.
	 */
	private static boolean isDebug = true;
	private Context mContext = null;
	public AnalyticsAppflyer(Context context) {
		mContext = context;
	}

	/**
	 * Logs at error level whatever isDebug says; e is dereferenced, so a null exception is not
	 * accepted here.
	 */
	protected static void LogE(String msg, Exception e) {
		Log.e(TAG, msg, e);
		e.printStackTrace();
	}
	
	protected static void LogD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}
	
	@Override
	public void startSession(String appKey) {	
		LogD("Not support!");
	}

	@Override
	public void stopSession() {
		LogD("Not support!");
	}

	@Override
	public void setSessionContinueMillis(int millis) {
		LogD("Not support!");
	}

	@Override
	public void setCaptureUncaughtException(boolean isEnabled) {
		LogD("Not support!");
	}

	@Override
	public void setDebugMode(boolean debug) {
		isDebug = debug;
	}

	@Override
	public void logError(String errorId, String message) {
		LogD("Not support!");		
	}

	@Override
	public void logEvent(String eventId) {
		LogD("Not support!");
	}

	@Override
	public void logEvent(String eventId, Hashtable<String, String> paramMap) {
		LogD("Not support!");		
	}

	@Override
	public void logTimedEventBegin(String eventId) {
		LogD("Not support!");
	}

	@Override
	public void logTimedEventEnd(String eventId) {
		LogD("Not support!");
	}

	@Override
	public String getSDKVersion() {
		// A fixed string reported to callers, not read from the AppsFlyer library.
		return "3.3.0";
	}

	@Override
	public String getPluginVersion() {
		return "1.0.0";
	}


	/**
	 * Expects a JSON object with a numeric "revenue" and string "contentId", "contentType" and
	 * "currency"; a missing key makes a getter throw JSONException, which the outer catch logs
	 * without sending anything.
	 */
	public void logPurchase(String data) {
		Log.i("appflyer","logPurchase");
		try {
			JSONObject obj = new JSONObject(data);
			// getInt coerces a fractional number by truncation, so a revenue of 9.99 is tracked as
			// 9.
			final int revenue = obj.getInt("revenue");
			final String contentId = obj.getString("contentId");
			final String contentType = obj.getString("contentType");
			final String currency = obj.getString("currency");
			Log.i("appflyer", revenue + "");
			// The parsed values are final locals, so the Runnable can still read them after
			// logPurchase has returned.
			PluginWrapper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					try {
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_revenue", revenue);
                        eventValue.put("af_content_type", contentType);
                        eventValue.put("af_content_id", contentId);
						eventValue.put("af_currency", currency);

						AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue);
					} catch (Exception e) {
						LogE("Exception in logPurchase", e);
					}
				}

			});

		}catch (Exception e){
			LogE("Error when call logPurchase ( "+ data.toString() + " )", e);
		}
	}

	public void logLevelAchieved(Hashtable<String, String> data) {
		try {
			// parseInt throws NumberFormatException when the key is absent (null) or not an
			// integer, e.g. "5" gives 5 but "5.0" fails; the outer catch then logs and no event is
			// posted.
			final int level = Integer.parseInt(data.get("level"));
			final int score = Integer.parseInt(data.get("score"));
			PluginWrapper.runOnMainThread(new Runnable() {

				@Override
				public void run() {
					try {
						Map<String, Object> eventValue = new HashMap<String, Object>();
						eventValue.put("af_level", level);
						eventValue.put("af_score", score);
						AppsFlyerLib.getInstance().trackEvent(
								mContext, "af_level_achieved", eventValue);
					} catch (Exception e) {
						LogE("Exception in logLevelAchieved", e);
					}
				}

			});

		}catch (Exception e){
			LogE("Error when call logLevelAchieved ( "+ data.toString() + " )", e);
		}
	}
}
