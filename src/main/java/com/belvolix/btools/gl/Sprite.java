package com.belvolix.btools.gl;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A textured rectangle in drawing units, placed by its centre, showing a region of a texture.
 * It draws with the projection's texture program.
 */
public class Sprite {
	private final String name;

	Projection projection;

	int textureId;

	/** The region in texture coordinates, 0 to 1. */
	float texLeft, texTop, texRight, texBottom;

	private float x, y, width, height;

	private float alpha = 1f;

	/** Four vertices of x, y, s, t, drawn as a strip. */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();

	/** @param name the sprite's name in the sheet it is bound to */
	public Sprite(String name) {
		this.name = name;
	}

	/**
	 * Takes the named region of the sheet, whose texture must be loaded, and its pixel size as
	 * the sprite's size.
	 */
	public void bind(Projection projection, SpriteSheet sheet) {
		this.projection = projection;
		final Rect region = sheet.regions.get(name);
		textureId = sheet.textureId;
		texLeft = (float) region.left / sheet.width;
		texTop = (float) region.top / sheet.height;
		texRight = (float) region.right / sheet.width;
		texBottom = (float) region.bottom / sheet.height;
		setSize(region.width(), region.height());
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** Places the sprite's centre. */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/** Sets position and size so the sprite covers the rectangle. */
	public void setRect(float left, float top, float right, float bottom) {
		setPosition((left + right) / 2f, (top + bottom) / 2f);
		setSize(right - left, bottom - top);
	}

	public void setBounds(RectF bounds) {
		setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	/** @param alpha from 0, transparent, to 255, opaque */
	public void setAlpha(int alpha) {
		this.alpha = alpha / 255f;
	}

	/** Draws one quad; must run on the GL thread. */
	public void draw() {
		final float left = x - width / 2f;
		final float top = y - height / 2f;
		final float right = left + width;
		final float bottom = top + height;
		vertices.position(0);
		vertices.put(left).put(top).put(texLeft).put(texTop)
				.put(left).put(bottom).put(texLeft).put(texBottom)
				.put(right).put(top).put(texRight).put(texTop)
				.put(right).put(bottom).put(texRight).put(texBottom);

		final Projection.Program program = projection.textureProgram;
		GLES20.glUseProgram(program.id);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniform1i(program.texture, 0);
		GLES20.glUniform1f(program.alpha, alpha);
		GLES20.glUniformMatrix4fv(program.mvpMatrix, 1, false, projection.mvpMatrix, 0);

		vertices.position(0);
		GLES20.glVertexAttribPointer(program.position, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(program.position);
		vertices.position(2);
		GLES20.glVertexAttribPointer(program.texCoordinate, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(program.texCoordinate);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
