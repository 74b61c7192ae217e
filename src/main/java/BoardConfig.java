public class BoardConfig {
	private int cellDelay;
	protected short level;
	private byte kind;
	private PixelBuffer iconA;
	private PixelBuffer iconB;
	
	public static final byte KIND_A = 0;
	public static final byte KIND_B = 1;
	public static final byte KIND_C = 2;
	
	private static final short MAX_SPEED = 112;
	public static final short PANEL_WIDTH = 160;
	/**
	 * MAX_SIZE is PANEL_WIDTH squared (160 * 160), and MAX_AREA is MAX_SIZE * 256.
	 */
	public static final int MAX_SIZE = 25600;
	public static final int MAX_AREA = 6553600;
	
	private static final short OFFSET = 25;
	private static final short MARGIN = 15;
	private static final byte FRAME_DURATION = 60;
	private static final byte HALF_DURATION = FRAME_DURATION / 2;

	protected Unit owner;
	protected GameController game;
	
	public BoardConfig(GameController game, Unit owner,
			byte kind) {
		this.game = game;
		this.owner = owner;
		this.kind = kind;
		
		// Only KIND_A sets values. Other kinds leave both icons null and cellDelay at 0.
		switch (this.kind) {
		case KIND_A: 
			this.iconA = SpriteLoader.getSprite(13);
			this.iconB = SpriteLoader.getSprite(14);
			this.cellDelay = 25;
			break;
		}
	}
	
	MovingEntity createCell(int x, int y) {
		MovingEntity cell = new MovingEntity(game, owner, this, x, y);
		// cellDelay is passed as the cell's facing value.
		cell.setFacing(cellDelay);
		return cell;
	}
	
	public short getMargin() {
		return MARGIN;
	}
	
	public short getPanelWidth() {
		return PANEL_WIDTH;
	}
	
	public short getPanelHeight() {
		// The panel height is the MAX_SPEED value, 112.
		return MAX_SPEED;
	}
	
	public byte getFrameDuration() {
		return FRAME_DURATION;
	}
	
	public byte getHalfDuration() {
		return HALF_DURATION;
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
