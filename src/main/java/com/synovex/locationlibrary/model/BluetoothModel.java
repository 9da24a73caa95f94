/*
 * Parses the Bluetooth section of a region file into beacon records and an id-to-UUID table.
 * readBtBuffer reads a count-prefixed block of fixed 23-byte beacon records, then a count-prefixed
 * table of 36-byte UUID strings, each followed by a one-byte id. Each parsed beacon is appended to
 * btList and each UUID is stored in uuidMap, which getBtUUID searches. Both collections only grow,
 * so calling readBtBuffer twice on one instance appends to the earlier results.
 */
package com.synovex.locationlibrary.model;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙数据模型
 */

public class BluetoothModel {
    private static final String TAG = "BluetoothModel";
    int btCount = 0;
    int uuidCount = 0;

    List<BT> btList;

    Map<Integer, String> uuidMap;

    /**
     * Bytes per beacon record: 6 MAC + 2 major + 2 minor + 1 id + 4 rssi + 4 x + 4 y = 23.
     */
    private static final int bodyLineSize = 23;

    public BluetoothModel() {
        btList = new ArrayList<>();
        uuidMap = new HashMap<>();
    }

    public List<BT> getBtList() {
        return btList;
    }

    public void readBtBuffer(ByteBuffer buff) {
        // The count is followed by a limit of exactly btCount records. For example, a count read
        // at offset 0 leaves position 4, and two records give limit 4 + 46 = 50, so the slice sees
        // only beacon bytes.
        btCount = buff.getInt();

        ((Buffer) buff).limit(btCount * bodyLineSize + buff.position());
        ByteBuffer btBuff = buff.slice();

        ((Buffer) buff).position(buff.limit());
        ((Buffer) buff).limit(buff.capacity());

        // The parent was moved past the beacon block with its full limit restored, so this count
        // directly follows the records. The UUID slice runs to the end of the section at 37 bytes
        // per entry.
        uuidCount = buff.getInt();
        ByteBuffer uuidBuff = buff.slice();

        Log.e(TAG, "bt count = " + btCount + ", uuid count = " + uuidCount);

        byte[] uuidBytes = new byte[36];
        for (int i = 0; i < uuidCount; i++) {
            uuidBuff.get(uuidBytes, 0, uuidBytes.length);
            // Decoded with the platform default charset; a new String is built each pass, so
            // reusing the 36-byte array is harmless.
            String uuid = new String(uuidBytes);
            // get() returns a signed byte, so ids above 127 come out negative, the same way beacon
            // ids are read below. A repeated id overwrites the earlier UUID.
            int id = uuidBuff.get();
            uuidMap.put(id, uuid);
            Log.e(TAG, "id = " + id + ", uuid = " + uuid);
        }

        for (int i = 0; i < btCount; i++) {
            BT bt = new BT();
            // Java evaluates arguments left to right, so the six bytes keep file order; %02x
            // prints a negative byte as its unsigned two-digit value.
            String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", btBuff.get(), btBuff.get(), btBuff.get(), btBuff.get(), btBuff.get(),
                    btBuff.get());
            bt.setMac(mac);
            short marjor = btBuff.getShort();
            bt.setMarjor(marjor);
            short minor = btBuff.getShort();
            bt.setMinor(minor);
            int id = btBuff.get();
            bt.setId(id);
            float rssi = btBuff.getFloat();
            bt.setRssi(rssi);

            float x = btBuff.getFloat();
            bt.setX(x);
            float y = btBuff.getFloat();
            bt.setY(y);
            // The log resolves the UUID through getBtUUID, which is why the UUID table is filled
            // before this loop runs.
            Log.e(TAG, "bt:" + String.format("%s,%s,%s,%s,%s,%f,%s,%s", mac, marjor, minor, id, getBtUUID(id), rssi, x, y));
            btList.add(bt);
        }
    }

    /**
     * Linear scan over the table; returns null when no UUID was read for the id.
     */
    public String getBtUUID(int id) {

        for (Map.Entry<Integer, String> entry : uuidMap.entrySet()) {
            if (entry.getKey() == id) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * One beacon record holding the values exactly as read, set field by field in readBtBuffer's
     * byte order.
     */
    class BT {
        private String mac;
        private short marjor;
        private short minor;
        private int id;
        private float rssi;
        private float x;
        private float y;

        public BT() {
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public short getMarjor() {
            return marjor;
        }

        public void setMarjor(short marjor) {
            this.marjor = marjor;
        }

        public short getMinor() {
            return minor;
        }

        public void setMinor(short minor) {
            this.minor = minor;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public float getRssi() {
            return rssi;
        }

        public void setRssi(float rssi) {
            this.rssi = rssi;
        }
        
        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

        @Override
        public String toString() {
            return "BT{" +
                    "mac='" + mac + '\'' +
                    ", marjor=" + marjor +
                    ", minor=" + minor +
                    ", id=" + id +
                    ", rssi=" + rssi +
                    ", x=" + x +
                    ", y=" + y +
                    '}';
        }
    }
}
