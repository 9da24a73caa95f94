/*
 * Carries a list of booths, each giving a name, floor, plane X and Y position, introduction text,
 * video and logo links, a POI id and a distance, with a getter, setter and toString for each. Both
 * classes are Serializable. Booth is a non-static inner class, so it holds a hidden reference to
 * its enclosing BoothListBean, and Java serialization writes that enclosing object out along with
 * any Booth.
 */
package com.synovex.locationlibrary.entity;

import java.io.Serializable;
import java.util.List;

public class BoothListBean implements Serializable {
    /**
     * Null until set; toString then prints null rather than an empty list.
     */
    List<Booth> resultList = null;

    public List<Booth> getResultList() {
        return resultList;
    }

    public void setResultList(List<Booth> resultList) {
        this.resultList = resultList;
    }

    @Override
    public String toString() {
        return "BoothListBean{" +
                "resultList=" + resultList +
                '}';
    }

    public class Booth implements Serializable {
        String Name = null;
        /**
         * Floor and PoiId default to -1 while X, Y and distance default to 0, so a Booth with no
         * floor or POI set reads -1 for them.
         */
        int Floor = -1;
        double X = 0.0;
        double Y = 0.0;
        String Introduce = null;
        String VideoUrl = null;
        String LogoUrl = null;
        int PoiId = -1;
        /**
         * Nothing in this class computes the distance; it holds whatever the setter was given.
         */
        int distance= 0;

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            Name = name;
        }

        public int getFloor() {
            return Floor;
        }

        public void setFloor(int floor) {
            Floor = floor;
        }

        public double getX() {
            return X;
        }

        public void setX(double x) {
            X = x;
        }

        public double getY() {
            return Y;
        }

        public void setY(double y) {
            Y = y;
        }

        public String getIntroduce() {
            return Introduce;
        }

        public void setIntroduce(String introduce) {
            Introduce = introduce;
        }

        public String getVideoUrl() {
            return VideoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            VideoUrl = videoUrl;
        }

        public String getLogoUrl() {
            return LogoUrl;
        }

        public void setLogoUrl(String logoUrl) {
            LogoUrl = logoUrl;
        }

        /**
         * The accessors are spelled Poiid while the field is PoiId, so JavaBeans introspection
         * sees a property named poiid.
         */
        public int getPoiid() {
            return PoiId;
        }

        public void setPoiid(int poiid) {
            PoiId = poiid;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        @Override
        public String toString() {
            return "Booth{" +
                    "Name='" + Name + '\'' +
                    ", Floor=" + Floor +
                    ", X=" + X +
                    ", Y=" + Y +
                    ", Introduce='" + Introduce + '\'' +
                    ", VideoUrl='" + VideoUrl + '\'' +
                    ", LogoUrl='" + LogoUrl + '\'' +
                    ", Poiid=" + PoiId +
                    ", distance=" + distance +
                    '}';
        }
    }

}
