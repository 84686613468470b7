/*
 * Keeps clan-related state in static fields behind static getters and setters, so every caller
 * shares one copy. Besides the plain accessors, it holds four parallel member arrays (ids, names,
 * kinds, levels) sized by count, which removeAt compacts together, and an EquipmentItem array that
 * clearEntries drops. Two builders read private getters to make text. buildStatusReport joins gap,
 * width/height, padX/padY, score and three stock values into one marker-separated report.
 * describeUpgradeResult maps the byte in cursorX to a fixed message. Setters store values as
 * given, with no range checks.
 */
package unnamed;

public final class ClanData
{

  /**
   * Three fixed display strings. Only the reference is final, so any caller can still overwrite
   * the elements.
   */
  public static final String[] titles = {
      "Члены ",
      "Законное осуществление ",
      "Bangzhu"
  };

  /**
   * Paired with message: setState(0) empties message as a side effect.
   */
  private static int    state;
  private static String message = "";
  private static byte   rank;
  private static boolean enabled;
  /**
   * tier and the other byte fields below that start at -1 hold -1 until their setter runs, unlike
   * the fields left at Java's default 0 or false.
   */
  private static byte   tier = -1;
  private static boolean locked;
  private static byte   level = -1;
  private static boolean hidden;
  /**
   * Starts at -1 rather than 0, so a fresh value can be told apart from a stored zero.
   */
  private static int    total = -1;
  private static String title = "";
  private static byte   kind = -1;
  private static byte   sub = -1;
  private static boolean pending;
  private static byte   slot = -1;
  private static boolean alerted;
  private static byte   stage = -1;
  private static boolean open;
  private static byte   mode = -1;
  private static boolean armed;
  private static byte   phase = -1;
  private static boolean done;
  private static byte   priority = -1;
  private static boolean hasBonus;
  private static byte   bonus = -1;
  private static boolean expanded;
  /**
   * Number of leading slots in use in ids, names, kinds and levels. The arrays may be longer, and
   * removeAt relies on all four being at least count long.
   */
  private static byte          count;
  private static int[]         ids;
  private static String[]      names;
  private static byte[]        kinds;
  private static byte[]        levels;
  private static boolean       refreshed;
  private static String        label = "";
  private static boolean       selected;
  private static byte          selectedIndex;
  private static short[]       codes;
  private static String[]      hints;
  private static boolean       valid;
  private static byte          min;
  private static byte          max;
  /**
   * Replaced as a whole by setEntries and dropped by clearEntries; there is no per-element edit
   * here.
   */
  private static EquipmentItem[] entries;
  private static boolean       busy;
  /**
   * cursorX and cursorY are read only inside this class: cursorX picks the upgrade message and
   * cursorY is appended to the success text.
   */
  private static byte          cursorX;
  private static byte          cursorY;
  private static boolean       scrolled;
  private static byte          scrollPos;
  /**
   * gap through ammo have public setters but private getters, so their values leave the class only
   * through buildStatusReport.
   */
  private static byte          gap;
  private static byte          width;
  private static byte          height;
  private static byte          padX;
  private static byte          padY;
  private static int           score;
  private static int           power;
  private static int           supply;
  private static int           ammo;
  private static boolean       rankUp;
  private static byte          wealth;
  private static byte          food;
  private static int           reserve;
  private static int           capacity;
  private static boolean       alert;
  private static byte          spare;

  public static int  getState(){ return state; }

  /**
   * A state of 0 also empties message; any other value leaves the current message in place.
   */
  public static void setState(int v){ state = v; if(v == 0) message = ""; }

  public static String getMessage(){ return message; }

  public static void setMessage(String v){ message = v; }

  public static byte getRank(){ return rank; }

  public static void setRank(byte v){ rank = v; }

  public static boolean isEnabled(){ return enabled; }

  public static void setEnabled(boolean v){ enabled = v; }

  public static byte getTier(){ return tier; }

  public static void setTier(byte v){ tier = v; }

  public static boolean isLocked(){ return locked; }

  public static void setLocked(boolean v){ locked = v; }

  public static byte getLevel(){ return level; }

  public static void setLevel(byte v){ level = v; }

  public static boolean isHidden(){ return hidden; }

  public static void setHidden(boolean v){ hidden = v; }

  public static int  getTotal(){ return total; }

  public static void setTotal(int v){ total = v; }

  public static String getTitle(){ return title; }

  public static void setTitle(String v){ title = v; }

  public static byte getKind(){ return kind; }

  public static void setKind(byte v){ kind = v; }

  public static byte getSub(){ return sub; }

  public static void setSub(byte v){ sub = v; }

  public static boolean hasPending(){ return pending; }

  public static void setPending(boolean v){ pending = v; }

  public static byte getSlot(){ return slot; }

  public static void setSlot(byte v){ slot = v; }

  public static boolean isAlerted(){ return alerted; }

  public static void setAlerted(boolean v){ alerted = v; }

  public static byte getStage(){ return stage; }

  public static void setStage(byte v){ stage = v; }

  public static boolean isOpen(){ return open; }

  public static void setOpen(boolean v){ open = v; }

  public static byte getMode(){ return mode; }

  public static void setMode(byte v){ mode = v; }

  public static boolean isArmed(){ return armed; }

  public static void setArmed(boolean v){ armed = v; }

  public static byte getPhase(){ return phase; }

  public static void setPhase(byte v){ phase = v; }

  public static boolean isDone(){ return done; }

  public static void setDone(boolean v){ done = v; }

  public static byte getPriority(){ return priority; }

  public static void setPriority(byte v){ priority = v; }

  public static boolean hasBonus(){ return hasBonus; }

  public static void setHasBonus(boolean v){ hasBonus = v; }

  public static byte getBonus(){ return bonus; }

  public static void setBonus(byte v){ bonus = v; }

  public static boolean isExpanded(){ return expanded; }

  public static void setExpanded(boolean v){ expanded = v; }

  public static byte   getCount(){ return count; }

  public static void   setCount(byte v){ count = v; }

  /**
   * Returns the stored array itself, so element writes by the caller change the shared data
   * directly.
   */
  public static int[]  getIds(){ return ids; }

  public static void   setIds(int[] v){ ids = v; }

  public static String[] getNames(){ return names; }

  public static void   setNames(String[] v){ names = v; }

  public static byte[] getKinds(){ return kinds; }

  public static void   setKinds(byte[] v){ kinds = v; }

  /**
   * Writes one element in place; kinds must already be set and idx inside its bounds, or the array
   * access throws.
   */
  public static void setKindAt(int idx, byte v){ kinds[idx] = v; }

  public static byte[] getLevels(){ return levels; }

  public static void   setLevels(byte[] v){ levels = v; }

  /**
   * Drops the four member arrays but leaves count as it was, so a later removeAt with count above
   * 1 and idx below count - 1 would touch a null array.
   */
  public static void clearArrays(){ ids = null; kinds = null; names = null; levels = null; }

  /**
   * Removes the member at idx by shifting every later entry of all four parallel arrays down one
   * place, then decrements count. For count 4 and idx 1, the loop copies positions 2 and 3 into 1
   * and 2, and count becomes 3. The old last element stays in its slot beyond count. With idx
   * equal to count - 1, nothing is copied and only count drops.
   */
  public static void removeAt(int idx)
  {
    int last = count - 1;
    for(int i = idx; i < last; i++)
    {
      ids[i]    = ids[i + 1];
      names[i]  = names[i + 1];
      kinds[i]  = kinds[i + 1];
      levels[i] = levels[i + 1];
    }
    count--;
  }

  public static boolean isRefreshed(){ return refreshed; }

  public static void    setRefreshed(boolean v){ refreshed = v; }

  public static String  getLabel(){ return label; }

  public static void    setLabel(String v){ label = v; }

  public static boolean isSelected(){ return selected; }

  public static void    setSelected(boolean v){ selected = v; }

  public static byte    getSelectedIndex(){ return selectedIndex; }

  public static void    setSelectedIndex(byte v){ selectedIndex = v; }

  public static short[] getCodes(){ return codes; }

  public static void    setCodes(short[] v){ codes = v; }

  public static String[] getHints(){ return hints; }

  public static void     setHints(String[] v){ hints = v; }

  public static boolean isValid(){ return valid; }

  public static void    setValid(boolean v){ valid = v; }

  public static byte    getMin(){ return min; }

  public static void    setMin(byte v){ min = v; }

  public static byte    getMax(){ return max; }

  public static void    setMax(byte v){ max = v; }

  public static EquipmentItem[] getEntries(){ return entries; }

  public static void              setEntries(EquipmentItem[] v){ entries = v; }

  public static void clearEntries(){ entries = null; }

  public static boolean isBusy(){ return busy; }

  public static void    setBusy(boolean v){ busy = v; }

  private static byte getCursorX(){ return cursorX; }

  public static void  setCursorX(byte v){ cursorX = v; }

  private static byte getCursorY(){ return cursorY; }

  public static void  setCursorY(byte v){ cursorY = v; }

  /**
   * Reports the scrolled flag, the same value written by setScrolled.
   */
  public static boolean isReady(){ return scrolled; }

  public static void    setScrolled(boolean v){ scrolled = v; }

  public static byte    getScrollPos(){ return scrollPos; }

  public static void    setScrollPos(byte v){ scrollPos = v; }

  private static byte getGap(){ return gap; }

  public static void  setGap(byte v){ gap = v; }

  private static byte getWidth(){ return width; }

  public static void  setWidth(byte v){ width = v; }

  private static byte getHeight(){ return height; }

  public static void  setHeight(byte v){ height = v; }

  private static byte getPadX(){ return padX; }

  public static void  setPadX(byte v){ padX = v; }

  private static byte getPadY(){ return padY; }

  public static void  setPadY(byte v){ padY = v; }

  private static int  getScore(){ return score; }

  public static void  setScore(int v){ score = v; }

  private static int  getPower(){ return power; }

  public static void  setPower(int v){ power = v; }

  private static int  getSupply(){ return supply; }

  public static void  setSupply(int v){ supply = v; }

  private static int  getAmmo(){ return ammo; }

  public static void  setAmmo(int v){ ammo = v; }

  public static boolean isRankUp(){ return rankUp; }

  public static void    setRankUp(boolean v){ rankUp = v; }

  public static byte  getWealth(){ return wealth; }

  public static void  setWealth(byte v){ wealth = v; }

  public static byte  getFood(){ return food; }

  public static void  setFood(byte v){ food = v; }

  public static int   getReserve(){ return reserve; }

  public static void  setReserve(int v){ reserve = v; }

  public static int   getCapacity(){ return capacity; }

  public static void  setCapacity(int v){ capacity = v; }

  /**
   * Builds the report in a fresh buffer. It starts with prefix and puts the '/m' marker before
   * each section and once more at the end. When hierarchical is false, the three stock values from
   * power, supply and ammo are written as '??' instead of numbers. Every other field is always
   * written.
   */
  public static StringBuffer buildStatusReport(boolean hierarchical, String prefix)
  {
    StringBuffer sb = new StringBuffer();

    sb.append(prefix);
    sb.append("/m");
    // The gap value is followed by '- ' and then the next marker, with nothing else in this
    // section.
    sb.append("Уровень:"); sb.append(getGap()); sb.append("- ");

    // This section has only a colon as caption, then width and height joined by a slash, so width
    // 3 and height 10 give ':3/10'.
    sb.append("/m"); sb.append(":");
    sb.append(getWidth()); sb.append("/"); sb.append(getHeight());
    sb.append("/m");
    sb.append("Законное осуществление: ");
    // Same slash format as above, with padX first and padY second.
    sb.append(getPadX()); sb.append("/"); sb.append(getPadY());

    sb.append("/m");
    sb.append("Популярность: ");
    sb.append(getScore());

    sb.append("/m");
    sb.append("Материальные запасы: ");
    // power, supply and ammo each print the stored int as is, including negatives.
    if(hierarchical) sb.append(getPower());
    else sb.append("??");

    sb.append("/m");
    sb.append("Запасы: ");
    if(hierarchical) sb.append(getSupply());
    else sb.append("??");

    sb.append("/m");
    sb.append("Запасы оружия: ");
    if(hierarchical) sb.append(getAmmo());
    else sb.append("??");

    sb.append("/m");
    return sb;
  }

  /**
   * Maps the result code in cursorX to one of nine fixed messages. Any code outside 0 to 8 yields
   * an empty buffer. Only code 0 adds a number: the cursorY value is appended directly after the
   * success text with no space between them, so cursorY 4 puts a 4 right after the text.
   */
  public static StringBuffer describeUpgradeResult()
  {
    StringBuffer sb = new StringBuffer();
    byte code = getCursorX();

    if(code == 0)
    {
      sb.append("Клан улучшен успешно");
      sb.append(getCursorY());
    }
    else if(code == 1)  sb.append("Нельзя улучшить клан");
    else if(code == 2)  sb.append("Популярность недостаточна для подъёма клана");
    else if(code == 3)  sb.append("Улучшите многие опоры");
    else if(code == 4)  sb.append("Уже самый высокий уровень, больше нельзя улучшить");
    else if(code == 5)  sb.append("У клана низкий уровень");
    else if(code == 6)  sb.append("3апас капитала достаточен");
    else if(code == 7)  sb.append("Держите в запасе достаточно оружия");
    else if(code == 8)  sb.append("Запас материала недостаточен");

    return sb;
  }

  /**
   * alert is a separate flag from alerted above; each has its own getter and setter.
   */
  public static boolean isAlert(){ return alert; }

  public static void    setAlert(boolean v){ alert = v; }

  public static byte    getSpare(){ return spare; }

  public static void    setSpare(byte v){ spare = v; }

}
