/*
 * Offers a singleton that starts an AuthenticTask with a key and secret and forwards its success
 * and failure results to native methods in the AREngine library, loaded when the class
 * initialises.
 */
package com.netease.ai.authentictool;

import android.content.Context;

import com.netease.insightar.utils.ArLog;

public class AuthenticTool {
    /// single instance
    private static final AuthenticTool INSTANCE = new AuthenticTool();

    public static AuthenticTool getInstance() {
        return INSTANCE;
    }

    private AuthenticTool() {
    }

    public void initConfig(Context context, String appKey, String appSecret) {
        ArLog.logInfo("Authentic", " onAuthen:" + appKey);
        // Each call starts a new task; results arrive on the background thread for cached success
        // or error 100001, otherwise on the main thread.
        new AuthenticTask(context, new AuthenticTask.AuthenticCallback() {
            @Override
            public void onAuthenSuccess() {
                AuthenticTool.this.onAuthenSuccess();
            }

            @Override
            public void onAuthenFailed(int error) {
                AuthenticTool.this.onAuthenFailed(error);
            }
        }).execute(appKey, appSecret);
    }


    private native void onAuthenSuccess();

    private native void onAuthenFailed(int errCode);


    static {
        System.loadLibrary("AREngine");
    }
}
