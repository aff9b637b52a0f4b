package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Test
    public void downloadFileWritesTheBodyAndFailsToNull() throws Exception {
        byte[] body = "record data".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            File file = FileUtilKtKt.downloadFile(url, context, "record.txt");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertNull(FileUtilKtKt.downloadFile(url.replace("/file", "/none"), context, "none.txt"));
        } finally {
            server.stop(0);
        }
    }
}
