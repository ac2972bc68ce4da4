package com.dorrazo.mp3.offline;

import android.os.Environment;

/**
 * Cached files live on external storage, so downloads and deletes run only while it is mounted
 * writable.
 */
public class DownloadPolicy
{
    public static boolean isAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
