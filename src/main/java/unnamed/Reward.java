package unnamed;

/** A quiz question: filled by ServerPacketHandler.handleSkillTable, read by NpcQuestMenu. */
public final class Reward {

    public short id;
    public byte count;
    public String text;
    public String[] options;

    public Reward(final short id, final byte count, final String text, final String[] options) {
        this.id = id;
        this.count = count;
        this.text = text;
        this.options = options;
    }
}
