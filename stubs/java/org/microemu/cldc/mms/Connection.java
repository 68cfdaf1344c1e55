// Stand-in for JSR-120/205 messaging: MicroEmulator's handler for "mms://" addresses, opening a javax.wireless.messaging.Outbox.
package org.microemu.cldc.mms;

import java.io.IOException;

import javax.wireless.messaging.Outbox;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
  public javax.microedition.io.Connection open(String name) throws IOException
  {
    return new Outbox(name);
  }
}
