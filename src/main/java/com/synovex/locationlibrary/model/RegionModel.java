/*
 * Loads a region data file and hands each of its sections to the matching sub-model. read takes
 * the whole file into a big-endian ByteBuffer and parses a 44-byte header whose MD5 is checked
 * against the remaining bytes. It then parses a four-corner border and an index of (type, absolute
 * offset) entries. For each index entry it jumps to the offset, reads a length, and passes a slice
 * of exactly that length to the Bluetooth, Wi-Fi, magnetic or path model. readWithUnzip first
 * extracts a zip archive and then reads the last file extracted.
 */
package com.synovex.locationlibrary.model;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 数据区域模型
 */

public class RegionModel {
    /**
     * Section type codes as stored in the index; entries with any other code are skipped.
     */
    private static final int BT = 1;
    private static final int WIFI = 2;
    private static final int MAGNETIC = 3;
    private static final int PATH = 4;

    private static final String TAG = "RegionModel";

    /**
     * Set by read, or by readWithUnzip to the extracted path (null when extraction fails).
     */
    private String filePath = null;

    Header header;
    Border border;
    Index index;
    BluetoothModel bT;
    WifiModel wifi;
    MagneticModel magnetic;
    PathModel path;

    /**
     * The four section models exist from construction, while header, border and index stay null
     * until read parses them.
     */
    public RegionModel() {
        bT = new BluetoothModel();
        wifi = new WifiModel();
        magnetic = new MagneticModel();

        path = new PathModel();
    }

    public BluetoothModel getbT() {
        return bT;
    }

    public WifiModel getWifi() {
        return wifi;
    }

    public MagneticModel getMagnetic() {
        return magnetic;
    }

    public PathModel getPath() {
        return path;
    }

    public Header getHeader() {
        return header;
    }

    public Border getBorder() {
        return border;
    }

    public Index getIndex() {
        return index;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * decompression returns the path of the last regular file written, so an archive is expected
     * to hold the data file as its last entry.
     */
    public void readWithUnzip(String zipPath, String zipName) {
        filePath = decompression(zipPath, zipName);

        Log.e(TAG, "" + filePath);
        if (filePath != null)
            read(filePath);
    }

    /**
     * A missing file returns right after logging, leaving earlier parsed state untouched; runtime
     * buffer exceptions from truncated data propagate to the caller.
     */
    public void read(String filePath) {
        this.filePath = filePath;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        try {

            // Sized from available(), which for a local file stream gives the bytes remaining in
            // the file.
            byte[] data = new byte[in.available()];
            in.read(data);
            ByteBuffer buff = ByteBuffer.wrap(data);
            buff.put(data);
            ((Buffer) buff).flip();

            // Header layout: 2-byte mark, 1-byte major, 1-byte minor, 8-byte time, 32-byte MD5
            // text, 44 bytes in total.
            header = new Header();
            header.mag = buff.getShort();
            header.marjorVersion = buff.get();
            header.minorVersion = buff.get();
            header.time = buff.getLong();
            buff.get(header.md5, 0, header.md5.length);

            // verify the checksum over the rest of the file, then return to this position
            ((Buffer) buff).mark();
            // Everything after the header, up to the end of the file, is hashed.
            data = new byte[buff.capacity() - buff.position()];
            buff.get(data, 0, data.length);

            String md5 = new String(header.md5);
            // A mismatch is only logged and parsing continues; reset then returns to offset 44
            // where the border starts.
            if (!getMd5ByByte(data).contains(md5)) {
                Log.e(TAG, "md5不一致。");
            }

            ((Buffer) buff).reset();

            // Border layout: an int region id and four x/y float pairs, 36 bytes.
            border = new Border(4);
            border.regionId = buff.getInt();
            for (int i = 0; i < 4; i++) {
                border.x[i] = buff.getFloat();
                border.y[i] = buff.getFloat();

            }

            // The length read here replaces the value the Index constructor computed.
            int len = buff.getInt();
            int count = buff.getInt();
            index = new Index(count);
            index.length = len;
            index.count = count;

            ((Buffer) buff).mark();
            // The mark sits at the current index entry. Each pass resets to it and restores the
            // full limit, because the previous section read moved the position and narrowed the
            // limit.
            for (int i = 0; i < index.count; i++) {
                ((Buffer) buff).reset();
                ((Buffer) buff).limit(buff.capacity());

                // Each index entry is 5 bytes: a one-byte type and a 4-byte absolute offset into
                // the whole file.
                index.secType[i] = buff.get();
                index.offSet[i] = buff.getInt();

                // Re-marking here makes the next pass resume at the following index entry.
                ByteBuffer tmpBuff = null;
                ((Buffer) buff).mark();

                switch (index.secType[i]) {
                    case BT:
                        ((Buffer) buff).position(index.offSet[i]);
                        // Each section begins with its own length int. The slice covers only the
                        // bytes after it, so a sub-model reads its count at position 0 and cannot
                        // run into the next section.
                        len = buff.getInt();
                        ((Buffer) buff).limit(buff.position() + len);
                        tmpBuff = buff.slice();
                        bT.readBtBuffer(tmpBuff);
                        break;
                    case WIFI:
                        ((Buffer) buff).position(index.offSet[i]);
                        len = buff.getInt();
                        ((Buffer) buff).limit(buff.position() + len);
                        tmpBuff = buff.slice();
                        wifi.readWifiBuffer(tmpBuff);
                        break;
                    case MAGNETIC:
                        ((Buffer) buff).position(index.offSet[i]);
                        len = buff.getInt();
                        ((Buffer) buff).limit(buff.position() + len);
                        tmpBuff = buff.slice();
                        magnetic.readMagneticBuffer(tmpBuff);
                        break;
                    case PATH:
                        ((Buffer) buff).position(index.offSet[i]);
                        len = buff.getInt();
                        ((Buffer) buff).limit(buff.position() + len);
                        tmpBuff = buff.slice();
                        path.readPathBuffer(tmpBuff);
                        break;
                }
            }
        } catch (IOException e) {
            // Read failures are logged and leave whatever sections were already parsed.
            e.printStackTrace();
        } finally {
            try {
                // `in` is non-null here because a failed open returned earlier.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the lowercase hex of the MD5 digest, or null if the digest cannot be computed.
     */
    private static String getMd5ByByte(byte[] data) throws FileNotFoundException {
        String value = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            // Signum 1 makes the digest read as a non-negative number before hex conversion.
            BigInteger bi = new BigInteger(1, digest.digest());
            value = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static void zip(String zipFileName, File inputFile) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
        zip(out, inputFile, inputFile.getName());
        out.close();
    }

    private static void zip(ZipOutputStream out, File f, String base) throws Exception {
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            out.putNextEntry(new ZipEntry(base + "/"));
            base = base.length() == 0 ? "" : base + "/";
            for (int i = 0; i < fl.length; i++) {
                zip(out, fl[i], base + fl[i]);
            }
        } else {
            out.putNextEntry(new ZipEntry(base));
            FileInputStream in = new FileInputStream(f);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
        }
    }

    /**
     * Extracts every regular file in zipPath/ZipName into zipPath and returns the last written
     * path, or null on any exception.
     */
    private static String decompression(String zipPath, String ZipName) {
        String path = null;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath + "/" + ZipName))) {//输入源zip路径
            BufferedInputStream buff = new BufferedInputStream(zin);
            BufferedOutputStream Bout = null;
            // The canonical directory with a trailing separator is used as the prefix each entry's
            // target must start with.
            String basePath = new File(zipPath + "/").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Directory entries are skipped; parent folders are created on demand instead.
                path = zipPath + "/" + entry.getName();

                File file = new File(path);
                // Entries resolving outside the target directory abort extraction through the
                // catch below, so the method returns null.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("zip entry outside of target directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bout = new BufferedOutputStream(out);
                    int b;
                    // Reading through the shared buffered stream stops at the end of the current
                    // entry, since ZipInputStream reports end-of-data per entry.
                    while ((b = buff.read()) != -1) {
                        Bout.write(b);
                    }
                    Bout.close();
                    out.close();
                }

                zin.closeEntry();
            }
            zin.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the path, even if some files were already extracted.
            path = null;
        }

        return path;
    }


    /**
     * Parsed header values; the -1 and 0 defaults remain only if parsing never reaches them.
     */
    class Header {
        short mag;
        int marjorVersion;
        int minorVersion;
        long time;
        byte[] md5;
        int length;

        public Header() {
            mag = -1;
            marjorVersion = -1;
            minorVersion = -1;
            time = 0;
            md5 = new byte[32];
            // 2 + 1 + 1 + 8 + 32 = 44 bytes, matching the fields read at the top of read.
            length = 2 + 1 + 1 + 8 + 32;
        }
    }

    class Border {
        int regionId;
        float[] x;
        float[] y;
        int length;

        Border(int n) {
            regionId = 0;
            x = new float[n];
            y = new float[n];
            // For four corners: 4 + 4 × 2 × 4 = 36 bytes.
            length = 4 + n * 2 * 4;
        }
    }

    class Index {
        int[] secType;
        int[] offSet;
        int count;
        int length;

        public Index(int n) {
            secType = new int[n];
            offSet = new int[n];
            count = n;
            // 4 bytes plus 5 per entry; read overwrites this with the length stored in the file.
            length = 4 + n * 5;
        }
    }
}
