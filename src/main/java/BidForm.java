/*
 * Lets the player bid a price and enter a name, sending one of two request types chosen by the
 * canvas mode. requestType stays 0 until refreshLabels runs; that method also sets the title and
 * shows the current minimum price in the ticker. On send, the bid is checked against that minimum,
 * packed as type byte, int price and UTF name, and queued on the connection with this form as
 * listener. On reply, a true first byte triggers a follow-up request and the canvas shows a
 * confirmation.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class BidForm extends BaseForm {
    private TextField bidField;
    private TextField nameField;
    public Ticker statusTicker;
    /**
     * Used both as the first byte of the payload and as the command id given to the connection.
     */
    private byte requestType;

    public final void refreshLabels() {
        // Mode 7 selects request 47 and any other mode selects 48; the title switches with it.
        if (super.gameManager.mode == 7) {
            this.requestType = 47;
            super.setTitle("客栈名称");
        } else {
            this.requestType = 48;
            super.setTitle("商铺名称");
        }

        this.statusTicker.setString((new StringBuffer("最低出价：")).append(super.gameManager.price).toString());
    }

    public BidForm(GameCanvas canvas, RequestWorker connection) {
        super(null, canvas, connection);
        this.bidField = new TextField("出价：", null, 32, TextField.NUMERIC);
        this.nameField = new TextField("名称：", null, 240, TextField.ANY);
        this.statusTicker = new Ticker("");
        super.setTicker(this.statusTicker);
        super.append(this.bidField);
        super.append(this.nameField);
        super.append("每周一次竞价，在每个周一取前3名发放给牌照，在“上次结果”中可以查询到上周的竞价结果 。\n如果你的钱币不足以付竞价的金额，将以欠款方式执行。\n未竞得的出价，不会被扣钱。");
        super.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        if (c == super.sendCommand) {
            int price = 0;
            String name = null;

            try {
                // An empty or non-numeric bid leaves price at 0, which the minimum check below
                // rejects unless the minimum is 0 or less.
                price = Integer.parseInt(this.bidField.getString());
            } catch (Exception ignored) {
            }

            name = this.nameField.getString();
            if (name == null || name.length() == 0) {
                super.errorAlert.setTitle("出错了");
                super.errorAlert.setString("名称必须填写");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            if (price < super.gameManager.price) {
                super.errorAlert.setTitle("出错了");
                super.errorAlert.setString((new StringBuffer("出价必须填写大于:")).append(super.gameManager.price).toString());
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeByte(this.requestType);
                dos.writeInt(price);
                dos.writeUTF(name);
                super.connection.enqueue(bo.toByteArray(), this, this.requestType);
                dos.close();
                bo.close();
            } catch (IOException e) {
                GameCanvas.logError(e);
            }

            // The commands are removed so the request cannot be sent twice; BaseForm restores them
            // on response or error.
            super.removeCommand(super.sendCommand);
            super.removeCommand(super.backCommand);
            super.setTicker(new Ticker("正在传送数据中..."));
        }

    }

    public final void onResponse(byte[] data, byte command) {
        super.onResponse(data, command);

        try {
            ByteArrayInputStream ba = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(ba);
            boolean result = dis.readBoolean();
            if (result) {
                // The follow-up command is the received command plus 61: 47 gives 108 and 48 gives
                // 109.
                super.gameManager.handler.sendRequest((byte) (command + 61));
            }

        } catch (Exception e) {
            GameCanvas.logError(e);
        }

        super.gameManager.display.setCurrent(super.gameManager);
        super.gameManager.showMessage(new String[]{"你的出价已提交"});
    }
}
