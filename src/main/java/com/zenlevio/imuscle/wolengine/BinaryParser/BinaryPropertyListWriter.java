package com.zenlevio.imuscle.wolengine.BinaryParser;

import java.io.IOException;
import java.io.OutputStream;

// Handed to NSObject.toBinary; the binary plist itself is written by dd-plist (PropertyListParser.saveAsBinary).
public class BinaryPropertyListWriter {

    private final OutputStream mOut;

    BinaryPropertyListWriter(OutputStream out) {
        this.mOut = out;
    }

    public void write(int b) throws IOException {
        this.mOut.write(b);
    }
}
