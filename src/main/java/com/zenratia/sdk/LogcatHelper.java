package com.zenratia.sdk;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * Dumps the app's log into logcat.log under the app's external files directory, with Android's
 * logcat program read on a thread of its own. One instance per application.
 */
public class LogcatHelper {
    private static final String TAG = "LogcatHelper";
    private static LogcatHelper sInstance = null;
    private final Context mContext;
    private java.lang.Process mLogcat = null;

    private LogcatHelper(Context context) {
        mContext = context;
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        final Context app = context.getApplicationContext();
        if (null == sInstance || sInstance.mContext != app) {
            sInstance = new LogcatHelper(app);
        }
        return sInstance;
    }

    /**
     * Does nothing while a dump runs.
     */
    public synchronized void start() {
        if (null != mLogcat) {
            return;
        }
        final File file = new File(mContext.getExternalFilesDir(null), "logcat.log");
        try {
            final java.lang.Process logcat = Runtime.getRuntime().exec(new String[] {"logcat", "--pid=" + Process.myPid()});
            mLogcat = logcat;
            new Thread(() -> dump(logcat, file), TAG).start();
        } catch (IOException ex) {
            Log.e(TAG, "logcat can not run:" + ex);
        }
    }

    /**
     * Returns once logcat has ended, so that no later line is dumped.
     */
    public synchronized void stop() {
        if (null != mLogcat) {
            mLogcat.destroy();
            try {
                mLogcat.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            mLogcat = null;
        }
    }

    /**
     * Copies logcat's lines into the file until logcat ends.
     */
    private static void dump(java.lang.Process logcat, File file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
             Writer out = new FileWriter(file, true)) {
            String line;
            while (null != (line = in.readLine())) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException ex) {
            Log.e(TAG, "dump failed:" + ex);
        }
    }
}
