/*
 * Caches textures by name in a process-wide singleton, filling the map one file at a time or from
 * a pack holding many images. Single lookups load a KTX file through the native parser on a miss.
 * Packs are read as binary property lists, LZ4-compressed behind a magic header or plain,
 * unarchived into an array of image dictionaries, and each image's bytes go to the native parser.
 * setContext must be called before loading packs from assets, since that path opens them through
 * the context's AssetManager.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;
import android.util.Log;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListParser;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSData;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class TextureManager {
    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static TextureManager instance = null;
    /**
     * Keyed by name without extension when filled by textureForFileName, and by the pack's raw
     * filename string when filled from a pack.
     */
    public HashMap<String, WOLTexture> texturesMap = new HashMap<>();
    public float[] globalColor = new float[]{254f, 254f, 254f, 254f};

    private TextureManager(){}

    private Context context;

    public static TextureManager getInstance() {
        if(instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    /**
     * Example: "arm.png" gives key "arm" and path "textures/arm.ktx"; a name without a dot is its
     * own key. Every "png" in the path is replaced, not just the extension.
     */
    public WOLTexture textureForFileName(String file_name) {
        String name;
        if (file_name.contains(".")) {
            name = file_name.substring(0,file_name.lastIndexOf("."));
        }else {
            name = file_name;
        }
        WOLTexture texture = texturesMap.get(name);
        if (texture == null) {
            String texturePath = "textures" + "/" + file_name;

            Log.v("wolengine","texture path - " + file_name);
            texture = KTXParserLib.parseTextureWithPath(texturePath.replaceAll("png","ktx"));
            if (texturePath != null) {
                texturesMap.put(name, texture);
            }

        }
        return texture;
    }

    /**
     * A null path returns at once. An 8-byte magic string and a 4-byte length are read first and
     * select between the compressed and plain layouts.
     */
    public void loadTexturesFromPackWithPath(String imagesPack, boolean boolAsset) {

        if (imagesPack == null)
            return;

        byte[] buf;
        byte[] buf2;
        ByteBuffer inputBufferByte;
        ByteBuffer outputBufferByte;

        NSObject rootDict = null;
        InputStream is = null;

        buf = new byte[8];
        buf2 = new byte[4];

        try {
            if(boolAsset)
                is = context.getAssets().open(imagesPack);
            else
                is = new BufferedInputStream(new FileInputStream(imagesPack));

            is.read(buf);
            is.read(buf2);

        }catch (Exception e) {
            e.printStackTrace();
        }

        String str = new String(buf);
        if(str.equalsIgnoreCase("data3d4m"))
        {
            // LZ4-compressed binary plist stored without its "bplist00" header
            int realLenghtOfBufferToBePread;
            // This is the decompressed size, not the size of the bytes still to be read.
            realLenghtOfBufferToBePread = WOLUtils.byteArrayToInt(buf2, 0);
            byte[] encr_buf = null;

            try {
                encr_buf = WOLUtils.readBytes(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both sides of the native decompress call are direct buffers; the output gets 8 spare
            // bytes beyond the expected size.
            inputBufferByte = ByteBuffer.allocateDirect(encr_buf.length + 8);
            inputBufferByte.put(encr_buf);
            inputBufferByte.position(0);

            outputBufferByte = ByteBuffer.allocateDirect(realLenghtOfBufferToBePread + 8);
            LZ4Lib.LZ4decompressFast(inputBufferByte, outputBufferByte, realLenghtOfBufferToBePread);
            outputBufferByte.position(0);
            inputBufferByte.limit(0);

            byte[] buffer = null;
            try {
                buffer = "bplist00".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The 8 property-list header bytes go in front of the decompressed body, so a length
            // field of 1000 gives a 1008-byte array.
            byte[] buffer2 = new byte[buffer.length + realLenghtOfBufferToBePread];
            System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
            outputBufferByte.get(buffer2, buffer.length, realLenghtOfBufferToBePread);
            outputBufferByte.limit(0);

            try {
                rootDict = BinaryPropertyListParser.parse(buffer2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {

            try {
                // The plain layout is the whole file, so the stream is reopened to give the parser
                // the 12 bytes already consumed.
                is.close();
                if(boolAsset)
                    is = context.getAssets().open(imagesPack);
                else
                    is = new BufferedInputStream(new FileInputStream(imagesPack));
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                rootDict = BinaryPropertyListParser.parse(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        WOLUnarchiver unarchiver = new WOLUnarchiver();
        // The unarchived root is cast to an array of dictionaries, each carrying "_imageData"
        // bytes and a "filename" string.
        NSArray objectsInPack = (NSArray)unarchiver.extractObject((NSDictionary)rootDict);

        for (int i=0; i<objectsInPack.count(); i++) {
            NSDictionary image = (NSDictionary)objectsInPack.objectAtIndex(i);

            NSData data = (NSData)image.objectForKey("_imageData");
            // Image bytes are copied into a direct buffer with 8 spare bytes and passed with their
            // exact length to the native KTX loader.
            inputBufferByte = ByteBuffer.allocateDirect(data.length()+8);
            data.getBytes(inputBufferByte, data.length());
            inputBufferByte.position(0);
            WOLTexture texture = KTXParserLib.loadTextureFromBuffer(inputBufferByte, data.length());

            NSString filenameProperty = (NSString)image.objectForKey("filename");
            // An existing entry with the same filename is overwritten.
            TextureManager.getInstance().texturesMap.put(filenameProperty.toString(), texture);

            inputBufferByte.limit(0);

        }
    }

    public Context getContext() {
        return context;
    }
    public void setContext(Context ctx) {
        context = ctx;
    }
}
