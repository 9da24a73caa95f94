/*
 * Small file helpers. checkFileExist and deleteFileByPath treat a null path as absent or as
 * nothing to do. deleteDir removes a tree depth-first.
 */
package com.synovex.locationlibrary.util;

import java.io.File;

public class FileUtils {

    public static boolean checkFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Returns nothing; call checkFileExist afterwards to learn whether the file is gone.
     */
    public static void deleteFileByPath(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file, so the recursion stops there. Children are
        // deleted first because a directory must be empty before its delete can succeed.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // The result covers only this directory. A child that failed to delete shows up here as
        // false.
        return dir.delete();
    }
}
