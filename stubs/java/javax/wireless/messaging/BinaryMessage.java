// Stand-in for JSR-120 messaging (javax.wireless.messaging): a binary SMS.
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
  void setPayloadData(byte[] data);
}
