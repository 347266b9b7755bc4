/*
 * Holds the WOLObjects of one model and runs buffer setup, selection drawing and normal drawing
 * over all of their groups. Every slot must be filled before these loops run, because each loop
 * dereferences every entry.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

public class WOLModel {
    public WOLObject[] objects;
    public WOLModel(int count)
    {
        objects = new WOLObject[count];
    }

    public void reloadTexturesFromPack()
    {
        for (int i = 0; i < objects.length; i++)
        {
            objects[i].reloadTexturesFromPack();
        }
    }

    public void setupGroupsBuffers()
    {
        for (int i = 0; i < objects.length; i++)
        {
            WOLObject object = objects[i];
            // Each object's program is made current first, because its groups set uniforms with
            // glUniform, which writes to the current program.
            object.shader.useProgram();
            for (int j = 0; j < object.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(j);
                // Uploads the group's buffers again and resolves its material and textures, so
                // this needs the GL thread.
                group.setupBuffer();
                group.updateTexture();

            }
        }
    }

    public void selectingRender()
    {
        for (int i = 0; i < objects.length; i++)
        {
            WOLObject object = objects[i];
            object.shader.useProgram();
            for (int j = 0; j < object.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(j);
                group.selectingRender();

            }
        }
    }
    public void render()
    {
        for (int i = 0; i < objects.length; i++)
        {
            WOLObject object = objects[i];
            object.shader.useProgram();
            for (int j = 0; j < object.getGroups().count(); j++) {

                WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(j);
                group.render();
            }
        }
    }


}
