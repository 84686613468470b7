/*
 * Routes the game's modal screens. An integer screen id picks one of many handler objects, and
 * update, onKey and paint pass the frame tick, key presses and drawing to the handler for that id.
 * changeScreen is the way in: it clears GameCanvas's key state, stores the id, loads the shared
 * compose images that some screens use, builds the handler if its field is null and then calls
 * that handler's entry method. leaveScreen is the way out and must run while screen still holds
 * the old id, because it releases that screen's images and nulls its handler field. A static
 * instance and five static values are shared through static accessors.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one field per screen handler, and each handler is constructed with this canvas. Fields
 * stay null until changeScreen first enters their id. The exceptions are tradeMenu and
 * inventoryActionMenu, which the constructor creates, and npcMenu2, which leaveScreen never
 * clears.
 */
public final class MainCanvas {

	/**
	 * Never assigned in this class, so it stays null unless something outside sets it.
	 */
	public GameManager gameManager;

	/**
	 * These static slots are shared by every MainCanvas instance and are reachable only through
	 * the static getters and setters at the end of the class. They start at 0, 0, null, false and
	 * false.
	 */
	private static short shortValue;
	private static byte byteValue;
	private static String stringValue;
	private static boolean flagA;
	private static boolean flagB;

	/**
	 * Created on the first changeScreen(0) and kept by leaveScreen for screen 0, so once built it
	 * is reused, and build() refreshes it on each later entry.
	 */
	public NpcMenu2 npcMenu2;
	private FusionScreen fusionScreen;
	private QuestDialog questDialog;
	private QuestScreen questScreen;
	private QuestScreen3 questScreen3;
	public NpcDialogMenu npcDialogMenu;
	private MessageScreen messageScreen;
	private SellScreen sellScreen;
	private ShopScreen shopScreen;
	/**
	 * Created in the constructor. Neither changeScreen nor leaveScreen has a branch for screen 9,
	 * so this object and its state last as long as the canvas.
	 */
	public TradeMenu tradeMenu;
	/**
	 * Created only in the constructor. changeScreen(10) calls reset on it without a null check and
	 * leaveScreen never clears it, so it must stay assigned.
	 */
	private InventoryActionMenu inventoryActionMenu;
	private DialogScreen dialogScreen;
	private NpcQuestMenu npcQuestMenu;
	public NpcMenu3 npcMenu3;
	public NpcMenu npcMenu;
	private RepairScreen2 repairScreen2;
	private RepairScreen repairScreen;
	public ClanScreen clanScreen;
	/**
	 * Not drawn by this canvas. For screen 18 it comes from ClanInputForm.getInstance() and is
	 * shown as the display's current screen, which is why update, onKey and paint have no branch
	 * for 18.
	 */
	private ClanInputForm clanInputForm;
	private ClanPanel clanPanel;
	private ClanCreateScreen clanCreateScreen;
	public ClanScreen2 clanScreen2;
	private AssignMenu assignMenu;
	private MemberListScreen memberListScreen;
	private UpgradeMenu upgradeMenu;
	private ClanListScreen clanListScreen;
	private ClanRewardPanel clanRewardPanel;
	private ClanStorePanel clanStorePanel;
	private EquipmentUpgrade equipmentUpgrade;
	private DuelMenu duelMenu;
	private SpouseChoiceScreen spouseChoiceScreen;
	private WeddingScreen weddingScreen;
	private WeddingScreen2 weddingScreen2;
	private DivorceScreen divorceScreen;
	private SiegeScreen2 siegeScreen2;
	private SiegeScreen siegeScreen;
	private IncomeScreen incomeScreen;
	private JobPanel jobPanel;
	private BattleEntryScreen battleEntryScreen;
	private SiegeMenu siegeMenu;
	private ClanMemberPanel clanMemberPanel;
	private ClanUpgradePanel clanUpgradePanel;
	private PetEvolution petEvolution;
	private PetPlacementScreen petPlacementScreen;
	private PetFeedScreen petFeedScreen;
	private ShopDialog shopDialog;
	private LeaderTransferScreen leaderTransferScreen;

	// Id of the active screen; -1 until the first screen is set.
	public int screen = -1;

	/**
	 * Set by each constructor call, so it holds the most recently built canvas, and getInstance
	 * returns null until a constructor has run.
	 */
	private static MainCanvas instance;

	/**
	 * Builds the two handlers that are always present, then publishes this object as the shared
	 * instance, replacing any earlier one.
	 */
	public MainCanvas() {
		this.inventoryActionMenu = new InventoryActionMenu(this);
		this.tradeMenu = new TradeMenu(this);
		instance = this;
	}

	/**
	 * Static access point for code that holds no reference. With more than one canvas constructed,
	 * only the newest is reachable here.
	 */
	public static MainCanvas getInstance() {
		return instance;
	}

	/**
	 * Per-frame tick that forwards to the active handler's own tick method, whose name varies by
	 * screen (update, showResult, tick, finishRepair and so on). Screens 0, 3, 4, 6, 11, 12, 30
	 * and 33 have handlers but get no tick here. Ids with no branch, such as 16 and 18, do
	 * nothing, and a null handler also leaves its branch with no work done.
	 */
	public final void update() {
		if (this.screen == 0) {
			// Screen 0 has a handler but no tick: returning here and dropping out when the field
			// is null end the same way.
			if (this.npcMenu2 != null) {
				return;
			}
		} else if (this.screen == 4) {
			if (this.messageScreen != null) {
				return;
			}
		} else if (this.screen == 3) {
			if (this.npcDialogMenu != null) {
                return;
			}
		} else if (this.screen == 7) {
			if (this.sellScreen != null) {
				// The sell screen's per-frame work is confirmSale, so it runs on every tick while
				// screen 7 is active and sellScreen is set.
				this.sellScreen.confirmSale();
				return;
			}
		} else if (this.screen == 8) {
			if (this.shopScreen != null) {
				this.shopScreen.update();
				return;
			}
		} else if (this.screen == 1) {
			if (this.fusionScreen != null) {
				this.fusionScreen.showResult();
				return;
			}
		} else if (this.screen == 2) {
			if (this.questDialog != null) {
				this.questDialog.update();
				return;
			}
		} else if (this.screen == 15) {
			// Unlike most branches, questScreen is called without a null check, so screen 15 must
			// have been entered through changeScreen, which builds it, before the first tick.
			this.questScreen.update();
			return;
		} else if (this.screen == 9) {
			if (this.tradeMenu != null) {
				this.tradeMenu.update();
				return;
			}
		} else if (this.screen == 10) {
			if (this.inventoryActionMenu != null) {
				this.inventoryActionMenu.showResult();
				return;
			}
		} else if (this.screen == 6) {
			if (this.dialogScreen != null) {
				return;
			}
		} else if (this.screen == 5) {
			if (this.npcQuestMenu != null) {
				this.npcQuestMenu.update();
                return;
			}
		} else if (this.screen == 11) {
			if (this.npcMenu3 != null) {
				return;
			}
		} else if (this.screen == 12) {
			if (this.npcMenu != null) {
				return;
			}
		} else if (this.screen == 13) {
			if (this.repairScreen2 != null) {
				this.repairScreen2.finishRepair();
				return;
			}
		} else if (this.screen == 14) {
			if (this.repairScreen != null) {
				this.repairScreen.update();
				return;
			}
		} else if (this.screen == 17) {
			if (this.clanScreen != null) {
				this.clanScreen.update();
				return;
			}
		} else if (this.screen == 19) {
			if (this.clanPanel != null) {
				this.clanPanel.tick();
				return;
			}
		} else if (this.screen == 20) {
			if (this.clanCreateScreen != null) {
				this.clanCreateScreen.update();
				return;
			}
		} else if (this.screen == 21) {
			if (this.clanScreen2 != null) {
				this.clanScreen2.handleResults();
				return;
			}
		} else if (this.screen == 22) {
			if (this.assignMenu != null) {
				this.assignMenu.update();
				return;
			}
		} else if (this.screen == 23) {
			if (this.memberListScreen != null) {
				this.memberListScreen.update();
				return;
			}
		} else if (this.screen == 24) {
			if (this.upgradeMenu != null) {
				this.upgradeMenu.finishUpgrade();
				return;
			}
		} else if (this.screen == 25) {
			if (this.clanListScreen != null) {
				this.clanListScreen.update();
				return;
			}
		} else if (this.screen == 26) {
			if (this.clanRewardPanel != null) {
				this.clanRewardPanel.showReward();
				return;
			}
		} else if (this.screen == 27) {
			if (this.clanStorePanel != null) {
				this.clanStorePanel.showResult();
				return;
			}
		} else if (this.screen == 28) {
			if (this.equipmentUpgrade != null) {
				this.equipmentUpgrade.update();
				return;
			}
		} else if (this.screen == 29) {
			if (this.duelMenu != null) {
				this.duelMenu.showResult();
				return;
			}
		} else if (this.screen == 30) {
			if (this.spouseChoiceScreen != null) {
				return;
			}
		} else if (this.screen == 31) {
			if (this.weddingScreen != null) {
				this.weddingScreen.update();
				return;
			}
		} else if (this.screen == 32) {
			if (this.weddingScreen2 != null) {
				this.weddingScreen2.update();
				return;
			}
		} else if (this.screen == 33) {
			if (this.divorceScreen != null) {
				return;
			}
		} else if (this.screen == 34) {
			if (this.siegeScreen2 != null) {
				this.siegeScreen2.showSiegeNotice();
				return;
			}
		} else if (this.screen == 35) {
			if (this.siegeScreen != null) {
				this.siegeScreen.claimReward();
				return;
			}
		} else if (this.screen == 36) {
			if (this.incomeScreen != null) {
				this.incomeScreen.collectIncome();
				return;
			}
		} else if (this.screen == 37) {
			if (this.jobPanel != null) {
				this.jobPanel.showJob();
				return;
			}
		} else if (this.screen == 38) {
			if (this.battleEntryScreen != null) {
				this.battleEntryScreen.updateResult();
				return;
			}
		} else if (this.screen == 39) {
			if (this.siegeMenu != null) {
				this.siegeMenu.showSiegeResult();
				return;
			}
		} else if (this.screen == 40) {
			if (this.clanMemberPanel != null) {
				this.clanMemberPanel.showMembers();
				return;
			}
		} else if (this.screen == 40) {
			if (this.clanMemberPanel != null) {
				this.clanMemberPanel.showMembers();
				return;
			}
		} else if (this.screen == 41) {
			if (this.clanUpgradePanel != null) {
				this.clanUpgradePanel.showResult();
				return;
			}
		} else if (this.screen == 42) {
			if (this.petEvolution != null) {
				this.petEvolution.update();
				return;
			}
		} else if (this.screen == 43) {
			if (this.petPlacementScreen != null) {
				this.petPlacementScreen.update();
				return;
			}
		} else if (this.screen == 44) {
			if (this.petFeedScreen != null) {
				this.petFeedScreen.tick();
				return;
			}
		} else if (this.screen == 45) {
			if (this.shopDialog != null) {
				this.shopDialog.updateDialog();
				return;
			}
		} else if (this.screen == 46) {
			if (this.leaderTransferScreen != null) {
				this.leaderTransferScreen.update();
				return;
			}
		} else {
			return;
		}

	}

	/**
	 * Sends a key code to the active screen's handler. Unlike update, every screen with a handler
	 * field gets keys, including 0, 3, 4, 6, 11, 12, 16, 30 and 33. The entry point is named
	 * handleKey on some handlers and onKey on others. A null handler or an id with no branch, such
	 * as 18, drops the key.
	 */
	public final void onKey(int keyCode) {
		if (this.screen == 0) {
			if (this.npcMenu2 != null) {
				this.npcMenu2.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 4) {
			if (this.messageScreen != null) {
				this.messageScreen.onKey(keyCode);
				return;
			}
		} else if (this.screen == 3) {
			if (this.npcDialogMenu != null) {
				this.npcDialogMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 7) {
			if (this.sellScreen != null) {
				this.sellScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 8) {
			if (this.shopScreen != null) {
				this.shopScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 1) {
			if (this.fusionScreen != null) {
				this.fusionScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 2) {
			if (this.questDialog != null) {
				this.questDialog.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 15) {
			// Screens 15 and 16 call their handlers without a null check, so both rely on
			// changeScreen having built them before any key arrives.
			this.questScreen.handleKey(keyCode);
			return;
		} else if (this.screen == 16) {
			this.questScreen3.handleKey(keyCode);
			return;
		} else if (this.screen == 9) {
			if (this.tradeMenu != null) {
				this.tradeMenu.onKey(keyCode);
				return;
			}
		} else if (this.screen == 10) {
			if (this.inventoryActionMenu != null) {
				this.inventoryActionMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 6) {
			if (this.dialogScreen != null) {
				this.dialogScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 5) {
			if (this.npcQuestMenu != null) {
				this.npcQuestMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 11) {
			if (this.npcMenu3 != null) {
				this.npcMenu3.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 12) {
			if (this.npcMenu != null) {
				this.npcMenu.onKey(keyCode);
				return;
			}
		} else if (this.screen == 13) {
			if (this.repairScreen2 != null) {
				this.repairScreen2.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 14) {
			if (this.repairScreen != null) {
				this.repairScreen.onKey(keyCode);
				return;
			}
		} else if (this.screen == 17) {
			if (this.clanScreen != null) {
				this.clanScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 19) {
			if (this.clanPanel != null) {
				this.clanPanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 20) {
			if (this.clanCreateScreen != null) {
				this.clanCreateScreen.onKey(keyCode);
				return;
			}
		} else if (this.screen == 21) {
			if (this.clanScreen2 != null) {
				this.clanScreen2.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 22) {
			if (this.assignMenu != null) {
				this.assignMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 23) {
			if (this.memberListScreen != null) {
				this.memberListScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 24) {
			if (this.upgradeMenu != null) {
				this.upgradeMenu.onKey(keyCode);
				return;
			}
		} else if (this.screen == 25) {
			if (this.clanListScreen != null) {
				this.clanListScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 26) {
			if (this.clanRewardPanel != null) {
				this.clanRewardPanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 27) {
			if (this.clanStorePanel != null) {
				this.clanStorePanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 28) {
			if (this.equipmentUpgrade != null) {
				this.equipmentUpgrade.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 29) {
			if (this.duelMenu != null) {
				this.duelMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 30) {
			if (this.spouseChoiceScreen != null) {
				this.spouseChoiceScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 31) {
			if (this.weddingScreen != null) {
				this.weddingScreen.onKey(keyCode);
				return;
			}
		} else if (this.screen == 32) {
			if (this.weddingScreen2 != null) {
				this.weddingScreen2.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 33) {
			if (this.divorceScreen != null) {
				this.divorceScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 34) {
			if (this.siegeScreen2 != null) {
				this.siegeScreen2.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 35) {
			if (this.siegeScreen != null) {
				this.siegeScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 36) {
			if (this.incomeScreen != null) {
				this.incomeScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 37) {
			if (this.jobPanel != null) {
				this.jobPanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 38) {
			if (this.battleEntryScreen != null) {
				this.battleEntryScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 39) {
			if (this.siegeMenu != null) {
				this.siegeMenu.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 40) {
			if (this.clanMemberPanel != null) {
				this.clanMemberPanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 41) {
			if (this.clanUpgradePanel != null) {
				this.clanUpgradePanel.onKey(keyCode);
				return;
			}
		} else if (this.screen == 42) {
			if (this.petEvolution != null) {
				this.petEvolution.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 43) {
			if (this.petPlacementScreen != null) {
				this.petPlacementScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 44) {
			if (this.petFeedScreen != null) {
				this.petFeedScreen.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 45) {
			if (this.shopDialog != null) {
				this.shopDialog.handleKey(keyCode);
				return;
			}
		} else if (this.screen == 46) {
			if (this.leaderTransferScreen != null) {
				this.leaderTransferScreen.handleKey(keyCode);
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Draws only the active screen's handler into the given Graphics. Nothing else is painted
	 * here, so an id with no branch or a null handler draws nothing at all.
	 */
	public final void paint(Graphics g) {
		if (this.screen == 2) {
			if (this.questDialog != null) {
                this.questDialog.paint(g);
				return;
			}
		} else if (this.screen == 15) {
			// paint tests 2, 15 and 16 before the rest. Since the ids are exclusive, the branch
			// order has no effect.
			this.questScreen.paint(g);
			return;
		} else if (this.screen == 16) {
			this.questScreen3.paint(g);
			return;
		} else if (this.screen == 0) {
			// The three NPC menu handlers take an extra boolean, and this dispatcher passes false
			// in every case.
			if (this.npcMenu2 != null) {
				this.npcMenu2.paint(g, false);
				return;
			}
		} else if (this.screen == 4) {
			if (this.messageScreen != null) {
				this.messageScreen.paint(g);
				return;
			}
		} else if (this.screen == 3) {
			if (this.npcDialogMenu != null) {
                this.npcDialogMenu.paint(g, false);
				return;
			}
		} else if (this.screen == 7) {
			if (this.sellScreen != null) {
				this.sellScreen.paint(g);
				return;
			}
		} else if (this.screen == 8) {
			if (this.shopScreen != null) {
				this.shopScreen.paint(g);
				return;
			}
		} else if (this.screen == 1) {
			if (this.fusionScreen != null) {
				this.fusionScreen.paint(g);
				return;
			}
		} else if (this.screen == 9) {
			if (this.tradeMenu != null) {
				this.tradeMenu.paint(g);
				return;
			}
		} else if (this.screen == 10) {
			if (this.inventoryActionMenu != null) {
				this.inventoryActionMenu.paint(g);
				return;
			}
		} else if (this.screen == 6) {
			if (this.dialogScreen != null) {
				this.dialogScreen.paint(g);
				return;
			}
		} else if (this.screen == 5) {
			if (this.npcQuestMenu != null) {
				this.npcQuestMenu.paint(g);
				return;
			}
		} else if (this.screen == 11) {
			if (this.npcMenu3 != null) {
				this.npcMenu3.paint(g, false);
				return;
			}
		} else if (this.screen == 12) {
			if (this.npcMenu != null) {
				this.npcMenu.paint(g);
				return;
			}
		} else if (this.screen == 13) {
			if (this.repairScreen2 != null) {
				this.repairScreen2.paint(g);
				return;
			}
		} else if (this.screen == 14) {
			if (this.repairScreen != null) {
				this.repairScreen.paint(g);
				return;
			}
		} else if (this.screen == 17) {
			if (this.clanScreen != null) {
				this.clanScreen.paint(g);
				return;
			}
		} else if (this.screen == 19) {
			if (this.clanPanel != null) {
				this.clanPanel.paint(g);
				return;
			}
		} else if (this.screen == 20) {
			if (this.clanCreateScreen != null) {
				this.clanCreateScreen.paint(g);
				return;
			}
		} else if (this.screen == 21) {
			if (this.clanScreen2 != null) {
				this.clanScreen2.paint(g);
				return;
			}
		} else if (this.screen == 22) {
			if (this.assignMenu != null) {
				this.assignMenu.paint(g);
				return;
			}
		} else if (this.screen == 23) {
			if (this.memberListScreen != null) {
				this.memberListScreen.paint(g);
				return;
			}
		} else if (this.screen == 24) {
			if (this.upgradeMenu != null) {
				this.upgradeMenu.paint(g);
				return;
			}
		} else if (this.screen == 25) {
			if (this.clanListScreen != null) {
				this.clanListScreen.paint(g);
				return;
			}
		} else if (this.screen == 26) {
			if (this.clanRewardPanel != null) {
				this.clanRewardPanel.paint(g);
				return;
			}
		} else if (this.screen == 27) {
			if (this.clanStorePanel != null) {
				this.clanStorePanel.paint(g);
				return;
			}
		} else if (this.screen == 28) {
			if (this.equipmentUpgrade != null) {
				this.equipmentUpgrade.paint(g);
				return;
			}
		} else if (this.screen == 29) {
			if (this.duelMenu != null) {
				this.duelMenu.paint(g);
				return;
			}
		} else if (this.screen == 30) {
			if (this.spouseChoiceScreen != null) {
				this.spouseChoiceScreen.paint(g);
				return;
			}
		} else if (this.screen == 31) {
			if (this.weddingScreen != null) {
				this.weddingScreen.paint(g);
				return;
			}
		} else if (this.screen == 32) {
			if (this.weddingScreen2 != null) {
				this.weddingScreen2.paint(g);
				return;
			}
		} else if (this.screen == 33) {
			if (this.divorceScreen != null) {
				this.divorceScreen.paint(g);
				return;
			}
		} else if (this.screen == 34) {
			if (this.siegeScreen2 != null) {
				this.siegeScreen2.paint(g);
				return;
			}
		} else if (this.screen == 35) {
			if (this.siegeScreen != null) {
				// siegeScreen here and leaderTransferScreen for 46 draw through a method named
				// render instead of paint.
				this.siegeScreen.render(g);
				return;
			}
		} else if (this.screen == 36) {
			if (this.incomeScreen != null) {
				this.incomeScreen.paint(g);
				return;
			}
		} else if (this.screen == 37) {
			if (this.jobPanel != null) {
				this.jobPanel.paint(g);
				return;
			}
		} else if (this.screen == 38) {
			if (this.battleEntryScreen != null) {
				this.battleEntryScreen.paint(g);
				return;
			}
		} else if (this.screen == 39) {
			if (this.siegeMenu != null) {
				this.siegeMenu.paint(g);
				return;
			}
		} else if (this.screen == 40) {
			if (this.clanMemberPanel != null) {
				this.clanMemberPanel.paint(g);
				return;
			}
		} else if (this.screen == 41) {
			if (this.clanUpgradePanel != null) {
				this.clanUpgradePanel.paint(g);
				return;
			}
		} else if (this.screen == 42) {
			if (this.petEvolution != null) {
				this.petEvolution.paint(g);
				return;
			}
		} else if (this.screen == 43) {
			if (this.petPlacementScreen != null) {
				this.petPlacementScreen.paint(g);
				return;
			}
		} else if (this.screen == 44) {
			if (this.petFeedScreen != null) {
				this.petFeedScreen.paint(g);
				return;
			}
		} else if (this.screen == 45) {
			if (this.shopDialog != null) {
				this.shopDialog.paint(g);
				return;
			}
		} else if (this.screen == 46) {
			if (this.leaderTransferScreen != null) {
				this.leaderTransferScreen.render(g);
				return;
			}
		} else {
			return;
		}

	}

	// Loads the shared images that the current screen needs.
	private void loadSceneImages() {
		// Screens 0, 4, 7, 8 and 2 are ruled out first. Of the remaining ids, only 1, 24, 28, 42
		// and 43 load the full set of five images, and 41 loads only small icon 71. Every other id
		// returns with nothing loaded.
		if (this.screen == 0 || this.screen == 4 || this.screen == 7 || this.screen == 8 || this.screen == 2) {
			return;
		}
		// Example: changeScreen(28) sets screen to 28 before this runs, so small icon 71, arrow,
		// cancel, do and box are loaded. The equipmentUpgrade handler is built and reset only
		// after that, with the images already present.
		if (this.screen == 1) {
			GameImages.loadSmallIcon71();
			GameImages.loadComposeArrow();
			GameImages.loadComposeCancel();
			GameImages.loadComposeDo();
			GameImages.loadComposeBox();
		} else if (this.screen == 9) {
			return;
		} else if (this.screen == 10) {
			return;
		} else if (this.screen == 6) {
			return;
		} else if (this.screen == 5) {
			return;
		} else if (this.screen == 11) {
			return;
		} else if (this.screen == 12) {
			return;
		} else if (this.screen == 13) {
			return;
		} else if (this.screen == 14) {
			return;
		} else if (this.screen == 17) {
			return;
		} else if (this.screen == 19) {
			return;
		} else if (this.screen == 20) {
			return;
		} else if (this.screen == 21) {
			return;
		} else if (this.screen == 22) {
			return;
		} else if (this.screen == 23) {
			return;
		} else if (this.screen == 24) {
			GameImages.loadSmallIcon71();
			GameImages.loadComposeArrow();
			GameImages.loadComposeCancel();
			GameImages.loadComposeDo();
			GameImages.loadComposeBox();
		} else if (this.screen == 25) {
			return;
		} else if (this.screen == 26) {
			return;
		} else if (this.screen == 27) {
			return;
		} else if (this.screen == 28) {
			GameImages.loadSmallIcon71();
			GameImages.loadComposeArrow();
			GameImages.loadComposeCancel();
			GameImages.loadComposeDo();
			GameImages.loadComposeBox();
		} else if (this.screen == 29) {
			return;
		} else if (this.screen == 30) {
			return;
		} else if (this.screen == 31) {
			return;
		} else if (this.screen == 32) {
			return;
		} else if (this.screen == 33) {
			return;
		} else if (this.screen == 34) {
			return;
		} else if (this.screen == 35) {
			return;
		} else if (this.screen == 36) {
			return;
		} else if (this.screen == 37) {
			return;
		} else if (this.screen == 38) {
			return;
		} else if (this.screen == 39) {
			return;
		} else if (this.screen == 40) {
			return;
		} else if (this.screen == 41) {
			// Screen 41 needs only the small icon, so releaseSceneImages releases just that one
			// for 41.
			GameImages.loadSmallIcon71();
			return;
		} else if (this.screen == 42) {
			GameImages.loadSmallIcon71();
			GameImages.loadComposeArrow();
			GameImages.loadComposeCancel();
			GameImages.loadComposeDo();
			GameImages.loadComposeBox();
		} else if (this.screen == 43) {
			GameImages.loadSmallIcon71();
			GameImages.loadComposeArrow();
			GameImages.loadComposeCancel();
			GameImages.loadComposeDo();
			GameImages.loadComposeBox();
		} else if (this.screen == 44) {
			return;
		} else if (this.screen == 45) {
			return;
		} else if (this.screen == 46) {
			return;
		} else {
			return;
		}

	}

	// Releases the shared images that loadSceneImages loaded for the current screen.
	private void releaseSceneImages() {
		// Must mirror loadSceneImages id for id, with all five images for 1, 24, 28, 42 and 43 and
		// only small icon 71 for 41. Changing a screen's image set in one method without the other
		// unbalances the load and release calls for that screen.
		if (this.screen == 0 || this.screen == 4 || this.screen == 7 || this.screen == 8 || this.screen == 2) {
			return;
		}
		// Releases come in the same order as the loads, one release call for each load call made
		// on entry.
		if (this.screen == 1) {
			GameImages.releaseSmallIcon71();
			GameImages.releaseComposeArrow();
			GameImages.releaseComposeCancel();
			GameImages.releaseComposeDo();
			GameImages.releaseComposeBox();
		} else if (this.screen == 9) {
			return;
		} else if (this.screen == 10) {
			return;
		} else if (this.screen == 6) {
			return;
		} else if (this.screen == 5) {
			return;
		} else if (this.screen == 11) {
			return;
		} else if (this.screen == 12) {
			return;
		} else if (this.screen == 13) {
			return;
		} else if (this.screen == 14) {
			return;
		} else if (this.screen == 17) {
			return;
		} else if (this.screen == 19) {
			return;
		} else if (this.screen == 20) {
			return;
		} else if (this.screen == 21) {
			return;
		} else if (this.screen == 22) {
			return;
		} else if (this.screen == 23) {
			return;
		} else if (this.screen == 24) {
			GameImages.releaseSmallIcon71();
			GameImages.releaseComposeArrow();
			GameImages.releaseComposeCancel();
			GameImages.releaseComposeDo();
			GameImages.releaseComposeBox();
		} else if (this.screen == 25) {
			return;
		} else if (this.screen == 26) {
			return;
		} else if (this.screen == 27) {
			return;
		} else if (this.screen == 28) {
			GameImages.releaseSmallIcon71();
			GameImages.releaseComposeArrow();
			GameImages.releaseComposeCancel();
			GameImages.releaseComposeDo();
			GameImages.releaseComposeBox();
		} else if (this.screen == 29) {
			return;
		} else if (this.screen == 30) {
			return;
		} else if (this.screen == 31) {
			return;
		} else if (this.screen == 32) {
			return;
		} else if (this.screen == 33) {
			return;
		} else if (this.screen == 34) {
			return;
		} else if (this.screen == 35) {
			return;
		} else if (this.screen == 36) {
			return;
		} else if (this.screen == 37) {
			return;
		} else if (this.screen == 38) {
			return;
		} else if (this.screen == 39) {
			return;
		} else if (this.screen == 40) {
			return;
		} else if (this.screen == 41) {
			// Matches the single load for screen 41, so the four compose images are left untouched
			// here.
			GameImages.releaseSmallIcon71();
			return;
		} else if (this.screen == 42) {
			GameImages.releaseSmallIcon71();
			GameImages.releaseComposeArrow();
			GameImages.releaseComposeCancel();
			GameImages.releaseComposeDo();
			GameImages.releaseComposeBox();
		} else if (this.screen == 43) {
			GameImages.releaseSmallIcon71();
			GameImages.releaseComposeArrow();
			GameImages.releaseComposeCancel();
			GameImages.releaseComposeDo();
			GameImages.releaseComposeBox();
		} else if (this.screen == 44) {
			return;
		} else if (this.screen == 45) {
			return;
		} else if (this.screen == 46) {
			return;
		} else {
			return;
		}
	}

	/**
	 * Enters a screen: clears key state, records the id, loads its shared images, then creates the
	 * handler if needed and calls its entry method. It does not release the previous screen's
	 * images or drop its handler. That is leaveScreen's job, and leaveScreen has to run first
	 * because it reads screen, which this method overwrites.
	 */
	public final void changeScreen(int newScreen) {
		// Clearing these three GameCanvas statics before the switch keeps a key action, key code
		// or held state from the old screen from reaching the new one.
		GameCanvas.lastAction = -1;
		GameCanvas.lastKeyCode = -1;
		GameCanvas.keyHeld = false;
		// The id is stored before loading and before the handler is built, so loadSceneImages and
		// each handler's entry method already see the new screen.
		this.screen = newScreen;
		// Images load before the handler is built or reset, so its entry method can already use
		// them.
		this.loadSceneImages();
		// Each branch builds the handler on first entry and reuses it while the field is non-null.
		// The entry method runs on every entry, so state for each visit belongs there and not in
		// the handler's constructor.
		if (this.screen == 0) {
			if (this.npcMenu2 == null) {
				this.npcMenu2 = new NpcMenu2(this);
			}
			this.npcMenu2.build();
			return;
		} else if (this.screen == 4) {
			if (this.messageScreen == null) {
				this.messageScreen = new MessageScreen(this);
			}
			// MessageScreen.showMessage, and DialogScreen.showConfirm for screen 6, are static
			// calls, so they work on class-level state and not on the instance just assigned.
			MessageScreen.showMessage();
			return;
		} else if (this.screen == 2) {
			if (this.questDialog == null) {
				this.questDialog = new QuestDialog(this);
			}
			this.questDialog.open();
			return;
		} else if (this.screen == 15) {
			if (this.questScreen == null) {
				this.questScreen = new QuestScreen(this);
			}
			this.questScreen.activate();
			return;
		} else if (this.screen == 16) {
			if (this.questScreen3 == null) {
				this.questScreen3 = new QuestScreen3(this);
			}
			this.questScreen3.refresh();
			return;
		} else if (this.screen == 3) {
			if (this.npcDialogMenu == null) {
				this.npcDialogMenu = new NpcDialogMenu(this);
			}
			this.npcDialogMenu.loadIcons();
			return;
		} else if (this.screen == 7) {
			if (this.sellScreen == null) {
				this.sellScreen = new SellScreen(this);
			}
			this.sellScreen.beginSession();
			return;
		} else if (this.screen == 8) {
			if (this.shopScreen == null) {
				this.shopScreen = new ShopScreen(this);
			}
			this.shopScreen.reset();
			return;
		} else if (this.screen == 10) {
			// No lazy creation here, because inventoryActionMenu comes from the constructor.
			// Screen 9 has no branch in this method at all, so entering it keeps tradeMenu's state
			// exactly as it was.
			this.inventoryActionMenu.reset();
			return;
		} else if (this.screen == 1) {
			if (this.fusionScreen == null) {
				this.fusionScreen = new FusionScreen(this);
			}
			this.fusionScreen.reset();
			return;
		} else if (this.screen == 6) {
			if (this.dialogScreen == null) {
				this.dialogScreen = new DialogScreen(this);
			}
			DialogScreen.showConfirm();
			return;
		} else if (this.screen == 5) {
			if (this.npcQuestMenu == null) {
				this.npcQuestMenu = new NpcQuestMenu(this);
			}
			this.npcQuestMenu.loadImages();
			return;
		} else if (this.screen == 11) {
			if (this.npcMenu3 == null) {
				this.npcMenu3 = new NpcMenu3(this);
			}
			this.npcMenu3.loadImages();
			return;
		} else if (this.screen == 12) {
			if (this.npcMenu == null) {
				this.npcMenu = new NpcMenu(this);
			}
			this.npcMenu.loadIcons();
			return;
		} else if (this.screen == 13) {
			if (this.repairScreen2 == null) {
				this.repairScreen2 = new RepairScreen2(this);
			}
			this.repairScreen2.reset();
			return;
		} else if (this.screen == 14) {
			if (this.repairScreen == null) {
				this.repairScreen = new RepairScreen(this);
			}
			this.repairScreen.reset();
			return;
		} else if (this.screen == 17) {
			if (this.clanScreen == null) {
				this.clanScreen = new ClanScreen(this);
			}
			this.clanScreen.reset();
			return;
		} else if (this.screen == 18) {
			// Screen 18 takes a shared form from ClanInputForm.getInstance() instead of
			// constructing a handler with this canvas.
			if (this.clanInputForm == null) {
				this.clanInputForm = ClanInputForm.getInstance();
			}
			this.clanInputForm.buildFields();
			// lastAction is cleared a second time, after buildFields and just before the display
			// switches to the form.
			GameCanvas.lastAction = -1;
			// setCurrent makes the form the visible Displayable, so input now goes to the form,
			// and this canvas's dispatchers have no branch for 18.
			Tumo2MIDlet.display.setCurrent(this.clanInputForm);
			return;
		} else if (this.screen == 19) {
			if (this.clanPanel == null) {
				this.clanPanel = new ClanPanel(this);
			}
			this.clanPanel.reset();
			return;
		} else if (this.screen == 20) {
			if (this.clanCreateScreen == null) {
				this.clanCreateScreen = new ClanCreateScreen(this);
			}
			this.clanCreateScreen.reset();
			return;
		} else if (this.screen == 21) {
			if (this.clanScreen2 == null) {
				this.clanScreen2 = new ClanScreen2(this);
			}
			this.clanScreen2.resetState();
			return;
		} else if (this.screen == 22) {
			if (this.assignMenu == null) {
				this.assignMenu = new AssignMenu(this);
			}
			this.assignMenu.beginLoad();
			return;
		} else if (this.screen == 23) {
			if (this.memberListScreen == null) {
				this.memberListScreen = new MemberListScreen(this);
			}
			this.memberListScreen.startLoading();
			return;
		} else if (this.screen == 24) {
			if (this.upgradeMenu == null) {
				this.upgradeMenu = new UpgradeMenu(this);
			}
			this.upgradeMenu.reset();
			return;
		} else if (this.screen == 25) {
			if (this.clanListScreen == null) {
				this.clanListScreen = new ClanListScreen(this);
			}
			this.clanListScreen.open();
			return;
		} else if (this.screen == 26) {
			if (this.clanRewardPanel == null) {
				this.clanRewardPanel = new ClanRewardPanel(this);
			}
			this.clanRewardPanel.reset();
			return;
		} else if (this.screen == 27) {
			if (this.clanStorePanel == null) {
				this.clanStorePanel = new ClanStorePanel(this);
			}
			this.clanStorePanel.open();
			return;
		} else if (this.screen == 28) {
			if (this.equipmentUpgrade == null) {
				this.equipmentUpgrade = new EquipmentUpgrade(this);
			}
			this.equipmentUpgrade.reset();
			return;
		} else if (this.screen == 29) {
			if (this.duelMenu == null) {
				this.duelMenu = new DuelMenu(this);
			}
			this.duelMenu.enter();
			return;
		} else if (this.screen == 30) {
			if (this.spouseChoiceScreen == null) {
				this.spouseChoiceScreen = new SpouseChoiceScreen(this);
			}
			this.spouseChoiceScreen.enterScreen();
			return;
		} else if (this.screen == 31) {
			if (this.weddingScreen == null) {
				this.weddingScreen = new WeddingScreen(this);
			}
			this.weddingScreen.reset();
			return;
		} else if (this.screen == 32) {
			if (this.weddingScreen2 == null) {
				this.weddingScreen2 = new WeddingScreen2(this);
			}
			this.weddingScreen2.startWedding();
			return;
		} else if (this.screen == 33) {
			if (this.divorceScreen == null) {
				this.divorceScreen = new DivorceScreen(this);
			}
			this.divorceScreen.askDivorce();
			return;
		} else if (this.screen == 34) {
			if (this.siegeScreen2 == null) {
				this.siegeScreen2 = new SiegeScreen2(this);
			}
			this.siegeScreen2.open();
			return;
		} else if (this.screen == 35) {
			if (this.siegeScreen == null) {
				this.siegeScreen = new SiegeScreen(this);
			}
			this.siegeScreen.requestSiege();
			return;
		} else if (this.screen == 36) {
			if (this.incomeScreen == null) {
				this.incomeScreen = new IncomeScreen(this);
			}
			this.incomeScreen.promptCollect();
			return;
		} else if (this.screen == 37) {
			if (this.jobPanel == null) {
				this.jobPanel = new JobPanel(this);
			}
			this.jobPanel.reset();
			return;
		} else if (this.screen == 38) {
			if (this.battleEntryScreen == null) {
				this.battleEntryScreen = new BattleEntryScreen(this);
			}
			this.battleEntryScreen.enter();
			return;
		} else if (this.screen == 39) {
			if (this.siegeMenu == null) {
				this.siegeMenu = new SiegeMenu(this);
			}
			this.siegeMenu.joinSiege();
			return;
		} else if (this.screen == 40) {
			if (this.clanMemberPanel == null) {
				this.clanMemberPanel = new ClanMemberPanel(this);
			}
			this.clanMemberPanel.reset();
			return;
		} else if (this.screen == 41) {
			if (this.clanUpgradePanel == null) {
				this.clanUpgradePanel = new ClanUpgradePanel(this);
			}
			this.clanUpgradePanel.open();
			return;
		} else if (this.screen == 42) {
			if (this.petEvolution == null) {
				this.petEvolution = new PetEvolution(this);
			}
			this.petEvolution.reset();
			return;
		} else if (this.screen == 43) {
			if (this.petPlacementScreen == null) {
				this.petPlacementScreen = new PetPlacementScreen(this);
			}
			this.petPlacementScreen.open();
			return;
		} else if (this.screen == 44) {
			if (this.petFeedScreen == null) {
				this.petFeedScreen = new PetFeedScreen(this);
			}
			this.petFeedScreen.open();
			return;
		} else if (this.screen == 45) {
			if (this.shopDialog == null) {
				this.shopDialog = new ShopDialog(this);
			}
			this.shopDialog.reset();
			return;
		} else if (this.screen == 46) {
			if (this.leaderTransferScreen == null) {
				this.leaderTransferScreen = new LeaderTransferScreen(this);
			}
			this.leaderTransferScreen.activate();
			return;
		} else {
			return;
		}

	}

	/**
	 * Stores the id and loads its shared images. Unlike changeScreen, it leaves key state alone
	 * and neither builds nor resets a handler. Whatever object the field for that id holds is used
	 * as it is. If that field is null, update, onKey and paint do nothing for the id, except 15
	 * and 16, which call their handler without a check.
	 */
	public final void setScreen(int screenId) {
		this.screen = screenId;
		this.loadSceneImages();
	}

	/**
	 * Exits the current screen: releases its shared images and sets its handler field to null, so
	 * the next changeScreen builds a fresh one. Screen 0 keeps npcMenu2, and ids 9 and 10 have no
	 * branch, so tradeMenu and inventoryActionMenu are kept as well. Example: with screen at 41,
	 * small icon 71 is released and clanUpgradePanel becomes null. screen itself stays 41 until
	 * the next changeScreen or setScreen.
	 */
	public final void leaveScreen(int newScreen) {
		// Release comes first, while screen still names the screen being left.
		this.releaseSceneImages();
		// npcMenu2 is kept, so a later changeScreen(0) reuses the same object and relies on
		// build() to refresh it.
		if (this.screen == 0) {
			return;
		} else if (this.screen == 4) {
			// Dropping the handler means its state does not carry into the next visit, which
			// starts from a newly constructed object.
			this.messageScreen = null;
			return;
		} else if (this.screen == 15) {
			this.questScreen = null;
			return;
		} else if (this.screen == 2) {
			this.questDialog = null;
			return;
		} else if (this.screen == 16) {
			this.questScreen3 = null;
			return;
		} else if (this.screen == 3) {
			this.npcDialogMenu = null;
			return;
		} else if (this.screen == 7) {
			this.sellScreen = null;
			return;
		} else if (this.screen == 8) {
			this.shopScreen = null;
			return;
		} else if (this.screen == 1) {
			this.fusionScreen = null;
			return;
		} else if (this.screen == 6) {
			this.dialogScreen = null;
			return;
		} else if (this.screen == 5) {
			this.npcQuestMenu = null;
			return;
		} else if (this.screen == 11) {
			this.npcMenu3 = null;
			return;
		} else if (this.screen == 12) {
			this.npcMenu = null;
			return;
		} else if (this.screen == 13) {
			this.repairScreen2 = null;
			return;
		} else if (this.screen == 14) {
			this.repairScreen = null;
			return;
		} else if (this.screen == 17) {
			// This branch clears its field without an early return. The method ends right after
			// anyway, so the effect matches the other branches.
			if (this.clanScreen != null) {
				this.clanScreen = null;
			}

		} else if (this.screen == 18) {
			this.clanInputForm = null;
			return;
		} else if (this.screen == 19) {
			this.clanPanel = null;
			return;
		} else if (this.screen == 20) {
			this.clanCreateScreen = null;
			return;
		} else if (this.screen == 21) {
			this.clanScreen2 = null;
			return;
		} else if (this.screen == 22) {
			this.assignMenu = null;
			return;
		} else if (this.screen == 23) {
			this.memberListScreen = null;
			return;
		} else if (this.screen == 24) {
			this.upgradeMenu = null;
			return;
		} else if (this.screen == 25) {
			this.clanListScreen = null;
			return;
		} else if (this.screen == 26) {
			this.clanRewardPanel = null;
			return;
		} else if (this.screen == 27) {
			this.clanStorePanel = null;
			return;
		} else if (this.screen == 28) {
			this.equipmentUpgrade = null;
			return;
		} else if (this.screen == 29) {
			this.duelMenu = null;
			return;
		} else if (this.screen == 30) {
			this.spouseChoiceScreen = null;
			return;
		} else if (this.screen == 31) {
			this.weddingScreen = null;
			return;
		} else if (this.screen == 32) {
			this.weddingScreen2 = null;
			return;
		} else if (this.screen == 33) {
			this.divorceScreen = null;
			return;
		} else if (this.screen == 34) {
			this.siegeScreen2 = null;
			return;
		} else if (this.screen == 35) {
			this.siegeScreen = null;
			return;
		} else if (this.screen == 36) {
			this.incomeScreen = null;
			return;
		} else if (this.screen == 37) {
			this.jobPanel = null;
			return;
		} else if (this.screen == 38) {
			this.battleEntryScreen = null;
			return;
		} else if (this.screen == 39) {
			this.siegeMenu = null;
			return;
		} else if (this.screen == 40) {
			this.clanMemberPanel = null;
			return;
		} else if (this.screen == 41) {
			this.clanUpgradePanel = null;
			return;
		} else if (this.screen == 42) {
			this.petEvolution = null;
			return;
		} else if (this.screen == 43) {
			this.petPlacementScreen = null;
			return;
		} else if (this.screen == 44) {
			this.petFeedScreen = null;
			return;
		} else if (this.screen == 45) {
			this.shopDialog = null;
			return;
		} else if (this.screen == 46) {
			this.leaderTransferScreen = null;
			return;
		} else {
			return;
		}
	}

	/**
	 * Static accessors for the five shared values. They are not tied to the screen field or to any
	 * handler, and nothing else in this class reads or writes them.
	 */
	public static short getShortValue() {
		return shortValue;
	}

	public static void setShortValue(short shortValue) {
		MainCanvas.shortValue = shortValue;
	}

	public static byte getByteValue() {
		return byteValue;
	}

	public static void setByteValue(byte byteValue) {
		MainCanvas.byteValue = byteValue;
	}

	public static boolean isFlagA() {
		return flagA;
	}

	public static void setFlagA(boolean flagA) {
		MainCanvas.flagA = flagA;
	}

	public static boolean isFlagB() {
		return flagB;
	}

	public static void setFlagB(boolean flagB) {
		MainCanvas.flagB = flagB;
	}

	public static String getStringValue() {
		return stringValue;
	}

	/**
	 * Stores the reference as given. null is accepted and later returned by getStringValue.
	 */
	public static void setStringValue(String stringValue) {
		MainCanvas.stringValue = stringValue;
	}
}
