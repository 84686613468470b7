/*
 * Holds process-wide client state as static fields behind getters and setters, with no instances
 * ever needed. A roster is stored across four parallel Vectors that addEntry, removeAt and
 * clearAll keep in step, so one index addresses the id, name, level and rank of the same entry. A
 * skill list, player stats, equipment and assorted flags are held by reference. Two builders turn
 * stored state into display text. buildPlayerInfo reads the CharStats and clan name.
 * buildKillReport reads the status text and the kill and death tables, which initKills and
 * initDeaths must size before addKill and addDeath fill them.
 */
package unnamed;

import java.util.Vector;

/**
 * Final with only static members, so every caller reads and writes the same single copy of each
 * field.
 */
public final class GameState {
   private static boolean active = false;
   /**
    * The four roster Vectors are parallel: index i of ids, names, levels and ranks describes one
    * entry, holding an Integer, String, Byte and Short respectively.
    */
   private static Vector ids = new Vector();
   private static Vector names = new Vector();
   private static Vector levels = new Vector();
   private static Vector ranks = new Vector();
   private static boolean notifyEnabled = false;
   /**
    * Byte fields that start at -1 use it as the not-set value until a setter stores one.
    */
   private static byte selfSlot = -1;
   private static CharStats playerInfo = null;
   private static EquipmentItem[] items = null;
   /**
    * Stays null until setClanName is called; buildPlayerInfo calls length() on it, so it must be
    * set first or that call throws NullPointerException.
    */
   private static String clanName = null;
   /**
    * Read and written through getGuildRank and setGuildRank, while race below goes through
    * getClanRole and setClanRole.
    */
   private static byte faction = -1;
   private static byte race = -1;
   private static CharacterData quest = null;
   private static RecordData server = null;
   private static byte timer = -1;
   private static String playerName = "";
   private static boolean battleOpen = false;
   private static boolean tradeOpen = false;
   private static Vector skills = new Vector();
   private static boolean fightOver = false;
   private static String statusText = "";
   private static byte killCount = 0;
   /**
    * The kill and death tables are pairs of arrays, each holding an id and a per-id count at each
    * index from 0 to count-1. They stay null until initKills or initDeaths allocates them.
    */
   private static short[] killIds = null;
   private static byte[] killRanks = null;
   private static byte deathCount = 0;
   private static short[] deathIds = null;
   private static byte[] deathRanks = null;
   private static byte mixedCount = 0;
   private static boolean canJoin = false;
   private static byte pendingCode = -1;
   private static boolean ready = false;
   private static byte selectedSlot = -1;
   private static boolean locked = false;
   private static byte targetIndex = -1;
   private static boolean visible = false;
   private static byte sideIndex = -1;
   private static EquipmentItem selectedItem = null;
   private static boolean enabled = false;
   private static byte stage = -1;
   private static EquipmentItem pendingItem = null;
   private static boolean accepted = false;
   /**
    * These stat fields have no initializer, so they read as 0 until set.
    */
   private static byte levelCap;
   private static byte maxLevel;
   private static byte strength;
   private static byte agility;
   private static byte intellect;
   private static short gold;
   private static boolean wantsRetry = false;
   private static byte energy = -1;

   /**
    * Empties all four roster Vectors together and clears the active flag; skills, stats and the
    * other fields are left as they are.
    */
   public static void clearAll() {
      active = false;
      ids.removeAllElements();
      names.removeAllElements();
      levels.removeAllElements();
      ranks.removeAllElements();
   }

   public static void setActive(boolean value) {
      active = value;
   }

   public static boolean isActive() {
      return active;
   }

   public static int getCount() {
      return ids.size();
   }

   /**
    * The cast matches the Integer stored by addEntry; an index at or past getCount() makes
    * elementAt throw ArrayIndexOutOfBoundsException.
    */
   public static int getId(int index) {
      return ((Integer)ids.elementAt(index)).intValue();
   }

   public static String getName(int index) {
      return (String)names.elementAt(index);
   }

   /**
    * Removes the same index from all four Vectors, so later entries shift down by one in each and
    * stay aligned.
    */
   public static void removeAt(int index) {
      ids.removeElementAt(index);
      names.removeElementAt(index);
      levels.removeElementAt(index);
      ranks.removeElementAt(index);
   }

   public static byte getLevel(int index) {
      return ((Byte)levels.elementAt(index)).byteValue();
   }

   public static short getRank(int index) {
      return ((Short)ranks.elementAt(index)).shortValue();
   }

   /**
    * Appends to all four Vectors in one step, boxing the primitives so a Vector can hold them; the
    * new entry's index equals the getCount() value from before the call.
    */
   public static void addEntry(int id, String name, byte level, short rank) {
      ids.addElement(new Integer(id));
      names.addElement(name);
      levels.addElement(new Byte(level));
      ranks.addElement(new Short(rank));
   }

   public static void setNotifyEnabled(boolean value) {
      notifyEnabled = value;
   }

   public static boolean isNotifyEnabled() {
      return notifyEnabled;
   }

   /**
    * Joins labelled lines with the /m separator: first the class and race names from UiRenderer,
    * then four labelled CharStats values, and last a clan line only when clanName is non-empty. It
    * needs setPlayerInfo and setClanName to have stored non-null values, including after
    * resetState, which nulls playerInfo.
    */
   public static StringBuffer buildPlayerInfo() {
      StringBuffer buffer = new StringBuffer();
      buffer.append((new StringBuffer(String.valueOf(UiRenderer.getClassName(playerInfo.kind)))).append(":").append(UiRenderer.getRaceName(playerInfo.kind, playerInfo.race)).toString());
      buffer.append("/m");
      buffer.append("Уровень:");
      buffer.append(playerInfo.sex);
      buffer.append("/m");
      buffer.append("Класс:");
      buffer.append(UiRenderer.getSubRaceName(playerInfo.kind, playerInfo.capLevel()));
      buffer.append("/m");
      buffer.append("Сила:");
      buffer.append(playerInfo.charm);
      buffer.append("/m");
      buffer.append("Ловкость:");
      buffer.append(playerInfo.luck);
      buffer.append("/m");
      buffer.append("Интеллект:");
      buffer.append(playerInfo.strength);
      if (clanName.length() > 0) {
         buffer.append("/m");
         buffer.append("Клан: ");
         buffer.append(clanName);
      }

      return buffer;
   }

   public static void setPlayerInfo(CharStats value) {
      playerInfo = value;
   }

   public static boolean isBattleOpen() {
      return battleOpen;
   }

   public static void setBattleOpen(boolean value) {
      battleOpen = value;
   }

   public static boolean isTradeOpen() {
      return tradeOpen;
   }

   public static void setTradeOpen(boolean value) {
      tradeOpen = value;
   }

   /**
    * Narrowed to byte to match the byte index the skill accessors take, so counts above 127 do not
    * fit that range.
    */
   public static byte getSkillCount() {
      return (byte)skills.size();
   }

   /**
    * Reports the stored skill's level field as its power.
    */
   public static short getSkillPower(byte index) {
      CharacterInfo skill = (CharacterInfo)skills.elementAt(index);
      return skill.level;
   }

   public static String getSkillName(byte index) {
      CharacterInfo skill = (CharacterInfo)skills.elementAt(index);
      return skill.getName();
   }

   public static String[] getSkillNames() {
      String[] result = new String[skills.size()];

      for(int i = 0; i < skills.size(); ++i) {
         result[i] = ((CharacterInfo)skills.elementAt(i)).getName();
      }

      return result;
   }

   /**
    * Only a rank of exactly 1 counts as active; every other value, including 0, is inactive.
    */
   public static boolean isSkillActive(byte index) {
      CharacterInfo skill = (CharacterInfo)skills.elementAt(index);
      if (skill.rank == 1) {
         return true;
      } else {
         return false;
      }
   }

   public static void clearSkills() {
      skills.removeAllElements();
   }

   public static void addSkill(CharacterInfo skill) {
      skills.addElement(skill);
   }

   public static void removeSkill(byte index) {
      skills.removeElementAt(index);
   }

   public static boolean isFightOver() {
      return fightOver;
   }

   public static void setFightOver(boolean value) {
      fightOver = value;
   }

   /**
    * Starts from statusText and adds up to three /m-separated sections, each only when its count
    * is above zero. Kills come first, named through loadMonsterName, then deaths named through
    * loadNpcName, then the mixed count. Each entry is written as count-dash-name, with commas
    * between entries and a period after the last; for example, counts 3 and 1 give "3-A, 1-B."
    * after the label.
    */
   public static String buildKillReport() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(statusText);
      if (killCount > 0) {
         buffer.append("/m");
         buffer.append("Убил: ");

         for(int i = 0; i < killCount; ++i) {
            short id = killIds[i];
            byte count = killRanks[i];
            String name = MapScreen.loadMonsterName((byte)id);
            buffer.append(count);
            buffer.append("-");
            buffer.append(name);
            if (i < killCount - 1) {
               buffer.append(", ");
            } else {
               buffer.append(".");
            }
         }
      }

      if (deathCount > 0) {
         buffer.append("/m");
         buffer.append("Убил: ");

         for(int i = 0; i < deathCount; ++i) {
            short id = deathIds[i];
            byte count = deathRanks[i];
            String name = MapScreen.loadNpcName((byte)id);
            buffer.append(count);
            buffer.append("-");
            buffer.append(name);
            if (i < deathCount - 1) {
               buffer.append(", ");
            } else {
               buffer.append(".");
            }
         }
      }

      // The mixed count is printed as a bare number right before its label, with no name lookup.
      if (mixedCount > 0) {
         buffer.append("/m");
         buffer.append("Убил: ");
         buffer.append(mixedCount);
         buffer.append("Смешанная раса.");
      }

      return buffer.toString();
   }

   /**
    * Allocates fresh arrays of the given capacity and resets the count, discarding any earlier
    * kills; it must run before addKill.
    */
   public static void initKills(byte capacity) {
      killIds = new short[capacity];
      killRanks = new byte[capacity];
      killCount = 0;
   }

   public static void initDeaths(byte capacity) {
      deathIds = new short[capacity];
      deathRanks = new byte[capacity];
      deathCount = 0;
   }

   /**
    * Writes at the current count and then advances it. Calling this before initKills throws
    * NullPointerException, and adding more entries than the capacity throws
    * ArrayIndexOutOfBoundsException.
    */
   public static void addKill(short id, byte count) {
      killIds[killCount] = id;
      killRanks[killCount] = count;
      ++killCount;
   }

   /**
    * Follows the same rules as addKill, against the arrays sized by initDeaths.
    */
   public static void addDeath(short id, byte count) {
      deathIds[deathCount] = id;
      deathRanks[deathCount] = count;
      ++deathCount;
   }

   public static boolean isCanJoin() {
      return canJoin;
   }

   public static void setCanJoin(boolean value) {
      canJoin = value;
   }

   public static byte getPendingCode() {
      return pendingCode;
   }

   public static void setPendingCode(byte value) {
      pendingCode = value;
   }

   public static boolean isReady() {
      return ready;
   }

   public static void setReady(boolean value) {
      ready = value;
   }

   public static byte getSelectedSlot() {
      return selectedSlot;
   }

   public static void setSelectedSlot(byte value) {
      selectedSlot = value;
   }

   public static boolean isLocked() {
      return locked;
   }

   public static void setLocked(boolean value) {
      locked = value;
   }

   public static byte getTargetIndex() {
      return targetIndex;
   }

   public static void setTargetIndex(byte value) {
      targetIndex = value;
   }

   public static EquipmentItem[] getItems() {
      return items;
   }

   public static void setItems(EquipmentItem[] value) {
      items = value;
   }

   /**
    * Drops only the item array and player stats; the roster, skills and flags are untouched.
    */
   public static void resetState() {
      items = null;
      playerInfo = null;
   }

   public static byte getSelfSlot() {
      return selfSlot;
   }

   public static void setSelfSlot(byte value) {
      selfSlot = value;
   }

   public static boolean isVisible() {
      return visible;
   }

   public static void setVisible(boolean value) {
      visible = value;
   }

   public static byte getSideIndex() {
      return sideIndex;
   }

   public static void setSideIndex(byte value) {
      sideIndex = value;
   }

   public static EquipmentItem getSelectedItem() {
      return selectedItem;
   }

   public static void setSelectedItem(EquipmentItem value) {
      selectedItem = value;
   }

   public static void clearSelectedItem() {
      selectedItem = null;
   }

   public static void setClanName(String value) {
      clanName = value;
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean value) {
      enabled = value;
   }

   public static byte getStage() {
      return stage;
   }

   public static void setStage(byte value) {
      stage = value;
   }

   public static EquipmentItem getPendingItem() {
      return pendingItem;
   }

   public static void setPendingItem(EquipmentItem value) {
      pendingItem = value;
   }

   public static void clearPendingItem() {
      pendingItem = null;
   }

   /**
    * Read only by buildKillReport, which prints the mixed section when this value is above zero.
    */
   public static void setMixedCount(byte value) {
      mixedCount = value;
   }

   /**
    * Becomes the opening text of buildKillReport's output.
    */
   public static void setStatusText(String value) {
      statusText = value;
   }

   public static byte getIntellect() {
      return intellect;
   }

   public static void setIntellect(byte value) {
      intellect = value;
   }

   public static boolean isAccepted() {
      return accepted;
   }

   public static void setAccepted(boolean value) {
      accepted = value;
   }

   public static byte getLevelCap() {
      return levelCap;
   }

   public static void setLevelCap(byte value) {
      levelCap = value;
   }

   public static byte getAgility() {
      return agility;
   }

   public static void setAgility(byte value) {
      agility = value;
   }

   public static short getGold() {
      return gold;
   }

   public static void setGold(short value) {
      gold = value;
   }

   public static byte getStrength() {
      return strength;
   }

   public static void setStrength(byte value) {
      strength = value;
   }

   public static byte getMaxLevel() {
      return maxLevel;
   }

   public static void setMaxLevel(byte value) {
      maxLevel = value;
   }

   public static byte getEnergy() {
      return energy;
   }

   public static void setWantsRetry(boolean value) {
      wantsRetry = value;
   }

   public static void setEnergy(byte value) {
      energy = value;
   }

   public static byte getTimer() {
      return timer;
   }

   public static void setTimer(byte value) {
      timer = value;
   }

   public static String getPlayerName() {
      return playerName;
   }

   public static void setPlayerName(String value) {
      playerName = value;
   }

   public static boolean isWantsRetry() {
      return wantsRetry;
   }

   /**
    * Returns the faction field.
    */
   public static byte getGuildRank() {
      return faction;
   }

   public static byte getClanRole() {
      return race;
   }

   public static void setGuildRank(byte value) {
      faction = value;
   }

   public static void setClanRole(byte value) {
      race = value;
   }

   public static CharacterData getQuest() {
      return quest;
   }

   public static void setQuest(CharacterData value) {
      quest = value;
   }

   public static RecordData getServer() {
      return server;
   }

   public static void setServer(RecordData value) {
      server = value;
   }
}
