/*
 * Decides whether the app runs on an emulator by combining up to two asynchronous checks: a
 * battery-technology test and EmulatorCheck's detection. nCheck counts the checks still
 * outstanding, and each callback decrements it. When it reaches zero, onFinishEmulatorDetect
 * copies the combined flag into the static isEmulator and notifies the listener.
 */
package org.cocos2dx.plugin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class EmulatorDetector {
	private boolean isDebug = false;
	private boolean isEmu = false;
	public static boolean isEmulator = false;
	private OnEmulatorDetectorListener listener = null;
	public interface OnEmulatorDetectorListener {
		void onResultEmulator(boolean isEmulator);
	}
	private int nCheck = 0;
	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver fires on registration, and it
	 * unregisters itself at once so it runs a single time.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				context.unregisterReceiver(batteryInfoReceiver);
				String szInfo = intent.getExtras().getString("technology");
				log("Batery Info : " + szInfo);
				// A blank battery technology string counts as an emulator sign; missing extras
				// throw and are logged, but the count still drops.
				boolean isEm = szInfo.trim().equals("");
				log("Emulator Detector Battery " + isEm);
				if(isEm){
					if(!isEmu){
						isEmu = true;
					}
				}
			}catch(Exception ex){
				log("Emulator check battery " + ex.getMessage());
			}
			nCheck--;
			if(nCheck <= 0){
				onFinishEmulatorDetect();
			}
		}
	};
	
	public EmulatorDetector(Context pContext, boolean checkTelephony, boolean checkBattery, boolean isDebug, OnEmulatorDetectorListener listenerEmu){
		listener = listenerEmu;
		this.isDebug = isDebug;
		// One pending check is counted for EmulatorCheck and one more for the battery, so with
		// checkBattery true nCheck starts at 2 and the result is published only after both
		// callbacks.
		nCheck = 1;
		
		if(checkBattery){
			nCheck++;
		}
		
		if(checkBattery){
			try{
				pContext.registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}catch(Exception ex){
				log("Check Battery Info error " + ex.getMessage());
			}
		}
		
		try{
			EmulatorCheck.with(pContext).setCheckTelephony(checkTelephony).setDebug(isDebug).detect(new EmulatorCheck.OnEmulatorCheckListener() {
				@Override
				public void onResult(boolean isEm) {
					log("Emulator Detector Info " + isEm);
					// isEmu only moves from false to true, so either check reporting an emulator
					// makes the final result true.
					if(!isEmu){
						isEmu = isEm;
					}
					nCheck--;
					if(nCheck <= 0){
						onFinishEmulatorDetect();
					}
				}	
			});
		}catch(Exception ex){
			log("Check Emulator Info error " + ex.getMessage());
		}
	}
	
	private void onFinishEmulatorDetect(){
		isEmulator = isEmu;
		if(listener != null){
			listener.onResultEmulator(isEmu);
		}
		log("######EmulatorDetector : " + isEmulator);
	}
	
	private void log(String szLog){
		if(isDebug){
			Log.d(getClass().getName(), szLog);
		}
	}
	
}
