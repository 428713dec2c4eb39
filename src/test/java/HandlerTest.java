/*
 * Drives the game's response handler and its request sender against the one running canvas. Each
 * test sets fields on that canvas, passes onResponse a code and a body encoded as DataOutputStream
 * writes it, and asserts the fields the handler changed. The canvas comes from the shared harness
 * and lives for the whole run, so tests reset the lists they read, and closeMessages clears
 * messages and extraLines before each test. The last three tests work differently: they register
 * an answer with the harness, make the game send a request, and compare the bytes it wrote in the
 * order the handler builds them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// ServerResponseHandler: what each group of codes reads, keeps and saves, and the bodies sendRequest writes.
public class HandlerTest {
    /**
     * The single canvas that every test in this class shares. Whatever one test leaves on it, such
     * as coins or lists it did not clear, is still there for the next test.
     */
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        // HeroHarness.start returns the canvas already running if another test class started it
        // first, so the MIDlet boots once per JVM.
        game = HeroHarness.start();
    }

    @Before
    public void closeMessages() {
        // Otherwise a message left by an earlier test would stay on the canvas. Tests that check
        // messages more than once also clear them between steps themselves.
        game.messages = game.extraLines = null;
    }

    static void respond(int code, Object... values) {
        // Runs the handler on the test thread with no HTTP round trip. In most calls here the
        // first value is the leading flag, where false means the body follows at once. Code 57
        // instead gets raw MIDI bytes with no flag, and code 60's first boolean is the login
        // result.
        game.handler.onResponse(HeroHarness.bytes(values), (byte) code);
    }

    static NameEntry select(int id, String name) {
        // Makes the entry the only one in the list and selects it, for handlers that act on the
        // chosen entry: the task name for 24, the recipe for 29 and the item id sent with 30.
        NameEntry entry = new NameEntry();
        entry.id = id;
        entry.name = name;
        game.entries.removeAllElements();
        game.entries.addElement(entry);
        game.entryIndex = 0;
        return entry;
    }

    static Coordinates named(int id, String name, int amount) {
        // A named item with id, name and amount, like the entry from which code 26 takes its name
        // by id.
        Coordinates t = new Coordinates();
        t.id = id;
        t.name = name;
        t.amount = amount;
        return t;
    }

    static Unit unit(int count, int amount) {
        // A unit with count and amount, used here for a pending item (count holding the item id
        // 101) and for a skill.
        Unit t = new Unit();
        t.count = count;
        t.amount = amount;
        return t;
    }

    @Test
    public void aListingFillsListAOrSaysItIsEmpty() {
        game.entries.removeAllElements();
        // After the false flag come count 1, then id 3 and the name, giving one entry whose id is
        // 3.
        respond(4, false, 1, 3, "悦来客栈");
        assertEquals(1, game.entryCount);
        assertEquals(3, ((NameEntry) game.entries.elementAt(0)).id);
        // A count of 0 gives the two-line message instead of a list.
        respond(4, false, 0);
        assertArrayEquals(new String[]{"目前大厅内", "没有客栈"}, game.messages);
    }

    @Test
    public void slotsAndWrappedTextFillTheList() {
        game.items.removeAllElements();
        // After header 7 come a byte 1, a pair count of 2, and the byte pairs (3, 4) and (5, 6).
        // So listSize is 2 and the second item's amount is 6.
        respond(19, false, 7, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6);
        assertEquals(7, game.listHeader);
        assertEquals(2, game.listSize);
        assertEquals(6, ((Slot) game.items.elementAt(1)).amount);
        String text = "到城外完成剿匪，路上小心山贼，完成后回衙门领取奖励。到城外完成剿匪，路上小心山贼。";
        // Code 21's body is a name, a reward line and the description. The description is wrapped
        // into optionTexts, one list row per line.
        respond(21, false, "剿匪", "奖励", text);
        assertTrue(game.optionTexts.length > 1);
        assertEquals(game.optionTexts.length, game.listSize);
        // Joining the lines gives the description back, so wrapping only splits the text and drops
        // nothing.
        assertEquals(text, String.join("", game.optionTexts));
        for (int i = 0; i < game.optionTexts.length; i++) {
            // Each wrapped line must fit within the screen width less 42 pixels.
            assertTrue(GameCanvas.font.stringWidth(game.optionTexts[i]) <= game.screenWidth - 42);
        }
    }

    @Test
    public void acceptingATaskKeepsOnlyThisChaptersEntries() {
        select(2, "剿匪");
        game.optionTexts = new String[]{"到城外", "剿匪"};
        game.chapter = 0;
        // The note "目标" comes first. Then two characters follow, each as a name, a flag and four
        // bytes; the second byte is 0 for 护卫 and 1 for 山贼. Then come two battle bytes, 0 and 1. At
        // chapter 0, one character and one battle are expected to remain.
        respond(24, false, "目标",
            2, "护卫", true, (byte) 1, (byte) 0, (byte) 1, (byte) 1, "山贼", false, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
            2, (byte) 0, (byte) 1);
        // The task name comes from the selected entry, and the task text is optionTexts joined
        // with newlines.
        assertEquals("剿匪", game.taskName);
        assertEquals("到城外\n剿匪", game.taskText);
        assertEquals("目标", game.taskNote);
        assertEquals(1, game.characterCount);
        assertEquals("护卫", ((CharacterInfo) game.itemLists[0].elementAt(0)).name);
        assertEquals(1, game.battleCount);
        // Accepting the task leaves the entry list empty.
        assertEquals(0, game.entries.size());
    }

    @Test
    public void namedItemsAreGainedWithACostAndRemoved() {
        game.itemLists[5].removeAllElements();
        game.items.removeAllElements();
        game.items.addElement(named(101, "金疮药", 5));
        game.listSize = 1;
        game.coins = 100;
        // The body is success, cost 30, one unit of id 101 with amount 2, then the stats 10 and
        // 13. Coins go 100 - 30 = 70. The gained item takes its name from the items entry with id
        // 101, but its amount is the response's 2, not that entry's 5.
        respond(26, false, true, 30, 1, 101, 2, 10, 13);
        assertEquals(70, game.coins);
        Coordinates gained = (Coordinates) game.itemLists[5].elementAt(0);
        assertEquals("金疮药", gained.name);
        assertEquals(2, gained.amount);
        // Code 32 takes the pending units back out: 2 of id 101 empties itemLists[5] and clears
        // pendingItems.
        game.pendingItems.addElement(unit(101, 2));
        respond(32, false, true);
        assertEquals(0, game.itemLists[5].size());
        assertEquals(0, game.pendingItems.size());
        // With no named item left in items, code 36 (which has no cost field) still adds id 102
        // with amount 3.
        game.items.setElementAt(new Slot(), 0);
        respond(36, false, true, 1, 102, 3, 10, 13);
        assertEquals(3, ((Coordinates) game.itemLists[5].elementAt(0)).amount);
    }

    @Test
    public void eachGainCodeHasItsSlotAndOnlyTheTwentiesCost() {
        // Each case is {code, itemLists index, 1 if the body has a cost}. Codes 25 and 35 fill
        // list 3; codes 27 and 37 fill list 4.
        int[][] cases = {{25, 3, 1}, {35, 3, 0}, {27, 4, 1}, {37, 4, 0}};
        for (int[] c : cases) {
            game.itemLists[c[1]].removeAllElements();
            game.coins = 100;
            if (c[2] == 1) {
                // The body is success, cost 10, then one unit of kind 2 with amount 3. The
                // cost-free codes leave out the 10.
                respond(c[0], false, true, 10, 1, 2, 3);
            } else {
                respond(c[0], false, true, 1, 2, 3);
            }
            // Coins end at 90 for the codes that cost and stay at 100 for the others.
            assertEquals("code " + c[0], 100 - 10 * c[2], game.coins);
            assertEquals("code " + c[0], 3, ((Slot) game.itemLists[c[1]].elementAt(0)).amount);
        }
    }

    @Test
    public void fusionAddsTheSelectedRecipeOrCountsItUp() {
        select(101, "金疮药");
        game.itemLists[5].removeAllElements();
        // The first success adds the selected recipe and shows its first stat on the third message
        // line.
        respond(29, false, true, 10, 13);
        assertEquals("体力：10", game.messages[2]);
        // A second success for the same recipe raises its amount to 2 instead of adding a row.
        respond(29, false, true, 10, 13);
        assertEquals(1, game.itemLists[5].size());
        assertEquals(2, ((Coordinates) game.itemLists[5].elementAt(0)).amount);
        // Failure replaces the messages with the single failure line.
        respond(29, false, false);
        assertArrayEquals(new String[]{"合成失败！"}, game.messages);
    }

    @Test
    public void coinsLevelsAndRewardsChangeTheProgress() {
        game.coins = 10;
        // Code 39 adds the paid amount: 10 + 100 = 110.
        respond(39, false, 100);
        assertEquals(110, game.coins);
        game.messages = null;
        game.playerLevel = 1;
        // Level 3 and experience 250, starting from level 1: hp becomes 300 and the message counts
        // 3 - 1 = 2 levels.
        respond(44, false, 3, 250);
        assertEquals(300, game.hp);
        assertEquals(250, game.levelExp);
        assertEquals("你升了 2 级", game.messages[0]);
        game.messages = null;
        game.itemLists[2].removeAllElements();
        // A skill byte of 2 adds a Unit of kind 2 to itemLists[2] and resets the task to the idle
        // one.
        respond(43, false, (byte) 2, (byte) 0);
        assertEquals(2, ((Unit) game.itemLists[2].elementAt(0)).kind);
        assertEquals("闲游状态", game.taskName);
        game.messages = null;
        // Skill -1 gives coins instead: the 110 left from code 39 becomes 160, and the second
        // message line shows 50.
        respond(43, false, (byte) -1, (byte) 5);
        assertEquals(160, game.coins);
        assertEquals("丰币：50", game.messages[1]);
    }

    @Test
    public void theHeaderImageIsReadAfterTheFlag() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 12 by 5 PNG; the whole body after the flag is read as the image.
        ImageIO.write(new BufferedImage(12, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        respond(42, false, png.toByteArray());
        assertEquals(12, game.headerImage.getWidth());
    }

    @Test
    public void bidResultsSetTheMinimumBid() {
        game.entries.removeAllElements();
        // One past result (name, licence, price 3200) comes first, then three current bids, each a
        // name and a price. The lowest of the three, 2100, becomes the minimum bid.
        respond(45, false, (byte) 1, "李四", "悦来客栈", 3200, (byte) 3, "a", 2600, "b", 2500, "c", 2100);
        assertEquals(6, game.entryCount);
        assertEquals("1: 李四/悦来客栈 $3200", game.entries.elementAt(1));
        assertEquals(2100, game.price);
        game.entries.removeAllElements();
        // With only two bids standing, the minimum falls back to 2000.
        respond(45, false, (byte) 0, (byte) 2, "a", 2600, "b", 2500);
        assertEquals(2000, game.price);
    }

    @Test
    public void unreadMessagesAndTheSessionBalanceAreShown() {
        game.pollCounter = 300;
        // Code 58 with 3 unread messages sets the notice and resets the poll counter from 300 to
        // 0.
        respond(58, false, 3);
        assertEquals("你有3条未读信息。", game.noticeText);
        assertEquals(0, game.pollCounter);
        game.coins = 100;
        // A successful login with balance 80 drops coins from 100 to 80, and the message shows the
        // 20 taken.
        respond(60, true, 80, false, false);
        assertArrayEquals(new String[]{"扣丰币：", "20"}, game.messages);
        assertEquals(80, game.coins);
        // A failed login shows the connection error on the second line.
        respond(60, false);
        assertEquals("无法登录到服务器", game.messages[1]);
    }

    @Test
    public void musicStartsThePlayer() throws Exception {
        // Builds a one-note MIDI file of 64 ticks in memory. Code 57 takes these raw bytes with no
        // leading flag.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 64));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, midi);
        respond(57, midi.toByteArray());
        assertEquals(Player.STARTED, GameCanvas.player.getState());
        // The player is static, so it is stopped here rather than left playing into later tests.
        GameCanvas.stopMusic();
    }

    @Test
    public void aTrueLeadingFlagAsksForTheFollowUp() throws Exception {
        // A known name and password let the follow-up's body be compared byte for byte.
        game.playerName = "bob";
        game.password = "pw";
        // The answer must be registered before the request is triggered, because the harness
        // server answers 404 for a code with no answer.
        HeroHarness.answer(65, HeroHarness.bytes(0));
        respond(4, true);
        // A true flag makes the game send code 65 carrying the name and password.
        assertArrayEquals(HeroHarness.bytes((byte) 65, "bob", "pw"), HeroHarness.await(65));
    }

    @Test
    public void fusionOfEquipmentSendsTheCountsAsBytes() throws Exception {
        select(9, "铁剑");
        // Two counts, 1 and 2, for the selected item id 9.
        game.itemCounts = new int[]{1, 2};
        // A false flag, then a false result.
        HeroHarness.answer(30, HeroHarness.bytes(false, false));
        game.handler.sendRequest((byte) 30);
        assertNull(game.itemCounts);
        // The sent body is the code, the int id 9, the number of counts as a byte, then each count
        // as a byte. itemCounts is cleared once the request is sent.
        assertArrayEquals(HeroHarness.bytes((byte) 30, 9, (byte) 2, (byte) 1, (byte) 2), HeroHarness.await(30));
    }

    @Test
    public void theReportSendsTheProgressInItsOrder() throws Exception {
        // The distinct values 5 to 9 make their order visible in the sent bytes.
        game.levelExp = 5;
        game.coins = 6;
        game.playerLevel = 7;
        game.hp = 8;
        game.stamina = 9;
        game.mapIndex = 4;
        Unit skill = unit(2, 3);
        skill.kind = 1;
        game.itemLists[2].removeAllElements();
        game.itemLists[2].addElement(skill);
        game.pendingItems.removeAllElements();
        game.pendingItems.addElement(unit(10, 11));
        // A false flag, then level 7 and experience 5. These match the values already set, so the
        // answer leaves the asserted state unchanged.
        HeroHarness.answer(41, HeroHarness.bytes(false, 7, 5));
        game.handler.sendRequest((byte) 41);
        assertEquals(0, game.pendingItems.size());
        // The order is experience, coins, level, hp and stamina; then the skill count 1 with kind
        // byte 1, count 2 and amount 3; then the map index byte 4; then pending count 1 with (10,
        // 11). The pending list is emptied after sending.
        assertArrayEquals(HeroHarness.bytes((byte) 41, 5, 6, 7, 8, 9, 1, (byte) 1, 2, 3, (byte) 4, 1, 10, 11), HeroHarness.await(41));
    }
}
