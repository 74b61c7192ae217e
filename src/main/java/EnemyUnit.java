/**
 * BoardConfig with two grenades whose move actions may land on a tile next to
 * the chosen one.
 */
public class EnemyUnit extends BoardConfig {
	public static final short ENEMY_SPEED = 20;
	public static final byte SPAWN_CHANCE = 50;
	public static final byte ENEMY_TYPE = 2;
	private byte count;

	public EnemyUnit(final GameController game, final Unit warrior, final byte kind) {
		super(game, warrior, kind);
		level = 20;
		count = 2;
	}

	public PixelBuffer getIconA() {
		return SpriteLoader.getSprite(0xb);
	}

	public PixelBuffer getIconB() {
		return SpriteLoader.getSprite(0xc);
	}

	MovingEntity createCell(int x, int y) {
		int ox = x;
		int oy = y;
		// Half the time the landing tile shifts. On each axis, a roll above 70 adds 1, a roll
		// below 30 subtracts 1, and anything else leaves it unchanged.
		if (game.randomInt(100) < SPAWN_CHANCE) {
			final int xr = game.randomInt(100);
			if (xr > 70) {
				x++;
			}
			if (xr < 30) {
				x--;
			}
			final int yr = game.randomInt(100);
			if (yr > 70) {
				y++;
			}
			if (yr < 30) {
				y--;
			}
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			if (x >= game.level.width) {
				x = game.level.width - 1;
			}
			if (y >= game.level.height) {
				y = game.level.height - 1;
			}
			// A shift onto the owner's own tile is undone on both axes.
			if ((x == owner.x) && (y == owner.y)) {
				x = ox;
				y = oy;
			}
		}
		final MoveAction cell = new MoveAction(game, owner, this, x, y, true);
		// Each created move action uses up one grenade.
		count--;
		return cell;
	}

	/**
	 * Returns the number of grenades left.
	 */
	public byte getCount() {
		return count;
	}

	void setCount(final byte count) {
		this.count = count;
		return;
	}

	public short getCost() {
		return 20;
	}
}
