/*
 * Lets a player log in with a username and password, then loads their saved game state from the
 * server's reply. The send command checks that both fields are filled, then writes a request of
 * byte 2 followed by the two strings as modified UTF-8. It queues the request on the RequestWorker
 * with this form as the listener. The reply starts with an int, where zero means rejection. On
 * success the game manager is filled from the reply and sections 4 to 12 are read and saved while
 * the record store is open.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class LoginForm extends BaseForm
    implements CommandListener
{
    public LoginForm(final GameCanvas gameManager, final RequestWorker connection)
    {
        super("用户登录", gameManager, connection);
        this.usernameField = new TextField("用户：", null, 8, TextField.ANY);
        this.passwordField = new TextField("密码：", null, 16, TextField.PASSWORD);
        append(this.usernameField);
        append(this.passwordField);
        setCommandListener(this);
    }

    /**
     * The base class handles every command first; only the send command does anything more here.
     */
    public final void commandAction(Command command, Displayable displayer) {
        super.commandAction(command, displayer);
        if (command == this.sendCommand) {
            this.username = this.usernameField.getString();
            this.password = this.passwordField.getString();
            // Empty input shows an alert over this form and returns before anything is queued, so
            // the send and back commands stay available for another try.
            if (this.username == null || this.username.length() == 0) {
                this.errorAlert.setString("用户名必须填写");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            if (this.password == null || this.password.length() == 0) {
                this.errorAlert.setString("密码必须填写");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(byteStream);
                // The value 2 leads the payload and is also the type passed to enqueue, and that
                // type comes back in onResponse.
                outputStream.writeByte(2);
                outputStream.writeUTF(this.username);
                outputStream.writeUTF(this.password);
                byte[] data = byteStream.toByteArray();
                outputStream.close();
                byteStream.close();
                // enqueue only adds the request to the worker's queue and wakes it; the HTTP post
                // happens later on the worker thread, which is also the thread that calls
                // onResponse.
                this.connection.enqueue(data, this, (byte)2);
            } catch (IOException e) {
                GameCanvas.logError(e);
            }
            // Removing both commands stops a second submit while the request is pending; this
            // method does not add them back.
            removeCommand(this.sendCommand);
            removeCommand(this.backCommand);
            setTicker(new Ticker("正在传送数据中..."));
        }
    }

    /**
     * Reply layout on success: int funds, then job byte, then gender byte, then the nine sections
     * read in the loop below, in that order.
     */
    public final void onResponse(final byte[] data, final byte type) {
        super.onResponse(data, type);
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream inputStream = new DataInputStream(byteStream);
            int funds = inputStream.readInt();
            // Only zero means failure; any other value, negative ones included, is treated as a
            // successful login.
            if (funds != 0) {
                // reset runs before these fields are assigned and runs again after the record
                // store is opened, before any record is saved.
                this.gameManager.reset();
                this.gameManager.funds = funds;
                this.gameManager.playerName = this.username;
                this.gameManager.password = this.password;
                // These two bytes are later used as indexes into roleChoices and genderChoices
                // when the welcome text is built.
                this.gameManager.jobIndex = inputStream.readByte();
                this.gameManager.gender = inputStream.readByte();
                this.gameManager.dirty3 = true;
                ResourceUtils.openRecordStore();
                this.gameManager.reset();
                this.gameManager.saveRecord(3);
                // Sections 4 to 12 are read in turn from the same stream, and each one is saved
                // right after it is read, so the reply must hold them in exactly that order.
                for (int i = 4; i < 13; i++) {
                    this.gameManager.readSection(inputStream, i);
                    this.gameManager.saveRecord(i);
                }
                ResourceUtils.closeRecordStore();
                // Runs only after the record store has been closed.
                pruneStaleEntries();
                StringBuffer message = new StringBuffer();
                message.append("登录成功\n");
                message.append("您好！").append(this.username).append("\n欢迎你进入游戏！");
                message.append("\n登录用户：").append(this.username);
                message.append("\n用户密码：").append(this.password);
                message.append("\n用户角色：").append(this.roleChoices[this.gameManager.jobIndex]);
                message.append("\n用户性别：").append(this.genderChoices[this.gameManager.gender]);
                this.gameManager.showMessage(message.toString());
            } else {
                this.errorAlert.setString("用户名称不存在，或用户密码错误。");
                this.usernameField.setString("");
                this.passwordField.setString("");
                this.gameManager.display.setCurrent(this.errorAlert, this);
            }
            inputStream.close();
            byteStream.close();
        } catch (Exception e) {
            GameCanvas.logError(e);
        }
    }
}
