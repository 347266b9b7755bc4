/*
 * Holds a texture's id, target, width and height as public ints; the no-argument constructor
 * leaves all four at zero.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

public class WOLTexture {
    public int mTextureID      = 0;
    public int mTarget         = 0;
    public int mWidth          = 0;
    public int mHeight         = 0;

    public WOLTexture(int texID, int target, int width, int height){
        this.mTarget         = target;
        this.mTextureID      = texID;
        this.mWidth          = width;
        this.mHeight         = height;
    }

    public WOLTexture(){

    }

}
