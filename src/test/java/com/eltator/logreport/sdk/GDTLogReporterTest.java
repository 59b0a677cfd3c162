/*
 * The tests drive GDTLogReporter under Robolectric against a local ReportBackend. The
 * tw.http.server property sends every post there. Events are read back from the "GDTAction" log
 * and posts from backend.getPosts. Each test calls runUntilAnswered after its hooks, so the
 * background posts and their main-thread answers have finished before it asserts.
 */
package com.eltator.logreport.sdk;

import static com.eltator.logreport.sdk.HostExample.payment;
import static com.eltator.logreport.sdk.HostExample.runUntilAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.statistics.util.Util;
import com.eltator.report.base.AbstractReport;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import backend.ReportBackend;

@RunWith(RobolectricTestRunner.class)
public class GDTLogReporterTest {

    private ReportBackend backend;
    private Application app;
    private AbstractReport report;

    @Before
    public void setUp() throws Exception {
        // The backend is created with port 0, and the port it actually uses is read back from it.
        backend = new ReportBackend(0);
        // Setting the property before any post makes TwHttpUtils send every URL to the local
        // backend, keeping the path and query.
        pointServerAt(backend.getPort());
        app = HostExample.setUpGame();
        // Each test starts with a reporter that is already initialised. Tests that call init()
        // again get a second reporter that shares the same app, preferences and backend.
        report = init();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clearing the property stops later tests in the same JVM from posting to a server that
        // has been stopped.
        System.clearProperty("tw.http.server");
    }

    private AbstractReport init() {
        AbstractReport reporter = new GDTLogReporter();
        reporter.initLogReport(app);
        return reporter;
    }

    private static void pointServerAt(int port) {
        System.setProperty("tw.http.server", "http://127.0.0.1:" + port);
    }

    /**
     * Binds a free port and then closes it, leaving a port nothing listens on. Posts there fail
     * with a connection error, and callbacks get code -1.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The GDT events logged so far, as "TYPE JSON imei=IMEI". */
    private static List<String> events() {
        // Log messages look like "logAction START_APP null imei=null". substring(10) drops the
        // 10-character "logAction " prefix.
        return ShadowLog.getLogsForTag("GDTAction").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("logAction ")).map(msg -> msg.substring(10)).collect(Collectors.toList());
    }

    private List<String> posted(String field) {
        // Gives one entry per post in arrival order, with null where a post lacked the field.
        return backend.getPosts().stream().map(post -> post.get(field)).collect(Collectors.toList());
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private void login(String uname) throws Exception {
        report.onLoginReport(uname, "");
        runUntilAnswered();
    }

    @Test
    public void initTakesIdAndKeyFromMetaDataAndGivesImeiOnlyWithPermission() throws Exception {
        // The values come from setUpGame's meta-data: the action set id stored as an int, the key
        // string, and the site id passed as the channel.
        assertTrue(logged("GDTAction", "init actionSetId=1110000001, secretKey=example-secret-key, channelId=site-1"));
        assertFalse(logged("gamesdk", "args is null"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        login("player1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login("player2");
        // The device id is set before both logins. Even so, only the login after the permission
        // grant is expected to carry it; the first one logs imei=null.
        assertTrue(events().get(0).endsWith(" imei=null"));
        assertTrue(events().get(1).endsWith(" imei=860000000000001"));
    }

    @Test
    public void initLogsErrorWhenKeyIsMissing() {
        // Removing this entry before a fresh init is expected to make the reporter's argument
        // check fail and log it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("R0RUX0FQUF9TRUNSRVRfS0VZ");
        init();
        assertTrue(logged("gamesdk", "LogReportSDK args is null"));
    }

    @Test
    public void installPostsDeviceIdOnceAndLogsStartApp() throws Exception {
        report.onCreateReport(Robolectric.buildActivity(Activity.class).get(), null);
        runUntilAnswered();
        // A second reporter on the same app, with the same preferences, runs onCreate again.
        // Across both launches the test expects one install post and one START_APP event.
        init().onCreateReport(Robolectric.buildActivity(Activity.class).get(), null);
        runUntilAnswered();
        assertEquals(List.of("install"), posted("do"));
        // The ext field of the install post must be the device UUID stored in the SDK preferences.
        assertEquals(Util.getDeviceParams(app), posted("ext").get(0));
        assertEquals(List.of("START_APP {\"audience_type\":0} imei=null"), events());
    }

    @Test
    public void installErrorLogsBareStartAppAndRetriesOnNextLaunch() throws Exception {
        // With the install post failing, the test expects START_APP with null properties. Because
        // nothing was recorded, a fresh reporter is expected to post install again once the
        // backend is reachable.
        pointServerAt(closedPort());
        report.onCreateReport(Robolectric.buildActivity(Activity.class).get(), null);
        runUntilAnswered();
        assertEquals(List.of("START_APP null imei=null"), events());
        pointServerAt(backend.getPort());
        init().onCreateReport(Robolectric.buildActivity(Activity.class).get(), null);
        runUntilAnswered();
        assertEquals(List.of("install"), posted("do"));
    }

    @Test
    public void resumeLogsStartAppOnlyBelowTarget29WithPhoneState() {
        // Changing targetSdkVersion on the live ApplicationInfo makes the reporter see a different
        // target without reinstalling.
        app.getApplicationInfo().targetSdkVersion = 28;
        report.onResumeReport();
        assertTrue(events().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        report.onResumeReport();
        assertEquals(1, events().size());
        app.getApplicationInfo().targetSdkVersion = 29;
        report.onResumeReport();
        // At target 29 the resume adds nothing, so the list still holds only the event logged at
        // target 28.
        assertEquals(List.of("START_APP null imei=null"), events());
    }

    @Test
    public void registerPostsUnameAndLogsRegisterWithTime() throws Exception {
        login("player1");
        assertEquals(List.of("game_reg"), posted("do"));
        assertEquals(List.of("player1"), posted("ext"));
        // The registration time must be exactly 14 digits.
        assertTrue(events().get(0).matches("REGISTER \\{\"uname\":\"player1\",\"registeration_time\":\\d{14}} imei=null"));
    }

    @Test
    public void payLogsFourEventsOncePerOrder() throws Exception {
        login("player1");
        // The first order-1 payment is expected to log four events. The repeated order-1 and
        // order-2, which has getTwOrder false, add no events but still post. With the registration
        // post that makes 5 posts in all.
        report.onPayReport(payment("order-1", 6f), "player1", true);
        runUntilAnswered();
        report.onPayReport(payment("order-1", 6f), "player1", true);
        report.onPayReport(payment("order-2", 6f), "player1", false);
        runUntilAnswered();
        assertEquals(5, backend.getPosts().size());
        assertEquals(List.of("player1", "6.0"), List.of(posted("uname").get(4), posted("money").get(4)));
        String order = "{\"orderID\":\"order-1\",\"name\":\"60 gems\",\"value\":";
        // Set.copyOf is used because the order of the four payment events is not fixed. A price of
        // 6 appears as value 600, the amount times 100.
        assertEquals(Set.of("PURCHASE " + order + "600} imei=null", "COMPLETE_ORDER " + order + "600} imei=null",
                "ADD_TO_CART " + order + "1} imei=null", "APPLY {\"value\":1} imei=null"), Set.copyOf(events().subList(1, 5)));
        assertEquals(5, events().size());
    }

    @Test
    public void payTakesTheBackendsMoney() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The server answers with money 12.5. The test expects PURCHASE to use that value
            // times 100, giving 1250, in place of the price 6.
            byte[] answer = "{\"ret\":1,\"msg\":\"ok\",\"data\":{\"money\":\"12.5\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        pointServerAt(server.getAddress().getPort());
        report.onPayReport(payment("order-1", 6f), "player1", true);
        runUntilAnswered();
        server.stop(0);
        assertTrue(events().contains("PURCHASE {\"orderID\":\"order-1\",\"name\":\"60 gems\",\"value\":1250} imei=null"));
    }

    @Test
    public void payFailureIsUploadedUnlessItsCodeIsMinusOne() throws Exception {
        // A null uname gets a ret 0 answer from the local backend. The test expects that failure
        // to be uploaded as error_up, with the reporter's class name as the tag and type 101, and
        // no event to be logged.
        report.onPayReport(payment("order-1", 6f), null, true);
        runUntilAnswered();
        Map<String, String> upload = backend.getPosts().stream()
                .filter(post -> post.get("do").equals("error_up")).findFirst().get();
        assertEquals(List.of("error_up", GDTLogReporter.class.getName(), "101"),
                List.of(upload.get("do"), upload.get("tag"), upload.get("type")));
        assertTrue(upload.get("msg").contains("ret:0, msg: missing uname"));
        assertTrue(events().isEmpty());
        // Against a closed port the failure has code -1. The test expects such a failure to be
        // only logged, with no error_up upload.
        pointServerAt(closedPort());
        // The log is cleared so the checks below see only the second payment.
        ShadowLog.clear();
        report.onPayReport(payment("order-2", 6f), null, true);
        runUntilAnswered();
        assertTrue(logged("gamesdk", "PURCHASE 结果 不上报"));
        assertFalse(logged("gamesdk", "error_up"));
    }

    @Test
    public void retainedLogsStartAppOnlyForRegisteredUname() throws Exception {
        // The first extension names a uname that was never registered, and the second has no
        // ext_type. The test expects neither to log an event, yet the first one still posts
        // "retained".
        report.onExtension(new JSONObject().put("ext_type", "retained_ext").put("uname", "player1"));
        report.onExtension(new JSONObject().put("uname", "player1"));
        runUntilAnswered();
        assertTrue(events().isEmpty());
        login("player1");
        report.onExtension(new JSONObject().put("ext_type", "retained_ext").put("uname", "player1"));
        runUntilAnswered();
        assertEquals(List.of("retained", "game_reg", "retained"), posted("do"));
        // Index 1 is used because index 0 is the REGISTER event from the login.
        assertEquals("START_APP {\"length_of_stay\":1} imei=null", events().get(1));
    }

    @Test
    public void gameParamsAreFilledFromTheAppAndBuiltOnce() {
        GameParam gameParam = new GameParam();
        Map<String, String> params = gameParam.getGameParams();
        // Changing gAppId after the first call must not change the result, since the map is built
        // only once and then returned again.
        TwBaseInfo.gAppId = "changed";
        assertSame(params, gameParam.getGameParams());
        assertEquals("1001", params.get("appid"));
        // mtype "7" comes from the ELTATOR_CHANNELID int in meta-data, and the 40 characters below
        // are a SHA-1 in hex.
        assertEquals("7", params.get("mtype"));
        assertEquals(Util.getDeviceParams(app), params.get("uuid"));
        assertEquals(40, params.get("signatureSHA1").length());
        assertEquals(27, params.size());
    }
}
