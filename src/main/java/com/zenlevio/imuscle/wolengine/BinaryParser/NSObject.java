package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.io.IOException;

// Base of the property list objects; the WOL classes extend it. The bytes are read and written by dd-plist (PropertyListParser).
public abstract class NSObject {

    protected void toXML(StringBuilder xml, int level) {
    }

    protected void toBinary(BinaryPropertyListWriter out) throws IOException {
    }

    protected void toASCII(StringBuilder ascii, int level) {
    }

    protected void toASCIIGnuStep(StringBuilder ascii, int level) {
    }

    protected void indent(StringBuilder sb, int level) {
        for (int i = 0; i < level; i++) {
            sb.append('\t');
        }
    }
}
