package com.synovex.gyapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.synovex.gyapp.database.DBManager;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.SPUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helpers: a fresh process state with the stand-in running, granted permissions, polling. */
public final class AppTestSupport {

    public static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Starts the stand-in and clears what the app keeps in statics, as a new process has it. */
    public static Application fresh() throws Exception {
        server.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Field sp = SPUtils.class.getDeclaredField("spUtil");
        sp.setAccessible(true);
        sp.set(null, null);
        DBManager.instance(app).closeDB();
        RegisterManageHttpRequest.REGISTERED = false;
        RegisterManageHttpRequest.APP_SESSION = null;
        LocationApi.FILE_DIR = Environment.getExternalStorageDirectory() + File.separator + "AppLocation";
        new File(LocationApi.FILE_DIR).mkdirs();
        return app;
    }

    public static void grantAll(Application app) {
        shadowOf(app).grantPermissions(PERMS);
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
