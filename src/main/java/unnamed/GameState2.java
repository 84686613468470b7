/*
 * Holds shared list and selection state in static fields, centred on three parallel arrays indexed
 * by position, where kinds decides for each slot whether its data sits in buffs or in items.
 * getEntryName, setEntryName, findReadyIndex and removeAt all walk or edit these arrays by that
 * rule, and count says how many positions are live. Five snapshot groups (pending, hold, temp,
 * save, lane) each keep one kind, one CharacterData and one RecordData, set through setters and
 * copied back into a chosen position by the matching restore method. The remaining fields are
 * plain flags and numbers.
 */
package unnamed;

public final class GameState2
{
  private static boolean paused;
  private static byte mode = -1;
  private static String[] labels;
  private static byte[] levels;
  private static boolean dirty;
  private static byte cursor = -1;
  private static boolean loaded;
  /**
   * Starts at -1, so loops bounded by count run no iterations until reset or setCount gives it a
   * real value.
   */
  private static byte count = -1;
  /**
   * kinds, buffs and items are parallel: position i in each describes the same entry, and all
   * three must be at least count long.
   */
  private static byte[] kinds;
  private static CharacterData[] buffs;
  private static RecordData[] items;
  private static boolean fading;
  private static byte pendingResult = -1;
  private static byte pendingKind = -1;
  /**
   * The pending, hold, temp, save and lane objects have setters but no getters; only the matching
   * restore method reads them back.
   */
  private static CharacterData pendingBuff;
  private static RecordData pendingItem;
  private static boolean busy;
  private static byte hold = -1;
  private static byte holdKind = -1;
  private static CharacterData holdBuff;
  private static RecordData holdItem;
  private static int timer = -1;
  private static boolean shown;
  private static byte lastKey = -1;
  private static boolean focused;
  private static byte prevKey = -1;
  private static byte tempKind = -1;
  private static CharacterData tempBuff;
  private static RecordData tempItem;
  private static boolean active;
  private static byte step = -1;
  private static String title;
  private static byte anchor = -1;
  private static boolean visible;
  private static byte depth = -1;
  private static byte saveKind = -1;
  private static CharacterData saveBuff;
  private static RecordData saveItem;
  private static boolean ready;
  private static byte readyIndex = -1;
  private static CharacterData readyBuff;
  private static RecordData readyItem;
  private static int score = -1;
  private static boolean flipped;
  private static byte lane = -1;
  private static byte laneKind = -1;
  private static CharacterData laneBuff;
  private static RecordData laneItem;
  private static int offset = -1;
  private static boolean locked;
  private static byte lives = -1;
  private static int elapsed = -1;
  private static boolean painted;
  private static byte alpha = -1;
  private static byte beta = -1;
  private static int gamma = -1;
  /**
   * Unlike most byte fields here, this one starts at 0, not -1.
   */
  private static byte selectedIndex;

  public static boolean isPaused(){ return paused; }

  public static void setPaused(boolean v){ paused = v; }

  public static byte getMode(){ return mode; }

  public static void setMode(byte v){ mode = v; }

  public static String[] getLabels(){ return labels; }

  public static void setLabels(String[] v){ labels = v; }

  public static byte[] getLevels(){ return levels; }

  public static void setLevels(byte[] v){ levels = v; }

  public static boolean isDirty(){ return dirty; }

  public static void setDirty(boolean v){ dirty = v; }

  public static byte getCursor(){ return cursor; }

  public static void setCursor(byte v){ cursor = v; }

  public static boolean isLoaded(){ return loaded; }

  public static void setLoaded(boolean v){ loaded = v; }

  public static byte getCount(){ return count; }

  public static void setCount(byte v){ count = v; }

  public static byte[] getKinds(){ return kinds; }

  public static void setKinds(byte[] v){ kinds = v; }

  public static CharacterData[] getBuffs(){ return buffs; }

  public static void setBuffs(CharacterData[] v){ buffs = v; }

  public static RecordData[] getItems(){ return items; }

  public static void setItems(RecordData[] v){ items = v; }

  // Entries of kind 0 or 1 live in buffs, all other kinds in items.
  public static String getEntryName(byte pos)
  {
    byte k = kinds[pos];

    if(k == 0 || k == 1)
      return buffs[pos].name;
    else
      return items[pos].label;
  }

  /**
   * Empties the list by setting count to 0 and dropping all three arrays. New arrays must be
   * installed through the setters before any index-based method runs, or the array access throws.
   */
  public static void reset(){ count = 0; kinds = null; buffs = null; items = null; }

  public static boolean isFading(){ return fading; }

  public static void setFading(boolean v){ fading = v; }

  public static byte getPendingResult(){ return pendingResult; }

  public static void setPendingResult(byte v){ pendingResult = v; }

  public static void setPendingKind(byte v){ pendingKind = v; }

  public static void setPendingBuff(CharacterData v){ pendingBuff = v; }

  public static void setPendingItem(RecordData v){ pendingItem = v; }

  public static boolean isBusy(){ return busy; }

  public static void setBusy(boolean v){ busy = v; }

  public static byte getHold(){ return hold; }

  public static void setHold(byte v){ hold = v; }

  public static void setHoldKind(byte v){ holdKind = v; }

  public static void setHoldBuff(CharacterData v){ holdBuff = v; }

  public static void setHoldItem(RecordData v){ holdItem = v; }

  public static int getTimer(){ return timer; }

  public static void setTimer(int v){ timer = v; }

  public static boolean isShown(){ return shown; }

  public static void setShown(boolean v){ shown = v; }

  public static byte getLastKey(){ return lastKey; }

  public static void setLastKey(byte v){ lastKey = v; }

  public static boolean isFocused(){ return focused; }

  public static void setFocused(boolean v){ focused = v; }

  public static byte getPrevKey(){ return prevKey; }

  public static void setPrevKey(byte v){ prevKey = v; }

  public static void setTempKind(byte v){ tempKind = v; }

  public static void setTempBuff(CharacterData v){ tempBuff = v; }

  public static void setTempItem(RecordData v){ tempItem = v; }

  public static boolean isActive(){ return active; }

  public static void setActive(boolean v){ active = v; }

  public static byte getStep(){ return step; }

  public static void setStep(byte v){ step = v; }

  public static String getTitle(){ return title; }

  public static void setTitle(String v){ title = v; }

  /**
   * Decrements count first, then shifts later entries down one place in all three arrays
   * regardless of kind, so buffs and items stay aligned with kinds. For count 5 and idx 2, count
   * becomes 4 and positions 3 and 4 move to 2 and 3; the old entry at 4 remains beyond count.
   */
  public static void removeAt(byte idx)
  {
    count -= 1;
    for(byte i = idx; i < count; i++)
    {
      kinds[i] = kinds[i + 1];
      buffs[i] = buffs[i + 1];
      items[i] = items[i + 1];
    }
  }

  /**
   * Writes the temp snapshot back into position idx: always the kind, then the buff for kinds 0
   * and 1 or the item for any other kind. The other array keeps whatever it already held at idx.
   */
  public static void restoreTemp(byte idx)
  {
    kinds[idx] = tempKind;
    if(tempKind == 0 || tempKind == 1)
      buffs[idx] = tempBuff;
    else
      items[idx] = tempItem;
  }

  /**
   * Same rule as restoreTemp, using the save snapshot.
   */
  public static void restoreSave(byte idx)
  {
    kinds[idx] = saveKind;
    if(saveKind == 0 || saveKind == 1)
      buffs[idx] = saveBuff;
    else
      items[idx] = saveItem;
  }

  /**
   * Same rule as restoreTemp, using the lane snapshot.
   */
  public static void restoreLane(byte idx)
  {
    kinds[idx] = laneKind;
    if(laneKind == 0 || laneKind == 1)
      buffs[idx] = laneBuff;
    else
      items[idx] = laneItem;
  }

  /**
   * Renames the object stored at idx in place, so every other reference to that same CharacterData
   * or RecordData sees the new name. A null entry at idx makes the field write throw.
   */
  public static void setEntryName(byte idx, String name)
  {
    byte k = kinds[idx];

    if(k == 0 || k == 1)
      buffs[idx].name = name;
    else
      items[idx].label = name;
  }

  /**
   * Same rule as restoreTemp, using the hold snapshot.
   */
  public static void restoreHold(byte idx)
  {
    kinds[idx] = holdKind;
    if(holdKind == 0 || holdKind == 1)
      buffs[idx] = holdBuff;
    else
      items[idx] = holdItem;
  }

  /**
   * Same rule as restoreTemp, using the pending snapshot.
   */
  public static void restorePending(byte idx)
  {
    kinds[idx] = pendingKind;
    if(pendingKind == 0 || pendingKind == 1)
      buffs[idx] = pendingBuff;
    else
      items[idx] = pendingItem;
  }

  public static boolean isVisible(){ return visible; }

  public static void setVisible(boolean v){ visible = v; }

  public static byte getDepth(){ return depth; }

  public static void setDepth(byte v){ depth = v; }

  public static void setSaveKind(byte v){ saveKind = v; }

  public static void setSaveBuff(CharacterData v){ saveBuff = v; }

  public static void setSaveItem(RecordData v){ saveItem = v; }

  public static boolean isReady(){ return ready; }

  public static void setReady(boolean v){ ready = v; }

  public static byte getReadyIndex(){ return readyIndex; }

  public static void setReadyIndex(byte v){ readyIndex = v; }

  public static CharacterData getReadyBuff(){ return readyBuff; }

  public static void setReadyBuff(CharacterData v){ readyBuff = v; }

  public static RecordData getReadyItem(){ return readyItem; }

  public static void setReadyItem(RecordData v){ readyItem = v; }

  /**
   * Returns true only when ready is set and readyIndex is neither 0 nor 1, so ready with
   * readyIndex -1 or 2 gives true. When ready is false, the index is not examined.
   */
  public static boolean hasPendingTarget()
  {
    if(ready)
    {
      if(readyIndex == 0 || readyIndex == 1) return false;
      return true;
    }
    return false;
  }

  public static int getScore(){ return score; }

  public static void setScore(int v){ score = v; }

  public static boolean isFlipped(){ return flipped; }

  public static void setFlipped(boolean v){ flipped = v; }

  public static byte getLane(){ return lane; }

  public static void setLane(byte v){ lane = v; }

  public static void setLaneKind(byte v){ laneKind = v; }

  public static void setLaneBuff(CharacterData v){ laneBuff = v; }

  public static void setLaneItem(RecordData v){ laneItem = v; }

  public static int getOffset(){ return offset; }

  public static void setOffset(int v){ offset = v; }

  /**
   * Scans positions 0 to count - 1 in order. It returns the first position whose buff has isActive
   * set (kinds 0 and 1) or whose item has enabled set (other kinds), and -1 when none match or
   * count is 0 or less. For kinds {2, 0}, with the item disabled and the buff active, it returns
   * 1.
   */
  public static byte findReadyIndex()
  {
    for(byte i = 0; i < count; i++)
    {
      byte k = kinds[i];
      if(k == 0 || k == 1)
      {
        if(buffs[i].isActive) return i;
      }
      else if(items[i].enabled)
        return i;
    }
    return -1;
  }

  public static byte getAnchor(){ return anchor; }

  public static void setAnchor(byte v){ anchor = v; }

  public static boolean isLocked(){ return locked; }

  public static void setLocked(boolean v){ locked = v; }

  public static byte getLives(){ return lives; }

  public static void setLives(byte v){ lives = v; }

  public static boolean isPainted(){ return painted; }

  public static void setPainted(boolean v){ painted = v; }

  public static byte getAlpha(){ return alpha; }

  public static void setAlpha(byte v){ alpha = v; }

  public static byte getBeta(){ return beta; }

  public static void setBeta(byte v){ beta = v; }

  public static int getElapsed(){ return elapsed; }

  public static void setElapsed(int v){ elapsed = v; }

  public static int getGamma(){ return gamma; }

  public static void setGamma(int v){ gamma = v; }

  public static byte getSelectedIndex(){ return selectedIndex; }

  public static void setSelectedIndex(byte v){ selectedIndex = v; }

}
