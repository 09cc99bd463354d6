/*
 * Mirrors a window of Game.levelData onto two tile layers, nearLayer and farLayer, and draws them
 * over a parallax background and a solid fill below Game.fillTop. render drives it: it reloads
 * every layer cell when the view enters another 24-pixel cell or Game.refreshTiles is set, steps
 * up to 10 tile animations by the clock, then paints. lowerLayerLimit and upperLayerLimit decide
 * which layer a tile id goes to. Text wrapping into wrappedLines and the flag tables behind
 * isOccluded stand apart from drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayerView
{
    public  int viewWidth;
    public  int viewHeight;
    public  static int    columnCount;
    public  static int    rowCount;
    public  int    tileWidth;
    public  int    tileHeight;
    public  int    upperLayerLimit;
    public  int    lowerLayerLimit;
    public  boolean       drawBackground   = true;
    public  boolean       drawFrontLayer   = true;
    public  boolean       drawBackLayer    = true;
    public  int       fillColor;
    public static TileLayer           nearLayer;
    public static TileLayer           farLayer;
    /**
     * These start at 555, so the first render normally counts as a move and loads the layers.
     */
    private int       cellX     = 555;
    private int       cellY     = 555;
    public static int         clipHeight = Sprite.screenHeight;
    private int       offsetX;
    private int       offsetY;
    private int   animFrameIds[]      = new int[10];
    private long  animPeriods[]       = new long[10];
    private long  animLastTimes[]     = new long[10];
    private int   animIndices[]       = new int[10];
    private int   animFrames[][]      = new int[10][];
    private int   animCount   = 0;
    long currentTime;
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    static String wrappedLines[];
    static int lineBuffer[];
    /**
     * Each row (a, b) defines the line y = a * x + b used by isOccluded. cellFlags maps a cell
     * index from 0 to 127 to a row, with 0 meaning none.
     */
    int     pairFlags[][] = new int[16][2];
    int     cellFlags[] = new int[128];
    int   loopIndex;
    public boolean resetPending;

    public TileLayerView(int viewWidth, int viewHeight, int columnCount, int rowCount, Image image, int tileWidth, int tileHeight, int lowerLayerLimit, int upperLayerLimit, int interval)
    {
       resetAll();
        this.viewWidth       = viewWidth;
        this.viewHeight      = viewHeight;
        this.columnCount     = columnCount;
        this.rowCount        = rowCount;
        this.tileWidth       = tileWidth;
        this.tileHeight      = tileHeight;
        this.lowerLayerLimit = lowerLayerLimit;
        this.upperLayerLimit = upperLayerLimit;
        nearLayer   = new TileLayer(columnCount, rowCount, Game.tilesImage, tileWidth, tileHeight);
        farLayer   = new TileLayer(columnCount, rowCount, Game.tilesImage, tileWidth, tileHeight);
        initBuffer();
    }

    /**
     * Negative ids and ids from lowerLayerLimit to upperLayerLimit - 1 go to nearLayer, ids from 0
     * to lowerLayerLimit - 1 go to farLayer, and higher ids go nowhere. With limits 40 and 80, id
     * 12 goes to farLayer, 50 to nearLayer and 90 nowhere.
     */
    public final void refreshCell(int col, int row, int id)
    {
        if(id < 0)
        {
            nearLayer.setCell( col, row, id);
            return;
        }
        if(id < lowerLayerLimit)
        {
            farLayer.setCell( col, row, id);
            return;
        }
        if(id < upperLayerLimit)
        {
            nearLayer.setCell( col, row, id);
            return;
        }
    }

    /**
     * Called before refreshCell in refreshAllCells, so a cell whose id goes nowhere ends up
     * cleared on both layers.
     */
    public final void refreshCellBoth(int col, int row)
    {
       farLayer.setCell( col, row, 0);
       nearLayer.setCell( col, row, 0);
    }

    private final boolean cellChanged(int x, int y)
    {
        // x * 2731 >> 16 is a fixed-point division by 24
        int newCellX = x * 2731 >> 16;
        int newCellY = y * 2731 >> 16;
        if((newCellX != cellX) | (newCellY != cellY))
        {
            cellX = newCellX;
            cellY = newCellY;
            return true;
        }
        return false;
    }

    public final void refreshAllCells()
    {
        if((cellX < 0) | (cellY < 0) | (cellX >= viewWidth) | (cellY >= viewHeight))
        {
            for(int i = 0; i < columnCount; i++)
            {
                for(int j = 0; j < rowCount; j++)
                    refreshCellBoth(i, j);

            }

            return;
        }
        for(int i = 0; i < columnCount; i++)
        {
            for(int j = 0; j < rowCount; j++)
            {
                refreshCellBoth(i, j);
                // Layer cell (i, j) shows level cell (cellX + i, cellY + j).
                refreshCell(i, j, Game.levelData[cellX + i][cellY + j]);
            }

        }

    }

    public final void drawBackground(Graphics graphics, int panX, int panY)
	 {
    	graphics.setClip(0, 0, 176, clipHeight);
        // Quarter-speed parallax. startX is raised by 24 at least once, until it reaches -23 or
        // more: panX 100 gives -24 - 25 = -49, then -25, then -1.
        int startX = -24 - (panX >> 2);
        int startY = -24 - (panY >> 2);
        // While plainBackground is set, a solid fill replaces the tiled background.
        if(Game.plainBackground)
        {
            graphics.setColor(128);
            graphics.fillRect(0, 0, 176, clipHeight);
            return;
        }
        do
            startX += 24;
        while(startX < -23);
        do
            startY += 24;
        while(startY < -23);
        for(int tileX = startX; tileX < 176; tileX += 24)
		{
            for(int tileY = startY; tileY < clipHeight; tileY += 24)
                graphics.drawImage(Game.backgroundImage, tileX, tileY, 20);
        }

    }

    /**
     * Refreshes cells when the view moved to another cell, or once when Game.refreshTiles is set. The
     * flag is cleared so the refresh happens only once.
     */
    public final void render(Graphics graphics, int x, int y, boolean backgroundOnly)
    {
    	
        if(cellChanged(x, y))
            refreshAllCells();
        else
        if(Game.refreshTiles)
        {
            Game.refreshTiles = false;
            refreshAllCells();
        }
        // With tileWidth 24 and x 50, offsetX is -(50 % 24) = -2.
        offsetX = -(Math.abs(x) % tileWidth);
        offsetY = -(Math.abs(y) % tileHeight);
        // Runs before the background-only return, so animations advance in both modes.
        advanceAnimations();
        if(backgroundOnly)
        {
        	if(drawBackground)
                drawBackground(graphics, x, y);
            return;
        }
        
       // Fills with fillColor from screen row fillTop - y down to the bottom. When fillTop is
       // above the view, the whole 176x208 area is filled.
       if(Game.fillTop < y + 208)
        {
           graphics.setClip(0, 0, 176, 208);
            graphics.setColor(fillColor);
            if(Game.fillTop < y)
                graphics.fillRect(0, 0, 176, 208);
            else
            	graphics.fillRect(0, Game.fillTop - y, 176, 208);
        }
         if(drawFrontLayer)
        {
            nearLayer.setOffset(offsetX, offsetY);
            nearLayer.paint(graphics);
        }
        if(drawBackLayer)
        {
           farLayer.setOffset(offsetX, offsetY);
           farLayer.paint(graphics);
        }
  }

    /**
     * Copies frames, takes an id from nearLayer.nextId, and rewrites each cell of the 256 x 64
     * level area that holds cell to that id, so later refreshes place the animated id.
     * animLastTimes starts at 0, so the first advance shows frame 0 at once. Returns false once 10
     * animations exist.
     */
    public final boolean addAnimation(int cell, int frames[], long delay)
    {
        if(animCount == 10)
        {
            return false;
        } else
        {
            animFrames[animCount] = new int[frames.length];
            System.arraycopy(frames, 0, animFrames[animCount], 0, frames.length);
            animIndices[animCount] = 0;
            animPeriods[animCount] = delay;
            animFrameIds[animCount] = nearLayer.nextId( cell);
            for(int j = 0; j < 256; j++)
            {
                for(int k = 0; k < 64; k++)
                    if(Game.levelData[j][k] == cell)
                        Game.levelData[j][k] = (short)animFrameIds[animCount];

            }

            animCount++;
            return true;
        }
    }

    /**
     * Steps each animation whose period has passed: it shows the current frame on its id, stamps
     * the time and advances the index, wrapping to 0, so frames {5, 6, 7} show 5, 6, 7, 5. Steps
     * happen only when render calls this, at most one per call.
     */
    public final void advanceAnimations()
    {
        currentTime = System.currentTimeMillis();
        if(animCount > 0)
        {
            for(int i = 0; i < animCount; i++)
            {
                if(currentTime - animLastTimes[i] >= animPeriods[i])
                {
                  nearLayer.setSpriteFrame(animFrameIds[i], animFrames[i][animIndices[i]]);
                    animLastTimes[i] = currentTime;
                    animIndices[i]++;
                    if(animIndices[i] == animFrames[i].length)
                        animIndices[i] = 0;
                }
            }
        }
    }

    public final void initBuffer()
    {
         lineBuffer = new int[148 * font.getHeight()];
         for(int i = 0; i < lineBuffer.length; i++)
             lineBuffer[i] = 0x80221155;
    }
    
    /**
     * Greedy wrap into the static wrappedLines, breaking once the measured width passes 100. A
     * space marks a possible break and '*' forces one. The character at a break is dropped, since
     * the next line starts past it. Example: "ab cd*ef" gives "ab cd" and "ef". On an exception
     * the text is printed and wrappedLines is left as it was.
     */
    public static final void wrapText(String text)
    {
        try
        {
            Vector vector = new Vector();
            int lineend = 0;
            int linestart = 0;
            int textlen = text.length();
            // lineend is not reset per line. It still holds linestart - 1 (0 on the first pass),
            // so a scan that records no space or '*' leaves it at or below linestart.
            while(linestart < textlen) 
            {
                char currentChar;
                int linewidth = 0;
                // The scan starts one past linestart, so the first character's width is not
                // counted.
                for(int loopbreak = linestart + 1; ; loopbreak++)
                {
                    if (loopbreak == textlen)
                    {
                        lineend = loopbreak;
                        break;
                    }
                    currentChar = text.charAt(loopbreak);
                    linewidth += font.charWidth(currentChar);
                    if (currentChar == ' ')
                        lineend = loopbreak;
                    else if (currentChar == '*')
                    {
                        lineend = loopbreak;
                        break;
                    }
                    else if (linewidth > 100)
                        break;
                }
  
                // No break point in this run, so the text is hard-cut at 16 characters, or at its
                // end if fewer remain, and a hyphen is added. The next line starts right after the
                // cut.
                if (lineend <= linestart)
                {
                    lineend = Math.min(linestart + 16, textlen);
                    vector.addElement(new StringBuffer().append(text.substring(linestart, lineend)).append("-").toString());
                    lineend--;
                }
                else
                    vector.addElement(text.substring(linestart, lineend));

                linestart = lineend + 1;
            }
            int sizeCount = vector.size();
            wrappedLines = new String[sizeCount];
            for(int index = 0; index < sizeCount; index++)
                wrappedLines[index] = (String)vector.elementAt(index);

            return;
        }
        catch(Exception exception)
        {
            System.out.println(text);
        }
    }
    
    /**
     * With all flags 0, isOccluded returns false for every index.
     */
    public final void clearCellFlags() {
    	  loopIndex = 0;
    	  while ( loopIndex < 128)  
    	  {
    	    cellFlags[loopIndex]=0;
    	  loopIndex++;
    	  }
     }
     
     public final void clearPairFlags() {
    	 loopIndex=0; 
    	 while(loopIndex< 16)   
    	 {
         pairFlags[loopIndex][0]=0;   
         pairFlags[loopIndex][1]=0;
         loopIndex++;
    	 }
     }
     
     public final void resetAll() {
    	 clearCellFlags();
    	 clearPairFlags(); 
     }
    
 	/**
 	 * Returns true when index has a nonzero flag and y is at most a * x + b, taken from that
 	 * pairFlags row. With (2, 10) and x 3 the limit is 16: y 16 gives true and y 17 gives false.
 	 * index must be 0 to 127.
 	 */
 	public final  boolean isOccluded(int x,int y,int index) {
    	if (cellFlags[index] > 0)        
        {       
        if (pairFlags[cellFlags[index]][0]*x+ pairFlags[cellFlags[index]][1]<y)        
             return false;              
        return true;
         }       
    return false;        
     }        
}
