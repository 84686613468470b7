/*
 * Takes the player's clan through joining a siege: it checks eligibility, asks for confirmation,
 * reads a number from a number pad, sends it, and shows the outcome. state links the steps: 1
 * confirmation, 4 a message before input, 3 number entry, 2 waiting for the answer, 0 a final
 * message. From state 0, keys 5, 21 or 22 leave to screen 0. showSiegeResult has to be polled
 * during the wait and acts once GameState3 reports the menu open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SiegeMenu {
    private MainCanvas screen;
    private byte state;     
    /**
     * Count of item 3295 held by the player, set by joinSiege and used as the upper bound for the
     * entered number.
     */
    private int siegeCount;      
    private String noClanText = "У клана нет признаков";   
    private String notSymbolText = "Не к символу";   
    
    public SiegeMenu(MainCanvas screen) {
        super();
        this.screen = screen;
    }   

   
    /**
     * Checks run in order: item count, clan state, then rank 2. Each failure shows its message and
     * sets state 0, so the next key 5, 21 or 22 leaves the screen.
     */
    public final void joinSiege() {
        siegeCount = PlayerState.getInstance().countItem((short)3295);
        if (siegeCount == 0) {
            UiRenderer.showMessage("В настоящие время нет осад!", (byte)1);
            state = 0;
            return;
        } else if(ClanData.getState() == 0) {            
            UiRenderer.showMessage(this.noClanText, (byte)1);
            state = 0;
            return;
        } else if(ClanData.getRank() != 2) {
            UiRenderer.showMessage(this.notSymbolText, (byte)1);
            state = 0;
            return;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("Участвуйте в осаде перевернутой к профсоюзам, атакуйте Финикс своим кланом. Осада перевернула большинство профсоюзов, Вы имеете право опять осадить Финикс. ");
        UiRenderer.showConfirm(buffer.toString(), (byte)1);
        state = 1;
    }

    
    public final void showSiegeResult() {
        // Acts only while a request is pending and GameState3 has flagged an answer; clearing the
        // flag keeps one answer from being shown twice.
        if(state == 2 && GameState3.getMenuOpen()) {
            GameState3.setMenuOpen(false);
            // Codes 0 to 7 map to fixed texts, and 1 and 2 reuse the eligibility messages; any
            // other code shows a generic error.
            byte result = GameState3.getSelectedTab();
            StringBuffer buffer = new StringBuffer();
            if(result == 0) {
                buffer.append("Успех!!!");
            }else if(result == 1) {
                buffer.append(noClanText);
            } else if(result == 2) {
                buffer.append(notSymbolText);
            } else if(result == 3) {
                buffer.append("Cheng Zhu - не Lingqi! ");
            } else if(result == 4) {
                buffer.append("Игрок был идентифицирован! ");
            } else if(result == 5) {
                buffer.append("Не просил осаду, не может представить! ");
            } else if(result == 6) {
                buffer.append("Вы опустились в списке! ");
            } else if(result == 7) {
                buffer.append("В рюкзаке мало места");
            } else {
                buffer.append("Неожиданная ошибка");
            }
            UiRenderer.showMessage(buffer.toString(), (byte)1);  
            state = 0;      
        }
    }
    
    
    public final void handleKey(int key) {
        if (this.state == 0) {
            if(key == 21 || key == 5 || key == 22) {
                this.screen.leaveScreen(39);
                this.screen.changeScreen(0);
                return;
            }
            
        } else if(this.state == 1) {
            // Confirming shows a message with the held count and moves to state 4; key 22 leaves
            // without asking.
            if(key == 21 || key == 5) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Вы имеете");
                buffer.append(this.siegeCount);
                buffer.append("Уже было 99 осад");
                UiRenderer.showMessage(buffer.toString(), (byte)1);
                state = 4;
                return;
                
            } else if(key == 22) {
                this.screen.leaveScreen(39);
                this.screen.changeScreen(0);
            }
        } else if(this.state == 4) {
            // UiRenderer.handleKey dismisses the message; once it returns true, the number pad
            // opens preset to 1.
            if(UiRenderer.handleKey(key)) {
                this.state = 3;
                UiRenderer.setNumberInput(1);
                return;                
            }
            
        } else if(this.state == 3) {
            if(key == 21 || key == 5) {
                // A number above the held count ends with a message; otherwise the frame counter
                // is reset before the wait, and the number is sent with the player's dayIndex.
                byte number  = (byte)UiRenderer.getNumberInput();
                if(number > this.siegeCount) {
                    UiRenderer.showMessage("число", (byte)1);
                    this.state = 0;
                    return;
                }
                ScreenUtil.frameCounter = 0;                
                PacketSender.sendByteGammaValue(PlayerState.getInstance().dayIndex, number);
                this.state = 2;
                return;
            } else if(key == 22) {
                // Key 22 first removes a digit and leaves the screen only when backspaceNumber
                // returns false.
                if(UiRenderer.backspaceNumber()) {
                    return;
                }
                this.screen.leaveScreen(39);
                this.screen.changeScreen(0);
            } else if( key != -1 && GameCanvas.lastKeyCode >= 48 & GameCanvas.lastKeyCode <= 57) {
                // digit keys '0'..'9'
                UiRenderer.appendDigit(GameCanvas.lastKeyCode - 48);
                return;
            }                      
        }
        
    }
    
    
    public final void paint(Graphics graphics) {
        // The screen's npcMenu2 is painted first, underneath whichever overlay the state selects.
        this.screen.npcMenu2.paint(graphics, true);
        if(state == 0 || state == 4) {
            UiRenderer.paintMessage(graphics); 
        } else if(state == 3) {
            UiRenderer.paintNumberPad(graphics, 33);
        } else if(state == 2) {
            UiRenderer.paintWaiting(graphics);
        } else if(this.state == 1) {
            UiRenderer.paintChoice(graphics);
        }
        
    }
}
