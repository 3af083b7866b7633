package com.belvolix.btools.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The matrices that map drawing units to the screen and the shader programs that draw with them.
 * Programs must be loaded on a thread with a current GL context.
 */
public class Projection {

	/** Screen pixels per drawing unit. */
	public float scale;

	public float[] projectionMatrix = new float[16];
	public float[] viewMatrix = new float[16];
	public float[] mvpMatrix = new float[16];

	/** The last program loaded without texture; the last one loaded with it, which sprites draw with. */
	Program colorProgram;
	Program textureProgram;

	/** A linked program and its handles; -1 for those its flags say it lacks. */
	static class Program {
		int id;
		int position;
		int mvpMatrix;
		int color = -1;
		int texCoordinate = -1;
		int texture = -1;
		int alpha = -1;
	}

	/**
	 * Compiles and links the two GLSL sources read from res/raw. Both have a_Position and
	 * u_MVPMatrix; color adds a_Color, texture adds a_TexCoordinate and u_Texture, alpha adds
	 * u_Alpha.
	 */
	public void loadProgram(Resources resources, int vertexRawId, int fragmentRawId,
			boolean color, boolean texture, boolean alpha) {
		final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, readRaw(resources, vertexRawId));
		final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, readRaw(resources, fragmentRawId));

		final int id = GLES20.glCreateProgram();
		GLES20.glAttachShader(id, vertexShader);
		GLES20.glAttachShader(id, fragmentShader);
		GLES20.glLinkProgram(id);

		final int[] status = new int[1];
		GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			final String log = GLES20.glGetProgramInfoLog(id);
			GLES20.glDeleteProgram(id);
			throw new RuntimeException("Error linking program: " + log);
		}

		// The program keeps the shaders until it is deleted itself.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		Program program = new Program();
		program.id = id;
		program.position = GLES20.glGetAttribLocation(id, "a_Position");
		program.mvpMatrix = GLES20.glGetUniformLocation(id, "u_MVPMatrix");
		if (color)
			program.color = GLES20.glGetAttribLocation(id, "a_Color");
		if (texture) {
			program.texCoordinate = GLES20.glGetAttribLocation(id, "a_TexCoordinate");
			program.texture = GLES20.glGetUniformLocation(id, "u_Texture");
		}
		if (alpha)
			program.alpha = GLES20.glGetUniformLocation(id, "u_Alpha");

		if (texture)
			textureProgram = program;
		else
			colorProgram = program;
	}

	private static int compileShader(int type, String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		final int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			final String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Error compiling shader: " + log);
		}
		return shader;
	}

	/** The whole text of a raw resource, lines ended by '\n'. */
	static String readRaw(Resources resources, int rawId) {
		final InputStream in = resources.openRawResource(rawId);
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			final StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				text.append(line).append('\n');
			return text.toString();
		} catch (IOException e) {
			throw new RuntimeException("Error reading resource " + rawId, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
