/*
 * Sends a titled message to a named recipient. Its ticker says an empty recipient posts the
 * message as a personal notice. On send it checks that the title and content are not empty and
 * that the recipient is not the player. It then queues byte 51 followed by the title, recipient
 * and content as UTF strings, with type 51. When the reply arrives, a leading true triggers a
 * follow-up request through the game manager's handler. In every case the game canvas is shown
 * again with a completion message.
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

public final class PublishMessageForm extends BaseForm
{
    /**
     * Title is capped at 16 characters; the constructor caps recipient at 8 and content at 200.
     */
    private TextField titleField = new TextField("标题：", null, 16, TextField.ANY);
    private TextField recipientField;
    private TextField contentField;

    public PublishMessageForm(final GameCanvas gameManager, final RequestWorker connection, final String recipientName) {
        super("发布消息", gameManager, connection);
        this.recipientField = new TextField("收信人：", recipientName, 8, TextField.ANY);
        this.contentField = new TextField("内容：", null, 200, TextField.ANY);
        append(this.recipientField);
        append(this.titleField);
        append(this.contentField);
        setTicker(new Ticker("收信人为空时，消息作为个人公告发布，"));
        setCommandListener(this);
    }

    /**
     * Lets the same form be reused for another recipient; setting null empties the title and
     * content fields.
     */
    public final void setRecipient(final String recipientName) {
        this.titleField.setString(null);
        this.recipientField.setString(recipientName);
        this.contentField.setString(null);
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        if (command == this.sendCommand) {
            String title = this.titleField.getString();
            String recipientName = this.recipientField.getString();
            String content = this.contentField.getString();
            if (title == null || title.length() == 0) {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("标题不能空着");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            if (content == null || content.length() == 0) {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("消息内容不能空着");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            // An empty recipient passes this check unless playerName is also empty; the match is
            // case-sensitive.
            if (recipientName.equals(this.gameManager.playerName)) {
                this.errorAlert.setTitle("...");
                this.errorAlert.setString("不能向自己发信息");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(byteStream);
                // 51 both leads the payload and is the request type handed back to onResponse.
                outputStream.writeByte(51);
                outputStream.writeUTF(title);
                outputStream.writeUTF(recipientName);
                outputStream.writeUTF(content);
                byte[] message = byteStream.toByteArray();
                this.connection.enqueue(message, this, (byte)51);
                outputStream.close();
                byteStream.close();
            } catch (IOException e) {
                GameCanvas.logError(e);
            }
            // Commands are removed so the message can't be sent twice while waiting; this form
            // does not add them back.
            removeCommand(this.sendCommand);
            removeCommand(this.backCommand);
            setTicker(new Ticker("正在传送数据中..."));
        }
    }

    public final void onResponse(final byte[] data, final byte type) {
        super.onResponse(data, type);
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream inputStream = new DataInputStream(byteStream);
            // The reply's first byte is read as a boolean; a missing byte throws and is only
            // logged.
            boolean flag = inputStream.readBoolean();
            if (flag) {
                // With type 51 this sends request 112 (61 + 51), which still fits in a byte.
                this.gameManager.handler.sendRequest((byte)(61 + type));
            }
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
        // This sits outside the try, so the canvas and the completion message appear even when the
        // reply fails to parse.
        this.gameManager.display.setCurrent(this.gameManager);
        this.gameManager.showMessage(new String[] { "信息发送完毕" });
    }
}
