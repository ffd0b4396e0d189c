/*
 * Keeps one static DiskParser, created lazily from the class name saved under the "IDiskParse"
 * preference; setParser replaces it and saves the new name.
 */
package com.selledor.commondisk.response;

import com.selledor.commondisk.util.PrefsUtil;

public class DiskParserHolder {

    private static DiskParser instance;

    public static DiskParser getParser() {
        // A failed creation leaves instance null, so the next call tries again.
        if (instance == null) {
            instance = DiskParserFactory.createParser(PrefsUtil.getPref("IDiskParse"));
        }
        return instance;
    }

    public static void setParser(String parseClass) {
        instance = DiskParserFactory.createParser(parseClass);
        PrefsUtil.putPref("IDiskParse", parseClass);
    }

}
