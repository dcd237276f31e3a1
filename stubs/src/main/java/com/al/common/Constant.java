package com.al.common;

/**
 * 替身：厂商 com.al.common 包中的常量类，仓库中没有提供，这里只保留 vita 用到的成员。
 */
public class Constant {

    /**
     * 日期格式
     */
    public static class DateFormat {

        /**
         * 日期时间格式
         */
        public static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
    }
}
