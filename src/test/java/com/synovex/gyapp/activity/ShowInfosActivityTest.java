/*
 * Drives ShowInfosActivity under Robolectric against a stub server that starts once for the class.
 * It covers the three pages the infosType extra selects and the free-ticket claim. Before each
 * test, setUp gives the test a new session from signIn, a server stock of 100 and no stored QR
 * code, so one test's claim never counts as a claim in the next. Replies are delivered to the main
 * looper. For that reason await idles the looper in a polling loop until its condition holds. open
 * builds the activity from string extras given as alternating keys and values.
 */
package com.synovex.gyapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.entity.MessageBean;
import com.synovex.gyapp.http.TicketManageHttpRequest;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.SPUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import server.StubServer;
import server.TicketService;

/** The detail screen as HomeFragment and MessageFragment open it, and the free-ticket claim. */
@RunWith(RobolectricTestRunner.class)
public class ShowInfosActivityTest {

    /**
     * With this exact body the message page shows the ticket button. With an ordinary body the
     * button stays invisible, as the first two tests check.
     */
    static final String TICKET_MSG = "欢迎使用！查看该条信息详情有机会免费领取数博会门票哦";
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. The timeout test stops it and restarts it in a finally block
        // so later tests can still reach it.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The claim writes ticket.jpg into this directory and the tests check that file, so each
        // run points the directory into this application's files dir and creates it.
        LocationApi.FILE_DIR = new File(app.getFilesDir(), "AppLocation").getPath();
        new File(LocationApi.FILE_DIR).mkdirs();
        // The stock is a static on the stub server, so it carries over between tests. The claim
        // test expects exactly one ticket taken from it, 100 to 99.
        TicketService.stock = 100;
        SPUtils.instance(app).setTicketQrCode(null); // the singleton outlives a test's application
        // The server remembers which sessions have claimed, so a new session per test keeps an
        // earlier claim from being refused here.
        signIn();
    }

    @After
    public void tearDown() {
        // Closes the database the activity used, so the next test's application gets its own.
        DBManager.instance(app).closeDB();
    }

    /** Signs in as MainActivity does: the session goes to APP_SESSION. */
    static void signIn() throws Exception {
        // A one-element array lets the anonymous handler pass the reply to the lambda that await
        // polls.
        final String[] session = new String[1];
        new RegisterManageHttpRequest(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The result is JSON and its response field is the session. If parsing fails,
                    // the session still gets a value, "failed " plus the message code. await then
                    // stops at once and that string is stored as the session.
                    session[0] = new JSONObject(msg.getData().getString("result")).getString("response");
                } catch (Exception e) {
                    session[0] = "failed " + msg.what;
                }
            }
        }).register("YOUR_APP_ID", "86000000000000" + (int) (Math.random() * 10));
        // The last digit of the registering number is random, 0 to 9, because (int) truncates a
        // value below 10.
        await(() -> session[0] != null);
        // The claim test reads this same static value later as its key into TicketService.USERS.
        RegisterManageHttpRequest.APP_SESSION = session[0];
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 rounds with a 25 ms sleep, about 10 seconds. Each round runs the queued
        // main-looper work, so handler replies are processed while the loop waits.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // On timeout the failure message includes the latest toast, because the activity reports
        // its errors there.
        assertTrue("last toast " + ShadowToast.getTextOfLatestToast(), condition.call());
    }

    /**
     * Extras alternate key then value. For example, open(2, "msgTxt", X) puts msgTxt=X; an odd
     * count makes extras[i + 1] throw on the last key.
     */
    static ShowInfosActivity open(int type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowInfosActivity.class).putExtra("infosType", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through create, start, resume and visible, so its views can be
        // found straight away.
        return Robolectric.buildActivity(ShowInfosActivity.class, intent).setup().get();
    }

    static String text(ShowInfosActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStadiumAirportAndMessagePages() {
        // infosType 1 is the introduction page. It shows the introduction block, hides the message
        // block, and fills name, text and picture from the extras.
        Intent stadium = new Intent(app, ShowInfosActivity.class).putExtra("infosType", 1).putExtra("name", "国际展览中心")
                .putExtra("introduceTxt", "展馆介绍").putExtra("picId", R.mipmap.exhibit_pic_2);
        ShowInfosActivity a = Robolectric.buildActivity(ShowInfosActivity.class, stadium).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stadium_introduction_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.messge_infos_rl).getVisibility());
        assertEquals("国际展览中心", text(a, R.id.title_tv));
        assertEquals("展馆介绍", text(a, R.id.introduce_tv));
        // The picture is identified by the resource id its drawable was created from.
        assertEquals(R.mipmap.exhibit_pic_2, shadowOf(((android.widget.ImageView) a.findViewById(R.id.stadium_picture_iv)).getDrawable()).getCreatedFromResId());

        // infosType 0 is the airport page. The content text is chosen by the name extra and the
        // picture by picId.
        Intent airport = new Intent(app, ShowInfosActivity.class).putExtra("infosType", 0).putExtra("name", "旅客须知")
                .putExtra("picId", R.mipmap.airport_pic_2);
        a = Robolectric.buildActivity(ShowInfosActivity.class, airport).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.airport_ll).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.airport_picture_iv).getVisibility());
        assertTrue(text(a, R.id.airport_content_tv).contains("行李打包收费标准图"));
        // The same intent with picId -1 hides the picture view, and the new name changes the
        // content text.
        airport.putExtra("name", "自助值机").putExtra("picId", -1);
        a = Robolectric.buildActivity(ShowInfosActivity.class, airport).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.airport_picture_iv).getVisibility());
        assertTrue(text(a, R.id.airport_content_tv).contains("自助值机"));

        // infosType 2 is the message page with a fixed title. For an ordinary body the ticket
        // button is INVISIBLE, which keeps its space, not GONE.
        a = open(2, "sender", "Example Co.", "time", "2017-05-25 10:00:00", "msgTxt", "普通消息");
        assertEquals("消息", text(a, R.id.title_tv));
        assertEquals("Example Co.", text(a, R.id.sender_tv));
        assertEquals("普通消息", text(a, R.id.content_tv));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ticket_tv).getVisibility());
    }

    @Test
    public void claimsTheTicketAfterTheFormAndRefusesASecondClaim() throws Exception {
        // Full path: the ticket button opens the form in popWindow, the register button stores the
        // account, and the claim then runs against the stub server.
        ShowInfosActivity a = open(2, "sender", "Example Co.", "time", "2017-05-25 10:00:00", "msgTxt", TICKET_MSG);
        View ticket = a.findViewById(R.id.ticket_tv);
        assertEquals(View.VISIBLE, ticket.getVisibility());
        ticket.performClick();
        PopupWindow form = a.popWindow;
        assertTrue(form.isShowing());
        View v = form.getContentView();
        ((EditText) v.findViewById(R.id.name_et)).setText("李四");
        ((EditText) v.findViewById(R.id.company_et)).setText("示例科技");
        ((EditText) v.findViewById(R.id.position_et)).setText("工程师");
        ((EditText) v.findViewById(R.id.tel_et)).setText("13900000000");
        ((EditText) v.findViewById(R.id.email_et)).setText("lisi@example.com");
        v.findViewById(R.id.register_tv).performClick();
        // The account is already in the database right after the click, before any reply arrives.
        assertEquals("李四", DBManager.instance(app).selectAccount().getName());

        File jpg = new File(LocationApi.FILE_DIR, "ticket.jpg");
        String session = RegisterManageHttpRequest.APP_SESSION;
        // The claim is complete once the QR image has bytes and the server holds a user under this
        // session.
        await(() -> jpg.length() > 0 && TicketService.USERS.containsKey(session));
        assertTrue(SPUtils.instance(app).geTicketQrCode().startsWith("GYTICKET:"));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(jpg.getPath()));
        // The form's name reached the server inside a JSON body.
        assertTrue(TicketService.USERS.get(session).contains("\"name\":\"李四\""));
        assertEquals(99, TicketService.stock);
        // The last broadcast carries the congratulation MessageBean under the msg extra.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("gyapp.service.message_send", sent.getAction());
        assertTrue(((MessageBean) sent.getSerializableExtra("msg")).getContent().startsWith("恭喜您成功领取到了数博会门票"));

        // A fresh activity with the same message. The refusal toast is read right after the click,
        // with no await, and the stock stays at 99.
        a = open(2, "sender", "Example Co.", "time", "2017-05-25 10:00:00", "msgTxt", TICKET_MSG);
        a.findViewById(R.id.ticket_tv).performClick();
        assertEquals("很抱歉，您已经领取免费数博会门票了...", ShadowToast.getTextOfLatestToast());
        assertEquals(99, TicketService.stock);
    }

    @Test
    public void theServerRefusesASessionThatClaimedAndAnEmptyStock() throws Exception {
        // An account already stored lets the click claim without the form, as the wait for
        // ticket.jpg shows.
        AccountBean account = new AccountBean();
        account.setName("王五");
        DBManager.instance(app).addAccount(account);
        ShowInfosActivity a = open(2, "msgTxt", TICKET_MSG);
        a.findViewById(R.id.ticket_tv).performClick();
        File jpg = new File(LocationApi.FILE_DIR, "ticket.jpg");
        await(() -> jpg.exists());
        // the phone lost its ticket: the server still knows this session claimed one
        jpg.delete();
        // With the stored QR code also cleared, the second click gets past the local check and is
        // refused by the server for this session.
        SPUtils.instance(app).setTicketQrCode(null);
        a = open(2, "msgTxt", TICKET_MSG);
        a.findViewById(R.id.ticket_tv).performClick();
        await(() -> "很抱歉，您已经领取过数博会免费门票了...".equals(ShadowToast.getTextOfLatestToast()));

        // A new session removes the per-session refusal. A stock of 0 is then the only reason left
        // for the server to refuse.
        signIn();
        TicketService.stock = 0;
        a = open(2, "msgTxt", TICKET_MSG);
        a.findViewById(R.id.ticket_tv).performClick();
        await(() -> "很抱歉，数博会免费门票已经被领取完了...".equals(ShadowToast.getTextOfLatestToast()));
        // A refused claim leaves no image and disables the ticket button.
        assertTrue(!jpg.exists() && !a.findViewById(R.id.ticket_tv).isEnabled());
    }

    @Test
    public void anUnreachableTicketServerSaysTheConnectionTimedOut() throws Exception {
        AccountBean account = new AccountBean();
        account.setName("王五");
        DBManager.instance(app).addAccount(account);
        ShowInfosActivity a = open(2, "msgTxt", TICKET_MSG);
        // The page opens while the server is up, so only the claim request meets the stopped
        // server.
        StubServer.stop();
        try {
            a.findViewById(R.id.ticket_tv).performClick();
            await(() -> "网络连接超时。".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarted in finally so the rest of the class still reaches it, even when the wait
            // fails.
            StubServer.start();
        }
        assertTrue(!new File(LocationApi.FILE_DIR, "ticket.jpg").exists());
    }

    @Test
    public void aReplyWithoutItsFieldEndsTheClaimAsFailed() throws Exception {
        ShowInfosActivity a = open(2, "msgTxt", TICKET_MSG);
        // The replies below go straight into the activity's private netHandler, which is read by
        // reflection.
        a.ticketManageHttpRequest = new TicketManageHttpRequest(new Handler(Looper.getMainLooper()));
        // Each of the four codes gets a body with code 200 and none of the other fields, and each
        // must end with the failure toast.
        for (int what : new int[] {44, 11, 22, 33}) {
            Message reply = Message.obtain(ReflectionHelpers.<Handler>getField(a, "netHandler"), what);
            reply.getData().putString("result", "{\"code\":200}");
            reply.sendToTarget();
            // Idling delivers the message before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("很抱歉，领取数博会免费门票失败了...", ShadowToast.getTextOfLatestToast());
        }
        // No reply left a ticket file or a stored QR code.
        assertTrue(!new File(LocationApi.FILE_DIR, "ticket.jpg").exists() && SPUtils.instance(app).geTicketQrCode() == null);
    }
}
