/*
 * Runs doInBackground2 on an executor and hands its result to onPostExecute2 through a Handler,
 * after calling onPreExecute2 synchronously on the caller's thread. If no executor was given, it
 * falls back to ThreadPools.UI_THREAD_POOL. The cancel flag is only stored and returned.
 */
package com.talvifen.thread;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.ExecutorService;

public abstract class BackgroundTask<Params, Result> {

    private boolean isCanceled = false;

    private ExecutorService thread;

    public void executeOn(ExecutorService thread, Params... params) {
        this.thread = thread;
        execute2(params);
    }

    public void execute2(final Params... params) {
        onPreExecute2();
        if (thread == null) {
            // The fallback is kept in the field, so later execute2 calls on this instance reuse
            // it.
            thread = ThreadPools.UI_THREAD_POOL;
        }

        thread.execute(new Runnable() {

            @Override
            public void run() {
                // The result, possibly null, travels as Message.obj and is cast back to Result in
                // handleMessage.
                Result doInBackground2 = doInBackground2(params);

                Message message = new Message();
                message.obj = doInBackground2;
                mHandler.sendMessage(message);
            }
        });
    }

    protected abstract Result doInBackground2(Params... params);

    /**
     * Created when the instance is constructed, so it binds to the constructing thread's Looper,
     * and onPostExecute2 runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg != null) {
                Result result = (Result) msg.obj;
                onPostExecute2(result);
            }
        }
    };

    protected abstract void onPreExecute2();

    protected abstract void onPostExecute2(Result result);

    public boolean isCancelled() {
        return isCanceled;
    }

    public void setCancelled(boolean isCancled) {
        this.isCanceled = isCancled;
    }
}
