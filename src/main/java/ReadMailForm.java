/*
 * Shows one message: fixed From, Date and Subject items come first, then body text and images
 * appended after them. clearBody removes only the appended body items before another message is
 * shown. Commands are sent to the MIDlet given.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class ReadMailForm extends Form {
  private StringItem fromItem = new StringItem("From:", "");
  private StringItem dateItem = new StringItem("Date:", "");
  private StringItem subjectItem = new StringItem("Subject:", "");

  /**
   * These static fields are reassigned by every constructor call, so they hold the commands of the
   * most recently built form.
   */
  public static Command deleteCommand = null;
  public static Command forwardCommand = null;
  public static Command replyCommand = null;
  public static Command backCommand = null;
  
  public ReadMailForm(MailMIDlet midlet) {
    super("Read Message");
    
    deleteCommand = new Command("Delete", Command.SCREEN, 1);
    replyCommand = new Command("Reply", Command.SCREEN, 1);
    forwardCommand = new Command("Forward", Command.SCREEN, 1);
    backCommand = new Command("Back", Command.BACK, 0);
    append(fromItem);
    append(dateItem);
    append(subjectItem);
    
    addCommand(backCommand);
    addCommand(replyCommand);
    addCommand(forwardCommand);
    addCommand(deleteCommand);
    setCommandListener(midlet);
  }
  
  public void setFrom(String from) {
    fromItem.setText(from);
  }
  
  public void setDate(String date) {
    dateItem.setText(date);
  }

  public void setSubject(String subject) {
    subjectItem.setText(subject);
  }

  public void clearBody() {
    // keeps the three header items, removes everything after them
    for (int i = size() - 1; i > 2; i--) {
      delete(i);
    }
  }
  
  public void appendText(String text) {
    // An empty string is replaced by a single space, so blank body lines still add an item.
    if (text.equals("")) {
      append(" ");
    }else {
      append(text);
    }
  }
  
  public void appendImage(Image image) {
    append(image);
  }

  public String getFrom() {
  	return fromItem.getText();
  }
}
