// Stand-in for JSR-120 messaging (javax.wireless.messaging): a text SMS.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
  void setPayloadText(String text);
}
