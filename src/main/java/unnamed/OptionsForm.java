/*
 * Builds a native MIDP form of exclusive choice groups for display options, seeded from static
 * byte settings, and writes the choices back when a command is pressed. MainMenu shows it in state
 * 7 after calling buildForm. commandAction saves the choices, empties the form, sets the menu's
 * state to 0 and puts the game canvas back on the display. The static fields hold the values other
 * classes read, and savedPlayersSetting records the players choice at build time so a change can
 * be signalled to MapScreen.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class OptionsForm extends Form implements CommandListener {
    private MainMenu owner;
    private Command okCommand;
    private Command backCommand;
    private ChoiceGroup windowStyleGroup;
    private ChoiceGroup inventoryTabGroup;
    private ChoiceGroup friendsGroup;
    private ChoiceGroup systemInfoGroup;
    private ChoiceGroup soundGroup;
    private ChoiceGroup playersGroup;
    private ChoiceGroup effectsGroup;
    /**
     * Each setting is the selected index in its group; the defaults pick the first option, except
     * the inventory tab, which defaults to index 2.
     */
    public static byte windowStyleSetting = 0;
    public static byte inventoryTabSetting = 2;
    public static byte friendsSetting = 0;
    public static byte systemInfoSetting = 0;
    public static byte playersSetting = 0;
    /**
     * Snapshot of playersSetting taken in buildForm and compared in saveSettings.
     */
    private static byte savedPlayersSetting = 0;
    public static byte effectsSetting = 0;

    public OptionsForm(MainMenu owner2) {
        super("");
        this.owner = owner2;
        if (this.okCommand == null) {
            // Types 4 and 2 are the MIDP OK and BACK command types, and both reach commandAction.
            this.okCommand = new Command("\u041e\u041a", 4, 1);
            this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434 ", 2, 1);
        }
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    /**
     * Creates fresh groups on every call because commandAction removes all items. Each group is
     * type 1, an EXCLUSIVE choice, and is preselected from its static setting, so each stored
     * index must be a valid option index for its group.
     */
    public final void buildForm() {
        this.windowStyleGroup = new ChoiceGroup("\u041e\u043a\u043d\u043e-\u0447\u0430\u0442", 1);
        this.windowStyleGroup.append("\u041f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0435 ", null);
        this.windowStyleGroup.append("\u041d\u0435\u043f\u0440\u043e\u0437\u0440\u0430\u0447\u043d\u043e\u0435", null);
        this.windowStyleGroup.setSelectedIndex(windowStyleSetting, true);
        this.inventoryTabGroup = new ChoiceGroup("0 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c", 1);
        this.inventoryTabGroup.append("\u0410\u0442\u0440\u0438\u0431\u0443\u0442\u044b ", null);
        this.inventoryTabGroup.append("\u041d\u0430\u0432\u044b\u043a\u0438 ", null);
        this.inventoryTabGroup.append("\u0420\u044e\u043a\u0437\u0430\u043a ", null);
        this.inventoryTabGroup.append("\u0427\u0430\u0442 ", null);
        this.inventoryTabGroup.setSelectedIndex(inventoryTabSetting, true);
        this.friendsGroup = new ChoiceGroup("\u0414\u0440\u0443\u0437\u044c\u044f \u043e\u0444\u0444\u043b\u0430\u0439\u043d", 1);
        this.friendsGroup.append("\u041f\u043e\u043a\u0430\u0437 ", null);
        this.friendsGroup.append("\u041d\u0435\u0442 ", null);
        this.friendsGroup.setSelectedIndex(friendsSetting, true);
        this.systemInfoGroup = new ChoiceGroup("\u0418\u043d\u0444\u043e \u0441\u0438\u0441\u0442\u0435\u043c\u0430 ", 1);
        this.systemInfoGroup.append("\u041f\u043e\u043a\u0430\u0437 ", null);
        this.systemInfoGroup.append("\u041d\u0435\u0442 ", null);
        this.systemInfoGroup.setSelectedIndex(systemInfoSetting, true);
        this.soundGroup = new ChoiceGroup("\u0417\u0432\u0443\u043a ", 1);
        this.soundGroup.append("\u041e\u0442\u043a\u0440\u044b\u0442 ", null);
        this.soundGroup.append("\u0423\u043f\u043e\u043b\u043d\u043e\u043c\u043e\u0447\u0435\u043d\u043d\u043e", null);
        // Sound has no byte setting here: index 0 stands for SoundManager.enabled being true.
        this.soundGroup.setSelectedIndex(SoundManager.enabled ? 0 : 1, true);
        this.playersGroup = new ChoiceGroup("\u041f\u043e\u043a\u0430\u0437 \u0438\u0433\u0440\u043e\u043a\u043e\u0432 ", 1);
        this.playersGroup.append("\u041f\u043e\u043a\u0430\u0437 ", null);
        this.playersGroup.append("\u041d\u0435\u0442 ", null);
        this.playersGroup.setSelectedIndex(playersSetting, true);
        this.effectsGroup = new ChoiceGroup("\u041f\u043e\u043a\u0430\u0437 \u044d\u0444\u0444\u0435\u043a\u0442\u043e\u0432", 1);
        this.effectsGroup.append("\u041f\u043e\u043a\u0430\u0437 ", null);
        this.effectsGroup.append("\u041d\u0435\u0442 ", null);
        this.effectsGroup.setSelectedIndex(effectsSetting, true);
        // Items are appended in a different order from their creation, with a text item between
        // the first four groups and the last three.
        append(this.windowStyleGroup);
        append(this.inventoryTabGroup);
        append(this.playersGroup);
        append(this.effectsGroup);
        append(new StringItem("", "\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438"));
        append(this.friendsGroup);
        append(this.systemInfoGroup);
        append(this.soundGroup);
        savedPlayersSetting = playersSetting;
    }

    /**
     * Either command saves the choices, clears the form for the next buildForm, returns MainMenu
     * to state 0, shows the game canvas and requests a repaint.
     */
    public final void commandAction(Command c, Displayable d) {
        saveSettings();
        deleteAll();
        this.owner.state = 0;
        Tumo2MIDlet.display.setCurrent(GameLoop.display);
        GameLoop.repaintPending = true;
    }

    private void saveSettings() {
        windowStyleSetting = (byte) this.windowStyleGroup.getSelectedIndex();
        inventoryTabSetting = (byte) this.inventoryTabGroup.getSelectedIndex();
        friendsSetting = (byte) this.friendsGroup.getSelectedIndex();
        systemInfoSetting = (byte) this.systemInfoGroup.getSelectedIndex();
        playersSetting = (byte) this.playersGroup.getSelectedIndex();
        effectsSetting = (byte) this.effectsGroup.getSelectedIndex();
        // SoundManager.toggle flips the current state, so it runs only when the choice differs;
        // for example, index 1 with sound on turns it off. Setup info is saved only then, while
        // setting info is saved on every call.
        int soundIndex = this.soundGroup.getSelectedIndex();
        if ((soundIndex == 0) & (!SoundManager.enabled)) {
            SoundManager.toggle();
            ScreenUtil.saveSetupInfo();
        } else if ((soundIndex == 1) & SoundManager.enabled) {
            SoundManager.toggle();
            ScreenUtil.saveSetupInfo();
        }
        ScreenUtil.saveSettingInfo();
        // Only a change since buildForm signals MapScreen: a new value of 0 sets the refresh-slots
        // flag and a new value of 1 sets the clear flag.
        if (playersSetting != savedPlayersSetting) {
            if (playersSetting == 0) {
                MapScreen.setRefreshSlotsFlag(true);
            } else if (playersSetting == 1) {
                MapScreen.setClearFlag(true);
            }
        }
    }
}
