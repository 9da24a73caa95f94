/*
 * Produces Wi-Fi fingerprint fixes as points on a path. start enables Wi-Fi, registers a receiver
 * for scan results and starts a scan, and each result batch goes through locate. locate scores the
 * scan by cosine similarity against the region's coarse features and votes among the top five to
 * pick a class. It then scores that class's detailed features, fits a polynomial of similarity
 * over offset to choose the best offset, and converts it to coordinates along the path.
 * sampleVector holds the latest scan, and getSampleMac reads it. initialize must run before start.
 */
package com.talbelix.ips.locator;

import Jama.Matrix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.talbelix.ips.PositionState;
import com.talbelix.ips.IPSManager;
import com.talbelix.ips.IndoorMap;
import com.talbelix.ips.Logger;
import com.talbelix.ips.SiteData;
import com.talbelix.ips.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class WifiLocator {
	private static final String TAG = "com.talbelix.ips.locator.WifiLocator";	
	/**
	 * Delay in milliseconds; schedule with a single delay runs the task once, not repeatedly.
	 */
	private static final int SCAN_INTERVAL = 5000;
	
	/**
	 * When true, each scan result triggers the next scan from the receiver; when false, only the
	 * timer task adds one further scan.
	 */
	private boolean continuously;
	private Context context;
	private IPSManager manager;
	private WifiManager wifiManager;
	private Timer timer;
	private ActiveScanTask activeScanTask;
	/**
	 * Uppercased BSSID to RSSI of the most recent scan; the concurrent map lets getSampleMac copy
	 * keys while locate refills it, without a ConcurrentModificationException.
	 */
	private Map<String, Integer> sampleVector;
		
	public WifiLocator(Context context) {
		this.context = context;
		continuously = true;		
		sampleVector = new ConcurrentHashMap<String, Integer>();
	}
	
	public void initialize() {
		try {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Cancelling the old timer before replacing it stops a repeated initialize from
			// leaving an extra timer thread running.
			if (timer != null)
				timer.cancel();
			timer = new Timer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setManager(IPSManager manager) {
		this.manager = manager;
	}
	
	public void scanContinuously(boolean v) {
		continuously = v;
	}
	
	public void start() {
		try {
			if (!wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
			}
			
			context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			
			// A TimerTask cannot be scheduled twice, so each start cancels any pending task and
			// builds a new one.
			if (activeScanTask != null) {
				activeScanTask.cancel();
				activeScanTask = null;
			}
			activeScanTask = new ActiveScanTask();
			// stop() releases the timer, so a start after it makes a new one.
			if (timer == null)
				timer = new Timer();
			timer.schedule(activeScanTask, SCAN_INTERVAL);
			
			wifiManager.startScan();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		context.unregisterReceiver(receiver);
		if (activeScanTask != null) {
			activeScanTask.cancel();
			activeScanTask = null;
		}
		timer.cancel();
		timer = null;
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				locate(wifiManager.getScanResults());
				
				if (continuously)
					wifiManager.startScan();
			} catch (Exception e) {
				e.printStackTrace();					
			}
		}
	};
	
	private class ActiveScanTask extends TimerTask {
		@Override
		public void run() {
			try {					
				// In continuous mode the receiver already chains scans, so the task only scans
				// when chaining is off.
				if (!continuously)
					wifiManager.startScan();
			} catch (Exception e) {
				e.printStackTrace();					
			}
		}
	}
	
	public List<String> getSampleMac() {
		return new ArrayList<String>(sampleVector.keySet());
	}
	
	private void locate(List<ScanResult> results) {
		try {
			// Cleared first so access points from an earlier scan don't carry into this match.
			sampleVector.clear();
			int sxx = 0;
			for (ScanResult result : results) {
				// match looks up feature MAC keys in this map by exact string, so the case used
				// here must agree with those keys.
				String mac = result.BSSID.toUpperCase();
				int rssi = result.level;
				sampleVector.put(mac, rssi);
				// sxx is the squared length of the sample vector; an RSSI of -60 dBm adds 3600.
				sxx +=rssi*rssi;
				
		        Logger.log(Logger.LOGGER_TYPE_FILE, "wifi", String.format("sample,%s,%d,%d,%d", mac, rssi, result.timestamp, System.currentTimeMillis()));	
			}
			
			// The first pass passes null for matchResults, so it only picks a class from the
			// region's coarse features.
			SiteData.WifiFeature feature = match(sampleVector, sxx, SiteData.getInstance().getWifiFeatures(PositionState.getInstance().getRegionId()), null);			
			
			if (feature != null) {
				// The second pass scores only the chosen class's detailed features and keeps every
				// positive similarity for the fit.
				List<SiteData.WifiFeature> features = SiteData.getInstance().getDetailedWifiFeatures(PositionState.getInstance().getRegionId(), feature.classId);
				
				Map<SiteData.WifiFeature, Double> matchResults = new HashMap<SiteData.WifiFeature, Double>();
				match(sampleVector, sxx, features, matchResults);
				
				double offset = calculateLocation(matchResults);
				
				// The class id is used as the path id. A fit that could not be made gives no fix.
				if (!Double.isNaN(offset))
					calculateCoordination(offset, feature.classId);
			}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
		
	private SiteData.WifiFeature match(Map<String, Integer> samples, int sxx, 
			List<SiteData.WifiFeature> features, final Map<SiteData.WifiFeature, Double> matchResults) {
		int q=0,syy=0;
		double feat_q=0;
		
		SiteData.WifiFeature main_ifeat = null;
		class Result {
			public SiteData.WifiFeature main_ifeat;
	        public double q;
	    };
	    
		List<Result> results = new ArrayList<Result>();  
		
		try {
			for (SiteData.WifiFeature feature : features) {
		    	q=0;
		    	syy=0;
		 
			    Map<String, Integer> data = feature.featureVector;
			    for (Map.Entry<String, Integer> entry : data.entrySet()) {
			    	String mac = entry.getKey();
			    	double rssi = entry.getValue();
				    
			    	// Access points the scan missed add nothing to q but still add to syy,
			    	// lowering the score: sample {A:-50} against feature {A:-50, B:-70} gives
			    	// 2500/(50·86.02) ≈ 0.58.
			    	if (samples.containsKey(mac)) {
			    		q += samples.get(mac) * rssi;
			    	}
			 
				    syy+= rssi*rssi;
				 
				    Logger.log(Logger.LOGGER_TYPE_FILE, "wifi", String.format("feature,%d,%f,%s,%f", feature.classId, feature.offset, mac, rssi));
			    }
			 
			    // cosine similarity between the sample and the feature vector
			    feat_q= (q/(Math.sqrt(sxx)*Math.sqrt(syy)));
			    Log.d(TAG, String.format("classId=%d,x=%f,y=%f,offset=%f,value=%f", feature.classId, feature.x, feature.y, feature.offset, feat_q));
		        Logger.log(Logger.LOGGER_TYPE_FILE, "wifi", String.format("similarity,%d,%f,%f", feature.classId, feature.offset, feat_q));	
			    
			    // RSSI values are negative, so any shared access point gives a positive product; a
			    // score of 0 (none shared) or NaN (an empty vector) fails this test and is
			    // dropped.
			    if (0.0 < feat_q) {
			    	if (matchResults != null) {			    	
			    		matchResults.put(feature, feat_q);	
			    	}
			    	
				    Result result = new Result();
				    result.q = feat_q;
				    result.main_ifeat = feature;
				    results.add(result);
			    }
			}
			   
			if (results.size() > 0)
			{
				Collections.sort(results, new Comparator<Result>() {
        			@Override
                    public int compare(Result r1, Result r2) {
        				// Sorts by similarity, highest first.
        				return r1.q - r2.q < 0 ? 1 : r1.q - r2.q > 0 ? -1 : 0;
                    }
        		});
			
				// vote among the five best matches for the most frequent class
				Map<Integer, Integer> counter = new HashMap<Integer, Integer>();
				int sim_max = 0;
				int i;
				int size = results.size();
								
				size = size > 5 ? 5 : size;
				for (i = 0; i < size; i++)
				{
					SiteData.WifiFeature feature = results.get(i).main_ifeat;
	
					int times;
					if (counter.containsKey(feature.classId)) {
						times = counter.get(feature.classId) + 1;
						counter.put(feature.classId, times);
					} else {
						times = 1;
						counter.put(feature.classId, times);
					}

					// Strict comparison lets the class that first reaches the top count win a tie:
					// for classes 3,7,3,7,1, class 3 reaches 2 at the third entry and class 7's
					// later 2 does not replace it.
					if (times > sim_max)
					{
						sim_max = times;
						main_ifeat = feature;
					}
				}
			}
			
			if (main_ifeat != null) {
				Logger.log(Logger.LOGGER_TYPE_FILE, "wifi", String.format("match,%d,%f,%f,%f", 
						main_ifeat.classId, main_ifeat.offset, main_ifeat.x, main_ifeat.y));	
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Null when no feature scored above 0 or an exception was caught.
		return main_ifeat;
	}
	
	
	/**
	 * Returns the sampled offset with the highest fitted similarity. It returns 0 if no fitted
	 * value exceeds 0, and NaN if fewer than seven features matched or the fit throws.
	 */
	private double calculateLocation(Map<SiteData.WifiFeature, Double> matchResults) {
		double result = Double.NaN;
		try {
			double maxValue = 0;
			double maxOffset = 0;
			
			// least-squares fit of a degree-6 polynomial of similarity over offset
			int innerCount = 7;
			// Seven coefficients need at least seven points; fewer returns NaN without fitting.
			if (matchResults.size() < innerCount)
				return result;
			// Each row holds offset powers from 6 down to 0, matching the order of coefficients in
			// p.
			Matrix x = new Matrix(matchResults.size(), innerCount);
			Matrix y = new Matrix(matchResults.size(), 1);
			
			int i = 0;
			for (Map.Entry<SiteData.WifiFeature, Double> entry : matchResults.entrySet()) {
				double x0 = entry.getKey().offset;
				double y0 = entry.getValue();
				
				x.set(i, 0, Math.pow(x0, 6));
				x.set(i, 1, Math.pow(x0, 5));
				x.set(i, 2, Math.pow(x0, 4));
				x.set(i, 3, Math.pow(x0, 3));
				x.set(i, 4, Math.pow(x0, 2));
				x.set(i, 5, Math.pow(x0, 1));
				x.set(i, 6, 1);
				y.set(i, 0, y0);
				i++;
			}
			
			// Normal-equation solve p = (XᵀX)⁻¹Xᵀy; Jama's inverse throws when XᵀX is singular,
			// which lands in the catch and leaves NaN.
			Matrix p = x.transpose().times(x).inverse().times(x.transpose()).times(y);
			
		
			// The curve is evaluated only at the sampled offsets, so the result is one of them or
			// 0.
			for (Map.Entry<SiteData.WifiFeature, Double> entry : matchResults.entrySet()) {
				double x0 = entry.getKey().offset;
				double y0 = p.get(0, 0) * Math.pow(x0, 6) + p.get(1, 0) * Math.pow(x0, 5) + p.get(2, 0) * Math.pow(x0, 4) + p.get(3, 0) * Math.pow(x0, 3) + p.get(4, 0) * Math.pow(x0, 2) + p.get(5, 0) * Math.pow(x0, 1) + p.get(6, 0);
		        Logger.log(Logger.LOGGER_TYPE_FILE, "wifi", String.format("fitting,%d,%f,%f,%f,%f", 
		        		entry.getKey().classId, x0, entry.getKey().x, entry.getKey().y, y0));	
				
				if (y0 > maxValue) {
					maxValue = y0;
					maxOffset = x0;
				}
			}
			result = maxOffset;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void calculateCoordination(double offset, int pathId) {
		try {
			// A pathId with no matching path makes path null; the NullPointerException is caught
			// and no fix is reported.
			SiteData.Path path = IndoorMap.getInstance().queryPath(pathId);
				
			double x0 = path.beginX;
			double y0 = path.beginY;
			
			double xt = path.endX;
			double yt = path.endY;
				
			double lg = path.length;
				
			// Offset divided by length gives the fraction along the path: begin (0,0), end (10,0),
			// length 10, offset 2.5 gives rate 0.25 and point (2.5, 0). Rate is not clamped, so an
			// offset past the length lands beyond the end point.
			double rate = offset/lg;
			double possibleX = x0 + rate*(xt-x0);
			double possibleY = y0 + rate*(yt-y0);
								
			Logger.log(Logger.LOGGER_TYPE_FILE, "track", 
					String.format("wifi,%f,%f,%d,%f", possibleX, possibleY, path.pathId, System.currentTimeMillis()/1000.0));
			
			Track track = new Track();
			track.type = Track.TrackType.TrackTypeWifi;
			track.x = possibleX;
			track.y = possibleY;
			track.pathId = path.pathId;
			track.timestamp = System.currentTimeMillis();
			manager.onWifiLocationReport(track);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
}
