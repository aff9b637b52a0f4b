/*
 * Robolectric tests of FileUtilKt's download, zip and unzip helpers, using a real HTTP server on
 * the loopback and the app's cache dir. The first test serves a fixed body, checks that the saved
 * file matches it byte for byte, and checks that a path with no handler yields null. The second
 * zips a folder holding a root file and a nested file, unzips the archive, finds both under the
 * unzip folder, and expects the archive to be gone.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        // Port 0 takes any free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /file has a handler, so the /none request fails and downloadFile is expected to
        // return null.
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            File file = FileUtilKt.downloadFile(url, context, "record.txt");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            assertNull(FileUtilKt.downloadFile(url.replace("/file", "/none"), context, "none.txt"));
        } finally {
            // stop(0) shuts the server down at once, even after a failed assertion.
            server.stop(0);
        }
    }

    @Test
    public void unzipPutsRootAndFolderEntriesUnderTheUnzipFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File records = new File(context.getCacheDir(), "records");
        new File(records, "day").mkdirs();
        Files.write(new File(records, "record.txt").toPath(), "root".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(records, "day/1.txt").toPath(), "nested".getBytes(StandardCharsets.UTF_8));
        File archive = new File(context.getCacheDir(), "records.zip");
        FileUtilKt.zip(records, archive);

        assertTrue(FileUtilKt.unzip(archive, context));
        // Entries land under getFilePath(context, "unzip") with paths relative to the zipped
        // folder, without the folder's own name.
        File unzipped = new File(FileUtilKt.getFilePath(context, "unzip"));
        assertEquals("root", new String(Files.readAllBytes(new File(unzipped, "record.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("nested", new String(Files.readAllBytes(new File(unzipped, "day/1.txt").toPath()), StandardCharsets.UTF_8));
        // unzip is expected to delete the archive once it succeeds.
        assertFalse(archive.exists());
    }
}
