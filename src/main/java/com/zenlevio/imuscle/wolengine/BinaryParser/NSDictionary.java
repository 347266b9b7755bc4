/*
 * A string-keyed map of property list objects. LinkedHashMap keeps put, allKeys and values in
 * insertion order, which for a parsed file is the order in which dd-plist's entrySet yielded them.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.util.Collection;
import java.util.LinkedHashMap;

public class NSDictionary extends NSObject {

    final LinkedHashMap<String, NSObject> mDict = new LinkedHashMap<>();

    /**
     * get and objectForKey do the same lookup; a missing key gives null.
     */
    public NSObject get(Object key) {
        return this.mDict.get(key);
    }

    public NSObject objectForKey(String key) {
        return this.mDict.get(key);
    }

    public void put(String key, NSObject obj) {
        this.mDict.put(key, obj);
    }

    // Strings, numbers and booleans become NSString and NSNumber.
    public void put(String key, Object obj) {
        put(key, PropertyListParser.fromPlist(com.dd.plist.NSObject.fromJavaObject(obj)));
    }

    public String[] allKeys() {
        return this.mDict.keySet().toArray(new String[0]);
    }

    public Collection<NSObject> values() {
        return this.mDict.values();
    }
}
