/*
 * Parses a site resource file into four parts: a fixed 44-byte header, a border of four vertices,
 * a section index, and region relation data. readWithUnzip first extracts a zip archive with
 * decompression and then calls read on the extracted path. read loads the whole file into one
 * ByteBuffer and walks it in a fixed order: header, MD5 check of everything after the header,
 * border, index, and then each indexed section. The header, border, index and regionRelation
 * fields are replaced only by a later call to read, so the getters return whatever the last parse
 * produced, or null before any parse.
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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/*
 * 站点模型类，是对站点资源数据的映射。
 * */
public class SiteModel {
    private static final String TAG = "SiteModel";
    /**
     * Section type code in the index that marks a region relation section; any other type is
     * skipped.
     */
    private static final int REGION_RELATION = 1;
    /**
     * 站点文件的路径，解压失败时为null
     * */
    private String filePath = null;

    /**
     * These four fields are set by read, possibly only partly if parsing throws partway through.
     */
    Header header;
    Border border;
    Index index;
    RegionRelation regionRelation;


    public Header getHeader() {
        return header;
    }

    public Border getBorder() {
        return border;
    }

    public Index getIndex() {
        return index;
    }

    public RegionRelation getRegionRelation() {
        return regionRelation;
    }

    public String getFilePath() {
        return filePath;
    }

    /*
     * 根据路径读取站点zip包，zipPath指的是压缩文件所在的目录，zipName压缩文件名称
     * */
    public void readWithUnzip(String zipPath, String zipName){
        // filePath becomes null when extraction fails, and read is then skipped.
        String path = decompression(zipPath, zipName);
        filePath = path;
        if (path != null){
            read(path);
        }
    }


    /*
     * 根据路径，读取站点dat文件，即站点的二进制文件，是站点文件的真实内容。
     * */
    public void read(String path){
        // Exceptions are printed and not rethrown, so callers cannot tell a failed parse from a
        // good one except through null or partly filled fields.
        filePath = path;
        DataInputStream in;
        try {
            in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(path)));
            try {
                // The number of bytes reported available is taken as the whole file size.
                byte[] data = new byte[in.available()];
                in.read(data);
                ByteBuffer buff = ByteBuffer.wrap(data);
                buff.put(data);
                buff.flip();

                // The header layout is mag (2 bytes), major version (1), minor version (1), time
                // (8) and MD5 text (32), for 44 bytes in all.
                header = new Header();
                header.mag = buff.getShort();
                header.marjorVersion = buff.get();
                header.minorVersion = buff.get();
                header.time = buff.getLong();
                buff.get(header.md5, 0, 32);
                // The mark stays at offset 44 so that parsing can resume here after the checksum
                // pass reads to the end.
                buff.mark();
                // Copies every byte after the header; this range is what the stored MD5 covers.
                data = new byte[buff.capacity() - buff.position()];
                buff.get(data, 0, buff.capacity() - buff.position());

                String md5_orm = new String(header.md5);
                String md5_cal = getMd5ByByte(data);
                // The check compares the stored 32 characters against the computed hex text, and a
                // mismatch is only logged, so parsing continues.
                if(!md5_cal.contains(md5_orm)){
                    Log.e(TAG, "md5校验失败。");
                }
                // Returns to offset 44, the start of the border data.
                buff.reset();

                // The border is a 4-byte site ID followed by four (x, y) float pairs, 36 bytes in
                // all.
                border = new Border(4);
                border.siteId = buff.getInt();
                Log.e(TAG, "siteId = " + border.siteId);

                for (int i = 0; i < 4; ++i){
                    border.x[i] = buff.getFloat();
                    border.y[i] = buff.getFloat();
                    Log.e(TAG, "x = " + border.x[i] + ", y = " + border.y[i] + ", index = " + i);
                }

                // The index starts with a total length and an entry count, then each entry is a
                // 1-byte section type and a 4-byte offset.
                int len = buff.getInt();
                int count = buff.getInt();
                index = new Index(count);
                index.length = len;
                index.count = count;
                // The mark points at the first index entry; each loop pass resets to it, reads one
                // entry and moves the mark forward by 5 bytes.
                buff.mark();

                regionRelation = new RegionRelation();

                for (int i = 0; i < index.count; ++i){
                    byte secType;
                    int offSet;

                    buff.reset();
                    // A previous section slice narrowed the limit, so it is widened back to the
                    // full buffer before the next entry is read.
                    buff.limit(buff.capacity());

                    secType = buff.get();
                    offSet = buff.getInt();

                    index.secType[i] = secType;
                    index.offSet[i] = offSet;
                    buff.mark();

                    switch(secType){
                        case REGION_RELATION:{
                            // The offset is absolute from the start of the file, because the
                            // buffer wraps the whole file.
                            buff.position(offSet);
                            int length = buff.getInt();
                            ByteBuffer rrBuff;

                            // The section begins with its own 4-byte length; limiting to that
                            // length and slicing gives a buffer that starts just after the length
                            // field, so offsets inside the section count from there.
                            buff.limit(buff.position() + length);
                            rrBuff = buff.slice();
                            regionRelation.readBuffer(rrBuff);
                        }break;
                        default:break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex, or null if the digest cannot be computed.
     */
    private static String getMd5ByByte(byte[] data)
            throws FileNotFoundException {

        String value = null;
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            // Signum 1 makes the digest a positive number, so the hex text has no minus sign.
            BigInteger bi = new BigInteger(1, md5.digest());
            value = bi.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Writes inputFile, or a directory tree, into a new zip archive named zipFileName, and closes
     * the stream after the recursive walk.
     */
    private static void zip(String zipFileName, File inputFile)
            throws Exception {
        ZipOutputStream out =
                new ZipOutputStream(new FileOutputStream(zipFileName));
        zip(out, inputFile, inputFile.getName());
        out.close();
    }

    /**
     * A directory adds a name ending in "/" and then recurses into each child; a file is copied
     * into the archive one byte at a time under the name base.
     */
    private static void zip(ZipOutputStream out, File f, String base)
            throws Exception {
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
            int n;
            while ((n = in.read()) != -1) {
                out.write(n);
            }
            in.close();
        }
    }

    /**
     * Extracts every non-directory entry under zipPath and returns the path of the last file
     * written, or null if opening, writing or the path check throws.
     */
    private static String decompression(String zipPath, String ZipName){
        String filePath = null;
        try (ZipInputStream zin = new ZipInputStream(
                    new FileInputStream(zipPath + "/" + ZipName))) {
            BufferedInputStream buff = new BufferedInputStream(zin);
            ZipEntry entry;

            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                filePath = zipPath + "/" + entry.getName();
                File file = new File(filePath);
                // 拒绝解压到目标目录之外的条目
                String dirPath = new File(zipPath).getCanonicalPath() + File.separator;
                // The canonical path must lie inside the canonical target directory plus a
                // separator; otherwise the whole extraction stops with an exception and the method
                // returns null.
                if (!file.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                // Creates any missing parent directories for entries stored in subfolders.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    BufferedOutputStream bout = new BufferedOutputStream(out);
                    int b = 0;
                    // buff wraps zin, so reading stops at -1 at the end of the current entry, not
                    // at the end of the archive.
                    while ((b = buff.read()) != -1) {
                        bout.write(b);
                    }
                    bout.close();
                    out.close();
                }
                zin.closeEntry();
            }
            zin.close();
        }catch (Exception e) {
            // Clears any path set by entries that were already extracted, so partial success is
            // reported as failure.
            filePath = null;
            e.printStackTrace();
        }
        return filePath;
    }

    /*
     * 站点文件原文件的文件头，大小44字节。
     * */
    class Header{
        short mag;              // 文件标识号
        int marjorVersion;      // 大版本号
        int minorVersion;       // 小版本号
        long time;              // 生成时间
        byte[] md5;             // 整个文件（除了文件头）md5
        int length;             // 文件头的大小

        /**
         * Placeholder values stay in place until read fills them; length 44 equals 2 + 1 + 1 + 8 +
         * 32.
         */
        Header(){
            mag = -1;
            marjorVersion = -1;
            minorVersion = -1;
            time = 0;
            md5 = new byte[32];
            length = 44;
        }

    }

    /*
     * 站点文件原文件的数据部分，是站点文件的边界顶点记录。
     * */
    class Border{
        int siteId;         // 站点ID
        float[] x , y;      // 四个边界坐标
        int length;

        /**
         * length is count × 8, which covers only the coordinate pairs (32 bytes for four vertices)
         * and not the 4-byte site ID.
         */
        Border(int count){
            x = new float[count];
            y = new float[count];
            length = count * 8;
        }
    }

    /*
     * 站点文件原文件的数据部分，文件的数据块索引。比如01代表的是区域的关系数据索引
     * */
    class Index{
        int[] secType;      // 数据节类型
        /*
        * 01 -- 区域关系数据节
        * */
        int[] offSet;       // data的偏移量
        int length;         // 数据长度，是data的总长度
        int count;

        /**
         * length is count × 5 + 4, meaning 5 bytes per entry plus 4; for example, 3 entries give
         * 19.
         */
        Index(int n){
            secType = new int[n];
            offSet = new int[n];
            count = n;
            length = n * 5 + 4;
        }
    }

    /*
     * 区域关系数据 类，
     * 是通过一个储存着区域关系id记录的内存块索引的形式记录的。
     * */
    class RegionRelation{
        int count;
        List<SiteIndex> siteIndexList;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public List<SiteIndex> getSiteIndexList() {
            return siteIndexList;
        }

        public void setSiteIndexList(List<SiteIndex> siteIndexList) {
            this.siteIndexList = siteIndexList;
        }

        RegionRelation(){
            siteIndexList = null;
        }

        /*
        * 从ByteBuffer中，读取对应的站点索引记录
        * */
        public void readBuffer(ByteBuffer buff){
            // Each call replaces the previous list, and positions in buff are relative to the
            // section slice.
            siteIndexList = new ArrayList<SiteIndex>();
            count = buff.getInt();
            // Each record is 7 bytes: floor (1), offset (4), row (1) and col (1); the mark tracks
            // the next record while data reads jump elsewhere.
            buff.mark();
            SiteIndex siteIndex;
            for (int i = 0; i < count; ++i){
                buff.reset();
                siteIndex = new SiteIndex();
                /*
                 * 获取楼层编号
                 * */
                siteIndex.setFloor(buff.get());
                /*
                 * 相对偏移值
                 * */
                siteIndex.setOffset(buff.getInt());
                /*
                 * 二维数组索引，一维宽度是列的大小，一维宽度为行的大小
                 * */
                siteIndex.setRow(buff.get());
                siteIndex.setCol(buff.get());

                // The mark is saved after the 7-byte record because position is then moved to the
                // record's grid data; the reset at the top of the loop returns to the next record.
                buff.mark();
                buff.position(siteIndex.getOffset());
                siteIndex.setRegionIdList(new ArrayList<Object>());

                /*
                 * 从当前偏移位置开始读取一个二维数组，大小是SiteIndex里记录的行 * 列
                 * */
                for (int j = 0;j < siteIndex.getCol() * siteIndex.getRow(); ++j){
                    // Reads row × col 4-byte region IDs starting at the offset, for example row 2
                    // and col 3 give 6 IDs, or 24 bytes; floor, row and col come from signed
                    // bytes.
                    siteIndex.getRegionIdList().add(buff.getInt());
                }
                Log.e(TAG, siteIndex.toString());
                siteIndexList.add(siteIndex);
            }
        }

        /*
         * 站点索引记录 类
         * */
        class SiteIndex{
            int floor;
            int offset;
            int row;
            int col;
            /**
             * Holds the region IDs as boxed Integers, row by row in the order they were read.
             */
            ArrayList<Object> regionIdList;

            public ArrayList<Object> getRegionIdList() {
                return regionIdList;
            }

            public void setRegionIdList(ArrayList<Object> regionIdList) {
                this.regionIdList = regionIdList;
            }

            public int getFloor() {
                return floor;
            }

            public void setFloor(int floor) {
                this.floor = floor;
            }

            public int getOffset() {
                return offset;
            }

            public void setOffset(int offset) {
                this.offset = offset;
            }

            public int getRow() {
                return row;
            }

            public void setRow(int row) {
                this.row = row;
            }

            public int getCol() {
                return col;
            }

            public void setCol(int col) {
                this.col = col;
            }

            @Override
            public String toString() {
                return "SiteIndex{" +
                        "floor=" + floor +
                        ", offset=" + offset +
                        ", row=" + row +
                        ", col=" + col +
                        ", regionIdList=" + regionIdList +
                        '}';
            }
        }
    }

}
