/*
 * Runs the account screens of the game as a single LCDUI Form: phone login, registration, the
 * server and character lists, class choice, nickname entry, an SMS activation prompt and an
 * automatic reconnect from saved login data. GameFlow.state selects what enterState prepares, what
 * handleKey does with a key, what paint draws and what onTick polls. After PacketSender sends a
 * request the flow waits in a state, and onTick reads ServerPacketHandler.received and lastOpcode,
 * or loginReady and loginResult. It switches on GameFlow.previousState to know which request it
 * waits for, shows an alert or moves on, then sets lastOpcode to -1 and received to false so each
 * reply is handled once. The Form is only put on screen for nickname entry; commandAction records
 * the pressed command and onTick acts on it.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Serves both as the nickname entry Form and as the state holder that the game loop calls for
 * ticks, keys and painting. The static server and character arrays are only read in this class.
 */
public final class AccountForm extends Form implements CommandListener {
    /**
     * The one instance handed out by getInstance, created on first use.
     */
    private static AccountForm instance;
    /**
     * Non-null exactly while the nickname Form is set up; initNickForm, onTick and reset use it as
     * that flag, and clearNickForm nulls it again.
     */
    private javax.microedition.lcdui.Command confirmCommand;
    private javax.microedition.lcdui.Command backCommand;
    /**
     * Digits typed on the login or registration screen; editText caps it at 11 characters and
     * validateInput accepts only exactly 11.
     */
    public String phone = new String();
    /**
     * Typed password; editing caps it at 10 characters and validateInput requires at least 6, so
     * an accepted password has 6 to 10 characters.
     */
    public String password = new String();
    /**
     * Second password entry, compared with password only while GameFlow.state is 5.
     */
    public String passwordConfirm = new String();
    public TextField nickField;
    /**
     * Last command pressed on the nickname Form: 0 for OK, 1 for back, -1 once onTick has acted on
     * it.
     */
    public int commandState;
    /**
     * Activation messages still to send. It is set from a login reply opcode minus 15, so opcodes
     * 16 to 26 give 1 to 11 messages.
     */
    public byte messageCount;
    /**
     * Step of the activation dialog: 0 paints and handles the send-or-not choice, 1 the message
     * shown after a send.
     */
    private int stage;
    /**
     * Row count of the server list in state 17 comes from the length of this array.
     */
    public static short[] serverFlags;
    /**
     * Port for each server, paired by index with serverHosts when the chosen address is built.
     */
    public static short[] serverPorts;
    /**
     * Names painted as the rows of the server list; a null array skips painting the list.
     */
    public static String[] serverNames;
    /**
     * Host for each server; its length minus one is the cursor limit in state 17.
     */
    public static String[] serverHosts;
    /**
     * Text passed to the description view when the version check reply is opcode 0.
     */
    public static String webUrl;
    /**
     * In state 17, true shows the description overlay instead of the server list; a confirm or
     * back key clears it.
     */
    private boolean infoMode;
    
    /**
     * rowIds gives the row count painted in state 8; hostPorts holds the port that pairs by index
     * with hosts.
     */
    public int[] rowIds, hostPorts;
    /**
     * rowLabels are painted as the state 8 rows; the length of hosts sets the cursor limit there.
     */
    public String[] rowLabels, hosts;
    /**
     * Text shown when a login reply carries opcode 1.
     */
    public String errorText;
    /**
     * Together with loginResult, read by onTick for the character list reply instead of received
     * and lastOpcode; state 8 clears it before sending a new request.
     */
    public static boolean loginReady;
    public static byte loginResult;
    /**
     * Per-character arrays indexed by the cursor in state 9. classGroups and classVariants
     * together pick one of four class sprites: group 1 and variant 1 give 0, group 1 otherwise 1,
     * another group with variant 1 gives 2, otherwise 3.
     */
    public static int[] characterIds;
    public static short[] classGroups, classVariants, levels;
    public static String[] nicknames;
    /**
     * Description for each class index 0 to 3 chosen in state 10, wrapped at 108 pixels when
     * painted.
     */
    public String[] classDescriptions = {"Самурай - быстрый и резкий (как панос ЫЫ)", "Волшебница - хорошо обращаятся с магией, хотя слабая на вид", "Дьявол - тормознутый, но сильный и рогатый : )", "Магичка - использует темное волшебство, мощная волшебная сила часто уступает врагу!"};
    
    /**
     * Phone used by later requests such as the character list; overwritten with the typed phone
     * when login or registration is submitted.
     */
    public static String loginPhone = "10000000000";
    /**
     * Password paired with loginPhone, sent by the automatic login and stored with saveLogin after
     * a character is entered.
     */
    public static String loginPassword = "PASSWORD";
    public String serverAddress;
    /**
     * Id of the character being entered; passed to selectCharacter, saveLogin and sendFlag.
     */
    public int selectedCharId;
    
    /**
     * Background images; enterState leaves index 0 empty and fills indexes 1 to 5.
     */
    public Image[] mainImages;
    /**
     * Nineteen icons loaded from main/10 to main/28 and drawn by drawBackground at iconPositions.
     */
    public Image[] iconImages;
    public Image numberImage, noHeroImage, pointerImage;
    
    /**
     * Top-left corner for each figureIndex; drawBackground draws a figure only while figureIndex
     * is below this length of 5.
     */
    public short[][] figurePositions = {{69, 36}, {61, 36}, {61, 36}, {45, 119}, {69, 36}};
    /**
     * Top-left corners for the icons that drawBackground picks per figureMode.
     */
    public short[][] iconPositions = {{88, 71}, {88, 112}, {88, 154}, {88, 195}, {88, 68}, {88, 109}, {128, 70}, {127, 115}, {73, 74}, {88, 74}, {81, 42}, {88, 70}, {88, 113}};
    
    /**
     * One Sprite per class index 0 to 3, parallel with classIcons, which holds the image each
     * sprite's modules are cut from.
     */
    public Sprite[] classInfos;
    /**
     * animRow is the action being played and animCol the position within it;
     * actions[animRow][animCol] gives the frame.
     */
    public byte animRow, animCol;
    /**
     * Frame index into the current sprite's frames, recomputed by advanceAnim each tick and reset
     * by cursor moves.
     */
    public short animFrame;
    /**
     * Tick counter that makes advanceAnim step a column only on every second tick.
     */
    public byte animTick;
    public Image[] classIcons;

    /**
     * figureIndex picks the figure image and its position; figureMode picks which icons
     * drawBackground draws and, at 6, the alternate figure image.
     */
    public short figureIndex, figureMode;
    /**
     * cursor always wraps between 0 and maxCursor. selectedServer is reused for the chosen server,
     * character row and class, and is -1 after enterState. savedCursor lets state 9 return to the
     * row that opened class choice. scrollOffset stays between 0 and maxScroll.
     */
    public byte selectedServer, cursor, savedCursor, scrollOffset, maxScroll, maxCursor;
    /**
     * Toggled by key 11; makes password editing use editTextUpper.
     */
    public boolean upperCase;
    public String nickInput;
    /**
     * Codes sent with createCharacter, derived from the class cursor: 0 gives race 1 gender 1, 1
     * gives 1 and 2, 2 gives 2 and 1, 3 gives 2 and 2.
     */
    public byte raceCode, genderCode;
    /**
     * Step of the automatic reconnect: 0 waits for login, 1 for the character list, 2 for
     * character selection; paint also picks the status line from it.
     */
    public int connectStage;
    /**
     * Set once updateConnect has sent its login request, so later ticks only poll for replies;
     * nothing in this class sets it back to false.
     */
    public boolean connected = false; 
    /**
     * Address chosen from the server list in state 17, applied again as base path when the login
     * screen is entered.
     */
    private String selectedUrl;
    /**
     * Checked first on every tick; when set, onTick clears it, shows the new-client choice and
     * moves to state 14.
     */
    public static boolean versionError = false;

    /**
     * Builds the Form with an empty title; its field and commands are only added by initNickForm.
     */
    public AccountForm()  {
        super("");
    }

    /**
     * Prepares the screen for the current GameFlow.state. Case 4 sets the base path and then falls
     * through to case 7, so the login screen gets maxCursor 1 for its phone and password rows.
     * Registration gets three rows and cleared fields, and state 9 restores savedCursor so
     * returning from class choice lands on the row that opened it. Every state except 12 then
     * loads images and sprites that are still null, which also reloads them after reset, and
     * requests a repaint.
     */
    public final void enterState() {
        cursor = 0;
        selectedServer = -1;
        switch (GameFlow.state) {
            case 4:
                PacketSender.setBasePath(this.selectedUrl);
            case 7:
                this.maxCursor = 1;
                break;
            case 5:
                this.maxCursor = 2;
                this.phone = "";
                this.password = "";
                this.passwordConfirm = "";
                break;
            case 8:
                this.maxCursor = 3;
                break;
            case 9:
                this.maxCursor = 3;
                this.cursor = this.savedCursor;
                break;
            case 10:
                this.maxCursor = 3;
                break;
        }
        
        if (GameFlow.state != 12) {
            if (this.mainImages == null) {
                this.mainImages = new Image[6];
                // Index 0 is skipped, so drawBackground only draws entries 1 and above.
                byte a_count = (byte) this.mainImages.length;
                for (byte i = 0; i < a_count; i++) {
                    if (i != 0) {
                        this.mainImages[i] = ScreenUtil.loadImage(new StringBuffer("main/").append(i).toString());
                    }
                }
                this.iconImages = new Image[19];
                a_count = (byte) this.iconImages.length;
                for (byte i = 0; i < a_count; i++) {
                    // Offset by 10, so icon 0 comes from main/10 and icon 18 from main/28.
                    this.iconImages[i] = ScreenUtil.loadImage(new StringBuffer("main/").append(i + 10).toString());
                }
                this.numberImage = ScreenUtil.loadImage("main/num");
                this.noHeroImage = ScreenUtil.loadImage("main/nohero");
                this.pointerImage = ScreenUtil.loadImage("main/point");
            }
            // Sprite data and the images in classIcons are loaded in the same order, so index k of
            // both arrays belongs to class k.
            if (this.classInfos == null) {
                this.classInfos = new Sprite[4];
                this.classInfos[0] = new Sprite("a1", "1");
                this.classInfos[1] = new Sprite("a15", "3");
                this.classInfos[2] = new Sprite("a27", "5");
                this.classInfos[3] = new Sprite("a40", "7");
            }
            if (this.classIcons == null) {
                this.classIcons = new Image[4];
                this.classIcons[0] = ScreenUtil.loadSpriteImage("1");
                this.classIcons[1] = ScreenUtil.loadSpriteImage("3");
                this.classIcons[2] = ScreenUtil.loadSpriteImage("5");
                this.classIcons[3] = ScreenUtil.loadSpriteImage("7");
            }
            // Asks the game loop to paint the newly entered screen.
            GameLoop.repaintPending = true;
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and create two
     * instances.
     */
    public synchronized static AccountForm getInstance() {
        if (instance == null) {
            instance = new AccountForm();
        }
        return instance;
    }
    
    /**
     * Called once per game loop tick. It polls for replies to the request made before the flow
     * entered a waiting state, acts on nickname Form commands while state is 12 or 13, and
     * advances the class sprite animation in states 9 and 10.
     */
    public final void onTick() {
        if (versionError) {
            versionError = false;
            StringBuffer a_buffer;
            (a_buffer = new StringBuffer()).append("Ошибка в версии, пожалуйста загрузите новый клиент");
            // The third argument selects two options for the choice box; the same call is repeated
            // when the version check reply fails.
            UiRenderer.showChoice(a_buffer.toString(), "Перейти на официальный вебсайт", "Назад", (byte) 2);
            GameFlow.showWapDialog = true;
            GameFlow.setState(14);
            // Returning here leaves every other branch unpolled until the next tick.
            return;
        }  
        // Waiting states; previousState tells which request is outstanding and so how the reply is
        // read.
        if (GameFlow.state == 11 || GameFlow.state == 3) {            
            switch(GameFlow.previousState) {
                case 2:
                    if (GameFlow.selectedIndex == 0) {
                        // Only the first option of the previous menu starts the automatic
                        // reconnect; it is polled every tick until it moves the state.
                        updateConnect();
                    }
                    break;
                case 3: 
                     connectStage = 0;
                    break;
                case 4:
                    // Login reply. Opcode 0 opens the server list (state 8). Opcodes 16 to 26
                    // start the activation prompt, for example opcode 18 gives messageCount 3.
                    // Other handled opcodes show an alert and return to state 2; an unlisted
                    // opcode changes nothing but is still cleared.
                    if (ServerPacketHandler.received) {
                        switch (ServerPacketHandler.lastOpcode) {
                            case 1:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", this.errorText, AlertType.INFO, 4000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 2:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправильная версия", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 3:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Ошибка при входе", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 4:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправельный пароль", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Аккаунт заморожен", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправильный сервер", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                this.messageCount = (byte) (ServerPacketHandler.lastOpcode - 15);
                                this.showActivationPrompt();
                                break;
                            case 0:
                                GameFlow.setState(8);
                                break;
                        }
                        // Clearing both fields makes the next tick wait for a new reply instead of
                        // handling this one again.
                        ServerPacketHandler.lastOpcode = -1;
                        ServerPacketHandler.received = false;
                    }
                    break;
                case 5:
                    // Registration reply: each opcode, the default included, shows an alert and
                    // returns to state 2.
                    if (ServerPacketHandler.received) {
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Зарегистрирован", AlertType.INFO, 2000), GameLoop.display);
                                break;
                            case 1:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Не зарегался", AlertType.INFO, 2000), GameLoop.display);
                                break;
                            case 3:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Регистрация неудалась", AlertType.INFO, 2000), GameLoop.display);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Телефонный номер уже зарегестрирован на сервере", AlertType.INFO, 2000), GameLoop.display);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                        }
                        GameFlow.setState(2);
                        ServerPacketHandler.lastOpcode = -1;
                        ServerPacketHandler.received = false;
                    }
                    break;
                case 8:
                    // Character list reply comes through loginReady and loginResult; result 0
                    // opens the character list (state 9), anything else returns to state 2.
                    if (loginReady) {
                        switch (loginResult) {
                            case 0:
                                GameFlow.setState(9);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                        }
                        // The packet fields are cleared here as well, even though this branch
                        // reads the login flags.
                        ServerPacketHandler.lastOpcode = -1;
                        ServerPacketHandler.received = false;
                    }
                    break;
                case 9:
                    // Character selection reply. Opcode 0 stores phone, password, server address
                    // and character id with saveLogin and frees the account screen images with
                    // reset. Opcodes 5, 6 and 7 show an alert and go back to the character list;
                    // any other opcode only shows an alert.
                    if (ServerPacketHandler.received) {
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                ScreenUtil.saveLogin(loginPhone, loginPassword, serverAddress, selectedCharId);
                                reset();
                                break;
                            case 6:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Номер полного сервера", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Аккаунт находится в игре", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                        }
                        ServerPacketHandler.lastOpcode = -1;
                        ServerPacketHandler.received = false;
                    }
                    break;
                case 12:
                    // Character creation reply. On opcode 0 previousState is set to 8 and the
                    // character list is requested again, so later ticks read loginReady for the
                    // refreshed list. Opcodes 1, 5 and 7 hold the alert for 2000 ms and return to
                    // class choice (state 10).
                    if (ServerPacketHandler.received) {
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Перс создан", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.previousState = 8;
                                PacketSender.requestCharacterList(loginPhone);
                                break;
                            case 1:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Такой ник уже существует на этом сервере", AlertType.INFO, 2000), GameLoop.display);
                                GameLoop.sleep((short) 2000);
                                GameFlow.setState(10);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ОК", AlertType.INFO, 2000), GameLoop.display);
                                GameLoop.sleep((short) 2000);
                                GameFlow.setState(10);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameLoop.sleep((short) 2000);
                                GameFlow.setState(10);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                        }
                        // The game canvas is made current after every handled creation reply,
                        // whichever alert was set above.
                        Tumo2MIDlet.display.setCurrent(GameLoop.display);
                        ServerPacketHandler.lastOpcode = -1;
                        ServerPacketHandler.received = false;
                    }
                    break;
                case 14:
                    // Version check: a message sequence of 2 shows an alert and returns to state
                    // 14; otherwise a reply with opcode 0 opens the description view in state 17
                    // with infoMode set, and any other opcode shows the new-client choice.
                    if (ServerPacketHandler.getMessageSeq() == 2) {
                        Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "О.К.", AlertType.INFO, 2000), GameLoop.display);
                        GameFlow.setState(14);
                    } else {
                        if (ServerPacketHandler.received) {
                            if (ServerPacketHandler.lastOpcode == 0) {
                                this.infoMode = true;
                                UiRenderer.showDescription("", webUrl);
                                GameFlow.setState(17);
                            } else {
                                StringBuffer a_buffer;
                                (a_buffer = new StringBuffer()).append("Ошибка в версии, пожалуйста загрузите новый клиент");
                                UiRenderer.showChoice(a_buffer.toString(), "Перейти на официальный вебсайт", "Назад", (byte) 2);
                                GameFlow.showWapDialog = true;
                                GameFlow.setState(14);
                            }
                            break;
                        }
                    }
                    break;
                case 17:
                    break;
            }
        } else if (GameFlow.state == 12) {
            if (this.confirmCommand != null) {
                if (this.commandState == 0) {
                    this.nickInput = this.nickField.getString();
                    // The TextField accepts 8 characters, but only 1 to 4 are accepted here; a
                    // longer nick is refused and the field emptied for the next try.
                    if (this.nickInput.length() > 4) {
                        this.refuseNick("Ник слишком длинный");
                        GameFlow.setState(10);
                        this.nickField.delete(0, this.nickInput.length());
                    } else if (this.nickInput.length() < 1) {
                        this.refuseNick("Ник не может быть пустым");
                        GameFlow.setState(10);
                    } else {
                        // A nick made only of spaces counts as empty.
                        StringBuffer a_buffer = new StringBuffer("" );
                        // Builds a string of spaces as long as the input, so for "  " the
                        // comparison below matches and the nick is refused.
                        byte i = 0, a_length = (byte) this.nickInput.length();
                        for (; i < a_length; i++) {
                            a_buffer.append(" ");
                        }
                        if (this.nickInput.equals(a_buffer.toString())) {
                            this.refuseNick("Ник не может быть пустым");
                            GameFlow.setState(10);
                            this.nickField.delete(0, this.nickInput.length());
                        } else {
                            // Switches to the waiting state and the game canvas before sending, so
                            // the creation reply is read under previousState 12 while the Form is
                            // hidden.
                            GameFlow.setState(11);
                            Tumo2MIDlet.display.setCurrent(GameLoop.display);
                            PacketSender.createCharacter(loginPhone, this.nickInput, (short) this.raceCode, (short) this.genderCode);
                            // Drops the commands and listener so the Form can be built anew by
                            // initNickForm next time.
                            clearNickForm();
                        }
                    }
                } else if (this.commandState == 1) {
                    GameFlow.setState(10);
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                    clearNickForm();
                }
                // Marks the command as handled so the same press does not act on the next tick.
                this.commandState = -1;
            }
        } else if (GameFlow.state == 13) {
            if (this.confirmCommand != null) {
                if (this.commandState == 0) {
                    this.nickInput = this.nickField.getString();
                    if (this.nickInput.length() > 4) {
                        this.refuseNick("Ник слишком длинный");
                        GameFlow.setState(10);
                        this.nickField.delete(0, this.nickInput.length());
                    } else if (this.nickInput.length() < 1) {
                        this.refuseNick("Ник не может быть пустым");
                        GameFlow.setState(10);
                        this.nickField.delete(0, this.nickInput.length());
                    } else {
                        GameFlow.setState(11);
                        PacketSender.createCharacter(loginPhone, this.nickInput, (short) this.raceCode, (short) this.genderCode);
                        clearNickForm();
                    }
                } else if (this.commandState == 1) {
                    GameFlow.setState(10);
                    Tumo2MIDlet.display.setCurrent(GameLoop.display);
                    clearNickForm();
                }
                this.commandState = -1;
            }
        } else if (GameFlow.state == 3) {
            this.updateConnect();
        } else if (GameFlow.state == 9) {
            if (this.cursor < AccountForm.classGroups.length) {
                byte index = 0;
                if (AccountForm.classGroups[this.cursor] == 1) {
                    index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 0 : 1);
                } else {
                    index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 2 : 3);
                }
                this.advanceAnim(index);
            }
        } else if (GameFlow.state == 10) {
            // In class choice the cursor is the class index itself, 0 to 3.
            this.advanceAnim(cursor);
        }
    }

    /**
     * Shows the send-or-not choice with messageCount placed between the two sentences, moves to
     * state 15 and starts the dialog at stage 0. handleDialogKey calls it again while messages
     * remain.
     */
    private void showActivationPrompt() {
        String text;
        UiRenderer.showChoice(text = new StringBuffer("Пошлите сообщение, чтобы активировать счёт").append(this.messageCount).append("Новости могли посадить игру").toString(), "Послать", "Нет", (byte) 2);
        GameFlow.setState(15);
        this.stage = 0;
    }
    
    /**
     * Draws the background unless state is 3, then the parts of the current screen. Anchor 20 used
     * in these calls is Graphics.TOP plus Graphics.LEFT, so every x and y is a top-left corner.
     */
    public final void paint(Graphics a_graphics) {
        if (GameFlow.state != 3 && this.mainImages != null) {
            this.drawBackground(a_graphics);
        }  
        switch (GameFlow.state) {
            case 3:
                // The connection screen replaces the background with a filled screen and white
                // text whose line follows connectStage.
                ScreenUtil.fillScreen(a_graphics, 0);
                a_graphics.setColor(16777215);
                a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                switch (this.connectStage) {
                    case 0:
                        a_graphics.drawString("Соединение с аккаунтом...", 50, 50, 20);
                        break;
                    case 1:
                        a_graphics.drawString("Соединение с сервером...", 50, 50, 20);
                        break;
                    case 2:
                        a_graphics.drawString("Обработка данных... ", 50, 50, 20);
                        break;
                }
                break;
            case 4:
                this.drawPhoneEntry(a_graphics);
                break;
            case 5:
                this.drawRegistration(a_graphics);
                break;
            case 7:
                a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
                // The pointer moves 41 pixels per row, so cursor 1 puts it at y 124.
                a_graphics.drawImage(this.pointerImage, 79, 83 + 41 * this.cursor, 20);
                break;
            case 8:
                this.drawRows(a_graphics);
                break;
            case 9:
                this.drawCharacter(a_graphics);
                break;
            case 10:
                this.drawClassInfo(a_graphics);
                break;
            case 15:
                this.drawDialog(a_graphics);
                break;
            case 17:
                // The description overlay is drawn over a translucent area; otherwise the server
                // list is shown.
                if (this.infoMode) {
                    a_graphics.setColor(16777215);
                    ScreenUtil.drawAlphaRegion(a_graphics, 0, 0, GameConstants.statusCode, GameConstants.roundTimer, 0, 150);
                    UiRenderer.paintDescription(a_graphics, false);
                } else {
                    this.drawServerList(a_graphics);
                }
                break;
        }
    }

    /**
     * Fills the whole area with the current colour, draws the figure for figureIndex, then the
     * icons for figureMode. For example figureIndex 0 in any mode but 6 draws mainImages[1] at
     * (69, 36).
     */
    private void drawBackground(Graphics a_graphics) {
        a_graphics.fillRect(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (this.figureIndex < this.figurePositions.length) {
            if (this.figureMode == 6) {
                a_graphics.drawImage(this.mainImages[this.figureIndex + 5], this.figurePositions[this.figureIndex][0], this.figurePositions[this.figureIndex][1], 20);
            } else {
                a_graphics.drawImage(this.mainImages[this.figureIndex + 1], this.figurePositions[this.figureIndex][0], this.figurePositions[this.figureIndex][1], 20);
            }
        }
        // Modes 7 to 10 come from the sound and online toggles in state 7. Each draws icons 17 and
        // 18, then icon 10 when sound is on or 11 when off, and icon 15 when online or 16 when
        // offline. Modes 2 and 3 draw no icons.
        switch (this.figureMode) {
            case 0:
                a_graphics.drawImage(this.iconImages[0], this.iconPositions[0][0], this.iconPositions[0][1], 20);
                a_graphics.drawImage(this.iconImages[1], this.iconPositions[1][0], this.iconPositions[1][1], 20);
                a_graphics.drawImage(this.iconImages[2], this.iconPositions[2][0], this.iconPositions[2][1], 20);
                a_graphics.drawImage(this.iconImages[3], this.iconPositions[3][0], this.iconPositions[3][1], 20);
                break;
            case 3:
            case 2:
                break;
            case 1:
                a_graphics.drawImage(this.iconImages[14], this.iconPositions[10][0], this.iconPositions[10][1], 20);
                break;
            case 4:
                a_graphics.drawImage(this.iconImages[13], this.iconPositions[5][0], this.iconPositions[5][1], 20);
                break;
            case 5:
                a_graphics.drawImage(this.iconImages[12], this.iconPositions[4][0], this.iconPositions[4][1], 20);
                break;
            case 6:
                a_graphics.drawImage(this.iconImages[5], this.iconPositions[0][0], this.iconPositions[0][1], 20);
                a_graphics.drawImage(this.iconImages[7], this.iconPositions[1][0], this.iconPositions[1][1], 20);
                break;
            case 7:
                a_graphics.drawImage(this.iconImages[17], this.iconPositions[12][0], this.iconPositions[12][1], 20);
                a_graphics.drawImage(this.iconImages[18], this.iconPositions[11][0], this.iconPositions[11][1], 20);
                a_graphics.drawImage(this.iconImages[10], this.iconPositions[6][0], this.iconPositions[6][1], 20);
                a_graphics.drawImage(this.iconImages[15], this.iconPositions[7][0], this.iconPositions[7][1], 20);
                break;
            case 8:
                a_graphics.drawImage(this.iconImages[17], this.iconPositions[12][0], this.iconPositions[12][1], 20);
                a_graphics.drawImage(this.iconImages[18], this.iconPositions[11][0], this.iconPositions[11][1], 20);
                a_graphics.drawImage(this.iconImages[10], this.iconPositions[6][0], this.iconPositions[6][1], 20);
                a_graphics.drawImage(this.iconImages[16], this.iconPositions[7][0], this.iconPositions[7][1], 20);
                break;
            case 9:
                a_graphics.drawImage(this.iconImages[17], this.iconPositions[12][0], this.iconPositions[12][1], 20);
                a_graphics.drawImage(this.iconImages[18], this.iconPositions[11][0], this.iconPositions[11][1], 20);
                a_graphics.drawImage(this.iconImages[11], this.iconPositions[6][0], this.iconPositions[6][1], 20);
                a_graphics.drawImage(this.iconImages[15], this.iconPositions[7][0], this.iconPositions[7][1], 20);
                break;
            case 10:
                a_graphics.drawImage(this.iconImages[17], this.iconPositions[12][0], this.iconPositions[12][1], 20);
                a_graphics.drawImage(this.iconImages[18], this.iconPositions[11][0], this.iconPositions[11][1], 20);
                a_graphics.drawImage(this.iconImages[11], this.iconPositions[6][0], this.iconPositions[6][1], 20);
                a_graphics.drawImage(this.iconImages[16], this.iconPositions[7][0], this.iconPositions[7][1], 20);
                break;
        }
    }
            
    /**
     * Paints the activation dialog according to stage: the choice box at stage 0, the message at
     * stage 1.
     */
    private void drawDialog(Graphics a_graphics) {
        if (this.stage == 0) {
            UiRenderer.paintChoice(a_graphics);
        } else if (this.stage == 1) {
            UiRenderer.paintMessage(a_graphics);
        }
    }

    /**
     * Builds the nickname Form: title, OK and back commands, and one TextField of at most 8
     * characters of any kind. It returns at once while confirmCommand is set, so being called from
     * both handleKey and showNickForm adds no second field or command pair.
     */
    private void initNickForm() {
        if (this.confirmCommand != null) {
            return;
        }
        ((Displayable) this).setTitle("Введи ник");
        this.commandState = -1;
        this.confirmCommand = new javax.microedition.lcdui.Command("ОК", Command.OK, 1);
        this.backCommand = new javax.microedition.lcdui.Command("Назад", Command.BACK, 1);
        this.deleteAll(); // the last field goes while the Form is hidden: the host then focuses the new one
        this.nickField = new TextField("Ник:", "", 8, TextField.ANY);
        // The Form holds this single field; onTick reads it through nickField.getString.
        this.append(this.nickField);
        ((Displayable) this).addCommand(this.confirmCommand);
        ((Displayable) this).addCommand(this.backCommand);
        ((Displayable) this).setCommandListener(this);
    }

    /**
     * The nickname refused: the Form is hidden first (its field then gives the keys back), then the alert over the class
     * screen (not createAlert: that one returns to the Form after the alert).
     */
    private void refuseNick(String a_text) {
        Alert a_alert = new Alert("Ошибка", a_text, null, AlertType.INFO);
        a_alert.setTimeout(2000);
        Tumo2MIDlet.display.setCurrent(GameLoop.display);
        Tumo2MIDlet.display.setCurrent(a_alert);
    }

    /**
     * Shows the alert with this Form as the screen to return to after the timeout. Callers here
     * pass the result straight to setCurrent with the game canvas, which shows the same alert
     * again with the canvas as its return screen instead.
     */
    public final Alert createAlert(String a_title, String a_text, AlertType a_type, int a_timeout) {
        Alert a_alert;
        (a_alert = new Alert(a_title, a_text, null, a_type)).setTimeout(a_timeout);
        Tumo2MIDlet.display.setCurrent(a_alert, this);
        return a_alert;
    }

    /**
     * Called by the platform when a command is pressed; it only records which command was pressed,
     * and onTick does the work while state is 12 or 13.
     */
    public final void commandAction(javax.microedition.lcdui.Command a_command, Displayable a_displayable) {
        if (a_command == this.confirmCommand) {
            this.commandState = 0;
        } else if (a_command == this.backCommand) {
            this.commandState = 1;
        }
    }

    /**
     * Checks the typed fields in a fixed order and shows an alert for the first failure only, then
     * returns false. For example phone "123" passes the empty check and fails the length check.
     * The upper limits of 11 and 10 characters are kept by editing, not here. The confirmation
     * check runs only in registration, state 5.
     */
    private boolean validateInput() {
        if (this.phone.equals("")) {
            Tumo2MIDlet.display.setCurrent(this.createAlert("Неправильное сообщение", "Телефонный номер не может быть пуст, введи телефонный номер!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.phone.length() != 11) {
            Tumo2MIDlet.display.setCurrent(this.createAlert("Неправильное сообщение", "В телефонном номере недостаточно цыфр, пожалуйста вернитесь!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.password.equals("")) {
            Tumo2MIDlet.display.setCurrent(this.createAlert("Неправильное сообщение", "Пароль не может быть пуст, введи в пароль от 6 - до 10!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (this.password.length() < 6) {
            Tumo2MIDlet.display.setCurrent(this.createAlert("Неправильное сообщение", "Введи в пароль от 6 - до 10!", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        } else if (GameFlow.state == 5 && !this.password.equals(this.passwordConfirm)) {
            Tumo2MIDlet.display.setCurrent(this.createAlert("Неправильное сообщение", "Введите пароль дважды", AlertType.ERROR, 2000), GameLoop.display);
            return false;
        }
        return true;
    }

    /**
     * Handles one key for the current GameFlow.state. The text screens 4 and 5 move with the
     * Canvas UP and DOWN game actions; the other screens compare a_key, where 3 moves up, 1 moves
     * down, 21 or 5 confirm and 22 goes back. States 9 and 10 move with keys 0 and 2 instead.
     */
    public final void handleKey(int a_key) {
        switch (GameFlow.state) {
            case 3:                
                break;
            // The focused row is passed to editText on every key before navigation is checked,
            // with the row's length cap of 11 or 10.
            case 4:
                if (this.cursor == 0) {
                    this.phone = ScreenUtil.editText(this.phone, (byte) 11);
                } else if (this.cursor == 1) {
                    if (this.upperCase) {
                        this.password = ScreenUtil.editTextUpper(this.password, (byte) 10);
                    } else {
                        this.password = ScreenUtil.editText(this.password, (byte) 10);
                    }
                }
                if (GameCanvas.lastGameAction == javax.microedition.lcdui.Canvas.UP) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = maxCursor;
                    }
                } else if (GameCanvas.lastGameAction == javax.microedition.lcdui.Canvas.DOWN) {
                    cursor++;
                    if (cursor > maxCursor) {
                        cursor = 0;
                    }
                } else {
                    if (a_key == 11) {
                        upperCase = !upperCase;
                    } else if (a_key == 21 || GameCanvas.lastGameAction == 8) {
                        if (validateInput()) {
                            // The credentials are kept in the static fields before the request, so
                            // later requests and saveLogin use what was typed.
                            AccountForm.loginPhone = phone;
                            AccountForm.loginPassword = password;
                            PacketSender.login(phone, password);
                            // The login reply is read by onTick under previousState 4 while the
                            // flow waits in state 11.
                            GameFlow.setState(11);
                        }
                    } else if (a_key == 22) {
                        GameFlow.setState(2);
                    }
                }
                break;
            case 5:
                if (this.cursor == 0) {
                    this.phone = ScreenUtil.editText(this.phone, (byte) 11);
                } else if (this.cursor == 1) {
                    if (this.upperCase) {
                        this.password = ScreenUtil.editTextUpper(this.password, (byte) 10);
                    } else {
                        this.password = ScreenUtil.editText(this.password, (byte) 10);
                    }
                } else if (this.cursor == 2) {
                    if (this.upperCase) {
                        this.passwordConfirm = ScreenUtil.editTextUpper(this.passwordConfirm, (byte) 10);
                    } else {
                        this.passwordConfirm = ScreenUtil.editText(this.passwordConfirm, (byte) 10);
                    }
                }
                if (GameCanvas.lastGameAction == javax.microedition.lcdui.Canvas.UP) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = maxCursor;
                    }
                } else if (GameCanvas.lastGameAction == javax.microedition.lcdui.Canvas.DOWN) {
                    cursor++;
                    if (cursor > maxCursor) {
                        cursor = 0;
                    }
                } else {
                    if (a_key == 11) {
                        upperCase = !upperCase;
                    } else if (a_key == 21 || GameCanvas.lastGameAction == 8) {
                        if (validateInput()) {
                            // When GameConstants.enabled is set, a registration SMS is sent before
                            // the registration request.
                            if (GameConstants.enabled) {
                                ScreenUtil.sendRegistrationSms();
                            }
                            AccountForm.loginPhone = phone;
                            AccountForm.loginPassword = password;
                            PacketSender.sendLoginBytes(phone, password, (byte) 4, GameConstants.mode);
                            GameFlow.setState(11);
                        }
                    } else if (a_key == 22) {
                        GameFlow.setState(2);
                        Tumo2MIDlet.display.setCurrent(GameLoop.display);
                    }
                }
                break;
            case 6:
                // Description view: confirm or back returns to state 2, keys 3 and 1 scroll.
                if (a_key == 21 || a_key == 22) {
                    GameFlow.setState(2);
                } else if (a_key == 3) {
                    UiRenderer.scrollDescriptionUp();
                } else if (a_key == 1) {
                    UiRenderer.scrollDescriptionDown();
                }
                break;
            case 7:
                // Key 5 toggles sound on row 0 or the online flag on row 1, then figureMode is
                // recomputed from both flags so drawBackground shows their icons.
                if (a_key == 5) {
                    if (this.cursor == 0) {
                        SoundManager.toggle();
                    } else {
                        NetConfig.online = !NetConfig.online;
                    }
                    if (SoundManager.enabled && NetConfig.online) {
                        this.figureMode = 7;
                    } else if (SoundManager.enabled && !NetConfig.online) {
                        this.figureMode = 8;
                    } else if (!SoundManager.enabled && NetConfig.online) {
                        this.figureMode = 9;
                    } else if (!SoundManager.enabled && !NetConfig.online) {
                        this.figureMode = 10;
                    }
                } else if (a_key == 21 || a_key == 22) {
                    ScreenUtil.saveSetupInfo();
                    // Settings are saved on leaving; the target is state 14 when
                    // GameFlow.menuReseted is set and state 2 otherwise.
                    GameFlow.setState(GameFlow.menuReseted ? 14 : 2);
                } else if (a_key == 3) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (a_key == 1) {
                    this.cursor++;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                }
                break;
            case 8:
                // Recomputed on every key from hosts: null gives 0, and an empty array gives -1,
                // which the check below uses to block selection.
                this.maxCursor = this.hosts != null ? (byte) (this.hosts.length - 1) : 0;
                if (a_key == 21 || a_key == 5) {
                    if (this.maxCursor >= 0) {
                        // Clears the flag first so an earlier result is not taken for the list
                        // requested here.
                        AccountForm.loginReady = false;
                        this.selectedServer = this.cursor;
                        this.serverAddress = new StringBuffer("http://").append(this.hosts[this.selectedServer]).append(":").append(this.hostPorts[this.selectedServer]).toString();
                        GameFlow.setState(11);
                        PacketSender.setBasePath(new StringBuffer("http://").append(this.hosts[this.selectedServer]).append(":").append(this.hostPorts[this.selectedServer]).toString());
                        PacketSender.requestCharacterList(AccountForm.loginPhone);
                    }
                } else if (a_key == 22) {
                    // Back returns to the login screen.
                    GameFlow.setState(4);
                } else if (a_key == 3) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.maxCursor;
                    }
                } else if (a_key == 1) {
                    this.cursor++;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                }
                break;
            case 9:
                // Index of the last existing character. With maxCursor 3 from enterState, rows
                // past it are free slots: with two characters, rows 0 and 1 select them and rows 2
                // and 3 open class choice.
                byte a_maxRows = (byte) (AccountForm.characterIds.length - 1);
                if (a_key == 21 || a_key == 5) {
                    this.selectedServer = this.cursor;

                    if (this.selectedServer > a_maxRows) {
                        GameFlow.setState(10);
                        // Kept so that enterState for state 9 puts the cursor back on this row
                        // after class choice.
                        this.savedCursor = this.cursor;
                        this.animCol = this.animRow = 0;
                    } else {
                        this.selectedCharId = AccountForm.characterIds[this.selectedServer];
                        // The chosen id is handed to SyncThread and PlayerState before
                        // selectCharacter; the reply is read by onTick under previousState 9.
                        SyncThread.newRequest(this.selectedCharId);
                        PlayerState.getInstance().dayIndex = this.selectedCharId;
                        PacketSender.selectCharacter(this.selectedCharId, AccountForm.loginPhone);
                        GameFlow.setState(11);
                    }
                } else if (a_key == 22) {
                    GameFlow.setState(8);
                } else if (a_key == 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = maxCursor;
                    }
                    // When the cursor lands on an existing character, its class sprite restarts at
                    // the first frame of action 0; free slots need no frame.
                    if (this.cursor <= a_maxRows) {
                        this.animCol = 0;
                        this.animRow = 0;
                        
                        byte index = 0;
                        if (AccountForm.classGroups[this.cursor] == 1) {
                            index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 0 : 1);
                        } else {
                            index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 2 : 3);
                        }
                        this.animFrame = this.classInfos[index].actions[this.animRow][this.animCol];
                    }                
                } else if (a_key == 2) {
                    this.cursor++;
                    if (this.cursor > this.maxCursor) {
                        this.cursor = 0;
                    }
                    if (this.cursor <= a_maxRows) {
                        this.animCol = 0;
                        this.animRow = 0;
                        
                        byte index = 0;
                        if (AccountForm.classGroups[this.cursor] == 1) {
                            index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 0 : 1);
                        } else {
                            index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 2 : 3);
                        }
                        this.animFrame = this.classInfos[index].actions[this.animRow][this.animCol];
                    }                
                }
                break;
            case 10:
                if (a_key == 21 || a_key == 5) {
                    // Class choice confirmed: the class cursor is turned into race and gender
                    // codes, then the nickname Form is built and shown.
                    GameFlow.setState(12);
                    
                    this.selectedServer = this.cursor;
                    // Classes 0 and 1 give race 1 and classes 2 and 3 race 2; even classes give
                    // gender 1 and odd ones 2, so class 3 gives race 2, gender 2.
                    this.raceCode = (byte) (this.selectedServer > 1 ? 2 : 1);
                    this.genderCode = (byte) (this.selectedServer % 2 == 0 ? 1 : 2);
                    
                    this.initNickForm(); // built before it is shown, so that the host gives the field the focus
                    Tumo2MIDlet.display.setCurrent(this);
                } else if (a_key == 22) {
                    // Back returns to the character list, where enterState restores savedCursor.
                    GameFlow.setState(9);
                } else if (a_key == 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = maxCursor;
                    }
                    this.animCol = 0;
                    this.animRow = 0;
                    // A new class restarts its sprite at action 0, frame 0, and its description at
                    // the top.
                    this.animFrame = this.classInfos[this.cursor].actions[this.animRow][this.animCol];
                    this.scrollOffset = 0;
                } else if (a_key == 2) {
                    cursor++;
                    if (cursor > maxCursor) {
                        cursor = 0;
                    }
                    this.animCol = 0;
                    this.animRow = 0;
                    this.animFrame = this.classInfos[this.cursor].actions[this.animRow][this.animCol];
                    this.scrollOffset = 0;
                } else if (a_key == 3) {
                    // Scrolls the class description one line, kept between 0 and maxScroll as set
                    // by drawClassInfo.
                    this.scrollOffset--;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                } else if (a_key == 1) {
                    this.scrollOffset++;
                    if (this.scrollOffset > this.maxScroll) {
                        this.scrollOffset = this.maxScroll;
                    }
                }
                break;
            case 15:
                handleDialogKey(a_key);
                break;
            case 17:
                if (this.infoMode) {
                    // Confirm or back closes the description overlay and shows the server list
                    // with figureIndex 0 and figureMode 1.
                    if (a_key == 21 || a_key == 5 || a_key == 22) {
                        this.figureIndex = 0;
                        this.figureMode = 1;
                        this.infoMode = false;
                    } else if (a_key == 3) {
                        UiRenderer.scrollDescriptionUp();
                    } else if (a_key == 1) {
                        UiRenderer.scrollDescriptionDown();
                    }
                } else {
                    // Recomputed on each key from serverHosts, so the cursor wraps over every
                    // listed server.
                    this.maxCursor = (byte)(AccountForm.serverHosts.length - 1);
                    if (a_key == 21 || a_key == 5) {
                        this.selectedServer = this.cursor;
                        this.selectedUrl = new StringBuffer("http://").append(AccountForm.serverHosts[this.selectedServer]).append(":").append(AccountForm.serverPorts[this.selectedServer]).toString();
                        PacketSender.setBasePath(this.selectedUrl);
                        ScreenUtil.pendingText = new StringBuffer().append(AccountForm.serverHosts[this.selectedServer]).append(":").append(AccountForm.serverPorts[this.selectedServer]).toString();
                        GameFlow.setState(2);
                    } else if (a_key == 22) {
                        // Back from the server list goes to state 14.
                        GameFlow.setState(14);
                    } else if (a_key == 3) {
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = this.maxCursor;
                        }
                    } else if (a_key == 1) {
                        this.cursor++;
                        if (this.cursor > this.maxCursor) {
                            this.cursor = 0;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Stage 0: confirm sends one SMS, lowers messageCount and shows a message at stage 1; back
     * returns to the login screen. Stage 1: confirm or back repeats the prompt while messages
     * remain, else returns to login. With messageCount 3, three send rounds run before the login
     * screen comes back.
     */
    private void handleDialogKey(int a_key) {
        if (this.stage == 0) {
            if (a_key == 21 || a_key == 5) {
                ScreenUtil.sendSms();
                this.messageCount--;
                UiRenderer.showMessage("Пошлите короткое сообщение!", (byte) 2);
                this.stage = 1;
            } else if (a_key == 22) {
                GameFlow.setState(4);
            }
        } else if (this.stage == 1) {
            if (a_key == 21 || a_key == 5 || a_key == 22) {
                if (this.messageCount > 0) {
                    this.showActivationPrompt();
                } else {
                    GameFlow.setState(4);
                }
            }
        }
    }

    /**
     * Undoes initNickForm: title, commands and listener are removed and both commands nulled, so
     * the next initNickForm builds them again. The TextField item stays in the Form until that
     * call's deleteAll removes it.
     */
    private void clearNickForm() {
        ((Displayable) this).setTitle("");
        this.nickField = null;
        ((Displayable) this).removeCommand(this.confirmCommand);
        ((Displayable) this).removeCommand(this.backCommand);
        ((Displayable) this).setCommandListener(null);
        this.setItemStateListener(null);
        this.confirmCommand = null;
        this.backCommand = null;
    }

    /**
     * Reconnects from saved login data. When ScreenUtil.loadLogin returns true, the login is sent
     * once, then each reply advances connectStage: login opcode 0 sets serverAddress as base path
     * and asks for the character list, list opcode 0 selects selectedCharId, selection opcode 0
     * sends the flag and frees images with reset. Failures show an alert and return to state 2, or
     * to the character list after a selection failure.
     */
    private void updateConnect() {
        if (ScreenUtil.loadLogin()) {
            if (!this.connected) {
                // Sent only while connected is false, so polling on later ticks does not repeat
                // the login.
                PacketSender.login(AccountForm.loginPhone, loginPassword);
                this.connected = true;
            }
            // Without a reply nothing changes; the next tick polls again.
            if (ServerPacketHandler.received) {
                switch (this.connectStage) {
                    case 0:
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                PacketSender.setBasePath(this.serverAddress);
                                PacketSender.requestCharacterList(AccountForm.loginPhone);
                                this.connectStage = 1;
                                break;
                            case 1:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", this.errorText, AlertType.INFO, 4000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 2:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправильная версия", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 3:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Ошибка при входе", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 4:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправельный пароль", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Аккаунт заморожен", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Неправильный сервер", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                                break;
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                                // Same activation handling as the login reply in onTick, for
                                // example opcode 20 gives five messages.
                                this.messageCount = (byte) (ServerPacketHandler.lastOpcode - 15);
                                this.showActivationPrompt();
                                break;
                        }
                        break;
                    case 1:
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                // Character selection reuses selectedCharId, the same field that
                                // saveLogin stores.
                                PlayerState.getInstance().dayIndex = this.selectedCharId;
                                PacketSender.selectCharacter(this.selectedCharId, AccountForm.loginPhone);
                                this.connectStage = 2;
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(2);
                        }
                        break;
                    case 2:
                        switch (ServerPacketHandler.lastOpcode) {
                            case 0:
                                PacketSender.sendFlag(true, this.selectedCharId);
                                reset();
                                break;
                            case 6:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Сервер переполнен", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            case 7:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "ошибка", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            case 5:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Аккаунт находится в игре", AlertType.INFO, 2000), GameLoop.display);
                                GameFlow.setState(9);
                                break;
                            default:
                                Tumo2MIDlet.display.setCurrent(this.createAlert("Предупреждение", "Неизвестная ошибка", AlertType.INFO, 2000), GameLoop.display);
                        }
                        break;
                }
                // Each reply is consumed once, whatever stage handled it.
                ServerPacketHandler.lastOpcode = -1;
                ServerPacketHandler.received = false;
            }
        } else {
            // Without saved login data the user is asked to enter it and sent back to state 2.
            Tumo2MIDlet.display.setCurrent(this.createAlert("Инфо", "Информация логина не доступна, введите точные данные", AlertType.INFO, 2000), GameLoop.display);
            GameFlow.setState(2);
        }
    }

    /**
     * Builds the nickname Form only while state is 12; the guard in initNickForm makes a repeated
     * call do nothing.
     */
    public final void showNickForm() {
        if (GameFlow.state == 12) {
            this.initNickForm();
        }
    }
    
    /**
     * Login screen: the phone is drawn with number images, the password as plain text, and the
     * caret only on even frameCounter values, so it blinks. The caret follows the phone when the
     * cursor is 0 and the password otherwise. The prompt scrolls inside a 180 by 16 clip at the
     * top.
     */
    private void drawPhoneEntry(Graphics a_graphics) {
        if (this.phone.length() > 0) {
            ScreenUtil.drawNumber(a_graphics, this.phone, 77, 97, this.phone.length(), this.numberImage, 0, 0, 7, 9, true);
        }
        if (this.password.length() > 0) {
            a_graphics.setColor(15727687);
            a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            a_graphics.drawString(this.password, 77, 160, 20);
        }
        a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (ScreenUtil.frameCounter % 2 == 0) {
            if (this.cursor == 0) {
                ScreenUtil.drawCaret(a_graphics, this.phone, 77, 97, 2293538);
            } else {
                ScreenUtil.drawCaret(a_graphics, this.password, 77, 163, 2293538);
            }
        }
        a_graphics.setClip(30, 32, 180, 16);
        ScreenUtil.drawMarquee(a_graphics, "Введите номер телефона", GameConstants.statusCode, 32, 0, 200, 0, 4, 6160538);
        ScreenUtil.drawMarquee(a_graphics, "и пароль.", GameConstants.statusCode, 32, 0, 200, 35, 4, 6160538);
        ScreenUtil.drawMarquee(a_graphics, " ", GameConstants.statusCode, 32, 0, 200, 70, 4, 6160538);
    }

    /**
     * Registration screen: phone, password and confirmation at y 87, 140 and 195, with the caret 2
     * pixels lower on the focused row. When GameConstants.enabled is set, the same flag that sends
     * the registration SMS, an extra line scrolls at the top.
     */
    private void drawRegistration(Graphics a_graphics) {
        if (this.phone.length() > 0) {
            ScreenUtil.drawNumber(a_graphics, this.phone, 77, 87, this.phone.length(), this.numberImage, 0, 0, 7, 9, true);
        }
        if (this.password.length() > 0) {
            a_graphics.setColor(15727687);
            a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            a_graphics.drawString(this.password, 77, 140, 20);
        }
        if (this.passwordConfirm.length() > 0) {
            a_graphics.setColor(15727687);
            a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            a_graphics.drawString(this.passwordConfirm, 77, 195, 20);
        }
        a_graphics.setColor(16711680);
        a_graphics.setClip(30, 260, 180, 16);
        ScreenUtil.drawMarquee(a_graphics, "Введите номер телефона", GameConstants.statusCode, 260, 0, 140, 0, 4, 9699257);
        ScreenUtil.drawMarquee(a_graphics, "и пароль.", GameConstants.statusCode, 260, 0, 140, 35, 4, 9699257);
        ScreenUtil.drawMarquee(a_graphics, " ", GameConstants.statusCode, 260, 0, 140, 70, 4, 9699257);
        if (GameConstants.enabled) {
            a_graphics.setClip(30, 10, 180, 16);
            ScreenUtil.drawMarquee(a_graphics, "Свободная постоянная регистрация, у вас зоберут 6 юаней, и вам будут давать в день больше 2 000 монет в день", GameConstants.statusCode, 10, 0, 160, 30, 4, 9699257);
        }
        a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        if (ScreenUtil.frameCounter % 2 == 0) {
            if (this.cursor == 0) {
                ScreenUtil.drawCaret(a_graphics, this.phone, 77, 87, 2293538);
            } else if (this.cursor == 1) {
                ScreenUtil.drawCaret(a_graphics, this.password, 77, 142, 2293538);
            } else {
                ScreenUtil.drawCaret(a_graphics, this.passwordConfirm, 77, 197, 2293538);
            }
        }
    }
    
    /**
     * Shows rows in pages of four. The page start is the cursor with its two low bits cleared, so
     * cursor 6 shows rows 4 to 7 and the pointer sits at 83 + 41 × 2 = 165. Rows past the end of
     * the last page are skipped. Each label is centred, since the subtraction binds before the
     * shift, and is drawn at eight one-pixel offsets in one colour before the green top copy,
     * which outlines it.
     */
    private void drawRows(Graphics a_graphics) {
        if (this.rowLabels == null) {
            return;
        }
        a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        int a_count = this.rowIds.length;
        for (int i = 0; i < (a_count > 4 ? 4 : a_count); i++ ) {
            byte a_offset = (byte) (this.cursor >> 2 << 2);
            if (a_offset + i < a_count) {
                a_graphics.setColor(16720418);
                String a_text = this.rowLabels[a_offset + i];
                int a_x = GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(a_text) >> 1;
                int a_y = 70 + i * 41;
                a_graphics.drawString(a_text, a_x - 1, a_y, 20);
                a_graphics.drawString(a_text, a_x - 1, a_y + 1, 20);
                a_graphics.drawString(a_text, a_x, a_y + 1, 20);
                a_graphics.drawString(a_text, a_x + 1, a_y + 1, 20);
                a_graphics.drawString(a_text, a_x + 1, a_y, 20);
                a_graphics.drawString(a_text, a_x - 1, a_y - 1, 20);
                a_graphics.drawString(a_text, a_x, a_y - 1, 20);
                a_graphics.drawString(a_text, a_x + 1, a_y - 1, 20);
                a_graphics.setColor(65280);
                a_graphics.drawString(a_text, a_x, a_y, 20);
            }
        }
        a_graphics.drawImage(this.pointerImage, 79, 83 + 41 * (cursor % 4), 20);
    }

    /**
     * Same paging and outlined text as drawRows, with 43 pixels per row starting at y 72; the row
     * count comes from serverFlags and the text from serverNames.
     */
    private void drawServerList(Graphics a_graphics) {        
        if (AccountForm.serverNames == null) {
            return;
        }
        a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        int a_count = AccountForm.serverFlags.length;
        for (int i = 0; i < (a_count > 4 ? 4 : a_count); i++ ) {
            byte a_offset = (byte) (this.cursor >> 2 << 2);
            if (a_offset + i < a_count) {
                a_graphics.setColor(16720418);
                String a_title = AccountForm.serverNames[a_offset + i];
                int a_x1 = GameConstants.statusCode - ScreenUtil.defaultFont.stringWidth(a_title) >> 1;
                int a_y1 = 72 + i * 43;
                a_graphics.drawString(a_title, a_x1 - 1, a_y1, 20);
                a_graphics.drawString(a_title, a_x1 - 1, a_y1 + 1, 20);
                a_graphics.drawString(a_title, a_x1, a_y1 + 1, 20);
                a_graphics.drawString(a_title, a_x1 + 1, a_y1 + 1, 20);
                a_graphics.drawString(a_title, a_x1 + 1, a_y1, 20);
                a_graphics.drawString(a_title, a_x1 - 1, a_y1 - 1, 20);
                a_graphics.drawString(a_title, a_x1, a_y1 - 1, 20);
                a_graphics.drawString(a_title, a_x1 + 1, a_y1 - 1, 20);
                a_graphics.setColor(65280);
                a_graphics.drawString(a_title, a_x1, a_y1, 20);
            }
        }        
        a_graphics.drawImage(this.pointerImage, 79, 83 + 43 * (cursor % 4), 20);
    }
            
    /**
     * For an existing character, draws its class sprite, then level, class name and nick on three
     * lines; the class name follows the same group and variant rule as the sprite index. Past the
     * last character, the no-hero image and the create-new text are drawn.
     */
    private void drawCharacter(Graphics a_graphics) {
        if (AccountForm.classGroups.length > this.cursor) {
            
            byte index = 0;
            if (AccountForm.classGroups[this.cursor] == 1) {
                index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 0 : 1);
            } else {
                index = (byte) (AccountForm.classVariants[this.cursor] == 1 ? 2 : 3);
            }                   
            
            this.drawFigureParts(a_graphics, index);
            a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            a_graphics.setColor(11206434);
            
            // Уровень перса.
            a_graphics.drawString(new StringBuffer("Уровень:").append(AccountForm.levels[this.cursor]).toString(), 58, 165, 20);
            
            // Класс перса.
            String a_text = null;
            if (AccountForm.classGroups[this.cursor] == 1) {
                a_text = (AccountForm.classVariants[this.cursor] == 1 ? "Самурай " : "Волшебница");
            } else {
                a_text = (AccountForm.classVariants[this.cursor] == 1 ? "Дьявол" : "Магичка");
            }            
            a_graphics.drawString(new StringBuffer("Класс:").append(a_text).toString(), 58, 182, 20);
            
            // Ник перса.
            a_graphics.drawString(new StringBuffer("Ник: ").append(AccountForm.nicknames[this.cursor]).toString(), 58, 205, 20);
        } else {
            a_graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
            a_graphics.drawImage(this.noHeroImage, 109, 118, 20);
            a_graphics.drawString("Создать нового перс-а", 58, 205, 20);
        }
    }

    /**
     * Draws the class sprite and its wrapped description inside a 36-pixel-high clip that shows
     * two 17-pixel lines. maxScroll is the line count minus 2, so five lines allow scrolling to
     * offset 3; each line sits at 165 + (i − scrollOffset) × 17 and the clip hides the others.
     */
    private void drawClassInfo(Graphics a_graphics) {
        this.drawFigureParts(a_graphics, this.cursor);
        String[] a_wordWrap = ScreenUtil.wrapText(this.classDescriptions[this.cursor], ScreenUtil.defaultFont, 108);
        this.maxScroll = (byte) (a_wordWrap.length - 2);
        a_graphics.setClip(58, 165, 108, 36);
        a_graphics.setColor(11206434);
        for (byte i = 0; i < a_wordWrap.length; i++) {
            a_graphics.drawString(a_wordWrap[i], 58, 165 + (i - this.scrollOffset) * 17, 20);
        }
    }

    /**
     * Draws one frame of a class sprite. The index must fit both classInfos and classIcons, and
     * animFrame must be inside frames, else nothing is drawn. Each part of the frame gives a
     * module index and an x and y offset; it is drawn centred horizontally and 143 pixels down,
     * using the four module values with the class image.
     */
    private void drawFigureParts(Graphics a_graphics, byte a_index) {
        if (this.classInfos == null || this.classIcons == null) {
            return;
        }
        boolean is_set = a_index < this.classInfos.length & a_index < this.classIcons.length;
        if (is_set & a_index >= 0) {
            Sprite a_sprite;
            boolean is_valid = (a_sprite = this.classInfos[a_index]) != null;
            is_valid &= this.classIcons[a_index] != null;
            if (is_valid && animFrame >= 0 & animFrame < a_sprite.frames.length) {
                for (int i = 0, size_y = a_sprite.frames[animFrame].length; i < size_y; i++) {
                    // A negative module index means the part is drawn mirrored.
                    boolean a_reverse = a_sprite.frames[animFrame][i][0] < 0;
                    // The sign only marks mirroring; the absolute value selects the module.
                    short a_index2 = (short)Math.abs(a_sprite.frames[animFrame][i][0]);
                    short a_x = (short)((GameConstants.statusCode >> 1) + a_sprite.frames[animFrame][i][1]);
                    short a_y = (short)(118 + a_sprite.frames[animFrame][i][2] + 25);
                    ScreenUtil.drawFrameRegion(a_graphics, this.classIcons[a_index], a_sprite.modules[a_index2][0], a_sprite.modules[a_index2][1], a_x, a_y, a_sprite.modules[a_index2][2], a_sprite.modules[a_index2][3], a_reverse);
                }
            }
        }  
    }

    /**
     * Steps the animation of the sprite at a_index. The column advances on every second tick, so
     * with a 4-entry action columns 0 to 2 each show for two ticks. On reaching the last column
     * the next tick resets the column to 0 and picks a new action with ScreenUtil.randomInt(8), so
     * that column shows for one tick. The frame is then read from the chosen action.
     */
    private void advanceAnim(byte a_index) {
        byte size_x = (byte) (this.classInfos[a_index].actions[this.animRow].length - 1);
        if (animCol < size_x) {
            if (animTick % 2 >= 1) {
                animCol++;
                animTick = 0;
            } else {
                animTick++;
            }
        } else {
            animCol = 0;
            animRow = (byte) ScreenUtil.randomInt(8);
        }
        animFrame = this.classInfos[a_index].actions[animRow][animCol];
    }
    
    /**
     * Called once a character has been entered: closes any open nickname Form and drops the
     * sprites and images so enterState loads them again next time, then suggests a collection to
     * free their memory.
     */
    private void reset() {
        if (this.confirmCommand != null) {
            this.clearNickForm();
        }
        this.classInfos = null;
        this.classIcons = null;
        this.mainImages = null;
        System.gc();
    }
}
