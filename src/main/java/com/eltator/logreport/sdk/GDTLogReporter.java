/*
 * Reports game lifecycle and payment events to the GDTAction SDK. Most events first go as a POST
 * to the game's report server, with a "do" token plus ext, uname and money, and the matching
 * GDTAction event is logged from that callback's onNext. The pieces share this state: the context
 * stored by initLogReport, serActionSetID sent as ad_appid on every post, uname set by login,
 * registration or the retention extension and sent with payment posts, and orderID used to skip
 * repeat purchase reports. initLogReport has to run first, since onResumeReport, the IMEI provider
 * and every post read what it stores.
 */
package com.eltator.logreport.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.qq.gdt.action.GDTAction;
import com.qq.gdt.action.PrivateController;
import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.utils.TWHttpUtils;
import com.eltator.gamesdk.base.CommonFunctionUtils;
import com.eltator.gamesdk.net.http.Callback;
import com.eltator.gamesdk.net.http.CommonCallback;
import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.model.BaseData;
import com.eltator.gamesdk.net.service.SystemService;
import com.eltator.gamesdk.statistics.util.Util;
import com.eltator.gamesdk.utils.SPUtils;
import com.eltator.gamesdk.utils.TwUtils;
import com.eltator.report.base.AbstractReport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GDTLogReporter extends AbstractReport {

    /**
     * Sent as the ad_id parameter on every server post by both postEltaTor overloads.
     */
    private final String AD_ID_VALUE = "1";

    /**
     * Do tokens that name the server-side check for each event. INSTALL_ACTION is also the
     * SharedPreferences key and the stored marker for an install that has already been reported.
     */
    private final String INSTALL_ACTION = "install";
    private final String REGISTER_ACTION = "game_reg";
    private final String RETAINED_ACTION = "retained";
    private final String GDTREGPAYNUMS_ACTION = "gdtRegPayNums";
    private final String GDTREGPAYMON_ACTION = "getRegPayMon";
    private final String GDTREGPAYDY_ACTION = "getRegPayDay";
    private final String GDTREGPAYNUMSDAY_ACTION = "getRegPayNumsDay";

    /**
     * Key that is read from extension JSON and then removed to pick an action; only the
     * RETAINED_EXT value triggers a report.
     */
    private final String EXT_TYPE = "ext_type";

    private final String RETAINED_EXT = "retained_ext";

    /**
     * Set in initLogReport; onResumeReport and the IMEI provider read it, so both need
     * initialization to have happened.
     */
    private Context context;

    /**
     * Order id of the last purchase logged to GDTAction; getVirtualPayedOrder returns early when
     * the new order id matches it. It starts empty, so an order id of "" is skipped from the
     * start.
     */
    private String orderID = "";
    /**
     * Username sent as uname with all four payment posts; it stays null until a login or retention
     * extension sets it.
     */
    private String uname;

    /**
     * 广点通id
     */
    private String serActionSetID;

    /**
     * Reads the action-set id and secret key from string resources registered through
     * TwUtils.addRInfo. If either resource id is not positive, both values are read from manifest
     * metadata instead, so the two always come from one source. Empty values are only logged, and
     * GDTAction.init still runs with them.
     */
    @Override
    public void initLogReport(Application context) {
        this.context = context;
        // 添加属性到R中
        int ACTION_SET_ID = TwUtils.addRInfo(context, "string", "R0RUX1NFUl9BQ1RJT05fU0VUX0lE");
        int APP_SEC_KEY = TwUtils.addRInfo(context, "string", "R0RUX0FQUF9TRUNSRVRfS0VZ");

        String actionSetId = null;
        String secKey = null;
        if (ACTION_SET_ID > 0 && APP_SEC_KEY > 0) {
            actionSetId = context.getString(ACTION_SET_ID);
            secKey = context.getString(APP_SEC_KEY);
        } else {
            // Objects.toString with a null default keeps a missing metadata entry as null instead
            // of the text "null", so the emptiness check below catches it.
            actionSetId = Objects.toString(TWHttpUtils.getObjectFromMateData(context, "R0RUX1NFUl9BQ1RJT05fU0VUX0lE"), null);
            secKey = Objects.toString(TWHttpUtils.getObjectFromMateData(context, "R0RUX0FQUF9TRUNSRVRfS0VZ"), null);
        }
        // Stored for the ad_appid parameter of every later server post.
        serActionSetID = actionSetId;

        // Missing credentials are only logged; they do not stop GDTAction.init below.
        if (TextUtils.isEmpty(actionSetId) || TextUtils.isEmpty(secKey)) {
            Log.e("gamesdk", "LogReportSDK args is null");
        }

        Log.i("gamesdk", "LogReportSDK GDT args: " + ACTION_SET_ID + "," + APP_SEC_KEY);
        String siteId = CommonFunctionUtils.getSiteId(context);
        GDTAction.init(context, actionSetId, secKey, siteId);

        Log.i("gamesdk", "LogReportSDK : initLogReport");

        // Installed after init. It allows phone-state use and returns the device IMEI only when
        // READ_PHONE_STATE is granted to this process. It returns null when the permission is
        // missing, when no telephony service exists, or when the lookup throws.
        GDTAction.setPrivateController(new PrivateController() {
            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public String getDevImei() {
                try {
                    // Checks the permission for the current pid and uid without requesting it, so
                    // no prompt is shown.
                    if (context.checkPermission(
                            Manifest.permission.READ_PHONE_STATE,
                            android.os.Process.myPid(),
                            android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager manager =
                                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (manager != null) {
                            return manager.getDeviceId();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Install reporting runs once per stored marker. While nothing is stored under INSTALL_ACTION,
     * each launch posts the device params. On success the marker is saved and START_APP is logged
     * with audience_type 0. On failure START_APP is logged without properties and the marker stays
     * unset, so the next onCreate tries again.
     */
    @Override
    public void onCreateReport(final Activity activity, Bundle savedInstanceState) {
        String TW_REPORT_INSTALL = (String) SPUtils.get(activity, INSTALL_ACTION, "");

        if (TW_REPORT_INSTALL == null || TW_REPORT_INSTALL.equals("")) {
            postEltaTor(INSTALL_ACTION, Util.getDeviceParams(activity), new Callback<BaseData>(BaseData.class) {
                @Override
                protected void onError(int code, String error) {
                    GDTAction.logAction("START_APP");
                    Log.i("gamesdk", "LogReportSDK: TW媒体 激活 不上报: " + error);
                }

                @Override
                protected void onNext(BaseData baseData) {
                    SPUtils.put(activity, INSTALL_ACTION, INSTALL_ACTION);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("audience_type", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GDTAction.logAction("START_APP", jsonObject);
                    Log.i("gamesdk", "LogReportSDK: GDT INSTALL_ACTION 激活上报日记 : " + jsonObject.toString());
                }
            });
        }
    }

    /**
     * Logs START_APP on each resume. From API 23 (M) this happens only when targetSdkVersion is
     * below 29 (Q) and READ_PHONE_STATE is granted; below API 23 it always logs.
     */
    @Override
    public void onResumeReport() {
        super.onResumeReport();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q
          && ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                GDTAction.logAction("START_APP");
            }
        } else {
            GDTAction.logAction("START_APP");
        }
    }

    /**
     * Each login goes through onRegisterReport, and orderNo is not used. REGISTER reaches
     * GDTAction only when the game_reg post succeeds.
     */
    @Override
    public void onLoginReport(String username, String orderNo) {
        this.uname = username;
        Log.i("gamesdk", "LogReportSDK onLoginReport uname: " + username);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uname", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onRegisterReport(jsonObject);
    }

    /**
     * Payment events are posted only when getTwOrder is true. The username argument is ignored
     * here, and the stored uname is sent instead.
     */
    @Override
    public void onPayReport(TWPayParams payParams, String username, boolean getTwOrder) {
        //通过充值信息获取tw信息
        if (getTwOrder) {
            getVirtualPayedOrder(payParams);
        }
    }

    /**
     * The ext_type key is removed from the caller's object. For retained_ext, the JSON's uname
     * replaces the stored one before the retention report runs. A missing ext_type or uname throws
     * a JSONException, which is caught and printed, so nothing is reported.
     */
    @Override
    public void onExtension(JSONObject jsonObject) {
        super.onExtension(jsonObject);
        try {
            String ext_type = jsonObject.getString(EXT_TYPE);
            if (!TextUtils.isEmpty(ext_type)) {
                jsonObject.remove(EXT_TYPE);
                if (ext_type.equals(RETAINED_EXT)) {
                    uname = jsonObject.getString("uname");
                    onRetainedReport(uname);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取逻辑充值订单数据 上报
     */
    private void getVirtualPayedOrder(TWPayParams payParams) {
        Log.i("gamesdk", "LogReportSDK getVirtualOrder TW媒体 ========== 金额：" + payParams.getPrice());
        // Returns before all four posts when this order id equals the last one logged as PURCHASE,
        // so a repeat call for an already logged order sends nothing.
        if (TextUtils.equals(payParams.getOrderID(), orderID)) {
            return;
        }
        // PURCHASE path: the getRegPayMon post carries the order id, the stored uname and the
        // client price.
        postEltaTor(GDTREGPAYMON_ACTION, payParams.getOrderID(), uname, payParams.getPrice(), new Callback<TWGDT>(TWGDT.class) {
            @Override
            protected void onError(int code, String error) {
                Log.i("gamesdk", "LogReportSDK TW媒体 购买 PURCHASE 结果 不上报: " + error);
            }

            @Override
            public void onErrorData(int code, String error, String url, String parameters, String json) {
                super.onErrorData(code, error, url, parameters, json);
                // A code of -1 skips the error upload. Any other failure sends the code, message,
                // url, parameters and raw json to SystemService with the tag "101".
                if (code == -1) {
                    return;
                }
                SystemService.getInstance().asyncErrorUpInfoData(GDTLogReporter.class.getName(),
                        "LogReportSDK getRegPayMon上报onError： ret:" + code + ", msg: " + error + ",url: " + url
                                + ", mParameters: " + parameters + "json:  " + json, "101");
            }

            @Override
            protected void onNext(TWGDT response) {
                // The client price is the fallback, and a non-empty server money string that
                // parses overrides it. The value is sent in hundredths and the int cast truncates:
                // a money of "6.00" gives 6.0f * 100 = 600, and a price of 12.5 gives 1250.
                float amount = payParams.getPrice();
                TWGDT.Data data = response.getData();
                if (data != null && !TextUtils.isEmpty(data.getMoney())) {
                    try {
                        amount = Float.parseFloat(data.getMoney());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject orderValue = new JSONObject();
                try {
                    orderValue.put("orderID", payParams.getOrderID());
                    orderValue.put("name", payParams.getProductName());
                    orderValue.put("value", (int) (amount * 100));
                    // Set only after a PURCHASE payload is built, so the early return at the top
                    // of this method keys on purchases that were actually logged.
                    GDTLogReporter.this.orderID = payParams.getOrderID();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GDTAction.logAction("PURCHASE", orderValue);
                Log.i("gamesdk", "LogReportSDK GDT 购买 PURCHASE 上报日记 : " + orderValue.toString() + ", " + response.toString());
            }
        });


        // COMPLETE_ORDER uses the same amount handling as PURCHASE, but it leaves orderID
        // unchanged and has no error upload.
        postEltaTor(GDTREGPAYDY_ACTION, payParams.getOrderID(), uname, payParams.getPrice(), new Callback<TWGDT>(TWGDT.class) {
            @Override
            protected void onError(int code, String error) {
                Log.i("gamesdk", "LogReportSDK TW媒体 下单 COMPLETE_ORDER 结果 不上报 : " + error);
            }

            @Override
            protected void onNext(TWGDT response) {
                float amount = payParams.getPrice();
                TWGDT.Data data = response.getData();
                if (data != null && !TextUtils.isEmpty(data.getMoney())) {
                    try {
                        amount = Float.parseFloat(data.getMoney());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject orderValue = new JSONObject();
                try {
                    orderValue.put("orderID", payParams.getOrderID());
                    orderValue.put("name", payParams.getProductName());
                    orderValue.put("value", (int) (amount * 100));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GDTAction.logAction("COMPLETE_ORDER", orderValue);
                Log.i("gamesdk", "LogReportSDK GDT 下单 COMPLETE_ORDER 上报日记 : " + orderValue.toString() + ", "
                        + response.toString());
            }
        });
        // ADD_TO_CART is logged with a fixed value of 1 once the gdtRegPayNums post succeeds,
        // whatever the price.
        postEltaTor(GDTREGPAYNUMS_ACTION, payParams.getOrderID(), uname, payParams.getPrice(), new Callback<BaseData>(BaseData.class) {
            @Override
            protected void onError(int code, String error) {
                Log.i("gamesdk", "LogReportSDK TW媒体购物车 ADD_TO_CART 不上报: " + error);
            }

            @Override
            protected void onNext(BaseData response) {
                JSONObject orderValue = new JSONObject();
                try {
                    orderValue.put("orderID", payParams.getOrderID());
                    orderValue.put("name", payParams.getProductName());
                    orderValue.put("value", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GDTAction.logAction("ADD_TO_CART", orderValue);
                Log.i("gamesdk", "LogReportSDK GDT 购物车 ADD_TO_CART 上报日记 : " + orderValue.toString() + ", ret"
                        + response.getRet() + ", " + response.getMsg());
            }
        });

        // APPLY carries only value 1, with no order id or product name.
        postEltaTor(GDTREGPAYNUMSDAY_ACTION, payParams.getOrderID(), uname, payParams.getPrice(), new Callback<BaseData>(BaseData.class) {
            @Override
            protected void onError(int code, String error) {
                Log.i("gamesdk", "LogReportSDK TW媒体 申请 Apply  不上报: " + error);
            }

            @Override
            protected void onNext(BaseData response) {
                JSONObject orderValue = new JSONObject();
                try {
                    orderValue.put("value", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GDTAction.logAction("APPLY", orderValue);
                Log.i("gamesdk", "LogReportSDK GDT 申请 Apply 上报日记 : " + orderValue.toString() + ", ret"
                        + response.getRet() + ", msg :" + response.getMsg());
            }
        });
    }

    /**
     * 注册上报
     */
    private void onRegisterReport(final JSONObject jsonObject) {
        Log.i("gamesdk", "LogReportSDK: onRegisterReport");
        // Holds the local time as a yyyyMMddHHmmss number. It stays 0 if formatting or parsing
        // fails, and then registeration_time is left out of the payload.
        long registrationTime = 0L;
        try {
            // yyyyMMddHHmmss gives 14 digits in local time. That is below Long.MAX_VALUE, so
            // Long.parseLong cannot overflow.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = format.format(new Date());
            registrationTime = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Overwrites the stored uname. A missing uname throws here and skips the post
            // entirely.
            uname = jsonObject.getString("uname");
            Log.i("gamesdk", "LogReportSDK: onRegisterReport time " + registrationTime + ", uname: " + uname);
            if (registrationTime != 0) {
                jsonObject.put("registeration_time", registrationTime);
            }
            // The uname goes to the server as ext. The jsonObject, including any
            // registeration_time, is logged to GDTAction as REGISTER only on success.
            postEltaTor(REGISTER_ACTION, uname, new Callback<BaseData>(BaseData.class) {
                @Override
                protected void onError(int code, String error) {
                    Log.i("gamesdk", "LogReportSDK: TW媒体 注册 不上报: " + error);
                }

                @Override
                protected void onNext(BaseData response) {
                    GDTAction.logAction("REGISTER", jsonObject);
                    Log.i("gamesdk", "LogReportSDK: GDT REGISTER 注册成功 日记 : " + jsonObject.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 广点通次留上报
     */
    private void onRetainedReport(String uname) {
        Log.i("gamesdk", "LogReportSDK onRetainedReport: TW媒体 次留 uname : " + uname);
        // Retention is logged as START_APP with length_of_stay 1 only when the server answers with
        // ret 1. Any other ret, or a null body, is only written to the local log.
        postEltaTor(RETAINED_ACTION, uname, new Callback<BaseData>(BaseData.class) {
            @Override
            protected void onError(int code, String error) {
                Log.i("gamesdk", "LogReportSDK: TW媒体 次留 不上报 : " + error);
            }

            @Override
            protected void onNext(BaseData response) {
                if (response != null && response.getRet() == 1) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("length_of_stay", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GDTAction.logAction("START_APP", jsonObject);
                    Log.i("gamesdk", "LogReportSDK: GDT START_APP 留存上报日记 : " + jsonObject.toString());
                } else {
                    Log.i("gamesdk", "LogReportSDK: TW媒体 次留  不上报  :" + (response == null ? "实体为空" : "ret : " + response.getRet() + ", msg" + response.getMsg()));
                }

            }
        });
    }


    /**
     * Common POST to the report endpoint with the do token, ad_appid from init, the fixed ad_id
     * and ext. ad_appid is null when initLogReport has not run.
     */
    private void postEltaTor(String doToken, String ext, CommonCallback callback) {
        TwHttpUtils.getInstance()
                .post()
                .url("https://report.gamesdk.example/api/sdk_up_data.php")
                .addDo(doToken)
                .addParams("ad_appid", serActionSetID)
                .addParams("ad_id", AD_ID_VALUE)
                .addParams("ext", ext)
                .build()
                .execute(callback);
    }

    /**
     * Payment variant that adds uname and money. money is sent through float string concatenation,
     * so 6.0f becomes "6.0".
     */
    private void postEltaTor(String doToken, String ext, String uname, float money, CommonCallback callback) {
        TwHttpUtils.getInstance()
                .post()
                .url("https://report.gamesdk.example/api/sdk_up_data.php")
                .addDo(doToken)
                .addParams("ad_appid", serActionSetID)
                .addParams("ad_id", AD_ID_VALUE)
                .addParams("ext", ext)
                .addParams("uname", uname)
                .addParams("money", money + "")
                .build()
                .execute(callback);
    }

    /**
     * Response type for the pay-amount posts: BaseData's ret and msg plus an optional data.money
     * string. toString prints money as 0 when data is absent.
     */
    public class TWGDT extends BaseData {

        private Data data;

        public Data getData() {
            return data;
        }

        @Override
        public String toString() {
            return "{ ret: " + getRet() + ", money: " + (data == null ? 0 : data.getMoney()) + ", msg: " + getMsg() + "}";
        }

        /**
         * money is kept as a string. The callbacks parse it and fall back to the client price when
         * it is empty or not a number.
         */
        public class Data {
            private String money;

            public String getMoney() {
                return money;
            }
        }
    }
}
