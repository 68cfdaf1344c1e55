/*
 * Shows a startup splash while the app checks and downloads its resources and news, then hands
 * control to the game. loadResources reads the stored splash and decides which downloads are
 * needed. showNotify starts a one-shot timer whose onTick may first switch to full screen.
 * layoutScreen then records the screen size and schedules the tick that ends the splash through
 * finishSplash, which a key or pointer press can bring forward. downloadPending and onMenuSelected
 * block on this object's monitor until the Connection callbacks update newsState or end the screen
 * download and call notifyAll; paint draws everything from the shared fields.
 */
package game.SCR;

import game.CMidlet;
import game.CallbackTimer;
import game.DataStore;
import game.DeviceInfo;
import game.GuiResources;
import game.KeyMap;
import game.StringManager;
import game.TextUtil;
import game.TimerCallback;
import game.IO.Connection;
import game.IO.ConnectionListener;
import game.UI.CommandListener2;
import game.UI.ProgressUi;
import game.UI.ShapePainter;
import game.UI.TextField2;
import game.UI.TextRenderer;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
  implements CommandListener2, TimerCallback, ConnectionListener
{

  /**
   * Raw bytes of the stored or downloaded splash: a header of at least 54 bytes followed by one or
   * two encoded images, or null when absent or invalid.
   */
  private byte[] splashData;

  private Image splashImage;

  private Image splashImageWide;

  private String statusText;

  private String newsMessage;

  // The news fetched at this start (its id is newsMessage), put back when it is shown.
  private int newsTime;
  private byte[] newsBytes;

  private boolean splashReady;

  /**
   * Set by finishSplash, and by layoutScreen when little display time remains; once set with
   * started, paint shows "..." as the status.
   */
  private boolean downloadDone;

  /**
   * Set once layoutScreen has measured the screen; before that, finishSplash only records
   * downloadDone and does not resume the game.
   */
  private boolean started;

  /**
   * Makes finishSplash resume the game at most once, even if a key, a pointer press and the timer
   * all arrive.
   */
  private boolean finished;

  private boolean shownOnce;

  private boolean needsScreen;
  private boolean needsGui;
  private boolean needsIme;
  private boolean needsStrings;
  private boolean needsDownload;
  /**
   * Set by the '#' key; each download step in downloadPending checks it before starting, so the
   * remaining steps are skipped.
   */
  private boolean skipRequested;

  private String messageText;

  private int stageIndex;
  private int stageCount;
  private int progressValue;
  private int progressMax;
  private int totalSteps;
  private int completedSteps;
  /**
   * Set to 1 while the news id request runs, 2 when it ends, 3 while the message request runs and
   * 4 when that ends; waitForNews blocks on 1 and onMenuSelected on 3.
   */
  private int newsState;

  private int splashWidth;
  private int splashWideWidth;

  /**
   * Time stamp from TextUtil.currentTimeInt, taken when the splash is read; layoutScreen measures
   * the minimum display time from it.
   */
  private int lastCheckTime;

  private Timer refreshTimer;

  private Connection downloadConnection;
  private Connection newsConnection;
  private Connection newsMsgConnection;

  /**
   * Set by setProgress when DeviceInfo.progressOnly is on, so the next paint skips the full redraw
   * and only draws the stage line; paint clears it.
   */
  private boolean repaintPending;
  private boolean fullScreenPending;
  /**
   * Set to true only in loadSplashImage after a valid splash is decoded, and never cleared here.
   */
  public static boolean enableFlag;

  public SplashCanvas()
  {
    splashReady = true;
  }

  /**
   * totalSteps counts the downloads needed and completedSteps the ones already run, so the progress
   * bar spans every step.
   */
  public final void downloadPending()
  {
    StringBuffer pathBuf = new StringBuffer();
    // With DataStore.skipDownloads set, the method returns before waiting for news, so neither the
    // downloads nor the announcement fetch happen.
    if (DataStore.skipDownloads)
      return;
    // Blocks while the news id request is still running, so newsMessage is settled before
    // fetchAnnouncement runs at the end.
    waitForNews();
    if (needsDownload) {
      // All steps are counted before any of them runs, so progressMax in onProgress spans every
      // step; for example, an outdated screen and GUI give totalSteps 2.
      if (needsScreen)
        totalSteps++;
      if (needsGui)
        totalSteps++;
      if (needsIme)
        totalSteps++;
      if (needsStrings)
        totalSteps++;
      // Steps run in the order strings, screen, GUI, IME, and completedSteps rises after each call
      // returns so the progress bar moves to the next segment.
      if (needsStrings && !skipRequested) {
        setMessage("Download strings");
        StringManager.getInstance().loadWithListener(this);
        completedSteps++;
      }
      if (needsScreen && !skipRequested) {
        setMessage("Download screen");
        // On a 240 by 320 screen the path ends in splash_240x320.dat, using the size layoutScreen
        // stored in DeviceInfo and the AppSplashVersion value as the folder suffix.
        pathBuf.append("/rmdata/splash_");
        pathBuf.append(splashVersion());
        pathBuf.append("/splash_");
        pathBuf.append(DeviceInfo.initialWidth);
        pathBuf.append("x");
        pathBuf.append(DeviceInfo.initialHeight);
        pathBuf.append(".dat");
        // wait releases this monitor until a notifyAll, which onConnectionDone sends when a
        // connection ends; the field is then cleared so later callbacks no longer match it.
        synchronized(this) {
          downloadConnection =
            new Connection(pathBuf.toString(), null, false, this);
          downloadConnection.enableProgress();
          downloadConnection.useDefaultServer();
          downloadConnection.start();
          try { wait(); } catch (Throwable ex) { }
          downloadConnection = null;
        }
        completedSteps++;
      }
      if (needsGui && !skipRequested) {
        setMessage("Download GUI");
        GuiResources.getInstance().load(this);
        completedSteps++;
      }
      if (needsIme && !skipRequested) {
        setMessage("Download IME");
        KeyMap.getInstance().download(this);
        completedSteps++;
      }
      // Clearing the flags makes a later call skip the downloads and makes paint stop drawing the
      // progress bar.
      needsStrings = false;
      needsGui = false;
      needsIme = false;
      needsScreen = false;
      needsDownload = false;
      setMessage(null);
    }
    // Runs whether or not anything was downloaded, so every call that passes the skipDownloads
    // check also checks the announcement.
    fetchAnnouncement();
  }

  /**
   * Before layoutScreen has run, only downloadDone is recorded, and layoutScreen then uses the
   * shortest tick of 10. Afterwards the timer is cancelled, the "..." status is painted and the
   * game is resumed.
   */
  private void finishSplash()
  {
    downloadDone = true;
    if (started) {
      if (finished)
        return;
      finished = true;
      if (refreshTimer != null)
        refreshTimer.cancel();
      repaintIfShown();
      CMidlet.resumeGame();
    }
  }

  private static String splashVersion()
  {
    // The stored splash header and the download path must both match this application property.
    return CMidlet.instance.getAppProperty("AppSplashVersion");
  }

  /**
   * Copies the measured canvas size into several DeviceInfo fields, loads the game resources,
   * marks the splash as started and schedules the tick that will end it.
   */
  private void layoutScreen()
  {
    int screenWidth = getWidth();
    DeviceInfo.canvasWidth = screenWidth;
    DeviceInfo.initialWidth = screenWidth;
    DeviceInfo.layoutWidthAdj = screenWidth;
    DeviceInfo.physicalWidth = screenWidth;
    int screenHeight = getHeight();
    DeviceInfo.canvasHeight = screenHeight;
    DeviceInfo.initialHeight = screenHeight;
    DeviceInfo.dimensionsState = screenHeight;
    DeviceInfo.marginA = screenHeight;
    DeviceInfo.hasPointer =
      hasPointerEvents() || hasPointerMotionEvents();
    DeviceInfo.doubleBuffered = isDoubleBuffered();
    CMidlet.loadResources();
    fullScreenPending = false;
    // From here on, onTick and finishSplash end the splash instead of laying it out again.
    started = true;
    ProgressUi.configure(1, 30000);
    if (downloadDone || splashReady)
    {
      int nextTick;
      // A splash already dismissed, or a quick start, skips the minimum display time.
      if (downloadDone || DataStore.quickStart) {
        nextTick = 10;
      } else {
        // Keep the splash visible for about a second after loading
        nextTick =
          1000 + (lastCheckTime - TextUtil.currentTimeInt());
        // For example, 400 elapsed since lastCheckTime gives 600. An elapsed 800 gives 200, under
        // 300, so downloadDone is set early. An elapsed 1500 gives -500, which is raised to 10.
        if (nextTick < 10)
          nextTick = 10;
        if (nextTick < 300)
          downloadDone = true;
      }
      refreshTimer =
        CallbackTimer.scheduleOnce(this, nextTick);
    }
    repaintIfShown();
  }

  /**
   * Decides the downloads from local state: no valid stored splash needs the screen, and outdated
   * GUI or IME data or unready strings each need their own step.
   */
  public final void loadResources()
  {
    loadSplashData();
    // Stamped after loadSplashData, so the display time counts from this point.
    lastCheckTime = TextUtil.currentTimeInt();
    needsScreen = splashData == null;
    needsGui = GuiResources.getInstance().isOutdated();
    needsIme = KeyMap.getInstance().isOutdated();
    needsStrings = StringManager.getInstance().isUnready();
    needsDownload = needsScreen || needsGui || needsIme || needsStrings;
  }

  private void releaseImages()
  {
    splashData = null;
    splashImage = null;
    splashImageWide = null;
  }

  protected final void keyPressed(int keyCode)
  {
    finishSplash();
    // Any key ends the splash, but only '#' also cancels the screen download.
    if (keyCode == KEY_POUND) {
      skipRequested = true;
      // Only the screen download has a connection here to cancel; the other steps see
      // skipRequested before they start.
      if (downloadConnection != null) {
        downloadConnection.cancel();
      }
    }
  }

  private void loadSplashData()
  {
    // Reads the splash from store 7, the store onConnectionDone rewrites; if the data is missing
    // or fails validation, both images are dropped and loadResources asks for the screen download.
    splashData = DataStore.readRecordQuiet(7, 0);
    if (!loadSplashImage()) {
      releaseImages();
    }
  }

  public final void onAction(TextField2 dialog, int commandId)
  {
    // Saves the notes that onMenuSelected may have put back before startup continues.
    DataStore.saveNotes();
    CMidlet.runStep();
  }

  protected final void paint(Graphics g)
  {
    int fontHeight;
    ShapePainter painter = new ShapePainter(g, getWidth(),
                                            getHeight());
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    // After a progress-only setProgress, the full redraw is skipped and only the stage line below
    // is drawn.
    if (!repaintPending)
    {
      TextRenderer font =
        GuiResources.getFont(26);
      fontHeight = font.getLineHeight() + 2;
      painter.setColor(0);
      painter.fillRect(0, 0, screenWidth, screenHeight);
      // The logo is centered, or sits 8 pixels from the right edge with anchor 8 on screens 640
      // wide or more without DeviceInfo.centeredLogo.
      int logoX = screenWidth / 2;
      int logoAnchor = 1;
      if (screenWidth >= 640 && !DeviceInfo.centeredLogo) {
        logoX = screenWidth - 8;
        logoAnchor = 8;
      }
      int logoAnchorFlags = logoAnchor;
      // Without a usable splash, or while downloads are pending, the title text is drawn a quarter
      // of the way down in place of the image.
      if (splashData == null || needsDownload) {
        painter.setColor(16777215);
        GuiResources.getFont(19)
          .drawString(painter, "RouteMate", logoX, screenHeight / 4,
                      logoAnchor | 0x10);
      } else {
        // The wide image is chosen only on screens narrower than 800 pixels; either one is drawn
        // at the screen center.
        Image splashToShow =
          (splashImageWide != null && screenWidth < 800)
          ? splashImageWide : splashImage;
        if (splashToShow != null) {
          painter.drawImage(splashToShow, screenWidth / 2,
                            screenHeight / 2, 3);
        }
      }
      String statusLabel;
      // Text 210 is shown once layout has run without a quick start, and text 200 otherwise.
      if (downloadDone && started) {
        statusLabel = "...";
      } else {
        statusLabel =
          StringManager.getText((started && !DataStore.quickStart) ?
                                             210 : 200);
      }
      painter.setColor(16777215);
      font.drawString(painter, statusLabel, 2, screenHeight - 2, 36);
      int statusWidth = font.measureString(statusLabel);
      int versionWidth = font.measureString(DeviceInfo.appVersion);
      painter.setColor(16777215);
      // For example, a status 150 wide and a version 90 wide on a 240 screen need 250, so the
      // version moves one line above the status at the left.
      if (statusWidth + versionWidth + 10 > screenWidth) {
        font.drawString(painter, DeviceInfo.appVersion, 2,
                                 screenHeight - 2 - fontHeight, 36);
      } else {
        font.drawString(painter, DeviceInfo.appVersion, screenWidth - 8, screenHeight - 2, 40);
      }
      // statusText takes precedence over the download message, which sits midway between the top
      // and the title row: (80 - 20) / 2 = 30 for height 320 and line height 20.
      if (statusText != null) {
        font.drawString(painter, statusText, 0, fontHeight, 20);
      } else if (messageText != null) {
        font.drawString(painter, messageText, logoX,
                        (screenHeight / 4 - fontHeight) / 2,
                        logoAnchorFlags | 0x10);
      }
      if (needsDownload) {
        int barWidth = screenWidth / 2;
        int barX = (screenWidth - barWidth) / 2;
        int barY = (screenHeight - 8) / 2;
        // For example, totalSteps 2, completedSteps 1 and 500 of 1000 bytes give 1500 of 2000, so
        // a 120 px bar on a 240 screen fills 90 px; progressMax 0 leaves it empty.
        int progressWidth =
          progressMax > 0 ? barWidth * progressValue / progressMax : 0;
        painter.setColor(255);
        painter.drawRect(barX, barY, barWidth, 8);
        painter.fillRect(barX, barY, progressWidth, 8);
      }
    }
    // The guard avoids division by zero. For example, stage 3 of 4 and width 240 give a 180 px
    // line.
    if (stageCount > 0)
    {
      painter.setColor(8421504);
      // fontHeight is reused here as the line's end x.
      fontHeight = stageIndex * screenWidth / stageCount;
      painter.drawLine(0, 0, fontHeight, 0);
    }
    repaintPending = false;
  }

  protected final void pointerPressed(int x, int y)
  {
    finishSplash();
  }

  public final void fetchNews()
  {
    // Check for news at most every six hours
    if (DataStore.newsEnabled &&
        (DataStore.noteKind == 0
         || TextUtil.currentTimeInt() - DataStore.noteKind >= 21600000))
    {
      newsState = 1;
      // The check time is stored before the request starts, so a failed request also waits out the
      // interval; newsTime keeps the stamp for onMenuSelected.
      DataStore.noteKind = TextUtil.currentTimeInt();
      newsTime = DataStore.noteKind;
      newsConnection =
        new Connection("http://www.routemate.example/rmnews/news_id.php",
                       null, false, this);
      newsConnection.start();
    }
  }

  public final void repaintIfShown()
  {
    if (isShown()) {
      repaint();
      serviceRepaints();
    }
  }

  public final void setStatusText(String text)
  {
    statusText = text;
    repaintIfShown();
  }

  public final void setProgress(int stage, int count)
  {
    stageIndex = stage;
    stageCount = count;
    // In progress-only mode, the repaint redraws just the stage line over the existing screen.
    if (DeviceInfo.progressOnly)
      repaintPending = true;
    repaintIfShown();
  }

  private void setMessage(String text)
  {
    messageText = text;
    repaintIfShown();
  }

  public final void onMenuSelected()
  {
    synchronized(this)
    {
      // Waits for the message request started by fetchAnnouncement, woken by the notifyAll in
      // onConnectionDone.
      if (newsState == 3)
      {
        try {
          wait();
        } catch (Throwable ex) { }
      }
    }
    if (newsState == 4 && newsBytes != null) {
      // A language picked at this start has read the stored news back (Navigator.reset ->
      // DataStore.initAll): the news fetched is put back, and kept when its dialog closes.
      DataStore.noteKind = newsTime;
      DataStore.noteText = newsMessage;
      DataStore.noteBytes = newsBytes;
      DataStore.showNoteDialog(this);
    } else {
      CMidlet.runStep();
    }
  }

  protected final void showNotify()
  {
    // Only the first showing starts the startup timer; later showings change nothing.
    if (!shownOnce) {
      refreshTimer = CallbackTimer.scheduleOnce(this, 100);
      shownOnce = true;
    }
  }

  private void fetchAnnouncement()
  {
    // A null newsMessage means no id text was received, so nothing is saved or fetched.
    if (newsMessage == null)
      return;
    // An empty id, or one equal to the stored noteText, means there is nothing new, so the notes
    // are only saved.
    if (newsMessage.length() == 0 ||
        (DataStore.noteText != null &&
         newsMessage.equals(DataStore.noteText))) {
      DataStore.saveNotes();
    } else {
      // The new id is stored before its message arrives, and state 3 makes onMenuSelected wait for
      // it.
      DataStore.noteText = newsMessage;
      newsState = 3;
      newsMsgConnection =
        new Connection("http://www.routemate.example/rmnews/news_msg.php",
                       null, false, this);
      newsMsgConnection.start();
    }
  }

  public final void onTick(Timer timer)
  {
    if (started) {
      finishSplash();
      return;
    }
    // On the first tick, a device flagged for full screen switches mode and waits 200 more before
    // layoutScreen reads getWidth and getHeight.
    if (!fullScreenPending && DeviceInfo.fullscreenFlag) {
      setFullScreenMode(true);
      fullScreenPending = true;
      repaintIfShown();
      refreshTimer =
        CallbackTimer.scheduleOnce(this, 200);
      return;
    }
    layoutScreen();
  }

  private boolean loadSplashImage()
  {
    // The first image starts right after the 54-byte header, with splashWidth as its size
    // argument; a nonzero splashWideWidth means a second image follows directly after it.
    if (splashData == null)
      return false;
    if (!isValidSplash(splashData))
      return false;
    splashImage =
      TextUtil.loadImage(splashData, 54, splashWidth);
    if (splashWideWidth != 0) {
      splashImageWide =
        TextUtil.loadImage(splashData, 54 + splashWidth,
                           splashWideWidth);
    }
    enableFlag = true;
    return true;
  }

  private boolean isValidSplash(byte[] data)
  {
    if (data == null)
      return false;
    if (data.length == 0)
      return false;
    if (data.length < 54)
      return false;
    // The first four bytes must match a fixed signature, and the next two must both be 1.
    if (data[0] != 71 || data[1] != 83 || data[2] != 80 || data[3] != 76)
      return false;
    if (data[4] != 1 || data[5] != 1)
      return false;
    String version;
    // The 8 characters from offset 6 must equal AppSplashVersion, so a new version rejects the
    // stored splash and leads to a screen download.
    if (!(version = TextUtil.decodeAscii(data, 6, 8)).equals(splashVersion()))
      return false;

    // The ints at offsets 14 and 18 are the sizes used by loadSplashImage; a zero second value
    // means there is no wide image.
    splashWidth = Connection.readInt(data, 14);
    splashWideWidth = Connection.readInt(data, 18);
    lastCheckTime = TextUtil.currentTimeInt();
    return true;
  }

  private void waitForNews()
  {
    synchronized(this)
    {
      // Only a running news id request blocks here; the wake-up comes from the notifyAll in
      // onConnectionDone.
      if (newsState == 1) {
        try {
          wait();
        } catch (Throwable ex) {
        }
      }
    }
  }

  public final void onConnectionDone(Connection conn, int error)
  {
    // A downloaded splash that validates replaces the contents of store 7, one that fails is
    // dropped, and store 7 is closed either way.
    if (conn == downloadConnection) {
      if (error == 0) {
        if (!loadSplashImage()) {
          splashData = null;
        } else {
          DataStore.deleteStore(7);
          DataStore.writeBytesRecord(7, 0, splashData);
        }
      }
      DataStore.closeStore(7);
    }
    if (conn == newsConnection) {
      // Error 10009 on the id request leaves an empty id, which fetchAnnouncement treats as no
      // news.
      if (error == 10009)
        newsMessage = "";
      newsState = 2;
    }
    if (conn == newsMsgConnection) {
      newsState = 4;
    }
    // notifyAll wakes any thread blocked in downloadPending, waitForNews or onMenuSelected,
    // whichever connection ended.
    synchronized(this)
    {
      notifyAll();
    }
  }

  public final int onConnectionData(Connection conn)
  {
    if (conn == downloadConnection) {
      // A null body makes the screen download report 10016 instead of 0.
      if ((splashData = conn.getData()) == null)
        return 10016;
    }
    if (conn == newsConnection) {
      newsMessage = conn.getText();
    }
    if (conn == newsMsgConnection) {
      // The message bytes are kept in newsBytes as well, so onMenuSelected can put them back if
      // DataStore is reloaded meanwhile.
      DataStore.noteBytes = conn.getData();
      newsBytes = DataStore.noteBytes;
    }
    return 0;
  }

  public final boolean onProgress(Connection conn, int bytesGot, int bytesTotal)
  {
    // News requests are left out so the bar tracks only the download steps; a totalLength of 0
    // leaves the values unchanged.
    if (conn != newsConnection && conn != newsMsgConnection)
    {
      if (conn.totalLength == 0)
        return true;
      progressValue =
        completedSteps * conn.totalLength + conn.receivedLength;
      progressMax = totalSteps * conn.totalLength;
      repaintIfShown();
    }
    return true;
  }

}
