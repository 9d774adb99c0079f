/*
 * Resizes a bitmap to dimensions the GPU can take, uploads it as the texture bound to name 1, and
 * builds one sphere patch that spans the given horizontal and vertical angles to show it. Limits
 * from setGlConstraints take effect only if they are set before FromFileResized. draw needs
 * FromFileResized first, because geometries is null until then.
 */
package net.melvirix.android.explorrando.photosphere;

import static net.melvirix.android.explorrando.util.LogUtils.LOGI;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

import net.melvirix.android.explorrando.util.LogUtils;

public class ImageLoader 
{
    public static final String TAG = LogUtils.makeLogTag(ImageLoader.class);
    /**
     * These are static and shared by every instance, and FromFileResized reads the current values
     * when it builds the sphere.
     */
    public static int SubdivH = 160;
    public static int SubdivV = 80;
    protected boolean nonPowerOf2 = false;
    protected int maxTextureSize = 2048;
    protected Sphere[] geometries;
    protected float viewAngleH;
    protected float viewAngleV;
	
    public ImageLoader(float ah, float av)
    {
    	viewAngleH=ah;
    	viewAngleV=av;
    }

    public void FromFileResized (GL10 gl,Bitmap bitmap)
    {
        int w, h;
        w = bestSize(bitmap.getWidth(), maxTextureSize);
        h = bestSize(bitmap.getHeight(), maxTextureSize);
        // create Bitmap object
        LOGI(TAG, "Old size: " + bitmap.getWidth() + "*" + bitmap.getHeight());
        if ((w != bitmap.getWidth()) || (h != bitmap.getHeight()))
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        LOGI(TAG, "New size: " + bitmap.getWidth() + "*" + bitmap.getHeight());
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 1);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        geometries = new Sphere[1];
        // The patch is centred on zero, so angles 2*PI and PI span -PI..PI horizontally and
        // -PI/2..PI/2 vertically.
        geometries[0] = new Sphere(1,-viewAngleH/2,viewAngleH/2,-viewAngleV/2,viewAngleV/2,SubdivH,SubdivV,1,1);
    }

    public int bestSize(int in, int max)
    {
        int out;
        if (in >= max)
        {
            // Hard limit
            out = max;
        }
        else if (nonPowerOf2 == true)
        {
            // No process needed since GPU allows any size
            // (most of them)
            out = in;
        }
        else
        {
        	// Find the size which is the nearest
        	// upper power of 2 value to our source image
            int e = (int) Math.floor(Math.log(in) / Math.log(2));
            // For 1000 pixels e is 9, which gives 1024, and min keeps the result within max.
            out = Math.min(max, 1 << (e + 1));
        }
        return out;
    }

    public void draw(GL10 gl)
    {
        for (int i = 0; i < geometries.length; i += 1)
        {
            geometries[i].draw(gl);
        }
    }

    public void setGlConstraints(boolean isNPOT, int maxSize)
    {
        nonPowerOf2 = isNPOT;
        // The limit is capped at 2048 whatever the GPU reports.
        maxTextureSize = Math.min(maxSize, 2048);
    }
}
