/*
 * Runs an app-key check off the main thread and reports the outcome through a callback, caching
 * success in private shared preferences. doInBackground hands the key and secret to
 * checkAndAuthenticate, which either reports success from the cached state or posts a JSON body
 * built by buildRequestBody through SdkLoginClient. onPostExecute then passes the reply to
 * handleResponse on the main thread, which stores the flag and timestamp and fires the success or
 * failure callback.
 */
package com.netease.ai.authentictool;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticTask extends AsyncTask<String, String, String> {
    private AuthenticCallback callback;
    private Context context;
    private SharedPreferences prefs;

    AuthenticTask(Context context, AuthenticCallback callback) {
        this.context = context;
        this.callback = callback;
        prefs = context.getSharedPreferences("netease_insight_authentication", Context.MODE_PRIVATE);
    }

    /**
     * Expects the key in params[0] and the secret in params[1]; an empty key only logs and returns
     * null, so handleResponse later does nothing and no callback fires.
     */
    protected String checkAndAuthenticate(String... params) {
        if (TextUtils.isEmpty(params[0])) {
            Log.e("Authentic Result", "请输入app key验证");
            return null;
        }
        long tamestamp = prefs.getLong("netease_authentication_timestamp", 0);
        boolean isExpired = System.currentTimeMillis() - tamestamp < -813934592L ? true : false;
        // A stored authenticated flag reports success right away, on the background thread, and
        // returns null so no request is sent.
        if (prefs.getBoolean("is_authenticated", false) || isExpired) {
            if (null != callback) {
                callback.onAuthenSuccess();
            }
            return null;
        }
        return requestAuthentication(params[0], params[1], System.currentTimeMillis());
    }

    /**
     * Success needs respbase.code equal to "000000" and a respparam with secret, token and an
     * integer groupId; if any is missing, the JSONException is printed and neither preferences nor
     * callbacks are touched.
     */
    protected void handleResponse(String response) {
        super.onPostExecute(response);

        SharedPreferences.Editor editor = prefs.edit();
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject resJsonObject = new JSONObject(response);
            JSONObject resBase = resJsonObject.getJSONObject("respbase");
            if (resBase.get("code").equals("000000")) {
                JSONObject resParam = resJsonObject.getJSONObject("respparam");
                resParam.getString("secret");
                resParam.getString("token");
                resParam.getInt("groupId");
                editor.putBoolean("is_authenticated", true);
                editor.putLong("netease_authentication_timestamp", System.currentTimeMillis());
                editor.apply();
                if (null != callback) {
                    callback.onAuthenSuccess();
                }
            } else {
                // Any other code clears the cached flag and reports failure 100002.
                editor.putBoolean("is_authenticated", false);
                editor.apply();
                if (null != callback) {
                    callback.onAuthenFailed(100002);
                }
                Log.e("Authentic Result", "app key验证错误:" + resBase.get("code"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL comes from the insightar.auth.url system property when set, with the time as t and a
     * fixed v; any exception reports failure 100001 and yields null.
     */
    private String requestAuthentication(String appKey, String appSecret, long time) {
        try {
            String requestContent = buildRequestBody(appKey, appSecret);
            return SdkLoginClient.request(context,
                    System.getProperty("insightar.auth.url", "https://ar.auth-service.example/ar/user/sdkLogin.do") + "?t=" + time + "&v=1.4.0", requestContent,
                    callback);
        } catch (Exception e) {
            if (null != callback) {
                callback.onAuthenFailed(100001);
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Produces {"reqbase": device and protocol fields, "reqparam": appKey and appSecret}; on a
     * JSONException the partly filled object is still serialised.
     */
    private String buildRequestBody(String appKey, String appSecret) {
        String reqBody;
        JSONObject reqBase = new JSONObject();
        JSONObject reqParam = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            reqBase.put("imei", "");
            reqBase.put("model", Build.MODEL);
            reqBase.put("bizid", "1001");
            reqBase.put("protocolno", "1.0");
            reqBase.put("apn", "default");
            reqBase.put("osid", "android");
            reqBase.put("versionno", "1.0.0");

            reqParam.put("appKey", appKey);
            reqParam.put("appSecret", appSecret);

            object.put("reqbase", reqBase);
            object.put("reqparam", reqParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reqBody = object.toString();
        return reqBody;
    }

    @Override
    protected void onPostExecute(String response) {
        handleResponse(response);
    }

    @Override
    protected String doInBackground(String... params) {
        return checkAndAuthenticate(params);
    }

    public interface AuthenticCallback {
        void onAuthenSuccess();

        void onAuthenFailed(int errCode);
    }
}
