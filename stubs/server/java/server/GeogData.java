package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * GET /GeogSiteRegionInfo/<site> and /GeogData/<site>/<region>: a zip holding that site's or
 * region's .dat file (<site>.dat, <site><region as 2 digits>.dat) from the data folder.
 */
public class GeogData implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (StubServer.refused(ex)) {
            return;
        }
        String[] parts = ex.getRequestURI().getPath().split("/");
        File dat;
        try {
            dat = parts.length == 3
                    ? new File(StubServer.dataDir(), String.format("%08d.dat", Integer.parseInt(parts[2])))
                    : new File(StubServer.dataDir(), String.format("%08d%02d.dat", Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        } catch (RuntimeException e) {
            dat = null;
        }
        if (dat == null || !dat.isFile()) {
            StubServer.send(ex, 404, "application/json; charset=utf-8", "{\"code\":404,\"response\":null}".getBytes());
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(dat.getName()));
            zip.write(Files.readAllBytes(dat.toPath()));
            zip.closeEntry();
        }
        StubServer.send(ex, 200, "application/zip", out.toByteArray());
    }
}
