/*
 * Draws a tile-based game map on a MIDP canvas: the terrain under a scrolling viewport, the units
 * in view, the cursor, a 16-pixel bottom bar and text overlays that depend on GameController
 * state. paint() reads the shared GameController and Level on each frame, and viewport methods
 * such as centerViewOn and keepVisible move viewX/viewY in tile units. A small animation state
 * machine in animState is advanced by run(), which paint() queues through Display.callSerially;
 * each step sleeps, changes animState or level state, and forces a repaint. Text goes through
 * drawWrappedText, which splits lines with nextLineBreak and uses the static wrapFlag to decide
 * between centred and left-aligned output. Several per-frame flags (busy, animating, forceTopBar,
 * changedThisFrame) are set between frames and reset at the end of paint(), so each one affects
 * one frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapPainter implements Runnable {
    private int defaultBottomBarHeight = 0;
    public static final int COLOR_WHITE = 0xffffff;
    public static final int STATE_NONE = 0;
    public static final int MODE_NORMAL = 0;
    public static final int TILE_SIZE = 16;
    private boolean hasMenuFocus;
    public static final byte PHASE_IDLE = 0;
    public static final byte PHASE_ARMED = 1;
    public static final byte PHASE_WAIT = 2;
    public String message;
    public static final int PANEL_MARGIN = 4;
    public static final int PANEL_PADDING = 4;
    public static final byte DIR_NONE = 0;
    public static final byte OPTION_SPACING = 4;
    public static final byte OPTION_GAP = PANEL_MARGIN;
    public static final int CIRCLE_RADIUS = 20;
    public static final int LINE_HEIGHT = 25;
    public static final int LINE_SPACING = 12;
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_MOVE = 1;
    public static final byte ACTION_ATTACK = 2;
    public static final byte ACTION_WAIT = 3;
    byte menuIndex;
    public static final byte ACTION_EXTRA = 4;
    public static final byte MENU_FIRST = 0;
    public static final byte MENU_SECOND = 1;
    public static final byte MENU_THIRD = 2;
    public static final byte MENU_FOURTH = 3;
    byte option;
    private byte selection;
    private byte mode;
    /**
     * Viewport origin in tiles: the map cell drawn at the top-left screen tile. The half-open
     * range viewX..viewX+viewCols is what isInView accepts.
     */
    int viewX;
    int viewY;
    /**
     * Number of whole or partial 16-pixel tiles across the canvas, and the rows above the bottom
     * bar; fixed in the constructor.
     */
    private int viewCols;
    private int viewRows;
    /**
     * Recomputed at the start of each paint. When true, drawTiles draws only the top cell of each
     * column and actors are drawn only on the top row or left column.
     */
    private boolean blocked;
    Canvas canvas;
    private Level level;
    GameController game;
    /**
     * Set by beginBusy when the viewport scrolls; it forces a full tile and actor redraw and is
     * cleared by endBusy during paint.
     */
    private boolean busy;
    boolean forceTopBar = false;
    private Vector visibleActors;
    public static final int MAX_SCALE = 100;
    public static final int ANIM_DELAY = 700;
    public static final int HALF_DELAY = 50;
    /**
     * Animation step read by paint() and advanced by run(): 0 is idle, 1 and 2 handle the target
     * actor, and 3 to 6 are a highlight sequence in which 4, 5 and 6 shift the frame up, down and
     * up by 2 pixels.
     */
    byte animState;
    public boolean needsTurnOverlay = false;
    public static final int SPIN_STEPS = 36;
    public static final int ZERO_OFFSET = 0;
    private static final int SPIN_INTERVAL = 5;
    private static final int NEG_OFFSET = -SPIN_INTERVAL;
    /**
     * Grows by one on each spinner frame; the arc angle is derived from it.
     */
    private int spinIndex = 0;
    private int circleSize;
    private int circleX;
    private int circleY;
    /**
     * Static, so it is shared by all callers: nextLineBreak writes it, and drawWrappedText reads
     * it right after each call.
     */
    private static boolean wrapFlag;
    private boolean animating;
    /**
     * Set by changeOption so the next paint counts as blocked; paint clears it at the end of the
     * frame.
     */
    private boolean changedThisFrame;
    private boolean smallScreen;
    /**
     * Separator between the piece counts in the status text: one newline on small screens, two
     * otherwise.
     */
    private String lineBreak;
    private int selectedIndex;
    private static final int PADDING_A = 2;
    private static final int RETRY_DELAY = 15;
    private static final int PADDING_B = 15;
    private static final int PADDING_C = 15;

    public MapPainter(GameController app, Canvas canvas, Level level) {
        changedThisFrame = false;
        message = "";
        option = 0;
        animating = false;
        visibleActors = new Vector(20);
        smallScreen = true;
        needsTurnOverlay = false;
        spinIndex = 0;
        this.game = app;
        this.canvas = canvas;
        this.level = level;
        // Ceiling division by the tile size, so a partial tile at the edge still counts. For
        // example, a width of 176 gives 11 columns and 180 gives 12.
        viewCols = canvas.getWidth() % 16 == 0 ? canvas.getWidth() / 16 : canvas.getWidth() / 16 + 1;
        viewRows = canvas.getHeight() % 16 == 0 ? canvas.getHeight() / 16 : canvas.getHeight() / 16 + 1;
        // One tile row is taken by the 16-pixel bottom bar. For example, a height of 208 gives 13
        // rows, which leaves 12 map rows.
        viewRows--;
        // Fewer than 8 map rows counts as a small screen, which makes the status text more compact
        // through lineBreak.
        smallScreen = viewRows < 8;
        lineBreak = smallScreen ? "\n" : "\n\n";
        circleX = 0;
        circleY = 0;
        circleSize = 14;
    }

    void fillViewport(Canvas canvas, Graphics g) {
        // Clears only the map area and leaves the bottom 16-pixel bar untouched.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight() - 16);
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight() - 16);
    }

    private void drawLevelSummary(Graphics g) {
        g.setColor(COLOR_WHITE);
        StringBuffer summary = new StringBuffer();
        summary.append(StringTable.getInstance().getString(32));
        summary.append(' ');
        summary.append(level.state);
        summary.append("\n\n");
        if(!level.label.equals("")) {
            summary.append(level.label);
        }
        summary.append("\n\n");
        // Tasks are numbered from 1. taskTypes and taskDone are read by the same index, so they
        // must have equal length, and a done task gets an extra marker string.
        for(int i = 0; i < level.taskTypes.size(); i++) {
            summary.append(i + 1);
            summary.append(". ");
            summary.append(getMoveName(((Byte)level.taskTypes.elementAt(i)).byteValue()));
            if(((Boolean)level.taskDone.elementAt(i)).booleanValue()) {
                summary.append(' ');
                summary.append(StringTable.getInstance().getString(38));
            }
            summary.append('\n');
        }

        drawCenteredText(g, summary.toString(), 5, 2);
    }

    private String getMoveName(byte moveType) {
        // Move types start at 1, so type 1 maps to string 33, type 2 to 34, and so on.
        return StringTable.getInstance().getString(33 + moveType - 1);
    }

    private void drawStatusText(Graphics g, boolean isPlayer) {
        g.setColor(COLOR_WHITE);
        StringBuffer status = new StringBuffer();
        status.append(StringTable.getInstance().getString(32));
        status.append(' ');
        status.append(level.state);
        status.append("\n\n");
        // paint passes !game.isPlayerTurn() here, so the flag picks which of the two strings heads
        // the turn line.
        if(isPlayer) {
            status.append(StringTable.getInstance().getString(16));
        } else {
            status.append(StringTable.getInstance().getString(17));
        }
        status.append(' ');
        status.append(StringTable.getInstance().getString(18));
        status.append(game.getTurnCount());
        status.append('\n');
        status.append(StringTable.getInstance().getString(28));
        status.append(new StringBuffer().append(": ").append((new Integer(game.level.getMissionScore())).toString()).append("\n\n").toString());

        status.append(StringTable.getInstance().getString(19));
        status.append(level.movablePieces.size());
        // The two piece counts are separated by lineBreak, so small screens use one newline
        // instead of two.
        status.append(lineBreak);
        status.append(StringTable.getInstance().getString(20));
        status.append(level.secondaryPieces.size());

        drawCenteredText(g, status.toString(), 15, 2);
    }

    private void drawMessage(Graphics g) {
        g.setColor(COLOR_WHITE);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Text starts at x=20 with a width of canvas width minus 40, leaving a 20-pixel margin on
        // each side. Lines are 12 pixels apart starting at y=25, and short lines are centred.
        drawWrappedText(g, message, font, 20, 25, 12, 20, 0, canvas.getWidth() - 40, true);
    }

    /**
     * Static, so it needs no painter instance. It blacks out the whole canvas including the bar
     * and restores the colour before drawing the centred text.
     */
    public static void drawLoadingScreen(Canvas canvas, Graphics g) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        int oldColor = g.getColor();
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(oldColor);
        drawCenteredText(g, StringTable.getInstance().getString(47), 15, 15);
    }

    final void paint(Canvas canvas, Graphics graphics) {
        if(game.state == GameController.STATE_LOADING) {
            drawLoadingScreen(canvas, graphics);
            return;
        }
        // selectedIndex is reset each frame.
        selectedIndex = 0;
        blocked = false;
        // The frame is blocked when the game is busy but the painter has not scrolled, there is no
        // target actor, and the cursor cell does not pass level.selectAt. A recent option change
        // also blocks the frame, but a frame marked as animating never does.
        blocked = game.isBusy() && !isBusy() && game.targetActor == null && !level.selectAt(game.cursorX, game.cursorY);
        blocked |= changedThisFrame;
        if(animating) {
            blocked = false;
        }
        // In the shot states, tiles and units are redrawn only inside the game's dirty rectangle,
        // unless a scroll (busy) or animState 3 forces a full redraw.
        hasMenuFocus = game.state == GameController.STATE_SHOT || game.state == GameController.STATE_ENEMY_SHOT;
        Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(defaultFont);
        // Step 2 only blanks the map and hands control to run(). endBusy and setAnimating(true)
        // make sure the frame after it is neither a partial redraw nor blocked.
        if(animState == 2) {
            fillViewport(canvas, graphics);
            Display.getDisplay(game.midlet).callSerially(this);
            endBusy();
            setAnimating(true);
            return;
        }
        // These translations apply to everything drawn after them in this frame and give the
        // up-down-up offset of steps 4 to 6.
        if(animState == 4) {
            graphics.translate(0, -2);
        }
        if(animState == 5) {
            graphics.translate(0, 2);
        }
        if(animState == 6) {
            graphics.translate(0, -2);
        }
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight() - 16);
        if(animState != 2) {
            drawTiles(graphics);
        }
        // The visible list is rebuilt after a scroll or outside the shot states. Otherwise the
        // list from an earlier frame is drawn again.
        if(isBusy() || !hasMenuFocus) {
            rebuildVisibleList();
        }
        drawVisibleActors(graphics, visibleActors.elements());
        // The special piece is drawn after the other units, clipped to its own tile, and only when
        // it is on screen and its cell passes selectAt.
        if(level.specialPiece != null && isInView(level.specialPiece.x, level.specialPiece.y) && level.selectAt(level.specialPiece.x, level.specialPiece.y)) {
            setTileClip(graphics, level.specialPiece.x - viewX(), level.specialPiece.y - viewY());
            level.specialPiece.paint(graphics);
        }
        // Converts cursor tile coordinates to the pixel origin of its cell on screen.
        int cursorX = (level.cursor.getCursorX() - viewX) * 16;
        int cursorY = (level.cursor.getCursorY() - viewY) * 16;
        if(isInView((byte)level.cursor.getCursorX(), (byte)level.cursor.getCursorY())) {
            graphics.setClip(cursorX, cursorY, 16, 16);
            level.cursor.paint(graphics);
        }
        // The target actor's position is in pixels, so it is turned back into tiles for the
        // selectAt and view checks. A MoveAction or a selected actor skips the selectAt test.
        if(!blocked && game.targetActor != null && (game.targetActor instanceof MoveAction || game.targetActor.isSelected() || level.selectAt(screenToTileX(game.targetActor.getScreenX()), screenToTileY(game.targetActor.getScreenY()))) && isInView((byte)screenToTileX(game.targetActor.getScreenX()), (byte)screenToTileY(game.targetActor.getScreenY()))) {
            game.targetActor.paint(graphics);
        }
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight() - 16);
        // The mode 2 text overlay is hidden in the end-of-game and retry states and while the game
        // is busy. lightOn chooses the status text instead of the level summary.
        if(mode == 2 && game.state != GameController.STATE_LOST && game.state != GameController.STATE_WON && game.state != GameController.STATE_RETRY && !game.isBusy()) {
            if(game.lightOn) {
                drawStatusText(graphics, !game.isPlayerTurn());
            } else {
                drawLevelSummary(graphics);
            }
        }
        // The bar is drawn outside the shot states, or when forceTopBar or the retry state asks
        // for it.
        if(!hasMenuFocus || forceTopBar || game.state == GameController.STATE_RETRY) {
            graphics.setClip(0, canvas.getHeight() - 16, canvas.getWidth(), 16);
            drawBottomBar(graphics);
        }
        if(animState == 3) {
            drawHighlights(graphics);
        }
        if(needsTurnOverlay) {
            drawTurnOverlay(graphics);
        }
        // From step 3 onward each frame queues another run() step, so steps 3 to 6 follow each
        // other without outside input.
        if(animState > 2) {
            drawHighlights(graphics);
            Display.getDisplay(game.midlet).callSerially(this);
        }
        if(!message.equals("")) {
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight() - 16);
            drawMessage(graphics);
        }
        // An enemy shot with no target, or with a selected target, ends the frame here without the
        // spinner. This early return also skips the end-of-frame resets below.
        if(game.isBusy() && !level.selectAt(game.cursorX, game.cursorY)) {
            if(game.state == GameController.STATE_ENEMY_SHOT && (game.targetActor == null || game.targetActor.isSelected())) {
                endBusy();
                return;
            }
            drawSpinner(canvas, graphics);
        }
        if(game.state == GameController.STATE_WON || game.state == GameController.STATE_LOST) {
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            drawInfoPanel(graphics);
        }
        if(game.state == GameController.STATE_ALL_DONE) {
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            drawCenteredText(graphics, StringTable.getInstance().getString(43), 10, 15);
        }
        if(game.state == GameController.STATE_RETRY) {
            graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            drawCenteredText(graphics, StringTable.getInstance().getString(44), 10, 15);
        }
        // Two run() calls are queued. The second one works on whatever animState the first one
        // left.
        if(animState == 1) {
            Display.getDisplay(game.midlet).callSerially(this);
            Display.getDisplay(game.midlet).callSerially(this);
        }
        // These flags affect one frame only and are cleared once the frame has been drawn.
        endBusy();
        animating = false;
        forceTopBar = false;
        changedThisFrame = false;
    }

    public boolean isInView(byte x, byte y) {
        // Half-open bounds: with viewX=4 and viewCols=11, columns 4 to 14 are in view and column
        // 15 is not.
        return x >= viewX && y >= viewY && x < viewX + viewCols && y < viewY + viewRows;
    }

    private void drawHighlights(Graphics g) {
        PixelBuffer sprite = SpriteLoader.getSprite(15);
        // Each pending step gives its tile as stepRow(i) for x and stepCol(i) for y, and the
        // highlight sprite is clipped to that 16x16 cell.
        for(int i = 0; i < level.pendingRows.size(); i++) {
            byte sx = level.stepRow(i);
            byte sy = level.stepCol(i);
            if(isInView(sx, sy)) {
                g.setClip((sx - viewX) * 16, (sy - viewY) * 16, 16, 16);
                drawSpriteOffset(g, sprite, 0, 0);
            }
        }
    }

    private void drawTurnOverlay(Graphics g) {
        // The flag is cleared first, so one request draws the overlay once. Without hints the view
        // first scrolls without a selectAt check to show step 0.
        needsTurnOverlay = false;
        if(!level.hasHints) {
            keepVisible(level.stepRow(0), level.stepCol(0), false);
            drawHighlights(g);
        }
        // Starting at step 1 makes paint queue run(), which drives the rest of the sequence.
        if(animState == 0) {
            animState = 1;
        }
    }

    public void run() {
        try {
            // Step order: 1 either finishes at 0 or, with hints, marks reachable cells and moves
            // to 2. Step 2 with no target sleeps and moves to 3. Steps 3 to 5 each wait 50 ms and
            // advance. Step 6 applies the cell and returns to 0. An interrupted sleep ends the
            // current step without changing animState.
            switch(animState) {
            case 2:
                if(game.targetActor != null) {
                    // If a target actor is still set, the sequence goes back to step 1 to deal
                    // with it before the highlight steps.
                    animState--;
                } else {
                    Thread.sleep(100L);
                    animState++;
                }
                repaintNow();
                break;

            case 1:
                if(!level.hasHints) {
                    Thread.sleep(100L);
                    // Without hints nothing is shown: the target is dropped, steps are cleared,
                    // and an enemy shot turn is finished and its handler queued.
                    game.targetActor = null;
                    animState = 0;
                    level.clearSteps();
                    if(game.state != GameController.STATE_LOST && game.isBusy() && game.state == GameController.STATE_ENEMY_SHOT) {
                        game.finishTurn();
                        Display.getDisplay(game.midlet).callSerially(game.turnHandler);
                    }
                } else {
                    Thread.sleep(ANIM_DELAY);
                    // With hints the target actor must be a MoveAction, because the cast fails for
                    // any other type. It is cleared after marking reachable cells, and step 2 then
                    // finds no target and moves on to 3.
                    MoveAction moveAction = (MoveAction)game.targetActor;
                    game.targetActor = null;
                    moveAction.markReachable();
                    animState++;
                    if(game.state == GameController.STATE_ENEMY_SHOT) {
                        Display.getDisplay(game.midlet).callSerially(game.turnHandler);
                    }
                }
                repaintNow();
                break;

            case 3:
            case 4:
            case 5:
                Thread.sleep(HALF_DELAY);
                animState++;
                repaintNow();
                break;

            case 6:
                Thread.sleep(HALF_DELAY);
                // The level changes only after the last shaken frame, then the pending steps are
                // cleared. If the game is still busy and not lost, the current unit's turn resumes
                // and its handler is queued twice.
                level.applyCell();
                level.clearSteps();
                animState = 0;
                if(game.state != GameController.STATE_LOST && game.isBusy()) {
                    game.beginUnitTurn(game.currentUnit);
                    Display.getDisplay(game.midlet).callSerially(game.turnHandler);
                    Display.getDisplay(game.midlet).callSerially(game.turnHandler);
                }
                repaintNow();
                break;
            }
        } catch(InterruptedException e) { }
    }

    private void drawCountLabel(Graphics g, Unit selected) {
        int oldColor = g.getColor();
        g.setColor(COLOR_WHITE);
        drawSpriteOffset(g, SpriteLoader.getSprite(5), 0, 0);
        // The sprite occupies the first 16 pixels of the clip, so the hit-point text starts 2
        // pixels after it and 4 pixels below the top of the bar.
        int textX = g.getClipX() + 16;
        Font oldFont = g.getFont();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(String.valueOf(selected.hp), textX + 2, g.getClipY() + PANEL_MARGIN, 20);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    private void drawScoreLabel(Graphics g, Unit selected) {
        int oldColor = g.getColor();
        g.setColor(COLOR_WHITE);
        drawSpriteOffset(g, SpriteLoader.getSprite(16), 2, 0);
        // The moves sprite sits at slot 2 (32 pixels in), and its count is drawn 48 pixels from
        // the clip's left edge.
        int textX = g.getClipX() + 48;
        Font oldFont = g.getFont();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(COLOR_WHITE);
        g.drawString(String.valueOf(selected.movesLeft), textX, g.getClipY() + PANEL_MARGIN, 20);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    private void clearHeader(Graphics g) {
        int oldColor = g.getColor();
        g.setColor(0);
        // Clears one 16-pixel strip from the clip origin, so the clip must already be set to the
        // bar.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), 16);
        g.setColor(oldColor);
    }

    private void drawUnitInfo(Graphics g, Unit selected) {
        drawCountLabel(g, selected);
        drawScoreLabel(g, selected);
    }

    private void drawDirectIcon(Graphics g, byte idx) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        PixelBuffer sprite = SpriteLoader.getSprite(1);
        // Draws a 16x16 block over slot 4+idx, the same slots 4 to 7 that drawMenuIcons uses. This
        // marks the icon at menuIndex.
        dg.drawPixels(sprite.pixels, true, 0, sprite.width, g.getClipX() + 16 * (4 + idx), g.getClipY(), 16, 16, 0, 4444);
    }

    private void drawMenuIcons(Graphics g) {
        PixelBuffer menuIcon0 = SpriteLoader.getSprite(24);
        PixelBuffer menuIcon1 = SpriteLoader.getSprite(23);
        PixelBuffer menuIcon2 = SpriteLoader.getSprite(25);
        PixelBuffer menuIcon3 = SpriteLoader.getSprite(26);
        // Only the icon at menuIndex is swapped for its alternate sprite. An index outside 0 to 3
        // leaves all four at their defaults.
        switch(menuIndex) {
        case 0:
            menuIcon0 = SpriteLoader.getSprite(6);
            break;

        case 1:
            menuIcon1 = SpriteLoader.getSprite(7);
            break;

        case 2:
            menuIcon2 = SpriteLoader.getSprite(8);
            break;

        case 3:
            menuIcon3 = SpriteLoader.getSprite(9);
            break;
        }
        drawSpriteOffset(g, menuIcon0, 4, 0);
        // Slot 5 is hidden for units of kind 3 or with no moves left, and slot 6 when there is at
        // most one movable piece. These are the same entries that changeOption skips.
        if(game.currentUnit != null && game.currentUnit.kind != 3 && game.currentUnit.hasAnyMoves()) {
            drawSpriteOffset(g, menuIcon1, 5, 0);
        }
        if(level.movablePieces.size() > 1) {
            drawSpriteOffset(g, menuIcon2, 6, 0);
        }
        drawSpriteOffset(g, menuIcon3, 7, 0);
    }

    /**
     * Option 0 pairs the gun's first icon with the grenade's second; option 1 swaps them. The
     * move count is drawn at clipX + 116.
     */
    private void drawPairStatus(Graphics g, Unit selected) {
        PixelBuffer primaryIcon;
        PixelBuffer secondaryIcon;
        // option is 0 or 1, as set by changeOption in mode 1.
        if(option == 0) {
            primaryIcon = selected.gun.getIconA();
            secondaryIcon = selected.grenade.getIconB();
        } else {
            primaryIcon = selected.gun.getIconB();
            secondaryIcon = selected.grenade.getIconA();
        }
        // The last argument is a pixel shift, so the first icon is drawn 2 pixels right of slot 4
        // (clipX+66).
        drawSpriteOffset(g, primaryIcon, 4, 2);
        drawSpriteOffset(g, secondaryIcon, 6, 0);
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        int textX = g.getClipX() + 112 + PANEL_MARGIN;
        Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(COLOR_WHITE);
        g.setFont(infoFont);
        // The number shown is the grenade's getCount().
        g.drawString(String.valueOf(selected.grenade.getCount()), textX, g.getClipY() + PANEL_MARGIN, 20);
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    private void drawSelectedOption(Graphics g, Unit selected) {
        // The option row appears only in the unit bar state. Mode 0 shows the action icons and
        // mode 1 the weapon pair, and any other mode draws nothing here.
        if(game.state == GameController.STATE_UNIT_BAR) {
            switch(mode) {
            case 0:
                drawMenuIcons(g);
                drawDirectIcon(g, menuIndex);
                break;

            case 1:
                drawPairStatus(g, selected);
                break;
            }
        }
    }

    private void drawSpriteAt(Graphics g, PixelBuffer sprite) {
        drawSpriteOffset(g, sprite, 4, 0);
    }

    private void drawBottomBar(Graphics g) {
        // The strip is cleared unless the game is busy, but it is still cleared while a frame is
        // animating.
        if(!game.isBusy() || isAnimating()) {
            clearHeader(g);
        }
        int state = game.state;
        // While the game is busy the bar stays empty, except in the retry state.
        if(game.isBusy() && state != GameController.STATE_RETRY) {
            return;
        }
        if(state == GameController.STATE_RETRY) {
            g.setColor(COLOR_WHITE);
            drawWrappedText(g, StringTable.getInstance().getString(45), null, 5, canvas.getHeight() - 16 + PANEL_MARGIN, STATE_NONE, 20, STATE_NONE, 100, false);
            String territory = StringTable.getInstance().getString(46);
            // The second string is right-aligned with a 5-pixel margin. It is measured with the
            // current font, which drawWrappedText also uses because it is given a null font.
            int centerX = canvas.getWidth() - g.getFont().stringWidth(territory) - 5;
            drawWrappedText(g, StringTable.getInstance().getString(46), null, centerX, canvas.getHeight() - 16 + PANEL_MARGIN, STATE_NONE, 20, STATE_NONE, 100, false);
            return;
        }
        Unit selected = game.currentUnit;
        // The walk and aim sprites are drawn at slot 4 and can be covered by drawSelectedOption,
        // which also draws from slot 4.
        if(selected != null && selected.isAlive()) {
            if(state == GameController.STATE_WALK) {
                drawSpriteAt(g, SpriteLoader.getSprite(6));
            }
            if(state == GameController.STATE_AIM) {
                drawSpriteAt(g, SpriteLoader.getSprite(7));
            }
            drawUnitInfo(g, selected);
            g.setColor(8947848);
            // A divider at x = clipX + 63 separates the unit stats on the left from the icons that
            // start at slot 4.
            g.drawLine(g.getClipX() + 64 - 1, g.getClipY(), g.getClipX() - 1 + 64, g.getClipY() + 16);
        }
        drawSelectedOption(g, selected);
    }

    public int viewX() {
        return viewX;
    }

    public int viewY() {
        return viewY;
    }

    private void shiftViewListener(int dx, int dy) {
        // Scrolling by dx,dy tiles is passed on to the target actor so it stays at the same map
        // position on screen.
        if(game.targetActor != null) {
            game.targetActor.shiftOffset(dx, dy);
        }
    }

    /**
     * Scrolls so the target cell sits at the middle column and row. The target is first clamped
     * into the level, and with parentCheck it must pass selectAt or nothing changes. Returns true
     * and marks the painter busy when the view moved.
     */
    public boolean centerViewOn(int x, int y, boolean parentCheck) {
        int oldViewX = viewX;
        int oldViewY = viewY;
        int clampedX = x < 0 ? 0 : x;
        int clampedY = y < 0 ? 0 : y;
        int centerX = clampedX >= level.width ? level.width - 1 : clampedX;
        int centerY = clampedY >= level.height ? level.height - 1 : clampedY;
        if(parentCheck && !level.selectAt(centerX, centerY)) {
            return false;
        }
        int half = viewCols / 2;
        int halfPlus = half + 1;
        int rowsHalf = viewRows / 2;
        int rowsHalfPlus = rowsHalf + 1;
        int offsetX = 0;
        int offsetY = 0;
        // Both branches leave viewX = centerX - half. For example, with viewCols=11 (half 5),
        // viewX=0 and centerX=20, the second test holds (0+6 <= 20) and viewX becomes 15, so
        // column 20 lands at screen column 5.
        if(viewX + half > centerX) {
            offsetX = centerX - half - viewX;
            viewX = centerX - half;
        }
        if(viewY + rowsHalf > centerY) {
            offsetY = centerY - rowsHalf - viewY;
            viewY = centerY - rowsHalf;
        }
        if(viewX + halfPlus <= centerX) {
            offsetX = (centerX - halfPlus + 1) - viewX;
            viewX = centerX - halfPlus + 1;
        }
        if(viewY + rowsHalfPlus <= centerY) {
            offsetY = (centerY - rowsHalfPlus + 1) - viewY;
            viewY = centerY - rowsHalfPlus + 1;
        }
        // Only the last offset written on each axis is passed on, and clampViewport then passes
        // its own correction.
        shiftViewListener(offsetX, offsetY);
        clampViewport();
        boolean changed = oldViewX != viewX || oldViewY != viewY;
        if(changed) {
            beginBusy();
        }
        return changed;
    }

    /**
     * Keeps the view inside the level. The upper limit is applied after the zero limit, so it
     * decides the result when the level is narrower than the view. For example, with width=30 and
     * viewCols=11, viewX=20 gives 20+12 > 30 and becomes 19, so column 29 is the last one shown.
     */
    private void clampViewport() {
        int offsetX = 0;
        int offsetY = 0;
        if(viewX < 0) {
            offsetX = 0 - viewX;
            viewX = 0;
        }
        if(viewY < 0) {
            offsetY = 0 - viewY;
            viewY = 0;
        }
        if(viewX + viewCols + 1 > level.width) {
            offsetX = (level.width - viewCols) - viewX;
            viewX = level.width - viewCols;
        }
        if(viewY + viewRows + 1 > level.height) {
            offsetY = (level.height - viewRows) - viewY;
            viewY = level.height - viewRows;
        }
        shiftViewListener(offsetX, offsetY);
    }

    /**
     * Scrolls as little as possible to bring the cell into view, unlike centerViewOn. For example,
     * with viewCols=11, viewX=0 and x=14, viewX becomes 4 and x lands in the last column.
     */
    public boolean keepVisible(int x, int y, boolean parentCheck) {
        if(parentCheck && !level.selectAt(x, y)) {
            return false;
        }
        int oldViewX = viewX;
        int oldViewY = viewY;
        int offsetX = 0;
        int offsetY = 0;
        if(viewX > x) {
            offsetX = x - viewX;
            viewX = x;
        }
        if(viewY > y) {
            offsetY = y - viewY;
            viewY = y;
        }
        if(viewX + viewCols <= x) {
            offsetX = (x - viewCols + 1) - viewX;
            viewX = x - viewCols + 1;
        }
        if(viewY + viewRows <= y) {
            offsetY = (y - viewRows + 1) - viewY;
            viewY = y - viewRows + 1;
        }
        shiftViewListener(offsetX, offsetY);
        clampViewport();
        boolean changed = oldViewX != viewX || oldViewY != viewY;
        if(changed) {
            beginBusy();
        }
        return changed;
    }

    /**
     * Centres on the tile the unit will move to next, which computeNextTile(true) fills into
     * nextX/nextY. The result is false on every path; a scroll shows up only as the busy flag.
     */
    public boolean focusOn(Unit actor) {
        if(actor != null) {
            actor.computeNextTile(true);
            if(centerViewOn(actor.nextX, actor.nextY, true)) {
                beginBusy();
            }
        }
        return false;
    }

    private void setTileClip(Graphics g, int cx, int cy) {
        g.setClip(cx * 16, cy * 16, 16, 16);
    }

    void repaintNow() {
        // serviceRepaints blocks until the queued paint has run, so each run() step is drawn
        // before the next one is queued.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public int tileToScreenX(int gx) {
        // Returns the pixel centre of a tile. For example, gx=7 with viewX=4 gives 3*16+8 = 56.
        return (gx - viewX) * 16 + 8;
    }

    public int tileToScreenY(int gy) {
        return (gy - viewY) * 16 + 8;
    }

    public Unit pieceAt(int x, int y) {
        return level.pieceAt(x, y);
    }

    public int screenToTileX(int x) {
        int adj = x;
        // Java integer division truncates toward zero. Subtracting 16 first moves small negative
        // pixels left: x=-5 gives -21/16 = -1, which is one tile left of viewX instead of viewX.
        if(adj < 0) {
            adj -= 16;
        }
        return adj / 16 + viewX();
    }

    public int screenToTileY(int y) {
        int adj = y;
        if(adj < 0) {
            adj -= 16;
        }
        return adj / 16 + viewY();
    }

    public void drawActors(Graphics g, Enumeration actors, boolean flag) {
        while(actors.hasMoreElements()) {
            Unit actor = (Unit)actors.nextElement();
            // Uses the same blocked and dirty-rectangle filters as drawVisibleActors and also
            // checks the view itself. flag=true skips the selectAt test.
            if((!blocked || actor.x == viewX || actor.y == viewY) && (!hasMenuFocus || busy || (actor.x == viewX && actor.y == viewY) || isInBounds(actor.x, actor.y)) && isInView(actor.x, actor.y) && (flag || level.selectAt(actor.x, actor.y))) {
                actor.paint(g);
            }
        }
    }

    private void drawSpinner(Canvas canvas, Graphics g) {
        spinIndex++;
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(COLOR_WHITE);
        // Each frame turns the wedges 10 degrees clockwise (360/36). For example, spinIndex=3
        // gives -30, so the wedges start at 60 and 240 degrees.
        int deg = -(spinIndex * 360) / SPIN_STEPS;
        drawCenteredText(g, (new StringBuffer()).append(StringTable.getInstance().getString(16)).append(' ').append(StringTable.getInstance().getString(18)).append(game.getTurnCount()).toString(), 15, 2);
        g.setColor(0);
        g.drawArc(circleX, circleY, circleSize, circleSize, 0, 360);
        // Two opposite 90-degree wedges inside the 14-pixel circle at the canvas origin give a
        // two-bladed spinner.
        g.fillArc(circleX, circleY, circleSize, circleSize, deg + 90, 90);
        g.fillArc(circleX, circleY, circleSize, circleSize, deg + 270, 90);
    }

    public void setMenuIndex(byte index) {
        menuIndex = index;
    }

    public void changeOption(boolean up) {
        // Marks the next paint as blocked, so it takes the reduced redraw path.
        changedThisFrame = true;
        int toggle = up ? 1 : -1;
        int min = 0;
        int max = 1;
        byte current = STATE_NONE;
        switch(mode) {
        case MODE_NORMAL:
            current = menuIndex;
            min = 0;
            max = 3;
            break;

        case 1:
            current = option;
            min = 0;
            max = 1;
            // Without grenade use the range shrinks to 0..0, so option always wraps back to 0.
            if(!game.currentUnit.canActMode(Unit.WEAPON_GRENADE)) {
                max = 0;
            }
            break;
        }
        byte selected = (byte)(current + toggle);
        // Menu entry 1 is skipped for units of kind 3 or with no moves, and entry 2 when fewer
        // than two movable pieces exist. Entry 1 is checked again because skipping 2 while moving
        // down lands on 1. For example, going down from 3 with both hidden gives 2, then 1, then
        // 0.
        if(mode == MODE_NORMAL && selected == 1 && (game.currentUnit.kind == 3 || !game.currentUnit.hasAnyMoves())) {
            selected += up ? 1 : -1;
        }
        if(mode == MODE_NORMAL && selected == 2 && level.movablePieces.size() < 2) {
            selected += up ? 1 : -1;
        }
        if(mode == MODE_NORMAL && selected == 1 && (game.currentUnit.kind == 3 || !game.currentUnit.hasAnyMoves())) {
            selected += up ? 1 : -1;
        }
        // Wrapping happens after skipping: going up from 3 gives 4, which becomes 0, and going
        // down from 0 gives -1, which becomes 3.
        if(selected > max) {
            selected = (byte)min;
        }
        if(selected < min) {
            selected = (byte)max;
        }
        switch(mode) {
        case MODE_NORMAL:
            menuIndex = selected;
            break;

        case 1:
            option = selected;
            break;

        case 2:
            selection = selected;
            break;
        }
    }

    void setMode(byte m) {
        mode = m;
    }

    byte getMode() {
        return mode;
    }

    byte getSelection() {
        return selection;
    }

    void setSelection(byte s) {
        selection = s;
    }

    public static final void drawShadowedText(Graphics g, String s, int px, int py, int flags, int color) {
        int oldColor = g.getColor();
        g.setColor(color);
        // The shadow is drawn in the given colour one pixel left and one down, then the text in
        // the current colour goes on top.
        g.drawString(s, px - 1, py + 1, flags);
        g.setColor(oldColor);
        g.drawString(s, px, py, flags);
    }

    public static final void drawCenteredText(Graphics g, String s, int px, int py) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int oldColor = g.getColor();
        g.setColor(COLOR_WHITE);
        // Text is inset by px on both sides (px<<1 is 2*px) and lines are 12 pixels apart. The
        // anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawWrappedText(g, s, font, px, py, 12, 20, 0, g.getClipWidth() - (px << 1), true);
        g.setColor(oldColor);
        g.setColor(oldColor);
    }

    public static final void drawAlignedText(Graphics g, String s, int py, int flags, int color) {
        int tw = g.getFont().stringWidth(s);
        // Subtraction binds tighter than the shift, so x = (clipWidth - tw) / 2. This centres
        // within the clip width and ignores the clip's x offset.
        drawShadowedText(g, s, g.getClipWidth() - tw >> 1, py, flags, color);
    }

    public static final void drawWrappedText(Graphics g, String s, Font font, int px, int py, int deltaY, int flags, int color, int width, boolean flag) {
        try {
            Font oldFont = g.getFont();
            if(font == null) {
                font = oldFont;
            }
            g.setFont(font);
            int start = 0;
            int next = 0;
            int curY = py;
            // Each call returns the index where the next line begins, or -1 once start reaches the
            // end of the string.
            while((next = nextLineBreak(s, start, font, width)) != -1)  {
                int lineStart = start;
                int lineEnd;
                // trailing line breaks are not drawn
                for(lineEnd = next; lineEnd > lineStart && s.charAt(lineEnd - 1) == '\n'; lineEnd--) { }
                // A line that was cut inside a word (wrapFlag false) is drawn at px even when
                // centring was asked for.
                if(flag && wrapFlag) {
                    drawAlignedText(g, s.substring(lineStart, lineEnd), curY, flags, color);
                } else {
                    drawShadowedText(g, s.substring(lineStart, lineEnd), px, curY, flags, color);
                }
                curY += deltaY;
                start = next;
            }
            g.setFont(oldFont);
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static int nextLineBreak(String text, int start, Font font, int maxWidth) {
        // lastBreak is the end of the longest prefix known to fit. Each pass adds one word, where
        // a word ends at a character <= ' '.
        int lastBreak = start;
        int idx = lastBreak;
        int len = text.length();
        if(lastBreak >= len) {
            return -1;
        }
        int lineStart = lastBreak;
        do {
            // For example, with "ab cd" and a width that fits only "ab", the first pass sets
            // lastBreak=2. The second pass measures "ab cd", stops, and returns 3, so the next
            // line starts at "cd".
            while(idx < len && text.charAt(idx) > ' ') {
                idx++;
            }
            int width = font.stringWidth(text.substring(lineStart, idx));
            // A first word wider than the whole line is cut character by character until the
            // prefix fits, and the next line starts at the cut. wrapFlag false marks such a cut.
            if(lastBreak == lineStart && width > maxWidth) {
                do {
                    idx--;
                } while(font.stringWidth(text.substring(lineStart, idx)) > maxWidth);
                lastBreak = idx;
                wrapFlag = false;
                return lastBreak > lineStart ? lastBreak : lastBreak + 1;
            }
            // A line that starts on a newline measures as empty, so it fits and is returned as a
            // blank line one character long.
            if(width <= maxWidth) {
                lastBreak = idx;
                wrapFlag = true;
            }
            if(width > maxWidth || idx >= len || text.charAt(idx) == '\n') {
                break;
            }
            idx++;
        } while(true);
        wrapFlag = true;
        // The break character is consumed by returning lastBreak+1, except at the very end of the
        // text.
        return lastBreak < len ? lastBreak + 1 : lastBreak;
    }

    private void drawInfoPanel(Graphics g) {
        // The panel is hidden while an animation step is running.
        if(animState > 0) {
            return;
        }
        StringBuffer infoText = new StringBuffer();
        infoText.append(StringTable.getInstance().getString(8));
        infoText.append("\n\n");
        if(level.won) {
            infoText.append(StringTable.getInstance().getString(21));
        } else {
            infoText.append(StringTable.getInstance().getString(22));
        }
        infoText.append("\n\n");
        infoText.append(StringTable.getInstance().getString(28));
        infoText.append((new StringBuffer()).append(": ").append((new Integer(game.level.getMissionScore())).toString()).toString());
        infoText.append('\n');

        infoText.append(StringTable.getInstance().getString(39));
        infoText.append((new StringBuffer()).append(": ").append((new Integer(game.level.getTotalScore())).toString()).toString());

        drawCenteredText(g, infoText.toString(), 15, 2);
    }

    private void setBusy(boolean b) {
        busy = b;
    }

    private void rebuildVisibleList() {
        // A fresh vector is built each time. Order matters because later entries are drawn on top,
        // and secondary pieces are added only where selectAt accepts their cell.
        visibleActors = new Vector(30);
        collectVisible(visibleActors, level.removedPieces, true);
        collectVisible(visibleActors, level.movablePieces, true);
        collectVisible(visibleActors, level.secondaryPieces, false);
        collectVisible(visibleActors, level.fixedPieces, true);
    }

    public boolean isBusy() {
        return busy;
    }

    public void beginBusy() {
        setBusy(true);
    }

    public void endBusy() {
        setBusy(false);
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean b) {
        animating = b;
    }

    /**
     * Bounds are inclusive: x between game.dirtyLeft and game.dirtyRight, y between
     * game.dirtyTop and game.dirtyBottom.
     */
    private boolean isInBounds(int x, int y) {
        return x >= game.dirtyLeft && x <= game.dirtyRight && y >= game.dirtyTop && y <= game.dirtyBottom;
    }

    private void drawTiles(Graphics g) {
        int x = 0;
        int y = 0;
        int rowOffset = y;
        int drawTo = x + canvas.getWidth();
        int drawBottom = y + canvas.getHeight() - 16;
        // The clip width is the canvas width and its height stops above the bar.
        g.setClip(x, y, drawTo, drawBottom);
        byte terrainTile;
        int py;
        // Columns run from viewX until the screen width is filled, which is viewCols columns.
        // Reading grid[cx][py] therefore relies on clampViewport keeping viewX+viewCols and
        // viewY+viewRows inside the level.
        for(int cx = viewX; x < drawTo; cx++) {
            py = viewY;
            for(int cy = rowOffset; cy < drawBottom; cy += 16) {
                // A cell is redrawn on a highlight step, after a scroll, outside the shot states,
                // inside the dirty rectangle, or at the viewport origin.
                if(animState == 3 || busy || !hasMenuFocus || isInBounds(cx, py) || (cx == viewX && py == viewY)) {
                    terrainTile = level.grid[cx][py];
                    // -1 marks an empty cell, drawn with tile 15
                    byte terrain = terrainTile == -1 ? (byte)15 : terrainTile;
                    TileType.drawTile(g, terrain, x, cy);
                }
                py++;
                if(blocked) {
                    break;
                }
            }

            x += 16;
        }

        // game.paused is set after each full tile pass.
        game.paused = true;
    }

    private void collectVisible(Vector target, Vector source, boolean includeAll) {
        int n = source.size();
        for(int i = 0; i < n; i++) {
            Unit actor = (Unit)source.elementAt(i);
            // A unit is kept only if it is in view and, unless includeAll is set, its cell passes
            // selectAt.
            if(isInView(actor.x, actor.y) && (includeAll || level.selectAt(actor.x, actor.y))) {
                target.addElement(actor);
            }
        }
    }

    /**
     * Same filter as collectVisible, but it reads from an Enumeration instead of indexing a
     * Vector.
     */
    private void collectVisibleFrom(Vector target, Enumeration source, boolean includeAll) {
        while(source.hasMoreElements()) {
            Unit actor = (Unit)source.nextElement();
            if(isInView(actor.x, actor.y) && (includeAll || level.selectAt(actor.x, actor.y))) {
                target.addElement(actor);
            }
        }
    }

    private void drawVisibleActors(Graphics g, Enumeration fov) {
        while(fov.hasMoreElements()) {
            Unit actor = (Unit)fov.nextElement();
            // Units were already filtered to the view when the list was built. Here only the
            // blocked and dirty-rectangle rules apply.
            if((!blocked || actor.x == viewX || actor.y == viewY) && (!hasMenuFocus || busy || (actor.x == viewX && actor.y == viewY) || isInBounds(actor.x, actor.y))) {
                actor.paint(g);
            }
        }
    }

    private void drawSpriteOffset(Graphics g, PixelBuffer sprite, int dx, int dy) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // dx counts whole 16-pixel slots and dy adds a pixel shift, both horizontal. For example,
        // dx=4 and dy=2 draw at clipX+66. The full sprite width and 16 rows are drawn from the
        // clip top.
        dg.drawPixels(sprite.pixels, true, 0, sprite.width, g.getClipX() + 16 * dx + dy, g.getClipY(), sprite.width, 16, 0, 4444);
    }
}
