// Stand-in for JSR-120 messaging (javax.wireless.messaging): a connection that sends messages.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection
{
  String TEXT_MESSAGE = "text";
  String BINARY_MESSAGE = "binary";
  String MULTIPART_MESSAGE = "multipart";

  Message newMessage(String type);

  void send(Message message) throws IOException;
}
