import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {

	int cells[][];

	int rows;

	int cols;

	int cellHeight;

	int cellWidth;

	Image image;

	// Sprite store
	int[] spriteFrames;

	int nextIdValue = -1;

	// Camera
	int offsetX = 0;
	int offsetY = 0;

	public TileLayer(int newCols, int newRows, Image newImage, int newCellWidth,
			int newCellHeight) {
		spriteFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0 };

		cols = newCols;
		rows = newRows;

		cellWidth = newCellWidth;
		cellHeight = newCellHeight;

		image = newImage;

		// Cells are indexed [column][row], so setCell takes x before y.
		cells = new int[cols][rows];

	}

	// Sets the cell at location (x, y)
	// to tile. Tile 0 draws nothing.
	// Tiles indices begin numbering at 1
	// at the upper left hand corner.
	public final void setCell(int x, int y, int z) {
		cells[x][y] = z;
	}

	public final void paint(Graphics g) {
		drawCells(g, this.offsetX, this.offsetY);
	}

	// View
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public final void setSpriteFrame(int idx, int frame) {
		spriteFrames[Math.abs(idx)] = frame;
	}

	/**
	 * Ids count down from -1. spriteFrames is indexed by the absolute value and has 18 slots, so
	 * only the first 17 ids fit.
	 */
	public final int nextId(int intsFromMapClass) {
		return nextIdValue--;
	}

	int dx = 0;
	int dy = 0;

	public final void drawCells(Graphics g, int x, int y) {
		int drawY = y;
		for (int j = 0; j < this.rows; j++) {
			int drawX = x;
			for (int i = 0; i < this.cols; i++) {
				// get the level tile id
				int id = this.cells[i][j];

				if (id > 0) {
					// Tiles are 1-based, 8 per image row. For example, id 9 gives row 1, column 0,
					// and id 8 gives frameX -1, which wraps below.
					int frameY = id >> 3; // id / 8 Calculate which row we're on
					int frameX = id - (frameY << 3) - 1; // (id - frameY * 8) -
															// 1;Calculate
															// which tile in
															// that row
					if (frameX < 0) {
						// A multiple of 8 is the last tile of the previous row: id 8 becomes row
						// 0, column 7.
						frameX = 7;
						frameY--;
					}

					dx = 0;
					dy = 0;

					// shrink the clip for cells past the 152x184 view edge
					if (drawX > 152) {
						dx = (152 - drawX);
					}

					if (drawY > 184) {
						dy = (184 - drawY);
					}

					// The image is shifted so the chosen tile lands at (drawX, drawY). The clip limits
					// drawing to that one cell.
					g.setClip(drawX, drawY, cellWidth + dx, cellHeight + dy);
					g.drawImage(this.image, drawX - frameX * cellWidth,
							drawY - frameY * cellHeight, Graphics.TOP
									| Graphics.LEFT);
				} else if (id < 0) {
					// Its a Sprite.
					int frame = spriteFrames[Math.abs(id)];

					// The sprite's current frame uses the same 1-based, 8-per-row numbering as
					// tile ids.
					int frameY = frame >> 3; // id / 8 Calculate which row
											// we're
											// on
					int frameX = frame - (frameY << 3) - 1; // (id - frameY * 8)
															// - 1;Calculate
															// which
															// tile in
															// that row
					if (frameX < 0) {
						frameX = 7;
						frameY--;
					}

					dx = 0;
					dy = 0;

					if (drawX > 152) {
						dx = (152 - drawX);
					}

					if (drawY > 184) {
						dy = (184 - drawY);
					}

					g.setClip(drawX, drawY, cellWidth + dx, cellHeight + dy);
					g.drawImage(this.image, drawX - frameX * cellWidth,
							drawY - frameY * cellHeight, Graphics.TOP
									| Graphics.LEFT);

				}
				drawX += cellWidth;
			}
			drawY += cellHeight;
		}
	}
}
