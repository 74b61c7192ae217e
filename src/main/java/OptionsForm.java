/*
 * Builds the screens for names and scores and routes their commands. The one-argument constructor
 * shows two fixed strings from StringTable. The four-argument one either asks for a name,
 * prefilled with the last saved one, or lists the strings from SaveManager.loadScores. In name
 * mode any command saves the entered name under the stored slot and index and then shows the
 * scores; in every other case it returns to the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class OptionsForm extends Form implements CommandListener {
	private GameController controller;
	private TextField input;
	private boolean textMode;
	private int slot;
	private int index;

	public OptionsForm(GameController game) {
		super(StringTable.getInstance().getString(40));
		controller = game;
		String hsText = StringTable.getInstance().getString(41)
				+ "\n" + StringTable.getInstance().getString(42);
		append(hsText);
		setCommandListener(this);
		addCommand(new Command(StringTable.getInstance().getString(0), Command.BACK, 1));
	}

	/**
	 * lid and left are kept only when hsMode is true; otherwise slot and index stay 0.
	 */
	public OptionsForm(GameController game, boolean hsMode, int lid, int left) {
		super(StringTable.getInstance().getString(25));
		controller = game;
		textMode = hsMode;
		if (hsMode) {
			slot = lid;
			index = left;
			input = new TextField("", "", 15, TextField.ANY);
			StringItem position = new StringItem("", "");
			position.setLabel(StringTable.getInstance().getString(29));
			position.setText("");
			input.setLabel(StringTable.getInstance().getString(30));
			input.setConstraints(TextField.ANY);
			setCommandListener(this);
			input.setString(SaveManager.loadLastName());
			append(position);
			append(input);

		} else {
			setCommandListener(this);
			appendItems();
		}
		addCommand(new Command(StringTable.getInstance().getString(5), Command.OK, 1));
		if (hsMode) {
			addCommand(new Command(StringTable.getInstance().getString(31), Command.BACK, 1));
		} else {
			addCommand(new Command(StringTable.getInstance().getString(0), Command.BACK, 1));
		}
	}

	public void commandAction(Command c, Displayable s) {
		// The command itself is not inspected, so OK and BACK act alike here.
		if (textMode) {
			if (input != null && input.getString() != null)
				SaveManager.saveScore(slot, index, input.getString());
			controller.showScores(false);
		} else
			controller.midlet.showMenu();
	}

	private void appendItems() {
		String[] hs = SaveManager.loadScores();
		for (int i = 0; i < hs.length; i++)
			append(hs[i]);
	}
}
