/*
 * Describes a route split by floor: floorArr lists the floors and pathSliceList holds one
 * PathSlice of points per floor, matched by position. Set both first, then call setCurrentIndex
 * with a floor number, then getSliceDstPoint for that slice's final point.
 */
package com.synovex.locationlibrary.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class PathResult implements Serializable {
    /**
     * Index into floorArr and pathSliceList, or -1 when no floor is selected; replacing floorArr
     * later does not recompute it.
     */
    int currentIndex = -1;

    int[] floorArr = null;
    String pathSequance = null;
    List<PathSlice> pathSliceList = null;

    public int[] getFloorArr() {
        return floorArr;
    }

    public void setFloorArr(int[] floorArr) {
        this.floorArr = floorArr;
    }

    public String getPathSequance() {
        return pathSequance;
    }

    public void setPathSequance(String pathSequance) {
        this.pathSequance = pathSequance;
    }

    public List<PathSlice> getPathSliceList() {
        return pathSliceList;
    }

    public void setPathSliceList(List<PathSlice> pathSliceList) {
        this.pathSliceList = pathSliceList;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Takes a floor number, not an index, and maps it to the first position in floorArr holding
     * that floor. It resets to -1 first so a miss clears an earlier match, and a null floorArr
     * also leaves -1. Example: with floorArr {1, 3, 5}, passing 3 sets index 1 and passing 2 sets
     * -1.
     */
    public void setCurrentIndex(int currentFloor) {
        currentIndex = -1;
        if (floorArr != null) {
            for (int i=0;i<floorArr.length;i++) {
                if (currentFloor == floorArr[i]) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Returns the last point of the selected slice, or null when no floor is selected. With an
     * index set, pathSliceList must hold a slice at that index whose point list is non-empty, or
     * the get calls throw.
     */
    public Point getSliceDstPoint() {
        Point dstPoint = null;
        if (currentIndex != -1) {
            List<Point> pointList = pathSliceList.get(currentIndex).getPointList();
            dstPoint = pointList.get(pointList.size() - 1);
        }

        return dstPoint;
    }



    @Override
    public String toString() {
        return "PathResult{" +
                "currentIndex=" + currentIndex +
                ", floorArr=" + Arrays.toString(floorArr) +
                ", pathSequance='" + pathSequance + '\'' +
                ", pathSliceList=" + pathSliceList +
                '}';
    }

    public class PathSlice implements Serializable {
        boolean hasPath = true;
        int floorId = -1;
        List<Point> pointList = null;

        public boolean isHasPath() {
            return hasPath;
        }

        public void setHasPath(boolean hasPath) {
            this.hasPath = hasPath;
        }

        public int getFloorId() {
            return floorId;
        }

        public void setFloorId(int floorId) {
            this.floorId = floorId;
        }

        public List<Point> getPointList() {
            return pointList;
        }

        public void setPointList(List<Point> pointList) {
            this.pointList = pointList;
        }

        @Override
        public String toString() {
            return "PathSlice{" +
                    "hasPath=" + hasPath +
                    ", floorId=" + floorId +
                    ", pointList=" + pointList +
                    '}';
        }
    }

    public class Point implements Serializable {
        double x = 0.0;
        double y = 0.0;
        /**
         * Stored as given; nothing here derives it from the coordinates.
         */
        double length = 0.0;

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getLength() {
            return length;
        }

        public void setLength(double length) {
            this.length = length;
        }

        @Override
        public String toString() {
            return "Point{" +
                    "x=" + x +
                    ", y=" + y +
                    ", length=" + length +
                    '}';
        }
    }

}
