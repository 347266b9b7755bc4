/*
 * Holds vertex, normal, texCoord and tangent float arrays, zero-filled by the constructor at
 * lengths three, three, two and three.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

public class WOLVertexData {

    public float vertex[];
    public float normal[];
    public float texCoord[];
    public float tangent[];

    public WOLVertexData() {
        this.vertex     = new float[]{0.0f, 0.0f, 0.0f, };
        this.normal     = new float[]{0.0f, 0.0f, 0.0f, };
        this.texCoord   = new float[]{0.0f, 0.0f, };
        this.tangent    = new float[]{0.0f, 0.0f, 0.0f, };
    }

}
