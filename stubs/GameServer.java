// Stand-in for the game's server, which is not part of this project: a plain HTTP server on
// 127.0.0.1 that answers every request code the MIDlet sends, from a small in-memory state.
// Run: java stubs/GameServer.java 8888   (stubs/hero.jad points the game at 127.0.0.1:8888)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class GameServer {
    static final String[] INNS = {"悦来客栈", "同福客栈", "龙门客栈"};
    static final String[] SHOPS = {"张记铁铺", "王记铁铺"};
    static final String[] TASKS = {"送信", "剿匪", "采药"};
    static final String[] MEDICINES = {"金疮药", "大还丹", "回春散"}; // ids 101.., itemLists[5]
    static final String[] EQUIPMENT = {"铁剑", "皮甲", "布靴"};       // ids 201.., itemLists[6]
    static final int ITEM_KINDS = 6, SKILLS = 5;                     // GameCanvas.itemNames, skillNames
    static final int MIN_BID = 2000;   // the client's minimum bid while fewer than three bids stand

    static class Account {
        int id, coins, level = 1, exp, chapter, mapIndex, taskId;
        String name, password, task = "闲游状态", target = "", taskText = "目前没有任务\n请到衙门领取";
        byte job, gender;
        List<int[]> skills = new ArrayList<>();             // kind, count, amount
        List<List<int[]>> slots = new ArrayList<>();        // itemLists[3..6]: kind/id, amount
        Account() { for (int i = 0; i < 4; i++) slots.add(new ArrayList<>()); }
    }
    static class Session { Account account; byte[] pending; }
    static class Message { int id; String from, to, title, text; boolean read; }
    static class Bid { String name, licence; int price; boolean inn; }

    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Bid> bids = new ArrayList<>(), results = new ArrayList<>();
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        GameServer game = new GameServer();
        String[][] last = {{"李四", INNS[0], "3200"}, {"王五", INNS[1], "2600"}, {"赵六", SHOPS[0], "2100"}};
        for (String[] r : last) {
            Bid b = new Bid(); b.name = r[0]; b.licence = r[1]; b.price = Integer.parseInt(r[2]); b.inn = r[1].endsWith("客栈");
            game.results.add(b);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/hero/gh", game::handle);
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        byte[] request = ex.getRequestBody().readAllBytes();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Session session = cookie == null ? null : sessions.get(cookie);
        if (session == null) {
            cookie = "sid=" + (nextId++);
            sessions.put(cookie, session = new Session());
            ex.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        }
        int status = 200;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            DataOutputStream out = new DataOutputStream(bo);
            int code = in.readByte();
            System.out.println("request " + code + " (" + request.length + " bytes)");
            if (code == 1 || code == 2 || code == 3 || code == 60) {
                account(code, in, out, session);
            } else if (code == 57) {
                music(in.readByte(), bo);
            } else if (code > 61) {
                // the follow-up: name and password, answered with the kept request's body
                Account a = accounts.get(in.readUTF());
                if (a == null || !a.password.equals(in.readUTF()) || session.pending == null) {
                    status = 403;
                } else {
                    session.account = a;
                    DataInputStream kept = new DataInputStream(new ByteArrayInputStream(session.pending));
                    session.pending = null;
                    int first = kept.readByte();
                    if (first >= 41 && first <= 44) out.writeByte(0);
                    body(first, kept, out, a);
                }
            } else if (session.account == null || code == 47 || code == 48) {
                session.pending = request;
                out.writeBoolean(true);
            } else {
                out.writeBoolean(false);
                body(code, in, out, session.account);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 400;
        }
        byte[] answer = bo.toByteArray();
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    void account(int code, DataInputStream in, DataOutputStream out, Session session) throws IOException {
        String name = in.readUTF(), password = in.readUTF();
        Account a = accounts.get(name);
        boolean ok = a != null && a.password.equals(password);
        if (code == 1) {
            if (a != null) { out.writeInt(0); return; }
            a = new Account();
            a.name = name; a.password = password; a.job = in.readByte(); a.gender = in.readByte(); a.id = nextId++;
            accounts.put(name, a);
            session.account = a;
            out.writeInt(a.id);
            for (int s = 5; s < 8; s++) section(s, a, out);
        } else if (code == 2) {
            if (!ok) { out.writeInt(0); return; }
            session.account = a;
            out.writeInt(a.id);
            out.writeByte(a.job);
            out.writeByte(a.gender);
            for (int s = 4; s < 13; s++) section(s, a, out);
        } else if (code == 3) {
            String newPassword = in.readUTF();
            if (ok) a.password = newPassword;
            out.writeInt(ok ? 1 : 0);
        } else {
            out.writeBoolean(ok);
            if (!ok) return;
            session.account = a;
            out.writeInt(a.coins);
            out.writeBoolean(false);
            out.writeBoolean(false);
        }
    }

    // the layout of GameCanvas.readSection
    void section(int s, Account a, DataOutputStream out) throws IOException {
        switch (s) {
            case 4:
                for (int v : new int[]{a.coins, a.level, a.exp, 100 * a.level, 100 * a.level, a.chapter, a.mapIndex}) out.writeInt(v);
                break;
            case 5:
                out.writeInt(a.taskId); out.writeUTF(a.task); out.writeUTF(a.target); out.writeUTF(a.taskText);
                break;
            case 6: {
                // the task's companions; the client drops those of another chapter
                String[] names = a.taskId == 0 ? new String[0] : new String[]{"护卫", "向导", "山贼"};
                out.writeInt(names.length);
                for (int i = 0; i < names.length; i++) {
                    out.writeUTF(names[i]); out.writeBoolean(i != 2);
                    out.writeByte(10 + i); out.writeByte(a.chapter + (i == 2 ? 1 : 0)); out.writeByte(5); out.writeByte(3);
                }
                break; }
            case 7: {
                int n = a.taskId == 0 ? 0 : 3;
                out.writeInt(n);
                for (int i = 0; i < n; i++) out.writeByte(a.chapter + (i == 2 ? 1 : 0));
                break; }
            case 8:
                out.writeInt(a.skills.size());
                for (int[] k : a.skills) { out.writeByte(k[0]); out.writeInt(k[1]); out.writeInt(k[2]); }
                break;
            default: {
                List<int[]> slot = a.slots.get(s - 9);
                out.writeInt(slot.size());
                for (int[] e : slot) {
                    if (s < 11) { out.writeByte(e[0]); out.writeInt(e[1]); }
                    else { out.writeInt(e[0]); out.writeUTF(itemName(e[0])); out.writeInt(stat(e[0], 0)); out.writeInt(stat(e[0], 1)); out.writeInt(e[1]); }
                }
            }
        }
    }

    static String itemName(int id) {
        return id >= 201 && id < 201 + EQUIPMENT.length ? EQUIPMENT[id - 201] : id >= 101 && id < 101 + MEDICINES.length ? MEDICINES[id - 101] : "物品" + id;
    }

    static int stat(int id, int which) { return 5 * (id % 100 + 1) + 3 * which; }

    static int price(int id) { return 10 + 5 * (id % 100); }

    void list(DataOutputStream out, List<String> labels, int firstId) throws IOException {
        out.writeInt(labels.size());
        for (int i = 0; i < labels.size(); i++) { out.writeInt(firstId + i); out.writeUTF(labels.get(i)); }
    }

    // what the client reads after the leading flag
    void body(int code, DataInputStream in, DataOutputStream out, Account a) throws IOException {
        switch (code) {
            case 4: list(out, List.of(INNS), 1); break;
            case 5: list(out, List.of(SHOPS), 11); break;
            case 6: list(out, List.of(TASKS), 1); break;
            case 7: case 8: {
                // 7: personal notices (sent with no recipient); 8: this player's unread messages, by sender
                out.writeInt((int) messages.stream().filter(m -> code == 7 ? m.to.isEmpty() : m.to.equals(a.name) && !m.read).count());
                for (Message m : messages) {
                    if (code == 7 ? m.to.isEmpty() : m.to.equals(a.name) && !m.read) { out.writeInt(m.id); out.writeUTF(code == 7 ? m.title : m.from); }
                }
                break; }
            case 9: list(out, List.of(MEDICINES), 101); break;
            case 10: list(out, List.of(EQUIPMENT), 201); break;
            case 49: case 50: {
                List<String> mine = new ArrayList<>();
                for (Bid b : bids) if (b.inn == (code == 49) && b.name.equals(a.name)) mine.add(b.licence);
                list(out, mine, 1);
                break; }
            case 52: { List<String> players = new ArrayList<>(accounts.keySet()); list(out, players, 1); break; }
            case 53: list(out, List.of("第一章", "第二章"), 0); break;
            case 54: list(out, List.of("拳法", "剑法", "轻功"), 0); break;
            case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18: {
                // 11/13/15/17: goods by item kind, no names; 12/16: medicines; 14/18: equipment
                int about = in.readInt();
                if (code >= 15) out.writeInt(price(about)); else out.writeUTF("货物清单 " + about);
                boolean named = code % 2 == 0;
                int first = !named ? 0 : code == 12 || code == 16 ? 101 : 201, n = named ? 3 : ITEM_KINDS;
                out.writeInt(n);
                for (int i = first; i < first + n; i++) {
                    out.writeInt(i); out.writeInt(price(i)); out.writeInt(5 + (about + i) % 5);
                    if (named) out.writeUTF(itemName(i));
                }
                break; }
            case 19: case 20: {
                int about = in.readInt();
                out.writeInt(about); out.writeByte(code - 19); out.writeByte(3);
                for (int k = 0; k < 3; k++) { out.writeByte((about + k) % ITEM_KINDS); out.writeByte(2 + k); }
                break; }
            case 21: case 22: {
                int about = in.readInt();
                String name = code == 21 && about >= 1 && about <= TASKS.length ? TASKS[about - 1] : "编号" + about;
                out.writeUTF(name);
                out.writeUTF(code == 21 ? "接受任务可得技能或丰币" : "欢迎光临");
                out.writeUTF(code == 21 ? "到城外完成" + name + "，路上小心山贼，完成后回衙门领取奖励。" : name + "：货真价实，童叟无欺。");
                break; }
            case 23: {
                int about = in.readInt();
                String text = "没有这条信息";
                for (Message m : messages) {
                    if (m.id == about) { m.read = true; text = m.title + "\n来自：" + m.from + "\n" + m.text; }
                }
                out.writeUTF(text);
                break; }
            case 24: {
                a.taskId = in.readInt();
                a.task = a.taskId >= 1 && a.taskId <= TASKS.length ? TASKS[a.taskId - 1] : "任务" + a.taskId;
                a.target = "目标：城外" + a.task;
                a.taskText = "到城外完成" + a.task;
                out.writeUTF(a.target);
                section(6, a, out);
                section(7, a, out);
                break; }
            case 25: case 26: case 27: case 28: case 35: case 36: case 37: case 38: case 31: case 32: case 33: case 34: {
                in.readInt();
                // slot by code: x5 and x1 itemLists[3], x6 and x2 [5], x7 and x3 [4], x8 and x4 [6]
                int slotIndex = new int[]{0, 2, 1, 3}[(code - 1) % 10 % 4];
                boolean isInt = slotIndex >= 2, cost = code <= 28;
                List<int[]> slot = a.slots.get(slotIndex), units = new ArrayList<>();
                int n = in.readInt(), total = 0;
                for (int i = 0; i < n; i++) {
                    int[] u = {in.readInt(), in.readInt()};
                    if (!isInt && (u[0] < 0 || u[0] >= ITEM_KINDS) || u[1] <= 0) continue;
                    units.add(u);
                    total += u[1] * price(u[0]);
                }
                if (units.isEmpty() || cost && total > a.coins) { out.writeBoolean(false); break; }
                out.writeBoolean(true);
                if (code >= 31 && code <= 34) { for (int[] u : units) take(slot, u); break; }
                if (cost) { a.coins -= total; out.writeInt(total); }
                out.writeInt(units.size());
                for (int[] u : units) {
                    give(slot, u[0], u[1]);
                    out.writeInt(u[0]); out.writeInt(u[1]);
                    if (isInt) { out.writeInt(stat(u[0], 0)); out.writeInt(stat(u[0], 1)); }
                }
                break; }
            case 29: case 30: {
                int recipe = in.readInt();
                int base = code == 29 ? 101 : 201;
                boolean ok = recipe >= base && recipe < base + 3;
                out.writeBoolean(ok);
                if (ok) {
                    give(a.slots.get(code - 27), recipe, 1);
                    out.writeInt(stat(recipe, 0)); out.writeInt(stat(recipe, 1));
                }
                break; }
            case 39: {
                int rent = 100;
                for (Bid b : bids) if (b.name.equals(a.name)) rent += 100;
                a.coins += rent;
                out.writeInt(rent);
                break; }
            case 40: a.coins = in.readInt(); break;
            case 41: case 44: {
                int exp = in.readInt();
                if (code == 41) {
                    a.coins = in.readInt(); in.readInt(); in.readInt(); in.readInt();
                    a.skills.clear();
                    for (int i = in.readInt(); i > 0; i--) a.skills.add(new int[]{in.readByte(), in.readInt(), in.readInt()});
                    a.mapIndex = in.readByte();
                }
                // each report is a day's work: 40 experience more, a level per 100
                a.exp = Math.max(a.exp, exp) + 40;
                a.level = 1 + a.exp / 100;
                out.writeInt(a.level);
                out.writeInt(a.exp);
                break; }
            case 42: {
                BufferedImage image = new BufferedImage(120, 16, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 120; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, 0x808080);
                ImageIO.write(image, "png", out);
                break; }
            case 43: {
                // the task's reward: a skill for tasks 1 and 3, else 50 coins
                int skill = a.taskId % 2 == 1 ? a.taskId % SKILLS : -1;
                if (skill >= 0) a.skills.add(new int[]{skill, 1, 0}); else a.coins += 50;
                out.writeByte(skill);
                out.writeByte(skill >= 0 ? 0 : 5);
                a.taskId = 0; a.task = "闲游状态"; a.target = ""; a.taskText = "目前没有任务\n请到衙门领取";
                break; }
            case 45: case 46: {
                List<Bid> last = new ArrayList<>(), now = top(bids, code == 45);
                for (Bid b : results) if (b.inn == (code == 45)) last.add(b);
                out.writeByte(last.size());
                for (Bid b : last) { out.writeUTF(b.name); out.writeUTF(b.licence); out.writeInt(b.price); }
                out.writeByte(now.size());
                for (Bid b : now) { out.writeUTF(b.name); out.writeInt(b.price); }
                break; }
            case 47: case 48: {
                Bid b = new Bid();
                b.price = in.readInt(); b.licence = in.readUTF(); b.name = a.name; b.inn = code == 47;
                List<Bid> now = top(bids, b.inn);
                boolean reached = b.price >= (now.size() == 3 ? Math.max(MIN_BID, now.get(2).price) : MIN_BID);
                if (reached) bids.add(b);
                out.writeBoolean(reached);
                break; }
            case 51: {
                Message m = new Message();
                m.id = nextId++; m.from = a.name; m.title = in.readUTF(); m.to = in.readUTF(); m.text = in.readUTF();
                messages.add(m);
                break; }
            case 55: {
                List<int[]> slot = a.slots.get(in.readByte());
                int subsidy = 0;
                for (int i = in.readInt(); i > 0; i--) {
                    int[] u = {in.readInt(), in.readInt()};
                    subsidy += 10 * take(slot, u);
                }
                a.coins += subsidy;
                out.writeInt(subsidy);
                break; }
            case 58: {
                int unread = 0;
                for (Message m : messages) if (m.to.equals(a.name) && !m.read) unread++;
                out.writeInt(unread);
                break; }
            default: break; // 43's flag, 56 and the rest: acknowledged
        }
    }

    // the three highest bids of one kind
    static List<Bid> top(List<Bid> bids, boolean inn) {
        List<Bid> now = new ArrayList<>();
        for (Bid b : bids) if (b.inn == inn) now.add(b);
        now.sort((x, y) -> y.price - x.price);
        return now.subList(0, Math.min(3, now.size()));
    }

    static void give(List<int[]> slot, int id, int amount) {
        for (int[] e : slot) if (e[0] == id) { e[1] += amount; return; }
        slot.add(new int[]{id, amount});
    }

    static int take(List<int[]> slot, int[] unit) {
        for (int[] e : slot) {
            if (e[0] != unit[0]) continue;
            int taken = Math.min(e[1], unit[1]);
            e[1] -= taken;
            if (e[1] == 0) slot.remove(e);
            return taken;
        }
        return 0;
    }

    static void music(int track, ByteArrayOutputStream bo) throws IOException {
        if (track < 1 || track > 3) return;
        try {
            Sequence sequence = new Sequence(Sequence.PPQ, 4);
            Track t = sequence.createTrack();
            int[] notes = {60, 62, 64, 65, 67, 65, 64, 62};
            for (int i = 0; i < notes.length; i++) {
                int note = notes[i] + 2 * (track - 1);
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 90), 4L * i));
                t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), 4L * i + 3));
            }
            MidiSystem.write(sequence, 0, bo);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
