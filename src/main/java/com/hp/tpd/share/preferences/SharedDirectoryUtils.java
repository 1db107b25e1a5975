package com.hp.tpd.share.preferences;

import java.io.File;

/**
 * Checks the directories that the server is to use.
 */
public class SharedDirectoryUtils {

    /** Whether directoryPath is a directory that the server can read and write. */
    public static boolean checkAccessToDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        return directory.isDirectory() && directory.canRead() && directory.canWrite();
    }
}
