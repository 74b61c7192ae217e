/**
 * Unit that loads sprite 22; movement and combat come from Unit.
 */
public class PlayerUnit extends Unit {


	public PlayerUnit(final GameController game, final Level army, final byte kind) {
		super(game, army, kind);
		setSprite(SpriteLoader.getSprite(0x16));
	}

	/**
	 * Both overrides only delegate to Unit, so behaviour matches the base class.
	 */
	boolean applyAction(final MovingEntity cell) {
		return super.applyAction(cell);
	}

	boolean attackWith(final MoveAction cell, final byte moveCost, final byte rangeLimit) {
		return super.attackWith(cell, moveCost, rangeLimit);
	}
}
