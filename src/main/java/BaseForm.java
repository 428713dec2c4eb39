/*
 * Base form for the game's network dialogs. It builds the shared send and back commands and an
 * error alert, and handles the back command and the outcome of a request. A subclass calls
 * super.commandAction first so that back still works. On send, the subclass removes both commands
 * and shows a ticker while its request runs. onResponse or onError then clears the ticker and
 * restores the commands, and onError also shows the alert over the form.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class BaseForm extends Form implements CommandListener, ResponseListener {
    public String[] roleChoices;
    public String[] genderChoices;
    /**
     * Left null here; subclasses such as the password form create and append these fields.
     */
    public TextField usernameField;
    public TextField passwordField;
    public Alert errorAlert;
    public final RequestWorker connection;
    public final GameCanvas gameManager;
    public Command sendCommand;
    public Command backCommand;
    public String username;
    public String password;

    public BaseForm(String title, GameCanvas gameManager, RequestWorker connection) {
        super(title);
        this.roleChoices = new String[]{"侠客", "法师", "商人", "官员"};
        this.genderChoices = new String[]{"男", "女"};
        this.gameManager = gameManager;
        this.connection = connection;
        this.sendCommand = new Command("发送", Command.OK, 1);
        this.backCommand = new Command("返回", Command.BACK, 3);
        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);
        this.errorAlert = new Alert("出错了", "", null, AlertType.ERROR);
        // The timeout is in milliseconds, so the alert closes after two seconds and returns to the
        // screen passed with it.
        this.errorAlert.setTimeout(2000);
    }

    public void commandAction(Command c, Displayable d) {
        // Back returns to the game canvas and clears the hero's busy flag so play can resume.
        if (c == this.backCommand) {
            this.gameManager.display.setCurrent(gameManager);
            this.gameManager.hero.busy = false;
        }
    }

    public void onResponse(byte[] data, byte command) {
        super.setTicker(null);
        super.addCommand(this.sendCommand);
        super.addCommand(this.backCommand);
    }

    public final void onError(int errorCode, String errorMessage) {
        super.setTicker(null);
        super.addCommand(this.sendCommand);
        super.addCommand(this.backCommand);
        // The title carries the numeric code, so different failures can be told apart on screen.
        this.errorAlert.setTitle(new StringBuffer("出错了:").append(errorCode).toString());
        this.errorAlert.setString(errorMessage);
        this.gameManager.display.setCurrent(this.errorAlert, this);
    }

    public final void pruneStaleEntries() {
        for (int i = 0; i < this.gameManager.characterCount; ++i) {
            // Removing at i and then decrementing i makes the loop recheck the entry that shifted
            // down. For example, with chapters [2, 1, 2] and current chapter 2, index 1 is
            // removed, the count drops from 3 to 2, and the old index 2 is checked at index 1.
            if (((CharacterInfo) this.gameManager.itemLists[0].elementAt(i)).chapter != this.gameManager.chapter) {
                --this.gameManager.characterCount;
                this.gameManager.itemLists[0].removeElementAt(i--);
            }
        }

        // Same pass over the battle list, kept in step with battleCount.
        for (int i = 0; i < this.gameManager.battleCount; ++i) {
            if (((Battle) this.gameManager.itemLists[1].elementAt(i)).chapter != this.gameManager.chapter) {
                --this.gameManager.battleCount;
                this.gameManager.itemLists[1].removeElementAt(i--);
            }
        }

    }

}
