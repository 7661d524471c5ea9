/*
 * Makes sure a directory path exists, creating any missing parent folders along with it.
 */
package com.melrodor.lettmall.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 目录不存在时创建，返回目录此后是否存在
     */
    public static boolean createOrExistsDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
