/*
 * Turns a keyed archive, already parsed into NSDictionary, NSArray and UID values, into engine
 * objects. extractObject finds the root index under $top and keeps the flat $objects table.
 * objectByCFUID sends dictionary entries to parseObjectForDictAndIndex, which reads the referenced
 * class record and builds an NSArray, an NSDictionary, a WOL type, or unwraps data and string
 * content. Each dictionary is decoded by a fresh unarchiver that shares the table but has its own
 * currentStorage. WOL constructors read their fields through objectForKey, which follows UID
 * references recursively.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.util.Log;

import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSData;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;
import com.zenlevio.imuscle.wolengine.BinaryParser.UID;

import java.util.Enumeration;
import java.util.Vector;

public class WOLUnarchiver {

    /**
     * The record being decoded; objectForKey reads keys from it.
     */
    public NSDictionary currentStorage;
    /**
     * The full $objects table, indexed by UID values.
     */
    public NSArray mObjectsArray;

    public WOLUnarchiver() {

    }

    public NSObject extractObject(NSDictionary dict) {

        dict.get("$archiver");
        dict.get("$version");
        NSDictionary top = (NSDictionary)dict.get("$top");
        NSArray objects = (NSArray)dict.get("$objects");
        // Index into the objects table of the top-level record.
        UID root = (UID)top.get("root");

        Log.v("wolengine", "root data - " + root.getInt());

        this.currentStorage = (NSDictionary)objects.objectAtIndex(root.getInt());
        this.mObjectsArray = objects;

        return this.objectByCFUID(root.getInt());
    }

    public NSObject objectByCFUID(int index) {
        NSObject objDict = this.mObjectsArray.objectAtIndex(index);
        Class _NSDIC = NSDictionary.class;

        // Only dictionaries are decoded; all other entries are returned exactly as stored.
        if (_NSDIC.isInstance(objDict)) {
            // A separate instance keeps nested decoding from replacing this instance's
            // currentStorage while a WOL constructor is still reading keys from it.
            WOLUnarchiver unarc = new WOLUnarchiver();
            unarc.currentStorage = (NSDictionary) objDict;
            unarc.mObjectsArray = this.mObjectsArray;

            NSObject parsedObject = unarc.parseObjectForDictAndIndex((NSDictionary) objDict, index);
            return parsedObject;
        } else {
            // The warning is only logged; the stored value is still returned.
            if (index == 0) {
                Log.v("wolengine", "!!!! warning empty if operator (objectByCFUID)");
            }
            return objDict;
        }
    }

    public NSObject parseObjectForDictAndIndex(NSDictionary dict, int index) {
        /* данный метод представляет из себя анализатор, который пытается переделать CFArchive представление объекта в WOLXXX объект */

        NSObject d = null;
        // A record without $class falls through and yields null.
        UID clsUID = (UID)dict.objectForKey("$class");

        if(clsUID!=null) {
            NSDictionary clsDict = (NSDictionary)this.mObjectsArray.objectAtIndex(clsUID.getInt());
            NSArray classes = (NSArray)clsDict.objectForKey("$classes");
            NSString classname = (NSString)clsDict.objectForKey("$classname");

            // Branches are tested in this fixed order and the first name found in the class list
            // wins; a record whose list names NSDictionary but not NSMutableDictionary matches
            // nothing and yields null.
            if (classes.containsObject(new NSString("NSArray"))) {

                Vector totalArray = new Vector();
                NSArray objects = (NSArray)dict.objectForKey("NS.objects");
                for (int i=0;i<objects.count();i++){
                    UID cfUID = (UID)objects.objectAtIndex(i);
                    NSObject obj = this.objectByCFUID(cfUID.getInt());
                    // Null results are skipped, so three UIDs with one unparseable record give a
                    // two-element array.
                    if (obj==null) continue;
                    totalArray.add(obj);

                }
                Enumeration enumerator = totalArray.elements();
                NSArray finalArray = new NSArray(totalArray.size());
                int idx = 0;
                while(enumerator.hasMoreElements()) {
                    finalArray.setValue(idx, (NSObject)enumerator.nextElement());
                    idx += 1;
                }
                d = finalArray;

            }
            else if (classes.containsObject(new NSString("NSMutableDictionary"))) {
                NSDictionary finalDict = new NSDictionary();
                NSArray objects = (NSArray)dict.objectForKey("NS.objects");
                NSArray keys = (NSArray)dict.objectForKey("NS.keys");
                // The loop is bounded by the key count, so NS.objects needs at least as many
                // entries; pairs whose key or value resolves to null are dropped.
                for (int i=0 ;i < keys.count() ;i++){
                    UID objectUID = (UID)objects.objectAtIndex(i);
                    UID keyUID = (UID)keys.objectAtIndex((i));
                    NSObject fetchObject = this.objectByCFUID(objectUID.getInt());
                    // A key that does not decode to an NSString throws ClassCastException.
                    NSString fetchKey = (NSString)this.objectByCFUID(keyUID.getInt());
                    if (fetchKey != null && fetchObject != null)
                        finalDict.put(fetchKey.getContent(), fetchObject);
                }
                d = finalDict;

            }
            else if (classes.containsObject(new NSString("WOLObject"))) {
                Log.v("wolengine", "WOLObject acquire");
                // The constructor receives this unarchiver, whose currentStorage is the record at
                // this index.
                d = new WOLObject((this));
            }
            else if (classes.containsObject(new NSString("WOLMaterial"))) {
                Log.v("wolengine", "WOLMaterial acquire");
                d = new WOLMaterial(this);
            }
            else if (classes.containsObject(new NSString("WOLGroup"))) {
                d = new WOLGroup(this);
            }
            else if (classes.containsObject(new NSString("WOLPin"))) {
                Log.v("wolengine", "WOLPin acquire");
                d = new WOLPin(this);
            }
            else if (classes.containsObject(new NSString("NSData"))) {
                NSData data = (NSData)dict.objectForKey("NS.data");
                d = data;

            }
            else if (classes.containsObject(new NSString("NSMutableString"))) {
                NSString string = (NSString)dict.objectForKey("NS.string");
                d = string;
            }
            else{
                // Unknown classes yield null, which the array branch then skips.
                Log.v("wolengine", "!!!! warning empty if operator (parseObjectForDictAndIndex) class - " + classes);
            }
        }
        return d;
    }

    /**
     * A UID value is resolved into its decoded object: "groups" holding UID 12 returns whatever
     * objects[12] decodes to. Inline values are returned as stored.
     */
    public NSObject objectForKey(String key) {
        Class _UID = UID.class;
        NSObject objPresent = this.currentStorage.objectForKey(key);
        if (_UID.isInstance(objPresent)) {
            UID u = (UID) objPresent;
            return this.objectByCFUID(u.getInt());
        }
        else {
            return objPresent;
        }
    }

}
