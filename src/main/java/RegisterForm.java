/*
 * Registers a new player from a username, a password entered twice, and role and gender popups. On
 * send it checks the three text fields and queues byte 1, username, password, role byte and gender
 * byte, with type 1. The role and gender indexes are saved in fields when sent and used again when
 * the reply comes back. A nonzero leading int in the reply means the account was created. The game
 * manager then takes its name, password, role and gender from this form, not from the reply.
 * Records 2 to 4 are saved from memory and sections 5 to 7 are read from the reply and saved. A
 * zero means the name is taken.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class RegisterForm extends BaseForm
{
    /**
     * Only compared against the password at submit time; it is never sent.
     */
    public TextField confirmPasswordField;
    /**
     * Index 0 is the role popup and index 1 the gender popup; their selected indexes become the
     * role and gender bytes.
     */
    public ChoiceGroup[] choiceGroups;
    /**
     * Set at submit and read in onResponse, so the values saved are the ones sent, even if the
     * popups change in the meantime.
     */
    private byte role;
    private byte gender;

    public RegisterForm(final GameCanvas gameManager, final RequestWorker connection)
    {
        super("新用户注册", gameManager, connection);
        this.usernameField = new TextField("用户：", null, 8, TextField.ANY);
        this.passwordField = new TextField("密码：", null, 16, TextField.PASSWORD);
        this.confirmPasswordField = new TextField("再次输入密码：", null, 16, TextField.PASSWORD);
        this.choiceGroups = new ChoiceGroup[] { new ChoiceGroup("角色：", Choice.POPUP, this.roleChoices, null), new ChoiceGroup("性别：", Choice.POPUP, this.genderChoices, null) };
        // Each popup starts on its first entry, so submitting without touching them sends 0 for
        // both role and gender.
        this.choiceGroups[0].setSelectedIndex(0, true);
        this.choiceGroups[1].setSelectedIndex(0, true);
        append(this.usernameField);
        append(this.passwordField);
        append(this.confirmPasswordField);
        append(this.choiceGroups[0]);
        append(this.choiceGroups[1]);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);
        if (command == this.sendCommand) {
            this.username = this.usernameField.getString();
            this.password = this.passwordField.getString();
            this.role = (byte)this.choiceGroups[0].getSelectedIndex();
            this.gender = (byte)this.choiceGroups[1].getSelectedIndex();
            if (this.username == null || this.username.length() == 0) {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("用户名必须填写");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            if (this.password == null || this.password.length() == 0) {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("密码必须填写");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            // password is non-null here because of the check above; the comparison is exact and
            // case-sensitive.
            if (!this.password.equals(this.confirmPasswordField.getString())) {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("两次输入的密码不同");
                this.gameManager.display.setCurrent(this.errorAlert, this);
                return;
            }
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(byteStream);
                // 1 marks a registration request in both the payload and the type given to
                // enqueue.
                outputStream.writeByte(1);
                outputStream.writeUTF(this.username);
                outputStream.writeUTF(this.password);
                // writeByte writes the low 8 bits of each index, after the two strings.
                outputStream.writeByte(this.role);
                outputStream.writeByte(this.gender);
                byte[] data = byteStream.toByteArray();
                this.connection.enqueue(data, this, (byte)1);
                outputStream.close();
                byteStream.close();
            } catch (IOException e) {
                GameCanvas.logError(e);
            }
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
            int funds = inputStream.readInt();
            // Zero is the server's signal that the name already exists; the whole success branch
            // depends on it being nonzero.
            if (funds != 0) {
                this.gameManager.funds = funds;
                this.gameManager.playerName = this.username;
                this.gameManager.password = this.password;
                // Unlike login, role and gender come from the values this form sent, because this
                // reply carries only funds and sections 5 to 7.
                this.gameManager.jobIndex = this.role;
                this.gameManager.gender = this.gender;
                // reset comes after the fields are assigned here and is not repeated once the
                // store is open.
                this.gameManager.reset();
                this.gameManager.dirty3 = true;
                ResourceUtils.openRecordStore();
                // Records 2 to 4 are written from in-memory state without reading anything, so
                // after funds the reply must contain exactly sections 5, 6 and 7 in order.
                this.gameManager.saveRecord(2);
                this.gameManager.saveRecord(3);
                this.gameManager.saveRecord(4);
                for (int i = 5; i < 8; i++) {
                    this.gameManager.readSection(inputStream, i);
                    this.gameManager.saveRecord(i);
                }
                ResourceUtils.closeRecordStore();
                pruneStaleEntries();
                StringBuffer message = new StringBuffer();
                message.append("注册成功\n");
                message.append("您好！").append(this.username).append("\n欢迎你进入游戏！");
                message.append("\n登录用户：").append(this.username);
                message.append("\n用户密码：").append(this.password);
                message.append("\n用户角色：").append(this.roleChoices[this.gameManager.jobIndex]);
                message.append("\n用户性别：").append(this.genderChoices[this.gameManager.gender]);
                this.gameManager.showMessage(message.toString());
            } else {
                this.errorAlert.setTitle("出错了");
                this.errorAlert.setString("您注册的用户名称已经存在，请使用其他名称注册。");
                // Only the username is cleared; the passwords and choices stay so the user can
                // retry with another name.
                this.usernameField.setString("");
                this.gameManager.display.setCurrent(this.errorAlert, this);
            }
            inputStream.close();
            byteStream.close();
        } catch (Exception error) {
            GameCanvas.logError(error);
        }
    }
}
