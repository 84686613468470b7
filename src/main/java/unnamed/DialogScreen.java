/*
 * Offers a confirm/cancel choice for the current short value and reacts to keys by closing screen
 * 6, then either sending that value or switching to screen 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
  private MainCanvas owner;

  public DialogScreen(MainCanvas c){ owner = c; }

  public static void showConfirm()
  {
    UiRenderer.showChoice(GameData.getNameValue(MainCanvas.getShortValue()), "ОК", "Отмена", (byte)1);
  }

  public final void handleKey(int code)
  {
    // Codes 21 and 5 confirm, 22 cancels, and any other code does nothing.
    if(code == 21 || code == 5)
    {
      owner.leaveScreen(6);
      MapScreen.sendAction(true, MainCanvas.getShortValue());
    }
    else if(code == 22)
    {
      owner.leaveScreen(6);
      owner.setScreen(0);
    }
  }

  public final void paint(Graphics g)
  {
    // The owner's menu is painted first so the choice is drawn over it.
    owner.npcMenu2.paint(g, false);
    UiRenderer.paintChoice(g);
  }
}
