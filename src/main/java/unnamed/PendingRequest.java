/*
 * Runs a one-at-a-time request and reply cycle for player-to-player requests. Each send method
 * clears shared Settings flags, sends a packet through PacketSender tagged with the player's
 * dayIndex, shows a tip, and records the request kind in stateCode while raising busy.
 * processResponse routes to the handler that matches stateCode. The handlers consume the Settings
 * flags, show a tip from the result code or reply, and drop busy once the exchange ends. Targets
 * come from fields filled through the setters.
 */
package unnamed;

/**
 * Tracks pending social/PvP actions (invites, duels, marriage, clan).
 */
public final class PendingRequest {

    public PendingRequest() {}

    // State machine
    private static byte stateCode = -1;
    /**
     * Target id sent with the timed-value packets (invite, party, duel); it stays -1 until
     * setRequestId is called.
     */
    private static int requestId = -1;
    /**
     * Shown in tips and sent as the payload of wedding and clan packets. When empty, the clan and
     * wedding handlers skip their acceptance tips.
     */
    private static String partnerName = "";

    /**
     * Makes sendInvite choose between sending the invite packet and only dispatching the local
     * GameManager event.
     */
    private static boolean pending = false;
    /**
     * True while a reply is awaited. processResponse does nothing while it is false, so stateCode
     * alone never triggers a handler.
     */
    private static boolean busy = false;

    /** Send an invite; switches to the invite-waiting state. */
    public static void sendInvite() {
        // Clearing these flags first stops a flag left over from an earlier reply from being read
        // as the answer to this request.
        Settings.setVerbose(false);
        Settings.setEnabled(false);
        Settings.setActive(false);

        // When nothing is pending, no packet goes out and busy is cleared. So even though
        // stateCode becomes 0x11 below, processResponse will not call handleInviteReply.
        if (!pending) {
            GameManager.dispatchEvent(2, 0x0F);
            busy = false;
        } else {
            PacketSender.sendTimedValue(PlayerState.getInstance().dayIndex, (byte) 0x11, getRequestId());
            MapScreen.addTip("Приглашены … …");
            busy = true;
        }
        stateCode = 0x11;
    }

    /** Send a party invite; switches to the party-request-waiting state. */
    public static void sendPartyInvite() {
        Settings.setEnabled(false);
        Settings.setVerbose(false);
        // Cleared so that handlePartyReply only counts a refresh that happens after this send.
        ClanMemberCache.setRefreshed(false);

        PacketSender.sendTimedValue(PlayerState.getInstance().dayIndex, (byte) 0x18, requestId);
        MapScreen.addTip(new StringBuffer().append("Запрос послан, пожалуйста подождите").append(partnerName).append(" Обратная связь. ").toString());
        busy = true;
        stateCode = 0x18;
    }

    /** Send a wedding invite; switches to the wedding-proposal-waiting state. */
    public static void sendWeddingInvite() {
        Settings.setEnabled(false);
        Settings.setVerbose(false);

        // Wedding and clan requests identify the partner by name, while the other sends pass
        // requestId.
        PacketSender.sendNamedOption(PlayerState.getInstance().dayIndex, (byte) 0x15, partnerName);
        MapScreen.addTip(new StringBuffer().append("Запрос послан, пожалуйста подождите").append(partnerName).append(" Обратная связь. ").toString());
        busy = true;
        stateCode = 0x15;
    }

    /** Send a clan invite; switches to the clan-request-waiting state. */
    public static void sendClanInvite() {
        Settings.setEnabled(false);
        Settings.setVerbose(false);

        PacketSender.sendNamedOption(PlayerState.getInstance().dayIndex, (byte) 0x14, partnerName);
        MapScreen.addTip(new StringBuffer().append("Запрос послан, пожалуйста подождите").append(partnerName).append(" Обратная связь. ").toString());
        busy = true;
        stateCode = 0x14;
    }

    /** Send a duel challenge; switches to the duel-waiting state. */
    public static void sendDuelChallenge() {
        Settings.setEnabled(false);
        Settings.setVerbose(false);
        Settings.setActive(false);

        PacketSender.sendTimedValue(PlayerState.getInstance().dayIndex, (byte) 0x10, requestId);
        MapScreen.addTip(new StringBuffer().append(" Вы спрашиваете у ").append(partnerName).append("Поединок!").toString());
        busy = true;
        stateCode = 0x10;
    }

    /**
     * Called each tick to dispatch any pending server responses
     * for the current request state.
     */
    public static void processResponse() {
        if (busy) {
            if (stateCode == 0x11) {
                handleInviteReply();
            } else if (stateCode == 0x18) {
                handlePartyReply();
            } else if (stateCode == 0x15) {
                handleWeddingReply();
            } else if (stateCode == 0x14) {
                handleClanReply();
            } else if (stateCode == 0x10) {
                handleTeamReply();
            }
        }
    }

    /**
     * Handles the reply to sendDuelChallenge (state 0x10) with its own nine-entry list instead of
     * messageTable. For example, code 5 shows the sixth entry, while code 9 or any negative code
     * shows the generic error.
     */
    private static void handleTeamReply() {
        if (Settings.getEnabled()) {
            Settings.setEnabled(false);
            if (Settings.getMode() != 0) {
                byte code = Settings.getMode();
                String[] messages = {
                    "Успех ",
                    "Сверхурочное поражение",
                    " Пригласить невозможно, игрок оффлайн ",
                    " Вас пригласили, но команда полна ",
                    "У вас полная команда",
                    " Вы приглашены в команду PK ",
                    " Вы не капитан, вы не можете пригласить PK ",
                    " Вам нельзя на этой карте pk ",
                    " Вас не пригласили  на эту карту "
                };
                StringBuffer buf = new StringBuffer();
                if (code >= messages.length || code < 0) {
                    buf.append("Неожиданная ошибка");
                } else {
                    buf.append(messages[code]);
                }
                MapScreen.addTip(buf.toString());
                busy = false;
                return;
            }
        }
        // Also reached when the result code was 0
        if (Settings.getVerbose()) {
            // If neither flag is set, busy stays true and the next call checks again. Any priority
            // other than 1 ends the request without a tip.
            Settings.setVerbose(false);
            if (Settings.getPriority() == 1) {
                MapScreen.addTip(" Приглашение было отклонено.");
                busy = false;
            } else {
                busy = false;
            }
        }
    }

    /**
     * A result code of 0 clears the flag but keeps busy, so the clan request stays open until the
     * reply flag arrives.
     */
    private static void handleClanReply() {
        if (Settings.getEnabled()) {
            Settings.setEnabled(false);
            if (Settings.getMode() != 0) {
                byte code = Settings.getMode();
                StringBuffer buf = new StringBuffer();
                // messageTable has 20 entries. Code 3 shows entry 3, while code 20 or a negative
                // code falls back to the generic error.
                if (code >= GameConstants.messageTable.length || code < 0) {
                    buf.append("Неожиданная ошибка");
                } else {
                    buf.append(GameConstants.messageTable[code]);
                }
                MapScreen.addTip(buf.toString());
                busy = false;
            }
        } else if (Settings.getVerbose()) {
            Settings.setVerbose(false);
            if (Settings.getPriority() == 1) {
                MapScreen.addTip(" Вам отказали в приглашение в клан ");
            } else if (partnerName.length() > 0) {
                MapScreen.addTip("" + partnerName + "Примите ваше приглашение");
            }
            busy = false;
        }
    }

    /**
     * Follows the same flow as handleClanReply for wedding requests (0x15); only the refusal text
     * differs.
     */
    private static void handleWeddingReply() {
        if (Settings.getEnabled()) {
            Settings.setEnabled(false);
            if (Settings.getMode() != 0) {
                byte code = Settings.getMode();
                StringBuffer buf = new StringBuffer();
                if (code >= GameConstants.messageTable.length || code < 0) {
                    buf.append("Неожиданная ошибка");
                } else {
                    buf.append(GameConstants.messageTable[code]);
                }
                MapScreen.addTip(buf.toString());
                busy = false;
            }
        } else if (Settings.getVerbose()) {
            Settings.setVerbose(false);
            if (Settings.getPriority() == 1) {
                MapScreen.addTip(" Вам отказали В женидьбе ");
            } else if (partnerName.length() > 0) {
                MapScreen.addTip("" + partnerName + "Примите ваше приглашение");
            }
            busy = false;
        }
    }

    /**
     * A party request (0x18) ends on a nonzero result code, on a priority-1 refusal, or when
     * ClanMemberCache reports a refresh.
     */
    private static void handlePartyReply() {
        if (Settings.getEnabled()) {
            Settings.setEnabled(false);
            if (Settings.getMode() != 0) {
                byte code = Settings.getMode();
                StringBuffer buf = new StringBuffer();
                if (code >= GameConstants.messageTable.length || code < 0) {
                    buf.append("Неожиданная ошибка");
                } else {
                    buf.append(GameConstants.messageTable[code]);
                }
                MapScreen.addTip(buf.toString());
                busy = false;
            }
        } else if (Settings.getVerbose()) {
            Settings.setVerbose(false);
            // Other priorities leave busy set, so the request then ends only on a later refresh.
            if (Settings.getPriority() == 1) {
                MapScreen.addTip(" Вам отказали в приглашение в команду ");
                busy = false;
            }
        } else if (ClanMemberCache.isRefreshed()) {
            ClanMemberCache.setRefreshed(false);
            busy = false;
        }
    }

    /**
     * Handles invite replies (0x11). Here code 0 shows a waiting tip and keeps busy, whereas the
     * other handlers stay silent on 0.
     */
    private static void handleInviteReply() {
        if (Settings.getEnabled()) {
            Settings.setEnabled(false);
            byte code = Settings.getMode();
            if (code == 0) {
                MapScreen.addTip(new StringBuffer().append("Жди").append(partnerName).append(" Обратная связь … … ").toString());
            } else {
                StringBuffer buf = new StringBuffer();
                if (code >= GameConstants.messageTable.length || code < 0) {
                    buf.append("Неожиданная ошибка");
                } else {
                    buf.append(GameConstants.messageTable[code]);
                }
                MapScreen.addTip(buf.toString());
                busy = false;
            }
        } else if (Settings.getVerbose()) {
            Settings.setVerbose(false);
            // Priority 0 dispatches the same GameManager event that sendInvite uses when nothing
            // is pending.
            if (Settings.getPriority() == 0) {
                GameManager.dispatchEvent(2, 0x0F);
                busy = false;
            } else {
                MapScreen.addTip(new StringBuffer().append(partnerName).append("Ваша сделка отклонена!").toString());
                busy = false;
            }
        }
    }

    public static boolean isBusy() { return busy; }

    /**
     * Clearing busy stops processResponse from calling any handler, which ends the wait.
     */
    public static void setBusy(boolean flag) { busy = flag; }

    private static int getRequestId() { return requestId; }

    public static void setRequestId(int id) { requestId = id; }

    public static String getPartnerName() { return partnerName; }

    public static void setPartnerName(String name) { partnerName = name; }

    public static void setPending(boolean flag) { pending = flag; }

    /**
     * Changing the state leaves busy untouched, so the new state is acted on only while busy is
     * already true.
     */
    public static void setStateCode(byte code) { stateCode = code; }
}
