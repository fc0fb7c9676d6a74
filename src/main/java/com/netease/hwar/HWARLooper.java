/*
 * Calls the native onHWARUpdate about every 30 ms on the looper of the constructing thread, with
 * each handled message scheduling the next one.
 */
package com.netease.hwar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class HWARLooper {

    private boolean started = false;

    private boolean stopped = false;

    public HWARLooper() {
        started = false;
        stopped = false;
        handler = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // The next message is queued before the update, so after stopRepeating one more
                // update still runs; started stays true, so the loop cannot restart.
                if (!stopped)
                    handler.sendEmptyMessageDelayed(0, 30L);

                onHWARUpdate();
            }

        };
    }

    public void startRepeating() {
        if (started)
            return;
        started = true;
        handler.sendEmptyMessageDelayed(0, 30L);
    }

    public void stopRepeating() {
        stopped = true;
    }


    private native void onHWARUpdate();

    private Handler handler;
}
