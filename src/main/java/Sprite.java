/*
 * Draws one animated image on a MIDP Graphics, either from a horizontal strip cut into equal
 * frames or from one PNG per frame, and advances its frame on a timer inside paint. setPosition
 * places the sprite by its origin, which loading sets to the bottom-center of a frame. paint clips
 * to the frame, draws it, restores the caller's clip, then steps the animation once frameDelay has
 * passed. Optional save slots let one sprite hold several separate positions and animation states,
 * swapped in by saveState; while slots exist, paint and restart keep the frame timestamp in the
 * active slot. Sprites built from per-frame PNGs draw the shared static globalFrame rather than
 * their own frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

   /**
    * Screen bounds shared by all sprites; paint uses them to skip and clip drawing.
    */
   public static int screenHeight = 204;
   public static int screenWidth = 176;
   private boolean loaded = false;
   /**
    * Frame index drawn by every per-frame-PNG sprite; paint clamps it to the range 0 through the
    * last image.
    */
   public static int globalFrame = 0;
   public String name = "NONE";
   /**
    * Stored in and restored from save slots; restoring true resets drawMode to MODE_STILL.
    */
   boolean flipped = false;
   public int frameWidth;
   public int frameHeight;
   public int halfWidth;
   public int frameCount; // number of frames
   public int posX;
   public int posY;
   public int offsetX;
   public int offsetY;
   public int hitX;
   public int hitY;

   public Image sheetImage;
   /**
    * For drawMode, paint draws mirrored on MODE_FLIP and draws normally on any other value.
    */
   public static byte MODE_STILL = 0;
   public static byte MODE_FLIP = 1;
   public static byte PLAY_RUNNING = 2;
   public static byte MODE_BOUNCE = 3;
   private int drawMode = MODE_STILL;
   public static byte TYPE_CYCLE = 2;
   public static byte TYPE_REVERSE = 4;
   private int animType = TYPE_CYCLE; // TYPE_CYCLE steps forward, anything else steps backward
   /**
    * For playMode, MODE_STOP_AT_END halts on the last frame and sets finished, PLAY_DEFAULT stops
    * paint from advancing, and any other value loops.
    */
   public static byte MODE_STOP_AT_END = 6;
   public static byte PLAY_DEFAULT = 7;
   /**
    * The default 4 is neither MODE_STOP_AT_END nor PLAY_DEFAULT, so a new sprite keeps animating and
    * wraps around.
    */
   private int playMode = TYPE_REVERSE;
   public boolean finished = false;

   public int[] frameOrder; // order for sprite sheet animations

   // used for png animations
   public Image[] frameImages;
   public Image[] mirrorImages;

   public int frame; // current sprite frame
   private int frameDelay; // ms

   private long lastFrameTime;

   private boolean mirrored = false;
   private boolean ready = false; // per-frame images loaded

   /**
    * Each slot is 8 longs: posX, posY, drawMode, flipped as 1 or 0, frame, frame timestamp,
    * finished as 1 or 0, and playMode.
    */
   private long[][] saveStates; // state registry
   private int saveIndex; // current save slot
   private boolean[] saveSlots; // active slot tracker
   int clip_x;
   int clip_y;
   int clip_w;
   int clip_h;
   int visibleW;

   /**
    * Loads path+0.png through path+(frames-1).png, and with withMirror also path+Nr.png beside
    * each. setFrame(0) runs before ready is set, so size and origin come from the images only on
    * the next setFrame, which paint makes on every call. If any image fails to load, the exception
    * is printed and ready stays false.
    */
   public Sprite(String path, int frames, boolean withMirror) {

      this.name = path;
      this.loaded = true;

      try {
         this.mirrored = withMirror;
         this.frameImages = new Image[frames];
         this.mirrorImages = new Image[frames];

         for (int index = 0; index < frames; index++) {
            this.frameImages[index] = Image.createImage(path + index + ".png");
            if (this.mirrored) this.mirrorImages[index] = Image.createImage(path + index + "r.png");
         }

         int[] order = new int[frames];

         for (int index = 0; index < frames; index++) order[index] = index;

         this.setFrameOrder(order);
         this.setFrame(0);
         this.ready = true;
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Sheet mode: loaded and ready stay false, so paint cuts frames out of sheetImage by
    * frameOrder.
    */
   public Sprite(String path, int frames) {
      this.name = path;
      this.loadSheet(path, frames);
      this.mirrored = false;
   }

   /**
    * Splits the image width evenly: a 240x40 strip with 6 frames gives frameWidth 40, halfWidth 20
    * and origin (20, 40), the bottom-center. A frames value of 0 divides by zero; that and a
    * failed load are caught and printed, leaving the fields partly set.
    */
   public final void loadSheet(String path, int frames) {
      try {
         this.frameCount = frames;
         this.sheetImage = Image.createImage(path);
         this.frameWidth = this.sheetImage.getWidth() / this.frameCount;
         this.halfWidth = this.frameWidth >> 1;
         this.frameHeight = this.sheetImage.getHeight();
         this.mirrored = false;
         this.setOrigin(this.halfWidth, this.frameHeight);
         int[] order = new int[this.frameCount];

         for (int index = 0; index < this.frameCount; index++) order[index] = index;

         this.setFrameOrder(order);
         this.setFrame(0);
         this.setHitbox(0, 0, this.frameWidth, this.frameHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * An index at or past frameOrder's length is ignored and the current frame kept; negative
    * values are not checked. In per-frame mode the size, bottom-center origin and hitbox are then
    * recomputed from the chosen image, since each PNG can have its own size.
    */
   public final void setFrame(int newFrame) {
      if (newFrame < this.frameOrder.length) this.frame = newFrame;

      if (this.ready) try {
         this.frameWidth = this.frameImages[this.frame].getWidth();
         this.frameHeight = this.frameImages[this.frame].getHeight();
         this.halfWidth = this.frameWidth >> 1;
         System.err.println("3");
         this.setOrigin(this.halfWidth, this.frameHeight);
         System.err.println("4");
         this.setHitbox(0, 0, this.frameWidth, this.frameHeight);
      } catch (Exception e) {
         System.err.println("Failed to sfiu frame " + this.frame);
      }
   }

   public final void setOrigin(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   /**
    * Copies the array, so the caller can change its own array afterwards without affecting this
    * sprite.
    */
   public final void setFrameOrder(int[] order) {
      this.frameOrder = new int[order.length];
      System.arraycopy(order, 0, this.frameOrder, 0, order.length);
   }

   /**
    * Counts frameOrder rather than returning frameCount, so nextFrame and prevFrame wrap at the
    * order's length.
    */
   public final int getFrameCount() {
      return this.frameOrder.length;
   }

   /**
    * Also writes the time into the active save slot, because paint reloads lastFrameTime from
    * there whenever slots exist; without this write, the next step would be timed from the old
    * stamp.
    */
   public final void restart() {
      this.setFrame(0);
      this.finished = false;
      this.lastFrameTime = System.currentTimeMillis();
      if (this.saveStates != null) this.saveStates[this.saveIndex][5] = this.lastFrameTime;
   }

   /**
    * With 4 frames and frame 3, the step gives 4: MODE_STOP_AT_END pulls it back to 3 and sets
    * finished, and any other mode wraps to 0.
    */
   public final void nextFrame() {
      ++this.frame;
      if (this.playMode == MODE_STOP_AT_END) {
         if (this.frame >= this.getFrameCount()) {
            this.finished = true;
            --this.frame;
         }
      } else if (this.frame >= this.getFrameCount()) {
         this.frame = 0;
      }

      this.setFrame(this.frame);
   }

   /**
    * Works like nextFrame in reverse: below 0 the frame either stays at 0 with finished set or
    * wraps to the last frame.
    */
   public final void prevFrame() {
      --this.frame;
      if (this.playMode == MODE_STOP_AT_END) {
         if (this.frame < 0) {
            this.finished = true;
            ++this.frame;
         }
      } else if (this.frame < 0) this.frame = this.getFrameCount() - 1;

      this.setFrame(this.frame);
   }

   /**
    * Only the offsets are stored here; overlapsHitbox takes its extent from frameWidth and
    * frameHeight.
    */
   public final void setHitbox(int x, int y, int width, int height) {
      this.hitX = x;
      this.hitY = y;
   }

   /**
    * On each axis the flag starts true, is cleared when the hitbox's far edge passes right or
    * bottom, and is flipped when its near edge lies before left or top. So posX 10, hitX 0 and
    * width 20 against left 0 and right 100 stays true; overhanging one side gives false, and
    * overhanging both sides gives true again.
    */
   public final boolean overlapsHitbox(int right, int bottom, int left, int top) {
      boolean overlapX = true;
      boolean overlapY = true;
      if (this.posX + this.hitX + this.frameWidth > right) overlapX = false;

      if (this.posX + this.hitX < left) overlapX = !overlapX;

      if (this.posY + this.hitY + this.frameHeight > bottom) overlapY = false;

      if (this.posY + this.hitY < top) overlapY = !overlapY;

      return overlapX && overlapY;
   }

   /**
    * Bounds are inclusive on all edges and use posX, posY and the frame size, not the hitbox
    * offset.
    */
   public final boolean containsPoint(int x, int y, boolean unused) {
      return x >= this.posX && x <= this.posX + this.frameWidth && y >= this.posY && y <= this.posY + this.frameHeight;
   }

   public final void setDrawMode(int mode) {
      this.drawMode = mode;
   }

   public final void setFrameDelay(int delay) {
      this.frameDelay = delay;
   }

   public final void setPlayMode(byte mode) {
      this.playMode = mode;
   }

   /**
    * Subtracts the origin, so with origin (20, 40) setPosition(100, 200) puts the top-left corner
    * at (80, 160).
    */
   public final void setPosition(int x, int y) {
      this.posX = x - this.offsetX;
      this.posY = y - this.offsetY;
   }

   // save states

   public final void allocStates(int count) {
      // Slot 0 becomes active but is not marked used in saveSlots, and every slot starts zeroed.
      this.saveStates = new long[count][8];
      this.saveIndex = 0;
      this.saveSlots = new boolean[count];
   }

   // stores the current state in the active slot, then switches to the given slot
   public final void saveState(int slot) {
      if (this.saveSlots == null) return;

      if (slot < 0) return;

      if (slot >= this.saveSlots.length) return;

      this.saveSlots[slot] = true;
      this.saveStates[this.saveIndex][0] = this.posX;
      this.saveStates[this.saveIndex][1] = this.posY;
      this.saveStates[this.saveIndex][2] = this.drawMode;
      if (this.flipped) this.saveStates[this.saveIndex][3] = 1L;
      else this.saveStates[this.saveIndex][3] = 0L;

      this.saveStates[this.saveIndex][4] = this.frame;
      if (this.finished) this.saveStates[this.saveIndex][6] = 1L;
      else this.saveStates[this.saveIndex][6] = 0L;

      this.saveStates[this.saveIndex][7] = this.playMode;
      // A fresh slot restores zeros: position 0,0, MODE_STILL, frame 0, not finished, and playMode
      // 0, which loops. A slot equal to saveIndex is saved and then reloaded with the same values.
      if (slot < this.saveStates.length) {
         this.posX = (int) this.saveStates[slot][0];
         this.posY = (int) this.saveStates[slot][1];
         this.drawMode = (int) this.saveStates[slot][2];
         // flipped is restored after drawMode, so a flipped slot ends in MODE_STILL whatever
         // drawMode it stored.
         if ((int) this.saveStates[slot][3] == 1) {
            this.flipped = true;
            this.setDrawMode(MODE_STILL);
         } else this.flipped = false;

         // setFrame ignores a stored frame at or past the order's length. The timestamp in element
         // 5 is not copied here; paint reads it from the newly active slot.
         this.setFrame((int) this.saveStates[slot][4]);
         if ((int) this.saveStates[slot][6] == 1) this.finished = true;
         else this.finished = false;

         this.playMode = (int) this.saveStates[slot][7];
         this.saveIndex = slot;
      }
   }

   public final void releaseSlot(int slot) {
      if (this.saveSlots == null) return;

      if (slot < 0) return;

      if (slot >= this.saveSlots.length) return;

      this.saveSlots[slot] = false;
   }

   /**
    * Marks and returns the lowest free slot, or -1 when none is free or none were allocated; it
    * does not make the slot active.
    */
   public final int acquireSlot() {
      if (this.saveSlots != null) {
         for (int slot = 0; slot < this.saveSlots.length; slot++) if (!this.saveSlots[slot]) {
            this.saveSlots[slot] = true;
            return slot;
         }
      }

      return -1;
   }

   /**
    * Exceptions anywhere are caught and printed with the sprite's name, so a bad frame index skips
    * drawing for that call.
    */
   public final void paint(Graphics g) {
      try {
         // Per-frame sprites are forced to globalFrame on each paint, which also refreshes their
         // size and origin; frame steps made further down are overwritten on the next call.
         if (this.loaded) this.setFrame(globalFrame);

         this.clip_x = g.getClipX();
         this.clip_y = g.getClipY();
         this.clip_w = g.getClipWidth();
         this.clip_h = g.getClipHeight();
         // Only sprites starting past the right or bottom edge are skipped; those hanging off the
         // left or top still draw.
         if (this.posX > screenWidth) return;

         if (this.posY > screenHeight) return;

         // visibleW trims the part past screenWidth: posX 160 with width 40 keeps 16 columns.
         if (this.posX + this.frameWidth > screenWidth) this.visibleW = screenWidth - this.posX;
         else this.visibleW = this.frameWidth;

         int clipY = this.posY;
         int clipX = this.posX;
         int drawY = this.posY;
         int drawX = this.posX;
         // clipRect intersects with the caller's clip, limiting drawing to the frame's on-screen
         // rectangle.
         if (this.posY + this.frameHeight > screenHeight) g.clipRect(clipX, clipY, this.visibleW, screenHeight - this.posY);
         else g.clipRect(clipX, clipY, this.visibleW, this.frameHeight);

         if (this.ready) {
            // Per-frame mode replaces that clip with the full screen, since each image holds
            // exactly one frame.
            g.setClip(0, 0, screenWidth, screenHeight);

            try {
               if (this.loaded) {
                  int index;
                  if ((index = globalFrame) < 0) index = 0;

                  if (index >= this.frameImages.length) index = this.frameImages.length - 1;

                  // Transform 2 is the MIDP mirror transform and anchor 20 is TOP | LEFT, so drawX
                  // and drawY mark the image's top-left corner.
                  if (this.drawMode == MODE_FLIP) g.drawRegion(this.frameImages[index], 0, 0, this.frameImages[index].getWidth(), this.frameImages[index].getHeight(),
                        2, drawX, drawY, 20);
                  else g.drawImage(this.frameImages[index], drawX, drawY, 20);

               } else if (this.drawMode == MODE_FLIP) g.drawRegion(this.frameImages[this.frameOrder[this.frame]], 0, 0,
                     this.frameImages[this.frameOrder[this.frame]].getWidth(), this.frameImages[this.frameOrder[this.frame]].getHeight(), 2, drawX, drawY, 20);
               else g.drawImage(this.frameImages[this.frameOrder[this.frame]], drawX, drawY, 20);
            } catch (Exception e) {
               System.err.println("ERROR IN IMP PAINT " + this.name);
            }
         } else if (this.drawMode == MODE_FLIP) g.drawRegion(this.sheetImage, this.frameOrder[this.frame] * this.frameWidth, 0, this.frameWidth,
               this.sheetImage.getHeight(), 2, drawX, drawY, 20);
         else g.drawRegion(this.sheetImage, 0, 0, this.sheetImage.getWidth(), this.sheetImage.getHeight(), 0, drawX - this.frameOrder[this.frame] * this.frameWidth, drawY, 20);

         // Restores the caller's clip saved at entry.
         g.setClip(this.clip_x, this.clip_y, this.clip_w, this.clip_h);
         // With save slots, each slot keeps its own animation clock.
         if (this.saveStates != null) this.lastFrameTime = this.saveStates[this.saveIndex][5];

         // Steps at most once per paint, and only when more than frameDelay ms have passed since
         // the last step.
         if (this.playMode != PLAY_DEFAULT && System.currentTimeMillis() - this.lastFrameTime > this.frameDelay && !this.finished) {
            if (this.animType == TYPE_CYCLE) this.nextFrame();
            else this.prevFrame();

            this.lastFrameTime = System.currentTimeMillis();
            if (this.saveStates != null) this.saveStates[this.saveIndex][5] = this.lastFrameTime;
         }
      } catch (Exception e) {
         System.err.println("ERROR IN IMP PAINT " + this.name);
      }
   }

}
