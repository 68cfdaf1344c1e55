// Stand-in for JSR-120/205 messaging: the sending side, which appends each message sent to the file named by the system property "messaging.outbox".
package javax.wireless.messaging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Opened for "sms://<number>" and "mms://<address>" (see org.microemu.cldc.sms/mms). Each message
 * is appended to the outbox file as:
 *   To: <address>
 *   Type: text | binary | multipart
 *   Subject: <subject>            (multipart only)
 *   Length: <n>
 *   <n bytes of payload (text and binary as sent, multipart: its parts one after another)>
 *   <empty line>
 * Without the property, send fails as a phone without a network would.
 */
public class Outbox implements MessageConnection
{
  private final String address;
  private boolean closed;

  public Outbox(String address)
  {
    this.address = address;
  }

  public Message newMessage(String type)
  {
    if (TEXT_MESSAGE.equals(type))
      return new Text();
    if (BINARY_MESSAGE.equals(type))
      return new Binary();
    if (MULTIPART_MESSAGE.equals(type))
      return new Multipart();
    throw new IllegalArgumentException(type);
  }

  public void send(Message message) throws IOException
  {
    if (closed)
      throw new IOException("Connection closed");
    String file = System.getProperty("messaging.outbox");
    if (file == null || file.length() == 0)
      throw new IOException("No network for messages");
    String type;
    String subject = null;
    byte[] payload;
    if (message instanceof Text)
    {
      type = TEXT_MESSAGE;
      String text = ((Text) message).text;
      payload = text == null ? new byte[0] : text.getBytes("UTF-8");
    }
    else if (message instanceof Binary)
    {
      type = BINARY_MESSAGE;
      payload = ((Binary) message).data == null ? new byte[0] : ((Binary) message).data;
    }
    else
    {
      type = MULTIPART_MESSAGE;
      Multipart multipart = (Multipart) message;
      subject = multipart.subject;
      int length = 0;
      for (int i = 0; i < multipart.parts.size(); i++)
        length += ((MessagePart) multipart.parts.elementAt(i)).content.length;
      payload = new byte[length];
      length = 0;
      for (int i = 0; i < multipart.parts.size(); i++)
      {
        byte[] content = ((MessagePart) multipart.parts.elementAt(i)).content;
        System.arraycopy(content, 0, payload, length, content.length);
        length += content.length;
      }
    }
    StringBuffer head = new StringBuffer();
    head.append("To: ").append(address).append('\n');
    head.append("Type: ").append(type).append('\n');
    if (subject != null)
      head.append("Subject: ").append(subject).append('\n');
    head.append("Length: ").append(payload.length).append('\n');
    synchronized (Outbox.class)
    {
      OutputStream out = new FileOutputStream(file, true);
      try
      {
        out.write(head.toString().getBytes("UTF-8"));
        out.write(payload);
        out.write('\n');
        out.write('\n');
      }
      finally
      {
        out.close();
      }
    }
  }

  public void close()
  {
    closed = true;
  }

  private static final class Text implements TextMessage
  {
    String text;

    public void setPayloadText(String text)
    {
      this.text = text;
    }
  }

  private static final class Binary implements BinaryMessage
  {
    byte[] data;

    public void setPayloadData(byte[] data)
    {
      this.data = data;
    }
  }

  private static final class Multipart implements MultipartMessage
  {
    String subject;
    final Vector parts = new Vector();

    public void setSubject(String subject)
    {
      this.subject = subject;
    }

    public void addMessagePart(MessagePart part)
    {
      parts.addElement(part);
    }
  }
}
