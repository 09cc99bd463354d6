/*
 * Drives the game's front-end screens: menus, options, scrolling help and credits text, story
 * dialog pages between levels, and the wait screen shown before a level loads. The static
 * screenState chooses what paint draws and how the key handlers react (selectNext, selectPrevious,
 * onFireKey, onConfirmPress, handleSelect). cursor holds the highlighted 1-based row of
 * menuLabels[screenState]. Text screens go through showText, which wraps a string into
 * TileLayerView.wrappedLines and resets the scroll window that drawList draws and that scrollUp
 * and scrollDown move. Choosing a level leads through advanceSpeech or advanceDialog to
 * launchLevel, which only loads once paint has drawn the wait screen and set resourcesLoaded.
 * completeLevel then records progress in levelUnlocks and bestScores, saves it to the record
 * store, and may queue story pages.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu {

    /**
     * Group chosen on screen 7, set to cursor - 1 (0 to 3, where 3 is the bonus group). It selects
     * the row of levelUnlocks, introLines, dialogSoundIds and the level tables, and it is part of
     * the file names built by launchLevel.
     */
    public int levelIndex = 0;
    /**
     * Level within the group, set to cursor - 1 on screens 8 to 11. In the bonus group it is also
     * the index into bestScores. completeLevel moves it on to the next level.
     */
    public int selectedOption = 0;
    /**
     * Best bonus streak per bonus level. Each value is stored as a signed byte and always read
     * back with & 0xFF, so the range is 0 to 255. Entries 0 to 5 go into the save record.
     */
    public byte[] bestScores = { 0, 0, 0, 0, 0, 0 };
    /**
     * Flipped by row 2 of the options screen, and drawn with the icon at y 102. toggleMusic
     * compares it with musicPlaying on every paint.
     */
    public static boolean soundOn = true;
    /**
     * Flipped by row 1 of the options screen, and drawn with the icon at y 83.
     */
    public static boolean musicOn = true;
    /**
     * setPendingState stores 1 here (state 0 + 1) and clearPendingState stores 3. This class only
     * writes the value; it is read elsewhere.
     */
    public static int pendingState = 0;
    int screenWidth;
    int screenHeight;
    /**
     * Handshake between paint and launchLevel: paint sets it after drawing the wait screen (state
     * 54), and launchLevel clears it before loading, so every launch shows that screen first.
     */
    public boolean resourcesLoaded = false;
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Loaded lazily by drawLogo, and only while on the main menu. Set back to null on the wait
     * screen so its memory can be collected before a level loads.
     */
    public static Image logoImage;
    static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Current screen id. Values 0 to 11 also index menuLabels; 49 to 53 are text and dialog
     * screens drawn by drawList, 54 is the wait screen and 55 is in play, where paint does
     * nothing.
     */
    public static byte screenState = 0;
    /**
     * Highlighted menu row, 1-based, because element 0 of each menuLabels row is the screen title.
     * On screen 7, cursor - 1 indexes levelUnlocks; on screens 8 to 11 it indexes a column of
     * levelUnlocks.
     */
    public byte cursor = 1;
    /**
     * Index into buttonLabels for the left soft key, chosen by updateSoftKeys. Index 0 is the
     * empty label, so that key shows no text.
     */
    private int leftLabelIndex = 0;
    private int rightLabelIndex = 1;
    /**
     * Frames left to draw the "CHEAT ACTIVE" banner. paint decrements it by one per menu frame
     * until it reaches 0.
     */
    public int cheatTimer = 0;
    /**
     * Counts paint frames while bonusFlag is set. It resets every 16 frames, when two smoke puffs
     * are emitted.
     */
    private int animTimer = 0;
    /**
     * Progress per group: rows 0 and 1 have six entries (the sixth is the Spellcasting stage), and
     * rows 2 and 3 have five. 0 means locked, 1 open and 2 completed. Completed rows get the
     * optionsSprite frame 8 marker in the level lists. The row lengths add up to the 22 bytes
     * saveSettings packs.
     */
    public byte[][] levelUnlocks = { { 1, 1, 1, 1, 1, 0 }, { 1, 1, 1, 1, 1, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } };
    /**
     * Game.portraitSprite frame for each page of dialogLines, indexed the same way; 6 means no frame
     * is drawn. Each row must be at least as long as its dialogLines row.
     */
    private byte[][] hintSoundIds = { { 0, 3, 1, 2, 0, 2, 1, 2 }, { 0, 4, 0, 4, 1, 4, 0, 2, 1, 2, 0 }, { 0, 2, 1, 2, 0, 2 }, { 0 } };
    /**
     * Portrait frame for each introLines page, in the same layout as introLines (rows of 5 and 6
     * match). A value of 6 skips the portrait.
     */
    private byte[][] dialogSoundIds = { { 0, 2, 1, 2, 0 }, { 0, 2, 1, 2, 0, 2 } };    
    /**
     * Portrait frame for each storyLines page, one row per storyLines row, and each row at least
     * as long as its text row. A value of 6 draws no portrait; paint indexes it by activeLevel and
     * dialogIndex while inSpeech is set.
     */
    private byte[][] speechSoundIds = { 
        { 0, 2, 1 }, 
        { 0, 2 }, 
        { 0, 2, 1, 2 }, 
        { 2 }, 
        { 2, 6 }, 
        { 0, 3, 0, 2, 3, 0, 3, 6, 6 }, 
        { 5, 0, 5, 0, 5, 0, 5, 0, 2, 6, 6 }
    };    
    /**
     * True while a storyLines sequence started by completeLevel is showing. When it ends or is
     * skipped, the menu returns to savedScreen and savedCursor instead of launching a level.
     */
    private boolean inSpeech = false;
    /**
     * Menu screen and cursor that completeLevel picks to show after its story pages, for example 8
     * + levelIndex with the next level's row.
     */
    private byte savedScreen = 0;
    private byte savedCursor = 0;
    /**
     * Current page within the introLines, dialogLines or storyLines row. It is reset to 0 when a
     * sequence starts and incremented by one per advance.
     */
    private int dialogIndex = 0;
    private boolean dialogDone;
    /**
     * Row of dialogLines and hintSoundIds (set to levelIndex before a level) or of storyLines and
     * speechSoundIds (set by completeLevel). These two uses never overlap because inSpeech tells
     * them apart.
     */
    private int activeLevel = 0;
    /**
     * Screen that confirming the options screen returns to. The main menu sets 0, and launchLevel
     * sets 5 so options opened from pause go back to pause.
     */
    public byte nextScreen;
    /**
     * Screen that resuming from pause returns to. launchLevel sets it to 55, the in-play state.
     */
    public byte returnScreen;
    /**
     * Only its length is read here, as the point where flashIndex wraps back to 0.
     */
    private final int[] bounceOffsets = { 
        8388608, 8388608, 8388608, 8388608, 8388608, 8388608, 8388608, 8388608, 8388608, 9437184, 10485760, 11534336, 12582912, 13631488, 14680064, 
        15728640, 15728640, 15728640, 15728640, 14680064, 13631488, 12582912, 11534336, 10485760, 9437184 
    };
    private int flashIndex = 0;
    /**
     * Horizontal positions of the two sprites that run across the menu screens. A moves 5 px and B
     * 4 px per frame, and each turns around past one and a half screen widths either side. The
     * direction flags choose the step sign and the sprite's draw mode.
     */
    int layerAX = -10;
    int layerBX = -15;
    boolean layerADirection = true;
    boolean layerBDirection = true;
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Height of the title and text panel, taken from Sprite.screenHeight. Text pages run from y 75
     * to titleHeight - 20.
     */
    private static int titleHeight = Sprite.screenHeight;
    int textBaseline;
    /**
     * Four diagonal one-pixel offsets. Drawing a string once at each offset in the shadow colour,
     * then once in place, gives outlined text.
     */
    static int[][] shadowOffsets = { { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } };
    /**
     * Right edge for menu text, set to screenWidth - 16. drawShadowText anchors strings to it with
     * TOP|RIGHT (24).
     */
    private int textX;
    /**
     * Whether toggleMusic last started music. Because of it, toggleMusic acts only when soundOn
     * changes, not on every frame.
     */
    public static boolean musicPlaying = false;
    private RecordStore recordStore = null;
    /**
     * Save record layout, 31 bytes: [0] sound flag, [1] Game.difficulty, [2] music flag, [3..8]
     * bestScores[0..5], [9..30] levelUnlocks row by row (6 + 6 + 5 + 5 = 22 bytes). Growing any of
     * those arrays needs a bigger buffer, otherwise the packing loop throws and the catch in
     * saveSettings drops the whole write.
     */
    private byte[] saveBuffer = new byte[31];
    /**
     * Scroll window over TileLayerView.wrappedLines: firstVisible is inclusive and lastVisible
     * exclusive, with visibleCount the number of lines that fit and itemCount the total number of
     * wrapped lines. showText sets them, setFirstVisible and setLastVisible keep them in range,
     * and drawList reads them.
     */
    int firstVisible;
    int lastVisible;
    int visibleCount;
    int itemCount;
    /**
     * Height of one text line in smallFont. Each row advances lineHeight + lineSpacing pixels.
     */
    int lineHeight;
    int lineSpacing = 2;
    int listTop;
    int listBottom;
    /**
     * When set, drawList advances wobbleIndex once per drawn line and wobbleTick once per frame.
     * wobbleOffsets itself is only read here for its length, as the wrap point.
     */
    boolean animateList;
    int[] wobbleOffsets = { 0, 2, 4, 5, 6, 7, 6, 5, 4, 2, 0, -2, -4, -5, -6, -7, -6, -5, -4, -2 };
    int wobbleIndex;
    int wobbleTick;
    /**
     * Recomputed by drawList for text screens. The menu branch of paint draws up and down arrows
     * from them, so every exit from a text screen clears both flags to stop stale arrows appearing
     * on the menu.
     */
    boolean canScrollUp;
    boolean canScrollDown;
    /**
     * Scroll thumb size from showText. thumbSmall means the thumb moves 1 px per line instead of
     * 2; a value below 1 makes drawList draw a 3 px marker instead.
     */
    int thumbLength;
    boolean thumbSmall;
    int drawY;
    /**
     * Entity type that launchLevel spawns with id 21761 to carry platformTables: 20 for group 0,
     * 31 for group 1, 32 for group 2.
     */
    int spriteId;    
    /**
     * Goal point per level of group 1, copied into Game.goalX and Game.goalY by launchLevel. Five
     * entries, one per regular level.
     */
    private int[][] levelStartPositions = { { 456, 672 }, { 1032, 384 }, { 1608, 288 }, { 1416, 600 }, { 1872, 1152 } };
    public int[][][] lightTriangles = { 
        { { 683, 659, 707 }, { 228, 312, 312 }, { 1307, 1271, 1343 }, { 324, 408, 408 }, { 1787, 1751, 1823 }, { 444, 528, 528 } }, 
        { { 732, 696, 768 }, { 300, 384, 384 }, { 972, 936, 1008 }, { 132, 216, 216 }, { 1236, 1200, 1272 }, { 396, 480, 480 } }, 
        { { 708, 672, 744 }, { 636, 720, 720 }, { 684, 648, 720 }, { 444, 528, 528 }, { 1356, 1320, 1392 }, { 108, 192, 192 } }, 
        { { 252, 192, 312 }, { 108, 168, 168 }, { 708, 648, 768 }, { 108, 192, 192 }, { 1068, 1008, 1128 }, { 324, 408, 408 } }, 
        { { 1715, 1680, 1752 }, { 84, 168, 168 }, { 731, 672, 792 }, { 348, 456, 456 }, { 323, 264, 384 }, { 396, 528, 528 } } 
    };
    public int[][][] switchPositions = {
        
        {
            { 720, 264 },
            { 1152, 264 },
            { 1920, 288 },
            { 1944, 504 }
        },

        {
            { 792, 504 },
            { 432, 672 },
            { 1224, 168 },
            { 1488, 456 }
        },

        {
            { 504, 72 },
            { 936, 528 },
            { 672, 120 },
            { 1728, 288 }
        },

        {
            { 1656, 696 },
            { 1056, 144 },
            { 144, 120 },
            { 1320, 600 }
        },

        {
            { 1752, 384 },
            { 96, 288 },
            { 1632, 384 },
            { 144, 504 }
        }

    };
    /**
     * Waypoints per [group 0 to 2][level 0 to 4], each a list of {x, y} points. launchLevel gives
     * them to the entity with id 21761; every level here has a single point.
     */
    private int[][][][] platformTables = {
        
          // Cellar

        {
            {
            { 1824, 888 }
            },

            {
            { 264, 864 }
            },

            {
            { 864, 1152 }
            },

            {
            { 1128, 720 }
            },

            {
            { 1488, 768 }
            } 
        },

        // Floor

        {
            {
            { 792, 624 }
            },

            {
            { 408, 840 }
            },

            {
            { 1632, 480 }
            },

            {
            { 1584, 1104 }
            },

            {
            { 816, 1392 }
            } 
        },

        // Backstage

        {
            {
            { 1824, 600 }
            },

            {
            { 888, 624 }
            },

            {
            { 360, 552 }
            },

            {
            { 1512, 600 }
            },

            {
            { 1248, 576 }
            } 
        }

    };    
    /**
     * Waypoints per [group][level] for the entity spawned with id 21777. The number of points per
     * level varies from one to four.
     */
    private int[][][][] obstacleTables = {

        // Cellar

        {
            {
            { 1536, 744 }, 
            { 720, 432 }
            },

            {
            { 600, 840 }, 
            { 672, 504 }
            },

            {
            { 648, 1008 }, 
            { 336, 744 }
            },

            {
            { 672, 480 }, 
            { 2496, 432 }, 
            { 1176, 384 }, 
            { 2232, 360 }
            },

            {
            { 912, 528 }, 
            { 312, 336 }, 
            { 2064, 408 }
            }
        },

        // Floor

        {
            {
            { 780, 528 },
            { 1056, 288 }            
            },

            {
            { 360, 120 }
            },

            {
            { 2208, 288 },
            { 624, 504 }            
            },

            {
            { 1632, 432 },
            { 1056, 504 }            
            },

            {
            { 168, 792 }            
            }
        },

        // Backstage

        {
             {
            { 552, 264 }
            },

            {
            { 1080, 504 }, 
            { 768, 96 }
            },

            {
            { 1368, 168 }, 
            { 528, 552 }
            },

            {
            { 936, 216 }
            },

            {
            { 480, 168 }
            }
        }

    };
    /**
     * Waypoints per [group][level] for the entity spawned with id 21778.
     */
    private int[][][][] hazardTables = {
        
        // Cellar

        {
            {
             { 744, 816 }, 
             { 1080, 672 }
            },
            
            {
             { 696, 1008 }, 
             { 576, 264 }
            },
            
            {
             { 1560, 1152 }, 
             { 456, 744 }
            },
            
            {
             { 1248, 168 }, 
             { 2136, 576 }, 
             { 1704, 216 }, 
             { 1992, 672 }
            },
            
            {
             { 1848, 624 }, 
             { 1584, 480 }, 
             { 2280, 360 }
            }
        },

        // Floor
      
        {
            {
             { 264, 504 }
            },
            
            {
             { 216, 648 }
            },
            
            {
             { 2208, 288 }, 
             { 360, 456 }
            },
            
            {
             { 336, 672 }, 
             { 2448, 768 }
            },
            
            {
             { 1704, 1152 }, 
             { 552, 672 }
            }
        },

        // Backstage
      
        {
            {
             { 552, 264 }
            },
            
            {
             { 456, 504 }, 
             { 1320, 480 }
            },
            
            {
             { 144, 168 }, 
             { 1056, 96 }
            },
            
            {
             { 1152, 384 }, 
             { 312, 144 }
            },
            
            {
             { 1344, 480 }, 
             { 1800, 504 }
            }
        }
         
    };
    /**
     * Waypoints per [group][level] for the entity spawned with id 21779.
     */
    private int[][][][] switchTables = {
        
        // Cellar
        
        {
            {
             { 1272, 660 }, 
             { 2184, 444 }, 
             { 528, 732 }
            },
            
            {
             { 408, 768 }, 
             { 312, 912 }, 
             { 552, 912 }, 
             { 960, 624 }
            },
            
            {
             { 744, 1008 }, 
             { 1428, 1008 }, 
             { 984, 744 }, 
             { 312, 648 }
            },
            
            {
             { 1464, 408 }, 
             { 1920, 624 }, 
             { 912, 624 }, 
             { 1152, 336 }
            },
            
            {
             { 816, 528 }, 
             { 1608, 576 }, 
             { 2208, 480 }, 
             { 1020, 72 }, 
             { 432, 72 }
            }
        },

        // Floor
        
        {
            {
             { 840, 432 }
            },
            
            {            
             { 624, 240 }
            },
            
            {
             { 2064, 672 }
            },
            
            {
             { 1056, 504 },
             { 1056, 504 }
            },
            
            {
             { 168, 1248 },
             { 1248, 528 }
            }
        },

        // Backstage
        
        {
            {
             { 600, 260 }
            },
            
            {
             { 264, 648 },
             { 1056, 168 }
            },
            
            {
             { 408, 576 },
             { 1296, 408 }
            },
            
            {
             { 1920, 720 },
             { 2208, 192 },
             { 816, 240 }
            },
            
            {
             { 1728, 264 },
             { 360, 168 },
             { 504, 552 }
            }
        }
         
    };
    /**
     * Waypoints per [group][level] for the entity spawned with id 21780. launchLevel reads them
     * only for groups 0 and 1, so the group 2 entry is empty.
     */
    private int[][][][] enemyTables = {
        
        // Cellar
        
        {
            {
             { 1272, 600 },
             { 1632, 552 },
             { 1536, 888 },
             { 864, 840 }
            },
            
            {
             { 864, 480 },
             { 120, 456 },
             { 600, 864 },
             { 648, 1008 }
            },
            
            {
             { 672, 864 },
             { 1440, 960 }
            },
            
            {
             { 768, 432 },
             { 1704, 720 }
            },
            
            {
             { 864, 576 },
             { 1200, 768 },
             { 1584, 648 },
             { 2160, 288 }
            }
        },

        // Floor
        
        {
            {
             { 1152, 624 },
            },            
            
            {
             { 720, 456 },
             { 288, 864 }
            },            
            
            {
             { 792, 672 }
            },
            
            {
             { 1200, 744 },
             { 1536, 360 }
            },
            
            {
             { 792, 1080 },
             { 1968, 744 }
            }
        },

        // Backstage
        
        { }
        
    };
    /**
     * Waypoints per [group][level] for the entity spawned with id 21762. As with enemyTables, only
     * groups 0 and 1 are read.
     */
    private int[][][][] bounceTables = {
        
        // Cellar
        
        {
            {
             { 1788, 648 },
             { 1992, 456 },
             { 912, 576 }
            },
            
            {
             { 432, 960 },
             { 912, 672 },
             { 240, 456 }
            },
            
            {
             { 960, 1056 },
             { 348, 696 },
             { 1464, 744 }
                },
            
            {
             { 1272, 432 },
             { 1896, 408 },
             { 672, 384 }
                },
            
            {
             { 1560, 648 },
             { 1860, 576 },
             { 324, 264 }
                }
                
        },
                
        // Floor
        
        {
            {
             { 1080, 480 },
             { 1248, 408 },
             { 516, 264 }
            },            
            
            {
             { 840, 744 },
             { 456, 480 },
             { 168, 336 }
            },            
            
            {
             { 2328, 240 },
             { 2040, 432 },
             { 1200, 672 },
            },
            
            {
             { 2304, 696 },
             { 1152, 312 },
             { 648, 696 },
            },
            
            {
             { 876, 1200 },
             { 552, 864 },
             { 1920, 1080 },
            }
        },
                
        // Backstage
        
        { }        
                
    };

    /**
     * Set by completeLevel when the last group 2 level is completed. While it is set, paint emits
     * smoke particles over the story pages.
     */
    boolean bonusFlag;
    /**
     * Set by completeLevel when selectedOption runs past the end of its group, meaning the group's
     * last entry (Spellcasting, for groups 0 and 1) was the one just finished.
     */
    boolean levelComplete;

    /**
     * One row per screenState from 0 to 11. Element 0 is the title and the rest are the selectable
     * rows, so each row's length bounds cursor. handleSelect overwrites element 0 of rows 8 to 11
     * with the chosen group's name from row 7. Rows 2 and 3 only hold a blank title, because those
     * screens are text pages.
     */
    public static final String[][] menuLabels = {
         
        { "", "Play", "Options", "Help", "About", "Quit" },
        { "OPTIONS", "Sound FX", "Music", "Difficulty" },
        { "" },
        { "" },
        { "QUIT", "Yes", "No" },
        { "PAUSED", "Resume", "Settings", "End Game" },
        { "END GAME", "Confirm" },
        { "", "HOME", "SCORCH", "MYTH GIG", "BONUS" },
        { "", "Cellar Area 1", "Cellar Area 2", "Cellar Area 3", "Cellar Area 4", "Cellar Area 5", "Spellcasting" },
        { "", "Floor 1", "Floor 2", "Floor 3", "Floor 4", "Floor 5", "Spellcasting" },
        { "", "Backstage 1", "Backstage 2", "Backstage 3", "Backstage 4", "Backstage 5" },
        { "", "Bounce 1", "Bounce 2", "Bounce 3" }

    };

    /**
     * Indexed by Game.difficulty, which handleSelect cycles through 0, 1 and 2.
     */
    public static final String[] difficultyNames = { "EASY", "NORMAL", "HARD" };
    /**
     * Soft key captions, chosen by updateSoftKeys and drawList. Index 0 is empty, so that key
     * shows nothing.
     */
    public static final String[] buttonLabels = { "", "Back", "Select", "OK", "Change", "Begin", "Skip", "More" };
    /**
     * Text of the About screen (state 3), ending with Game.version.
     */
    public static final String copyrightText = "Sabrina The Teenage Witch* *TM Harbor Press Group, Inc.* *\u00a9  2004 Meadowlight Media.* *All Rights Reserved.* *V" + Game.version;

    /**
     * Pages shown by advanceDialog before a Spellcasting stage, one row for each of groups 0 and
     * 1, with portraits from dialogSoundIds.
     */
    public static final String[][] introLines = {
        
        {
            "I've now got five runes from the cellar.",
            "Excellent!  I'll show you how to use them to cast one half of a powerful spell.* *You will have to remember what I show you and then repeat it to cast the spell.",
            "This sounds really tough!",
            "It's really very easy - I'll show you the sequence of UP, DOWN, LEFT, and RIGHT movements and you just repeat them back to me.* *We will have to do this once for each rune.",
            "OK!  I hope this works."
        },

        {
            "Well done, Salem!  You've found five runes that were hidden in the Scorch building.",
            "Excellent!  Now I can show you the second half of the spell.* *You will have to remember what I show you and then repeat it to cast the spell.",
            "This sounds really tough!",
            "It's really very easy - I'll show you the sequence of UP, DOWN, LEFT, and RIGHT movements and you just repeat them back to me.* *We will have to do this once for each rune.",
            "OK!  I hope this works.",
            "Trust me."
        }

    };
    
    /**
     * Pages queued by completeLevel, with the row chosen by its local dialogIndex: 0 and 2 after a
     * regular level of group 0 or 1, 1 and 3 when those groups are finished, 4 after one
     * Spellcasting stage, 5 after both, and 6 after the last backstage level.
     */
    public static final String[][] storyLines = {
        
        {
            "OK, Salem - I've got the three rune pieces.",
            "Well done - I can take them away and make a complete rune.* *You should search other areas of the cellar for more runes.",
            "OK, I will."
        },

        {
            "Here are the pieces from the fifth cellar rune - I don't think there are any more pieces in the cellar.",
            "These five should be enough for me to show you how to cast half of the spell!"
        },

        {
            "Well - I've finished my days work.* *Did you manage to find a rune?",
            "It took me all day, but I managed to find one!",
            "That's great news!  Thanks, Salem.",
            "I'll come back to work with you on another day to search for more."
        },

        {
            "I managed to find a fifth rune in Scorch - I have enough to show you how to cast half of the spell now!"
        },

        {
            "Well done, Sabrina!* *You have used these runes to cast the first half of the spell that will convince Roxy and Morgan to let you go to the gig!",
            "You have unlocked new Salem animations and a new bonus level."
        },

        {
            "We've done it!* *We have cast the spell over Roxy and Morgan - they must let me go to the gig now.",
            "Sabrina, did you really think that you could cast such a weak spell over us?",
            "Weak spell?!  Salem said it would be powerful!",
            "Well - it's not the first time I've been wrong.* *You're on your own here Sabrina, I've gotta go catch some mice or something...",
            "We didn't know that going to this gig meant so much to you, Sabrina.* *I suppose that if you promised to be careful it would be OK to let you go...",
            "Oh thanks so much, you guys!* *You're the best!",
            "OK, you had better get moving before we change our minds!",
            "The Gig is now available to you.",
            "You have unlocked new Salem animations and a new bonus level."
        },

        {
            "I think that's the best interview I've ever had!",
            "You have no idea how much I had to go through to get here!",
            "Well, I'd say it was worth it wouldn't you?",
            "Definately!",
            "Here - take these tickets.  They're for front row seats at the gig!",
            "Thanks!",
            "I've got to get out on stage now - it was really great talking with you.  We should do it again some time!",
            "OK!  That would be great!",
            "We should get you to your seat - you wouldn't want to miss the show...",
            "CONGRATULATIONS!* *You have completed Sabrina The Teenage Witch - Starbound.* *You should try playing with the difficulty set to HARD - expert players like you need a bigger challenge"
        }

    };

    /**
     * Pages shown by advanceSpeech before a level, one row per group. Row 3 has one page, and the
     * bonus level's best score is appended to it.
     */
    public static final String[][] dialogLines = {

        {
            "I just heard on the radio that hot new band Myth is playing a surprise gig near here - this is a great chance for me to get an interview for Scorch!",
            "There\u2019s no way we can let you go to this concert.  It\u2019s too risky - those gigs can get really wild and it\u2019s no place for a young lady!",
            "I\u2019ve got to figure out a way to convince Roxy and Morgan to let me go to the concert.",
            "When I was in the cellar the other day, I saw some broken pieces of a magic rune.  I think I can repair the pieces and make a working rune.* *If we could find ten runes, perhaps we could create a spell to convince Roxy and Morgan to let you go.* *They might try to stop you by draining your magic powers, so you should avoid them at all costs because if you run out of magic you can\u2019t cast any spells!",
            "If they do try to stop me, at least I have some spells of my own which will let me slip past them.",
            "If you run out of magic powers come and find me and I\u2019ll give you some more.",
            "Thanks, Salem!  I'm going to go find those rune pieces!",
            "When you have all three pieces, bring them to me and I'll help you repair the rune."
        },

        {
            "I really need to keep searching for runes, but if I don't come to work I could lose my job.",
            "What are you so flustered about?",
            "Myth are in town and I want to get an interview, if only I can convince Roxy and Morgan to let me go.",
            "No way!  We were going to interview Myth!",
            "But I should do the interview, because I've been covering the band since they started!",
            "Oh yeah?  Well, we'll see about that!",
            "Oh dear - I don't think the guys are happy with the idea of me interviewing Myth!",
            "Never mind them - I can sense some power runes around here somewhere.* *You carry on doing your work for Annie while I go searching.",
            "That's great news that you can sense a rune!  I've just got to collect three reports for Annie, and I'm finished for the day.",
            "Good luck with that - I'm going off to search for these runes for you.",
            "Thanks, Salem.* *Cole, James and Leonard don't look too happy though - I should stay out of their way.* *But if they do try to stop me, I have a spell that should cool them down a little bit."
        },

        {
            "We're backstage at the gig.  We must be really close to the band now, and close to getting my interview.",
            "Don't celebrate too soon - it looks like the band have a lot of bouncers protecting them.",
            "I'll just have to sneak around them.",
            "I can see three really bright stage lights near here - unless you can find a way to turn them off the bouncers will easily see you!",
            "Yeah, I see what you mean.  Well - there must be power switches around here somewhere for those lights - I'm going to go and find them.",
            "Good luck!  And remember - stay away from those bouncers!"
        },

        {
            "It's time to see how athletic I can be!* *I wonder how many times I can jump between these chairs without touching the floor?* *(when you are finished, you may leave the play area by either side)* *My best attempt so far is:*"
        }

    };

    /**
     * Stores state + 1, so the only call here, with state 0, leaves 1. changeState is not read.
     */
    static final void setPendingState(int state, boolean changeState) {
        pendingState = state + 1;
     }

    /**
     * Called on resume from pause, at launch, and when sound is switched off.
     */
    static final void clearPendingState() {
        pendingState = 3;
     }

    /**
     * Settings are loaded first, so the saved sound, music, difficulty and progress are in place
     * before the first paint. Any exception is printed and the object is still built, with default
     * field values.
     */
    public GameMenu(int screenWidth, int screenHeight) {
        try {
            loadSettings();
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            textX = this.screenWidth - 16;
        } catch (Exception err) {
            err.printStackTrace();
         }
     }

    /**
     * Steps through introLines[levelIndex]. start resets to page 0; every later call moves one
     * page on and flips the state between 52 and 53, which are handled alike everywhere. Once the
     * index passes the last page, launchLevel runs instead of showing text. For example, the row
     * for group 0 has five pages, so the fifth advance launches.
     */
    private final void advanceDialog(boolean start) {
        if (start) {
            dialogIndex = 0;
            screenState = 52;
            dialogDone = false;
        } else {
            if (screenState == 52) {
                screenState = 53;
            } else {
                screenState = 52;
             }
            dialogIndex++;
            if (dialogIndex >= introLines[levelIndex].length) {
                dialogDone = true;
             }
         }
        if (dialogDone) {
            launchLevel();
        } else {
            showText(introLines[levelIndex][dialogIndex], 75, titleHeight - 20, true);
         }
     }

    /**
     * Steps through either storyLines[activeLevel] (inSpeech) or dialogLines[activeLevel]. At the
     * end of a story sequence it restores the saved menu screen and cursor and returns. At the end
     * of a pre-level sequence it launches the level.
     */
    private final void advanceSpeech(boolean start) {
        if (start) {
            dialogIndex = 0;
            screenState = 52;
            dialogDone = false;
        } else {
            if (screenState == 52) {
                screenState = 53;
            } else {
                screenState = 52;
             }
            dialogIndex++;
            if (inSpeech) {
                if (dialogIndex >= storyLines[activeLevel].length) {
                    screenState = savedScreen;
                    cursor = savedCursor;
                    inSpeech = false;
                    return;
                 }
            } else {
                if (dialogIndex >= dialogLines[activeLevel].length) {
                    dialogDone = true;
                 }
             }
         }
        if (dialogDone) {
            launchLevel();
        } else {
            if (inSpeech) {
                showText(storyLines[activeLevel][dialogIndex], 75, titleHeight - 20, true);
            } else if (levelIndex == 3) {
                // The bonus text ends with the current best for the chosen bonus level, read
                // unsigned. A stored byte of -56, for example, shows as 200.
                showText(dialogLines[3][dialogIndex] + (bestScores[selectedOption] & 0xFF), 75, titleHeight - 20, true);
            } else {            
                showText(dialogLines[activeLevel][dialogIndex], 75, titleHeight - 20, true);
             }
         }
     }

    /**
     * Does nothing on the wait and in-play states. On text states it scrolls one line; on menus it
     * moves the cursor down and wraps past the last row back to row 1. On the main menu, whose row
     * has six entries, cursor 5 becomes 6 equal to the length and so goes back to 1.
     */
    public final void selectNext() {
        if (screenState == 54 || screenState == 55) return;
        if (screenState == 3 || screenState == 2 || screenState == 52 || screenState == 53 || screenState == 50 || screenState == 51 || screenState == 49) {
            scrollDown();
        } else {
            if (++cursor == menuLabels[screenState].length) {
                cursor = 1;
             }
         }
     }

    /**
     * Mirror of selectNext: from row 1 the cursor drops to 0, which wraps it to the last row,
     * length - 1.
     */
    public final void selectPrevious() {
        if (screenState == 54 || screenState == 55) return;
        if (screenState == 3 || screenState == 2 || screenState == 52 || screenState == 53 || screenState == 50 || screenState == 51 || screenState == 49) {
            scrollUp();
        } else {
            if (--cursor == 0) {
                cursor = (byte)(menuLabels[screenState].length - 1);
             }
         }
     }

    /**
     * Back and confirm handling. Most cases return to the screen the current one was entered from,
     * and put the cursor on the row that led there (for example, About returns to the main menu at
     * row 4).
     */
    public final void onConfirmPress() {
        if (screenState == 0 || screenState == 55) return;
        switch (screenState) {
            case 50:
            case 51:
            case 3:
                canScrollUp = false;
                canScrollDown = false;
                screenState = 0;
                cursor = 4;
                return;
            case 1:
                // Confirming options saves at once, so changes to sound, music and difficulty
                // persist even if the game is left from the screen it returns to.
                screenState = nextScreen;
                saveSettings();
                if (nextScreen == 0) {
                    cursor = 2;
                } else {
                    cursor = 2;
                 }
                return;
            case 7:
                screenState = 0;
                cursor = 1;
                return;
            case 2:
                canScrollUp = false;
                canScrollDown = false;
                screenState = 0;
                cursor = 3;
                return;
            case 52:
            case 53:
                // Story pages always advance as a story, even if Game.spellcastStage is still set;
                // otherwise that flag decides between intro pages and pre-level pages.
                if (inSpeech) {
                    advanceSpeech(false);
                } else if (Game.spellcastStage) {
                    advanceDialog(false);
                } else {
                    advanceSpeech(false);
                 }
                return;
            case 5:
                // Resume from pause: music is stopped through pendingState, the stored in-play
                // screen is restored, MainCanvas goes to state 4 and the game's input flags are
                // cleared so the key press that resumed play does not also act in the game.
                clearPendingState();
                screenState = returnScreen;
                cursor = 1;
                MainCanvas.state = 4;
                Game.fireKey = false;
                Game.resetFlags();
                return;
            case 4:
                screenState = 0;
                cursor = 5;
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                // Back from a group's level list to the group list, with the cursor on that group
                // (levelIndex + 1).
                screenState = 7;
                cursor = (byte)(levelIndex + 1);
                return;
         }
     }

    /**
     * On the help page, the second credits page and dialog pages, the fire key acts like the
     * confirm key, so it leaves the text or turns the page. Every other screen treats it as a
     * selection.
     */
    public final void onFireKey() {
        switch (screenState) {
            case 2:
            case 51:
            case 52:
            case 53:
                onConfirmPress();
                return;
            default:
                handleSelect();
         }
     }

    /**
     * Acts on the highlighted row of the current screen. The steps that open a text page set the
     * new screenState first and then call showText, which resets the scroll window for it.
     */
    public final void handleSelect() {
        if (screenState == 55) return;
        switch (screenState) {
            case 50:
                // From the first credits page (50) to the second (51).
                canScrollUp = false;
                canScrollDown = false;
                screenState = 51;
                cursor = 1;
                showText("www.quillmoor.example* *Starbound (c) Quillmoor Games Ltd. 2004* *help@publisher.example* *Programming*Alex Carter*Sam Porter* *Art*Jordan Reed* *", 75, titleHeight - 20, true);
                return;
            case 0:
                // Main menu rows 1 to 5: group list, options (returning to the main menu), help
                // text, About text, and quit confirmation after saving.
                if (cursor == 1) {
                    screenState = 7;
                    cursor = 1;
                } else if (cursor == 2) {
                    nextScreen = 0;
                    screenState = 1;
                    cursor = 1;
                } else if (cursor == 3) {
                    screenState = 2;
                    cursor = 1;
                    showText("Sabrina The Teenage Witch: Starbound* *Move Sabrina left and right with the directional pad.* *Double-tap in a direction to start running.* *To leap in the direction you are facing, press any of these keys: UP <1> <2> <3>* *Sabrina will climb or grab anything within her reach automatically.* *If you are standing near a ledge with your back to it, you may press DOWN to climb down and hang from that ledge.* *When hanging from a ledge press UP to clamber onto the platform above, press DOWN to drop to the floor, and press either LEFT or RIGHT as appropriate to drop in that direction.* *Press FIRE, <LEFT SOFTKEY>, or <5> to cast a magic spell in front of yourself - anything caught in this spell will be rendered harmless for a few seconds.* *In the CELLAR you must find the three magic rune pieces and take them to Salem.* *In the OFFICE you must find each of the three notebooks and take them to Annie's office one at a time.* *At the GIG you must flip all three switches to turn off the security lights backstage so that you can interview the lead singer of Myth.* *When searching for runes, notepads, and switches there is a compass indicator that tells you where you can find the closest one.* *You can attempt the CELLAR and OFFICE levels in any order.* *There are some objects that can be moved and bounced on to reach higher ledges.  Bouncing repeatedly on these objects allows you to reach even greater heights.", 75, titleHeight - 20, true);
                } else if (cursor == 4) {
                    screenState = 3;
                    cursor = 1;
                    showText(copyrightText, 75, titleHeight - 20, true);
                } else if (cursor == 5) {
                    saveSettings();
                    screenState = 4;
                    cursor = 1;
                 }
                return;
            case 1:
                // Options rows toggle in place; the icons and difficulty name are redrawn by
                // paint. Difficulty cycles 0, 1, 2, 0.
                if (cursor == 1 ) {
                    musicOn = !musicOn;
                 }
                if (cursor == 2 ) {
                    soundOn = !soundOn;
                 }
                if (cursor == 3 ) {
                    Game.difficulty++;
                    if (Game.difficulty > 2) {
                        Game.difficulty = 0;
                        return;
                     }
                 }
                return;
            case 3:
                canScrollUp = false;
                canScrollDown = false;
                screenState = 50;
                cursor = 1;
                showText("Designed and Developed by Quillmoor Games", 75, titleHeight - 20, true);
                return;
            case 4:
                // On the quit screen, only row 2 acts here, and it returns to the main menu
                // through onConfirmPress.
                if (cursor == 2) {
                    onConfirmPress();
                 }
                return;
            case 5:
                // Pause rows: 1 resumes play, 2 opens options (nextScreen is still 5 from
                // launchLevel, so confirming returns here), and 3 ends the game and returns to the
                // main menu.
                if (cursor == 1) {
                    clearPendingState();
                    screenState = returnScreen;
                    cursor = 1;
                    MainCanvas.state = 4;
                    Game.fireKey = false;
                    Game.resetFlags();
                    return;
                } else if (cursor == 2) {
                    screenState = 1;
                    cursor = 1;
                    return;
                } else if (cursor == 3) {
                    Game.spellcastStage = false;
                    screenState = 0;
                    cursor = 1;
                    selectedOption = 0;
                    return;
                 }
                return;
            case 7:
                // A group opens only if its first entry is unlocked. levelIndex 3 maps to screen
                // 11, which is also 8 + 3, so both branches give 8 + levelIndex.
                if (levelUnlocks[cursor - 1][0] != 0) {
                    levelIndex = cursor - 1;
                    // The chosen group's name becomes the title of its level list; for levelIndex
                    // 3 that is row 11 getting the bonus group's name.
                    menuLabels[8 + levelIndex][0] = menuLabels[7][cursor];
                    if (levelIndex == 3) {
                        screenState = 11;
                    } else {
                        screenState = (byte)(8 + levelIndex);
                     }
                    cursor = 1;
                 }
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                selectedOption = cursor - 1;
                // Locked rows do nothing. The sixth entry of groups 0 and 1 starts the
                // Spellcasting intro; every other level starts its pre-level pages for activeLevel
                // = levelIndex.
                if (levelUnlocks[levelIndex][selectedOption] != 0) {
                    if (levelIndex < 3 && selectedOption == 5) {
                        Game.spellcastStage = true;
                        advanceDialog(true);
                    } else {
                        Game.spellcastStage = false;
                        if (screenState == 11) {
                            activeLevel = levelIndex;
                        } else {
                            activeLevel = levelIndex;
                         }
                        advanceSpeech(true);
                     }
                 }
                return;
            case 52:
            case 53:
                // Skip: on story pages it returns to the saved menu position; on pre-level or
                // intro pages it goes straight to launchLevel.
                canScrollUp = false;
                canScrollDown = false;
                if (inSpeech) {
                    screenState = savedScreen;
                    cursor = savedCursor;
                    inSpeech = false;
                } else {
                    launchLevel();
                 }
                return;
            case 49:
                // Leaving the bonus score page returns to the bonus level list, or otherwise to
                // the group list with the cursor on the current group.
                if (levelIndex == 3) {
                    screenState = 11;
                    cursor = 1;
                } else {
                    screenState = 7;
                    cursor = (byte)(levelIndex + 1);
                 }
                canScrollUp = false;
                canScrollDown = false;
                return;
         }
     }

    /**
     * Sets the left and right soft key captions for the current screen. On the group and level
     * lists the left key reads "Select" only when the highlighted row is unlocked, and is blank
     * otherwise.
     */
    private final void updateSoftKeys() {
        switch (screenState) {
            case 49:
                leftLabelIndex = 3;
                rightLabelIndex = 0;
                return;
            case 50:
                leftLabelIndex = 7;
                rightLabelIndex = 1;
                return;
            case 51:
                leftLabelIndex = 0;
                rightLabelIndex = 1;
                return;
            case 0:
                leftLabelIndex = 2;
                rightLabelIndex = 0;
                return;
            case 1:
                leftLabelIndex = 4;
                rightLabelIndex = 1;
                return;
            case 2:
                leftLabelIndex = 0;
                rightLabelIndex = 1;
                return;
            case 3:
                leftLabelIndex = 7;
                rightLabelIndex = 1;
                return;
            case 7:
                if (levelUnlocks[cursor - 1][0] != 0) {
                    leftLabelIndex = 2;
                } else {
                    leftLabelIndex = 0;
                 }
                rightLabelIndex = 1;
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                if (levelUnlocks[levelIndex][cursor - 1] != 0) {
                    leftLabelIndex = 2;
                } else {
                    leftLabelIndex = 0;
                 }
                rightLabelIndex = 1;
                return;
            case 52:
            case 53:
                leftLabelIndex = 6;
                rightLabelIndex = 7;
                return;
            default:
                leftLabelIndex = 2;
                rightLabelIndex = 1;
                return;
         }
     }

    /**
     * Draws the title banner, then the logo at (10, 50) with TOP|LEFT (20). While the image is
     * missing it is loaded only on the main menu; a failed load leaves it null, so the next main
     * menu frame tries again.
     */
    public static final void drawLogo(Graphics graphics) {
        drawTitle(graphics);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 10, 50, 20);
        } else if (screenState == 0) {
            try {
                logoImage = Image.createImage("/logoMain.png");
            } catch (Exception err) {
             }
         }
     }

    /**
     * Draws the two title lines centred on x 88 with HCENTER|TOP (17). Each line is first drawn 25
     * times in a dark colour at every offset from -2 to 2 in both axes, to make a thick outline,
     * and then once in its bright colour. The font is switched back to menuFont afterwards.
     */
    public static final void drawTitle(Graphics graphics) {
        graphics.setFont(titleFont);
        graphics.setColor(24, 0, 96);
        graphics.fillRect(0, 0, 176, titleHeight);
        for (int dx = -2; dx < 3; dx++) {
            for (int dy = -2; dy < 3; dy++) {
                graphics.setColor(100, 100, 0);
                graphics.drawString("S A B R I N A", 88 + dx, 4 + dy, 17);
                graphics.setColor(128, 64, 64);
                graphics.drawString("S T A R B O U N D", 88 + dx, 24 + dy, 17);
             }
         }
        graphics.setColor(255, 255, 0);
        graphics.drawString("S A B R I N A", 88, 4, 17);
        graphics.setColor(255, 144, 160);
        graphics.drawString("S T A R B O U N D", 88, 24, 17);
        graphics.setFont(menuFont);
     }

    /**
     * Redraws the whole screen for the current state each frame, and starts or stops music through
     * toggleMusic first. Text states go through drawList plus a portrait; the wait state draws its
     * notice and returns; all other states draw the logo, running sprites, soft keys and the rows
     * of menuLabels.
     */
    public final void paint(Graphics graphics) {
        if (screenState == 55) return;
        toggleMusic();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (screenState == 3 || screenState == 2 || screenState == 52 || screenState == 53 || screenState == 50 || screenState == 51 || screenState == 49) {
            drawList(graphics);
            if (screenState == 52 || screenState == 53) {
                if (inSpeech) {
                    // The portrait table depends on which sequence is showing: speechSoundIds for
                    // story pages, dialogSoundIds for Spellcasting intros and hintSoundIds for
                    // pre-level pages. In all three, frame 6 means no portrait.
                    if (speechSoundIds[activeLevel][dialogIndex] != 6) {
                        Game.portraitSprite.setFrame(speechSoundIds[activeLevel][dialogIndex]);
                        Game.portraitSprite.setPosition(19, 72);
                        Game.portraitSprite.paint(graphics);
                     }
                } else if (Game.spellcastStage) {
                    if (dialogSoundIds[levelIndex][dialogIndex] != 6) {
                        Game.portraitSprite.setFrame(dialogSoundIds[levelIndex][dialogIndex]);
                        Game.portraitSprite.setPosition(19, 72);
                        Game.portraitSprite.paint(graphics);
                     }
                } else if (hintSoundIds[activeLevel][dialogIndex] != 6) {
                    Game.portraitSprite.setFrame(hintSoundIds[activeLevel][dialogIndex]);
                    Game.portraitSprite.setPosition(19, 72);
                    Game.portraitSprite.paint(graphics);
                 }
                if (bonusFlag) {
                    // The particles are drawn with a zero camera offset, so the smoke positions
                    // are screen coordinates. Every 16th frame two puffs appear at random
                    // positions, offset by 8 px across and 16 px down.
                    Game.offsetX = 0;
                    Game.offsetY = 0;
                    animTimer++;
                    if (animTimer > 15) {
                        animTimer = 0;
                        Game.particles.emitSmoke(Game.randomInt(160) + 8, Game.randomInt(176) + 16);
                        Game.particles.emitSmoke(Game.randomInt(160) + 8, Game.randomInt(176) + 16);
                     }
                    Game.particles.updateParticles();
                    Game.particles.renderParticles(graphics, Game.offsetX, Game.offsetY);
                 }
             }
        } else {
            graphics.setFont(smallFont);
            if (screenState == 54) {
                // The logo is dropped and a collection requested before the level loads.
                // resourcesLoaded is set only after this screen has been drawn, so the next
                // launchLevel call knows the wait notice is on screen.
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                 }
                graphics.setClip(0, 0, 176, titleHeight);
                graphics.setColor(0, 0, 128);
                graphics.fillRect(0, 0, 176, titleHeight);
                drawShadowText(graphics, "PLEASE WAIT", titleHeight - 30, 0, 16755200);
                resourcesLoaded = true;
                return;
             }
            drawLogo(graphics);
            if (layerADirection) {
                layerAX += 5;
                Game.sabrinaSprintingSprite.setDrawMode(0);
            } else {
                layerAX -= 5;
                Game.sabrinaSprintingSprite.setDrawMode(1);
             }
            Game.sabrinaSprintingSprite.setPosition(layerAX, screenHeight);
            Game.sabrinaSprintingSprite.paint(graphics);
            // Turning point at one and a half screen widths either side, which is 264 px on a 176
            // px screen. Sprite A starts at -10 and moves 5 px a frame, so it passes 264 after 55
            // frames and turns back.
            if (layerAX > screenWidth + (screenWidth >> 1) || layerAX < -(screenWidth + (screenWidth >> 1))) {
                if (layerADirection) {
                    layerADirection = false;
                } else {
                    layerADirection = true;
                 }
             }

            if (layerBDirection) {
                layerBX += 4;
                Game.salemSprite.setDrawMode(0);
            } else {
                layerBX -= 4;
                Game.salemSprite.setDrawMode(1);
             }
            Game.salemSprite.setPosition(layerBX, screenHeight);
            Game.salemSprite.paint(graphics);
            if (layerBX > screenWidth + (screenWidth >> 1) || layerBX < -(screenWidth + (screenWidth >> 1))) {
                if (layerBDirection) {
                    layerBDirection = false;
                } else {
                    layerBDirection = true;
                 }
             }
            // Arrow flags come from drawList, and onConfirmPress and handleSelect clear them when
            // leaving text screens; frames 2 and 3 sit either side of the screen centre.
            if (canScrollUp) {
                Game.optionsSprite.setFrame(2);
                Game.optionsSprite.setPosition((screenWidth >> 1) - 9, screenHeight - 2);
                Game.optionsSprite.paint(graphics);
             }
            if (canScrollDown) {
                Game.optionsSprite.setFrame(3);
                Game.optionsSprite.setPosition((screenWidth >> 1) + 9, screenHeight - 2);
                Game.optionsSprite.paint(graphics);
             }
            graphics.setColor(255, 192, 192);
            updateSoftKeys();
            graphics.setFont(menuFont);
            graphics.drawString(buttonLabels[rightLabelIndex], screenWidth - 2, screenHeight - 18, 24);
            graphics.drawString(buttonLabels[leftLabelIndex], 2, screenHeight - 18, 20);
            // Row i is drawn at y 50 + 19 * i, right-aligned at textX, with the title (i = 0) at y
            // 50. The highlighted row and other rows use different colours, and locked groups or
            // levels use their own colour pair.
            for (byte i = 0; i < menuLabels[screenState].length; i++) {
                if (i == 0) {
                    drawShadowText(graphics, menuLabels[screenState][i], 50, 68, 16777215);
                } else if (i == cursor) {
                    if (screenState == 7 && levelUnlocks[i - 1][0] == 0) {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 0, 7851008);
                    } else if (screenState >= 8 && levelUnlocks[levelIndex][i - 1] == 0) {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 0, 7851008);
                    } else {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 2228224, 13434794);
                     }
                    if (flashIndex == bounceOffsets.length) {
                        flashIndex = 0;
                     }
                } else {
                    if (screenState == 7 && levelUnlocks[i - 1][0] == 0) {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 0, 13386752);
                    } else if (screenState >= 8 && levelUnlocks[levelIndex][i - 1] == 0) {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 0, 13386752);
                    } else {
                        drawShadowText(graphics, menuLabels[screenState][i], 50 + (i * 19), 0, 16755200);
                     }
                 }
                // Completed levels (value 2) on the level lists get optionsSprite frame 8 at the
                // right edge, 14 px below the row's y. For row 1 that is 50 + 19 + 14 = 83.
                if (screenState > 7 && i > 0) {
                    if (levelUnlocks[levelIndex][i - 1] == 2) {
                        Game.optionsSprite.setFrame(8);
                        Game.optionsSprite.setPosition(screenWidth - 8, 50 + (i * 19) + 14);
                        Game.optionsSprite.paint(graphics);
                     }
                 }
             }
            // Options icons sit beside rows 1 and 2 (y 83 and 102), frame 0 for on and 1 for off.
            // The difficulty name is right-aligned at y 130, next to row 3.
            if (screenState == 1) {
                if (musicOn) {
                    Game.optionsSprite.setFrame(0);
                } else {
                    Game.optionsSprite.setFrame(1);
                 }
                Game.optionsSprite.setPosition(screenWidth - 8, 83);
                Game.optionsSprite.paint(graphics);
                if (soundOn) {
                    Game.optionsSprite.setFrame(0);
                } else {
                    Game.optionsSprite.setFrame(1);
                 }
                Game.optionsSprite.setPosition(screenWidth - 8, 102);
                Game.optionsSprite.paint(graphics);
                graphics.setColor(255, 255, 255);
                graphics.drawString(difficultyNames[Game.difficulty], textX, 130, 24);
             }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (cheatTimer > 0) {
                cheatTimer--;
                drawShadowText(graphics, "CHEAT ACTIVE", 8, 0, 16755200);
             }
         }
     }

    /**
     * Outlined menu text, right-anchored (24) at textX, with y offset by textBaseline. Any
     * exception from drawing is printed and the rest of the frame still draws.
     */
    private final void drawShadowText(Graphics graphics, String text, int y, int shadowColor, int textColor) {
        try {
            for (byte i = 0; i < shadowOffsets.length; i++) {
                graphics.setColor(shadowColor);
                graphics.drawString(text, shadowOffsets[i][0] + textX, y + textBaseline + shadowOffsets[i][1], 24);
             }
            graphics.setColor(textColor);
            graphics.drawString(text, textX, y + textBaseline, 24);
        } catch (Exception e) {
            e.printStackTrace();
         }
     }

    /**
     * Same outline as drawShadowText, but with the caller's x, y and anchor, and static so it can
     * be used without a menu instance.
     */
    public static final void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int shadowColor, int textColor) {
        try {
            for (byte i = 0; i < shadowOffsets.length; i++) {
                graphics.setColor(shadowColor);
                graphics.drawString(text, shadowOffsets[i][0] + x, shadowOffsets[i][1] + y, anchor);
             }
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, anchor);
        } catch (Exception e) {
            e.printStackTrace();
         }
     }

    /**
     * Keeps music in step with soundOn, acting only on a change. When sound is on and music is not
     * playing it sets pendingState to 1; when sound is off and music is playing it sets 3.
     * musicPlaying records the result so later frames return at once.
     */
    public static final void toggleMusic() {
        
        if (musicPlaying && soundOn) return;
        if (!musicPlaying && !soundOn) return;
        
        try {

            if (soundOn) {
                setPendingState(0, true);
                musicPlaying = true;
            } else {
                clearPendingState();
                musicPlaying = false;
             }
        } catch (Exception err) { }

     }

    /**
     * Packs settings and progress into saveBuffer and writes them as a single record. An exception
     * at any step is printed and the write is abandoned.
     */
    private final void saveSettings() {
        try {
            int i = 0;
            if (soundOn) {
                saveBuffer[i++] = 1;
            } else {
                saveBuffer[i++] = 0;
             }
            saveBuffer[i++] = (byte)Game.difficulty;
            if (musicOn) {
                saveBuffer[i++] = 1;
            } else {
                saveBuffer[i++] = 0;
             }
            saveBuffer[i++] = bestScores[0];
            saveBuffer[i++] = bestScores[1];
            saveBuffer[i++] = bestScores[2];
            saveBuffer[i++] = bestScores[3];
            saveBuffer[i++] = bestScores[4];
            saveBuffer[i++] = bestScores[5];
            for (int x = 0; x < levelUnlocks.length; x++) {
                for (int y = 0; y < levelUnlocks[x].length; y++) {
                    saveBuffer[i++] = levelUnlocks[x][y];
                 }
             }
            // The true flag creates the store if it does not exist. The first save adds the
            // record, which in a new store gets id 1; every later save overwrites record 1.
            recordStore = RecordStore.openRecordStore("SabrinaSettings", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
             }
            recordStore.closeRecordStore();
        } catch (Exception err) {
            err.printStackTrace();
         }
     }

    /**
     * Reads record 1 into saveBuffer and unpacks it in the same order saveSettings packs it.
     * Opening without create throws when the store does not exist; the catch then calls
     * saveSettings to write the current defaults. If the store exists but holds no record, the
     * buffer keeps its initial zeros, so every field unpacks as 0 or false.
     */
    private final void loadSettings() {
        try {
            int i = 0;
            recordStore = RecordStore.openRecordStore("SabrinaSettings", false);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
            } else {
                recordStore.getRecord(1, saveBuffer, 0);
                recordStore.closeRecordStore();
             }
            soundOn = (saveBuffer[i++] == 1);
            Game.difficulty = saveBuffer[i++];
            musicOn = (saveBuffer[i++] == 1);
            bestScores[0] = saveBuffer[i++];
            bestScores[1] = saveBuffer[i++];
            bestScores[2] = saveBuffer[i++];
            bestScores[3] = saveBuffer[i++];
            bestScores[4] = saveBuffer[i++];
            bestScores[5] = saveBuffer[i++];
            for (int x = 0; x < levelUnlocks.length; x++) {
                for (int y = 0; y < levelUnlocks[x].length; y++) {
                    levelUnlocks[x][y] = saveBuffer[i++];
                 }
             }
        } catch (Exception err) {
            err.printStackTrace();
            saveSettings();
         }
     }

    /**
     * Wraps the text and sets up a new scroll window from the top. visibleCount is the span
     * divided by the row pitch; for example, a span of 100 px with 14 px lines and 2 px spacing
     * fits 100 / 16 = 6 lines. A null text is shown as "??".
     */
    public final void showText(String text, int top, int bottom, boolean animateContent) {
        if (text == null) {
            text = "??";
         }
        if (text != null && text != "") {
            TileLayerView.wrapText(text);
         }
        itemCount = TileLayerView.wrappedLines.length;
        lineHeight = smallFont.getHeight();
        listTop = top;
        listBottom = bottom;
        animateList = animateContent;
        wobbleIndex = 0;
        wobbleTick = 0;
        visibleCount = (listBottom - listTop) / (lineHeight + lineSpacing);
        firstVisible = 0;
        setLastVisible(visibleCount);
        try {
            // The thumb covers the span minus the travel it needs for the hidden lines. With 100
            // px, 6 visible and 20 items, 14 lines are hidden: 6 is not above 100 - 28 = 72, so
            // the thumb is 72 px and moves 2 px per line, ending at 28 + 72 = 100. With 66 items,
            // 60 are hidden, so the thumb is 100 - 60 = 40 px and moves 1 px per line.
            if (visibleCount > (bottom - top) - ((itemCount - visibleCount) << 1)) {
                thumbLength = (bottom - top) - (itemCount - visibleCount);
                thumbSmall = true;
            } else {
                thumbLength = (bottom - top) - ((itemCount - visibleCount) << 1);
                thumbSmall = false;
             }
        } catch (Exception err) { }

     }

    /**
     * Only first lines from 0 to itemCount - visibleCount are accepted; anything else leaves
     * firstVisible unchanged. The last line is recomputed either way. With 20 items and 6 visible,
     * indices 0 to 14 are allowed.
     */
    private final void setFirstVisible(int index) {
        if (index > -1 && index < (itemCount - visibleCount) + 1) {
            firstVisible = index;
         }
        setLastVisible(firstVisible + visibleCount);
     }

    /**
     * Clamps the exclusive end to itemCount, so a text shorter than the window still draws only
     * its own lines.
     */
    private final void setLastVisible(int index) {
        if (index < itemCount) {
            lastVisible = index;
        } else {
            lastVisible = itemCount;
         }
     }

    /**
     * Moves the window one line and asks MainCanvas to repaint so the change is drawn.
     */
    private final void scrollDown() {
        setFirstVisible(firstVisible + 1);
        MainCanvas.needsRepaint = true;
     }

    private final void scrollUp() {
        setFirstVisible(firstVisible - 1);
        MainCanvas.needsRepaint = true;
     }

    /**
     * Draws a text screen: the title banner, separator lines just outside the text span, the
     * visible wrapped lines at x 4 with one row pitch between them, a scrollbar when not every
     * line fits, and the soft key captions. Drawing is clipped to the panel height.
     */
    private final void drawList(Graphics graphics) {
        canScrollUp = false;
        canScrollDown = false;
        if (firstVisible != 0) {
            canScrollUp = true;
         }
        if (firstVisible < (itemCount - visibleCount)) {
            canScrollDown = true;
         }
        drawY = listTop;
        wobbleIndex = wobbleTick;
        graphics.setClip(0, 0, 176, titleHeight);
        drawTitle(graphics);
        graphics.setColor(255, 105, 94);
        graphics.drawLine(0, listTop - 2, screenWidth, listTop - 2);
        graphics.drawLine(0, listBottom + 2, screenWidth, listBottom + 2);
        for (int i = firstVisible; i < lastVisible; i++) {
            graphics.setColor(255, 255, 196);
            graphics.drawString(TileLayerView.wrappedLines[i], 4, drawY + 1, 20);
            drawY += lineHeight + lineSpacing;
            if (animateList) {
                wobbleIndex++;
                if (wobbleIndex >= wobbleOffsets.length) {
                    wobbleIndex = 0;
                 }
             }
         }
        if (animateList) {
            wobbleTick++;
            if (wobbleTick >= wobbleOffsets.length) {
                wobbleTick = 0;
             }
         }
        if (visibleCount < itemCount) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(screenWidth - 10, listTop - 1, 7, listBottom - listTop + 1);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(screenWidth - 10, listTop - 1, 7, listBottom - listTop + 1);
            if (thumbLength < 1) {
                // Marker for very long texts: its y is listTop + firstVisible * span /
                // lastVisible, kept inside the track. For example, first 50, last 56 and a 100 px
                // span give 5000 / 56 = 89.
                int listLength = firstVisible * (listBottom - listTop);
                int yPos = listLength / lastVisible;
                yPos += listTop;
                if (yPos >= listBottom) {
                    yPos = listBottom - 1;
                 }
                graphics.setColor(255, 255, 0);
                graphics.fillRect(screenWidth - 9, yPos, 5, 3);
            } else {
                graphics.setColor(255, 255, 0);
                if (thumbSmall) {
                    graphics.fillRect(screenWidth - 9, listTop + firstVisible, 6, thumbLength);
                } else {
                    graphics.fillRect(screenWidth - 9, listTop + (firstVisible << 1), 6, thumbLength);
                 }
             }
         }
        graphics.setColor(255, 192, 192);
        graphics.setFont(menuFont);
        // The About screen and the first credits page offer "More" and "Back"; help and the second
        // credits page offer only "Back"; dialog pages offer "Skip" and "More".
        switch (screenState) {
            case 3:
                graphics.drawString(buttonLabels[7], 2, screenHeight - 18, 20);
                graphics.drawString(buttonLabels[1], screenWidth - 2, screenHeight - 18, 24);
                return;
            case 50:
                graphics.drawString(buttonLabels[7], 2, screenHeight - 18, 20);
                graphics.drawString(buttonLabels[1], screenWidth - 2, screenHeight - 18, 24);
                return;
            case 51:
                graphics.drawString(buttonLabels[1], screenWidth - 2, screenHeight - 18, 24);
                return;
            case 2:
                graphics.drawString(buttonLabels[1], screenWidth - 2, screenHeight - 18, 24);
                return;
            default:
                graphics.drawString(buttonLabels[6], 2, screenHeight - 18, 20);
                graphics.drawString(buttonLabels[7], screenWidth - 2, screenHeight - 18, 24);
                return;
         }
     }

    /**
     * Sets up and starts the chosen level. The first call only switches to the wait screen; after
     * paint has drawn it and set resourcesLoaded, the next call loads. Loading resets Game's
     * counters and pools, loads the tile map and level file, spawns entities and gives them
     * waypoint tables, then hands over to play (screen 55, MainCanvas state 7). An exception
     * during loading ends the method without reaching the hand-over.
     */
    public final void launchLevel() {
        
        if (!resourcesLoaded) {
            screenState = 54;
            return;
         }
        
        resourcesLoaded = false;

        try {

            Game.triggerCode = -1;
            Game.notepadCarried = false;
            Game.runeCount = 0;
            Game.notepadsDelivered = 0;
            Game.switchCount = 0;

            Game.triggers.clear();
            Game.effectPool.clear();
            Game.tileView.resetPending = true;

            // Level value 240 + 15 * levelIndex (255 for group 1) is copied into Game.timeLeft
            // before the bonus branch resets startX to 0.
            Game.startX = 240 + (levelIndex * 15);
            Game.timeLeft = Game.startX;

            if (levelIndex == 3) {

                Game.bonusStage = true;
                Game.bestStreak = 0;
                Game.startX = 0;
                // Bonus levels use tile map set 10 + selectedOption and always spawn the entities
                // with ids 8193 and 8194. Bonus levels 1 and 2 add a third entity with id 8195, of
                // type 13 or 1; level 0 has none.
                MainCanvas.loader.loadTileMap("/bonus.ptr_optb", 10 + selectedOption);
                MainCanvas.loader.loadLevel("/bonus.ptr_optbx");
                Game.effectPool.spawn(9, 0, 0, 8193, 0, 100);
                // findById is called straight after spawn with the same id, so the new entity gets
                // its waypoints before play starts.
                Game.effectPool.findById(8193).setWaypoints(new int[][] { { 1415, 1200 } });
                Game.effectPool.spawn(10, 0, 0, 8194, 0, 100);
                Game.effectPool.findById(8194).setWaypoints(new int[][] { { 1465, 1200 } });

                if (selectedOption == 1) {
                    Game.effectPool.spawn(13, 0, 0, 8195, 0, 100);
                    Game.effectPool.findById(8195).setWaypoints(new int[][] { { 1415, 1200 } });
                } else if (selectedOption == 2) {
                    Game.effectPool.spawn(1, 0, 0, 8195, 0, 100);
                    Game.effectPool.findById(8195).setWaypoints(new int[][] { { 1415, 1200 } });
                 }

            } else {

                if (levelIndex < 2 && selectedOption == 5) {

                    // The spell sequence grows with difficulty: 4, 5 or 6 steps.
                    Game.spellSequence = new int[4 + Game.difficulty];
                    Game.bonusStage = false;

                    MainCanvas.loader.loadTileMap("/spellcast.ptr_optb", 10 + levelIndex);
                    MainCanvas.loader.loadLevel("/spellcast.ptr_optbx");

                    Game.spellcastStage = true;
                    Game.spellPhase = 0;
                    Game.roundsWon = 0;

                    Game.effectPool.spawn(20, 1440, 456, 21761, 0, 100);

                } else {

                    Game.bonusStage = false;
                    // File names are built from 1-based group and level numbers; for example
                    // levelIndex 1 and selectedOption 2 give "/e2l3.ptr_optb" and
                    // "/e2l3.ptr_optbx".
                    MainCanvas.loader.loadTileMap("/e" + (levelIndex + 1) + "l" + (selectedOption + 1) + ".ptr_optb", 10 + levelIndex);
                    MainCanvas.loader.loadLevel("/e" + (levelIndex + 1) + "l" + (selectedOption + 1) + ".ptr_optbx");            

                    switch (levelIndex) {

                        // Each group sets its stage flag and spawns its entity types under the
                        // same fixed ids 21762, 21777, 21778, 21779 and 21780, each fed the
                        // waypoint list for this group and level.
                        case 0:
                            Game.cellarStage = true;
                            Game.officeStage = false;
                            Game.backstageStage = false;
                            Game.effectPool.spawn(6, 0, 0, 21762, 0, 100);
                            Game.effectPool.findById(21762).setWaypoints(bounceTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(3, 0, 0, 21777, 0, 100);
                            Game.effectPool.findById(21777).setWaypoints(obstacleTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(4, 0, 0, 21778, 0, 100);
                            Game.effectPool.findById(21778).setWaypoints(hazardTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(2, 0, 0, 21779, 0, 100);
                            Game.effectPool.findById(21779).setWaypoints(switchTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(7, 0, 0, 21780, 0, 100);
                            Game.effectPool.findById(21780).setWaypoints(enemyTables[levelIndex][selectedOption]);

                            if (levelIndex == 0) {
                                spriteId = 20;
                            } else {
                                spriteId = 30;
                             }
                            Game.spellKind = 0;
                        break;

                        case 1:

                            Game.cellarStage = false;
                            Game.officeStage = true;
                            Game.backstageStage = false;

                            Game.goalX = levelStartPositions[selectedOption][0];
                            Game.goalY = levelStartPositions[selectedOption][1];

                            Game.effectPool.spawn(8, 0, 0, 21762, 0, 100);
                            Game.effectPool.findById(21762).setWaypoints(bounceTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(9, 0, 0, 21777, 0, 100);
                            Game.effectPool.findById(21777).setWaypoints(obstacleTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(11, 0, 0, 21778, 0, 100);
                            Game.effectPool.findById(21778).setWaypoints(hazardTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(12, 0, 0, 21779, 0, 100);
                            Game.effectPool.findById(21779).setWaypoints(switchTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(13, 528, 864, 21780, 0, 100);
                            Game.effectPool.findById(21780).setWaypoints(enemyTables[levelIndex][selectedOption]);
                            
                           if (levelIndex == 0) {
                                spriteId = 21;
                            } else {
                                spriteId = 31;
                             }
                            Game.spellKind = 1;
                        break;

                        case 2:
                    
                            Game.cellarStage = false;
                            Game.officeStage = false;
                            Game.backstageStage = true;
                            // Group 2 starts with three switch flags, all false, and spawns only
                            // the entities with ids 21777, 21778 and 21779.
                            Game.switchesOn = new boolean[3];

                            Game.effectPool.spawn(10, 648, 672, 21777, 0, 100);
                            Game.effectPool.findById(21777).setWaypoints(obstacleTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(1, 0, 0, 21778, 0, 100);
                            Game.effectPool.findById(21778).setWaypoints(hazardTables[levelIndex][selectedOption]);
                            Game.effectPool.spawn(1, 0, 0, 21779, 0, 100);
                            Game.effectPool.findById(21779).setWaypoints(switchTables[levelIndex][selectedOption]);

                            if (levelIndex == 0) {
                                spriteId = 22;
                            } else {
                                spriteId = 32;
                             }

                            Game.spellKind = 0;
                        break;

                     }

                    // Every regular level also gets the entity chosen by spriteId, with id 21761,
                    // placed along its platformTables point.
                    Game.effectPool.spawn(spriteId, 0, 0, 21761, 0, 100);
                    Game.effectPool.findById(21761).setWaypoints(platformTables[levelIndex][selectedOption]);
                 }
             }

            try {
                // A collection and a 250 ms pause run after loading and before control passes to
                // play.
                System.gc();
                Thread.yield();
                Thread.sleep(250);
            } catch (Exception err) { }

            // Pause and options now route back into play: resuming returns to 55, and confirming
            // options returns to the pause screen (5).
            screenState = 55;
            cursor = 1;
            returnScreen = 55;
            nextScreen = 5;
            MainCanvas.state = 7;
            Game.fireKey = false;
            Game.resetFlags();

            try {
                // Music is marked as stopped, so toggleMusic starts it again on the next menu
                // paint if sound is on.
                clearPendingState();
                musicPlaying = false;
            } catch (Exception e) {
             }

            canScrollUp = false;
            canScrollDown = false;

        } catch (Exception e) {
         }
     }

    /**
     * Records the result of the level just played, picks where the menu goes next and which
     * storyLines row (if any) to show, saves, then starts that story. The local dialogIndex holds
     * the chosen row, and -1 means no story.
     */
    public final void completeLevel() {

        int dialogIndex = -1;
        // A replay of a stage that was already completed cannot complete its group again.
        boolean replayed = levelUnlocks[levelIndex][selectedOption] == 2;
        bonusFlag = false;
        levelComplete = false;
        canScrollUp = false;
        canScrollDown = false;

        if (levelIndex != 3) {
            // Marks the level completed and moves the selection to the next one. Past the group's
            // last entry it stays on that entry and levelComplete is set.
            levelUnlocks[levelIndex][selectedOption] = 2;
            selectedOption++;
            if (selectedOption >= levelUnlocks[levelIndex].length) {
                selectedOption = levelUnlocks[levelIndex].length - 1;
                levelComplete = true;
             }
         }
        switch (levelIndex) {

            case 0:
            case 1:
                if (levelComplete) {
                    // For groups 0 and 1, levelComplete means the Spellcasting stage was just
                    // finished. When both groups have finished it, group 2 is unlocked, story 5
                    // plays and the menu returns to the group list on row 3. Otherwise story 4
                    // plays and the menu returns to this group's list.
                    if (levelUnlocks[0][levelUnlocks[0].length - 1] == 2 && levelUnlocks[1][levelUnlocks[1].length - 1] == 2) {
                        if (levelUnlocks[2][0] == 0) {
                            levelUnlocks[2][0] = 1;
                         }
                        savedScreen = 7;
                        savedCursor = 3;
                        dialogIndex = 5;
                    } else {
                        if (levelUnlocks[0][levelUnlocks[0].length - 1] == 2 || levelUnlocks[1][levelUnlocks[1].length - 1] == 2) {
                            dialogIndex = 4;
                         }
                        savedScreen = (byte)(8 + levelIndex);
                        savedCursor = (byte)(selectedOption + 1);
                     }
                } else {
                    // Checks the five regular levels (every entry but the last). For example,
                    // finishing level index 4 of group 0 the first time, with 0 to 3 already done,
                    // unlocks Spellcasting and the next bonus slot, shows story 1 and leaves the
                    // cursor on row 6.
                    boolean levelFinished = true;
                    for (int i = 0; i < levelUnlocks[levelIndex].length - 1; i++) {
                        if (levelUnlocks[levelIndex][i] != 2) {
                            levelFinished = false;
                         }
                     }
                    if (levelFinished && !replayed) {
                        if (levelUnlocks[levelIndex][levelUnlocks[levelIndex].length - 1] == 0) {
                            levelUnlocks[levelIndex][levelUnlocks[levelIndex].length - 1] = 1;
                         }
                        if (levelUnlocks[3][0] == 0) {
                            levelUnlocks[3][0] = 1;
                        } else if (levelUnlocks[3][1] == 0) {
                            levelUnlocks[3][1] = 1;
                         }
                        if (levelIndex == 0) {
                            dialogIndex = 1;
                        } else {
                            dialogIndex = 3;
                         }
                        savedScreen = (byte)(8 + levelIndex);
                        savedCursor = (byte)(selectedOption + 1);
                    } else {
                        if (levelIndex == 0) {
                            dialogIndex = 0;
                        } else {
                            dialogIndex = 2;
                         }
                        savedScreen = (byte)(8 + levelIndex);
                        savedCursor = (byte)(selectedOption + 1);
                     }
                 }
                break;

            case 2:
                // selectedOption already points at the next backstage level, so that level is
                // unlocked. After the last level it stays at index 4, which is already completed.
                if (levelUnlocks[2][selectedOption] == 0) {
                    levelUnlocks[2][selectedOption] = 1;
                 }
                // With the last backstage level completed, bonus slot 2 opens and story 6 plays
                // over smoke. Otherwise the menu goes straight back to the backstage list on the
                // next level.
                if (levelUnlocks[2][4] == 2) {
                    levelUnlocks[3][2] = 1;
                    bonusFlag = true;
                    dialogIndex = 6;
                    savedScreen = (byte)(8 + levelIndex);
                    savedCursor = (byte)(selectedOption + 1);
                } else {
                    screenState = (byte)(8 + levelIndex);
                    cursor = (byte)(selectedOption + 1);
                 }
                break;

            case 3:
                // Compares the run's best streak with the stored best, read unsigned. For example,
                // a streak of 300 against 200 saves 255 and reports 255. Either way the result
                // page (screen 49) follows.
                if (Game.bestStreak > (bestScores[selectedOption] & 0xFF)) {
                    // bestScores holds bytes, read as 0 to 255, so a higher score is kept as 255.
                    bestScores[selectedOption] = (byte)Math.min(Game.bestStreak, 255);
                    saveSettings();
                    showText("Well done!  You have set a new record.  Your score was: " + (bestScores[selectedOption] & 0xFF), 75, titleHeight - 20, true);
                } else {
                    showText("Your score was not good enough to beat the current record.", 75, titleHeight - 20, true);
                 }
                screenState = 49;
                break;

            default:
                break;

         }

        // Saved on every completion, so the progress changes above persist even if no story
        // follows.
        saveSettings();

        // A chosen story row starts as a speech sequence; at its end advanceSpeech restores
        // savedScreen and savedCursor.
        if (dialogIndex > -1) {
            inSpeech = true;
            activeLevel = dialogIndex;
            advanceSpeech(true);
        } else {
            inSpeech = false;
         }

     }

 }
