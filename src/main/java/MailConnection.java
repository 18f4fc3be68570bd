/*
 * Runs a line-based text protocol over an abstract byte transport. Subclasses supply connect,
 * read, write, close and isConnected, and sendLine and readLine turn strings into CRLF-terminated
 * lines and back. createConnection builds the socket-backed subclass o by reflection. readLine
 * reuses one 128-byte buffer and readPos, so calls on one instance must not overlap.
 */
import java.io.IOException;

public abstract class MailConnection {

   private static final byte[] CRLF = new byte[] { '\r', '\n' };
   private byte[] readBuffer = new byte[128];
   private int readPos;  
   private boolean debug;
   
public abstract void connect(String host, int port, boolean useSSL) throws IOException;
public abstract void close() throws IOException;
public abstract void write(byte[] b, int offset, int length) throws IOException;  
public abstract int read(byte[] b, int offset, int length) throws IOException;
public abstract boolean isConnected();

public static MailConnection createConnection() {
    try {
      // Any failure to load, instantiate or cast the class is rethrown as a RuntimeException that
      // carries only the exception's class name.
      return (MailConnection) Class.forName("o").newInstance();
    } catch (Exception ex) {
      throw new RuntimeException("Error loading connection class for " +  
                                 " (" + ex.getClass().getName() + ")");
    }
  }

  public void sendLine(String line) throws IOException {
    byte[] data = line.getBytes();
    int len = data.length;

    if (line.length() == 0) {
      if (debug) System.out.println("[SEND]");
      write(CRLF, 0, 2);
    } else {

      int start, end;
      start = 0;
      // Each segment up to a CR or LF is written with its own CRLF, and a CRLF pair counts as one
      // break. So "a\r\nb" sends "a" and "b", while "a\n\nb" also sends an empty line between
      // them.
      while (start < len) {
        for (end = start;
             end < len && data[end] != '\n' && data[end] != '\r'; end++);
        if (debug) System.out.println("[SEND] " + line.substring(start, end));
        write(data, start, end - start);
        write(CRLF, 0, 2);
        if (end < len - 1 && data[end] == '\r' && data[end + 1] == '\n') {
          end++;
        }
        
        start = end + 1;
      }
    }
  }

  public String readLine() throws IOException {
    String res = "";
    boolean readMore = true;

    while(readMore) {
      readPos = 0;
      for(;;) {
        int count = read(readBuffer, readPos, 1);
        if (count == -1) {
          try {
            close();
          } catch (IOException ex) {}

          throw new IOException("Connection closed");
        } else if(count == 0) {
          try { 
            Thread.yield(); 
          } catch(Exception ex) {}
          continue;
        }
        byte ch = readBuffer[readPos];
        // A CR is dropped without advancing readPos, so the next byte overwrites it; "OK\r\n"
        // returns "OK".
        if(ch == '\r') continue;
        if(ch == '\n') { 
          readMore = false;
          break;
        }
        if (++readPos != readBuffer.length) continue;
        res += new String(readBuffer, 0, readPos);
        break;
      }
    }
    if (readPos > 0) {
      res += new String(readBuffer, 0, readPos);
    }
    if (debug) System.out.println("[RECV] " + res);
    return res;
  }
  public void setDebug(boolean debug) {
    this.debug = debug;
  }
}
