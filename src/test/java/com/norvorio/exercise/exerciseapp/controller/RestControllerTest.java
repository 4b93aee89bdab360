/*
 * Checks RestController's network client against a local json-server process.
 * postedUserInfoIsReadBack copies the server's database file, takes a free port and starts the
 * server with node. It then waits until the port accepts connections, points the singleton client
 * at it, posts a UserInfo and reads it back field by field, destroying the process whatever the
 * outcome. onlyTheFirstBuildNetworkServiceBuilds shows that a second build call leaves the first
 * client in place.
 */
package com.norvorio.exercise.exerciseapp.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * RestController's client against the userinfo server's stand-in (stubs/userinfo-server), which
 * each test that needs it starts on 127.0.0.1 with a free port and a copy of its db.json.
 */
@RunWith(RobolectricTestRunner.class)
public class RestControllerTest {
    /**
     * Relative to the test run's working directory, as are the files under target.
     */
    private static final String STUB = "stubs/userinfo-server/";

    @Test
    public void postedUserInfoIsReadBack() throws Exception {
        File jsonServer = new File(STUB + "node_modules/.bin/json-server");
        assertTrue("run `npm ci` in " + STUB + " first", jsonServer.exists());
        File db = new File("target/userinfo-db.json");
        // The server writes posted records into the file it serves, so it gets a copy and the file
        // under STUB stays as it is.
        Files.copy(new File(STUB + "db.json").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int port;
        // Port 0 lets the system choose a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Output and errors go to the log file that waitForPort's failure message points to.
        Process server = new ProcessBuilder("node", jsonServer.getPath(), "--host", "127.0.0.1",
                "--port", String.valueOf(port), db.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/userinfo-server.log")).start();
        try {
            waitForPort(port);
            // RestController is the application object itself, so Robolectric gives each test a
            // new one and the client built here does not carry over.
            assertSame(RestController.getInstance(), RuntimeEnvironment.getApplication());
            RestController.getInstance().buildNetworkService("127.0.0.1", port);
            NetworkService service = RestController.getInstance().getNetworkService();

            UserInfo info = new UserInfo();
            info.setAge(42);
            info.setGender_text("female");
            info.setDevice_name_text("sensor");
            info.setDevice_address_text("00:11:22:33:44:55");
            info.setBody_part_text("arm");
            info.setStart_time_date("2020-01-02 03:04:05");
            info.setRaw_data_text("[1,2,3]");
            // execute() runs each call synchronously on the test thread.
            assertTrue(service.post_userinfo(info).execute().isSuccess());
            // The read-back body is a single UserInfo, checked field by field against what was
            // posted.
            UserInfo read = service.getAllUserinfo().execute().body();

            assertNotNull(read);
            assertEquals(42, read.getAge());
            assertEquals("female", read.getGender_text());
            assertEquals("sensor", read.getDevice_name_text());
            assertEquals("00:11:22:33:44:55", read.getDevice_address_text());
            assertEquals("arm", read.getBody_part_text());
            assertEquals("2020-01-02 03:04:05", read.getStart_time_date());
            assertEquals("[1,2,3]", read.getRaw_data_text());
        } finally {
            // Destroyed in finally so a failed assertion does not leave the node process running.
            server.destroy();
        }
    }

    @Test
    public void onlyTheFirstBuildNetworkServiceBuilds() {
        RestController controller = RestController.getInstance();
        controller.buildNetworkService("127.0.0.1", 8080);
        NetworkService first = controller.getNetworkService();
        // A second call with another host and port is ignored, and the first NetworkService stays
        // in place.
        controller.buildNetworkService("10.0.0.1", 9090);
        assertNotNull(first);
        assertSame(first, controller.getNetworkService());
    }

    private static void waitForPort(int port) throws InterruptedException {
        // Up to 150 tries 100 ms apart, about 15 s, before the test fails.
        for (int i = 0; i < 150; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the userinfo stand-in did not answer on port " + port + "; see target/userinfo-server.log");
    }
}
