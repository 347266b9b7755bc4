/*
 * Holds a string. equals and hashCode both use the content, so NSArray.containsObject and hashed
 * collections match equal text.
 */
package com.zenlevio.imuscle.wolengine.BinaryParser;

public class NSString extends NSObject {

    private final String mContent;

    /**
     * fromPlist creates these from dd-plist strings.
     */
    public NSString(String content) {
        this.mContent = content;
    }

    public String getContent() {
        return this.mContent;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NSString && this.mContent.equals(((NSString) obj).mContent);
    }

    @Override
    public int hashCode() {
        return this.mContent.hashCode();
    }

    @Override
    public String toString() {
        return this.mContent;
    }
}
