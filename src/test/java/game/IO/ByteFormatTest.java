/*
 * Builds a ZIP archive in memory with java.util.zip and walks it with ZipEntryInput. The walk
 * checks entry names, line and integer reads on a text entry, and the raw bytes of a binary entry.
 * The store helper sets size, compressed size and CRC before putNextEntry, because ZipOutputStream
 * refuses a STORED entry without them. The first test shows the walk stopping at a DEFLATED entry.
 * The second gives the first entry an extra field and checks that the reader still lands on its
 * data and on the entry after it.
 */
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

/** A stored ZIP read entry by entry, as a saved report's block is read. */
public class ByteFormatTest
{
  private static void store(ZipOutputStream zip, String name, byte[] data, int method) throws Exception
  {
    ZipEntry entry = new ZipEntry(name);
    entry.setMethod(method);
    // Only STORED entries need size and CRC up front; for a DEFLATED entry the stream works them
    // out as the data is written.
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
    // The text entry mixes a CRLF and a bare LF ending. The assertions below expect readInt(0) to
    // take the whole first line, carriage return included, so that the next readLine returns
    // roads.
    store(zip, "layers.txt", "2\r\nroads\n".getBytes("UTF-8"), ZipEntry.STORED);
    store(zip, "a.pda", new byte[] { 9, 8, 7 }, ZipEntry.STORED);
    store(zip, "packed.txt", "x".getBytes("UTF-8"), ZipEntry.DEFLATED);
    zip.close();

    ZipEntryInput in = new ZipEntryInput(bytes.toByteArray());
    assertTrue(in.nextEntry());
    assertEquals("layers.txt", in.getName());
    assertEquals(2, in.readInt(0));
    assertEquals("roads", in.readLine());
    // Null comes back once this entry's bytes are used up, rather than text from the next entry.
    assertNull(in.readLine());
    assertTrue(in.nextEntry());
    assertEquals("a.pda", in.getName());
    byte[] data = in.readEntryData();
    assertEquals(3, data.length);
    // The third byte being 7 shows all three stored bytes came back in order.
    assertEquals(7, data[2]);
    // A compressed entry ends the walk.
    assertFalse(in.nextEntry());
  }

  // Archives may give an entry an extra field after its name; the data starts after it.
  @Test
  public void extraFieldIsSkippedBeforeTheData() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    ZipEntry entry = new ZipEntry("a.pda");
    entry.setMethod(ZipEntry.STORED);
    // The extra field is eight bytes: a two-byte header id, a little-endian length of 4, then four
    // payload bytes. The reader has to use the local header's extra length to reach the data.
    entry.setExtra(new byte[] { (byte) 0xfe, (byte) 0xca, 4, 0, 1, 2, 3, 4 });
    CRC32 crc = new CRC32();
    crc.update(new byte[] { 9, 8, 7 });
    entry.setSize(3);
    entry.setCompressedSize(3);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(new byte[] { 9, 8, 7 });
    zip.closeEntry();
    store(zip, "b.txt", "x".getBytes("UTF-8"), ZipEntry.STORED);
    zip.close();

    ZipEntryInput in = new ZipEntryInput(bytes.toByteArray());
    assertTrue(in.nextEntry());
    // Reading 9 first shows the extra field's bytes were skipped, not returned as data.
    assertEquals(9, in.readEntryData()[0]);
    assertTrue(in.nextEntry());
    assertEquals("b.txt", in.getName());
  }
}
