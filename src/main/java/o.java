/*
 * Implements the byte transport for MailConnection over a Generic Connection Framework stream
 * connection. connect opens a plain or SSL socket URL of the form host:port and both streams. read
 * and write pass straight through, and close releases everything.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class o extends MailConnection {  
  private StreamConnection connection;
  private InputStream inputStream;
  private OutputStream outputStream;

  public o() {
  }

  public void connect(String host, int port, boolean useSSL) throws IOException {

    
      String socketProtocol = useSSL ? "ssocket" : "socket";
      connection = (StreamConnection) Connector.open(
                          socketProtocol + "://" + host + ":" + port,
                           Connector.READ_WRITE, true);
      inputStream = connection.openInputStream();
      outputStream = connection.openOutputStream();
   
    
  }
  
  /**
   * Closes both streams and then the connection, and clears the reference so isConnected reports
   * false and a second close does nothing.
   */
  public void close() throws IOException {
    
      if (connection != null) {
        inputStream.close();
        outputStream.close();
        connection.close();
        connection = null;
      }
    
  }

  public int read(byte[] b, int offset, int length) throws IOException {
    // Returns -1 at end of stream; readLine treats that as the connection closing.
    return inputStream.read(b, offset, length);
  }
  
  public void write(byte[] b, int offset, int length) throws IOException {
    outputStream.write(b, offset, length);
  }

  public boolean isConnected() {
    return connection != null;
  }
}
