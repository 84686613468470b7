/*
 * Drives a paged friend list fetched from the server, with per-entry actions for chat, deletion,
 * info and a party invite. activate sets state 5; the next update loads icons, sends an idle
 * command and waits in state 3 until GameState is marked active, after which handleKey browses
 * entries in state 0. Picking an entry opens an action icon row (state 1); deletion goes through a
 * confirmation (state 4) and refused invites through a message (state 2). Key 22 starts a teardown
 * (state 6) that update carries out before returning to screen 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapListScreen {
   private ScreenManager owner;
   /**
    * Row height is the default font height plus 2, so the layout below adapts to the font.
    */
   private int itemHeight;
   private int itemsPerPage;
   private int topMargin;
   private int footerHeight;
   /**
    * First entry of the current page. It is a multiple of itemsPerPage while the list has entries;
    * -1, together with selectedIndex, means nothing is loaded.
    */
   private int pageOffset;
   private int selectedIndex;
   private int subSelectedIndex;
   /**
    * Action codes offered for the selected entry. Each code indexes itemLabels and picks the icon
    * pair that paintList draws; subSelectedIndex points into this array, not at the codes.
    */
   private int[] subItems;
   private static String[] itemLabels = new String[]{"Чат ", "Удалить друга", "Инфо", "Команда "};
   private static int[] allActions = new int[]{0, 1, 2, 3};
   private static int[] singleAction = new int[]{1};
   /**
    * 5 means a start was requested, 3 waiting for the list, 0 browsing, 1 choosing an action, 2
    * showing a message, 4 confirming deletion and 6 tearing down. subState counts the teardown
    * steps.
    */
   private byte state;
   private byte subState;

   public MapListScreen(ScreenManager owner) {
      this.owner = owner;
      this.itemHeight = ScreenUtil.getDefaultFont().getHeight() + 2;
      this.topMargin = 15;
      this.footerHeight = 20 + this.itemHeight + 15 + 13;
      // Rows that fit in the 153-pixel panel after the top margin and footer. Example: font height
      // 12 gives itemHeight 14, footerHeight 20+14+15+13 = 62, and itemsPerPage (153-15-62)/14 =
      // 5.
      this.itemsPerPage = (153 - this.topMargin - this.footerHeight) / this.itemHeight;
      // -1 marks that no list is loaded yet; update replaces these through resetSelection once the
      // data arrives.
      this.pageOffset = -1;
      this.selectedIndex = -1;
      this.subSelectedIndex = -1;
      this.state = 0;
   }

   public final void activate() {
      this.state = 5;
      ScreenUtil.frameCounter = 0;
   }

   private void updateItems() {
      // Resetting keeps the action cursor inside a shorter array. Moving from an entry with four
      // actions to one with a single action would otherwise leave index 3 pointing into a
      // one-element array.
      this.subSelectedIndex = 0;
      // Entries with level 0 only offer the delete action
      if (GameState.getLevel(this.selectedIndex) == 0) {
         this.subItems = singleAction;
      } else {
         this.subItems = allActions;
      }

   }

   public final void handleKey(int key) {
      if (this.state == 0) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               // subState restarts so that update's teardown begins at its first release step.
               this.subState = 0;
               ScreenUtil.frameCounter = 0;
               this.state = 6;
            } else if (key == 3) {
               // Up only moves within the current page and does nothing on the page's first row;
               // keys 0 and 2 switch pages.
               if (this.selectedIndex - this.pageOffset > 0) {
                  --this.selectedIndex;
                  this.updateItems();
               }
            } else if (key == 1) {
               boolean canMoveOnPage;
               if (this.selectedIndex - this.pageOffset < this.itemsPerPage - 1) {
                  canMoveOnPage = true;
               } else {
                  canMoveOnPage = false;
               }

               boolean hasNext;
               if (this.selectedIndex + 1 < GameState.getCount()) {
                  hasNext = true;
               } else {
                  hasNext = false;
               }

               // Both conditions are needed. The first keeps the cursor on this page, and the
               // second stops it at the last entry when the final page is only partly filled.
               if (canMoveOnPage & hasNext) {
                  ++this.selectedIndex;
                  this.updateItems();
               }
            } else if (key == 0) {
               // Goes to the previous page unless on the first. From the first page it wraps only
               // when there is more than one page.
               if (this.pageOffset > 0) {
                  this.pageOffset -= this.itemsPerPage;
                  this.selectedIndex = this.pageOffset;
                  this.updateItems();
               } else if (this.itemsPerPage < GameState.getCount()) {
                  // Wrap around to the first entry of the last page
                  this.pageOffset = (GameState.getCount() + this.itemsPerPage - 1) / this.itemsPerPage;
                  // Example: 12 entries at 5 per page give (12+4)/5 = 3 pages, so pageOffset
                  // becomes (3-1)*5 = 10 and the cursor lands on entry 10.
                  --this.pageOffset;
                  this.pageOffset *= this.itemsPerPage;
                  this.selectedIndex = this.pageOffset;
                  this.updateItems();
               }
            } else if (key == 2) {
               // Goes to the next page when one exists. From the last page it wraps back to the
               // first, unless that already is the first page.
               if (this.pageOffset + this.itemsPerPage < GameState.getCount()) {
                  this.pageOffset += this.itemsPerPage;
                  this.selectedIndex = this.pageOffset;
                  this.updateItems();
               } else if (this.pageOffset != 0) {
                  this.pageOffset = 0;
                  this.selectedIndex = this.pageOffset;
                  this.updateItems();
               }
            }
         } else if (this.selectedIndex != -1) {
            // The action row opens only when selectedIndex is not -1, that is, when the list has
            // entries.
            this.subSelectedIndex = 0;
            this.state = 1;
         }
      } else if (this.state == 1) {
         if (key != 5 && key != 21) {
            if (key == 22) {
               this.state = 0;
            } else if (key == 0) {
               // In the action row, keys 0 and 2 move across the horizontal icons, and keys 3 and
               // 1 do nothing.
               if (this.subSelectedIndex > 0) {
                  --this.subSelectedIndex;
               }
            } else if (key == 2 && this.subSelectedIndex < this.subItems.length - 1) {
               ++this.subSelectedIndex;
            }
         } else {
            int friendId = GameState.getId(this.selectedIndex);
            String friendName = GameState.getName(this.selectedIndex);
            int action;
            if ((action = this.subItems[this.subSelectedIndex]) == 0) {
               // Chat gives ChatForm the recipient name and mode 5, makes screen 3 the default,
               // disposes screen 3 and switches to screen 6. This screen's state stays at 1.
               GameLoop.repaintPending = false;
               ScreenManager.setDefaultScreen(3);
               ChatForm.setRecipientName(friendName);
               ChatForm.setChatMode(5);
               this.owner.disposeScreen(3);
               this.owner.changeScreen(6);
            } else if (action == 1) {
               UiRenderer.showChoice(new StringBuffer("Действительно удалить ").append(friendName).append("? ").toString(), "Да ", "Нет ", (byte)1);
               // Nothing is sent yet; state 4 waits for an answer to the choice shown here.
               this.state = 4;
            } else if (action == 2) {
               MatchFlow.setLevel(friendId);
               MatchFlow.setTitle(friendName);
               // Info passes the friend id as the level and the name as the title to MatchFlow,
               // then switches to screen 20.
               MatchFlow.setMenuIndex(3);
               this.state = 0;
               this.owner.changeScreen(20);
            } else if (action == 3) {
               // An invite is refused while GameState3 reports a session type other than -1, or
               // while Settings is not ready. Either refusal shows a message and waits in state 2
               // for a key to close it.
               if (GameState3.getSessionType() != -1) {
                  UiRenderer.showMessage("В городе нет войны! ", (byte)1);
                  this.state = 2;
                  return;
               }

               if (!Settings.isReady()) {
                  UiRenderer.showMessage("Жди результатов последнего приглашения", (byte)1);
                  this.state = 2;
                  return;
               }

               // PendingRequest receives the id and name before sendPartyInvite is called.
               // Browsing resumes at once, without waiting for an answer.
               PendingRequest.setRequestId(friendId);
               PendingRequest.setPartnerName(friendName);
               PendingRequest.sendPartyInvite();
               this.state = 0;
            }
         }
      } else if (this.state == 2) {
         if (key != 5 && key != 21 && key != 22) {
            if (key == 3) {
               UiRenderer.scrollMessageUp();
            } else if (key == 1) {
               UiRenderer.scrollMessageDown();
            }
         } else {
            this.state = 0;
         }
      } else if (this.state == 4) {
         // Confirming sends the delete request with the friend id. The entry is then removed
         // locally at once, without waiting for a reply, and the page and cursor are repaired.
         if (key == 5 || key == 21) {
            int friendId = GameState.getId(this.selectedIndex);
            PacketSender.sendIntRequest(PlayerState.getInstance().dayIndex, friendId);
            GameState.removeAt(this.selectedIndex);
            if (GameState.getCount() == 0) {
               this.resetSelection();
               UiRenderer.showDescriptionAt("", "В настоящее время делают мир из препятствий, Shaoxia нуждается! ", 132, 153);
            } else {
               // If the page still holds entries, the cursor steps back only when it now points
               // past the end. Example: deleting entry 11 of 12 leaves 11 entries, so the cursor
               // moves to 10.
               if (this.pageOffset < GameState.getCount()) {
                  if (this.selectedIndex >= GameState.getCount()) {
                     --this.selectedIndex;
                  }
               } else {
                  // The current page became empty, go back one page
                  this.pageOffset -= this.itemsPerPage;
                  this.selectedIndex = this.pageOffset;
               }

               this.updateItems();
            }

            this.state = 0;
         } else if (key == 22) {
            // Key 22 returns to the action row for the same entry; any other key leaves the
            // confirmation open.
            this.state = 1;
         }
      }

   }

   /**
    * Loads both icon variants for each of the four actions. Icons 22, 34, 24 and 32 are drawn for
    * the highlighted action, and 23, 35, 25 and 33 for the rest.
    */
   private static void prepareAssets() {
      GameImages.loadSmallIcon22();
      GameImages.loadSmallIcon34();
      GameImages.loadSmallIcon24();
      GameImages.loadSmallIcon32();
      GameImages.loadSmallIcon23();
      GameImages.loadSmallIcon35();
      GameImages.loadSmallIcon25();
      GameImages.loadSmallIcon33();
   }

   public final void show() {
      prepareAssets();
   }

   public final void update() {
      // Set on every update call, whatever the state.
      GameLoop.repaintPending = true;
      if (this.state == 5) {
         prepareAssets();
         // The flag is cleared before the idle command goes out, so state 3 proceeds only once
         // GameState is marked active again.
         GameState.setActive(false);
         this.state = 3;
         ScreenUtil.frameCounter = 0;
         PacketSender.sendIdleCommand(PlayerState.getInstance().dayIndex);
      } else if (this.state == 3) {
         // Polled on each update; until the flag is set, paint keeps showing the waiting
         // indicator.
         if (!GameState.isActive()) {
            return;
         }

         this.resetSelection();
         if (GameState.getCount() == 0) {
            UiRenderer.showDescriptionAt("", "В настоящее время делают мир из препятствий, Shaoxia нуждается! ", 132, 153);
         } else {
            this.updateItems();
         }

         this.state = 0;
      } else if (this.state == 6) {
         // Release resources step by step, one step per update
         if (this.subState == 0) {
            GameState.clearAll();
            GameImages.releaseSmallIcon22();
         } else if (this.subState == 1) {
            GameImages.releaseSmallIcon34();
            GameImages.releaseSmallIcon24();
         } else if (this.subState == 2) {
            GameImages.releaseSmallIcon32();
            GameImages.releaseSmallIcon23();
         } else if (this.subState == 3) {
            GameImages.releaseSmallIcon35();
            GameImages.releaseSmallIcon25();
            GameImages.releaseSmallIcon33();
         } else {
            // Every call after the four release steps reaches this branch, so the teardown takes
            // five update calls before screen 0 is shown.
            this.owner.disposeScreen(3);
            this.owner.changeScreen(0);
         }

         ++this.subState;
      }

   }

   /**
    * Selects the first entry of the first page. When the list is empty it sets both page and
    * cursor to -1, which blocks the action row and list drawing.
    */
   private void resetSelection() {
      int start;
      if (GameState.getCount() == 0) {
         start = -1;
      } else {
         start = 0;
      }

      this.pageOffset = start;
      this.selectedIndex = start;
   }

   public final void paint(Graphics g) {
      // States 5, 3 and 6 have no list to show, so only the waiting indicator is drawn.
      if (this.state != 5 && this.state != 3 && this.state != 6) {
         this.paintList(g);
         if (this.state == 2) {
            UiRenderer.paintMessage(g);
         } else if (this.state == 4) {
            UiRenderer.paintChoice(g);
         }

         UiRenderer.paintFrameBottom(g);
      } else {
         UiRenderer.paintWaiting(g);
      }

   }

   private void paintList(Graphics g) {
      UiRenderer.paintLeftPanel(g);
      this.owner.loadingScreen.paint(g, true);
      if (GameState.getCount() > 0) {
         g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
         // Entries left from the page start. The loop stops at whichever is smaller, this or
         // itemsPerPage, so a partly filled last page draws only its own entries.
         int remaining = GameState.getCount() - this.pageOffset;

         for (int row = 0; row < this.itemsPerPage & row < remaining; ++row) {
            int rowY = UiRenderer.panelTop + this.topMargin + row * this.itemHeight;
            if (row + this.pageOffset == this.selectedIndex) {
               g.setColor(9699257);
            } else {
               g.setColor(16777215);
            }

            // Anchor 24 is TOP|RIGHT, so names end at x 102. The map name, drawn with anchor 20
            // (TOP|LEFT), starts at x 107 beside it.
            g.drawString(GameState.getName(row + this.pageOffset), 102, rowY, 24);
            String mapName = "";
            // Only level 1 entries show a map name read from a resource; every other level shows
            // the fixed text below.
            if (GameState.getLevel(row + this.pageOffset) == 1) {
               short mapId = GameState.getRank(row + this.pageOffset);

               try {
                  // Map files are named with a zero-padded four-digit number
                  String fileName;
                  // Example: mapId 42 gives 42/1000 = 0 and 42/100 = 0 but 42/10 = 4, so two zeros
                  // are prepended and /map/0042.mdp is opened.
                  if (mapId / 1000 > 0) {
                     fileName = new StringBuffer().append(mapId).toString();
                  } else if (mapId / 100 > 0) {
                     fileName = new StringBuffer("0").append(mapId).toString();
                  } else if (mapId / 10 > 0) {
                     fileName = new StringBuffer("00").append(mapId).toString();
                  } else {
                     fileName = new StringBuffer("000").append(mapId).toString();
                  }

                  // The name is read after skipping the resource's first three bytes. The resource
                  // is opened again for each such row on every paint.
                  DataInputStream stream;
                  (stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer("/map/").append(fileName).append(".mdp").toString()))).skip(3L);
                  mapName = ScreenUtil.readShortString(stream);
                  stream.close();
               } catch (IOException e) {
                  // On a read error the stack trace is printed and the row keeps an empty map
                  // name.
                  e.printStackTrace();
               }
            } else {
               mapName = "Оффлайн";
            }

            g.drawString(mapName, 107, rowY, 20);
         }

         // Centres the row of 20-pixel icons in the 132-wide panel that starts at x 33. Four
         // actions give 33 + (132-80)/2 = 59; a single action gives 33 + 56 = 89.
         int iconsX = 33 + (132 - 20 * this.subItems.length >> 1);
         int iconsY = UiRenderer.panelTop + 153 - 20 - this.itemHeight - 15 - 13;
         g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);

         for (int i = 0; i < this.subItems.length; ++i) {
            int action = this.subItems[i];
            // The highlighted icon and its centred label appear only in state 1; in every other
            // state all icons use the plain variant.
            if ((i == this.subSelectedIndex) & (this.state == 1)) {
               if (action == 0) {
                  g.drawImage(GameImages.getSmallIcon22(), iconsX + 20 * i + 10, iconsY + 10, 3);
               } else if (action == 1) {
                  g.drawImage(GameImages.getSmallIcon34(), iconsX + 20 * i + 10, iconsY + 10, 3);
               } else if (action == 2) {
                  g.drawImage(GameImages.getSmallIcon24(), iconsX + 20 * i + 10, iconsY + 10, 3);
               } else if (action == 3) {
                  g.drawImage(GameImages.getSmallIcon32(), iconsX + 20 * i + 10, iconsY + 10, 3);
               }

               g.setColor(16777215);
               g.drawString(itemLabels[action], iconsX + 20 * i + 10, iconsY + 20, 17);
            } else if (action == 0) {
               g.drawImage(GameImages.getSmallIcon23(), iconsX + 20 * i + 10, iconsY + 10, 3);
            } else if (action == 1) {
               g.drawImage(GameImages.getSmallIcon35(), iconsX + 20 * i + 10, iconsY + 10, 3);
            } else if (action == 2) {
               g.drawImage(GameImages.getSmallIcon25(), iconsX + 20 * i + 10, iconsY + 10, 3);
            } else if (action == 3) {
               g.drawImage(GameImages.getSmallIcon33(), iconsX + 20 * i + 10, iconsY + 10, 3);
            }
         }

         int footerY = UiRenderer.panelTop + 153 - 15 - 13;
         GameImages.drawArrowUp(g, 70, footerY);
         GameImages.drawArrowDown(g, 121, footerY);
         // Shows the current page over the total, rounding up. Example: pageOffset 10 at 5 per
         // page with 12 entries shows page 3 of 3.
         GameImages.drawValuePairWide(g, this.pageOffset / this.itemsPerPage + 1, (GameState.getCount() + this.itemsPerPage - 1) / this.itemsPerPage, 99, footerY);
      } else {
         // With no entries, this draws the text that showDescriptionAt set when the list came back
         // empty or its last entry was deleted.
         UiRenderer.paintDescriptionAt(g, false, 33, UiRenderer.panelTop - UiRenderer.getLineHeight(), 132, 153);
      }

   }
}
