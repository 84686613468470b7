/*
 * Decodes server reply packets and writes their contents into the client's shared static state:
 * PlayerState, GameState, GameData, ClanData, BattleScreen, MapScreen and other holders. Each
 * public handler gets a status byte, either as a parameter or from the RecordReader's type, and
 * often a RecordReader already positioned at the payload. It reads fields strictly in wire order
 * and usually ends by setting a boolean on the target holder, which other code can poll. Many
 * handlers first call markReceived, which stores the arrival and its status byte in public static
 * fields. Fields are read one after another, so each conditional or skipped read must match the
 * sender's layout exactly, or every later field is decoded from the wrong bytes.
 */
package unnamed;

import com.evrabex.tumo2.Tumo2MIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ServerPacketHandler {
    /**
     * Set to true by markReceived and never cleared in this class, so code that polls it has to
     * reset it itself before waiting for the next reply.
     */
    public static boolean received = false;
    /**
     * Holds the status byte passed to the latest markReceived call, so it keeps the result code of
     * the last reply that called markReceived, whichever handler that was.
     */
    public static byte lastOpcode;
    /**
     * A byte counter, so incrementCounters wraps it from 127 to -128 rather than growing without
     * bound.
     */
    private static byte messageSeq;
    /**
     * Int counter that incrementCounters advances together with messageSeq. Unlike messageSeq it
     * does not wrap at byte range.
     */
    public static int eventCount = 0;

    /**
     * On status 0 reads a short row count and then, per row, a signed short, an unsigned short, a
     * UTF string and an ASCII string, followed by seven trailing UTF strings. On status 1 reads
     * one error string. Any other status reads nothing beyond markReceived. A negative count makes
     * the array allocation throw NegativeArraySizeException before any state changes.
     */
    public static void handleFriendList(byte status, RecordReader reader) {
        markReceived(status);
        if (status == 0) {
            short num = reader.readShort();
            int[] friends = new int[num];
            int[] iconsQueue = new int[num];
            String[] names = new String[num];
            String[] status_messages = new String[num];
            for (int i = 0; i < num; i++) {
                // readShort sign-extends into the int array while the next field uses
                // readUnsignedShort. The wire bytes FF FF therefore give -1 here but 65535 in
                // iconsQueue.
                friends[i] = reader.readShort();
                iconsQueue[i] = reader.readUnsignedShort();
                names[i] = reader.readUtfString();
                status_messages[i] = reader.readAsciiString();
            }
            // The four parallel arrays land in AccountForm under different names. Short ids go to
            // rowIds, ASCII strings to hosts, UTF names to rowLabels and unsigned shorts to
            // hostPorts. Index i in each array belongs to the same row.
            AccountForm.getInstance().rowIds = friends;
            AccountForm.getInstance().hosts = status_messages;
            AccountForm.getInstance().rowLabels = names;
            AccountForm.getInstance().hostPorts = iconsQueue;
            String urlPrex = reader.readUtfString();
            ScreenUtil.urlPrefix = urlPrex;
            String urlHost = reader.readUtfString();
            ScreenUtil.urlHost = urlHost;
            // These four UTF strings are read and discarded only to advance the reader. lastText
            // is the seventh string after the rows, so removing any of these reads would store the
            // wrong text.
            reader.readUtfString();
            reader.readUtfString();
            reader.readUtfString();
            reader.readUtfString();
            String lastText = reader.readUtfString();
            ScreenUtil.lastText = lastText;
            return;
        }
        if (status == 1) {
            String errorText = reader.readUtfString();
            AccountForm.getInstance().errorText = errorText;
        }
    }

    public static void handleAckFriend(byte status) {
        markReceived(status);
    }

    /**
     * Status 0 carries a character list: a short count, then per character an int id, three shorts
     * and a UTF name, stored into AccountForm's static arrays. Non-zero statuses read no payload.
     */
    public static void handleMapLayout(byte status, RecordReader reader) {
        markReceived(status);
        if (status == 0) {
            short count = reader.readShort();
            int[] characterIds = new int[count];
            short[] classGroups = new short[count];
            short[] classVariants = new short[count];
            short[] levels = new short[count];
            String[] names = new String[count];
            for (byte i = 0; i < count; i++) {
                characterIds[i] = reader.readInt();
                classGroups[i] = reader.readShort();
                classVariants[i] = reader.readShort();
                levels[i] = reader.readShort();
                names[i] = reader.readUtfString();
            }
            AccountForm.characterIds = characterIds;
            AccountForm.classGroups = classGroups;
            AccountForm.classVariants = classVariants;
            AccountForm.levels = levels;
            AccountForm.nicknames = names;
        }
        // loginResult and loginReady are written for every status, failures included. A waiting
        // login screen therefore wakes either way and must read loginResult to tell success from
        // error. loginReady is set last, after the arrays are in place.
        AccountForm.loginResult = status;
        AccountForm.loginReady = true;
    }

    public static void handleAckMap(byte status) {
        markReceived(status);
    }

    /**
     * Reads the whole player snapshot in a fixed order and ignores the status byte beyond
     * markReceived. The order is: profile, pet, 11 equipment frames, bag items, store items, entry
     * headers, cursor, mode, tab, category, four slot ids, buff summary, message, clan fields,
     * GameState4 fields, the optional ready block, seed and selected index. It then resets several
     * session flags and sends a flag packet.
     */
    public static void handleMapEnter(byte status, RecordReader reader) {
        markReceived(status);
        PlayerState me = PlayerState.getInstance();
        me.profile = StructCodec.readDetails(reader);
        me.pet = StructCodec.readDetails(reader);
        // Each call gives equipSlots a new 11-element array. handleRepairResult and
        // handleStageUpdate later index slots 0 to 10 without checks, so those handlers rely on
        // this having run first.
        me.equipSlots = new EquipmentItem[11];
        for (byte i = 0; i < 11; i++) {
            me.equipSlots[i] = StructCodec.readFrame(reader);
        }
        // bagItems and storeItems are not reallocated here. Frames are written into the existing
        // arrays, so their capacity must be at least the count byte read from the wire.
        me.bagCount = reader.readByte();
        if (me.bagCount > 0) {
            for (byte i = 0; i < me.bagCount; i++) {
                me.bagItems[i] = StructCodec.readFrame(reader);
            }
        }
        me.storeCount = reader.readByte();
        if (me.storeCount > 0) {
            for (byte i = 0; i < me.storeCount; i++) {
                me.storeItems[i] = StructCodec.readFrame(reader);
            }
        }
        me.entryCount = reader.readByte();

        // The header records are kept only long enough to copy their id and quality into
        // PlayerState's parallel entryIds and entryLevels arrays, which are sized from the same
        // count.
        ItemRecord[] entries = new ItemRecord[me.entryCount];
        me.entryIds = new short[me.entryCount];
        me.entryLevels = new byte[me.entryCount];
        if (me.entryCount > 0) {
            for (byte i = 0; i < me.entryCount; i++) {
                entries[i] = StructCodec.readHeader(reader);
                me.entryIds[i] = entries[i].id;
                me.entryLevels[i] = entries[i].quality;
            }
        }
        // Java evaluates method arguments left to right, so the first byte read becomes the first
        // argument of setCursor and the second byte the second.
        me.setCursor(reader.readByte(), reader.readByte());
        me.setTarget(-1, -1);
        me.mode = reader.readByte();
        me.setCurrentTab(reader.readShort());
        me.category = reader.readByte();

        me.slotIds = new short[4];
        for (byte i = 0; i < 4; i++) {
            me.slotIds[i] = reader.readShort();
        }
        // The slot 0 value just read from the wire is always overwritten from profile kind and
        // race: kind 1 with race 1 gives 1, kind 1 with another race gives 2, another kind with
        // race 1 gives 3, and anything else gives 4. Slots 1 to 3 keep their wire values.
        if (me.profile.kind == 1) {
            if (me.profile.race == 1) {
                me.slotIds[0] = 1;
            } else {
                me.slotIds[0] = 2;
            }
        } else {
            if (me.profile.race == 1) {
                me.slotIds[0] = 3;
            } else {
                me.slotIds[0] = 4;
            }
        }
        me.buff = StructCodec.readSummary(reader);
        String message = reader.readUtfString();
        me.message = message;

        ClanData.setState(reader.readShort());
        ClanData.setMessage(reader.readUtfString());
        ClanData.setRank(reader.readByte());
        GameState4.setDifficulty(reader.readByte());
        GameState4.setScore(reader.readInt());
        GameState4.setPlayerName(reader.readUtfString());
        // The ready block exists only when this byte is exactly 1. Its index then chooses the
        // layout: 0 or 1 are read as a record and any other value as a trailer. Reading the wrong
        // shape would misalign the seed and selected index that follow.
        byte ready = reader.readByte();
        GameState2.setReady(ready == 1);
        if (ready == 1) {
            byte readyIndex = reader.readByte();
            GameState2.setReadyIndex(readyIndex);
            if (readyIndex == 0 || readyIndex == 1) {
                GameState2.setReadyBuff(StructCodec.readRecord(reader));
            } else {
                GameState2.setReadyItem(StructCodec.readTrailer(reader));
            }
        }
        PlayerState.setSeed(reader.readShort());
        GameState2.setSelectedIndex(reader.readByte());
        // gold and gems are not separate wire fields. They copy profile.defense and
        // profile.agility, while zone and rank are reset to zero for the new map.
        me.gold = me.profile.defense;
        me.gems = me.profile.agility;
        me.zone = 0;
        me.rank = 0;
        MainCanvas.setShortValue((short) -1);
        PendingRequest.setBusy(false);
        // dayIndex is the id that other handlers compare with sender ids to recognise the local
        // player. The busy and lock flags set next are what handleRoomEnter later checks to decide
        // which screen to show.
        PacketSender.sendFlag(true, me.dayIndex);
        GameManager.setBusy(true);
        PlayerState player = PlayerState.getInstance();
        PlayerState.getInstance().isHidden = true;
        player.isLocked = true;
        GameManager.resetHelp();
    }

    public static void handleAckMapEnter(byte status) {
        markReceived(status);
    }

    /**
     * On status 0 applies a reward: new items go into the bag with log lines, experience, honor
     * and money are recorded in the history arrays, and the 11 equipment durability values are
     * refreshed. Other statuses change nothing but markReceived.
     */
    public static void handleRepairResult(byte status, RecordReader reader) {
        markReceived(status);
        if (status == 0) {
            PlayerState me = PlayerState.getInstance();

            // All item frames are read before any is added to the bag. The reader position then
            // depends only on the count, not on whether the bag accepts each item. The index byte
            // before each frame is read into add_numbers.
            byte count = reader.readByte();
            if (count > 0) {
                EquipmentItem[] add_items = new EquipmentItem[count];
                byte[] add_numbers = new byte[count];
                for (byte i = 0; i < count; i++) {
                    add_numbers[i] = reader.readByte();
                    add_items[i] = StructCodec.readFrame(reader);
                }
                for (byte i = 0; i < count; i++) {
                    if (me.logCount > 10) {
                        for (byte j = 0; j < me.logCount - 1; j++) {
                            me.logLines[j] = me.logLines[j + 1];
                            me.logLines[j + 1] = null;
                        }
                        if (me.logCount > 0) {
                            me.logCount--;
                        }
                    }
                    // addBagItem returns whether the item fitted. When it does and the bag now
                    // holds more than 37, a low-space line goes in before the item name from
                    // ShortStringCache. When it does not, only the bag-full line is logged.
                    if (me.addBagItem(add_items[i])) {
                        if (me.bagCount + 1 > 37) {
                            me.addLogLine("В рюкзаке мало места");
                        }
                        me.addLogLine(ShortStringCache.getString(add_items[i].itemId));
                    } else {
                        me.addLogLine("Рюкзак полон");
                    }
                }
            }

            // The reward history in skillExp, skillLevels and skillMax is a sliding window. Once
            // scrollPos passes 5, entries shift left by one and scrollPos drops. For example,
            // scrollPos 6 copies entries 1 to 5 into 0 to 4, drops to 5, writes the new reward at
            // 5 and ends back at 6.
            if (me.scrollPos > 5) {
                for (byte i = 0; i < me.scrollPos - 1; i++) {
                    me.skillExp[i] = 0;
                    me.skillExp[i] = me.skillExp[i + 1];

                    me.skillLevels[i] = 0;
                    me.skillLevels[i] = me.skillLevels[i + 1];

                    me.skillMax[i] = 0;
                    me.skillMax[i] = me.skillMax[i + 1];
                }
                me.scrollPos--;
            }
            // The first int is added to pet.points as a delta. The second int is the server's
            // total and replaces pet.points when they differ, so the local sum cannot drift from
            // the server's value.
            int exp = reader.readInt();
            me.pet.points += exp;
            me.skillExp[me.scrollPos] = exp;

            int exp2 = reader.readInt();
            if (exp2 != me.pet.points) {
                me.pet.points = exp2;
            }
            // The honor delta is stored in skillMax and the money delta, added through addMoney,
            // in skillLevels, both at the current scrollPos alongside the experience entry.
            short gold = reader.readShort();
            me.pet.honor += gold;
            me.skillMax[me.scrollPos] = gold;
            exp2 = reader.readInt();
            me.pet.addMoney(exp2);
            me.skillLevels[me.scrollPos] = exp2;
            // Reads 11 new durability values in slot order. A warning tip appears only for an
            // occupied slot (itemId above 0) whose value crosses a threshold on this update. For
            // example, 15 to 8 warns because it passes 10, 8 to 5 does not, and 3 to 0 warns
            // because it reaches 0. The non-short-circuit & gives the same result as && on these
            // booleans.
            for (byte i = 0; i < 11; i++) {
                short durability = me.equipSlots[i].state;
                short state = reader.readShort();
                me.equipSlots[i].setState(state);
                if (me.equipSlots[i].itemId > 0
                        && ((durability > 10 & state <= 10) || (durability > 0 & state <= 0))) {
                    StringBuffer buffer = new StringBuffer();
                    // Maps the slot index to a slot label. Indexes 5 and 6 share one ring label
                    // and 9 and 10 share one label, so two slots of each kind exist.
                    switch (i) {
                        case 0:
                            buffer.append("Оружие");
                            break;
                        case 1:
                            buffer.append("Шлем");
                            break;
                        case 2:
                            buffer.append("Броня");
                            break;
                        case 3:
                            buffer.append("Ботинки");
                            break;
                        case 4:
                            buffer.append("Перчатки ");
                            break;
                        case 5:
                            buffer.append("Кольцо");
                            break;
                        case 6:
                            buffer.append("Кольцо");
                            break;
                        case 7:
                            buffer.append("Ожерелье");
                            break;
                        case 8:
                            buffer.append("Крепление");
                            break;
                        case 9:
                            buffer.append("Сокровище");
                            break;
                        case 10:
                            buffer.append("Сокровище");
                    }
                    buffer.append(" Необходим срочный ремонт ");
                    MapScreen.addTip(buffer.toString());
                }
            }

            // Only the first history entry, with scrollPos still 0, sets maxStamina to 72 before
            // scrollPos advances past the entry just written.
            if (me.scrollPos == 0) {
                me.maxStamina = 72;
            }
            me.scrollPos++;
        }
    }

    /**
     * Tab and position are passed in already decoded rather than read here. A session type of 1,
     * which handleBattleEnd sets, is reset to -1 whatever the status.
     */
    public static void handleLoginResult(byte status, short tab, ByteTriple position) {
        markReceived(status);
        if (GameState3.getSessionType() == 1) {
            GameState3.setSessionType((byte) -1);
        }
        // On success the cursor, tab and mode are applied. If GameCanvas is not the displayed
        // screen it is made current with screen 6 and a pending repaint. If it is already shown,
        // the screen switches to 6 unless it is 5. Both paths reset lastAction to -1.
        if (status == 0) {
            PlayerState summary = PlayerState.getInstance();
            summary.setCurrentTab(tab);
            summary.setCursor(position.first, position.second);
            summary.mode = position.third;
            if (Tumo2MIDlet.display.getCurrent() != GameCanvas.getInstance()) {
                GameCanvas.lastAction = -1;
                GameManager.changeScreen(6);
                Tumo2MIDlet.display.setCurrent(GameCanvas.getInstance());
                GameLoop.repaintPending = true;
            } else if (GameManager.screen != 5) {
                GameCanvas.lastAction = -1;
                GameManager.changeScreen(6);
            }
            MapScreen.setPaused(false);
            // Clears the rare and temporary flag tables that handleRoomEnter filled from the
            // room's portal list, since they belong to the map being left.
            GameData.setFlagTable((byte[]) null);
            GameData.setLevelTable((byte[]) null);
            return;
        }
        // Statuses 1 to 5 all return to screen 1 with a tip. Status 1 shows its tip only when
        // TileMap is not ready, and any status above 5 changes nothing beyond the session-type
        // reset.
        if (status == 1) {
            GameManager.changeScreen(1);
            if (!TileMap.isReady()) {
                MapScreen.addTip("Попробуйте ещё раз, сервер не смог загрузить карту");
            }
            return;
        }
        if (status == 2) {
            GameManager.changeScreen(1);
            MapScreen.addTip("Попробуйте ещё раз");
            return;
        }
        if (status == 3) {
            GameManager.changeScreen(1);
            MapScreen.addTip("Прошло недостаточно времени, Вы все еще не можете войти на карту!");
            return;
        }
        if (status == 4) {
            GameManager.changeScreen(1);
            MapScreen.addTip("Карта для вас недоступна");
            return;
        }
        if (status == 5) {
            GameManager.changeScreen(1);
            MapScreen.addTip("Нельзя перейти на следующую карту \"Финикс\"");
        }
    }

    /**
     * Status 0 decodes the room contents through handleRoomEnter. Statuses 1 and 2 show a
     * two-second INFO alert, after which the display returns to GameLoop.display. TileMap's ready
     * flag is cleared for every status, including ones that show nothing.
     */
    public static void handleRoomNotice(byte status, RecordReader reader) {
        markReceived(status);
        if (status == 0) {
            PlayerState roomData = PlayerState.getInstance();
            handleRoomEnter(roomData, reader);
        } else if (status == 1) {
            Alert alert = AccountForm.getInstance().createAlert("Инфо",
                    "На карте неправельная цель", AlertType.INFO, 2000);
            Tumo2MIDlet.display.setCurrent(alert, GameLoop.display);
        } else if (status == 2) {
            Alert alert = AccountForm.getInstance().createAlert("Инфо",
                    "Карта полна, пожалуйста пробуйте ещё", AlertType.INFO, 2000);
            Tumo2MIDlet.display.setCurrent(alert, GameLoop.display);
        }
        TileMap.setReady(false);
    }

    /**
     * A positive error code becomes a tip. Codes 1 to 5 pick specific texts and any other positive
     * code uses the generic refusal text. Zero or a negative code shows nothing.
     */
    public static void handleAckRepair(byte error) {
        markReceived(error);
        if (error > 0) {
            StringBuffer alert = new StringBuffer();
            if (error == 1) {
                alert.append(" Вам отказали в разговоре, чат закрыт ");
            } else if (error == 2) {
                alert.append("Отказ в разговоре, этого чела нет в игре");
            } else if (error == 3) {
                alert.append("В разговоре отказано");
            } else if (error == 4) {
                alert.append("Вам запрещено разговаривать");
            } else if (error == 5) {
                alert.append(" У вас свадьба на текущей свадьбе! ");
            } else if (error == 5) {
                alert.append(" Вам нельзя общаться вы ненаходитесь в клане");
            } else {
                alert.append("В разговоре отказано");
            }
            MapScreen.addTip(alert.toString());
        }
    }

    /**
     * Does not call markReceived. All five fields are read before the sender check, so the reader
     * is fully consumed even when the message is dropped. Messages whose source id equals the
     * local player's dayIndex are not logged or shown.
     */
    public static void handleChatReceived(RecordReader reader) {
        byte messageType = reader.readByte();
        int sourceId = reader.readInt();
        String sender = reader.readUtfString();
        byte style = reader.readByte();
        String text = reader.readUtfString();
        if (sourceId == PlayerState.getInstance().dayIndex) {
            return;
        }
        MessageLog.addMessage(messageType, sourceId, sender, text, style, "");
        // Type 0 messages become tips, prefixed with the sender and a colon. They are suppressed
        // only when systemInfoSetting is non-zero and the sender equals the one name tested here.
        // All other types go to the chat panel.
        if (messageType == 0) {
            if (OptionsForm.systemInfoSetting == 0 || !sender.equals("Вызванный")) {
                MapScreen.addTipWithKind(new StringBuffer(String.valueOf(sender)).append(": ").append(text).toString(), style);
                return;
            }
            return;
        }
        MapScreen.addChatMessage(messageType, sender, text, style);
    }

    public static void handleAckRoom(byte status) {
        markReceived(status);
    }

    /**
     * Reads one player record in the same field layout as a buddy entry in handleRoomEnter. The
     * two unnamed bytes are skipped and the Clan is a fresh empty object. The record is read in
     * full even when updateKind is non-zero and only its id is used to remove the player.
     */
    public static void handleBattleStart(byte updateKind, RecordReader reader) {
        markReceived(updateKind);

        int type = reader.readInt();
        Clan character = new Clan();
        reader.readByte();
        reader.readByte();
        ByteTriple position = new ByteTriple();
        position.first = reader.readByte();
        position.second = reader.readByte();
        position.third = reader.readByte();
        String name = reader.readUtfString();
        byte kind = reader.readByte();
        byte race = reader.readByte();
        short level = reader.readShort();
        String title = reader.readUtfString();
        byte state = reader.readByte();
        byte mark = reader.readByte();
        byte rank = reader.readByte();
        if (updateKind == 0) {
            BuddyList.getInstance().add(type, character, position, name, kind, race, level, title, state, mark, rank);
            return;
        }
        BuddyList.getInstance().remove(type);
    }

    /**
     * The status is stored as the self slot whether or not a payload follows. On status 0 reads
     * stats, 11 equipment frames, the clan name, a timer byte, an ignored int, a name and a guild
     * rank byte. A rank of 1 adds a role byte that chooses record or trailer layout, as in
     * handleMapEnter's ready block. setNotifyEnabled runs last for every status.
     */
    public static void handleCardDetail(byte status, RecordReader reader) {
        markReceived(status);
        GameState.setSelfSlot(status);
        if (status == 0) {
            CharStats p = StructCodec.readDetails(reader);
            EquipmentItem[] items = new EquipmentItem[11];
            for (int i = 0; i < 11; i++) {
                items[i] = StructCodec.readFrame(reader);
            }
            String clanName = reader.readUtfString();
            GameState.setItems(items);
            GameState.setPlayerInfo(p);
            GameState.setClanName(clanName);
            GameState.setTimer(reader.readByte());
            reader.readInt();
            GameState.setPlayerName(reader.readUtfString());
            byte guildRank = reader.readByte();
            GameState.setGuildRank(guildRank);
            if (guildRank == 1) {
                byte clanRole = reader.readByte();
                GameState.setClanRole(clanRole);
                if (clanRole == 0 || clanRole == 1) {
                    GameState.setQuest(StructCodec.readRecord(reader));
                } else {
                    GameState.setServer(StructCodec.readTrailer(reader));
                }
            }
        }
        GameState.setNotifyEnabled(true);
    }

    public static void handleAckBattle(byte error) {
        markReceived(error);
    }

    public static void handleAckCard(byte status) {
        markReceived(status);
        GameState.setTargetIndex(status);
        GameState.setLocked(true);
    }

    /**
     * Payload order is pet first, then profile, the reverse of handleMapEnter. Swapping the two
     * reads would exchange the two stat blocks. setEnabled runs even on error, so a waiting screen
     * is released without new data.
     */
    public static void handlePlayerStats(byte error, RecordReader reader) {
        markReceived(error);
        if (error == 0) {
            CharStats p = StructCodec.readDetails(reader);
            PlayerState.getInstance().pet = p;
            p = StructCodec.readDetails(reader);
            PlayerState.getInstance().profile = p;
            PlayerState.getInstance().buff = StructCodec.readSummary(reader);
            PlayerState.getInstance().isHidden = true;
        }
        GameState.setEnabled(true);
    }

    /**
     * The status and the join flag are always stored. An entry is added to PlayerState only on
     * success with entryId above 3, so ids 0 to 3 are never added here.
     */
    public static void handleSkillUpdate(byte status, short entryId) {
        markReceived(status);
        GameState.setPendingCode(status);
        GameState.setCanJoin(true);
        if (entryId > 3 && status == 0) {
            PlayerState.getInstance().addEntry(entryId);
        }
    }

    /**
     * Every frame is stored in the quest list through copy(), not as the instance handed to the
     * bag. Kind 0 also adds each item to the bag and kind 1 removes bag items matching its id and
     * sub-type. Any other kind only fills the list.
     */
    public static void handleItemBatch(byte updateKind, RecordReader reader) {
        PlayerState me;
        markReceived(updateKind);
        byte itemCount = reader.readByte();
        EquipmentItem[] items = new EquipmentItem[itemCount];
        for (byte i = 0; i < itemCount; i++) {
            EquipmentItem it = StructCodec.readFrame(reader);

            switch (updateKind) {
                case 0:
                    me = PlayerState.getInstance();
                    me.addBagItem(it);
                    break;
                case 1:
                    PlayerState.getInstance().removeItemsById(it.itemId, it.subType);
                    break;
            }

            items[i] = it.copy();
        }
        GameData.setQuestList(items);
    }

    /**
     * The five fields are read for every status, so the reader is consumed even on error.
     * bonusPoints is set to 50 without any wire field.
     */
    public static void handleStatusUpdate(byte status, RecordReader reader) {
        markReceived(status);
        PlayerState me = PlayerState.getInstance();
        me.bonusPoints = 50;
        me.profile.sex = reader.readByte();
        me.pet.setDFromByte(reader.readByte());
        me.pet.attack = reader.readShort();
        me.pet.points = reader.readInt();
        me.profile.points = reader.readInt();
    }

    public static void handleAckStatus(byte error) {
        markReceived(error);
    }

    /**
     * The skill list is cleared before reading, so each packet replaces the list rather than
     * appending. Each entry is a short level, a UTF name and a byte rank. setTradeOpen runs after
     * the last entry is added.
     */
    public static void handleListUpdate(byte status, RecordReader reader) {
        markReceived(status);
        byte count = reader.readByte();
        GameState.clearSkills();
        byte i = 0;
        while (i < count) {
            CharacterInfo ch = new CharacterInfo();
            ch.level = reader.readShort();
            ch.name = reader.readUtfString();
            ch.rank = reader.readByte();
            GameState.addSkill(ch);
            i = (byte) (i + 1);
        }
        GameState.setTradeOpen(true);
    }

    /**
     * Three sections follow the status text: a kill count with that many short and byte pairs, a
     * death count with its pairs, and a single mixed-count byte. initKills and initDeaths run
     * before their add loops so the storage is sized first, and setFightOver comes last.
     */
    public static void handleTeamSetup(byte status, RecordReader reader) {
        markReceived(status);
        String statusText = reader.readUtfString();
        GameState.setStatusText(statusText);
        byte killCount = reader.readByte();
        GameState.initKills(killCount);
        byte i = 0;
        while (i < killCount) {
            GameState.addKill(reader.readShort(), reader.readByte());
            i = (byte) (i + 1);
        }
        byte deathCount = reader.readByte();
        GameState.initDeaths(deathCount);
        byte i2 = 0;
        while (i2 < deathCount) {
            GameState.addDeath(reader.readShort(), reader.readByte());
            i2 = (byte) (i2 + 1);
        }
        byte mixedCount = reader.readByte();
        GameState.setMixedCount(mixedCount);
        GameState.setFightOver(true);
    }

    public static void handleAckTeamSetup(byte status) {
        markReceived(status);
    }

    /**
     * Each entry's level short is present on the wire only when its learned byte is exactly 1.
     * Otherwise no bytes are read for it and level stays 0. Reading it for every entry would shift
     * all later entries.
     */
    public static void handleSkillList(byte status, RecordReader reader) {
        markReceived(status);
        GameState.clearAll();
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            short level = 0;
            int skillId = reader.readInt();
            String skillName = reader.readUtfString();
            byte learned = reader.readByte();
            if (learned == 1) {
                level = reader.readShort();
            }
            GameState.addEntry(skillId, skillName, learned, level);
        }
        GameState.setActive(true);
    }

    /**
     * Codes 0 to 3 each show one tip. Any other code shows nothing.
     */
    public static void handleFriendAddMsg(byte status) {
        markReceived(status);
        if (status == 0) {
            MapScreen.addTip("Друг успешно добавлен");
            return;
        }
        if (status == 1) {
            MapScreen.addTip("Нет таких игроков");
            return;
        }
        if (status == 2) {
            MapScreen.addTip(" Этот игрок Ваш друг ");
            return;
        }
        if (status == 3) {
            MapScreen.addTip("Нельзя  добавить больше друзей");
        }
    }

    public static void handleAckSkill(byte status) {
        markReceived(status);
    }

    /**
     * The leading int is skipped. The player name is put before one of two fixed texts, chosen by
     * whether the op byte is 0.
     */
    public static void handleChatMessage(byte skillOp, RecordReader reader) {
        markReceived(skillOp);
        reader.readInt();
        String playerName = reader.readUtfString();
        StringBuffer detail = new StringBuffer();
        detail.append(playerName);
        if (skillOp == 0) {
            detail.append("Yijiejinlan с Вами, от этой стадии идут Tianya");
        } else {
            detail.append("Enduanyijue с Вами, от всей прогулки Tianya");
        }
        MapScreen.addTip(detail.toString());
    }

    public static void handleAckChat(byte status) {
        markReceived(status);
        GameState.setSelectedSlot(status);
        GameState.setReady(true);
    }

    /**
     * The status comes from the reader's type rather than a parameter. The int is subtracted from
     * pet.points. Unless the battle screen (5) is active, the loop state becomes 2 and the screen
     * switches to 7.
     */
    public static void handleExpLoss(RecordReader reader) {
        markReceived(reader.type);
        int nexp = reader.readInt();
        PlayerState.getInstance().pet.points -= nexp;
        MapScreen.addTip(new StringBuffer("У вас отняли опыт за смерть: ").append(nexp).toString());
        if (GameManager.screen != 5) {
            GameLoop.setState(2);
            GameManager.changeScreen(7);
        }
    }

    /**
     * allocateQuests is called with the count before any addQuest, so storage is sized for the
     * frames that follow. setBusy marks the list complete.
     */
    public static void handleBuffList(byte error, RecordReader reader) {
        markReceived(error);
        byte count = reader.readByte();
        GameData.allocateQuests(count);
        for (int i = 0; i < count; i++) {
            EquipmentItem item = StructCodec.readFrame(reader);
            GameData.addQuest(item);
        }
        GameData.setBusy(true);
    }

    public static void handleAckBuff(byte status) {
        markReceived(status);
        GameData.setMode(status);
        GameData.setPaused(true);
    }

    public static void handleAckTeamLeave(byte status) {
        markReceived(status);
        GameData.setStage(status);
        GameData.setVisible(true);
    }

    /**
     * The optional field depends on the status: 5 carries a target id int, 0 and 7 carry a frame,
     * and others carry neither. The trailing gold int is read for every status, so it must come
     * after the optional field.
     */
    public static void handleSiegeUpdate(byte status, RecordReader reader) {
        markReceived(status);
        GameData.setSlot(status);
        if (status == 5) {
            GameData.setTargetId(reader.readInt());
        } else if (status == 0 || status == 7) {
            GameData.setCurrentQuest(StructCodec.readFrame(reader));
        }
        int gold = reader.readInt();
        GameData.setSelectedItem(gold);
        GameData.setActive(true);
    }

    public static void handleAckSiege(byte status) {
        markReceived(status);
        GameData.setRank(status);
        GameData.setHasReward(true);
    }

    public static void handleAckSiegeAlt(byte status) {
        markReceived(status);
        GameData.setBattleState(status);
        GameData.setInBattle(true);
    }

    /**
     * Does not call markReceived. Status 0 only shortens NetConfig.timeoutMs to 500. Any other
     * status shows a tip and returns to screen 1.
     */
    public static void handleExtraInvite(byte status) {
        if (status == 0) {
            NetConfig.timeoutMs = 500;
            return;
        }
        MapScreen.addTip("Вы получили другие приглашения, бой с NPC ");
        GameManager.changeScreen(1);
    }

    /**
     * Entries are read until the pre-read count reaches zero, replacing the list cleared first.
     * Kind 0 carries a name and a nickname. Any other kind carries a name, a second string and a
     * rank byte. Both kinds end with two groups of five 4-byte items (short id, byte quantity,
     * skipped byte), 40 bytes in all.
     */
    public static void handleQuestList(byte updateKind, RecordReader reader) {
        markReceived(updateKind);
        byte count = reader.readByte();
        GameData.clearEntries();
        while (count > 0) {
            count--;
            CharacterInfo ch = new CharacterInfo();
            ch.level = reader.readShort();
            byte kind = reader.readByte();
            if (kind == 0) {
                ch.name = reader.readUtfString();
                ch.nickname = reader.readUtfString();
                ItemStack[] firstGroup = new ItemStack[5];
                for (byte i = 0; i < 5; i++) {
                    short itemId = reader.readShort();
                    byte fQuantity = reader.readByte();
                    reader.readByte();
                    firstGroup[i] = new ItemStack(itemId, fQuantity);
                }
                ch.firstGroup = firstGroup;
                ItemStack[] secondGroup = new ItemStack[5];
                for (byte i = 0; i < 5; i++) {
                    short itemId = reader.readShort();
                    byte sQuantity = reader.readByte();
                    reader.readByte();
                    secondGroup[i] = new ItemStack(itemId, sQuantity);
                }
                ch.secondGroup = secondGroup;
                GameData.addEntry(ch);
                continue;
            }
            ch.name = reader.readUtfString();
            // The second string's meaning is known only after the rank byte that follows it. Rank
            // 1 stores it as clanName and any other rank as signature.
            String tmp = reader.readUtfString();
            ch.rank = reader.readByte();
            if (ch.rank == 1) {
                ch.clanName = tmp;
            } else {
                ch.signature = tmp;
            }
            ItemStack[] firstGroup = new ItemStack[5];
            for (byte i = 0; i < 5; i++) {
                short itemId = reader.readShort();
                byte fQuantity = reader.readByte();
                reader.readByte();
                firstGroup[i] = new ItemStack(itemId, fQuantity);
            }
            ch.firstGroup = firstGroup;
            ItemStack[] secondGroup = new ItemStack[5];
            for (byte i = 0; i < 5; i++) {
                short itemId = reader.readShort();
                byte sQuantity = reader.readByte();
                reader.readByte();
                secondGroup[i] = new ItemStack(itemId, sQuantity);
            }
            ch.secondGroup = secondGroup;
            GameData.addEntry(ch);
        }
        GameData.setLoaded(true);
    }

    public static void handleAckQuest(byte status) {
        markReceived(status);
        GameData.setSelectedIndex(status);
        GameData.setLocked(true);
    }

    /**
     * The three ints (money, experience, total experience) exist only on status 0. The cursor and
     * setReady are updated for every status.
     */
    public static void handleQuestReward(byte status, RecordReader reader) {
        markReceived(status);
        GameData.setCursor(status);
        if (status == 0) {
            int rewardMoney = reader.readInt();
            int rewardExp = reader.readInt();
            int totalExp = reader.readInt();
            GameData.setRewardMoney(rewardMoney);
            GameData.setRewardExp(rewardExp);
            GameData.setTotalExp(totalExp);
        }
        GameData.setReady(true);
    }

    public static void handleFlagUpdate(byte status, RecordReader reader) {
        markReceived(status);
        byte itemCount = reader.readByte();
        for (int i = 0; i < itemCount; i++) {
            short itemId = reader.readShort();
            byte flags = reader.readByte();
            // bit 7: rare, bit 6: temporary
            byte rare = (byte) ((flags & 0x80) == 128 ? 1 : 0);
            byte temporary = (byte) ((flags & 0x40) == 64 ? 1 : 0);
            GameData.setFlagAndLevel(itemId, rare, temporary);
            // When the updated item is the one MainCanvas currently holds, its two flags are
            // mirrored there so that screen matches the table.
            if (itemId == MainCanvas.getShortValue()) {
                MainCanvas.setFlagA(rare == 1);
                MainCanvas.setFlagB(temporary == 1);
            }
        }
    }

    /**
     * Only tier 0 has a payload: a points int, a level byte, a skill count, then per skill a short
     * id, a requirement count, a UTF name and that many requirement strings. The count comes
     * before the name on the wire. setAccepted runs for every tier.
     */
    public static void handleSkillTable(byte tier, RecordReader reader) {
        markReceived(tier);
        GameData.setTier(tier);
        if (tier == 0) {
            int points = reader.readInt();
            int level = reader.readByte();
            // The level byte is read as unsigned. A wire value of 0xC8 arrives as -56 and becomes
            // -56 + 256 = 200, so levels 128 to 255 survive.
            if (level < 0) {
                level += 256;
            }
            byte skillCount = reader.readByte();
            Reward[] rewards = new Reward[skillCount];
            for (byte i = 0; i < skillCount; i++) {
                short skillId = reader.readShort();
                byte requirementCount = reader.readByte();
                String skillName = reader.readUtfString();
                String[] requirements = new String[requirementCount];
                for (byte j = 0; j < requirementCount; j++) {
                    requirements[j] = reader.readUtfString();
                }
                rewards[i] = new Reward(skillId, requirementCount, skillName, requirements);
            }
            GameData.setScore(points);
            GameData.setTimer(level);
            GameData.setLevel(skillCount);
            GameData.setRewards(rewards);
        }
        GameData.setAccepted(true);
    }

    /**
     * On status 0 reads a slot count, then per slot a byte, an int and a short, each stored
     * through a setter keyed by index after allocateSlots sizes the table, then a final page int.
     * setFinished runs for every status.
     */
    public static void handleStatusTable(byte tie, RecordReader reader) {
        markReceived(tie);
        GameData.setKind(tie);
        if (tie == 0) {
            byte count = reader.readByte();
            GameData.allocateSlots(count);
            for (int i = 0; i < count; i++) {
                byte slotByte = reader.readByte();
                int slotInt = reader.readInt();
                short slotShort = reader.readShort();
                GameData.setSlotByte(i, slotByte);
                GameData.setSlotInt(i, slotInt);
                GameData.setSlotShort(i, slotShort);
            }
            int dayIndex = reader.readInt();
            GameData.setPage(dayIndex);
        }
        GameData.setFinished(true);
    }

    /**
     * Called by handleRoomNotice on status 0. Reads the player's tab, cursor and mode (skipping
     * three unnamed bytes), then the buddy list and then the portal list. Each list is a count
     * byte followed by records whose fields go into parallel arrays passed on in one setter call.
     * It ends by choosing whether to leave a battle or switch to the map screen.
     */
    private static void handleRoomEnter(PlayerState player, RecordReader reader) {
        BuddyList buddies = BuddyList.getInstance();
        player.world = new Clan();
        reader.readByte();
        reader.readByte();
        player.setCurrentTab(reader.readShort());
        reader.readByte();
        player.setCursor(reader.readByte(), reader.readByte());
        player.mode = reader.readByte();

        byte buddyCount = reader.readByte();
        int[] ids = new int[buddyCount];
        Clan[] clans = new Clan[buddyCount];
        ByteTriple[] positions = new ByteTriple[buddyCount];
        String[] names = new String[buddyCount];
        byte[] kinds = new byte[buddyCount];
        byte[] races = new byte[buddyCount];
        short[] levels = new short[buddyCount];
        String[] titles = new String[buddyCount];
        byte[] states = new byte[buddyCount];
        byte[] marks = new byte[buddyCount];
        byte[] ranks = new byte[buddyCount];
        // Each buddy record uses the same field order as handleBattleStart: an int id, two skipped
        // bytes, three position bytes, a name, kind, race, a short level, a title, state, mark and
        // rank. A fresh empty Clan is created for every entry.
        for (byte i = 0; i < buddyCount; i++) {
            ids[i] = reader.readInt();
            clans[i] = new Clan();
            reader.readByte();
            reader.readByte();
            positions[i] = new ByteTriple();
            positions[i].first = reader.readByte();
            positions[i].second = reader.readByte();
            positions[i].third = reader.readByte();
            names[i] = reader.readUtfString();
            kinds[i] = reader.readByte();
            races[i] = reader.readByte();
            levels[i] = reader.readShort();
            titles[i] = reader.readUtfString();
            states[i] = reader.readByte();
            marks[i] = reader.readByte();
            ranks[i] = reader.readByte();
        }
        buddies.setBuddyData(ids, clans, positions, names, kinds, races, levels, titles, states, marks, ranks);

        byte portalCount = reader.readByte();
        byte[] portalKinds = new byte[portalCount];
        short[] portalIds = new short[portalCount];
        short[] portalFlags = new short[portalCount];
        byte[] portalLevels = new byte[portalCount];
        String[] portalNames = new String[portalCount];
        byte[] rareFlags = new byte[portalCount];
        byte[] temporaryFlags = new byte[portalCount];
        String[] portalNotes = new String[portalCount];
        for (byte i = 0; i < portalCount; i++) {
            portalKinds[i] = reader.readByte();
            portalIds[i] = reader.readShort();
            portalFlags[i] = reader.readShort();
            portalLevels[i] = reader.readByte();
            portalNames[i] = reader.readUtfString();
            // The flags byte is decoded as in handleFlagUpdate. The optional note string depends
            // on bit 5 of the portalFlags short read above, not of this byte, so portalFlags
            // 0x0020 reads a note while 0x0000 leaves that entry null.
            byte flags = reader.readByte();
            rareFlags[i] = (byte) ((flags & 0x80) == 128 ? 1 : 0);
            temporaryFlags[i] = (byte) ((flags & 0x40) == 64 ? 1 : 0);
            // bit 5 of the flags marks an extra text entry
            if ((portalFlags[i] >> 5 & 1) == 1) {
                portalNotes[i] = reader.readUtfString();
            }
        }
        GameData.setShortTable(portalFlags);
        GameData.setByteTable(portalLevels);
        GameData.setStringTable(portalNames);
        GameData.setFlagTable(rareFlags);
        GameData.setLevelTable(temporaryFlags);
        GameData.setNameTable(portalNotes);
        // The map screen is paused and told to refresh its slots. Returning early when the tile
        // map is ready and the battle screen (5) is already showing keeps the battle view in
        // place.
        MapScreen.setPaused(true);
        MapScreen.setRefreshSlotsFlag(true);
        if (TileMap.isReady() && GameManager.screen == 5) {
            return;
        }
        // The busy flag is set by handleMapEnter and handleDoorUpdate. On the battle screen it
        // ends the battle with endFlag 2. On any screen other than 2 it switches to the map screen
        // (6) and locks the player. Both paths clear busy, so only the first room packet after
        // entering acts this way.
        if (GameManager.isBusy()) {
            if (GameManager.screen == 5) {
                ScreenUtil.frameCounter = 0;
                BattleScreen.getInstance().endFlag = 2;
                GameManager.setBusy(false);
                return;
            }
            if (GameManager.screen != 2) {
                GameLoop.setState(2);
                GameManager.changeScreen(6);
                GameManager.setBusy(false);
                player.isLocked = true;
            }
        }
    }

    /**
     * Reads the battle roster into BattleScreen, with updateKind as the side. Each unit is a short
     * amount, which is also passed to setHighByte and setLowByte, a short weight and a type byte.
     * Type 0 adds an int value, a label, rank and grade. Any other type adds a short value. From
     * the map screen it only flags a party refresh. Otherwise it shows the game display and opens
     * screen 5.
     */
    public static void handleDoorUpdate(byte updateKind, RecordReader reader) {
        markReceived(updateKind);
        BattleScreen battle = BattleScreen.getInstance();
        battle.side = updateKind;
        battle.unitCount = reader.readByte();
        ItemData[] slots = new ItemData[battle.unitCount];
        for (byte i = 0; i < slots.length; i++) {
            short amount = reader.readShort();

            slots[i] = new ItemData();
            slots[i].amount = amount;
            slots[i].setHighByte(amount);
            slots[i].setLowByte(amount);
            slots[i].weight = reader.readShort();
            slots[i].type = reader.readByte();

            if (slots[i].type == 0) {
                slots[i].value = reader.readInt();
                slots[i].label = reader.readUtfString();
                slots[i].rank = reader.readByte();
                slots[i].grade = reader.readByte();
            } else {
                slots[i].value = reader.readShort();
            }
        }

        battle.slots = slots;
        if (GameManager.screen == 6) {
            MapScreen.refreshPartyFlag = true;
        } else {
            BattleScreen.setReady(false);
            if (Tumo2MIDlet.display.getCurrent() != GameLoop.display) {
                Tumo2MIDlet.display.setCurrent(GameLoop.display);
                GameLoop.repaintPending = true;
            }
            GameManager.changeScreen(5);
        }
        // These three writes run in both branches: the game is marked busy for handleRoomEnter,
        // SyncThread.online is turned off until handleStageUpdate turns it back on, and the
        // pending request is released.
        GameManager.setBusy(true);
        SyncThread.online = false;
        PendingRequest.setBusy(false);
    }

    /**
     * Success applies the chosen action. In menu mode 0 the action cost is subtracted from the
     * selected entry slot's height and that level slot is cleared. In other modes one of the bag
     * item with skillId is consumed. Statuses 1 to 4 show a message in state 1 and mark the player
     * busy. Statuses 5, 6 and 8 use state 6. Status 7 ends the battle like handleStageUpdate.
     */
    public static void handleBattleResult(byte status) {
        markReceived(status);
        if (status == 0) {
            if (BattleScreen.getInstance().menuMode == 0) {
                EntrySlots.getSlot(BattleScreen.getInstance().selectedIndex).height -= BattleScreen.getInstance().actionType;
                BattleScreen.getInstance().levels[BattleScreen.getInstance().scroll] = 0;
            } else {
                PlayerState.getInstance().consumeBagItem(BattleScreen.getInstance().skillId, (byte) 1);
                BattleScreen.getInstance().skillId = 0;
            }
            ScreenUtil.frameCounter = 0;
        } else if (status == 1) {
            BattleScreen.getInstance().message = "Цель не правильна";
            BattleScreen.getInstance().state = 1;
            PlayerState.getInstance().rank = 0;
            PlayerState.getInstance().isBusy = true;
        } else if (status == 2) {
            BattleScreen.getInstance().state = 1;
            BattleScreen.getInstance().message = "Изучение навыков";
            PlayerState.getInstance().rank = 0;
            PlayerState.getInstance().isBusy = true;
        } else if (status == 3) {
            BattleScreen.getInstance().message = "Волшебная ценность меньше чем";
            BattleScreen.getInstance().state = 1;
            PlayerState.getInstance().rank = 0;
            PlayerState.getInstance().isBusy = true;
        } else if (status == 4) {
            BattleScreen.getInstance().message = "Навыки еще не имеют охлаждение";
            BattleScreen.getInstance().state = 1;
            PlayerState.getInstance().rank = 0;
            PlayerState.getInstance().isBusy = true;
        } else if (status == 5) {
            BattleScreen.getInstance().message = "Бой закончился, пожалуйста ждите";
            BattleScreen.getInstance().state = 6;
            PlayerState.getInstance().rank = 0;
        } else if (status == 6) {
            BattleScreen.getInstance().message = "Время закончилось";
            BattleScreen.getInstance().state = 6;
            PlayerState.getInstance().rank = 0;
        } else if (status == 7) {
            ScreenUtil.frameCounter = 50;
            BattleScreen.getInstance().endFlag = 2;
            PlayerState.getInstance().isLocked = true;
            Settings.setPort((short) -1);
            ScreenUtil.frameCounter = 0;
        } else if (status == 8) {
            BattleScreen.getInstance().message = "Неудавшийся уклон";
            BattleScreen.getInstance().state = 6;
            PlayerState.getInstance().rank = 0;
        }
    }

    /**
     * The turn is stored as the received byte plus one. Stages and executions are replaced only
     * when their counts are positive. A zero count leaves the previous pending or steps arrays in
     * place. State 7 and busy are set afterwards.
     */
    public static void handleTaskUpdate(byte status, RecordReader reader) {
        markReceived(status);

        byte result = reader.readByte();
        BattleScreen.getInstance().turn = (byte) (result + 1);
        byte stageCount = reader.readByte();
        if (stageCount > 0) {
            UnitData[] stages = new UnitData[stageCount];
            for (byte i = 0; i < stageCount; i++) {
                stages[i] = new UnitData();
                stages[i].level = reader.readShort();
                // A stage's type and items are set only when it has units. Otherwise the new
                // UnitData keeps its defaults and no body records are read.
                byte unitCount = reader.readByte();
                if (unitCount > 0) {
                    stages[i].type = unitCount;
                    ItemRecord[] units = new ItemRecord[unitCount];
                    for (byte j = 0; j < unitCount; j++) {
                        units[j] = StructCodec.readBody(reader);
                    }
                    stages[i].items = units;
                }
            }
            BattleScreen.getInstance().pending = stages;
        }

        // Each execution is a short, a flags byte, another short and a unit count, followed by
        // that many pairs of a short count and a body record. The counts go into values and the
        // records into entries at the same index.
        byte executionCount = reader.readByte();
        if (executionCount > 0) {
            Chunk[] executions = new Chunk[executionCount];
            for (byte i = 0; i < executionCount; i++) {
                executions[i] = new Chunk();
                executions[i].lowWord = reader.readShort();
                executions[i].flags = reader.readByte();
                executions[i].highWord = reader.readShort();
                byte unitCount = reader.readByte();
                if (unitCount > 0) {
                    ItemRecord[] units = new ItemRecord[unitCount];
                    short[] counts = new short[unitCount];
                    for (byte j = 0; j < unitCount; j++) {
                        counts[j] = reader.readShort();
                        units[j] = StructCodec.readBody(reader);
                    }
                    executions[i].values = counts;
                    executions[i].entries = units;
                }
            }
            BattleScreen.getInstance().steps = executions;
        }
        BattleScreen.getInstance().state = 7;
        BattleScreen.getInstance().busy = true;
        SyncThread.online = false;
    }

    /**
     * Turns SyncThread.online back on, ends the battle with endFlag updateKind + 1, locks the
     * player and clears the port. The 11 durability shorts are read for every kind. Only kind 0
     * goes on to read the result block.
     */
    public static void handleStageUpdate(byte updateKind, RecordReader reader) {
        SyncThread.online = true;
        markReceived(updateKind);
        ScreenUtil.frameCounter = 0;
        BattleScreen.getInstance().endFlag = (byte) (updateKind + 1);
        PlayerState.getInstance().isLocked = true;

        PlayerState player = PlayerState.getInstance();

        Settings.setPort((short) -1);

        for (byte i = 0; i < 11; i++) {
            player.equipSlots[i].setState(reader.readShort());
        }

        if (updateKind != 0) {
            return;
        }
        // Result 1 carries a reward: pickups, an experience delta, a total and money, written into
        // the history window as in handleRepairResult, except that skillMax is not shifted here.
        // Any other result carries only an honor short, stored at scrollPos without advancing it.
        byte result = reader.readByte();
        if (result == 1) {
            byte pickupCount = reader.readByte();
            if (pickupCount > 0) {
                EquipmentItem[] pickups = new EquipmentItem[pickupCount];
                byte[] pickupIndexes = new byte[pickupCount];
                for (byte i = 0; i < pickupCount; i++) {
                    byte idx = reader.readByte();
                    pickupIndexes[i] = idx;
                    pickups[i] = StructCodec.readFrame(reader);
                }
                for (byte i = 0; i < pickupCount; i++) {
                    if (player.logCount > 10) {
                        for (byte j = 0; j < player.logCount - 1; j++) {
                            player.logLines[j] = player.logLines[j + 1];
                            player.logLines[j + 1] = null;
                        }
                        if (player.logCount > 0) {
                            player.logCount--;
                        }
                    }
                    // Items are added while the bag would hold fewer than 40 after adding. Each
                    // accepted pickup writes its name straight into logLines at logCount. A full
                    // bag logs the bag-full line without adding the item.
                    if (player.bagCount + 1 < 40) {
                        player.addBagItem(pickups[i]);
                        player.logLines[player.logCount] = ShortStringCache.getString(pickups[i].itemId);
                        player.logCount++;
                    } else if (player.bagCount + 1 == 37) {
                        player.addBagItem(pickups[i]);
                        player.logLines[player.logCount] = ShortStringCache.getString(pickups[i].itemId);
                        player.logCount++;
                        player.logLines[player.logCount] = "В рюкзаке мало места";
                        player.logCount++;
                    } else {
                        player.logLines[player.logCount] = "Рюкзак полон";
                        player.logCount++;
                    }
                }
            }
            if (player.scrollPos > 5) {
                for (byte i = 0; i < player.scrollPos - 1; i++) {
                    player.skillExp[i] = 0;
                    player.skillExp[i] = player.skillExp[i + 1];
                    player.skillLevels[i] = 0;
                    player.skillLevels[i] = player.skillLevels[i + 1];
                }
                player.scrollPos--;
            }
            int exp = reader.readInt();
            player.pet.points += exp;
            player.skillExp[player.scrollPos] = exp;

            exp = reader.readInt();
            if (exp != player.pet.points) {
                player.pet.points = exp;
            }
            exp = reader.readInt();
            player.pet.addMoney(exp);
            player.skillLevels[player.scrollPos] = exp;
            if (player.scrollPos == 0) {
                player.maxStamina = 72;
            }
            player.scrollPos++;
        } else {
            short gold = reader.readShort();
            player.pet.honor += gold;
            player.skillMax[player.scrollPos] = gold;
        }
    }

    /**
     * Every battle slot whose amount equals unitId is cleared, its entry slot's state is reset to
     * 0 and a disconnect message built from the slot label is shown. The loop visits all unitCount
     * slots, so duplicates are each handled.
     */
    public static void handleTeamLeave(byte status, short unitId) {
        markReceived(status);
        BattleScreen battle = BattleScreen.getInstance();
        for (byte i = 0; i < battle.unitCount; i++) {
            if (battle.slots[i].amount == unitId) {
                EntrySlots.clearSlot(i);
                EntrySlots.getSlot(i).state = 0;
                battle.message = new StringBuffer("Игроки").append(battle.slots[i].label).append("Разъединение").toString();
            }
        }
    }

    public static void handleAckTeamSpawn(byte status) {
        markReceived(status);
        Settings.setMode(status);
        Settings.setEnabled(true);
    }

    /**
     * The priority and verbose flags and a cleared port are applied for every status. Only success
     * shortens the timeout to 500 ms.
     */
    public static void handleAckTeamRetire(byte status) {
        markReceived(status);
        Settings.setPriority(status);
        Settings.setVerbose(true);
        Settings.setPort((short) -1);
        if (status == 0) {
            NetConfig.timeoutMs = 500;
        }
    }

    /**
     * The already decoded fields are copied into Settings. extraFlag and extraValue are not passed
     * to Settings. The timeout is set to 500 ms.
     */
    public static void handleGuildJoinNotice(byte status, int memberId, String memberName, byte slot, byte index, byte extraFlag, short extraValue, String note) {
        markReceived(status);
        Settings.setLevel(status);
        Settings.setCount(memberId);
        Settings.setLabel(memberName);
        Settings.setDebug(true);
        Settings.setSlot(slot);
        Settings.setIndex(index);
        Settings.setName(note);
        NetConfig.timeoutMs = 500;
    }

    public static void handleAckGuild(byte status) {
        markReceived(status);
        Settings.setChannel(status);
        Settings.setActive(true);
    }

    /**
     * Each member record is an int id, a UTF name, a flag byte, a rank byte and a position byte,
     * with flag before rank on the wire. A leader id int follows the list. All arrays go to
     * ClanMemberCache, and icon indexes are derived for MapScreen.
     */
    public static void handleTeamGather(byte status, RecordReader reader) {
        markReceived(status);
        byte count = reader.readByte();
        int[] ids = new int[count];
        String[] names = new String[count];
        byte[] ranks = new byte[count];
        byte[] flags = new byte[count];
        byte[] positions = new byte[count];

        for (byte i = 0; i < count; i++) {
            ids[i] = reader.readInt();
            names[i] = reader.readUtfString();
            flags[i] = reader.readByte();
            ranks[i] = reader.readByte();
            positions[i] = reader.readByte();
        }

        int leaderId = reader.readInt();

        ClanMemberCache.setEditMode(true);
        ClanMemberCache.setCount(count);
        ClanMemberCache.setIds(ids);
        ClanMemberCache.setNames(names);
        ClanMemberCache.setRanks(ranks);
        ClanMemberCache.setFlags(flags);
        ClanMemberCache.setPositions(positions);
        byte[] indexList = new byte[count];
        MapScreen.refreshPartyFlag = true;

        // The icon follows rank and flag: rank 1 gives 0 or 1 and rank 2 gives 2 or 3, for flag 1
        // or 2. Other combinations stay 0. For example, ranks [1,2] with flags [1,2] give [0,3].
        // If ids[1] is the leader, the swap makes [3,0]. Only the icon array is reordered, not the
        // member arrays.
        for (byte i = 0; i < count; i++) {
            if (ranks[i] == 1) {
                if (flags[i] == 1) {
                    indexList[i] = 0;
                } else if (flags[i] == 2) {
                    indexList[i] = 1;
                }
            } else if (ranks[i] == 2) {
                if (flags[i] == 1) {
                    indexList[i] = 2;
                } else if (flags[i] == 2) {
                    indexList[i] = 3;
                }
            }
            // the leader's icon goes first
            if (ids[i] == leaderId && i != 0) {
                byte tempIndex = indexList[0];
                indexList[0] = indexList[i];
                indexList[i] = tempIndex;
            }
        }

        MapScreen.iconIndexes = indexList;
        ClanMemberCache.setCurrentId(leaderId);

        PlayerState.getInstance();

        ClanMemberCache.setRefreshed(true);
        PendingRequest.setBusy(false);
        MapScreen.addTip(" Вы присоеденились к команде, Вы и Ваши партнёры будут делить опыт ");
        // The timeout is raised to 5000 ms after joining a team, where other handlers set 500.
        NetConfig.timeoutMs = 5000;
    }

    /**
     * The member is removed from ClanMemberCache first, so the icon array below is sized and
     * filled from the remaining members. When the local player leaves, or edit mode is off, the
     * method returns after the tip without rebuilding the icons.
     */
    public static void handleTeamMember(byte status, int playerId) {
        markReceived(status);
        String playerName = ClanMemberCache.removeMemberById(playerId);
        if (playerId == PlayerState.getInstance().dayIndex) {
            String tip = " Вы ушли из команды! ";
            MapScreen.addTip(" Вы ушли из команды! ");
        } else {
            if (playerName != "") {
                String tip = new StringBuffer(String.valueOf(playerName)).append(" Оставел команду! ").toString();
                MapScreen.addTip(tip);
            }
        }
        byte[] imgs = new byte[ClanMemberCache.getCount()];
        if (playerId == PlayerState.getInstance().dayIndex || !ClanMemberCache.isEditMode()) {
            return;
        }
        MapScreen.refreshPartyFlag = true;
        for (byte i = 0; i < ClanMemberCache.getCount(); i++) {
            if (ClanMemberCache.getRanks()[i] == 1) {
                if (ClanMemberCache.getFlags()[i] == 1) {
                    imgs[i] = 0;
                } else if (ClanMemberCache.getFlags()[i] == 2) {
                    imgs[i] = 1;
                }
            } else if (ClanMemberCache.getRanks()[i] == 2) {
                if (ClanMemberCache.getFlags()[i] == 1) {
                    imgs[i] = 2;
                } else if (ClanMemberCache.getFlags()[i] == 2) {
                    imgs[i] = 3;
                }
            }
            if (ClanMemberCache.getIds()[i] == ClanMemberCache.getCurrentId() && i != 0) {
                byte demp = imgs[0];
                imgs[0] = imgs[i];
                imgs[i] = demp;
            }
        }
        MapScreen.iconIndexes = imgs;
    }

    /**
     * The new captain id and a tip are applied only when status is 0 and edit mode is on. The
     * icons are rebuilt for every status with the same rank, flag and leader-first rules as
     * handleTeamGather, using the cache's current id.
     */
    public static void handleTeamCaptain(byte status, int playerId) {
        markReceived(status);
        if ((status == 0) & ClanMemberCache.isEditMode()) {
            ClanMemberCache.setCurrentId(playerId);
            PlayerState.getInstance();
            String tip =
                    new StringBuffer(" Пост капитана ").append(ClanMemberCache.getNameById(playerId)).append("Назначенный!").toString();
            MapScreen.addTip(tip);
        }
        byte[] imgs = new byte[ClanMemberCache.getCount()];
        for (byte i = 0; i < ClanMemberCache.getCount(); i++) {
            if (ClanMemberCache.getRanks()[i] == 1) {
                if (ClanMemberCache.getFlags()[i] == 1) {
                    imgs[i] = 0;
                } else if (ClanMemberCache.getFlags()[i] == 2) {
                    imgs[i] = 1;
                }
            } else if (ClanMemberCache.getRanks()[i] == 2) {
                if (ClanMemberCache.getFlags()[i] == 1) {
                    imgs[i] = 2;
                } else if (ClanMemberCache.getFlags()[i] == 2) {
                    imgs[i] = 3;
                }
            }
            if (ClanMemberCache.getIds()[i] == ClanMemberCache.getCurrentId() && i != 0) {
                byte demp = imgs[0];
                imgs[0] = imgs[i];
                imgs[i] = demp;
            }
        }
        MapScreen.iconIndexes = imgs;
    }

    public static void handleAckTeamMember(byte status) {
        markReceived(status);
    }

    /**
     * Reads a formation id int and a count byte followed by that many equipment frames, and passes
     * all three to SessionState.loadSession.
     */
    public static void handleFormationUpdate(byte status, RecordReader reader) {
        markReceived(status);
        int formationId = reader.readInt();
        byte itemCount = reader.readByte();
        EquipmentItem[] equipment = new EquipmentItem[itemCount];
        for (byte i = 0; i < itemCount; i++) {
            equipment[i] = StructCodec.readFrame(reader);
        }
        SessionState.loadSession(formationId, itemCount, equipment);
    }

    public static void handleAckFormation(byte status) {
        markReceived(status);
    }

    public static void handleAckTeamFormation(byte status) {
        markReceived(status);
        SessionState.setSfxVolume(status);
        SessionState.setMusicEnabled(true);
    }

    public static void handleAckTeamLink(byte status) {
        markReceived(status);
        SessionState.setSkinIndex(status);
        SessionState.setVibrateOn(true);
        NetConfig.timeoutMs = 5000;
    }

    /**
     * Shared by most handlers as their first step. It sets received and copies the status byte
     * into lastOpcode, overwriting the previous value.
     */
    private static void markReceived(byte status) {
        received = true;
        lastOpcode = status;
    }

    /**
     * On status 0 the layout is a current id int, a count, all frames, then all count ints in a
     * second run. For two goods the order is frame, frame, int, int, so the frames must be read
     * before any count. The mode and loaded flag are set for every status.
     */
    public static void handleShopUpdate(byte status, RecordReader reader) {
        if (status == 0) {
            ServerDataStore.setCurrentId(reader.readInt());
            byte count = reader.readByte();
            EquipmentItem[] goods = new EquipmentItem[count];
            for (byte i = 0; i < count; i++) {
                goods[i] = StructCodec.readFrame(reader);
            }
            for (byte i = 0; i < count; i++) {
                goods[i].count = reader.readInt();
            }
            ServerDataStore.setMembers(goods);
        }
        ServerDataStore.setCurrentMode(status);
        ServerDataStore.setLoaded(true);
    }

    public static void handleShopBuyResult(byte status) {
        ServerDataStore.setSortKey(status);
        ServerDataStore.setRefreshPending(true);
    }

    /**
     * Applies a reward entry to the history window without a status byte. Experience arrives as a
     * short here, the total int overrides pet.points when it differs, money is recorded as 0, and
     * honor is a short.
     */
    public static void handleRoomRemove(RecordReader reader) {
        PlayerState me = PlayerState.getInstance();

        if (me.scrollPos > 5) {
            for (byte i = 0; i < me.scrollPos - 1; i++) {
                me.skillExp[i] = 0;
                me.skillExp[i] = me.skillExp[i + 1];

                me.skillLevels[i] = 0;
                me.skillLevels[i] = me.skillLevels[i + 1];

                me.skillMax[i] = 0;
                me.skillMax[i] = me.skillMax[i + 1];
            }

            me.scrollPos--;
        }
        int exp2 = reader.readShort();

        me.pet.points += exp2;
        me.skillExp[me.scrollPos] = exp2;

        exp2 = reader.readInt();
        if (exp2 != me.pet.points) {
            me.pet.points = exp2;
        }
        me.skillLevels[me.scrollPos] = 0;
        exp2 = reader.readShort();
        me.pet.honor += exp2;
        me.skillMax[me.scrollPos] = exp2;

        if (me.scrollPos == 0) {
            me.maxStamina = 72;
        }
        me.scrollPos++;
    }

    public static void handleUnitUpdate(byte status, RecordReader reader) {
        GameState.setSideIndex(status);
        if (status == 0 || status == 4) {
            GameState.setSelectedItem(StructCodec.readFrame(reader));
        }
        GameState.setVisible(true);
    }

    /**
     * The list has a fixed size of ten, each a UTF label and an int level, followed by a total
     * int. No count is read from the wire.
     */
    public static void handleTopList(byte status, RecordReader reader) {
        String[] pt = new String[10];
        int[] level = new int[10];
        for (int i = 0; i < 10; i++) {
            pt[i] = reader.readUtfString();
            level[i] = reader.readInt();
        }
        ServerDataStore.setLabels(pt);
        ServerDataStore.setLevels(level);
        ServerDataStore.setTotal(reader.readInt());
        ServerDataStore.setFlagged(true);
    }

    /**
     * Same slot matching and clearing as handleTeamLeave, with a different message suffix.
     */
    public static void handleTeamLeaveNotice(byte status, short unitId) {
        markReceived(status);
        BattleScreen battle = BattleScreen.getInstance();
        for (byte i = 0; i < battle.unitCount; i++) {
            if (battle.slots[i].amount == unitId) {
                EntrySlots.clearSlot(i);
                EntrySlots.getSlot(i).state = 0;
                battle.message = new StringBuffer("Игроки").append(battle.slots[i].label).append("Убежал ").toString();
            }
        }
    }

    public static void handleAckCo(byte status) {
        ClanData.setTier(status);
        ClanData.setEnabled(true);
    }

    public static void handleAckCoAlt(byte status) {
        ClanData.setLevel(status);
        ClanData.setLocked(true);
    }

    /**
     * Reads a total int, a title, a skipped byte, then kind and sub bytes.
     */
    public static void handleClanStat(RecordReader reader) {
        ClanData.setTotal(reader.readInt());
        ClanData.setTitle(reader.readUtfString());
        reader.readByte();
        ClanData.setKind(reader.readByte());
        ClanData.setSub(reader.readByte());
        ClanData.setHidden(true);
    }

    /**
     * Clan state or rank changes apply only when the named player is the local one. Kind 3 clears
     * the clan state and kinds 4, 5 and 6 set rank 1, 0 and 2. The tip is shown for everyone.
     * Kinds other than 0 and 3 to 6 show only the player's name.
     */
    public static void handleClanMsg(byte updateKind, RecordReader reader) {
        int playerId = reader.readInt();
        String playerName = reader.readUtfString();

        if (playerId == PlayerState.getInstance().dayIndex) {
            if (updateKind == 3) {
                ClanData.setState(0);
            } else if (updateKind == 4) {
                ClanData.setRank((byte) 1);
            } else if (updateKind == 5) {
                ClanData.setRank((byte) 0);
            } else if (updateKind == 6) {
                ClanData.setRank((byte) 2);
            }
        }

        StringBuffer alert = new StringBuffer();
        alert.append(playerName);

        if (updateKind == 0) {
            alert.append(" Присоединённый в клан ");
        } else if (updateKind == 3) {
            alert.append(" Оставел клан!");
        } else if (updateKind == 4) {
            alert.append("Был продвинут к законному осуществлению");
        } else if (updateKind == 5) {
            alert.append("Вас понизили в должности");
        } else if (updateKind == 6) {
            alert.append("Теперь новый Bangzhu!");
        }

        MapScreen.addTip(alert.toString());
    }

    public static void handleAckClan(byte status) {
        ClanData.setSlot(status);
        ClanData.setPending(true);
    }

    /**
     * Success (0) also clears the clan state through setState(0).
     */
    public static void handleAckClanAlt(byte status) {
        ClanData.setStage(status);
        ClanData.setAlerted(true);
        if (status == 0) {
            ClanData.setState(0);
        }
    }

    public static void handleAckClanAltTwo(byte status) {
        ClanData.setMode(status);
        ClanData.setOpen(true);
        if (status == 0) {
            ClanData.setState(0);
        }
    }

    public static void handleClanError() {
        ClanData.setState(0);
        MapScreen.addTip("Удаление клана");
    }

    /**
     * The rank byte indexes ClanData.titles directly, so it must lie within that array's bounds or
     * building the tip throws ArrayIndexOutOfBoundsException after the clan fields are already
     * stored.
     */
    public static void handleClanJoin(RecordReader reader) {
        short clanId = reader.readShort();
        String clanName = reader.readUtfString();
        byte rank = reader.readByte();
        ClanData.setState(clanId);
        ClanData.setMessage(clanName);
        ClanData.setRank(rank);
        StringBuffer joinMsg = new StringBuffer();
        joinMsg.append(" Вы присоединились ");
        joinMsg.append(clanName);
        joinMsg.append("Клан разрешён");
        joinMsg.append(ClanData.titles[rank]);
        MapScreen.addTip(joinMsg.toString());
    }

    public static void handleAckClanInvite(byte status) {
        ClanData.setBonus(status);
        ClanData.setHasBonus(true);
    }

    public static void handleAckClanQuit(byte status) {
        ClanData.setPriority(status);
        ClanData.setDone(true);
    }

    public static void handleAckClanKick(byte status) {
        ClanData.setPhase(status);
        ClanData.setArmed(true);
    }

    /**
     * Each clan record is an int id, a UTF name, a kind byte and a level byte, stored as parallel
     * arrays with the count.
     */
    public static void handleClanList(RecordReader reader) {
        byte count = reader.readByte();
        int[] ids = new int[count];
        String[] names = new String[count];
        byte[] kinds = new byte[count];
        byte[] levels = new byte[count];
        for (int i = 0; i < count; i++) {
            ids[i] = reader.readInt();
            names[i] = reader.readUtfString();
            kinds[i] = reader.readByte();
            levels[i] = reader.readByte();
        }
        ClanData.setCount(count);
        ClanData.setIds(ids);
        ClanData.setNames(names);
        ClanData.setKinds(kinds);
        ClanData.setLevels(levels);
        ClanData.setExpanded(true);
    }

    public static void handleClanNotice(RecordReader reader) {
        ClanData.setLabel(reader.readUtfString());
        ClanData.setRefreshed(true);
    }

    /**
     * Only codes 3, 5 and 7 show a tip. Any other code is silent.
     */
    public static void handleClanJoinError(byte status) {
        if (status == 3) {
            MapScreen.addTip("Не удалось вступить в клан, вам отказали");
            return;
        }
        if (status == 5) {
            MapScreen.addTip("Присоединяться к клану нельзя");
            return;
        }
        if (status == 7) {
            MapScreen.addTip("Число полного Клана");
        }
    }

    /**
     * Each entry is a short code and a UTF hint. The count is stored through setSelectedIndex.
     */
    public static void handleClanRank(RecordReader reader) {
        byte count = reader.readByte();
        short[] codes = new short[count];
        String[] hints = new String[count];
        for (int i = 0; i < count; i++) {
            codes[i] = reader.readShort();
            hints[i] = reader.readUtfString();
        }
        ClanData.setSelectedIndex(count);
        ClanData.setCodes(codes);
        ClanData.setHints(hints);
        ClanData.setSelected(true);
    }

    /**
     * The status comes from the reader's type. Only type 0 carries the int written to pet.exp.
     */
    public static void handleFriendStat(RecordReader reader) {
        ServerDataStore.setActive(true);
        ServerDataStore.setState(reader.type);
        if (reader.type == 0) {
            PlayerState.getInstance().pet.exp = reader.readInt();
        }
    }

    public static void handleFriendStatAlt(RecordReader reader) {
        ServerDataStore.setActive(true);
        ServerDataStore.setState(reader.type);
        if (reader.type == 0) {
            PlayerState.getInstance().pet.exp = reader.readInt();
        }
    }

    /**
     * Each item has eight fields on the wire: a short offset, a frame, a seller name, an int id,
     * an int start, a UTF name and two shorts. Only offsets, frames, ids and names are stored, but
     * every field must still be read to stay aligned. When the count is zero or negative the
     * arrays keep their previous contents while the limit takes the count.
     */
    public static void handleItemList(RecordReader reader) {
        ServerDataStore.setActive(true);
        ServerDataStore.setState(reader.type);
        byte itemCount = reader.readByte();
        if (itemCount > 0) {
            short[] offsets = new short[itemCount];
            EquipmentItem[] entries = new EquipmentItem[itemCount];
            String[] sellers = new String[itemCount];
            int[] ids = new int[itemCount];
            String[] names = new String[itemCount];
            short[] xs = new short[itemCount];
            short[] ys = new short[itemCount];
            int[] starts = new int[itemCount];
            for (byte i = 0; i < itemCount; i++) {
                offsets[i] = reader.readShort();
                entries[i] = StructCodec.readFrame(reader);
                sellers[i] = reader.readUtfString();
                ids[i] = reader.readInt();
                starts[i] = reader.readInt();
                names[i] = reader.readUtfString();
                xs[i] = reader.readShort();
                ys[i] = reader.readShort();
            }
            ServerDataStore.setOffsets(offsets);
            ServerDataStore.setAllMembers(entries);
            ServerDataStore.setIdList(ids);
            ServerDataStore.setNameList(names);
        }
        ServerDataStore.setLimit((short) itemCount);
    }

    /**
     * Same layout and storage as handleItemList.
     */
    public static void handleItemListAlt(RecordReader reader) {
        ServerDataStore.setActive(true);
        ServerDataStore.setState(reader.type);
        byte itemCount = reader.readByte();
        if (itemCount > 0) {
            short[] offsets = new short[itemCount];
            EquipmentItem[] entries = new EquipmentItem[itemCount];
            String[] sellers = new String[itemCount];
            int[] ids = new int[itemCount];
            String[] names = new String[itemCount];
            short[] xs = new short[itemCount];
            short[] ys = new short[itemCount];
            int[] starts = new int[itemCount];
            for (byte i = 0; i < itemCount; i++) {
                offsets[i] = reader.readShort();
                entries[i] = StructCodec.readFrame(reader);
                sellers[i] = reader.readUtfString();
                ids[i] = reader.readInt();
                starts[i] = reader.readInt();
                names[i] = reader.readUtfString();
                xs[i] = reader.readShort();
                ys[i] = reader.readShort();
            }
            ServerDataStore.setOffsets(offsets);
            ServerDataStore.setAllMembers(entries);
            ServerDataStore.setIdList(ids);
            ServerDataStore.setNameList(names);
        }
        ServerDataStore.setLimit((short) itemCount);
    }

    /**
     * Only type 0 carries an item frame. It is added to the store items and announced by the name
     * ShortStringCache returns for its id.
     */
    public static void handleMailDrop(RecordReader reader) {
        ServerDataStore.setActive(true);
        ServerDataStore.setState(reader.type);
        if (reader.type != 0) {
            return;
        }
        EquipmentItem it = StructCodec.readFrame(reader);
        PlayerState me = PlayerState.getInstance();
        me.addStoreItem(it);
        MapScreen.addTip(new StringBuffer(String.valueOf(ShortStringCache.getString(it.itemId))).append("Был под-").toString());
    }

    /**
     * On status 0 reads a count and that many frames into ClanData, with the count stored as max.
     * The status is stored through setMin for every status.
     */
    public static void handleClanSignup(byte status, RecordReader reader) {
        if (status == 0) {
            byte count = reader.readByte();
            EquipmentItem[] entries = new EquipmentItem[count];
            for (int i = 0; i < count; i++) {
                entries[i] = StructCodec.readFrame(reader);
            }
            ClanData.setMax(count);
            ClanData.setEntries(entries);
        }
        ClanData.setMin(status);
        ClanData.setValid(true);
    }

    /**
     * Status 0 carries three bytes, of which only the first is stored as cursorY. A result tip
     * from describeUpgradeResult is shown unless the clan rank is 2.
     */
    public static void handleClanSignupResult(byte status, RecordReader reader) {
        if (status == 0) {
            byte cursorY = reader.readByte();
            reader.readByte();
            reader.readByte();
            ClanData.setCursorY(cursorY);
        }
        ClanData.setCursorX(status);
        ClanData.setBusy(true);
        if (ClanData.getRank() != 2) {
            MapScreen.addTip(ClanData.describeUpgradeResult().toString());
        }
    }

    /**
     * On status 0 reads five bytes and then four ints, in the order of the setters below.
     */
    public static void handleClanSettings(byte status, RecordReader reader) {
        if (status == 0) {
            byte gap = reader.readByte();
            byte width = reader.readByte();
            byte height = reader.readByte();
            byte padX = reader.readByte();
            byte padY = reader.readByte();
            int score = reader.readInt();
            int power = reader.readInt();
            int supply = reader.readInt();
            int ammo = reader.readInt();
            ClanData.setGap(gap);
            ClanData.setWidth(width);
            ClanData.setHeight(height);
            ClanData.setPadX(padX);
            ClanData.setPadY(padY);
            ClanData.setScore(score);
            ClanData.setPower(power);
            ClanData.setSupply(supply);
            ClanData.setAmmo(ammo);
        }
        ClanData.setScrollPos(status);
        ClanData.setScrolled(true);
    }

    /**
     * On status 0 reads a food byte and two ints (reserve, capacity).
     */
    public static void handleClanRoleUpdate(byte status, RecordReader reader) {
        if (status == 0) {
            byte food = reader.readByte();
            int reserve = reader.readInt();
            int capacity = reader.readInt();
            ClanData.setFood(food);
            ClanData.setReserve(reserve);
            ClanData.setCapacity(capacity);
        }
        ClanData.setWealth(status);
        ClanData.setRankUp(true);
    }

    /**
     * Only type 0 has a payload: a frame and a gold int. The int replaces pet.exp outright rather
     * than being added.
     */
    public static void handleBuyResult(RecordReader reader) {
        if (reader.type != 0) {
            return;
        }
        EquipmentItem it = StructCodec.readFrame(reader);
        int gold = reader.readInt();
        MapScreen.addTip(new StringBuffer(String.valueOf(ShortStringCache.getString(it.itemId))).append("Куплено").toString());
        PlayerState.getInstance().pet.exp = gold;
    }

    /**
     * The leading int is skipped and the UTF message is put before a fixed suffix.
     */
    public static void handleMiscNotice(RecordReader reader) {
        reader.readInt();
        String msg = reader.readUtfString();
        StringBuffer sb = new StringBuffer();
        sb.append(msg);
        sb.append("Daliang сверху донизу с вашим оборудованием, глаза Touzhao Ming-он слава Мо! ");
        MapScreen.addTip(sb.toString());
    }

    /**
     * When friendsSetting is non-zero, nothing is read and the payload stays unconsumed. Otherwise
     * type 0 reports a departure, and any other type reads an extra short and reports an arrival.
     */
    public static void handleTeamJoin(RecordReader reader) {
        if (OptionsForm.friendsSetting == 0) {
            reader.readInt();
            String name0 = reader.readUtfString();
            byte type0 = reader.readByte();
            StringBuffer sb = new StringBuffer();
            if (type0 == 0) {
                sb.append(" Ваш друг ").append(name0).append(" Оставел команду! ");
                MapScreen.addTip(sb.toString());
            } else {
                reader.readShort();
                sb.append(" Ваш друг ").append(name0).append(" Прибыл в игру");
                MapScreen.addTip(sb.toString());
            }
        }
    }

    /**
     * Status 0 carries a pending frame. The stage and enabled flag are set for every status.
     */
    public static void handleUpgradeItem(byte status, RecordReader reader) {
        if (status == 0) {
            GameState.setPendingItem(StructCodec.readFrame(reader));
        }
        GameState.setStage(status);
        GameState.setEnabled(true);
    }

    /**
     * Statuses 0 and 6 both carry a frame. All statuses set the last type and the pending flag.
     */
    public static void handleEnhanceItem(byte status, RecordReader reader) {
        if (status == 0 || status == 6) {
            GameData.setPendingQuest(StructCodec.readFrame(reader));
        }
        GameData.setLastType(status);
        GameData.setPending(true);
    }

    public static void handleSocketItem(byte status, RecordReader reader) {
        if (status == 0) {
            GameData.setNextQuest(StructCodec.readFrame(reader));
        }
        GameData.setSubState(status);
        GameData.setConfirmed(true);
    }

    public static void handleMailStatus(RecordReader reader) {
        GameData.setMailOpen(true);
        GameData.setMailStatus(reader.type);
    }

    /**
     * Types 0 and 3 carry a cost int, which is subtracted from the pet's money by passing its
     * negation to addMoney.
     */
    public static void handleMailPay(RecordReader reader) {
        GameData.setMailOpen(true);
        GameData.setMailStatus(reader.type);
        if (reader.type == 0 || reader.type == 3) {
            PlayerState.getInstance().pet.addMoney(0 - reader.readInt());
        }
    }

    /**
     * The count is stored as the scroll offset even when zero. Each mail record is an int id, a
     * sender, a flag byte and a short code.
     */
    public static void handleMailList(RecordReader reader) {
        GameData.setMailOpen(true);
        GameData.setMailStatus(reader.type);
        byte count = reader.readByte();
        GameData.setScrollOffset((short) count);
        if (count > 0) {
            int[] ids = new int[count];
            String[] senders = new String[count];
            byte[] flags = new byte[count];
            short[] codes = new short[count];
            for (byte i = 0; i < count; i++) {
                ids[i] = reader.readInt();
                senders[i] = reader.readUtfString();
                flags[i] = reader.readByte();
                codes[i] = reader.readShort();
            }
            GameData.setIndexTable(ids);
            GameData.setTextLines(senders);
            GameData.setRawData(flags);
            GameData.setWidthTable(codes);
        }
    }

    /**
     * Type 0 carries two ints for max size and total count and a third that replaces pet.points
     * outright.
     */
    public static void handleMailTake(RecordReader reader) {
        GameData.setMailOpen(true);
        GameData.setMailStatus(reader.type);
        if (reader.type == 0) {
            GameData.setMaxSize(reader.readInt());
            GameData.setTotalCount(reader.readInt());
            PlayerState.getInstance().pet.points = reader.readInt();
        }
    }

    /**
     * Type 0 carries an int id, a short level, a name and three bytes, passed to BuddyList.update
     * in a different order than they are read.
     */
    public static void handleRewardUpdate(RecordReader reader) {
        if (reader.type != 0) {
            return;
        }
        int memberId = reader.readInt();
        short level = reader.readShort();
        String name = reader.readUtfString();
        byte kind = reader.readByte();
        byte race = reader.readByte();
        byte state = reader.readByte();
        BuddyList.getInstance().update(memberId, level, name, kind, race, state);
    }

    public static void handleQuestComplete(RecordReader reader) {
        if (reader.type != 0) {
            return;
        }
        String questName = reader.readUtfString();
        MapScreen.showNotice(new StringBuffer("Квест").append(questName).append("Выполнен").toString());
    }

    /**
     * Only status 1 has a payload. bagCount is replaced and frames are written into the existing
     * bagItems array, so its length must be at least the count.
     */
    public static void handleBagReload(byte status, RecordReader reader) {
        if (status == 1) {
            byte count = reader.readByte();
            PlayerState me = PlayerState.getInstance();
            me.bagCount = count;
            for (byte i = 0; i < count; i++) {
                me.bagItems[i] = StructCodec.readFrame(reader);
            }
        }
    }

    /**
     * Success carries a state byte, a partner id and a partner name, stored in the same GameState4
     * fields handleMapEnter fills. The tip depends on whether the profile race is 1. Statuses 1 to
     * 4 have fixed texts and any other status a generic one.
     */
    public static void handleMarriageUpdate(byte status, RecordReader reader) {
        StringBuffer buffer = new StringBuffer();
        if (status == 0) {
            byte state = reader.readByte();
            int partnerId = reader.readInt();
            String partnerName = reader.readUtfString();
            GameState4.setDifficulty(state);
            GameState4.setScore(partnerId);
            GameState4.setPlayerName(partnerName);
            if (PlayerState.getInstance().profile.race == 1) {
                buffer.append("Ваш запрос был согласован, идите в Yuelao. Вы должны держать свадебный участок.");
            } else {
                buffer.append("Вы имеете");
                buffer.append(partnerName);
                buffer.append("Обязательно ждите другую сторону для проведения свадьбы!");
            }
        } else if (status == 1) {
            buffer.append("Потеря жизней!");
        } else if (status == 2) {
            buffer.append("Другой Diaoxian");
        } else if (status == 3) {
            buffer.append("Сохранение статуса брака в базе данных ");
        } else if (status == 4) {
            buffer.append(" Смешанные браки ");
        } else {
            buffer.append("Неожиданная ошибка");
        }
        MapScreen.addTip(buffer.toString());
    }

    /**
     * Each record has six fields, read in order. Only kinds, names and states are stored, but
     * levels, races and ranks must still be read to keep the reader aligned.
     */
    public static void handleMarriageList(byte status, RecordReader reader) {
        if (status == 0) {
            byte count = reader.readByte();
            byte[] kinds = new byte[count];
            short[] levels = new short[count];
            String[] names = new String[count];
            byte[] races = new byte[count];
            byte[] ranks = new byte[count];
            byte[] states = new byte[count];
            for (int i = 0; i < count; i++) {
                kinds[i] = reader.readByte();
                levels[i] = reader.readShort();
                names[i] = reader.readUtfString();
                races[i] = reader.readByte();
                ranks[i] = reader.readByte();
                states[i] = reader.readByte();
            }
            GameState4.setNextState(count);
            GameState4.setSaveData(kinds);
            GameState4.setMenuItems(names);
            GameState4.setImageData(states);
        }
        GameState4.setPrevState(status);
        GameState4.setLoaded(true);
    }

    /**
     * The trailing byte is read for every status before the status check. Status 0 shows no tip,
     * statuses 1 to 10 each have a text, and higher statuses show an empty tip.
     */
    public static void handleWeddingResult(byte status, RecordReader reader) {
        GameState4.setGameMode(status);
        reader.readByte();
        GameState4.setPaused(true);
        if (status == 0) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        if (status == 1) {
            buffer.append("Нельзя устроить свадьбу!");
        } else if (status == 2) {
            buffer.append("Вы должны держаться, свадебная карта не существует!");
        } else if (status == 3) {
            buffer.append(" У вас свадьба на текущей свадьбе! ");
        } else if (status == 4) {
            buffer.append("Приданое брака достаточно!");
        } else if (status == 5) {
            buffer.append("Супруги не могут устроить свадьбу!");
        } else if (status == 6) {
            buffer.append("Супруги заняты, невозможно провести свадьбу!");
        } else if (status == 7) {
            buffer.append("Супруги не заняты!");
        } else if (status == 8) {
            buffer.append("На карте неудавшийся брак!");
        } else if (status == 9) {
            buffer.append("Сохраняйте статус брака в базе данных, когда состояние брака нестабильно");
        } else if (status == 10) {
            buffer.append("На этой карте уже провели свадьбу");
        }
        MapScreen.addTip(buffer.toString());
    }

    /**
     * Each couple record is two int ids and two UTF names, stored as parallel arrays with the
     * count.
     */
    public static void handleCoupleList(byte status, RecordReader reader) {
        byte count = reader.readByte();
        int[] ids = new int[count];
        int[] partnerIds = new int[count];
        String[] names = new String[count];
        String[] partnerNames = new String[count];
        for (byte i = 0; i < count; i++) {
            ids[i] = reader.readInt();
            partnerIds[i] = reader.readInt();
            names[i] = reader.readUtfString();
            partnerNames[i] = reader.readUtfString();
        }
        GameState4.setPlayerLevel(count);
        GameState4.setScores(ids);
        GameState4.setTimes(partnerIds);
        GameState4.setHints(names);
        GameState4.setMessages(partnerNames);
        GameState4.setDirty(true);
    }

    /**
     * The cursor and game-over flag are set for every status. Status 0 turns sound effects on
     * instead of showing a tip, and statuses above 2 do neither.
     */
    public static void handleWeddingState(byte status) {
        GameState4.setCursor(status);
        GameState4.setGameOver(true);
        if (status == 0) {
            GameState4.setSfxOn(true);
            return;
        }
        if (status == 1) {
            MapScreen.addTip("Свадебная церемония закончилась");
            return;
        }
        if (status == 2) {
            MapScreen.addTip("Брак неудался на этой карте!");
        }
    }

    /**
     * Only success changes state, setting difficulty to 3. Every status shows a tip, with a
     * generic text for codes above 4.
     */
    public static void handleDivorceResult(byte status) {
        StringBuffer buffer = new StringBuffer();
        if (status == 0) {
            GameState4.setDifficulty((byte) 3);
            buffer.append(" Развод! ");
        } else if (status == 1) {
            buffer.append("Невозможно развестись так как вы неженаты или заняты");
        } else if (status == 2) {
            buffer.append("Не ломался");
        } else if (status == 3) {
            buffer.append("Отказ в браке");
        } else if (status == 4) {
            buffer.append("Спасайте семейное положение ");
        } else {
            buffer.append("Неожиданная ошибка");
        }
        MapScreen.addTip(buffer.toString());
    }

    /**
     * Reads five stat bytes and a short in fixed order. Each value goes to the setter in the same
     * position below, so stamina reaches setLevelCap and spirit reaches setMaxLevel.
     */
    public static void handleStatPoints(byte status, RecordReader reader) {
        byte strength = reader.readByte();
        byte agility = reader.readByte();
        byte intellect = reader.readByte();
        byte stamina = reader.readByte();
        byte spirit = reader.readByte();
        short freePoints = reader.readShort();
        GameState.setStrength(strength);
        GameState.setAgility(agility);
        GameState.setIntellect(intellect);
        GameState.setLevelCap(stamina);
        GameState.setMaxLevel(spirit);
        GameState.setGold(freePoints);
        GameState.setAccepted(true);
    }

    /**
     * Only type 0 carries the short amount handed to MapScreen.queueSpawn.
     */
    public static void handleDamageNotice(RecordReader reader) {
        if (reader.type != 0) {
            return;
        }
        short amount = reader.readShort();
        MapScreen.queueSpawn((int) amount);
    }

    /**
     * The status comes from the reader's type and is passed through markReceived before being
     * stored as energy.
     */
    public static void handleStatReset(RecordReader reader) {
        byte status = reader.type;
        markReceived(status);
        GameState.setEnergy(status);
        GameState.setWantsRetry(true);
    }

    /**
     * On status 0 reads a short count and per server two signed shorts, a UTF name and an ASCII
     * host, plus one trailing web URL. The second short is stored as serverPorts.
     */
    public static void handleServerList(byte status, RecordReader reader) {
        markReceived(status);
        if (status == 0) {
            short count = reader.readShort();
            short[] id = new short[count];
            short[] codes = new short[count];
            String[] names = new String[count];
            String[] hosts = new String[count];
            for (int i = 0; i < count; i++) {
                id[i] = reader.readShort();
                codes[i] = reader.readShort();
                names[i] = reader.readUtfString();
                hosts[i] = reader.readAsciiString();
            }
            AccountForm.serverFlags = id;
            AccountForm.serverHosts = hosts;
            AccountForm.serverNames = names;
            AccountForm.serverPorts = codes;
            AccountForm.webUrl = reader.readUtfString();
            return;
        }
    }

    public static void handleAckArena(byte status) {
        GameState3.setSelectedTab(status);
        GameState3.setMenuOpen(true);
    }

    /**
     * Status 0 carries two ints, of which only the first is kept as the score.
     */
    public static void handleSwitchState(byte status, RecordReader reader) {
        GameState3.setLevelIndex(status);
        if (status == 0) {
            GameState3.setScoreValue(reader.readInt());
            reader.readInt();
        }
        GameState3.setSoundOn(true);
    }

    /**
     * On status 0 reads a key byte, two ignored ints, then the own list (count, then short id and
     * byte level pairs). A rival flag byte follows. When it is 1, a position byte, two ignored
     * ints and a rival list in the same layout come next.
     */
    public static void handleTeamInfo(byte status, RecordReader reader) {
        GameState3.setRewardTier(status);
        if (status == 0) {
            GameState3.setLastKey(reader.readByte());
            reader.readInt();
            reader.readInt();
            byte ownCount = reader.readByte();
            short[] ownIds = new short[ownCount];
            byte[] ownLevels = new byte[ownCount];
            for (byte i = 0; i < ownCount; i++) {
                ownIds[i] = reader.readShort();
                ownLevels[i] = reader.readByte();
            }
            GameState3.setMapIndex(ownCount);
            GameState3.setItemIds(ownIds);
            GameState3.setItemCounts(ownLevels);
            byte hasRival = reader.readByte();
            GameState3.setColorIndex(hasRival);
            if (hasRival == 1) {
                GameState3.setPosX(reader.readByte());
                reader.readInt();
                reader.readInt();
                byte rivalCount = reader.readByte();
                short[] rivalIds = new short[rivalCount];
                byte[] rivalLevels = new byte[rivalCount];
                for (byte i = 0; i < rivalCount; i++) {
                    rivalIds[i] = reader.readShort();
                    rivalLevels[i] = reader.readByte();
                }
                GameState3.setPosY(rivalCount);
                GameState3.setMonsterIds(rivalIds);
                GameState3.setMonsterLevels(rivalLevels);
            }
        }
        GameState3.setPaused(true);
    }

    public static void handleMapUpdate(byte status, RecordReader reader) {
        GameState3.setTurnIndex(status);
        if (status == 0) {
            GameState3.setDamageTotal(reader.readInt());
            GameState3.setHealTotal(reader.readInt());
        }
        GameState3.setBattleActive(true);
    }

    /**
     * Most of this payload is read only to skip it. Only the second UTF string, the dialog state
     * and, when that state is 1, the award code, guild rank, mail state and the later server note
     * are stored. The final short closes the dialog block.
     */
    public static void handleMapUpdateAltTwo(byte status, RecordReader reader) {
        GameState3.setWeather(status);
        if (status == 0) {
            reader.readInt();
            reader.readShort();
            reader.readUtfString();
            String playerName = reader.readUtfString();
            GameState3.setPlayerName(playerName);
            reader.readByte();
            reader.readInt();
            byte dialogState = reader.readByte();
            GameState3.setDialogState(dialogState);
            if (dialogState == 1) {
                byte awardCode = reader.readByte();
                GameState3.setAwardCode(awardCode);
                GameState3.setGuildRank(reader.readByte());
                GameState3.setMailState(reader.readByte());
                reader.readInt();
                reader.readShort();
                reader.readUtfString();
                String serverNote = reader.readUtfString();
                GameState3.setServerNote(serverNote);
                reader.readShort();
            }
        }
        GameState3.setLoggedIn(true);
    }

    /**
     * Status 0 carries a count byte and that many UTF lines.
     */
    public static void handleLevelList(byte status, RecordReader reader) {
        if (status == 0) {
            byte count = reader.readByte();
            String[] lines = new String[count];
            for (byte i = 0; i < count; i++) {
                lines[i] = reader.readUtfString();
            }
            GameState3.setPickIndex(count);
            GameState3.setTextLines(lines);
        }
        GameState3.setHasBadge(true);
    }

    public static void handleAckLevelAlt(byte status) {
        GameState3.setExitCode(status);
        GameState3.setUpdatePending(true);
    }

    public static void handleLevelUpdate(byte status, RecordReader reader) {
        GameState3.setPageIndex(status);
        if (status == 0) {
            GameState3.setTickCounter(reader.readInt());
        }
        GameState3.setSessionReady(true);
    }

    /**
     * The session type set to 1 here is reset to -1 by handleLoginResult and handleArenaResult.
     */
    public static void handleBattleEnd() {
        GameState3.setSessionType((byte) 1);
    }

    /**
     * Builds the result text with the literal "/m" between sections and passes it to
     * UiRenderer.showMessage with style 2. For winner A with 3 survivors and 5 kills, the first
     * lines read "Победа /mA/m" followed by the survival header and "A: 3" plus the unit word.
     */
    public static void handleArenaResult(RecordReader reader) {
        GameState3.setSessionType((byte) -1);
        String winner = reader.readUtfString();
        byte winnerAlive = reader.readByte();
        byte winnerKills = reader.readByte();
        String loser = reader.readUtfString();
        byte loserAlive = reader.readByte();
        byte loserKills = reader.readByte();
        StringBuffer buffer = new StringBuffer();
        buffer.append("Победа ");
        buffer.append("/m");
        buffer.append(winner);
        buffer.append("/m");
        buffer.append("Выживание:");
        buffer.append("/m");
        buffer.append(winner);
        buffer.append(": ");
        buffer.append(winnerAlive);
        buffer.append("Люди");
        buffer.append("/m");
        buffer.append(loser);
        buffer.append(": ");
        buffer.append(loserAlive);
        buffer.append("Люди");
        buffer.append("/m");
        buffer.append("Список убитых:");
        buffer.append("/m");
        buffer.append(winner);
        buffer.append(": ");
        buffer.append(winnerKills);
        buffer.append("Люди");
        buffer.append("/m");
        buffer.append(loser);
        buffer.append(": ");
        buffer.append(loserKills);
        buffer.append("Люди");
        UiRenderer.showMessage(buffer.toString(), (byte) 2);
        GameManager.setDialogOpen(true);
    }

    public static void handleAckClanDonate(byte status) {
        ClanData.setSpare(status);
        ClanData.setAlert(true);
    }

    /**
     * Each record is a flag byte and an int value. The count is stored through setReturnMode.
     */
    public static void handleRecordList(byte status, RecordReader reader) {
        byte count = reader.readByte();
        byte[] flags = new byte[count];
        int[] values = new int[count];
        for (byte i = 0; i < count; i++) {
            flags[i] = reader.readByte();
            values[i] = reader.readInt();
        }
        GameData.setReturnMode(count);
        GameData.setExtraBytes(flags);
        GameData.setExtraInts(values);
        GameData.setAutoMode(true);
    }

    /**
     * Statuses 0 and 1 carry an id int, and only status 0 then carries a frame, so the id always
     * comes first.
     */
    public static void handleRecordUpdate(byte status, RecordReader reader) {
        GameData.setExtraMode(status);
        if (status == 0 || status == 1) {
            GameData.setExtraId(reader.readInt());
        }
        if (status == 0) {
            GameData.setExtraQuest(StructCodec.readFrame(reader));
        }
        GameData.setExtraFlag(true);
    }

    /**
     * Each entry is a UTF title and a score byte. The count is stored through setMode.
     */
    public static void handleTitleUpdate(byte status, RecordReader reader) {
        byte count = reader.readByte();
        String[] titles2 = new String[count];
        byte[] scores2 = new byte[count];
        for (byte i = 0; i < count; i++) {
            titles2[i] = reader.readUtfString();
            scores2[i] = reader.readByte();
        }
        GameState2.setMode(count);
        GameState2.setLabels(titles2);
        GameState2.setLevels(scores2);
        GameState2.setPaused(true);
    }

    public static void handleAckStringList(byte status) {
        GameState2.setCursor(status);
        GameState2.setDirty(true);
    }

    /**
     * Each entry's kind byte chooses its layout: 0 or 1 is a record stored in buffs, and anything
     * else is a trailer stored in items. The other array stays null at that index, so readers must
     * check kinds before either array.
     */
    public static void handleRewardMap(byte status, RecordReader reader) {
        byte itemCount = reader.readByte();
        byte[] kinds = new byte[itemCount];
        CharacterData[] buffs = new CharacterData[itemCount];
        RecordData[] items = new RecordData[itemCount];
        for (byte i = 0; i < itemCount; i++) {
            byte k = reader.readByte();
            kinds[i] = k;
            if (k == 0 || k == 1) {
                buffs[i] = StructCodec.readRecord(reader);
            } else {
                items[i] = StructCodec.readTrailer(reader);
            }
        }
        GameState2.setCount(itemCount);
        GameState2.setKinds(kinds);
        GameState2.setBuffs(buffs);
        GameState2.setItems(items);
        GameState2.setLoaded(true);
    }

    /**
     * The reward is decoded with the same kind rule and then discarded, which only moves the
     * reader past it.
     */
    public static void handleRewardCheck(byte status, RecordReader reader) {
        if (status == 0) {
            byte kind = reader.readByte();
            if (kind == 0 || kind == 1) {
                StructCodec.readRecord(reader);
                return;
            }
            StructCodec.readTrailer(reader);
        }
    }

    /**
     * On success reads a kind byte and one record or trailer, leaving the other null. Kind, buff
     * and item are stored as a set. setFading runs for every status.
     */
    public static void handleRewardAction(byte status, RecordReader reader) {
        GameState2.setPendingResult(status);
        if (status == 0) {
            byte k = reader.readByte();
            CharacterData buff = null;
            RecordData item = null;
            if (k == 0 || k == 1) {
                buff = StructCodec.readRecord(reader);
            } else {
                item = StructCodec.readTrailer(reader);
            }
            GameState2.setPendingKind(k);
            GameState2.setPendingBuff(buff);
            GameState2.setPendingItem(item);
        }
        GameState2.setFading(true);
    }

    /**
     * Same kind-chosen payload as handleRewardAction, followed by a price int stored through
     * setTimer.
     */
    public static void handleRewardActionAlt(byte status, RecordReader reader) {
        GameState2.setHold(status);
        if (status == 0) {
            byte k = reader.readByte();
            CharacterData buff = null;
            RecordData item = null;
            if (k == 0 || k == 1) {
                buff = StructCodec.readRecord(reader);
            } else {
                item = StructCodec.readTrailer(reader);
            }
            GameState2.setHoldKind(k);
            GameState2.setHoldBuff(buff);
            GameState2.setHoldItem(item);
            int price = reader.readInt();
            GameState2.setTimer(price);
        }
        GameState2.setBusy(true);
    }

    public static void handleRewardActionThree(byte status) {
        GameState2.setLastKey(status);
        GameState2.setShown(true);
    }

    /**
     * Same kind-chosen payload, stored in the temp fields.
     */
    public static void handleEquipAction(byte status, RecordReader reader) {
        GameState2.setPrevKey(status);
        if (status == 0) {
            byte k = reader.readByte();
            CharacterData buff = null;
            RecordData item = null;
            if (k == 0 || k == 1) {
                buff = StructCodec.readRecord(reader);
            } else {
                item = StructCodec.readTrailer(reader);
            }
            GameState2.setTempKind(k);
            GameState2.setTempBuff(buff);
            GameState2.setTempItem(item);
        }
        GameState2.setFocused(true);
    }

    /**
     * Statuses 0 and 7 carry a score int before the kind-chosen payload.
     */
    public static void handleRewardActionFour(byte status, RecordReader reader) {
        GameState2.setDepth(status);
        if (status == 0 || status == 7) {
            int score = reader.readInt();
            GameState2.setScore(score);
            byte k = reader.readByte();
            CharacterData buff = null;
            RecordData item = null;
            if (k == 0 || k == 1) {
                buff = StructCodec.readRecord(reader);
            } else {
                item = StructCodec.readTrailer(reader);
            }
            GameState2.setSaveKind(k);
            GameState2.setSaveBuff(buff);
            GameState2.setSaveItem(item);
        }
        GameState2.setVisible(true);
    }

    /**
     * Statuses 0 and 7 carry an offset int before the kind-chosen payload.
     */
    public static void handleRewardActionFive(byte status, RecordReader reader) {
        GameState2.setLane(status);
        if (status == 0 || status == 7) {
            int offset = reader.readInt();
            GameState2.setOffset(offset);
            byte k = reader.readByte();
            CharacterData buff = null;
            RecordData item = null;
            if (k == 0 || k == 1) {
                buff = StructCodec.readRecord(reader);
            } else {
                item = StructCodec.readTrailer(reader);
            }
            GameState2.setLaneKind(k);
            GameState2.setLaneBuff(buff);
            GameState2.setLaneItem(item);
        }
        GameState2.setFlipped(true);
    }

    /**
     * Status 0 carries a title string and an anchor byte.
     */
    public static void handleRewardActionSix(byte status, RecordReader reader) {
        GameState2.setStep(status);
        if (status == 0) {
            GameState2.setTitle(reader.readUtfString());
            GameState2.setAnchor(reader.readByte());
        }
        GameState2.setActive(true);
    }

    public static byte getMessageSeq() {
        return messageSeq;
    }

    public static void setMessageSeq(byte message) {
        messageSeq = message;
    }

    /**
     * messageSeq wraps through a byte cast, so 127 becomes -128, while eventCount keeps counting
     * as an int.
     */
    public static void incrementCounters() {
        messageSeq = (byte) (messageSeq + 1);
        eventCount = eventCount + 1;
    }

    /**
     * Status 0 carries two ints. Only the second is stored as elapsed.
     */
    public static void handleSkillLearn(byte status, RecordReader reader) {
        GameState2.setLives(status);
        if (status == 0) {
            reader.readInt();
            int elapsed = reader.readInt();
            GameState2.setElapsed(elapsed);
        }
        GameState2.setLocked(true);
    }

    /**
     * Status 0 carries a byte and an int, stored as beta and gamma.
     */
    public static void handleSkillUseAlt(byte status, RecordReader reader) {
        GameState2.setAlpha(status);
        if (status == 0) {
            byte player = reader.readByte();
            GameState2.setBeta(player);
            int count = reader.readInt();
            GameState2.setGamma(count);
        }
        GameState2.setPainted(true);
    }

    /**
     * Status 0 carries the owner name stored as the Settings tag. The locked flag is set for every
     * status.
     */
    public static void handleNoteUpdate(byte status, RecordReader reader) {
        if (status == 0) {
            String ownerName = reader.readUtfString();
            Settings.setTag(ownerName);
        }
        Settings.setLocked(true);
    }
}
