/*
 * Builds an entry screen with one e-mail address field of up to 500 characters and Back and Send
 * commands whose events go to the MIDlet given; getAddress returns the field's current text. Each
 * new form replaces the shared static commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddressForm extends Form {

  private TextField addressField=null;
  public static Command sendCommand = null;
  public static Command backCommand = null; 

  public AddressForm(String title, MailMIDlet midlet) {
    super(title);
    addressField = new TextField("Enter Mail Address", "", 500, 
                                     TextField.EMAILADDR);
    sendCommand = new Command("Send", Command.SCREEN, 2);
    backCommand = new Command("Back", Command.BACK, 1);
    append(addressField);
    addCommand(backCommand);
    addCommand(sendCommand);
    setCommandListener(midlet);
  }

  public String getAddress() {
    return addressField.getString();
  }
}
