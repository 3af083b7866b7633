package com.belvolix.btools.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureLoader {

	/**
	 * Decodes a drawable resource, uploads it as a GL texture and recycles the bitmap. If
	 * dimension has at least two slots, slots 0 and 1 receive width and height. Must run on a
	 * thread with a current GL context.
	 */
	public static int loadTexture(Context context, int imgResourceId, int[] dimension) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the stored pixel size, so the reported dimension matches the texture, not a
		// density-scaled copy.
		options.inScaled = false;	// No pre-scaling

		// Read in the resource
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgResourceId, options);

		if(dimension!=null) {
			if(dimension.length>=2) {
				dimension[0]=bitmap.getWidth();
				dimension[1]=bitmap.getHeight();
			}
		}

		int textureId = uploadTexture(bitmap);

		// Recycle the bitmap, since its data has been loaded into OpenGL.
		bitmap.recycle();

		return textureId;

	}

	/**
	 * @param bitmap the bitmap to upload
	 * @return the id of the new texture, left bound to GL_TEXTURE_2D.
	 */
	public static int uploadTexture(Bitmap bitmap) {

		final int[] textureHandles = new int[1];

		// generate handle for texture
		GLES20.glGenTextures(1, textureHandles, 0);

		// A zero handle means no texture name was generated.
		if (textureHandles[0] == 0)
		{
			throw new RuntimeException("Error loading texture.");
		}

		// bind to the texture in OpenGL
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandles[0]);

		// Set filtering. Only level 0 is uploaded, so the min filter must stay a non-mipmap mode.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

		// Load the bitmap into the bound texture.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, 0);

		return textureHandles[0];
	}
}
