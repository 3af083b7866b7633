/*
 * Simulates the game on a fixed 480 by 760 scene: wall rows of W_DIV cells rise at a constant
 * speed while the ball falls, moves by its set horizontal speed, rests on bricks and drops through
 * holes. After init, the caller ticks computeNext with elapsed milliseconds; it acts only once
 * start has set the playing state, and pause halts it until start runs again. Score changes and
 * the loss go to the Handler with the score as arg1.
 */
package com.belvolix.falldown.game;

import android.os.Handler;

import java.util.Vector;

/**
 * 
 * <p>
 * This is a class for holding the model of this game. <br>
 * 数学模型
 */
public class FallDownModel {
	
	public static final int STATE_READY = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_LOST = 3;

	public static final int MSG_SCORE_CHANGE = 0;
	public static final int MSG_LOST = 1;

	public static final int W_DIV = 8;

	public static final double BALL_RADIUS = 15.0;

	private int state;
	private static final double WALL_SPEED = 150.0;  // 墙速
	private static final double BALL_SPEED = 300.0; // 球速

	private boolean ball_isonwall;

	protected final double scene_width = 480.0;  //场景宽
	protected final double scene_height = 760.0; //场景高
	
	private final double div_w = scene_width/W_DIV;

	private final Handler handler;

	private int wall_num;
	public int wall_sep;  // 相隔距离
	private int score;

	/**
	 * Each row holds W_DIV cells, true for brick and false for a hole; walls_dist holds at the
	 * same index the gap above that row, so a row's y is wall_pos plus the gaps up to and
	 * including it.
	 */
	public Vector<boolean[]> walls;  //是否是墙  数组列表，墙的数量不固定
	public Vector<Integer> walls_dist;
	public double wall_pos;		 //墙位置
	public double wall_pos_tot;  //墙距离
	public double ball_x, ball_y, ball_speed_x, ball_speed_y;

	FallDownModel(Handler handler){
		state = STATE_READY;
		this.handler = handler;
	}

	public void init() {
		walls = new Vector<boolean[]>(20);
		walls_dist = new Vector<Integer>(20);

		score = 0;
		wall_num = 0;
		// With a height of 760, wall_sep is 120 and wall_pos 660, so the first row sits at 780,
		// just below the scene, and generateWalls adds seven rows.
		wall_sep = (int)(scene_height/6.3);
		wall_pos = scene_height - wall_sep + 20;
		wall_pos_tot = 0.0;

		ball_x = scene_width/2;
		ball_y = -BALL_RADIUS;

		ball_speed_x = 0.0;

		ball_isonwall = false;
		generateWalls();
	}

	public void start() {
		if (state == STATE_READY || state == STATE_PAUSE) {
			this.state = STATE_PLAYING;
		}
	}

	public void pause() {
		if (state != STATE_LOST)
			this.state = STATE_PAUSE;
	}

	public int getState() {
		return this.state;
	}

	public int getScore() {
		return score;
	}

	public void computeNext(long time_elapsed_ms) {
		if (state != STATE_PLAYING) return;

		double time_elapsed = time_elapsed_ms/1000.0;

		wall_pos -= WALL_SPEED * time_elapsed;   // 距离=速度*时间
		wall_pos_tot += WALL_SPEED * time_elapsed;

		// Once the top row is 20 above the scene, its gap is folded into wall_pos so the other
		// rows keep their y, then it is dropped and new rows fill the bottom.
		if (wall_pos + walls_dist.get(0) < -20) {
			synchronized(walls) {
				wall_pos += (walls_dist.get(0)+0.0);
				walls.remove(0);
				walls_dist.remove(0);
				generateWalls();
			}
		}

		// 最大速度是250
		ball_x += Math.signum(ball_speed_x) * Math.min(Math.abs(ball_speed_x), BALL_SPEED*5/6) * time_elapsed;

		// 球不能越过左右边界
		if (ball_x - BALL_RADIUS < 0) {
			ball_x = BALL_RADIUS;
		} else if (ball_x + BALL_RADIUS > scene_width) {
			ball_x = scene_width - BALL_RADIUS;
		}

		boolean wall_colision = false;
		boolean onwall = false;
		int wall_num = walls.size();

		double wall_c_pos = wall_pos;  //当前位置

		// Stops at the first row the ball reaches: within 10 below its top the ball rests on
		// bricks or keeps falling through a hole, while passing through it the ball is pushed out
		// of neighbouring bricks, and a row wholly above the ball is skipped.
		for (int i = 0; i < wall_num; i++) {
			wall_c_pos += walls_dist.get(i);

			// 在球之上
			if (ball_y + BALL_RADIUS >= wall_c_pos) {
				if (ball_y + BALL_RADIUS < wall_c_pos + 10) {
					wall_colision = true;
					if (!ballIsOverHole(walls.get(i))) {
						ball_y = wall_c_pos - BALL_RADIUS;
					} else {
						ball_y += BALL_SPEED * time_elapsed;
					}

				} else if (ball_y - BALL_RADIUS < wall_c_pos + 15) {
					int cbloc = (int)(W_DIV * ball_x / scene_width);
					if (cbloc != 0 && walls.get(i)[cbloc - 1] &&
							 ball_x - BALL_RADIUS < cbloc * scene_width / W_DIV) {
						ball_x = (cbloc * scene_width / W_DIV) + BALL_RADIUS;
						
					} else if (cbloc != W_DIV - 1 && walls.get(i)[cbloc+1] &&
							 ball_x + BALL_RADIUS > (cbloc + 1) * scene_width / W_DIV) {
						ball_x = ((cbloc + 1) * scene_width / W_DIV) - BALL_RADIUS;
					}
				} else {
					continue;
				}
				onwall = true;
				break;
			}
		}
		if (!wall_colision) {
			ball_y += BALL_SPEED * time_elapsed;
		}

		// A point is scored on the tick the ball stops touching a row it touched on the previous
		// tick.
		if (ball_isonwall && !onwall) {
			score++;
			handler.sendMessage(handler.obtainMessage(MSG_SCORE_CHANGE, score, 0));
		}

		ball_isonwall = onwall;

		if (ball_y - BALL_RADIUS <= 0 && wall_pos < 2 * wall_sep) {
			this.state = STATE_LOST;
			handler.sendMessage(handler.obtainMessage(MSG_LOST, score, 0));
		}

		if (ball_y + BALL_RADIUS > scene_height) {
			ball_y = scene_height - BALL_RADIUS;
		}
	}

	private void generateWalls() {
		while (walls.size() * wall_sep < scene_height) {
			getNewWall();
		}
	}

	private void getNewWall() {
		boolean[] wall = new boolean[W_DIV];
		for (int i = 0; i < W_DIV; i++) wall[i] = true;

		// One or two holes; two random picks may land on the same cell, leaving one.
		int hole_num = (int)(Math.random()*1.8) + 1;
		for (int i = 0; i < hole_num; i++) {
			int hole_pos = (int)(Math.random()*W_DIV);
			wall[hole_pos] = false;
		}

		// 间距最小为60
		Integer dist = new Integer(wall_sep);
		walls.add(wall);
		walls_dist.add(dist);
		wall_num++;
		// Every tenth row shrinks the gap by 3, so after twenty steps it reaches 60 and stays
		// there.
		if (wall_num % 10 == 0 && wall_sep > 60) {
			wall_sep -= 3;
		}
	}

	//球掉到孔
	private boolean ballIsOverHole(boolean[] ball_wall) {
		int cbloc = (int)(W_DIV * ball_x / scene_width);
		if (ball_wall[cbloc]) return false;

		// The ball drops only if, on each side, it stays within its hole cell or the neighbour is
		// a hole too; with ball_x 70 the cell spans 60 to 120 and the left edge 55 overhangs it,
		// so cell 0 must be a hole.
		return (cbloc != 0 && ! ball_wall[cbloc-1]
				|| !(ball_x - BALL_RADIUS < cbloc * div_w))
				&& (cbloc != W_DIV - 1 && ! ball_wall[cbloc+1]
						|| !(ball_x + BALL_RADIUS > (cbloc+1) * div_w));
	}
}
