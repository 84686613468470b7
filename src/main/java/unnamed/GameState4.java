/*
 * Holds game session values in static fields, each exposed through a plain getter and setter pair
 * with no checks, so every caller reads and writes one shared copy. The only derived value is
 * isHardMode, which tests difficulty against 2. Nothing is synchronized. The array setters keep
 * the caller's array reference rather than a copy.
 */
package unnamed;

public final class GameState4 {
   /**
    * Initial values are set once at class load. Flags start false, score and difficulty start at
    * 0, and arrays, title and subtitle start at null. Every int index and every byte field except
    * difficulty starts at -1.
    */
   private static boolean sessionActive = false;
   private static boolean sfxOn = false;
   private static byte difficulty = 0;
   private static int score = 0;
   /**
    * Unlike title and subtitle, which stay null until set, playerName starts as an empty string,
    * so getPlayerName returns null only after setPlayerName(null).
    */
   private static String playerName = "";
   /**
    * Both indices start at -1, below any array position, and their setters accept any int,
    * negatives included.
    */
   private static int lastIndex = -1;
   private static int currentIndex = -1;
   private static String title;
   private static String subtitle;
   private static boolean loaded = false;
   private static byte prevState = -1;
   private static byte nextState = -1;
   /**
    * The array fields start null, so callers must set them before indexing into what the getters
    * return.
    */
   private static byte[] saveData = null;
   private static String[] menuItems = null;
   private static byte[] imageData = null;
   private static boolean paused = false;
   private static byte gameMode = -1;
   private static boolean dirty = false;
   private static byte playerLevel = -1;
   private static int[] scores = null;
   private static int[] times = null;
   private static String[] hints = null;
   private static String[] messages = null;
   private static boolean gameOver = false;
   private static byte cursor = -1;

   public static boolean isLoaded() {
      return loaded;
   }

   public static void setLoaded(boolean value) {
      loaded = value;
   }

   public static byte getPrevState() {
      return prevState;
   }

   public static void setPrevState(byte value) {
      prevState = value;
   }

   public static byte getNextState() {
      return nextState;
   }

   public static void setNextState(byte value) {
      nextState = value;
   }

   /**
    * Hands back the stored array itself, as the other array getters do, so writing into the
    * returned array changes the shared state for every reader.
    */
   public static byte[] getSaveData() {
      return saveData;
   }

   public static void setSaveData(byte[] value) {
      saveData = value;
   }

   public static String[] getMenuItems() {
      return menuItems;
   }

   public static void setMenuItems(String[] value) {
      menuItems = value;
   }

   public static boolean getPaused() {
      return paused;
   }

   public static void setPaused(boolean value) {
      paused = value;
   }

   public static byte getGameMode() {
      return gameMode;
   }

   public static void setGameMode(byte value) {
      gameMode = value;
   }

   public static boolean isDirty() {
      return dirty;
   }

   public static void setDirty(boolean value) {
      dirty = value;
   }

   public static byte getPlayerLevel() {
      return playerLevel;
   }

   public static void setPlayerLevel(byte value) {
      playerLevel = value;
   }

   public static int[] getScores() {
      return scores;
   }

   public static void setScores(int[] value) {
      scores = value;
   }

   public static int[] getTimes() {
      return times;
   }

   public static void setTimes(int[] value) {
      times = value;
   }

   public static String[] getHints() {
      return hints;
   }

   public static void setHints(String[] value) {
      hints = value;
   }

   public static String[] getMessages() {
      return messages;
   }

   public static void setMessages(String[] value) {
      messages = value;
   }

   public static boolean isGameOver() {
      return gameOver;
   }

   public static void setGameOver(boolean value) {
      gameOver = value;
   }

   public static byte getCursor() {
      return cursor;
   }

   public static void setCursor(byte value) {
      cursor = value;
   }

   public static byte getDifficulty() {
      return difficulty;
   }

   public static void setDifficulty(byte value) {
      difficulty = value;
   }

   public static int getScore() {
      return score;
   }

   public static void setScore(int value) {
      score = value;
   }

   public static String getPlayerName() {
      return playerName;
   }

   public static void setPlayerName(String value) {
      playerName = value;
   }

   public static boolean isSessionActive() {
      return sessionActive;
   }

   public static void setSessionActive(boolean value) {
      sessionActive = value;
   }

   public static boolean getSfxOn() {
      return sfxOn;
   }

   public static void setSfxOn(boolean value) {
      sfxOn = value;
   }

   public static byte[] getImageData() {
      return imageData;
   }

   public static void setImageData(byte[] value) {
      imageData = value;
   }

   public static int getLastIndex() {
      return lastIndex;
   }

   public static void setLastIndex(int value) {
      lastIndex = value;
   }

   public static int getCurrentIndex() {
      return currentIndex;
   }

   public static void setCurrentIndex(int value) {
      currentIndex = value;
   }

   /**
    * True only for difficulty 2; 0, 1 or any other byte gives false. Because difficulty starts at
    * 0, this stays false until setDifficulty(2) is called.
    */
   public static boolean isHardMode() {
      return difficulty == 2;
   }

   public static String getTitle() {
      return title;
   }

   public static void setTitle(String value) {
      title = value;
   }

   public static String getSubtitle() {
      return subtitle;
   }

   public static void setSubtitle(String value) {
      subtitle = value;
   }
}
