/*
 * Reads the entries of a ZIP archive held in a byte array one after another, accepting only stored
 * (method 0) entries. Call nextEntry before reading an entry; readLine and readEntryData then read
 * that entry through readBounded, which caps reads at the entry's compressed size. The bytesRead
 * count lets the next nextEntry call skip any unread data, and finished ends parsing after the
 * first bad header.
 */
package zlib;

import game.IO.Connection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ZipEntryInput extends Connection
{
  InputStream source;
  int compressedSize;
  int uncompressedSize;
  boolean finished;
  String entryName;
  int method;
  byte[] buffer = new byte[2048];
  int bytesRead;
  
  public ZipEntryInput(byte[] data)
  {
    this.source = new ByteArrayInputStream(data);
  }
  
  public final String getName()
  {
    return this.entryName;
  }
  
  public final boolean nextEntry()
  {
    try
    {
      // Skip whatever is left of the previous entry's data
      if ((this.compressedSize > 0) && (this.bytesRead != this.compressedSize)) {
        this.source.skip(this.compressedSize - this.bytesRead);
      }
      this.bytesRead = 0;
      
      this.entryName = null;
      // 67324752 is the local file header signature (0x04034b50)
      if ((!this.finished) && (this.source.read(this.buffer, 0, 4) == 4) && 
        (readInt(this.buffer, 0) == 67324752) && (this.source.read(this.buffer, 0, 26) == 26))
      {
        // Offsets count from after the signature: method at 4, the two sizes at 14 and 18, and the
        // name and extra lengths at 22 and 24.
        this.method = Connection.readShort(this.buffer, 4);
        this.compressedSize = Connection.readInt(this.buffer, 14);
        this.uncompressedSize = Connection.readInt(this.buffer, 18);
        int i;
        int extraLength = Connection.readShort(this.buffer, 24);
        // Only stored (uncompressed) entries are accepted
        if ((this.method == 0) && ((i = Connection.readShort(this.buffer, 22)) <= this.buffer.length) && (this.source.read(this.buffer, 0, i) == i)) {
          this.entryName = new String(this.buffer, 0, i);
          this.source.skip(extraLength);
        }
      }
    }
    catch (Throwable ignored) {}
    if (this.entryName == null)
    {
      this.finished = true;
      return false;
    }
    return true;
  }
  
  public final String readLine(boolean flag)
  {
    int i = 0;
    int j;
    // The loop also stops when the buffer is full or the entry has no bytes left, because
    // readBounded then asks for 0 bytes and returns 0.
    for (j = 0; (j < this.buffer.length) && (readBounded(this.buffer, j, 1) == 1); j++)
    {
      i++;
      if (this.buffer[j] == 10) {
        break;
      }
      // Carriage returns are overwritten by the next byte
      if (this.buffer[j] == 13) {
        j--;
      }
    }
    if (i == 0) {
      return null;
    }
    // j stops at the newline's index, so the newline is left out; i counts every byte read, so a
    // lone newline gives an empty string instead of null.
    return new String(this.buffer, 0, j);
  }
  
  // Reads at most the bytes remaining in the current entry
  private int readBounded(byte[] target, int offset, int length)
  {
    try
    {
      int i;
      // With compressedSize 10, bytesRead 8 and length 1, the 2 remaining bytes are capped to 1.
      if ((i = this.compressedSize - this.bytesRead) > length) {
        i = length;
      }
      if ((i = this.source.read(target, offset, i)) < 0) {
        return -1;
      }
      this.bytesRead += i;
      return i;
    }
    catch (Throwable ignored) {}
    return -1;
  }
  
  public final byte[] readEntryData()
  {
    // The data is returned only if the whole uncompressed size fits in both the entry's unread
    // bytes and the stream's available bytes.
    if ((this.uncompressedSize < 0) || (this.uncompressedSize > this.compressedSize - this.bytesRead)) {
      return null;
    }
    try
    {
      if (this.uncompressedSize > this.source.available()) {
        return null;
      }
    }
    catch (Throwable ignored)
    {
      return null;
    }
    byte[] arrayOfByte = new byte[this.uncompressedSize];
    if (readBounded(arrayOfByte, 0, this.uncompressedSize) != this.uncompressedSize) {
      return null;
    }
    return arrayOfByte;
  }
}
