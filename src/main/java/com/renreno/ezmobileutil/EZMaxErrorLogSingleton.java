/*
 * Keeps one shared log target, SyncLog.txt in an "EMM Folders/EMM Sync Logs" directory on external
 * storage, and appends timestamped entries to it. initSyncLog and deltaSyncLog run the same steps:
 * create the directory if absent, replace any existing file with an empty one and point mLogFile
 * at it. One of them must run before writeLog, which reopens mLogFile in append mode on every
 * call. The init and delta File fields are only held and returned for callers; no method here
 * writes to them.
 */
package com.renreno.ezmobileutil;

import android.content.Context;
import android.os.Environment;

import com.renreno.ezmaxandroid.EZMaxApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EZMaxErrorLogSingleton {

    private static EZMaxErrorLogSingleton mInstance = null;
    private static Context mContext = EZMaxApplication.getContext();
    private FileWriter mLogWriter = null;
    private File mLogFile = null;
    private File mInitLogFile = null;
    private File mDeltaLogFile = null;

    /**
     * The null check is repeated inside the class lock so two threads racing on the first call
     * still create only one instance.
     */
    public static EZMaxErrorLogSingleton getInstance() {
        if (mInstance == null) {
            synchronized (EZMaxErrorLogSingleton.class) {
                if (mInstance == null) {
                    synchronized (EZMaxErrorLogSingleton.class) {
                        mInstance = new EZMaxErrorLogSingleton();
                    }
                }
            }
        }
        return mInstance;
    }

    public void initSyncLog() {
        String extStorage = Environment.getExternalStorageDirectory()
                + "/EMM Folders/EMM Sync Logs/";
        File directory = new File(extStorage);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        try {
            String filename = "SyncLog" + ".txt";
            mLogFile = new File(directory, filename);
            // Deleting first and then opening a FileWriter without append leaves a new empty file,
            // so each sync starts its log from nothing.
            if (mLogFile.exists()) {
                mLogFile.delete();
                mLogWriter = new FileWriter(mLogFile);
            } else {
                mLogWriter = new FileWriter(mLogFile);
            }
            // The writer is closed at once; only the file reference is kept, and writeLog opens
            // its own writer.
            mLogWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void deltaSyncLog() {
        String extStorage = Environment.getExternalStorageDirectory()
                + "/EMM Folders/EMM Sync Logs/";
        File directory = new File(extStorage);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        try {
            String filename = "SyncLog" + ".txt";
            mLogFile = new File(directory, filename);
            if (mLogFile.exists()) {
                mLogFile.delete();
                mLogWriter = new FileWriter(mLogFile);
            } else {
                mLogWriter = new FileWriter(mLogFile);
            }
            mLogWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent entries do not interleave. Each entry is the timestamp, CRLF, the
     * data and a closing CRLF; an I/O error is printed and that entry is dropped.
     */
    public synchronized void writeLog(String data) {
        try {

            SimpleDateFormat sdfDate = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            String strDate = sdfDate.format(now);

            mLogWriter = new FileWriter(mLogFile, true);
            try {
                mLogWriter.write(strDate + "\r\n" + data);
                mLogWriter.write("\r\n");
            } finally {
                mLogWriter.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes whatever file is passed, not only the current log; null or a missing file does
     * nothing.
     */
    public void clearLog(File mFile) {

        if (mFile != null && mFile.exists()) {
            mFile.delete();
        }
    }

    public File getCurrentFile(){
        return mLogFile;
    }

    public void setDeltaLogFile(File inFile) {
        mDeltaLogFile = inFile;
    }

    public File getDeltaLog() {
        return mDeltaLogFile;
    }
    public void setInitLogFile(File inFile) {

        mInitLogFile = inFile;
    }

    public File getInitLogFile() {
        return mInitLogFile;
    }





}
