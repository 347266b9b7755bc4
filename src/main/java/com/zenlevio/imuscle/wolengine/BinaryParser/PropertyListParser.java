/*
 * Converts between dd-plist's object tree and this package's NSObject classes. parse and
 * saveAsBinary hand the file work to dd-plist. fromPlist recurses over dictionaries and arrays and
 * wraps the leaves, and toPlist does the reverse.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

// Reads and writes through dd-plist and converts its objects to and from these.
public class PropertyListParser {

    // Binary or XML, whichever the file holds.
    public static NSObject parse(File f) throws Exception {
        // dd-plist detects the format, and the whole tree is converted before this returns.
        return fromPlist(com.dd.plist.PropertyListParser.parse(f));
    }

    public static void saveAsBinary(NSObject root, File out) throws IOException {
        // toPlist first rebuilds a dd-plist tree, reusing the wrapped number and data objects.
        com.dd.plist.PropertyListParser.saveAsBinary(toPlist(root), out);
    }

    static NSObject fromPlist(com.dd.plist.NSObject o) {
        // Dictionaries and arrays recurse, so nested trees of any depth are copied, with one call
        // level per nesting level.
        if (o instanceof com.dd.plist.NSDictionary d) {
            NSDictionary dict = new NSDictionary();
            for (Map.Entry<String, com.dd.plist.NSObject> e : d.entrySet()) {
                dict.put(e.getKey(), fromPlist(e.getValue()));
            }
            return dict;
        }
        if (o instanceof com.dd.plist.NSArray a) {
            // The array is sized first and filled by index, so element i of the source stays
            // element i here.
            NSArray array = new NSArray(a.count());
            for (int i = 0; i < a.count(); i++) {
                array.setValue(i, fromPlist(a.objectAtIndex(i)));
            }
            return array;
        }
        if (o instanceof com.dd.plist.NSString s) {
            return new NSString(s.getContent());
        }
        if (o instanceof com.dd.plist.NSNumber n) {
            // Numbers and data are wrapped, not copied, so the result shares those objects with
            // the dd-plist tree.
            return new NSNumber(n);
        }
        if (o instanceof com.dd.plist.NSData data) {
            return new NSData(data);
        }
        if (o instanceof com.dd.plist.UID uid) {
            // A UID keeps its raw bytes, which UID.getInt reads as an index.
            return new UID(uid.getBytes());
        }
        // Any other dd-plist type, or a null input, gives null, and a container stores that null
        // as the entry.
        return null;
    }

    static com.dd.plist.NSObject toPlist(NSObject o) {
        if (o instanceof NSDictionary d) {
            com.dd.plist.NSDictionary dict = new com.dd.plist.NSDictionary();
            // Reads the package-visible map directly.
            for (Map.Entry<String, NSObject> e : d.mDict.entrySet()) {
                dict.put(e.getKey(), toPlist(e.getValue()));
            }
            return dict;
        }
        if (o instanceof NSArray a) {
            com.dd.plist.NSArray array = new com.dd.plist.NSArray(a.count());
            for (int i = 0; i < a.count(); i++) {
                array.setValue(i, toPlist(a.objectAtIndex(i)));
            }
            return array;
        }
        if (o instanceof NSString s) {
            return new com.dd.plist.NSString(s.getContent());
        }
        if (o instanceof NSNumber n) {
            // Returns the wrapped dd-plist object itself, so a number read by parse is written
            // back unchanged.
            return n.mNumber;
        }
        if (o instanceof NSData data) {
            return data.mData;
        }
        // A UID, any other subclass, or null gives null.
        return null;
    }
}
