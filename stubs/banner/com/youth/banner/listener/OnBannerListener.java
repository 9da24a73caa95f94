package com.youth.banner.listener;

/**
 * Stand-in for com.youth.banner.listener.OnBannerListener of the banner library 1.4.x
 * (youth5201314/banner), which no registry serves: the click callback of a Banner slide.
 */
public interface OnBannerListener {

    void OnBannerClick(int position);
}
