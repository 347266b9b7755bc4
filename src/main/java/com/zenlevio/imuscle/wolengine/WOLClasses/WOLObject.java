/*
 * Builds a model object from one archive record read through a WOLUnarchiver. It loads groups,
 * pins, materials and a bounds string. Each group then gets a link back to this object, a texture
 * update and the next color from a counter kept in the TextureManager singleton. After that, pins
 * resolve their group index against the groups just loaded. The serialization overrides write no
 * fields, and the accessors hand out the stored references themselves.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.util.Log;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListWriter;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSArray;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSDictionary;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;
import com.zenlevio.imuscle.wolengine.GLKMath;

import java.io.IOException;

public class WOLObject extends NSObject {

    /**
     * Elements are cast to WOLGroup in the constructor.
     */
    private NSArray groups;
    private NSDictionary materials;

    /**
     * Elements are cast to WOLPin in the constructor.
     */
    private NSArray pins;
    /**
     * Stays 0 until set from an int or from a string parsed with Integer.parseInt.
     */
    private int selectedType = 0;
    private float[] selectionColor = {0.123f, 0.532f, 0.057f, 1.0f};

    /**
     * Float array parsed from the record's "bounds" string by GLKMath.
     */
    public float[] boundsMatrix3;
    public WOLShader shader;
    public int shaderType;
    /**
     * Null by default; reloadTexturesFromPack passes it to TextureManager together with
     * texturePackInAssets, so set both first.
     */
    public String texturePackPath = null; // путь к папке с текстурами
    public boolean texturePackInAssets = false;

    /**
     * Reads the keys "groups", "pins", "materials" and "bounds" with no null checks, so a record
     * lacking any of them throws here.
     */
    public WOLObject(WOLUnarchiver unarchiver) {
        this.groups = (NSArray)unarchiver.objectForKey("groups");
        this.pins = (NSArray)unarchiver.objectForKey("pins");
        this.materials = (NSDictionary)unarchiver.objectForKey("materials");
        this.boundsMatrix3 = GLKMath.getFloatArrayfromString(((NSString)unarchiver.objectForKey("bounds")).toString());

        // Groups are processed in array order, so group i receives the color after i+1 decrements
        // of the shared counter.
        for (int i = 0; i < this.groups.count(); i++) {
            WOLGroup group = (WOLGroup)this.groups.objectAtIndex(i);
            group.setParent(this);
            group.updateTexture();
            float[] generatedColor = this.generateColor();
            group.setColor(generatedColor);
        }

        // Runs after groups are assigned, because restoreRelatedGroup looks up indices through
        // getGroups on this object.
        for (int i_pin = 0; i_pin < this.pins.count(); i_pin++) {
            WOLPin pin = (WOLPin)this.pins.objectAtIndex(i_pin);
            pin.restoreRelatedGroup(this);
        }

        Log.v("wolengine", "materials : keys - " + this.materials.allKeys().toString() + "\n objects - " + this.materials.values().toString());
    }

    public void reloadTexturesFromPack() {
        TextureManager.getInstance().loadTexturesFromPackWithPath(this.texturePackPath, this.texturePackInAssets);
    }

    // следующий цвет группы: уменьшает общий счётчик цвета в TextureManager с переносом по компонентам
    private float[] generateColor() {
        // This is the TextureManager's own array object, so the decrements below change it in
        // place, and the returned value is that same instance.
        float[] currentColor = TextureManager.getInstance().globalColor;
        // Worked example: {10, 0, 5, 1} becomes {8, 0, 5, 1}. From {0, 0, 5, 1}, component 0 drops
        // to -2 and wraps to 254, component 1 also wraps to 254, and component 2 becomes 3.
        // Component 3 is decremented but never wrapped.
        currentColor[0] -= 2.0f;
        if (currentColor[0] < 0.0f) {
            currentColor[0] = 254.0f;
            currentColor[1] -= 2.0f;
            if(currentColor[1] < 0.0f) {
                currentColor[1] = 254.0f;
                currentColor[2] -= 2.0f;
                if(currentColor[2] < 0.0f) {
                    currentColor[2] = 254.0f;
                    currentColor[3] -= 2.0f;
                }
            }
        }
        TextureManager.getInstance().globalColor = currentColor;
        return currentColor;
    }


    @Override
    protected void toXML(StringBuilder xml, int level) {
        indent(xml, level);
        // Produces an empty wolobject element; no fields are written.
        xml.append("<wolobject>");
        xml.append("</wolobject>");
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

    /**
     * Returns the field itself, so a caller's changes affect this object.
     */
    public NSDictionary getMaterials() {
        return this.materials;
    }

    public void setMaterials(NSDictionary m) { this.materials = m; }

    public NSArray getGroups() {
        return this.groups;
    }

    public void setGroups(NSArray g) {
        this.groups = g;
    }

    public float[] getSelectionColor() {
        return this.selectionColor;
    }

    public void setSelectionColor(float[] color) { this.selectionColor = color; }
    /**
     * A null string is ignored and the previous color kept.
     */
    public void setSelectionColor(String color) {
        if (color == null)
            return;
        this.selectionColor = GLKMath.getFloatArrayfromString(color);
    }


    public int getSelectedType() { return this.selectedType; }

    public void setSelectedType(int type) {
        this.selectedType = type;
    }
    /**
     * A null string is ignored; a non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void setSelectedType(String type) {
        if (type == null)
            return;

        this.selectedType = Integer.parseInt(type);
    }


    public NSArray getPins() {
        return this.pins;
    }

    /**
     * Replacing the pins does not re-resolve their related groups.
     */
    public void setPins(NSArray p) {
        this.pins = p;
    }




}
