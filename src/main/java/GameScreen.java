/*
 * Runs a side-scrolling runner game as a state machine on a GameCanvas: a start-up black screen,
 * the main menu, options with music on and off, scrolling credits, an intro screen before each
 * stage, six scored play stages, a timed bonus stage, and win and lose screens. handleInput polls
 * the key bitmask and moves between states, update advances tick and the stage logic (movement,
 * catches, score targets), and render draws the current state into the offscreen buffer and
 * flushes it. All three share the state, tick, keyReady and menuIndex fields and a set of sprites
 * and images that load on first use and are nulled on reset so they load again. initGame must run
 * before the others, because it creates the asset loader, obstacle set, stage layer and random
 * source that they use.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds every piece of game state in fields shared by handleInput, update and render; the state
 * field picks the branch each of them takes.
 */
public final class GameScreen extends GameCanvas {

    // ---- Screen states ----
    private static final int STATE_INIT       = 0;
    /**
     * Each stage's intro state is one more than the previous stage's play state (for example
     * STATE_STAGE_3 is 9 and STATE_STAGE_2_GAME is 8), which update relies on when it leaves the
     * bonus stage through nextState + 1.
     */
    private static final int STATE_MENU       = 1;
    private static final int STATE_LOSE       = 3;
    private static final int STATE_WIN        = 4;
    private static final int STATE_STAGE_1    = 5;
    private static final int STATE_STAGE_1_GAME = 6;
    private static final int STATE_STAGE_2    = 7;
    private static final int STATE_STAGE_2_GAME = 8;
    private static final int STATE_STAGE_3    = 9;
    private static final int STATE_STAGE_3_GAME = 10;
    private static final int STATE_STAGE_4    = 11;
    private static final int STATE_STAGE_4_GAME = 12;
    private static final int STATE_STAGE_5    = 13;
    private static final int STATE_STAGE_5_GAME = 14;
    private static final int STATE_STAGE_6    = 15;
    private static final int STATE_STAGE_6_GAME = 16;
    private static final int STATE_STAGE_7    = 17;
    private static final int STATE_STAGE_7_GAME = 18;
    private static final int STATE_OPTIONS    = 19;
    private static final int STATE_CREDITS    = 21;

    // Stage state to continue from once the bonus stage ends
    private int nextState;

    /**
     * Used to quit through destroyApp and to issue the platform request from the main menu.
     */
    private StuntCat midlet;
    /**
     * Both helpers are built with this screen and started in initGame.
     */
    GameLoop gameLoop;
    AnimationTimer animationTimer;

    /**
     * Neither period changes in this class; they are read through the static getRenderPeriod and
     * getUpdatePeriod at the end.
     */
    private int renderPeriod = 100;
    private int updatePeriod = 100;
    /**
     * Cached by sizeChanged. The spawn code divides by these values with %, so they must already
     * be set by the time any spawn runs.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Always one of the STATE_ constants; render, handleInput and update each switch on it.
     */
    private int state;
    private int counter;
    /**
     * Cursor row of whichever menu is showing: 0..4 on the main menu, 0..2 in options, 0..1 in
     * credits. Each state wraps it at its own ends and resets it to 0 when it leaves for another
     * screen.
     */
    private int menuIndex;
    /**
     * Graphics of the offscreen buffer from getGraphics; anything drawn here becomes visible only
     * after flushGraphics.
     */
    private Graphics graphics;
    /**
     * Edge detector for keys: it becomes true only on a poll that sees no key held, so a held key
     * triggers a menu action once and not on every poll.
     */
    private boolean keyReady;
    /**
     * Cleared when play is paused and set again on resume, on reset and when leaving credits;
     * nothing in this class reads them.
     */
    boolean renderEnabled;
    boolean updateEnabled;
    /**
     * Guards runStageIntro so the three background layers load once per intro; render clears it on
     * every menu and play frame so the next intro loads its own set.
     */
    private boolean backgroundLoaded = false;
    /**
     * Frame counter raised at the start of each update and set back to 0 whenever a timed phase
     * begins; drawGameplay schedules its spawns by its value.
     */
    private int tick;
    /**
     * Loop count handed to the music player each time music is switched on.
     */
    private int musicLoops = 100;

    /**
     * Loaded by drawMenuSprite on first use and dropped by drawGameplay so it loads again at the
     * next intro.
     */
    private Image pressStartImage = null;

    // Simple asset loader for base resources
    private AssetLoader assets;

    /**
     * The controlled sprite; it loads together with progressBar on the first menu frame and stays
     * null until then.
     */
    private Sprite player = null;
    /**
     * Intro sprite for normal stages; altCat plays this part on the bonus intro.
     */
    private Sprite catSprite = null;
    /**
     * Three scrolling layers loaded per stage; drawGameplay draws layers one and two behind the
     * sprites and layer three over them.
     */
    private Image bgLayerOne = null;
    private Image bgLayerTwo = null;
    private Image bgLayerThree = null;
    /**
     * Shared by the main menu and the options screen; drawMenuSprite nulls it so the next menu
     * frame loads it again.
     */
    private Image menuBackground = null;

    /**
     * Result images, each loaded on the first frame of its screen and nulled by both reset
     * methods.
     */
    private Image loserImage = null;
    private Image winnerImage = null;

    /**
     * Player position in pixels. handleCatKeys changes y in steps of 15 and x in steps of 5, and
     * drawGameplay places the sprite here on each frame.
     */
    private int playerY;
    private int playerX;
    /**
     * Only touched through getStartTime and setStartTime.
     */
    private long startTime = 0L;
    /**
     * Holds obstacleList, enemyList, the progress meter, the obstacle and enemy speeds and the
     * parts slots used by spawnObstacles.
     */
    private ObstacleSet obstacles;
    /**
     * Seeded from the clock in initGame; every spawn position comes from it.
     */
    private Random random;

    /**
     * Clock time of the last timed spawn in drawGameplay; elapsedTime is measured from it.
     */
    private long lastEventTime;
    /**
     * Clock time of the last collision reaction; updateStage derives idleTime from it.
     */
    private long lastFrameTime;
    /**
     * Milliseconds since lastFrameTime, computed in updateStage just before the collision test.
     */
    private long idleTime;
    /**
     * Milliseconds since lastEventTime, computed at the start of each play frame and compared with
     * 800 or 2500.
     */
    private long elapsedTime;
    private int spareCounter = 0;

    /**
     * Score, bonus, digit sprites and the stars, bonuses and treats lists with their speeds.
     * drawGameplay has an int parameter with the same name, so it reaches this field as
     * this.stage.
     */
    private StageLayer stage;

    private int spareFlag = 0;
    private int spareIndex = 0;
    /**
     * Bonus stage timer in frames: each normal intro sets it to 300, drawGameplay lowers it by one
     * per bonus frame, and update leaves the bonus stage when it reaches 0.
     */
    private int countdown = 300;

    /**
     * Meter sprite whose frame follows obstacles.progress in steps of 10.
     */
    private Sprite progressBar = null;
    /**
     * Animated prompt on intro screens. handleGameKeys reads its frame when fire is pressed, so
     * drawMenuSprite must have loaded it first.
     */
    private Sprite startButton = null;
    /**
     * Sheet of menu labels. The frames used pair an even plain label with the next odd highlighted
     * one (0/1 to 8/9 on the main menu, 12/13, 14/15 and 18/19 in options), and frame 20 is the
     * pause marker.
     */
    private Sprite menuCat = null;
    /**
     * Intro sprite shown only before the bonus stage.
     */
    private Sprite altCat = null;

    /**
     * Player frame sequences: running loops frames 0, 1, 2, 1, while hit, fast, down and up are
     * single poses.
     */
    private int[] runFrames = {0, 1, 2, 1};
    private int[] hitFrames = {5};
    private int[] rightFrames = {6};
    private int[] downFrames = {4};
    private int[] upFrames = {3};

    /**
     * Final score frozen on the first result frame. 0 means not yet captured, so a true total of 0
     * is read again on each frame.
     */
    private int scoreValue = 0;

    /**
     * True while play is paused; handleCatKeys then skips all movement and only LEFT acts, to
     * resume.
     */
    private boolean pauseRequested = false;

    /**
     * Shared background shift per frame in pixels: -10 normally and -20 while RIGHT is held.
     */
    private int scrollSpeed = -10;
    /**
     * Vertical offset of the credits text; update subtracts 4 each tick and render wraps it back
     * to the bottom.
     */
    private int creditsY = 0;

    // score targets for each stage
    private int scoreTarget1 = 200;
    /**
     * Stage 2 ends at scoreTarget1, stage 3 at scoreTarget2 and so on up to stage 7 at
     * scoreTarget6; the bonus stage also jumps straight to the win screen at scoreTarget6.
     */
    private int scoreTarget2 = 400;
    private int scoreTarget3 = 700;
    private int scoreTarget4 = 1100;
    private int scoreTarget5 = 1600;
    private int scoreTarget6 = 2200;

    boolean updatePending = false;
    /**
     * Stream and player for the looping MIDI track; both are null while music is off.
     */
    InputStream musicStream;
    Player musicPlayer;

    /**
     * Set by fire on an intro screen; runStageIntro then loads the stage and switches state. Each
     * play-state key poll clears it so the next intro waits for a fresh press.
     */
    private boolean actionPressed = false;

    /**
     * Left x of each background layer. The modulo in drawGameplay keeps each value strictly
     * between minus and plus that layer's width.
     */
    private int[] scrollOffsets = new int[3];

    /**
     * Asks GameCanvas to suppress key events, so all input comes from polling getKeyStates in
     * handleInput. sizeChanged runs at once to cache the buffer graphics and the screen size.
     */
    public GameScreen(boolean suppressKeyEvents, StuntCat midlet) {
        super(true);
        sizeChanged(0, 0);
        this.midlet = midlet;
    }

    /**
     * Draws the frame for the current state into the offscreen graphics, then pushes it with
     * flushGraphics, whose repaint shows it through paint().
     */
    public final void render() {
        // Each case draws one whole frame into the buffer; a case that draws nothing leaves the
        // previous frame in place to be flushed again.
        switch (state) {
            case STATE_INIT:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case STATE_MENU:
                // progressBar and the player sprite load together on the first menu frame, so play
                // can count on both; a failed load leaves them null.
                if (progressBar == null) {
                    try {
                        progressBar = assets.getLifeSprite();
                        player = assets.getCatSprite();
                    } catch (IOException e) {
                    }
                }

                if (menuCat == null) {
                    try {
                        menuCat = assets.getMenuTextSprite();
                    } catch (IOException e) {
                    }
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/res/menu_back.png");
                    } catch (IOException e) {
                    }
                }

                // The menu background is centred on the screen.
                graphics.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                // Draws all five labels in their plain frames. Row i sits (5 - i) label heights
                // above the bottom, except row 4, which shares row 3's height at the right edge.
                // E.g. height 320 and label height 20: rows at y 220, 240, 260 and 280.
                for (int i = 0; i <= 4; ++i) {
                    if (i == 0) {
                        menuCat.setFrame(0);
                        menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 5);
                    }
                    if (i == 1) {
                        menuCat.setFrame(2);
                        menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 2));
                    }
                    if (i == 2) {
                        menuCat.setFrame(4);
                        menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 3);
                    }
                    if (i == 3) {
                        menuCat.setFrame(6);
                        menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
                    }
                    if (i == 4) {
                        menuCat.setFrame(8);
                        menuCat.setPosition(screenWidth - menuCat.getWidth() + (menuCat.getHeight() << 1), screenHeight - (menuCat.getHeight() << 1));
                    }
                    menuCat.paint(graphics);
                }

                // Paints the selected row again over itself with the following odd frame, so only
                // that label shows as highlighted.
                if (menuIndex == 0) {
                    menuCat.setFrame(1);
                    menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 5);
                } else if (menuIndex == 1) {
                    menuCat.setFrame(3);
                    menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 2));
                } else if (menuIndex == 2) {
                    menuCat.setFrame(5);
                    menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 3);
                } else if (menuIndex == 3) {
                    menuCat.setFrame(7);
                    menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
                } else if (menuIndex == 4) {
                    menuCat.setFrame(9);
                    menuCat.setPosition(screenWidth - menuCat.getWidth() + (menuCat.getHeight() << 1), screenHeight - (menuCat.getHeight() << 1));
                }

                menuCat.paint(graphics);
                // Cleared so the next stage intro loads its own background set.
                backgroundLoaded = false;
                break;
            case STATE_WIN:
            case STATE_LOSE:
                // Only the first 30 ticks redraw; after that the last frame stays until update
                // returns to the menu once tick passes 30.
                if (tick < 30) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    if (state == STATE_LOSE) {
                        if (loserImage == null) {
                            try {
                                loserImage = Image.createImage("/res/loser.png");
                            } catch (IOException e) {
                            }
                        }
                        graphics.drawImage(loserImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (state == STATE_WIN) {
                        if (winnerImage == null) {
                            try {
                                winnerImage = Image.createImage("/res/winner.png");
                            } catch (IOException e) {
                            }
                        }
                        graphics.drawImage(winnerImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    graphics.setColor(255, 255, 255);
                    // The score is frozen on the first frame and shown divided by 10, e.g. score
                    // 2200 plus bonus 130 is 2330 and shows as 233.
                    if (scoreValue == 0) {
                        scoreValue = stage.score + stage.bonus;
                    }
                    graphics.drawString("Your Score : " + scoreValue / 10, 0, 0, 0);
                }
                break;
            case STATE_STAGE_1:
                // Bonus intro: stageId 7 selects altCat and the b7 background set, and leaves
                // countdown unchanged.
                runStageIntro(7, 0, STATE_STAGE_1_GAME);
                break;
            case STATE_STAGE_1_GAME:
                // Stage 0 tells drawGameplay to run bonus play: coins and countdown only.
                drawGameplay(0, 0);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_2:
                // runStageIntro takes the background number, the intro sprite frame and the play
                // state to switch to on fire.
                runStageIntro(1, 0, STATE_STAGE_2_GAME);
                break;
            case STATE_STAGE_2_GAME:
                // The first argument picks the obstacle pattern in spawnObstacles; the second is
                // the scroll bias, 2 pixels faster per stage from 0 down to -10.
                drawGameplay(2, 0);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_3:
                runStageIntro(2, 1, STATE_STAGE_3_GAME);
                break;
            case STATE_STAGE_3_GAME:
                drawGameplay(3, -2);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_4:
                runStageIntro(3, 2, STATE_STAGE_4_GAME);
                break;
            case STATE_STAGE_4_GAME:
                drawGameplay(5, -4);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_5:
                runStageIntro(4, 3, STATE_STAGE_5_GAME);
                break;
            case STATE_STAGE_5_GAME:
                drawGameplay(6, -6);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_6:
                runStageIntro(5, 4, STATE_STAGE_6_GAME);
                break;
            case STATE_STAGE_6_GAME:
                drawGameplay(7, -8);
                backgroundLoaded = false;
                break;
            case STATE_STAGE_7:
                runStageIntro(6, 5, STATE_STAGE_7_GAME);
                break;
            case STATE_STAGE_7_GAME:
                drawGameplay(6, -10);
                backgroundLoaded = false;
                break;
            case STATE_OPTIONS:
                // Options reuse the main menu background and draw their own label column over it.
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/res/menu_back.png");
                    } catch (IOException e) {
                    }
                }

                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                drawOptionsMenu();
                break;
            case STATE_CREDITS:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                graphics.setColor(255, 0, 0);
                // Each line sits one default-font height below the
                // previous one, all offset by creditsY, which update decreases by 4 per tick.
                graphics.drawString("-Game Developer-", screenWidth / 2, (screenHeight / 4) + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("StOrMy OwL", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() + creditsY, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 0, 0);
                graphics.drawString("-Game Designer-", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 2 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("CoSmIc FoX", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 3 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("PiXo", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 4 + creditsY, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 0, 0);
                graphics.drawString("-Design Manager-", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 5 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("SiLeNt WoLf", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 6 + creditsY, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 0, 0);
                graphics.drawString("-Project Manager-", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 7 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("ZyX", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 8 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("QuIrK", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 9 + creditsY, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString("SiLeNt WoLf", screenWidth / 2, (screenHeight / 4) + Font.getDefaultFont().getHeight() * 10 + creditsY, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 255, 255);

                // Once the text has risen more than a screen height plus 10 above its start, it
                // starts again at the bottom edge, e.g. height 320 wraps when creditsY drops below
                // -330 and sets it to 320.
                if (creditsY < -(getHeight()) - 10) {
                    creditsY = getHeight();
                }

                // Execution then falls into default, which only breaks.
                drawCreditsMenu();
            default:
                break;
        }
        // Pushes the buffer to the display; nothing drawn this frame would appear without it.
        this.flushGraphics();
    }

    /**
     * Draws the offscreen buffer that render fills, as GameCanvas does by default.
     */
    public final void paint(Graphics graphics) { super.paint(graphics); }

    /**
     * Draws an intro screen: the given sprite frame centred at the top, the press-start image near
     * the bottom and the start button beside it. The button advances one frame per call and holds
     * at frame 10 until handleGameKeys rewinds it. Nulling menuBackground frees that image while
     * stages run.
     */
    private void drawMenuSprite(int frame, Sprite sprite) {
        menuBackground = null;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (startButton == null) {
            try {
                startButton = assets.getAnimationSprite();
            } catch (IOException e) {
            }
        }

        if (pressStartImage == null) {
            try {
                pressStartImage = Image.createImage("/res/sprite/press_start.png");
            } catch (IOException e) {
            }
        }

        sprite.setFrame(frame);
        // Horizontally centred, flush with the top edge.
        sprite.setPosition(screenWidth / 2 - sprite.getWidth() / 2, 0);
        sprite.paint(graphics);

        // The image is centred one half-height above the bottom
        // edge.
        graphics.drawImage(pressStartImage, screenWidth / 2, screenHeight - pressStartImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        // The button's right edge meets the left edge of the centred image, and its bottom sits
        // half an image height above the image. E.g. height 320, image height 20, button height
        // 16: y is 264, so its bottom is at 280 while the image spans 290 to 310.
        startButton.setPosition(screenWidth / 2 - startButton.getWidth() / 2 - pressStartImage.getWidth() / 2,
                screenHeight - (pressStartImage.getHeight() << 1) - startButton.getHeight());

        // Frame 10 is the last one the button advances to; it stays there until fire resets it.
        if (startButton.getFrame() == 10) {
            startButton.setFrame(10);
        } else {
            startButton.nextFrame();
        }

        startButton.paint(graphics);
    }

    /**
     * Draws one play frame and spawns new items. stage 0 is bonus play and other values pick an
     * obstacle pattern; offset adds to every layer's scroll speed. The intro-only sprites and
     * images are dropped here so each intro loads them again.
     */
    private void drawGameplay(int stage, int offset) {
        startButton = null;
        pressStartImage = null;
        catSprite = null;
        altCat = null;

        // The time since the last spawn event; it gates coin and obstacle spawns below.
        elapsedTime = System.currentTimeMillis() - lastEventTime;

        // While tick is below 10 every obstacle, enemy, star and bonus list is emptied, so nothing
        // left from the previous stage carries into the new one.
        if (tick < 10) {
            obstacles.obstacleList.removeAllElements();
            obstacles.enemyList.removeAllElements();
            this.stage.stars.removeAllElements();
            this.stage.bonuses.removeAllElements();
        }

        // Puts the sprite back at playerX, since up and down moves in handleCatKeys place it at x
        // 0.
        player.setPosition(playerX, playerY);

        // Each layer shifts by scrollSpeed plus offset plus its own term (+7, 0, -21), so the
        // layers move at different rates. E.g. speed -10, offset -2: layer one moves -5 per frame
        // and layer three -33, then the modulo wraps them by their width.
        scrollOffsets[0] = (scrollOffsets[0] + scrollSpeed + offset + 7) % bgLayerOne.getWidth();
        scrollOffsets[1] = (scrollOffsets[1] + scrollSpeed + offset) % bgLayerTwo.getWidth();
        scrollOffsets[2] = (scrollOffsets[2] + scrollSpeed + offset - 21) % bgLayerThree.getWidth();

        // A second copy is drawn one image width to the right so the
        // strip has no gap while the first copy scrolls off.
        graphics.drawImage(bgLayerOne, scrollOffsets[0], screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bgLayerOne, scrollOffsets[0] + bgLayerOne.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bgLayerTwo, scrollOffsets[1], screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bgLayerTwo, scrollOffsets[1] + bgLayerTwo.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);            

        // Below 10 the meter shows frame 0 and takes its position, which the other cases reuse.
        // Exact multiples of 10 up to 80 select frames 1 to 8; any other value draws no meter that
        // frame.
        if (obstacles.progress < 10) {
            progressBar.setPosition(screenWidth - progressBar.getWidth(), progressBar.getHeight() + 5);
            progressBar.setFrame(0);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 10) {
            progressBar.setFrame(1);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 20) {
            progressBar.setFrame(2);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 30) {
            progressBar.setFrame(3);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 40) {
            progressBar.setFrame(4);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 50) {
            progressBar.setFrame(5);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 60) {
            progressBar.setFrame(6);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 70) {
            progressBar.setFrame(7);
            progressBar.paint(graphics);
        } else if (obstacles.progress == 80) {
            progressBar.setFrame(8);
            progressBar.paint(graphics);
        }

        // Stage 0 is the bonus stage. It only spawns coins every 800 ms and shows the countdown
        // instead of obstacles.
        if (stage == 0) {
            // One step per rendered frame, so the bonus stage lasts 300 frames from a fresh start.
            countdown--;
            if (elapsedTime > 800L) {
                spawnCoin();
                lastEventTime = System.currentTimeMillis();
            }

            player.paint(graphics);
            this.stage.paintStars(graphics);
            this.stage.paintScore(graphics, this.stage.bonus);
            graphics.setColor(0, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // The remaining bonus frames are written at the top-left corner.
            graphics.drawString(" - " + countdown + " -", 0, 0, 0);
        } else {
            // The obstacle spawn resets lastEventTime. The coin check below therefore only passes
            // in frames where the obstacle check did not, which cannot happen in the same frame.
            if (elapsedTime > 2500L) {
                spawnObstacles(stage);
                lastEventTime = System.currentTimeMillis();
            }

            // The player is painted before obstacles, so obstacles cover it where they overlap.
            player.paint(graphics);
            obstacles.paintItems(graphics);

            if (elapsedTime > 2500L) {
                spawnCoin();
                lastEventTime = System.currentTimeMillis();
            }

            this.stage.paintStars(graphics);
            // The sum of score and bonus is both stored in drawOffset and painted.
            int score = this.stage.score + this.stage.bonus;
            this.stage.drawOffset = score;
            this.stage.paintScore(graphics, score);

            // Each window such as tick > 160 && tick < 162 matches one tick, here 161, so the
            // spawn fires once; wider windows fire on every tick inside them.
            if (tick > 160 && tick < 162) {
                spawnObstacles(4);
            }

            if (tick > 50 && tick < 52) {
                // Birds start one to four screen widths right of the left edge; y is |r % height +
                // 1|, which always lies in 0..height.
                this.stage.spawnBird(getWidth() + Math.abs(random.nextInt() % screenWidth) * 3,
                    Math.abs(random.nextInt() % screenHeight + 1),
                    screenWidth, screenHeight);
            }

            if (tick > 180 && tick < 182) {
                this.stage.spawnBird(getWidth() + Math.abs(random.nextInt() % screenWidth) * 3,
                    Math.abs(random.nextInt() % screenHeight + 1),
                    screenWidth, screenHeight);
            }

            if (tick > 380 && tick < 382) {
                this.stage.spawnBird(getWidth() + Math.abs(random.nextInt() % screenWidth) * 3,
                    Math.abs(random.nextInt() % screenHeight + 1),
                    screenWidth, screenHeight);
            }

            if (tick > 150 && tick < 160) {
                // These coins start two screen widths right, with y in the lower half plus up to
                // 49 px. This runs each tick from 151 to 159.
                this.stage.spawnStar((screenWidth << 1) + Math.abs(random.nextInt() % 5),
                    Math.abs(random.nextInt() % 50) + (screenHeight / 2),
                    screenWidth, screenHeight);
            }

            // Enemy spawns come at ticks 121, 501 and 1001, then three at 1501 to 1503 and three
            // at 2501 to 2503.
            if (tick > 120 && tick < 122) {
                spawnEnemy();
            }

            // Item spawns come at ticks 191, 252, 602, 1502 and 3002.
            if (tick > 190 && tick < 192) {
                spawnItem();
            }

            if (tick > 251 && tick < 253) {
                spawnItem();
            }

            if (tick > 500 && tick < 502) {
                spawnEnemy();
            }

            if (tick > 601 && tick < 603) {
                spawnItem();
            }

            if (tick > 1000 && tick < 1002) {
                spawnEnemy();
            }

            if (tick > 1500 && tick < 1504) {
                spawnEnemy();
            }

            if (tick > 1501 && tick < 1503) {
                spawnItem();
            }

            if (tick > 2500 && tick < 2504) {
                spawnEnemy();
            }

            if (tick > 3001 && tick < 3003) {
                spawnItem();
            }

            // Bonuses, effects and the rest are painted after stars so they lie above them.
            this.stage.paintBonuses(graphics);
            obstacles.paintEffects(graphics);
            this.stage.paintBoobs(graphics);
        }

        // The foreground layer is drawn last, over every sprite and the score.
        graphics.drawImage(bgLayerThree, scrollOffsets[2], screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bgLayerThree, scrollOffsets[2] + bgLayerThree.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Shows the intro until fire sets actionPressed. On that frame it loads the stage backgrounds
     * once, resets the meter and tick, and switches to targetState, so the next render runs the
     * play state.
     */
    private void runStageIntro(int stageId, int frame, int targetState) {

        if (altCat == null) {
            try {
                altCat = assets.getBonusSprite();
            } catch (IOException e) {
            }
        }

        if (catSprite == null) {
            try {
                catSprite = assets.getLevelSprite();
            } catch (IOException e) {
            }
        }

        if (!actionPressed) {
            // stageId 7 is the bonus intro and shows altCat instead of catSprite.
            if (stageId == 7) {
                this.drawMenuSprite(frame, altCat);
            } else {
                this.drawMenuSprite(frame, catSprite);
            }
        } else if (actionPressed) {
            if (!backgroundLoaded) {
                // Offsets restart at 0 so the new layers begin aligned with the left edge.
                scrollOffsets[0] = 0;
                scrollOffsets[1] = 0;
                scrollOffsets[2] = 0;
                try {
                    // File names come from stageId, e.g. stageId 3 loads /res/background/b3.png,
                    // bb3.png and bbb3.png.
                    bgLayerOne = Image.createImage("/res/background/b" + stageId + ".png");
                    bgLayerTwo = Image.createImage("/res/background/bb" + stageId + ".png");
                    bgLayerThree = Image.createImage("/res/background/bbb" + stageId + ".png");
                } catch (IOException ioException) {
                }
                backgroundLoaded = true;
            }

            obstacles.progress = 0;

            // Normal intros restart the bonus timer at 300; the bonus intro keeps the value the
            // last normal intro set, so bonus play always starts from it.
            if (stageId != 7) {
                countdown = 300;
            }

            tick = 0;
            state = targetState;
        }
    }

    /**
     * Polls the key bitmask once and dispatches on state. Menu states act only while keyReady is
     * true, that is after a poll with no key held, and clear it while any key is down so one press
     * makes one move.
     */
    public final void handleInput() {
        int keys = getKeyStates();

        switch (state) {
            case STATE_MENU:
                if (keyReady) {
                    // Keys are compared with ==, so holding a second key at the same time blocks
                    // every action.
                    if (keys == GAME_A_PRESSED) {
                        midlet.destroyApp(true);
                    }

                    if (keys == DOWN_PRESSED) {
                        ++menuIndex;
                        if (menuIndex > 4) {
                            menuIndex = 0;
                        }
                    }

                    if (keys == UP_PRESSED) {
                        --menuIndex;
                        if (menuIndex < 0) {
                            menuIndex = 4;
                        }
                    }

                    // Row 0 starts at stage 2's intro; the bonus stage is reached only through
                    // updateStage.
                    if (keys == FIRE_PRESSED) {
                        switch (menuIndex) {
                            case 0:
                                menuIndex = 0;
                                state = STATE_STAGE_2;
                                break;
                            case 1:
                                menuIndex = 0;
                                state = STATE_OPTIONS;
                                break;
                            case 2:
                                String url = "http://wapdam.com/?partner=PARTNER_ID";
                                // A failed platform request is ignored and the menu stays as it
                                // is.
                                try {
                                    midlet.platformRequest(url);
                                } catch (Exception e) {
                                }
                                break;
                            case 3:
                                menuIndex = 0;
                                state = STATE_CREDITS;
                                break;
                            case 4:
                                midlet.destroyApp(true);
                                break;
                            default:
                                break;
                        }
                    }
                }

                // keyReady is true only after a poll with nothing pressed.
                if (keys == 0) {
                    keyReady = true;
                    return;
                }

                keyReady = false;
                return;
            case STATE_STAGE_1:
                handleGameKeys(keys);
                return;
            // actionPressed is cleared on each play poll so the following intro waits for a new
            // fire press.
            case STATE_STAGE_1_GAME:
                handleCatKeys(0, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_2:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_2_GAME:
                handleCatKeys(0, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_3:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_3_GAME:
                handleCatKeys(-2, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_4:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_4_GAME:
                handleCatKeys(-4, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_5:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_5_GAME:
                handleCatKeys(-6, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_6:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_6_GAME:
                handleCatKeys(-8, keys);
                actionPressed = false;
                return;
            case STATE_STAGE_7:
                handleGameKeys(keys);
                return;
            case STATE_STAGE_7_GAME:
                handleCatKeys(-10, keys);
                actionPressed = false;
                return;
            // Rows are 0 music on, 1 music off and 2 back to the menu; the cursor wraps over 0..2.
            case STATE_OPTIONS:
                if (keyReady) {
                    if (keys == GAME_A_PRESSED) {
                        midlet.destroyApp(true);
                    }

                    if (keys == DOWN_PRESSED) {
                        ++menuIndex;
                        if (menuIndex > 2) {
                            menuIndex = 0;
                        }
                    }

                    if (keys == UP_PRESSED) {
                        --menuIndex;
                        if (menuIndex < 0) {
                            menuIndex = 2;
                        }
                    }

                    if (keys == FIRE_PRESSED) {
                        switch (menuIndex) {
                            case 0:
                                // A player left from an earlier "music on" is released first.
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                                try {
                                    try {
                                        // The MIDI resource is opened again each time music is
                                        // switched on.
                                        musicStream = this.getClass().getResourceAsStream("/music.mid");
                                        musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
                                        musicPlayer.prefetch();
                                        // Prefetch comes before the loop count and start, so
                                        // playback begins without a later load delay.
                                        musicPlayer.setLoopCount(musicLoops);
                                    } catch (IOException e) {
                                    } catch (MediaException e) {
                                    }
                                    // start() is outside the inner try, so it runs even when
                                    // prefetching failed, but only when a player was created.
                                    if (musicPlayer != null) {
                                        musicPlayer.start();
                                    }
                                } catch (MediaException e) {
                                }

                                // After switching music on, keyReady is cleared and the cursor
                                // moves to the back row.
                                keyReady = false;
                                menuIndex = 2;
                                break;
                            case 1:
                                keyReady = false;
                                try {
                                    // Stopping is skipped when music was never started; both
                                    // fields are nulled either way.
                                    if (musicPlayer != null) {
                                        musicPlayer.stop();
                                        musicPlayer.close();
                                    }
                                    musicStream = null;
                                    musicPlayer = null;
                                    System.gc();
                                    menuIndex = 2;
                                } catch (MediaException e) {
                                }
                                break;
                            case 2:
                                menuIndex = 0;
                                state = STATE_MENU;
                                break;
                            default:
                                break;
                        }
                    }

                }

                if (keys == 0) {
                    keyReady = true;
                    return;
                }

                keyReady = false;
                return;
            // Rows are 0 back to the menu and 1 quit; the cursor wraps over 0..1.
            case STATE_CREDITS:
                if (keyReady) {
                    if (keys == GAME_A_PRESSED) {
                        midlet.destroyApp(true);
                    }

                    if (keys == DOWN_PRESSED) {
                        ++menuIndex;
                        if (menuIndex > 1) {
                            menuIndex = 0;
                        }
                    }

                    if (keys == UP_PRESSED) {
                        --menuIndex;
                        if (menuIndex < 0) {
                            menuIndex = 1;
                        }
                    }

                    if (keys == FIRE_PRESSED) {
                        switch (menuIndex) {
                            case 0:
                                // Both flags are set in case a pause had left them off.
                                renderEnabled = true;
                                updateEnabled = true;
                                keyReady = false;
                                menuIndex = 0;
                                state = STATE_MENU;
                                break;
                            case 1:
                                midlet.destroyApp(true);
                                break;
                            default:
                                break;
                        }
                    }

                }

                if (keys == 0) {
                    keyReady = true;
                    return;
                }

                keyReady = false;
            default:
                break;
        }
    }

    /**
     * Keys on intro screens: A quits, B resets to the menu, and fire starts the stage by setting
     * actionPressed, which runStageIntro acts on in the next render. Fire also rewinds startButton
     * to frame 0 once it has reached frame 10.
     */
    private void handleGameKeys(int keys) {
        if (keyReady) {
            if (keys == GAME_A_PRESSED) {
                midlet.destroyApp(true);
            }

            // Rendering and updating are switched back on before resetGame in case a pause had
            // turned them off.
            if (keys == GAME_B_PRESSED) {
                if (!renderEnabled) {
                    renderEnabled = true;
                }

                if (!updateEnabled) {
                    updateEnabled = true;
                }

                this.resetGame();
            }

            if (keys == FIRE_PRESSED) {
                actionPressed = true;
                if (startButton.getFrame() == 10) {
                    this.startButton.setFrame(0);
                    System.gc();
                }
            }
        }

        if (keys == 0) {
            keyReady = true;
            return;
        }

        keyReady = false;
    }

    /**
     * In-game keys. obstacleScroll is the stage's speed bias: 0, -2 ... -10, the same offset that
     * drawGameplay gets. Comparisons are exact, so holding two keys matches only a combined
     * constant.
     */
    private void handleCatKeys(int obstacleScroll, int keys) {
        if (!pauseRequested) {
            if (keys == GAME_A_PRESSED) {
                midlet.destroyApp(true);
            }

            if (keys == GAME_B_PRESSED) {
                if (!renderEnabled) {
                    renderEnabled = true;
                }

                if (!updateEnabled) {
                    updateEnabled = true;
                }

                this.resetGame();
            }

            // UP moves 15 px per poll while playerY is above 8. The x of 0 here lasts only until
            // drawGameplay places the sprite at playerX again.
            if (keys == UP_PRESSED && playerY > 8) {
                playerY -= 15;
                player.setFrameSequence(upFrames);
                player.setPosition(0, playerY);
            }

            // DOWN stops a player height plus a quarter of the foreground layer above the bottom.
            // E.g. height 320, player 30 and layer 80: it moves only while playerY is under 270.
            if (keys == DOWN_PRESSED && playerY < getHeight() - player.getHeight() - bgLayerThree.getHeight() / 4) {
                playerY += 15;
                player.setFrameSequence(downFrames);
                player.setPosition(0, playerY);
            }

            // Holding RIGHT doubles the background speed to -20, sets obstacles to the bias minus
            // 30, stars to -60 and items to -70, and moves the player forward 5 px while playerX
            // is at most a quarter of the width, e.g. width 240 stops at 65.
            if (keys == RIGHT_PRESSED) {
                scrollSpeed = -20;
                obstacles.speed = obstacleScroll - 30;
                stage.scrollSpeed = -60;
                stage.itemSpeed = -70;
                player.setFrameSequence(rightFrames);
                if (playerX <= getWidth() / 4) {
                    playerX += 5;
                }
                player.setPosition(playerX, playerY);
            }

            // UP_PRESSED|RIGHT_PRESSED moves up like UP alone, because the exact
            // RIGHT test above does not match.
            if (keys == (UP_PRESSED | RIGHT_PRESSED) && playerY > 8) {
                playerY -= 15;
                player.setFrameSequence(upFrames);
                player.setPosition(0, playerY);
            }

            // RIGHT_PRESSED|DOWN_PRESSED moves down like DOWN alone.
            if (keys == (RIGHT_PRESSED | DOWN_PRESSED) && playerY < getHeight() - player.getHeight() - bgLayerThree.getHeight() / 4) {
                playerY += 15;
                player.setFrameSequence(downFrames);
                player.setPosition(0, playerY);
            }
        }

        // LEFT toggles pause, but only on a fresh press. Pausing paints frame 20 of menuCat in the
        // bottom-right corner and flushes it at once, in the same step that clears both enable
        // flags.
        if (keyReady && keys == LEFT_PRESSED) {
            if (!pauseRequested) {
                menuCat.setFrame(20);
                menuCat.setPosition(screenWidth - menuCat.getWidth(), screenHeight - menuCat.getHeight());
                menuCat.paint(graphics);
                this.flushGraphics();

                renderEnabled = false;
                updateEnabled = false;
                pauseRequested = true;
            } else if (pauseRequested) {
                renderEnabled = true;
                updateEnabled = true;
                pauseRequested = false;
            }
        }

        // keyReady tracks whether this poll saw no key, for the LEFT test on the next poll.
        if (keys == 0) {
            keyReady = true;
        } else {
            keyReady = false;
        }

        if (!pauseRequested) {
            // With no key held, the player drifts left 5 px per poll until x 0 and every speed
            // returns to normal: obstacles the bias minus 20, stars -20, items -30 and background
            // -10. The run animation advances only on these idle polls.
            if (keys == 0) {
                if (playerX > 0) {
                    playerX -= 5;
                    player.setPosition(playerX, playerY);
                } else {
                    player.setPosition(0, playerY);
                }

                obstacles.speed = obstacleScroll - 20;
                stage.scrollSpeed = -20;
                stage.itemSpeed = -30;
                scrollSpeed = -10;
                player.nextFrame();
                return;
            }

            keyReady = false;
        }
    }

    /**
     * Fetches the buffer graphics again and caches the current size; the arguments are ignored
     * because getWidth and getHeight give the current values.
     */
    protected final void sizeChanged(int width, int height) {
        graphics = this.getGraphics();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public final void initGame() {
        // setFullScreenMode may have replaced the offscreen buffer before the canvas was shown,
        // which calls no sizeChanged, so the graphics are taken again here.
        sizeChanged(0, 0);
        // The asset loader must exist before any render, since the menu loads its sprites from it.
        assets = new AssetLoader();
        renderEnabled = true;
        updateEnabled = true;
        keyReady = false;
        // Both helpers get this screen and are started here.
        gameLoop = new GameLoop(this);
        animationTimer = new AnimationTimer(this);
        animationTimer.start();
        gameLoop.start();
        // The player starts a quarter of the way down at the left edge.
        playerY = this.getHeight() / 4;
        playerX = 0;
        counter = 0;
        obstacles = new ObstacleSet(0);
        stage = new StageLayer(0, 0, screenWidth);
        // STATE_INIT shows a black screen for a few ticks before update moves on to the menu.
        state = STATE_INIT;
        random = new Random(System.currentTimeMillis());
        System.gc();
    }

    /**
     * Raises tick first, then runs the logic for the current state; menus and intros only count
     * ticks here.
     */
    public final void update() {
        ++tick;
        switch (state) {
            case STATE_INIT:
                // After 6 ticks of black the menu appears with its first row selected.
                if (tick > 5) {
                    tick = 0;
                    menuIndex = 0;
                    state = STATE_MENU;
                    return;
                }
                break;
            case STATE_WIN:
                resetIfTimedOut();
                return;
            case STATE_LOSE:
                resetIfTimedOut();
                return;
            case STATE_CREDITS:
                // Moves the credits up 4 px per tick; render wraps them.
                creditsY -= 4;
                break;
            // Bonus play: only stars move, and each one caught adds 10 to bonus, not to score.
            case STATE_STAGE_1_GAME:
                stage.moveStars(screenWidth);

                for (int idx = 0; idx < stage.stars.size(); ++idx) {
                    stage.currentCoin = (Sprite) stage.stars.elementAt(idx);
                    // Two sprites touch when their top-left corners differ by less than the
                    // smaller width and the smaller height. E.g. player at (10, 50) 30x30 and coin
                    // at (30, 60) 16x16: dx 20 is not below 16, so no catch.
                    if (Math.abs(player.getX() - stage.currentCoin.getX()) < Math.min(player.getWidth(), stage.currentCoin.getWidth())
                            && Math.abs(player.getY() - stage.currentCoin.getY()) < Math.min(player.getHeight(), stage.currentCoin.getHeight())) {
                        stage.stars.removeElementAt(idx);
                        stage.bonus += 10;
                    }
                }

                // idleTime is computed only in updateStage, so this test uses the value left from
                // the last normal stage tick.
                if (obstacles.collides(player)) {
                    if (idleTime > 0L) {
                        player.setFrameSequence(hitFrames);
                        player.paint(graphics);
                        lastFrameTime = System.currentTimeMillis();
                    } else {
                        player.setFrameSequence(runFrames);
                        lastFrameTime = System.currentTimeMillis();
                    }
                }

                // When the bonus timer runs out, play resumes at the intro after the stage that
                // led here: nextState + 1, e.g. STATE_STAGE_3_GAME 10 gives STATE_STAGE_4 11.
                if (countdown == 0) {
                    state = nextState + 1;
                    tick = 0;
                }

                // Reaching the final target during the bonus stage wins outright.
                if (stage.score >= scoreTarget6) {
                    state = STATE_WIN;
                    tick = 0;
                    return;
                }
                break;
            case STATE_STAGE_2_GAME:
                // Each stage passes its score target, the next intro, its own play state for the
                // bonus return, and its scroll bias.
                updateStage(scoreTarget1, STATE_STAGE_3, STATE_STAGE_2_GAME, 0);
                return;
            case STATE_STAGE_3_GAME:
                updateStage(scoreTarget2, STATE_STAGE_4, STATE_STAGE_3_GAME, -2);
                return;
            case STATE_STAGE_4_GAME:
                updateStage(scoreTarget3, STATE_STAGE_5, STATE_STAGE_4_GAME, -4);
                return;
            case STATE_STAGE_5_GAME:
                updateStage(scoreTarget4, STATE_STAGE_6, STATE_STAGE_5_GAME, -6);
                return;
            case STATE_STAGE_6_GAME:
                updateStage(scoreTarget5, STATE_STAGE_7, STATE_STAGE_6_GAME, -8);
                return;
            case STATE_STAGE_7_GAME:
                // nextStateIfTarget 0 selects updateStage's last branch, where reaching
                // scoreTarget6 goes to STATE_WIN passed as the third argument.
                updateStage(scoreTarget6, 0, STATE_WIN, -10);
                return;
            default:
                break;
        }
    }

    /**
     * Returns to the menu and clears score, bonus, meter, tick, pause and the five digit sprites.
     * Loaded images and intro sprites are nulled; progressBar being null makes the next menu frame
     * load it and the player sprite again.
     */
    private void resetGame() {
        state = STATE_MENU;
        // digits has at least five entries; all are rewound.
        stage.digits[0].setFrame(0);
        stage.digits[1].setFrame(0);
        stage.digits[2].setFrame(0);
        stage.digits[3].setFrame(0);
        stage.digits[4].setFrame(0);

        scoreValue = 0;
        stage.score = 0;
        stage.bonus = 0;

        obstacles.progress = 0;
        tick = 0;
        winnerImage = null;
        loserImage = null;

        stage.drawOffset = 0;
        actionPressed = false;
        pauseRequested = false;
        altCat = null;
        catSprite = null;
        spareIndex = 0;
        startButton = null;

        bgLayerOne = null;
        bgLayerTwo = null;
        bgLayerThree = null;
        progressBar = null;
        System.gc();
    }

    /**
     * Performs the same reset as resetGame, but only once a result screen has been shown for more
     * than 30 ticks.
     */
    private void resetIfTimedOut() {
        if (tick > 30) {
            state = STATE_MENU;
            stage.digits[0].setFrame(0);
            stage.digits[1].setFrame(0);
            stage.digits[2].setFrame(0);
            stage.digits[3].setFrame(0);
            stage.digits[4].setFrame(0);

            scoreValue = 0;
            stage.score = 0;
            stage.bonus = 0;

            obstacles.progress = 0;
            tick = 0;
            winnerImage = null;
            loserImage = null;

            stage.drawOffset = 0;
            actionPressed = false;
            pauseRequested = false;
            altCat = null;
            catSprite = null;
            spareIndex = 0;
            startButton = null;

            bgLayerOne = null;
            bgLayerTwo = null;
            bgLayerThree = null;
            progressBar = null;
            System.gc();
        }
    }

    /**
     * One tick of a normal stage: moves obstacles, stars, bonuses and treats, drops any that are
     * more than a screen width off the left, scores catches, and checks the lose meter and the
     * score target. nextStateIfTarget 0 marks stage 7, which skips enemies and treats.
     */
    private void updateStage(int scoreTarget, int nextStateIfTarget, int repeatStateIfNeither, int obstacleScroll) {
        int scrollX;
        int idx;
        Sprite spriteObj;

        scrollX = obstacles.speed;
        for (idx = 0; idx < obstacles.obstacleList.size(); ++idx) {
            spriteObj = (Sprite) obstacles.obstacleList.elementAt(idx);
            // Obstacles move by obstacles.speed plus the bias again, e.g. idle on stage 3: (-2 -
            // 20) + -2 = -24 px per tick.
            spriteObj.move(scrollX + obstacleScroll, 0);
            if (spriteObj.getX() < -screenWidth) {
                // idx-- makes the loop look at the element that slides into the removed slot.
                obstacles.obstacleList.removeElementAt(idx--);
            }
        }

        stage.moveStars(screenWidth);

        scrollX = stage.itemSpeed;
        for (idx = 0; idx < stage.bonuses.size(); ++idx) {
            spriteObj = (Sprite) stage.bonuses.elementAt(idx);
            spriteObj.move(scrollX, 0);
            if (spriteObj.getX() < -screenWidth) {
                stage.bonuses.removeElementAt(idx--);
            }
        }

        scrollX = stage.itemSpeed;
        for (idx = 0; idx < stage.treats.size(); ++idx) {
            spriteObj = (Sprite) stage.treats.elementAt(idx);
            spriteObj.move(scrollX, 0);
            if (spriteObj.getX() < -screenWidth) {
                stage.treats.removeElementAt(idx--);
            }
        }

        // Catching one bonus adds 30 and clears every obstacle on screen; the loop stops at the
        // first catch.
        boolean collected = false;
        for (idx = 0; idx < stage.bonuses.size(); ++idx) {
            stage.bonusItem = (Sprite) stage.bonuses.elementAt(idx);
            if (Math.abs(player.getX() - stage.bonusItem.getX()) < Math.min(player.getWidth(), stage.bonusItem.getWidth())
                    && Math.abs(player.getY() - stage.bonusItem.getY()) < Math.min(player.getHeight(), stage.bonusItem.getHeight())) {
                stage.bonuses.removeElementAt(idx);
                stage.score += 30;
                collected = true;
                break;
            }
        }

        if (collected) {
            obstacles.obstacleList.removeAllElements();
        }

        idleTime = System.currentTimeMillis() - lastFrameTime;

        // On collision the hit pose is shown and the time is stamped; idleTime > 0 holds unless
        // the previous hit was in the same millisecond.
        if (obstacles.collides(player)) {
            if (idleTime > 0L) {
                player.setFrameSequence(hitFrames);
                player.paint(graphics);
                lastFrameTime = System.currentTimeMillis();
            } else {
                player.setFrameSequence(runFrames);
                lastFrameTime = System.currentTimeMillis();
            }
        }

        // Each star caught adds 10 to score.
        for (idx = 0; idx < stage.stars.size(); ++idx) {
            stage.currentCoin = (Sprite) stage.stars.elementAt(idx);
            if (Math.abs(player.getX() - stage.currentCoin.getX()) < Math.min(player.getWidth(), stage.currentCoin.getWidth())
                    && Math.abs(player.getY() - stage.currentCoin.getY()) < Math.min(player.getHeight(), stage.currentCoin.getHeight())) {
                stage.stars.removeElementAt(idx);
                stage.score += 10;
            }
        }

        // Stages before 7 also move enemies, let them lower the meter, and score treats.
        if (nextStateIfTarget != 0) {
            for (idx = 0; idx < obstacles.enemyList.size(); ++idx) {
                spriteObj = (Sprite) obstacles.enemyList.elementAt(idx);
                spriteObj.move(obstacles.enemySpeed, 0);
                if (spriteObj.getX() < -screenWidth) {
                    obstacles.enemyList.removeElementAt(idx--);
                }
            }

            for (idx = 0; idx < obstacles.enemyList.size(); ++idx) {
                obstacles.currentEffect = (Sprite) obstacles.enemyList.elementAt(idx);
                // Touching an enemy lowers the meter by 10, at most once per tick.
                if (Math.abs(player.getX() - obstacles.currentEffect.getX()) < Math.min(player.getWidth(), obstacles.currentEffect.getWidth())
                        && Math.abs(player.getY() - obstacles.currentEffect.getY()) < Math.min(player.getHeight(), obstacles.currentEffect.getHeight())) {
                    obstacles.enemyList.removeElementAt(idx);
                    obstacles.progress -= 10;
                    break;
                }
            }

            for (idx = 0; idx < stage.treats.size(); ++idx) {
                stage.boobItem = (Sprite) stage.treats.elementAt(idx);
                // Each treat caught adds 20 to score.
                if (Math.abs(player.getX() - stage.boobItem.getX()) < Math.min(player.getWidth(), stage.boobItem.getWidth())
                        && Math.abs(player.getY() - stage.boobItem.getY()) < Math.min(player.getHeight(), stage.boobItem.getHeight())) {
                    stage.treats.removeElementAt(idx);
                    stage.score += 20;
                }
            }

            // A meter at 90 or more loses. The score test runs after it, so a target reached in
            // the same tick overrides the loss.
            if (obstacles.progress >= 90) {
                tick = 0;
                state = STATE_LOSE;
            }

            // Reaching the target goes to the next intro, unless the meter is 0 or below. That
            // case detours to the bonus intro and records this play state so update can go on to
            // the following intro once the bonus ends.
            if (stage.score >= scoreTarget) {
                tick = 0;
                state = nextStateIfTarget;
                if (obstacles.progress <= 0) {
                    nextState = repeatStateIfNeither;
                    tick = 0;
                    state = STATE_STAGE_1;
                }
            }
            return;
        }

        // Stage 7: the same loss rule, and reaching scoreTarget6 goes to repeatStateIfNeither,
        // which is STATE_WIN here.
        if (obstacles.progress >= 90) {
            tick = 0;
            state = STATE_LOSE;
        }

        if (stage.score >= scoreTarget) {
            state = repeatStateIfNeither;
            tick = 0;
        }
    }
    /**
     * Builds one obstacle wave for a level. Sprites from spriteBank go into parts slots and start
     * right of the screen; only those with x at least the screen width are listed, and where two
     * overlap by the catch test one is removed. Level 2 is crow and bat, 3 adds a stork, 4 is a
     * single cloud, 5 and 6 spread the bat further, and 7 adds a mouse; other levels add nothing.
     * An IOException abandons the rest of the wave.
     */
    private void spawnObstacles(int level) {
        // x lies in width..4*width-3, e.g. width 240 gives 240..957; y lies in 0..height.
        int spawnX = getWidth() + Math.abs(random.nextInt() % screenWidth) * 3;
        int spawnY = Math.abs(random.nextInt() % screenHeight + 1);
        ObstacleSet set = obstacles;

        int dist;
        try {
            if (level == 2) {
                set.parts[0] = new Sprite(set.spriteBank.getCrowSprite());
                // The crow sits half a screen further right less half its width, so it passes the
                // list test whenever it is no wider than the screen.
                set.parts[0].setPosition(spawnX - set.parts[0].getWidth() / 2 + screenWidth / 2, spawnY);
                set.parts[1] = new Sprite(set.spriteBank.getBatSprite());
                // The bat goes 0, 1 or 2 extra screen widths further right, at the same y as the
                // crow.
                dist = Math.abs(random.nextInt() % 3) * screenWidth;
                set.parts[1].setPosition(spawnX + dist, spawnY);
                if (set.parts[0].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[0]);
                }
                if (set.parts[1].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[1]);
                }
                // If crow and bat overlap, the crow is dropped from the list.
                if (Math.abs(set.parts[0].getX() - set.parts[1].getX()) < Math.min(set.parts[0].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[1].getY()) < Math.min(set.parts[0].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[0]);
                }
            }

            if (level == 3) {
                set.parts[0] = new Sprite(set.spriteBank.getCrowSprite());
                set.parts[0].setPosition(spawnX - set.parts[0].getWidth() / 2 + screenWidth / 2, spawnY);
                set.parts[1] = new Sprite(set.spriteBank.getBatSprite());
                // Level 3 spreads the bat over 0 to 4 extra widths and the stork over 0 to 2.
                dist = Math.abs(random.nextInt() % 5) * screenWidth;
                set.parts[1].setPosition(spawnX + dist, spawnY);
                set.parts[3] = new Sprite(set.spriteBank.getStorkSprite());
                dist = Math.abs(random.nextInt() % 3) * screenWidth;
                set.parts[3].setPosition(spawnX + dist, spawnY);
                if (set.parts[0].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[0]);
                }
                if (set.parts[1].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[1]);
                }
                if (set.parts[3].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[3]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[1].getX()) < Math.min(set.parts[0].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[1].getY()) < Math.min(set.parts[0].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[0]);
                }
                // Each overlapping pair loses one member: crow and stork drops the stork, stork
                // and bat drops the bat.
                if (Math.abs(set.parts[0].getX() - set.parts[3].getX()) < Math.min(set.parts[0].getWidth(), set.parts[3].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[3].getY()) < Math.min(set.parts[0].getHeight(), set.parts[3].getHeight())) {
                    set.obstacleList.removeElement(set.parts[3]);
                }
                if (Math.abs(set.parts[3].getX() - set.parts[1].getX()) < Math.min(set.parts[3].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[3].getY() - set.parts[1].getY()) < Math.min(set.parts[3].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[1]);
                }
            }

            // Level 4 is a single cloud; drawGameplay also asks for it once, at tick 161, in every
            // normal stage.
            if (level == 4) {
                set.parts[4] = new Sprite(set.spriteBank.getCloudSprite());
                set.parts[4].setPosition(spawnX - set.parts[4].getWidth() / 2 + screenWidth / 2, spawnY);
                if (set.parts[4].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[4]);
                }
            }

            if (level == 5) {
                set.parts[0] = new Sprite(set.spriteBank.getCrowSprite());
                set.parts[0].setPosition(spawnX - set.parts[0].getWidth() / 2 + screenWidth / 2, spawnY);
                set.parts[1] = new Sprite(set.spriteBank.getBatSprite());
                dist = Math.abs(random.nextInt() % 5) * screenWidth;
                set.parts[1].setPosition(spawnX + dist, spawnY);
                if (set.parts[0].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[0]);
                }
                if (set.parts[1].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[1]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[1].getX()) < Math.min(set.parts[0].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[1].getY()) < Math.min(set.parts[0].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[0]);
                }
            }

            if (level == 6) {
                set.parts[0] = new Sprite(set.spriteBank.getCrowSprite());
                set.parts[0].setPosition(spawnX - set.parts[0].getWidth() / 2 + screenWidth / 2, spawnY);
                set.parts[1] = new Sprite(set.spriteBank.getBatSprite());
                dist = Math.abs(random.nextInt() % 5) * screenWidth;
                set.parts[1].setPosition(spawnX + dist, spawnY);
                set.parts[3] = new Sprite(set.spriteBank.getStorkSprite());
                dist = Math.abs(random.nextInt() % 3) * screenWidth;
                set.parts[3].setPosition(spawnX + dist, spawnY);
                if (set.parts[0].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[0]);
                }
                if (set.parts[1].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[1]);
                }
                if (set.parts[3].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[3]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[1].getX()) < Math.min(set.parts[0].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[1].getY()) < Math.min(set.parts[0].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[0]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[3].getX()) < Math.min(set.parts[0].getWidth(), set.parts[3].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[3].getY()) < Math.min(set.parts[0].getHeight(), set.parts[3].getHeight())) {
                    set.obstacleList.removeElement(set.parts[3]);
                }
                if (Math.abs(set.parts[3].getX() - set.parts[1].getX()) < Math.min(set.parts[3].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[3].getY() - set.parts[1].getY()) < Math.min(set.parts[3].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[1]);
                }
            }

            if (level == 7) {
                set.parts[0] = new Sprite(set.spriteBank.getCrowSprite());
                set.parts[0].setPosition(spawnX - set.parts[0].getWidth() / 2 + screenWidth / 2, spawnY);
                set.parts[1] = new Sprite(set.spriteBank.getBatSprite());
                dist = Math.abs(random.nextInt() % 5) * screenWidth;
                set.parts[1].setPosition(spawnX + dist, spawnY);
                // Level 7 uses the mouse in slot 5 where levels 3 and 6 use the stork in slot 3.
                set.parts[5] = new Sprite(set.spriteBank.getMouseSprite());
                dist = Math.abs(random.nextInt() % 3) * screenWidth;
                set.parts[5].setPosition(spawnX + dist, spawnY);
                if (set.parts[0].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[0]);
                }
                if (set.parts[1].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[1]);
                }
                if (set.parts[5].getX() >= screenWidth) {
                    set.obstacleList.addElement(set.parts[5]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[1].getX()) < Math.min(set.parts[0].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[1].getY()) < Math.min(set.parts[0].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[0]);
                }
                if (Math.abs(set.parts[0].getX() - set.parts[5].getX()) < Math.min(set.parts[0].getWidth(), set.parts[5].getWidth())
                        && Math.abs(set.parts[0].getY() - set.parts[5].getY()) < Math.min(set.parts[0].getHeight(), set.parts[5].getHeight())) {
                    set.obstacleList.removeElement(set.parts[5]);
                }
                if (Math.abs(set.parts[5].getX() - set.parts[1].getX()) < Math.min(set.parts[5].getWidth(), set.parts[1].getWidth())
                        && Math.abs(set.parts[5].getY() - set.parts[1].getY()) < Math.min(set.parts[5].getHeight(), set.parts[1].getHeight())) {
                    set.obstacleList.removeElement(set.parts[1]);
                }
            }

        } catch (IOException ioException) {
        }
    }
    /**
     * Adds one apple to stage.bonuses, which updateStage scores at 30. Its y is at most
     * screenHeight, so the check below always adds it.
     */
    private void spawnItem() {
        int spawnX = getWidth() + Math.abs(random.nextInt() % screenWidth) * 3;
        int spawnY = Math.abs(random.nextInt() % screenHeight + 1);

        try {
            stage.item = new Sprite(stage.spriteBank.getAppleSprite());
            stage.item.setPosition(spawnX - stage.item.getWidth() / 2 + screenWidth / 2, spawnY);

            if (stage.item.getY() <= screenHeight) {
                stage.bonuses.addElement(stage.item);
            }
        } catch (IOException ioException) {
        }
    }

    private void spawnEnemy() {
        int spawnX = getWidth() + Math.abs(random.nextInt() % screenWidth) * 3;
        int spawnY = Math.abs(random.nextInt() % screenHeight + 1);

        try {
            // The enemy goes into enemyList; touching it in updateStage lowers the meter by 10.
            obstacles.enemy = new Sprite(obstacles.spriteBank.getHealSprite());
            obstacles.enemy.setPosition(spawnX - obstacles.enemy.getWidth() / 2 + screenWidth / 2, spawnY);

            if (obstacles.enemy.getY() <= screenHeight) {
                obstacles.enemyList.addElement(obstacles.enemy);
            }
        } catch (IOException ioException) {
        }
    }

    /**
     * Coins use the same off-screen range as obstacles: x in [width, 4*width), y in 0..height.
     */
    private void spawnCoin() {
        stage.spawnStar(getWidth() + Math.abs(random.nextInt() % screenWidth) * 3,
            Math.abs(random.nextInt() % screenHeight + 1),
            screenWidth, screenHeight);
    }

    /**
     * Each pass paints frame 10 at the top row, five label heights up, then one option label at 4,
     * 3 or 2 label heights above the bottom. The selected row is then painted again with its odd
     * highlighted frame.
     */
    private void drawOptionsMenu() {
        for (int i = 0; i <= 2; ++i) {
            menuCat.setFrame(10);
            menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 5);
            menuCat.paint(graphics);

            if (i == 0) {
                menuCat.setFrame(12);
                menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 2));
            }

            if (i == 1) {
                menuCat.setFrame(14);
                menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 3);
            }

            if (i == 2) {
                menuCat.setFrame(18);
                menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
            }

            menuCat.paint(graphics);
        }

        if (menuIndex == 0) {
            menuCat.setFrame(13);
            menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 2));
        } else if (menuIndex == 1) {
            menuCat.setFrame(15);
            menuCat.setPosition(5, screenHeight - menuCat.getHeight() * 3);
        } else if (menuIndex == 2) {
            menuCat.setFrame(19);
            menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
        }

        menuCat.paint(graphics);
    }

    /**
     * Two choices: back at the bottom-left using the options back frames 18/19, and quit at the
     * bottom-right using the main menu's quit frames 8/9.
     */
    private void drawCreditsMenu() {
        for (int i = 0; i <= 1; ++i) {
            if (i == 0) {
                menuCat.setFrame(18);
                menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
            }

            if (i == 1) {
                menuCat.setFrame(8);
                menuCat.setPosition(screenWidth - menuCat.getWidth() + (menuCat.getHeight() << 1), screenHeight - (menuCat.getHeight() << 1));
            }

            menuCat.paint(graphics);
        }

        if (menuIndex == 0) {
            menuCat.setFrame(19);
            menuCat.setPosition(5, screenHeight - (menuCat.getHeight() << 1));
        } else if (menuIndex == 1) {
            menuCat.setFrame(9);
            menuCat.setPosition(screenWidth - menuCat.getWidth() + (menuCat.getHeight() << 1), screenHeight - (menuCat.getHeight() << 1));
        }

        menuCat.paint(graphics);
    }

    
    /**
     * Static accessors for startTime and the two periods; setStartTime returns the value it
     * stored.
     */
    static long getStartTime(GameScreen screen) {
        return screen.startTime;
    }

    static long setStartTime(GameScreen screen, long newtime) {
        screen.startTime = newtime;
        return newtime;
    }

    static int getUpdatePeriod(GameScreen screen) {
        return screen.updatePeriod;
    }

    static int getRenderPeriod(GameScreen screen) {
        return screen.renderPeriod;
    }
}
