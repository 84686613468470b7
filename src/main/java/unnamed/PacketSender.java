/*
 * Translates between game actions and the numbered records exchanged with the server, using
 * RecordReader both for incoming records and for building outgoing ones. Each send method sets
 * itemId to a fixed code, value to the caller's int, type to a header byte, and data and count to
 * a hand-laid byte payload, then passes the record to dispatchPacket, which queues it on
 * SyncThread. handlePacket takes an incoming record, treats id -1 as a counter bump and id 160 as
 * a batch of nested records, and queues every other id on GameLoop. dispatchByState routes a
 * record by GameLoop.state (1 or 2) and then by itemId to a private handler, which reads a few
 * fields at most and forwards to ServerPacketHandler. Item payloads go through
 * StructCodec.writeFrame, which writes at packet.offset into a 28-byte slot reserved per item, so
 * offset must be positioned before each frame.
 */
package unnamed;

public final class PacketSender
{
    /**
     * Writes straight into the shared static NetConfig.serverUrl; nothing here checks the url, and
     * any code reading that field afterwards sees the new value.
     */
    public static void setBasePath(String url)
    {
        NetConfig.serverUrl = url;
    }

    /**
     * Private and reached from handlePacket alone, when a record's itemId is -1; its whole effect
     * is ServerPacketHandler.incrementCounters, with nothing read from the record.
     */
    private static void resetState()
    {
        ServerPacketHandler.incrementCounters();
    }

    /**
     * Hands both arguments to SyncThread.setEnabled unchanged; unlike the other public send
     * methods it builds no record and queues nothing.
     */
    public static void sendFlag(boolean enabled, int value)
    {
        SyncThread.setEnabled(enabled, value);
    }

    /**
     * Common exit for every record built by the send methods below: each fills itemId, value and
     * usually type, plus count and data when it has a body, before calling this. Header-only
     * records leave count and data at whatever RecordReader starts with.
     */
    private static void dispatchPacket(RecordReader packet)
    {
        SyncThread.enqueue(packet);
    }

    /**
     * Entry point for one incoming record. Id -1 only bumps counters and returns, id 160 is
     * unpacked by handleBatch, and any other id is queued on GameLoop undecoded. While
     * GameLoop.state is 2, ServerPacketHandler.received is then cleared. A RuntimeException thrown
     * along the way is printed and swallowed, so a malformed record never reaches the caller.
     */
    public static void handlePacket(RecordReader packet)
    {
        try
        {
            // Returning here comes before the state check below, so a -1 record never clears the
            // received flag.
            if (packet.itemId == -1)
            {
                resetState();
                return;
            }
            // Example: an outer record with itemId 160 and type 3 yields three nested records,
            // each either queued on GameLoop or, if itself 160, fed back through this method.
            if (packet.itemId == 160)
            {
                handleBatch(packet);
            }
            else
            {
                GameLoop.enqueue(packet);
            }
            // Checked after queueing, so it applies to batch and single records alike; in any
            // other state received keeps its value.
            if (GameLoop.state == 2)
            {
                ServerPacketHandler.received = false;
                return;
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Routes a record first by GameLoop.state and then by itemId. State 1 recognises ten ids;
     * state 2 recognises the long list below. A record arriving in any other state, or with an id
     * not listed for the current state, is dropped without any call.
     */
    public static void dispatchByState(RecordReader packet)
    {
        switch (GameLoop.state)
        {
            case 1:
                switch (packet.itemId)
                {
                    // In state 1, id 0 only raises AccountForm.versionError and reads nothing from
                    // the record.
                    case 0:
                        AccountForm.versionError = true;
                        break;
                    case 17:
                        handleLogin(packet);
                        break;
                    case 19:
                        handleRefresh(packet);
                        break;
                    case 21:
                        handleSync(packet);
                        break;
                    case 23:
                        handleReset(packet);
                        break;
                    case 25:
                        handleRelease(packet);
                        break;
                    case 36:
                        handleStatusStage(packet);
                        break;
                    // 4866 and 5888 appear in both states and reach the same handlers in each, so
                    // either phase handles them alike.
                    case 4866:
                        handleAuth(packet);
                        break;
                    case 5888:
                        handleRepairNotice(packet);
                        break;
                    case 8448:
                        handleMapEnterMessage(packet);
                        break;
                }
                break;
            // Nearly every state-2 case returns straight after its handler; that return is what
            // keeps those ids from reaching the handleFollowUp call after the inner switch.
            case 2:
                switch (packet.itemId)
                {
                    case 4096:
                        handleMapUpdateMsg(packet);
                        return;
                    case 4098:
                        handleMapUpdateMsg2(packet);
                        return;
                    case 4100:
                        handleMapUpdateMsg3(packet);
                        return;
                    case 4101:
                        handleMapUpdateMsg4(packet);
                        return;
                    // handleFollowUp reads only the type byte, so the short already consumed from
                    // this record by handleAttackResult does not change what the follow-up
                    // receives.
                    case 4102:
                        handleAttackResult(packet);
                        break;
                    case 4103:
                        handleMapUpdateMsg5(packet);
                        return;
                    case 4353:
                        handleMapUpdateMsg6(packet);
                        return;
                    case 4354:
                        handleMapUpdateMsg7(packet);
                        return;
                    case 4356:
                        handleMapUpdateMsg8(packet);
                        return;
                    case 4357:
                        handleMapUpdateMsg9(packet);
                        return;
                    case 4358:
                        handleMapUpdateMsg10(packet);
                        return;
                    case 4609:
                        handleMapUpdateMsg11(packet);
                        return;
                    // 4611 runs no handler of its own; its whole effect is the follow-up call
                    // after the switch.
                    case 4611:
                        break;
                    case 4613:
                        handleMapUpdateMsg12(packet);
                        return;
                    case 4614:
                        handleMapUpdateMsg13(packet);
                        return;
                    case 4865:
                        handleAckMsg(packet);
                        return;
                    case 4866:
                        handleAuth(packet);
                        return;
                    case 4868:
                        handleAckMsg2(packet);
                        return;
                    case 5378:
                        handleMapUpdateMsg14(packet);
                        return;
                    case 5381:
                        handleMapUpdateMsg15(packet);
                        return;
                    case 5385:
                        handleMapUpdateMsg16(packet);
                        return;
                    case 5386:
                        handleMapUpdateMsg17(packet);
                        return;
                    case 5392:
                        handleMapUpdateMsg18(packet);
                        return;
                    case 5395:
                        handleMapUpdateMsg19(packet);
                        return;
                    case 5396:
                        handleMapUpdateMsg20(packet);
                        return;
                    case 5408:
                        handleMapUpdateMsg21(packet);
                        return;
                    case 5410:
                        handleMapUpdateMsg22(packet);
                        return;
                    case 5411:
                        handleMapUpdateMsg23(packet);
                        return;
                    case 5413:
                        handleMapUpdateMsg24(packet);
                        return;
                    case 5415:
                        handleMapUpdateMsg25(packet);
                        return;
                    case 5417:
                        handleMapUpdateMsg26(packet);
                        return;
                    case 5424:
                        handleMapUpdateMsg27(packet);
                        return;
                    case 5637:
                        handleMapUpdateMsg28(packet);
                        return;
                    case 5640:
                        handleSwitchReply(packet);
                        return;
                    case 5641:
                        handleMapUpdateMsg29(packet);
                        return;
                    case 5651:
                        handleMapUpdateMsg30(packet);
                        return;
                    // 5653 is accepted and dropped without any call; 9729 and 3 further down
                    // behave the same way.
                    case 5653:
                        return;
                    case 5654:
                        handleMapUpdateMsg31(packet);
                        return;
                    case 5888:
                        handleRepairNotice(packet);
                        return;
                    case 6144:
                        handleMapUpdateMsg32(packet);
                        return;
                    case 6146:
                        handleMapUpdateMsg33(packet);
                        return;
                    case 6148:
                        handleMapUpdateMsg34(packet);
                        return;
                    case 8193:
                        handleMapUpdateMsg35(packet);
                        return;
                    case 8197:
                        handleMapUpdateMsg36(packet);
                        return;
                    case 8198:
                        handleMapUpdateMsg37(packet);
                        return;
                    case 8210:
                        handleMapUpdateMsg38(packet);
                        return;
                    case 8211:
                        handleMapUpdateMsg39(packet);
                        return;
                    case 9218:
                        handleMapUpdateMsg40(packet);
                        return;
                    case 9220:
                        handleMapUpdateMsg41(packet);
                        return;
                    case 9222:
                        handleMapUpdateMsg42(packet);
                        return;
                    case 9223:
                        handleMapUpdateMsg43(packet);
                        return;
                    case 9473:
                        handleMapUpdateMsg44(packet);
                        return;
                    case 9479:
                        handleMapUpdateMsg45(packet);
                        return;
                    case 9729:
                        return;
                    case 10241:
                        handleMapUpdateMsg46(packet);
                        return;
                    case 10245:
                        handleMapUpdateMsg47(packet);
                        return;
                    case 10247:
                        handleMapUpdateMsg48(packet);
                        return;
                    case 10497:
                        handleMapUpdateMsg49(packet);
                        return;
                    case 10765:
                        handleMapUpdateMsg50(packet);
                        return;
                    case 10774:
                        handleMapUpdateMsg51(packet);
                        return;
                    case 10779:
                        handleMapUpdateMsg52(packet);
                        return;
                    case 10781:
                        handleMapUpdateMsg53(packet);
                        return;
                    // The handler takes no argument, so no field or body byte of this record is
                    // used.
                    case 10782:
                        handleClanDeleteAck();
                        return;
                    case 10784:
                        handleMapUpdateMsg54(packet);
                        return;
                    case 10785:
                        handleMapUpdateMsg55(packet);
                        return;
                    case 10791:
                        handleMapUpdateMsg56(packet);
                        return;
                    case 12290:
                        handleMapUpdateMsg57(packet);
                        return;
                    case 12292:
                        handleMapUpdateMsg58(packet);
                        return;
                    case 12294:
                        handleMapUpdateMsg59(packet);
                        return;
                    case 12296:
                        handleMapUpdateMsg60(packet);
                        return;
                    case 12298:
                        handleMapUpdateMsg61(packet);
                        return;
                    case 12299:
                        handleMapUpdateMsg62(packet);
                        return;
                    case 12546:
                        handleMapUpdateMsg63(packet);
                        return;
                    // handleBatch fills itemId from readShort, so codes whose 16-bit value has the
                    // top bit set arrive negative and are matched here as negative constants; case
                    // order has no effect on which one is taken.
                    case -28926:
                        handleFriendMsg5(packet);
                        return;
                    case -28924:
                        handleFriendMsg6(packet);
                        return;
                    case -28922:
                        handleFriendMsg7(packet);
                        return;
                    case -28920:
                        handleFriendMsg8(packet);
                        return;
                    case -28918:
                        handleFriendMsg9(packet);
                        return;
                    // -28917 and -28916 call local methods that change GameState4 directly rather
                    // than forwarding to ServerPacketHandler, and neither reads the record.
                    case -28917:
                        startWedding();
                        return;
                    case -28916:
                        endWedding();
                        return;
                    case -28914:
                        handleFriendMsg10(packet);
                        return;
                    case -28670:
                        handleTeamMsg(packet);
                        return;
                    case -28668:
                        handleTeamMsg2(packet);
                        return;
                    case -28666:
                        handleTeamMsg3(packet);
                        return;
                    case -28664:
                        handleTeamMsg4(packet);
                        return;
                    case -28662:
                        handleTeamMsg5(packet);
                        return;
                    case -28660:
                        handleTeamMsg6(packet);
                        return;
                    case -28658:
                        handleTeamMsg7(packet);
                        return;
                    case -28655:
                        handleTeamMsg8(packet);
                        return;
                    case -28654:
                        handleTeamMsg9(packet);
                        return;
                    case -28653:
                        handleTeamMsg10(packet);
                        return;
                    case -28415:
                        handleTeamMsg11(packet);
                        return;
                    case -28413:
                        handleTeamMsg12(packet);
                        return;
                    case -28411:
                        handleTeamMsg13(packet);
                        return;
                    case -28409:
                        handleTeamMsg14(packet);
                        return;
                    case -28407:
                        handleTeamMsg15(packet);
                        return;
                    case -28405:
                        handleTeamMsg16(packet);
                        return;
                    case -28403:
                        handleTeamMsg17(packet);
                        return;
                    case -28401:
                        handleTeamMsg18(packet);
                        return;
                    case -28399:
                        handleTeamMsg19(packet);
                        return;
                    case -28397:
                        handleTeamMsg20(packet);
                        return;
                    case -28395:
                        handleTeamMsg21(packet);
                        return;
                    case -28393:
                        handleTeamMsg22(packet);
                        return;
                    case -28391:
                        handleTeamMsg23(packet);
                        return;
                    case -32511:
                        handleAckCo(packet);
                        return;
                    case -32509:
                        handleAckCoAltMsg(packet);
                        return;
                    case -32507:
                        handleAckCoAltTwo(packet);
                        return;
                    case -32501:
                        handleAckSummaryMsg(packet);
                        return;
                    case -32496:
                        handleAckClanMsg(packet);
                        return;
                    case -32494:
                        handleAckClanAltMsg(packet);
                        return;
                    case -32492:
                        handleAckClanAltTwoMsg(packet);
                        return;
                    case -32488:
                        handleAckClanLevelMsg(packet);
                        return;
                    case -32486:
                        handleAckClanRoleMsg(packet);
                        return;
                    case -32477:
                        handleAckClanMemberMsg(packet);
                        return;
                    case -32475:
                        handleClanErrorMsg(packet);
                        return;
                    case -32473:
                        handleMarriageAckMsg(packet);
                        return;
                    case -32471:
                        handleDivorceAckMsg(packet);
                        return;
                    case -32461:
                        handleAckClanPvpMsg(packet);
                        return;
                    case -31743:
                        handleAckLevelMsg(packet);
                        return;
                    case -31487:
                        handleAckSummaryMsg2(packet);
                        return;
                    case -31485:
                        handleAckStringListMsg(packet);
                        return;
                    case -31483:
                        handleAckRewardMsg(packet);
                        return;
                    case -30975:
                        handleAckRankMsg(packet);
                        return;
                    case -30973:
                        handleAckRankMsg2(packet);
                        return;
                    case -30969:
                        handleAckRankMsg3(packet);
                        return;
                    case -30964:
                        handleAckRankMsg4(packet);
                        return;
                    case -30718:
                        handleAckRankMsg5(packet);
                        return;
                    case -30716:
                        handleAckRankMsg6(packet);
                        return;
                    case -30462:
                        handleAckRankMsg7(packet);
                        return;
                    case -29935:
                        handleAckRankMsg8(packet);
                        return;
                    case -29694:
                        handleAckRankMsg9(packet);
                        return;
                    // -29438 and -29430 both go to handleMarriageMsg, so the two ids are processed
                    // identically.
                    case -29438:
                        handleMarriageMsg(packet);
                        return;
                    case -29436:
                        handleMarriageMsg2(packet);
                        return;
                    case -29434:
                        handleMarriageMsg3(packet);
                        return;
                    case -29432:
                        handleMarriageMsg4(packet);
                        return;
                    case -29430:
                        handleMarriageMsg(packet);
                        return;
                    case -29182:
                        handleFriendMsg(packet);
                        return;
                    case -29180:
                        handleFriendMsg2(packet);
                        return;
                    case -29178:
                        handleFriendMsg3(packet);
                        return;
                    case -29176:
                        handleFriendMsg4(packet);
                        return;
                    // Id 3 and any unlisted id return here, which also skips the follow-up call
                    // after the switch.
                    case 3:
                        return;
                    default:
                        return;
                }
                // 4102 and 4611 both end with the follow-up acknowledgement
                handleFollowUp(packet);
                break;
        }
    }

    /**
     * Passes the whole reader, so handleQuestComplete parses the body itself; the type byte is not
     * passed as a separate argument.
     */
    private static void handleMapUpdateMsg43(RecordReader packet)
    {
        ServerPacketHandler.handleQuestComplete(packet);
    }

    private static void handleMapUpdateMsg31(RecordReader packet)
    {
        ServerPacketHandler.handleRewardUpdate(packet);
    }

    /**
     * -29180 in state 2; the reader goes whole to handleMailStatus, which does its own parsing.
     */
    private static void handleFriendMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleMailStatus(packet);
    }

    private static void handleFriendMsg3(RecordReader packet)
    {
        ServerPacketHandler.handleMailPay(packet);
    }

    private static void handleFriendMsg4(RecordReader packet)
    {
        ServerPacketHandler.handleMailTake(packet);
    }

    private static void handleFriendMsg(RecordReader packet)
    {
        ServerPacketHandler.handleMailList(packet);
    }

    /**
     * Reached for 8211; forwards the whole reader to handleTeamJoin without reading anything
     * first.
     */
    private static void handleMapUpdateMsg39(RecordReader packet)
    {
        ServerPacketHandler.handleTeamJoin(packet);
    }

    private static void handleMapUpdateMsg23(RecordReader packet)
    {
        ServerPacketHandler.handleMiscNotice(packet);
    }

    /**
     * Reached for 12299; handleBuyResult gets the reader with its read position untouched.
     */
    private static void handleMapUpdateMsg62(RecordReader packet)
    {
        ServerPacketHandler.handleBuyResult(packet);
    }

    private static void handleMapUpdateMsg61(RecordReader packet)
    {
        ServerPacketHandler.handleItemListAlt(packet);
    }

    private static void handleMapUpdateMsg60(RecordReader packet)
    {
        ServerPacketHandler.handleItemList(packet);
    }

    private static void handleMapUpdateMsg59(RecordReader packet)
    {
        ServerPacketHandler.handleMailDrop(packet);
    }

    private static void handleMapUpdateMsg58(RecordReader packet)
    {
        ServerPacketHandler.handleFriendStat(packet);
    }

    private static void handleMapUpdateMsg57(RecordReader packet)
    {
        ServerPacketHandler.handleFriendStatAlt(packet);
    }

    /**
     * Reads one short from the body, so a 4102 record must carry at least two data bytes; that
     * short and the type byte go to handleTeamLeaveNotice before dispatchByState runs the
     * follow-up.
     */
    private static void handleAttackResult(RecordReader packet)
    {
        ServerPacketHandler.handleTeamLeaveNotice(packet.type, packet.readShort());
    }

    private static void handleMapUpdateMsg45(RecordReader packet)
    {
        ServerPacketHandler.handleRoomRemove(packet);
    }

    // A batch record carries the number of nested records in its type byte.
    private static void handleBatch(RecordReader packet)
    {
        // Each nested record begins with a 9-byte header read in this order: short body length,
        // short itemId, int value, byte type. A type of zero or less means no entries, so nothing
        // is read and nothing is queued.
        byte count;
        if ((count = packet.type) > 0)
        {
            try
            {
                // The index is a byte like the count, and only positive counts get here, so at
                // most 127 entries are read.
                for (byte i = 0; i < count; i++)
                {
                    // Each entry is its own RecordReader, so its fields and body are independent
                    // of the outer record's.
                    RecordReader entry = new RecordReader();
                    entry.count = packet.readShort();
                    entry.itemId = packet.readShort();
                    entry.value = packet.readInt();
                    entry.type = packet.readByte();
                    if (packet.count > 0)
                    {
                        entry.data = packet.readBytes(entry.count);
                    }
                    // A nested 160 goes back through handlePacket, so batches can nest; a nested
                    // -1 is queued like any other id and does not bump the counters.
                    if (entry.itemId == 160)
                    {
                        handlePacket(entry);
                    }
                    else
                    {
                        GameLoop.enqueue(entry);
                    }
                }
                // Returning skips the catch. An exception while reading stops the remaining
                // entries, but entries already queued on GameLoop stay queued.
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the name in ScreenUtil.currentText, then sends record 16 with value and type 0. The
     * body is the encoded name immediately followed by the encoded password, with no separator
     * inserted here.
     */
    public static void login(String name, String password)
    {
        ScreenUtil.currentText = name;
        RecordReader packet = new RecordReader();
        packet.value = 0;
        packet.itemId = 16;
        packet.type = 0;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        byte[] passwordBytes = ByteCodec.stringToBytes(password);
        // Example: a name encoding to 7 bytes and a password to 5 gives a 12-byte body, the
        // password starting at index 7, and count 12.
        byte[] payload = new byte[nameBytes.length + passwordBytes.length];
        System.arraycopy(nameBytes, 0, payload, 0, nameBytes.length);
        System.arraycopy(passwordBytes, 0, payload, nameBytes.length, passwordBytes.length);
        // Count is cast to short, so a body longer than 32767 bytes would give a negative count.
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 17; passes the type byte and the whole reader to handleFriendList, which parses
     * the body.
     */
    private static void handleLogin(RecordReader packet)
    {
        ServerPacketHandler.handleFriendList(packet.type, packet);
    }

    /**
     * Same name-then-password body as login, sent as id 18, with option and extra appended as the
     * last two bytes; unlike login it leaves ScreenUtil.currentText unchanged.
     */
    public static void sendLoginBytes(String name, String password, byte option, byte extra)
    {
        RecordReader packet = new RecordReader();
        packet.value = 0;
        packet.itemId = 18;
        packet.type = 0;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        byte[] passwordBytes = ByteCodec.stringToBytes(password);
        byte[] payload = new byte[nameBytes.length + passwordBytes.length + 2];
        System.arraycopy(nameBytes, 0, payload, 0, nameBytes.length);
        System.arraycopy(passwordBytes, 0, payload, nameBytes.length, passwordBytes.length);
        // Example: a 4-byte name and a 6-byte password give a 12-byte body with option at index 10
        // and extra at index 11.
        payload[nameBytes.length + passwordBytes.length] = option;
        payload[nameBytes.length + passwordBytes.length + 1] = extra;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 19; only the type byte is forwarded and the body is never read.
     */
    private static void handleRefresh(RecordReader packet)
    {
        ServerPacketHandler.handleAckFriend(packet.type);
    }

    /**
     * Record 20 whose whole body is the encoded name, with value and type 0.
     */
    public static void requestCharacterList(String name)
    {
        RecordReader packet = new RecordReader();
        packet.value = 0;
        packet.itemId = 20;
        packet.type = 0;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        packet.count = (short)nameBytes.length;
        packet.data = nameBytes;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 21; type byte and reader go to handleMapLayout, which reads the body.
     */
    private static void handleSync(RecordReader packet)
    {
        ServerPacketHandler.handleMapLayout(packet.type, packet);
    }

    /**
     * Record 22: encoded name, encoded text, then the two shorts, each part placed right after the
     * previous one. Offsets are running sums of the part lengths: a 5-byte name and a 3-byte text
     * put firstValue at index 8 and secondValue right after firstBytes.
     */
    public static void createCharacter(String name, String text, short firstValue, short secondValue)
    {
        RecordReader packet = new RecordReader();
        packet.value = 0;
        packet.itemId = 22;
        packet.type = 0;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        byte[] textBytes = ByteCodec.stringToBytes(text);
        byte[] firstBytes = ByteCodec.shortToBytes(firstValue);
        byte[] secondBytes = ByteCodec.shortToBytes(secondValue);
        byte[] payload = new byte[nameBytes.length + textBytes.length + firstBytes.length + secondBytes.length];
        System.arraycopy(nameBytes, 0, payload, 0, nameBytes.length);
        System.arraycopy(textBytes, 0, payload, nameBytes.length, textBytes.length);
        System.arraycopy(firstBytes, 0, payload, nameBytes.length + textBytes.length, firstBytes.length);
        System.arraycopy(secondBytes, 0, payload, nameBytes.length + textBytes.length + firstBytes.length, secondBytes.length);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 23; the result is carried by the type byte alone.
     */
    private static void handleReset(RecordReader packet)
    {
        ServerPacketHandler.handleAckMap(packet.type);
    }

    /**
     * Record 24; unlike records 16 to 22 its value comes from the caller, and the body is only the
     * encoded text.
     */
    public static void selectCharacter(int value, String text)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 24;
        packet.value = value;
        packet.type = 0;
        byte[] textBytes = ByteCodec.stringToBytes(text);
        packet.count = (short)textBytes.length;
        packet.data = textBytes;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 25; forwards just the type byte to handleAckMapEnter.
     */
    private static void handleRelease(RecordReader packet)
    {
        ServerPacketHandler.handleAckMapEnter(packet.type);
    }

    /**
     * State-1 id 8448; type byte plus the whole reader go to handleMapEnter.
     */
    private static void handleMapEnterMessage(RecordReader packet)
    {
        ServerPacketHandler.handleMapEnter(packet.type, packet);
    }

    /**
     * Used for 5888 in both states; handleRoomNotice gets the type byte and the reader.
     */
    private static void handleRepairNotice(RecordReader packet)
    {
        ServerPacketHandler.handleRoomNotice(packet.type, packet);
    }

    /**
     * Header-only record 9728: caller value, type 0, and no count or data set here.
     */
    public static void sendSimpleCommand(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9728;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    /**
     * Before anything is sent, the line is added to MessageLog and to MapScreen's chat with the
     * player's PlayerState message as sender, so it appears locally whatever happens to the
     * record. Record 4864 carries the caller's type in its header, and type and mode decide the
     * body layout.
     */
    public static void sendCharacterAction(int value, byte channel, String text, byte type, byte mode, int targetId, String targetName)
    {
        MessageLog.addMessage(type, value, PlayerState.getInstance().message, text, channel, targetName);
        MapScreen.addChatMessage(type, PlayerState.getInstance().message, text, channel);
        RecordReader packet = new RecordReader();
        packet.itemId = 4864;
        packet.value = value;
        packet.type = type;
        byte[] textBytes = ByteCodec.stringToBytes(text);
        // For any type other than 5 the body is the channel byte followed by the text.
        if (type != 5)
        {
            byte[] payload = new byte[textBytes.length + 1];
            System.arraycopy(ByteCodec.byteToBytes(channel), 0, payload, 0, 1);
            System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
            packet.count = (short)payload.length;
            packet.data = payload;
        }
        else if (mode == 0)
        {
            // Type 5 with mode 0 names the target by id: channel, text, the mode byte, then the
            // int. Example: 6 text bytes give a 12-byte body if intToBytes yields 4 bytes, with
            // mode at index 7 and the id starting at index 8.
            byte[] targetBytes = ByteCodec.intToBytes(targetId);
            byte[] payload = new byte[textBytes.length + 2 + targetBytes.length];
            System.arraycopy(ByteCodec.byteToBytes(channel), 0, payload, 0, 1);
            System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
            payload[textBytes.length + 1] = mode;
            System.arraycopy(targetBytes, 0, payload, textBytes.length + 2, targetBytes.length);
            packet.count = (short)payload.length;
            packet.data = payload;
        }
        else
        {
            // Any other mode with type 5 names the target by targetName: same channel, text and
            // mode bytes, then the encoded name where the id would be.
            byte[] targetBytes = ByteCodec.stringToBytes(targetName);
            byte[] payload = new byte[textBytes.length + 2 + targetBytes.length];
            System.arraycopy(ByteCodec.byteToBytes(channel), 0, payload, 0, 1);
            System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
            payload[textBytes.length + 1] = mode;
            System.arraycopy(targetBytes, 0, payload, textBytes.length + 2, targetBytes.length);
            packet.count = (short)payload.length;
            packet.data = payload;
        }
        dispatchPacket(packet);
    }

    /**
     * State-2 id 4865; only the type byte is forwarded.
     */
    private static void handleAckMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckRepair(packet.type);
    }

    /**
     * Shared by id 4866 in both states; the whole reader goes to handleChatReceived.
     */
    private static void handleAuth(RecordReader packet)
    {
        ServerPacketHandler.handleChatReceived(packet);
    }

    /**
     * Record 4867 with the caller's type in the header and a one-byte body holding flag.
     */
    public static void sendByteCommand(int value, byte type, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4867;
        packet.value = value;
        packet.type = type;
        packet.count = 1;
        packet.data = new byte[1];
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    /**
     * State-2 id 4868; the result is only the type byte.
     */
    private static void handleAckMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleAckRoom(packet.type);
    }

    /**
     * Record -31484 whose two-byte body is the first two bytes of shortToBytes(id).
     */
    public static void sendShortCommand(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -31484;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.count = 2;
        dispatchPacket(packet);
    }

    /**
     * -31483 in state 2; type byte and reader go to handleBuffList.
     */
    private static void handleAckRewardMsg(RecordReader packet)
    {
        ServerPacketHandler.handleBuffList(packet.type, packet);
    }

    /**
     * Record -31488 with a fixed 31-byte body: id at 0-1, slot at 2, and the item's frame from
     * offset 3 to the end, leaving exactly 28 bytes for it.
     */
    public static void sendItemEquip(int value, short id, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -31488;
        packet.value = value;
        packet.type = 0;
        packet.count = 31;
        packet.data = new byte[31];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.offset = 3;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    /**
     * -31487; forwards only the type byte to handleAckBuff.
     */
    private static void handleAckSummaryMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleAckBuff(packet.type);
    }

    /**
     * Same 31-byte id, slot and frame layout as sendItemEquip, sent as -31486.
     */
    public static void sendSingleSlotPair(int value, short id, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -31486;
        packet.value = value;
        packet.type = 0;
        packet.count = 31;
        packet.data = new byte[31];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.offset = 3;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    /**
     * -31485; only the type byte reaches handleAckTeamLeave.
     */
    private static void handleAckStringListMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamLeave(packet.type);
    }

    /**
     * Record -30970 puts the caller's type in the header and only the id in its two-byte body.
     */
    public static void sendItemDrop(int value, short id, byte type)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30970;
        packet.value = value;
        packet.type = type;
        packet.count = 2;
        packet.data = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        dispatchPacket(packet);
    }

    /**
     * -30969; type byte and reader go to handleQuestList.
     */
    private static void handleAckRankMsg3(RecordReader packet)
    {
        ServerPacketHandler.handleQuestList(packet.type, packet);
    }

    /**
     * Record -30974 body: x at bytes 0-1, y at bytes 2-3.
     */
    public static void sendPosition(int value, short x, short y)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30974;
        packet.value = value;
        packet.type = 0;
        packet.count = 4;
        packet.data = new byte[4];
        System.arraycopy(ByteCodec.shortToBytes(x), 0, packet.data, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(y), 0, packet.data, 2, 2);
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleAckQuest(packet.type);
    }

    /**
     * Record -30976: the same x and y layout as sendPosition with facing added as byte 4.
     */
    public static void sendMoveWithFacing(int value, short x, short y, byte facing)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30976;
        packet.value = value;
        packet.type = 0;
        packet.count = 5;
        packet.data = new byte[5];
        System.arraycopy(ByteCodec.shortToBytes(x), 0, packet.data, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(y), 0, packet.data, 2, 2);
        packet.data[4] = facing;
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg(RecordReader packet)
    {
        ServerPacketHandler.handleQuestReward(packet.type, packet);
    }

    /**
     * -30964; handleFlagUpdate receives the type byte and the reader.
     */
    private static void handleAckRankMsg4(RecordReader packet)
    {
        ServerPacketHandler.handleFlagUpdate(packet.type, packet);
    }

    /**
     * Record -30719 body: id at 0-1 then slot at 2, three bytes.
     */
    public static void sendItemPickup(int value, short id, byte slot)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30719;
        packet.value = value;
        packet.type = 0;
        packet.count = 3;
        packet.data = new byte[3];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg5(RecordReader packet)
    {
        ServerPacketHandler.handleSkillTable(packet.type, packet);
    }

    /**
     * Record -30717: id, slot, length, then length bytes copied from entries. entries must hold at
     * least length bytes or the copy throws ArrayIndexOutOfBoundsException, and a negative length
     * fails when the array is allocated.
     */
    public static void sendInventoryBatch(int value, short id, byte slot, byte length, byte[] entries)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30717;
        packet.value = value;
        packet.type = 0;
        // Example: length 5 gives count 9, with entries[0] to entries[4] copied into data[4] to
        // data[8].
        packet.count = (short)(4 + length);
        packet.data = new byte[4 + length];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.data[3] = length;
        for (byte i = 0; i < length; ++i)
        {
            packet.data[4 + i] = entries[i];
        }
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg6(RecordReader packet)
    {
        ServerPacketHandler.handleStatusTable(packet.type, packet);
    }

    /**
     * Record -29936 with a 32-byte body: id at 0-1, slot at 2, flag at 3, then the item frame from
     * offset 4, which is 4 + 28 = 32.
     */
    public static void sendStoreOpen(int value, short id, byte slot, byte flag, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29936;
        packet.value = value;
        packet.type = 0;
        packet.count = 32;
        packet.data = new byte[32];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.data[3] = flag;
        packet.offset = 4;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg8(RecordReader packet)
    {
        ServerPacketHandler.handleAckSiege(packet.type);
    }

    /**
     * Record -30463 with only the id as a two-byte body.
     */
    public static void sendAbilityUse(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -30463;
        packet.value = value;
        packet.type = 0;
        packet.count = 2;
        packet.data = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg7(RecordReader packet)
    {
        ServerPacketHandler.handleExtraInvite(packet.type);
    }

    /**
     * Record -31744: id, one slot byte per item, then one 28-byte frame per item. slots must have
     * at least items.length entries.
     */
    public static void sendItemArray(int value, short id, byte[] slots, EquipmentItem[] items)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -31744;
        packet.value = value;
        packet.type = 0;
        // Example: three items give 2 + 3 + 84 = 89 bytes, slot bytes at 2-4 and the first frame
        // right after them.
        packet.data = new byte[2 + items.length + items.length * 28];
        packet.count = (short)packet.data.length;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        for (byte i = 0; i < items.length; ++i)
        {
            packet.data[2 + i] = slots[i];
        }
        // Offset is advanced by 2 + items.length from its current value, the length of the id and
        // slot bytes written above, rather than set outright.
        packet.offset = (short)(packet.offset + 2 + items.length);
        // No offset is set between frames, so the loop depends on writeFrame advancing offset by
        // the 28 bytes reserved for each item.
        for (byte i = 0; i < items.length; ++i)
        {
            StructCodec.writeFrame(items[i], packet);
        }
        dispatchPacket(packet);
    }

    private static void handleAckLevelMsg(RecordReader packet)
    {
        ServerPacketHandler.handleSiegeUpdate(packet.type, packet);
    }

    /**
     * Record -29695 body: id at 0-1, then first, second and third at 2-4; the three bytes are
     * written by index rather than through offset.
     */
    public static void sendTriggerEvent(int value, short id, byte first, byte second, byte third)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29695;
        packet.value = value;
        packet.type = 0;
        packet.count = 5;
        packet.data = new byte[5];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.offset += 2;
        packet.data[2] = first;
        packet.data[3] = second;
        packet.data[4] = third;
        dispatchPacket(packet);
    }

    private static void handleAckRankMsg9(RecordReader packet)
    {
        ServerPacketHandler.handleAckSiegeAlt(packet.type);
    }

    /**
     * Short form of record 9472: mapId, then PlayerState.getSeed() as a short, 4 bytes in all.
     * sendMapPoint uses the same id with x and y appended, so the two differ only in body length.
     */
    public static void sendMapLookup(int value, short mapId)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9472;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[4];
        System.arraycopy(ByteCodec.shortToBytes(mapId), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(PlayerState.getSeed()), 0, payload, 2, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * Long form of record 9472, 8 bytes: mapId, seed, x and y, each as a short in that order.
     */
    public static void sendMapPoint(int value, short mapId, short x, short y)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9472;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[8];
        System.arraycopy(ByteCodec.shortToBytes(mapId), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(PlayerState.getSeed()), 0, payload, 2, 2);
        System.arraycopy(ByteCodec.shortToBytes(x), 0, payload, 4, 2);
        System.arraycopy(ByteCodec.shortToBytes(y), 0, payload, 6, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * Record 9480 with start at bytes 0-1 and end at bytes 2-3.
     */
    public static void sendRangeQuery(int value, short start, short end)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9480;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[4];
        System.arraycopy(ByteCodec.shortToBytes(start), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(end), 0, payload, 2, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg44(RecordReader packet)
    {
        ServerPacketHandler.handleRepairResult(packet.type, packet);
    }

    /**
     * Marks TileMap ready before sending record 5638 with a two-byte body of first then second.
     */
    public static void sendPartyCommand(int value, byte first, byte second)
    {
        TileMap.setReady(true);
        RecordReader packet = new RecordReader();
        packet.itemId = 5638;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[2];
        packet.data[0] = first;
        packet.data[1] = second;
        packet.count = 2;
        dispatchPacket(packet);
    }

    /**
     * For type 0 the body holds a short result followed by three bytes gathered into a ByteTriple;
     * any other type reads nothing and reports result 0 with a null triple, so handleLoginResult
     * has to accept null there.
     */
    private static void handleSwitchReply(RecordReader packet)
    {
        if (packet.type == 0)
        {
            short result = packet.readShort();
            ByteTriple triple = new ByteTriple();
            triple.first = packet.readByte();
            triple.second = packet.readByte();
            triple.third = packet.readByte();
            ServerPacketHandler.handleLoginResult(packet.type, result, triple);
        }
        else
        {
            ServerPacketHandler.handleLoginResult(packet.type, (short)0, (ByteTriple)null);
        }
    }

    private static void handleMapUpdateMsg29(RecordReader packet)
    {
        ServerPacketHandler.handleBattleStart(packet.type, packet);
    }

    /**
     * Record 5380 whose body is the array from intToBytes(amount); count is fixed at 4 whatever
     * length that array has.
     */
    public static void sendIntValue(int value, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5380;
        packet.value = value;
        packet.type = 0;
        packet.data = ByteCodec.intToBytes(amount);
        packet.count = 4;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg15(RecordReader packet)
    {
        ServerPacketHandler.handleCardDetail(packet.type, packet);
    }

    /**
     * Record 5376 with a two-byte body: first then second.
     */
    public static void sendGuildCommand(int value, byte first, byte second)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5376;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[2];
        packet.data[0] = first;
        packet.data[1] = second;
        packet.count = 2;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg18(RecordReader packet)
    {
        ServerPacketHandler.handleAckBattle(packet.type);
    }

    /**
     * Record 5382: three shorts then flag at the last index. With two-byte shorts that is 7 bytes,
     * flag at index 6.
     */
    public static void sendWashTransfer(int value, short first, short second, short third, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5382;
        packet.value = value;
        packet.type = 0;
        byte[] firstBytes = ByteCodec.shortToBytes(first);
        byte[] secondBytes = ByteCodec.shortToBytes(second);
        byte[] thirdBytes = ByteCodec.shortToBytes(third);
        byte[] payload = new byte[firstBytes.length + secondBytes.length + thirdBytes.length + 1];
        System.arraycopy(firstBytes, 0, payload, 0, firstBytes.length);
        System.arraycopy(secondBytes, 0, payload, firstBytes.length, secondBytes.length);
        System.arraycopy(thirdBytes, 0, payload, firstBytes.length + secondBytes.length, thirdBytes.length);
        payload[payload.length - 1] = flag;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg17(RecordReader packet)
    {
        ServerPacketHandler.handleAckCard(packet.type);
    }

    private static void handleMapUpdateMsg21(RecordReader packet)
    {
        ServerPacketHandler.handlePlayerStats(packet.type, packet);
    }

    /**
     * Record 5394 with the caller's type in the header; 29-byte body of slot at 0 then the item
     * frame from offset 1.
     */
    public static void sendSlotAction(int value, byte slot, byte type, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5394;
        packet.value = value;
        packet.type = type;
        packet.data = new byte[29];
        packet.data[0] = slot;
        packet.offset = 1;
        StructCodec.writeFrame(item, packet);
        packet.count = 29;
        dispatchPacket(packet);
    }

    /**
     * A short is read only for type 0 with a non-empty body; every other case passes 0, so
     * handleSkillUpdate always receives a value.
     */
    private static void handleMapUpdateMsg19(RecordReader packet)
    {
        if (packet.type == 0 && packet.data.length > 0)
        {
            ServerPacketHandler.handleSkillUpdate(packet.type, packet.readShort());
        }
        else
        {
            ServerPacketHandler.handleSkillUpdate(packet.type, (short)0);
        }
    }

    private static void handleMapUpdateMsg14(RecordReader packet)
    {
        ServerPacketHandler.handleItemBatch(packet.type, packet);
    }

    /**
     * Record 5650 with first and second as its two body bytes.
     */
    public static void sendFriendCommand(int value, byte first, byte second)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5650;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[2];
        packet.data[0] = first;
        packet.data[1] = second;
        packet.count = 2;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg30(RecordReader packet)
    {
        ServerPacketHandler.handleUnitUpdate(packet.type, packet);
    }

    private static void handleMapUpdateMsg16(RecordReader packet)
    {
        ServerPacketHandler.handleStatusUpdate(packet.type, packet);
    }

    private static void handleMapUpdateMsg20(RecordReader packet)
    {
        ServerPacketHandler.handleAckStatus(packet.type);
    }

    /**
     * Header-only record 9217.
     */
    public static void sendQueryPending(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9217;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg40(RecordReader packet)
    {
        ServerPacketHandler.handleListUpdate(packet.type, packet);
    }

    /**
     * Record 9219 with level as a two-byte body.
     */
    public static void sendLevelQuery(int value, short level)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9219;
        packet.value = value;
        packet.type = 0;
        packet.count = 2;
        packet.data = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(level), 0, packet.data, 0, 2);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg41(RecordReader packet)
    {
        ServerPacketHandler.handleTeamSetup(packet.type, packet);
    }

    /**
     * Record 9221 with limit as a two-byte body.
     */
    public static void sendRateLimit(int value, short limit)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 9221;
        packet.value = value;
        packet.type = 0;
        packet.count = 2;
        packet.data = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(limit), 0, packet.data, 0, 2);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg42(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamSetup(packet.type);
    }

    /**
     * Header-only record 8192 with value and type 0.
     */
    public static void sendIdleCommand(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 8192;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg35(RecordReader packet)
    {
        ServerPacketHandler.handleSkillList(packet.type, packet);
    }

    /**
     * Record 8194 whose body is the encoded text alone; count follows its length.
     */
    public static void sendChatText(int value, String text)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 8194;
        packet.value = value;
        packet.type = 0;
        packet.data = ByteCodec.stringToBytes(text);
        packet.count = (short)packet.data.length;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg37(RecordReader packet)
    {
        ServerPacketHandler.handleFriendAddMsg(packet.type);
    }

    /**
     * Record 8195 with a four-byte body copied from intToBytes(amount).
     */
    public static void sendIntRequest(int value, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 8195;
        packet.value = value;
        packet.type = 0;
        packet.count = 4;
        packet.data = new byte[4];
        System.arraycopy(ByteCodec.intToBytes(amount), 0, packet.data, 0, 4);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg36(RecordReader packet)
    {
        ServerPacketHandler.handleAckSkill(packet.type);
    }

    private static void handleMapUpdateMsg38(RecordReader packet)
    {
        ServerPacketHandler.handleChatMessage(packet.type, packet);
    }

    /**
     * Record 5409 body: id at 0-1 then amount at 2.
     */
    public static void sendSkillLevelChange(int value, short id, byte amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5409;
        packet.value = value;
        packet.type = 0;
        packet.count = 3;
        packet.data = new byte[3];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = amount;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg22(RecordReader packet)
    {
        ServerPacketHandler.handleAckChat(packet.type);
    }

    /**
     * Header-only record 5636.
     */
    public static void sendClanOpen(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5636;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg28(RecordReader packet)
    {
        ServerPacketHandler.handleExpLoss(packet);
    }

    private static void handleMapUpdateMsg(RecordReader packet)
    {
        ServerPacketHandler.handleDoorUpdate(packet.type, packet);
    }

    /**
     * Compares the height of the EntrySlots slot at BattleScreen's selectedIndex with
     * BattleScreen's actionType. When height is lower nothing is sent: BattleScreen gets the
     * stored message and state 1, and PlayerState gets rank 0 and isBusy true. Otherwise record
     * 4097 is queued and BattleScreen moves to state 6.
     */
    public static void sendStatusOpen(int value, byte skill, short x, short y, byte level)
    {
        // the caster must have enough magic for the spell
        if (EntrySlots.getSlot(BattleScreen.getInstance().selectedIndex).height < BattleScreen.getInstance().actionType) {
            BattleScreen.getInstance().message = "\u041c\u0430\u043b\u043e \u0432\u043e\u043b\u0448\u0435\u0431\u0441\u0442\u0432\u0430";
            BattleScreen.getInstance().state = 1;
            PlayerState.getInstance().rank = 0;
            PlayerState.getInstance().isBusy = true;
        } else {
            RecordReader packet = new RecordReader();
            packet.itemId = 4097;
            packet.value = value;
            packet.type = 0;
            // Six-byte body: skill at 0, x at 1-2, y at 3-4, level at 5. Example: skill 2 and
            // level 1 put 2 in data[0] and 1 in data[5].
            packet.count = 6;
            packet.data = new byte[6];
            packet.data[0] = skill;
            System.arraycopy(ByteCodec.shortToBytes(x), 0, packet.data, 1, 2);
            System.arraycopy(ByteCodec.shortToBytes(y), 0, packet.data, 3, 2);
            System.arraycopy(ByteCodec.byteToBytes(level), 0, packet.data, 5, 1);
            dispatchPacket(packet);
            // SyncThread.online and state 6 are set after the record is queued and never on the
            // refused path.
            SyncThread.online = true;
            BattleScreen.getInstance().state = 6;
        }
    }

    /**
     * State-2 id 4098; only the type byte goes to handleBattleResult.
     */
    private static void handleMapUpdateMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleBattleResult(packet.type);
    }

    private static void handleMapUpdateMsg3(RecordReader packet)
    {
        ServerPacketHandler.handleTaskUpdate(packet.type, packet);
    }

    private static void handleMapUpdateMsg5(RecordReader packet)
    {
        ServerPacketHandler.handleStageUpdate(packet.type, packet);
    }

    /**
     * Reads one short from the body for handleTeamLeave, so id 4101 records need at least two data
     * bytes.
     */
    private static void handleMapUpdateMsg4(RecordReader packet)
    {
        ServerPacketHandler.handleTeamLeave(packet.type, packet.readShort());
    }

    /**
     * Record 4608 with a marker byte 1 then the encoded name; sendTimedValue shares the id with
     * marker 0 and an int. Both set NetConfig.timeoutMs to 100 before queueing and call
     * Settings.setPort(800) afterwards, so each call changes those shared settings.
     */
    public static void sendNamedOption(int value, byte type, String name)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4608;
        packet.value = value;
        packet.type = type;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        byte[] payload = new byte[1 + nameBytes.length];
        // Marker 1 selects the name form; example: a 4-byte name gives a 5-byte body with the name
        // from index 1.
        payload[0] = 1;
        System.arraycopy(nameBytes, 0, payload, 1, nameBytes.length);
        packet.data = payload;
        packet.count = (short)payload.length;
        NetConfig.timeoutMs = 100;
        dispatchPacket(packet);
        Settings.setPort((short)800);
    }

    /**
     * Marker 0 then id as four bytes, five in all, with the same timeout and port changes as
     * sendNamedOption.
     */
    public static void sendTimedValue(int value, byte type, int id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4608;
        packet.value = value;
        packet.type = type;
        byte[] payload = new byte[5];
        payload[0] = 0;
        System.arraycopy(ByteCodec.intToBytes(id), 0, payload, 1, 4);
        packet.data = payload;
        packet.count = (short)payload.length;
        NetConfig.timeoutMs = 100;
        dispatchPacket(packet);
        Settings.setPort((short)800);
    }

    /**
     * Reads only the type byte, so whatever a preceding handler consumed from the body does not
     * matter here.
     */
    private static void handleFollowUp(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamSpawn(packet.type);
    }

    /**
     * Reads in fixed order: int id, UTF string, three bytes; type 20 adds a short and a second
     * string. Other types pass extraId 0 and an empty extraName, so handleGuildJoinNotice always
     * gets eight arguments.
     */
    private static void handleMapUpdateMsg11(RecordReader packet)
    {
        byte type = packet.type;
        int id = packet.readInt();
        String name = packet.readUtfString();
        byte first = packet.readByte();
        byte second = packet.readByte();
        byte third = packet.readByte();
        short extraId = 0;
        String extraName = "";
        // Example: a type-20 record is read as int, string, three bytes, short, string; a type-5
        // record stops after the three bytes.
        if (type == 20)
        {
            extraId = packet.readShort();
            extraName = packet.readUtfString();
        }
        ServerPacketHandler.handleGuildJoinNotice(type, id, name, first, second, third, extraId, extraName);
    }

    /**
     * State-2 id 4614; only the type byte is forwarded.
     */
    private static void handleMapUpdateMsg13(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamRetire(packet.type);
    }

    /**
     * Record 4610 carrying only the caller's type in its header, with no body.
     */
    public static void sendInviteResponse(int value, byte type)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4610;
        packet.value = value;
        packet.type = type;
        dispatchPacket(packet);
    }

    /**
     * Header-only record 4612 with type 0.
     */
    public static void sendLeaveCommand(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4612;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg12(RecordReader packet)
    {
        ServerPacketHandler.handleAckGuild(packet.type);
    }

    /**
     * 6144; type byte and reader go to handleTeamGather.
     */
    private static void handleMapUpdateMsg32(RecordReader packet)
    {
        ServerPacketHandler.handleTeamGather(packet.type, packet);
    }

    /**
     * Header-only record 6145.
     */
    public static void sendStatusQuery(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 6145;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    /**
     * Reads one int from the body, so a 6146 record needs at least four data bytes.
     */
    private static void handleMapUpdateMsg33(RecordReader packet)
    {
        int counter = packet.readInt();
        ServerPacketHandler.handleTeamMember(packet.type, counter);
    }

    /**
     * Reads one int, the captain id, from a 6148 record before forwarding it with the type byte.
     */
    private static void handleMapUpdateMsg34(RecordReader packet)
    {
        int captainId = packet.readInt();
        ServerPacketHandler.handleTeamCaptain(packet.type, captainId);
    }

    /**
     * Record 6149 with counter as a four-byte body.
     */
    public static void sendCounterInt(int value, int counter)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 6149;
        packet.value = value;
        packet.type = 0;
        packet.count = 4;
        packet.data = new byte[4];
        System.arraycopy(ByteCodec.intToBytes(counter), 0, packet.data, 0, 4);
        dispatchPacket(packet);
    }

    /**
     * Record 4352: id as four bytes, size at index 4, size slot bytes, then size frames. Example:
     * size 2 gives 5 + 2 + 56 = 63 bytes with frames from offset 7. slots and items each need at
     * least size elements.
     */
    public static void sendTeamSetup(int value, int id, byte size, byte[] slots, EquipmentItem[] items)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4352;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[5 + size + size * 28];
        packet.count = (short)packet.data.length;
        System.arraycopy(ByteCodec.intToBytes(id), 0, packet.data, 0, 4);
        packet.data[4] = size;
        for (byte i = 0; i < size; ++i)
        {
            packet.data[5 + i] = slots[i];
        }
        // Offset is set outright here, whereas sendItemArray adds to the current offset.
        packet.offset = (short)(5 + size);
        for (byte i = 0; i < size; ++i)
        {
            StructCodec.writeFrame(items[i], packet);
        }
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg6(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamMember(packet.type);
    }

    private static void handleMapUpdateMsg7(RecordReader packet)
    {
        ServerPacketHandler.handleFormationUpdate(packet.type, packet);
    }

    /**
     * Record 4355 carrying only the caller's type byte.
     */
    public static void sendToggle(int value, byte type)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 4355;
        packet.value = value;
        packet.type = type;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg8(RecordReader packet)
    {
        ServerPacketHandler.handleAckFormation(packet.type);
    }

    private static void handleMapUpdateMsg9(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamFormation(packet.type);
    }

    private static void handleMapUpdateMsg10(RecordReader packet)
    {
        ServerPacketHandler.handleAckTeamLink(packet.type);
    }

    /**
     * Record 10244 with flag as its one body byte.
     */
    public static void sendByteValueRequest(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10244;
        packet.value = value;
        packet.type = 0;
        packet.count = 1;
        packet.data = new byte[1];
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg47(RecordReader packet)
    {
        ServerPacketHandler.handleShopUpdate(packet.type, packet);
    }

    /**
     * Record 10240 with a 29-byte body: slot at 0 and the item frame from offset 1.
     */
    public static void sendItemMove(int value, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10240;
        packet.value = value;
        packet.type = 0;
        packet.count = 29;
        packet.data = new byte[29];
        packet.data[0] = slot;
        packet.offset = 1;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg46(RecordReader packet)
    {
        ServerPacketHandler.handleShopBuyResult(packet.type);
    }

    /**
     * Record 10496 with the caller's type and no body.
     */
    public static void sendItemRecordType(int value, byte type)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10496;
        packet.value = value;
        packet.type = type;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg49(RecordReader packet)
    {
        ServerPacketHandler.handleTopList(packet.type, packet);
    }

    /**
     * Record -32512: id at 0-1 followed by the encoded name.
     */
    public static void sendNamedShort(int value, short id, String name)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32512;
        packet.value = value;
        packet.type = 0;
        byte[] nameBytes = ByteCodec.stringToBytes(name);
        byte[] payload = new byte[2 + nameBytes.length];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        System.arraycopy(nameBytes, 0, payload, 2, nameBytes.length);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckCo(RecordReader packet)
    {
        ServerPacketHandler.handleAckCo(packet.type);
    }

    /**
     * Record -32508 with first and second as shorts; sendTargetPair sends the same layout as
     * -32510.
     */
    public static void sendPairShorts(int value, short first, short second)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32508;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[4];
        System.arraycopy(ByteCodec.shortToBytes(first), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(second), 0, payload, 2, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckCoAltTwo(RecordReader packet)
    {
        ServerPacketHandler.handleAckCoAlt(packet.type);
    }

    private static void handleMapUpdateMsg52(RecordReader packet)
    {
        ServerPacketHandler.handleClanStat(packet);
    }

    /**
     * Record 10780: one flag byte then amount as four bytes; true is written as 0 and false as 1.
     */
    public static void sendBoolInt(int value, boolean flag, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10780;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[5];
        payload[0] = (byte)(flag ? 0 : 1);
        System.arraycopy(ByteCodec.intToBytes(amount), 0, payload, 1, 4);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg54(RecordReader packet)
    {
        ServerPacketHandler.handleClanMsg(packet.type, packet);
    }

    public static void sendTargetPair(int value, short first, short second)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32510;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[4];
        System.arraycopy(ByteCodec.shortToBytes(first), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(second), 0, payload, 2, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckCoAltMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClan(packet.type);
    }

    /**
     * Record -32495 with id as a two-byte body; sendShortFlag2 is the same layout under -32493.
     */
    public static void sendShortFlag(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32495;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanAltMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanAlt(packet.type);
    }

    public static void sendShortFlag2(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32493;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanAltTwoMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanAltTwo(packet.type);
    }

    /**
     * Reached for 10782 with no record, so it depends on nothing in the body.
     */
    private static void handleClanDeleteAck()
    {
        ServerPacketHandler.handleClanError();
    }

    private static void handleMapUpdateMsg53(RecordReader packet)
    {
        ServerPacketHandler.handleClanJoin(packet);
    }

    /**
     * Record -32487: id at 0-1, amount at 2-5.
     */
    public static void sendShortInt(int value, short id, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32487;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[6];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.intToBytes(amount), 0, payload, 2, 4);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanRoleMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanKick(packet.type);
    }

    /**
     * Record -32489: id at 0-1 followed by the encoded text.
     */
    public static void sendNamedString(int value, short id, String text)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32489;
        packet.value = value;
        packet.type = 0;
        byte[] textBytes = ByteCodec.stringToBytes(text);
        byte[] payload = new byte[2 + textBytes.length];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        System.arraycopy(textBytes, 0, payload, 2, textBytes.length);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanLevelMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanQuit(packet.type);
    }

    /**
     * Record -32498 writes flag last although it is the first body parameter: id at 0-1, amount at
     * 2-5, flag at 6.
     */
    public static void sendByteShortInt(int value, byte flag, short id, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32498;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[7];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        System.arraycopy(ByteCodec.intToBytes(amount), 0, payload, 2, 4);
        payload[6] = flag;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanInvite(packet.type);
    }

    /**
     * Header-only record 10773.
     */
    public static void sendBlankCommand(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10773;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg51(RecordReader packet)
    {
        ServerPacketHandler.handleClanList(packet);
    }

    /**
     * Header-only record 10764.
     */
    public static void sendPingCommand(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10764;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg50(RecordReader packet)
    {
        ServerPacketHandler.handleClanNotice(packet);
    }

    private static void handleMapUpdateMsg55(RecordReader packet)
    {
        ServerPacketHandler.handleClanJoinError(packet.type);
    }

    /**
     * Record -32502: id at 0-1 then flag at 2, the reverse order of sendByteShortPair.
     */
    public static void sendByteShort(int value, short id, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32502;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[3];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        payload[2] = flag;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * Record 5652: flag first at index 0, then id at 1-2.
     */
    public static void sendByteShortPair(int value, byte flag, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5652;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[3];
        payload[0] = flag;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 1, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckSummaryMsg(RecordReader packet)
    {
        ServerPacketHandler.handleClanRank(packet);
    }

    /**
     * Record 12289, 35 bytes: slot at 0, frame at 1-28, price at 29-32, amount at 33-34. Price and
     * amount are placed by fixed index, not through offset.
     */
    public static void sendItemNumber(int value, byte slot, EquipmentItem item, int price, short amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12289;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[35];
        packet.data[0] = slot;
        packet.offset = 1;
        StructCodec.writeFrame(item, packet);
        System.arraycopy(ByteCodec.intToBytes(price), 0, packet.data, 29, 4);
        System.arraycopy(ByteCodec.shortToBytes(amount), 0, packet.data, 33, 2);
        packet.count = (short)packet.data.length;
        dispatchPacket(packet);
    }

    /**
     * Record 12291, 30 bytes: id at 0-1 and the frame from offset 2; sendShortItemAlt is the same
     * layout under 12293.
     */
    public static void sendShortItem(int value, short id, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12291;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[30];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.offset = 2;
        StructCodec.writeFrame(item, packet);
        packet.count = (short)packet.data.length;
        dispatchPacket(packet);
    }

    public static void sendShortItemAlt(int value, short id, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12293;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[30];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.offset = 2;
        StructCodec.writeFrame(item, packet);
        packet.count = (short)packet.data.length;
        dispatchPacket(packet);
    }

    /**
     * Record 12295: a zero byte at index 0 then amount at index 1.
     */
    public static void sendCounterByte(int value, byte amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12295;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        payload[0] = 0;
        payload[1] = amount;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * Header-only record 12297.
     */
    public static void sendEmptyRequest(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12297;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    /**
     * Record -32478 with id as a two-byte body; sendShortRequest2 is the same layout under -32476.
     */
    public static void sendShortRequest(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32478;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleAckClanMemberMsg(RecordReader packet)
    {
        ServerPacketHandler.handleClanSignup(packet.type, packet);
    }

    public static void sendShortRequest2(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32476;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleClanErrorMsg(RecordReader packet)
    {
        ServerPacketHandler.handleClanSignupResult(packet.type, packet);
    }

    /**
     * Header-only record 10790.
     */
    public static void sendEmptyRequest2(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10790;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    /**
     * handleMarriageAckMsg calls the same handleClanSettings, so 10791 and -32473 are processed
     * alike.
     */
    private static void handleMapUpdateMsg56(RecordReader packet)
    {
        ServerPacketHandler.handleClanSettings(packet.type, packet);
    }

    /**
     * Record -32472, 31 bytes: id, slot, then the item frame from offset 3.
     */
    public static void sendItemBatchA(int value, short id, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32472;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[31];
        packet.count = 31;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.offset = 3;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    private static void handleDivorceAckMsg(RecordReader packet)
    {
        ServerPacketHandler.handleClanRoleUpdate(packet.type, packet);
    }

    /**
     * Record -32474 with first at 0-1 and second at 2-3.
     */
    public static void sendPairCommand(int value, short first, short second)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32474;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[4];
        packet.count = 4;
        System.arraycopy(ByteCodec.shortToBytes(first), 0, packet.data, 0, 2);
        System.arraycopy(ByteCodec.shortToBytes(second), 0, packet.data, 2, 2);
        dispatchPacket(packet);
    }

    private static void handleMarriageAckMsg(RecordReader packet)
    {
        ServerPacketHandler.handleClanSettings(packet.type, packet);
    }

    /**
     * Record -32462: id at 0-1, recordId at 2-5.
     */
    public static void sendRecordLookup(int value, short id, int recordId)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -32462;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[6];
        packet.count = 6;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        System.arraycopy(ByteCodec.intToBytes(recordId), 0, packet.data, 2, 4);
        dispatchPacket(packet);
    }

    private static void handleAckClanPvpMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckClanDonate(packet.type);
    }

    /**
     * Record 12545, 58 bytes as two 29-byte halves: firstSlot at 0 with its frame at 1-28,
     * secondSlot at 29 with its frame at 30-57. Offset is reset to 30 before the second frame so
     * it starts there regardless of where writeFrame left it.
     */
    public static void sendTradeItems(int value, byte firstSlot, EquipmentItem firstItem, byte secondSlot, EquipmentItem secondItem)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 12545;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[58];
        packet.count = 58;
        packet.data[0] = firstSlot;
        packet.offset = 1;
        StructCodec.writeFrame(firstItem, packet);
        packet.data[29] = secondSlot;
        packet.offset = 30;
        StructCodec.writeFrame(secondItem, packet);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg63(RecordReader packet)
    {
        ServerPacketHandler.handleUpgradeItem(packet.type, packet);
    }

    /**
     * alternate picks the id: -29431 when true, -29439 otherwise. The 60-byte body is id,
     * firstSlot at 2, first frame at 3-30, secondSlot at 31, second frame at 32-59.
     */
    public static void sendSlotPairFlag(boolean alternate, int value, short id, byte firstSlot, EquipmentItem firstItem, byte secondSlot, EquipmentItem secondItem)
    {
        RecordReader packet = new RecordReader();
        if (!alternate)
        {
            packet.itemId = -29439;
        }
        else
        {
            packet.itemId = -29431;
        }
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[60];
        packet.count = 60;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = firstSlot;
        packet.offset = 3;
        StructCodec.writeFrame(firstItem, packet);
        packet.data[31] = secondSlot;
        packet.offset = 32;
        StructCodec.writeFrame(secondItem, packet);
        dispatchPacket(packet);
    }

    private static void handleMarriageMsg(RecordReader packet)
    {
        ServerPacketHandler.handleEnhanceItem(packet.type, packet);
    }

    /**
     * Same 60-byte two-item layout as sendSlotPairFlag, always sent as -29437.
     */
    public static void sendPairedItems(int value, short id, byte firstSlot, EquipmentItem firstItem, byte secondSlot, EquipmentItem secondItem)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29437;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[60];
        packet.count = 60;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = firstSlot;
        packet.offset = 3;
        StructCodec.writeFrame(firstItem, packet);
        packet.data[31] = secondSlot;
        packet.offset = 32;
        StructCodec.writeFrame(secondItem, packet);
        dispatchPacket(packet);
    }

    private static void handleMarriageMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleSocketItem(packet.type, packet);
    }

    /**
     * Record -29435 with id as a two-byte body.
     */
    public static void sendShortItemAlt2(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29435;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[2];
        packet.count = 2;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        dispatchPacket(packet);
    }

    private static void handleMarriageMsg3(RecordReader packet)
    {
        ServerPacketHandler.handleRecordList(packet.type, packet);
    }

    /**
     * Record -29433, 31 bytes: id, slot, and the frame from offset 3.
     */
    public static void sendItemPair(int value, short id, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29433;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[31];
        packet.count = 31;
        System.arraycopy(ByteCodec.shortToBytes(id), 0, packet.data, 0, 2);
        packet.data[2] = slot;
        packet.offset = 3;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    private static void handleMarriageMsg4(RecordReader packet)
    {
        ServerPacketHandler.handleRecordUpdate(packet.type, packet);
    }

    /**
     * sendShortRequest3 to 6 share this two-byte id body and differ only in itemId: -29183,
     * -29177, -29179 and -29181.
     */
    public static void sendShortRequest3(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29183;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    public static void sendShortRequest4(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29177;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    public static void sendShortRequest5(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29179;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    public static void sendShortRequest6(int value, short id)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -29181;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[2];
        System.arraycopy(ByteCodec.shortToBytes(id), 0, payload, 0, 2);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    /**
     * Record 5412 with a 29-byte slot-then-frame body.
     */
    public static void sendByteItem(int value, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5412;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[29];
        packet.count = 29;
        packet.data[0] = slot;
        packet.offset = 1;
        StructCodec.writeFrame(item, packet);
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg24(RecordReader packet)
    {
        ServerPacketHandler.handleBagReload(packet.type, packet);
    }

    /**
     * -28926; handleMarriageUpdate gets the type byte and the reader.
     */
    private static void handleFriendMsg5(RecordReader packet)
    {
        ServerPacketHandler.handleMarriageUpdate(packet.type, packet);
    }

    /**
     * Header-only record -28925.
     */
    public static void sendEmptyRequest3(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28925;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleFriendMsg6(RecordReader packet)
    {
        ServerPacketHandler.handleMarriageList(packet.type, packet);
    }

    /**
     * Record -28923 with flag as its single body byte.
     */
    public static void sendByteRequest(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28923;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.count = 1;
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    private static void handleFriendMsg7(RecordReader packet)
    {
        ServerPacketHandler.handleWeddingResult(packet.type, packet);
    }

    /**
     * Header-only record -28921.
     */
    public static void sendEmptyRequest4(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28921;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleFriendMsg8(RecordReader packet)
    {
        ServerPacketHandler.handleCoupleList(packet.type, packet);
    }

    /**
     * Record -28919 whose body is the intToBytes array, with count fixed at 4.
     */
    public static void sendIntRequest2(int value, int amount)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28919;
        packet.value = value;
        packet.type = 0;
        packet.data = ByteCodec.intToBytes(amount);
        packet.count = 4;
        dispatchPacket(packet);
    }

    private static void handleFriendMsg9(RecordReader packet)
    {
        ServerPacketHandler.handleWeddingState(packet.type);
    }

    /**
     * Reached for -28917 without reading the record. Marks the GameState4 session active, saves
     * getScore() as the last index and takes the current index from PlayerState.dayIndex. Title
     * and subtitle get the player's message and GameState4.getPlayerName(): race 1 puts the
     * message in the title, race 2 swaps the two, and any other race leaves both unchanged.
     */
    private static void startWedding()
    {
        GameState4.setSessionActive(true);
        GameState4.setLastIndex(GameState4.getScore());
        GameState4.setCurrentIndex(PlayerState.getInstance().dayIndex);
        PlayerState state;
        // The local only holds the instance for the race test; the branches fetch PlayerState
        // again.
        if ((state = PlayerState.getInstance()).profile.race == 1)
        {
            GameState4.setTitle(PlayerState.getInstance().message);
            GameState4.setSubtitle(GameState4.getPlayerName());
        }
        else if (state.profile.race == 2)
        {
            GameState4.setSubtitle(PlayerState.getInstance().message);
            GameState4.setTitle(GameState4.getPlayerName());
        }
    }

    /**
     * Reached for -28916. An active session is closed and difficulty set to 2; only when no
     * session is active is sfx switched off, if on. At most one of the two changes happens per
     * call.
     */
    private static void endWedding()
    {
        if (GameState4.isSessionActive())
        {
            GameState4.setSessionActive(false);
            GameState4.setDifficulty((byte)2);
        }
        else if (GameState4.getSfxOn())
        {
            GameState4.setSfxOn(false);
        }
    }

    /**
     * Header-only record -28915.
     */
    public static void sendStatusNotice(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28915;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleFriendMsg10(RecordReader packet)
    {
        ServerPacketHandler.handleDivorceResult(packet.type);
    }

    private static void handleMapUpdateMsg25(RecordReader packet)
    {
        ServerPacketHandler.handleStatPoints(packet.type, packet);
    }

    /**
     * Header-only record 5414; unlike the other senders it never sets type, so that stays at
     * RecordReader's default.
     */
    public static void sendSkillOpen(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5414;
        packet.value = value;
        dispatchPacket(packet);
    }

    /**
     * Record 5416, 33 bytes: slot, frame at 1-28 and price at 29-32, the sendItemNumber layout
     * without the amount.
     */
    public static void sendItemNumberAlt(int value, byte slot, EquipmentItem item, int price)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 5416;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[33];
        packet.data[0] = slot;
        packet.offset = 1;
        StructCodec.writeFrame(item, packet);
        System.arraycopy(ByteCodec.intToBytes(price), 0, packet.data, 29, 4);
        packet.count = 33;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg27(RecordReader packet)
    {
        ServerPacketHandler.handleDamageNotice(packet);
    }

    private static void handleMapUpdateMsg26(RecordReader packet)
    {
        ServerPacketHandler.handleStatReset(packet);
    }

    /**
     * Id 35 with value and type 0; it takes no arguments, so every call queues an identical
     * record.
     */
    public static void sendHeartbeat()
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 35;
        packet.value = 0;
        packet.type = 0;
        dispatchPacket(packet);
    }

    /**
     * State-1 id 36; the type byte and reader go to handleServerList.
     */
    private static void handleStatusStage(RecordReader packet)
    {
        ServerPacketHandler.handleServerList(packet.type, packet);
    }

    /**
     * Record -28671 with flag as its single body byte.
     */
    public static void sendByteGammaValue(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28671;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.data[0] = flag;
        packet.count = 1;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg(RecordReader packet)
    {
        ServerPacketHandler.handleAckArena(packet.type);
    }

    /**
     * sendSimpleOpen through sendSimpleOpen8 queue header-only records that differ only by itemId.
     */
    public static void sendSimpleOpen(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28669;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg2(RecordReader packet)
    {
        ServerPacketHandler.handleSwitchState(packet.type, packet);
    }

    public static void sendSimpleOpen2(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28667;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg3(RecordReader packet)
    {
        ServerPacketHandler.handleTeamInfo(packet.type, packet);
    }

    public static void sendSimpleOpen3(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28665;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg4(RecordReader packet)
    {
        ServerPacketHandler.handleMapUpdate(packet.type, packet);
    }

    public static void sendSimpleOpen4(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28663;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg5(RecordReader packet)
    {
        ServerPacketHandler.handleMapUpdateAltTwo(packet.type, packet);
    }

    public static void sendSimpleOpen5(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28661;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg6(RecordReader packet)
    {
        ServerPacketHandler.handleLevelList(packet.type, packet);
    }

    public static void sendSimpleOpen6(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28659;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg7(RecordReader packet)
    {
        ServerPacketHandler.handleAckLevelAlt(packet.type);
    }

    public static void sendSimpleOpen7(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28656;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg8(RecordReader packet)
    {
        ServerPacketHandler.handleLevelUpdate(packet.type, packet);
    }

    /**
     * Takes the reader but passes nothing from it; handleBattleEnd has no arguments.
     */
    private static void handleTeamMsg9(RecordReader packet)
    {
        ServerPacketHandler.handleBattleEnd();
    }

    private static void handleTeamMsg10(RecordReader packet)
    {
        ServerPacketHandler.handleArenaResult(packet);
    }

    private static void handleTeamMsg11(RecordReader packet)
    {
        ServerPacketHandler.handleTitleUpdate(packet.type, packet);
    }

    public static void sendSimpleOpen8(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28416;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg12(RecordReader packet)
    {
        ServerPacketHandler.handleAckStringList(packet.type);
    }

    public static void sendByteRequest2(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28414;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.data[0] = flag;
        packet.count = 1;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg13(RecordReader packet)
    {
        ServerPacketHandler.handleRewardMap(packet.type, packet);
    }

    public static void sendRelayNine(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28412;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg14(RecordReader packet)
    {
        ServerPacketHandler.handleRewardCheck(packet.type, packet);
    }

    private static void handleTeamMsg15(RecordReader packet)
    {
        ServerPacketHandler.handleRewardAction(packet.type, packet);
    }

    /**
     * Record -28408, 60 bytes: first at 0, firstSlot at 1, first frame at 2-29, marker 1 at 30,
     * secondSlot at 31, second frame at 32-59. sendItemPairFlag uses the same id with marker 0 and
     * no second item.
     */
    public static void sendPairItemsFlag(int value, byte first, byte firstSlot, EquipmentItem firstItem, byte secondSlot, EquipmentItem secondItem)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28408;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[60];
        packet.count = 60;
        packet.data[0] = first;
        packet.data[1] = firstSlot;
        packet.offset = 2;
        StructCodec.writeFrame(firstItem, packet);
        packet.data[30] = 1;
        packet.data[31] = secondSlot;
        packet.offset = 32;
        StructCodec.writeFrame(secondItem, packet);
        dispatchPacket(packet);
    }

    /**
     * The 31-byte single-item form of -28408: first, slot, frame at 2-29, then marker 0 at index
     * 30 where the two-item form puts 1.
     */
    public static void sendItemPairFlag(int value, byte first, byte slot, EquipmentItem item)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28408;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[31];
        packet.count = 31;
        packet.data[0] = first;
        packet.data[1] = slot;
        packet.offset = 2;
        StructCodec.writeFrame(item, packet);
        packet.data[30] = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg16(RecordReader packet)
    {
        ServerPacketHandler.handleRewardActionAlt(packet.type, packet);
    }

    /**
     * Record -28406 with flag as its single body byte.
     */
    public static void sendByteRequest3(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28406;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.count = 1;
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg19(RecordReader packet)
    {
        ServerPacketHandler.handleRewardActionThree(packet.type);
    }

    /**
     * Record -28400 with flag as its single body byte.
     */
    public static void sendByteRequest4(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28400;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.count = 1;
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg20(RecordReader packet)
    {
        ServerPacketHandler.handleEquipAction(packet.type, packet);
    }

    /**
     * Record -28398 with flag as its single body byte.
     */
    public static void sendByteRequest5(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28398;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[1];
        packet.count = 1;
        packet.data[0] = flag;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg17(RecordReader packet)
    {
        ServerPacketHandler.handleRewardActionFour(packet.type, packet);
    }

    /**
     * Record -28404 for exactly three items: flag, three slot bytes, three frames, 4 + 84 = 88
     * bytes. slots and items need at least three elements each.
     */
    public static void sendByteArrayItems(int value, byte flag, byte[] slots, EquipmentItem[] items)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28404;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[88];
        packet.count = 88;
        packet.data[0] = flag;
        packet.data[1] = slots[0];
        packet.data[2] = slots[1];
        packet.data[3] = slots[2];
        packet.offset = 4;
        for (int i = 0; i < 3; ++i)
        {
            StructCodec.writeFrame(items[i], packet);
        }
        dispatchPacket(packet);
    }

    private static void handleTeamMsg18(RecordReader packet)
    {
        ServerPacketHandler.handleRewardActionFive(packet.type, packet);
    }

    /**
     * Record -28402 for exactly two items: first, second, two slot bytes, two frames from offset
     * 4, and the boolean at the end, 61 bytes in all.
     */
    public static void sendFlaggedItems(int value, byte first, byte second, byte[] slots, EquipmentItem[] items, boolean flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28402;
        packet.value = value;
        packet.type = 0;
        packet.data = new byte[61];
        packet.count = 61;
        packet.data[0] = first;
        packet.data[1] = second;
        packet.data[2] = slots[0];
        packet.data[3] = slots[1];
        packet.offset = 4;
        for (int i = 0; i < 2; ++i)
        {
            StructCodec.writeFrame(items[i], packet);
        }
        // The boolean lands right past the second frame, at 4 + 56 = 60, as 1 for true and 0 for
        // false.
        packet.data[60] = (byte)(flag ? 1 : 0);
        dispatchPacket(packet);
    }

    private static void handleTeamMsg21(RecordReader packet)
    {
        ServerPacketHandler.handleRewardActionSix(packet.type, packet);
    }

    /**
     * Record -28396: flag at index 0 followed by the encoded text.
     */
    public static void sendByteString(int value, byte flag, String text)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28396;
        packet.value = value;
        packet.type = 0;
        byte[] textBytes = ByteCodec.stringToBytes(text);
        byte[] payload = new byte[1 + textBytes.length];
        payload[0] = flag;
        System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg22(RecordReader packet)
    {
        ServerPacketHandler.handleSkillLearn(packet.type, packet);
    }

    /**
     * Header-only record -28394.
     */
    public static void sendEmptyRequest5(int value)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28394;
        packet.value = value;
        packet.type = 0;
        dispatchPacket(packet);
    }

    private static void handleTeamMsg23(RecordReader packet)
    {
        ServerPacketHandler.handleSkillUseAlt(packet.type, packet);
    }

    /**
     * Record -28392 with a one-byte body holding flag.
     */
    public static void sendByteArrayRequest(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = -28392;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[1];
        payload[0] = flag;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }

    private static void handleMapUpdateMsg48(RecordReader packet)
    {
        ServerPacketHandler.handleNoteUpdate(packet.type, packet);
    }

    /**
     * Record 10246 with a one-byte body holding flag.
     */
    public static void sendByteValue(int value, byte flag)
    {
        RecordReader packet = new RecordReader();
        packet.itemId = 10246;
        packet.value = value;
        packet.type = 0;
        byte[] payload = new byte[1];
        payload[0] = flag;
        packet.count = (short)payload.length;
        packet.data = payload;
        dispatchPacket(packet);
    }
}
