/*
 * Holds one pin read from an archive record: its text fields, a translate vector, a type and
 * integer indices of the groups it refers to. The indices stay as numbers until
 * restoreRelatedGroup or restoreRelatedGroups resolves them against a parent WOLObject's groups,
 * skipping out-of-range values. Only pins of type pinJoint read the extra relatedGroups index
 * list.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListWriter;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSNumber;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;
import com.zenlevio.imuscle.wolengine.GLKMath;

import java.io.IOException;
import java.util.ArrayList;

public class WOLPin extends NSObject {

    public static final int pinDefault = 0;
    /**
     * Compared with type in the constructor to decide whether "relatedGroups" is read.
     */
    public static final int pinJoint = 1;

    public String name;
    public String latinName;
    public String description;
    public String identifier;

    public int type;
    public float translate[];
    /**
     * Null until restoreRelatedGroup finds an in-range index.
     */
    public WOLGroup relatedGroup;


    private int relatedGroupInt;
    private ArrayList<WOLGroup> relatedGroups;
    /**
     * Set only for joint pins, and cleared once restoreRelatedGroups has consumed it.
     */
    private NSArray relatedGroupsIntArray      = null;

    /**
     * Each key is dereferenced without a null check, and every pin type needs a numeric
     * "relatedGroup".
     */
    public WOLPin(WOLUnarchiver u) {
        this.identifier = ((NSString)u.objectForKey("identifier")).toString();
        this.name = ((NSString)u.objectForKey("name")).toString();
        this.latinName = ((NSString)u.objectForKey("latinName")).toString();
        this.description = ((NSString)u.objectForKey("description")).toString();
        this.translate = GLKMath.getFloatArrayfromString(((NSString)u.objectForKey("translate")).toString());
        this.type = ((NSNumber)u.objectForKey("type")).intValue();

        this.relatedGroupInt = ((NSNumber)u.objectForKey("relatedGroup")).intValue();
        if(this.type==pinJoint)
            this.relatedGroupsIntArray = (NSArray)u.objectForKey("relatedGroups");
    }

    public void restoreRelatedGroup(WOLObject parent){
        // With 5 groups, an index of -1 or 5 returns early and leaves relatedGroup unchanged.
        if(this.relatedGroupInt <0 || this.relatedGroupInt>=parent.getGroups().count()) return;
        this.relatedGroup = (WOLGroup)parent.getGroups().objectAtIndex(this.relatedGroupInt);
    }

    public void restoreRelatedGroups(WOLObject parent) {
        // A second call returns here because the index array was cleared below, so the list built
        // by the first call is kept.
        if (this.relatedGroupsIntArray==null) return;
        this.relatedGroups = new ArrayList<>();
        for (int i=0;i<this.relatedGroupsIntArray.count();i++){
            int idx = ((NSNumber)this.relatedGroupsIntArray.objectAtIndex(i)).intValue();
            // Out-of-range indices are dropped: indices [0, 7, 2] with 4 groups yield groups 0 and
            // 2 only.
            if( idx < 0 || idx >= parent.getGroups().count() ) continue;
            WOLGroup scannedGroup = (WOLGroup)parent.getGroups().objectAtIndex(idx);
            this.relatedGroups.add(scannedGroup);
        }
        this.relatedGroupsIntArray = null; /* не нужен больше массив айдишников, разгружаем память */
    }

    @Override
    protected void toXML(StringBuilder xml, int level) {
        indent(xml, level);
        xml.append("<wolpin>");
        xml.append("</wolpin>");
    }

    @Override
    protected void toBinary(BinaryPropertyListWriter out) throws IOException {
        // Writes only the single byte 0x77.
        out.write(0x77);
    }

    @Override
    protected void toASCII(StringBuilder ascii, int level) {
        indent(ascii, level);
    }

    @Override
    protected void toASCIIGnuStep(StringBuilder ascii, int level) {
        indent(ascii, level);
    }

}
