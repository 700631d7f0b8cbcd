package com.ixdalio.rx.utils;

import java.io.File;

/** App directories, set by RxApplication.initDir. */
public class DirUtils {
    public static File cacheDir;
    public static File appFileDir;
}
