package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
  private MainCanvas owner;

  public DialogScreen(MainCanvas c){ owner = c; }

  public static void showConfirm()
  {
    UiRenderer.showChoice(GameData.getText(MainCanvas.getPendingCommand()), "ОК", "Отмена", (byte)1);
  }

  public final void handleKey(int code)
  {
    if(code == 21 || code == 5)
    {
      owner.setState(6);
      MapScreen.sendAction(true, MainCanvas.getPendingCommand());
    }
    else if(code == 22)
    {
      owner.setState(6);
      owner.setScreen(0);
    }
  }

  public final void paint(Graphics g)
  {
    owner.view.paint(g, false);
    UiRenderer.paintChoice(g);
  }
}
