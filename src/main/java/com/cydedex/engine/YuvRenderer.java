package com.cydedex.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames (Y, U and V planes) with OpenGL ES 2: one luminance texture a plane and a
 * shader that turns them into RGB, inside the view rectangle the play view gives.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
            + "void main() { gl_Position = aPos; vTex = aTex; }";
    private static final String FRAGMENT = "precision mediump float; varying vec2 vTex;"
            + "uniform sampler2D tY; uniform sampler2D tU; uniform sampler2D tV;"
            + "void main() { float y = 1.164 * (texture2D(tY, vTex).r - 0.0625);"
            + " float u = texture2D(tU, vTex).r - 0.5; float v = texture2D(tV, vTex).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
    private static final float[] QUAD = {-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f};

    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final int[] textures = new int[3];
    private final Rect view = new Rect();
    private int program;
    private int layoutHeight;
    private int frameWidth, frameHeight;
    private byte[] y, u, v;
    private boolean dirty;

    public YuvRenderer(Context context) {
        quad.position(0);
    }

    /** The rectangle to draw in, and the height of the layout it sits in (GL counts from the bottom). */
    public synchronized void setViewport(Rect drawRect, int height) {
        view.set(drawRect);
        layoutHeight = height;
    }

    public void setViewRect(Rect drawRect, int height) {
        setViewport(drawRect, height);
    }

    /** Sets the frame size; frames of another size are dropped until the next call. */
    public synchronized void configure(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        y = new byte[width * height];
        u = new byte[(width / 2) * (height / 2)];
        v = new byte[(width / 2) * (height / 2)];
        dirty = false;
    }

    public void SetRenderWH(int width, int height) {
        configure(width, height);
    }

    public synchronized void updateFrame(byte[] yData, byte[] uData, byte[] vData) {
        if (y == null || yData == null || uData == null || vData == null
                || yData.length < y.length || uData.length < u.length || vData.length < v.length) {
            return;
        }
        System.arraycopy(yData, 0, y, 0, y.length);
        System.arraycopy(uData, 0, u, 0, u.length);
        System.arraycopy(vData, 0, v, 0, v.length);
        dirty = true;
    }

    public void setVideoData(byte[] yData, byte[] uData, byte[] vData) {
        updateFrame(yData, uData, vData);
    }

    public synchronized void clearBuffers() {
        y = u = v = null;
        frameWidth = frameHeight = 0;
        dirty = false;
    }

    /** The last frame, converted in software and scaled to width x height; null without one. */
    public synchronized Bitmap toBitmap(int width, int height) {
        if (y == null || width <= 0 || height <= 0) return null;
        int[] argb = new int[width * height];
        int cw = frameWidth / 2;
        for (int j = 0; j < height; j++) {
            int sy = j * frameHeight / height;
            for (int i = 0; i < width; i++) {
                int sx = i * frameWidth / width;
                int c = (sy / 2) * cw + sx / 2;
                int yy = (y[sy * frameWidth + sx] & 0xff) - 16, uu = (u[c] & 0xff) - 128, vv = (v[c] & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap syncSnapShot(int width, int height) {
        return toBitmap(width, height);
    }

    private static int clamp(int x) {
        return x < 0 ? 0 : Math.min(255, x);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        GLES20.glGenTextures(3, textures, 0);
        for (int t : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            if (y == null || !dirty) return;
            if (view.width() > 0 && view.height() > 0) {
                GLES20.glViewport(view.left, layoutHeight - view.bottom, view.width(), view.height());
            }
            GLES20.glUseProgram(program);
            upload(0, y, frameWidth, frameHeight, "tY");
            upload(1, u, frameWidth / 2, frameHeight / 2, "tU");
            upload(2, v, frameWidth / 2, frameHeight / 2, "tV");
        }
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        quad.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(pos);
        quad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void upload(int unit, byte[] plane, int w, int h, String sampler) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }
}
