package com.eltator.logreport.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.report.base.AbstractReport;
import com.eltator.reportbus.Inspector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.ReportBackend;

/**
 * The example host. It does the part of the game SDK's report bus, which no registry serves: it
 * sets up the game as the SDK's init does, loads the plug-in and calls its hooks, against the
 * backend stand-in. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void runAsTheReportBus() throws Exception {
        ShadowLog.stream = System.out;
        ReportBackend backend = new ReportBackend(0);
        System.setProperty("tw.http.server", "http://127.0.0.1:" + backend.getPort());
        Application app = setUpGame();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        // An older game, whose resume still logs START_APP.
        app.getApplicationInfo().targetSdkVersion = 28;

        AbstractReport report = new GDTLogReporter();
        report.initLogReport(app);
        report.onCreateReport(Robolectric.buildActivity(Activity.class).setup().get(), null);
        report.onResumeReport();
        runUntilAnswered();
        report.onLoginReport("player1", "");
        runUntilAnswered();
        report.onPayReport(payment("order-1", 6f), "player1", true);
        runUntilAnswered();
        report.onPayReport(payment("order-1", 6f), "player1", true);
        report.onPayReport(payment("order-2", 30f), "player1", true);
        runUntilAnswered();
        report.onExtension(new JSONObject().put("ext_type", "retained_ext").put("uname", "player1"));
        runUntilAnswered();

        System.out.println("GameParam: " + new GameParam().getGameParams());
        backend.stop();
    }

    /**
     * Gives the app the game's meta-data and ids, and hands it to the Inspector, as the SDK's init does.
     */
    static Application setUpGame() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("R0RUX1NFUl9BQ1RJT05fU0VUX0lE", 1110000001);
        metaData.putString("R0RUX0FQUF9TRUNSRVRfS0VZ", "example-secret-key");
        metaData.putInt("ELTATOR_CHANNELID", 7);
        metaData.putString("ELTATOR_AGENTID", "agent-1");
        metaData.putString("ELTATOR_SITEID", "site-1");
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.applicationInfo.metaData = metaData;
        packageInfo.versionName = "2.4.0";
        packageInfo.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        TwBaseInfo.gAppId = "1001";
        TwBaseInfo.gAppKey = "example-app-key";
        Inspector.getInspector().setApplication(app);
        return app;
    }

    static TWPayParams payment(String orderId, float price) {
        TWPayParams payParams = new TWPayParams();
        payParams.setOrderID(orderId);
        payParams.setPrice(price);
        payParams.setProductName("60 gems");
        return payParams;
    }

    /**
     * Runs the main looper until every post has ended and its answer has been handled.
     */
    static void runUntilAnswered() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            boolean posting = posting();
            // An answer handled here may start another post.
            shadowOf(Looper.getMainLooper()).idle();
            if (!posting && !posting()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("posts still running");
    }

    private static boolean posting() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("TwHttpUtils"));
    }
}
