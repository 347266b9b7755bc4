/*
 * Draws a 3D model with OpenGL ES 2.0 as a GLSurfaceView renderer and turns touch gestures into
 * camera changes. Surface callbacks build two shaders and an initial model-view and projection
 * fitted to the model's bounds. Rotate, pan and pinch edit mModelViewMatrix in place, and
 * updateModelViewProjectionMatrix then refreshes the MVP and normal matrices that onDrawFrame
 * uploads to both shaders each frame. Zoom-to-object and zoom-out instead start an eased animation
 * that onDrawFrame advances one step per frame until it adopts the target matrix. Picking is
 * requested from outside and carried out in the next frame by reading back the colour under the
 * touch point.
 */
package com.zenlevio.imuscle.wolengine.WOLClasses;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.zenlevio.imuscle.wolengine.GLKMath;
import com.zenlevio.imuscle.wolengine.OpenGLESUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RenderScene implements GLSurfaceView.Renderer{

	protected Context mContext;

	protected WOLGroup selectedGroup;
	
	/**
	 * MVP built from the widened-FOV projection; animateMatrix blends from it towards
	 * _animationModelProjectionMatrixBiggestFov.
	 */
	private float[] _modelViewProjectionMatrixBiggestFov;
	/**
	 * Copy of mProjectionMatrix whose field of view is widened by _deltaBiggestFov; rebuilt by
	 * updateWithProjectionMatrix.
	 */
	private float[] _projectionMatrixBiggestFov;
    private float[] mProjectionMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];

    /**
     * The camera transform that every gesture and animation edits; mMVPMatrix and normalMatrix are
     * derived from it.
     */
    private float[] mModelViewMatrix = new float[16];

    /**
     * Holds the initial translation and scale; written by initModelViewMatrix.
     */
    private float[] defaultTransformMatrix = new float[16];
    
    /**
     * Inverse-transpose of the model-view's upper 3x3, uploaded as the normal-matrix uniform.
     */
    private float[] normalMatrix = new float[9];
    
    /**
     * Its start values are replaced by initModelViewMatrix; zoomToPointWithDistance divides by the
     * absolute value of its z.
     */
    private float[] defaultTranslateVector = new float[]{0f, -13f, 160f};
    
    /**
     * Indexed by shaderType; onSurfaceCreated fills slots 0 and 1.
     */
    private WOLShader[] shaders = new WOLShader[2];
    
    /**
     * Model-space point that rotation and slerp animation turn about; setRotateModelXY sets it to
     * the selected group's centre or to the origin.
     */
    private float[] rotationCenter = new float[]{0f,0f,0f};
	
	protected WOLObject wolObject = null;
	protected WOLModel wolModel = null;
	
	/**
	 * Linear animation progress, raised by the per-frame step; the animation ends on the first
	 * frame that finds it above 1.
	 */
	private float _animationTime = 0f;
	private float _deltaBiggestFov = (float)Math.toRadians(8.0);
	
	/**
	 * Target matrices of a running animation, with the target translation and the current
	 * rotation.
	 */
	private float[] _animationModelMatrix;
	private float[] _animationModelProjectionMatrix;
	private float[] _animationModelProjectionMatrixBiggestFov;
	private float[] _animationNormalMatrix;
	
	/**
	 * Matrices drawn while an animation runs, blended between current and target.
	 */
	private float[] _intermediateModelMatrix;
	private float[] _intermediateModelProjectionMatrix;
	private float[] _intermediateModelProjectionMatrixBiggestFov;
	
	/**
	 * Start and end rotation quaternions; the start is replaced each frame by the slerp result.
	 */
	private float[] _slerpStart;
	private float[] _slerpEnd;
	
	/**
	 * Eased progress from 0 to 1, the sum of sinAnimationFunction increments; used as the blend
	 * weight.
	 */
	private float _animationTimeToShader;
	
	/**
	 * The per-frame step is (0.035 + 0.0) * 2.0 = 0.07, so progress reaches 1 on the 15th frame
	 * and the 16th ends the animation.
	 */
	private float _animationSpeed = 0.035f;
	private float _animationSpeedRatio = 2.0f;
	private float _additionalAnimationSpeed = 0.0f;
	
	/**
	 * Sine value returned to the previous frame, so the next call can return only the increment.
	 */
	private float _animFunctionResult;
	
	private float _slerpCur;
	
	/**
	 * True while an animation runs; onDrawFrame then draws the intermediate matrices.
	 */
	private boolean _animationModel;
	
	private boolean _slerping;
	
	/**
	 * Handles created in createFrameBuffer.
	 */
	private int FBOHandle;
	private int renderTexHandle;
	private int depthRbHandle;
	
	/**
	 * Starting near plane; updateNearForMatrix moves it between 5 and 50 as the camera distance
	 * changes.
	 */
	private float near = 50f;
	/**
	 * Set to 300 by initModelViewMatrix before the first projection is built.
	 */
	private float far;
    /**
     * 25-degree field of view passed to GLKMatrix4MakePerspective and used in the fit-to-view
     * distances.
     */
    private float fovAngle = (float)Math.toRadians(25.0);
    
    private float pitchRotation;
    private float yawRotation;
    
    /**
     * At 1.0 every product with it leaves translations unchanged.
     */
    private float defaultScale = 1.0f;
    
    /**
     * Width over height; it stays 0 until onSurfaceChanged, and setWolModel uses that 0 to delay
     * matrix setup.
     */
    private float ratio;
    
    private boolean isMVPMInited = false;
	
    /**
     * Set by pickObjectAtPoint and cleared by onDrawFrame once the pick is done.
     */
    protected boolean picking = false;
    protected int pickX;
    protected int pickY;
    
    /**
     * Matrices uploaded on the most recent frame; in the non-animated path they are the same
     * arrays as mMVPMatrix and normalMatrix.
     */
    private float[] lastMVPMatrix;
    private float[] lastNormalMatrix;
    
    private float[] _intermediateNormalMatrix = new float[9];
    
    /**
     * Set by onSurfaceChanged; used to map touch points to normalized and viewport coordinates.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    
    
    protected RenderSceneListener mListener;
    
    
	/**
	 * The context is later used to load shaders and to query the display size.
	 */
	public RenderScene(Context context) {
		super();
		this.mContext = context;
	}
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		Log.v("wolengine", "surface created");

        // Depth test and back-face culling are enabled once and stay on for both the picking and
        // the normal pass.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST); 
		GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
        
        createFrameBuffer();
        
        // Each shader is stored under its own shaderType, which setWolModel later uses to give
        // each object its shader.
        WOLShader shader = new WOLShader(mContext,0);
        shaders[shader.shaderType] = shader;
        
        shader = new WOLShader(mContext,1);
        shaders[shader.shaderType] = shader;

        // The listener is called only after both shaders exist, because setWolModel reads
        // shaders[object.shaderType].
        if (mListener != null)
        	mListener.onSurfaceCreated();
	}
	
	/**
	 * The model-view must come first: it sets far, and the projection step ends by multiplying
	 * with mModelViewMatrix.
	 */
	private void initModelViewProjectionMatrix() {
		isMVPMInited = true;
		initModelViewMatrix();
		initProjectionMatrix();
	}
	
	/**
	 * Fits the camera to the model: it unions the bounds of all objects and backs the camera off
	 * far enough for the larger side to fit the field of view.
	 */
	private void initModelViewMatrix() {
		// Needs at least one object; the loop below then unions every object, including the first,
		// into these bounds.
		float[] boundsMatrix3 = this.wolModel.objects[0].boundsMatrix3;
		
		for (int i = 0; i < this.wolModel.objects.length; i++) {
			WOLObject object = this.wolModel.objects[i];
			boundsMatrix3 = WOLUtils.addBoundsToBounds(boundsMatrix3, object.boundsMatrix3);
		}
			
		// In the bounds array, indices 0 and 1 give the x extent and 3 and 4 the y extent, first
		// minus second.
		float height = boundsMatrix3[3] - boundsMatrix3[4];
		float width = boundsMatrix3[0] - boundsMatrix3[1];
		
		// The sign flip below leaves half the absolute difference of |b[1]| and |b[0]|, e.g. x
		// bounds 30 and -10 give (10-30)/2 = -10, flipped to +10.
		float xTranslateStart = (Math.abs(boundsMatrix3[1]) - Math.abs(boundsMatrix3[0])) / 2 * defaultScale;
		if (Math.abs(boundsMatrix3[1]) < Math.abs(boundsMatrix3[0])) {
			xTranslateStart = xTranslateStart * -1;
		}
		
		float yTranslateStart = (Math.abs(boundsMatrix3[4]) - Math.abs(boundsMatrix3[3])) / 2 * defaultScale;
		if (Math.abs(boundsMatrix3[4]) < Math.abs(boundsMatrix3[3])) {
			yTranslateStart = yTranslateStart * -1;
		}
		
		// move the camera back far enough for the largest side to fit the field of view
		float maxObjectSide = height > width ? height : width;
		// Example: a largest side of 40 gives 20 / sin(12.5°) ≈ 92.4, times 1.05 ≈ 97, so the
		// camera sits at z ≈ -97.
		float zTranslateStart = -(maxObjectSide * defaultScale / 2) / (float)Math.sin(fovAngle / 2) * 1.05f;
		
		far = 300f;
		
		
		Matrix.setIdentityM(mModelViewMatrix, 0);
		Matrix.translateM(mModelViewMatrix, 0, 
				xTranslateStart, yTranslateStart, zTranslateStart);
		
		// Scaling after translating keeps the translation itself unscaled.
		mModelViewMatrix = GLKMath.GLKMatrix4Scale(mModelViewMatrix, defaultScale, defaultScale, defaultScale);
		
		// Kept so zoomToPointWithDistance can scale its x and y offsets by this starting distance.
		defaultTranslateVector[0] = xTranslateStart;
		defaultTranslateVector[1] = yTranslateStart;
		defaultTranslateVector[2] = zTranslateStart;
		
		Matrix.setIdentityM(defaultTransformMatrix, 0);
		defaultTransformMatrix = GLKMath.GLKMatrix4TranslateWithVector3(defaultTransformMatrix, defaultTranslateVector);
		defaultTransformMatrix = GLKMath.GLKMatrix4Scale(defaultTransformMatrix, defaultScale, defaultScale, defaultScale);
	}
	
	/**
	 * Generates a framebuffer, a depth renderbuffer and a colour texture, stores their handles,
	 * and allocates storage for the texture and renderbuffer at the display's size.
	 */
	private void createFrameBuffer() {
		
		int FBOHandles[] = new int[1];
		int DepthbufferHandle[] = new int[1];
		int renderTexHandles[] = new int[1];
		
		GLES20.glGenFramebuffers(1, FBOHandles, 0);



		GLES20.glGenRenderbuffers(1, DepthbufferHandle, 0);
		GLES20.glGenTextures(1, renderTexHandles, 0);
		
		int FBTexture = renderTexHandles[0];
		int DepthBuffer = DepthbufferHandle[0];

		FBOHandle = FBOHandles[0];
		renderTexHandle = renderTexHandles[0];
		
		depthRbHandle = DepthBuffer;
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, FBTexture);
			  
		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
			 
		 int renderWidth = 0;
		 int renderHeight = 0;

		 // Sized from the default display, not from the GL surface passed to onSurfaceChanged.
		 Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		 Point size = new Point();
		 display.getSize(size);
		 renderWidth = size.x;
		 renderHeight = size.y;
			 
		 int[] pixels = new int[renderWidth * renderHeight];
		 // A direct, native-order buffer of 4 bytes per pixel, as glTexImage2D needs for RGBA
		 // unsigned-byte data.
		 ByteBuffer bufferByte = ByteBuffer.allocateDirect(pixels.length * 4);
		 bufferByte.order(ByteOrder.nativeOrder());
		 IntBuffer buffer = bufferByte.asIntBuffer();
			     
		 GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, renderWidth, renderHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		
		 GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, DepthBuffer);
		
		 GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, renderWidth, renderHeight);

		 // Rebinding framebuffer 0 sends later drawing to the window surface.
		 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * Uses the current fovAngle, ratio, near and far; setNear calls it to rebuild the projection
	 * whenever near changes.
	 */
	private void initProjectionMatrix() {
		mProjectionMatrix = GLKMath.GLKMatrix4MakePerspective(fovAngle, ratio, near, far);
		updateWithProjectionMatrix(mProjectionMatrix);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
        
        // Later used for the projection aspect; height 0 would make it infinite.
        ratio = (float) width / height;
        surfaceHeight = height;
        surfaceWidth = width;
        
        // Once matrices exist, only the projection is rebuilt, so the user's camera survives a
        // resize; with no model yet, setWolModel does the setup later.
        if(this.wolModel != null) {
        	if (isMVPMInited)
        		initProjectionMatrix();
        	else
        		initModelViewProjectionMatrix();
        }
		
	}
	
	/**
	 * Ignores an invalid matrix and keeps the previous projection; otherwise it also derives the
	 * wider-FOV copy and refreshes every derived matrix.
	 */
	private void updateWithProjectionMatrix(float[] matrix) {
		if(!GLKMath.GLKMatrix4Valid(matrix)) return;
		
		mProjectionMatrix = matrix;
		
		// Cloned so that editing the wider copy leaves mProjectionMatrix untouched.
		_projectionMatrixBiggestFov = matrix.clone();
		
		// widen the vertical field of view by _deltaBiggestFov, keeping the aspect ratio
		float angle = (float)Math.atan(1.0f / mProjectionMatrix[5]) * 2;
		angle += _deltaBiggestFov;
		// Example: 25° gives m[5] = 1/tan(12.5°) ≈ 4.51; angle becomes 33°, so f = 1/tan(16.5°) ≈
		// 3.38.
		float f = (float)(1.0 / Math.tan(angle / 2));
		
		// Dividing by m[5]/m[0] keeps the original ratio between the horizontal and vertical scale
		// terms.
		_projectionMatrixBiggestFov[0] = f / (mProjectionMatrix[5] / mProjectionMatrix[0]);
		_projectionMatrixBiggestFov[5] = f;
		
		updateModelViewProjectionMatrix();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// The animation step runs before the uniforms are set, so this frame draws the newly
		// blended matrices.
		if(_animationModel) {
			
			animateMatrix();
			
			lastMVPMatrix = _intermediateModelProjectionMatrix;
			lastNormalMatrix = _intermediateNormalMatrix;
			
		}else {
			
			lastMVPMatrix = mMVPMatrix;
			lastNormalMatrix = normalMatrix;
		}
		
		// Both programs get the same matrices before any drawing, so objects using either shader
		// stay aligned.
		for (int i = 0; i < shaders.length; i++) {
			WOLShader shader = shaders[i];
			shader.useProgram();
	        
			GLES20.glUniformMatrix4fv(shader.mMVPMatrixHandle, 1, false, lastMVPMatrix, 0);
	        GLES20.glUniformMatrix3fv(shader.mNormalMatrixHandler, 1,false, lastNormalMatrix, 0);
		}
        
       // The selection render draws into the window framebuffer, pickObject reads pixels back from
       // it, and then the screen is cleared and drawn normally so the selection colours are not
       // shown.
       if (picking) {
			
			if (this.wolModel != null) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
				GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
				
				this.wolModel.selectingRender();
				
				pickObject();
				// Cleared so each request produces exactly one pick.
				picking = false;
				
				GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
				GLES20.glClearColor(0.f, 0.f, 0.f, 1.f);
				if(this.wolModel != null)
					this.wolModel.render();
			}
		}else{
		
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
			if(this.wolModel != null)
				this.wolModel.render();
		}
	   
	}
	
	/**
	 * x and y are degrees added to yaw and pitch. The call does nothing before the matrices are
	 * initialised and notifies the listener afterwards.
	 */
	public void setRotateModelXY(float x, float y) {
		if(!isMVPMInited) return;
		
		if (selectedGroup != null && selectedGroup.isSelected) {
			rotationCenter[0] = selectedGroup.centerVector3[0];
			rotationCenter[1] = selectedGroup.centerVector3[1];
			rotationCenter[2] = selectedGroup.centerVector3[2];
		}else{
			rotationCenter[0] = 0f;
			rotationCenter[1] = 0f;
			rotationCenter[2] = 0f;
		}
		
		// Yaw is read from the current rotation and then removed from it, so the quaternion below
		// carries only pitch.
		float[] rotationMatrix = GLKMath.GLKMatrix4TranslateWithVector3(mModelViewMatrix,rotationCenter);
		rotationMatrix = GLKMath.GLKMatrix4RotationFromMatrix(rotationMatrix);
		float yaw = GLKMath.GLKMatrix4YawFromMatrixRotation(rotationMatrix);
		rotationMatrix = GLKMath.GLKMatrix4RotateY(rotationMatrix,yaw);
		
		float[] quaternion = GLKMath.GLKQuaternionFromMatrix(rotationMatrix);
		quaternion = GLKMath.GLKQuaternionNormalize(quaternion);
		
		pitchRotation = GLKMath.GLKQuaternionPitch(quaternion);
		pitchRotation = -pitchRotation;
		yawRotation = -yaw;
		
		yawRotation = (float)(yawRotation + Math.toRadians(x));
		pitchRotation = (float) (pitchRotation + Math.toRadians(y));
		
		// Pitch is clamped to ±90°, e.g. 85° plus a 10° drag gives 90°, which stops the model
		// flipping over the top.
		if (pitchRotation <= -Math.PI/2.) {
			pitchRotation = -(float)Math.PI/2.f;
		} else if (pitchRotation >= Math.PI/2.) {
			pitchRotation = (float)Math.PI/2.f;
		}
		
		float[] pitch = GLKMath.GLKMatrix4MakeXRotation(-pitchRotation);
		float[] yawM = GLKMath.GLKMatrix4MakeYRotation(yawRotation);
		
		// Pitch times yaw: the new rotation is built from absolute angles, not added onto the old
		// matrix.
		float[] combinedMatrix = GLKMath.GLKMatrix4Multiply(pitch,yawM);
		
		// replace the current rotation around the rotation center with the new one
		float[] matrix = GLKMath.GLKMatrix4TranslateWithVector3(mModelViewMatrix, rotationCenter);
		mModelViewMatrix = GLKMath.GLKMatrix4Multiply(GLKMath.GLKMatrix4Multiply(matrix, GLKMath.GLKMatrix4Invert(GLKMath.GLKMatrix4RotationFromMatrix(matrix), false)), combinedMatrix);
		// Translating back by the negated centre keeps the rotation centre fixed on screen.
		mModelViewMatrix = GLKMath.GLKMatrix4TranslateWithVector3(mModelViewMatrix, GLKMath.GLKVector3Negate(rotationCenter));
		
		updateModelViewProjectionMatrix();
		
		if(mListener != null)
			mListener.onModelInteraction();
	}
	
	/**
	 * Moves the camera so the model follows a drag from A to B, with the motion scaled by how far
	 * away the camera is.
	 */
	public void panCameraFromPointToPoint(PointF A, PointF B) {
		PointF surfaceSize = getSurfaceSize();
		
		float[] invertedModelViewMatrix = GLKMath.GLKMatrix4Invert(mModelViewMatrix,false);
		// Both screen points are normalized against the surface size and passed through
		// GLKVector4NearPoint with the inverted model-view; their difference gives the drag
		// direction.
		float[] pB = GLKMath.GLKVector4NearPoint(GLKMath.GLKVector4NormalizedFromCGPoint(B, surfaceSize), invertedModelViewMatrix);
		pB = GLKMath.GLKVector3MakeWithVector4(pB);
		float[] pA = GLKMath.GLKVector4NearPoint(GLKMath.GLKVector4NormalizedFromCGPoint(A, surfaceSize), invertedModelViewMatrix);
		pA = GLKMath.GLKVector3MakeWithVector4(pA);
		
		float[] xy = GLKMath.GLKVector3TranslateFromMatrix(mModelViewMatrix);
		
		float[] delta = GLKMath.GLKVector3Subtract(pB, pA);
		
		float k = 0.2f;
		// The delta is multiplied by 0.2 of the absolute camera z, e.g. z = -100 gives a factor of
		// 20, so a distant model pans as fast as the finger moves.
		float d = -xy[2]*k;
		float dInverted = d < 0 ? d * -1 : d;	
		
		float[] deltaVector = GLKMath.GLKVector3MultiplyScalar(delta, dInverted);
		
		mModelViewMatrix = GLKMath.GLKMatrix4Translate(mModelViewMatrix, deltaVector[0], deltaVector[1], deltaVector[2]);
		
		updateModelViewProjectionMatrix();
		
		if(mListener != null)
			mListener.onModelInteraction();
	}
	
	/**
	 * Moves the camera along the ray under the touch point by scale units, so the zoom centres on
	 * that point.
	 */
	public void scaleWithPoint(float scale, PointF point) {
		PointF surfaceSize = getSurfaceSize();
		
		// The inverse MVP unprojects the screen point to the near and far ends of its view ray.
		float[] invertedProjectionModelViewMatrix = GLKMath.GLKMatrix4Invert(mMVPMatrix, false);
		float[] normalizedPoint = GLKMath.GLKVector4NormalizedFromCGPoint(point, surfaceSize);
		float[] farPoint = GLKMath.GLKVector3MakeWithVector4(GLKMath.GLKVector4FarPoint(normalizedPoint, invertedProjectionModelViewMatrix));
		float[] nearPoint = GLKMath.GLKVector3MakeWithVector4(GLKMath.GLKVector4NearPoint(normalizedPoint, invertedProjectionModelViewMatrix));
		
		float distance = GLKMath.GLKVector3Distance(farPoint, nearPoint);
		
		// point dividing the near-far segment so that it lies "scale" units from the near point
		float t = scale/(distance-scale);
		
		// With a ray length of 250 and scale 10, t = 10/240, and the point sits 250 · t/(1+t) = 10
		// units from the near point. Scale 0 gives t = 0, which means no movement.
		float x1 = (nearPoint[0] + t*farPoint[0])/(1+t);
		float y1 = (nearPoint[1] + t*farPoint[1])/(1+t);
		float z1 = (nearPoint[2] + t*farPoint[2])/(1+t);
		
		float[] delta = new float[]{nearPoint[0] - x1, nearPoint[1] - y1, nearPoint[2] - z1};
		
		mModelViewMatrix = GLKMath.GLKMatrix4TranslateWithVector3(mModelViewMatrix, delta);
		
		// The near plane is chosen again for the new camera depth before the MVP is rebuilt.
		updateNearForMatrix(mModelViewMatrix);
		
		updateModelViewProjectionMatrix();
		
		
		
		if(mListener != null)
			mListener.onModelInteraction();
		
	}
	
	public PointF getSurfaceSize() {
		PointF size = new PointF();
		
		size.set(this.surfaceWidth, this.surfaceHeight);
		
		return size;
	}
	
	/**
	 * Distance from the camera to rotationCenter, measured in model space.
	 */
	public float translateDistanceToRotationCenter() {
		return translateDistanceToRotationCenterWithModelViewMatrix(rotationCenter, mModelViewMatrix);
	}
	
	public float translateDistanceToRotationCenterWithModelViewMatrix(float[] rotationCenter, float[] matrix) {

		float[] invertedModelViewMatrix  = GLKMath.GLKMatrix4Invert(matrix,false);
		// Column 3 of the inverted model-view is the camera position in model coordinates.
		float[] xy = GLKMath.GLKMatrix4GetColumn(invertedModelViewMatrix,3);
		xy = new float[]{xy[0],xy[1],xy[2]};
		float distance = GLKMath.GLKVector3Distance(xy, rotationCenter);
		
		return distance;
	}
	
	/**
	 * Must run after every change to mModelViewMatrix or to the projection, because onDrawFrame
	 * uploads only mMVPMatrix and normalMatrix.
	 */
	public void updateModelViewProjectionMatrix() {
        // Writes into the existing mMVPMatrix array, so lastMVPMatrix sees the new values when it
        // refers to the same array.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);
        
        _modelViewProjectionMatrixBiggestFov = GLKMath.GLKMatrix4Multiply(_projectionMatrixBiggestFov, mModelViewMatrix);
        
        normalMatrix = GLKMath.GLKMatrix3InvertAndTranspose(GLKMath.GLKMatrix4GetMatrix3(mModelViewMatrix),false);
	}
	
	/**
	 * Only records the request; the pixel read-back happens in the next onDrawFrame, where GL
	 * calls are made.
	 */
	public void pickObjectAtPoint(int x, int y) {
		this.pickX = x;
		this.pickY = y;
		picking  = true;
	}
	
	/**
	 * Clears every group's selection, then selects a drawable group whose first three colour
	 * components match the colour read under the pick point.
	 */
	public void pickObject() {
		float[] color = colorVector4ForPoint(pickX, pickY);
		
		Log.v("wolengine", "picking color");
		// Set to null before the search, so a pick that hits no matching group leaves nothing
		// selected.
		selectedGroup = null;
			
		if (this.wolModel != null) {
			for (int i = 0; i < this.wolModel.objects.length; i++) {
				WOLObject object = this.wolModel.objects[i];
				for (int i1 = 0; i1 < object.getGroups().count(); i1++) {
					WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(i1);
					group.isSelected = false;
				}
				for (int i1 = 0; i1 < object.getGroups().count(); i1++) {
					WOLGroup group = (WOLGroup) object.getGroups().objectAtIndex(i1);
					if(GLKMath.compareFloatsArraysWithLength(group.getColor(), color, 3)){
						if (group.isDrawable()) {
								group.isSelected = true;
							selectedGroup = group;
							// The break only ends this object's loop; the outer loop goes on, so a
							// match in a later object replaces selectedGroup.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a target camera that keeps the current rotation and places point distance units in
	 * front, then animates to it.
	 */
	private void zoomToPointWithDistance(float[] point, float distance) {
		
		float[] directionZoom = new float[]{1,1,0};
		// Example: distance 40 with a starting z of -97 gives x = y ≈ 0.41 and z = -40 at scale 1.
		float x = directionZoom[0] * defaultScale * (defaultScale * distance/Math.abs(defaultTranslateVector[2]));
		float y = directionZoom[1] * defaultScale * (defaultScale * distance/Math.abs(defaultTranslateVector[2]));
		float z = directionZoom[2] * defaultScale + -distance * defaultScale;
		
		float[] translateMatrix = GLKMath.GLKMatrix4MakeTranslation(x, y, z);
		translateMatrix = GLKMath.GLKMatrix4Scale(translateMatrix, defaultScale, defaultScale, defaultScale);
		
		float[] rotationMatrix = GLKMath.GLKMatrix4RotationFromMatrix(mModelViewMatrix);
		
		// Multiplying by the current rotation keeps the orientation, so the animation changes
		// mainly the translation.
		translateMatrix = GLKMath.GLKMatrix4Multiply(translateMatrix, rotationMatrix);
		
		// Translating by the negated point brings that point to the offset built above.
		translateMatrix = GLKMath.GLKMatrix4TranslateWithVector3(translateMatrix, GLKMath.GLKVector3Negate(point));
		
		this.animateToMatrix(translateMatrix);
	}
	
	
	
	/**
	 * An invalid target falls back to the current matrix, which animates in place.
	 */
	private void prepareAnimationToMatrix(float[] modelViewMatrix) {
		if (!GLKMath.GLKMatrix4Valid(modelViewMatrix)) { modelViewMatrix = mModelViewMatrix; }
		
		_animationTime = 0;
		
		float[] qCur = GLKMath.GLKQuaternionFromMatrix(GLKMath.GLKMatrix4RotationFromMatrix(mModelViewMatrix));
		qCur = GLKMath.GLKQuaternionNormalize(qCur);
		
		float[] qNew = GLKMath.GLKQuaternionFromMatrix(GLKMath.GLKMatrix4RotationFromMatrix(modelViewMatrix));
		qNew = GLKMath.GLKQuaternionNormalize(qNew);
		
		_slerpStart = qCur;
		_slerpEnd = qNew;
		
		_slerping = true;
		
		// The target's own rotation is swapped about rotationCenter for the current one; the slerp
		// then turns it frame by frame towards qNew.
		_animationModelMatrix = modelViewMatrix;
		
        _animationModelMatrix = GLKMath.GLKMatrix4TranslateWithVector3(_animationModelMatrix, rotationCenter);
		_animationModelMatrix = GLKMath.GLKMatrix4Multiply(_animationModelMatrix, GLKMath.GLKMatrix4Invert(GLKMath.GLKMatrix4RotationFromMatrix(modelViewMatrix), false));
		_animationModelMatrix = GLKMath.GLKMatrix4Multiply(_animationModelMatrix, GLKMath.GLKMatrix4RotationFromMatrix(mModelViewMatrix));
		_animationModelMatrix = GLKMath.GLKMatrix4TranslateWithVector3(_animationModelMatrix, GLKMath.GLKVector3Negate(rotationCenter));
		
		_animationNormalMatrix = GLKMath.GLKMatrix3InvertAndTranspose(GLKMath.GLKMatrix4GetMatrix3(_animationModelMatrix),false);
		
		_animationModelProjectionMatrix = GLKMath.GLKMatrix4Multiply(mProjectionMatrix, _animationModelMatrix);
		
		// Blending starts from the current matrices, so the first frame matches what is already on
		// screen.
		_intermediateModelMatrix = mModelViewMatrix;
		_intermediateModelProjectionMatrix = mMVPMatrix;
		_intermediateModelProjectionMatrixBiggestFov = _modelViewProjectionMatrixBiggestFov;
		
		// The near plane is set for the destination depth as the animation starts.
		updateNearForMatrix(_animationModelMatrix);
	}
	
	public void animateToMatrix(float[] matrix) {
		if(mListener != null)
			mListener.onAnimationStart();
		
		prepareAnimationToMatrix(matrix);
		// Set after preparation, so onDrawFrame only starts stepping once every target matrix is
		// ready.
		_animationModel = true;
	}
	
	private void endModelAnimation(){
		// The last animated matrix becomes the live camera, and all animation counters go back to
		// 0 for the next run.
		mModelViewMatrix = _animationModelMatrix;
		updateModelViewProjectionMatrix();
		
		_animationTimeToShader = 0;
		_animationTime = 0;
		_animFunctionResult = 0;
		_animationModel = false;
		_slerping = false;
		
		_slerpCur = 0;
		
		
		if (mListener != null) {
			mListener.onAnimationEnd();
		}
	}
	
	// returns the increment of an ease-out sine curve for the given time step
	private float sinAnimationFunction(float step) {
		float sFromSinEnd = 0;
		// Capping time plus step at 1 makes the final sine exactly 1, so the increments add up to
		// 1. E.g. at time 0.98 with step 0.07, the step is cut to 0.02.
		if (_animationTime + step > 1) {
			sFromSinEnd = (_animationTime + step - 1);
			step = step - sFromSinEnd;
		}
		float sin = (float)Math.sin((_animationTime + step) * Math.PI/2);
		
		float sumSin = sin - _animFunctionResult;
		
		_animFunctionResult = sin;
		
		return sumSin;
	}
	
	private void animateMatrix() {
		// The end is checked before stepping, so the frame whose eased value reaches 1 is drawn
		// before the matrix is adopted.
		if (_animationTime > 1) {
			endModelAnimation();
            return;
		}
		float frameCount = _animationSpeed + _additionalAnimationSpeed;
		frameCount = frameCount * _animationSpeedRatio;
		float sumSin;
		sumSin = sinAnimationFunction(frameCount);
		_animationTime += frameCount;
		_animationTimeToShader += sumSin;
		




        if(_slerping) {

            // Slerps from the last result towards the end by half the eased progress so far;
            // storing the result as the new start makes each frame advance from where the previous
            // one stopped.
            _slerpStart = GLKMath.GLKQuaternionNormalize(GLKMath.GLKQuaternionSlerp(_slerpStart, _slerpEnd, _animationTimeToShader*0.5f));
            float[] rotationMatrix = GLKMath.GLKMatrix4MakeWithQuaternion(_slerpStart);

            // Swaps the target's rotation for the slerped one about rotationCenter; the same swap
            // is applied to the live matrix below so both share the rotation.
            this._animationModelMatrix = GLKMath.GLKMatrix4TranslateWithVector3(this._animationModelMatrix, this.rotationCenter);

            float[] mv = GLKMath.GLKMatrix4Multiply(this._animationModelMatrix, GLKMath.GLKMatrix4Invert(GLKMath.GLKMatrix4RotationFromMatrix(this._animationModelMatrix),false));
            this._animationModelMatrix = GLKMath.GLKMatrix4Multiply(mv,rotationMatrix);

            this._animationModelMatrix = GLKMath.GLKMatrix4TranslateWithVector3(this._animationModelMatrix, GLKMath.GLKVector3Negate(this.rotationCenter));

            this._animationModelProjectionMatrix = GLKMath.GLKMatrix4Multiply(this.mProjectionMatrix, this._animationModelMatrix);
            this._animationModelProjectionMatrixBiggestFov = GLKMath.GLKMatrix4Multiply(this._projectionMatrixBiggestFov, this._animationModelMatrix);
            this._animationNormalMatrix = GLKMath.GLKMatrix3InvertAndTranspose(GLKMath.GLKMatrix4GetMatrix3(this._animationModelMatrix),false);

            this.mModelViewMatrix = GLKMath.GLKMatrix4TranslateWithVector3(this.mModelViewMatrix, this.rotationCenter);
            this.applyRotationMatrix(rotationMatrix);
            this.mModelViewMatrix = GLKMath.GLKMatrix4TranslateWithVector3(this.mModelViewMatrix, GLKMath.GLKVector3Negate(this.rotationCenter));

            this.updateModelViewProjectionMatrix();
        }
        // Each matrix is blended linearly as current + (target - current) * c, e.g. c = 0.5 gives
        // the midpoint.
        float c = _animationTimeToShader;
        float[] cmtr = GLKMath.GLKMatrix4Subtract(this._animationModelProjectionMatrix,this.mMVPMatrix);
        this._intermediateModelProjectionMatrix = GLKMath.GLKMatrix4Add(this.mMVPMatrix, GLKMath.GLKMatrix4MultiplyScalar(cmtr, c));

        cmtr = GLKMath.GLKMatrix4Subtract(this._animationModelProjectionMatrixBiggestFov, this._modelViewProjectionMatrixBiggestFov);
        this._intermediateModelProjectionMatrixBiggestFov = GLKMath.GLKMatrix4Add(this._modelViewProjectionMatrixBiggestFov, GLKMath.GLKMatrix4MultiplyScalar(cmtr, c));

        this._intermediateNormalMatrix = GLKMath.GLKMatrix3Add(this.normalMatrix, GLKMath.GLKMatrix3MultiplyScalar(GLKMath.GLKMatrix3Subtract(this._animationNormalMatrix, this.normalMatrix),c));

		
	}
	
	/**
	 * Multiplies by the inverse of the current rotation part and then by the new rotation,
	 * replacing the rotation and keeping the translation.
	 */
	private void applyRotationMatrix(float[] rotationMatrix) {
        this.mModelViewMatrix = GLKMath.GLKMatrix4Multiply(GLKMath.GLKMatrix4Multiply(this.mModelViewMatrix, GLKMath.GLKMatrix4Invert(GLKMath.GLKMatrix4RotationFromMatrix(this.mModelViewMatrix),false)), rotationMatrix);
	}
	
	/**
	 * Zooms to the selected group, to distance 40, only when the camera is more than 70 units from
	 * rotationCenter, the point that setRotateModelXY last chose.
	 */
	protected void selectGroupWithAnimation() {
		if(selectedGroup == null) return;
		
		if (!selectedGroup.isSelected) { return;	}
		
		float d = translateDistanceToRotationCenter();
		if (d > 70) {
			zoomToPointWithDistance(selectedGroup.centerVector3, 40);
		}
	}
	
	protected float[] colorVector4ForPoint(int x, int y) {
		float[] color = new float[] {0,0,0,0};

        IntBuffer viewport = IntBuffer.allocate(4);
        GLES20.glGetIntegerv( GLES20.GL_VIEWPORT, viewport);
        
        PointF surfaceSize = getSurfaceSize();
        
        // Turns touch coordinates into GL window coordinates with y flipped; with the viewport
        // equal to the surface, (x, y) becomes (x, height - y).
        float openglX = viewport.get(2) / surfaceSize.x * x;
        float openglY = viewport.get(3) - viewport.get(3) / surfaceSize.y * y;
        
        int width = 12;
        int height = width;
        
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        // Reads a 12x12 block centred on the point, 6 pixels on each side.
        GLES20.glReadPixels((int)openglX - 6, (int)openglY - 6, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        
        OpenGLESUtils.openGLES20CheckError();

        // count the two most frequent colors around the point and return the more frequent one
        float[] color2 = new float[] {0,0,0,0};
        int count1 = 0;
        int count2 = 0;
        for(int i = 0;i < width*height*4;i+=4) {
        	// Pixels whose three colour bytes all equal -2 are skipped.
        	if((buf.get(i) == -2)&&(buf.get(i+1) == -2)&&(buf.get(i+2) == -2)) {
        	}else{
        		
    			// Masking with 0xFF turns the signed bytes into values from 0 to 255.
    			float r  = (((int)buf.get(i)) & 0xFF);
                float g  = (((int)buf.get(i+1)) & 0xFF);
                float b  = (((int)buf.get(i+2)) & 0xFF);
                float a  = (((int)buf.get(i+3)) & 0xFF);
        		
        		
                float[] colorIn = new float[] {r,g,b,a};
                
                // A zero-length colour means no colour has been taken yet; colours other than the
                // first two distinct ones are not counted.
                if(	GLKMath.GLKVector4Length(color) == 0) {
                	color = colorIn;
                	count1 += 1;
                	continue;
                }
                if(GLKMath.GLKVector4AllEqualToVector4(color, colorIn)) {
                	count1 += 1;
                }else{
                	if(	GLKMath.GLKVector4Length(color2) == 0) {
                        color2 = colorIn;
                        count2 += 1;
                        continue;
                    }
                    if(GLKMath.GLKVector4AllEqualToVector4(color2, colorIn)) {
                        count2 += 1;
                    }
                }
        	}
        }
        // Ties go to color2.
        color = (count1 > count2) ? color : color2;

        buf.limit(0);
		
		return color;
	}
	
	public void doubleTapAction() {
		if (selectedGroup != null) {
			moveToObject(selectedGroup);
		}
	}
	
	/**
	 * Does nothing while an animation runs. It animates to a fixed translation of (0, 13, -120)
	 * that keeps the current rotation.
	 */
	public void doubleFingersTapToZoomOut() {
		if (_animationModel) {
			return;
		}
		
		if(mListener != null)
			mListener.onModelInteraction();
		
		float[] translation = GLKMath.GLKMatrix4MakeTranslation(0, 13f, -120f);
        translation = GLKMath.GLKMatrix4Multiply(translation,GLKMath.GLKMatrix4RotationFromMatrix(mModelViewMatrix));
		animateToMatrix(translation);
	}
	
	public void moveToObject(WOLGroup object) {
		// The zoom distance comes from the group's bounds with an 8-unit padding.
		moveToObject(object, calculateTranslateZByBoundsMatrix(object.boundsMatrix3,8.0f));
	}
	
	public void moveToObject(WOLGroup object, float distanceToZoom_cm) {
		zoomToPointWithDistance(object.centerVector3,distanceToZoom_cm);
	}
	
	/**
	 * Returns the camera distance at which the padded width or height fills the field of view,
	 * whichever needs more. Example: width 5 becomes 5 + 8·0.5 = 9 and height 20 becomes 24; 12 /
	 * sin(12.5°) ≈ 55.4 wins over about 20.8.
	 */
	public float calculateTranslateZByBoundsMatrix(float[] boundaryPixels, float paddingCM) {
		float height = (boundaryPixels[3] - boundaryPixels[4]);
		float width = (boundaryPixels[0] - boundaryPixels[1]);
		
		float paddingCoeff = 0.1f;
		
		float finalWidth = 0f;
		float finalHeight = 0f;
		
		if (width < paddingCM) {
			finalWidth = width + paddingCM * (1 - paddingCoeff * width);
		}else {
			finalWidth = width + 4;
		}
		
		if (height < paddingCM) {
			finalHeight = height + paddingCM * (1 - height * paddingCoeff);
		}else {
			finalHeight = height + 4;
		}
		
		float translateZForHeight = (float)(finalHeight / 2 / Math.sin(fovAngle / 2));
		float translateZForWidth = (float)(finalWidth / 2 / Math.sin(fovAngle / 2));
		
		return (translateZForHeight > translateZForWidth) ? translateZForHeight : translateZForWidth;
	}
	
	public WOLObject getWolObject() {
		return wolObject;
	}
	
	public void setWolModel(WOLModel wolModel) {
		// When a model was already set, reloadTexturesFromPack is called on the incoming model.
		if (this.wolModel != null) {
			wolModel.reloadTexturesFromPack();
		}
		
		this.wolModel = wolModel;
		for (int i = 0; i < this.wolModel.objects.length; i++) {
			WOLObject object = this.wolModel.objects[i];
			// Requires onSurfaceCreated to have run first, or the objects get null shaders.
			object.shader = shaders[object.shaderType];
		}
		
		this.wolModel.setupGroupsBuffers();
		
		// Sets up the matrices only once the surface size is known and only the first time, so a
		// replaced model keeps the current camera.
		if(ratio != 0f && isMVPMInited == false)
			initModelViewProjectionMatrix();
	}
	
	public float[] translate3DpointTo2D(float[] point) {
		
		return translate3DpointTo2DforMVPMatrixAndViewport(point, mMVPMatrix, viewportMatrix());
	}
	
	/**
	 * Divides by w to get normalized coordinates and then maps them to pixels; normalized (0, 0)
	 * lands at (width/2, height/2), and y grows downward.
	 */
	public static float[] translate3DpointTo2DforMVPMatrixAndViewport(float[] point, float[] mvpmatrix, float[] viewportMatrix) {
		float[] v4 = GLKMath.GLKMatrix4MultiplyVector4(mvpmatrix, GLKMath.GLKVector4MakeWithVector3(point, 1));
		
		v4[0] = v4[0]/v4[3];
		v4[1] = v4[1]/v4[3];
		v4[2] = v4[2]/v4[3];
		v4[3] = 1;
		
		v4 = GLKMath.GLKMatrix4MultiplyVector4(viewportMatrix, v4);
		
		return new float[]{v4[0],v4[1]};
	}
	
	public float[] viewportMatrix() {
		float[] viewportMatrix = new float[16];
		
		Matrix.setIdentityM(viewportMatrix, 0);
		// Integer division, so an odd width of 1081 gives 540.
		viewportMatrix[0] = surfaceWidth/2;
		viewportMatrix[5] = -surfaceHeight/2;
		viewportMatrix[10] = far-near;
		
		viewportMatrix[12] = surfaceWidth/2;
		viewportMatrix[13] = surfaceHeight/2;
		viewportMatrix[14] = near;
		viewportMatrix[15] = 1;
        
		return viewportMatrix;
	}
	
	// picks the near clipping plane from the camera's z translation
	private void updateNearForMatrix(float[] modelViewMatrix) {
		// Maps camera z to a near plane: below -100 gives 50, -95 gives 40, and -60 or above gives
		// 5. The projection is rebuilt only when the value really changes.
		if (modelViewMatrix[14] < -100) {
			if (Math.abs(near - 50) > 0.0001f)
				setNear(50);
		}else if(modelViewMatrix[14] >= -100 && modelViewMatrix[14] < -90){
			if (Math.abs(near - 40) > 0.0001f)
				setNear(40);
		}else if(modelViewMatrix[14] >= -90 && modelViewMatrix[14] < -80){
			if (Math.abs(near - 30) > 0.0001f)
				setNear(30);
		}
		else if(modelViewMatrix[14] >= -80 && modelViewMatrix[14] < -70){
			if (Math.abs(near - 20) > 0.0001f)
				setNear(20);
		}
		else if(modelViewMatrix[14] >= -70 && modelViewMatrix[14] < -60){
			if (Math.abs(near - 10) > 0.0001f)
				setNear(10);
		}
		else if(modelViewMatrix[14] >= -60){
			if (Math.abs(near - 5) > 0.0001f)
				setNear(5);
		}
	}
	
	/**
	 * Rebuilds the projection and, through it, the MVP and normal matrices.
	 */
	private void setNear(float near1){
		Log.v("model translation z", "set near - " + near1);
		near = near1;
		initProjectionMatrix();
	}

    public void setRenderSceneListener(RenderSceneListener listener) {
        this.mListener = listener;
    }

    /**
     * Of these callbacks, this class calls onSurfaceCreated, onModelInteraction, onAnimationStart
     * and onAnimationEnd.
     */
    public static interface RenderSceneListener {
       public void onSurfaceCreated();
       public void onModelInteraction();
        public void onAnimationStart();
        public void onAnimationEnd();
        public void onGroupWillSelect();
        public void onGroupSelected(WOLGroup group);
    }

}
