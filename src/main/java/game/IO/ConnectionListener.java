package game.IO;

/**
 * What a Connection tells the one that started it. Every call comes on the connection's own
 * thread.
 */
public interface ConnectionListener
{
  /** The request ended with status 0 or an error code (see Connection). */
  void onConnectionDone(Connection connection, int status);

  /** The reply is ready to read; returns 0 when it was read, else the error code to report. */
  int onConnectionData(Connection connection);

  /** received of total bytes came (total 0: unknown); returning false cancels the request. */
  boolean onProgress(Connection connection, int received, int total);
}
