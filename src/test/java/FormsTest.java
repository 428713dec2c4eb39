/*
 * Opens each form through its menu label and waits for it to become current, fills its fields, and
 * fires its send command. It then checks the bytes the server received and the canvas state the
 * answer leaves. Where a form checks its input, a bad value is sent first and the form's error
 * alert is read before any answer is registered. The last test drives RequestWorker directly with
 * its own listener, to cover error codes and the cookie the harness sets.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// The five forms, opened from the menu, each through RequestWorker to the local server and back.
public class FormsTest {
    static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = HeroHarness.start();
    }

    /**
     * Polls up to 50 times at 20 ms; if the form is still not current, the cast fails and so does
     * the test.
     */
    static <T extends BaseForm> T open(String label, Class<T> type) throws InterruptedException {
        HeroHarness.choose(label);
        for (int i = 0; i < 50 && !type.isInstance(game.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return type.cast(game.display.getCurrent());
    }

    /**
     * Fields are addressed by their item index in the form.
     */
    static void field(BaseForm form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    /**
     * Acts as if the user chose the form's send command.
     */
    static void send(BaseForm form) {
        form.commandAction(form.sendCommand, form);
    }

    @Test
    public void registerSendsTheAccountAndKeepsThePlayer() throws Exception {
        // A mismatched confirmation is rejected before anything is sent; choice 2 in the first
        // group becomes jobIndex 2.
        RegisterForm form = open("注册", RegisterForm.class);
        form.usernameField.setString("alice");
        form.passwordField.setString("pw");
        form.confirmPasswordField.setString("other");
        send(form);
        assertEquals("两次输入的密码不同", form.errorAlert.getString());
        form.confirmPasswordField.setString("pw");
        form.choiceGroups[0].setSelectedIndex(2, true);
        HeroHarness.answer(1, HeroHarness.bytes(7, 0, "闲游状态", "", "目前没有任务", 0, 0));
        send(form);
        // Record 3 is checked to start with the new name, so the account was saved as well as kept
        // in memory.
        assertArrayEquals(HeroHarness.bytes((byte) 1, "alice", "pw", (byte) 2, (byte) 0), HeroHarness.await(1));
        assertEquals("alice", game.playerName);
        assertEquals(2, game.jobIndex);
        assertEquals("注册成功", game.messages[0]);
        assertEquals("alice", new java.io.DataInputStream(new java.io.ByteArrayInputStream(CanvasTest.record(3))).readUTF());
    }

    @Test
    public void loginReadsAndSavesThePlayersSections() throws Exception {
        LoginForm form = open("登录", LoginForm.class);
        // An empty user name is refused by the form itself.
        form.usernameField.setString("");
        send(form);
        assertEquals("用户名必须填写", form.errorAlert.getString());
        form.usernameField.setString("bob");
        form.passwordField.setString("pw");
        // The answer carries every section the login fills, from coins and task through the
        // character, battle, skill and bag lists.
        HeroHarness.answer(2, HeroHarness.bytes(9, (byte) 1, (byte) 1,
            500, 3, 250, 300, 300, 0, 2,
            2, "剿匪", "目标", "说明",
            2, "护卫", true, (byte) 1, (byte) 0, (byte) 1, (byte) 1, "山贼", false, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
            1, (byte) 0,
            1, (byte) 2, 1, 0,
            1, (byte) 1, 4, 0,
            1, 101, "金疮药", 10, 13, 2, 0));
        send(form);
        assertArrayEquals(HeroHarness.bytes((byte) 2, "bob", "pw"), HeroHarness.await(2));
        assertEquals(500, game.coins);
        assertEquals(3, game.playerLevel);
        assertEquals("说明", game.taskText);
        assertEquals(1, game.characterCount);//山贼 belongs to another chapter
        assertEquals("金疮药", ((Coordinates) game.itemLists[5].elementAt(0)).name);
        // Record 4 starts with coins, so 500 here shows the progress section was saved.
        assertEquals(500, new java.io.DataInputStream(new java.io.ByteArrayInputStream(CanvasTest.record(4))).readInt());
        assertEquals("登录成功", game.messages[0]);
        assertEquals("用户角色：法师", game.messages[5]);
    }

    @Test
    public void passwordChangeKeepsTheNewPassword() throws Exception {
        // Set so the form has a player to work with; the new password must then reach the canvas.
        game.playerName = "bob";
        PasswordForm form = open("修改密码", PasswordForm.class);
        form.usernameField.setString("bob");
        form.passwordField.setString("pw");
        form.newPasswordField.setString("pw2");
        form.confirmPasswordField.setString("pw2");
        HeroHarness.answer(3, HeroHarness.bytes(1));
        send(form);
        assertArrayEquals(HeroHarness.bytes((byte) 3, "bob", "pw", "pw2"), HeroHarness.await(3));
        assertEquals("pw2", game.password);
        assertEquals("密码修改成功", game.messages[0]);
    }

    @Test
    public void publishSendsTitleRecipientAndContent() throws Exception {
        game.playerName = "bob";
        PublishMessageForm form = open("发布消息", PublishMessageForm.class);
        // The payload below sends field 1, then field 0, then field 2.
        field(form, 0, "carol");
        field(form, 1, "hi");
        field(form, 2, "hello");
        HeroHarness.answer(51, HeroHarness.bytes(false));
        send(form);
        assertArrayEquals(HeroHarness.bytes((byte) 51, "hi", "carol", "hello"), HeroHarness.await(51));
        assertEquals("信息发送完毕", game.messages[0]);
    }

    @Test
    public void aBidAtTheMinimumIsSentAndFollowedUp() throws Exception {
        // The price is the minimum bid; the form shows it in its ticker and refuses lower bids.
        game.price = 2000;
        game.playerName = "bob";
        game.password = "pw";
        BidForm form = open("竞拍客栈", BidForm.class);
        assertEquals("最低出价：2000", form.statusTicker.getString());
        field(form, 0, "100");
        field(form, 1, "inn");
        send(form);
        assertEquals("出价必须填写大于:2000", form.errorAlert.getString());
        field(form, 0, "2500");
        // Two answers are registered because a successful bid (47) is followed by code 108 with
        // the player's name and password.
        HeroHarness.answer(47, HeroHarness.bytes(true));
        HeroHarness.answer(108, HeroHarness.bytes(true));
        send(form);
        assertArrayEquals(HeroHarness.bytes((byte) 47, 2500, "inn"), HeroHarness.await(47));
        assertArrayEquals(HeroHarness.bytes((byte) 108, "bob", "pw"), HeroHarness.await(108));
        assertEquals("你的出价已提交", game.messages[0]);
        // The follow-up's text waits in extraLines behind the bid confirmation.
        assertEquals("出价成功", game.extraLines[0]);
    }

    @Test
    public void theWorkerReportsAnErrorCodeAndSendsTheCookieBack() throws Exception {
        // A one-element array lets the anonymous listener record the code.
        final int[] error = {0};
        ResponseListener listener = new ResponseListener() {
            public void onResponse(byte[] data, byte command) {
            }

            public void onError(int errorCode, String errorMessage) {
                error[0] = errorCode;
            }
        };
        // The harness sets this cookie on its reply; the second request must send back only the
        // name=value part.
        HeroHarness.setCookie = "sid=42; Path=/";
        HeroHarness.answer(59, new byte[0]);
        // Two requests with the same code: the first gets the cookie, the second is checked for
        // carrying it.
        HeroHarness.hero.connection.enqueue(new byte[]{59}, listener, (byte) 59);
        HeroHarness.await(59);
        HeroHarness.hero.connection.enqueue(new byte[]{59}, listener, (byte) 59);
        HeroHarness.await(59);
        assertEquals(404, error[0]);
        assertEquals("sid=42", HeroHarness.cookies.get(59));
    }
}
