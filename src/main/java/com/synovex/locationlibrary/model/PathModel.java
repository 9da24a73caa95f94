/*
 * Parses the path section of a region file into straight path segments and looks them up by id.
 * readPathBuffer reads a count and then that many fixed 18-byte records (one-byte id, begin and
 * end x/y as floats, one-byte type), appending a Path for each. getPath returns the first segment
 * whose id matches.
 */
package com.synovex.locationlibrary.model;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PathModel {

    private static final String TAG = "PathModel";

    List<Path> pathList = null;

    public PathModel() {
        pathList = new ArrayList<>();
    }

    public List<Path> getPathList() {
        return pathList;
    }

    /**
     * Each record takes 1 + 16 + 1 = 18 bytes, so a section with three paths holds 4 + 54 = 58
     * bytes; short data throws a BufferUnderflowException that is not caught here.
     */
    public void readPathBuffer(ByteBuffer pathBuff) {
        int count = pathBuff.getInt();
        Log.e(TAG, "path count:" + String.format("%s", count));
        for (int i = 0; i < count; i++) {
            Path path = new Path();
            // Signed byte read, so ids above 127 are negative, matching how the magnetic section
            // reads its path ids.
            int pathId = pathBuff.get();
            path.setPathId(pathId);
            // The floats widen to the double fields of Path.
            float stratX = pathBuff.getFloat();
            path.setBeginX(stratX);
            float stratY = pathBuff.getFloat();
            path.setBeginY(stratY);
            float endX = pathBuff.getFloat();
            path.setEndX(endX);
            float endY = pathBuff.getFloat();
            path.setEndY(endY);
            // The trailing type byte is read last, after both endpoints.
            int type = pathBuff.get();
            path.setType(type);

            pathList.add(path);
            Log.e(TAG, "path:" + String.format("%s,%s,%s,%s,%s,%s", pathId, stratX, stratY, endX, endY, type));
        }
    }

    /**
     * Linear scan; returns null when no path has the id, and only the first of duplicate ids.
     */
    public Path getPath(int pathId) {
        for (Path path : pathList) {
            if (path.getPathId() == pathId)
                return path;
        }

        return null;
    }

    /**
     * One segment from begin to end point with its id and type code, stored as read.
     */
    class Path {
        private int pathId;
        private double beginX;
        private double beginY;
        private double endX;
        private double endY;
        private int type;

        public int getPathId() {
            return pathId;
        }

        public void setPathId(int pathId) {
            this.pathId = pathId;
        }

        public double getBeginX() {
            return beginX;
        }

        public void setBeginX(double beginX) {
            this.beginX = beginX;
        }

        public double getBeginY() {
            return beginY;
        }

        public void setBeginY(double beginY) {
            this.beginY = beginY;
        }

        public double getEndX() {
            return endX;
        }

        public void setEndX(double endX) {
            this.endX = endX;
        }

        public double getEndY() {
            return endY;
        }

        public void setEndY(double endY) {
            this.endY = endY;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
