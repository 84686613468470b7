/*
 * Decodes fixed-layout binary records from a RecordReader into item, character, equipment, slot
 * and record objects, and encodes the equipment layout back. Each reader takes fields strictly in
 * sequence from the reader's current position, so the order of reads is the format, and values
 * read and discarded keep later fields aligned. writeFrame mirrors readFrame field for field,
 * copying ByteCodec output into the target's data array at its offset.
 */
package unnamed;

public final class StructCodec {
   /**
    * Reads only the id and quality; the new record's other fields keep their defaults.
    */
   public static ItemRecord readHeader(RecordReader reader) {
      ItemRecord record = new ItemRecord();
      record.id = reader.readShort();
      record.quality = reader.readByte();
      return record;
   }

   /**
    * Reads level, a dropped short, three stat bytes, slot, a dropped byte, three extra bytes,
    * flags, a dropped byte, rank and three cooldown shorts, in that order.
    */
   public static ItemRecord readBody(RecordReader reader) {
      ItemRecord record = new ItemRecord();
      record.level = reader.readByte();
      reader.readShort();
      byte[] stats = new byte[3];

      for(byte i = 0; i < 3; i = (byte)(i + 1)) {
         stats[i] = reader.readByte();
      }

      record.stats = stats;
      record.slot = reader.readByte();
      reader.readByte();
      byte[] extras = new byte[3];

      for(byte i = 0; i < 3; i = (byte)(i + 1)) {
         extras[i] = reader.readByte();
      }

      record.extras = extras;
      record.flags = reader.readByte();
      reader.readByte();
      record.rank = reader.readByte();
      short[] cooldowns = new short[3];

      for(byte i = 0; i < 3; i = (byte)(i + 1)) {
         cooldowns[i] = reader.readShort();
      }

      record.cooldowns = cooldowns;
      return record;
   }

   /**
    * Discarded reads mark gaps in the layout, and removing any of them would shift every later
    * field. The d value goes through setDFromByte and the money through addMoney instead of direct
    * assignment.
    */
   public static CharStats readDetails(RecordReader reader) {
      CharStats stats = new CharStats();
      stats.kind = reader.readByte();
      stats.race = reader.readByte();
      reader.readByte();
      stats.sex = reader.readByte();
      stats.setDFromByte(reader.readByte());
      stats.grade = reader.readByte();
      stats.attack = reader.readShort();
      stats.defense = reader.readShort();
      stats.agility = reader.readShort();
      reader.readShort();
      reader.readShort();
      reader.readShort();
      stats.charm = reader.readShort();
      stats.luck = reader.readShort();
      stats.strength = reader.readShort();
      stats.intellect = reader.readShort();
      stats.spirit = reader.readShort();
      stats.vitality = reader.readShort();
      stats.resist = reader.readShort();
      stats.hit = reader.readShort();
      stats.dodge = reader.readShort();
      stats.crit = reader.readShort();
      stats.fame = reader.readShort();
      reader.readShort();
      reader.readByte();
      reader.readByte();
      stats.reputation = reader.readByte();
      stats.tier = reader.readByte();
      // skip two unused bytes
      reader.offset += 2;
      stats.addMoney(reader.readInt());
      stats.points = reader.readInt();
      stats.honor = reader.readInt();
      return stats;
   }

   /**
    * The rank byte is both stored and used to choose which two item fields the following pair of
    * shorts fills: 1 gives level and attack, 2 gives defense and speed, and 3 gives exp and mana.
    */
   public static EquipmentItem readFrame(RecordReader reader) {
      EquipmentItem item = new EquipmentItem();
      item.itemId = reader.readShort();
      byte rank = reader.readByte();
      item.rank = rank;
      item.kind = reader.readByte();
      item.flags = reader.readByte();
      item.subType = reader.readByte();
      item.setState(reader.readShort());
      // the rank decides which pair of values follows
      if(rank == 0) {
         // Rank 0 consumes the pair without storing it. A rank outside 0 to 3 reads no pair at
         // all, so every remaining field is taken from two shorts earlier in the stream.
         reader.readShort();
         reader.readShort();
      } else if(rank == 1) {
         item.level = reader.readShort();
         item.attack = reader.readShort();
      } else if(rank == 2) {
         item.defense = reader.readShort();
         item.speed = reader.readShort();
      } else if(rank == 3) {
         item.exp = reader.readShort();
         item.mana = reader.readShort();
      }

      item.extraBytes[0] = reader.readByte();
      item.extraBytes[1] = reader.readByte();
      byte[] skillIds = new byte[3];
      short[] skillLevels = new short[3];

      // Each of the three skills is an id byte immediately followed by its level short,
      // interleaved rather than stored as two separate runs.
      for(byte i = 0; i < 3; i = (byte)(i + 1)) {
         byte skillId = reader.readByte();
         short skillLevel = reader.readShort();
         skillIds[i] = skillId;
         skillLevels[i] = skillLevel;
      }

      item.skillIds = skillIds;
      item.skillLevels = skillLevels;
      item.grade = reader.readByte();
      item.coins = reader.readInt();
      return item;
   }

   /**
    * Copies the whole array at the target's current offset and then advances the offset by the
    * array length; System.arraycopy throws if data has too little room left.
    */
   private static void writeBytes(byte[] bytes, RecordReader target) {
      System.arraycopy(bytes, 0, target.data, target.offset, bytes.length);
      target.offset += bytes.length;
   }

   public static void writeFrame(EquipmentItem item, RecordReader target) {
      writeBytes(ByteCodec.shortToBytes(item.itemId), target);
      byte rank = item.rank;
      writeBytes(ByteCodec.byteToBytes(rank), target);
      byte kind = item.kind;
      writeBytes(ByteCodec.byteToBytes(kind), target);
      writeBytes(ByteCodec.byteToBytes(item.flags), target);
      writeBytes(ByteCodec.byteToBytes(item.subType), target);
      writeBytes(ByteCodec.shortToBytes(item.state), target);
      // Mirrors readFrame: rank 0 writes two zero shorts where readFrame discards the pair, and
      // ranks outside 0 to 3 write no pair.
      if(rank == 0) {
         writeBytes(ByteCodec.shortToBytes((short)0), target);
         writeBytes(ByteCodec.shortToBytes((short)0), target);
      } else if(rank == 1) {
         writeBytes(ByteCodec.shortToBytes(item.level), target);
         writeBytes(ByteCodec.shortToBytes(item.attack), target);
      } else if(rank == 2) {
         writeBytes(ByteCodec.shortToBytes(item.defense), target);
         writeBytes(ByteCodec.shortToBytes(item.speed), target);
      } else if(rank == 3) {
         writeBytes(ByteCodec.shortToBytes(item.exp), target);
         writeBytes(ByteCodec.shortToBytes(item.mana), target);
      }

      // Writes all of extraBytes, whereas readFrame fills only its first two entries.
      writeBytes(item.extraBytes, target);
      byte[] skillIds = item.skillIds;
      short[] skillLevels = item.skillLevels;

      // The loop runs over skillIds.length and indexes skillLevels with the same counter, so
      // skillLevels needs at least as many entries.
      for(byte i = 0; i < skillIds.length; i = (byte)(i + 1)) {
         writeBytes(ByteCodec.byteToBytes(skillIds[i]), target);
         writeBytes(ByteCodec.shortToBytes(skillLevels[i]), target);
      }

      writeBytes(ByteCodec.byteToBytes(item.grade), target);
      writeBytes(ByteCodec.intToBytes(item.coins), target);
   }

   /**
    * Skips five bytes and keeps only the kind short.
    */
   public static Slot readSummary(RecordReader reader) {
      Slot slot = new Slot();
      reader.readByte();
      reader.readByte();
      reader.readByte();
      reader.readByte();
      reader.readByte();
      slot.kind = reader.readShort();
      return slot;
   }

   public static CharacterData readRecord(RecordReader reader) {
      CharacterData data = new CharacterData();
      data.name = reader.readUtfString();
      data.classId = reader.readByte();
      data.level = reader.readInt();
      data.experience = reader.readInt();
      data.raceId = reader.readByte();
      data.subRace = reader.readByte();
      data.faction = reader.readByte();
      data.titleId = reader.readByte();
      data.zoneId = reader.readByte();
      data.gearSlot = reader.readByte();
      data.petSlot = reader.readByte();
      // A flag is true only when its byte is exactly 1; 0 or any other value gives false.
      data.isActive = reader.readByte() == 1;
      data.isLocked = reader.readByte() == 1;
      return data;
   }

   /**
    * Each short from level to duration is followed by one dropped byte, cooldown is followed by
    * two before range, and a last byte is consumed after tier.
    */
   public static RecordData readTrailer(RecordReader reader) {
      RecordData data = new RecordData();
      data.label = reader.readUtfString();
      data.kind = reader.readByte();
      data.count = reader.readInt();
      data.value = reader.readInt();
      data.level = reader.readShort();
      reader.readByte();
      data.minLevel = reader.readShort();
      reader.readByte();
      data.maxLevel = reader.readShort();
      reader.readByte();
      data.cost = reader.readShort();
      reader.readByte();
      data.duration = reader.readShort();
      reader.readByte();
      data.cooldown = reader.readShort();
      reader.readByte();
      reader.readByte();
      data.range = reader.readShort();
      data.enabled = reader.readByte() == 1;
      data.tier = reader.readByte();
      reader.readByte();
      return data;
   }
}
