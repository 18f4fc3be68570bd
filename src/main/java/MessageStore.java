import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Stores ServerAddress entries as "host%user%id" text records. open must succeed before any other
 * call, because a failed open leaves recordStore null.
 */
public class MessageStore {

  public String fileName=null;
  public RecordStore recordStore = null;
  public RecordEnumeration enumerator = null;
  public int firstRecordId = 1;


  public MessageStore(String fileName) {
    this.fileName=fileName;
  }

  /** Adds string data to record store
   * 
   * @param serverAddress host and user to be added to record store
   */
  public void writeEntry(ServerAddress serverAddress) {
    byte[] byteArray=null;
    try {
      
      // The ID is taken before addRecord, so the text carries the ID the record will receive,
      // which deleteEntry later uses.
      int id=recordStore.getNextRecordID();
      String text= serverAddress.getHost()+"%"+serverAddress.getUser()+"%"+Integer.toString(id);
      byteArray = text.getBytes();
      
      recordStore.addRecord(byteArray, 0, byteArray.length);
    } 
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error In Doing Write Operation");      
    }
  }

  /** Deletes entry from record store
   * 
   * @param rId id of the record to be deleted
   */
  public void deleteEntry(int rId) {
    try {
      System.out.println(rId);
      recordStore.deleteRecord(rId);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error In Doing Delete Operation");      
    }
  }

  /** Reads all entries from the record store into a vector of server addresses
   * 
   */
  public Vector readAll() {
    String inputString = null;
    String host=null; 
    String user=null;
    String tempRId=null;
    int recordId = 0;
    ServerAddress pair=null;
    Vector v =new Vector();

    try {
      // keepUpdated is true, and the enumeration is kept in the public field until the next call.
      if (enumerator != null) enumerator.destroy();
      enumerator = recordStore.enumerateRecords(null, null, true); 
       while (enumerator.hasNextElement()) {
        
        inputString=new String(enumerator.nextRecord());
        // Splits at the first and last '%', so a user may contain '%' but a host may not. "h%u%3"
        // gives host h, user u, ID 3.
        int i=inputString.indexOf("%");
        int l=inputString.lastIndexOf('%');
        host=inputString.substring(0, i);
        user=inputString.substring(i+1, l);
        tempRId=inputString.substring(l+1);
        recordId=Integer.parseInt(tempRId);
        // Only the host is trimmed.
        String name=host.trim();
        pair= new ServerAddress(name, user, recordId);
        
        v.addElement(pair);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error In Doing ReadAll Operation");      
    }
    return v;
  }

  /**
   * A missing fileName or an open failure is only logged.
   */
  public void open() {
    try {
      if(fileName==null){
        throw new Exception("fileName value not set");
      }
      recordStore = RecordStore.openRecordStore(fileName, true);
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error In Doing Open Operation");      
    }
  }
  public void close() {
    try {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("Error In Doing Close Operation");      
    }
  }
}
