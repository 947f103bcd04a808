/*
 * Holds one public mutable static name field and three static getters that return fixed string
 * constants.
 */
package com.dalmeria.i.a;

public class I {

    /**
     * Starts empty and stays so unless other code assigns it.
     */
    public static String APK_PACKAGE_NAME="";

    public final static String getIApkSize(){
        return "19018109";
    }

    /**
     * Always returns an empty string.
     */
    public final static String getHanHuaInfo(){
        return "";
    }

    public final static String getITotalSize(){
        return "2128017552";
    }
}
