import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game's record stores and the loading of missions. Missions, save slots and the continue
 * record share one level format, written by writeLevel and read by readLevel. Record-store and
 * stream failures are caught here: a missing store or record reads as empty.
 */
public class SaveManager {
	private static final String CONTINUE_STORE = "continue";
	private static final String SLOT_STORE = "slots";
	private static final String SCORE_STORE = "scores";
	private static final String NAME_STORE = "name";
	private static final String MISSION_FILE = "mission";
	private static final String MISSION_EXT = ".dat";

	/**
	 * Opens every store the game uses, creating them on the first run.
	 */
	public static void loadOptions(GameController game) {
		open(CONTINUE_STORE);
		open(SLOT_STORE);
		open(SCORE_STORE);
		open(NAME_STORE);
	}

	private static RecordStore open(String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads mission n (0 to 9). The mission number becomes n + 1, the mission score starts at 0
	 * and the total carried over by the caller stays.
	 */
	public static void loadLevel(Level level, byte n) {
		int total = level.totalScore;
		try {
			readLevel(level, new DataInputStream(WarSquad.instance.getClass().getResourceAsStream(
					MISSION_FILE + n + MISSION_EXT)));
		} catch (Exception e) {
		}
		level.state = (byte) (n + 1);
		level.missionScore = 0;
		level.totalScore = total;
	}

	static void readLevel(Level level, DataInputStream in) throws IOException {
		level.clearPieces();
		level.state = in.readByte();
		level.label = in.readUTF();
		level.taskMode = in.readByte();
		level.setSize(in.readByte(), in.readByte());
		for (int v = 0; v < level.width; v++)
			in.readFully(level.grid[v]);
		level.missionScore = in.readInt();
		level.totalScore = in.readInt();
		byte tasks = in.readByte();
		for (byte k = 0; k < tasks; k++) {
			level.addTask(in.readByte());
			level.setTaskDone(k, in.readBoolean());
		}
		for (int pieces = in.readByte(); pieces > 0; pieces--) {
			level.addPiece(in.readByte(), in.readByte(), null, in.readByte(), in.readByte(),
					in.readByte(), in.readByte(), in.readByte(), in.readByte());
		}
		level.recountActive();
		level.moveCursorToFirst();
	}

	static void writeLevel(Level level, DataOutputStream out) throws IOException {
		out.writeByte(level.state);
		out.writeUTF(level.label);
		out.writeByte(level.taskMode);
		out.writeByte(level.width);
		out.writeByte(level.height);
		for (int v = 0; v < level.width; v++)
			out.write(level.grid[v]);
		out.writeInt(level.missionScore);
		out.writeInt(level.totalScore);
		out.writeByte(level.taskCount());
		for (byte k = 0; k < level.taskCount(); k++) {
			out.writeByte(level.getTaskType(k));
			out.writeBoolean(level.isTaskDone(k));
		}
		out.writeByte(level.movablePieces.size() + level.secondaryPieces.size()
				+ level.fixedPieces.size() + (level.specialPiece != null ? 1 : 0)
				+ level.removedPieces.size());
		writePieces(out, level.movablePieces.elements(), (byte) 0);
		writePieces(out, level.secondaryPieces.elements(), (byte) 1);
		writePieces(out, level.fixedPieces.elements(), (byte) 2);
		if (level.specialPiece != null)
			writePiece(out, (byte) 3, level.specialPiece);
		// Dead units are told apart by the group they were taken from.
		for (Enumeration en = level.removedPieces.elements(); en.hasMoreElements();) {
			Unit piece = (Unit) en.nextElement();
			writePiece(out, piece.group == level.movablePieces ? Level.TYPE_DEAD_SQUAD
					: Level.TYPE_DEAD_ENEMY, piece);
		}
	}

	private static void writePieces(DataOutputStream out, Enumeration en, byte type)
			throws IOException {
		while (en.hasMoreElements())
			writePiece(out, type, (Unit) en.nextElement());
	}

	private static void writePiece(DataOutputStream out, byte type, Unit piece) throws IOException {
		out.writeByte(type);
		out.writeByte(piece.kind);
		out.writeByte(piece.x);
		out.writeByte(piece.y);
		out.writeByte(piece.facing);
		out.writeByte(piece.movesLeft);
		out.writeByte(piece.hp);
		out.writeByte(piece.grenade.getCount());
	}

	/**
	 * A stored game is the level followed by the side to move and the turn count.
	 */
	private static byte[] gameRecord(Level level, byte side, int turn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		writeLevel(level, out);
		out.writeByte(side);
		out.writeInt(turn);
		return bytes.toByteArray();
	}

	/**
	 * Restores the level and sets the turn count to the stored one plus turnOffset.
	 */
	private static void loadGame(Level level, String store, int recordId, int turnOffset) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					open(store).getRecord(recordId)));
			readLevel(level, in);
			in.readByte();
			level.game.setTurnCount(in.readInt() + turnOffset);
		} catch (Exception e) {
		}
	}

	/**
	 * Record id 0 adds a record; any other id overwrites that record.
	 */
	private static void putRecord(String store, int recordId, byte[] data) throws Exception {
		if (recordId == 0)
			open(store).addRecord(data, 0, data.length);
		else
			open(store).setRecord(recordId, data, 0, data.length);
	}

	/**
	 * Id of the first record in the store, or 0 when there is none.
	 */
	private static int firstRecordId(String store) {
		try {
			RecordEnumeration en = open(store).enumerateRecords(null, null, false);
			if (en.hasNextElement())
				return en.nextRecordId();
		} catch (Exception e) {
		}
		return 0;
	}

	public static void saveContinue(Level level, byte side, int turn) {
		try {
			putRecord(CONTINUE_STORE, firstRecordId(CONTINUE_STORE), gameRecord(level, side, turn));
		} catch (Exception e) {
		}
	}

	public static boolean hasContinueSave() {
		return firstRecordId(CONTINUE_STORE) != 0;
	}

	/**
	 * startTurn adds 1 to the turn count after this, so the stored count is set less 1.
	 */
	public static void loadContinue(Level level) {
		loadGame(level, CONTINUE_STORE, firstRecordId(CONTINUE_STORE), -1);
	}

	public static void deleteContinue() {
		try {
			for (int id; (id = firstRecordId(CONTINUE_STORE)) != 0;)
				open(CONTINUE_STORE).deleteRecord(id);
		} catch (Exception e) {
		}
	}

	public static RecordEnumeration getSlotRecords() {
		try {
			return open(SLOT_STORE).enumerateRecords(null, null, false);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The mission number is the first byte of a stored level.
	 */
	public static int loadMissionId(int recordId) {
		try {
			return open(SLOT_STORE).getRecord(recordId)[0];
		} catch (Exception e) {
			return 0;
		}
	}

	public static void saveMissionRecord(Level level, int recordId, byte side, int turn) {
		try {
			putRecord(SLOT_STORE, recordId, gameRecord(level, side, turn));
		} catch (Exception e) {
		}
	}

	public static void loadSlot(Level level, int recordId) {
		loadGame(level, SLOT_STORE, recordId, 0);
	}

	/**
	 * A score record is the score, the mission reached and the name. Beyond MAX_SCORES entries the
	 * lowest goes.
	 */
	public static void saveScore(int score, int mission, String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(score);
			out.writeInt(mission);
			out.writeUTF(name);
			putRecord(SCORE_STORE, 0, bytes.toByteArray());
			putRecord(NAME_STORE, firstRecordId(NAME_STORE), name.getBytes("UTF-8"));
			RecordStore scores = open(SCORE_STORE);
			if (scores.getNumRecords() > WarSquad.MAX_SCORES)
				scores.deleteRecord(lowestScoreId());
		} catch (Exception e) {
		}
	}

	private static RecordEnumeration sortedScores() throws Exception {
		return open(SCORE_STORE).enumerateRecords(null, WarSquad.instance, false);
	}

	private static int lowestScoreId() throws Exception {
		RecordEnumeration en = sortedScores();
		int id = 0;
		while (en.hasNextElement())
			id = en.nextRecordId();
		return id;
	}

	public static String loadLastName() {
		try {
			return new String(open(NAME_STORE).getRecord(firstRecordId(NAME_STORE)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * One line per entry, best first: rank, name, score and mission reached.
	 */
	public static String[] loadScores() {
		try {
			RecordEnumeration en = sortedScores();
			String[] lines = new String[en.numRecords()];
			for (int i = 0; i < lines.length; i++) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(en.nextRecord()));
				int score = in.readInt();
				int mission = in.readInt();
				lines[i] = (i + 1) + ". " + in.readUTF() + " " + score + " "
						+ StringTable.getInstance().getString(26) + mission + "\n";
			}
			return lines;
		} catch (Exception e) {
			return new String[0];
		}
	}

	public static boolean isHighScore(int score) {
		try {
			RecordStore scores = open(SCORE_STORE);
			if (scores.getNumRecords() < WarSquad.MAX_SCORES)
				return true;
			return score > new DataInputStream(new ByteArrayInputStream(
					scores.getRecord(lowestScoreId()))).readInt();
		} catch (Exception e) {
			return false;
		}
	}
}
