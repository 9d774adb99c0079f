package net.melvirix.android.explorrando.photosphere;

import static net.melvirix.android.explorrando.util.LogUtils.LOGI;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.melvirix.android.explorrando.util.LogUtils;

/**
 * Draws the textured sphere using the sensor rotation, a touch offset and an eased field of view.
 */
public class PhotosphereRenderer implements GLSurfaceView.Renderer {
    public static final String TAG = LogUtils.makeLogTag(PhotosphereRenderer.class);
    
    /** Current field of view */
	private float currentFov;
    /** Target field of view */
	private float targetFov;
    /** the ratio */
	private float ratio;
    /** the height of the "near" OpenGL four-plane */
	private float near_height;

    private Context context;

    /** Current bitmap to draw */
	private Bitmap image;
    /** True if image changed */
	private boolean imageChanged;

	private boolean nonPowerOf2;
	private int maxTextureSize;
	
	/*******************************************
	 * sensors stuff
	 *******************************************/
	/** Rotation matrix */
	private float[] rotationMatrix;
	/** Inverse of the rotation matrix currently in use */
	private float[] currentInverseMatrix;
	private float currentAzimuth;
	private float currentPitch;
	private float currentRoll;
    private float[] orientation = new float[] {0, 0, 0};

	private float touchRotX;
	private float touchRotY;
	
	/*******************************************
	 * Screen corners - used to handle "touched" position
	 *******************************************/
	private float[] cornersX;
	private float[] cornersY;
	
	private ImageLoader panorama;

	
	/***************************************
	 * constructor
	 ***************************************/
	public PhotosphereRenderer(Context applicationContext) {
		context = applicationContext;
		currentFov = 60;
		targetFov = 60;
		ratio = 0;
		near_height = 0;
		image = null;
		imageChanged = false;
		nonPowerOf2 = false;
		maxTextureSize = 2048;
		rotationMatrix = new float[16];
		currentInverseMatrix = new float[16];
		currentAzimuth = 0;
		currentPitch = 0;
		currentRoll = 0;
		Matrix.setIdentityM(rotationMatrix, 0);
		// The starting view is tilted -90 degrees about X until the first sensor matrix arrives.
		Matrix.rotateM(rotationMatrix, 0, -90, 1, 0, 0);
	}
	
	/*******************************************
	 * Utilities Functions
	 *******************************************/
    private void computeAngles(GL10 gl, float[] rotation, float[] offset, float delta) {
        // R is built in the order roll, pitch, optional offset tilt, then azimuth, and changing
        // that order changes the view.
        final float R[] = new float[16];
        float val[] = new float[3];
        SensorManager.getOrientation(rotation, val);
        Matrix.setIdentityM(R, 0);
        // Apply roll rotation
        Matrix.rotateM(R, 0, (float) Math.toDegrees(val[2]), 0, -1, 0);
        // Apply pitch rotation
        Matrix.rotateM(R, 0, (float) Math.toDegrees(val[1]), 1, 0, 0);
        if (offset != null) {
            // Remove horizontal bias
            val[0] -= offset[2];
            // Horizontal component of pitch vector
            Matrix.rotateM(R, 0, (float) Math.toDegrees(offset[0] + delta), (float) Math.cos(val[2]), (float) Math.sin(val[2]), 0);
        }
        // Apply azimuth rotation
        Matrix.rotateM(R, 0, (float) Math.toDegrees(val[0]), 0, 0, 1);
        // The inverse is kept so that screen touches can be mapped back into sphere directions.
        Matrix.invertM(currentInverseMatrix, 0, R, 0);
        gl.glLoadMatrixf(R, 0);
        currentAzimuth = val[0];
        currentPitch = val[1];
        currentRoll = val[2];
    }

	private float[] reverseTransform(float[] a, float[] b) {
		float[] res = new float[4];
		Matrix.multiplyMV(res, 0, a, 0, b, 0);
		return res;
	}
	
	private void setupObjects(GL10 gl) {
		if (image != null)
		{
            // These writes change static values, so they affect every sphere and loader created
            // after this.
            Sphere.RADIUS = 20.0f;
            ImageLoader.SubdivH = 45;
            ImageLoader.SubdivV = 20;

            float w = image.getWidth();
            float h = image.getHeight();
            float angleH = 2 * (float) Math.PI;
            float angleV = angleH * h / w;
            // Both branches fix the vertical angle to PI, and the else branch widens the
            // horizontal angle to keep the aspect, up to a full circle: 4000x1000 gives 2*PI.
            if (angleV > Math.PI) {
                angleV = (float) Math.PI;
            } else if (angleV <= Math.PI) {
                angleV = (float) Math.PI;
                angleH = Math.min(angleH, angleV * w / h);
            }

            panorama = new ImageLoader(angleH,angleV);
            panorama.setGlConstraints(nonPowerOf2, maxTextureSize);
            panorama.FromFileResized(gl, image);

            // The bitmap is dropped after upload, so later surface recreation cannot upload it
            // again.
            image = null;
            System.gc();

            imageChanged = false;
		}
	}

    private void storeScreenCorners(int width, int height) {
        // Store screen coordinates in the same coordinates system than
        // gluUnProject (gluProject describe having origin
        // on bottom left, while our screen coordinates
        // have origin in top left).
        float rapport = (float)width/(2*height);
        cornersX = new float[4];
        cornersY = new float[4];
        // Top Left
        cornersX[0] = -rapport;
        cornersY[0] = 0.5f;
        // Top Right
        cornersX[1] = rapport;
        cornersY[1] = 0.5f;
        // Bottom Left
        cornersX[2] = -rapport;
        cornersY[2] = -0.5f;
        // Bottom Right
        cornersX[3] = rapport;
        cornersY[3] = -0.5f;
    }
	
	/*******************************************
	 * Getters
	 *******************************************/
	/**
	 * Get direction from screen coordinates
	 * @param x X coordinate
	 * @param y Y coordinate
	 * @return vector of direction
	 */
    public float[] getDirectionFromScreenCoordinates(float x, float y)
    {
        // The point lies on the near plane at z=-10, and w=0 makes it a direction rather than a
        // position.
        float[] direction = new float[] {
        2*x*near_height,
        2*y*near_height,
        -10.0f,   // near cut
        0.0f };
        return reverseTransform(currentInverseMatrix, direction);
    }
	
	/*******************************************
	 * Setters
	 *******************************************/
	/**
	 * Handle zoom changes
	 * @param factor scale factor
	 */
    public void handleZoomChange(float factor) {
        float fov = targetFov * factor;
        // The zoom result is clamped to a field of view from 30 to 90 degrees.
        targetFov = Math.max(Math.min(fov, 90), 30);
    }

	/**
	 * Set associated image of the photosphere
	 * @param image image to view
	 */
	public void setImage(Bitmap image)
    {
        // The previous bitmap is recycled only after the new one has been stored.
        final Bitmap old = this.image;
        this.image = image;
        imageChanged = true;
        if (old != null)
        {
            old.recycle();
        }
	}
	
	/**
	 * Set orientation
	 * @param orientation The new orientation
	 */
	public void setOrientation(float[] orientation) {
		System.arraycopy(orientation, 0, this.orientation, 0, Math.min(orientation.length, this.orientation.length));
	}
	
	/**
	 * Set rotation Matrix
	 * @param newRotationMatrix The new rotation matrix
	 */
	public void setRotationMatrix(float[] newRotationMatrix) {
		System.arraycopy(newRotationMatrix, 0, rotationMatrix, 0, Math.min(newRotationMatrix.length, rotationMatrix.length));
	}
	
	/**
	 * Set Touch Rotation
	 * @param touchRotX
	 * @param touchRotY
	 */
	public void setTouchRotation(float touchRotX, float touchRotY) {
		this.touchRotX = touchRotX;
		this.touchRotY = touchRotY;
	}
	
	/*******************************************
	 * GLSurfaceView Callback methods
	 *******************************************/
	@Override
	public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        if (imageChanged)
        {
            setupObjects(gl);
        }
        
        // APPLY FOV
        if (currentFov != targetFov)
        {
            currentFov = targetFov;
            // This is the half-height of the view at distance 10, since tan(fov/2)*10 gives 5.77
            // at 60 degrees.
            near_height = 10.0f*(float)Math.tan((currentFov/360.0f)*Math.PI);
        }
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl,currentFov,ratio,1f, 30f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // HANDLE ALL ORIENTATIONS
        if (rotationMatrix != null) {
            // The touch offsets are added to the stored orientation offsets each frame and are
            // never folded into them.
            float [] or={orientation[0]+touchRotY,orientation[1],orientation[2]+touchRotX};
            computeAngles(gl, rotationMatrix, or,0);
        }
        else {
        	gl.glLoadIdentity();
        }
        // Draw objects
        if (panorama != null)
            panorama.draw(gl);
        gl.glLoadIdentity();
        gl.glFlush();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Setup viewport
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        ratio = (float) width / height;
        GLU.gluPerspective(gl,currentFov,ratio, 1f,30f);
        // This is recomputed here because the check in onDrawFrame runs only when the FOV changes.
        near_height = 10.0f*(float)Math.tan((currentFov/360.0f)*Math.PI);
        gl.glViewport(0, 0, width, height);
        storeScreenCorners(width, height);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] tmp = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, tmp, 0);
        maxTextureSize = tmp[0];
        LOGI(TAG, "Max texture size = " + maxTextureSize);

		// Setup globals
        gl.glClearColorx(0, 0, 0, 255);
        gl.glClearColor(0, 0, 0, 1f);
        nonPowerOf2 = false;
        // This uploads any image set before the GL context existed.
        setupObjects(gl);
	}
}
