/*
 * Collects one line of text for the clan screens or for naming a pet, through a single shared
 * form. Callers set the static step, return screen and preset name first, then call open(), which
 * rebuilds the text field for that step and shows the form. On a command, commandAction hands the
 * display back to GameLoop; a step-3 result goes to PetController, while other steps first restore
 * the saved MainCanvas screen and then pass the text on.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ClanInputForm extends Form implements CommandListener {
    private static ClanInputForm instance;
    private Command okCommand = new Command("ОК", Command.OK, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private TextField inputField;
    // screen of MainCanvas to return to: 17 ClanScreen, 21 ClanScreen2
    private static int pendingState;
    // 0 clan name, 1 clan notice, 2 name of the player to invite, 3 pet name
    private static int step;
    /**
     * Initial text of the pet-name field; only step 3 uses it.
     */
    private static String presetName = "";

    public ClanInputForm() {
        super("");
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    public static ClanInputForm getInstance() {
        if (instance == null) {
            instance = new ClanInputForm();
        }
        return instance;
    }

    public static void setPendingState(int screenId) {
        pendingState = screenId;
    }

    public static void setStep(int s) {
        step = s;
    }

    public static void setPresetName(String name) {
        presetName = name;
    }

    /**
     * Clears the form before adding the field for the current step; the step sets the label and
     * the maximum length: 8, 40, 20 and 8 characters for steps 0 to 3.
     */
    public final void buildFields() {
        this.deleteAll();
        if (step == 0) {
            this.inputField = new TextField("Название клана", "", 8, TextField.ANY);
        } else if (step == 1) {
            this.inputField = new TextField("Внимание клан:", "", 40, TextField.ANY);
        } else if (step == 2) {
            this.inputField = new TextField("Пригласить в клан ", "", 20, TextField.ANY);
        } else if (step == 3) {
            this.inputField = new TextField("Имя питомца", presetName, 8, TextField.ANY);
        }
        this.append(this.inputField);
    }

    public final void open() {
        this.buildFields();
        Tumo2MIDlet.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        String text = this.inputField.getString();
        // Only OK is refused on empty text, with the alert returning to this form; Back with an
        // empty field goes on.
        if (command == this.okCommand && text.length() == 0) {
            Alert alert = new Alert("Подсказки", "Поле не может быть пустым", (Image) null, AlertType.ALARM);
            Tumo2MIDlet.display.setCurrent(alert, this);
            return;
        }
        this.deleteAll();
        Tumo2MIDlet.display.setCurrent(GameLoop.display);
        GameLoop.repaintPending = true;
        // The pet name goes to PetController along with whether OK was chosen, so Back also
        // reaches it, and the MainCanvas screen switch is skipped.
        if (step == 3) {
            PetController.getInstance().confirmName(text, command == this.okCommand);
            return;
        }
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.leaveScreen(18);
        canvas.setScreen(pendingState);
        // Back only restores the screen; OK also sends the text to the clan screen that matches
        // the step.
        if (command == this.okCommand) {
            if (step == 0) {
                canvas.clanScreen.confirmClanName(text);
            } else if (step == 1) {
                canvas.clanScreen2.submitText(text);
            } else if (step == 2) {
                canvas.clanScreen2.confirmText(text);
            }
        }
    }
}
