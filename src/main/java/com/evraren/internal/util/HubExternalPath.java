package com.evraren.internal.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class HubExternalPath {

    public static class FOLDER {
        public static final String SELVAS = File.separator + "Selvas";
        private static final String CACHE = File.separator + "cache";
        private static final String PROFILE_IMAGE = File.separator + "profile_image";
    }

    public static class FILE {
        private static final String SCREENSHOT_FILE_NAME = "screenshot.png";
    }

    /**
     * Evaluated once when the class loads, so a later change of the storage mount point is not
     * picked up.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Each level creates its folder on demand; null anywhere up the chain means the sdcard is not
     * available.
     */
    public static String getProfileImageCachePath(Context context) {
        String cachePath = getCachePath(context);
        if (cachePath == null) return null;

        String profileImagePath = cachePath + FOLDER.PROFILE_IMAGE;

        if (!StorageUtil.isExistFolder(profileImagePath)) {
            StorageUtil.makeFolder(profileImagePath);
        }

        return profileImagePath;

    }

    public static String getBackgroundScreenShotFilePath() {
        return SDCARD_PATH + File.separator + "DCIM" + File.separator + "Camera" + File.separator
                + FILE.SCREENSHOT_FILE_NAME;
    }

    public static String getBackgroundScreenShotRelativePath() {
        return "DCIM" + File.separator + "Camera" + File.separator + FILE.SCREENSHOT_FILE_NAME;
    }

    /**
     * Null when there is no cache path (no external storage). Profile images always reuse the
     * same file name, while other images get a millisecond timestamp, so two calls within the same
     * millisecond give the same name.
     */
    public static String getProfileImagePath(Context context, boolean isProfileImage) {
        String cachePath = getProfileImageCachePath(context);
        if (cachePath == null) return null;

        String tempImagePath = cachePath;

        if (!StorageUtil.isExistFolder(tempImagePath)) {
            StorageUtil.makeFolder(tempImagePath);
        }

        if (isProfileImage == true) {
            tempImagePath = tempImagePath + "/profile_img" + ".jpg";
        } else {
            long timestamp = System.currentTimeMillis();
            tempImagePath = tempImagePath + "/article_" + timestamp + ".jpg";
        }

        return tempImagePath;
    }

    /**
     * @return external storage path, or null if the sdcard isn't available
     */
    public static String getExternalSdPath() {
        if (!StorageUtil.isAvailableSdcard()) return null;

        return SDCARD_PATH;
    }

    /**
     * @return Cache of external storage or null if the sdcard isn't available
     */
    public static String getCachePath(Context context) {
        String appPath = getAppPath(context);
        if (appPath == null) return null;

        String cachePath = appPath + FOLDER.CACHE;

        if (!StorageUtil.isExistFolder(cachePath)) {
            StorageUtil.makeFolder(cachePath);
        }
        return cachePath;
    }

    /**
     * @return app folder on external storage or null if the sdcard isn't available
     */
    private static String getAppPath(Context context) {
        String sdCardPath = getExternalSdPath();
        if (sdCardPath == null) return null;

        // Layout is <sdcard>/Selvas/<package>; the cache and profile_image folders are placed
        // under it.
        String appPath = sdCardPath + FOLDER.SELVAS + File.separator + context.getPackageName();

        if (!StorageUtil.isExistFolder(appPath)) {
            StorageUtil.makeFolder(appPath);
        }
        return appPath;
    }

}
