/*
 * Posted 5 s after a probe that did not open the dialog. It starts the next probe of the
 * post-redirect URL only while fetchState is still 1, so a cancel ends the loop.
 */
package com.welrelia.android;

class RetryFetchRunnable implements Runnable {

    final FetchResultHandler handler;
    final MainActivity.HeaderInfo info;

    RetryFetchRunnable(FetchResultHandler handler, MainActivity.HeaderInfo info) {
        this.handler = handler;
        this.info = info;
    }

    @Override
    public void run() {
        if (handler.activity.fetchState == 1) {
            handler.activity.startFetch(info.url, handler.wifiOnly);
        }
    }
}
