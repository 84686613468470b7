/*
 * Runs a scrolling icon menu whose entries open other screens. Entries are ids into labels and
 * icons. They come from basicIds, or from fullIds while ClanMemberCache is in edit mode, which
 * puts id 6 in front. cursor and scrollTop are static, so the static refreshIds can move them and
 * keep the same entry selected when the list switches. loadIcons must run before paint, because
 * drawIcons reads icons by id and releaseIcons empties them when leaving.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UserMenu2 {
    private ScreenManager manager;  
    public static int cursor;
    public static int scrollTop;
      
    /**
     * The id list currently shown; cursor and scrollTop index into it.
     */
    private static byte[] activeIds;
    private static final byte[] fullIds;
    private static final byte[] basicIds;         
    private static final String[] labels = {"Перс", "Рюкзак", "Вещи", "Друзья ", "Чат ", "Аудитория локации ", "Команда ", "Питомцы"};

    private Image[] icons;
    /**
     * Mode 0 navigates the list; mode 2 shows a message over the icons until it is dismissed.
     */
    private byte mode;
    
    public UserMenu2(ScreenManager manager) { 
        super(); 
        this.manager = manager;
        cursor = 0;
        scrollTop = 0;
        activeIds = basicIds;        
        mode = 0;
    }
    
    public final void loadIcons() { 
        this.mode = 0;
        if(this.icons == null) {
            // Created once and sized by labels, so slot i holds the icon for id i.
            this.icons = new Image[labels.length];
        }
        this.icons[0] = ScreenUtil.loadImage("usermenu/43");
        this.icons[1] = ScreenUtil.loadImage("usermenu/65");
        this.icons[2] = ScreenUtil.loadImage("usermenu/44");
        this.icons[3] = ScreenUtil.loadImage("usermenu/45");
        this.icons[4] = ScreenUtil.loadImage("usermenu/46");
        this.icons[5] = ScreenUtil.loadImage("usermenu/47");
        this.icons[6] = ScreenUtil.loadImage("usermenu/85");
        this.icons[7] = ScreenUtil.loadImage("usermenu/pet");
        refreshIds();
    }
    
    
    /**
     * fullIds is basicIds with id 6 inserted first, so every other entry sits one place lower;
     * adding one to both keeps the same entry highlighted, e.g. cursor 2 (id 2) becomes 3, still
     * id 2. Switching back subtracts one but not below zero, so a cursor on id 6 lands on id 0.
     */
    public static void refreshIds() { 
        if(ClanMemberCache.isEditMode()) {
            if (activeIds == null) {
                activeIds = fullIds;
                ++scrollTop;
                ++cursor;
                return;
            }
            if(activeIds.length != fullIds.length) {
                activeIds = fullIds;  
                ++scrollTop;
                ++cursor;
                return;
            }
        } else if(activeIds.length != basicIds.length) {
            activeIds = basicIds;    
            if(scrollTop > 0) {
                --scrollTop;
            }
            if(cursor > 0) {
                --cursor;
            }
        }
    }
    
    
    /**
     * Drops the image references; loadIcons must run again before the next paint.
     */
    public final void releaseIcons() { 
        this.icons[0] = null;
        this.icons[1] = null;
        this.icons[2] = null;
        this.icons[3] = null;
        this.icons[4] = null;
        this.icons[5] = null;
        this.icons[6] = null;
        this.icons[7] = null;
    }
    
    
    public static void refresh() { 
        refreshIds();
    }
    
    
    public final void handleKey(int key) {
        if(this.mode == 0) {
            this.navigate(key);
        } else if(this.mode == 2) {
            this.exitSub(key);
        }     
    }
    
    
    private void exitSub(int key) {
        if(key == 5|| key == 21|| key == 22) {
            mode = 0;
        }
    }
    
    
    private void navigate(int key) {
        // Keys 5 and 21 pass the entry's id, not its position, to runAction; key 22 frees the
        // icons and leaves through screen 1.
        if(key == 5 || key == 21) {
            runAction(activeIds[UserMenu2.cursor]);
            return;
            
        } else if(key == 22) {
            releaseIcons();
            this.manager.disposeScreen(0);
            GameManager.changeScreen(1);
            return;
            
        } else if(key == 3) { 
            // Key 3 moves up and pulls the window up when the cursor passes its top.
            if(cursor > 0) {
               --cursor; 
            }
            if(scrollTop > cursor) {
               --scrollTop;  
            }    
            return;
            
        } else if(key == 1){
            // Key 1 stops at the last entry and scrolls once the cursor reaches the window's
            // bottom: with visibleCount 5 and scrollTop 0, moving to cursor 5 makes 0 + 5 <= 5
            // true, so scrollTop becomes 1.
            if(cursor + 1 < activeIds.length) {
               ++cursor; 
            }
            if(scrollTop + UiRenderer.visibleCount <= cursor) {
               ++scrollTop;  
            }
            return;
        }  
    }
    
    
    /**
     * The argument is an entry id: 0 disposes screen 0 and opens screen 1, 1 opens 11, 2 to 5 open
     * the screen of the same number, 6 opens 19 and 7 opens 25; any other value does nothing.
     */
    public final void runAction(int key) {
        if (key == 0) {
        	this.manager.disposeScreen(0);
            this.manager.changeScreen(1);
            return;
            
        } else if (key == 1) {
            this.manager.changeScreen(11);
            return;
            
        } else if (key == 2) {
            this.manager.changeScreen(2);
            return;
            
        } else if (key == 3) {
            this.manager.changeScreen(3);
            return;
            
        } else if (key == 4) {
            this.manager.changeScreen(4);
            return;
            
        } else if (key == 5) {
            this.manager.changeScreen(5);
            return;
            
        } else if (key == 6) {
            this.manager.changeScreen(19);
            return;
        } else if (key == 7) {
            this.manager.changeScreen(25);
            return;
        }        
    }
    
    
    public final void paint(Graphics graphics, boolean rounded) {
        if(this.mode == 0) {
            this.drawIcons(graphics, rounded);
        } else if(this.mode == 2) {
            this.drawIcons(graphics, false);
            UiRenderer.paintMessage(graphics);
        }     
    }
    
    
    private void drawIcons(Graphics graphics, boolean rounded) {
        graphics.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        int total = UserMenu2.activeIds.length;
        int top = UiRenderer.imageTop;
        // Draws at most visibleCount rows starting at scrollTop; each row's icon is found through
        // its id, and paintGridCell gets scrollTop and cursor to place and highlight it.
        int remaining = total - UserMenu2.scrollTop;     
        for(int row = 0; row < UiRenderer.visibleCount & row < remaining; ++row) {
		   Image icon = this.icons[UserMenu2.activeIds[UserMenu2.scrollTop + row]];
           UiRenderer.paintGridCell(graphics, 0, top, row, UserMenu2.scrollTop, UserMenu2.cursor, icon, rounded);
        }
        UiRenderer.paintGridScrollArrows(graphics, 0, top, total, UserMenu2.scrollTop);       
    }
    
    
    static  {
        // fullIds places id 6 first, and basicIds leaves it out.
        fullIds = new byte[] {6, 0, 1, 2, 3, 4, 5, 7};
        basicIds = new byte[] {0, 1, 2, 3, 4, 5, 7};
    }
    
}
