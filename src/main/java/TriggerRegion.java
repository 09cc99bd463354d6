/**
 * Keeps up to five inclusive rectangles and one command list, and runs the commands once the
 * player stands inside every rectangle. Callers add regions with addRegion, load commands with
 * loadEffects, loadTiles or setCommands, then call checkTouch repeatedly; the player position is
 * read from Game.player. Tile commands write into Game.levelData, effect commands spawn through
 * Game.effectPool, and selected mode copies a code into Game.triggerCode. Tile and effect modes
 * set finished after one firing, and from then on checkTouch returns at once.
 */
public final class TriggerRegion 
{
	private int[] minX;
	private int[] minY;
	private int[] maxX;
	private	int[] maxY;
	public	byte[] types;
	
	private	boolean hit;
	
	// commands[0] holds the entry count, followed by one block of that many values per field
	private int commands[];
	
	
	/**
	 * Starts at 0, which equals MODE_EFFECT; a mode matching none of the three constants makes
	 * applyCommands do nothing and leaves finished false.
	 */
	private byte mode = 0;
	
	private byte count = 0;
	
	private	int touchX, touchY;
	public	boolean finished;
	
	public TriggerRegion() 
	{
		this.hit = false;
		this.finished = false;
		this.types = new byte[TriggerRegion.MAX_REGIONS];
		this.minX = new int[TriggerRegion.MAX_REGIONS];
		this.minY = new int[TriggerRegion.MAX_REGIONS];
		this.maxX = new int[TriggerRegion.MAX_REGIONS];
		this.maxY = new int[TriggerRegion.MAX_REGIONS];
	}
	
	/**
	 * Regions past the fifth are dropped without notice; each stored region gets type 0, the only
	 * type checkTouch tests.
	 */
	public final void addRegion(int minX, int minY, int maxX, int maxY)
	{
		if(this.count == TriggerRegion.MAX_REGIONS)
		{
			return;
		}
			
		this.types[this.count] = 0/* TRIGGER_TYPE_TOUCH */;
		
		this.minX[this.count] = minX;
		this.minY[this.count] = minY;
		
		this.maxX[this.count] = maxX;
		this.maxY[this.count] = maxY;
		
		
		this.count++;	
	}
	
	public final void loadEffects(final int[] x, final int[] y, final int[] type, final int[] mode, final int[] facing, final int[] entry)
	{
		this.mode = TriggerRegion.MODE_EFFECT;
		
		// The count comes first, then one block per field, field k starting at 1 + k * count; with
		// two entries the array holds 13 ints: x at 1-2, y at 3-4, type 5-6, mode 7-8, facing
		// 9-10, entry 11-12. Every input array must be at least x.length long, or arraycopy
		// throws.
		this.commands = new int[1 + x.length * TriggerRegion.QUERY_SIZE];
		this.commands[0] = x.length;
		
		System.arraycopy(x, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_X, this.commands[0]);
		System.arraycopy(y, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_Y, this.commands[0]);
		System.arraycopy(type, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_TYPE, this.commands[0]);
		System.arraycopy(mode, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_MODE, this.commands[0]);
		System.arraycopy(facing, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_FACING, this.commands[0]);
		System.arraycopy(entry, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_ENTRY, this.commands[0]);
	}
	
	public final void loadTiles(final int[] x, final int[] y, final int[] type)
	{
		this.mode = TriggerRegion.MODE_TILE;
		
		// Same block layout as loadEffects, but only the x, y and type blocks are filled;
		// applyCommands reads the type block through QUERY_TYPE_TILE, which equals QUERY_TYPE.
		this.commands = new int[1 + x.length * TriggerRegion.QUERY_SIZE_TILE];
		this.commands[0] = x.length;
		
		System.arraycopy(x, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_X, this.commands[0]);
		System.arraycopy(y, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_Y, this.commands[0]);
		System.arraycopy(type, 0, this.commands, 1 + this.commands[0] * TriggerRegion.QUERY_TYPE, this.commands[0]);
	}
	
	
	/**
	 * The array is kept as given, so in selected mode its first element is the code passed to
	 * Game.triggerCode rather than an entry count.
	 */
	public final void setCommands(byte mode, int[] commands)
	{
		this.mode = mode;
		this.commands = commands;
	}
	
	
	public final void checkTouch()
	{
		if(this.finished == true)
		{
			return;
		}
		
		// hit starts true and any touch region missing the player clears it, so the player must
		// lie inside all regions at once, bounds included; with no regions added, the commands
		// fire on the first call.
		this.hit = true;
		
		for(byte i = 0; i < this.count; i++)
		{
			if(this.types[i] == 0/* TRIGGER_TYPE_TOUCH */)
			{
				this.touchX = Game.player.getPosX();
				this.touchY = Game.player.getPosY();
				if(this.touchX < this.minX[i] || this.touchX > this.maxX[i] || this.touchY < this.minY[i] || this.touchY > this.maxY[i])
				{
					this.hit = false;
				}				
			}
		}
		
		if(this.hit == true)
		{
			this.applyCommands();
		}
	}

	
	private final void applyCommands()
	{
		if(this.mode == TriggerRegion.MODE_TILE)
		{
			for(int i = 0; i < this.commands[0]; i++)
			{
				// Cell indices come from the x and y blocks, and the type value is narrowed to
				// short before it is stored.
				Game.levelData[this.commands[1 + i + TriggerRegion.QUERY_X * this.commands[0]]][this.commands[1 + i + TriggerRegion.QUERY_Y * this.commands[0]]] = (short) this.commands[1 + i + TriggerRegion.QUERY_TYPE_TILE * this.commands[0]];
				Game.refreshTiles = true;
			}						
			this.finished = true;
			return;
		}		
		else if(this.mode == TriggerRegion.MODE_EFFECT)
		{
			for(int i = 0; i < this.commands[0]; i++)
			{					
				// An entry above zero is passed to spawn along with the other five fields; zero or
				// a negative entry uses spawnDefault without it.
				if(this.commands[1 + i + TriggerRegion.QUERY_ENTRY * this.commands[0]] > 0)
				{
					Game.effectPool.spawn(this.commands[1 + i + TriggerRegion.QUERY_X * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_Y * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_TYPE * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_MODE * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_FACING * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_ENTRY * this.commands[0]]);
				}
				else
				{
					Game.effectPool.spawnDefault(this.commands[1 + i + TriggerRegion.QUERY_X * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_Y * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_TYPE * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_MODE * this.commands[0]], this.commands[1 + i + TriggerRegion.QUERY_FACING * this.commands[0]]);
				}			
			}
			this.finished = true;
			return;
		}	
		else if(this.mode == TriggerRegion.MODE_SELECTED)
		{
			// Finished is never set here, so selection repeats on every hit. In the spellcasting stage, the hit
			// does nothing.
			if(!Game.spellcastStage)
			{
				Game.triggerCode = this.commands[0];
			}
		}
	}

	public static final byte MODE_TILE = 1;
	public static final byte MODE_EFFECT = 0;
	public static final byte MODE_SELECTED = 13;
	
	public static final byte QUERY_X = 0;
	public static final byte QUERY_Y = 1;
	public static final byte QUERY_TYPE_TILE = 2;
	
	public static final byte QUERY_ENTRY = 5;
	public static final byte QUERY_MODE = 3;
	public static final byte QUERY_FACING = 4;
	public static final byte QUERY_TYPE = 2;
			
	public static final byte QUERY_SIZE = 6;	
	public static final byte QUERY_SIZE_TILE = 5;
	
	private static final byte MAX_REGIONS = 5;

}
