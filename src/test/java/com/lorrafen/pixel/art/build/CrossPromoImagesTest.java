/*
 * Checks the promo image download. A raw ServerSocket serves a response that promises 1000 bytes,
 * sends ten, and closes. The promo config is rewritten so that the landscape image points at that
 * socket and the close image is removed. After the terms are accepted, the test waits for the
 * socket thread to finish and expects exactly one file in the app's files, the portrait image.
 */
package com.lorrafen.pixel.art.build;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorrafen.backend.BackendServer;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The promo images that the promo config names. A config without a close image still gets
 * the others, and a download that breaks off leaves no file that would count as cached.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoImagesTest {

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void imagesWithoutACloseUrlAreFetchedAndABrokenDownloadLeavesNoFile() throws Exception {
        // Sends the headers of a 1000-byte image and ten bytes of it, then hangs up.
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try (Socket socket = cut.accept()) {
                // The header claims 1000 bytes but only ten follow before the socket closes, so
                // the client's read ends short.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Closed unused at the test's end.
            }
        });
        server.start();

        Path data = AppHarness.copyOfBackendData(folder.getRoot());
        Path promo = data.resolve("promo.json");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(promo), StandardCharsets.UTF_8));
        // With no close image in the config, the remaining images must still be fetched.
        config.remove("img_url_close");
        // Only the landscape image goes to the truncating socket; the portrait stays on the
        // backend.
        config.put("img_url_landscape", "http://127.0.0.1:" + cut.getLocalPort() + "/landscape.png");
        Files.write(promo, config.toString().getBytes(StandardCharsets.UTF_8));
        BackendServer backend = new BackendServer(data.toFile());
        System.setProperty("ebads.backend", backend.start(0));
        try {
            AppHarness.startAppAndAcceptTerms();
            Context app = RuntimeEnvironment.getApplication();
            // Waits until at least one file exists and the socket thread has finished serving its
            // one connection.
            AppHarness.waitFor(() -> app.fileList().length > 0 && !server.isAlive());
            // Half a second of wall clock lets the broken download's handling finish before the
            // files are counted.
            Thread.sleep(500);
            // Only the portrait image is in the app's files.
            assertEquals(1, app.fileList().length);
        } finally {
            // Runs even if an assertion fails. Closing cut also ends the server thread if it is
            // still waiting in accept.
            backend.stop();
            cut.close();
        }
    }
}
