/*
 * Keeps up to 32 Mole entries in a fixed array, filled from slot 0 in spawn order. spawn picks the
 * sprite list for a type's low byte, then addEffect builds a Mole with a mode for that type, calls
 * setup and only then advances count. updateAll and paintAll walk slots 0 to count-1 and act only
 * on active entries, and findById searches the same range. Entries are not removed one at a time;
 * clear empties the whole pool. The field index is the loop cursor shared by all of these walks.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
	/**
	 * Capacity; once count reaches it, addEffect returns false.
	 */
	final static int MAX_ENTRIES = 32;
	
	int count = 0;
	int index = 0;
	/**
	 * Low byte of the most recent type; spawn and addEffect both write it.
	 */
	int lastType;
	Mole[] effects = new Mole[MAX_ENTRIES];
	
	public final boolean addEffect(Sprite sprites[], int type, int xx, int yy, int id, int facing, int xoff) {
		
		try {
			// Only the low 8 bits choose the mode, while setup still gets the full type; for
			// example type 276 (0x114) gives 20 and so mode 2.
			lastType = type&0xFF;
			
			// A full pool is refused before any object is built.
			if (this.count>=MAX_ENTRIES) return false;
			
			// Clearing the slot first means an unmatched type leaves it null.
			this.effects[this.count] = null;
			
			// Several types share a mode: 1, 3, 4, 11, 12 and 13 all use mode 1, and 20 to 22 and
			// 30 to 32 use mode 2.
			switch (lastType) {
			case 0: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(0);
			} break;
			
			case 1:
			case 3:
			case 4:
			case 11:
			case 12:
			case 13: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(1);
			} break;
			
			case 2: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(6);
			} break;
			
			case 6: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(3);
			} break;
			case 7: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(8);
			} break;
			case 8: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(4);
			} break;
			case 9:
			case 10: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(7);
			} break;
			
			case 20:
			case 21:
			case 22:
			case 30:
			case 31:
			case 32: {
				this.effects[this.count] = new Mole();
				this.effects[this.count].setMode(2);
			} break;

			}
			
			// an unknown type leaves the slot null and ends in the catch below
			this.effects[this.count].setup(sprites, xx, yy, type, id, facing, xoff);
			// count advances only after setup returns; if setup throws, count stays put and the
			// next add overwrites this slot.
			this.count++;
			
			return true;
			
		} catch (Exception ex) {ex.printStackTrace(); return false;}
	}
	
	/**
	 * Builds the sprite list from the Game fields as they stand at call time, so those sprites
	 * must be loaded first.
	 */
	public final boolean spawn(int type, int x, int y, int id, int facing, int xoffset) {
		lastType = type&0xFF;
		
		if (lastType==0) {
			return this.addEffect(new Sprite[]{
				Game.sabrinaRunningSprite,
				Game.sabrinaStandingSprite,
				Game.sabrinaJumpingSprite,
				Game.climbSprite,
				Game.sabrinaFallingSprite,
				Game.sabrinaSprintingSprite,
				Game.sabrinaMagicSprite
				}, type, x, y, id, facing, xoffset);
		} else if (lastType==1) {
			// Types 3 and 4 differ from this list only in the first two sprites.
			return this.addEffect(new Sprite[]{
				Game.bouncerWalkingSprite,
				Game.bouncerStandSprite,
				Game.ratRunSprite,
				Game.ratStandSprite
				}, type, x, y, id, facing, xoffset);
		} else if (lastType==2) {
			return this.addEffect(new Sprite[]{
				Game.spiderSprite
			}, type, x, y, id, facing, xoffset);
		} else if (lastType==3) {
			return this.addEffect(new Sprite[]{
					Game.roxyWalkingSprite,
					Game.roxyStandSprite,
					Game.ratRunSprite,
					Game.ratStandSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==4) {
			return this.addEffect(new Sprite[]{
					Game.morganWalkingSprite,
					Game.morganStandSprite,
					Game.ratRunSprite,
					Game.ratStandSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==5) {
			// Type 5 adds nothing.
			return false;
		} else if (lastType==6) {
			return this.addEffect(new Sprite[]{
					Game.runeSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==7) {
			return this.addEffect(new Sprite[]{
					Game.steamSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==8) {
			return this.addEffect(new Sprite[]{
					Game.notepadSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==9) {
			return this.addEffect(new Sprite[]{
					Game.bouncyChair2Sprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==10) {
			return this.addEffect(new Sprite[]{
					Game.bouncyChair3Sprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==11) {
			// iceSprite fills both of the last two places so the list keeps four entries like
			// types 1, 3 and 4.
			return this.addEffect(new Sprite[]{
					Game.coleWalkingSprite,
					Game.coleStandSprite,
					Game.iceSprite,
					Game.iceSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==12) {
			return this.addEffect(new Sprite[]{
					Game.jamesWalkingSprite,
					Game.jamesStandSprite,
					Game.iceSprite,
					Game.iceSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==13) {
			return this.addEffect(new Sprite[]{
					Game.leonardWalkingSprite,
					Game.leonardStandSprite,
					Game.iceSprite,
					Game.iceSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==20) {
			// salemSpecialCount counts the entries after salemStandSprite: special, karate and
			// lamp make 3 here, and with the cowboy sprite types 30 to 32 make 4.
			Game.salemSpecialCount = 3;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemLampSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==21) {
			Game.salemSpecialCount = 3;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemMobileSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==22) {
			Game.salemSpecialCount = 3;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemDanceSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==30) {
			// Types 30 to 32 add salemCowboySprite before salemSpecialSprite, which shifts the later entries by
			// one compared with 20 to 22.
			Game.salemSpecialCount = 4;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemCowboySprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemLampSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==31) {
			Game.salemSpecialCount = 4;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemCowboySprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemMobileSprite
					}, type, x, y, id, facing, xoffset);
		} else if (lastType==32) {
			Game.salemSpecialCount = 4;
			return this.addEffect(new Sprite[]{
					Game.salemSprite,
					Game.salemStandSprite,
					Game.salemCowboySprite,
					Game.salemSpecialSprite,
					Game.salemKarateSprite,
					Game.salemDanceSprite
					}, type, x, y, id, facing, xoffset);
		}
		// A low byte with no branch adds nothing; type 256, for example, has low byte 0 and so
		// spawns the first list.
		return false;
	}
	
	public final boolean spawnDefault(int type, int x, int y, int id, int facing) {
		//use when there is no need for xoffset
		return this.spawn(type, x, y, id, facing, 0);
	}
	
	/**
	 * Inactive entries keep their slot and still count toward MAX_ENTRIES.
	 */
	public final void updateAll() {
		this.index = 0;
		for(this.index=0;this.index<this.count;this.index++) {
			if (this.effects[this.index].isActive()) {
				this.effects[this.index].update();
			}
		}
	}
			
	public final void paintAll(Graphics g, int xo, int yo) {
		this.index = 0;
		for(this.index=0;this.index<this.count;this.index++) {
			if (this.effects[this.index].isActive()) {
				this.effects[this.index].render(g, xo, yo);
			}
		}
	}
	
	/**
	 * Returns the first match in slot order, or null if none matches; it moves the shared index
	 * cursor, which updateAll and paintAll also use for their loops.
	 */
	public final Mole findById(int id) {
		this.index = 0;
		for(this.index=0;this.index<this.count;this.index++) {
			if (id==this.effects[this.index].getIndex()) return this.effects[this.index];
		}
		return null;
	}
	
	public final void clear() {
		try {
			this.index = 0;
			for(this.index=0;this.index<this.count;this.index++) {
				// A failing release is ignored so the remaining slots are still cleared.
				try { this.effects[this.index].releaseSprites(); } catch (Exception ex) {}
				this.effects[this.index] = null;
			}
		} catch (Exception ex) {}
		// A fresh array and a count of 0 make the next spawn start at slot 0.
		this.effects = new Mole[MAX_ENTRIES];
		this.count = 0;
	}
}
