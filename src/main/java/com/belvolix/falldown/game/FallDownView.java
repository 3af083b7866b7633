/*
 * Draws the model onto a SurfaceView, scaling the model's 480-unit width to the surface width.
 * surfaceChanged sets the scale and marks the surface ready, and draw does nothing until then; the
 * first draw after that decodes and scales the backgrounds once. Each draw locks the canvas,
 * paints the scrolling background, wall rows and ball, and posts the canvas back in finally.
 */
package com.belvolix.falldown.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvolix.falldown.R;

/**
 *
 * <p>
 * This is the main visual component of the game. <br>
 * 画面部分
 */
public class FallDownView extends SurfaceView implements
		SurfaceHolder.Callback{

	SurfaceHolder surface_holder;
	boolean surface_ready = false;
	boolean texture_loaded = false;

	private Context context;

	private static final int BG_NUM = 10;

	private final Bitmap [] bgs = new Bitmap[BG_NUM];
	private final int [] bg_ids = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
			R.drawable.bg5, R.drawable.bg6 ,R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10};
	BitmapFactory.Options bg_options;

	private Drawable ball;
	private Drawable brick;

	private int surface_h, surface_w;
	private double ratio;

	public FallDownView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if( ! isInEditMode() ){
			this.context = context;
			surface_holder = this.getHolder();
			surface_holder.setFormat(PixelFormat.RGBA_8888);
			//监听改变绘图的地方
			surface_holder.addCallback(this);
			bg_options = new BitmapFactory.Options();
			bg_options.inDither = false;
			// Backgrounds are decoded as RGB_565 without density scaling, so the resize in
			// getBackground is the only scaling they get.
			bg_options.inPreferredConfig = Bitmap.Config.RGB_565;
			bg_options.inScaled = false;

			Resources res = context.getResources();
			ball = res.getDrawable(R.raw.ball);
			brick = res.getDrawable(R.raw.wall);
		}
	}

	public void draw(FallDownModel model){
		if ( ! surface_ready ) return;

		if ( ! texture_loaded ) {
			for (int i = 0; i < BG_NUM; i++) {
				bgs[i] = getBackground(bg_ids[i]);
			}
			texture_loaded = true;
		}

		Canvas c = null;
		try {
			// 锁住画布
			c = surface_holder.lockCanvas(null);
			if (c == null) return;
			synchronized (surface_holder) {
				doDraw(c, model);
			}
		} finally {
			if (c != null) {
				// 释放画布
				surface_holder.unlockCanvasAndPost(c);
			}
		}
	}

	private void doDraw(Canvas c, FallDownModel model){
		double wallp_w = surface_w/FallDownModel.W_DIV;
		// The background scrolls at a fifth of the distance the walls have travelled, in surface
		// pixels.
		drawBackground(c, (int)(ratio*model.wall_pos_tot/5));

		int wall_num = model.walls.size();
		int wall_y_real = (int)model.wall_pos;
		int wall_y, wall_yb, wall_x_s = 0;

		synchronized(model.walls) {
			for (int i = 0; i < wall_num; i++) {
				boolean[] cwall = model.walls.get(i);
				wall_y_real += model.walls_dist.get(i);
				wall_y = (int) (ratio * wall_y_real);
				// Rows are drawn BALL_RADIUS model units thick below their y.
				wall_yb = (int) (ratio * (wall_y_real + FallDownModel.BALL_RADIUS));

				// Consecutive brick cells merge into one rectangle: a run starts at its first
				// brick and is drawn when a hole or the row end closes it, so brick, brick, hole
				// draws cells 0 and 1 as one piece.
				int wall_acc = 0;
				int j = 0;
				for (j = 0; j < FallDownModel.W_DIV; j++) {
					if (!cwall[j]) {
						if (wall_acc > 0) {
							brick.setBounds(wall_x_s, wall_y, (int) (wallp_w * j), wall_yb);
							brick.draw(c);
							wall_acc = 0;
							continue;
						}
					} else {
						if (wall_acc == 0) wall_x_s = (int) (wallp_w * j);
						wall_acc++;
					}
				}

				if (wall_acc > 0) {
					brick.setBounds(wall_x_s, wall_y, (int) (wallp_w * j), wall_yb);
					brick.draw(c);
				}
			}
		}

		ball.setBounds((int)((model.ball_x-FallDownModel.BALL_RADIUS)*ratio),
				(int)((model.ball_y-FallDownModel.BALL_RADIUS)*ratio),
				(int)((model.ball_x+FallDownModel.BALL_RADIUS)*ratio),
				(int)((model.ball_y+FallDownModel.BALL_RADIUS)*ratio));
		ball.draw(c);
	}

	private void drawBackground(Canvas c, int y) {
		// top_bg picks the background under the top edge; it and the next one are drawn stacked,
		// so with surface_h 800 and y 1000 background 1 starts at -200 and background 2 at 600.
		// From top_bg 8 on nothing is drawn.
		int top_bg = y/surface_h;
		if (top_bg < 8 && bgs[top_bg] != null) {
			c.drawBitmap(bgs[top_bg], 0, -y + top_bg*surface_h, null);
		}
		if (top_bg < 7 && bgs[top_bg+1] != null) {
			c.drawBitmap(bgs[top_bg+1], 0, -y + (top_bg+1)*surface_h, null);
		}
	}

	private Bitmap getBackground(int id) {
		Bitmap temp_bg = BitmapFactory.decodeResource(context.getResources(), id,
				bg_options);
		Bitmap scaled_bg = Bitmap.createScaledBitmap(temp_bg, surface_w, surface_h, true);
		// A bitmap already at the surface size is returned as it is.
		if (scaled_bg != temp_bg) temp_bg.recycle();
		return scaled_bg;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		surface_w = width;
		// A 720-wide surface gives ratio 1.5 and a background height of 1200; backgrounds are
		// sized once at the first draw, so a later change does not rescale them.
		ratio = width/480.0;
		surface_h = (int)(800*ratio);
		surface_ready = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surface_ready = false;
	}
}
