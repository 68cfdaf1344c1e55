package game.IO;

import game.ADR.Place;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A text to one or more phone numbers, sent as a binary SMS (the text's UTF-8 bytes) or, plain,
 * as a text SMS.
 */
public final class SmsMessage extends Transfer
{
  /** Marks a field set whose message is a position report. */
  public static final String SMS_INFORMATION = "information";

  private String[] numbers;
  private final String text;
  private final boolean binary;

  public SmsMessage(String number, String text, boolean binary, ConnectionListener listener)
  {
    this(new String[] { number }, text, binary, listener);
  }

  /** Every field that is a phone number gets the message. */
  public SmsMessage(String[] fields, String text, boolean binary, ConnectionListener listener)
  {
    super(listener);
    this.numbers = fields;
    this.text = text;
    this.binary = binary;
  }

  public Transfer copy()
  {
    // The copy shares the numbers array; setRecipient on either replaces that array rather than
    // changing it, so the other is unaffected.
    return new SmsMessage(numbers, text, binary, listener);
  }

  public void setRecipient(Place recipient)
  {
    numbers = new String[] { recipient.phone };
  }

  private static boolean isNumber(String field)
  {
    if (field == null || field.length() == 0)
      return false;
    for (int i = 0; i < field.length(); i++)
    {
      char c = field.charAt(i);
      // Only digits pass, plus a '+' as the first character: "+31612" is accepted, "06-12" and
      // "1+2" are not.
      if ((c < '0' || c > '9') && !(c == '+' && i == 0))
        return false;
    }
    return true;
  }

  protected void send() throws Exception
  {
    int sent = 0;
    for (int i = 0; i < numbers.length && !cancelled; i++)
    {
      if (!isNumber(numbers[i]))
        continue;
      MessageConnection link = (MessageConnection) Connector.open("sms://" + numbers[i]);
      try
      {
        if (binary)
        {
          BinaryMessage message = (BinaryMessage) link.newMessage(MessageConnection.BINARY_MESSAGE);
          message.setPayloadData(text.getBytes("UTF-8"));
          link.send(message);
        }
        else
        {
          TextMessage message = (TextMessage) link.newMessage(MessageConnection.TEXT_MESSAGE);
          message.setPayloadText(text);
          link.send(message);
        }
        sent++;
      }
      finally
      {
        // The link closes even when send throws; that exception then leaves the loop, so later
        // numbers are not tried.
        link.close();
      }
    }
    // Transfer.run reports this as 10012 with the message "No phone number"; a cancelled run
    // reports 10002 instead.
    if (sent == 0 && !cancelled)
      throw new IllegalArgumentException("No phone number");
  }
}
