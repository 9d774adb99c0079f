/*
 * Builds and draws a textured section of a sphere, split into vertical bands between a west and an
 * east angle and between a south and a north angle, all in radians. The constructor calls
 * prepareBand first, which sets nPrimitives, and then calls makeBand once per band; makeBand sizes
 * its arrays from nPrimitives, so that order matters. Each band becomes one triangle strip with
 * its own direct vertex and texture-coordinate buffers. draw binds the texture and issues one
 * glDrawArrays per band.
 */
package net.melvirix.android.explorrando.photosphere;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured sphere section drawn as a set of vertical bands
 */
public class Sphere {
    /**
     * Read only while vertices are computed, so changing it afterwards leaves spheres that already
     * exist as they were.
     */
    public static float RADIUS = 1.0f;

    private final class Band {
        // Whether the top and bottom parts are closed
        public boolean top, bottom;
        // The number of vertical subdivisions inside the band
        public int innerSubDiv;

        public Band(boolean top, boolean bottom, int innerSubDiv) {
            this.top = top;
            this.bottom = bottom;
            this.innerSubDiv = innerSubDiv;
        }
    }

    /**
     * One entry per band, indexed by band number; numVertices holds the strip length for the same
     * index.
     */
    protected FloatBuffer[] vertexBuffers;
    protected FloatBuffer[] textureCoordsBuffers;
    protected int[] numVertices;
    protected int nPrimitives = 0;

    protected int textureName;

    // Arguments :
    // westAngle, eastAngle : horizontal angle range
    // southAngle, northAngle : vertical angle range
    // hSubDiv : number of bands (horizontal subdivisions)
    // vSubDiv : vertical number of subdivisions in each band
    // idim : extent of the texture in the horizontal direction
    // jdim : extent of the texture in the vertical direction
    public Sphere(int textureName, float westAngle, float eastAngle, float southAngle, float northAngle,
                  int hSubDiv, int vSubDiv, float idim, float jdim) {
        // For example, west 0, east 2π and four bands give hStep π/2, so band 1 spans π/2 to π;
        // the texture width idim is split the same way.
        float hStep = (eastAngle - westAngle) / hSubDiv;
        float hStep_text = idim / (float) hSubDiv;
        this.textureName = textureName;
        Band band = prepareBand(southAngle, northAngle, vSubDiv);
        this.vertexBuffers = new FloatBuffer[hSubDiv];
        this.textureCoordsBuffers = new FloatBuffer[hSubDiv];
        this.numVertices = new int[hSubDiv];
        for (int i = 0; i < hSubDiv; i++) {
            float l1 = westAngle + (float) i * hStep;
            float l2 = l1 + hStep;
            float lt1 = hStep_text * (float) i;
            float lt2 = lt1 + hStep_text;
            makeBand(i, southAngle, northAngle, vSubDiv, l1, l2, lt1, lt2, 0, jdim, band);
        }
    }

    // Computes a vertex position from precomputed sines and cosines
    // of the vertical and horizontal angles.
    private static void CalcPos(float sinPhi, float cosPhi, float sinLambda, float cosLambda,
                                float[] Buffer, int i) {
        // x and y come from the longitude and z from the latitude; the three floats go into
        // Buffer[i] through Buffer[i+2].
        Buffer[i++] = RADIUS * cosLambda * cosPhi;
        Buffer[i++] = RADIUS * sinLambda * cosPhi;
        Buffer[i] = RADIUS * sinPhi;
    }

    private void makeBand(int j, float lower, float upper, int nPointsOnSphereHalf,
                          float left, float right, float lefttexture, float righttexture, float lowertextcord,
                          float uppertextcord, Band thisband) {
        float coslambda1 = (float) Math.cos(left);
        float sinlambda1 = (float) Math.sin(left);
        float coslambda2 = (float) Math.cos(right);
        float sinlambda2 = (float) Math.sin(right);
        // Negative when lower is below upper, so points walk from the upper angle down to the
        // lower one while the texture t coordinate climbs from lowertextcord to uppertextcord.
        float pstep = (lower - upper) / (float) nPointsOnSphereHalf;
        float pstep_text = (uppertextcord - lowertextcord) / (float) nPointsOnSphereHalf;
        // A band with n vertical subdivisions holds 2n+2 vertices: for n = 2, nPrimitives is 4 and
        // the loop below runs three times with two vertices each, filling 6 positions.
        float[] points = new float[(nPrimitives + 2) * 3];
        float[] coords = new float[(nPrimitives + 2) * 2];
        int n = 0;
        int offset = 0;
        if (thisband.top) {
            CalcPos((float) Math.sin(upper), (float) Math.cos(upper), sinlambda1, coslambda1, points, 0);
            coords[0] = -lefttexture;
            coords[1] = lowertextcord;
            n = 1;
            offset = 1;
        }
        // Each step emits a left vertex and then a right vertex at the same latitude, which the
        // triangle strip turns into two triangles per step.
        for (int i = 0; i <= thisband.innerSubDiv; i++) {
            float p = upper + (float) (i + offset) * pstep;
            float ptex = lowertextcord + (float) (i + offset) * pstep_text;
            float sinp = (float) Math.sin(p);
            float cosp = (float) Math.cos(p);
            CalcPos(sinp, cosp, sinlambda1, coslambda1, points, n * 3);
            // The s coordinate is negated, and the GL_REPEAT wrap set in draw maps these negative
            // values back into the texture.
            coords[n * 2] = -lefttexture;
            coords[n * 2 + 1] = ptex;
            n++;
            CalcPos(sinp, cosp, sinlambda2, coslambda2, points, n * 3);
            coords[n * 2] = -righttexture;
            coords[n * 2 + 1] = ptex;
            n++;
        }
        if (thisband.bottom) {
            CalcPos((float) Math.sin(lower), (float) Math.cos(lower),
                    sinlambda2, coslambda2, points, n * 3);
            coords[n * 2] = -lefttexture;
            coords[n * 2 + 1] = uppertextcord;
        }
        vertexBuffers[j] = toFloatBuffer(points);
        textureCoordsBuffers[j] = toFloatBuffer(coords);
        numVertices[j] = nPrimitives + 2;
    }

    // Sets the number of primitives per band from the vertical subdivisions
    // and creates an open band.
    private Band prepareBand(float lower, float upper, int nPointsOnHalfMeridian) {
        // Two strip triangles per vertical subdivision; makeBand relies on this value for array
        // sizes and vertex counts, so it must be set before any band is built.
        nPrimitives = nPointsOnHalfMeridian * 2;
        return new Band(false, false, nPointsOnHalfMeridian);
    }

    // Converts the float array to a float buffer
    private static FloatBuffer toFloatBuffer(float[] floatArray) {
        // Four bytes per float, in a direct buffer with the platform's byte order, which is the
        // form OpenGL ES reads client arrays from.
        ByteBuffer vbb = ByteBuffer.allocateDirect(floatArray.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = vbb.asFloatBuffer();
        //put the vertices and set the initial position
        floatBuffer.put(floatArray);
        // Rewinds after put so that GL reads from the first float.
        floatBuffer.position(0);
        return floatBuffer;
    }

    public void draw(GL10 gl) {
        // Only counterclockwise-wound triangles are kept, and back faces are culled.
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
        int filter = GL10.GL_LINEAR;
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        // Repeat wrapping lets the negated texture coordinates, and any beyond 1, tile instead of
        // clamping.
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        for (int i = 0; i < vertexBuffers.length; i++) {
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffers[i]);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoordsBuffers[i]);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, numVertices[i]);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Culling and texturing are switched off again so that later drawing starts without them.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
