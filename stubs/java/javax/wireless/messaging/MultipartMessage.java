// Stand-in for JSR-205 messaging (javax.wireless.messaging): an MMS of several parts.
package javax.wireless.messaging;

public interface MultipartMessage extends Message
{
  void setSubject(String subject);

  void addMessagePart(MessagePart part);
}
