package com.belvolix.btools.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.text.TextPaint;

/**
 * A sprite showing one line of text, rendered into its own texture.
 */
public class TextSprite extends Sprite {

	public TextSprite() {
		super(null);
	}

	public void bind(Projection projection) {
		this.projection = projection;
	}

	/**
	 * Renders the text at the projection's scale into a bitmap just large enough for it and
	 * uploads it; the sprite shows it at the paint's text size in drawing units. Must run on the
	 * GL thread after bind.
	 */
	public void setText(String text, TextPaint paint) {
		final TextPaint scaled = new TextPaint(paint);
		scaled.setTextSize(paint.getTextSize() * projection.scale);
		scaled.setTextAlign(Paint.Align.LEFT);
		final Paint.FontMetricsInt metrics = scaled.getFontMetricsInt();

		final int width = (int) Math.ceil(scaled.measureText(text));
		final int height = metrics.bottom - metrics.top;
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, -metrics.top, scaled);

		textureId = TextureLoader.uploadTexture(bitmap);
		// The bitmap's size is rarely a power of two, which GL ES 2 samples only with clamped
		// wrapping.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		bitmap.recycle();

		texLeft = 0f;
		texTop = 0f;
		texRight = 1f;
		texBottom = 1f;
		setSize(width / projection.scale, height / projection.scale);
	}
}
