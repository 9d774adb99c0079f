/*
 * Hosts the photosphere renderer in a GL surface and converts a touch point into a unit direction
 * vector in the renderer's view.
 */
package net.melvirix.android.explorrando.photosphere;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import net.melvirix.android.explorrando.util.LogUtils;

public class PhotosphereGLSurfaceView extends GLSurfaceView {
    public static final String TAG = LogUtils.makeLogTag(PhotosphereGLSurfaceView.class);
    
    /* The renderer associated to that glView */
    private PhotosphereRenderer photosphereRenderer;

	public PhotosphereGLSurfaceView(Context context, PhotosphereRenderer renderer) {
		super(context);
		setRenderer(renderer);
		photosphereRenderer = renderer;
	}
	
    /**
     * Function to get the vector from screen coordinates
     */
    public float[] touch(float x, float y)
    {
        // Both coordinates are divided by the view height, so y runs from 0 to 1 and x keeps the
        // same scale: on a 1080x1920 view, x 540 becomes 0.28125.
        float k = 1f / getHeight();
        x *= k;
        y *= k;
    	float [] dir=photosphereRenderer.getDirectionFromScreenCoordinates(x, y);
    	dir=normalize(dir);
    	float [] tmp=dir.clone();
    	// The axes are then reordered, so the result is (y, z, -x) of the normalised vector.
    	dir[0] = tmp[1];
    	dir[1] = tmp[2];
    	dir[2] = -tmp[0];
    	return dir;
    }

    private float[] normalize(float[] pos)
    {
    	final float len=Matrix.length(pos[0], pos[1], pos[2]);
    	pos[0]/=len;
    	pos[1]/=len;
    	pos[2]/=len;
    	pos[3]/=len;
    	return pos;
    }

}
