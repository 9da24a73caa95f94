/*
 * Scans Bluetooth LE advertisements, extracts iBeacon-style frames and delivers them to a
 * BluetoothEvent callback in batches, one batch per sampling period. Scan results arrive through
 * beaconScanCB and are appended to the current BluetoothList in processBeaconScanResults. On each
 * tick the Timer task delivers that list and swaps in a new one. Both sides synchronize on the
 * manager instance, so a result is never added while a batch is being delivered or replaced.
 * startBeaconScan starts the LE scan and the Timer; stopBeaconScan stops both.
 */
package com.synovex.locationlibrary.controler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.synovex.locationlibrary.entity.BluetoothList;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class XBluetoothManager {
    /**
     * Batch period in milliseconds for Timer.schedule. It is read only in startBeaconScan.
     */
    private int sampleFrequancy = 500;
    private Activity activity;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    /** 构造函数
     * @param activity              上下文环境
     */
    public XBluetoothManager(Activity activity,BluetoothEvent bluetoothEvent) {
        this.activity = activity;
        this.bluetoothEvent = bluetoothEvent;
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The first list must exist before any scan result or tick arrives, because both
        // dereference bluetoothList without a null check.
        bluetoothList = new BluetoothList();
        bluetoothList.setBluetoothInfosArrayList(new ArrayList<BluetoothList.BluetoothInfos>());
        initialTimer();
    }

    private BluetoothEvent bluetoothEvent;

    public int getSampleFrequancy() {
        return sampleFrequancy;
    }

    public void setSampleFrequancy(int sampleFrequancy) {
        this.sampleFrequancy = sampleFrequancy;
    }

    /**
     * 该接口起到的作用是用来定时交外界的所关注的数据
     */
    public interface BluetoothEvent {
        /**
         * Called on the Timer thread while the manager's lock is held, so scan results wait until
         * this returns. The list passed in is not reused afterwards.
         */
        public void onBluetoothDataChangedEvent(BluetoothList bluetoothList);
    }

    /**
     * LeScanCallback：用以接收蓝牙搜索结果的回调地址
     */
    private BluetoothAdapter.LeScanCallback beaconScanCB = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Forwards every advertisement; processBeaconScanResults decides whether it is a
            // beacon frame.
            processBeaconScanResults(device, rssi, scanRecord);
        }
    };

    /**
     * 用以接收扫描到的蓝牙数据
     */
    BluetoothList bluetoothList;
    /**
     * Created in the constructor and recreated by startBeaconScan after a stop, because a
     * cancelled Timer cannot schedule again.
     */
    Timer timer;
    TimerTask timerTask;

    private void initialTimer() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // An empty batch still delivers one default entry. After delivery a fresh list
                // replaces the old one, so the delivered list is not added to afterwards. The scan
                // callback adds under the same lock.
                synchronized (XBluetoothManager.this) {
                    if (bluetoothList.getBluetoothInfosArrayList().size() == 0) {
                        bluetoothList.getBluetoothInfosArrayList().add(bluetoothList.new BluetoothInfos());//表明未检测到蓝牙
                    }
                    bluetoothEvent.onBluetoothDataChangedEvent(bluetoothList);
                    bluetoothList = null;
                    bluetoothList = new BluetoothList();
                    bluetoothList.setBluetoothInfosArrayList(new ArrayList<BluetoothList.BluetoothInfos>());
                }
            }
        };
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startBeaconScan() {
        // Any exception is only printed, so the caller gets no signal of a failed start. If
        // startLeScan throws, the Timer is never scheduled.
        try {
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
            bluetoothAdapter.startLeScan(beaconScanCB);
            if (timer == null)
                initialTimer();
            // A delay of 0 delivers the first batch immediately, usually as the single default
            // entry.
            timer.schedule(timerTask, 0, sampleFrequancy);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopBeaconScan() {
        try {
            // The timer is non-null from construction until the first stop, so a second stop does
            // nothing, including not stopping the scan again.
            if (timer != null) {
                bluetoothAdapter.stopLeScan(beaconScanCB);
                timer.cancel();
                timer = null;
                timerTask=null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized on the same lock as the Timer task, so the list reference taken below is the
     * one that will be delivered next.
     */
    private synchronized void processBeaconScanResults(BluetoothDevice device, int rssi, byte[] scanData) {
        ArrayList<BluetoothList.BluetoothInfos> bluetoothInfosArrayList = bluetoothList.getBluetoothInfosArrayList();

        if (scanData == null) {
            return;
        }
        boolean patternFound = false;
        int startByte;
        // Tries offsets 2 through 5 for the bytes 2 and 21 at startByte+2 and startByte+3. The
        // bound startByte + 24 < length keeps every later read in range; startByte 2 needs at
        // least 27 bytes.
        for (startByte = 2; startByte <= 5 && startByte + 24 < scanData.length; ++startByte) {
            if (((scanData[startByte + 2] & 255) == 2) && ((scanData[startByte + 3] & 255) == 21)) {
                patternFound = true;
                break;
            }
        }

        if (patternFound) {
            // Big-endian 16-bit value; masking with 255 stops sign extension, so bytes 0x01 0x02
            // give 258.
            int iBeaconMajor = (scanData[startByte + 20] & 255) * 256 + (scanData[startByte + 21] & 255);
            int iBeaconMinor = (scanData[startByte + 22] & 255) * 256 + (scanData[startByte + 23] & 255);
            // Not masked, so the byte keeps its sign; 0xC5 reads as -59.
            int iBeaconTxPower = (scanData[startByte + 24]);
            int iBeaconRssi = rssi;

            byte[] proximityUuidBytes = new byte[16];
            // The 16 bytes after the marker become 32 hex digits, split 8-4-4-4-12 with dashes
            // into a 36-character string.
            System.arraycopy(scanData, startByte + 4, proximityUuidBytes, 0, 16);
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
            // A null device leaves both the address and the name as empty strings.
            if (device != null) {
                iBeaconBluetoothAddress = device.getAddress();
                iBeaconName = device.getName();
            }
            long timestamp = System.currentTimeMillis();

            BluetoothList.BluetoothInfos bluetoothInfos = Objects.requireNonNull(bluetoothList).new BluetoothInfos();
            // Real beacon entries are type 0; the placeholder added by the Timer task keeps the
            // BluetoothInfos defaults.
            bluetoothInfos.setType(0);
            bluetoothInfos.setiBeaconProximityUuid(iBeaconProximityUuid);
            bluetoothInfos.setiBeaconMajor(iBeaconMajor);
            bluetoothInfos.setiBeaconMinor(iBeaconMinor);
            bluetoothInfos.setiBeaconRssi(iBeaconRssi);
            bluetoothInfos.setiBeaconTxPower(iBeaconTxPower);
            bluetoothInfos.setiBeaconBluetoothAddress(iBeaconBluetoothAddress);
            bluetoothInfos.setiBeaconName(iBeaconName);
            bluetoothInfos.setTimestamp(timestamp);

            bluetoothInfosArrayList.add(bluetoothInfos);
        }
    }

    /**
     * Emits two lowercase hex digits per byte, zero-padded, so 0x0A becomes "0a". Returns null for
     * null or empty input.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (null == src || src.length <= 0) {
            return null;
        } else {
            for (int i = 0; i < src.length; ++i) {
                int v = src[i] & 255;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }
    }
}
