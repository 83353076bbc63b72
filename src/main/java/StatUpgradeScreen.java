/*
 * Runs a menu screen that covers exhibition boxer picking, the face-off card, a title and splash
 * picture, and every page of a career: the menu, opponent choice, new-boxer and training stat
 * editors, record, abilities and ranking. The inherited state number picks the branch in three
 * places: setState does the setup for a state and then stores it, onKey sends input to a
 * handle*Keys method, and update and paint send timing and drawing to tick* and paint* methods.
 * Portrait and picture sprites are loaded into the shared SpriteSheet on entering a state and
 * unloaded on leaving it, and three flags record which portraits are currently loaded. Career data
 * lives on the canvas; this screen reads it, writes back choices, stats and bouts, and persists
 * them through canvas.saveCareer. load must finish before painting or key handling, because it
 * creates the arrows and clip rectangles those paths use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The fields state, elapsed, loaded, loadStep and canvas are used here without being declared, so
 * they come from Screen.
 */
public final class StatUpgradeScreen extends Screen implements Runnable {

    // states in which the pause menu is not opened
    public static final int[] backStates = { 1, 10, 11, 28, 46 };

    /**
     * Text ids for the career menu rows, drawn top to bottom. Slot 0 starts at -1, and any
     * negative entry is skipped when drawing. restoreState and the key handlers set it to 110, 114
     * or 115, and selectCareerItem maps those values to the face-off, opponent choice and training
     * states.
     */
    private int[] itemIds;
    /**
     * The largest valid careerCursor, here 4. moveCareerCursor wraps around it.
     */
    private int itemLastIndex;
    /**
     * Factor between a stored stat value and the unit the player edits and sees. Stats 0 and 1 are
     * stored ten times larger, so a shown value of 27 is held as 270.
     */
    private byte[] statScales;
    /**
     * Text ids for the five stat row labels. They are indexed the same way as statValues and
     * canvas.attributeStats.
     */
    private short[] abilityNameIds;
    /**
     * Label ids for the six record rows. Row i reads canvas.careerStats[i] through getCareerStat.
     */
    private short[] punchLabelIds;
    /**
     * Sprite id of each boxer's portrait, indexed by boxer number 0 to 19. Indices 10 to 14 and 15
     * to 19 reuse the same five ids. Boxers above index 9 are loaded through loadOpponentPortrait,
     * which applies a per-boxer colour table.
     */
    private short[] portraitIds;

    private SpriteSheet spriteRenderer;
    private ScrollArrow sequenceA;
    private ScrollArrow sequenceB;
    private ScrollArrow sequenceC;
    /**
     * Ten arrows in pairs: stat i uses 2*i for its decrease arrow (idle 79, pressed 78) and 2*i+1
     * for its increase arrow (idle 81, pressed 80).
     */
    private ScrollArrow[] statArrows;
    /**
     * Index 0 is the previous/left arrow and index 1 the next/right arrow. They are shared by the
     * boxer choice and opponent choice pages.
     */
    private ScrollArrow[] choiceArrows;

    /**
     * Highlighted career menu row, from 0 to itemLastIndex. openCareerMenu sets it to the row of
     * the page being left.
     */
    private int careerCursor;
    /**
     * Index into opponentChoices, not a boxer number.
     */
    private int opponentCursor;

    /**
     * Boxer number of the first boxer in the current division. careerRank minus this value gives
     * the player's rank inside the division.
     */
    private int divisionOffset;
    private int divisionTitleId;
    private int divisionNameId;

    /**
     * When not -1, leaveScreen calls switchScreen(pendingScreen, pendingArg); otherwise it calls
     * openScreen(pendingScreen).
     */
    private int pendingArg;
    private int pendingScreen;
    /**
     * Copied from canvas.boxerSkinId in restoreState and passed to startNewCareer.
     */
    private int targetLevel;

    /**
     * Exhibition boxer numbers for the two sides. The key handler wraps them within 0..9.
     */
    private int leftChoice;
    private int rightChoice;

    private int statCursor;
    /**
     * Points still to spend in the stat editors. The new-boxer editor starts at 135 and training
     * starts at 10.
     */
    private int pointsLeft;
    /**
     * Counts calls to paintFaceOff. paint only calls it while this count is below 1.
     */
    private int paintCount;

    private boolean playerPortraitLoaded;

    private int divisionSize;
    /**
     * Boxer numbers offered on the opponent page, built by buildOpponentList. They also index
     * portraitIds and the colour tables.
     */
    private int[] opponentChoices;

    private boolean leftPortraitLoaded;
    private boolean rightPortraitLoaded;
    /**
     * When true, the next paint redraws the whole page. Each painter clears it once it has drawn.
     */
    private boolean repaint;

    /**
     * Values being edited, in stored units (scaled by statScales).
     */
    private int[] statValues;
    /**
     * Floor for decreases while editing: all zero for a new boxer, or the committed
     * canvas.attributeStats when training.
     */
    private int[] savedStatValues;

    /**
     * Milliseconds until the next stat step is allowed. Each step sets it to 100, and update
     * counts it down to 0.
     */
    private int actionCooldown;
    /**
     * Milliseconds left before a held key starts stepping by 10. update stops counting once it is
     * negative.
     */
    private int holdTimer;
    /**
     * Key bits that started the current hold. A press that shares no bit with it starts a new
     * hold.
     */
    private int heldKeys;
    private boolean holdActive;

    /**
     * Scratch buffer for number strings. Every use clears it with setLength(0) before appending.
     */
    private StringBuffer textBuffer;

    private char[] letters;

    /**
     * Clip rectangles as {x, y, width, height}. They limit the partial redraws of the career menu
     * (left) and the stat editors (right) when no full repaint is pending.
     */
    private int[] leftClip;
    private int[] rightClip;

    public StatUpgradeScreen(BoxingCanvas canvas, SpriteSheet spriteSheet) {
        super(canvas);
        // Slot 0 is a placeholder, so the top career row is hidden until restoreState or a handler
        // gives it a real text id.
        this.itemIds = new int[] { -1, 111, 122, 112, 44 };
        this.itemLastIndex = itemIds.length - 1;
        this.statScales = new byte[] { 10, 10, 1, 1, 1 };
        this.abilityNameIds = new short[] { 24, 23, 22, 26, 25 };
        this.punchLabelIds = new short[] { 66, 67, 68, 69, 70, 71 };
        this.portraitIds = new short[] { 
            24, 26, 34, 32, 22,
            30, 20, 38, 36, 28,
            12, 13, 14, 15, 16,
            12, 13, 14, 15, 16
        };
        
        System.gc();
        
        this.spriteRenderer = spriteSheet;
       
        this.careerCursor = 0; 
        this.statCursor = 0;
        this.leftPortraitLoaded = false;
        this.rightPortraitLoaded = false;
        this.repaint = true;
        this.pointsLeft = 0;
        this.paintCount = 0;
        this.textBuffer = new StringBuffer();
        this.targetLevel = 0;
        this.leftChoice = 0;
        // The two sides start on different boxers, 0 and 1, so the first boxer choice page shows
        // two portraits.
        this.rightChoice = 1;
        this.pendingArg = -1;
        // Uses canvas.careerDivision and may clamp canvas.careerRank. The division fields must be
        // set before buildOpponentList or the painters use them.
        updateDivision();
        // Both stat arrays take their length from a row of baseStatTable, so they have one entry
        // per base stat column.
        this.statValues = new int[GameData.baseStatTable[0].length];
        this.savedStatValues = new int[GameData.baseStatTable[0].length];
        this.letters = new char[27];
        
        // Fills letters with 'A' to 'Z' from code 65 upward, and index 26 gets a space.
        for (int i = 0; i < 26; i++) {
            this.letters[i] = (char)(65 + i);
        }
        
        this.letters[26] = ' ';
        System.gc();
    }
    
    /**
     * Loads in stages and raises loadStep as progress. Between stages it returns early if the
     * canvas is stopped, which leaves loaded false and skips the rest.
     */
    public synchronized final void load() {
        System.gc();

        canvas.getWidth();
        canvas.getHeight();

        this.loadStep = 1;
        // These six sprites are the arrow frames (77 to 81) and sprite 89, whose height sets the
        // menu row pitch. release unloads exactly these six.
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 79);
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 78);
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 81);
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 80);
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 89);
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 77);

        this.loadStep = 20;
        if (canvas.stopped) {
            return;
        }

        this.sequenceA = this.spriteRenderer.createSprite();
        this.sequenceA.queue(77, true, true);
        this.sequenceB = this.spriteRenderer.createSprite();
        this.sequenceB.queue(77, true, true);
        this.sequenceC = this.spriteRenderer.createSprite();
        this.sequenceC.queue(77, true, true);

        this.loadStep = 30;
        this.loadStep = 50;
        this.loadStep = 60;
        if (this.canvas.stopped) {
            return;
        }

        // The clip rectangles are created here, so a partial redraw in paintCareerMenu or
        // paintAbilities before load reaches this point has no rectangle to use.
        this.leftClip = new int[] { 92, 43, 84, 75 };
        this.rightClip = new int[] { 77, 53, 99, 94 };

        this.loadStep = 70;

        if (canvas.stopped) {
            return;
        }

        // Runs before the arrows are created. It may rebuild the opponent list and save a
        // scheduled bout.
        restoreState();
        this.loadStep = 80;

        // Even slots loop the idle decrease frames (79) and odd slots loop the idle increase
        // frames (81), matching the pairing used by paintAbilities and handleTrainingKeys.
        this.statArrows = new ScrollArrow[10];
        for (int i = 0; i < 10; i++) {
            this.statArrows[i] = spriteRenderer.createSprite();
            if (i % 2 == 0) {
                this.statArrows[i].queue(79, true, true);
            } else {
                this.statArrows[i].queue(81, true, true);
            }
        }

        this.loadStep = 90;
        if (this.canvas.stopped) {
            return;
        }

        this.choiceArrows = new ScrollArrow[2];
        this.choiceArrows[0] = this.spriteRenderer.createSprite();
        this.choiceArrows[0].queue(79, true, true);
        this.choiceArrows[1] = this.spriteRenderer.createSprite();
        this.choiceArrows[1].queue(81, true, true);

        this.playerPortraitLoaded = false;
        System.currentTimeMillis();
        // With state -1, no branch of paint, onKey or update matches until setState is called.
        this.state = -1;

        this.loadStep = 100;
        // Marks the screen usable; pause checks this flag before opening the menu.
        this.loaded = true;
        System.gc();
    }

    /**
     * Picks the action for the top career row when a career exists: 114 (choose opponent) by
     * default, 110 (fight) if a bout is scheduled, and 115 (train) whenever canvas.trained is
     * false, even if a bout is scheduled. For example, boutScheduled true and trained false gives
     * 115, so the 110 branch and its re-save are skipped.
     */
    public final void restoreState() {
       if (canvas.careerStarted) {
            int resumeState = 114;
            if (canvas.boutScheduled) {
                resumeState = 110;
            }
            if (!canvas.trained) {
                resumeState = 115;
            }
            
            if (resumeState == 110) {
                // The opponent list is rebuilt and the cursor is moved onto the saved
                // canvas.opponentIndex. If that boxer is not in the new list, the cursor keeps its
                // old value, and scheduleBout then writes that entry back to the canvas.
                updateDivision();
                buildOpponentList();
                for (int i = 0; i < opponentChoices.length; i++) {
                    if (opponentChoices[i] == canvas.opponentIndex) {
                        opponentCursor = i;
                    }
                }
                scheduleBout();
            }
            if (canvas.careerStarted) {
                targetLevel = canvas.boxerSkinId;
            }
            this.itemIds[0] = resumeState;
        }
    }

    /**
     * Opens the pause menu only after load has finished and when the current state is not listed
     * in backStates. The loop stops at the first match.
     */
    public final void pause() {
        if(this.loaded) {
            boolean allow;
            allow = true;
            for (int i = 0; allow && i < backStates.length; i++) {
                if (state == backStates[i]) {
                    allow = false;
                }
            }
            if (allow) {
                canvas.openPauseMenu();
            }
        }
    }

    /**
     * Requests a full redraw on the next paint.
     */
    public final void refresh() {
        this.repaint = true;
        System.currentTimeMillis();
    }

    /**
     * Drops the arrow objects and unloads the six sprites loaded in load. Portraits and pictures
     * loaded for particular states are not unloaded here. The canvas then reloads its own sprites
     * and stops the music.
     */
    public synchronized final void release() {
        System.gc();
            
        this.choiceArrows[1] = null;
        this.choiceArrows[0] = null;
        this.choiceArrows = null;
        for (int i = 0; i < this.statArrows.length; i++) {
            this.statArrows[i] = null;
        }
        this.statArrows = null;
        this.sequenceC = null;
        this.sequenceB = null;
        this.sequenceA = null;
        this.spriteRenderer.unloadSprite(77);
        this.spriteRenderer.unloadSprite(89);
        this.spriteRenderer.unloadSprite(80);
        this.spriteRenderer.unloadSprite(81);
        this.spriteRenderer.unloadSprite(78);
        this.spriteRenderer.unloadSprite(79);
        canvas.reloadSprites();
        canvas.stopMusic();
        System.gc();
    }

    /**
     * Sends drawing to the painter for the current state. States 7/8, 13/20 and 16/17/19/44 share
     * a painter, and each painter changes details based on state. State 9 draws nothing.
     */
    public final void paint(Graphics g) {
        switch (state) {
        case 1:
            paintTitle(g);
        break;
        case 8:
        case 7:
            paintBoxerChoice(g);
        break;
        case 10:
            // The face-off card is drawn only on the first paint after a repaint request, and only
            // while paintCount is still 0.
            if (repaint && paintCount < 1) {
                paintFaceOff(g);
            }
        break;
        case 13:
        case 20:
            paintCareerMenu(g);
        break;
        case 16:
        case 17:
        case 19:
        case 44:
            paintAbilities(g);
        break;
        case 18:
            // Unlike most pages, the record page has no animated parts, so nothing is drawn when
            // no repaint is pending.
            if (repaint) {
                paintRecord(g);
            }
        break;
        case 23:
            paintOpponentChoice(g);
        break;
        case 45:
            paintRanking(g);
        break;
        case 46:
            paintSplash(g);
            return;
        case 9:
        break;
        }
    }

    /**
     * Draws the splash once: it fills the screen and draws sprite 64 at the screen's centre point.
     */
    private void paintSplash(Graphics g) {
        if (this.repaint) {
            this.repaint = false;
            int width;
            int height;
            width = canvas.getWidth();
            height = canvas.getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            this.spriteRenderer.drawSprite(g, 64, 0, width >> 1, height >> 1, false, false);
        }
    }

    private void paintTitle(Graphics g) {
        if (this.repaint) {
            this.repaint = false;
            int width;
            int height;
            width = canvas.getWidth();
            height = canvas.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            int loadX;
            int loadY;
            // Subtracts half the sprite size from the screen centre. For example, a 176-pixel-wide
            // screen and a 100-pixel-wide sprite give loadX = 88 - 50 = 38.
            loadX = (width >> 1) - (this.spriteRenderer.spriteWidth(68, 0) >> 1);
            loadY = (height >> 1) - (this.spriteRenderer.spriteHeight(68, 0) >> 1);
            // Sprite 120 is drawn at the bottom-left corner (0, height), the same backdrop that
            // paintBackground uses.
            this.spriteRenderer.drawSprite(g, 120, 0,  0, height, false, false);
            this.spriteRenderer.drawSprite(g, 68, 0,  loadX, loadY, false, false);
        }
    }

    private void paintFaceOff(Graphics g) {
        // Draws only outside career mode. paintCount still increases on every call, so in career
        // mode the card is not drawn at all.
        if (this.repaint && !canvas.isCareerMode()) {
            this.repaint = false;
            int width;
            int cx;
            width = canvas.getWidth();
            cx = width >> 1;
            canvas.getHeight();

            this.paintBackground(g);
            canvas.drawTextLine(g, 145, canvas.smallFont, cx, 5, Graphics.HCENTER | Graphics.TOP);
            g.setColor(8169128);
            // Two name bars: the left boxer's bar at the top and the right boxer's bar at the
            // bottom. Each bar is outlined and then filled one pixel inside.
            g.drawRect(8, 15, 167, 17);
            g.drawRect(0, 155, 167, 17);
            g.setColor(26553);
            g.fillRect(8, 16, 167 + 1, 17 - 1);
            g.setColor(12127744);
            g.fillRect(0, 156, 167 + 1, 17 - 1);
            String lString; 
            String rString;
            lString = canvas.isCareerMode() ? canvas.boxerName : GameData.boxerNames[leftChoice][1];
            rString = canvas.isCareerMode() ? GameData.boxerNames[opponentChoices[opponentCursor]][1] : 
             GameData.boxerNames[rightChoice][1];
            canvas.logoFont.drawString(g, lString, 11, 19, Graphics.LEFT | Graphics.TOP);
            canvas.logoFont.drawString(g, rString, 165, 159, Graphics.RIGHT | Graphics.TOP);
            this.spriteRenderer.drawSprite(g, portraitIds[leftChoice], 0, 9, 33, false, false);
            // The right portrait is drawn with the last flag set. Its position subtracts the
            // sprite size so that its far corner lands at (167, 155).
            this.spriteRenderer.drawSprite(g, portraitIds[rightChoice], 0, 
                                          167 - this.spriteRenderer.spriteWidth(portraitIds[rightChoice], 0), 
                                          155 - this.spriteRenderer.spriteHeight(portraitIds[rightChoice], 0), false, true);
            g.setColor(8169128);
            g.drawRect(8, 32, 54, 70);
            g.drawRect(113, 85, 54, 70);
            this.spriteRenderer.drawSprite(g, 137, 0, cx, 94, false, false);
        }
        this.paintCount++;
    }

    /**
     * On a repaint it draws both panels. The frame layout, title and arrow positions depend on
     * which side is being chosen: state 7 for the left, 8 for the right. The two choice arrows are
     * drawn on every call so their animation keeps moving between full redraws.
     */
    private void paintBoxerChoice(Graphics g) {

        if (this.repaint) {
            this.repaint = false;

            int cx;
            cx = canvas.getWidth() >> 1;

            int[] clip;
            // The current clip is saved here because the portraits are drawn with tighter clips;
            // it is restored after both portraits.
            clip = 
                new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};

            Font font = canvas.smallFont;

            this.paintBackground(g);

            g.setColor(0);
            g.drawRect(9, 26, 70, 89);
            g.drawRect(97, 26, 70, 89);
            g.fillRect(9, 138, 71, 42);
            g.fillRect(97, 138, 71, 42);

            // The sprite is loaded only when the flag says it is absent.
            if (!leftPortraitLoaded) {
                this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[leftChoice]);
                leftPortraitLoaded = true;
            }
            try {
                g.setClip(10, 27, 69, 88);
                this.spriteRenderer.drawSprite(g, portraitIds[leftChoice], 0, 17, 37, false, false);
            } catch (NullPointerException npe) {
                repaint = true;
                leftPortraitLoaded = false;
            }
            if (!rightPortraitLoaded) {
                this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[rightChoice]);
                rightPortraitLoaded = true;
            }
            try {
                g.setClip(98, 27, 69, 88);
                this.spriteRenderer.drawSprite(g, portraitIds[rightChoice], 0, 105, 37, false, false);
            } catch (NullPointerException npe) {
                repaint = true;
                rightPortraitLoaded = false;
            }
            g.setClip(clip[0], clip[1], clip[2], clip[3]);

            g.setColor(16716800);
            g.drawRect(9, 118, 70, 19);
            g.drawRect(97, 118, 70, 19);
            g.setColor(10420226);
            g.fillRect(10, 119, 70 - 1, 19 - 1);
            g.fillRect(98, 119, 70 - 1, 19 - 1);

            String[] boxerText;
            boxerText = GameData.boxerNames[leftChoice];
            font.drawString(g, boxerText[0], 11, 120, Graphics.LEFT | Graphics.TOP);
            font.drawString(g, boxerText[1], 11, 128, Graphics.LEFT | Graphics.TOP);
            boxerText = GameData.boxerNames[rightChoice];
            font.drawString(g, boxerText[0], 99, 120, Graphics.LEFT | Graphics.TOP);
            font.drawString(g, boxerText[1], 99, 128, Graphics.LEFT | Graphics.TOP);

            int[] boxerStats;
            this.textBuffer.setLength(0);
            for (int i = 0; i < 2; i++) {
                // i = 0 draws the left boxer's column and i = 1 the right one. textX is where the
                // label starts and statX is the right edge of the number.
                boxerStats = GameData.baseStatTable[i == 0 ? leftChoice : rightChoice];
                int textX;
                int statX;
                int textY;
                textX = (i == 0 ? 11 : 99);
                statX = (i == 0 ? 77 + 1 : 165 + 1);
                for (int j = 0; j < BoxingCanvas.statNameIds.length; j++) {
                    textY = 140 + 8 * j;
                    canvas.drawTextLine(g, BoxingCanvas.statNameIds[j], font, textX, textY, Graphics.LEFT | Graphics.TOP);
                    // Maps display rows to baseStatTable columns: row 0 uses column 2, row 1
                    // column 1, row 2 column 0, row 3 column 4 and row 4 column 3. Columns 0 and 1
                    // are stored at ten times scale, and (v*410)>>12 divides them by about ten;
                    // for example, 700*410 = 287000, and 287000>>12 = 70.
                    switch (j) {
                        case 0:
                            textBuffer.append(boxerStats[2]);
                        break;
                        case 1:
                            textBuffer.append((boxerStats[1] * 410) >> 12);
                        break;
                        case 2:
                            textBuffer.append((boxerStats[0] * 410) >> 12);
                        break;
                        case 3:
                            textBuffer.append(boxerStats[4]);
                        break;
                        case 4:
                            textBuffer.append(boxerStats[3]);
                        break;
                    }
                    font.drawString(g, textBuffer.toString(), statX, textY, Graphics.RIGHT | Graphics.TOP);
                    textBuffer.setLength(0);
                }
            }
            
            int leftX;
            int rightX;
            int id;
            leftX = 7;
            rightX = 95;
            id = 123;
            // While choosing the right boxer, the highlighted frame and the title move to the
            // right panel, and the plain outline moves to the left.
            if (state == 8) {
                leftX = 95;
                rightX = 7;
                id = 124;
            }
            
            canvas.drawTextLine(g, id, canvas.logoFont, 12, 8, Graphics.LEFT | Graphics.TOP);

            drawFrame(g, leftX, 24, 75, 94);
            drawFrame(g, leftX, 116, 75, 66);

            g.setColor(1984614);
            g.drawRect(rightX, 24, 74, 157);
            g.drawRect(rightX + 1, 25, 72, 155);
            g.fillRect(rightX + 2, 116, 71, 2);

            this.spriteRenderer.drawSprite(g, 137, 0, cx, 82, false, false);
        }

        int leftX = 1;
        int rightX = 82;
        // The arrows follow the side being chosen: x = 1 and 82 under the left panel, or 89 and
        // 170 under the right.
        if (state == 8) {leftX = 89;rightX = 170;}
        choiceArrows[0].draw(g, leftX, 154);
        choiceArrows[1].draw(g, rightX, 154);
    }

    /**
     * The row pitch is the height of sprite 89. On a repaint it draws the whole page. Otherwise it
     * clips to leftClip and redraws only the backdrop behind the menu list. In both cases it then
     * draws the highlight bar and the row labels over it.
     */
    private void paintCareerMenu(Graphics g) {
        int halfCell;
        int cell;
        halfCell = this.spriteRenderer.spriteHeight(89, 0) >> 1;
        cell = this.spriteRenderer.spriteHeight(89, 0);
        
        if (this.repaint) {
            this.repaint = false;

            this.paintBackground(g);

            canvas.drawTextLine(g, 121, canvas.logoFont, 16, 17, Graphics.LEFT | Graphics.TOP);
            
            int[] bounds;
            // The clip is saved before the player portrait is clipped into its box and restored
            // right after, so the artwork and text that follow are not cut off.
            bounds = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            
            g.setClip(19, 46, 59, 95);
            this.spriteRenderer.drawSprite(g, 11, 0, 12, 43, false, false);
            
            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
            this.spriteRenderer.drawSprite(g, 40, 0, 0, -16, false, false);

            g.setColor(4537696);
            g.drawLine(19, 43, 77, 43);
            g.drawLine(19, 141, 77, 141);

            g.setColor(2827583);
            g.drawLine(19, 44, 77, 44);
            g.drawLine(19, 142, 77, 142);

            g.setColor(1775656);
            g.drawLine(19, 45, 77, 45);
            g.drawLine(19, 143, 77, 143);

            g.setColor(8169128);
            g.drawRect(92, 122, 82, 33);
            this.textBuffer.setLength(0);
            String prefix;
            String suffix;
            prefix = canvas.getString(56);
            suffix = "";
            // For locale 2, the last character of string 56 moves after the number. With a
            // template "ab" and 500 money, this gives "a500b" instead of "ab500".
            if (BoxingCanvas.currentLocale == 2) {
                suffix = prefix.substring(prefix.length() - 1);
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            this.textBuffer.append(prefix).append(canvas.careerMoney).append(suffix);
            
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 95, 148, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);

            canvas.drawTextLine(g, divisionNameId, canvas.smallFont, 95, 128, Graphics.LEFT | Graphics.TOP);
            // Shows the rank inside the division. For example, careerRank 17 in division 0 (offset
            // 14) is shown as 3.
            canvas.smallFont.drawString(g, 
                    canvas.getString(42) + " " + (canvas.careerRank - divisionOffset), 
                    95, 139, Graphics.LEFT | Graphics.TOP);

            canvas.drawPanel(g, 16, 160, 153, 23, 4, 4);
            canvas.logoFont.drawString(g, canvas.boxerName, 92, 166, Graphics.HCENTER | Graphics.TOP);
        } else {
            // Only the menu column is redrawn here. The clip is left set for the bar and labels
            // that follow.
            g.setClip(leftClip[0], leftClip[1], leftClip[2], leftClip[3]);
            this.paintBackground(g);
        }
        // The highlight bar sits on the careerCursor row, at y = 43 + row * cell, the same origin
        // the labels use.
        canvas.drawProgressBar(g, 92, 43 + careerCursor * cell, 
                        canvas.getWidth() - 92 + 40, 
                        0);

        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] >= 0) {
                // Each label is centred vertically in its row: for cell 12, row 2 is centred at 43
                // + 24 + 6 = 73.
                canvas.drawTextLine(g, itemIds[i], canvas.smallFont, 95, 43 + cell * i + halfCell, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        
        if (state == 20) {
            // State 20 is the retire confirmation, shown as a dialog over the menu.
            canvas.drawIconDialogAt(g, '\001', 120, 112, null, 0, 116);
        }
    }
    
    /**
     * Draws the stat page in two modes. The editing states (16 new boxer, 17 its confirm dialog,
     * 44 training) show points left, a highlight bar and +/- arrows for statValues. State 19 only
     * lists the committed canvas.attributeStats. A non-repaint call clips to rightClip and redraws
     * only the stat column.
     */
    private void paintAbilities(Graphics g) {
        int lineSpacing;
        int originUpper;
        int halfCell;
        int cell;
        halfCell = (cell = this.spriteRenderer.spriteHeight(89, 0)) >> 1;
        // The shift applies to (9 + font height), because + binds tighter than >>. For a font
        // height of 8, originUpper = 49 + 8 = 57, the vertical centre used for the points-left
        // number.
        originUpper = 49 + (9 + canvas.smallFont.height >> 1);
        
        if (this.repaint) {
            this.repaint = false;

            this.paintBackground(g);

            int titleId;
            titleId = -1;
            // Title 119 is used for the editing states and 122 for the view-only abilities page.
            switch (this.state) {
                case 16:
                case 17:
                case 44:
                    titleId = 119;
                break;
                case 19:
                    titleId = 122;
                break;
            }
            canvas.drawTextLine(g, titleId, canvas.logoFont, 16, 8, Graphics.LEFT | Graphics.TOP);
            
            int[] bounds;
            bounds = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            
            g.setClip(7, 45, 67, 97);
            this.spriteRenderer.drawSprite(g, 11, 0, 5, 45, false, false);
            
            g.setColor(8169128);
            g.drawRect(7, 45, 66, 96);
            g.setColor(0);
            g.drawRect(7 + 1, 45 + 1, 64, 94);

            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            g.setClip(rightClip[0], rightClip[1], rightClip[2], rightClip[3]);
            this.paintBackground(g);
        }

        int lineHeight;
        int offset;
        
        // In the editing states the rows start at y = 72, below the points box. The view page
        // starts them at 59, between two underlines.
        if (state == 16 || state == 17 || state == 44) {
            g.drawLine(77 + 1, 45 + 1, 77 + 1 + 89, 45 + 1);
            g.setColor(0);
            g.drawLine(77 + 1, 45 + 1 + 22, 77 + 1 + 89, 45 + 1 + 22);
            
            g.setColor(8169128);
            g.drawRect(77, 45, 90 + 1, 21 + 1);
            
            canvas.drawTextLine(g, 39, canvas.smallFont, 77+ 3, 45 + 4, Graphics.LEFT | Graphics.TOP);
            canvas.drawTextLine(g, 40, canvas.smallFont, 77+ 3, 45 + 13, Graphics.LEFT | Graphics.TOP);
            
            this.textBuffer.setLength(0);
            this.textBuffer.append(pointsLeft);
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 
                    77 + 90 - 2, originUpper, Graphics.RIGHT | Graphics.VCENTER);
            this.textBuffer.setLength(0);

            canvas.drawProgressBar(g, 77, 72 + statCursor * cell, 110, 0);
            lineHeight = 72;
        } else {
            lineHeight = 59;
            drawUnderline(g, 77, 45, 90 + 1);
            drawUnderline(g, 77, 141, 90 + 1);
        }
        
        int[] stats;
        // Stats 0 and 1 are stored ten times larger and shown divided by about ten with *410>>12;
        // the other three are shown as stored.
        stats = new int[] {
                (statValues[0] * 410) >> 12,
                (statValues[1] * 410) >> 12,
                statValues[2],
                statValues[3],
                statValues[4]
        };
        int[] maxStats;
        maxStats = new int[]{
                (canvas.attributeStats[0] * 410) >> 12,
                (canvas.attributeStats[1] * 410) >> 12,
                canvas.attributeStats[2],
                canvas.attributeStats[3],
                canvas.attributeStats[4]
        };

        // Raises each arrow by half its height so the arrow is vertically centred on its text row.
        offset = -(this.spriteRenderer.spriteHeight(79, 0) >> 1);
        for (int i = 0; i < 5; i++) {
            lineSpacing = lineHeight + i * cell + halfCell;
            canvas.drawTextLine(g, abilityNameIds[i], canvas.smallFont, 77 + 3, lineSpacing, Graphics.LEFT | Graphics.VCENTER);
            this.textBuffer.setLength(0);
            // Outside the editing states, the page shows the committed canvas values. Inside them,
            // it shows the values being edited.
            if (state != 16 && state != 17 && state != 44) {
                this.textBuffer.append(maxStats[i]).append(canvas.getString(54));
            } else {
                this.textBuffer.append(stats[i]).append(canvas.getString(54));
            }
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 
                                           161, lineSpacing, Graphics.RIGHT | Graphics.VCENTER);
            this.textBuffer.setLength(0);
            
            if (state == 16 || state == 17 || state == 44) {
                // Stat i uses arrow 2*i at x 135 and arrow 2*i+1 at x 163, the same pairing
                // handleTrainingKeys uses when queuing pressed frames.
                this.statArrows[2 * i].draw(g, 135,  lineSpacing + offset);
                this.statArrows[2 * i + 1].draw(g,  163,  lineSpacing + offset);
            } 
        }
        
        if (state == 17) {
            canvas.drawIconDialogAt(g, '\001', 120, 21, null, 0, 41);
        }
    }
    
    /**
     * Draws a two-tone line: one colour along y, and a second line one pixel lower that is inset
     * by one pixel at each end.
     */
    public final void drawUnderline(Graphics g, int x, int y, int width) {
        g.setColor(0);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.setColor(8169128);
        g.drawLine(x, y, x + width - 1, y);
    }
        
    /**
     * Draws an outer rectangle and a second rectangle one pixel inside it, in another colour. The
     * -1 and -3 keep both within the given width and height.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(8169128);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(7375500);
        g.drawRect(x, y, width - 1, height - 1);
    }
    
    /**
     * Draws the career record once per repaint: six punch rows with landed, thrown and accuracy
     * percent, then knockout and decision win counts, money, and the win/loss totals.
     */
    private void paintRecord(Graphics g) {
        if (this.repaint) {
            this.repaint = false;

            this.paintBackground(g);
            canvas.drawStatsPanel(g, 2, 46);

            this.spriteRenderer.drawSprite(g, 66, 0, 0, 0, false, false);
            canvas.drawTextLine(g, 111, canvas.logoFont, 131, 27, Graphics.HCENTER | Graphics.TOP);
            canvas.drawTextLine(g, 51, canvas.smallFont, 106, 55, Graphics.HCENTER | Graphics.TOP);
            canvas.drawTextLine(g, 52, canvas.smallFont, 129, 55, Graphics.HCENTER | Graphics.TOP);
            canvas.drawTextLine(g, 53, canvas.smallFont, 167, 55, Graphics.RIGHT | Graphics.TOP);

            this.textBuffer.setLength(0);

            int lineHeight;
            for (int i = 0; i < 6; i++) {
                lineHeight = 67 + 9 * i;

                canvas.drawTextLine(g, punchLabelIds[i], canvas.smallFont, 14, lineHeight, Graphics.LEFT | Graphics.TOP);

                this.textBuffer.setLength(0);
                // Mode 0 gives landed, mode 1 gives thrown, and mode 4 gives landed as a
                // percentage of thrown.
                this.textBuffer.append(getCareerStat(i, 0));
                canvas.smallFont.drawString(g, this.textBuffer.toString(), 106, lineHeight, Graphics.HCENTER | Graphics.TOP);

                this.textBuffer.setLength(0);
                this.textBuffer.append(getCareerStat(i, 1));
                canvas.smallFont.drawString(g, this.textBuffer.toString(), 129, lineHeight, Graphics.HCENTER | Graphics.TOP);

                this.textBuffer.setLength(0);
                this.textBuffer.append(getCareerStat(i, 4)).append(canvas.getString(54));
                canvas.smallFont.drawString(g, this.textBuffer.toString(), 167, lineHeight, Graphics.RIGHT | Graphics.TOP);
            }

            g.setColor(8169128);
            g.fillRect(9, 121, 161 + 1, 1 + 1);
            g.fillRect(9, 165, 161 + 1, 1 + 1);

            lineHeight = 0;

            canvas.drawTextLine(g, 84, canvas.smallFont, 14, 127, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.wonByKnockout);
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 167, 127, Graphics.RIGHT | Graphics.TOP);

            canvas.drawTextLine(g, 85, canvas.smallFont, 14, 136, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.wonByDecision);
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 167, 136, Graphics.RIGHT | Graphics.TOP);

            canvas.drawTextLine(g, 86, canvas.smallFont, 14, 145, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.getString(55));
            this.textBuffer.append(canvas.careerMoney);
            canvas.smallFont.drawString(g, this.textBuffer.toString(), 167, 145, Graphics.RIGHT | Graphics.TOP);

            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.getString(61)).append(canvas.careerWins);
            canvas.logoFont.drawString(g, this.textBuffer.toString(), 14, 169, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.getString(62)).append(canvas.careerLosses);
            canvas.logoFont.drawString(g, this.textBuffer.toString(), 167, 169, Graphics.RIGHT | Graphics.TOP);
            
            this.textBuffer.setLength(0);
        }
    }
    
    /**
     * Shows the opponent at opponentCursor with a "position of count" label, the opponent's
     * portrait, rank, stats, round count and prize. The arrows are drawn on every call so they
     * keep animating between full redraws.
     */
    private void paintOpponentChoice(Graphics g) {
        if (this.repaint) {
            this.repaint = false;

            Font font;
            font = canvas.smallFont;

            this.paintBackground(g);

            canvas.drawTextLine(g, 114, canvas.logoFont, 16, 17, Graphics.LEFT | Graphics.TOP);
            canvas.drawProgressBar(g, 13, 108, 102, 0);
            this.textBuffer.setLength(0);
            // The cursor is 0-based, so it is shown plus one, with string 45 between it and the
            // list length.
            this.textBuffer.append(opponentCursor + 1).append(canvas.getString(45));
            this.textBuffer.append(opponentChoices.length);
            font.drawString(g, this.textBuffer.toString(), 39, 112, Graphics.LEFT | Graphics.TOP);

            int[] bounds;
            bounds = new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            
            if (!leftPortraitLoaded) {
                // Boxer numbers above 9 (11 - 2) use the recoloured loader. Lower numbers load
                // their own portrait sprite directly.
                if (opponentChoices[opponentCursor] > 11 - 2) {
                    loadOpponentPortrait(false);
                } else {
                    this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[opponentChoices[opponentCursor]]);
                }
                leftPortraitLoaded = true;
            }
            
            try {
                
                g.setColor(9145227);
                g.drawRect(14,  35,  64, 67);
                g.setColor(0xffffff);
                g.fillRect(15, 36, 63, 66);
                // When the player is second in the division and this opponent is the division's
                // first boxer, string 43 replaces the rank number. Otherwise the rank is the
                // opponent's number minus divisionOffset plus one; for example, boxer 16 in
                // division 0 (offset 14) shows 3.
                if (canvas.careerRank - divisionOffset == 2 
                        && opponentChoices[opponentCursor] == divisionOffset) {
                    canvas.largeFont.drawString(g, canvas.getString(43), 46, 94, Graphics.HCENTER | Graphics.TOP);
                } else {
                    String pad;
                    pad = " ";
                    if (BoxingCanvas.currentLocale == 2) {
                        pad = "";
                    }
                    canvas.largeFont.drawString(g, 
                            canvas.getString(42) + pad + (opponentChoices[opponentCursor] - divisionOffset + 1), 
                            46, 94, Graphics.HCENTER | Graphics.TOP);
                }
                
                g.setClip(17, 38, 59, 54);
                this.spriteRenderer.drawSprite(g, portraitIds[opponentChoices[opponentCursor]], 0, 11, 37, false, false);
            } catch (NullPointerException npe) {
                repaint = true;
                leftPortraitLoaded = false;
            }
            g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
            
            int opponent;
            opponent = opponentChoices[opponentCursor];
            int[] opponentStats;
            opponentStats = new int[GameData.baseStatTable[0].length];
            // Works on a copy, so the scaling and the division bonus below do not change
            // GameData.baseStatTable.
            System.arraycopy(GameData.baseStatTable[(opponent)], 0, opponentStats, 0, opponentStats.length);
            
            opponentStats[1] = (opponentStats[1] * 410) >> 12;
            opponentStats[0] = (opponentStats[0] * 410) >> 12;
            // In divisions 2 and 3, every shown stat gets 10 added and is capped at 100. This
            // happens after columns 0 and 1 are scaled, so for example a shown 95 becomes 100.
            if (canvas.careerDivision == 2 || canvas.careerDivision == 3) {
                for (int i = opponentStats.length - 1; i >= 0; i--) {
                    opponentStats[i] += 10;
                    if (opponentStats[i] > 100) {
                        opponentStats[i] = 100;
                    }
                }
            }
            
            canvas.logoFont.drawString(g, GameData.boxerNames[opponent][0],
                                          92, 36, Graphics.LEFT | Graphics.TOP);
            canvas.logoFont.drawString(g, GameData.boxerNames[opponent][1],
                                          92, 49, Graphics.LEFT | Graphics.TOP);
            String[] statStrings;
            statStrings = new String[5];
            this.textBuffer.setLength(0);
            statStrings[0] = this.textBuffer.append(opponentStats[0]).append(canvas.getString(54)).toString();
            this.textBuffer.setLength(0);
            statStrings[1] = this.textBuffer.append(opponentStats[1]).append(canvas.getString(54)).toString();
            this.textBuffer.setLength(0);
            statStrings[2] = this.textBuffer.append(opponentStats[2]).append(canvas.getString(54)).toString();
            this.textBuffer.setLength(0);
            statStrings[3] = this.textBuffer.append(opponentStats[3]).append(canvas.getString(54)).toString();
            this.textBuffer.setLength(0);
            statStrings[4] = this.textBuffer.append(opponentStats[4]).append(canvas.getString(54)).toString();
            int lineH;
            for (int i = 0; i < statStrings.length; i++) {
                lineH = 68 + i * 12;
                canvas.drawTextLine(g, abilityNameIds[i], font, 93, lineH, Graphics.LEFT | Graphics.TOP);
                font.drawString(g, statStrings[i], 170, lineH, Graphics.RIGHT | Graphics.TOP);
            }

            drawFrame(g, 3, 129, 170, 46);

            this.textBuffer.setLength(0);
            this.textBuffer.append(canvas.getString(47)).append(canvas.getRoundCount());
            font.drawString(g, this.textBuffer.toString(), 
                    10, 149, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
            
            String prefix;
            String suffix;
            prefix = canvas.getString(48);
            suffix = "";
            // Same split of the template's last character as on the career menu, applied to the
            // prize text.
            if (BoxingCanvas.currentLocale == 2) {
                suffix = prefix.substring(prefix.length() - 1);
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            this.textBuffer.append(prefix).append(prizeFor(opponentChoices[opponentCursor])).append(suffix);
            font.drawString(g, this.textBuffer.toString(), 
                    10, 161, Graphics.LEFT | Graphics.TOP);
            this.textBuffer.setLength(0);
        }
        
        this.choiceArrows[0].draw(g, 18, 111);
        this.choiceArrows[1].draw(g, 28, 111);
    }
    
    /**
     * Draws the division table once per repaint: divisionSize boxers plus the player, placed at
     * the player's rank. Rows go down a first column of 12 and then continue in a second column.
     */
    private void paintRanking(Graphics g) {
        if (this.repaint) {
            this.repaint = false;

            Font font;
            font = canvas.smallFont;

            int secondRankX;
            int secondNameX;

            this.paintBackground(g);

            canvas.drawTextLine(g, 44, canvas.logoFont, 16, 17, Graphics.LEFT | Graphics.TOP);

            canvas.drawTextLine(g, divisionTitleId, font, 16, 31, Graphics.LEFT | Graphics.TOP);
            
            int careerRank;
            careerRank = canvas.careerRank;
            
            int width;
            width = (canvas.getWidth() - 10 - 10);
            secondRankX = 10 + (width >> 1);
            secondNameX = secondRankX + 15;
            
            g.setColor(2957336);
            g.fillRect(10, 40, width, 120);
            g.setColor(0);
            // Six dark bands, 10 pixels tall every 20 pixels from y = 50, stripe alternate rows of
            // the 120-pixel table.
            for (int i = 0; i < 6; i++) {
                g.fillRect(10, 40 + i * 2 * 10 + 10, width, 10);
            }
            g.setColor(8169128);
            g.drawRect(10, 40, width, 120);
            g.drawLine(25, 40, 25, 159);
            g.drawLine(secondRankX, 40, secondRankX, 159);
            g.drawLine(secondNameX, 40, secondNameX, 159);
            
            String[] names;
            names = new String[divisionSize + 1];
            // Positions above the player's division rank get boxers offset+i. The player's own
            // position gets the player's name. Lower positions shift down by one, to offset+i-1.
            // With offset 0 and division rank 3, the names are boxers 0 and 1, then the player,
            // then boxer 2 and onward.
            for (int i = 0; i < names.length; i++) {
                if (i + 1 < careerRank - divisionOffset) {
                    names[i] = GameData.boxerNames[i + divisionOffset][1];
                } else if (i + 1 == careerRank - divisionOffset) {
                    names[i] = canvas.boxerName;
                } else {
                    names[i] = GameData.boxerNames[i - 1 + divisionOffset][1];
                }
            }
            int colX;
            int rowY;
            colX = 25;
            rowY = 43;
            int rows;
            // At most 24 names are shown. After row index 11, drawing moves to the second column
            // and back to the top row.
            rows = 24 < names.length ? 24 : names.length;
            for (int i = 0; i < rows; i++) {
                font.drawString(g,  Integer.toString(i + 1), colX - 2, rowY, Graphics.RIGHT | Graphics.TOP);
                font.drawString(g, names[i], colX + 2, rowY, Graphics.LEFT | Graphics.TOP);
                rowY += 10;
                if (i == 11) {
                    colX = secondNameX;rowY = 43;
                }
            }
        }
    }

    /**
     * The setup for the new state runs while this.state still holds the old one. openBoxerChoice,
     * openCareerMenu and openNewBoxer depend on this, because they compare the old state with the
     * new. Afterwards the state is stored, the timer is reset, a full redraw is requested, and
     * held and action keys are cleared.
     */
    public final void setState(int nextAction) {
        System.gc();
        switch (nextAction) {
            case 1:
                loadTitleImage();
                showTitleKeys();
            break;

            case 7:
            case 8:
                loadVersusImage();
                openBoxerChoice(nextAction);
            break;

            case 9:
                resetView();
                break;

            case 10:
                // Paints once before loading the face-off sprites, so the previous page stays
                // visible while they load.
                canvas.repaint();
                canvas.serviceRepaints();
                prepareFaceOff();
                startFaceOff(nextAction);
                break;

            case 11:
            case 28:
                // States 11 and 28 hand control to another screen and return without storing the
                // state or clearing input.
                leaveScreen();
                return;

            case 13:
                // Without a career, the menu is replaced by the new-boxer editor. If the editor is
                // already showing, the pause menu opens instead. The recursive setState(16) stores
                // its own state, so this call returns right away.
                if (!canvas.careerStarted) {
                    if (this.state == 16) {
                        canvas.openPauseMenu();
                        return;
                    }
                    setState(16);
                    return;
                }
                loadCareerImages();
                openCareerMenu();
            break;

            case 16:
                prepareSprites();
                openNewBoxer();
                break;

            case 17:
                showNewBoxerConfirm();
                break;

            case 18:
                loadRecordImage();
                showRecordKeys();
                break;

            case 19:
                prepareSprites();
                showAbilitiesKeys();
            break;

            case 20:
                showRetireConfirm();
                break;

            case 23:
                openOpponentChoice();
            break;

            case 44:
                prepareSprites();
                openTraining();
                break;

            case 45:
                showRankingKeys();
                break;

            case 46:
                loadSplashImage();
            break;
        }
        
        this.state = nextAction;
        this.elapsed = 0;
        this.repaint = true;
        canvas.clearHeldKeys();
        canvas.clearActionKeys();
        System.gc();
    }

    private void loadCareerImages() {
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 40);
        
        loadPlayerPortrait();
    }

    private void loadSplashImage() {
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 64);
    }
    
    private void loadTitleImage() {
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 68);
    }

    private void loadVersusImage() {
        spriteRenderer.loadSpriteFrom(canvas.textTable, 137);
    }

    /**
     * In career mode it loads the player portrait, takes the scheduled opponent and saves the bout
     * again. In exhibition mode it frees the player portrait and loads the left boxer. The other
     * side is then loaded flipped, either recoloured for numbers above 9 or directly.
     */
    private void prepareFaceOff() {
        spriteRenderer.loadSpriteFrom(canvas.textTable,  137);

        int otherChoiceIndex;
        if (canvas.isCareerMode()) {
            loadPlayerPortrait();
            otherChoiceIndex = opponentChoices[opponentCursor];
            scheduleBout();
        } else {
            unloadPlayerPortrait();
            spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[leftChoice]);
            otherChoiceIndex = rightChoice;
            this.setChoices(leftChoice, rightChoice, -1);
        }
        if (otherChoiceIndex > 11 - 2) {
            loadOpponentPortrait(true);
            return;
        }
        // The flipped setting stays on the shared sheet afterwards. loadPlayerPortrait sets it
        // back to false before loading.
        this.spriteRenderer.flipped = true;
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[otherChoiceIndex]);
    }

    private void prepareSprites() {
        loadPlayerPortrait();
    }

    private void loadRecordImage() {
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 66);
    }

    private void leaveScreen() {
        // The pending argument is reset after use, so a later leave without a new argument goes
        // through openScreen.
        canvas.loadingBarY = 174;
        if (pendingArg != -1) {
            canvas.switchScreen(pendingScreen, pendingArg);
            pendingArg = -1;
            return;
        }
        canvas.openScreen(pendingScreen);
    }

    /**
     * Training gives 10 points. The committed stats become both the starting values and the floor,
     * so decreases can only take back points spent in this session.
     */
    private void openTraining() {
        statCursor = 0;
        pointsLeft = 10;
        for (int i = 0; i < statValues.length; i++) {
            savedStatValues[i] = canvas.attributeStats[i];
            statValues[i] = savedStatValues[i];
        }
        canvas.setSoftKeys(64, -1);
    }

    private void showTitleKeys() {
        canvas.setSoftKeys(-1, 256);
    }

    private void openBoxerChoice(int nextAction) {
        canvas.selectExhibitionMode();
        // Portraits are marked for reload on every entry except moving from the left choice (7) to
        // the right choice (8), where both are already loaded.
        if (nextAction != 8 || state != 7) {
            this.leftPortraitLoaded = false;
            this.rightPortraitLoaded = false;
        }
        if (nextAction == 7) {
            canvas.setSoftKeys(64, 4);
            return;
        } 
        canvas.setSoftKeys(64, 4);
    }

    private void resetView() {
        canvas.selectExhibitionMode();
        canvas.setSoftKeys(64, 4);
    }

    /**
     * Stores the state before painting so the face-off card is drawn right away. It then sets the
     * exit for tickFaceOff: openScreen(1) with no argument.
     */
    private void startFaceOff(int nextAction) {
        canvas.setSoftKeys(-1, -1);
        state = nextAction;
        canvas.repaint();
        canvas.serviceRepaints();
        pendingArg = -1;
        pendingScreen = 1;
    }

    /**
     * Sets the size, first boxer number and text ids for the current division. It also caps
     * careerRank at offset + size + 1, the position just below the last boxer: for example, 14 + 6
     * + 1 = 21 for division 0 and 0 + 10 + 1 = 11 for division 2. Any other division value leaves
     * all the fields unchanged.
     */
    private void updateDivision() {
        if (canvas.careerDivision == 0) {
            divisionSize = 6;
            divisionOffset = 14;
            divisionTitleId = 149;
            divisionNameId = 146;
            if (canvas.careerRank > 21) {
                canvas.careerRank = 21;
                return;
            }
        } else if (canvas.careerDivision == 1) {
            divisionSize = 14;
            divisionOffset = 0;
            divisionTitleId = 150;
            divisionNameId = 147;
            if (canvas.careerRank > 15) {
                canvas.careerRank = 15;
                return;
            }
        } else if (canvas.careerDivision == 2) {
            divisionSize = 10;
            divisionOffset = 0;
            divisionTitleId = 151;
            divisionNameId = 148;
            if (canvas.careerRank > 11) {
                canvas.careerRank = 11;
                return;
            }
        } else if (canvas.careerDivision == 3) {
            divisionSize = 20;
            divisionOffset = 0;
            divisionTitleId = 151;
            divisionNameId = 148;
            if (canvas.careerRank > 21) {
                canvas.careerRank = 21;
                return;
            }
        }
        return;
    }

    /**
     * Returns the cursor to the row of the page being left: record 1, abilities 2, retire 3,
     * ranking 4, otherwise 0. This matches the rows selectCareerItem sends to those states.
     */
    private void openCareerMenu() {
        updateDivision();
        switch (state) {
            case 18:
            careerCursor = 1;
            break;
            case 19:
            careerCursor = 2;
            break;
            case 20:
            careerCursor = 3;
            break;
            case 45:
            careerCursor = 4;
            break;
            default:
            careerCursor = 0;
            break;
        }
        canvas.selectCareerMode();
        canvas.setSoftKeys(64, 4);
    }

    /**
     * Coming back from the confirm dialog (17) keeps the edits. Any other entry saves the career
     * and then starts over with all stats at 0 and 135 points.
     */
    private void openNewBoxer() {
        if (state == 17) {
            canvas.setSoftKeys(64, 2);
            return;
        }
        canvas.saveCareer();
        statCursor = 0;
        pointsLeft = 135;
        for (int i = 0; i < statValues.length; i++) {
            savedStatValues[i] = 0;
            statValues[i] = 0;
        }
        canvas.setSoftKeys(64, 2048);
    }

    private void showNewBoxerConfirm() {
        canvas.layoutText(41, canvas.smallFont, 112);
        canvas.setSoftKeys(16, 32);
    }

    private void showRecordKeys() {
        canvas.setSoftKeys(64, 1024);
    }

    private void showRetireConfirm() {
        canvas.layoutText(116, canvas.smallFont, 112);
        canvas.setSoftKeys(16, 32);
    }

    private void showRankingKeys() {
        canvas.setSoftKeys(64, 1024);
    }

    /**
     * The player portrait is freed before the list is built, so the opponent portrait can be
     * loaded in its place.
     */
    private void openOpponentChoice() {
        opponentCursor = 0;
        unloadPlayerPortrait();
        buildOpponentList();
        canvas.setSoftKeys(4, 8);
    }

    private void showAbilitiesKeys() {
        canvas.setSoftKeys(64, 1024);
    }

    private void unloadSplashImage() {
        this.spriteRenderer.unloadSprite(64);
        System.gc();
    }
    
    private void unloadTitleImage() {
        this.spriteRenderer.unloadSprite(68);
        System.gc();
    }

    private void unloadRecordImage() {
        this.spriteRenderer.unloadSprite(66);
        System.gc();
    }

    /**
     * Sends input to the handler for the current state. The view-only pages share the same leave
     * rules, and state 9 ignores input.
     */
    public final void onKey(int held, int action) {
        switch (state) {
            case 1:
                handleTitleKeys(held, action);
                return;
            case 7:
            case 8:
                handleBoxerChoiceKeys(held, action);
                return;
            case 9:
                return;
            case 13:
                handleCareerMenuKeys(held, action);
                return;
            case 16:
            case 44:
                handleTrainingKeys(held, action);
                return;
            case 17:
            case 20:
                handleConfirmKeys(held, action);
                return;
            case 18:
                handleRecordKeys(held, action);
                return;
            case 19:
                handleAbilitiesKeys(held, action);
                return;
            case 23:
                handleOpponentChoiceKeys(held, action);
                return;
            case 45:
                handleRankingKeys(held, action);
                break;
        }
    }

    /**
     * Career play goes to the career menu if a career exists, or to the new-boxer editor if not.
     * Any other play mode goes to the left boxer choice.
     */
    private int resolveBackState() {
        if (canvas.playMode == 1) {
            if (canvas.careerStarted) {
                return 13;
            }
            return 16;
        }
        return 7;
    }

    private void handleTitleKeys(int held, int action) {
        // 4128 is 4096 | 32, the same two bits that other handlers test separately as confirm
        // keys.
        if ((held & 4128) > 0 || action == 256) {
            unloadTitleImage();
            // Tutorial mode skips the normal next page: it opens the pause menu and moves it to
            // its state 20.
            if (canvas.isTutorialMode()) {
                canvas.openPauseMenu();
                canvas.changeState(20);
            } else {
                setState(resolveBackState());
            }
            canvas.clearInput(4128);
            canvas.clearActionKeys();
        }
    }

    /**
     * 32784 is 32768 | 16 (previous) and 65600 is 65536 | 64 (next). The choice for the active
     * side wraps within 0..9, prevLeft keeps the number it had before the step, and changed or
     * changed2 marks which side moved.
     */
    private void handleBoxerChoiceKeys(int held, int action) {
        boolean changed;
        boolean changed2;
        int prevLeft;
        changed = changed2 = false;
        prevLeft = 0;
        if ((held & 32784) > 0) {
            if (state == 7) {
                prevLeft = leftChoice--;
                if (leftChoice < 0) {
                    leftChoice = 9;
                }
                changed = true;
            } else if (state == 8) {
                prevLeft = rightChoice--;
                if (rightChoice < 0) {
                    rightChoice = 9;
                }
                changed2 = true;
            }
            this.choiceArrows[0].queue(78, true, false);
            canvas.clearInput(32784);
        } else if ((held & 65600) > 0) {
            if (state == 7) {
                prevLeft = leftChoice++;
                if (leftChoice > 9) {
                    leftChoice = 0;
                }
                changed = true;
            } else if (state == 8) {
                prevLeft = rightChoice++;
                if (rightChoice > 9) {
                    rightChoice = 0;
                }
                changed2 = true;
            }
            this.choiceArrows[1].queue(80, true, false);
            canvas.clearInput(65600);
        } else if ((held & 4096) > 0 || (held & 32) > 0 || 
                action == 4) {
            if (state == 7) {
                // The chosen boxer is copied to the canvas before moving on: the left side on the
                // way to 8, and the right side on the way to the face-off.
                canvas.leftChoice = leftChoice;
                setState(8);
                canvas.setSoftKeys(64, 4);
            } else {
                canvas.rightChoice = rightChoice;
                setState(10);
                changed = changed2 = true;
            }
            canvas.clearInput(4128);
            canvas.clearActionKeys();
        } else if (action == 8) {
            if (state == 7) {
                canvas.openPauseMenu();
            } else if (state == 8) {
                setState(7);
            }
            canvas.clearActionKeys();
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
        
        if (state != 8 || !changed || !changed2) {
            // When a side changes, the old portrait is unloaded unless the other side shows the
            // same boxer, then the new one is loaded and a redraw is requested.
            if (changed) {
                if (prevLeft != rightChoice) {
                    this.spriteRenderer.unloadSprite(portraitIds[prevLeft]);
                    this.leftPortraitLoaded = false;
                }
                this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[leftChoice]);
                this.repaint = true;
                System.gc();
            } else if (changed2) {
                if (prevLeft != leftChoice) {
                    this.spriteRenderer.unloadSprite(portraitIds[prevLeft]);
                    this.rightPortraitLoaded = false;
                    System.gc();
                }
                this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[rightChoice]);
                this.repaint = true;
                System.gc();
            }
        } else {
            this.spriteRenderer.unloadSprite(portraitIds[leftChoice]);
            this.spriteRenderer.unloadSprite(portraitIds[rightChoice]);
            this.leftPortraitLoaded = false;
            this.rightPortraitLoaded = false;
            System.gc();
        }
    }

    /**
     * Confirm opens the highlighted row, back or pause opens the pause menu, and any other input
     * goes to cursor movement.
     */
    private void handleCareerMenuKeys(int held, int action) {
        if ((held & 4128) > 0 || action == 4) {
            selectCareerItem();
            canvas.clearInput(4128);
            canvas.clearActionKeys();
        } else if (action == 64 || action == 8) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        } else {
            moveCareerCursor(held);
        }
    }

    private void handleRecordKeys(int held, int action) {
        if ((held & 4096) > 0 || (held & 32) > 0 || 
                action == 8 || action == 1024) {
            unloadRecordImage();
            setState(13);
            canvas.clearInput(0 | 4096 | 32);
            canvas.clearActionKeys();
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
    }

    private void handleOpponentChoiceKeys(int held, int action) {
        boolean opponentChanged;
        int oldOpponent;
        opponentChanged = false;
        // The current opponent is read before the cursor moves, so its portrait can be unloaded
        // afterwards.
        oldOpponent = opponentChoices[opponentCursor];
        if ((held & 4096) > 0 || (held & 32) > 0 || 
            action == 4) {
            // Once a bout is chosen, the top career row changes from choose opponent (114) to
            // fight (110).
            if (this.itemIds[0] == 114) {
                this.itemIds[0] = 110;
            }
            scheduleBout();
            this.repaint = true;
            this.spriteRenderer.unloadSprite(portraitIds[oldOpponent]);
            this.leftPortraitLoaded = false;
            canvas.clearInput(0 | 4096 | 32);
            canvas.clearActionKeys();
            setState(13);
            System.gc();
        } else if ((held & 32768) > 0 || (held & 16) > 0) {
            // The cursor wraps at both ends. For a 3-entry list, stepping back from 0 gives 2.
            if (--opponentCursor < 0) {
                opponentCursor = opponentChoices.length - 1;
            }
            this.choiceArrows[0].queue(78, true, false);
            opponentChanged = true;
            canvas.clearInput(32784);
        } else if ((held & 65536) > 0 || (held & 64) > 0) {
            if (++opponentCursor >= opponentChoices.length) {
                opponentCursor = 0;
            }
            this.choiceArrows[1].queue(80, true, false);
            opponentChanged = true;
            canvas.clearInput(65600);
        } else if (action == 8) {
            // Back returns to the career menu without scheduling, freeing the shown portrait.
            this.repaint = true;
            this.spriteRenderer.unloadSprite(portraitIds[oldOpponent]);
            this.leftPortraitLoaded = false;
            setState(13);
            canvas.clearActionKeys();
            System.gc();
            return;
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
        
        if (opponentChanged) {
            this.repaint = true;
            this.spriteRenderer.unloadSprite(portraitIds[oldOpponent]);
            this.leftPortraitLoaded = false;
            System.gc();
        }
    }

    private void handleAbilitiesKeys(int held, int action) {
        if ((held & 4096) > 0 || (held & 32) > 0 || 
                action == 8 || action == 1024) {
            setState(13);
            canvas.clearInput(0 | 4096 | 32);
            canvas.clearActionKeys();
            return;
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
    }

    private void handleRankingKeys(int held, int action) {
        if ((held & 4096) > 0 || (held & 32) > 0 || 
                action == 8 || action == 1024) {
            setState(13);
            canvas.clearInput(0 | 4096 | 32);
            canvas.clearActionKeys();
            return;
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
    }

    /**
     * 8196 moves up and 16640 moves down. Both wrap between 0 and itemLastIndex, and the bits are
     * cleared so one press moves one row.
     */
    public final void moveCareerCursor(int held) {
        if ((held & 8196) > 0) {
            careerCursor--;
            if (careerCursor < 0) {
                careerCursor = itemLastIndex;
            }
            canvas.clearInput(8196);
        } else if ((held & 16640) > 0) {
            careerCursor++;
            if (careerCursor > itemLastIndex) {
                careerCursor = 0;
            }
            canvas.clearInput(16640);
        }
    }

    /**
     * Row 0 acts on whatever action restoreState or a handler put in itemIds[0]. Any other value,
     * such as the -1 placeholder, does nothing. Rows 1 to 4 always open record, abilities, retire
     * and ranking.
     */
    public final void selectCareerItem() {
        switch (careerCursor) {
            case 0:
            switch (itemIds[0]) {
                case 110:
                    setState(10);
                break;
                case 114:
                    setState(23);
                break;
                case 115:
                    setState(44);
                break;
            }
            break;
            case 1:
                setState(18);
            break;
            case 2:
                setState(19);
            break;
            case 3:
                setState(20);
            break;
            case 4:
                setState(45);
            break;
        }
    }

    public final void update(long delta) {
        this.elapsed += delta;

        // The hold timer stops counting once it goes negative. handleTrainingKeys reads a negative
        // value as "held long enough".
        if (holdTimer >= 0) {
            holdTimer = (int) (holdTimer - delta);
        }
        // The cooldown is clamped at 0, so a long frame cannot bank extra steps.
        actionCooldown = (int) (actionCooldown - delta);
        if (actionCooldown < 0) {
            actionCooldown = 0;
        }
        switch (state) {
            case 7:
            case 8:
                tickBoxerChoice(delta);
            break;
            case 9:
                tickCompare(delta);
            break;
            case 10:
                tickFaceOff(delta);
            break;
            case 16:
            case 44:
                tickTraining(delta);
            break;
            case 23:
                tickOpponentChoice(delta);
            break;
            case 46:
                tickSplash(delta);
            break;
        }
    }

    /**
     * Column 1 of careerStats is thrown and column 0 is landed. Modes 4 and 5 are integer
     * percentages of thrown and return 0 when nothing was thrown: for example, 37 landed of 120
     * thrown gives 3700 / 120 = 30. Modes not listed return -1.
     */
    private int getCareerStat(int index, int mode) {
        int thrown;
        int landed;
        thrown =  canvas.careerStats[index][1];
        landed =  canvas.careerStats[index][0];
        switch (mode) {

            case 0:
            return landed;

            case 1:
            return thrown;

            case 3:
            return thrown - landed;

            case 4:
            if (thrown == 0) {
                return 0;
            }
            return (landed * 100) / thrown;

            case 5:
            if (thrown == 0) {
                return 0;
            }
            return ((thrown - landed) * 100) / thrown;
        }
        return -1;
    }

    private void tickSplash(long delta) {
        // After 3 seconds, locale -1 sends the player through the pause menu to its state 13, and
        // other locales go to the title. The splash sprite is freed either way.
        if (elapsed >= 3000) {
            if (BoxingCanvas.currentLocale == -1) {
                canvas.openPauseMenu();
                canvas.changeState(13);
            } else {
                setState(1);
            }
            unloadSplashImage();
        }
    }

    private void tickBoxerChoice(long delta) {
        tickChoiceArrows(delta);
    }

    private void tickCompare(long delta) {
        tickChoiceArrows(delta);
    }

    private void tickFaceOff(long delta) {
        // Holds the face-off card for 120 ms, then state 11 leaves through leaveScreen with the
        // target set here.
        if (elapsed >= 120) {
            pendingArg = -1;
            pendingScreen = 1;
            setState(11);
        }
    }

    private void tickOpponentChoice(long delta) {
       tickChoiceArrows(delta);
    }

    /**
     * When a pressed-arrow animation finishes, the arrow goes back to its idle loop and a full
     * redraw is requested. Both arrows are then advanced by the frame time.
     */
    private void tickChoiceArrows(long delta) {
        if (!this.choiceArrows[0].busy) {
            this.choiceArrows[0].queue(79, true, true);
            this.repaint = true;
        }
        if (!this.choiceArrows[1].busy) {
            this.choiceArrows[1].queue(81, true, true);
            this.repaint = true;
        }
        this.choiceArrows[0].tick((int)delta);
        this.choiceArrows[1].tick((int)delta);
    }

    /**
     * Keeps the ten stat arrows animating in the same way. If every stat has reached 100 in shown
     * units (100 * scale stored), the finish soft key is shown.
     */
    private void tickTraining(long delta) {
        boolean canFinish;
        for (int i = 0; i < statArrows.length; i++) {
            if (!this.statArrows[i].busy) {
                if (i % 2 == 0) {
                    this.statArrows[i].queue(79, true, true);
                } else {
                    this.statArrows[i].queue(81, true, true);
                }
            }
            statArrows[i].tick((int)delta);
        }
        canFinish = true;
        for (int i = 0; i < 5; i++) {
            if (statValues[i] < 100 * statScales[i]) {
                canFinish = false;
            }
        }
        if (canFinish) {
            canvas.setSoftKeys(64, 2);
        }
    }

    /**
     * Division 3 offers all of its boxers, highest number first: 19, 18 and down to 0. Division 2
     * offers only boxer careerRank - 2.
     */
    private void buildOpponentList() {
        if (canvas.careerDivision == 3) {
            opponentChoices = new int[divisionSize];
            for (int i = 0; i < opponentChoices.length; i++) {
                opponentChoices[opponentChoices.length - i - 1] = i;
            }
            return;
        } else if (canvas.careerDivision == 2) {
            opponentChoices = new int[1];
            opponentChoices[0] = canvas.careerRank - 2;
            return;
        }
        Vector vector;
        int boxerLimit;
        vector = new Vector(3);
        // Other divisions offer up to three boxers ranked just above the player, nearest first.
        // The division's first boxer is offered only when the player is second. For example, in
        // division 0 (offset 14) rank 19 gives 17, 16, 15, rank 17 gives only 15, and rank 16
        // gives 14. For division rank 1, the loop does not run and the list is empty.
        boxerLimit = canvas.careerRank - divisionOffset - 2; 
        for (int i = boxerLimit; i >= 0; i--) {
            if (i != 0 || canvas.careerRank - divisionOffset <= 2)
                vector.addElement(new Integer(i + divisionOffset));
            if (vector.size() >= 3) break;
        }
        opponentChoices = new int[vector.size()];
        // Copies index for index, so the vector's nearest-first order is kept.
        for (int i = opponentChoices.length - 1; i >= 0; i--) {
            opponentChoices[i] = 
                ((Integer)vector.elementAt(i)).intValue();
        }
    }

    /**
     * Writes the chosen opponent to the canvas as both the opponent and the right-hand boxer. The
     * rank is the boxer number plus one and the prize comes from prizeFor. The bout is marked
     * scheduled and the career is saved.
     */
    private void scheduleBout() {
        canvas.opponentIndex = opponentChoices[opponentCursor];
        canvas.rightChoice = canvas.opponentIndex;
        canvas.opponentRank = opponentChoices[opponentCursor] + 1;
        canvas.prizeMoney = prizeFor(opponentChoices[opponentCursor]);
        canvas.boutScheduled = true;
        canvas.saveCareer();
    }

    /**
     * Prize by boxer number: 0 gives 500000, 1 to 4 give 25000, 5 to 8 give 15000, 9 to 11 give
     * 6000, and 12 and above give 1000. A negative number falls into the 25000 band.
     */
    private int prizeFor(int boxer) {
        if (boxer == 0) {
            return 500000;
        } else if (boxer < 5) {
            return 25000;
        } else if (boxer < 9) {
            return 15000;
        } else if (boxer < 11 + 1) {
            return 6000;
        }
        return 1000;
    }

    private void handleTrainingKeys(int held, int action) {
        int delta;
        delta = 1;
        // holding a key steps by 10 once the hold timer has run out
        if (holdActive) {
            if ((heldKeys & held) != 0) {
                if (holdTimer < 0) {
                    delta = 10;
                }
            } else {
                holdActive = false;
            }
        }
        int curStat;
        // Both values are in shown units (stored value divided by scale). For stat 0, a stored 270
        // reads as 27.
        curStat = statValues[this.statCursor] / this.statScales[statCursor];
        int savedStat;
        savedStat = savedStatValues[this.statCursor] / this.statScales[statCursor];
        // Decrease: the step is at most the amount above the saved floor. Training with saved 40,
        // current 43 and a held step of 10 gives a step of 3, back to 40, and returns 3 points,
        // capped at 135 or 10.
        if ((held & 32784) > 0) {
            ScrollArrow arrow;
            boolean changed;
            arrow = statArrows[this.statCursor << 1];
            changed = false;
            // A new key, or no hold in progress, starts a hold: the key bits are remembered and
            // the timer is set to 500 ms. After that, repeats step by 10.
            if ((heldKeys & held) == 0 || !holdActive) {
                heldKeys = held;
                holdActive = true;
                holdTimer = 500;
            }
            // One step per 100 ms cooldown, even while the key stays down.
            if (actionCooldown <= 0) {
                actionCooldown = 100;
                if ((curStat - delta) < savedStat) {
                    delta = curStat - savedStat;
                }
                if (delta > 0 && curStat > savedStat) {
                    statValues[statCursor] -= delta * statScales[statCursor];
                    if (curStat < savedStat) {
                        statValues[statCursor] = savedStat;
                    }
                    changed = true;
                    arrow.queue(78, true, false);
                }
            }
            if (changed) {
                if (state == 16) {
                    pointsLeft += delta;
                    if (135 < pointsLeft) {
                        pointsLeft = 135;
                    }
                } else if (state == 44) {
                    pointsLeft += delta;
                    if (10 < pointsLeft) {
                        pointsLeft = 10;
                    }
                }
            }
            // The new-boxer editor with more than 130 points unspent shows the auto-spread key
            // (2048). Otherwise no right soft key is shown while points remain, and the finish key
            // (2) is shown once they are gone.
            if (state == 16 && pointsLeft > 135 - 5) {
                canvas.setSoftKeys(64, 2048);
            } else if (pointsLeft > 0) {
                canvas.setSoftKeys(64, -1);
            } else if (pointsLeft <= 0) {
                canvas.setSoftKeys(64, 2);
            }
        } else if ((held & 65600) > 0) {
            ScrollArrow arrow = statArrows[this.statCursor * 2 + 1];
            boolean changed;
            changed = false;
            if ((heldKeys & held) == 0 || !holdActive) {
                heldKeys = held;
                holdActive = true;
                holdTimer = 500;
            }
            if (actionCooldown <= 0) {
                int maxStat;
                // Increase caps in shown units: 30 per stat for a new boxer and 100 in training,
                // and the step never exceeds pointsLeft. For example, a new boxer with 28 on stat
                // 0 and a held step of 10 gets 2, which adds 20 to the stored value and costs 2
                // points.
                maxStat = state == 16 ? 30 : 10;
                actionCooldown = 100;
                if (state == 16) {
                    if ((curStat + delta) > maxStat) {
                        delta = maxStat - curStat;
                    }
                    if ((curStat + delta) > 135) {
                        delta = 135 - curStat;
                    }
                    if (delta > pointsLeft) {
                        delta = pointsLeft;
                    }
                } else if (state == 44) {
                    if ((curStat + delta) > 100) {
                        delta = 100 - curStat;
                    }
                    if (delta > pointsLeft) {
                        delta = pointsLeft;
                    }
                }
                if (delta > 0 && 0 < pointsLeft) {
                    int limitStat;
                    // For a new boxer, the step applies only while 30 * scale is above the current
                    // shown value. In training, this value is always positive.
                    limitStat = state == 16 ? 30 * statScales[statCursor] - curStat : 10 * statScales[statCursor];
                    if (limitStat > 0) {
                        statValues[statCursor] += delta * statScales[statCursor];
                        if (limitStat < 0) {
                            statValues[statCursor] = maxStat * statScales[statCursor] + savedStat;
                        }
                        changed = true;
                        arrow.queue(80, true, false);
                    }
                }
                if (changed) {
                    pointsLeft -= delta;
                    if (0 > pointsLeft) {
                        pointsLeft = 0;
                    }
                }
            }
            if (state == 16 && pointsLeft > 135 - 5) {
                canvas.setSoftKeys(64, 2048);
            } else if (pointsLeft > 0) {
                canvas.setSoftKeys(64, -1);
            } else if (pointsLeft <= 0) {
                canvas.setSoftKeys(64, 2);
            }
        } else if ((held & 8196) > 0) {
            statCursor--;
            if (0 > statCursor) {
                statCursor = 4;
            }
            canvas.clearInput(8196);
        } else if ((held & 16640) > 0) {
            statCursor++;
            if (4 < statCursor) {
                statCursor = 0;
            }
            canvas.clearInput(16640);
        } else if (action == 2 || 
                ((canvas.leftKeyMask == 2 || canvas.rightKeyMask == 2) &&
                        (held & 4128) > 0)) {
            if (state == 16) {
                setState(17);
            } else if (state == 44) {
                for (int i = 0; i < statValues.length; i++) {
                    canvas.attributeStats[i] = statValues[i];
                }
                if (itemIds[0] == 115) {
                    itemIds[0] = 114;
                }
                
                canvas.trained = true;
                canvas.saveCareer();
                setState(13);
            }
            canvas.clearActionKeys();
        } else if (state == 16 && action == 2048) {
            // Auto-spread: 135 / 5 = 27 shown points per stat, stored as 270 for stats 0 and 1 and
            // as 27 for the rest. That leaves 135 - 135 = 0 points, so the finish key appears.
            int mid;
            mid = 135 / statValues.length;
            for (int i = 0; i < statValues.length; i++) {
                statValues[i] = mid * statScales[i];
            }
            pointsLeft = 135 - mid * statValues.length;
            if (pointsLeft > 0) {
                canvas.setSoftKeys(64, -1);
            } else {
                canvas.setSoftKeys(64, 2);
            }
            canvas.clearActionKeys();
        } else if (action == 8) {
            canvas.clearActionKeys();
            setState(13);
        } else if (action == 64) {
            canvas.clearActionKeys();
            canvas.openPauseMenu();
        }
    }

    /**
     * In the new-boxer confirm (17), accepting starts a career with the stats in the canvas's
     * parameter order, gives it the default name, saves, and makes choose opponent the top row. In
     * the retire confirm (20), accepting opens a fresh new-boxer editor. Cancel goes from 17 back
     * to the editor with its edits kept, and from 20 back to the menu.
     */
    private void handleConfirmKeys(int held, int action) {
        if ((held & 4128) > 0 || action == 16) {
            if (state == 17) {
                // statValues is passed in the order 2, 1, 0, 4, 3, the same column swap the boxer
                // choice page uses when it shows stats.
                canvas.startNewCareer(statValues[2], statValues[1], statValues[0], statValues[4],
                        statValues[3], targetLevel, GameData.baseStatTable.length + 1);
                canvas.boxerNameLength = BoxingCanvas.defaultBoxerName.length();
                canvas.boxerName = BoxingCanvas.defaultBoxerName;
                canvas.saveCareer();
                itemIds[0] = 114;
                setState(13);
            } else if (state == 20) {
                setState(16);
            }
            canvas.clearActionKeys();
            canvas.clearInput(4128);
        } else if (action == 32 || action == 8) {
            switch (state) {
                case 17:
                setState(16);
                break;
                case 20:
                setState(13);
                break;
            }
            canvas.clearActionKeys();
            canvas.clearHeldKeys();
        }
    }

    /**
     * Does nothing if the portrait is already loaded. The sheet's flipped and colourMap settings
     * are set first, so the load, rebuild and flush that follow can see them.
     */
    private void loadPlayerPortrait() {
        if (this.playerPortraitLoaded) {
            return;
        }
        this.spriteRenderer.flipped = false;
        int[] frameTable;
        frameTable = new int[] {
            1019, 4,2,1,0,
            1020, 4,6, 0,0,
            1021, 0,0, 0,0
        };
        this.spriteRenderer.colourMap = frameTable;
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, 11);
        this.spriteRenderer.rebuild();
        this.spriteRenderer.flush();
        System.gc();
        this.playerPortraitLoaded = true;
    }

    /**
     * Applies the opponent's colour table and then loads the opponent's portrait. It keeps no
     * loaded flag of its own, so callers track that.
     */
    private void loadOpponentPortrait(boolean flipped) {
        this.spriteRenderer.flipped = flipped;
        int[] frameTable;
        frameTable = this.getOpponentColourMap();
        this.spriteRenderer.colourMap = frameTable;
        this.spriteRenderer.loadSpriteFrom(canvas.textTable, portraitIds[opponentChoices[opponentCursor]]);
        this.spriteRenderer.rebuild();
        this.spriteRenderer.flush();
    }

    /**
     * Does nothing unless the portrait is loaded. It clears the flag so the next
     * loadPlayerPortrait loads sprite 11 again.
     */
    private void unloadPlayerPortrait() {
        if (!this.playerPortraitLoaded) {
            return;
        }
        this.spriteRenderer.unloadSprite(11);
        System.gc();
        this.playerPortraitLoaded = false;
    }

    /**
     * Builds the 20-entry table on each call and picks the entry for the current opponent's boxer
     * number. That number must lie in 0..19.
     */
    public final int[] getOpponentColourMap() {
        return (new int[][] {
            GameScreen.lightSpriteTable, GameScreen.blueSpriteTable,
            GameScreen.greenSpriteTable, GameScreen.purpleSpriteTable,
            GameScreen.mediumSpriteTable, GameScreen.yellowSpriteTable,
            GameScreen.defaultSpriteTable, GameScreen.orangeSpriteTable,
            GameScreen.darkSpriteTable, GameScreen.redSpriteTable,
            GameScreen.whiteSpriteTable, GameScreen.greySpriteTable,
            GameScreen.pinkSpriteTable, GameScreen.brownSpriteTable,
            GameScreen.cyanSpriteTable, GameScreen.oliveSpriteTable,
            GameScreen.navySpriteTable, GameScreen.tealSpriteTable,
            GameScreen.maroonSpriteTable, GameScreen.silverSpriteTable
        })[opponentChoices[opponentCursor]];
    }

    /**
     * Clears the current clip area and draws the shared backdrop sprite from the bottom-left
     * corner. Partial redraws call this under a narrow clip.
     */
    public final void paintBackground(Graphics g) {
        int width;
        int height;
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        this.spriteRenderer.drawSprite(g, 120, 0, 0, height, false, false);
    }

    /**
     * Sets both exhibition choices here and on the canvas. The third argument is not used.
     */
    public final void setChoices(int l, int r, int x) {
        this.leftChoice = l;
        this.rightChoice = r;
        canvas.leftChoice = leftChoice;
        canvas.rightChoice = rightChoice;
    }

    /**
     * Requests a full redraw, the same as refresh.
     */
    public final void markDirty() {
        this.repaint = true;
    }

}
