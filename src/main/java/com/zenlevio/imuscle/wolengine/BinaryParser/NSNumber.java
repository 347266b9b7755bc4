/*
 * Wraps a dd-plist number and passes every accessor to it, so conversions such as intValue on a
 * real number follow dd-plist's rules.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

public class NSNumber extends NSObject {

    final com.dd.plist.NSNumber mNumber;

    NSNumber(com.dd.plist.NSNumber number) {
        this.mNumber = number;
    }

    public int intValue() {
        return this.mNumber.intValue();
    }

    public float floatValue() {
        return this.mNumber.floatValue();
    }

    public boolean boolValue() {
        return this.mNumber.boolValue();
    }

    @Override
    public String toString() {
        return this.mNumber.toString();
    }
}
