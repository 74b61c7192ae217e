/**
 * Holds the weapon settings of one owner unit and makes the moving entities it fires. The
 * constructor fills both icons and the damage only for KIND_GUN, so other kinds keep null icons
 * and damage 0, and createCell passes that damage to each new entity. The cost, range and chance
 * getters return static constants, so they give the same values for every kind.
 */
public class BoardConfig {
	private int damage;
	protected short level;
	private byte kind;
	private PixelBuffer iconA;
	private PixelBuffer iconB;
	
	public static final byte KIND_GUN = 0;
	public static final byte KIND_GRENADE = 1;
	public static final byte KIND_C = 2;
	
	private static final short SHORT_RANGE = 112;
	public static final short MAX_RANGE = 160;
	/**
	 * MAX_RANGE_SQUARED is MAX_RANGE squared (160 * 160); the scaled one is that times 256.
	 */
	public static final int MAX_RANGE_SQUARED = 25600;
	public static final int MAX_RANGE_SQUARED_SCALED = 6553600;
	
	private static final short OFFSET = 25;
	private static final short COST = 15;
	private static final byte SHORT_RANGE_CHANCE = 60;
	/**
	 * Integer division gives 60 / 2 = 30.
	 */
	private static final byte LONG_RANGE_CHANCE = SHORT_RANGE_CHANCE / 2;

	protected Unit owner;
	protected GameController game;
	
	public BoardConfig(GameController game, Unit owner,
			byte kind) {
		this.game = game;
		this.owner = owner;
		this.kind = kind;
		
		// Only KIND_GUN sets values. Other kinds leave both icons null and damage at 0.
		switch (this.kind) {
		case KIND_GUN: 
			this.iconA = SpriteLoader.getSprite(13);
			this.iconB = SpriteLoader.getSprite(14);
			this.damage = 25;
			break;
		}
	}
	
	/**
	 * The entity gets this config's damage as it stands at call time, set after construction.
	 */
	MovingEntity createCell(int x, int y) {
		MovingEntity cell = new MovingEntity(game, owner, this, x, y);
		cell.setDamage(damage);
		return cell;
	}
	
	public short getCost() {
		return COST;
	}
	
	public short getMaxRange() {
		return MAX_RANGE;
	}
	
	public short getShortRange() {
		return SHORT_RANGE;
	}
	
	public byte getShortRangeChance() {
		return SHORT_RANGE_CHANCE;
	}
	
	public byte getLongRangeChance() {
		return LONG_RANGE_CHANCE;
	}
	
	public short getOffset() {
		return OFFSET;
	}

	public PixelBuffer getIconA() {
		return iconA;
	}

	public PixelBuffer getIconB() {
		return iconB;
	}
	
}
