/*
 * Form for changing a password. It collects a user name, the old password and the new one twice,
 * and validates them in order; the first failing check shows the error alert and stops. It then
 * sends request 3 with the name, old and new passwords as UTF strings. The reply is a single int:
 * zero means no such user or a wrong old password. Otherwise, if the name is the logged-in
 * player's, the new password is stored on the canvas and saved, and a summary is shown.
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

public final class PasswordForm extends BaseForm {
    public TextField newPasswordField = null;
    public TextField confirmPasswordField = null;

    public PasswordForm(GameCanvas canvas, RequestWorker connection) {
        super("修改密码", canvas, connection);
        // User names are limited to 8 characters and passwords to 16.
        super.usernameField = new TextField("用户名：", null, 8, TextField.ANY);
        super.passwordField = new TextField("旧密码：", null, 16, TextField.PASSWORD);
        this.newPasswordField = new TextField("新密码：", null, 16, TextField.PASSWORD);
        this.confirmPasswordField = new TextField("再次输入：", null, 16, TextField.PASSWORD);
        super.append(super.usernameField);
        super.append(super.passwordField);
        super.append(this.newPasswordField);
        super.append(this.confirmPasswordField);
        super.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable displayable) {
        super.commandAction(c, displayable);
        if (c == super.sendCommand) {
            super.username = super.usernameField.getString();
            super.password = super.passwordField.getString();
            String newPassword = this.newPasswordField.getString();
            String confirmPassword = this.confirmPasswordField.getString();
            if (super.username == null || super.username.length() == 0) {
                // Only the alert text is set here, so the alert keeps whichever title it last had,
                // such as one with an error code from onError.
                super.errorAlert.setString("用户名必须填写");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            if (super.password == null || super.password.length() == 0) {
                super.errorAlert.setString("密码必须填写");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            if (newPassword == null || newPassword.length() == 0) {
                super.errorAlert.setString("新的密码必须填写");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            if (!newPassword.equals(confirmPassword)) {
                super.errorAlert.setString("两次输入的密码不匹配");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            // This runs after the match test, so an unchanged password is reported only once both
            // new entries agree.
            if (newPassword.equals(super.password)) {
                super.errorAlert.setString("新密码与旧密码相同");
                super.gameManager.display.setCurrent(super.errorAlert, this);
                return;
            }

            try {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bo);
                dos.writeByte(3);
                dos.writeUTF(super.username);
                dos.writeUTF(super.password);
                dos.writeUTF(newPassword);
                // The value 3 is both the payload's first byte and the command id passed to the
                // connection.
                super.connection.enqueue(bo.toByteArray(), this, (byte) 3);
                dos.close();
                bo.close();
            } catch (IOException e) {
                GameCanvas.logError(e);
            }

            // Send and back are hidden while the request is pending; BaseForm restores them when a
            // response or error arrives.
            super.removeCommand(super.sendCommand);
            super.removeCommand(super.backCommand);
            super.setTicker(new Ticker("正在传送数据中..."));
        }

    }

    public final void onResponse(byte[] data, byte command) {
        super.onResponse(data, command);
        int res = 0;

        try {
            ByteArrayInputStream ba = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(ba);
            res = dis.readInt();
            dis.close();
            ba.close();
        } catch (Exception e) {
            // A reply that cannot be read as an int is reported as error 101 through the shared
            // error path.
            super.onError(101, "网络连接出错: " + e.toString());
            return;
        }

        if (res == 0) {
            super.errorAlert.setString("用户不存在，或原始密码错误！！");
            super.gameManager.display.setCurrent(super.errorAlert, this);
        } else {
            // The saved password changes only when the changed account is the player's own.
            // saveRecord(3) runs between openRecordStore and closeRecordStore, which manage the
            // shared static store handle.
            if (super.gameManager.playerName.equals(super.username)) {
                super.gameManager.password = this.newPasswordField.getString();
                ResourceUtils.openRecordStore();
                super.gameManager.saveRecord(3);
                ResourceUtils.closeRecordStore();
            }

            // The summary is split on newlines so showMessage gets one string per line.
            StringBuffer sb = new StringBuffer();
            sb.append("密码修改成功");
            sb.append("\n用户：").append(super.username);
            sb.append("\n密码：").append(this.newPasswordField.getString());
            sb.append("\n感谢您使用本系统！");
            super.gameManager.display.setCurrent(super.gameManager);
            super.gameManager.showMessage(ResourceUtils.splitString(sb.toString(), '\n'));
        }
    }
}
