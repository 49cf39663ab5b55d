package org.cocos2dx.plugin.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.cocos2dx.plugin.PlatformWrapper;

public class CSTool {
	private final String packageHotro = "vng.cs.td.hotro";
	/**
	 * This key and the next are the extra names under which the launched app receives the content
	 * and the caller's package.
	 */
	private final String keyContent = "HoTroInterContent";
	private final String keyMyPackage = "PackageName";
	
	private Context mContext = null;
	private PlatformWrapper mPlatform = null;
	
	public CSTool(PlatformWrapper platform) {
		this.mContext = platform.mContext;
		this.mPlatform = platform;
	}
	
	public void startApplication(String content) {
		try {
			Intent intentAll = new Intent(Intent.ACTION_MAIN); 
			intentAll.addCategory(Intent.CATEGORY_LAUNCHER);
			intentAll.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			List<ResolveInfo> listAllApp = mContext.getPackageManager().queryIntentActivities(intentAll, 0);
			for (ResolveInfo info : listAllApp) { 
				// The first launcher activity from the package, compared case-insensitively, is
				// started and the method returns; with no match, or if anything throws, the market
				// listing opens instead.
				if(info.activityInfo.packageName.equalsIgnoreCase(packageHotro)) {
					launchComponent(info.activityInfo.packageName, info.activityInfo.name, content);
					return;
				}
			}
			showInMarket(packageHotro);
		} catch (Exception e) {
			showInMarket(packageHotro);
		}
	}
	
	private void launchComponent(String pkgName, String className, String sValue){
		String DeviceType =  mPlatform.getDeviceModel();
		String DeviceOS = "Android";
		String DeviceVersion = mPlatform.getOSVersion();
		String DeviceMemory = String.valueOf(mPlatform.getAvailableRAM());
		
		// The device lines are appended directly after the caller's text with no separator, so
		// content "Help\n" yields "Help\nDeviceType: <model>\n" followed by the OS, version and
		// memory lines.
		String sContent = sValue + "DeviceType: " + DeviceType + "\n";
		sContent += "DeviceOS:  " + DeviceOS + "\n";
		sContent += "DeviceVersion: " + DeviceVersion + "\n";
		sContent += "DeviceMemory: " + DeviceMemory + "\n";
		
		String sPackageName = mContext.getApplicationContext().getPackageName();
		
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.setComponent(new ComponentName(pkgName, className));
		// NEW_TASK lets the start work even when mContext is not an activity.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.putExtra(keyContent, sContent);
		launchIntent.putExtra(keyMyPackage, sPackageName);
		mContext.startActivity(launchIntent);
	}

	private void showInMarket(String pkgName){
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(marketIntent);
	}
}
