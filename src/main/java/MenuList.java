/*
 * A list whose commands all go to the owner's handleCommand. addCommand and removeCommand also
 * keep the commands vector in step, so clearAll can strip the list.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Implicit list that forwards its commands to its WarSquad owner. It records each added
 * command so clearAll can remove them all.
 */
public class MenuList extends List implements CommandListener {
	private WarSquad owner;
	private Vector commands;

	public MenuList(final WarSquad owner) {
		super(StringTable.getInstance().getString(0x8), List.IMPLICIT);
		commands = new Vector();
		this.owner = owner;
		return;
	}

	public void commandAction(final Command c, final Displayable d) {
		owner.handleCommand(c, d);
		return;
	}

	public void addCommand(final Command cmd) {
		super.addCommand(cmd);
		commands.addElement(cmd);
		return;
	}

	public void removeCommand(final Command c) {
		super.removeCommand(c);
		commands.removeElement(c);
		return;
	}

	/**
	 * Removes each recorded command from the screen and empties the record. It then deletes item 0
	 * as many times as there were items, since each delete shifts the rest down.
	 */
	void clearAll() {
		for (final Enumeration it = commands.elements(); it.hasMoreElements(); super.removeCommand((Command)it.nextElement())) {}
		commands.removeAllElements();
		for (int size = this.size(), i = 0; i < size; ++i) {
			this.delete(0);
		}
		return;
	}
}
