package game.IO;

import game.ADR.Place;

/**
 * A message sent through the phone's messaging (SMS, MMS mail) instead of a web server. It ends
 * like any Connection: onConnectionDone with 0, 10002 (cancelled), 10011 (not permitted) or
 * 10012 (could not send; getMessage says why).
 */
public abstract class Transfer extends Connection
{
  protected Transfer(ConnectionListener listener)
  {
    this.listener = listener;
  }

  /** The same message to another recipient. */
  public abstract Transfer copy();

  public abstract void setRecipient(Place recipient);

  /** Sends the message; throws what the messaging throws. */
  protected abstract void send() throws Exception;

  public void cancel()
  {
    cancelled = true;
  }

  public void run()
  {
    int status = 0;
    try
    {
      if (!cancelled)
        send();
    }
    catch (SecurityException e)
    {
      status = 10011;
      message = e.toString();
    }
    catch (Throwable e)
    {
      status = 10012;
      message = lastError = e.getMessage() == null ? e.toString() : e.getMessage();
    }
    if (cancelled)
      status = 10002;
    if (listener != null)
      listener.onConnectionDone(this, status);
  }
}
