/*
 * Lists saved games from SaveManager's slot records, labelled by slot number and mission id in
 * ascending record id order. In save mode, choosing an entry writes the level, 0 or 1 for whose
 * turn it is, and the turn count into that record, then resumes the game. In load mode it sets the
 * game's launch code and slot record id and restarts the game. Cancel returns to the parent
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;

/**
 * List of the stored saves. Used both to save the current game into a slot
 * (with an extra entry for a new slot while fewer than five exist) and to
 * load a stored game.
 */
public class SaveSlotList extends List implements CommandListener {
	private static final byte SLOT_KEY = 5;
	private GameController game;
	private boolean newGame;
	private int[] recordIds;
	private byte recordCount;
	private Command selectCommand;
	private Displayable parent;

	public SaveSlotList(final GameController pm, final boolean ng, final Displayable ds) {
		super("", List.IMPLICIT);
		newGame = ng;
		game = pm;
		parent = ds;
		loadRecords();
		if (ng) {
			setTitle(StringTable.getInstance().getString(0xa));
		} else {
			setTitle(StringTable.getInstance().getString(0xb));
		}
		try {
			this.setCommandListener(this);
			selectCommand = new Command(StringTable.getInstance().getString(6), Command.OK, 1);
			this.addCommand(selectCommand);
			addCommand(new Command(StringTable.getInstance().getString(0xe), Command.CANCEL, 1));
		} catch (Exception ex) {}
	}

	private void loadRecords() {
		RecordEnumeration res = SaveManager.getSlotRecords();
		recordIds = new int[res.numRecords()];
		// recordIds is sized from numRecords, but recordCount counts only the ids read without
		// InvalidRecordIDException. Labels and lookups use recordCount.
		for (recordCount = 0; res.hasNextElement(); ) {
			try {
				recordIds[recordCount++] = res.nextRecordId();
			} catch (final InvalidRecordIDException ex3) {}
		}
		res.destroy();
		SaveSlotList.sortIds(recordIds);
		for (int i = 0; i < recordCount; i++) {
			append(new StringBuffer().append(StringTable.getInstance().getString(0xc))
			.append(i+1)
			.append(" ")
			.append(StringTable.getInstance().getString(0x1a))
			.append(SaveManager.loadMissionId(recordIds[i]))
			.toString(), null);
		}
		// The extra new-slot entry appears only when saving and while fewer than five records
		// exist.
		if (newGame && recordCount < 5) {
			append(new StringBuffer().append(StringTable.getInstance().getString(0xc))
			.append(recordCount+1)
			.append(StringTable.getInstance().getString(0xd))
			.toString(), null);
		}
	}

	public void commandAction(final Command c, final Displayable d) {
		int r = 0;
		if (game.isPlayerTurn()) {
			r = 0;
		} else {
			r = 1;
		}
		if (c.getCommandType() == Command.CANCEL) {
			game.midlet.getDisplay().setCurrent(parent);
		} else if (c == selectCommand || c == List.SELECT_COMMAND) {
			if (newGame) {
				int b = 0;
				// An index at or past recordCount is the new-slot entry, so it is saved with
				// record id 0.
				if (getSelectedIndex() >= recordCount) {
					b = 0;
				} else {
					b = recordIds[getSelectedIndex()];
				}
				SaveManager.saveMissionRecord(game.level, b, (byte) (game.isPlayerTurn() ? 0 : 1), game.getTurnCount());
			} else if (getSelectedIndex() >= 0) {
				game.launchCode = -2;
				game.slotRecordId = recordIds[getSelectedIndex()];
				game.startGame(game.canvas);
			}
			if (newGame) {
				game.view.setSelection((byte)0);
				game.midlet.resumeGame();
			}
		}
		return;
	}

	/**
	 * Sorts in place ascending by bubble passes; pass i carries the smallest remaining value down
	 * to index i. Example: [3,1,2] becomes [1,3,2] after pass 0 and [1,2,3] after pass 1.
	 */
	public static void sortIds(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			for (int j = array.length - 1; j > i; --j) {
				if (array[j - 1] > array[j]) {
					final int temp = array[j - 1];
					array[j - 1] = array[j];
					array[j] = temp;
				}
			}
		}
		return;
	}
}
