/*
 * Holds one mesh group read from an unarchived model: interleaved vertex bytes, an index buffer of
 * 16- or 32-bit indices, flags for texture, tangent and primitive type, and bounds from which a
 * center point is taken. The constructor reads the fields, works out the vertex stride, samples 50
 * vertices into vd and uploads both byte arrays to GL buffers, so it must run with a current GL
 * context. Afterwards, updateTexture resolves the material and textures through the parent
 * WOLObject. render or selectingRender then set uniforms on the parent's shader program, bind
 * vertex attributes and draw.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.opengl.GLES20;

import com.zenlevio.imuscle.wolengine.BinaryParser.BinaryPropertyListWriter;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSData;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSNumber;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSObject;
import com.zenlevio.imuscle.wolengine.BinaryParser.NSString;
import com.zenlevio.imuscle.wolengine.GLKMath;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.*;

public class WOLGroup extends NSObject {
    public WOLMaterial material;
    public NSData groupData;
    public NSData indicesData;

    public NSNumber useShortIndices;
    public NSNumber triangles;
    public NSNumber hasTangent;
    public NSNumber noTexture;

    public String materialName;
    public String name;
    /**
     * Parsed from text and read as rows of three; the first two values of each row are averaged
     * into centerVector3.
     */
    public float[] boundsMatrix3;
    public float[] bestViewMatrix4;
    public float[] centerVector3 = new float[3];
    public boolean isSelected;

    private WOLObject parent;

    WOLTexture texture;
    WOLTexture normalTexture;

    /**
     * Stride of one interleaved vertex: 24 bytes for position and normal, 32 with two texture
     * floats, and 44 with a three-float tangent.
     */
    private int bytesPerVertex = 24;
    private boolean drawable = true;

    int vertexesBufferObject;
    int indecesBufferObject;

    private float[] color;
    private float[] normalizedColor;

    final static int takePoints = 50;
    /**
     * Sample vertices spread evenly over the index buffer, filled by setupVD.
     */
    private WOLVertexData[] vd = new WOLVertexData[takePoints];

    private static final int sizeOfInt   =  4;
    private static final int sizeOfShort   =  2;

    /**
     * Create an object by reading it from the specified unarchiver.
     */
    public WOLGroup(WOLUnarchiver unarchiver) {
        groupData = (NSData)unarchiver.objectForKey("group");
        indicesData = (NSData)unarchiver.objectForKey("indicesData");

        useShortIndices = (NSNumber)unarchiver.objectForKey("useShortIndices");
        triangles = (NSNumber)unarchiver.objectForKey("triangles");
        hasTangent = (NSNumber)unarchiver.objectForKey("hasTangent");
        noTexture = (NSNumber)unarchiver.objectForKey("noTexture");
        materialName = ((NSString)unarchiver.objectForKey("materialName")).toString();
        name = ((NSString)unarchiver.objectForKey("name")).toString();
        boundsMatrix3 = GLKMath.getFloatArrayfromString(((NSString)unarchiver.objectForKey("bounds")).toString());
        bestViewMatrix4 = GLKMath.getFloatArrayfromString(((NSString)unarchiver.objectForKey("bestViewMatrix")).toString());

        // Midpoint per axis: values -2 and 4 give 1.
        centerVector3[0] = (boundsMatrix3[0] + boundsMatrix3[1])/2;
        centerVector3[1] = (boundsMatrix3[3] + boundsMatrix3[4])/2;
        centerVector3[2] = (boundsMatrix3[6] + boundsMatrix3[7])/2;

        isSelected = false;

        // A tangent selects the full 44-byte layout even when noTexture is set, because the
        // tangent is read at byte 32.
        if (hasTangent.boolValue() == true)
            bytesPerVertex = 44;
        else if (noTexture.boolValue() == false)
            bytesPerVertex = 32;

        // setupVD reads vertices through the index buffer, and setupBuffer makes GL calls.
        setupVD();
        setupBuffer();

    }

    private void setupVD()
    {
        int allCount = indexCount();
        // With no indices, every vd slot stays null.
        if (allCount == 0) { return; }

        // With fewer than 50 indices, every slot gets the vertex at index position 0.
        if (takePoints > allCount)
        {
            for (int i = 0; i < takePoints; i++)
            {
                vd[i] = vertexDataByIterator(0);
            }
            return;
        }

        for (int i = 0; i < takePoints; i++)
        {
            // Positions are evenly spaced: with 200 indices, slot 10 reads position 200 * 10 / 50
            // = 40.
            int index = (int)((float)allCount*((float)i/(float)takePoints));

            // Keeps the position at the last valid entry.
            if ( index == allCount ) index--;

            vd[i] = vertexDataByIterator(index);

        }

    }

    /**
     * Indices of 50 and above return the last sample.
     */
    public WOLVertexData vd(int index)
    {

        if ( index >= takePoints)
        {
            index = takePoints - 1;
        }

        return vd[index];
    }


    /**
     * Return the vertex referenced by the given position in the index buffer.
     * Example byIterator 0 - return first vertex.
     */
    public WOLVertexData vertexDataByIterator(int iterator)
    {
        // Empty vertex data yields a blank vertex instead of reading indices.
        if (groupData.length() == 0) { return new WOLVertexData(); }

        int sizeOfIndex = sizeOfInt;
        if ( useShortIndices.boolValue() == true) { sizeOfIndex = sizeOfShort; }

        // Index entries are 2 or 4 bytes wide, so position 3 with short indices is read at byte 6.
        int index = WOLUtils.byteArrayToIntWithLength(indicesData.bytes(), iterator*sizeOfIndex, sizeOfIndex);
        return vertexDataByIndex(index);
    }


    /**
     * Return an vertex by buffer index.
     */
    public WOLVertexData vertexDataByIndex(int index)
    {
        if (groupData.length() == 0) { return new WOLVertexData(); }
        int lenPerOneVertexData = bufferSize();

        // Vertex n starts at n times the stride; vertex 5 with a 32-byte stride starts at byte
        // 160.
        int startIndex = index*lenPerOneVertexData;
        // Returns null when the start offset lies past the end of groupData.
        if (startIndex > groupData.length())
        {
            return null;
        }

        WOLVertexData result = new WOLVertexData();
        int position = 0;
        int len = 12; // float x,y,z
        ByteBuffer vertexBuffer = ByteBuffer.allocate(len);
        groupData.getBytes(vertexBuffer, startIndex + position, len);
        vertexBuffer.position(0);
        // Floats are decoded in the device's native byte order.
        vertexBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vBuff = vertexBuffer.asFloatBuffer();
        vBuff.position(0);
        result.vertex = new float[vBuff.limit()];
        vBuff.get(result.vertex);
        vertexBuffer.limit(0);
        position = len;

        len = 12; // float x,y,z
        vertexBuffer = ByteBuffer.allocate(len);
        groupData.getBytes(vertexBuffer, startIndex + position, len);
        vertexBuffer.position(0);
        vertexBuffer.order(ByteOrder.nativeOrder());
        vBuff = vertexBuffer.asFloatBuffer();
        vBuff.position(0);
        result.normal = new float[vBuff.limit()];
        vBuff.get(result.normal);
        position += len;

        // Texture coordinates, when present, follow the normal at byte 24.
        if (!noTexture.boolValue())
        {
            len = 8; // float
            vertexBuffer = ByteBuffer.allocate(len);
            groupData.getBytes(vertexBuffer, startIndex + position, len);
            vertexBuffer.position(0);
            vertexBuffer.order(ByteOrder.nativeOrder());
            vBuff = vertexBuffer.asFloatBuffer();
            vBuff.position(0);
            result.texCoord = new float[vBuff.limit()];
            vBuff.get(result.texCoord);
        }

        if (hasTangent.boolValue())
        {
            len = 12; // float x,y,z
            vertexBuffer = ByteBuffer.allocate(len);
            // tangent always sits after the texture coordinate slot
            groupData.getBytes(vertexBuffer, startIndex + 32, len);
            vertexBuffer.position(0);
            vertexBuffer.order(ByteOrder.nativeOrder());
            vBuff = vertexBuffer.asFloatBuffer();
            vBuff.position(0);
            result.tangent = new float[vBuff.limit()];
            vBuff.get(result.tangent);
        }

        vertexBuffer.limit(0);
        return result;
    }


    /**
     * Vertex data length in bytes.
     */
    int bufferSize()
    {
        return  bytesPerVertex;
    }
    /**
     * Byte length divided by index width: 600 bytes of short indices give 300. This count sizes
     * both the sampling and the draw call.
     */
    private int indexCount()
    {
        if (useShortIndices.boolValue()) {
            return indicesData.length() / 2;
        }
        return indicesData.length() / 4;
    }

    /**
     * Update texture.
     */
    public void updateTexture()
    {
        // setParent must have run, and the material must exist under this name, because render
        // reads its colors.
        material = (WOLMaterial)parent.getMaterials().objectForKey(materialName);
        String textureName = material.textureFilename.toString();
        texture = TextureManager.getInstance().textureForFileName(textureName);
        // The normal map is looked up by the texture filename prefixed with normals_; render binds
        // it only if the color texture was found too.
        normalTexture = TextureManager.getInstance().textureForFileName("normals_"+textureName);

    }

    /**
     * Uploads both byte arrays into newly generated static GL buffers; each call creates new
     * buffer names and needs the GL thread.
     */
    public void setupBuffer()
    {
        // Allocate a buffer.
        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(groupData.length());
        // The bytes are copied into a direct buffer whose position is then rewound, so
        // glBufferData reads from the start.
        groupData.getBytes(vertexBuffer, groupData.length());
        vertexBuffer.position(0);
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect(indicesData.length());
        indicesData.getBytes(indexBuffer, indicesData.length());
        indexBuffer.position(0);
        int[] vbo = new int[1];
        int[] indbo = new int[1];
        glGenBuffers(1, vbo, 0);
        glGenBuffers(1, indbo, 0);
        vertexesBufferObject = vbo[0];
        indecesBufferObject = indbo[0];

        glBindBuffer(GL_ARRAY_BUFFER, vertexesBufferObject);
        glBufferData(GL_ARRAY_BUFFER, groupData.length() , vertexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indecesBufferObject);
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indicesData.length() , indexBuffer, GL_STATIC_DRAW);
        // Both bindings are cleared so the next group's calls start unbound.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);

        // Clean
        vertexBuffer.limit(0);
        indexBuffer.limit(0);
    }

    /**
     * Points shader attributes into this group's vertex buffer with the shared stride: position at
     * location 0, byte 0; normal at byte 12; texture coordinates at byte 24; tangent at byte 32.
     */
    private void bindVertexBufferAttributes()
    {
        int stride = bytesPerVertex;
        glBindBuffer(GL_ARRAY_BUFFER, vertexesBufferObject);
        // index is first the position location 0, then a float counter turned into byte offsets by
        // multiplying by 4.
        int index = 0;
        glEnableVertexAttribArray(index);
        glVertexAttribPointer(index, 3, GL_FLOAT, false, stride, index * 4);
        index += 3;
        glEnableVertexAttribArray(WOLConstants.WOL_VERTEX_NORMAL);
        glVertexAttribPointer(WOLConstants.WOL_VERTEX_NORMAL, 3, GL_FLOAT, false, stride, index * 4);
        index += 3;

        if (!noTexture.boolValue())
        {
            glEnableVertexAttribArray(WOLConstants.WOL_TEXTURE_COORDINATES);
            glVertexAttribPointer(WOLConstants.WOL_TEXTURE_COORDINATES, 2, GL_FLOAT, false, stride, index * 4);
        }

        if (hasTangent.boolValue()) {
            glEnableVertexAttribArray(WOLConstants.WOL_VERTEX_TANGENT);
            glVertexAttribPointer(WOLConstants.WOL_VERTEX_TANGENT, 3, GL_FLOAT, false, stride, 32);
        }
    }

    /**
     * Draws using the element buffer and the array buffer that bindVertexBufferAttributes left
     * bound. A null or false triangles flag means triangle strips. Both bindings are cleared
     * afterwards.
     */
    public void bindAndDrawBuffers()
    {
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indecesBufferObject);
        glDrawElements(triangles != null && triangles.boolValue() ? GL_TRIANGLES : GL_TRIANGLE_STRIP, indexCount(), useShortIndices.boolValue() ? GL_UNSIGNED_SHORT : GL_UNSIGNED_INT, 0);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
    }



    /**
     * Draws the group in the flat color from setColor with texturing off, so setColor must have
     * run. The parent's program must be current, because glUniform writes to the current program.
     */
    public void selectingRender()
    {
        if (!drawable) { return; }

        bindVertexBufferAttributes();

        int program = parent.shader.mProgramHandle;

        int uniformValueLocation;
        uniformValueLocation = GLES20.glGetUniformLocation(program, "fragmentUseTexture");
        glUniform1i(uniformValueLocation, 0);

        uniformValueLocation = GLES20.glGetUniformLocation(program, "selectingAmbient");
        glUniform4f(uniformValueLocation, normalizedColor[0], normalizedColor[1], normalizedColor[2], normalizedColor[3]);

        bindAndDrawBuffers();
    }

    /**
     * Needs updateTexture to have set material, and the parent's program to be current.
     */
    public void render()
    {
        if (!drawable) { return; }

        bindVertexBufferAttributes();

        int program = parent.shader.mProgramHandle;

        int uniformValueLocation;
        uniformValueLocation = GLES20.glGetUniformLocation(program, "MaterialSource.ambient");

        // A selected group takes its ambient from the parent's selection color, and the shader's
        // selection uniform, if present, gets the parent's selected type. Otherwise it uses the
        // material ambient and 0.
        if (isSelected)
        {
            float[] selectingAmbient = parent.getSelectionColor();
            GLES20.glUniform4f(uniformValueLocation, selectingAmbient[0], selectingAmbient[1], selectingAmbient[2], selectingAmbient[3]);
            if (parent.shader.selected > 0) {
                int type = parent.getSelectedType();
                glUniform1i(parent.shader.selected,   type);
            }

        }
        else {
            GLES20.glUniform4f(uniformValueLocation, material.ambient[0], material.ambient[1], material.ambient[2], material.ambient[3]);
            if (parent.shader.selected > 0) {
                glUniform1i(parent.shader.selected,   0);
            }
        }

        uniformValueLocation = GLES20.glGetUniformLocation(program, "MaterialSource.diffuse");
        GLES20.glUniform4f(uniformValueLocation, material.diffuse[0], material.diffuse[1], material.diffuse[2], material.diffuse[3]);

        uniformValueLocation = GLES20.glGetUniformLocation(program, "MaterialSource.specular");
        GLES20.glUniform4f(uniformValueLocation, material.specular[0], material.specular[1], material.specular[2], material.specular[3]);

        uniformValueLocation = GLES20.glGetUniformLocation(program, "MaterialSource.shininess");
        GLES20.glUniform1f(uniformValueLocation, material.shininess);

        uniformValueLocation = GLES20.glGetUniformLocation(program, "fragmentUseTexture");
        // Set to 1 even when no texture was found.
        glUniform1i(uniformValueLocation, 1);

        // The color texture goes on unit 0 and the normal map on unit 1, matching the sampler
        // uniforms.
        if (texture != null) {
                glUniform1i(glGetUniformLocation(program, "color_texture"), 0);
                glActiveTexture(GL_TEXTURE0);
                glBindTexture(texture.mTarget, texture.mTextureID);
            if (normalTexture != null) {
                glUniform1i(glGetUniformLocation(program, "normal_texture"), 1);
                glActiveTexture(GL_TEXTURE1);
                glBindTexture(normalTexture.mTarget, normalTexture.mTextureID);
            }

        }

        bindAndDrawBuffers();
    }

    /**
     * Writes an empty element with none of the group's data.
     */
    @Override
    public void toXML(StringBuilder sb, int level) {
        indent(sb, level);
        sb.append("<wolgroup>");
        sb.append("</wolgroup>");
    }

    @Override
    public void toBinary(BinaryPropertyListWriter out) throws IOException {
        // Writes only this one byte and none of the group's fields.
        out.write(0x77);
    }
    protected void toASCII(StringBuilder sb, int level) {
    indent(sb, level);
    }
    protected void toASCIIGnuStep(StringBuilder sb, int level) {
    indent(sb, level);
    }

    public WOLObject getParent() {
        return parent;
    }

    public void setParent(WOLObject parent) {
        this.parent = parent;
    }

    public float[] getColor()
    {
        return color;
    }

    /**
     * Copies the first four components and keeps a 0..1 copy: 255 becomes 1.0 and 51 becomes 0.2.
     * The input needs at least four values.
     */
    public void setColor(float[] color)
    {
        this.color = new float[4];
        this.normalizedColor = new float[4];
        for (int i = 0; i < normalizedColor.length; i++)
        {
            this.color[i] = color[i];
            this.normalizedColor[i] = color[i]/255.0f;
        }
    }

    public boolean isDrawable() {
        return drawable;
    }

    /**
     * false makes render and selectingRender return without drawing.
     */
    public void setDrawable(boolean drawable) {
        this.drawable = drawable;
    }
}
