/*
 * Runs a prepaid-card recharge screen as one shared Form whose `step` field picks which items are
 * shown: a route choice, a card form, a phone-number form or a notice. Each step change empties
 * the form and calls buildForm, which appends items that are created on first use and then reused.
 * commandAction validates the input for the current step. A card submission is built into a query
 * string and stored in requestBytes, and requestSent then blocks OK and Back until reset is
 * called. Leaving the form goes through returnToGame, which uses the static `mode` set by setMode.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Card recharge form.
 */
public final class CardRechargeForm extends Form implements CommandListener {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static CardRechargeForm instance;
    private Command okCommand = new Command("ОК", Command.OK, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    // step 0: route selection
    private ChoiceGroup routeGroup;
    // step 1: recharge form
    private ChoiceGroup amountGroup;
    private TextField cardNumberField;
    private TextField passwordField;
    private StringItem voucherNote;
    // step 2: phone reload
    private TextField reloadField;
    private StringItem reloadNote;
    // step 3: WAP notice
    private StringItem failNote;
    // context
    private static byte mode; // 0=return and set GameFlow state 2, 1=return and reset MainMenu state
    private byte step; // 0=route, 1=form, 2=reload, 3=WAP
    // encoded request data
    public byte[] requestBytes;
    /**
     * Set only after a card request is encoded; while true, OK and Back do nothing; only reset
     * clears it.
     */
    public static boolean requestSent = false;
    /**
     * While true, OK and Back are ignored; showPhoneAlert clears it when it shows the alert.
     */
    public static boolean alertPending = false;

    /**
     * Used as the body text of the alert shown by showPhoneAlert.
     */
    public static String phoneNumber;

    /**
     * Puts the form back on route selection and makes it current, so a new request can be made
     * after one was sent.
     */
    public final void reset() {
        step = 0;
        requestSent = false;
        alertPending = false;
        // Cached items can belong to only one Form at a time, and appending an item that is
        // already in this form throws IllegalStateException, so the form must be emptied before
        // each buildForm.
        this.deleteAll();
        buildForm();
        com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(this);
    }

    /**
     * Shows the alert at most once per time alertPending is set; after it is dismissed, this form
     * is shown again.
     */
    public final void showPhoneAlert() {
        if (alertPending) {
            alertPending = false;
            Alert alert = new Alert(
                "Пожалуйста введите в правильный телефонный номер!",
                phoneNumber,
                null, AlertType.CONFIRMATION);
            com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(alert, this);
        }
    }

    /**
     * Appends only; callers must deleteAll first. Because the fields are reused, text typed on an
     * earlier visit is still there on the next one.
     */
    private void buildForm() {
        if (step == 0) {
            if (routeGroup == null) {
                routeGroup = new ChoiceGroup("Выберите путь ", Choice.EXCLUSIVE);
                routeGroup.append("Онлайн - Shenzhou Вешают карту Чонгжи ", null);
                routeGroup.append("Chong пункты", null);
                routeGroup.append("WAP КАРТА", null);
                routeGroup.setSelectedIndex(0, true);
            }
            this.append(routeGroup);
        } else if (step == 1) {
            if (amountGroup == null) {
                amountGroup = new ChoiceGroup("Выберите количество ", Choice.POPUP);
                amountGroup.append("10 юаней - 5 000 долларов", null);
                amountGroup.append("30 юаней - 15000 долларов", null);
                amountGroup.append("50 юаней - 25000 долларов", null);
                amountGroup.append("100 юаней - 50 000 долларов ", null);
                amountGroup.append("300 юаней - 15 000 долларов", null);
                amountGroup.setSelectedIndex(0, true);
                // Up to 18 characters, but the submit check accepts only exactly 17 letters or
                // digits.
                cardNumberField = new TextField("Введите число Чонгжи ", "", 18, TextField.ANY);
                // Numeric and up to 19 characters; the submit check needs exactly 18.
                passwordField = new TextField("Введите пароль карты Чонгжи", "", 19, TextField.NUMERIC);
                voucherNote = new StringItem("Конец ваучера", "И Вы хотите использовать ту же самую сумму денег, которую даёт Shenzhou , перезагружает карты или потери, являющиеся результатом невозмещаемого. Shenzhou Висят, карты не могут быть меньше, чем количество монет дней открытых дверей выборов, Shenzhou Вешает карты больший чем количество выбора, доступ, чтобы выбрать количество монет дней открытых дверей. ");
            }
            this.append(amountGroup);
            this.append(cardNumberField);
            this.append(passwordField);
            this.append(voucherNote);
        } else if (step == 2) {
            if (reloadField == null) {
                // Phone-number input limited to 11 characters, which is also the exact length that
                // submit requires.
                reloadField = new TextField("Нужно перезагрузить счёт", "", 11, TextField.PHONENUMBER);
                reloadNote = new StringItem("Конец ваучера", "Поскольку Вы вступаете, счет перезаряжает в течение 500 дней открытую валюту, достаточное количество одного юаня. ");
            }
            this.append(reloadField);
            this.append(reloadNote);
        } else if (step == 3) {
            if (failNote == null) {
                failNote = new StringItem("Пожалуйста введите в правильный телефонный номер!",
                    "Карта нагрузки работала в течение долгого времени, нужно разъединить связь с сервером.");
            }
            this.append(failNote);
        }
    }

    /**
     * Handles only the two commands added in the constructor. OK moves forward or submits the
     * current step, and Back goes to route selection or leaves the form.
     */
    public final void commandAction(Command c, Displayable d) {
        // Both commands are ignored while a request or an alert is outstanding.
        if ((c == okCommand || c == backCommand) && (requestSent || alertPending)) {
            // block input while request pending
            return;
        }

        if (c == okCommand) {
            if (step == 0) {
                // route selection
                int sel = routeGroup.getSelectedIndex();
                if (sel == 0) {
                    step = 1;
                    this.deleteAll();
                    buildForm();
                } else if (sel == 1) {
                    step = 2;
                    this.deleteAll();
                    buildForm();
                } else if (sel == 2) {
                    step = 3;
                    this.deleteAll();
                    buildForm();
                }
            } else if (step == 1) {
                // form submit
                int amt = amountGroup.getSelectedIndex();
                // Maps the choice index to a number. For example, index 2 gives 50. The value
                // stays 0 only if the index is outside 0..4.
                int amount = 0;
                if (amt == 0) amount = 10;
                else if (amt == 1) amount = 30;
                else if (amt == 2) amount = 50;
                else if (amt == 3) amount = 100;
                else if (amt == 4) amount = 300;

                String cardSN = cardNumberField.getString();
                // For example, "AB12cd34EF56gh789" (17 ASCII letters or digits) passes; 16
                // characters or any symbol fails.
                if (!isValidCardNumber(cardSN)) {
                    Alert alert = new Alert("Пожалуйста введите в правильный телефонный номер!", "Вы ввели неправильный номер карты, пожалуйста введите правильный! ", null, AlertType.ALARM);
                    com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(alert, this);
                    return;
                }
                String cardPW = passwordField.getString();
                // Only the length is checked; the NUMERIC field constraint already limits the
                // content.
                if (cardPW.length() != 18) {
                    Alert alert = new Alert("Пожалуйста введите в правильный телефонный номер!", "Ошибка, Введите правильный пароль, Shenzhou Вешает Чонгжи! ", null, AlertType.ALARM);
                    com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(alert, this);
                    return;
                }
                submitRecharge(amount, cardSN, cardPW);
            } else if (step == 2) {
                // reload: pass the phone number on
                String phone = reloadField.getString();
                // Only the length is checked; the PHONENUMBER constraint limits the characters.
                if (phone.length() != 11) {
                    Alert alert = new Alert("Пожалуйста введите в правильный телефонный номер!", "Введите правельный номер", null, AlertType.ALARM);
                    com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(alert, this);
                    return;
                }
                ScreenUtil.connectTo(phone);
                // `step` is left at 2 here, so the form stays on the phone step until reset or
                // Back changes it.
                returnToGame();
            } else if (step == 3) {
                // WAP: open external page
                step = 0;
                this.deleteAll();
                buildForm();
                try {
                    // In MIDP, platformRequest returns true when the MIDlet must exit before the
                    // request can be served, and in that case the game loop is stopped.
                    boolean ok = ((javax.microedition.midlet.MIDlet) GameLoop.midlet).platformRequest("http://fee.example");
                    if (ok) {
                        GameLoop.running = false;
                    }
                } catch (javax.microedition.io.ConnectionNotFoundException e) {
                    // On failure the error is only printed, and the form stays on route selection.
                    e.printStackTrace();
                }
            }
        } else if (c == backCommand) {
            // Back leaves the form only from the route step; from any other step it returns to the
            // route step.
            if (step == 0) {
                returnToGame();
            } else {
                step = 0;
                this.deleteAll();
                buildForm();
            }
        }
    }

    /**
     * Mode 0 shows the game display and sets GameFlow state 2; mode 1 sets the main menu state to
     * 0 and shows the game display. Any other mode value leaves this form on screen.
     */
    private static void returnToGame() {
        if (mode == 0) {
            com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.repaintPending = true;
            GameFlow.setState(2);
        } else if (mode == 1) {
            MainMenu mmenu = MainMenu.getInstance();
            mmenu.state = 0;
            com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(GameLoop.display);
            GameLoop.repaintPending = true;
        }
    }

    /**
     * Must be called before the form can be left, because returnToGame reads this value.
     */
    public static void setMode(byte m) {
        mode = m;
    }

    /**
     * Builds pairs such as "mobile=…&amount=50&serverip=…&cardSN=…&cardPW=…". The string always
     * starts with "mobile=", so it is never empty and encodeRequest always succeeds on this path.
     */
    private void submitRecharge(int amount, String cardSN, String cardPW) {
        StringBuffer sb = new StringBuffer();
        // The mobile value comes from ScreenUtil.currentText and the serverip value from
        // ScreenUtil.pendingText.
        sb.append("mobile=").append(ScreenUtil.currentText);
        sb.append("&amount=").append(amount);
        sb.append("&serverip=").append(ScreenUtil.pendingText);
        sb.append("&cardSN=").append(cardSN);
        sb.append("&cardPW=").append(cardPW);
        sb.append("&key=KEY_PLACEHOLDER");

        boolean encoded = encodeRequest(sb.toString());
        if (encoded) {
            Alert alert = new Alert("Пожалуйста введите в правильный телефонный номер!", "Запрос послан ", null, AlertType.ALARM);
            com.evrabex.tumo2.Tumo2MIDlet.display.setCurrent(alert, this);
            // From this point OK and Back are ignored until reset.
            requestSent = true;
            alertPending = false;
        }
    }

    // Stores the request bytes reversed, each as 127 - b
    private boolean encodeRequest(String key) {
        // Returns false for null or empty input and leaves requestBytes unchanged.
        if (key == null || key.equals("")) return false;
        byte[] src = key.getBytes();
        requestBytes = new byte[src.length];
        int pos = 0;
        for (int i = src.length - 1; i >= 0; i--) {
            byte b = src[i];
            // Example: "ab" gives bytes 97 and 98; reversed and subtracted from 127, they become
            // {29, 30}. A negative byte such as -1 gives 128, which wraps to -128 when cast.
            requestBytes[pos++] = (byte)(127 - b);
        }
        return true;
    }

    /**
     * Accepts exactly 17 characters, each an ASCII letter or digit.
     */
    private static boolean isValidCardNumber(String sn) {
        if (sn.length() != 17) return false;
        for (int i = 0; i < sn.length(); i++) {
            char c = sn.charAt(i);
            // 97–122 are a–z, 48–57 are 0–9 and 65–90 are A–Z; a character in none of these ranges
            // rejects the whole string.
            if ((c < 97 || c > 122) && (c < 48 || c > 57) && (c < 65 || c > 90)) {
                return false;
            }
        }
        return true;
    }

    public static CardRechargeForm getInstance() {
        if (instance == null) {
            instance = new CardRechargeForm();
        }
        return instance;
    }

    /**
     * Builds the route step and registers the commands but does not show the form; reset does
     * that.
     */
    public CardRechargeForm() {
        super("");
        step = 0;
        buildForm();
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }
}
