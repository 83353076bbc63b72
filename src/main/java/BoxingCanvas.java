import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BoxingCanvas extends Canvas implements Runnable {
   private static Random mRandom;
   public static final int[] skinColours = new int[]{8079920, 8667697, 13598558, 15310440, 13540484};
   public static final int[] glovesColours = new int[]{15206148, 15230212, 15239940, 7763574, 5375208, 301544, 320744, 6666814};
   public static final int[] shortsColours = new int[]{15925287, 16665616, 7947454, 8882055, 146672, 1098238, 1113342, 10863179};
   public int skinIndex;
   public int glovesIndex;
   public int shortsIndex;
   public Font smallFont;
   public Font largeFont;
   public Font logoFont;
   private static final int[] menuItems = new int[]{13, 7, 8, 9, 10, 11, 152, 12};
   private static final int menuLastIndex;
   private static final int[] languageItems = new int[]{0, 1, 2, 3, 4};
   public static final int languageLastIndex;
   private int moreGamesMode;
   private String moreGamesUrl;
   private static int[] optionItems;
   private static int optionLastIndex;
   private static final int[] helpItems = new int[]{160, 161, 162, 163, 164};
   private static final int helpLastIndex;
   public boolean menuOpen;
   private boolean clearOnce;
   private boolean tutorialIntroOpen;
   public int menuCursor;
   private int optionCursor;
   private int languageCursor;
   private int helpCursor;
   private int screenState;
   private int pendingLocale;
   private int scrollOffset;
   private int pendingScreen;
   private int pendingArg;
   private int dialogTitleId;
   private int savedLeftKeyMask;
   private int savedRightKeyMask;
   private int stateTimer;
   public static int currentLocale;
   public ScrollArrow upArrow;
   public ScrollArrow downArrow;
   public static final int[] statNameIds;
   private static final int[] localeIds;
   public static final int localeCount;
   public int loadingBarY;
   private boolean needsClear;
   public static int heldKeys;
   public static int actionKeys;
   public int[] keyQueue;
   public int keyCount;
   public static boolean musicOn;
   public static boolean vibrateOn;
   public static boolean hintsOn;
   public int leftKeyMask;
   public int rightKeyMask;
   private Command leftCommand;
   private Command rightCommand;
   private BoxingMIDlet midlet;
   private boolean running;
   private long frameTimer;
   private int frameCount;
   public int playMode;
   public TextTable textTable;
   public SpriteSheet spriteSheet;
   public int leftChoice;
   public int rightChoice;
   private static final String[] musicPaths;
   public static Player[] players;
   private static byte currentTrack;
   public boolean[] achievements;
   private Screen currentScreen;
   private Screen previousScreen;
   private int[] textOffsets;
   private char[] textChars;
   public int lineCount;
   private int cachedTextIndex;
   private char[][] wrappedLines;
   public static String defaultBoxerName;
   public int opponentRank;
   public int prizeMoney;
   public int[][] careerStats;
   public int careerWins;
   public int careerLosses;
   public int wonByKnockout;
   public int wonByTko;
   public int wonByDecision;
   public int careerMoney;
   public int[] attributeStats;
   public int careerEarnings;
   public int careerDivision;
   public int careerRank;
   public int opponentIndex;
   public int boxerSkinId;
   public int boxerNameLength;
   public char boxerChar1;
   public char boxerChar2;
   public char boxerChar3;
   public char boxerChar4;
   public boolean trained;
   public boolean boutScheduled;
   public boolean careerStarted;
   public boolean lastBoutWon;
   public String boxerName;
   public int paletteBase;
   public int careerPalette;
   public int tutorialPalette;
   public int boxerPalette0;
   public int boxerPalette1;
   public int boxerPalette8;
   public int boxerPalette2;
   public int boxerPalette3;
   public int boxerPalette9;
   public int boxerPalette4;
   public int boxerPalette5;
   public int boxerPalette6;
   public int boxerPalette7;
   public int paletteSize;
   public boolean stopped;
   private int slideMax;
   private int slideValue;
   private int slideSpeed;
   private boolean slideHeld;
   public boolean ready;
   public static long lastFrameTime;
   public String moreGamesLabel;

   // 16.16 fixed-point multiply
   private static final int mulFixed(int value, int factor) {
      return (int)((long)value * factor >> 16);
   }

   public static final int randomRange(int min, int max) {
      return min + (mRandom.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
   }

   public BoxingCanvas(BoxingMIDlet midlet) {
      System.gc();
      this.setFullScreenMode(true);
      this.running = false;
      this.midlet = midlet;
      this.frameTimer = 0L;
      this.frameCount = 0;
      this.needsClear = true;
      this.keyQueue = new int[4];
      this.keyCount = 0;
      this.clearOnce = false;
      this.menuOpen = false;
      this.tutorialIntroOpen = false;
      this.menuCursor = 0;
      this.optionCursor = 0;
      this.languageCursor = 0;
      this.helpCursor = 0;
      this.screenState = 0;
      this.screenState = 0;
      this.scrollOffset = 0;
      this.pendingScreen = -1;
      this.pendingArg = -1;
      this.moreGamesMode = 0;
      this.opponentRank = 0;
      this.careerStats = new int[6][2];
      this.careerWins = 0;
      this.careerLosses = 0;
      this.wonByKnockout = 0;
      this.wonByTko = 0;
      this.wonByDecision = 0;
      this.careerMoney = 0;
      this.attributeStats = new int[GameData.baseStatTable[0].length];

      for(int i = 0; i < this.attributeStats.length; ++i) {
         this.attributeStats[i] = 0;
      }

      this.careerEarnings = 0;
      this.careerDivision = 0;
      this.opponentIndex = 0;
      this.boxerSkinId = 0;
      this.boxerNameLength = 0;
      this.boxerChar1 = '\uffff';
      this.boxerChar2 = '\uffff';
      this.boxerChar3 = '\uffff';
      this.boxerChar4 = '\uffff';
      this.trained = false;
      this.careerStarted = false;
      this.lastBoutWon = false;
      this.boxerName = defaultBoxerName;
      currentLocale = -1;
      this.playMode = 2;
      this.achievements = new boolean[20];

      try {
         this.midlet.getAppProperty("JAMDAT-TurnOffGore").equals("true");
      } catch (Exception e) {
      }

      this.skinIndex = 0;
      this.glovesIndex = 0;
      this.shortsIndex = 0;
      this.loadResources();
      this.stopped = false;
      this.slideMax = this.getHeight() + 0 << 16;
      this.slideValue = 0;
      this.slideSpeed = 16384;
      this.slideHeld = false;
      this.ready = true;
   }

   public final void run() {
      long frameStart = System.currentTimeMillis();
      long elapsed = 0L;
      mRandom = new Random(System.currentTimeMillis());

      try {
         this.running = true;

         while(this.running && !this.stopped) {
            long now = System.currentTimeMillis();
            // a long gap between frames means the application was suspended
            if (lastFrameTime != 0L && now - lastFrameTime > 3000L) {
               this.pauseGame();
               this.resumeGame();
            }

            lastFrameTime = now;
            this.updateFrame(elapsed);
            this.repaint();
            this.serviceRepaints();

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
            }

            elapsed = System.currentTimeMillis() - frameStart;
            frameStart = System.currentTimeMillis();
         }
      } catch (Throwable error) {
         error.printStackTrace();
      }

      if (!this.running) {
         try {
            this.midlet.destroyApp(true);
         } catch (Exception e) {
         }

      }
   }

   public final void stopLoop() {
      this.running = false;
   }

   public final void pauseGame() {
      this.stopped = true;
      this.stopMusic();
      this.currentScreen.pause();
   }

   public final void resumeGame() {
      if (this.currentScreen != null) {
         if (!this.currentScreen.loaded) {
            this.currentScreen.unload();
         }

         this.currentScreen.resume();
      }

      this.needsClear = true;
      this.clearActionKeys();
      this.clearHeldKeys();
      this.keyCount = 0;
      this.currentScreen.refresh();
      this.stopped = false;
   }

   private void resetSettings() {
      musicOn = true;
      vibrateOn = true;
      hintsOn = false;
      this.playMode = 2;
      currentLocale = -1;
   }

   private void resetCareer() {
      this.careerRank = GameData.baseStatTable.length + 1;

      for(int col = 0; col < this.careerStats[0].length; ++col) {
         for(int row = 0; row < this.careerStats.length; ++row) {
            this.careerStats[row][col] = 0;
         }
      }

      this.careerWins = 0;
      this.careerLosses = 0;
      this.wonByKnockout = 0;
      this.wonByTko = 0;
      this.wonByDecision = 0;
      this.careerMoney = 0;
      this.attributeStats[2] = 0;
      this.attributeStats[1] = 0;
      this.attributeStats[3] = 0;
      this.attributeStats[0] = 0;
      this.attributeStats[4] = 0;
      this.careerEarnings = 0;
      this.careerDivision = 0;
      this.opponentIndex = 0;
      this.boxerSkinId = 0;
      this.boxerNameLength = 0;
      this.boxerChar1 = 0;
      this.boxerChar2 = 0;
      this.boxerChar3 = 0;
      this.boxerChar4 = 0;
      this.trained = false;
      this.boutScheduled = false;
      this.careerStarted = false;
      this.lastBoutWon = false;
      this.skinIndex = 0;
      this.glovesIndex = 0;
      this.shortsIndex = 0;
      this.boxerName = "Bruiser";
      this.clearAchievements();
   }

   private void loadResources() {
      this.wrappedLines = new char[111][58];
      this.textTable = new TextTable("/");
      this.spriteSheet = new SpriteSheet();
      this.spriteSheet.load(this.textTable.getBytes(1088));
      this.spriteSheet.loadSecondary(this.textTable.getBytes(1089));
      this.reloadSprites();
      this.paletteBase = this.spriteSheet.indexOf(1057);
      this.careerPalette = this.spriteSheet.indexOf(1058);
      this.tutorialPalette = this.spriteSheet.indexOf(1042);
      this.boxerPalette0 = this.spriteSheet.indexOf(1022);
      this.boxerPalette1 = this.spriteSheet.indexOf(1024);
      this.boxerPalette2 = this.spriteSheet.indexOf(1026);
      this.boxerPalette3 = this.spriteSheet.indexOf(1028);
      this.boxerPalette4 = this.spriteSheet.indexOf(1030);
      this.boxerPalette5 = this.spriteSheet.indexOf(1032);
      this.boxerPalette6 = this.spriteSheet.indexOf(1034);
      this.boxerPalette7 = this.spriteSheet.indexOf(1036);
      this.boxerPalette8 = this.spriteSheet.indexOf(1039);
      this.boxerPalette9 = this.spriteSheet.indexOf(1040);
      this.paletteSize = this.spriteSheet.sizeOf(1057);
      this.smallFont = Font.load(this.textTable, 1095, 1);
      Font smallFallback = Font.load(this.textTable, 1096, 1);
      this.largeFont = Font.load(this.textTable, 1099, 1);
      this.logoFont = Font.load(this.textTable, 1097, 0, true);
      this.smallFont.fallback = smallFallback;
      Font largeFallback = Font.load(this.textTable, 1100, 1);
      Font logoFallback = Font.load(this.textTable, 1098, 1);
      this.logoFont.fallback = logoFallback;
      this.largeFont.fallback = largeFallback;
      this.careerRank = GameData.baseStatTable.length + 1;
      this.loadSettings();
      this.loadCareer();
      this.setOptionItems(false);
      if (!this.loadLocale(currentLocale) && currentLocale < 0) {
         this.pendingLocale = -1;
         currentLocale = -1;
      }

      String forcedLocale = null;

      try {
         forcedLocale = this.midlet.getAppProperty("Force-Locale").toLowerCase();
      } catch (Exception e) {
      }

      if (this.localeIndex(forcedLocale) != -1) {
         this.setOptionItems(false);
      }

      defaultBoxerName = this.getString(38);
      this.spriteSheet.loadSpriteFrom(this.textTable, 102);
      this.spriteSheet.loadSpriteFrom(this.textTable, 101);
      this.spriteSheet.loadSpriteFrom(this.textTable, 100);
      this.spriteSheet.loadSpriteFrom(this.textTable, 99);
      this.upArrow = this.spriteSheet.createSprite();
      this.upArrow.queue(102, true, true);
      this.downArrow = this.spriteSheet.createSprite();
      this.downArrow.queue(100, true, true);
      players = new Player[musicPaths.length];
      this.initPlayers();
      this.currentScreen = new StatUpgradeScreen(this, this.spriteSheet);
      this.spriteSheet.loadSpriteFrom(this.textTable, 120);
      this.currentScreen.load();
      this.currentScreen.setState(46);
      this.getHeight();
   }

   public final boolean loadLocale(int locale) {
      System.out.println("LoAD: " + locale);
      if (locale >= 0 && locale < localeCount) {
         this.loadTextTable(this.textTable.getBytes(localeIds[locale]));
         currentLocale = locale;
         return true;
      } else {
         String forcedLocale = null;

         try {
            forcedLocale = this.midlet.getAppProperty("Force-Locale").toLowerCase();
         } catch (NullPointerException e) {
         }

         locale = this.localeIndex(forcedLocale);
         if (locale == -1) {
            currentLocale = -1;
            this.loadTextTable(this.textTable.getBytes(localeIds[1]));
            return false;
         } else if (locale >= 0 && locale < localeCount) {
            this.loadTextTable(this.textTable.getBytes(localeIds[locale]));
            currentLocale = locale;
            return true;
         } else {
            currentLocale = -1;
            return false;
         }
      }
   }

   private int localeIndex(String code) {
      int index = -1;
      if (code != null && code.length() != 0) {
         if (code.startsWith("de")) {
            index = 0;
         } else if (code.startsWith("en")) {
            index = 1;
         } else if (code.startsWith("es")) {
            index = 2;
         } else if (code.startsWith("fr")) {
            index = 3;
         } else if (code.startsWith("it")) {
            index = 4;
         } else {
            index = -1;
         }
      }

      return index;
   }

   private void setOptionItems(boolean extended) {
      if (extended) {
         optionItems = new int[]{14, 15, 5};
      } else {
         optionItems = new int[]{14, 15};
      }

      optionLastIndex = optionItems.length - 1;
   }

   public final void startSession() {
      defaultBoxerName = this.getString(38);
      this.midlet.createCommands();
      this.setSoftKeys(1024, 8);
      this.setSoftKeys(this.leftKeyMask, this.rightKeyMask);
   }

   private final void updateFrame(long delta) {
      if (delta > 80L) {
         delta = 80L;
      }

      this.frameTimer += delta;
      if (!this.menuOpen) {
         this.stepSlide(delta);
      }

      if (this.previousScreen != null) {
         this.previousScreen = null;
         System.gc();
      }

      // queued key events: negative values are releases, positive ones presses
      int i;
      for(i = this.keyCount - 1; i >= 0; --i) {
         if (this.keyQueue[i] < 0) {
            heldKeys &= ~-this.keyQueue[i];
         }
      }

      for(i = this.keyCount - 1; i >= 0; --i) {
         if (this.keyQueue[i] > 0) {
            heldKeys |= this.keyQueue[i];
         }
      }

      if (this.currentScreen != null && !this.tutorialIntroOpen && !this.menuOpen) {
         if (this.currentScreen.loaded) {
            this.currentScreen.onKey(heldKeys, actionKeys);
            this.currentScreen.update(delta);
         }
      } else {
         this.handleInput();
         this.updateScreen(delta);
      }

      int released = 0;

      for(int bit = 1; bit <= 18; ++bit) {
         for(int k = 0; k < this.keyCount; ++k) {
            if (this.keyQueue[k] < 0) {
               released |= -this.keyQueue[k];
            } else if (released == 1 << bit && this.keyQueue[k] > 0) {
               released &= ~this.keyQueue[k];
            }

            this.keyQueue[k] = 0;
         }
      }

      this.clearInput(released);
      this.keyCount = 0;
      if (this.frameTimer > 800L) {
         this.frameTimer = 0L;
         this.frameCount = 0;
      }

   }

   public final void paint(Graphics g) {
      try {
         if (this.needsClear) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.needsClear = false;
         }

         if (!this.ready) {
            if (this.currentScreen != null && !this.currentScreen.loaded) {
               this.drawLoadingBar(g);
            }

            return;
         }

         if (this.currentScreen != null) {
            if (!this.currentScreen.loaded) {
               this.drawLoadingBar(g);
            } else if (this.screenState != 11 && this.screenState != 13 && !this.tutorialIntroOpen) {
               this.currentScreen.paint(g);
            }
         }

         if (this.tutorialIntroOpen || this.menuOpen) {
            this.drawScreen(g);
         }

         if ((!(this.currentScreen instanceof StatUpgradeScreen) || this.currentScreen.state != 46) && this.ready) {
            try {
               this.drawSoftKeys(g);
            } catch (Exception e) {
            }
         }

         ++this.frameCount;
      } catch (OutOfMemoryError error) {
         System.gc();

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

   }

   private void drawSoftKeys(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      String leftLabel = null;
      String rightLabel = null;
      if (this.leftCommand != null) {
         leftLabel = this.leftCommand.getLabel();
      }

      if (this.rightCommand != null) {
         rightLabel = this.rightCommand.getLabel();
      }

      int bottom = height + 1;
      int barHeight = this.spriteSheet.spriteHeight(120, 0);
      g.setClip(0, height - barHeight, width, barHeight);
      this.spriteSheet.drawSprite(g, 120, 0, 0, height, false, false);
      int textY = bottom - (barHeight >> 1);
      if (this.currentScreen instanceof GameScreen) {
         g.setClip(0, height - barHeight, width, barHeight);
         this.spriteSheet.drawSprite(g, 120, 0, 0, height, false, false);
      }

      if (leftLabel != null) {
         this.smallFont.drawString(g, leftLabel, 5, textY, Graphics.LEFT | Graphics.VCENTER);
      }

      if (rightLabel != null) {
         this.smallFont.drawString(g, rightLabel, width - 5, textY, Graphics.RIGHT | Graphics.VCENTER);
      }

      g.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   public final void drawIconDialog(Graphics g, char icon, int width, int titleId, int[] lineIds, int selected) {
      this.drawIconDialogAt(g, icon, width, titleId, lineIds, selected, -1);
   }

   public final void drawTextDialog(Graphics g, char icon, int width, int titleId, String[] lines, int selected) {
      this.drawDialog(g, icon, width, titleId, lines, selected, -1);
   }

   public final void drawIconDialogAt(Graphics g, char icon, int width, int titleId, int[] lineIds, int selected, int textId) {
      if (lineIds != null) {
         String[] lines = new String[lineIds.length];

         for(int i = lineIds.length - 1; i >= 0; --i) {
            lines[i] = this.getString(lineIds[i]);
         }

         this.drawDialog(g, icon, width, titleId, lines, selected, textId);
      } else {
         this.drawDialog(g, icon, width, titleId, null, selected, textId);
      }

   }

   public final void drawDialog(Graphics g, char icon, int width, int titleId, String[] lines, int selected, int textId) {
      int longest = 0;
      int textGap = textId == -1 ? 0 : 10;
      int centerX = this.getWidth() >> 1;
      int centerY = this.getHeight() >> 1;
      int textHeight = 0;
      if (textId != -1) {
         textHeight = 10 * (this.lineCount - 1) + this.smallFont.height;
      }

      int height = 12 + 11 + 5 + textGap + textHeight + this.smallFont.height;
      if (lines == null) {
         height -= 22;
      } else {
         height += 11 * (lines.length - 1);
      }

      int top = centerY - (height >> 1);
      int left = centerX - (width >> 1);
      g.setClip(left, top, width, height);
      this.drawDialogFrame(g, icon, left, top, width, height, titleId);
      if (textId != -1) {
         this.drawTextBlock(g, this.smallFont, 11, centerX, top + 3 + 12 + 5 + this.smallFont.height, Graphics.HCENTER | Graphics.BOTTOM);
      }

      if (lines != null) {
         int length;
         for(int i = 0; i < lines.length; ++i) {
            if ((length = lines[i].length()) > longest) {
               longest = length;
            }
         }

         int barWidth = longest * (this.smallFont.charWidth('X') + this.smallFont.spacing) + 10;
         if (barWidth > width - 6 - 10) {
            barWidth = width - 6 - 10;
         }

         int firstLineY = top + 3 + 12 + 5 + textHeight + textGap + this.smallFont.height;
         g.setColor(8169128);
         g.fillRect(centerX - (barWidth >> 1) - 4, firstLineY - this.smallFont.height - 1 + selected * 11, barWidth + 8, this.smallFont.height + 2);

         for(int i = 0; i < lines.length; ++i) {
            this.smallFont.drawString(g, lines[i], centerX, firstLineY + i * 11, Graphics.HCENTER | Graphics.BOTTOM);
         }

      }
   }

   private void drawDialogFrame(Graphics g, char icon, int x, int y, int width, int height, int titleId) {
      int iconWidth = this.spriteSheet.spriteWidth(110, 0);
      int plainIconWidth = this.spriteSheet.spriteWidth(109, 0);
      int cornerWidth = this.spriteSheet.spriteWidth(111, 0);
      g.setColor(0);
      g.fillRect(x + 3, y + 3 + 12, width - 6, height - 12 - 6);
      g.setColor(4291232);
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(7253203);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.setColor(4291232);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
      int headerStart;
      if (icon == 1) {
         this.spriteSheet.drawSprite(g, 110, 0, x + 3, y + 3, false, false);
         headerStart = iconWidth;
      } else {
         this.spriteSheet.drawSprite(g, 109, 0, x + 3, y + 3, false, false);
         headerStart = plainIconWidth;
      }

      this.spriteSheet.drawSprite(g, 111, 0, x + width - 3 - cornerWidth, y + 3, false, false);
      g.setColor(1665436);
      g.drawLine(x + 3 + headerStart, y + 3, x + width - 3 - cornerWidth - 1, y + 3);
      g.setColor(3307679);
      g.drawLine(x + 3 + headerStart, y + 3 + 1, x + width - 3 - cornerWidth - 1, y + 3 + 1);
      g.setColor(4884386);
      g.drawLine(x + 3 + headerStart, y + 3 + 2, x + width - 3 - cornerWidth - 1, y + 3 + 2);
      g.setColor(6526885);
      g.drawLine(x + 3 + headerStart, y + 3 + 3, x + width - 3 - cornerWidth - 1, y + 3 + 3);
      g.setColor(8169128);
      g.fillRect(x + 3 + headerStart, y + 3 + 4, width - 6 - headerStart - cornerWidth, 8);
      if (titleId >= 0) {
         this.drawTextLine(g, titleId, this.smallFont, this.getWidth() >> 1, y + 3 + 6 + 1, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public final void drawProgressBar(Graphics g, int x, int y, int width, int style) {
      int capWidth = this.spriteSheet.spriteWidth(89, 0);
      int height;
      if (style == 0) {
         height = this.spriteSheet.spriteHeight(89, 0);
      } else {
         height = this.spriteSheet.spriteHeight(90, 0);
      }

      if ((width -= capWidth) < 0) {
         width = 0;
      }

      g.setColor(7375500);
      g.drawRect(x, y, width, height - 1);
      g.setColor(8169128);
      g.fillRect(x + 1, y + 1, width - 1, height - 2);
      int capSprite;
      if (style == 0) {
         capSprite = 89;
      } else {
         capSprite = 90;
      }

      this.spriteSheet.drawSprite(g, capSprite, 0, x + width, y, false, false);
   }

   public final void keyPressed(int keyCode) {
      if (keyCode != -8) {
         if (this.keyCount < this.keyQueue.length) {
            switch(keyCode) {
            case -8:
               this.keyQueue[this.keyCount++] = 524288;
               actionKeys |= 8;
               this.handleCommand(BoxingMIDlet.backCommand);
               return;
            case -7:
            case 22:
               this.keyQueue[this.keyCount++] = 262144;
               actionKeys |= this.rightKeyMask;
               this.handleCommand(this.rightCommand);
               return;
            case -6:
            case 21:
               this.keyQueue[this.keyCount++] = 131072;
               actionKeys |= this.leftKeyMask;
               this.handleCommand(this.leftCommand);
               return;
            case KEY_POUND:
               this.keyQueue[this.keyCount++] = 1024;
               return;
            case KEY_STAR:
               this.keyQueue[this.keyCount++] = 2048;
               return;
            case KEY_NUM0:
               this.keyQueue[this.keyCount++] = 1;
               return;
            case KEY_NUM1:
               this.keyQueue[this.keyCount++] = 2;
               return;
            case KEY_NUM2:
               this.keyQueue[this.keyCount++] = 4;
               return;
            case KEY_NUM3:
               this.keyQueue[this.keyCount++] = 8;
               return;
            case KEY_NUM4:
               this.keyQueue[this.keyCount++] = 16;
               return;
            case KEY_NUM5:
               this.keyQueue[this.keyCount++] = 32;
               return;
            case KEY_NUM6:
               this.keyQueue[this.keyCount++] = 64;
               return;
            case KEY_NUM7:
               this.keyQueue[this.keyCount++] = 128;
               return;
            case KEY_NUM8:
               this.keyQueue[this.keyCount++] = 256;
               return;
            case KEY_NUM9:
               this.keyQueue[this.keyCount++] = 512;
               return;
            default:
               switch(Math.abs(this.getGameAction(keyCode))) {
               case UP:
                  this.keyQueue[this.keyCount++] = 8192;
                  return;
               case LEFT:
                  this.keyQueue[this.keyCount++] = 32768;
                  return;
               case 3:
               case 4:
               case 7:
               default:
                  return;
               case RIGHT:
                  this.keyQueue[this.keyCount++] = 65536;
                  break;
               case DOWN:
                  this.keyQueue[this.keyCount++] = 16384;
                  return;
               case FIRE:
                  this.keyQueue[this.keyCount++] = 4096;
               }
            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      if (this.keyCount < this.keyQueue.length) {
         switch(keyCode) {
         case -8:
            heldKeys &= -524289;
            this.keyQueue[this.keyCount++] = -524288;
            actionKeys &= -9;
            return;
         case -7:
         case 22:
            heldKeys &= -262145;
            this.keyQueue[this.keyCount++] = -262144;
            actionKeys &= ~this.rightKeyMask;
            return;
         case -6:
         case 21:
            this.keyQueue[this.keyCount++] = -131072;
            actionKeys &= ~this.leftKeyMask;
            return;
         case KEY_POUND:
            this.keyQueue[this.keyCount++] = -1024;
            actionKeys &= -19;
            return;
         case KEY_STAR:
            this.keyQueue[this.keyCount++] = -2048;
            actionKeys &= -33;
            return;
         case KEY_NUM0:
            this.keyQueue[this.keyCount++] = -1;
            return;
         case KEY_NUM1:
            this.keyQueue[this.keyCount++] = -2;
            return;
         case KEY_NUM2:
            this.keyQueue[this.keyCount++] = -4;
            return;
         case KEY_NUM3:
            this.keyQueue[this.keyCount++] = -8;
            return;
         case KEY_NUM4:
            this.keyQueue[this.keyCount++] = -16;
            return;
         case KEY_NUM5:
            this.keyQueue[this.keyCount++] = -32;
            return;
         case KEY_NUM6:
            this.keyQueue[this.keyCount++] = -64;
            return;
         case KEY_NUM7:
            this.keyQueue[this.keyCount++] = -128;
            return;
         case KEY_NUM8:
            this.keyQueue[this.keyCount++] = -256;
            return;
         case KEY_NUM9:
            this.keyQueue[this.keyCount++] = -512;
            return;
         default:
            switch(Math.abs(this.getGameAction(keyCode))) {
            case UP:
               this.keyQueue[this.keyCount++] = -8192;
               return;
            case LEFT:
               this.keyQueue[this.keyCount++] = -32768;
               return;
            case 3:
            case 4:
            case 7:
            default:
               return;
            case RIGHT:
               this.keyQueue[this.keyCount++] = -65536;
               break;
            case DOWN:
               this.keyQueue[this.keyCount++] = -16384;
               return;
            case FIRE:
               this.keyQueue[this.keyCount++] = -4096;
            }
         }
      }
   }

   public final void clearInput(int mask) {
      heldKeys &= ~mask;
   }

   public final void clearHeldKeys() {
      heldKeys = 0;
   }

   public final void clearActionKeys() {
      actionKeys = 0;
   }

   public final void handleCommand(Command command) {
      if (command == this.leftCommand) {
         actionKeys = this.leftKeyMask;
      }

      if (command == this.rightCommand) {
         actionKeys = this.rightKeyMask;
      }

   }

   public final void setSoftKeys(int leftMask, int rightMask) {
      if (leftMask != this.leftKeyMask && this.leftCommand != null) {
         this.removeCommand(this.leftCommand);
      }

      if (rightMask != this.rightKeyMask && this.rightCommand != null) {
         this.removeCommand(this.rightCommand);
      }

      if (leftMask != this.leftKeyMask) {
         this.leftKeyMask = leftMask;
         switch(this.leftKeyMask) {
         case 1:
            this.leftCommand = BoxingMIDlet.exitCommand;
            break;
         case 2:
            this.leftCommand = BoxingMIDlet.playCommand;
            break;
         case 4:
            this.leftCommand = BoxingMIDlet.selectCommand;
            break;
         case 8:
            this.leftCommand = BoxingMIDlet.backCommand;
            break;
         case 16:
            this.leftCommand = BoxingMIDlet.yesCommand;
            break;
         case 32:
            this.leftCommand = BoxingMIDlet.noCommand;
            break;
         case 64:
            this.leftCommand = BoxingMIDlet.menuCommand;
            break;
         case 128:
            this.leftCommand = BoxingMIDlet.pauseCommand;
            break;
         case 256:
            this.leftCommand = BoxingMIDlet.resumeCommand;
            break;
         case 512:
            this.leftCommand = BoxingMIDlet.skipCommand;
            break;
         case 1024:
            this.leftCommand = BoxingMIDlet.okCommand;
            break;
         case 2048:
            this.leftCommand = BoxingMIDlet.cancelCommand;
            break;
         default:
            this.leftCommand = null;
         }
      }

      if (rightMask != this.rightKeyMask) {
         this.rightKeyMask = rightMask;
         switch(this.rightKeyMask) {
         case 1:
            this.rightCommand = BoxingMIDlet.exitCommand;
            break;
         case 2:
            this.rightCommand = BoxingMIDlet.playCommand;
            break;
         case 4:
            this.rightCommand = BoxingMIDlet.selectCommand;
            break;
         case 8:
            this.rightCommand = BoxingMIDlet.backCommand;
            break;
         case 16:
            this.rightCommand = BoxingMIDlet.yesCommand;
            break;
         case 32:
            this.rightCommand = BoxingMIDlet.noCommand;
            break;
         case 64:
            this.rightCommand = BoxingMIDlet.menuCommand;
            break;
         case 128:
            this.rightCommand = BoxingMIDlet.pauseCommand;
            break;
         case 256:
            this.rightCommand = BoxingMIDlet.resumeCommand;
            break;
         case 512:
            this.rightCommand = BoxingMIDlet.skipCommand;
            break;
         case 1024:
            this.rightCommand = BoxingMIDlet.okCommand;
            break;
         case 2048:
            this.rightCommand = BoxingMIDlet.cancelCommand;
            break;
         default:
            this.rightCommand = null;
         }
      }

   }

   public final void accumulateStats(int[][] stats) {
      for(int row = 0; row < stats.length; ++row) {
         for(int col = 0; col < stats[0].length; ++col) {
            this.careerStats[row][col] += stats[row][col];
         }
      }

   }

   public final void openScreen(int screen) {
      this.switchScreen(screen, -1);
   }

   public final synchronized void switchScreen(int screen, int arg) {
      this.ready = false;
      switch(screen) {
      case 0:
         this.loadingBarY = 120;
         this.previousScreen = this.currentScreen;
         if (this.previousScreen != null) {
            this.previousScreen.release();
            this.previousScreen = null;
            this.reloadSprites();
            System.gc();
         }

         this.currentScreen = new StatUpgradeScreen(this, this.spriteSheet);
         this.currentScreen.start(arg);
         if (arg == 13) {
            this.saveCareer();
         }
         break;
      case 1:
         switch(this.playMode) {
         case 0:
         case 1:
            this.loadingBarY = 174;
            break;
         case 2:
            this.loadingBarY = 120;
         }

         this.previousScreen = this.currentScreen;
         if (this.previousScreen != null) {
            this.previousScreen.release();
            this.previousScreen = null;
            this.reloadSprites();
            System.gc();
         }

         this.currentScreen = null;
         this.currentScreen = new GameScreen(this, this.spriteSheet);
         this.currentScreen.start(arg);
      }

      if (this.stopped) {
         this.currentScreen.pause();
      }

      this.ready = true;
   }

   // layout: 2 skipped bytes, entry count, char count (little-endian shorts),
   // then offset/length pairs, then one byte per char
   private void loadTextTable(InputStream stream) {
      try {
         stream.read();
         stream.read();
         int entryCount = stream.read() | stream.read() << 8;
         int charCount = stream.read() | stream.read() << 8;
         this.textOffsets = new int[entryCount << 1];

         int i;
         for(i = 0; i < entryCount << 1; i += 2) {
            int low = stream.read();
            int high = stream.read();
            this.textOffsets[i] = low | high << 8;
            low = stream.read();
            high = stream.read();
            this.textOffsets[i + 1] = low | high << 8;
         }

         this.textChars = new char[charCount];

         for(i = 0; i < this.textChars.length; ++i) {
            this.textChars[i] = (char)stream.read();
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   public final int layoutText(int textId, Font font, int maxWidth) {
      int lines = this.wrapChars(this.textChars, this.textOffset(textId), this.textLength(textId), font, maxWidth);
      if (lines > 0) {
         this.cachedTextIndex = textId;
      }

      return lines;
   }

   public final void drawTextLine(Graphics g, int textId, Font font, int x, int y, int anchor) {
      font.drawChars(g, this.textChars, this.textOffset(textId), this.textLength(textId), x, y, anchor);
   }

   public final void drawTextBlock(Graphics g, Font font, int lineSpacing, int x, int y, int anchor) {
      if (this.lineCount > 0) {
         int clipY = g.getClipY();
         int clipHeight = g.getClipHeight();
         int fontHeight = font.height;
         int lineY = y;

         for(int i = 0; i < this.lineCount; ++i) {
            if (lineY + fontHeight > clipY && lineY - fontHeight < clipY + clipHeight) {
               font.drawChars(g, this.wrappedLines[i], 0, 58, x, lineY, anchor);
            }

            if (lineY - fontHeight > clipY + clipHeight) {
               break;
            }

            lineY += lineSpacing;
         }

      }
   }

   public final void drawTextAt(Graphics g, int textId, Font font, int maxWidth, int lineSpacing, int x, int y, int anchor) {
      if (this.cachedTextIndex != textId || textId == 153) {
         this.layoutText(textId, font, maxWidth);
      }

      this.drawTextBlock(g, font, lineSpacing, x, y, anchor);
   }

   private int textOffset(int textId) {
      return this.textOffsets[textId << 1];
   }

   private int textLength(int textId) {
      return this.textOffsets[(textId << 1) + 1];
   }

   public final String getString(int textId) {
      return new String(this.textChars, this.textOffset(textId), this.textLength(textId));
   }

   // word-wraps chars into wrappedLines; '|' forces a line break
   private int wrapChars(char[] chars, int start, int length, Font font, int maxWidth) {
      int line = 0;
      int lineStart = start;
      int breakWidth = 0;
      int breakPos = 0;

      boolean more;
      do {
         if (line >= 111) {
            this.lineCount = 111;
            return this.lineCount;
         }

         int width;
         for(int pos = lineStart; pos < start + length && (width = font.measure(chars, lineStart, pos - lineStart + 1)) <= maxWidth; ++pos) {
            if (chars[pos] == '|' || chars[pos] == ' ' || pos == start + length - 1) {
               breakWidth = width;
               breakPos = pos;
               if (pos == start + length - 1) {
                  breakWidth += font.charWidth(chars[pos]);
                  ++breakPos;
               }

               if (chars[pos] == '|') {
                  break;
               }
            }
         }

         if (breakWidth == 0 && (breakPos == start + length - 1 || chars[breakPos] != '|')) {
            breakPos = start + length;
            more = false;
         } else {
            more = true;
         }

         int column = 0;
         int source = lineStart;

         while(source < breakPos && column < 58) {
            this.wrappedLines[line][column++] = chars[source++];
         }

         this.wrappedLines[line++][column] = '\0';
         lineStart = breakPos + 1;
         breakWidth = 0;
         breakPos = lineStart;
      } while(more);

      this.lineCount = line;
      return this.lineCount;
   }

   private int splitWords(String text, int maxChars) {
      String normalized = text.replace('\n', '|');
      int lines = 0;
      int separator = 0;

      try {
         while(separator > -1) {
            int segmentStart;
            if ((segmentStart = separator) != 0) {
               ++segmentStart;
            }

            String segment;
            if ((separator = normalized.indexOf('|', segmentStart)) > -1) {
               segment = normalized.substring(segmentStart, separator);
            } else {
               segment = normalized.substring(segmentStart, normalized.length());
            }

            lines = this.wrapString(segment, maxChars, lines);
         }
      } catch (Exception e) {
      }

      this.lineCount = lines;
      return this.lineCount;
   }

   private int wrapString(String text, int maxChars, int line) {
      int searchPos = 0;
      if (text.length() > 0) {
         while(searchPos > -1) {
            int cut = 0;
            searchPos = 0;
            if (text.length() <= maxChars) {
               cut = -1;
               searchPos = -1;
            }

            while(-1 < searchPos && searchPos < maxChars) {
               cut = searchPos;
               if (searchPos != 0) {
                  ++cut;
               }

               searchPos = text.indexOf(' ', cut);
            }

            if (cut > 0) {
               char[] chunk = text.substring(0, cut - 1).toCharArray();
               text = text.substring(cut).trim();
               int count = maxChars < chunk.length ? maxChars : chunk.length;
               int limit = this.wrappedLines[0].length - 1 < count ? this.wrappedLines[0].length - 1 : count;

               for(int i = 0; i < limit; ++i) {
                  this.wrappedLines[line][i] = chunk[i];
               }

               this.wrappedLines[line++][limit] = '\0';
            }
         }

         char[] rest = text.toCharArray();
         int count = maxChars < rest.length ? maxChars : rest.length;
         int limit = this.wrappedLines[0].length - 1 < count ? this.wrappedLines[0].length - 1 : count;

         for(int i = 0; i < limit; ++i) {
            this.wrappedLines[line][i] = rest[i];
         }

         this.wrappedLines[line++][limit] = '\0';
      } else {
         this.wrappedLines[line++][0] = '\0';
      }

      return line;
   }

   public final void saveSettings() {
      RecordStore store = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(11);
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(musicOn);
         out.writeBoolean(vibrateOn);
         out.writeBoolean(hintsOn);
         out.writeInt(this.playMode);
         byte[] data = bytes.toByteArray();
         if ((store = RecordStore.openRecordStore("gamesett", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         out.close();
         bytes.close();
         store.closeRecordStore();
      } catch (Exception e) {
         closeStore(store);
      }

   }

   // closes a record store that a failed read or write left open (none open: nothing)
   private static void closeStore(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public final void loadSettings() {
      musicOn = true;
      vibrateOn = true;
      hintsOn = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("gamesett", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);
         musicOn = in.readBoolean();
         vibrateOn = in.readBoolean();
         hintsOn = in.readBoolean();
         this.playMode = in.readInt();
         if (this.playMode < 0 || this.playMode > 2) {
            throw new Exception("RMS: mPlayMode OoB");
         }

         bytes.close();
         in.close();
      } catch (RecordStoreNotFoundException e) {
         this.saveSettings();
      } catch (Exception e) {
         closeStore(store);
         this.resetSettings();
         this.saveSettings();
      }

   }

   public final boolean saveCareer() {
      RecordStore store = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream(142 + this.boxerNameLength * 2 + 20);
         DataOutputStream out = new DataOutputStream(bytes);

         for(int col = 0; col < this.careerStats[0].length; ++col) {
            for(int row = 0; row < this.careerStats.length; ++row) {
               out.writeInt(this.careerStats[row][col]);
            }
         }

         out.writeInt(this.careerWins);
         out.writeInt(this.careerLosses);
         out.writeInt(this.wonByKnockout);
         out.writeInt(this.wonByTko);
         out.writeInt(this.wonByDecision);
         out.writeInt(this.careerMoney);
         out.writeInt(this.attributeStats[2]);
         out.writeInt(this.attributeStats[1]);
         out.writeInt(this.attributeStats[3]);
         out.writeInt(this.attributeStats[0]);
         out.writeInt(this.attributeStats[4]);
         out.writeInt(this.careerEarnings);
         out.writeInt(this.careerDivision);
         out.writeInt(this.careerRank);
         out.writeInt(this.opponentIndex);
         out.writeInt(this.boxerSkinId);
         this.boxerNameLength = this.boxerName.length();
         out.writeInt(this.boxerNameLength);
         out.writeChar(this.boxerChar1);
         out.writeChar(this.boxerChar2);
         out.writeChar(this.boxerChar3);
         out.writeChar(this.boxerChar4);
         out.writeBoolean(this.trained);
         out.writeBoolean(this.boutScheduled);
         out.writeBoolean(this.careerStarted);
         out.writeBoolean(this.lastBoutWon);
         out.writeInt(this.skinIndex);
         out.writeInt(this.glovesIndex);
         out.writeInt(this.shortsIndex);
         out.writeChars(this.boxerName);

         for(int i = 0; i < 20; ++i) {
            out.writeBoolean(this.achievements[i]);
         }

         out.writeBoolean(false);
         byte[] data = bytes.toByteArray();
         if ((store = RecordStore.openRecordStore("gamedata", true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         out.close();
         bytes.close();
         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         closeStore(store);
         return false;
      }
   }

   public final boolean loadCareer() {
      int boxerCount = GameData.baseStatTable.length;
      this.careerRank = boxerCount + 1;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("gamedata", false);
         byte[] record = store.getRecord(1);
         store.closeRecordStore();
         if (record.length < 161 || record.length > 201) {
            throw new RecordStoreNotFoundException();
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(record);
         DataInputStream in = new DataInputStream(bytes);

         for(int col = 0; col < this.careerStats[0].length; ++col) {
            for(int row = 0; row < this.careerStats.length; ++row) {
               this.careerStats[row][col] = in.readInt();
            }
         }

         this.careerWins = in.readInt();
         if (this.careerWins < 0) {
            throw new Exception("RMS: mCareerWins OoB");
         }

         this.careerLosses = in.readInt();
         if (this.careerLosses < 0) {
            throw new Exception("RMS: mCareerLosses OoB");
         }

         this.wonByKnockout = in.readInt();
         if (this.wonByKnockout < 0) {
            throw new Exception("RMS: mWonByKnockout OoB");
         }

         this.wonByTko = in.readInt();
         if (this.wonByTko < 0) {
            throw new Exception("RMS: mWonByTKO OoB");
         }

         this.wonByDecision = in.readInt();
         if (this.wonByDecision < 0) {
            throw new Exception("RMS: mWonByDecision OoB");
         }

         this.careerMoney = in.readInt();
         if (this.careerMoney < 0) {
            throw new Exception("RMS: mCareerMoney OoB");
         }

         this.attributeStats[2] = in.readInt();
         if (this.attributeStats[2] < 0 || this.attributeStats[2] > 100) {
            throw new Exception("RMS: mCareerStats[STR] OoB");
         }

         this.attributeStats[1] = in.readInt();
         if (this.attributeStats[1] < 0 || this.attributeStats[1] > 1000) {
            throw new Exception("RMS: mCareerStats[STA] OoB");
         }

         this.attributeStats[3] = in.readInt();
         if (this.attributeStats[3] < 0 || this.attributeStats[3] > 100) {
            throw new Exception("RMS: mCareerStats[SPE] OoB");
         }

         this.attributeStats[0] = in.readInt();
         if (this.attributeStats[0] < 0 || this.attributeStats[0] > 1000) {
            throw new Exception("RMS: mCareerStats[HEA] OoB");
         }

         this.attributeStats[4] = in.readInt();
         if (this.attributeStats[4] < 0 || this.attributeStats[4] > 100) {
            throw new Exception("RMS: mCareerStats[RES] OoB");
         }

         this.careerEarnings = in.readInt();
         if (this.careerEarnings < 0) {
            throw new Exception("RMS: mCareerEarnings OoB");
         }

         this.careerDivision = in.readInt();
         if (this.careerDivision < 0) {
            throw new Exception("RMS: mCareerDivision OoB");
         }

         this.careerRank = in.readInt();
         if (this.careerRank < 0 || this.careerRank > boxerCount + 1) {
            throw new Exception("RMS: mCareerRank OoB");
         }

         this.opponentIndex = in.readInt();
         if (this.opponentIndex < 0 || this.opponentIndex >= boxerCount) {
            throw new Exception("RMS: mOpponentBoxer OoB");
         }

         this.boxerSkinId = in.readInt();
         if (this.boxerSkinId < 0) {
            throw new Exception("RMS: mBoxerSkinID OoB");
         }

         this.boxerNameLength = in.readInt();
         if (this.boxerNameLength < 0 || this.boxerNameLength > 20) {
            throw new Exception("RMS: mCareerNameLength OoB");
         }

         this.boxerChar1 = in.readChar();
         this.boxerChar2 = in.readChar();
         this.boxerChar3 = in.readChar();
         this.boxerChar4 = in.readChar();
         this.trained = in.readBoolean();
         this.boutScheduled = in.readBoolean();
         this.careerStarted = in.readBoolean();
         this.lastBoutWon = in.readBoolean();
         this.skinIndex = in.readInt();
         if (this.skinIndex < 0 || this.skinIndex >= skinColours.length) {
            throw new Exception("RMS: mCustomSkinColour OoB");
         }

         this.glovesIndex = in.readInt();
         if (this.glovesIndex < 0 || this.glovesIndex >= glovesColours.length) {
            throw new Exception("RMS: mCustomGlovesColour OoB");
         }

         this.shortsIndex = in.readInt();
         if (this.shortsIndex < 0 || this.shortsIndex >= shortsColours.length) {
            throw new Exception("RMS: mCustomShortsColour OoB");
         }

         StringBuffer name = new StringBuffer(this.boxerNameLength);

         for(int i = 0; i < this.boxerNameLength; ++i) {
            name.append(in.readChar());
         }

         this.boxerName = name.toString();

         for(int i = 0; i < 20; ++i) {
            this.achievements[i] = in.readBoolean();
         }

         bytes.close();
         in.close();
         return true;
      } catch (RecordStoreNotFoundException e) {
         this.saveCareer();
      } catch (Exception e) {
         closeStore(store);
         this.resetCareer();
         this.saveCareer();
      }

      return false;
   }

   public final void promoteDivision() {
      this.clearAchievements();
      ++this.careerDivision;
      if (this.careerDivision >= 3) {
         this.careerDivision = 3;
      }

      if (this.careerDivision == 1) {
         this.careerRank = 15;
      } else if (this.careerDivision == 2) {
         this.careerRank = 11;
      }

   }

   public final byte getRoundCount() {
      if (this.isCareerMode()) {
         return this.careerDivision == 0 ? (byte)4 : 10;
      } else {
         return 6;
      }
   }

   private void initPlayers() {
      players = new Player[musicPaths.length];
   }

   public final void playMusic(int track, int unused) {
      if (musicOn) {
         if (currentTrack != -1) {
            if (track == currentTrack) {
               try {
                  players[currentTrack].stop();
                  players[track].start();
               } catch (Exception e) {
               }
            } else {
               try {
                  players[currentTrack].stop();
                  players[currentTrack].deallocate();
                  players[currentTrack].close();
                  players[currentTrack] = null;
                  InputStream stream = this.getClass().getResourceAsStream(musicPaths[track]);
                  players[track] = Manager.createPlayer(stream, "audio/midi");
                  players[track].prefetch();
                  players[track].start();
               } catch (Exception e) {
                  System.out.println("Error in creating Player1 " + e);
               }
            }
         } else {
            try {
               InputStream stream = this.getClass().getResourceAsStream(musicPaths[track]);
               players[track] = Manager.createPlayer(stream, "audio/midi");
               players[track].prefetch();
               players[track].start();
            } catch (Exception e) {
               System.out.println("Error in creating Player2 " + e);
            }
         }

         currentTrack = (byte)track;
      }

   }

   public final void stopMusic() {
      if (musicOn && currentTrack != -1) {
         try {
            players[currentTrack].stop();
            players[currentTrack].deallocate();
            players[currentTrack].close();
            players[currentTrack] = null;
            currentTrack = -1;
         } catch (Exception e) {
            System.out.println("ne stop");
         }

      }
   }

   public final void vibrate(int duration) {
      if (vibrateOn) {
         try {
            Display.getDisplay(this.midlet).vibrate(duration);
         } catch (Exception e) {
            vibrateOn = false;
         }
      }

   }

   public final void selectCareerMode() {
      this.playMode = 1;
      this.saveSettings();
   }

   public final boolean isCareerMode() {
      return this.playMode == 1;
   }

   public final boolean isTutorialMode() {
      return this.playMode == 2;
   }

   public final void selectExhibitionMode() {
      this.playMode = 0;
      this.saveSettings();
   }

   public final void addMoney(int amount) {
      if (amount < 0) {
         return;
      }

      this.careerMoney += amount;
      if (this.careerMoney > 1000000) {
         this.careerMoney = 1000000;
      }

   }

   public final void unlockAchievement(int index) {
      this.achievements[index] = true;
   }

   public final void clearAchievements() {
      for(int i = 0; i < 20; ++i) {
         this.achievements[i] = false;
      }

   }

   public final void startNewCareer(int strength, int stamina, int health, int resistance, int speed, int reserved, int rank) {
      this.attributeStats[2] = strength;
      this.attributeStats[1] = stamina;
      this.attributeStats[3] = speed;
      this.attributeStats[0] = health;
      this.attributeStats[4] = resistance;
      this.careerEarnings = 0;
      this.careerDivision = 0;
      this.careerRank = rank;
      this.careerMoney = 0;
      this.trained = true;
      this.boutScheduled = false;

      for(int row = 0; row < this.careerStats.length; ++row) {
         for(int col = 0; col < this.careerStats[0].length; ++col) {
            this.careerStats[row][col] = 0;
         }
      }

      this.careerWins = 0;
      this.careerLosses = 0;
      this.wonByKnockout = 0;
      this.wonByTko = 0;
      this.wonByDecision = 0;
      this.careerStarted = true;
      this.lastBoutWon = true;
   }

   public final void drawStatsPanel(Graphics g, int x, int y) {
      int panelHeight = this.playMode == 1 ? 144 : 126;
      this.drawPanel(g, x + 5, y, 166, panelHeight, 7, 7);
      g.setColor(0);
      g.fillRect(x, y, 5, panelHeight);
      g.fillRect(x, y + panelHeight, 166, 5);
      g.fillRect(x + 166, y + panelHeight, 3, 3);
      g.drawLine(x + 166, y + panelHeight + 3, x + 166 + 3, y + panelHeight);
      g.drawLine(x + 166, y + panelHeight + 4, x + 166 + 4, y + panelHeight);
      if (this.playMode == 1) {
         g.drawRect(x + 5 + 2, y + 7 + 9 + 1, 161, panelHeight - 16 - 9 - 30);
         g.fillRect(x + 5 + 2, y + panelHeight - 7 - 30, 162, 30);
      } else {
         g.drawRect(x + 5 + 2, y + 7 + 9 + 1, 161, panelHeight - 16 - 9);
         g.fillRect(x + 5 + 2 + 1, y + panelHeight - 7 - 12 - 1, 160, 12);
      }

      g.fillRect(x + 8, y + 28, 160, 9);
      g.fillRect(x + 8, y + 46, 160, 9);
      g.fillRect(x + 8, y + 64, 160, 14);
      g.fillRect(x + 8, y + 88, 160, 9);
      g.setColor(2957336);
      g.fillRect(x + 8, y + 17, 160, 11);
      g.fillRect(x + 8, y + 37, 160, 9);
      g.fillRect(x + 8, y + 55, 160, 9);
      g.fillRect(x + 8, y + 78, 160, 10);
      g.fillRect(x + 8, y + 97, 160, 9);
   }

   public final void drawPanel(Graphics g, int x, int y, int width, int height, int top, int bottom) {
      g.setColor(12682593);
      g.fillRect(x, y, width, height);
      g.setColor(6834487);
      g.drawLine(x + 2, y + top, x + width - 3, y + top);
      g.drawLine(x + 2, y + top + 1, x + 2, y + height - bottom - 1);
      g.drawLine(x + width - 3, y + top + 1, x + width - 3, y + height - bottom - 1);
      g.setColor(9791567);
      g.fillRect(x + 3, y + top + 1, width - 6, height - top - bottom - 1);
      g.setColor(0);
      g.drawLine(x + 1, y + height, x + width - 2, y + height);
   }

   public final void drawLabelledBar(Graphics g, int colour, int x, int y, int width, int height, int percent, Font font) {
      g.setClip(x, y, width, height);
      g.setColor(0);
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(colour);
      g.drawRect(x, y, width - 1, height - 1);
      g.fillRect(x + 2, y + 2, (width * percent * 41 >> 12) - 4, height - 4);
      if (font != null) {
         this.drawTextLine(g, 32, font, x + (width >> 1) + font.stringWidth("."), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   private boolean canShowMenu() {
      if (!this.menuOpen && this.screenState != 11) {
         int screenId = this.currentScreen.state;
         int[] blockedStates = null;
         if (this.currentScreen instanceof StatUpgradeScreen) {
            blockedStates = StatUpgradeScreen.backStates;
         } else if (this.currentScreen instanceof GameScreen) {
            blockedStates = GameScreen.pausedStates;
         }

         if (blockedStates != null) {
            for(int i = blockedStates.length - 1; i >= 0; --i) {
               if (screenId == blockedStates[i]) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void openPauseMenu() {
      this.stopMusic();
      this.spriteSheet.loadSpriteFrom(this.textTable, 109);
      this.spriteSheet.loadSpriteFrom(this.textTable, 111);
      if (!this.offersCareer() && this.menuCursor == 2) {
         --this.menuCursor;
      }

      if (this.canShowMenu()) {
         this.savedLeftKeyMask = this.leftKeyMask;
         this.savedRightKeyMask = this.rightKeyMask;
         this.menuOpen = true;
         this.changeState(1);
      }

   }

   public final boolean offersCareer() {
      return this.currentScreen != null && this.playMode != 1;
   }

   private void checkMoreGames() {
      try {
         String mode;
         if ((mode = this.midlet.getAppProperty("MoreGames_Impl")) != null && mode.length() != 0) {
            mode = mode.trim().toLowerCase();
            if (mode.length() != 0 && !mode.equals("off")) {
               if (!mode.equals("wapstatic") && !mode.equals("static") && !mode.equals("wap")) {
                  this.moreGamesMode = 1;
               } else {
                  this.moreGamesMode = 2;
                  this.moreGamesLabel = this.getString(153);
               }
            } else {
               this.moreGamesMode = 1;
            }

            return;
         }

         this.moreGamesMode = 1;
      } catch (Exception e) {
         this.moreGamesMode = 1;
      }

   }

   public final boolean hasMoreGames() {
      if (this.moreGamesMode == 0) {
         this.checkMoreGames();
      }

      return this.moreGamesMode == 2 || this.moreGamesMode == 3;
   }

   private void drawScreen(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.tutorialIntroOpen) {
         this.drawTutorialIntro(g);
      }

      switch(this.screenState) {
      case 1:
         this.drawMainMenu(g);
         break;
      case 3:
         this.drawOptions(g);
         break;
      case 4:
         this.drawHelpMenu(g);
         break;
      case 5:
      case 15:
      case 16:
      case 17:
      case 18:
         this.drawTextPage(g);
         break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 19:
         this.drawConfirm(g);
         break;
      case 11:
         this.drawLoading(g);
         break;
      case 12:
         if (this.moreGamesMode == 2) {
            int width = this.getWidth();
            int height = this.getHeight();
            int boxHeight = height - 46 - 18;
            int textHeight = boxHeight - 22;
            this.drawDialogFrame(g, '\u0000', 18, 9, width - 36, height - 36, 152);
            int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            g.setClip(0, 42, width, textHeight);
            this.drawTextAt(g, 153, this.smallFont, 130, 10, 25, 55, Graphics.LEFT | Graphics.TOP);
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
         } else if (this.moreGamesMode == 3) {
            this.drawConfirm(g);
         }
         break;
      case 13:
         this.drawLanguageMenu(g);
      }

   }

   private void drawMainMenu(Graphics g) {
      int cursor = this.menuCursor;
      int hidden = 0;
      if (!this.offersCareer()) {
         ++hidden;
      }

      if (!this.hasMoreGames()) {
         ++hidden;
      }

      int[] items = new int[menuItems.length - hidden];
      int slot = items.length - 1;

      // entries 2 and 6 are hidden when unavailable; shift the cursor to match
      for(int i = menuItems.length - 1; i >= 0; --i) {
         if (i == 2 && !this.offersCareer()) {
            if (this.menuCursor >= 2) {
               --cursor;
            }
         } else if (i == 6 && !this.hasMoreGames()) {
            if (this.menuCursor >= 6) {
               --cursor;
            }
         } else {
            items[slot] = menuItems[i];
            --slot;
         }
      }

      this.drawIconDialog(g, '\u0000', 104, 120, items, cursor);
   }

   private void drawOptions(Graphics g) {
      String[] labels = new String[optionLastIndex + 1];

      for(int i = 0; i <= optionLastIndex; ++i) {
         String label = this.getString(optionItems[i]);
         switch(i) {
         case 0:
            label = label + (musicOn ? this.getString(19) : this.getString(20));
            break;
         case 1:
            label = label + (vibrateOn ? this.getString(19) : this.getString(20));
         }

         labels[i] = label;
      }

      this.drawTextDialog(g, '\u0000', 140, 9, labels, this.optionCursor);
   }

   private void drawHelpMenu(Graphics g) {
      this.drawIconDialog(g, '\u0000', 104, 10, helpItems, this.helpCursor);
   }

   private void drawTextPage(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      int barWidth = width - 46;
      int barHeight = height - 46 - 18;
      int textHeight = barHeight - 22;
      int titleId = -1;
      switch(this.screenState) {
      case 4:
         titleId = 10;
         break;
      case 5:
         titleId = 11;
         break;
      case 12:
         titleId = 152;
         break;
      case 15:
         titleId = 160;
         break;
      case 16:
         titleId = 161;
         break;
      case 17:
         titleId = 162;
         break;
      case 18:
         titleId = 163;
      }

      this.drawDialogFrame(g, '\u0000', 18, 9, width - 36, height - 36, titleId);
      if (this.screenState == 5) {
         try {
            String version = this.midlet.getAppProperty("MIDlet-Version");
            this.smallFont.drawString(g, "v" + version, this.getWidth() - 1, 1, Graphics.RIGHT | Graphics.TOP);
         } catch (Exception e) {
         }
      }

      int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
      g.setClip(0, 42, width, textHeight);
      this.drawTextBlock(g, this.smallFont, 10, 25, 42 - (this.scrollOffset >> 0), Graphics.LEFT | Graphics.TOP);
      g.setClip(clip[0], clip[1], clip[2], clip[3]);
      int textBottom = 10 * (this.lineCount - 2);
      int upState = 0;
      if (this.scrollOffset >> 0 <= 0) {
         upState = 2;
      } else if (this.upArrow.code == 101) {
         upState = 1;
      }

      int downState = 0;
      if ((this.scrollOffset >> 0) + 94 >= textBottom) {
         downState = 2;
         this.downArrow.queue(100, true, true);
      } else if (upState != 1 && this.downArrow.code == 99) {
         downState = 1;
      }

      this.drawScrollBar(g, 23, 31, barWidth, barHeight, upState, downState);
   }

   public final void drawScrollBar(Graphics g, int x, int y, int width, int height, int upState, int downState) {
      g.setColor(22937);
      g.drawLine(x, y + 10, x, y + height - 10);
      g.drawLine(x + width - 1, y + 10, x + width - 1, y + height - 10);
      if (upState == 1) {
         g.setColor(8169128);
      }

      g.drawRect(x, y, width - 1, 10 - 1);
      if (upState == 1) {
         g.setColor(22937);
      } else {
         g.setColor(8169128);
      }

      g.fillRect(x + 1, y + 1, width - 2, 9 - 1);
      if (upState != 2) {
         this.upArrow.draw(g, x + (width >> 1), y + (10 >> 1));
      }

      if (downState == 1) {
         g.setColor(8169128);
      } else {
         g.setColor(22937);
      }

      g.drawRect(x, y + height - 10, width - 1, 10 - 1);
      if (downState == 1) {
         g.setColor(22937);
      } else {
         g.setColor(8169128);
      }

      g.fillRect(x + 1, y + height - 10 + 1, width - 2, 9 - 1);
      if (downState != 2) {
         this.downArrow.draw(g, x + (width >> 1), y + height - (10 >> 1));
      }

   }

   private void drawConfirm(Graphics g) {
      int textId = -1;
      switch(this.screenState) {
      case 6:
         textId = 33;
         break;
      case 7:
         textId = this.playMode == 0 ? 35 : 34;
         break;
      case 8:
         textId = 35;
         break;
      case 9:
         textId = 34;
         break;
      case 10:
         textId = 159;
         break;
      case 12:
         textId = 37;
         break;
      case 19:
         textId = 35;
      }

      this.drawIconDialogAt(g, '\u0001', 140, this.dialogTitleId, null, 0, textId);
   }

   private void drawLoading(Graphics g) {
      if (this.clearOnce) {
         this.clearOnce = false;
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      this.drawLoadingBar(g);
   }

   public final void drawLoadingBar(Graphics g) {
      this.drawLabelledBar(g, 4291232, 38, this.loadingBarY, 100, 10, this.currentScreen.loadStep % 100, this.smallFont);
   }

   private void drawLanguageMenu(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      this.drawIconDialog(g, '\u0000', 104, 5, languageItems, this.languageCursor);
   }

   private void drawTutorialIntro(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.screenState == 20) {
         this.drawTextLine(g, 164, this.logoFont, this.getWidth() >> 1, 16, Graphics.HCENTER | Graphics.TOP);
         this.drawTextAt(g, 108, this.smallFont, this.getWidth() - 50, 9, this.getWidth() >> 1, 40, Graphics.HCENTER | Graphics.TOP);
      }

   }

   private void updateScreen(long delta) {
      switch(this.screenState) {
      case 5:
      case 12:
      case 15:
      case 16:
      case 17:
      case 18:
         this.updateTextPage(delta);
         break;
      case 11:
         this.updateLoading(delta);
      }

   }

   private void updateTextPage(long delta) {
      this.upArrow.tick((int)delta);
      this.downArrow.tick((int)delta);
      if (!this.upArrow.busy) {
         this.upArrow.queue(102, true, true);
      }

      if (!this.downArrow.busy) {
         this.downArrow.queue(100, true, true);
      }

      int textBottom = 10 * (this.lineCount - 2);
      if (this.scrollOffset >> 0 < 0) {
         this.scrollOffset = 0;
         this.upArrow.queue(102, true, true);
      }

      if ((this.scrollOffset >> 0) + 94 > textBottom) {
         this.scrollOffset = Math.max(textBottom - 94, 0) << 0;
         this.downArrow.queue(100, true, true);
      }

   }

   private void updateLoading(long delta) {
      this.stateTimer += (int)delta;
      this.repaint();
      if (this.screenState == 11 && this.stateTimer > 200) {
         if (this.pendingScreen == 1) {
            System.gc();
         }

         this.switchScreen(this.pendingScreen, this.pendingArg);
         this.menuOpen = false;
         this.tutorialIntroOpen = false;
         this.screenState = -1;
      }

   }

   private void handleInput() {
      switch(this.screenState) {
      case 1:
         this.handleMenuInput(heldKeys, actionKeys);
         break;
      case 3:
         this.handleOptionsInput(heldKeys, actionKeys);
         break;
      case 4:
         this.handleHelpInput(heldKeys, actionKeys);
         break;
      case 5:
      case 15:
      case 16:
      case 17:
      case 18:
         this.handleTextPageInput(heldKeys, actionKeys);
         break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
         this.handleConfirmInput(heldKeys, actionKeys);
         break;
      case 12:
         if (this.moreGamesMode == 3) {
            this.handleConfirmInput(heldKeys, actionKeys);
         } else if (this.moreGamesMode == 2) {
            this.handleTextPageInput(heldKeys, actionKeys);
         }
         break;
      case 13:
         this.handleLanguageInput(heldKeys, actionKeys);
         break;
      case 19:
         this.handleConfirmInput(heldKeys, actionKeys);
         break;
      case 20:
         this.handleTutorialIntroInput(heldKeys, actionKeys);
      }

   }

   private void handleMenuInput(int held, int action) {
      if ((held & 4128) <= 0 && action != 4) {
         if (action == 8) {
            this.clearActionKeys();
            if (this.playMode == 2 && this.tutorialIntroOpen) {
               this.changeState(20);
               return;
            }

            this.menuOpen = false;
            this.tutorialIntroOpen = false;
            this.screenState = 0;
            this.setSoftKeys(this.savedLeftKeyMask, this.savedRightKeyMask);
            this.currentScreen.refresh();
         } else if ((held & 8196) > 0) {
            this.clearInput(8196);
            --this.menuCursor;
            if (!this.hasMoreGames() && this.menuCursor == 6) {
               --this.menuCursor;
            }

            if (!this.offersCareer() && this.menuCursor == 2) {
               --this.menuCursor;
            }

            if (this.menuCursor < 0) {
               this.menuCursor = menuLastIndex;
            }
         } else if ((held & 16640) > 0) {
            this.clearInput(16640);
            ++this.menuCursor;
            if (!this.offersCareer() && this.menuCursor == 2) {
               ++this.menuCursor;
            }

            if (!this.hasMoreGames() && this.menuCursor == 6) {
               ++this.menuCursor;
            }

            if (this.menuCursor > menuLastIndex) {
               this.menuCursor = 0;
            }
         }

      } else {
         this.clearInput(4128);
         this.clearActionKeys();
         this.selectMenuItem();
      }
   }

   private void handleOptionsInput(int held, int action) {
      if ((held & 102512) <= 0 && action != 4) {
         if (action == 8) {
            this.clearActionKeys();
            this.changeState(1);
         } else if ((held & 8196) > 0) {
            this.clearInput(8196);
            --this.optionCursor;
            if (this.optionCursor < 0) {
               this.optionCursor = optionLastIndex;
            }
         } else if ((held & 16640) > 0) {
            this.clearInput(16640);
            ++this.optionCursor;
            if (this.optionCursor > optionLastIndex) {
               this.optionCursor = 0;
            }
         }

      } else {
         this.clearInput(102512);
         this.clearActionKeys();
         this.toggleOptions();
      }
   }

   private void handleHelpInput(int held, int action) {
      if ((held & 4128) <= 0 && action != 4) {
         if (action == 8) {
            this.clearActionKeys();
            this.changeState(1);
         } else if ((held & 8196) > 0) {
            this.clearInput(8196);
            --this.helpCursor;
            if (this.helpCursor < 0) {
               this.helpCursor = helpLastIndex;
            }
         } else if ((held & 16640) > 0) {
            this.clearInput(16640);
            ++this.helpCursor;
            if (this.helpCursor > helpLastIndex) {
               this.helpCursor = 0;
            }
         }

      } else {
         this.clearInput(4128);
         this.clearActionKeys();
         this.openHelpTopic();
      }
   }

   private void handleTextPageInput(int held, int action) {
      if (action == 8) {
         this.clearActionKeys();
         if (this.screenState != 5 && this.screenState != 12) {
            this.changeState(4);
         } else {
            this.changeState(1);
         }
      }

      this.handleScroll(held);
   }

   private void handleScroll(int held) {
      if ((held & 8196) != 0) {
         this.scrollOffset -= 106;
         this.upArrow.queue(101, true, false);
         this.clearInput(8196);
      } else if ((held & 16640) != 0) {
         this.scrollOffset += 106;
         this.downArrow.queue(99, true, false);
         this.clearInput(16640);
      }

   }

   private void handleConfirmInput(int held, int action) {
      if ((held & 4128) > 0 || action == 16) {
         switch(this.screenState) {
         case 6:
            this.saveCareer();
            this.stopLoop();
            break;
         case 7:
            this.changeState(2);
            break;
         case 8:
         case 9:
         case 10:
            this.startChosenMode();
            break;
         case 12:
            try {
               this.midlet.platformRequest(this.moreGamesUrl);

               try {
                  this.midlet.destroyApp(true);
               } catch (Exception e) {
               }
            } catch (ConnectionNotFoundException e) {
               this.changeState(1);
            }
            break;
         case 19:
            this.changeState(20);
         }

         this.clearInput(4128);
         this.clearActionKeys();
      } else {
         if (action == 32 || action == 8) {
            if (this.screenState == 19) {
               this.changeState(4);
            } else {
               this.changeState(1);
            }

            this.clearActionKeys();
            this.clearHeldKeys();
         }

      }
   }

   private void handleLanguageInput(int held, int action) {
      if ((held & 4128) <= 0 && action != 4) {
         if (action == 8) {
            this.clearActionKeys();
            this.changeState(3);
            this.currentScreen.refresh();
         } else if ((held & 8196) > 0) {
            this.clearInput(8196);
            --this.languageCursor;
            if (this.languageCursor < 0) {
               this.languageCursor = languageLastIndex;
            }
         } else if ((held & 16640) > 0) {
            this.clearInput(16640);
            ++this.languageCursor;
            if (this.languageCursor > languageLastIndex) {
               this.languageCursor = 0;
            }
         }

      } else {
         this.clearInput(4128);
         this.clearActionKeys();
         this.loadLocale(this.languageCursor);
         this.startSession();
         this.saveSettings();
         if (this.pendingLocale < 0) {
            if (this.currentScreen instanceof StatUpgradeScreen) {
               this.currentScreen.setState(1);
            }

            this.menuOpen = false;
            this.screenState = 0;
            this.currentScreen.refresh();
         } else {
            this.changeState(this.pendingLocale);
         }

      }
   }

   private void handleTutorialIntroInput(int held, int action) {
      if (action == 64 || action == 8) {
         this.clearActionKeys();
         this.changeState(1);
      } else if (action == 2 || (held & 4128) > 0) {
         this.clearInput(4128);
         this.clearActionKeys();
         this.playMode = 2;
         this.saveSettings();
         this.tutorialIntroOpen = false;
         this.pendingScreen = 1;
         this.pendingArg = 22;
         this.loadingBarY = 120;
         this.changeState(11);
      }

      this.handleScroll(held);
   }

   private void startChosenMode() {
      if (this.pendingArg != 13 && this.pendingArg != 16) {
         this.playMode = 0;
      } else {
         this.playMode = 1;
      }

      this.saveSettings();
      this.saveCareer();
      this.pendingScreen = 0;
      if (this.currentScreen instanceof StatUpgradeScreen) {
         this.currentScreen.setState(this.pendingArg);
         this.menuOpen = false;
         this.tutorialIntroOpen = false;
      } else {
         this.loadingBarY = 120;
         this.changeState(11);
      }

   }

   private void selectMenuItem() {
      switch(this.menuCursor) {
      case 0:
         if (this.playMode == 2 && this.tutorialIntroOpen) {
            this.changeState(20);
            return;
         }

         this.menuOpen = false;
         this.tutorialIntroOpen = false;
         this.screenState = 0;
         this.setSoftKeys(this.savedLeftKeyMask, this.savedRightKeyMask);
         this.currentScreen.refresh();
         break;
      case 1:
         this.pendingScreen = 0;
         this.pendingArg = 7;
         this.dialogTitleId = 7;
         if (this.playMode == 0) {
            this.changeState(8);
            return;
         }

         if (this.playMode == 1) {
            this.changeState(9);
            return;
         }

         if (this.playMode == 2) {
            this.changeState(10);
            return;
         }
         break;
      case 2:
         this.dialogTitleId = 8;
         if (this.careerStarted) {
            this.pendingArg = 13;
         } else {
            this.pendingArg = 16;
         }

         this.pendingScreen = 0;
         if (this.playMode == 2) {
            this.changeState(10);
            return;
         }

         if (this.playMode != 0) {
            this.changeState(9);
            return;
         }

         this.changeState(8);
         return;
      case 3:
         this.changeState(3);
         break;
      case 4:
         this.changeState(4);
         break;
      case 5:
         this.changeState(5);
         break;
      case 6:
         this.changeState(12);
         break;
      case 7:
         this.changeState(6);
      }

   }

   public final void toggleOptions() {
      switch(this.optionCursor) {
      case 0:
         if (musicOn) {
            this.stopMusic();
            musicOn = false;
         } else {
            musicOn = true;
            this.playMusic(1, 0);
         }
         break;
      case 1:
         if (vibrateOn) {
            vibrateOn = false;
         } else {
            vibrateOn = true;
            this.vibrate(80);
         }
      }

      this.saveSettings();
   }

   public final void openHelpTopic() {
      switch(this.helpCursor) {
      case 0:
         this.changeState(15);
         break;
      case 1:
         this.changeState(16);
         break;
      case 2:
         this.changeState(17);
         break;
      case 3:
         this.changeState(18);
         break;
      case 4:
         this.changeState(19);
      }

   }

   public final void changeState(int state) {
      switch(state) {
      case -1:
      case 0:
         this.menuOpen = false;
         this.tutorialIntroOpen = false;
         break;
      case 1:
         this.openMainMenu();
         break;
      case 2:
         this.startRandomExhibition();
         break;
      case 3:
         this.openOptions();
         break;
      case 4:
         this.openHelpMenu();
         break;
      case 5:
         this.openTextPage(6);
         break;
      case 6:
         this.openQuitConfirm();
         break;
      case 7:
      case 8:
         this.openLeaveGameConfirm();
         break;
      case 9:
         this.openLeaveCareerConfirm();
         break;
      case 10:
         this.openLeaveTutorialConfirm();
         break;
      case 11:
         this.openLoading();
         break;
      case 12:
         this.openMoreGames();
         break;
      case 13:
         this.openLanguageMenu();
         break;
      case 14:
      default:
         break;
      case 15:
         this.openTextPage(154);
         break;
      case 16:
         this.openTextPage(155);
         break;
      case 17:
         this.openTextPage(156);
         break;
      case 18:
         this.openTextPage(157);
         break;
      case 19:
         this.openTutorialConfirm();
         break;
      case 20:
         this.openTutorialIntro();
      }

      if (state != 20 && this.screenState != 20) {
         this.currentScreen.refresh();
      }

      this.screenState = state;
   }

   private void openMainMenu() {
      this.setSoftKeys(4, 8);
   }

   private void openLeaveGameConfirm() {
      this.layoutText(this.playMode == 0 ? 35 : 34, this.smallFont, 132);
      this.setSoftKeys(16, 32);
   }

   private void openLeaveCareerConfirm() {
      this.layoutText(34, this.smallFont, 132);
      this.setSoftKeys(16, 32);
   }

   private void openLeaveTutorialConfirm() {
      this.layoutText(159, this.smallFont, 132);
      this.setSoftKeys(16, 32);
   }

   private void startRandomExhibition() {
      this.playMode = 0;
      this.saveSettings();
      Random random;
      int first = (((random = new Random()).nextInt() >> 1) + 1073741823) % GameData.baseStatTable.length;

      // pick a second, different boxer
      int second;
      while((second = ((random.nextInt() >> 1) + 1073741823) % GameData.baseStatTable.length) == first || random.nextInt() > 536870911) {
      }

      if (!(this.currentScreen instanceof StatUpgradeScreen)) {
         this.switchScreen(0, -1);
      }

      ((StatUpgradeScreen)this.currentScreen).setChoices(first, second, -1);
      this.menuOpen = false;
      this.tutorialIntroOpen = false;
      this.currentScreen.setState(10);
   }

   private void openOptions() {
      this.setSoftKeys(4, 8);
   }

   private void openHelpMenu() {
      this.setSoftKeys(4, 8);
   }

   private void openTextPage(int textId) {
      this.scrollOffset = 0;
      int maxWidth = this.getWidth() - 48;
      this.layoutText(textId, this.smallFont, maxWidth);
      this.setSoftKeys(-1, 8);
   }

   private void openTutorialConfirm() {
      this.dialogTitleId = 164;
      this.layoutText(35, this.smallFont, 132);
      this.setSoftKeys(16, 32);
   }

   private void openTutorialIntro() {
      this.tutorialIntroOpen = true;
      this.playMode = 2;
      this.saveSettings();
      this.menuOpen = true;
      this.spriteSheet.loadSpriteFrom(this.textTable, 120);
      this.layoutText(108, this.smallFont, this.getWidth() - 50);
      this.setSoftKeys(64, 2);
   }

   private void openQuitConfirm() {
      this.dialogTitleId = 12;
      this.layoutText(33, this.smallFont, 132);
      this.setSoftKeys(16, 32);
   }

   private void openLoading() {
      this.spriteSheet.loadSpriteFrom(this.textTable, 120);
      this.setSoftKeys(-1, -1);
      this.stateTimer = 0;
      this.clearOnce = true;
   }

   private void openMoreGames() {
      switch(this.moreGamesMode) {
      case 2:
         this.scrollOffset = 0;
         int maxWidth = this.getWidth() - 48;
         this.splitWords(this.moreGamesLabel, maxWidth);
         this.setSoftKeys(-1, 8);
         break;
      case 3:
         this.dialogTitleId = 12;
         this.layoutText(37, this.smallFont, 132);
         this.setSoftKeys(16, 32);
      }

   }

   private void openLanguageMenu() {
      this.menuOpen = true;
      this.spriteSheet.loadSpriteFrom(this.textTable, 120);
      this.setSoftKeys(4, -1);
   }

   public final void enableSlide() {
      this.slideHeld = true;
   }

   public final void disableSlide() {
      this.slideHeld = false;
   }

   public final void holdSlide() {
      this.slideHeld = false;
      this.slideValue = this.slideMax;
   }

   public final boolean isSlideZero() {
      return this.slideValue == 0;
   }

   public final boolean isSlidingOut() {
      return this.slideHeld && this.slideValue > 0;
   }

   public final boolean isSlideAtEnd() {
      return this.slideValue >= this.slideMax;
   }

   public final boolean isSlidingIn() {
      return !this.slideHeld && this.slideValue <= this.slideMax;
   }

   public final void stepSlide(long delta) {
      if (this.slideHeld) {
         this.slideValue -= mulFixed(this.slideSpeed, (int)delta << 16);
         if (this.slideValue < 0) {
            this.slideValue = 0;
         }
      } else {
         this.slideValue += mulFixed(this.slideSpeed, (int)delta << 16);
         if (this.slideValue > this.slideMax) {
            this.slideValue = this.slideMax;
         }
      }

   }

   public final void drawLetterbox(Graphics g) {
      int barHeight = this.slideValue + 32768 >> 16;
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), barHeight);
      g.fillRect(0, this.getHeight() - barHeight, this.getWidth(), barHeight);
   }

   public final void reloadSprites() {
      this.spriteSheet.clear();
      this.spriteSheet.loadSpriteFrom(this.textTable, 120);
      this.spriteSheet.loadSpriteFrom(this.textTable, 102);
      this.spriteSheet.loadSpriteFrom(this.textTable, 101);
      this.spriteSheet.loadSpriteFrom(this.textTable, 100);
      this.spriteSheet.loadSpriteFrom(this.textTable, 99);
   }

   static {
      menuLastIndex = menuItems.length - 1;
      languageLastIndex = languageItems.length - 1;
      optionItems = new int[]{14, 15};
      optionLastIndex = optionItems.length - 1;
      helpLastIndex = helpItems.length - 1;
      statNameIds = new int[]{22, 23, 24, 25, 26};
      localeIds = new int[]{1090, 1091, 1092, 1093, 1094};
      localeCount = localeIds.length;
      heldKeys = 0;
      actionKeys = 0;
      musicPaths = new String[]{"/roundbell.mid", "/punch.mid"};
      currentTrack = -1;
      defaultBoxerName = "";
      lastFrameTime = 0L;
   }
}
