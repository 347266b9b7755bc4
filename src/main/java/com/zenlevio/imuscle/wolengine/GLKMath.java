/*
 * Static helpers for 3D math on plain float arrays: 4x4 matrices are 16 floats in column-major
 * order (index column*4+row, translation at 12..14, the layout android.opengl.Matrix uses), 3x3
 * matrices are 9 floats, vectors have 3 or 4 floats, and quaternions are {x, y, z, w}. Each helper
 * that returns an array allocates a new one and leaves its inputs untouched, except the near/far
 * point helpers, which write z into the caller's point. Higher-level helpers are built from lower
 * ones: slerp normalizes, scales and adds quaternions; inverse-transpose inverts then transposes;
 * rotation extraction divides by per-axis scale; unprojection multiplies a matrix by a vector and
 * then divides by w. The class holds no state, so calls may come in any order. A few extra helpers
 * parse brace-wrapped number strings and compare float arrays element by element.
 */
package com.zenlevio.imuscle.wolengine;

import android.graphics.PointF;
import android.opengl.Matrix;

public class GLKMath     {

    /**
     * Only the first three entries are read, so a 4-vector can be passed; the result always has
     * length 3.
     */
    public static float[] GLKVector3Negate(float[] source )
    {
        float x = -source[0] ;
        float y = -source[1] ;
        float z = -source[2] ;
        float[] result = {x,y,z};


        return result;
    }

    /**
     * Gives the inverse-transpose of a 3x3 matrix, the usual way to transform normals when the 3x3
     * part has non-uniform scale. A singular input comes back from GLKMatrix3Invert as identity,
     * and its transpose is identity too.
     */
    public static float[] GLKMatrix3InvertAndTranspose(float[] matrix, boolean inverted )
    {
        return GLKMatrix3Transpose(GLKMatrix3Invert(matrix, inverted ));
    }

    /**
     * Multiplies column 0 by sx, column 1 by sy and column 2 by sz, and copies column 3
     * (translation). This equals matrix * scale(sx, sy, sz), so the scale acts in the object's
     * local axes before the existing transform; identity with sx=2 gives column 0 = (2,0,0,0).
     */
    public static  float[] GLKMatrix4Scale(float[] matrix, float sx, float sy, float sz )
    {

        float m11 = matrix[0] * sx;
        float m12 = matrix[1] * sx;
        float m13 = matrix[2] * sx;
        float m14 = matrix[3] * sx;
        float m21 = matrix[4] * sy;
        float m22 = matrix[5] * sy;
        float m23 = matrix[6] * sy;
        float m24 = matrix[7] * sy;
        float m31 = matrix[8] * sz;
        float m32 = matrix[9] * sz;
        float m33 = matrix[10] * sz;
        float m34 = matrix[11] * sz;
        float m41 = matrix[12];
        float m42 = matrix[13];
        float m43 = matrix[14];
        float m44 = matrix[15];

        float[] result = {
                m11, m12, m13, m14,
                m21, m22, m23, m24,
                m31, m32, m33, m34,
                m41, m42, m43, m44 };
        return result;
    }

    public static  float[] GLKMatrix4MakeWithQuaternion(float[] q )
    {
        // Normalizing first means a non-unit input still yields a pure rotation; an all-zero
        // quaternion divides 1 by 0 and fills the matrix with NaN.
        q = GLKQuaternionNormalize( q );
        float x = q[0];
        float y = q[1];
        float z = q[2];
        float w = q[3];

        // The t-terms are pre-doubled products (2x, 2xw, 2xx and so on), so each entry below is a
        // single add or subtract. Example: 90 degrees about z, q = (0, 0, 0.7071, 0.7071), gives
        // tzz = twz = 1, so column 0 = (0, 1, 0) and column 1 = (-1, 0, 0): x turns into y.
        float tx  = 2 * x,  ty  = 2 * y,  tz = 2 * z;
        float twx = tx * w, twy = ty * w, twz = tz * w;
        float txx = tx * x, txy = ty * x, txz = tz * x;
        float tyy = ty * y, tyz = tz * y, tzz = tz * z;

        float [] result = {
                1 - tyy - tzz, txy + twz, txz - twy,0,
                txy - twz, 1 - txx - tzz, tyz + twx,0,
                txz + twy, tyz - twx, 1 - txx - tyy,0,
                0,0,0,1
        } ;

        return result;
    }

    /**
     * Only NaN makes the matrix invalid; infinities pass. Any length is accepted, and an empty
     * array counts as valid.
     */
    public static  boolean GLKMatrix4Valid(float[] m){

        boolean isValid = true;

        for (short i = 0; i < m.length; i++){
            if (isnan(m[i])) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    /**
     * On an identity matrix the translate step just places tx, ty, tz into entries 12..14; the 1
     * in pos is never read.
     */
    public static  float[] GLKMatrix4MakeTranslation(float tx, float ty, float tz){
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix,0);
        float[] pos = {tx, ty ,tz, 1};
        float[] m = GLKMatrix4TranslateWithVector4(modelMatrix, pos  );
        return m;
    }

    /**
     * Element-wise 4x4 difference; both arrays need at least 16 entries.
     */
    public static float[] GLKMatrix4Subtract(float[] left, float[] right){

        float[] result = {
                left[0] - right[0],
                left[1] - right[1],
                left[2] - right[2],
                left[3] - right[3],

                left[4] - right[4],
                left[5] - right[5],
                left[6] - right[6],
                left[7] - right[7],

                left[8] - right[8],
                left[9] - right[9],
                left[10] - right[10],
                left[11] - right[11],

                left[12] - right[12],
                left[13] - right[13],
                left[14] - right[14],
                left[15] - right[15]
        };
        return result;


    }
    /**
     * Element-wise 4x4 sum; both arrays need at least 16 entries.
     */
    public static  float[] GLKMatrix4Add(float[] left, float[] right){

        float[] result = {
                left[0] + right[0],
                left[1] + right[1],
                left[2] + right[2],
                left[3] + right[3],

                left[4] + right[4],
                left[5] + right[5],
                left[6] + right[6],
                left[7] + right[7],

                left[8] + right[8],
                left[9] + right[9],
                left[10] + right[10],
                left[11] + right[11],

                left[12] + right[12],
                left[13] + right[13],
                left[14] + right[14],
                left[15] + right[15]
        };
        return result;

    }
    /**
     * Element-wise 3x3 difference over the first 9 entries.
     */
    public static float[] GLKMatrix3Subtract(float[] left, float[] right){

        float[] result = {
                left[0] - right[0],
                left[1] - right[1],
                left[2] - right[2],

                left[3] - right[3],
                left[4] - right[4],
                left[5] - right[5],

                left[6] - right[6],
                left[7] - right[7],
                left[8] - right[8]

        };
        return result;

    }
        /**
         * Element-wise 3x3 sum over the first 9 entries.
         */
        public static float[] GLKMatrix3Add(float[] left, float[] right){

                float[] result = {
                        left[0] + right[0],
                        left[1] + right[1],
                        left[2] + right[2],

                        left[3] + right[3],
                        left[4] + right[4],
                        left[5] + right[5],

                        left[6] + right[6],
                        left[7] + right[7],
                        left[8] + right[8]

                };
                return result;

    }

    /**
     * Only the first 9 entries are read, so the result is always 3x3 even if a longer array is
     * passed.
     */
    public static float[] GLKMatrix3MultiplyScalar(float[] matrix, float multiplier){
        float[] answer = new float[9];
        for (short i = 0; i < 9; i++)
            answer[i] = matrix[i] * multiplier;

        return answer;

    }

    /**
     * Only the first 16 entries are read.
     */
    public static float[] GLKMatrix4MultiplyScalar(float[] matrix, float multiplier){
        float[] answer;
        answer = new float[16];
        for (short i = 0; i < 16; i++)
            answer[i] = matrix[i] * multiplier;

        return answer;

    }
    /**
     * Computes (sin((1-t)θ)·q0 + sin(tθ)·q1) / sin θ, where cos θ is the dot product of the
     * normalized inputs; t=0 gives q and t=1 gives r. Example: q = identity (0,0,0,1), r = 90°
     * about z (0,0,0.7071,0.7071), t=0.5: θ=π/4, both weights are sin(π/8)/sin(π/4)=0.5412, and
     * the sum (0,0,0.3827,0.9239) is 45° about z.
     */
    public static  float[] GLKQuaternionSlerp(float[] q,float[] r, float t )
    {

        float fCos=0;
        float fAngle=0;

        //Normalize the quaternions
        float[] q0 = GLKQuaternionNormalize(q);
        float[] q1 = GLKQuaternionNormalize(r);
        //calculate the dot product and set the sign to 1 to take shortest path always
        //calculate the half angle theta
        fCos = GLKQuaternionDotProduct(q0,q1);
        // q and -q are the same rotation, so negating r when the dot product is negative keeps θ
        // at or below 90 degrees and takes the shorter arc.
        if ( fCos < 0.0f )
        {
            fCos = -fCos;
            q1 = GLKQuaternionNegate(q1);
        }

        //Clamp below 1 so that sin(angle) stays non-zero
        if ( fCos > .9999f )
            fCos = .9999f;
        // With the clamp, nearly equal inputs give θ of about 0.0141 rad instead of 0, so the sin
        // θ divisor below stays non-zero and the result is still a weighted blend.
        fAngle = (float)Math.acos(fCos);
        double fLength = 1.0/Math.sin(fAngle);
        // Dividing both inputs by sin θ first and then multiplying by the weights is the same as
        // dividing the final sum, because every step is a scalar multiply.
        q0 = GLKQuaternionScale(q0,(float)fLength);
        q1= GLKQuaternionScale(q1,(float)fLength);
        // At t=0 this weight is sin θ, which cancels the earlier 1/sin θ to give exactly q0; it
        // falls to 0 at t=1. A t outside 0..1 extrapolates past the endpoints.
        fLength = Math.sin((1-t)*fAngle);
        q0 = GLKQuaternionScale(q0,(float)fLength);
        fLength = Math.sin(t * fAngle);
        q1=  GLKQuaternionScale(q1,(float)fLength);
        float [] ans = GLKQuaternionAdd(q0 , q1);
        return ans;

    }

    /**
     * Component-wise sum; slerp uses it to combine its two weighted inputs.
     */
    public static  float[] GLKQuaternionAdd(float[] q, float[] r) {
        float [] result =
                {   q[0] + r[0],
                        q[1] + r[1],
                        q[2] + r[2],
                        q[3] + r[3],
                };
        return result;
    }

    /**
     * Negating all four components gives the same rotation on the other side of the 4D sphere.
     */
    public static  float[] GLKQuaternionNegate(float[] q )
    {
        float [] result = {
                -q[0],
                -q[1],
                -q[2],
                -q[3],
        };

        return result;
    }

    /**
     * The 4D dot product; for unit quaternions it is the cosine of half the angle between the
     * rotations.
     */
    public static  float GLKQuaternionDotProduct(float[] q, float[] r )
    {
        float answer = q[0] * r[0] + q[1] * r[1] + q[2] * r[2] + q[3] * r[3];
        return answer;
    }

    /**
     * Post-multiplies by a translation: the new translation column is matrix * (x, y, z, 1), so
     * the offset is taken along the matrix's own axes. Example: a matrix that scales by 2 with
     * translation (1,0,0), given vector (3,0,0), gets result[12] = 2*3 + 1 = 7. The vector's
     * fourth entry is not read.
     */
    public static  float[] GLKMatrix4TranslateWithVector4(float[] matrix, float[] translationVector )
    {

        float[] result = new float[16];
        result[0] = matrix[0];
        result[1] = matrix[1];
        result[2] = matrix[2];
        result[3] = matrix[3];

        result[4] = matrix[4];
        result[5] = matrix[5];
        result[6] = matrix[6];
        result[7] = matrix[7];

        result[8] = matrix[8];
        result[9] = matrix[9];
        result[10] = matrix[10];
        result[11] = matrix[11];

        result[12] = matrix[0] * translationVector[0] + matrix[4] * translationVector[1] + matrix[8] * translationVector[2] + matrix[12];
        result[13] = matrix[1] * translationVector[0] + matrix[5] * translationVector[1] + matrix[9] * translationVector[2] + matrix[13];
        result[14] = matrix[2] * translationVector[0] + matrix[6] * translationVector[1] + matrix[10] * translationVector[2] + matrix[14];
        result[15] = matrix[15];
        return result;

    }

    /**
     * The length includes w, so a point with w=1 is longer than its xyz part alone.
     */
    public static  float GLKVector4Length(float[] vector)
    {
        double temp = vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2] + vector[3] * vector[3];
        float answer = (float) Math.sqrt(temp);
        return answer;
    }

    /**
     * Uses exact float equality, so any vector containing NaN never equals another vector, itself
     * included.
     */
    public static  boolean GLKVector4AllEqualToVector4(float[] vectorLeft, float[] vectorRight )
    {
        if (vectorLeft[0] == vectorRight[0]
                && vectorLeft[1] == vectorRight[1]
                && vectorLeft[2] == vectorRight[2]
                && vectorLeft[3] == vectorRight[3])
            return true;
        return false;
    }

    /**
     * Drops entries 3, 7, 11 and 12..15 (row 3 and column 3), keeping the upper-left 3x3 in the
     * same column-major order.
     */
    public static  float[] GLKMatrix4GetMatrix3(float[] matrix)
    {
        float[] result = new float[9];
        result[0] = matrix[0];
        result[1] = matrix[1];
        result[2] = matrix[2];

        result[3] = matrix[4];
        result[4] = matrix[5];
        result[5] = matrix[6];

        result[6] = matrix[8];
        result[7] = matrix[9];
        result[8] = matrix[10];

        return result;
    }

    /**
     * Inverts with the adjugate divided by the determinant. The adjugate is scaled by
     * GLKMatrix3Scale using the same factor on all three columns, which amounts to a plain scalar
     * multiply. Example: diag(2,4,5) has determinant 40 and adjugate diag(20,10,8), giving
     * diag(0.5,0.25,0.2).
     */
    public static float[] GLKMatrix3Invert(float[] matrix, boolean isInvertible)
    {

        float a = matrix[0];
        float b = matrix[1];
        float c = matrix[2];
        float d = matrix[3];
        float e = matrix[4];
        float f = matrix[5];
        float g = matrix[6];
        float h = matrix[7];
        float i = matrix[8];

        float determinant = a*(e*i  - f*h ) + b*(f*g - d*i) + c*(d*h - e*g);

       isInvertible = determinant != 0;
       float [] result = new float[9];

        // Only an exact zero determinant counts as singular; a tiny non-zero one still divides and
        // can produce very large entries.
        if (!isInvertible ){
            // 3x3 identity
            result[0] = 1;
            result[4] = 1;
            result[8] = 1;
            return result;
        }

        float [] adjugate = {e*i - f*h, c*h - b*i, b*f - c*e, f*g - d*i, a*i - c*g, c*d - a*f, d*h - e*g, b*g - a*h, a*e - b*d};

        result = GLKMatrix3Scale(adjugate, 1 / determinant, 1 / determinant, 1 / determinant);
        return result;
    }

    /**
     * Each group of three entries (one column) gets its own factor: sx for 0..2, sy for 3..5 and
     * sz for 6..8.
     */
    public static float[] GLKMatrix3Scale(float[] matrix, float sx, float sy, float sz) {
        float [] result =
                {
                        matrix[0] * sx, matrix[1] * sx,matrix[2] * sx,
                        matrix[3] * sy, matrix[4] * sy,matrix[5] * sy,
                        matrix[6] * sz, matrix[7] * sz,matrix[8] * sz
                }; return result;
    }

    /**
     * Swaps entry row*3+col with col*3+row; the diagonal entries 0, 4 and 8 stay in place. The
     * result is as long as the input but only indices 0..8 are filled, so a longer input produces
     * trailing zeros.
     */
    public static float[] GLKMatrix3Transpose(float[] matrix){
        float[] result = new float[matrix.length];
        result[0] = matrix[0] ;
	    result[1] = matrix[3] ;
	    result[2] = matrix[6] ;

	    result[4] = matrix[4];
	    result[3] = matrix[1];
	    result[5] = matrix[7] ;

	    result[8] = matrix[8];
	    result[6] = matrix[2];
	    result[7] = matrix[5];

        return result;
    }

    /**
     * Package-private 3D length; GLKVector3Distance relies on it.
     */
    static float GLKVector3Length(float [] vector){
        float magnitude = (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]  + vector[2] * vector[2]);
        return magnitude;
    }


    /**
     * Column c occupies indices c*4 to c*4+3, so columnIndex must be 0..3; for a transform, column
     * 3 is the translation with w.
     */
    public static  float[] GLKMatrix4GetColumn(float[] matrix, int columnIndex )
    {
        float [] result = {
                matrix[0 + columnIndex * 4],
                matrix[1 + columnIndex * 4],
                matrix[2 + columnIndex * 4],
                matrix[3 + columnIndex * 4]


        };
        return result;
    }

    /**
     * Euclidean distance between the first three entries of each vector; swapping the arguments
     * gives the same result.
     */
    public static float GLKVector3Distance(float [] v0, float [] v1){


        float [] result = GLKVector3Subtract(v1, v0);

        float distance = GLKVector3Length(result);

        return distance;
    }

    /**
     * Overwrites z with 1 in the caller's own array, placing the normalized-device (x, y) on the
     * far plane. It then multiplies by the given matrix and divides x, y and z by the resulting w.
     * When the matrix is an inverse projection, the result is the view-space point on the far
     * plane. A zero w produces infinities.
     */
    public static  float[] GLKVector4FarPoint(float[] point, float[] projectionMatrix )
    {
        float [] result2;

        // Find far clipping plane
        point[2] = 1.0f;

        float [] result = GLKMatrix4MultiplyVector4(projectionMatrix, point);

        result2 = new float[4];

        // The reciprocal of w is parked in result2[3] so it is computed once; that slot is reset
        // to 1 afterwards.
        result2[3] = 1.0f / result[3];
        result2[0] = result[0] * result2[3];
        result2[1] = result[1] * result2[3];
        result2[2] = result[2] * result2[3];

        result2[3] = 1f;


        return result2;
    }

    /**
     * Same as GLKMatrix4TranslateWithVector4, but reads only three entries, so a plain 3-vector is
     * enough.
     */
    public static  float[] GLKMatrix4TranslateWithVector3(float[] matrix, float[] translationVector )

    {
        float[] result;
        result = new float[16];

        result[0] = matrix[0];
        result[1] = matrix[1];
        result[2] = matrix[2];
        result[3] = matrix[3];

        result[4] = matrix[4];
        result[5] = matrix[5];
        result[6] = matrix[6];
        result[7] = matrix[7];

        result[8] = matrix[8];
        result[9] = matrix[9];
        result[10] = matrix[10];
        result[11] = matrix[11];

        result[12] = matrix[0] * translationVector[0] + matrix[4] * translationVector[1] + matrix[8] * translationVector[2] + matrix[12];
        result[13] = matrix[1] * translationVector[0] + matrix[5] * translationVector[1] + matrix[9] * translationVector[2] + matrix[13];
        result[14] = matrix[2] * translationVector[0] + matrix[6] * translationVector[1] + matrix[10] * translationVector[2] + matrix[14];
        result[15] = matrix[15];

        return result;

    }

    /**
     * Standard perspective projection: x and y are scaled by cot(fovy/2), with x also divided by
     * aspect, and entry 11 = -1 makes clip w equal to -z. Example: near 1, far 3 gives result[10]
     * = -2 and result[14] = -3, so z=-1 maps to -1/1 = -1 and z=-3 maps to 3/3 = 1. Equal nearZ
     * and farZ divide by zero.
     */
    public static  float[] GLKMatrix4MakePerspective(float fovyRadians, float aspect, float nearZ, float farZ )
    {
        float cotan = 1.0f / (float) Math.tan(fovyRadians / 2.0f);


        float [] result = new float[16];

        result[0] = cotan / aspect;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;

        result[4] = 0;
        result[5] = cotan;
        result[6] = 0;
        result[7] = 0;

        result[8] = 0;
        result[9] = 0;
        result[10] = (farZ + nearZ) / (nearZ - farZ);
        result[11] = -1;

        result[12] = 0;
        result[13] = 0;
        result[14] = (2 * farZ * nearZ) / (nearZ - farZ);
        result[15] = 0;

        return result;

    }

    /**
     * Maps a pixel position to normalized device coordinates, flipping y because screen y grows
     * downward. Example: size 200x100 and point (50,25) give x = 100/200 - 1 = -0.5 and y =
     * 150/100 - 1 = 0.5. z=-1 and w=1 put the point on the near plane, ready for the near/far
     * point helpers, which overwrite z anyway.
     */
    public static  float[] GLKVector4NormalizedFromCGPoint(PointF point, PointF normalization )
    {

        float x = (point.x * 2.0f) / normalization.x - 1.0f;
        float y = ((normalization.y - point.y) * 2.0f) / normalization.y - 1.0f;

        float [] result = {x,y, -1, 1 };
        return result;
    }

    /**
     * Scalar form of the translate helpers: the offset (tx, ty, tz) is run through the upper 3x4
     * part, so it follows the matrix's rotation and scale.
     */
    public static  float[] GLKMatrix4Translate(float [] matrix, float tx, float ty, float tz ) {

        float [] result = new float[16];

        result[0] = matrix[0];
        result[1] = matrix[1];
        result[2] = matrix[2];
        result[3] = matrix[3];

        result[4] = matrix[4];
        result[5] = matrix[5];
        result[6] = matrix[6];
        result[7] = matrix[7];

        result[8] = matrix[8];
        result[9] = matrix[9];
        result[10] = matrix[10];
        result[11] = matrix[11];

        result[12] = matrix[0] * tx + matrix[4] * ty + matrix[8] * tz + matrix[12];
        result[13] = matrix[1] * tx + matrix[5] * ty + matrix[9] * tz + matrix[13];
        result[14] = matrix[2] * tx + matrix[6] * ty + matrix[10] * tz + matrix[14];
        result[15] = matrix[15];
        return result;


    }

    /**
     * Same as GLKVector4FarPoint, but z is forced to -1 (the near plane) in the caller's array,
     * and that change stays after the call.
     */
    public static  float[] GLKVector4NearPoint(float[] point, float[] projectionMatrix)
    {
        float [] result2;

    // Find near clipping plane
        point[2] = -1.0f;

        float [] result = GLKMatrix4MultiplyVector4(projectionMatrix, point);

        result2 = new float[4];

        result2[3] = 1.0f / result[3];
        result2[0] = result[0] * result2[3];
        result2[1] = result[1] * result2[3];
        result2[2] = result[2] * result2[3];

        result2[3] = 1f;

        return result2;
    }

    /**
     * Drops the fourth component without dividing by it.
     */
    public static  float[] GLKVector3MakeWithVector4(float[] vector )
    {

        float[] result = new float[3];
        result[0] = vector[0];
        result[1] = vector[1];
        result[2] = vector[2];
        return result;
    }

    /**
     * Column-major matrix-times-vector: output row i sums matrix[i + 4*k] * v[k] over k = 0..3, so
     * the vector needs four entries. A vector with w=0 ignores the translation column.
     */
    public static  float[] GLKMatrix4MultiplyVector4(float[] matrixLeft, float[] vectorRight )
    {


        float[] result = new float[4];
        result[0] = matrixLeft[0] * vectorRight[0] + matrixLeft[4] * vectorRight[1] + matrixLeft[8] * vectorRight[2] + matrixLeft[12] * vectorRight[3];
        result[1] = matrixLeft[1] * vectorRight[0] + matrixLeft[5] * vectorRight[1] + matrixLeft[9] * vectorRight[2] + matrixLeft[13] * vectorRight[3];
        result[2] = matrixLeft[2] * vectorRight[0] + matrixLeft[6] * vectorRight[1] + matrixLeft[10] * vectorRight[2] + matrixLeft[14] * vectorRight[3];
        result[3] = matrixLeft[3] * vectorRight[0] + matrixLeft[7] * vectorRight[1] + matrixLeft[11] * vectorRight[2] + matrixLeft[15] * vectorRight[3];

        return result;
    }

    /**
     * The argument is a 16-float 4x4 matrix; the result is its translation entries 12..14.
     */
    public static  float[] GLKVector3TranslateFromMatrix(float[] vector)
    {

        float [] result = new float[3];
        result[0] = vector[12];
        result[1] = vector[13];
        result[2] = vector[14];
        return result;
    }

    /**
     * Component-wise left minus right over three entries; a 4-vector's w is ignored.
     */
    public static  float[] GLKVector3Subtract(float[] vectorLeft, float[] vectorRight )
    {
        float[] result;
        result = new float[3];
        result[0] = vectorLeft[0] - vectorRight[0];
        result[1] = vectorLeft[1] - vectorRight[1];
        result[2] = vectorLeft[2] - vectorRight[2];

        return result;
    }

    /**
     * Scales the first three components; the result always has length 3.
     */
    public static  float[] GLKVector3MultiplyScalar(float [] v, float scale )
    {
        float [] result;

        result = new float[3];
        result[0] = v[0]*scale;
        result[1] = v[1]*scale;
        result[2] = v[2]*scale;

        return result;
    }

    /**
     * Inverts using 2x2 sub-determinants: s0..s5 come from columns 0-1 and c0..c5 from columns
     * 2-3, and the determinant is their Laplace expansion. Each output entry is a cofactor
     * combination times 1/det. An exact zero determinant returns identity. Example: translation by
     * (1,2,3) inverts to translation by (-1,-2,-3).
     */
    public static  float[] GLKMatrix4Invert(float[] matrix, boolean isInvertible )
    {

        float s0 = matrix[0] * matrix[5] - matrix[1] * matrix[4];
        float s1 = matrix[0] * matrix[6] - matrix[2] * matrix[4];
        float s2 = matrix[0] * matrix[7] - matrix[3] * matrix[4];
        float s3 = matrix[1] * matrix[6] - matrix[2] * matrix[5];
        float s4 = matrix[1] * matrix[7] - matrix[3] * matrix[5];
        float s5 = matrix[2] * matrix[7] - matrix[3] * matrix[6];

        float c5 = matrix[10] * matrix[15] - matrix[11] * matrix[14];
        float c4 = matrix[9] * matrix[15] - matrix[11] * matrix[13];
        float c3 = matrix[9] * matrix[14] - matrix[10] * matrix[13];
        float c2 = matrix[8] * matrix[15] - matrix[11] * matrix[12];
        float c1 = matrix[8] * matrix[14] - matrix[10] * matrix[12];
        float c0 = matrix[8] * matrix[13] - matrix[9] * matrix[12];

        float determinant = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;

        isInvertible = determinant != 0;
        float[] result = new float[16];

        if (!isInvertible) {
            Matrix.setIdentityM(result, 0);
            return result;
        }

        float invdet = 1.0f / determinant;
        result[0] = (matrix[5] * c5 - matrix[6] * c4 + matrix[7] * c3) * invdet;
        result[1] = (-matrix[1] * c5 + matrix[2] * c4 - matrix[3] * c3) * invdet;
        result[2] = (matrix[13] * s5 - matrix[14] * s4 + matrix[15] * s3) * invdet;
        result[3] = (-matrix[9] * s5 + matrix[10] * s4 - matrix[11] * s3) * invdet;

        result[4] = (-matrix[4] * c5 + matrix[6] * c2 - matrix[7] * c1) * invdet;
        result[5] = (matrix[0] * c5 - matrix[2] * c2 + matrix[3] * c1) * invdet;
        result[6] = (-matrix[12] * s5 + matrix[14] * s2 - matrix[15] * s1) * invdet;
        result[7] = (matrix[8] * s5 - matrix[10] * s2 + matrix[11] * s1) * invdet;

        result[8] = (matrix[4] * c4 - matrix[5] * c2 + matrix[7] * c0) * invdet;
        result[9] = (-matrix[0] * c4 + matrix[1] * c2 - matrix[3] * c0) * invdet;
        result[10] = (matrix[12] * s4 - matrix[13] * s2 + matrix[15] * s0) * invdet;
        result[11] = (-matrix[8] * s4 + matrix[9] * s2 - matrix[11] * s0) * invdet;

        result[12] = (-matrix[4] * c3 + matrix[5] * c1 - matrix[6] * c0) * invdet;
        result[13] = (matrix[0] * c3 - matrix[1] * c1 + matrix[2] * c0) * invdet;
        result[14] = (-matrix[12] * s3 + matrix[13] * s1 - matrix[14] * s0) * invdet;
        result[15] = (matrix[8] * s3 - matrix[9] * s1 + matrix[10] * s0) * invdet;

        return result;
    }

    /**
     * Divides each of the first three columns by its own length (from GLKVector3ScaleFromMatrix4),
     * removing per-axis scale; translation is replaced by zeros and the bottom-right entry is set
     * to 1. Example: column (0,3,0) becomes (0,1,0). A zero-length column divides by zero and
     * yields NaN or infinity.
     */
    public static  float[] GLKMatrix4RotationFromMatrix(float[] matrix )
    {

        float [] scaling = GLKVector3ScaleFromMatrix4(matrix);

        float[] result =
                {
                        matrix[0] / scaling[0], matrix[1] / scaling[0], matrix[2] / scaling[0], 0,
                        matrix[4] / scaling[1], matrix[5] / scaling[1], matrix[6] / scaling[1], 0,
                        matrix[8] / scaling[2], matrix[9] / scaling[2], matrix[10] / scaling[2], 0,
                        0, 0, 0, 1,
                };
return result;
    }

    /**
     * Each scale factor is the length of one of the first three columns, so a matrix with a
     * negative scale still reports a positive factor.
     */
    public static float[] GLKVector3ScaleFromMatrix4(float[] matrix) {
        return new float[]{
                (float) Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2]),
                (float) Math.sqrt(matrix[4] * matrix[4] + matrix[5] * matrix[5] + matrix[6] * matrix[6]),
                (float) Math.sqrt(matrix[8] * matrix[8] + matrix[9] * matrix[9] + matrix[10] * matrix[10]),
        };
    }

    /**
     * Normally the angle is atan2(-m[8], m[0]) from columns 0 and 2. Only when m[4] is exactly 1
     * or -1 does it switch to atan2(-m[2], m[10]).
     */
    public static  float GLKMatrix4YawFromMatrixRotation(float[] matrix )
    {

        float value;
        if ((matrix[4] != 1.0) && (matrix[4] != -1.0f))
        {
            value = (float) Math.atan2(-matrix[8], matrix[0]);
        }
        else
        {
            value = (float) Math.atan2( -matrix[2], matrix[10]);
        }
        return value;
    }

    /**
     * The result is matrix * Ry, so the rotation acts in the object's local space before the
     * existing transform; rm uses the same layout as GLKMatrix4MakeYRotation.
     */
    public static  float[] GLKMatrix4RotateY(float[] matrix, float radians )
    {

        float [] rm = {
                (float) Math.cos(radians),0,(float) -Math.sin(radians),0,
                0,1,0,0,
                (float) Math.sin(radians),0,(float) Math.cos(radians),0,
                0,0,0,1
        };
        float [] result =GLKMatrix4Multiply(matrix, rm);
        return result;
    }

    /**
     * Column 1 is (0, cos, sin) and column 2 is (0, -sin, cos); at π/2 the y axis is sent to +z.
     */
    public static  float[] GLKMatrix4MakeXRotation(float radians )
    {
        float[] result;
        result = new float[16];

        result[0] = 1;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;

        result[4] = 0;
        result[5] = (float) Math.cos(radians);
        result[6] = (float) Math.sin(radians);
        result[7] = 0;

        result[8] = 0;
        result[9] = (float) -Math.sin(radians);
        result[10] = (float) Math.cos(radians);
        result[11] = 0;

        result[12] = 0;
        result[13] = 0;
        result[14] = 0;
        result[15] = 1;

        return result;
    }

    /**
     * Column 0 is (cos, 0, -sin) and column 2 is (sin, 0, cos); at π/2 the x axis is sent to -z.
     */
    public static  float[] GLKMatrix4MakeYRotation(float radians )
    {

        float[] result;
        result = new float[16];

        result[0] =  (float) Math.cos(radians);
        result[1] = 0;
        result[2] = (float) -Math.sin(radians);
        result[3] = 0;

        result[4] = 0;
        result[5] = 1;
        result[6] = 0;
        result[7] = 0;

        result[8] = (float) Math.sin(radians);
        result[9] = 0;
        result[10] = (float) Math.cos(radians);
        result[11] = 0;

        result[12] = 0;
        result[13] = 0;
        result[14] = 0;
        result[15] = 1;

        return result;
    }

    /**
     * Column-major product: result[col*4+row] sums left[k*4+row] * right[col*4+k]. Applied to a
     * vector, right acts first and then left, so swapping the arguments changes the transform.
     */
    public static  float[] GLKMatrix4Multiply(float[] matrixLeft, float[] matrixRight )
    {
        float [] result;
        result = new float[16];
        result[0] = matrixLeft[0] * matrixRight[0] + matrixLeft[4] * matrixRight[1] + matrixLeft[8] * matrixRight[2] + matrixLeft[12] * matrixRight[3];
        result[4] = matrixLeft[0] * matrixRight[4] + matrixLeft[4] * matrixRight[5] + matrixLeft[8] * matrixRight[6] + matrixLeft[12] * matrixRight[7];
        result[8] = matrixLeft[0] * matrixRight[8] + matrixLeft[4] * matrixRight[9] + matrixLeft[8] * matrixRight[10] + matrixLeft[12] * matrixRight[11];
        result[12] = matrixLeft[0] * matrixRight[12] + matrixLeft[4] * matrixRight[13] + matrixLeft[8] * matrixRight[14] + matrixLeft[12] * matrixRight[15];

        result[1] = matrixLeft[1] * matrixRight[0] + matrixLeft[5] * matrixRight[1] + matrixLeft[9] * matrixRight[2] + matrixLeft[13] * matrixRight[3];
        result[5] = matrixLeft[1] * matrixRight[4] + matrixLeft[5] * matrixRight[5] + matrixLeft[9] * matrixRight[6] + matrixLeft[13] * matrixRight[7];
        result[9] = matrixLeft[1] * matrixRight[8] + matrixLeft[5] * matrixRight[9] + matrixLeft[9] * matrixRight[10] + matrixLeft[13] * matrixRight[11];
        result[13] = matrixLeft[1] * matrixRight[12] + matrixLeft[5] * matrixRight[13] + matrixLeft[9] * matrixRight[14] + matrixLeft[13] * matrixRight[15];

        result[2] = matrixLeft[2] * matrixRight[0] + matrixLeft[6] * matrixRight[1] + matrixLeft[10] * matrixRight[2] + matrixLeft[14] * matrixRight[3];
        result[6] = matrixLeft[2] * matrixRight[4] + matrixLeft[6] * matrixRight[5] + matrixLeft[10] * matrixRight[6] + matrixLeft[14] * matrixRight[7];
        result[10] = matrixLeft[2] * matrixRight[8] + matrixLeft[6] * matrixRight[9] + matrixLeft[10] * matrixRight[10] + matrixLeft[14] * matrixRight[11];
        result[14] = matrixLeft[2] * matrixRight[12] + matrixLeft[6] * matrixRight[13] + matrixLeft[10] * matrixRight[14] + matrixLeft[14] * matrixRight[15];

        result[3] = matrixLeft[3] * matrixRight[0] + matrixLeft[7] * matrixRight[1] + matrixLeft[11] * matrixRight[2] + matrixLeft[15] * matrixRight[3];
        result[7] = matrixLeft[3] * matrixRight[4] + matrixLeft[7] * matrixRight[5] + matrixLeft[11] * matrixRight[6] + matrixLeft[15] * matrixRight[7];
        result[11] = matrixLeft[3] * matrixRight[8] + matrixLeft[7] * matrixRight[9] + matrixLeft[11] * matrixRight[10] + matrixLeft[15] * matrixRight[11];
        result[15] = matrixLeft[3] * matrixRight[12] + matrixLeft[7] * matrixRight[13] + matrixLeft[11] * matrixRight[14] + matrixLeft[15] * matrixRight[15];

        return result;


    }

    /**
     * Reads only the rotation part (indices 0..10); translation is ignored. If trace+1 (which
     * equals 4w²) is positive, w = sqrt(trace+1)/2 and x, y, z come from the off-diagonal
     * differences times s. Example: the 90° z-rotation has trace+1 = 2, so s = 0.3536, w = 0.7071
     * and z = (1 - (-1)) * 0.3536 = 0.7071.
     */
    public static  float[] GLKQuaternionFromMatrix(float[] mtx) {

        float[] q = new float[4];

        float trace = mtx[ 0] + mtx[5] + mtx[10] + 1.0f;
        if (trace > 0) {
            float s = (float)(0.5 / Math.sqrt(trace));
            q[3] = 0.25f / s;
            q[0] = (mtx[6] - mtx[9]) * s;
            q[1] = (mtx[8] - mtx[2]) * s;
            q[2] = (mtx[1] - mtx[4]) * s;
        } else {
            // Otherwise it builds from the largest diagonal entry, so the divisor s stays large
            // and the off-diagonal sums are not divided by a near-zero value.
            if ((mtx[0] > mtx[5])&&(mtx[0] > mtx[10])) {
                float s = 2.0f * (float)Math.sqrt((float)(mtx[0] + 1.0 - mtx[5] - mtx[10]) );
                q[0] = 0.25f * s;
                q[1] = (mtx[1] + mtx[4]) / s;
                q[2] = (mtx[8] + mtx[2]) / s;
                q[3] = (mtx[6] - mtx[9]) / s;
            } else if (mtx[5] > mtx[10]) {
                float s = 2.0f * (float)Math.sqrt((float)(mtx[5] + 1.0 - mtx[0] - mtx[10]) );
                q[0] = (mtx[1] + mtx[4]) / s;
                q[1] = 0.25f * s;
                q[2] = (mtx[6] + mtx[9]) / s;
                q[3] = (mtx[8] - mtx[2]) / s;
            } else {
                float s = 2.0f * (float)Math.sqrt((float)(mtx[10] + 1.0 - mtx[5] - mtx[0]) );
                q[0] = (mtx[8] + mtx[2]) / s;
                q[1] = (mtx[6] + mtx[9]) / s;
                q[2] = 0.25f * s;
                q[3] = (mtx[1] - mtx[4]) / s;
            }
        }
        return q;
    }

    public static  float[] GLKQuaternionNormalize(float[] q )
    {

        // An all-zero quaternion gives an infinite factor and NaN components.
        float normalize = 1f / GLKQuaternionLength(q);

        return GLKQuaternionScale(q, normalize);

    }

    /**
     * Length over all four components; a unit quaternion has length 1.
     */
    public static  float GLKQuaternionLength(float[] q )
    {
        float temp =q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3];
        return (float) Math.sqrt((temp));
    }

    /**
     * Scales all four components, including w.
     */
    public static  float[] GLKQuaternionScale(float[] q, float scale )
    {
        float [] result;

        result = new float[4];

        result[0] = q[0] * scale;
        result[1] = q[1] * scale;
        result[2] = q[2] * scale;
        result[3] = q[3] * scale;

        return result;
    }

    /**
     * Returns atan2(2(wx + yz), w² - x² - y² + z²), the rotation about x. Example: 90° about x, q
     * = (0.7071, 0, 0, 0.7071), gives atan2(1, 0) = π/2.
     */
    public static  float GLKQuaternionPitch(float[] q )
    {

        float yaw =   2f * (q[3]*q[0] + q[1]*q[2]);
        float den = (q[3]*q[3]) - (q[0]*q[0]) - (q[1]*q[1]) + (q[2]*q[2]);
        float pitch = (float) Math.atan2(yaw, den);


        return pitch;
    }

    /**
     * Parses strings such as "{1, 2.5, -3}": every brace is removed, the text is split on commas,
     * and each piece goes through Float.parseFloat, which accepts surrounding spaces. Trailing
     * empty pieces are dropped by split, so "1,2," yields two values. An inner empty piece, or the
     * "{}" string, throws NumberFormatException.
     */
    public static float[] getFloatArrayfromString(String float_data){


        float_data = float_data.replace("{","");
        float_data = float_data.replace("}","");

        String [] float_array_str = float_data.split(",");

        float [] float_array = new float[float_array_str.length];

         for (int i = 0; i < float_array_str.length; i++){
             float_array[i] = Float.parseFloat(float_array_str[i]);
         }

         return float_array;
    }

    /**
     * True only when both arrays are non-null, have equal length and every pair is ==. Two nulls
     * give false, NaN never matches, and 0.0 equals -0.0.
     */
    public static boolean compareFloatsArrays(float[] array1, float[] array2){

        boolean value = false;

        if ((array1 != null) && (array2 !=null))
            if (array1.length == array2.length){
                value = true;
                for (int i =0; i < array2.length; i++) {
                    if (array2[i] != array1[i]){
                        value = false;
                        break;
                    }
                }
            }

        return value;

    }
    /**
     * The fourth component is the given value, for example 1 for a point or 0 for a direction.
     */
    public static float [] GLKVector4MakeWithVector3(float[] vector, float scale) {
        float [] result = new float[4];
        result[0] = vector [0];
        result[1] = vector [1];
        result[2] = vector [2];
        result[3] = scale;
        return result;
    }

    /**
     * Compares only the first length entries. It returns false if either array is null or shorter
     * than length, and true for any length of 0 or less when both are non-null.
     */
    public static boolean compareFloatsArraysWithLength(float[] array1, float[] array2, int length){

        boolean value = false;

        if ((array1 != null) && (array2 !=null))
            if (array1.length >= length && array2.length >=length){
                value = true;
                for (int i =0; i < length; i++) {
                    if (array2[i] != array1[i]){
                        value = false;
                        break;
                    }
                }
            }


        return value;

    }


   /**
    * NaN is the only float value that is not equal to itself.
    */
   static boolean isnan( float x) {return x != x;}

}
