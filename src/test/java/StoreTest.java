/*
 * JUnit tests for the save and score stores, the locale string table and two orderings the lists
 * use. The mission test edits a level on the UI thread through Emu.onUi and saves it to a slot. It
 * then reloads that slot and compares the serialized bytes. Record counts are read before each
 * save, so records left by earlier tests do not change the checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

/** The record stores, the string table and the orderings the lists rest on. */
public class StoreTest {

	/**
	 * Serializing through SaveManager.writeLevel lets two levels be compared byte for byte.
	 */
	private static byte[] written(Level level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SaveManager.writeLevel(level, new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/**
	 * Returns the highest record id among the slots, which is the newest slot here. It returns 0
	 * when there are no slots.
	 */
	private static int lastSlot() throws Exception {
		RecordEnumeration slots = SaveManager.getSlotRecords();
		int last = 0;
		while (slots.hasNextElement())
			last = Math.max(last, slots.nextRecordId());
		return last;
	}

	@Test
	public void slotKeepsDeadUnitsDoneTasksAndTurn() throws Exception {
		final GameController game = Emu.mission(9);
		final Level level = game.level;
		Emu.onUi(new Runnable() {
			public void run() {
				((Unit) level.secondaryPieces.elementAt(0)).die(true);
				((Unit) level.movablePieces.elementAt(1)).die(true);
				level.completeTask(Level.TASK_RESCUE);
				game.setTurnCount(7);
			}
		});
		// This snapshot is taken before saving, so the reloaded level must reproduce exactly this
		// state.
		byte[] before = written(level);
		int slots = SaveManager.getSlotRecords().numRecords();
		SaveManager.saveMissionRecord(level, 0, (byte) 0, game.getTurnCount());
		assertEquals(slots + 1, SaveManager.getSlotRecords().numRecords());
		final int id = lastSlot();
		Emu.onUi(new Runnable() {
			public void run() {
				// Setting launchCode to -2 with slotRecordId makes startGame rebuild the level
				// from that slot, as the checks below confirm.
				game.launchCode = -2;
				game.slotRecordId = id;
				game.startGame(game.canvas);
			}
		});
		assertArrayEquals(before, written(game.level));
		assertEquals(7, game.getTurnCount());
		// Both units killed above end up in removedPieces.
		assertEquals(2, game.level.removedPieces.size());

		game.level.state = 4;
		// Saving under an existing id overwrites that record. The count stays at slots + 1 and
		// loadMissionId returns the new state, 4.
		SaveManager.saveMissionRecord(game.level, id, (byte) 0, 1);
		assertEquals(slots + 1, SaveManager.getSlotRecords().numRecords());
		assertEquals(4, SaveManager.loadMissionId(id));
	}

	@Test
	public void highScoresBestFirstAndAtMostEight() throws Exception {
		Emu.midlet();
		// Nine scores are saved, one more than the table keeps, so the lowest, 10000001, should be
		// dropped.
		for (int score = 10000001; score <= 10000009; score++)
			SaveManager.saveScore(score, 3, "P" + score);
		String[] lines = SaveManager.loadScores();
		assertEquals(WarSquad.MAX_SCORES, lines.length);
		assertTrue(lines[0].startsWith("1. "));
		int previous = Integer.MAX_VALUE;
		for (int i = 0; i < lines.length; i++) {
			// Lines look like "1. name score ...", so the field at index 2 is the score.
			int score = Integer.parseInt(lines[i].split(" ")[2]);
			assertTrue(score <= previous);
			previous = score;
			assertFalse(lines[i].contains("P10000001"));
		}
		// The last line ends with string 26 followed by 3, the second argument given to saveScore.
		assertTrue(lines[lines.length - 1].trim().endsWith(Emu.text(26) + "3"));
		// 10000001 is below the lowest kept score, 10000002, so it no longer qualifies.
		assertFalse(SaveManager.isHighScore(10000001));
		assertTrue(SaveManager.isHighScore(Integer.MAX_VALUE));
		assertEquals("P10000009", SaveManager.loadLastName());
	}

	/**
	 * Writes the ints 2 and 1, then the given strings: the locale names first, then one string per
	 * locale in the same order.
	 */
	private static DataInputStream table(String... localesThenStrings) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(2);
		out.writeInt(1);
		for (int i = 0; i < localesThenStrings.length; i++)
			out.writeUTF(localesThenStrings[i]);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void stringTableChoosesTheLocale() throws Exception {
		String saved = System.getProperty("microedition.locale");
		try {
			// With no locale property set, the "en-GB" entry is the one returned. With "de-AT",
			// the "de" entry is chosen, and index 1 is past the table, giving null.
			System.getProperties().remove("microedition.locale");
			StringTable table = new StringTable();
			table.load(table("de", "en-GB", "Hallo", "Hello"), true);
			assertEquals("Hello", table.getString(0));
			System.setProperty("microedition.locale", "de-AT");
			table.load(table("en", "de", "Hello", "Hallo"), true);
			assertEquals("Hallo", table.getString(0));
			assertEquals(null, table.getString(1));
		} finally {
			// Restores the property so later tests see the original locale.
			if (saved == null)
				System.getProperties().remove("microedition.locale");
			else
				System.setProperty("microedition.locale", saved);
		}
	}

	@Test
	public void slotIdsSortAscending() {
		int[] ids = { 7, 2, 9, 1 };
		SaveSlotList.sortIds(ids);
		assertArrayEquals(new int[] { 1, 2, 7, 9 }, ids);
	}

	private static byte[] record(int score) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(score);
		return bytes.toByteArray();
	}

	@Test
	public void scoreRecordsCompareDescending() throws Exception {
		WarSquad midlet = Emu.midlet();
		// Returning -1 when the first record holds the higher score sorts best scores first. A
		// 2-byte record, too short for an int, compares as 0.
		assertEquals(-1, midlet.compare(record(120), record(80)));
		assertEquals(1, midlet.compare(record(80), record(120)));
		assertEquals(0, midlet.compare(new byte[2], record(80)));
	}
}
