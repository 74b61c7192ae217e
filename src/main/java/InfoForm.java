/*
 * Shows an info form titled with string 1 and holding the text of string 2.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm extends Form implements CommandListener {

    private GameController controller;
 
    public InfoForm(GameController controller) {
	     super(StringTable.getInstance().getString(1));
	     this.controller = controller;
	     append(StringTable.getInstance().getString(2));
	     setCommandListener(this);
	     addCommand(new Command(StringTable.getInstance().getString(5), Command.OK, 1));
	     addCommand(new Command(StringTable.getInstance().getString(14), Command.BACK, 1));

    }
 
    /**
     * The command is not checked, so OK and Back both return to the menu.
     */
    public void commandAction(Command comm, Displayable disp) {
	     controller.midlet.showMenu();
    }
}
