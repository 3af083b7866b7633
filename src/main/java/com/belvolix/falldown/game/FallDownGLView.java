/*
 * GL surface view built from layout attributes that sets the EGL context version and config in its
 * constructor, because GLSurfaceView accepts these only before a renderer is set.
 */
package com.belvolix.falldown.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class FallDownGLView extends GLSurfaceView {
    public FallDownGLView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // OpenGL ES 2.0
        setEGLContextClientVersion(2);

        // 8bit RGBA color buffer
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
    }
}
