/*
 * Edits mail account settings and keeps them as a single record in the "settings.file" record
 * store. loadSettings fills cached fields, populateForm copies them into the widgets, and
 * saveSettings writes the widget values. The getters return the cached fields, so they show saved
 * edits only after loadSettings runs again. The read and write order of the seven values must
 * match exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsForm extends Form {
  private TextField addressField = new TextField("Address:", "", 128, TextField.EMAILADDR);
  public String[] inboxTypes = { "POP3", "IMAP"};
  private ChoiceGroup inboxTypeGroup = new ChoiceGroup("Inbox type:", ChoiceGroup.EXCLUSIVE, inboxTypes, null);
  private TextField hostField = new TextField("POP/IMAP Host:", "", 128, TextField.URL);
  private TextField usernameField = new TextField("Username :", "", 128, TextField.ANY);
  private TextField passwordField = new TextField("Password:", "", 128, TextField.PASSWORD);
  private TextField smtpHostField = new TextField("SMTP host:", "", 128, TextField.URL);
  public String[] smtpAuthOptions = { "Off", "On" };
  private  ChoiceGroup smtpAuthGroup = new ChoiceGroup("SMTP auth:",
                                                       ChoiceGroup.EXCLUSIVE,
                                                       smtpAuthOptions,
                                                       null);

  public static Command saveCommand = new Command("Save", Command.SCREEN, 1);
  public static Command backCommand = new Command("Back", Command.BACK, 2);

  private String address = "";
  private String host = "";
  private String username = "";
  private String password = "";
  private String smtpHost = "";
  private boolean smtpAuth = false;
  /**
   * When nothing has been loaded, the defaults are empty strings, SMTP auth off and IMAP on.
   */
  private boolean imap = true;

  public SettingsForm(MailMIDlet midlet) {
    super("Setup");
    append(addressField);
    append(inboxTypeGroup);
    append(hostField);
    append(usernameField);
    append(passwordField);
    append(smtpHostField);
    append(smtpAuthGroup);

    addCommand(saveCommand);
    addCommand(backCommand);
    setCommandListener(midlet);
  }
  
  public String getAddress() {
    return address;
  }

  public String getHost() {
    return host;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
  
  public String getSmtpHost() {
    return smtpHost;
  }

  public boolean isSmtpAuth() {
    return this.smtpAuth;
  }
  public boolean isImap() {
    return this.imap;
  }
  
  
  /**
   * Reads record 1 and decodes the values in the order they were written. Every exception is
   * swallowed, including a store that does not exist yet. A failure partway through keeps the
   * values already read, and the rest stay as they were.
   */
  public void loadSettings() throws RecordStoreException,
                                    IOException {
    try {
        RecordStore rs =
         RecordStore.openRecordStore("settings.file", false);
      
      try {
        
        ByteArrayInputStream bais =
         new ByteArrayInputStream(rs.getRecord(1));
        DataInputStream dis = new DataInputStream(bais);

        address = dis.readUTF();
        host = dis.readUTF();
        username = dis.readUTF();
        password = dis.readUTF();
        smtpHost = dis.readUTF();
        smtpAuth = dis.readBoolean();
        imap = dis.readBoolean();
       
       
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
  
  /**
   * Shows the loaded values; a false flag selects index 0, a true one index 1.
   */
  public void populateForm() {
    addressField.setString(address);
    if(imap){
      inboxTypeGroup.setSelectedIndex(1, true);
      
    } else {
      inboxTypeGroup.setSelectedIndex(0, true);
    }
    
    hostField.setString(host);
    usernameField.setString(username);
    passwordField.setString(password);
    smtpHostField.setString(smtpHost);
    if(smtpAuth){
      smtpAuthGroup.setSelectedIndex(1, true);
      
    } else {
      smtpAuthGroup.setSelectedIndex(0, true);
    }
    
  }
  
  public void saveSettings() throws RecordStoreException,
                                    IOException {
    try {
      // The store is deleted and recreated so that the new record is the only one and gets record
      // ID 1, which loadSettings reads. On the first save no store exists, so the deletion fails
      // and only a stack trace is printed.
      RecordStore.deleteRecordStore("settings.file");
    } catch (RecordStoreException rse) {
      rse.printStackTrace();
    }

    RecordStore rs = RecordStore.openRecordStore("settings.file", true);
    try {
            
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      dos.writeUTF(addressField.getString());
      dos.writeUTF(hostField.getString());
      dos.writeUTF(usernameField.getString());
      dos.writeUTF(passwordField.getString());
      dos.writeUTF(smtpHostField.getString());
      // Index 1 is "On" for SMTP auth and "IMAP" for inbox type. This matches the mapping in
      // populateForm.
      dos.writeBoolean(smtpAuthGroup.isSelected(1));
      dos.writeBoolean(inboxTypeGroup.isSelected(1));
     
      
      rs.addRecord(baos.toByteArray(), 0, baos.size());
    } finally {
      rs.closeRecordStore();
    }
  }
}
