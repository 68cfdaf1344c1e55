// Stand-in for JSR-120 messaging (javax.wireless.messaging): a message to send.
package javax.wireless.messaging;

public interface Message
{
}
