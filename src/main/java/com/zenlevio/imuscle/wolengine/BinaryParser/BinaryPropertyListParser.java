/*
 * Reads a binary property list through dd-plist and turns the result into this package's NSObject
 * tree via PropertyListParser.fromPlist.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.io.InputStream;

public class BinaryPropertyListParser {

    public static NSObject parse(byte[] bytes) throws Exception {
        return PropertyListParser.fromPlist(com.dd.plist.BinaryPropertyListParser.parse(bytes));
    }

    public static NSObject parse(InputStream is) throws Exception {
        return PropertyListParser.fromPlist(com.dd.plist.BinaryPropertyListParser.parse(is));
    }
}
