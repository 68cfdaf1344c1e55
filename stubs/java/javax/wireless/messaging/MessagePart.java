// Stand-in for JSR-205 messaging (javax.wireless.messaging): one part of an MMS.
package javax.wireless.messaging;

public class MessagePart
{
  final byte[] content;
  final String mimeType;
  final String encoding;

  public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding)
  {
    this.content = content;
    this.mimeType = mimeType;
    this.encoding = encoding;
  }
}
