/*
 * A fixed-length array of property list objects, filled by index through setValue when
 * PropertyListParser converts a dd-plist array.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

public class NSArray extends NSObject {

    private final NSObject[] mArray;

    public NSArray(int length) {
        this.mArray = new NSObject[length];
    }

    public NSObject objectAtIndex(int i) {
        return this.mArray[i];
    }

    public void setValue(int key, Object value) {
        this.mArray[key] = (NSObject) value;
    }

    public int count() {
        return this.mArray.length;
    }

    public boolean containsObject(Object obj) {
        for (NSObject o : this.mArray) {
            // Matches by the argument's equals, so an NSString matches any element with the same
            // content.
            if (obj.equals(o)) {
                return true;
            }
        }
        return false;
    }
}
