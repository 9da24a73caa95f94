/*
 * Builds the home screen: an image banner that rotates on its own, plus three horizontal tile
 * lists for exhibition halls, airport services and local specialties, each opening another screen
 * when a tile is tapped. onCreateView inflates the layout and calls loadData before initView,
 * because initView reads the arrays and lists that loadData fills. Tap handlers use the tile
 * position both to choose intent extras and to index the introduction string arrays, so the tile
 * order in loadData must match those resource arrays and the picture branches. Banner auto-play is
 * started in onStart and stopped in onStop.
 */
package com.synovex.gyapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.ScheduleActivity;
import com.synovex.gyapp.activity.ShowInfosActivity;
import com.synovex.gyapp.activity.VirtualBoothActivity;
import com.synovex.gyapp.adapter.GalleryAdapter;
import com.synovex.gyapp.entity.GalleryBean;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.GlideImageLoader;
import com.youth.banner.transformer.AccordionTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements OnBannerListener so that it can register itself as the banner's click listener in
 * initView.
 */
public class HomeFragment extends Fragment implements OnBannerListener {
    private static final String TAG = "HomeFragment";
    private static final int REFRESH_COMPLETE = 4370;
    /**
     * Kept as a field because initView looks up the banner and lists on this inflated view after
     * onCreateView has created it.
     */
    View view;
    Activity activity;
    Banner banner;
    RecyclerView exhibitRecyclerView;//会展助手
    RecyclerView airportRecyclerView;//贵阳机场
    RecyclerView spareRecyclerView;
    RecyclerView specialtyRecyclerView;//贵州特产

    GalleryAdapter exhibitAdapter;
    GalleryAdapter airportAdapter;
    GalleryAdapter spareAdapter;
    GalleryAdapter specialtyAdapter;

    /**
     * Filled from string resources in loadData; they stay null until then.
     */
    String[] bannerUrls = null;
    String[] titleArray = null;
    String[] exhibitIntroduceArr = null;
    String[] specialtyIntroduceArr = null;

    /**
     * Tile data for each list, built in code by loadData and handed to the adapters in initView.
     */
    List<GalleryBean> exhibitDatas = null;
    List<GalleryBean> airportDatas = null;
    List<GalleryBean> spareDatas = null;
    List<GalleryBean> specialtyDatas = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the view returned from
        // this method.
        view = inflater.inflate(R.layout.fragment_home, container, false);
        activity = getActivity();
        // Must run before initView, which would otherwise pass null arrays and lists to the banner
        // and adapters.
        loadData();//加载数据
        initView();

        return view;
    }

    /**
    * @Description 加载轮播图及各列表数据
    * @return void
    **/
    private void loadData() {
        //轮播图
        bannerUrls = getResources().getStringArray(R.array.banner_url_arr);
        // Banner titles and image URLs are paired by index when the banner is set up in initView.
        titleArray = getResources().getStringArray(R.array.banner_title_arr);
        // Indexed by tile position in the exhibit click handler; position 0 opens the schedule
        // screen instead, so entry 0 is not read there.
        exhibitIntroduceArr = getResources().getStringArray(R.array.exhibit_introduce_arr);
        // Indexed 0 to 5 by the specialty click handler, one entry per specialty tile.
        specialtyIntroduceArr = getResources().getStringArray(R.array.specialty_introduce_arr);

        //展会助手
        exhibitDatas = new ArrayList<>();
        // The last constructor argument is null for exhibit and airport tiles and a text label for
        // the specialty tiles.
        GalleryBean forumBean = new GalleryBean(R.mipmap.exhibit_icon_1,"数博会论坛日程",0,0,null);
        GalleryBean expoCenterBean = new GalleryBean(R.mipmap.exhibit_icon_2,"国际展览中心",0,0,null);
        GalleryBean ecoCenterBean = new GalleryBean(R.mipmap.exhibit_icon_3,"国际生态会议中心",0,0,null);
        GalleryBean exhibitionCenterBean = new GalleryBean(R.mipmap.exhibit_icon_4,"会展中心",0,0,null);
        exhibitDatas.add(forumBean);
        exhibitDatas.add(expoCenterBean);
        exhibitDatas.add(ecoCenterBean);
        exhibitDatas.add(exhibitionCenterBean);

        //机场
        airportDatas = new ArrayList<>();
        GalleryBean guideBean = new GalleryBean(R.mipmap.airport_icon_1,"乘机指南",0,0,null);
        GalleryBean noticeBean = new GalleryBean(R.mipmap.airport_icon_2,"旅客须知",0,0,null);
        GalleryBean lostFoundBean = new GalleryBean(R.mipmap.airport_icon_3,"失物招领",0,0,null);
        GalleryBean vendingBean = new GalleryBean(R.mipmap.airport_icon_4,"自助值机",0,0,null);
        airportDatas.add(guideBean);
        airportDatas.add(noticeBean);
        airportDatas.add(lostFoundBean);
        airportDatas.add(vendingBean);

        //贵州特产
        specialtyDatas = new ArrayList<>();
        // List order must match specialtyIntroduceArr and the goods_pic_1 to goods_pic_6 branches
        // in the specialty click handler.
        GalleryBean maotaiBean = new GalleryBean(R.mipmap.goods_icon_1,"贵州茅台",0,0,"酒类");
        GalleryBean maojianBean = new GalleryBean(R.mipmap.goods_icon_2,"都匀毛尖",0,0,"茶叶");
        GalleryBean huangbaBean = new GalleryBean(R.mipmap.goods_icon_3,"黄粑",0,0,"美食");
        GalleryBean bobotangBean = new GalleryBean(R.mipmap.goods_icon_4,"波波糖",0,0,"美食");
        GalleryBean embroideryBean = new GalleryBean(R.mipmap.goods_icon_5,"苗绣",0,0,"手工艺品");
        GalleryBean huoBean = new GalleryBean(R.mipmap.goods_icon_6,"威宁火腿",0,0,"美食");
        specialtyDatas.add(maotaiBean);
        specialtyDatas.add(maojianBean);
        specialtyDatas.add(huangbaBean);
        specialtyDatas.add(bobotangBean);
        specialtyDatas.add(embroideryBean);
        specialtyDatas.add(huoBean);

    }

    /**
     * Needs loadData to have run, since it reads titleArray, bannerUrls and the three tile lists.
     */
    private void initView() {
        //轮播
        banner = view.findViewById(R.id.banner);
        //设置banner动画效果
        banner.setBannerAnimation(AccordionTransformer.class);
        //设置banner样式
        banner.setBannerStyle(3);
        //设置标题集合（当banner样式有显示title时）
        banner.setBannerTitles(new ArrayList<String>(Arrays.asList(titleArray)));
        //设置图片集合
        banner.setImages(new ArrayList<String>(Arrays.asList(bannerUrls)));
        //设置banner图片加载器
        banner.setImageLoader(new GlideImageLoader());
        //设置点击事件
        banner.setOnBannerListener(this);
        //banner开始轮播
        banner.start();

        // The exhibit tiles go into recycleview_1, and the airport tiles go into recycleview_0
        // further down.
        exhibitRecyclerView = view.findViewById(R.id.recycleview_1);
        LinearLayoutManager exhibitLayoutManager = new LinearLayoutManager(activity);
        exhibitLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        exhibitRecyclerView.setLayoutManager(exhibitLayoutManager);
        exhibitAdapter = new GalleryAdapter(activity,exhibitDatas,1);
        exhibitAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position, GalleryBean galleryBean) {
                // Position 0 opens ScheduleActivity. Positions 1 to 3 open ShowInfosActivity with
                // the tile name, the introduction text at that position and the matching picture;
                // e.g. tapping position 2 sends exhibitIntroduceArr[2] and exhibit_pic_3.
                if (position == 0){
                    Intent intent = new Intent(activity,ScheduleActivity.class);
                    activity.startActivity(intent);
                }else {
                    Intent intent = new Intent(activity, ShowInfosActivity.class);
                    intent.putExtra("infosType",ShowInfosActivity.INFOS_TYPE_FOR_STADIUM);
                    intent.putExtra("name",galleryBean.getName());
                    intent.putExtra("introduceTxt",exhibitIntroduceArr[position]);
                    // A position above 3 adds no picId extra, so only the name, type and
                    // introduction text are sent.
                    if (position == 1){
                        intent.putExtra("picId",R.mipmap.exhibit_pic_2);
                    }else if (position == 2){
                        intent.putExtra("picId",R.mipmap.exhibit_pic_3);
                    }else if (position == 3){
                        intent.putExtra("picId",R.mipmap.exhibit_pic_4);
                    }
                    activity.startActivity(intent);
                }
            }
        });
        exhibitRecyclerView.setAdapter(exhibitAdapter);

        // Airport tiles use the same horizontal layout, but their taps send no introduction text.
        airportRecyclerView = view.findViewById(R.id.recycleview_0);
        LinearLayoutManager airportLayoutManager = new LinearLayoutManager(activity);
        airportLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        airportRecyclerView.setLayoutManager(airportLayoutManager);
        airportAdapter = new GalleryAdapter(activity,airportDatas,1);
        airportAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position, GalleryBean galleryBean) {
                // Every airport tile opens ShowInfosActivity with the airport info type; only
                // picId changes with position, and position 3 sends -1 in place of a picture
                // resource.
                Intent intent = new Intent(activity, ShowInfosActivity.class);
                intent.putExtra("infosType",ShowInfosActivity.INFOS_TYPE_FOR_AIRPORT);
                intent.putExtra("name",galleryBean.getName());
                if (position == 0){
                    intent.putExtra("picId",R.mipmap.airport_pic_1);
                }else if (position == 1){
                    intent.putExtra("picId",R.mipmap.airport_pic_2);
                }else if (position == 2){
                    intent.putExtra("picId",R.mipmap.airport_pic_3);
                }else if (position == 3){
                    intent.putExtra("picId",-1);
                }
                activity.startActivity(intent);
            }
        });
        airportRecyclerView.setAdapter(airportAdapter);

        // Specialty tiles use the adapter with a different third argument from the other two
        // lists.
        specialtyRecyclerView = view.findViewById(R.id.recycleview_3);
        LinearLayoutManager specialtyLayoutManager = new LinearLayoutManager(activity);
        specialtyLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        specialtyRecyclerView.setLayoutManager(specialtyLayoutManager);
        specialtyAdapter = new GalleryAdapter(activity,specialtyDatas,3);
        specialtyAdapter.setOnItemClickLitener(new GalleryAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position, GalleryBean galleryBean) {
                Intent intent = new Intent(activity, ShowInfosActivity.class);
                // Specialties reuse the stadium info type, so ShowInfosActivity receives the same
                // extras as for exhibit halls: name, introduction text and picture.
                intent.putExtra("infosType",ShowInfosActivity.INFOS_TYPE_FOR_STADIUM);
                intent.putExtra("name",galleryBean.getName());
                // The introduction array needs at least six entries, one per tile; e.g. position 4
                // sends specialtyIntroduceArr[4] together with goods_pic_5.
                intent.putExtra("introduceTxt",specialtyIntroduceArr[position]);
                if (position == 0){
                    intent.putExtra("picId",R.mipmap.goods_pic_1);
                }else if (position == 1){
                    intent.putExtra("picId",R.mipmap.goods_pic_2);
                }else if (position == 2){
                    intent.putExtra("picId",R.mipmap.goods_pic_3);
                }else if (position == 3){
                    intent.putExtra("picId",R.mipmap.goods_pic_4);
                }else if (position == 4){
                    intent.putExtra("picId",R.mipmap.goods_pic_5);
                }else if (position == 5){
                    intent.putExtra("picId",R.mipmap.goods_pic_6);
                }
                activity.startActivity(intent);
            }
        });
        specialtyRecyclerView.setAdapter(specialtyAdapter);
    }

    @Override
    public void OnBannerClick(int position) {
        // Only the first slide reacts to clicks, opening VirtualBoothActivity with fixed extras;
        // taps on the other slides do nothing.
        if (position == 0){
            Intent intent = new Intent(activity, VirtualBoothActivity.class);
            intent.putExtra("debug",0);
            intent.putExtra("siteType",1);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        // Paired with onStop so that the banner scrolls only while the fragment is started.
        super.onStart();
        //开始轮播播放
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        // Stops auto-scrolling once the fragment is no longer started; onStart resumes it.
        super.onStop();
        //banner停止轮播
        banner.stopAutoPlay();
    }
}
