/*
 * Runs the game's one canvas: a thread repaints every 100 ms and, while a player name is set, asks
 * the server for unread messages (code 58) every POLL_TICKS ticks. Keys page the message box, move
 * through the main menu or work the list screen. A menu entry with a positive code goes through
 * request, which resets the list it will fill and sends the code through ServerResponseHandler;
 * negative codes open forms, the status text or a bag. The handler writes answers into the public
 * fields that paint reads directly. readSection and saveRecord share one byte layout per record
 * section 2..12, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//游戏画布：玩家状态、主菜单、列表与消息框
public final class GameCanvas extends Canvas implements Runnable {
    public static Player player;//背景音乐
    public static int volume = 60;
    public static Font font;
    /**
     * Indexed by Slot.kind in entryText and the status text, so kinds must stay within 0..5.
     */
    public static final String[] itemNames = {"草药", "铁矿", "木材", "布匹", "丝绸", "宝石"};
    /**
     * Indexed by Unit.kind when a skill entry is turned into text.
     */
    public static final String[] skillNames = {"拳法", "剑法", "轻功", "医术", "经商"};
    public static final String[] statLabels = {"体力：", "攻击：", "精力：", "防御："};

    //主菜单：名称与动作（正数为请求代码，负数为画布自己的动作）
    static final String[] menuLabels = {"注册", "登录", "修改密码", "状态",
        "客栈", "铁铺", "任务", "公告", "短信", "药品融合", "装备融合", "可选客栈", "可选商铺",
        "列表52", "列表53", "列表54", "上期结果", "本期竞价", "竞拍客栈", "竞拍商铺",
        "查看11", "查看12", "查看13", "查看14", "查看15", "查看16", "查看17", "查看18", "查看19", "查看20",
        "说明21", "说明22", "内容23", "接受任务", "融合药品", "融合装备",
        "购买25", "购买26", "购买27", "购买28", "领取35", "领取36", "领取37", "领取38",
        "交出31", "交出32", "交出33", "交出34",
        "背包：物品", "背包：材料", "背包：药品", "背包：装备", "缴库",
        "收取丰币", "存入丰币", "同步41", "图片42", "领取奖励", "升级44", "确认56", "音乐", "未读短信", "登录检查",
        "发布消息", "退出"};
    /**
     * Codes -1..-4 open forms 0..3, -5 and -6 the bid form, -7 the status text, -8..-11 bags
     * itemLists[3..6], and -12 quits; every positive code is sent to the server.
     */
    private static final int[] menuActions = {-1, -2, -3, -7,
        4, 5, 6, 7, 8, 9, 10, 49, 50,
        52, 53, 54, 45, 46, -5, -6,
        11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 29, 30,
        25, 26, 27, 28, 35, 36, 37, 38,
        31, 32, 33, 34,
        -8, -9, -10, -11, 55,
        39, 40, 41, 42, 43, 44, 56, 57, 58, 60,
        -4, -12};
    private static final int POLL_TICKS = 300;//每300次刷新（约30秒）查询一次未读短信

    public Hero hero;
    public Display display;
    public RequestWorker connection;
    public ServerResponseHandler handler;
    /**
     * Read once in the constructor, so later size changes do not update it.
     */
    public int screenWidth;

    //帐号
    public int funds;
    /**
     * An empty name means no player: start sends no login check and run does not poll while it
     * stays empty.
     */
    public String playerName = "", password = "";
    /**
     * Indexes into the login form's roleChoices and genderChoices when the status text is built.
     */
    public byte jobIndex, gender;
    //进度
    public int coins, playerLevel, levelExp, hp, stamina, chapter, mapIndex, level;
    //任务
    public int taskId;
    /**
     * reset sets the idle defaults; all three strings plus taskId make up record section 5.
     */
    public String taskName, taskNote, taskText;
    //人物、战斗、技能与四个背包
    public Vector[] itemLists;
    /**
     * Set from the list counts in sections 6..8 by readSection and zeroed by reset; the bag sizes
     * come from the vectors themselves.
     */
    public int characterCount, battleCount, skillCount;

    //服务器发来的列表
    public Vector entries, items, pendingItems;
    /**
     * entryCount and entryIndex belong to entries (list 0), listSize and listCursor to items or
     * optionTexts; mode and storeSection are set by the bag and bid actions.
     */
    public int entryCount, listSize, entryIndex, price, listHeader, bagCount, mode, storeSection;
    public byte listType;
    public String listTitle, hintTop, hintBottom, noticeText;
    /**
     * extraLines holds lines queued behind the open message; keyPressed shows them once the open
     * message is paged past its end.
     */
    public String[] optionTexts, messages, extraLines;
    /**
     * selectionCounts runs parallel to items, one chosen amount per row; code 30 moves it into
     * itemCounts.
     */
    public int[] selectionCounts, itemCounts, messageScroll;
    public Image headerImage;
    public boolean dirty, dirty3, confirmPending, cancelPending, firstLoginFlag, secondLoginFlag;
    /**
     * noticeIndex grows by one each tick and drives the scrolling notice in paint.
     */
    public int pollCounter, noticeIndex;

    /**
     * stop clears this, and run's loop ends when it sees null; volatile makes the write visible to
     * the loop thread.
     */
    private volatile Thread thread;
    boolean listScreen;//false: 主菜单
    private int shownList;//列表画面显示的：0 entries，1 items，2 optionTexts
    private int listCode;//填充列表的请求代码
    private String listName = "";
    /**
     * menuIndex selects in both menu arrays; listCursor is the cursor for lists 1 and 2.
     */
    int menuIndex, listCursor;
    /**
     * Created on first use by form(i): 0 register, 1 login, 2 password, 3 publish message, 4 bid.
     */
    private BaseForm[] forms = new BaseForm[5];

    /**
     * Copies the display and connection references from hero at construction; it does not read
     * them from hero again later.
     */
    public GameCanvas(Hero hero) {
        this.hero = hero;
        this.display = hero.display;
        this.connection = hero.connection;
        this.handler = new ServerResponseHandler(this);
        // The font is static, so every new canvas replaces the one used by paint and messageRows.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        screenWidth = getWidth();
        // itemLists[i] holds record section i+6: 0 characters, 1 battles, 2 skills (Unit), 3 and 4
        // Slot bags, 5 and 6 Coordinates bags.
        itemLists = new Vector[7];
        for (int i = 0; i < 7; i++) {
            itemLists[i] = new Vector();
        }
        entries = new Vector();
        items = new Vector();
        pendingItems = new Vector();
        messageScroll = new int[2];
        // Must come after itemLists is filled, since reset clears each of the seven vectors.
        reset();
    }

    //显示画布，恢复存档的玩家，启动线程
    public final void start() {
        display.setCurrent(this);
        // Sections live in records 2..12; the loop also stops at the store's record count, so a
        // store with 5 records restores only sections 2..5.
        ResourceUtils.openRecordStore();
        try {
            int records = ResourceUtils.recordStore.getNumRecords();
            for (int i = 2; i <= 12 && i <= records; i++) {
                byte[] data = ResourceUtils.readRecord(i);
                // Empty records are skipped so readSection does not run past the end of the data.
                if (data != null && data.length > 0) {
                    readSection(new DataInputStream(new ByteArrayInputStream(data)), i);
                }
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so one bad section stops the reading of later ones
            // while sections already read stay in place.
            logError(e);
        }
        ResourceUtils.closeRecordStore();
        // Code 60, the menu's login check, is sent only when a player name was restored.
        if (playerName.length() > 0) {
            handler.sendRequest((byte) 60);
        }
        // The thread starts after the restore, so the first poll already sees the restored name.
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        // run leaves its loop at the next check, after the current 100 ms sleep.
        thread = null;
        stopMusic();
    }

    /**
     * Static because the music player is static and shared by all canvases.
     */
    public static final void stopMusic() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                logError(e);
            }
        }
    }

    public static final void logError(Exception e) {
        e.printStackTrace();
    }

    public final void run() {
        while (thread != null) {
            // Because && short-circuits, pollCounter only advances while a player name is set; the
            // query goes out on the tick where it reaches exactly POLL_TICKS.
            if (playerName.length() > 0 && ++pollCounter == POLL_TICKS) {
                handler.sendRequest((byte) 58);
            }
            noticeIndex++;
            repaint();
            try {
                // An interrupt only shortens the sleep; the loop still runs until thread is null.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    //新玩家的进度，帐号不变
    public final void reset() {
        coins = 0;
        playerLevel = 1;
        levelExp = 0;
        // At level 1 both start at 100.
        hp = stamina = 100 * playerLevel;
        chapter = mapIndex = 0;
        taskId = 0;
        taskName = "闲游状态";
        taskNote = "";
        taskText = "目前没有任务\n请到衙门领取";
        // Account fields (funds, name, password, job, gender) are left as they are; only progress,
        // task and lists are cleared.
        for (int i = 0; i < 7; i++) {
            itemLists[i].removeAllElements();
        }
        characterCount = battleCount = skillCount = 0;
    }

    /**
     * Replaces any open message and starts at its first page; unlike the String overload it does
     * not make the canvas current.
     */
    public final void showMessage(String[] lines) {
        messages = lines;
        messageScroll[0] = messageScroll[1] = 0;
    }

    /**
     * Used when text arrives while a form may be on screen, so the canvas is also brought to the
     * front.
     */
    public final void showMessage(String text) {
        showMessage(ResourceUtils.splitString(text, '\n'));
        display.setCurrent(this);
    }

    //view为-1回到主菜单，否则显示列表
    public final void setPosition(int view, int page) {
        // Only the sign of view is used: -1 leaves for the main menu, anything else shows the list
        // screen.
        listScreen = view >= 0;
    }

    //读取第section段存档，布局与saveRecord相同
    public final void readSection(DataInputStream dis, int section) throws IOException {
        // Sections 2..5 are fixed fields; every other section is a list prefixed with its int
        // count.
        switch (section) {
        case 2:
            funds = dis.readInt();
            break;
        case 3:
            playerName = dis.readUTF();
            password = dis.readUTF();
            jobIndex = dis.readByte();
            gender = dis.readByte();
            break;
        case 4:
            coins = dis.readInt();
            playerLevel = dis.readInt();
            levelExp = dis.readInt();
            hp = dis.readInt();
            stamina = dis.readInt();
            chapter = dis.readInt();
            mapIndex = dis.readInt();
            break;
        case 5:
            taskId = dis.readInt();
            taskName = dis.readUTF();
            taskNote = dis.readUTF();
            taskText = dis.readUTF();
            break;
        default: {
            // Sections 6..12 map to itemLists[0..6]; a section below 2 or above 12 gives an index
            // outside the array.
            Vector list = itemLists[section - 6];
            // The list is cleared first, so reading a section twice does not duplicate its
            // entries.
            list.removeAllElements();
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                if (section == 6) {
                    CharacterInfo t = new CharacterInfo();
                    t.name = dis.readUTF();
                    t.online = dis.readBoolean();
                    t.strength = dis.readByte();
                    t.chapter = dis.readByte();
                    t.wisdom = dis.readByte();
                    t.luck = dis.readByte();
                    list.addElement(t);
                } else if (section == 7) {
                    Battle t = new Battle();
                    t.chapter = dis.readByte();
                    list.addElement(t);
                } else if (section == 8) {
                    Unit t = new Unit();
                    t.kind = dis.readByte();
                    t.count = dis.readInt();
                    t.amount = dis.readInt();
                    list.addElement(t);
                } else if (section < 11) {
                    Slot t = new Slot();
                    t.kind = dis.readByte();
                    t.amount = dis.readInt();
                    list.addElement(t);
                } else {
                    Coordinates t = new Coordinates();
                    t.id = dis.readInt();
                    t.name = dis.readUTF();
                    t.firstStat = dis.readInt();
                    t.secondStat = dis.readInt();
                    t.amount = dis.readInt();
                    list.addElement(t);
                }
            }
            // Only the first three lists keep a separate count field.
            if (section == 6) {
                characterCount = count;
            } else if (section == 7) {
                battleCount = count;
            } else if (section == 8) {
                skillCount = count;
            }
        }
        }
    }

    //写入第section段存档（调用者打开和关闭记录存储）
    public final void saveRecord(int section) {
        // Each section is built in memory first and written as one record whose id is the section
        // number.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            switch (section) {
            case 2:
                dos.writeInt(funds);
                break;
            case 3:
                dos.writeUTF(playerName);
                dos.writeUTF(password);
                dos.writeByte(jobIndex);
                dos.writeByte(gender);
                break;
            case 4:
                dos.writeInt(coins);
                dos.writeInt(playerLevel);
                dos.writeInt(levelExp);
                dos.writeInt(hp);
                dos.writeInt(stamina);
                dos.writeInt(chapter);
                dos.writeInt(mapIndex);
                break;
            case 5:
                dos.writeInt(taskId);
                dos.writeUTF(taskName);
                dos.writeUTF(taskNote);
                dos.writeUTF(taskText);
                break;
            default: {
                // Same mapping as readSection: section 9 writes itemLists[3], and so on.
                Vector list = itemLists[section - 6];
                int count = list.size();
                dos.writeInt(count);
                for (int i = 0; i < count; i++) {
                    Object entry = list.elementAt(i);
                    if (section == 6) {
                        CharacterInfo t = (CharacterInfo) entry;
                        dos.writeUTF(t.name);
                        dos.writeBoolean(t.online);
                        dos.writeByte(t.strength);
                        dos.writeByte(t.chapter);
                        dos.writeByte(t.wisdom);
                        dos.writeByte(t.luck);
                    } else if (section == 7) {
                        dos.writeByte(((Battle) entry).chapter);
                    } else if (section == 8) {
                        Unit t = (Unit) entry;
                        dos.writeByte(t.kind);
                        dos.writeInt(t.count);
                        dos.writeInt(t.amount);
                    } else if (section < 11) {
                        dos.writeByte(((Slot) entry).kind);
                        dos.writeInt(((Slot) entry).amount);
                    } else {
                        Coordinates t = (Coordinates) entry;
                        dos.writeInt(t.id);
                        // A null name is written as an empty string, so after a reload the entry
                        // has "" rather than null and entryText shows "" instead of the id.
                        dos.writeUTF(t.name == null ? "" : t.name);
                        dos.writeInt(t.firstStat);
                        dos.writeInt(t.secondStat);
                        dos.writeInt(t.amount);
                    }
                }
            }
            }
            // On an IOException nothing reaches the store and the error is only logged.
            ResourceUtils.writeRecord(section, bos.toByteArray());
        } catch (IOException e) {
            logError(e);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (messages != null) {
            //翻页，最后一页后关闭，再打开排队的消息
            messageScroll[0] += messageRows();
            if (messageScroll[0] >= messages.length) {
                messages = null;
                // A queued message opens at once, so one press both closes the current box and
                // shows the next.
                if (extraLines != null) {
                    String[] next = extraLines;
                    extraLines = null;
                    // The array overload is used because the canvas is already current.
                    showMessage(next);
                }
            }
        } else if (!listScreen) {
            if (action == UP) {
                // Adding length-1 before the modulo keeps the result non-negative, so UP at index
                // 0 wraps to 64.
                menuIndex = (menuIndex + menuLabels.length - 1) % menuLabels.length;
            } else if (action == DOWN) {
                menuIndex = (menuIndex + 1) % menuLabels.length;
            } else if (action == FIRE) {
                doAction(menuActions[menuIndex]);
            }
        } else if (action == UP || action == DOWN) {
            int step = action == UP ? -1 : 1;
            if (shownList == 0) {
                // Clamps to the last entry; with entryCount 0 the min gives -1 and the max lifts
                // it back to 0.
                entryIndex = Math.max(0, Math.min(entryCount - 1, entryIndex + step));
            } else {
                listCursor = Math.max(0, Math.min(listSize - 1, listCursor + step));
            }
        } else if (action == LEFT || action == RIGHT) {
            // LEFT and RIGHT change the chosen amount only on the item list, and only for a row
            // that exists.
            if (shownList == 1 && listCursor < listSize) {
                if (selectionCounts == null) {
                    // Allocated here when the response left it null, so choosing amounts works on
                    // any item list.
                    selectionCounts = new int[listSize];
                }
                Object entry = items.elementAt(listCursor);
                // The amount is kept between 0 and the item's own amount; with amount 3, four
                // RIGHT presses still give 3.
                int most = entry instanceof Coordinates ? ((Coordinates) entry).amount : ((Slot) entry).amount;
                selectionCounts[listCursor] = Math.max(0, Math.min(most, selectionCounts[listCursor] + (action == LEFT ? -1 : 1)));
            }
        } else {
            // Any other key, FIRE included, leaves the list; acting on a list row goes through a
            // menu entry instead.
            listScreen = false;
        }
        repaint();
    }

    private void doAction(int action) {
        // The label names the list screen opened for this action.
        String label = menuLabels[menuIndex];
        if (action > 0) {
            request(action, label);
            return;
        }
        switch (action) {
        // -1 maps to form 0 through -4 to form 3.
        case -1: case -2: case -3: case -4:
            display.setCurrent(form(-1 - action));
            break;
        case -5: case -6:
            // -5 gives mode 7 and -6 mode 8; the labels are refreshed before the form is shown.
            mode = 2 - action;
            ((BidForm) form(4)).refreshLabels();
            display.setCurrent(forms[4]);
            break;
        // Builds the status text from the player fields, every list except battles (shown as a
        // count), and the traffic counters, then splits it into lines.
        case -7: {
            BaseForm names = form(1);
            StringBuffer sb = new StringBuffer();
            sb.append("用户：").append(playerName).append("\n角色：").append(names.roleChoices[jobIndex])
                .append(' ').append(names.genderChoices[gender]).append("\n丰币：").append(coins)
                .append("\n级别：").append(playerLevel).append(" 经验：").append(levelExp)
                .append("\n体力：").append(hp).append(" 精力：").append(stamina)
                .append("\n任务：").append(taskName).append('\n').append(taskNote).append('\n').append(taskText)
                .append("\n战斗：").append(itemLists[1].size());
            // Index 1 is skipped because battles were already summed up as a count.
            for (int list = 0; list < 7; list++) {
                if (list == 1) {
                    continue;
                }
                //itemLists[3..6]以主菜单的背包名称（第48..51项）显示
                sb.append('\n').append(list == 0 ? "人物" : list == 2 ? "技能" : menuLabels[45 + list]).append('：');
                for (int i = 0; i < itemLists[list].size(); i++) {
                    sb.append(' ').append(entryText(itemLists[list].elementAt(i)));
                }
            }
            // hero keeps sent and received bytes as three counters each, formatted by traffic.
            sb.append("\n发送：").append(traffic(hero.sentBytes)).append("\n接收：").append(traffic(hero.receivedBytes));
            showMessage(ResourceUtils.splitString(sb.toString(), '\n'));
            break;}
        case -12:
            hero.quit();
            break;
        default: {
            //背包：itemLists[3..6]，供选择缴库数量
            int list = -5 - action;
            // -8..-11 give list 3..6, mode 12..15 and storeSection 9..12, the record section of
            // that bag.
            mode = 12 + list - 3;
            storeSection = list + 6;
            // items takes the same objects as the bag, so a hand-in that lowers an amount changes
            // the bag entry itself.
            items.removeAllElements();
            for (int i = 0; i < itemLists[list].size(); i++) {
                items.addElement(itemLists[list].elementAt(i));
            }
            listSize = items.size();
            // A fresh zeroed array, one count per bag entry.
            selectionCounts = new int[listSize];
            // The negative code means paint adds nothing after the list name in the header.
            showList(1, action, label);
        }
        }
    }

    private void request(int code, String label) {
        // Codes 11..38 act on a row of list 0, so without a selected NameEntry nothing is sent.
        if (code >= 11 && code <= 38 && selected() == null) {
            showMessage(new String[]{"请先在列表中选择一项"});
            return;
        }
        // Codes that fill list 0: everything up to 10, plus 45, 46, 49, 50 and 52..54.
        if (code <= 10 || code == 45 || code == 46 || code == 49 || code == 50 || (code >= 52 && code <= 54)) {
            entries.removeAllElements();
            entryIndex = 0;
            showList(0, code, label);
        } else if (code <= 20) {
            items.removeAllElements();
            selectionCounts = null;
            listSize = 0;
            showList(1, code, label);
        } else if (code <= 23) {
            // Codes 21..23 fill the option texts shown as list 2.
            optionTexts = null;
            listSize = 0;
            showList(2, code, label);
        } else if (code == 30) {
            // Code 30 sends the amounts chosen on the item list; a zeroed array of listSize stands
            // in when none were chosen.
            itemCounts = selectionCounts != null ? selectionCounts : new int[listSize];
            selectionCounts = null;
        } else if ((code >= 25 && code <= 38 && code != 29) || code == 41 || code == 55) {
            // Buy, take, give and the other transfer codes send pendingItems; only 55 lowers the
            // held amounts.
            fillPending(code == 55);
        }
        // Every code that passed the selection check is sent, whatever list handling came before.
        handler.sendRequest((byte) code);
    }

    //待发送列表：items中选了数量的每一项
    private void fillPending(boolean handIn) {
        pendingItems.removeAllElements();
        // With no chosen amounts the pending list stays empty.
        for (int i = 0; selectionCounts != null && i < listSize; i++) {
            if (selectionCounts[i] == 0) {
                continue;
            }
            Object entry = items.elementAt(i);
            // A Unit is used as the outgoing record: count holds the item id or kind, amount the
            // chosen number.
            Unit t = new Unit();
            t.amount = selectionCounts[i];
            int left;
            if (entry instanceof Coordinates) {
                t.count = ((Coordinates) entry).id;
                // On a hand-in the amount is subtracted from the shared entry; with 3 held and 2
                // chosen, 1 stays. Other codes set left to 1, so nothing is removed.
                left = handIn ? ((Coordinates) entry).amount -= t.amount : 1;
            } else {
                // Slot entries have no id, so their kind identifies them.
                t.count = ((Slot) entry).kind;
                left = handIn ? ((Slot) entry).amount -= t.amount : 1;
            }
            // An entry handed in down to zero is dropped from the bag storeSection names.
            if (left == 0) {
                itemLists[storeSection - 6].removeElement(entry);
            }
            pendingItems.addElement(t);
        }
        // Cleared so amounts already sent are not offered again.
        selectionCounts = null;
    }

    /**
     * Only records what paint shows; entryIndex is left as it was, so the selection in list 0
     * survives opening another list.
     */
    private void showList(int shown, int code, String label) {
        shownList = shown;
        listCode = code;
        listName = label;
        listCursor = 0;
        listScreen = true;
    }

    //entries中选中的条目（45/46的字符串不算）
    private NameEntry selected() {
        // An index past the end gives no selection.
        Object entry = entryIndex < entries.size() ? entries.elementAt(entryIndex) : null;
        return entry instanceof NameEntry ? (NameEntry) entry : null;
    }

    private BaseForm form(int i) {
        // The recipient comes from the selected row only while list 0 is on screen.
        String recipient = shownList == 0 && selected() != null ? selected().name : "";
        // Forms are created once and reused; only the publish form is refreshed with the current
        // recipient each time it opens.
        if (forms[i] == null) {
            switch (i) {
            case 0: forms[i] = new RegisterForm(this, connection); break;
            case 1: forms[i] = new LoginForm(this, connection); break;
            case 2: forms[i] = new PasswordForm(this, connection); break;
            case 3: forms[i] = new PublishMessageForm(this, connection, recipient); break;
            default: forms[i] = new BidForm(this, connection);
            }
        } else if (i == 3) {
            ((PublishMessageForm) forms[i]).setRecipient(recipient);
        }
        return forms[i];
    }

    private static String traffic(int[] bytes) {
        // Counters {1, 0, 1} give "1M0K1B".
        return bytes[0] + "M" + bytes[1] + "K" + bytes[2] + "B";
    }

    private static String entryText(Object entry) {
        if (entry instanceof Coordinates) {
            Coordinates t = (Coordinates) entry;
            // A Coordinates entry without a name shows its id instead: id 201, secondStat 10,
            // amount 2 give "201 10 2".
            return (t.name != null ? t.name : String.valueOf(t.id)) + " " + t.secondStat + " " + t.amount;
        } else if (entry instanceof NameEntry) {
            return ((NameEntry) entry).name;
        } else if (entry instanceof Unit) {
            return skillNames[((Unit) entry).kind];
        } else if (entry instanceof Slot) {
            return itemNames[((Slot) entry).kind] + " " + ((Slot) entry).amount;
        } else if (entry instanceof CharacterInfo) {
            return ((CharacterInfo) entry).name;
        }
        return String.valueOf(entry);
    }

    //消息框每页的行数
    private int messageRows() {
        // Screen lines minus four, at least 1; a 320-pixel screen with a 16-pixel font gives 16
        // rows per page.
        return Math.max(1, getHeight() / font.getHeight() - 4);
    }

    protected final void paint(Graphics g) {
        // Content starts one line down, below the status bar drawn at the top.
        int w = getWidth(), h = getHeight(), lh = font.getHeight(), y = lh;
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFCC00);
        g.drawString(playerName + " 丰币" + coins + " 级" + playerLevel + " " + hp + "/" + stamina, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (headerImage != null) {
            g.drawImage(headerImage, 0, y, Graphics.TOP | Graphics.LEFT);
            y += headerImage.getHeight();
        }
        if (noticeText != null) {
            // The notice moves 3 pixels left per tick and restarts after travelling the width plus
            // its own width; with w 240 and a 60-pixel text, x runs from 240 down to -59 and then
            // wraps.
            g.drawString(noticeText, w - noticeIndex * 3 % (w + font.stringWidth(noticeText)), y, Graphics.TOP | Graphics.LEFT);
            y += lh;
        }
        int bottom = h;
        // While hero is busy the bottom line is kept for the transfer notice, so the list gets one
        // row less.
        if (hero.busy) {
            bottom -= lh;
            g.drawString("正在传送数据中...", 0, bottom, Graphics.TOP | Graphics.LEFT);
        }
        //当前画面：主菜单或列表
        String[] lines = menuLabels;
        int cursor = menuIndex;
        if (listScreen) {
            g.setColor(0x66CCFF);
            String header = listName;
            // Item-list headers add the list title for codes under 15, the price for 15..18 and
            // listHeader/listType above that; bag lists have a negative code and add nothing.
            if (shownList == 1 && listCode > 0) {
                header += " " + (listCode < 15 ? listTitle : listCode < 19 ? "价格" + price : listHeader + "/" + listType);
            } else if (shownList == 2 && listCode < 23 && hintTop != null) {
                // For option codes 21 and 22 the hint replaces the header and a second hint takes
                // the bottom line.
                header = hintTop;
                bottom -= lh;
                g.drawString(hintBottom, 0, bottom, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(header, 0, y, Graphics.TOP | Graphics.LEFT);
            y += lh;
            Vector list = shownList == 0 ? entries : items;
            // Rows are limited both by the count the server announced and by what the vector
            // holds.
            int count = Math.min(shownList == 0 ? entryCount : listSize, list.size());
            cursor = shownList == 0 ? entryIndex : listCursor;
            if (shownList == 2) {
                lines = optionTexts != null ? optionTexts : new String[0];
            } else {
                lines = new String[count];
                for (int i = 0; i < count; i++) {
                    lines[i] = entryText(list.elementAt(i));
                    // Rows with a chosen amount show it, for example " ×2".
                    if (shownList == 1 && selectionCounts != null && i < selectionCounts.length && selectionCounts[i] > 0) {
                        lines[i] += " ×" + selectionCounts[i];
                    }
                }
            }
        }
        // At least one row even when the header and notices fill the screen.
        int rows = Math.max(1, (bottom - y) / lh);
        // The window scrolls so the cursor sits on the last visible row; with 5 rows and cursor 7,
        // rows 3..7 are drawn.
        for (int i = Math.max(0, cursor - rows + 1), row = 0; i < lines.length && row < rows; i++, row++) {
            g.setColor(i == cursor ? 0xFFFFFF : 0x999999);
            g.drawString((i == cursor ? "> " : "  ") + lines[i], 0, y + row * lh, Graphics.TOP | Graphics.LEFT);
        }
        //消息框
        String[] shown = messages;
        if (shown != null) {
            //换上的消息可能比保留的翻页位置短
            int first = messageScroll[0] < shown.length ? messageScroll[0] : 0;
            // The box grows with the message up to one page of messageRows lines.
            int count = Math.min(messageRows(), shown.length - first);
            g.setColor(0x203060);
            // The box starts at the second text line, over whatever screen is below it.
            g.fillRect(4, 2 * lh - 2, w - 8, count * lh + 4);
            g.setColor(0xFFFFFF);
            g.drawRect(4, 2 * lh - 2, w - 9, count * lh + 3);
            for (int i = 0; i < count; i++) {
                g.drawString(shown[first + i], 8, 2 * lh + i * lh, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
