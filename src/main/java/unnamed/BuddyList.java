/*
 * Holds one shared store of game state: map and unit arrays set elsewhere, plus a buddy list kept
 * as eleven parallel arrays, buddyIds through faces, where one index means one buddy in every
 * array. setBuddyData installs the arrays, add grows them all by one, remove shifts and shrinks
 * them, and update rewrites the changeable fields in place, each able to raise a MapScreen flag.
 * add and remove skip the id equal to PlayerState's dayIndex. After clear, setBuddyData must run
 * again before the buddy methods, which would otherwise throw a NullPointerException on the null
 * arrays.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class BuddyList {
  /**
   * Created on first getInstance call; getInstance is synchronized, so two threads calling it
   * first cannot each build their own object.
   */
  private static BuddyList instance;
  public byte kind;
  public byte level;
  public short[][] mapGrid;
  public short width;
  public short height;
  public byte pendingFlag;
  public byte dirtyFlag;
  public byte selectionFlag;
  public byte status;
  public short count;
  public short[] costs;
  public byte rank;
  public byte tier;
  public short[] hitPoints;
  public byte[] flags;
  public short[] durations;
  public byte[] colors;
  public byte[] sizes;
  public byte mode;
  public byte step;
  public short[] xs;
  public short[] ys;
  public byte[] types;
  public byte[] states;
  public byte[] groups;
  public byte[] levels;
  public short[] exitMaps;
  public short[] exitPoints;
  public short savedOffsetX;
  public short savedOffsetY;
  public Clan[] quests;
  public int[] buddyIds;
  public byte[] relations;
  public String selectedName;
  public String lastName;
  public int selectedIndex;
  public short[] ranks;
  public String[] titles;
  public byte[] moods;
  public ByteTriple[] merchants;
  public String[] names;
  public byte[] sexes;
  public byte[] ages;
  public byte[] faces;
  public String title;
  public short score;
  public short[] goldAmounts;
  public short[] pivotX;
  public short[] powers;
  public byte[] stars;
  public byte[] roles;
  public byte[] pets;
  public short total;
  public short[] hpMax;
  public short[] mpMax;
  public short[] atk;
  public short[] def;
  public short[] agi;
  public short[] luk;
  public short[] spd;
  public byte[] extraA;
  public byte[] extraB;
  public Image portrait;
  public Image[] portraits;

  public BuddyList() {
    pendingFlag = 0;
    dirtyFlag = 0;
    selectionFlag = 0;
  }

  public static synchronized BuddyList getInstance() {
    if (instance == null) {
      instance = new BuddyList();
    }
    return instance;
  }

  /**
   * Keeps the given array references without copying, so update writes into the caller's arrays
   * until add or remove replaces them. All eleven must have the same length, since the other
   * methods index them together by the position found in buddyIds.
   */
  public final void setBuddyData(int[] buddyIds, Clan[] quests, ByteTriple[] merchants,
      String[] names, byte[] sexes, byte[] ages, short[] ranks, String[] titles, byte[] moods,
      byte[] relations, byte[] faces) {
    this.buddyIds = buddyIds;
    this.quests = quests;
    this.merchants = merchants;
    this.names = names;
    this.sexes = sexes;
    this.ages = ages;
    this.ranks = ranks;
    this.titles = titles;
    this.moods = moods;
    this.relations = relations;
    this.faces = faces;
  }

  public final void add(int buddyId, Clan quest, ByteTriple merchant, String name, byte sex,
      byte age, short rank, String title, byte mood, byte relation, byte face) {
    // An id already in the list leaves everything unchanged, so adding the same buddy twice is
    // harmless.
    byte cnt = (byte) buddyIds.length;
    for (byte i = 0; i < cnt; i++) {
      if (buddyIds[i] == buddyId) {
        return;
      }
    }
    short newlen = (short) (buddyIds.length + 1);
    // The dayIndex entry is never added; the arrays stay as they were.
    if (buddyId != PlayerState.getInstance().dayIndex) {
      int[] b = new int[newlen];
      Clan[] q = new Clan[newlen];
      ByteTriple[] m = new ByteTriple[newlen];
      String[] n = new String[newlen];
      byte[] s = new byte[newlen];
      byte[] a = new byte[newlen];
      short[] r = new short[newlen];
      String[] t = new String[newlen];
      byte[] d = new byte[newlen];
      byte[] rel = new byte[newlen];
      byte[] f = new byte[newlen];
      // limit is the old length and the slot of the new entry: with 3 buddies, newlen is 4,
      // entries 0 to 2 are copied and the new buddy goes to index 3 in every array.
      byte limit = (byte) (b.length - 1);
      for (byte i = 0; i < limit; i++) {
        b[i] = buddyIds[i];
        q[i] = quests[i];
        m[i] = merchants[i];
        n[i] = names[i];
        s[i] = sexes[i];
        a[i] = ages[i];
        r[i] = ranks[i];
        t[i] = titles[i];
        d[i] = moods[i];
        rel[i] = relations[i];
        f[i] = faces[i];
      }
      b[limit] = buddyId;
      q[limit] = quest;
      m[limit] = merchant;
      n[limit] = name;
      s[limit] = sex;
      a[limit] = age;
      r[limit] = rank;
      t[limit] = title;
      d[limit] = mood;
      rel[limit] = relation;
      f[limit] = face;
      buddyIds = b;
      quests = q;
      merchants = m;
      names = n;
      sexes = s;
      ages = a;
      ranks = r;
      titles = t;
      moods = d;
      relations = rel;
      faces = f;
      // The place flag is raised only while the grown list is under 20 entries; from 20 on the
      // buddy is still added but the flag is left alone.
      if (buddyIds.length < 20) {
        MapScreen.setPlaceFlag(true);
      }
    }
  }

  public final void remove(int buddyId) {
    int[] b;
    Clan[] q;
    ByteTriple[] m;
    String[] n;
    byte[] s;
    byte[] a;
    short[] r;
    String[] t;
    byte[] d;
    byte[] rel;
    byte[] f;
    // The dayIndex entry cannot be removed, yet the search flag at the end is still raised.
    if (buddyId != PlayerState.getInstance().dayIndex) {
      b = buddyIds;
      q = quests;
      m = merchants;
      n = names;
      s = sexes;
      a = ages;
      r = ranks;
      t = titles;
      d = moods;
      rel = relations;
      f = faces;
      byte len = (byte) b.length;
      // Stays -1 when no id matches, which later keeps the full length.
      byte i = -1;
      for (byte j = 0; j < len; j++) {
        if (b[j] == buddyId) {
          i = j;
          selectedName = n[j];
          // Later entries move down one slot inside the current arrays themselves: with ids 10,
          // 20, 30 and 20 removed, the array becomes 10, 30, 30 before the copy below.
          byte limit = (byte) (b.length - 1);
          // shift the following entries down over the removed one
          for (int idx = i; idx < limit; idx++) {
            final byte k = (byte) (idx + 1);
            b[idx] = b[k];
            q[idx] = q[k];
            m[idx] = m[k];
            n[idx] = n[k];
            s[idx] = s[k];
            a[idx] = a[k];
            r[idx] = r[k];
            t[idx] = t[k];
            d[idx] = d[k];
            rel[idx] = rel[k];
            f[idx] = f[k];
          }
        }
      }
      // Copying only the first newLen entries into fresh arrays drops the repeated last slot, so
      // the example ends as 10, 30; with no match the list is copied whole and unchanged.
      short newLen = (short) (i < 0 ? b.length : b.length - 1);
      buddyIds = new int[newLen];
      quests = new Clan[newLen];
      merchants = new ByteTriple[newLen];
      names = new String[newLen];
      sexes = new byte[newLen];
      ages = new byte[newLen];
      ranks = new short[newLen];
      titles = new String[newLen];
      moods = new byte[newLen];
      relations = new byte[newLen];
      faces = new byte[newLen];
      byte newCount = (byte) buddyIds.length;
      for (byte idx = 0; idx < newCount; idx++) {
        buddyIds[idx] = b[idx];
        quests[idx] = q[idx];
        merchants[idx] = m[idx];
        names[idx] = n[idx];
        sexes[idx] = s[idx];
        ages[idx] = a[idx];
        ranks[idx] = r[idx];
        titles[idx] = t[idx];
        moods[idx] = d[idx];
        relations[idx] = rel[idx];
        faces[idx] = f[idx];
      }
    }
    MapScreen.setSearchFlag(true);
  }

  public final void update(int buddyId, short rank, String title, byte mood, byte relation,
      byte face) {
    // The loop does not stop at a match, so every entry with this id is rewritten and lastName and
    // selectedIndex end on the last one; an unknown id changes nothing and leaves the equip flag
    // unset.
    byte buddCount = (byte) buddyIds.length;
    for (byte i = 0; i < buddCount; i++) {
      if (buddyId == buddyIds[i]) {
        ranks[i] = rank;
        titles[i] = title;
        moods[i] = mood;
        relations[i] = relation;
        faces[i] = face;
        lastName = names[i];
        selectedIndex = i;
        MapScreen.setEquipFlag(true);
      }
    }

  }

  /**
   * Only the map, unit and buddy arrays are dropped; the other arrays, the scalars and the images
   * keep their values.
   */
  public final void clear() {
    mapGrid = null;
    costs = null;
    hitPoints = null;
    flags = null;
    durations = null;
    colors = null;
    sizes = null;
    xs = null;
    ys = null;
    types = null;
    states = null;
    groups = null;
    levels = null;
    quests = null;
    buddyIds = null;
    relations = null;
    ranks = null;
    titles = null;
    moods = null;
    merchants = null;
    names = null;
    sexes = null;
    ages = null;
    faces = null;
  }
}
