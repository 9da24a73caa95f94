/*
 * Carries a list of search hits, each a Result giving a type, name, numeric floor and floor name,
 * plane X and Y position, introduction, star rating, phone number, average price, picture and logo
 * links, POI id, room number and distance. The outer class only stores and prints the list, which
 * stays null until set. Result is a non-static inner class, so every Result holds a hidden
 * reference to its SearchResult, and serializing a Result writes that enclosing object too.
 */
package com.synovex.locationlibrary.entity;

import java.io.Serializable;
import java.util.List;

public class SearchResult implements Serializable {
    /**
     * Kept as the caller's list object; the setter does not copy it.
     */
    List<Result> resultList;

    public List<Result> getResultList() {
        return resultList;
    }

    public void setResultList(List<Result> resultList) {
        this.resultList = resultList;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "resultList=" + resultList +
                '}';
    }

    public class Result implements Serializable {
        /**
         * Type, Floor and PoiId default to 0 here, unlike BoothListBean.Booth where Floor and
         * PoiId default to -1, so an unset floor reads as floor 0.
         */
        int Type = 0;
        String Name = null;
        int Floor = 0;
        double X = 0.0;
        double Y = 0.0;
        String Introduce = null;
        /**
         * Star and AvgPrice default to -1, so a hit whose rating or price was never set reads -1
         * rather than 0.
         */
        int Star = -1;
        String Tel = null;
        int AvgPrice = -1;
        String PictureUrl = null;
        String LogoUrl = null;
        int PoiId = 0;
        String RoomNum = null;
        /**
         * Kept apart from the numeric Floor; nothing in this class keeps the two in step.
         */
        String floorName = null;
        /**
         * Stored as given; nothing here computes it from X and Y.
         */
        int distance = 0;

        public int getType() {
            return Type;
        }

        public void setType(int type) {
            Type = type;
        }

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

        public int getStar() {
            return Star;
        }

        public void setStar(int star) {
            Star = star;
        }

        public String getTel() {
            return Tel;
        }

        public void setTel(String tel) {
            Tel = tel;
        }

        public int getAvgPrice() {
            return AvgPrice;
        }

        public void setAvgPrice(int avgPrice) {
            AvgPrice = avgPrice;
        }

        public String getPictureUrl() {
            return PictureUrl;
        }

        public void setPictureUrl(String pictureUrl) {
            PictureUrl = pictureUrl;
        }

        public String getLogoUrl() {
            return LogoUrl;
        }

        public void setLogoUrl(String logoUrl) {
            LogoUrl = logoUrl;
        }

        public int getPoiId() {
            return PoiId;
        }

        public void setPoiId(int poiId) {
            PoiId = poiId;
        }

        public String getRoomNum() {
            return RoomNum;
        }

        public void setRoomNum(String roomNum) {
            RoomNum = roomNum;
        }

        public String getFloorName() {
            return floorName;
        }

        public void setFloorName(String floorName) {
            this.floorName = floorName;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        @Override
        public String toString() {
            // RoomNum is the one string field printed without surrounding quotes.
            return "Result{" +
                    "Type=" + Type +
                    ", Name='" + Name + '\'' +
                    ", Floor=" + Floor +
                    ", X=" + X +
                    ", Y=" + Y +
                    ", Introduce='" + Introduce + '\'' +
                    ", Star=" + Star +
                    ", Tel='" + Tel + '\'' +
                    ", AvgPrice=" + AvgPrice +
                    ", PictureUrl='" + PictureUrl + '\'' +
                    ", LogoUrl='" + LogoUrl + '\'' +
                    ", PoiId=" + PoiId +
                    ", RoomNum=" + RoomNum +
                    ", floorName='" + floorName + '\'' +
                    ", distance=" + distance +
                    '}';
        }
    }

}
