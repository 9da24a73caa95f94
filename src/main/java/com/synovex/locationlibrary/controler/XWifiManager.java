/*
 * Runs periodic Wi-Fi scans and turns each batch of results into a WifiList handed to a WifiEvent
 * listener. startWifiActiveScan registers a receiver for scan-result broadcasts and schedules a
 * timer task that calls startScan every sampleFrequancy milliseconds. Each broadcast fills the
 * current WifiList from getScanResults, delivers it and replaces it with a fresh empty one.
 * stopWifiActiveScan cancels and drops the timer and task and unregisters the receiver, and a
 * later start rebuilds the timer.
 */
package com.synovex.locationlibrary.controler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.synovex.locationlibrary.entity.WifiList;
import com.synovex.locationlibrary.entity.WifiList.WifiInfos;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XWifiManager {
	
	private Activity activity;
	private WifiEvent wifiEvent;
	private WifiList wifiList;
	private WifiManager wifiManager;
	/**
	 * Timer period in milliseconds, read only when startWifiActiveScan schedules, so a change
	 * takes effect on the next start.
	 */
	private int sampleFrequancy = 500;
	private Timer timer;
	private TimerTask timerTask;

	public XWifiManager(Activity activity,WifiEvent wifiEvent) {
		this.activity=activity;
		this.wifiEvent=wifiEvent;
		wifiManager=(WifiManager)activity.getSystemService(Activity.WIFI_SERVICE);
		wifiList=new WifiList();
		wifiList.setWifiInfosArrayList(new ArrayList<WifiInfos>());
		initialTimer();
	}
	private void initialTimer(){
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				wifiManager.startScan();
			}
		};
	}
	
	public int getSampleFrequancy() {
		return sampleFrequancy;
	}
	public void setSampleFrequancy(int sampleFrequancy) {
		this.sampleFrequancy = sampleFrequancy;
	}
	public void startWifiActiveScan(){
		try {
			activity.registerReceiver(receiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			// A cancelled Timer cannot schedule again, so after stopWifiActiveScan nulls it this
			// rebuilds both timer and task.
			if (timer == null) {
				initialTimer();
			}
			timer.schedule(timerTask, 0, sampleFrequancy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stopWifiActiveScan() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
				timerTask = null;
			}
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

   BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// 使用内部类数组保存Wifi信息（名字，mac地址，信号强度）
				processWifiScanResults();
				// The delivered list is replaced rather than reused, so the listener keeps the
				// object it received while the next scan fills a new one.
				wifiEvent.onWifiDataChangedEvent(wifiList);
				wifiList=null;
				wifiList=new WifiList();
				wifiList.setWifiInfosArrayList(new ArrayList<WifiInfos>());
			}
		}
	};
	
	private void processWifiScanResults(){
		try {
			ArrayList<WifiInfos> wifiInfosArrayList=wifiList.getWifiInfosArrayList();
			wifiInfosArrayList.clear();
			long currentStamp=System.currentTimeMillis();
			List<ScanResult> scanResult = wifiManager.getScanResults();
			// No results still yield one default WifiInfos entry, so a successful pass never
			// delivers an empty list.
			if (scanResult == null || scanResult.size() == 0) {
				wifiInfosArrayList.add(wifiList.new WifiInfos());
			}else {
				for (ScanResult result : scanResult) {
					WifiInfos wifiInfos = wifiList.new WifiInfos();
					wifiInfos.setType(0);
					wifiInfos.setName(result.SSID);
					wifiInfos.setMac(result.BSSID);
					wifiInfos.setLevel(result.level);
					wifiInfos.setTimestamp(result.timestamp);
					// Every entry of one batch shares this wall-clock time in milliseconds, next
					// to the scan result's own timestamp.
					wifiInfos.setCurrentTimestamp(currentStamp);
					wifiInfosArrayList.add(wifiInfos);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * startScan only requests a scan, so the returned list is whatever results the system holds
	 * now, which may predate that request.
	 */
	public List<ScanResult> getWifiScanResults(){
		wifiManager.startScan();
		return wifiManager.getScanResults();
	}
	
	public interface WifiEvent{
		void onWifiDataChangedEvent(WifiList wifiList);
	}
	
}
