/*
 * Holds the game's shared state as static fields that other code reads and writes directly: the
 * level grid, sprites, images, input flags, timers, counters and helper objects. It also builds
 * fixed-point trigonometry tables and a 16x16 lookup table in buildTables. buildTables must run
 * before sinTable, cosTable or levelConfigs are read, because they start zeroed. The sine and
 * cosine series, factorial and powerFixed share static scratch fields, so calls to them must not
 * interleave across threads. randomInt draws from one shared Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Game {

   public static String hintLine2 = "to Annie's office";
   public static String hintLine1 = "Take the notebook";
   public static String version;
   /**
    * The first index runs to 256 and pairs with maxViewCellX, and the second runs to 64 and pairs
    * with maxViewCellY.
    */
   public static short[][] levelData = new short[256][64];
   public static boolean newGame = false;
   public static int gameState = 0;
   public static int roundsWon;
   public static int[] keyMap = new int[6];
   public static int spellPhase = 0;
   public static Sprite optionsSprite;
   public static int currentLevel = -1;
   public static int salemSpecialCount = 1;
   public static Image tilesImage;
   public static int textColor = 65535;
   public static Sprite morganStandSprite;
   public static Sprite laser;
   public static Sprite sabrinaRunningSprite;
   public static Sprite sabrinaStandingSprite;
   public static Sprite sabrinaJumpingSprite;
   public static Sprite climbSprite;
   public static Sprite sabrinaFallingSprite;
   public static Sprite sabrinaSprintingSprite;
   public static Sprite sabrinaMagicSprite;
   public static Sprite salemSprite;
   public static Sprite salemStandSprite;
   public static Sprite salemSpecialSprite;
   public static Sprite salemDanceSprite;
   public static Sprite salemCowboySprite;
   public static Sprite salemLampSprite;
   public static int answerIndex = 1;
   public static Sprite salemKarateSprite;
   public static Sprite salemMobileSprite;
   public static Sprite ratRunSprite;
   public static Sprite ratStandSprite;
   public static Sprite iceSprite;
   public static Sprite steamSprite;
   public static Sprite roxyWalkingSprite;
   public static Sprite roxyStandSprite;
   public static Sprite morganWalkingSprite;
   public static Sprite blaze;
   public static Sprite coleWalkingSprite;
   public static Sprite coleStandSprite;
   public static Sprite jamesWalkingSprite;
   public static Sprite jamesStandSprite;
   public static Sprite leonardWalkingSprite;
   public static Sprite leonardStandSprite;
   public static Image backgroundImage;
   public static boolean plainBackground = true;
   public static Sprite bouncerWalkingSprite;
   public static Sprite bouncerStandSprite;
   public static Sprite runeSprite;
   public static Sprite notepadSprite;
   public static Sprite spiderSprite;
   public static int playerHP = 100;
   public static int gridX;
   public static int gridY;
   public static int pickupX;
   public static int pickupY;
   public static int goalX;
   public static int goalY;
   public static Sprite portraitSprite;
   public static boolean spellcastStage;
   public static boolean playerDead;
   public static boolean chasingEnemy;
   public static boolean[] switchesOn;
   public static boolean devMode = false;
   public static int levelTimer;
   public static int sfxTimer;
   public static int playerX;
   public static int animTimer = 0;
   public static int animCounter = 0;
   public static boolean spaceDown;
   public static int cursorX;
   public static int cursorY;
   public static int keyCollected;
   public static int dialogPause = 0;
   public static int hypnosisRate = 0;
   static boolean openingDone;
   static boolean firstRunDone;
   static boolean bgMusicEnabled;
   static boolean playMusicEnabled;
   static boolean isGrappling;
   static boolean rightSoftKey;
   static boolean leftSoftKey;
   static int jumpAnimTimer = 0;
   static int cooldownTimer = 24;
   static int heartCrushTimer = 0;
   static int heartCrushAnim = 0;
   static int victoryAnimTimer = 0;
   static int pointerX = 128;
   static int pointerY = 64;
   static int idleCursorX;
   static int idleCursorY;
   static int dialogSpeaker;
   static int narrator;
   static Mole player;
   public static Cursor uiCursor;
   public static Image niceImage;
   public static EffectPool effectPool = new EffectPool();
   public static CameraScroller cameraScroller = new CameraScroller();
   public static ParticleSystem particles;
   public static TaskQueue triggers = new TaskQueue();
   public static TextEffect textEffect;
   public static boolean touchControls;
   public static Sprite bouncyChair2Sprite;
   public static Sprite bouncyChair3Sprite;
   public static Image numbersImage;
   public static TriggerRegion region;
   public static TileLayerView tileView;
   public static int[] spellSequence;
   public static int offsetX;
   public static int offsetY;
   public static int cameraMinX;
   public static int cameraMinY;
   public static int cameraMaxX;
   public static int cameraMaxY;
   public static int idleTicks;
   public static int triggerCode;
   public static int notepadsDelivered;
   public static int runeCount;
   public static int switchCount;
   public static int timeLeft;
   public static int tickRate;
   public static int playerHealth;
   public static int shownHealth;
   public static int healthLoss;
   public static int keyBits;
   public static int lastBounceIndex;
   public static int fillTop;
   public static int spellKind;
   public static int startX;
   public static int bestStreak;
   public static int difficulty;
   // the 24-pixel tile size
   public static int tileSize = 24;
   // levelData's 256x64 cells less the 9x10-cell view, so the view never reads past levelData
   public static int maxViewCellX = 256 - 9;
   public static int maxViewCellY = 64 - 10;
   public static boolean upKey;
   public static boolean downKey;
   public static boolean leftKey;
   public static boolean rightKey;
   public static boolean fireKey;
   public static boolean bonusStage;
   public static boolean notepadCarried;
   public static boolean officeStage;
   public static boolean backstageStage;
   public static boolean cellarStage;
   public static boolean refreshTiles;
   /**
    * The single generator behind randomInt.
    */
   static Random rnd = new Random();
   static int tableIndex;
   /**
    * Phase step per table entry in 24-bit fixed point: 256 steps of 102943 sum to 26353408, about
    * 1.5708 times 2^24 (16777216), so the first 256 entries span one quarter turn.
    */
   static int sinFixedDelta = 102943;
   /**
    * buildTables starts from whatever value this holds and advances it, so the tables are built
    * from phase 0 only on the first call.
    */
   static int sinFixedPhase = 0;
   /**
    * 1024 entries covering one full turn; buildTables stores cosFixed results here, on a scale
    * where 32767 is 1.0.
    */
   static short[] sinTable = new short[1024];
   /**
    * 1024 entries filled from sineFixed results on the same scale as sinTable.
    */
   static short[] cosTable = new short[1024];
   /**
    * 16 rows of 16 small values, every cell written by buildTables.
    */
   static int[][] levelConfigs = new int[16][16];
   // number of terms summed by the series functions
   static int seriesTerms = 5;
   /**
    * Scratch state for sineFixed and cosFixed; each overwrites it on entry.
    */
   static int seriesIndex;
   static long seriesSign;
   static long seriesPower;
   static long seriesSum;
   /**
    * Scratch state shared by factorial and powerFixed; each resets mathResult and mathIndex before
    * its loop.
    */
   static int mathIndex = 0;
   static long factorialTerm = 0L;
   static long mathResult = 0L;

   static {
      int[][] unusedOffsets = {{0, -10}, {0, -10}};
   }

   /**
    * Maps Random.nextInt into 0 to bound-1 for a positive bound: the remainder keeps the
    * dividend's sign, so a negative one is shifted up, e.g. -7 with bound 5 gives -2, then 3. A
    * bound of 0 throws ArithmeticException.
    */
   public static final int randomInt(int bound) {
      int value;
      if ((value = rnd.nextInt() % bound) < 0) {
         value += bound;
      }
      return value;
   }

   /**
    * Fills both trigonometry tables from one quadrant of series results, then writes every cell of
    * levelConfigs.
    */
   public static final void buildTables() {

      // fill one quadrant, mirror it into the other three
      for (tableIndex = 0; tableIndex < 256; tableIndex++) {
         // Entry i holds the series at phase i*102943; for i = 0, sinTable gets cosFixed(0) =
         // 32767 and cosTable gets sineFixed(0) = 0.
         sinTable[tableIndex] = (short) cosFixed(sinFixedPhase);
         cosTable[tableIndex] = (short) sineFixed(sinFixedPhase);
         // The mirrored writes follow the symmetries of cosine for sinTable and of sine for
         // cosTable. In sinTable, 511-i and 512+i negate the value and 1023-i repeats it; in
         // cosTable, 511-i repeats it while 512+i and 1023-i negate it.
         sinTable[511 - tableIndex] = (short) (-sinTable[tableIndex]);
         cosTable[511 - tableIndex] = cosTable[tableIndex];
         sinTable[512 + tableIndex] = (short) (-sinTable[tableIndex]);
         cosTable[512 + tableIndex] = (short) (-cosTable[tableIndex]);
         sinTable[1023 - tableIndex] = sinTable[tableIndex];
         cosTable[1023 - tableIndex] = (short) (-cosTable[tableIndex]);
         // The phase advances after the writes, so entry 255 uses phase 255*102943 and the loop
         // leaves the phase at 26353408.
         sinFixedPhase += sinFixedDelta;
      }

      // Each row starts with 0 and never decreases along its columns. Row 0 jumps straight to 4,
      // and later rows reach 1, 2 and 3 at later columns; e.g. levelConfigs[5][12] is the first 3
      // in row 5, and row 15 only reaches 2 at column 15.
      levelConfigs[0][0] = 0;
      levelConfigs[0][1] = 4;
      levelConfigs[0][2] = 4;
      levelConfigs[0][3] = 4;
      levelConfigs[0][4] = 4;
      levelConfigs[0][5] = 4;
      levelConfigs[0][6] = 4;
      levelConfigs[0][7] = 4;
      levelConfigs[0][8] = 4;
      levelConfigs[0][9] = 4;
      levelConfigs[0][10] = 4;
      levelConfigs[0][11] = 4;
      levelConfigs[0][12] = 4;
      levelConfigs[0][13] = 4;
      levelConfigs[0][14] = 4;
      levelConfigs[0][15] = 4;
      levelConfigs[1][0] = 0;
      levelConfigs[1][1] = 2;
      levelConfigs[1][2] = 2;
      levelConfigs[1][3] = 3;
      levelConfigs[1][4] = 3;
      levelConfigs[1][5] = 3;
      levelConfigs[1][6] = 3;
      levelConfigs[1][7] = 3;
      levelConfigs[1][8] = 3;
      levelConfigs[1][9] = 3;
      levelConfigs[1][10] = 3;
      levelConfigs[1][11] = 3;
      levelConfigs[1][12] = 3;
      levelConfigs[1][13] = 3;
      levelConfigs[1][14] = 3;
      levelConfigs[1][15] = 3;
      levelConfigs[2][0] = 0;
      levelConfigs[2][1] = 1;
      levelConfigs[2][2] = 2;
      levelConfigs[2][3] = 2;
      levelConfigs[2][4] = 2;
      levelConfigs[2][5] = 3;
      levelConfigs[2][6] = 3;
      levelConfigs[2][7] = 3;
      levelConfigs[2][8] = 3;
      levelConfigs[2][9] = 3;
      levelConfigs[2][10] = 3;
      levelConfigs[2][11] = 3;
      levelConfigs[2][12] = 3;
      levelConfigs[2][13] = 3;
      levelConfigs[2][14] = 3;
      levelConfigs[2][15] = 3;
      levelConfigs[3][0] = 0;
      levelConfigs[3][1] = 0;
      levelConfigs[3][2] = 1;
      levelConfigs[3][3] = 2;
      levelConfigs[3][4] = 2;
      levelConfigs[3][5] = 2;
      levelConfigs[3][6] = 2;
      levelConfigs[3][7] = 3;
      levelConfigs[3][8] = 3;
      levelConfigs[3][9] = 3;
      levelConfigs[3][10] = 3;
      levelConfigs[3][11] = 3;
      levelConfigs[3][12] = 3;
      levelConfigs[3][13] = 3;
      levelConfigs[3][14] = 3;
      levelConfigs[3][15] = 3;
      levelConfigs[4][0] = 0;
      levelConfigs[4][1] = 0;
      levelConfigs[4][2] = 1;
      levelConfigs[4][3] = 1;
      levelConfigs[4][4] = 2;
      levelConfigs[4][5] = 2;
      levelConfigs[4][6] = 2;
      levelConfigs[4][7] = 2;
      levelConfigs[4][8] = 2;
      levelConfigs[4][9] = 3;
      levelConfigs[4][10] = 3;
      levelConfigs[4][11] = 3;
      levelConfigs[4][12] = 3;
      levelConfigs[4][13] = 3;
      levelConfigs[4][14] = 3;
      levelConfigs[4][15] = 3;
      levelConfigs[5][0] = 0;
      levelConfigs[5][1] = 0;
      levelConfigs[5][2] = 0;
      levelConfigs[5][3] = 1;
      levelConfigs[5][4] = 1;
      levelConfigs[5][5] = 2;
      levelConfigs[5][6] = 2;
      levelConfigs[5][7] = 2;
      levelConfigs[5][8] = 2;
      levelConfigs[5][9] = 2;
      levelConfigs[5][10] = 2;
      levelConfigs[5][11] = 2;
      levelConfigs[5][12] = 3;
      levelConfigs[5][13] = 3;
      levelConfigs[5][14] = 3;
      levelConfigs[5][15] = 3;
      levelConfigs[6][0] = 0;
      levelConfigs[6][1] = 0;
      levelConfigs[6][2] = 0;
      levelConfigs[6][3] = 1;
      levelConfigs[6][4] = 1;
      levelConfigs[6][5] = 1;
      levelConfigs[6][6] = 2;
      levelConfigs[6][7] = 2;
      levelConfigs[6][8] = 2;
      levelConfigs[6][9] = 2;
      levelConfigs[6][10] = 2;
      levelConfigs[6][11] = 2;
      levelConfigs[6][12] = 2;
      levelConfigs[6][13] = 2;
      levelConfigs[6][14] = 3;
      levelConfigs[6][15] = 3;
      levelConfigs[7][0] = 0;
      levelConfigs[7][1] = 0;
      levelConfigs[7][2] = 0;
      levelConfigs[7][3] = 1;
      levelConfigs[7][4] = 1;
      levelConfigs[7][5] = 1;
      levelConfigs[7][6] = 1;
      levelConfigs[7][7] = 2;
      levelConfigs[7][8] = 2;
      levelConfigs[7][9] = 2;
      levelConfigs[7][10] = 2;
      levelConfigs[7][11] = 2;
      levelConfigs[7][12] = 2;
      levelConfigs[7][13] = 2;
      levelConfigs[7][14] = 2;
      levelConfigs[7][15] = 2;
      levelConfigs[8][0] = 0;
      levelConfigs[8][1] = 0;
      levelConfigs[8][2] = 0;
      levelConfigs[8][3] = 0;
      levelConfigs[8][4] = 1;
      levelConfigs[8][5] = 1;
      levelConfigs[8][6] = 1;
      levelConfigs[8][7] = 1;
      levelConfigs[8][8] = 2;
      levelConfigs[8][9] = 2;
      levelConfigs[8][10] = 2;
      levelConfigs[8][11] = 2;
      levelConfigs[8][12] = 2;
      levelConfigs[8][13] = 2;
      levelConfigs[8][14] = 2;
      levelConfigs[8][15] = 2;
      levelConfigs[9][0] = 0;
      levelConfigs[9][1] = 0;
      levelConfigs[9][2] = 0;
      levelConfigs[9][3] = 0;
      levelConfigs[9][4] = 1;
      levelConfigs[9][5] = 1;
      levelConfigs[9][6] = 1;
      levelConfigs[9][7] = 1;
      levelConfigs[9][8] = 1;
      levelConfigs[9][9] = 2;
      levelConfigs[9][10] = 2;
      levelConfigs[9][11] = 2;
      levelConfigs[9][12] = 2;
      levelConfigs[9][13] = 2;
      levelConfigs[9][14] = 2;
      levelConfigs[9][15] = 2;
      levelConfigs[10][0] = 0;
      levelConfigs[10][1] = 0;
      levelConfigs[10][2] = 0;
      levelConfigs[10][3] = 0;
      levelConfigs[10][4] = 0;
      levelConfigs[10][5] = 1;
      levelConfigs[10][6] = 1;
      levelConfigs[10][7] = 1;
      levelConfigs[10][8] = 1;
      levelConfigs[10][9] = 1;
      levelConfigs[10][10] = 2;
      levelConfigs[10][11] = 2;
      levelConfigs[10][12] = 2;
      levelConfigs[10][13] = 2;
      levelConfigs[10][14] = 2;
      levelConfigs[10][15] = 2;
      levelConfigs[11][0] = 0;
      levelConfigs[11][1] = 0;
      levelConfigs[11][2] = 0;
      levelConfigs[11][3] = 0;
      levelConfigs[11][4] = 0;
      levelConfigs[11][5] = 1;
      levelConfigs[11][6] = 1;
      levelConfigs[11][7] = 1;
      levelConfigs[11][8] = 1;
      levelConfigs[11][9] = 1;
      levelConfigs[11][10] = 1;
      levelConfigs[11][11] = 2;
      levelConfigs[11][12] = 2;
      levelConfigs[11][13] = 2;
      levelConfigs[11][14] = 2;
      levelConfigs[11][15] = 2;
      levelConfigs[12][0] = 0;
      levelConfigs[12][1] = 0;
      levelConfigs[12][2] = 0;
      levelConfigs[12][3] = 0;
      levelConfigs[12][4] = 0;
      levelConfigs[12][5] = 1;
      levelConfigs[12][6] = 1;
      levelConfigs[12][7] = 1;
      levelConfigs[12][8] = 1;
      levelConfigs[12][9] = 1;
      levelConfigs[12][10] = 1;
      levelConfigs[12][11] = 1;
      levelConfigs[12][12] = 2;
      levelConfigs[12][13] = 2;
      levelConfigs[12][14] = 2;
      levelConfigs[12][15] = 2;
      levelConfigs[13][0] = 0;
      levelConfigs[13][1] = 0;
      levelConfigs[13][2] = 0;
      levelConfigs[13][3] = 0;
      levelConfigs[13][4] = 0;
      levelConfigs[13][5] = 0;
      levelConfigs[13][6] = 1;
      levelConfigs[13][7] = 1;
      levelConfigs[13][8] = 1;
      levelConfigs[13][9] = 1;
      levelConfigs[13][10] = 1;
      levelConfigs[13][11] = 1;
      levelConfigs[13][12] = 1;
      levelConfigs[13][13] = 2;
      levelConfigs[13][14] = 2;
      levelConfigs[13][15] = 2;
      levelConfigs[14][0] = 0;
      levelConfigs[14][1] = 0;
      levelConfigs[14][2] = 0;
      levelConfigs[14][3] = 0;
      levelConfigs[14][4] = 0;
      levelConfigs[14][5] = 0;
      levelConfigs[14][6] = 1;
      levelConfigs[14][7] = 1;
      levelConfigs[14][8] = 1;
      levelConfigs[14][9] = 1;
      levelConfigs[14][10] = 1;
      levelConfigs[14][11] = 1;
      levelConfigs[14][12] = 1;
      levelConfigs[14][13] = 1;
      levelConfigs[14][14] = 2;
      levelConfigs[14][15] = 2;
      levelConfigs[15][0] = 0;
      levelConfigs[15][1] = 0;
      levelConfigs[15][2] = 0;
      levelConfigs[15][3] = 0;
      levelConfigs[15][4] = 0;
      levelConfigs[15][5] = 0;
      levelConfigs[15][6] = 0;
      levelConfigs[15][7] = 1;
      levelConfigs[15][8] = 1;
      levelConfigs[15][9] = 1;
      levelConfigs[15][10] = 1;
      levelConfigs[15][11] = 1;
      levelConfigs[15][12] = 1;
      levelConfigs[15][13] = 1;
      levelConfigs[15][14] = 1;
      levelConfigs[15][15] = 2;
   }

   // Taylor series x - x^3/3! + x^5/5! ... in 24-bit fixed point
   public static final int sineFixed(long angle) {
      // angle carries 24 fractional bits. The sum starts at the x term, and the loop adds
      // seriesTerms more terms, for powers 3, 5, 7, 9 and 11 with signs -, +, -, +, -.
      seriesPower = 3L;
      seriesSign = -1L;
      seriesSum = angle;
      seriesIndex = 0;
      while (seriesIndex < seriesTerms) {
         // powerFixed is fully evaluated before factorial runs, so its result survives even though
         // factorial then overwrites mathResult and mathIndex. Dividing by the integer factorial
         // keeps the 24-bit scale: x^3/6 for x = 2^24 is 2796202.
         seriesSum += seriesSign * (powerFixed(angle, seriesPower) / factorial(seriesPower));
         seriesPower += 2L;
         seriesSign *= -1L;
         seriesIndex++;
      }
      // Shifting by 9 leaves 15 fractional bits, the scale stored in the short tables; an angle of
      // 0 returns 0.
      return (int) (seriesSum >> 9);
   }

   // Taylor series 1 - x^2/2! + x^4/4! ... in 24-bit fixed point
   public static final int cosFixed(long angle) {
      // Same loop as sineFixed, over the even powers 2 to 10. Starting at 16777215, one below
      // 2^24, makes cosFixed(0) return 16777215 >> 9 = 32767, which fits a short; 2^24 would give
      // 32768, which wraps to -32768 when cast.
      seriesPower = 2L;
      seriesSign = -1L;
      seriesSum = 16777215L;
      seriesIndex = 0;
      while (seriesIndex < seriesTerms) {
         seriesSum += seriesSign * (powerFixed(angle, seriesPower) / factorial(seriesPower));
         seriesPower += 2L;
         seriesSign *= -1L;
         seriesIndex++;
      }
      return (int) (seriesSum >> 9);
   }

   /**
    * Multiplies n, n-1 and so on down to 1 in n steps; n of 0 or less returns 1 without looping.
    * With seriesTerms at 5 the series asks for n up to 11, whose product 39916800 fits a long
    * easily.
    */
   public static final long factorial(long n) {
      factorialTerm = n;
      mathResult = 1L;
      mathIndex = 0;
      while (mathIndex < n) {
         mathResult *= factorialTerm;
         factorialTerm -= 1L;
         mathIndex++;
      }
      return mathResult;
   }

   // base raised to exponent, keeping 24 fractional bits
   public static final long powerFixed(long base, long exponent) {
      // An exponent of 1 or less returns base unchanged. Each further multiply is shifted right by
      // 24 to stay in scale: base 8388608 (0.5) cubed gives 4194304, then 2097152, which is 0.125.
      mathResult = base;
      if (exponent > 1L) {
         mathIndex = 1;
         while (mathIndex < exponent) {
            mathResult = mathResult * base >> 24;
            mathIndex++;
         }
      }
      return mathResult;
   }

   /**
    * Clears the two soft-key flags and leaves every other input flag as it is.
    */
   public static final void resetFlags() {
      rightSoftKey = false;
      leftSoftKey = false;
   }

}
