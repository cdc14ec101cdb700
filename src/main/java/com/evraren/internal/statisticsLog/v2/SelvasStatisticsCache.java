/*
 * Buffers statistics log text in two app-private files. cacheLogs appends to the cache file.
 * getLogs collects text for upload: it reads any send file left over, then renames the cache file
 * onto the send file and reads that too. deleteSendFile removes the send file, and rewriteFailLog
 * overwrites it with text to retry. Locking on the cache file name makes appends and the rename
 * exclusive; locking on the send file name makes overwrites of that file exclusive. Files are read
 * line by line and joined with no line breaks.
 */
package com.evraren.internal.statisticsLog.v2;

import android.content.Context;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

//cache logs to local Directory
public class SelvasStatisticsCache {
    private static final String TAG = "SelvasStatisticsCache";
    
    private static SelvasStatisticsCache sInstance = null;
    
    /**
     * Receives every new log by appending.
     */
    private final String mCacheFileName = "SelvasLogCache";
    /**
     * Holds the text being uploaded, or text to be retried.
     */
    private final String mSendFileName = "SelvasLogSend";
    
    private SelvasStatisticsCache() {
    }
    
    public static SelvasStatisticsCache getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasStatisticsCache();
        }
        return sInstance;
    }
    
    /**
     * Appends data as given, with no separator added.
     */
    void cacheLogs(String data) {
        synchronized(mCacheFileName) {
            writeFile(data, mCacheFileName, Context.MODE_APPEND);
        }
    }
    
    /**
     * Replaces the whole send file with data.
     */
    void rewriteFailLog(String data) {
        synchronized(mSendFileName) {
            writeFile(data, mSendFileName, Context.MODE_PRIVATE);
        }
    }
    
    /**
     * Writes to the app's private files directory; errors are printed and not rethrown, so callers
     * cannot tell that a write failed.
     */
    private void writeFile(String data, String fileName, int mode) {
        FileOutputStream os = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        
        try {
            os = InternalContext.getInstance().getApplicationContext().openFileOutput(fileName, mode);
            outputStreamWriter = new OutputStreamWriter(os, "UTF-8");
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(data);
            bufferedWriter.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(bufferedWriter);
            Util.close(outputStreamWriter);
            Util.close(os);
        }
    }
    
    String getLogs() {
        StringBuilder builder = new StringBuilder();
        String temp;
        
        // Text left in the send file from an earlier call comes first in the result.
        if (isExistSendCacheLog()) {
            temp = readLogs();
            if (temp != null) {
                builder.append(temp);
            }
        }
        
        // When the send file already exists, the rename may fail on some filesystems; the cache
        // then stays in place and is picked up next time. Without a rename the send file, read
        // above, is not read again.
        if (renameCacheFile() && isExistSendCacheLog()) {
            temp = readLogs();
            if (temp != null) {
                builder.append(temp);
            }
        }
        
        // Both reads gave nothing, or neither file exists.
        if (builder.length() < 1) return null;
        
        return builder.toString();
    }
    
    /**
     * Reads only the send file; readLine strips line breaks, so "a\nb" comes back as "ab". Returns
     * null if the file cannot be opened or read.
     */
    private String readLogs() {
        FileInputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        
        try {
            is = InternalContext.getInstance().getApplicationContext().openFileInput(mSendFileName);
            inputStreamReader = new InputStreamReader(is, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            
            String line;
            StringBuilder builder = new StringBuilder();
            
            while((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            
            return builder.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.close(bufferedReader);
            Util.close(inputStreamReader);
            Util.close(is);
        }
        
        return null;
    }
    
    private boolean isExistSendCacheLog() {
        File file = InternalContext.getInstance().getApplicationContext().getFileStreamPath(mSendFileName);
        if (file == null) return false;
        
        return file.exists();
    }
    
    /**
     * Runs under the cache lock so no append happens during the rename; returns false when the
     * rename does not succeed, for example when there is no cache file.
     */
    private boolean renameCacheFile() {
        synchronized(mCacheFileName) {
            Context context = InternalContext.getInstance().getApplicationContext();
            File cacheFile = context.getFileStreamPath(mCacheFileName);
            File sendFile = context.getFileStreamPath(mSendFileName);
            if(cacheFile == null) return false;
            if(sendFile == null) return false;
    
            return cacheFile.renameTo(sendFile);
        }
    }
    
    /**
     * Removes the send file so the next getLogs starts from the cache alone; the result of delete
     * is ignored.
     */
    void deleteSendFile() {
        Context context = InternalContext.getInstance().getApplicationContext();
        File file = context.getFileStreamPath(mSendFileName);
        if(file == null) return;
        
        file.delete();
    }
}
