/*
 * Drives one shared GameCanvas started by HeroHarness: a canned server answer is registered with
 * answer before each action, and await returns the bytes the client sent for that code. The tests
 * share the canvas, the hero and the record store, so each test sets up the fields it depends on
 * (entries, bags, coins) instead of relying on a fresh state. Menu entries are picked by label
 * with choose, and keys are sent as game actions with press.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The canvas: the start, the saved player, the message box and the jobs of its menu and list screen.
public class CanvasTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = HeroHarness.start();
    }

    /**
     * Opens and closes the store around the read, since the canvas leaves that to its caller.
     */
    static byte[] record(int id) {
        ResourceUtils.openRecordStore();
        byte[] data = ResourceUtils.readRecord(id);
        ResourceUtils.closeRecordStore();
        return data;
    }

    @Test
    public void heroStartsWithTheCanvasCurrentAndItsHandlerWired() {
        assertSame(game, HeroHarness.shownAtStart);
        assertSame(HeroHarness.hero.connection, game.connection);
        assertNotNull(game.handler);
    }

    @Test
    public void aSavedPlayerComesBackWhenTheCanvasStartsAgain() throws Exception {
        // Saves sections 3, 4 and 12 from the shared canvas, then starts a second canvas that must
        // read them back and send the login check with the restored name and password.
        game.playerName = "saved";
        game.password = "pw";
        game.coins = 77;
        Coordinates sword = new Coordinates();
        sword.id = 201;
        sword.name = "铁剑";
        sword.amount = 2;
        game.itemLists[6].removeAllElements();
        game.itemLists[6].addElement(sword);
        // saveRecord does not open the store itself.
        ResourceUtils.openRecordStore();
        game.saveRecord(3);
        game.saveRecord(4);
        game.saveRecord(12);
        ResourceUtils.closeRecordStore();
        // Registered before start, because start sends code 60 at once when a name is restored.
        HeroHarness.answer(60, HeroHarness.bytes(true, 77, false, false));
        GameCanvas again = new GameCanvas(HeroHarness.hero);
        again.start();
        try {
            assertArrayEquals(HeroHarness.bytes((byte) 60, "saved", "pw"), HeroHarness.await(60));
            assertEquals(77, again.coins);
            assertEquals("铁剑", ((Coordinates) again.itemLists[6].elementAt(0)).name);
            assertEquals(2, ((Coordinates) again.itemLists[6].elementAt(0)).amount);
        } finally {
            // Stops the second canvas's thread and makes the shared canvas current again so later
            // tests press keys on it.
            again.stop();
            HeroHarness.hero.display.setCurrent(game);
        }
    }

    @Test
    public void queuedLinesOpenAfterTheOpenMessageCloses() {
        // The error arrives while a message is open, so it must wait in extraLines instead of
        // replacing the open message.
        game.extraLines = null;
        game.showMessage(new String[]{"first"});
        game.handler.onError(500, "queued");
        assertArrayEquals(new String[]{"first"}, game.messages);
        // The one-line message closes on this press and the queued error opens in the same step.
        HeroHarness.press(Canvas.FIRE);
        assertArrayEquals(new String[]{"出错了:500", "queued"}, game.messages);
        HeroHarness.press(Canvas.FIRE);
        assertNull(game.messages);
    }

    @Test
    public void aListingRequestFillsAndShowsListA() throws Exception {
        HeroHarness.answer(4, HeroHarness.bytes(false, 2, 1, "悦来客栈", 2, "同福客栈"));
        HeroHarness.choose("客栈");
        HeroHarness.await(4);
        assertEquals(2, game.entryCount);
        assertEquals("同福客栈", ((NameEntry) game.entries.elementAt(1)).name);
        assertTrue(game.listScreen);
        // On list 0 DOWN moves entryIndex, here from 0 to 1.
        HeroHarness.press(Canvas.DOWN);
        assertEquals(1, game.entryIndex);
    }

    @Test
    public void amountsChosenOnTheItemListAreSentForABuy() throws Exception {
        // The selected entry with id 5 lets codes 16 and 26 pass the selection check; both
        // requests carry that id.
        game.entries.removeAllElements();
        NameEntry shop = new NameEntry();
        shop.id = 5;
        game.entries.addElement(shop);
        game.entryIndex = 0;
        HeroHarness.answer(16, HeroHarness.bytes(false, 30, 2, 101, 15, 5, "金疮药", 102, 20, 5, "大还丹"));
        HeroHarness.choose("查看16");
        assertArrayEquals(HeroHarness.bytes((byte) 16, 5), HeroHarness.await(16));
        // Two RIGHT presses choose 2 of the first item; DOWN then RIGHT choose 1 of the second.
        HeroHarness.press(Canvas.RIGHT);
        HeroHarness.press(Canvas.RIGHT);
        HeroHarness.press(Canvas.DOWN);
        HeroHarness.press(Canvas.RIGHT);
        // Moving on the item list uses listCursor, so the shop selection in list 0 is unchanged.
        assertEquals(0, game.entryIndex);
        HeroHarness.answer(26, HeroHarness.bytes(false, true, 50, 1, 101, 2, 10, 13));
        HeroHarness.choose("购买26");
        assertArrayEquals(HeroHarness.bytes((byte) 26, 5, 2, 101, 2, 102, 1), HeroHarness.await(26));
    }

    @Test
    public void aBagHandInTakesTheAmountsOutAndSavesThem() throws Exception {
        // Three of kind 1 in the first bag; choosing 2 and handing them in must leave 1 and
        // rewrite that bag's record.
        Slot ore = new Slot();
        ore.kind = 1;
        ore.amount = 3;
        game.itemLists[3].removeAllElements();
        game.itemLists[3].addElement(ore);
        game.coins = 0;
        HeroHarness.choose("背包：物品");
        // The bag list is on screen, so RIGHT raises the first entry's chosen amount, here to 2.
        HeroHarness.press(Canvas.RIGHT);
        HeroHarness.press(Canvas.RIGHT);
        HeroHarness.answer(55, HeroHarness.bytes(false, 20));
        HeroHarness.choose("缴库");
        assertArrayEquals(HeroHarness.bytes((byte) 55, (byte) 0, 1, 1, 2), HeroHarness.await(55));
        // The bag entry itself is lowered, because the item list shares the bag's objects.
        assertEquals(1, ore.amount);
        assertEquals(20, game.coins);
        // Record 9 holds itemLists[3]: count 1, then kind 1 and amount 1.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record(9)));
        assertEquals(1, saved.readInt());
        assertEquals(1, saved.readByte());
        assertEquals(1, saved.readInt());
    }

    @Test
    public void statusShowsTheTraffic() {
        // The status line must use the same M/K/B format as traffic.
        HeroHarness.choose("状态");
        int[] sent = HeroHarness.hero.sentBytes;
        assertTrue(java.util.Arrays.asList(game.messages).contains("发送：" + sent[0] + "M" + sent[1] + "K" + sent[2] + "B"));
    }

    @Test
    public void trafficCarriesKilobytesIntoMegabytes() {
        // Saves the received counters first and copies them back at the end, since the hero is
        // shared with other tests.
        Hero hero = HeroHarness.hero;
        int[] before = hero.receivedBytes.clone();
        hero.receivedBytes[0] = hero.receivedBytes[1] = hero.receivedBytes[2] = 0;
        // One MiB adds 1 to the megabytes with kilobytes and bytes at 0; one more byte gives {1,
        // 0, 1}.
        hero.addTraffic(1024 * 1024, true);
        hero.addTraffic(1, true);
        assertArrayEquals(new int[]{1, 0, 1}, hero.receivedBytes);
        System.arraycopy(before, 0, hero.receivedBytes, 0, 3);
    }
}
