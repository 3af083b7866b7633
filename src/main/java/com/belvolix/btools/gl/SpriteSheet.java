package com.belvolix.btools.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * An image in res/raw holding several sprites, and an info file in res/raw naming them: one line
 * a sprite, its name then left, top, right and bottom in the image's pixels.
 */
public class SpriteSheet {
	private final int imageRawId;

	/** Rect by sprite name. */
	final Map<String, Rect> regions = new HashMap<String, Rect>();

	int textureId;
	int width;
	int height;

	public SpriteSheet(Resources resources, int imageRawId, int infoRawId) {
		this.imageRawId = imageRawId;

		final String[] lines = Projection.readRaw(resources, infoRawId).split("\n");
		for (int i = 0; i < lines.length; i++) {
			final String[] fields = lines[i].trim().split("\\s+");
			regions.put(fields[0], new Rect(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
					Integer.parseInt(fields[3]), Integer.parseInt(fields[4])));
		}
	}

	/**
	 * Uploads the image as a texture and keeps its id and pixel size. Must run on a thread with a
	 * current GL context.
	 */
	public void loadTexture(Context context) {
		final int[] dimension = new int[2];
		textureId = TextureLoader.loadTexture(context, imageRawId, dimension);
		width = dimension[0];
		height = dimension[1];
	}
}
