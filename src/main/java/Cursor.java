/*
 * Keeps a cell position on a Level board and draws one 16-by-16 frame of a sprite strip. Every
 * move goes through moveTo, which accepts only cells the board reports in bounds and, when attack
 * is true, then has the game controller follow the cursor. The frame field picks the horizontal
 * offset into the sprite, and setFrame also makes a hidden cursor visible again.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Cursor {
	
	public static final short FRAME_IDLE = 0;
	public static final short FRAME_A = 1;
	public static final short FRAME_B = 2;
	
	private boolean visible = true;
	private int cursorX;
	private int cursorY;

	private short frame;
	
	private PixelBuffer sprite;
	
	private Level board;
	private GameController game;
	
	public Cursor(GameController gc, Level board) {
		this.board = board;
		this.game = gc;
		this.sprite = SpriteLoader.getSprite(1);
		this.frame = FRAME_IDLE;
	}
	
	public int getCursorX() {
		return this.cursorX;
	}
	
	public int getCursorY() {
		return this.cursorY;
	}
	
	public void setVisible(boolean v) {
		this.visible = v;
	}
	
	/**
	 * Out-of-bounds targets return false with the position unchanged and no follow call; walls and
	 * occupied cells are not checked here.
	 */
	public boolean moveTo(int i, int j, boolean attack) {
		if (this.board.inBounds(i, j)) {
			cursorX = i;
			cursorY = j;
			if (attack) this.game.followCursor(this, false);
			return true;
		}
		return false;
	}
	
	public boolean moveToPiece(Unit piece, boolean attack) {
		if (piece != null) return moveTo(piece.x, piece.y, attack);
		return false;
	}
	
	/**
	 * Up and down change the row, y; left and right change the column, x.
	 */
	public boolean moveUp(boolean attack) {
		return moveTo(cursorX, cursorY - 1, attack);
	}
	
	public boolean moveDown(boolean attack) {
		return moveTo(cursorX, cursorY + 1, attack);
	}
	
	public boolean moveLeft(boolean attack) {
		return moveTo(cursorX - 1, cursorY, attack);
	}
	
	public boolean moveRight(boolean attack) {
		return moveTo(cursorX + 1, cursorY, attack);
	}

	final void paint(Graphics g) {
		if (!visible) return;
		// The source offset 16 * frame selects the frame, so FRAME_B starts 32 pixels in; the
		// target is the clip origin, not cursorX and cursorY.
		DirectUtils.getDirectGraphics(g).drawPixels(
				/* Source */ sprite.pixels, true, 16 * this.frame, sprite.width, 
				/* Dest */  g.getClipX(), g.getClipY(), 
				/* Inset */ 16, 16, 
				/* Manipulation */ 0, 
				/* Format */ 4444); //DirectGraphics.TYPE_USHORT_4444_ARGB
	}

	public void startAnimation() {
		this.frame = FRAME_A;
	}

	public void stopAnimation() {
		this.frame = FRAME_IDLE;
	}

	void setFrame(short key) {
		this.frame = key;
		visible = true;
	}

}
