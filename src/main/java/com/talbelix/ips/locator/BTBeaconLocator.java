/*
 * Collects iBeacon advertisements over Bluetooth LE and turns them into position fixes every 2
 * seconds. The scan callback parses each advertisement and appends an upper-cased MAC and an RSSI
 * to a buffer it shares, under that buffer's lock, with the timer thread. ProcessTimerTask drains
 * the buffer and looks up each MAC in the current region's beacon features. It then averages the
 * positions of the strongest known beacons with RSSI weights and reports a Track to the manager.
 * After more than 30 seconds without any known beacon, it reports silence instead. initialize must
 * run before start, and setManager before the first report.
 */
package com.talbelix.ips.locator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.talbelix.ips.PositionState;
import com.talbelix.ips.IPSManager;
import com.talbelix.ips.Logger;
import com.talbelix.ips.SiteData;
import com.talbelix.ips.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BTBeaconLocator {
	
	private static final String TAG = "com.talbelix.ips.locator.BTBeaconLocator";
	
	private static final int PROCESS_INTERVAL = 2000;
	/**
	 * rssiThreshold starts at LOWER_RSSI, is raised to HIGHER_RSSI after the first fix and is
	 * never lowered again. RSSI_RANGE is the dB window below the strongest known reading that a
	 * sample must fall within, and it also scales the confidence.
	 */
	private static final int LOWER_RSSI = -100;
	private static final int HIGHER_RSSI = -80;
	private static final int RSSI_RANGE = 10;
	
	
	private Context context = null;
	
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	
	private IPSManager manager = null;
	
	private int rssiThreshold = LOWER_RSSI;
	/**
	 * 0 while known beacons are heard; otherwise the time in milliseconds of the first cycle
	 * without one.
	 */
	private long noFeatureTime = 0;
	
	private Timer timer = null;
	private ProcessTimerTask processTimerTask = null;

	/**
	 * Filled by the scan callback and drained by the timer task, always under its own lock.
	 */
	private List<BTBeacon> buffer = new ArrayList<BTBeacon>();
	
	private class BTBeacon {
		public int rssi;
		public String mac;
	}
	
	public BTBeaconLocator(Context context) {
		super();
		this.context = context;
	}
	
	
	public void initialize() {
		
		try {
			
			// start and stop use this adapter. Without initialize, start still schedules the timer
			// but then throws at the adapter, and the exception is only printed.
			this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			this.bluetoothAdapter = this.bluetoothManager.getAdapter();
			
			if (null != this.timer) {
				this.timer.cancel();
			}
			this.timer = new Timer();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void setManager(IPSManager manager) {
		this.manager = manager;
	}
	
	
	public void start() {
		
		try {
			
			// A cancelled TimerTask cannot be scheduled again, so each start makes a new one.
			if (null != this.processTimerTask) {
				this.processTimerTask.cancel();
				this.processTimerTask = null;
			}
			
			this.processTimerTask = new ProcessTimerTask();
			
			// stop() releases the timer, so a start after it makes a new one.
			if (null == this.timer) {
				this.timer = new Timer();
			}
			
			// Runs at once, then roughly every 2000 ms with fixed delay.
			this.timer.schedule(this.processTimerTask, 0, PROCESS_INTERVAL);
			
			if (!this.bluetoothAdapter.isEnabled()) {
				this.bluetoothAdapter.enable();
	        }
			
			this.bluetoothAdapter.startLeScan(this.beaconScanCallback);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	public void stop() {
		
		try {
			
			// Samples already in the buffer are kept, so the first cycle after a later start
			// processes them.
			this.bluetoothAdapter.stopLeScan(this.beaconScanCallback);
			
			if (null != this.processTimerTask) {
				this.processTimerTask.cancel();
				this.processTimerTask = null;
			}
			
			this.timer.cancel();
			this.timer = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private BluetoothAdapter.LeScanCallback beaconScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            
        	try {
	            // iBeacon 广播包
	             
	            boolean iBeaconFlag = false;
	            
	            int startIndex = 0;
	            
	            // 根据iBeacon的特征信息,判断当前设备是否为iBeacon设备
	            for (int index = 2; index <= 5; index++) {
	                if (0x02 == scanRecord[index+2] && 0x15 == scanRecord[index + 3]) {
	                    iBeaconFlag = true;
	                    startIndex = index;
	                    break;
	                }
	            }
	            
	            // Fields sit at fixed offsets from startIndex: the 16-byte UUID at +4, major at
	            // +20 and minor at +22. Major and minor are big-endian, so bytes 0x01 0x2C give 1
	            // * 256 + 44 = 300. Tx power at +24 is read as a signed byte.
	            if (iBeaconFlag) {
	                
	            	// 主标识
	                int iBeaconMajor = (scanRecord[startIndex + 20] & 0xff)*256
	                		+ (scanRecord[startIndex + 21] & 0xff);
	                // 次标识
	                int iBeaconMinor = (scanRecord[startIndex + 22] & 0xff)*256
	                		+ (scanRecord[startIndex + 23] & 0xff);
	                // 功率
	                int iBeaconTxPower = scanRecord[startIndex + 24];
	                // 信号强度
	                int iBeaconRssi = rssi;

	                // 16字节的uuid
	                byte[] proximityUuidBytes = new byte[16];
	                System.arraycopy(scanRecord, startIndex + 4, proximityUuidBytes, 0, 16);
	                // The 32 hex digits are grouped 8-4-4-4-12 with hyphens.
	                String hexString = bytesToHexString(proximityUuidBytes);
	                StringBuilder sb = new StringBuilder();
	                sb.append(hexString.substring(0, 8));
	                sb.append("-");
	                sb.append(hexString.substring(8, 12));
	                sb.append("-");
	                sb.append(hexString.substring(12, 16));
	                sb.append("-");
	                sb.append(hexString.substring(16, 20));
	                sb.append("-");
	                sb.append(hexString.substring(20, 32));
	                
	                String iBeaconProximityUuid = sb.toString();
	                
	                String iBeaconBluetoothAddress = "";
	                String iBeaconName = "";
	                
	                if (device != null) {
	                	
	                	iBeaconBluetoothAddress = device.getAddress();
	                    iBeaconName = device.getName();
	                    
	                }
	                
	                double timestamp = (System.currentTimeMillis() * 1.0 / 1000);
	                
	                Logger.log(
	                		Logger.LOGGER_TYPE_FILE, 
	                		"bt", 
	                		String.format("sample,%s,%d,%d,%s,%d,%d,%s,%f",
		                		iBeaconProximityUuid, // UUID
		                		iBeaconMajor, // 主标识 major
		                		iBeaconMinor, // 次标识 minor
		                		iBeaconBluetoothAddress, // 设备MAC
		                		iBeaconRssi, // RSSI
		                		iBeaconTxPower, // Tx Power
		                		iBeaconName, // 设备名称
		                		timestamp // 当前时间
		                		)
	                		);
	                
	                // Samples with an RSSI of 0 are logged but not buffered.
	                if (0 != iBeaconRssi) {

	                	BTBeacon btBeacon = new BTBeacon();
	                	
	                	// Without a device the address is empty, so the sample is buffered under
	                	// an empty MAC key.
	                	btBeacon.mac = iBeaconBluetoothAddress.toUpperCase();
	                	btBeacon.rssi = iBeaconRssi;
	                	
	                	synchronized (BTBeaconLocator.this.buffer) {
		                	
	                		BTBeaconLocator.this.buffer.add(btBeacon);
	                		
						}
	                	
	                }

	            }
	            
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        }
    };
    
    
    /**
     * Returns a snapshot, so callers can iterate while the scan callback keeps adding.
     */
    public List<BTBeacon> getSampleMac() {
    	synchronized (this.buffer) {
    		return new ArrayList<BTBeacon>(this.buffer);
    	}
    }
    
    
    private class ProcessTimerTask extends TimerTask {

		@Override
		public void run() {
			
			List<BTBeacon> workingCopy = new ArrayList<BTBeacon>();
			
			// Drains under the lock and processes outside it, so samples that arrive meanwhile
			// wait for the next cycle.
			synchronized (BTBeaconLocator.this.buffer) {
				
				try {
					
					if (BTBeaconLocator.this.buffer.size() > 0) {
						workingCopy.addAll(BTBeaconLocator.this.buffer);
						BTBeaconLocator.this.buffer.clear();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			int featureCount = 0;
			
			try {
				
				if (workingCopy.size() > 0) {
					
					Map<String, SiteData.BTFeature> features = SiteData.getInstance().getBTFeatures(PositionState.getInstance().getRegionId());
					
					// 设置最小最大值
					
					int lower = LOWER_RSSI;
					int upper = 0;
					
					// After this pass, lower holds the highest RSSI among known beacons (floored
					// at -100) and upper holds the lowest (capped at 0). Example: known readings
					// -70, -85 and -92 give lower = -70 and upper = -92.
					for (BTBeacon btBeacon : workingCopy) {
						
						String mac = btBeacon.mac;
						int rssi = btBeacon.rssi;
						
						SiteData.BTFeature btFeature = features.get(mac);
						
						if (null != btFeature) {
							
							if (rssi > lower) {
								lower = rssi;
							}
							
							if (rssi < upper) {
								upper = rssi;
							}
							
						}
						
					}
					
					Logger.log(
            				Logger.LOGGER_TYPE_FILE, 
            				"bt", 
            				String.format("rssi-level,%d,%d", 
	            				upper,
	            				lower
	            				)
            				);
					
					// 进行一个最简单的定位
					
					double weightX = 0;
					double weightY = 0;
					double totalWeight = 0;
					
					double rssiSum = 0;
					
					int hit = 0;
					
					for (BTBeacon btBeacon : workingCopy) {
						
						String mac = btBeacon.mac;
						int rssi = btBeacon.rssi;
						
						SiteData.BTFeature btFeature = features.get(mac);
						
						if (null != btFeature) {
							
							featureCount++;
							
							Logger.log(
                    				Logger.LOGGER_TYPE_FILE, 
                    				"bt", 
                    				String.format("feature,%s,%d,%f,%f", 
                    					mac, 
	                    				btFeature.rssi,
	                    				btFeature.x,
	                    				btFeature.y
	                    				)
                    				);
							
							// A known sample counts when it is above the current threshold and
							// within 10 dB of lower. Because lower is the strongest known reading,
							// rssi - lower lies in -10..0. Repeated samples of one beacon each add
							// weight.
							if (BTBeaconLocator.this.rssiThreshold < rssi && Math.abs(rssi-lower) <= RSSI_RANGE) {
								
								double x = btFeature.x;
								double y = btFeature.y;
								// Weaker signals weigh less: -70 gives about 0.0143 and -80 gives
								// 0.0125.
								double weight = -1.0/rssi;
								
								weightX += weight * x;
								weightY += weight * y;
								totalWeight += weight;
								
								rssiSum += rssi;
								hit++;
								
								Logger.log(
		                				Logger.LOGGER_TYPE_FILE, 
		                				"bt", 
		                				String.format("hit,%s,%f,%f", 
		                					mac, 
		                					btFeature.x,
		                					btFeature.y
		                					)
		                				);
								
							}
							
						}
						
					}
					
					Logger.log(
            				Logger.LOGGER_TYPE_FILE, 
            				"bt", 
            				String.format("weight,%d,%f,%f,%f", 
	            				hit,
	            				weightX,
	            				weightY,
	            				totalWeight
	            				)
            				);
					
					// At least three hits are needed. Example: beacons at (0,0), (10,0) and (0,10)
					// with RSSI -70, -75 and -80 weigh 0.01429, 0.01333 and 0.0125, which gives x
					// ≈ 0.1333 / 0.0401 ≈ 3.32 and y ≈ 0.125 / 0.0401 ≈ 3.12.
					if (2 < hit) {
						
						weightX = weightX / totalWeight;
			            weightY = weightY / totalWeight;
			            
			            Logger.log(
	                			Logger.LOGGER_TYPE_FILE, 
	                			"track", 
	                			String.format("bt,%f,%f,%f", 
	                				weightX,
	                				weightY,
	                				System.currentTimeMillis() / 1000.0
	                				)
	                			);
			            
			            Track track = new Track();

                		track.type = Track.TrackType.TrackTypeBT;

                		track.x = weightX;
                		track.y = weightY;
                		track.timestamp = System.currentTimeMillis();

                		rssiSum = rssiSum / hit;
                		// Every hit lies within RSSI_RANGE below lower, so confidence stays in
                		// 0..1. For hits -70, -75 and -80 the mean is -75, so confidence is 1 - 5
                		// / 10 = 0.5.
                		track.confidence = 1.0 - (lower - rssiSum) / RSSI_RANGE;
			            
			            BTBeaconLocator.this.manager.onBeaconLocationReport(track);
			            
			            BTBeaconLocator.this.rssiThreshold = HIGHER_RSSI;
						
					}
					
				}
				
				// featureCount counts known samples whether or not they were hits, and a cycle
				// with an empty drain also counts as having no features.
				if (0 != featureCount) {
					BTBeaconLocator.this.noFeatureTime = 0;
				} else if (0 == BTBeaconLocator.this.noFeatureTime) {
					BTBeaconLocator.this.noFeatureTime = System.currentTimeMillis();
				}
				
				// The first cycle after 30 s of absence reports silence once. Resetting to 0
				// restarts the wait, so continued absence reports again after roughly another 30
				// s.
				if (0 < BTBeaconLocator.this.noFeatureTime 
						&& 30 * 1000 < System.currentTimeMillis() - BTBeaconLocator.this.noFeatureTime) {
					
					BTBeaconLocator.this.manager.onBeaconEnterSlience();
					
					BTBeaconLocator.this.noFeatureTime = 0;
					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
   	
    }
    
    
    /**
     * Writes two lower-case hex digits per byte, zero-padded, so 0x0A becomes 0a. Null or empty
     * input returns null.
     */
    private static String bytesToHexString(byte[] src) {  
        StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < src.length; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }  
        return stringBuilder.toString();  
    }
    
}
