package game.IO;

import game.ADR.Place;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/** A mail to a place's e-mail address, sent as an MMS with a text part. */
public final class MailMessage extends Transfer
{
  private Place recipient;
  private final String subject;
  private String body = "";
  private boolean hasPosition;
  private int lat;
  private int lon;
  private String text;

  public MailMessage(Place recipient, String subject, ConnectionListener listener)
  {
    super(listener);
    this.recipient = recipient;
    this.subject = subject;
  }

  public void setBody(String body)
  {
    this.body = body;
    text = null;
  }

  /** Adds the position (the program's integer coordinates) under the text. */
  public void setPosition(int lat, int lon)
  {
    hasPosition = true;
    this.lat = lat;
    this.lon = lon;
    text = null;
  }

  /** Composes the text now, so the copies of a bulk mail share it. */
  public void prepare()
  {
    if (text == null)
      text = hasPosition ? body + "\nLat=" + lat + ",Lon=" + lon : body;
  }

  public Transfer copy()
  {
    prepare();
    MailMessage copy = new MailMessage(recipient, subject, listener);
    copy.body = body;
    copy.hasPosition = hasPosition;
    copy.lat = lat;
    copy.lon = lon;
    copy.text = text;
    return copy;
  }

  public void setRecipient(Place recipient)
  {
    this.recipient = recipient;
  }

  protected void send() throws Exception
  {
    prepare();
    MessageConnection link = (MessageConnection) Connector.open("mms://" + recipient.email);
    try
    {
      MultipartMessage message = (MultipartMessage) link.newMessage(MessageConnection.MULTIPART_MESSAGE);
      message.setSubject(subject);
      message.addMessagePart(new MessagePart(text.getBytes("UTF-8"), "text/plain", "body", null, "UTF-8"));
      link.send(message);
    }
    finally
    {
      link.close();
    }
  }
}
