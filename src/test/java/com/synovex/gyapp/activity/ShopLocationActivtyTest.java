/*
 * Opens ShopLocationActivty with debug 0 and defaultIndex 0, after
 * VirtualBoothActivityTest.hearTheAirport and a sign-in. It checks the shop's name and floor, two
 * comments fetched from the StubServer, the route script sent to the map after tapping go, and the
 * call intent from the phone field. The map view runs under LocationActivityTest.ShadowMapView,
 * and await and sent are VirtualBoothActivityTest's polling helpers and record of sent scripts.
 */
package com.synovex.gyapp.activity;

import static com.synovex.gyapp.activity.VirtualBoothActivityTest.await;
import static com.synovex.gyapp.activity.VirtualBoothActivityTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.locationlibrary.LocationActivityTest;
import com.synovex.locationlibrary.entity.CommentListBean;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StubServer;

/** Shop navigation as an intent with debug and defaultIndex opens it, at the airport's Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationActivityTest.ShadowMapView.class)
public class ShopLocationActivtyTest {

    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy after the test.
     */
    ActivityController<ShopLocationActivty> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheShopPlansTheRouteThereAndCallsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VirtualBoothActivityTest.hearTheAirport(app);
        // With CALL_PHONE granted, tapping the number starts ACTION_CALL.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        ShowInfosActivityTest.signIn(); // the app signed in at its start
        Intent intent = new Intent(app, ShopLocationActivty.class).putExtra("debug", 0).putExtra("defaultIndex", 0);
        controller = Robolectric.buildActivity(ShopLocationActivty.class, intent).setup();
        ShopLocationActivty activity = controller.get();
        assertEquals("候机咖啡", ((TextView) activity.findViewById(R.id.name_tv)).getText().toString());
        assertEquals("1F", ((TextView) activity.findViewById(R.id.path_sequance_tv)).getText().toString());
        ListView comments = activity.findViewById(R.id.comment_lv);
        // Comments load asynchronously; wait until the adapter holds both of them.
        await(activity, () -> comments.getAdapter() != null && comments.getAdapter().getCount() == 2);
        // Commenter names are masked: the first three letters, four asterisks, then four digits.
        assertTrue(((CommentListBean.Comment) comments.getAdapter().getItem(0)).getUser().matches("Tra\\*\\*\\*\\*\\d{4}"));

        // The map must report loaded before the shop's extent is sent to it.
        VirtualBoothActivityTest.loadTheMap(activity, activity.locationApi);
        await(activity, () -> sent("index.setExtent("));
        activity.findViewById(R.id.go_tv).performClick();
        // Tapping go plans a route and sends it to the map as an addRoute call.
        await(activity, () -> sent("index.addRoute('1','"));
        // The route's coordinate list ends with this point.
        assertTrue(sent("[100000.0,-48000.0]]"));

        // The shop's number, dialed directly with ACTION_CALL.
        activity.findViewById(R.id.tel_tv).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0851-1000001", call.getDataString());
    }
}
