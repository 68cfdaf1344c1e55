package game.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import zlib.ZipEntryInput;

/** The little-endian byte helpers on a stored ZIP and on a GSTR strings header. */
public class ByteFormatTest
{
  private static void store(ZipOutputStream zip, String name, byte[] data, int method) throws Exception
  {
    ZipEntry entry = new ZipEntry(name);
    entry.setMethod(method);
    if (method == ZipEntry.STORED)
    {
      CRC32 crc = new CRC32();
      crc.update(data);
      entry.setSize(data.length);
      entry.setCompressedSize(data.length);
      entry.setCrc(crc.getValue());
    }
    zip.putNextEntry(entry);
    zip.write(data);
    zip.closeEntry();
  }

  @Test
  public void storedZipEntriesAreReadAsLinesAndData() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    store(zip, "layers.txt", "2\r\nroads\n".getBytes("UTF-8"), ZipEntry.STORED);
    store(zip, "a.pda", new byte[] { 9, 8, 7 }, ZipEntry.STORED);
    store(zip, "packed.txt", "x".getBytes("UTF-8"), ZipEntry.DEFLATED);
    zip.close();

    ZipEntryInput in = new ZipEntryInput(bytes.toByteArray());
    assertTrue(in.nextEntry());
    assertEquals("layers.txt", in.getName());
    assertEquals(2, in.readInt(0));
    assertEquals("roads", in.readLine());
    assertNull(in.readLine());
    assertTrue(in.nextEntry());
    assertEquals("a.pda", in.getName());
    byte[] data = in.readEntryData();
    assertEquals(3, data.length);
    assertEquals(7, data[2]);
    // A compressed entry ends the walk.
    assertFalse(in.nextEntry());
  }

  @Test
  public void gstrHeaderFieldsAreLittleEndian()
  {
    byte[] header = new byte[76];
    Connection.writeString(header, 0, "GSTR", 4);
    header[4] = 24;
    header[5] = 1;
    Connection.writeString(header, 6, "00000001", 8);
    Connection.writeShort(header, 31, 40000);
    Connection.writeShort(header, 33, 1234);
    Connection.writeShort(header, 37, 5);
    for (int i = 0; i < 16; i++)
      Connection.writeShort(header, 44 + 2 * i, 100 * i);

    assertEquals(0x40, header[31] & 255);
    assertEquals(0x9c, header[32] & 255);
    assertEquals(40000, Connection.readShort(header, 31));
    assertEquals(1234, Connection.readShort(header, 33));
    assertEquals(5, Connection.readShort(header, 37));
    assertEquals(1500, Connection.readShort(header, 44 + 2 * 15));
    assertEquals("00000001", Connection.readString(header, 6, 8));
    assertEquals(24, Connection.readByte(header, 4));

    Connection.writeInt(header, 14, 0x04034b50);
    assertEquals(0x50, header[14]);
    assertEquals(67324752, Connection.readInt(header, 14));
    Connection.writeLong(header, 18, -2L);
    assertEquals(-2, Connection.readInt(header, 18));
    assertEquals(-1, Connection.readInt(header, 22));
  }
}
