/*
 * String helpers for a file browser. Directory paths are kept ending in "/", and null or empty
 * input falls back to "/" where handled. Only isValidDir and isReadableDir query the file system.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.os.Environment;

import java.io.File;

public class MyFile {
    //---------- get default directory path string ----------
    public static String getDefaultDir() {
        // Falls back from the public Downloads folder, to the external storage root, to "/".
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = Environment.getExternalStorageDirectory();
            if (dir == null) {
                return "/";
            }
        }
        String path = dir.getAbsolutePath();
        if (path == null)
            path = "/";
        else {
            // A trailing slash is added if missing, so "/sdcard/Download" becomes
            // "/sdcard/Download/".
            int len = path.length();
            if (len == 0)
                path = "/";
            else if (path.charAt(len - 1) != '/')
                path = path + "/";
        }
        return path;
    }
    
    //---------- get current directory path string ----------
    public static String getCurrentPath(String curDir) {
        if (curDir == null)
            curDir = "/";
        else {
            int len = curDir.length();
            if (len == 0)
                curDir = "/";
            else if (curDir.charAt(len - 1) != '/') {
                // A path without a trailing slash is treated as a file, and the name is cut off;
                // for example, "/a/b/x.hex" becomes "/a/b/".
                int pos = curDir.lastIndexOf('/');
                curDir = curDir.substring(0, pos) + "/";
            }
        }
        return curDir;
    }

    //---------- get parent directory path string ----------
    public static String getParent(String curDir) {
        String parentDir;
        if (curDir == null)
            parentDir = "/";
        else {
            int len = curDir.length();
            if (len == 0)
                parentDir = "/";
            else if (curDir.equals("/"))
                parentDir = "/";
            else {
                int pos;
                // For a directory path the search starts before its own trailing slash; for
                // example, "/a/b/" finds index 2 and gives "/a/". "/a/b" also gives "/a/".
                if (curDir.charAt(len - 1) == '/')
                    pos = curDir.lastIndexOf('/',(len - 1 - 1));
                else
                    pos = curDir.lastIndexOf('/');
                parentDir = curDir.substring(0, pos) + "/";
            }
        }
        return parentDir;
    }

    //---------- get sub directory path string ----------
    public static String getSubDir(String curDir, String pos) {
        // Expects curDir to end in "/", as the other helpers return it; for example, "/a/" and "b"
        // give "/a/b/".
        return (curDir + pos + "/");
    }

    //---------- is root directory ----------
    public static boolean isRootDir(String path) {
        return ("/".equals(path));
    }

    //---------- is valid directory ----------
    public static boolean isValidDir(String path) {
        boolean result = false;
        // Null or empty paths give false without touching the file system.
        if ((path != null) && (path.length() != 0)) {
            File dir = new File(path);
            result = dir.isDirectory();
        }
        return result;
    }

    //---------- is readable directory ----------
    public static boolean isReadableDir(String path) {
        boolean result = false;
        if ((path != null) && (path.length() != 0)) {
            File dir = new File(path);
            result = dir.canRead();
        }
        return result;
    }

    //---------- get basename from full path ----------
    public static String basename(String fpath) {
        String basename;
        if (fpath == null)
            basename = "";
        else {
            // Returns the text after the last slash: "/x/y.hex" gives "y.hex", a name with no
            // slash is returned whole, and null gives "".
            int pos = fpath.lastIndexOf('/');
            if (pos < 0)
                basename = fpath;
            else
                basename = fpath.substring(pos + 1);
        }
        return basename;
    }
}
