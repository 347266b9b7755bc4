/*
 * Material record read from an unarchiver: name, texture filename, shininess, optical density,
 * transparency, and ambient, diffuse and specular colors. The colors arrive as strings and are
 * parsed into float arrays by GLKMath. WOLGroup looks materials up by name, loads textures by
 * textureFilename, and sends the first four values of each color plus shininess to its shader.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListWriter;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSNumber;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;
import com.zenlevio.imuscle.wolengine.GLKMath;

import java.io.IOException;

public class WOLMaterial extends NSObject {

    NSString name;
    public NSString textureFilename;
    public float shininess;
    float optical_density;
    float transparency;
    int ilum;
    public float[] ambient;
    public float[] diffuse;
    public float[] specular;

    public WOLMaterial(WOLUnarchiver unarchiver)
    {
        name = (NSString)unarchiver.objectForKey("name");
        textureFilename =(NSString)unarchiver.objectForKey("textureFilename");
        // Numeric entries are unboxed immediately, so each key must be present as an NSNumber.
        shininess = ((NSNumber)unarchiver.objectForKey("shininess")).floatValue();
        optical_density = ((NSNumber)unarchiver.objectForKey("optical_density")).floatValue();
        transparency = ((NSNumber)unarchiver.objectForKey("transparency")).floatValue();
        unarchiver.objectForKey("diffuse");

        NSString sAmbient = (NSString)unarchiver.objectForKey("ambient");
        NSString sDiffuse = (NSString)unarchiver.objectForKey("diffuse");
        NSString sSpecular = (NSString)unarchiver.objectForKey("specular");
        // WOLGroup.render reads four components from each parsed color.
        ambient = GLKMath.getFloatArrayfromString(sAmbient.toString());
        diffuse = GLKMath.getFloatArrayfromString(sDiffuse.toString());
        specular = GLKMath.getFloatArrayfromString(sSpecular.toString());
    }

    @Override
    public void toXML(StringBuilder sb, int level) {
        indent(sb, level);
        sb.append("<wolmaterial>");
        sb.append("</wolmaterial>");
    }

    @Override
    public void toBinary(BinaryPropertyListWriter out) throws IOException {
        // Writes only this one byte and none of the material's fields.
        out.write(0x77);
    }
    protected void toASCII(StringBuilder sb, int level) {
        indent(sb, level);
    }
    protected void toASCIIGnuStep(StringBuilder sb, int level) {
        indent(sb, level);
    }

}
