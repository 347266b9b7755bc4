/*
 * Fixed indices for the four vertex attributes, numbered 0 to 3: position, normal, tangent,
 * texture coordinates.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

public class WOLConstants {
    public final static int WOL_VERTEX_POSITION = 0;
    public final static int WOL_VERTEX_NORMAL = 1;
    public final static int WOL_VERTEX_TANGENT = 2;
    public final static int WOL_TEXTURE_COORDINATES = 3;
}
