/*
 * Simulates a falling ball. Rows of eight slots, each either wall or gap, scroll upward at a fixed
 * speed, while tilt moves the ball sideways and the ball falls through gaps or rests on walls.
 * reset builds the rows and must run before the first update; start then switches to playing, and
 * update is called repeatedly with the elapsed time. Row lists, offsets and scroll are changed
 * under the object's own monitor, which the renderer also holds while drawing. Score changes, hits
 * and game over go to the handler as message codes 0, 2 and 1.
 */
package com.belvolix.falldown.game;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedList;

public class GameWorld {
    /**
     * Each row has ROW_LENGTH slots, where true is a wall and false a gap; index 0 is the topmost
     * row.
     */
    public ArrayList<boolean[]> rows;
    /**
     * rowDelays.get(i) is the gap above row i, so row i's top lies at rowOffset plus the delays 0
     * through i.
     */
    public ArrayList<Integer> rowDelays;

    public float ballX;
    public float ballY;

    /**
     * The sign gives the direction and the magnitude scales the sideways speed, up to the cap
     * applied in update.
     */
    public float tilt;

    /**
     * Decreases as the rows scroll up; the first row is dropped once its top is more than 20 units
     * above zero.
     */
    public float rowOffset;

    /**
     * Total distance scrolled since reset. It offsets other players' positions and is also
     * reported to the match controller.
     */
    public float scrolled;

    /**
     * The delay given to newly generated rows. It starts at 140 and loses 3 every tenth row while
     * above 60, so it stops at 59 (140 - 27 × 3).
     */
    public int rowSpacing;

    // the score is kept encoded as 17659 + 3229 * score
    private int scoreUnits;

    /**
     * True when the previous update found the ball in a row's landing band or inside a row; the
     * change to false scores a point.
     */
    private boolean wasInRow;
    /**
     * Keeps a ball resting on a wall from sending a vibrate message on every step; it is cleared
     * once the ball falls again.
     */
    private boolean hitReported;

    /**
     * Counts rows generated since reset, which sets when the spacing shrinks.
     */
    private int rowCount;

    /**
     * Height used to decide how many rows to keep and where to clamp the ball's bottom; it
     * defaults to SCREEN_AREA.
     */
    protected float screenHeight = SCREEN_AREA;

    public static final int ROW_LENGTH = 8;

    public static final int SCREEN_AREA = 760;

    public static final int STATE_READY = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_GAME_OVER = 3;

    private int state = STATE_READY;

    private MatchController observer = null;

    private RowGenerator rowGenerator;

    private final Handler handler;
    public static final RowGenerator defaultGenerator = new RandomRowGenerator();
    /**
     * Static pool of row arrays removed by update and reused by RandomRowGenerator, shared by
     * every GameWorld.
     */
    static LinkedList<boolean[]> recycledRows = new LinkedList<boolean[]>();

    GameWorld(Handler handler) {
        this.rowGenerator = defaultGenerator;
        this.handler = handler;
    }

    /**
     * Returns true when the ball's slot is open and the ball, with its 15-unit radius, does not
     * overlap a wall in a neighbouring slot. Slots are 60 units wide. For example, ballX 250 is in
     * slot 4 (x 240–300); its left edge 235 is below 240, so slot 3 must be open too, while its
     * right edge 265 stays inside and slot 5 is not checked. The clamp in update keeps ballX
     * between 15 and 465, so the slot stays between 0 and 7.
     */
    private boolean isRowPassable(boolean[] row) {
        boolean passable = false;
        int slot = (int)(ROW_LENGTH * this.ballX / 480.0F);

        if ((!row[slot])
                && ((slot != 0 && !row[(slot - 1)])
                || !(this.ballX - 15.0F < slot * 60.0F))
                && ((slot != 7 && !row[(slot + 1)])
                || !(this.ballX + 15.0F > (slot + 1) * 60.0F))) {
            passable = true;
        }

        return passable;
    }

    /**
     * Appends rows until their count times rowSpacing reaches screenHeight plus one more spacing.
     * With 760 and 140 that gives 7 rows: 6 × 140 = 840 is less than 900, and 7 × 140 = 980 is
     * not.
     */
    private void fillRows() {
        while (this.rows.size() * this.rowSpacing < this.screenHeight + this.rowSpacing) {
            boolean[] row = this.rowGenerator.generateRow();
            this.rows.add(row);
            this.rowDelays.add(Integer.valueOf(this.rowSpacing));

            this.rowCount += 1;

            if (this.rowCount % 10 == 0 && this.rowSpacing > 60)
                this.rowSpacing -= 3;
        }
    }

    public MatchController getObserver() {
        return this.observer;
    }

    /**
     * Each step scrolls the rows and drops and refills any row that has left the top. Then, if the
     * state is PLAYING, it moves the ball sideways by tilt and settles its fall against the rows,
     * scores, and checks for game over.
     */
    public void update(long elapsedNanos) {
        // Scrolling also runs while only the match controller reports Playing; the ball logic
        // further down requires STATE_PLAYING.
        if ((this.state == STATE_PLAYING) || (this.observer != null
                && (this.observer.getState() == GameState.Playing))) {
            double elapsedSeconds = elapsedNanos / 1000000000.0D;
            boolean playing = false;

            synchronized (this) {
                // Rows and scroll move at 203 units per second, which is about 3.9 units in a 19
                // ms step.
                this.rowOffset = (float)(this.rowOffset - 203.0D * elapsedSeconds);
                this.scrolled = (float)(this.scrolled + 203.0D * elapsedSeconds);

                // At most one row leaves per step. Adding its delay to rowOffset keeps the
                // remaining rows where they were on screen.
                if (this.rowOffset + this.rowDelays.get(0) < -20) {

                    this.rowOffset += this.rowDelays.get(0);
                    // The removed array goes into the pool so the generator can reuse it.
                    recycledRows.add(this.rows.remove(0));
                    this.rowDelays.remove(0);

                    fillRows();
                }

                if (this.state != STATE_PLAYING) {
                    // there's nothing more to do
                } else {
                    // Sideways speed is 239.25 times tilt, capped at 458.5625 units per second,
                    // with tilt's sign giving the direction. For example, tilt 1.0 for 19 ms moves
                    // the ball about 4.5 units, and tilt 2.0 hits the cap.
                    this.ballX = (float)(this.ballX + Math.signum(this.tilt) * Math.min(Math.abs(239.25001525878906F * this.tilt), 458.5625F) * elapsedSeconds);

                    // The clamp keeps the whole 30-unit ball inside the 480-wide field and keeps
                    // the slot index used below between 0 and 7.
                    if (this.ballX < 15.0F)
                        this.ballX = 15.0F;
                    else if (this.ballX > 465.0F)
                        this.ballX = 465.0F;

                    int i = 0;
                    int rowCount = this.rows.size();
                    float rSum = this.rowOffset;
                    // set once the ball's vertical move for this step has been handled
                    boolean ballMoved = false;

                    // Walks the rows from top to bottom, summing each row's top into rSum; the
                    // first row whose top the ball's bottom has reached settles this step.
                    while (i < rowCount) {
                        rSum += this.rowDelays.get(i);

                        if (this.ballY + 15 >= rSum) {
                            // The ball's bottom is within 12 units of the row's top, so it is
                            // landing on this row. For example, with rSum 300, ballY 290 puts the
                            // bottom at 305, inside the band from 300 to 312.
                            if (this.ballY + 15 < rSum + 12) {
                                if (!isRowPassable(rows.get(i))) {
                                    // The ball is blocked, so it rests on the row's top edge and
                                    // moves up with the row.
                                    this.ballY = rSum;
                                    this.ballY -= 15;

                                    // Only the first blocked step after a fall sends the vibrate
                                    // message.
                                    if (!hitReported) {
                                        this.handler.sendMessage(handler.obtainMessage(2));
                                    }

                                    hitReported = true;

                                } else {
                                    // There is a gap below, so the ball falls at 435 units per
                                    // second.
                                    this.ballY = (float)(this.ballY + 435.0D * elapsedSeconds);
                                }
                                // Marks the vertical move as done, so the free fall below does not
                                // add a second move this step.
                                ballMoved = true;
                                playing = true;
                                break;
                            }

                            // The ball is inside the row's 15-unit thickness, past the landing
                            // band, so it is passing through a gap; it is pushed out of any wall
                            // in a neighbouring slot.
                            if (this.ballY - 15 < rSum + 15) {
                                int slot = (int)(this.ballX * ROW_LENGTH / 480.0F);

                                if ((slot != 0)
                                        && (this.rows.get(i)[(slot - 1)])
                                        && (this.ballX - 15.0F < slot * 480.0F / ROW_LENGTH)) {
                                    // Places the ball's left edge on the right side of the wall in
                                    // the slot to its left.
                                    this.ballX = (slot * 480.0F / ROW_LENGTH + 15.0F);
                                } else if ((slot != 7)
                                        && (this.rows.get(i)[(slot + 1)])
                                        && (this.ballX + 15.0F > (slot + 1) * 480.0F / ROW_LENGTH)) {
                                    this.ballX = ((slot + 1) * 480.0F / ROW_LENGTH - 15.0F);
                                }

                                // ballMoved stays false, so the ball keeps falling through the gap
                                // in this step.
                                playing = true;
                                break;
                            }
                        }

                        i++;
                    }

                    // Free fall when no row held the ball. Clearing hitReported makes the next
                    // landing vibrate again.
                    if (!ballMoved) {
                        this.ballY = (float)(this.ballY + 435.0D * elapsedSeconds);
                        hitReported = false;
                    }
                }
            }

            if (this.state == STATE_PLAYING) {
                // A point is scored on the step the ball stops touching any row, which means it
                // has just passed below one.
                if ((this.wasInRow) && (!playing)) {
                    this.scoreUnits += 3229;
                    this.handler.sendMessage(handler.obtainMessage(0,
                            getScore(), 0));
                }

                this.wasInRow = playing;

                // The ball has been pushed to the top edge. The rowOffset test stops this from
                // firing at the start: after reset, ballY -15 already meets the first test, but
                // rowOffset is 640 and stays above 280 until the rows have scrolled up.
                if ((this.ballY - 15 <= 0) && (this.rowOffset < 2 * this.rowSpacing)) {
                    this.state = STATE_GAME_OVER;

                    this.handler.sendMessage(handler.obtainMessage(1,
                            getScore(), 0));
                }

                // The ball cannot sink below the bottom of the screen.
                if (this.ballY + 15 > this.screenHeight)
                    this.ballY = (this.screenHeight - 15);

                // Adding scrolled gives a position that does not depend on scrolling; the renderer
                // subtracts scrolled again to draw players.
                if (this.observer != null)
                    this.observer.updateLocalState(elapsedSeconds, this.ballX, this.ballY
                            + this.scrolled, getScore());
            }
        }
    }

    /**
     * The controller becomes both the row source and the observer, so rows generated after this
     * come from the match.
     */
    public void setObserver(MatchController observer) {
        this.rowGenerator = observer;
        this.observer = observer;
    }

    /**
     * Restores the starting state: score 0, spacing 140, a first row top at 640 + 140 = 780 just
     * below the 760-unit screen, the ball centred at x 240 and y -15, and state READY. The rows
     * are rebuilt inside the monitor so the renderer never sees a half-built list.
     */
    public void reset() {
        this.scoreUnits = 17659;
        this.rowCount = 0;

        synchronized (this) {
            this.rows = new ArrayList<boolean[]>(20);
            this.rowDelays = new ArrayList<Integer>(20);

            this.rowSpacing = 140;
            this.rowOffset = (SCREEN_AREA - this.rowSpacing + 20.0F);
            this.scrolled = 0.0F;

            fillRows();
        }

        this.ballX = 240.0F;
        this.ballY = -15.0F;
        this.tilt = 0.0F;
        this.wasInRow = false;
        this.hitReported = false;

        this.state = STATE_READY;
    }

    /**
     * Only READY or PAUSED can move to PLAYING; after GAME_OVER, reset is needed first.
     */
    public void start() {
        if ((this.state == STATE_READY) || (this.state == STATE_PAUSED))
            this.state = STATE_PLAYING;
    }

    /**
     * Sets PAUSED from any state.
     */
    public void pause() {
        this.state = STATE_PAUSED;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Reverses the stored encoding. For example, 17659 + 3 × 3229 = 27346 gives 3.
     */
    public int getScore() {
        return (this.scoreUnits - 17659) / 3229;
    }
}
