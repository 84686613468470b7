package unnamed;

public final class CharStats {
  public byte kind = 1;
  public byte race = 2;
  public byte sex;
  public short money;
  public byte grade;
  public short attack;
  public short defense;
  public short agility;
  public short charm;
  public short luck;
  public short strength;
  public short intellect;
  public short spirit;
  public short vitality;
  public short resist;
  public short hit;
  public short dodge;
  public short crit;
  public short fame;
  public short reputation;
  public byte tier;
  public int honor;
  public int exp;
  public int points;
  public int honorPoints;
  // HP / MP gained per hit in battle; the server does not send them (readDetails skips unknown bytes)
  public byte hpPerHit;
  public byte mpPerHit;

  /**
   * Grades above 4 read as 4. Lower or negative grades are returned unchanged.
   */
  public final byte capLevel() {
    if (grade > 4)
      return 4;
    return grade;
  }

  // reads the byte as unsigned
  public final void setDFromByte(byte b) {
    int val = b;
    if (b < 0)
      val += 256;
    money = (short) val;
  }

  /**
   * Both values are added onto the totals, not stored in place of them.
   */
  public final void addPoints(int points, int exp) {
    this.points += points;
    this.exp += exp;
  }

  /**
   * This changes exp. The money field set by setDFromByte is not touched.
   */
  public final void addMoney(int money) {
    this.exp += money;
  }

  // exp holds the money (see addMoney)
  public final void setMoney(int money) {
    this.exp = money;
  }
}
