/*
 * Holds the fields of one item definition and turns its stat entries into display text. describe
 * walks statKinds in order and, for each kind it shows, pulls a number from statValues through
 * getStatValue, which picks the row by entry index and the column by level. Each shown line begins
 * with a "/m" marker, so the result is a run of such lines, or an empty string when nothing
 * qualifies. statKinds, statModes and statValues are read as parallel arrays keyed by the same
 * entry index.
 */
package unnamed;

public final class ItemStats {

    public short itemId;
    public String itemName;
    public String description;
    public byte minLevel;
    public byte weight;
    public byte slotType;
    public byte classType;
    public short price;
    public byte stackLimit;
    public short targetType;

    public byte[] statKinds;
    public byte statCount;
    public byte[] statModes;
    public byte valueCount;
    public short[][] statValues;
    public byte attackType;
    public byte cooldown;
    public byte[] levelReqs;
    public byte reqStat;
    public byte reqLevel;
    public byte[] bonusA;
    public byte[] bonusB;
    public short[] extraA;
    public short[] extraB;
    public byte[] flagsA;
    public byte flagsB;
    public short[] thresholdA;
    public byte[] flagsC;
    public short[] thresholdB;
    public byte flagsD;
    public byte flagsE;
    public short bonusRange;

    // Stat label strings, indexed by stat kind - 1
    private static final String[] STAT_LABELS = {
            "HP",                                               // 1
            "Макс. НР %",                                       // 2
            "MP",                                               // 3
            "Макс. МР",                                         // 4
            "Сила",                                             // 5
            "Ловкость",                                         // 6
            "Интеллект ",                                       // 7
            "Атака",                                            // 8
            "Точность ",                                        // 9
            "- ",                                               // 10
            "Минус НР %",                                       // 11
            "Mofang",                                           // 12
            "Минус МР",                                         // 13
            "Уклон ",                                           // 14
            "Скорость ",									    // 15
            "Точность навыков",                                 // 16
            "Mogong ",                                      // 17
            "Дополнительный опыт ",                             // 18
            "Дополнительные деньги ",							// 19
            "Восстановление НР",                                // 20
            "Восстановление МР",                                // 21
            "Восстановление НРМР",                              // 22
            "Игнорирование уклонов",                            // 23
            "Игнорирование защиты ",                            // 24
            "Сила",                                             // 25
            "Ловкость",                                         // 26
            "Интеллект ",	                                    // 27
            "Макс. % НР",                                       // 28
            "Макс. % МР",                                       // 29
            "Сила %",                                           // 30
            "Ловкость %",                                       // 31
            "Интеллект % ",                                       // 32
            "Атака %",                                          // 33
            "М. %",                                             // 34
            "Анти %",                                           // 35
            "Mofang %",                                         // 36
            "Уклон %",                                          // 37
            "Мо Гонг %",                                        // 38
            "Дополнительный Опыт %"                             // 39
    };

    /**
     * Builds the display text for the given level. Entries whose kind is outside 1..27 are
     * skipped, so only the first 27 labels are ever read even though the table holds more. A kind
     * of 25 to 27 is always shown as a bonus attribute with a percent sign, even when its value is
     * zero or negative.
     */
    public final String describe(int level) {
        final StringBuffer desc = new StringBuffer();

        for (byte x = 0; x < statKinds.length; x++) {
            if (statKinds[x] <= 0 || statKinds[x] > 27) {
                continue;
            }

            // Stat kinds 25–27: show as bonus attributes
            if (statKinds[x] >= 25 & statKinds[x] <= 27) {
                desc.append("/m");
                desc.append("Дополнительные атрибуты ");
                desc.append(STAT_LABELS[statKinds[x] - 1]);
                desc.append(getStatValue(x, level));
                desc.append("%");
                continue;
            }

            // A kind-1 entry with mode 1 on an item whose targetType is 1 is shown as extra
            // damage; like the bonus case above, it bypasses the positive-value check below.
            if (targetType == 1 & statModes[x] == 1 & statKinds[x] - 1 == 0) {
                desc.append("/m");
                desc.append("Дополнительные повреждения ");
                desc.append(getStatValue(x, level));
                continue;
            }

            final short val;
            // Any other entry is dropped when its value is zero or negative.
            if ((val = getStatValue(x, level)) <= 0) {
                continue;
            }

            final String label = STAT_LABELS[statKinds[x] - 1];
            desc.append("/m");
            // Mode 1 selects the reducing wording and any other mode the increasing one;
            // targetType 1 names the enemy, any other value the wearer.
            desc.append(statModes[x] == 1 ? "Уменьшение " : "Увеличение ");
            desc.append(targetType == 1 ? "Враг " : "Собственный ");
            desc.append(label);
            desc.append(val);
        }

        return desc.toString();
    }

    /**
     * Clamps only from above: an index past the last row uses the last row, and a level past the
     * last column uses the last column, so with a row of 3 values level 5 reads index 2. Rows may
     * differ in length, since the level is clamped against the chosen row.
     */
    private short getStatValue(int index, int level) {
        if (index >= statValues.length) {
            index = statValues.length - 1;
        }
        if (level >= statValues[index].length) {
            level = statValues[index].length - 1;
        }
        return statValues[index][level];
    }
}
