/*
 * Reads a file from assets or storage and returns its bytes, undoing AES-256 encryption on the
 * head and tail of files that start with a 5-byte magic string. Decryption uses the JNCryptor
 * format with a password taken from the file's last 32 bytes. Other files are returned unchanged,
 * read again from their start.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class WOLCrypt {
    public static byte[] decryptFileForPath(Context context, String path, boolean boolAsset) {

        byte[] buf = null;
        byte[] buf2;
        byte[] encr_buf = null;

        InputStream is = null;

        buf = new byte[5];
        buf2 = new byte[4];

        try {
            if(boolAsset)
                is = context.getAssets().open(path);
            else
                is = new BufferedInputStream(new FileInputStream(path));

            is.read(buf);
            is.read(buf2);

        }catch (Exception e) {
            e.printStackTrace();
        }

        String str = new String(buf);
        if(str.equalsIgnoreCase("3d4m2"))
        {
            // Layout after the header: encrypted head, plain middle, encrypted tail,
            // 4-byte tail length, 32-byte password
            int realLenghtOfBufferTip = WOLUtils.byteArrayToInt(buf2, 0);
            // The 4 bytes after the header give the encrypted head's length; everything after the
            // head goes into encr_buf.
            byte[] encr_buf_tip = new byte[realLenghtOfBufferTip];
            byte[] encr_buf_tail = null;
            try {
                is.read(encr_buf_tip);

                encr_buf = WOLUtils.readBytes(is);

            }catch (Exception e) {
                e.printStackTrace();
            }

            // Example with a 1000-byte remainder and tail length 100: password at 968–999, tail
            // length at 964–967, encrypted tail at 864–963, plain middle at 0–863.
            byte[] tail_len_buf = new byte[32];
            System.arraycopy(encr_buf, (encr_buf.length-32), tail_len_buf, 0, 32);

            // buf2 is reused to hold the tail length read from just before the password.
            System.arraycopy(encr_buf, (encr_buf.length - 4) - 32, buf2, 0, 4);
            int realLenghtOfBufferTail = WOLUtils.byteArrayToInt(buf2, 0);

            encr_buf_tail = new byte[realLenghtOfBufferTail];
            System.arraycopy(encr_buf, (encr_buf.length - 4) - 32 - realLenghtOfBufferTail, encr_buf_tail, 0, encr_buf_tail.length);

            byte[] decr_buf = null;
            byte[] decr_buf_tail = null;
            String shared_pass = new String(tail_len_buf);

            try {
                decr_buf = new AES256JNCryptor().decryptData(encr_buf_tip, shared_pass.toCharArray());
                decr_buf_tail = new AES256JNCryptor().decryptData(encr_buf_tail, shared_pass.toCharArray());
            } catch (CryptorException e) {
                e.printStackTrace();
            }

            // Result is the decrypted head, the plain middle (864 bytes in the example), then the
            // decrypted tail; the middle is encr_buf minus the tail, its 4-byte length and the
            // 32-byte password.
            byte[] result = new byte[ decr_buf.length + encr_buf.length - realLenghtOfBufferTail + decr_buf_tail.length - 4 - 32];
            System.arraycopy(decr_buf, 0, result, 0, decr_buf.length);
            System.arraycopy(encr_buf, 0, result, decr_buf.length, (encr_buf.length - realLenghtOfBufferTail - 4 - 32));
            System.arraycopy(decr_buf_tail, 0, result, (result.length - decr_buf_tail.length), decr_buf_tail.length);
            encr_buf = result;

        }else {
            // Non-matching files are reread from the start, so the returned bytes include the 9
            // already consumed; if the read throws, the exception is printed and null is returned.
            try {
                if (boolAsset)
                    encr_buf = WOLUtils.readBytes(context.getAssets().open(path));
                else
                    encr_buf = WOLUtils.readBytes(new BufferedInputStream(new FileInputStream(path)));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return encr_buf;
    }
}
