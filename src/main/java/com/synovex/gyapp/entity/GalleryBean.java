/*
 * Holds one gallery entry and has no setters, so it does not change after construction. Width and
 * height are stored but have no getters.
 */
package com.synovex.gyapp.entity;

/**
 * 首页横向列表的一项：图标、名称，以及特产的类别标签（其他列表为 null）。
 */
public class GalleryBean {
    private int imgResId;
    private String name;
    private int width;
    private int height;
    private String tag;

    public GalleryBean(int imgResId, String name, int width, int height, String tag) {
        this.imgResId = imgResId;
        this.name = name;
        this.width = width;
        this.height = height;
        this.tag = tag;
    }

    public int getImgResId() { return imgResId; }
    public String getName() { return name; }
    public String getTag() { return tag; }
}
