package com.fenlanor.community;

/**
 * 应用常量
 */
public class Constants {

    /**
     * 更新安装包的下载目录
     */
    public static String Download_Path;
}
