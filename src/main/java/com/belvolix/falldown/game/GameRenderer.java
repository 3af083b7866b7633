/*
 * OpenGL ES 2.0 renderer that draws, in a 480-unit-wide orthographic space, the scrolling
 * backgrounds, the GameWorld's wall rows, the local ball and, during a match, each player from the
 * match controller as a faded ball with a name label. Sprites are created in the constructor, but
 * they are bound to sprite sheets and shader programs only in onSurfaceCreated, and
 * onSurfaceChanged then sets the projection for the surface size. Rows and ball positions are read
 * while holding the GameWorld's monitor, which is the same lock its update takes. Achievements are
 * raised from the scroll depth at which a ball is drawn, and the first drawn frame after each new
 * surface is reported to the listener.
 */
package com.belvolix.falldown.game;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.text.TextPaint;

import com.belvolix.btools.gl.Projection;
import com.belvolix.btools.gl.Sprite;
import com.belvolix.btools.gl.SpriteSheet;
import com.belvolix.btools.gl.TextSprite;
import com.belvolix.falldown.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer {
    private final Context context;

    private final GameWorld game;

    private final GameEventListener listener;

    /**
     * Cleared on every new surface, so onFirstFrame fires once per surface, after that surface's
     * first frame has been drawn.
     */
    public boolean endNotified;

    /**
     * Holds the shader programs and matrices shared by every bound sprite. It is replaced on
     * surface creation, so sprites must be bound again afterwards.
     */
    private Projection projection = new Projection();

    private Sprite wall;

    private Sprite ball;

    /**
     * Nine backgrounds are stacked vertically, one per SCREEN_AREA of scroll. Indexes 0 to 5 use
     * the first sprite sheet and 6 to 8 the second.
     */
    private Sprite[] backgrounds;

    /**
     * These flags are static, so each achievement is reported at most once while the class stays
     * loaded, across games and renderer instances.
     */
    private static boolean sunglassAchievementShown = false;
    private static boolean scubaAchievementShown = false;
    private static boolean volcanoAchievementShown = false;

    private Sprite sunglassBall;
    private Sprite scubaBall;

    private SpriteSheet spriteSheet = null;
    private SpriteSheet secondSpriteSheet = null;

    private TextPaint textPaint;
    /**
     * Keyed by player name, so players who share a name also share one label.
     */
    private final Map<String, TextSprite> textCache = new HashMap<String, TextSprite>(10);

    /**
     * Used to measure the time between frames, which drives avatar movement.
     */
    private long lastFrameTime;

    /**
     * When false, the frame is cleared instead of drawing backgrounds, and the two costume balls
     * and their achievements are skipped.
     */
    public boolean sceneActive;

    /**
     * Creates sprites by name and reads both sprite sheets from raw resources. Texture upload and
     * binding are left to initSprites on the GL thread. Labels use a white, centred, anti-aliased
     * paint with the bundled font.
     */
    public GameRenderer(Context context, GameWorld game, GameEventListener listener) {
        backgrounds = new Sprite[9];
        sunglassBall = new Sprite("ball_rayban");
        scubaBall = new Sprite("ball_plongee");
        ball = new Sprite("ball");
        wall = new Sprite("wall");

        endNotified = false;
        lastFrameTime = System.nanoTime();
        sceneActive = true;

        for (int i = 0; i < 9; i++) {
            backgrounds[i] = new Sprite("bg" + (i + 1));
        }

        this.context = context;
        this.game = game;
        this.listener = listener;

        this.spriteSheet = new SpriteSheet(context.getResources(), R.raw.spritesheet, R.raw.spritesheet_infos);
        this.secondSpriteSheet = new SpriteSheet(context.getResources(), R.raw.spritesheet2, R.raw.spritesheet2_infos);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Play-Regular.ttf");
        this.textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTypeface(typeface);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Must run on the GL thread after the programs are loaded into the current projection, as
     * onSurfaceCreated does. It uploads both sheet textures and then binds each sprite to the
     * projection and its sheet.
     */
    private void initSprites() {
        spriteSheet.loadTexture(context);
        secondSpriteSheet.loadTexture(context);

        for (int i = 0; i < 6; i++) {
            backgrounds[i].bind(projection, spriteSheet);
        }

        for (int i = 6; i < 9; i++) {
            backgrounds[i].bind(projection, secondSpriteSheet);
        }

        // Balls are 30 units across, matching the 15-unit radius GameWorld uses for collisions.
        ball.bind(projection, spriteSheet);
        ball.setSize(30, 30);

        scubaBall.bind(projection, spriteSheet);
        scubaBall.setSize(30, 30);

        sunglassBall.bind(projection, spriteSheet);
        sunglassBall.setSize(30, 30);

        wall.bind(projection, spriteSheet);
        wall.setSize(150, 50);
    }

    /**
     * Draws the background under the current scroll and the next one, plus a third when needed.
     * For example, scroll 1000 gives index 1 (1000/760), backgrounds[1] at 759.45 - 1000 = -240.55
     * and backgrounds[2] at 1518.9 - 1000 = 518.9. Once scroll reaches 6840 (9 × 760), the index
     * passes the array and nothing is drawn.
     */
    private void drawBackgrounds(float scroll) {
        int currentBackground = (int) scroll / GameWorld.SCREEN_AREA;

        Sprite bg1 = currentBackground < backgrounds.length ? backgrounds[currentBackground] : null;
        Sprite bg2 = currentBackground + 1 < backgrounds.length ? backgrounds[currentBackground + 1] : null;

        if (bg1 != null) {
            drawSprite(bg1, currentBackground * 759.45f - scroll);
        }

        if (bg2 != null) {
            drawSprite(bg2, (currentBackground + 1) * 759.45f - scroll);
        }

        // A third image is needed only on screens taller than SCREEN_AREA whose bottom reaches
        // past the start of that image.
        if (game.screenHeight > GameWorld.SCREEN_AREA
                && game.screenHeight > GameWorld.SCREEN_AREA * (currentBackground + 2) - scroll
                && currentBackground + 2 < backgrounds.length) {

            Sprite bg3 = currentBackground + 2 < backgrounds.length ? backgrounds[currentBackground + 2] : null;
            if (bg3 != null) {
                drawSprite(bg3, (currentBackground + 2) * 759.45f - scroll);
            }
        }
    }

    /**
     * Chooses the ball sprite from scroll depth: sunglasses for scroll between 1200 and 1500 and
     * scuba for scroll between 2850 and 3100, both only while sceneActive, and the plain ball
     * otherwise. Each achievement is reported the first time its band is reached. Remote players
     * are drawn through here with the same scroll, so their balls can trigger achievements too.
     */
    private void drawBall(float scroll, float ballX, float ballY, int alpha) {
        Sprite usedBall;
        if (scroll > 1200 && scroll < 1500 && sceneActive) {
            usedBall = sunglassBall;

            if (!sunglassAchievementShown) {
                sunglassAchievementShown = true;

                listener.onAchievement(R.string.achievement_sunglass);
            }
        } else if (scroll > 2850 && scroll < 3100 && sceneActive) {
            usedBall = scubaBall;

            if (!scubaAchievementShown) {
                scubaAchievementShown = true;

                listener.onAchievement(R.string.achievement_scuba);
            }
        } else {
            usedBall = ball;

            // The volcano achievement lives in the plain-ball branch, so it fires past scroll 4250
            // whether or not the scene is active.
            if (scroll > 4250 && !volcanoAchievementShown){
                listener.onAchievement(R.string.achievement_volcano);
                volcanoAchievementShown = true;
            }
        }

        usedBall.setAlpha(alpha);
        usedBall.setPosition(ballX, ballY);
        usedBall.draw();
    }

    /**
     * Places the sprite at x 240 and y 380 plus the offset; those values are half of the 480 width
     * and half of SCREEN_AREA.
     */
    private void drawSprite(Sprite sprite, float y) {
        sprite.setPosition(240f, 380f + y);
        sprite.draw();
    }

    /**
     * Each frame draws the backgrounds (or clears the screen), then, under the GameWorld lock, the
     * wall rows, the local ball and the players. The nanoTime difference since the previous frame
     * moves the avatars.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        long current = System.nanoTime();
        long elapsedNano = current - lastFrameTime;

        // Backgrounds and costume bands use scrolled times this factor, so they move slower than
        // the rows. For example, scrolled 5500 gives a scroll of about 1000.
        float scroll = game.scrolled * 0.18181819f;

        lastFrameTime = current;

        if (sceneActive) {
            drawBackgrounds(scroll);
        } else {
            // clear the frame with the background color
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        }

        synchronized (game) {
            // y collects the top of each row from rowOffset plus the row delays, the same way
            // GameWorld.update walks the rows.
            float y = game.rowOffset;
            float startX = 0.0f;
            int thickness;
            final int rowCount = game.rows.size();

            // obstacles
            for (int i = 0; i < rowCount; i++) {
                final boolean[] row = game.rows.get(i);
                y += game.rowDelays.get(i);

                final float toY = y + 15;
                int j;
                thickness = 0;

                // Each run of consecutive wall slots becomes one rectangle at 60 units per slot.
                // For example, walls in slots 0–2 and 5–7 draw two rectangles, x 0–180 and x
                // 300–480.
                for (j = 0; j < GameWorld.ROW_LENGTH; j++) {
                    if (row[j]) {
                        if (thickness == 0) {
                            startX = j * 60;
                        }
                        thickness++;
                    } else if (thickness > 0) {
                        wall.setRect(startX, y, j * 60, toY);
                        wall.draw();
                        thickness = 0;
                    }
                }

                // A run that reaches the last slot is still open when the loop ends; j is 8 here,
                // so the rectangle ends at x 480.
                if (thickness > 0) {
                    wall.setRect(startX, y, j * 60, toY);
                    wall.draw();
                }
            }

            // local ball
            if (game.getState() == GameWorld.STATE_PLAYING) {
                drawBall(scroll, game.ballX, game.ballY, 0xFF);
            }

            // avatars
            MatchController controller = game.getObserver();
            if (controller != null) {
                // Elapsed time since the previous frame in seconds, used by moveTowardTarget to
                // move each avatar.
                double elapsedTime = elapsedNano / 1E09;

                final Collection<Player> players = controller.getPlayers();
                for (Iterator<Player> it = players.iterator(); it.hasNext(); ) {
                    Player player = it.next();
                    player.moveTowardTarget(elapsedTime);

                    // Label textures are built only the first time a name appears, because
                    // building one costs a text render and an upload.
                    TextSprite textSprite = textCache.get(player.name);
                    if (textSprite == null) {
                        textSprite = new TextSprite();
                        textSprite.bind(projection);
                        textSprite.setText(player.name, this.textPaint);
                        textCache.put(player.name, textSprite);
                    }

                    // Subtracting scrolled turns a player's world y into a screen y; the label is
                    // drawn 20 units above the ball.
                    textSprite.setPosition(player.posX, player.posY - game.scrolled - 20);
                    textSprite.draw();

                    // Other players' balls are drawn at alpha 0x80 against 0xFF for the local
                    // ball.
                    drawBall(scroll, player.posX, player.posY - game.scrolled, 0x80);
                }
            }
        }

        // Runs after the whole frame's draw calls are issued, and only once per surface.
        if (!this.endNotified) {
            this.endNotified = true;
            this.listener.onFirstFrame();
        }
    }

    /**
     * Maps the surface onto a world that is 480 units wide and whose height follows the aspect
     * ratio; scale is pixels per unit. For example, 1080×1920 gives a scale of 2.25 and a height
     * of 853 (480 / 0.5625 = 853.33, truncated).
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);

        projection.scale = width / 480f;


        int projectionHeight = (int) (480f / ((float) width / (float) height));
        // Top is 0 and bottom is projectionHeight, so y grows downward as in GameWorld. Near 3 and
        // far 7 enclose the z 0 sprites as seen from the eye at z 5.
        Matrix.orthoM(projection.projectionMatrix, 0, 0f, 480f, projectionHeight, 0f, 3f, 7f);
        Matrix.multiplyMM(projection.mvpMatrix, 0, projection.projectionMatrix, 0, projection.viewMatrix, 0);

        for (int i = 0; i < 9; i++) {
            // Every background covers the full 480 width and one SCREEN_AREA of height.
            backgrounds[i].setBounds(new RectF(0f, 0f, 480f, GameWorld.SCREEN_AREA));
        }


        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends colours that are already premultiplied by
        // alpha.
        glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GL_BLEND);
        glActiveTexture(GL_TEXTURE0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Makes the first frame on the new surface be reported to the listener again.
        endNotified = false;

        // A new surface brings a new GL context, so programs, textures and the name sprites are
        // rebuilt. The view matrix must be set before onSurfaceChanged multiplies it.
        projection = new Projection();
        textCache.clear();
        // The colour shader pair and the texture shader pair both go into the new projection
        // before initSprites binds sprites to it.
        projection.loadProgram(context.getResources(), R.raw.vertex_color,
                R.raw.frag_color, true, false, false);
        projection.loadProgram(context.getResources(), R.raw.vertex_texture,
                R.raw.frag_texture, false, true, true);

        initSprites();

        // view matrix
        Matrix.setLookAtM(projection.viewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f);

        // background color
        glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }
}
