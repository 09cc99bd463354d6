/*
 * Builds the game's shared assets and level state, storing everything in static fields of Game.
 * loadStep is meant to be called repeatedly: each call runs at most one numbered load step,
 * updates progress and advances step, and after fifty calls it sets loaded. loadLevel reads
 * trigger regions and a spawn record from a binary resource into Game.triggers, then spawns
 * through Game.effectPool and points the camera. loadTileMap clears the 256 by 64 Game.levelData
 * grid and replays byte-coded fill operations into it. It then rewrites edge tiles with
 * resolveTileEdges and rebuilds the tile view with loadTileset.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AssetLoader {
  // ---- LOADING STATE ----
  public boolean loaded = false;
  /**
   * Set to step * 2 before step advances, so it runs 0, 2, ... 98 over the fifty calls and never
   * reaches 100 here.
   */
  public int progress;
  /**
   * Index of the next load step; it advances on every call whether or not that step's loading
   * succeeded.
   */
  private int step = 0;

  // ---- STATIC DATA ----
  // Sprite frame order tables
  private static final int[] zeroFrames = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Plays four frames twice per eight-entry cycle.
   */
  private static final int[] cycleFrames = { 0, 1, 2, 3, 0, 1, 2, 3 };
  /**
   * Five entries with frame 1 only in the middle, so frame 0 is shown four times out of five.
   */
  private static final int[] steamFrames = { 0, 0, 1, 0, 0 };

  // ---- INSTANCE DATA ----
  int tileOpIndex;
  /**
   * Tileset id last built by loadTileset; starting at -1 means the first request for 10, 11 or 12
   * always assigns images.
   */
  int currentLevel = -1;
  /**
   * The tileset images are cached once created and reused by later loadTileset calls for the same
   * id.
   */
  private Image cellarTiles;
  private Image parallaxImage;
  private Image officeTiles;
  private Image gigTiles;
  /**
   * Scratch slots used for swapping bounds: swapTemp by fillTileSpan, swapTempRow by
   * fillAlternating.
   */
  int swapTemp;
  int swapTempRow;

  /**
   * Runs the work for the current step, if it has a case, then advances. Steps 18, 24 to 27, 29,
   * 36 and 38 to 49 have no case and only advance progress. Each step swallows its own exceptions,
   * so a missing resource leaves that Game field unset while loading carries on.
   */
  public final void loadStep() {
    if (loaded)
      return;
    // Arrow cases do not fall through, so exactly one step's block runs per call.
    switch (step) {
      case 0 -> {
        try {
          GameMenu.logoImage = Image.createImage("/logoMain.png");
        } catch (Exception x) {
        }
      }
      case 1 -> {
        try {
          // Besides the cellar images, this builds Game.tileView and records currentLevel as 10,
          // so a later loadTileset(10) skips reassigning images.
          loadTileset(10);
        } catch (Exception x) {
        }
      }
      case 2 -> {
        try {
          Game.sabrinaRunningSprite = new Sprite("/ss_SabrinaRunning.png", 4);
          Game.sabrinaRunningSprite.setFrameOrder(cycleFrames);
          Game.sabrinaRunningSprite.setFrameDelay(75);
          Game.sabrinaRunningSprite.setPlayMode(Sprite.PLAY_RUNNING);
          Game.sabrinaRunningSprite.setDrawMode(Sprite.MODE_STILL);
        } catch (Exception x) {
        }
      }
      case 3 -> {
        try {
          Game.sabrinaStandingSprite = new Sprite("/sf_SabrinaStanding.png", 1);
        } catch (Exception x) {
        }
      }
      case 4 -> {
        try {
          Game.buildTables();
        } catch (Exception x) {
        }
      }
      case 5 -> {
        try {
          Game.climbSprite = new Sprite("/sc", 11, false);
          Game.climbSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 6 -> {
        try {
          Game.sabrinaJumpingSprite = new Sprite("/ss_SabrinaJumping.png", 5);
          // Repeating entries hold a frame longer: frame 2 stays for three entries and frame 3 for
          // two.
          Game.sabrinaJumpingSprite.setFrameOrder(new int[] { 0, 1, 2, 2, 2, 3, 3, 4 });
          Game.sabrinaJumpingSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 7 -> {
        try {
          Game.sabrinaFallingSprite = new Sprite("/ss_SabrinaFalling.png", 1);
          Game.sabrinaFallingSprite.setFrameDelay(80);
        } catch (Exception x) {
        }
      }
      case 8 -> {
        try {
          Game.sabrinaMagicSprite = new Sprite("/ss_SabrinaMagic.png", 1);
          Game.sabrinaMagicSprite.setFrameDelay(600);
        } catch (Exception x) {
        }
      }
      case 9 -> {
        try {
          // This replaces the background reference that step 1 set through loadTileset with a
          // second image created from the same resource.
          Game.backgroundImage = Image.createImage("/parallaxtile.png");
        } catch (Exception x) {
        }
      }
      case 10 -> {
        try {
          Game.ratRunSprite = new Sprite("/ss_RatRun.png", 2);
          Game.ratRunSprite.setFrameDelay(75);
        } catch (Exception x) {
        }
      }
      case 11 -> {
        try {
          Game.ratStandSprite = new Sprite("/ss_RatStand.png", 1);
          Game.ratStandSprite.setFrameDelay(75);
        } catch (Exception x) {
        }
      }
      case 12 -> {
        try {
          Game.roxyStandSprite = new Sprite("/sf_RoxyStand.png", 1);
          Game.morganStandSprite = new Sprite("/sf_MorganStand.png", 1);
        } catch (Exception x) {
        }
      }
      case 13 -> {
        try {
          Game.roxyWalkingSprite = new Sprite("/ss_RoxyWalking.png", 2);
          Game.roxyWalkingSprite.setFrameDelay(125);
        } catch (Exception x) {
        }
      }
      case 14 -> {
        try {
          Game.morganWalkingSprite = new Sprite("/ss_MorganWalking.png", 2);
          Game.morganWalkingSprite.setFrameDelay(125);
        } catch (Exception x) {
        }
      }
      case 15 -> {
        try {
          Game.salemSprite = new Sprite("/ss_Salem.png", 2);
          Game.salemSprite.setFrameDelay(100);
          Game.salemStandSprite = new Sprite("/sf_Salem.png", 1);
          Game.salemSpecialSprite = new Sprite("/ss_SalemSpecial1.png", 2);
          Game.salemSpecialSprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          Game.salemSpecialSprite.setFrameDelay(150);
          // Sixteen entries alternating frames 0 and 1.
          Game.salemSpecialSprite.setFrameOrder(new int[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 });
          Game.salemDanceSprite = new Sprite("/ss_SalemSpecialDance.png", 1);
          Game.salemDanceSprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          // The dance, cowboy, lamp, karate and mobile sprites all have one frame with the same
          // delay and mode.
          Game.salemDanceSprite.setFrameDelay(5000);
          Game.salemCowboySprite = new Sprite("/ss_SalemSpecialCowboy.png", 1);
          Game.salemCowboySprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          Game.salemCowboySprite.setFrameDelay(5000);
          Game.salemLampSprite = new Sprite("/ss_SalemSpecialLamp.png", 1);
          Game.salemLampSprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          Game.salemLampSprite.setFrameDelay(5000);
          Game.salemKarateSprite = new Sprite("/ss_SalemSpecialKarate.png", 1);
          Game.salemKarateSprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          Game.salemKarateSprite.setFrameDelay(5000);
          Game.salemMobileSprite = new Sprite("/ss_SalemSpecialMobile.png", 1);
          Game.salemMobileSprite.setPlayMode(Sprite.MODE_STOP_AT_END);
          Game.salemMobileSprite.setFrameDelay(5000);
        } catch (Exception x) {
        }
      }
      case 16 -> {
        try {
          Game.runeSprite = new Sprite("/ssRune.png", 1);
          Game.runeSprite.setFrameOrder(zeroFrames);
        } catch (Exception ex) {
          // The only step that reports its failure instead of ignoring it silently.
          ex.printStackTrace();
        }
      }
      case 17 -> {
        try {
          Game.particles = new ParticleSystem();
        } catch (Exception x) {
        }
      }
      case 19 -> {
        try {
          Game.sabrinaSprintingSprite = new Sprite("/ss_SabrinaSprinting.png", 4);
          Game.sabrinaSprintingSprite.setFrameOrder(cycleFrames);
          Game.sabrinaSprintingSprite.setFrameDelay(75);
          Game.sabrinaSprintingSprite.setPlayMode(Sprite.PLAY_RUNNING);
          Game.sabrinaSprintingSprite.setDrawMode(Sprite.MODE_STILL);
        } catch (Exception x) {
        }
      }
      case 20 -> {
        try {
          Game.notepadSprite = new Sprite("/sf_notepad.png", 1);
        } catch (Exception x) {
        }
      }
      case 21 -> {
        try {
          Game.spiderSprite = new Sprite("/ss_Spider.png", 1);
          Game.spiderSprite.setFrameOrder(zeroFrames);
          Game.spiderSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 22 -> {
        try {
          Game.bouncyChair2Sprite = new Sprite("/sf_BouncyChair2.png", 1);
          Game.bouncyChair2Sprite.setPlayMode(Sprite.PLAY_DEFAULT);
          Game.bouncyChair3Sprite = new Sprite("/sf_BouncyChair3.png", 1);
          Game.bouncyChair3Sprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 23 -> {
        try {
          Game.portraitSprite = new Sprite("/portrait_ALL.png", 6);
          Game.portraitSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 28 -> {
        try {
          Game.optionsSprite = new Sprite("/options.png", 9);
          Game.optionsSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
      case 30 -> {
        try {
          Game.bouncerStandSprite = new Sprite("/sf_BouncerStand.png", 1);
          Game.bouncerWalkingSprite = new Sprite("/ss_BouncerWalking.png", 2);
          Game.bouncerWalkingSprite.setFrameDelay(125);
          Game.bouncerStandSprite.allocStates(2);
          Game.bouncerWalkingSprite.allocStates(2);
        } catch (Exception x) {
        }
      }
      case 31 -> {
        try {
          Game.coleStandSprite = new Sprite("/sf_ColeStand.png", 1);
          Game.coleWalkingSprite = new Sprite("/ss_ColeWalking.png", 2);
          Game.coleWalkingSprite.setFrameDelay(125);
        } catch (Exception x) {
        }
      }
      case 32 -> {
        try {
          Game.jamesStandSprite = new Sprite("/sf_JamesStand.png", 1);
          Game.jamesWalkingSprite = new Sprite("/ss_JamesWalking.png", 2);
          Game.jamesWalkingSprite.setFrameDelay(125);
        } catch (Exception x) {
        }
      }
      case 33 -> {
        try {
          Game.leonardStandSprite = new Sprite("/sf_LeonardStand.png", 1);
          Game.leonardWalkingSprite = new Sprite("/ss_LeonardWalking.png", 2);
          Game.leonardWalkingSprite.setFrameDelay(125);
        } catch (Exception x) {
        }
      }
      case 34 -> {
        try {
          Game.iceSprite = new Sprite("/sf_Ice.png", 1);
        } catch (Exception x) {
        }
      }
      case 35 -> {
        try {
          Game.numbersImage = Image.createImage("/numbers.png");
        } catch (Exception x) {
        }
      }
      case 37 -> {
        try {
          Game.steamSprite = new Sprite("/ss_Steam.png", 2);
          Game.steamSprite.setFrameOrder(steamFrames);
          Game.steamSprite.setPlayMode(Sprite.PLAY_DEFAULT);
        } catch (Exception x) {
        }
      }
    }
    try {
      // Uses the pre-increment value, so the final step, 49, reports 98.
      this.progress = this.step * 2;
    } catch (Exception y) {
    }
    this.step++;
    // The check follows the increment, so step 49 is the last one whose case would run.
    if (this.step == 50) {
      this.loaded = true;
    }
  }

  /**
   * Returns true only when the whole file parses. Any exception, including a missing resource
   * (readByte on a null stream) or end of file, yields false. Regions already added to
   * Game.triggers stay there.
   */
  public final boolean loadLevel(String resPath) {
    try (InputStream sIS = getClass().getResourceAsStream(resPath)) {

      DataInputStream sDIS = new DataInputStream(sIS);

      // The loop runs typeCode - 1 times, e.g. 4 gives three regions. A value of 0 or 1 gives
      // none. Bytes above 127 read as negative and also give none.
      int typeCode = sDIS.readByte();

      for (int region = 1; region < typeCode; region++) {

        // A fresh region per pass. Game.region is static, so it is shared with the rest of the
        // game.
        Game.region = new TriggerRegion();

        // Shape codes 1 and 2 carry no bounds. Every other code is followed by four shorts, read
        // left to right in argument order.
        switch (sDIS.readByte()) {

          case 1:

          case 2:

            break;

          default:

            Game.region.addRegion(sDIS.readShort(), sDIS.readShort(), sDIS.readShort(), sDIS.readShort());
        }

        byte commandType = sDIS.readByte();
        switch (commandType) {

          case 0:
            // A signed byte: a count above 127 reads negative, the array allocation throws, and
            // loadLevel returns false.
            int effectCount = sDIS.readByte();

            int[] kinds = new int[effectCount];

            int[] effectX = new int[effectCount];

            int[] effectY = new int[effectCount];

            int[] values = new int[effectCount];
            int[] params1 = new int[effectCount];
            int[] params2 = new int[effectCount];

            // Each effect record is 11 bytes: byte kind, short x, short y, int value, then two
            // byte parameters.
            for (int t = 0; t < effectCount; t++) {

              kinds[t] = sDIS.readByte();

              effectX[t] = sDIS.readShort();

              effectY[t] = sDIS.readShort();

              values[t] = sDIS.readInt();

              params1[t] = sDIS.readByte();

              params2[t] = sDIS.readByte();

            }

            Game.region.loadEffects(kinds, effectX, effectY, values, params1, params2);

            break;

          case 1:
            int tileCount = sDIS.readByte();

            int[] tileX = new int[tileCount];

            int[] tileY = new int[tileCount];
            int[] tileIds = new int[tileCount];

            // Each tile record is 5 bytes: short x, short y, byte id.
            for (int t = 0; t < tileCount; t++) {

              tileX[t] = sDIS.readShort();

              tileY[t] = sDIS.readShort();

              tileIds[t] = sDIS.readByte();

            }

            Game.region.loadTiles(tileX, tileY, tileIds);

            break;

          // Commands 2, 10, 12, 13 and 14 carry one int payload.
          case 2:

          case 10:

          case 12:

          case 13:

          case 14:
            int[] singleArg = new int[1];

            singleArg[0] = sDIS.readInt();

            Game.region.setCommands(commandType, singleArg);

            break;

          // Command 11 carries two ints, in this order.
          case 11:
            int[] pairArgs = new int[2];

            pairArgs[0] = sDIS.readInt();

            pairArgs[1] = sDIS.readInt();

            Game.region.setCommands(commandType, pairArgs);

            break;

          default:
            // commands without a payload get an empty argument
            int[] emptyArg = new int[1];

            Game.region.setCommands(commandType, emptyArg);

            break;

        }

        // Game.region is replaced on every pass, so after the loop it refers to the last region
        // added.
        Game.triggers.add(Game.region);
      }

      // The spawn record is four ints (16 bytes) that follow the last region.
      int spawnX = sDIS.readInt();

      int spawnY = sDIS.readInt();

      int spawnExtra = sDIS.readInt();

      int spawnKind = sDIS.readInt();

      // Kinds 0 and 1 both become 256 and kind 2 becomes 261; any other value is passed on
      // unchanged.
      switch (spawnKind) {

        case 0:

          spawnKind = 256;

          break;

        case 1:

          spawnKind = 256;

          break;

        case 2:

          spawnKind = 261;

          break;

      }

      // Uses the same constant that followSprite receives on the next line.
      Game.effectPool.spawnDefault(spawnKind, spawnX, spawnY, 828758, spawnExtra);

      Game.cameraScroller.followSprite(828758);

      // The camera bounds are fixed and do not depend on the file's contents.
      Game.cameraScroller.setBounds(1, 1, 3072, 1536);
      return true;

    } catch (Exception ex) {

      return false;

    }

  }

  /**
   * Opcode payloads, in bytes: 1 and 2 take 6, 3 takes 7, 4 takes 8, 5 takes 3. Any other opcode
   * reads no payload, so the following byte is read as the next opcode. Each byte passes through
   * Math.abs, so -5 becomes 5 and -128 becomes 128. On any exception the trace is printed and the
   * grid keeps the operations applied so far. Edge resolution and the tileset build are then
   * skipped.
   */
  public final void loadTileMap(String resPath, int levelId) {
    try (InputStream sIS = getClass().getResourceAsStream(resPath)) {
      DataInputStream sDIS = new DataInputStream(sIS);
      this.tileOpIndex = -1;

      // Clears every cell; the first index is the column (256), the second the row (64).
      for (int i = 0; i < 256; i++) {
        for (int h = 0; h < 64; h++) {
          Game.levelData[i][h] = 0;
        }
      }

      // A signed short, so a negative count applies no operations.
      int opCount = sDIS.readShort();
      this.tileOpIndex = 0;

      while (this.tileOpIndex < opCount) {
        int op = sDIS.readByte();
        switch (op) {
          case 1, 2 -> applyTileOp(op, Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), 0, 0,
              Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()),
              0, Math.abs(sDIS.readByte()));
          // For opcode 3 the bytes land in x, y, h, off, val and idx; w, x2 and y2 stay 0.
          case 3 -> applyTileOp(op, Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), 0, 0, 0,
              Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()),
              Math.abs(sDIS.readByte()));
          case 4 -> applyTileOp(op, Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()),
              Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()),
              Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), 0,
              Math.abs(sDIS.readByte()));
          // For opcode 5 the bytes become x, y and off, so setTile writes column x, row y.
          case 5 -> applyTileOp(op, Math.abs(sDIS.readByte()), Math.abs(sDIS.readByte()), 0, 0, 0, 0,
              Math.abs(sDIS.readByte()), 0, 0);
          default -> {
          }
        }
        this.tileOpIndex++;
      }
      // Must follow every fill, since edge resolution reads neighbours in the finished grid.
      resolveTileEdges(levelId);
      loadTileset(levelId);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sets Game.fillTop on every call. Ids 10 to 12 assign cached images only when the id differs
   * from currentLevel. Only the cellar keeps a parallax background. Office and gig clear it, set
   * plainBackground and request garbage collection. Any exception leaves currentLevel unchanged,
   * so the next call for that id tries again.
   */
  private final void loadTileset(int a) {
    try {
      Game.fillTop = 65535;

      switch (a) {
        case 10:
          if (this.currentLevel != a) {
            if (this.cellarTiles == null) {
              this.cellarTiles = Image.createImage("/tiles_SABRINA_CELLAR.png");
            }

            if (this.parallaxImage == null) {
              this.parallaxImage = Image.createImage("/parallaxtile.png");
            }

            Game.tilesImage = this.cellarTiles;

            Game.backgroundImage = this.parallaxImage;

            Game.plainBackground = false;

          }
          break;
        case 11:
          if (this.currentLevel != a) {
            if (this.officeTiles == null) {
              this.officeTiles = Image.createImage("/tiles_SABRINA_OFFICE.png");
            }

            Game.tilesImage = this.officeTiles;

            Game.backgroundImage = null;

            Game.plainBackground = true;

            System.gc();

          }
          break;
        case 12:
          if (this.currentLevel != a) {

            if (this.gigTiles == null) {
              this.gigTiles = Image.createImage("/tiles_SABRINA_GIG.png");
            }

            Game.tilesImage = this.gigTiles;

            Game.backgroundImage = null;

            Game.plainBackground = true;

            System.gc();

          }
          break;

      }

      // Ids other than 10 to 12 skip the switch and build the view from whatever Game.tilesImage
      // already holds.
      Game.tileView = new TileLayerView(Game.maxViewCellX, Game.maxViewCellY, 9, 10, Game.tilesImage,

          Game.tileSize, Game.tileSize, 17, 105, 200);

      Game.tileView.fillColor = 3346773;

      switch (a) {
        case 12:
          // Only the gig tileset animates tiles: ids 25 and 28 each cycle through three
          // consecutive tiles every 250 units.
          Game.tileView.addAnimation(25, new int[] { 25, 26, 27 }, 250L);
          Game.tileView.addAnimation(28, new int[] { 28, 29, 30 }, 250L);
      }

      this.currentLevel = a;
    } catch (Exception ignored) {
    }
  }

  /**
   * Has no bounds check: pos outside 0 to 255 or h outside 0 to 63 throws, and loadTileMap catches
   * this and stops applying operations.
   */
  private final void setTile(int pos, int h, int value) {
    Game.levelData[pos][h] = (short) value;
  }

  /**
   * Fills the inclusive rectangle of columns x to w and rows y to h with a checkerboard. E.g. x=2,
   * y=3, w=4, h=3 fills row 3, columns 2 to 4. It does nothing when x > w or y > h.
   */
  private final void fillTileRange(int x, int y, int w, int h, int val1, int val2) {
    if (x <= w && y <= h) {
      for (int i = y; i < h + 1; i++) {
        fillAlternating(x, w, i, val1, val2);
      }
    }
  }

  /**
   * Fills column pos from row y1 to y2 with midVal, then overwrites the ends. E.g. pos=5, y1=2,
   * y2=5 gives rows 3 and 4 midVal, row 5 endVal and row 2 startVal. When y1 equals y2, startVal
   * is written last and wins. Column 0 is rejected because pos must be above 0.
   */
  private final void fillTileSpan(int pos, int y1, int y2, int endVal, int midVal, int startVal) {
    if (y1 > y2) {
      this.swapTemp = y1;
      y1 = y2;
      y2 = this.swapTemp;
    }
    // Checked after the swap, so reversed bounds are accepted but anything outside the 256 by 64
    // grid cancels the whole span.
    if (y1 < 0 || y2 >= 64 || y2 < 0 || y1 >= 64 || pos <= 0 || pos >= 256) {
      return;
    }
    for (int i = y1; i <= y2; i++) {
      Game.levelData[pos][i] = (short) midVal;
    }
    Game.levelData[pos][y2] = (short) endVal;
    Game.levelData[pos][y1] = (short) startVal;
  }

  /**
   * Writes row pos from column x to w. The value is chosen by the parity of row and column: on
   * even rows even columns get val1. Odd rows swap the pattern, e.g. row 3, column 4 gets val2.
   */
  private final void fillAlternating(int x, int w, int pos, int val1, int val2) {
    if (x > w) {
      this.swapTempRow = x;
      x = w;
      w = this.swapTempRow;
    }
    if (pos < 0 || pos >= 64 || x >= 256 || w <= 0) {
      return;
    }
    if (x < 0)
      x = 0;
    if (w > 256)
      w = 256;
    for (int i = x; i <= w; i++) {
      if ((pos & 1) == 0) {
        if ((i & 1) == 0) {
          Game.levelData[i][pos] = (short) val1;
        } else {
          Game.levelData[i][pos] = (short) val2;
        }
      } else if ((i & 1) == 0) {
        Game.levelData[i][pos] = (short) val2;
      } else {
        Game.levelData[i][pos] = (short) val1;
      }
    }
  }

  /**
   * Opcode 1 fills a checkerboard rectangle with off and idx. Opcode 3 fills a vertical span whose
   * start is idx, middle val and end off. Opcode 5 sets one tile to off.
   */
  private final void applyTileOp(int op, int x, int y, int x2, int y2, int w, int h, int off, int val, int idx) {
    switch (op) {
      case 1:
        fillTileRange(x, y, w, h, off, idx);
        break;
      case 2:
        if (x == w) {
          if (h < y) {

          }
        } else if (y == h) {
          if (x < w) {

          }
        }
        break;
      case 3:
        fillTileSpan(x, y, h, off, val, idx);
        break;
      case 4:
        break;
      case 5:
        setTile(x, y, off);
        break;
    }
  }

  /**
   * Acts only on levels 10 to 12. It scans rows 1 to 62 and, in each, columns from 255 down to 2,
   * replacing every tile of id 1 with an edge variant chosen from its neighbours. A neighbour
   * counts as solid when it is non-zero and at most 13. The scan runs right to left, so the right
   * neighbour has already been resolved when a tile is examined.
   */
  final void resolveTileEdges(int levelId) {
    int x = 0;
    int y = 0;
    int blockId = 0;

    // Only run for levels 10, 11, 12
    if (levelId == 10 || levelId == 11 || levelId == 12) {
      for (int tileY = 1; tileY < 63; tileY++) {
        for (int tileX = 255; tileX > 1; tileX--) {
          blockId = Game.levelData[tileX][tileY];
          if (blockId == 1) {
            // Solid above: the tile is an inner or right-side piece, depending on the left and
            // right neighbours.
            if (Game.levelData[tileX][tileY - 1] != 0 && Game.levelData[tileX][tileY - 1] <= 13) {
              // Left neighbours of 11 or 18 do not count as solid here, so such a tile falls
              // through to id 3.
              if (Game.levelData[tileX - 1][tileY] != 0 && Game.levelData[tileX - 1][tileY] <= 13
                  && Game.levelData[tileX - 1][tileY] != 11 && Game.levelData[tileX - 1][tileY] != 18) {
                // A right neighbour of 8 or 9 turns the tile into 13.
                if (Game.levelData[tileX + 1][tileY] != 9 && Game.levelData[tileX + 1][tileY] != 8) {
                  if (Game.levelData[tileX + 1][tileY] == 0 || Game.levelData[tileX + 1][tileY] > 13) {
                    Game.levelData[tileX][tileY] = 4;
                  } else if ((Game.levelData[tileX + 1][tileY] == 11 || Game.levelData[tileX + 1][tileY] == 12)
                      && Game.levelData[tileX][tileY - 1] == 4) {
                    Game.levelData[tileX][tileY] = 10;
                    Game.levelData[tileX][tileY - 1] = 2;
                  } else if ((Game.levelData[tileX + 1][tileY] == 11 || Game.levelData[tileX + 1][tileY] == 12)
                      && (Game.levelData[tileX][tileY - 1] == 6 || Game.levelData[tileX][tileY - 1] == 12)) {
                    Game.levelData[tileX][tileY] = 10;
                  }
                } else {
                  Game.levelData[tileX][tileY] = 13;
                }
              } else {
                Game.levelData[tileX][tileY] = 3;
              }
            } else if (Game.levelData[tileX - 1][tileY] != 0 && Game.levelData[tileX - 1][tileY] <= 13) {
              if (Game.levelData[tileX + 1][tileY] != 0 && Game.levelData[tileX + 1][tileY] <= 13) {
                Game.levelData[tileX][tileY] = 11;
                if (Game.levelData[tileX][tileY - 1] == 0) {
                  Game.levelData[tileX][tileY - 1] = 18;
                }
              } else {
                Game.levelData[tileX][tileY] = 12;
                Game.levelData[tileX][tileY - 1] = 19;
              }
            } else {
              // Neither above nor left is solid, so the tile becomes 5 and the cell above 17.
              Game.levelData[tileX][tileY] = 5;
              Game.levelData[tileX][tileY - 1] = 17;
            }
            // An empty cell below overrides the earlier choice: 8 with 6 above when above is 12, 8
            // with 7 above when above is 4, otherwise 9. E.g. a lone tile first set to 5 with 17
            // above ends as 9.
            if (Game.levelData[tileX][tileY + 1] == 0) {
              if (Game.levelData[tileX][tileY - 1] == 12) {
                Game.levelData[tileX][tileY] = 8;
                Game.levelData[tileX][tileY - 1] = 6;
              } else if (Game.levelData[tileX][tileY - 1] == 4) {
                Game.levelData[tileX][tileY] = 8;
                Game.levelData[tileX][tileY - 1] = 7;
              } else {
                Game.levelData[tileX][tileY] = 9;
              }
            }
          }
        }
      }
    }
  }
}
