/*
 * Instantiates a DiskParser from a fully qualified class name by reflection, returning null if
 * loading, construction or the cast fails.
 */
package com.selledor.commondisk.response;

public class DiskParserFactory {

    public static DiskParser createParser(String parseClass) {
        DiskParser parser = null;
        try {
            Class cls = Class.forName(parseClass);
            parser = (DiskParser) cls.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parser;
    }

}
