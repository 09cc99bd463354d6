/**
 * Moves the camera offset shared in Game.offsetX and Game.offsetY once per call to update. It
 * either follows Game.player, clamped to the Game.camera* bounds, or steps toward a fixed target
 * at set per-axis speeds, then adds a shake that fades. setTarget switches to target mode, and
 * followSprite switches back to following an entry looked up in Game.effectPool.
 */
public final class CameraScroller {				
	boolean useTarget = false;
	boolean moving = false;
	int targetX = 0;
	int targetY = 0;
	int speedX = 0;
	int speedY = 0;
	int shakeX = 0;
	int shakeY = 0;
	int shakeTimer = 0;
	boolean shaking = false;
	private static final int screenHeight = Sprite.screenHeight;
	
	public CameraScroller() {
		int i[] = {16,12,10,8,7,6,5,4,3,2,2,2,2,2,2,2,2,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1};
	}
	
	public final void setBounds(int minx, int miny, int maxx, int maxy) {
		Game.cameraMinX = minx;
		Game.cameraMinY = miny;
		Game.cameraMaxX = maxx;
		Game.cameraMaxY = maxy;
	}
	
	public final void setTarget(int x, int y, int speedX, int speedY) {
		// Uses the same 88 px as update, so x lands 88 px from the left edge; for example x=200
		// gives targetX=112, and half the screen height centres y.
		this.targetX = x - 88;
		this.targetY = y - (screenHeight>>1);
		this.speedX = speedX;
		this.speedY = speedY;
		this.moving = true;
		this.useTarget = true;
	}
	
	public final void followSprite(int index) {
		// Takes the pool entry whose getIndex equals index and resumes following it.
		Game.player = Game.effectPool.findById(index);
		this.useTarget = false;
	}
	
	public final void update() {
		if (!this.useTarget) {
			Game.offsetX = Game.player.getPosX()-88+Game.idleTicks;
			// The vertical anchor depends on Game.spellcastStage.
			if (Game.spellcastStage) Game.offsetY = Game.player.getPosY()-(screenHeight-16);
			else Game.offsetY = Game.player.getPosY()-110;
			if (Game.offsetX<Game.cameraMinX) Game.offsetX = Game.cameraMinX;
			else if (Game.offsetX>Game.cameraMaxX) Game.offsetX = Game.cameraMaxX;
			if (Game.offsetY<Game.cameraMinY) Game.offsetY = Game.cameraMinY;
			else if (Game.offsetY>Game.cameraMaxY) Game.offsetY = Game.cameraMaxY;
		}
		else {
			if (this.moving) {
				if (this.targetX<Game.offsetX) {
					Game.offsetX -= this.speedX;
					// Snaps once the remaining gap is under one step so the camera cannot
					// overshoot; for example a target of 100, an offset of 107 and a speed of 5
					// give 102, then the gap of 2 is under 5, so the offset becomes 100.
					if (Math.abs(this.targetX - Game.offsetX)<this.speedX) Game.offsetX = this.targetX;
				}
				else if (this.targetX>Game.offsetX) {
					Game.offsetX += this.speedX;
					if (Math.abs(this.targetX - Game.offsetX)<this.speedX) Game.offsetX = this.targetX;
				}
				if (this.targetY<Game.offsetY) {
					Game.offsetY -= this.speedY;
					if (Math.abs(this.targetY - Game.offsetY)<this.speedY) Game.offsetY = this.targetY;
				}
				else if (this.targetY>Game.offsetY) {
					Game.offsetY += this.speedY;
					if (Math.abs(this.targetY - Game.offsetY)<this.speedY) Game.offsetY = this.targetY;
				}
				// Stops only when both axes match; useTarget stays true, so the camera holds still
				// there.
				if (this.targetX==Game.offsetX && this.targetY==Game.offsetY) {
					this.moving = false;
				}
			}
		}
		// Even shakeTimer values push one way and odd values pull back by the same amount before
		// the amplitudes drop, so each pair cancels out; for example shakeX=2 gives +2, then -2,
		// then shakeX becomes 1.
		if (this.shaking) {
			if ((this.shakeTimer&1)==0) {
				Game.offsetX += this.shakeX;
				Game.offsetY -= this.shakeY;
			} else {
				Game.offsetX -= this.shakeX;
				Game.offsetY += this.shakeY;
				if (this.shakeX>0) this.shakeX--;
				if (this.shakeY>0) this.shakeY--;
			}
			this.shakeTimer--;
			if (this.shakeX==0 && this.shakeY==0) {
				this.shaking = false;
			}
		}
	}
	//main camera control end
	
}
