/*
 * Opens PlayerActivity with the extras videoUrl, name and fileName, with the StubServer serving
 * the video. It checks that a file absent from FILE_DIR is downloaded there and handed to the
 * VideoView, which starts it. A file already present is played without being fetched again. A name
 * the server lacks finishes the activity with a toast, and a stopped server times out; neither
 * leaves a file behind.
 */
package com.synovex.gyapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.synovex.gyapp.R;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import server.StubServer;

/** The booth video as VirtualBoothActivity opens it: videoUrl, name and fileName. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; tests that stop it must start it again.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Each test saves its downloads under the app's files directory.
        LocationApi.FILE_DIR = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AppLocation").getPath();
    }

    static PlayerActivity play(String fileName) {
        // The URL is the fixed prefix plus the file name, which is also the name saved under
        // FILE_DIR.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("videoUrl", Constant.VIDEO_URL + fileName).putExtra("name", "大数据展位").putExtra("fileName", fileName);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times, 25 ms apart (about 10 s), then asserts once more so a condition
        // that never holds fails the test.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    static ShadowVideoView video(PlayerActivity a) {
        return shadowOf((VideoView) a.findViewById(R.id.player_vv));
    }

    @Test
    public void downloadsTheVideoIntoFileDirAndPlaysIt() throws Exception {
        PlayerActivity a = play("booth_a.mp4");
        assertEquals("大数据展位", ((TextView) a.findViewById(R.id.title_tv)).getText().toString());
        File file = new File(LocationApi.FILE_DIR, "booth_a.mp4");
        // The video path is set only once the download is complete, to the local file.
        await(() -> file.getPath().equals(video(a).getVideoPath()));
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        // The saved file matches the stub server's copy under img byte for byte, compared as text.
        assertEquals(new String(Files.readAllBytes(new File(StubServer.dataDir(), "img/booth_a.mp4").toPath())),
                new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void playsAKeptFileWithoutFetchingAndClosesOnAFailedDownload() throws Exception {
        File kept = new File(LocationApi.FILE_DIR, "city.mp4");
        kept.getParentFile().mkdirs();
        // Content no served file has; if it is unchanged after playing, the file was not fetched
        // again.
        Files.write(kept.toPath(), "kept".getBytes());
        PlayerActivity a = play("city.mp4");
        await(() -> kept.getPath().equals(video(a).getVideoPath()));
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));

        // The server does not have none.mp4, so the download fails.
        PlayerActivity b = play("none.mp4");
        await(b::isFinishing);
        assertEquals("下载失败...", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(LocationApi.FILE_DIR, "none.mp4").exists());
    }

    @Test
    public void aDownloadThatTimesOutLeavesNoFileBehind() throws Exception {
        // Stopping the server makes the download time out; finally starts it again for the later
        // tests.
        StubServer.stop();
        try {
            play("booth_b.mp4");
            await(() -> "网络连接超时。".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.start();
        }
        // The timed-out download leaves no partial file.
        assertFalse(new File(LocationApi.FILE_DIR, "booth_b.mp4").exists());
    }
}
