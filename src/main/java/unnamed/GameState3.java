/*
 * Holds game and session values in static fields, with one copy for the whole program, each read
 * and written only through a plain getter and setter pair. Bytes and ints start at -1, booleans at
 * false and references at null until a setter runs. SiegeScreen clears the ready flag before
 * sending its request, then waits for the flag to turn true and reads a result code and a value it
 * copies into experience. The remaining fields are only stored and returned here.
 */
package unnamed;

public final class GameState3 {
   private static byte sessionType = -1;
   /**
    * Cleared by SiegeScreen before its siege request; claimReward does nothing until this is true
    * again.
    */
   private static boolean sessionReady = false;
   /**
    * SiegeScreen reads this as the reply code. 0 grants the reward, 1 to 7 each pick a refusal
    * message, and any other value, including the initial -1, reports an unexpected error.
    */
   private static byte pageIndex = -1;
   /**
    * Copied into both profile and pet experience when a siege reward is granted, so it must hold
    * the reply value before the ready flag turns true.
    */
   private static int tickCounter = -1;
   private static boolean menuOpen = false;
   private static byte selectedTab = -1;
   private static boolean soundOn = false;
   private static byte levelIndex = -1;
   private static int scoreValue = -1;
   private static boolean paused = false;
   private static byte rewardTier = -1;
   private static byte lastKey = -1;
   private static byte mapIndex = -1;
   /**
    * The array fields hold the caller's array itself, because the setters do not copy it, so
    * changes made through either reference are shared.
    */
   private static short[] itemIds = null;
   private static byte[] itemCounts = null;
   private static byte colorIndex = -1;
   private static byte posX = -1;
   private static byte posY = -1;
   private static short[] monsterIds = null;
   private static byte[] monsterLevels = null;
   private static boolean battleActive = false;
   private static byte turnIndex = -1;
   private static int damageTotal = -1;
   private static int healTotal = -1;
   private static boolean loggedIn = false;
   private static byte weather = -1;
   private static String playerName = null;
   private static byte dialogState = -1;
   private static byte awardCode = -1;
   private static byte guildRank = -1;
   private static byte mailState = -1;
   private static String serverNote = null;
   private static boolean hasBadge = false;
   private static byte pickIndex = -1;
   private static String[] textLines = null;
   private static boolean updatePending = false;
   private static byte exitCode = -1;

   /**
    * Each getter returns its field as it stands: -1, false or null if its setter has not yet run.
    */
   public static boolean getMenuOpen() {
      return menuOpen;
   }

   public static void setMenuOpen(boolean value) {
      menuOpen = value;
   }

   public static byte getSelectedTab() {
      return selectedTab;
   }

   public static void setSelectedTab(byte value) {
      selectedTab = value;
   }

   public static boolean getSoundOn() {
      return soundOn;
   }

   public static void setSoundOn(boolean value) {
      soundOn = value;
   }

   public static byte getLevelIndex() {
      return levelIndex;
   }

   public static void setLevelIndex(byte value) {
      levelIndex = value;
   }

   public static int getScoreValue() {
      return scoreValue;
   }

   public static void setScoreValue(int value) {
      scoreValue = value;
   }

   public static boolean getPaused() {
      return paused;
   }

   public static void setPaused(boolean value) {
      paused = value;
   }

   public static byte getRewardTier() {
      return rewardTier;
   }

   public static void setRewardTier(byte value) {
      rewardTier = value;
   }

   public static byte getLastKey() {
      return lastKey;
   }

   public static void setLastKey(byte value) {
      lastKey = value;
   }

   public static byte getMapIndex() {
      return mapIndex;
   }

   public static void setMapIndex(byte value) {
      mapIndex = value;
   }

   /**
    * Returns the stored array itself, so writing into it changes what later callers see.
    */
   public static short[] getItemIds() {
      return itemIds;
   }

   /**
    * null is accepted and becomes the value that later getters return.
    */
   public static void setItemIds(short[] value) {
      itemIds = value;
   }

   public static byte[] getItemCounts() {
      return itemCounts;
   }

   public static void setItemCounts(byte[] value) {
      itemCounts = value;
   }

   public static byte getPosX() {
      return posX;
   }

   public static void setPosX(byte value) {
      posX = value;
   }

   public static byte getPosY() {
      return posY;
   }

   public static void setPosY(byte value) {
      posY = value;
   }

   /**
    * Shares its array in the same way as the item arrays: the stored array is returned as is.
    */
   public static short[] getMonsterIds() {
      return monsterIds;
   }

   public static void setMonsterIds(short[] value) {
      monsterIds = value;
   }

   public static byte[] getMonsterLevels() {
      return monsterLevels;
   }

   public static void setMonsterLevels(byte[] value) {
      monsterLevels = value;
   }

   public static boolean getBattleActive() {
      return battleActive;
   }

   public static void setBattleActive(boolean value) {
      battleActive = value;
   }

   public static byte getTurnIndex() {
      return turnIndex;
   }

   public static void setTurnIndex(byte value) {
      turnIndex = value;
   }

   public static int getDamageTotal() {
      return damageTotal;
   }

   public static void setDamageTotal(int value) {
      damageTotal = value;
   }

   public static int getHealTotal() {
      return healTotal;
   }

   public static void setHealTotal(int value) {
      healTotal = value;
   }

   public static boolean getLoggedIn() {
      return loggedIn;
   }

   public static void setLoggedIn(boolean value) {
      loggedIn = value;
   }

   public static byte getWeather() {
      return weather;
   }

   public static void setWeather(byte value) {
      weather = value;
   }

   public static String getPlayerName() {
      return playerName;
   }

   public static void setPlayerName(String value) {
      playerName = value;
   }

   public static boolean getHasBadge() {
      return hasBadge;
   }

   public static void setHasBadge(boolean value) {
      hasBadge = value;
   }

   public static byte getPickIndex() {
      return pickIndex;
   }

   public static void setPickIndex(byte value) {
      pickIndex = value;
   }

   public static String[] getTextLines() {
      return textLines;
   }

   /**
    * Stores the given String array by reference; passing null puts the field back to its initial
    * value.
    */
   public static void setTextLines(String[] value) {
      textLines = value;
   }

   public static boolean getUpdatePending() {
      return updatePending;
   }

   public static void setUpdatePending(boolean value) {
      updatePending = value;
   }

   public static byte getExitCode() {
      return exitCode;
   }

   public static void setExitCode(byte value) {
      exitCode = value;
   }

   /**
    * Polled by SiegeScreen.claimReward while it waits in state 2.
    */
   public static boolean getSessionReady() {
      return sessionReady;
   }

   /**
    * SiegeScreen passes false here just before sending its request, so a true left over from an
    * earlier reply is not taken for the new one.
    */
   public static void setSessionReady(boolean value) {
      sessionReady = value;
   }

   /**
    * Result code for SiegeScreen.claimReward; the field comment gives the meaning of each value.
    */
   public static byte getPageIndex() {
      return pageIndex;
   }

   public static void setPageIndex(byte value) {
      pageIndex = value;
   }

   public static byte getDialogState() {
      return dialogState;
   }

   public static void setDialogState(byte value) {
      dialogState = value;
   }

   public static byte getGuildRank() {
      return guildRank;
   }

   public static void setGuildRank(byte value) {
      guildRank = value;
   }

   public static String getServerNote() {
      return serverNote;
   }

   public static void setServerNote(String value) {
      serverNote = value;
   }

   public static byte getSessionType() {
      return sessionType;
   }

   public static void setSessionType(byte value) {
      sessionType = value;
   }

   public static byte getAwardCode() {
      return awardCode;
   }

   public static void setAwardCode(byte value) {
      awardCode = value;
   }

   public static byte getMailState() {
      return mailState;
   }

   public static void setMailState(byte value) {
      mailState = value;
   }

   public static byte getColorIndex() {
      return colorIndex;
   }

   public static void setColorIndex(byte value) {
      colorIndex = value;
   }

   /**
    * This value is given to profile.exp and pet.exp when a reward is granted.
    */
   public static int getTickCounter() {
      return tickCounter;
   }

   public static void setTickCounter(int value) {
      tickCounter = value;
   }
}
