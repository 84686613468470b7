/*
 * Keeps the game's bitmaps in static fields, filling each from ScreenUtil by resource name or
 * numeric id and dropping it by setting the field to null. Three access styles coexist: initialize
 * loads a fixed group once, some getters load their image whenever the field is null, and the
 * remaining getters only return what the matching load method last stored, which is null before it
 * runs or after a release. releaseAll clears one set of images in a single pass while leaving the
 * startup group loaded. The draw helpers cut single cells out of sprite sheets (buttons, arrows,
 * skill icons, a digit strip) by clipping to the cell and offsetting the whole sheet, then reset
 * the clip to a fixed rectangle built from GameConstants.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one set of image references.
 */
public final class GameImages {
    /**
     * Raised on the first initialize call; nothing in the class lowers it, so releaseAll never
     * makes initialize load again.
     */
    private static boolean initialized = false;

    /**
     * Sheet of 25x13 button cells that drawButton cuts from; filled by initialize.
     */
    private static Image buttonIcon;
    private static Image image83;
    private static Image image84;
    private static Image ui;
    private static Image hp;
    private static Image mp;
    private static Image exp;
    private static Image image13;
    private static Image image14;
    private static Image npcMenuDi;
    private static Image userMenuDi;
    private static Image petEquip;
    private static Image gantan;
    private static Image wenhao;
    private static Image face;
    private static Image skill;
    private static Image smallIcon23;
    private static Image smallIcon22;
    private static Image smallIcon21;
    private static Image smallIcon20;
    private static Image smallIcon34;
    private static Image smallIcon35;
    private static Image smallIcon24;
    private static Image smallIcon25;
    private static Image smallIcon32;
    private static Image smallIcon33;
    /**
     * Eight-slot arrays built by loadIconSetA and loadIconSetB; null until those run and again
     * after their release methods.
     */
    private static Image[] iconSetA;
    private static Image[] iconSetB;
    private static Image skillSelect;
    private static Image arrow;
    private static Image smallIcon69;
    private static Image smallIcon70;
    private static Image smallIcon71;
    private static Image qiankuang;
    private static Image qiankuang2;
    private static Image skillShortcut;
    private static Image mainPoint;
    private static Image addPoint;
    private static Image subPoint;
    public static Image coin;
    public static Image metal;
    private static Image composeDo;
    private static Image composeCancel;
    private static Image composeArrow;
    private static Image composeBox;
    private static Image dead;
    private static Image teamLeader;
    private static Image num;
    private static Image dianShu;
    private static Image equipBack;
    private static Image wait;
    private static Image poisonIcon;
    private static Image stun;
    private static Image message;
    private static Image[] faceIcons;
    private static Image faceFrame;
    private static Image rankName;
    private static Image propBack;
    /**
     * Vertical glyph strip read by the number-drawing methods: digits 0 to 9 in 7-pixel rows,
     * further glyphs below them.
     */
    private static Image propNum;
    private static Image propPhy;
    private static Image propMagic;
    private static Image factionManager;
    private static Image factionAssistant;
    private static Image factionAppointBig;
    private static Image factionAppointSmall;
    private static Image factionExcludeBig;
    private static Image factionExcludeSmall;
    private static Image isPKs;
    private static Image load;
    private static Image loadFrame;


    public static void initialize() {
        if (initialized) {
            return;
        }
        // The flag is raised before any load, so every later call returns at once.
        initialized = true;
        loadMainPoint();
        loadButton();
        loadPetEquip();
        loadArrow();
        preloadWait();
        loadImage13();
        loadImage14();

        // coin and metal have no lazy path; their getters return exactly what is stored here.
        coin = ScreenUtil.loadImage("coin");
        metal = ScreenUtil.loadImage("metal");
        npcMenuDi = ScreenUtil.loadImage("npcmenu/di");
        userMenuDi = ScreenUtil.loadImage("usermenu/di");

        loadFace();
        gantan = ScreenUtil.loadImage("gantan");
        wenhao = ScreenUtil.loadImage("wenhao");

        loadPropNum();

        load = ScreenUtil.loadImage("load");
        loadFrame = ScreenUtil.loadImage("loadframe");
    }

    /**
     * Nulls only the fields named below, so each image can be garbage collected once nothing else
     * holds it; none of the images loaded by initialize is among them. Afterwards lazy getters
     * such as getUi or getDead reload on their next call, while plain getters such as getImage83
     * or getSmallIcon20 return null until their load method runs again.
     */
    public static void releaseAll() {
        releaseIconSetA();
        releaseIconSetB();
        releaseAddPoint();
        releaseComposeArrow();
        releaseComposeCancel();
        releaseComposeDo();
        releaseDead();
        releaseSmallIcon34();
        releaseSmallIcon35();
        releaseImage83();
        releaseSmallIcon20();
        releaseSmallIcon21();
        releaseUi();
        releaseHp();
        releaseMp();
        releaseExp();
        releaseImage84();
        releaseSkillSelect();
        releaseSkillShortcut();
        releaseSmallIcon22();
        releaseSmallIcon23();
        releaseTeamLeader();
        releaseSmallIcon70();
        releaseSmallIcon71();
        releaseSmallIcon69();
        releaseMessage();
        releaseWait();
        releasePoisonIcon();
        releaseStun();
        releaseFaceIcons();
        releaseFaceFrame();
    }

    /**
     * Loads on first use and again after releaseUi or releaseAll; loadUi is public, so a caller
     * can also reload eagerly, replacing the current image.
     */
    public static Image getUi() {
        if (ui == null) {
            loadUi();
        }
        return ui;
    }

    private static void releaseUi() {
        ui = null;
    }

    public static void loadUi() {
        ui = ScreenUtil.loadImage("ui");
    }

    // === HP Image ===
    public static Image getHp() {
        if (hp == null) {
            loadHp();
        }
        return hp;
    }

    private static void releaseHp() {
        hp = null;
    }

    private static void loadHp() {
        hp = ScreenUtil.loadImage("hp");
    }

    // === MP Image ===
    public static Image getMp() {
        if (mp == null) {
            loadMp();
        }
        return mp;
    }

    private static void releaseMp() {
        mp = null;
    }

    private static void loadMp() {
        mp = ScreenUtil.loadImage("mp");  
    }

    // === EXP Image ===
    public static Image getExp() {
        if (exp == null) {
            loadExp();
        }
        return exp;
    }

    private static void releaseExp() {
        exp = null;
    }

    private static void loadExp() {
        exp = ScreenUtil.loadImage("exp");
    }

    /**
     * Never loads: returns null until loadImage83 has run, and again after releaseImage83 or
     * releaseAll.
     */
    public static Image getImage83() {
        return image83;
    }

    public static void releaseImage83() {
        image83 = null;
    }

    /**
     * Loads by numeric id rather than by resource name, as image84, image13, image14 and
     * smallIcon69 to 71 also do.
     */
    public static void loadImage83() {
        image83 = ScreenUtil.loadImageById(83);
    }

    public static Image getImage84() {
        return image84;
    }

    public static void releaseImage84() {
        image84 = null;
    }

    public static void loadImage84() {
        image84 = ScreenUtil.loadImageById(84);
    }

    /**
     * face is loaded by initialize and has no release method, so this null check only matters for
     * a call made before initialize.
     */
    public static Image getFace() {
        if (face == null) {
            loadFace();
        }
        return face;
    }

    private static void loadFace() {
        face = ScreenUtil.loadImage("face");
    }

    /**
     * Null before initialize, which is the only caller of loadPetEquip.
     */
    public static Image getPetEquip() {
        return petEquip;
    }

    private static void loadPetEquip() {
        petEquip = ScreenUtil.loadImage("petequip");
    }

    private static void loadButton() {
        buttonIcon = ScreenUtil.loadImage("button");
    }

    // Draws a 25x13 cell of the button sheet; loads the sheet instead if it is missing.
    public static void drawButton(Graphics g, int x, int y, int srcX, int srcY) {
        // When the sheet is missing this call draws nothing at all; the button first appears on
        // the next call, after the load has filled the field.
        if (buttonIcon != null) {
            // Clipping to the cell at (x, y) and drawing the sheet shifted by (srcX, srcY) shows
            // only the sheet area whose top-left corner is (srcX, srcY): srcX 25, srcY 13 draws
            // the sheet at (x - 25, y - 13). Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.setClip(x, y, 25, 13);
            g.drawImage(buttonIcon, x - srcX, y - srcY, 20);
            // Resets to a fixed rectangle from the origin, GameConstants.statusCode wide and
            // GameConstants.roundTimer high, rather than to any clip the caller had set.
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        } else {
            loadButton();
        }
    }

    private static void preloadWait() {
        ScreenUtil.loadImage("wait");
    }

    /**
     * Filled only by initialize and never cleared here, like image14.
     */
    public static Image getImage13() {
        return image13;
    }

    private static void loadImage13() {
        image13 = ScreenUtil.loadImageById(13);
    }

    public static Image getImage14() {
        return image14;
    }

    private static void loadImage14() {
        image14 = ScreenUtil.loadImageById(14);
    }

    /**
     * Plain pattern shared by the smallIcon fields: null until loadSmallIcon23 runs, cleared by
     * releaseSmallIcon23 and by releaseAll.
     */
    public static Image getSmallIcon23() {
        return smallIcon23;
    }

    public static void releaseSmallIcon23() {
        smallIcon23 = null;
    }

    public static void loadSmallIcon23() {
        smallIcon23 = ScreenUtil.loadImage("small/23");
    }

    public static Image getSmallIcon22() {
        return smallIcon22;
    }

    public static void releaseSmallIcon22() {
        smallIcon22 = null;
    }

    public static void loadSmallIcon22() {
        smallIcon22 = ScreenUtil.loadImage("small/22");
    }

    public static Image getSmallIcon21() {
        return smallIcon21;
    }

    public static void releaseSmallIcon21() {
        smallIcon21 = null;
    }

    public static void loadSmallIcon21() {
        smallIcon21 = ScreenUtil.loadImage("small/21");
    }

    public static Image getSmallIcon20() {
        return smallIcon20;
    }

    public static void releaseSmallIcon20() {
        smallIcon20 = null;
    }

    public static void loadSmallIcon20() {
        smallIcon20 = ScreenUtil.loadImage("small/20");
    }

    public static Image getSmallIcon34() {
        return smallIcon34;
    }

    public static void releaseSmallIcon34() {
        smallIcon34 = null;
    }

    public static void loadSmallIcon34() {
        smallIcon34 = ScreenUtil.loadImage("small/34");
    }

    public static Image getSmallIcon35() {
        return smallIcon35;
    }

    public static void releaseSmallIcon35() {
        smallIcon35 = null;
    }

    public static void loadSmallIcon35() {
        smallIcon35 = ScreenUtil.loadImage("small/35");
    }

    /**
     * Unlike icons 20 to 23, 34 and 35, smallIcon24, 25, 32 and 33 are not cleared by releaseAll;
     * only their own release methods drop them.
     */
    public static Image getSmallIcon24() {
        return smallIcon24;
    }

    public static void releaseSmallIcon24() {
        smallIcon24 = null;
    }

    public static void loadSmallIcon24() {
        smallIcon24 = ScreenUtil.loadImage("small/24");
    }

    public static Image getSmallIcon25() {
        return smallIcon25;
    }

    public static void releaseSmallIcon25() {
        smallIcon25 = null;
    }

    public static void loadSmallIcon25() {
        smallIcon25 = ScreenUtil.loadImage("small/25");
    }

    public static Image getSmallIcon32() {
        return smallIcon32;
    }

    public static void releaseSmallIcon32() {
        smallIcon32 = null;
    }

    public static void loadSmallIcon32() {
        smallIcon32 = ScreenUtil.loadImage("small/32");
    }

    public static Image getSmallIcon33() {
        return smallIcon33;
    }

    public static void releaseSmallIcon33() {
        smallIcon33 = null;
    }

    public static void loadSmallIcon33() {
        smallIcon33 = ScreenUtil.loadImage("small/33");
    }

    /**
     * Caches the sheet after a successful load; a RuntimeException from the load is printed and
     * turned into a null return, and because the field is then still null the next call tries
     * again.
     */
    public static Image getSkill() {
        try {
            if (skill != null) {
                return skill;
            }
            skill = ScreenUtil.loadImage("skill/skill");
            return skill;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Skill icons are 15x15 cells, 18 per row, numbered from 3328.
    public static void drawSkillIcon(Graphics g, short idx, int x, int y, boolean clip) {
        // The offset from 3328 is narrowed to a byte, so only idx 3328 to 3455 give offsets 0 to
        // 127. Example: idx 3350 gives 22, column 22 % 18 = 4 and row 22 / 18 = 1, so the sheet is
        // drawn at (x - 60, y - 15).
        byte index = (byte)(idx - 3328);
        // With clip false the caller's clip stays in force, and this method never resets the clip
        // afterwards, unlike drawButton.
        if (clip) {
            g.setClip(x, y, 15, 15);
        }
        // Reads the skill field directly rather than through getSkill, so getSkill must have
        // loaded the sheet before the first draw.
        g.drawImage(skill, x - index % 18 * 15, y - index / 18 * 15, 20);
    }

    /**
     * Fails if loadIconSetA has not run since the last release, because the array is then null, or
     * if i is outside 0 to 7.
     */
    public static Image getIconSetA(int i) {
        return iconSetA[i];
    }

    public static void releaseIconSetA() {
        iconSetA = null;
    }

    public static void loadIconSetA() {
        // An existing array is reused and all eight slots are overwritten, so a second call
        // reloads every image.
        if (iconSetA == null) {
            iconSetA = new Image[8];
        }
        // Set A holds small images 22, 32, 26, 30, 20, 24, 28 and 36; set B holds the next number
        // of each at the same slot, e.g. slot 1 is small/32 here and small/33 in set B.
        iconSetA[0] = ScreenUtil.loadImage("small/22");
        iconSetA[1] = ScreenUtil.loadImage("small/32");
        iconSetA[2] = ScreenUtil.loadImage("small/26");
        iconSetA[3] = ScreenUtil.loadImage("small/30");
        iconSetA[4] = ScreenUtil.loadImage("small/20");
        iconSetA[5] = ScreenUtil.loadImage("small/24");
        iconSetA[6] = ScreenUtil.loadImage("small/28");
        iconSetA[7] = ScreenUtil.loadImage("small/36");
    }

    public static Image getIconSetB(int i) {
        return iconSetB[i];
    }

    public static void releaseIconSetB() {
        iconSetB = null;
    }

    public static void loadIconSetB() {
        if (iconSetB == null) {
            iconSetB = new Image[8];
        }
        iconSetB[0] = ScreenUtil.loadImage("small/23");
        iconSetB[1] = ScreenUtil.loadImage("small/33");
        iconSetB[2] = ScreenUtil.loadImage("small/27");
        iconSetB[3] = ScreenUtil.loadImage("small/31");
        iconSetB[4] = ScreenUtil.loadImage("small/21");
        iconSetB[5] = ScreenUtil.loadImage("small/25");
        iconSetB[6] = ScreenUtil.loadImage("small/29");
        iconSetB[7] = ScreenUtil.loadImage("small/37");
    }

    /**
     * Reloads on demand after releaseSkillSelect or releaseAll, whereas getSkillShortcut returns
     * null until loadSkillShortcut runs again.
     */
    public static Image getSkillSelect() {
        if (skillSelect == null) {
            loadSkillSelect();
        }
        return skillSelect;
    }

    public static void releaseSkillSelect() {
        skillSelect = null;
    }

    public static void loadSkillSelect() {
        skillSelect = ScreenUtil.loadImage("skill/select");
    }

    private static void loadArrow() {
        arrow = ScreenUtil.loadImage("arrow");
    }

    /**
     * Same clip-and-offset scheme as drawButton but with a cell size per direction; a missing
     * sheet is loaded instead of drawn, so that call shows nothing.
     */
    private static void drawArrowPart(Graphics g, int x, int y, int srcX, int srcY, int width, int height) {
        if (arrow != null){
            g.setClip(x, y, width, height);
            g.drawImage(arrow, x - srcX, y - srcY, 20);
            g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        } else {
            loadArrow();
        }
    }

    /**
     * The arrow sheet stacks four cells in one column: left at y 0 and right at y 11, both 7x11,
     * then up at y 22 and down at y 29, both 11x7.
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {
        drawArrowPart(g, x, y, 0, 0, 7, 11);
    }

    public static void drawArrowRight(Graphics g, int x, int y) {
        drawArrowPart(g, x, y, 0, 11, 7, 11);
    }

    public static void drawArrowDown(Graphics g, int x, int y) {
        drawArrowPart(g, x, y, 0, 29, 11, 7);
    }

    public static void drawArrowUp(Graphics g, int x, int y) {
        drawArrowPart(g, x, y, 0, 22, 11, 7);
    }

    public static Image getSmallIcon69() {
        return smallIcon69;
    }

    public static void releaseSmallIcon69() {
        smallIcon69 = null;
    }

    public static void loadSmallIcon69() {
        smallIcon69 = ScreenUtil.loadImageById(69);
    }

    public static Image getSmallIcon70() {
        return smallIcon70;
    }

    public static void releaseSmallIcon70() {
        smallIcon70 = null;
    }

    public static void loadSmallIcon70() {
        smallIcon70 = ScreenUtil.loadImageById(70);
    }

    public static Image getSmallIcon71() {
        return smallIcon71;
    }

    public static void releaseSmallIcon71() {
        smallIcon71 = null;
    }

    public static void loadSmallIcon71() {
        smallIcon71 = ScreenUtil.loadImageById(71);
    }

    /**
     * Neither qiankuang image is touched by releaseAll; each stays loaded until its own release
     * method runs.
     */
    public static Image getQiankuang() {
        return qiankuang;
    }

    public static void releaseQiankuang() {
        qiankuang = null;
    }

    public static void loadQiankuang() {
        qiankuang = ScreenUtil.loadImage("qiankuang");
    }

    public static Image getQiankuang2() {
        return qiankuang2;
    }

    public static void releaseQiankuang2() {
        qiankuang2 = null;
    }

    public static void loadQiankuang2() {
        qiankuang2 = ScreenUtil.loadImage("qiankuang2");
    }

    public static Image getSkillShortcut() {
        return skillShortcut;
    }

    public static void releaseSkillShortcut() {
        skillShortcut = null;
    }

    public static void loadSkillShortcut() {
        skillShortcut = ScreenUtil.loadImage("skill/shortcut");
    }

    /**
     * addPoint is cleared by releaseAll but subPoint is not, so after releaseAll only loadAddPoint
     * has to run again before drawing both.
     */
    public static Image getAddPoint() {
        return addPoint;
    }

    public static void releaseAddPoint() {
        addPoint = null;
    }

    public static void loadAddPoint() {
        addPoint = ScreenUtil.loadImage("addpoint");
    }

    public static Image getSubPoint() {
        return subPoint;
    }

    public static void releaseSubPoint() {
        subPoint = null;
    }

    public static void loadSubPoint() {
        subPoint = ScreenUtil.loadImage("subpoint");
    }

    /**
     * Also loaded by initialize and never released here, so the null check only covers a call made
     * before initialize.
     */
    public static Image getMainPoint() {
        if (mainPoint == null) {
            loadMainPoint();
        }
        return mainPoint;
    }

    private static void loadMainPoint() {
        mainPoint = ScreenUtil.loadImage("main/point");
    }

    public static Image getCoin() {
        return coin;
    }

    public static Image getMetal() {
        return metal;
    }

    /**
     * Loads inline instead of through a load method; releaseAll clears the field and the next call
     * reloads it.
     */
    public static Image getDead() {
        if (dead == null) {
            dead = ScreenUtil.loadImage("dead");
        }
        return dead;
    }

    private static void releaseDead() {
        dead = null;
    }

    /**
     * composeDo, composeCancel and composeArrow are cleared by releaseAll, composeBox only by
     * releaseComposeBox; none of the four reloads itself.
     */
    public static Image getComposeDo() {
        return composeDo;
    }

    public static void releaseComposeDo() {
        composeDo = null;
    }

    public static void loadComposeDo() {
        composeDo = ScreenUtil.loadImage("compose/do");
    }

    public static Image getComposeCancel() {
        return composeCancel;
    }

    public static void releaseComposeCancel() {
        composeCancel = null;
    }

    public static void loadComposeCancel() {
        composeCancel = ScreenUtil.loadImage("compose/cancel");
    }

    public static Image getComposeArrow() {
        return composeArrow;
    }

    public static void releaseComposeArrow() {
        composeArrow = null;
    }

    public static void loadComposeArrow() {
        composeArrow = ScreenUtil.loadImage("compose/arrow");
    }

    public static Image getComposeBox() {
        return composeBox;
    }

    public static void releaseComposeBox() {
        composeBox = null;
    }

    public static void loadComposeBox() {
        composeBox = ScreenUtil.loadImage("compose/box");
    }

    public static Image getTeamLeader() {
        return teamLeader;
    }

    public static void releaseTeamLeader() {
        teamLeader = null;
    }

    public static void loadTeamLeader() {
        teamLeader = ScreenUtil.loadImage("teamleader");
    }

    /**
     * dianShu and equipBack are not cleared by releaseAll and need their load methods before first
     * use.
     */
    public static Image getDianShu() {
        return dianShu;
    }

    public static void releaseDianShu() {
        dianShu = null;
    }

    public static void loadDianShu() {
        dianShu = ScreenUtil.loadImage("dianshu");
    }

    public static Image getEquipBack() {
        return equipBack;
    }

    public static void releaseEquipBack() {
        equipBack = null;
    }

    public static void loadEquipBack() {
        equipBack = ScreenUtil.loadImage("equip/back");
    }

    /**
     * Lazily loaded like dead, poisonIcon and stun, so releaseAll only frees the image until its
     * next request.
     */
    public static Image getWait() {
        if (wait == null) {
            wait = ScreenUtil.loadImage("wait");
        }
        return wait;
    }

    private static void releaseWait() {
        wait = null;
    }

    public static Image getPoisonIcon() {
        if (poisonIcon == null) {
            poisonIcon = ScreenUtil.loadImage("posion");
        }
        return poisonIcon;
    }

    private static void releasePoisonIcon() {
        poisonIcon = null;
    }

    public static Image getStun() {
        if (stun == null) {
            stun = ScreenUtil.loadImage("stun");
        }
        return stun;
    }

    private static void releaseStun() {
        stun = null;
    }

    /**
     * num has neither a release nor a separate load method; this getter is the only path that
     * fills it.
     */
    public static Image getNum() {
        if (num == null) {
            num = ScreenUtil.loadImage("num");
        }
        return num;
    }

    public static Image getMessage() {
        if (message == null) {
            message = ScreenUtil.loadImage("message");
        }
        return message;
    }

    private static void releaseMessage() {
        message = null;
    }

    /**
     * Both menu backgrounds are filled only by initialize and never released, so they are null
     * before initialize runs.
     */
    public static Image getNpcMenuDi() {
        return npcMenuDi;
    }

    public static Image getUserMenuDi() {
        return userMenuDi;
    }

    public static Image[] getFaceIcons() {
        // All four images are loaded together on the first call, and the shared array itself is
        // returned, so a caller writing into it changes what later callers receive.
        if (faceIcons == null) {
            faceIcons = new Image[4];
            faceIcons[0] = ScreenUtil.loadImage("face0");
            faceIcons[1] = ScreenUtil.loadImage("face1");
            faceIcons[2] = ScreenUtil.loadImage("face2");
            faceIcons[3] = ScreenUtil.loadImage("face3");
        }
        return faceIcons;
    }

    private static void releaseFaceIcons() {
        faceIcons = null;
    }

    public static Image getFaceFrame() {
        if (faceFrame == null) {
            faceFrame = ScreenUtil.loadImage("faceframe");
        }
        return faceFrame;
    }

    private static void releaseFaceFrame() {
        faceFrame = null;
    }

    /**
     * gantan and wenhao are filled only by initialize.
     */
    public static Image getGantan() {
        return gantan;
    }

    public static Image getWenhao() {
        return wenhao;
    }

    public static Image getRankName() {
        return rankName;
    }

    public static void releaseRankName() {
        rankName = null;
    }

    public static void loadRankName() {
        rankName = ScreenUtil.loadImage("rankname");
    }

    public static Image getPropBack() {
        return propBack;
    }

    public static void releasePropBack() {
        propBack = null;
    }

    public static void loadPropBack() {
        propBack = ScreenUtil.loadImage("prop/back");
    }

    /**
     * Private because only the number-drawing methods read the strip; they do not check it for
     * null, so initialize must have run before any of them.
     */
    private static Image getPropNum() {
        return propNum;
    }

    private static void loadPropNum() {
        propNum = ScreenUtil.loadImage("prop/num");
    }

    public static Image getPropPhy() {
        return propPhy;
    }

    public static void releasePropPhy() {
        propPhy = null;
    }

    public static void loadPropPhy() {
        propPhy = ScreenUtil.loadImage("prop/phy");
    }

    public static Image getPropMagic() {
        return propMagic;
    }

    public static void releasePropMagic() {
        propMagic = null;
    }

    public static void loadPropMagic() {
        propMagic = ScreenUtil.loadImage("prop/magic");
    }

    /**
     * None of the six faction images is cleared by releaseAll; each needs its own load before use
     * and its own release.
     */
    public static Image getFactionManager() {
        return factionManager;
    }

    public static void releaseFactionManager() {
        factionManager = null;
    }

    public static void loadFactionManager() {
        factionManager = ScreenUtil.loadImage("faction/manager");
    }

    public static Image getFactionAssistant() {
        return factionAssistant;
    }

    public static void releaseFactionAssistant() {
        factionAssistant = null;
    }

    public static void loadFactionAssistant() {
        factionAssistant = ScreenUtil.loadImage("faction/assistant");
    }

    public static Image getFactionAppointBig() {
        return factionAppointBig;
    }

    public static void releaseFactionAppointBig() {
        factionAppointBig = null;
    }

    public static void loadFactionAppointBig() {
        factionAppointBig = ScreenUtil.loadImage("faction/appointbig");
    }

    public static Image getFactionAppointSmall() {
        return factionAppointSmall;
    }

    public static void releaseFactionAppointSmall() {
        factionAppointSmall = null;
    }

    public static void loadFactionAppointSmall() {
        factionAppointSmall = ScreenUtil.loadImage("faction/appointsmall");
    }

    public static Image getFactionExcludeBig() {
        return factionExcludeBig;
    }

    public static void releaseFactionExcludeBig() {
        factionExcludeBig = null;
    }

    public static void loadFactionExcludeBig() {
        factionExcludeBig = ScreenUtil.loadImage("faction/excludebig");
    }

    public static Image getFactionExcludeSmall() {
        return factionExcludeSmall;
    }

    public static void releaseFactionExcludeSmall() {
        factionExcludeSmall = null;
    }

    public static void loadFactionExcludeSmall() {
        factionExcludeSmall = ScreenUtil.loadImage("faction/excludesmall");
    }

    // Draws v with the 5x7 digit strip starting at x; returns the drawn width.
     public static int drawNumber(Graphics g, int v, int x, int y) {
        // Glyphs sit two pixels below y; every digit takes a 6-pixel step, a 5-pixel glyph plus a
        // 1-pixel gap.
        y += 2;
        int digits = 1;
        // Counts the decimal digits of a non-negative v: 305 passes 10 and 100 but not 1000,
        // giving 3.
        for (int n = 10; v >= n; n *= 10) {
            ++digits;
        }
        // Starts one step past the last digit and walks left, drawing the least significant digit
        // first: for v = 305 the 5 lands at x + 12, the 0 at x + 6 and the 3 at x, and 18 is
        // returned.
        int offset = x + digits * 6;
        // A do-while, so v = 0 still draws one zero glyph.
        do {
            x = (offset -= 6);
            int mod = v % 10;
            v /= 10;
            g.setClip(x, y, 5, 7);
            // Digits 0 to 9 lie 7 pixels apart down the strip, so shifting it up by 7 times the
            // digit brings that digit into the 5x7 clip.
            g.drawImage(getPropNum(), x, y - 7 * mod, 20);
        } while (v > 0);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        return digits * 6;
    }

    // Draws v so that its last digit ends at x; returns the drawn width.
    public static int drawNumberCompact(Graphics g, int v, int x, int y) {
        y += 2;
        // The digit count only feeds the returned width; drawing needs no start offset because it
        // begins at the right edge.
        int digits = 1;
        for (int n = 10; v >= n; n *= 10) {
            ++digits;
        }
        do {
            int mod = v % 10;
            v /= 10;
            // Steps left before each glyph: v = 42 at x = 100 draws the 2 at 94 and the 4 at 88,
            // and 12 is returned.
            g.setClip(x -= 6, y, 5, 7);
            g.drawImage(getPropNum(), x, y - 7 * mod, 20);
        } while (v > 0);
        g.setClip(0, 0, GameConstants.statusCode, GameConstants.roundTimer);
        return digits * 6;
    }

    public static void drawValuePair(Graphics g, int a, int b, int x, int y) {
        // Draws a, then the 5x8 glyph 70 pixels down the strip, just below the row of digit 9,
        // then b one step later: a = 12, b = 30 at x = 0 puts a at 0 to 11, the glyph at 12 and b
        // from 18.
        int width = x + drawNumber(g, a, x, y);
        g.setClip(width, y + 2, 5, 8);
        g.drawImage(getPropNum(), width, y + 2 - 70, 20);
        width += 6;
        drawNumber(g, b, width, y);
    }

    // Draws a, a dot, b padded to two digits, then a trailing sign glyph.
    public static void drawSignedValue(Graphics g, int a, int b, int x, int y) {
        int width = x + drawNumber(g, a, x, y);
        // The dot is one pixel copied from point (3, 90) of the strip to (width + 1, y + 8), the
        // bottom row of the digits, which drawNumber places at y + 2 and makes 7 rows tall.
        g.setClip(width + 1, y + 8, 1, 1);
        g.drawImage(getPropNum(), width + 1 - 3, y + 8 - 90, 20);
        width += 4;
        // A b below 10 gets a leading zero, so b always shows at least two digits: a = 3, b = 5 at
        // x = 0 puts a at 0, the dot at 7, then 0 at 10, 5 at 16 and the trailing glyph at 22.
        if (b < 10) {
            width += drawNumber(g, 0, width, y);
        }
        width += drawNumber(g, b, width, y);
        g.setClip(width, y + 2, 5, 7);
        // The trailing glyph is the 5x7 cell 84 pixels down the strip, drawn level with the
        // digits.
        g.drawImage(getPropNum(), width, y + 2 - 84, 20);
    }

    public static void drawValuePairWide(Graphics g, int a, int b, int x, int y) {
        // Moves the start left by 9, plus 3 for each of a > 10, a > 100, b > 10 and b > 100: a =
        // 50, b = 150 starts 18 pixels left of x. The tests are strict, so a value of exactly 10
        // or 100 adds nothing for that threshold.
        x -= 9;
        if (a > 10) {
            x -= 3;
        }
        if (a > 100) {
            x -= 3;
        }
        if (b > 10) {
            x -= 3;
        }
        if (b > 100) {
            x -= 3;
        }
        // From here the layout is the same as in drawValuePair.
        int width = x + drawNumber(g, a, x, y);
        g.setClip(width, y + 2, 5, 8);
        g.drawImage(getPropNum(), width, y + 2 - 70, 20);
        width += 6;
        drawNumber(g, b, width, y);
    }

    public static void drawValueWithSymbol(Graphics g, int a, int b, int x, int y) {
        // Like drawValuePair, but the middle glyph is the 3x6 cell 78 pixels down the strip and b
        // starts 4 pixels after it instead of 6.
        int width = x + drawNumber(g, a, x, y);
        g.setClip(width, y + 2, 3, 6);
        g.drawImage(getPropNum(), width, y + 2 - 78, 20);
        width += 4;
        drawNumber(g, b, width, y);
    }

    public static Image getIsPKs() {
        return isPKs;
    }

    /**
     * Loads only while the field is null, so repeated calls keep the first image until
     * releaseIsPKs runs.
     */
    public static void loadIsPKs() {
        if (isPKs == null) {
            isPKs = ScreenUtil.loadImage("isPKs");
        }
    }

    public static void releaseIsPKs() {
        if (isPKs != null) {
            isPKs = null;
        }
    }

    /**
     * load and loadFrame are filled only by initialize and never released.
     */
    public static Image getLoad() {
        return load;
    }

    public static Image getLoadFrame() {
        return loadFrame;
    }

    // Screen 7 (ListMenu) and the arrows of screen 8 draw only images that are loaded at start
    // (wait corners, face sheet, arrow): these hooks have nothing of their own to load or release.
    public static void loadListMenuBackground() {
    }

    public static void releaseListMenuBackground() {
    }

    public static void loadListMenuIcons() {
    }

    public static void releaseListMenuIcons() {
    }

    public static void loadListMenuFrames() {
    }

    public static void releaseListMenuFrames() {
    }

    public static void loadListMenuButtons() {
    }

    public static void releaseListMenuButtons() {
    }

    public static void loadWashArrows() {
    }

    public static void releaseWashArrows() {
    }
}
