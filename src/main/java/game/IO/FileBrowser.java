package game.IO;

import game.DataStore;
import game.DateTime;
import game.DeviceInfo;
import game.Navigator;
import game.StringManager;
import game.TextUtil;
import game.UI.Callback;
import game.UI.ListMenu;
import game.UI.MenuItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements Callback {
   /**
    * Set once in the static block from the system property, falling back to "/".
    */
   public static char SEPARATOR_CHAR;
   public static String SEPARATOR;
   /**
    * Property names asked, in index order, before the listed roots while searching for storage.
    */
   private static final String[] rootProperties;
   /**
    * Bit 1 opens for writing, bit 8 keeps existing content, bit 4 writes a byte order mark into a
    * new file, bit 2 opens for reading.
    */
   private int mode;
   private InputStream input;
   private OutputStream output;
   private FileConnection connection;
   private String target;
   private Callback listener;
   private ListMenu list;
   /**
    * Bit 1 hides ".." at the start path, bit 2 shows only folders and media files, bit 4 adds a
    * detail row per entry.
    */
   private int flags;
   private String currentPath;
   public boolean isDriveRoot;
   public boolean isRoot;
   /**
    * stat fills totalSize and freeSpace for folders; for a file totalSize holds its size and
    * freeSpace stays 0.
    */
   public long totalSize;
   public long freeSpace;
   public long lastModified;
   public boolean readable;
   public boolean writable;
   private int bytesTransferred;
   public static String rootFolder;
   private String parentPath;
   private String startPath;
   private int offset;
   private String label;
   private String title;
   /**
    * Makes the root search run once; a later call after a failed search returns null at once.
    */
   private static boolean rootsScanned;
   // the save dialog's state (file name and format) that getDefault hands out
   private static final FileBrowser defaultBrowser = new FileBrowser();

   public FileBrowser() {
   }

   private FileBrowser(String target, int mode) {
      this.target = target;
      this.mode = mode;
   }

   /**
    * True when the folder already existed or mkdir succeeded; false when the connection fails,
    * mkdir throws or close throws.
    */
   private static boolean createDirectory(String path) {
      FileConnection connection = connect(path);
      if (connection == null) {
         return false;
      } else {
         boolean created = false;

         try {
            if (!connection.exists()) {
               connection.mkdir();
            }

            created = true;
         } catch (Throwable e) {
         }

         try {
            connection.close();
            return created;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Example: "a.b/c" with "txt" gives "a.b/c.txt" because the dot lies before the last separator;
    * "x.TXT" stays as is since matching ignores case. Only the start of the suffix is compared, so
    * "x.txtold" is also left unchanged.
    */
   public static String withExtension(String path, String extension) {
      int separatorIndex = path.lastIndexOf(SEPARATOR_CHAR);
      if (separatorIndex < 0) {
         separatorIndex = 0;
      }

      int dotIndex = path.lastIndexOf('.');
      return dotIndex < 0 || dotIndex < separatorIndex
            || !path.regionMatches(true, dotIndex + 1, extension, 0, extension.length())
                  ? path + "." + extension
                  : path;
   }

   /**
    * Each stream is closed in its own try, so a failure on output still lets input and the
    * connection close.
    */
   public final void close() {
      try {
         if (this.output != null) {
            this.output.close();
         }
      } catch (Throwable e) {
      }

      try {
         if (this.input != null) {
            this.input.close();
         }
      } catch (Throwable e) {
      }

      try {
         if (this.connection != null) {
            this.connection.close();
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Id 100 goes up a level; 16001 reaches the listener as 16007; ids 200 to 9999 are entries.
    * Names holding a separator are folders and are entered, and files reach the listener as 16006
    * with their full path.
    */
   public final void accept(MenuItem item) {
      if (item.id == 100) {
         this.navigateTo(this.parentPath);
      } else {
         Callback callback;
         if (item.id == 16001) {
            if (this.listener == null) {
               return;
            }

            callback = this.listener;
            item = new MenuItem(16007);
         } else {
            if (item.id < 200 || item.id >= 10000) {
               return;
            }

            // At the roots level currentPath is null and the item text is already a full root.
            String path = this.currentPath != null ? this.currentPath + item.text : item.text;
            if (item.text.indexOf(SEPARATOR_CHAR) >= 0) {
               this.navigateTo(path);
               return;
            }

            if (this.listener == null) {
               return;
            }

            callback = this.listener;
            item = new MenuItem(16006, path);
         }

         callback.accept(item);
      }
   }

   /**
    * Returns null for a null path or when openStreams fails, in which case no streams are left
    * open.
    */
   public static FileBrowser open(String path, int mode) {
      if (path == null) {
         return null;
      } else {
         FileBrowser file = new FileBrowser(path, mode);
         if (!file.openStreams()) {
            return null;
         } else {
            return file;
         }
      }
   }

   public static FileBrowser getDefault() {
      return defaultBrowser;
   }

   private static boolean exists(String path) {
      FileConnection connection = connect(path);
      if (connection == null) {
         return false;
      } else {
         boolean exists = false;

         try {
            exists = connection.exists();
         } catch (Throwable e) {
         }

         try {
            connection.close();
            return exists;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Flushes first so bytes written but still buffered are counted; -1 when the size cannot be
    * read.
    */
   private int getSize() {
      this.flush();

      try {
         return (int)this.connection.fileSize();
      } catch (Throwable e) {
         return -1;
      }
   }

   private boolean flush() {
      try {
         if (this.output != null) {
            this.output.flush();
         }

         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   private static String describe(FileBrowser info) {
      // Folders show totals only when stat set isDriveRoot. Files show size, modification time and
      // R/W flags.
      if (info.isRoot) {
         if (!info.isDriveRoot) {
            return "";
         } else {
            return "total: " + TextUtil.formatSize((int)info.totalSize) + ", free: "
                  + TextUtil.formatSize((int)info.freeSpace);
         }
      } else {
         return TextUtil.formatSize((int)info.totalSize)
               + ", "
               + new DateTime(info.lastModified).formatDateTime()
               + "  "
               + (info.readable ? "R" : "")
               + (info.writable ? "W" : "");
      }
   }

   /**
    * A null path, the roots level, gives "System". Examples: "a/b/" gives "b", "a/b.txt" gives
    * "b.txt", and "b/" is returned whole because no earlier separator exists.
    */
   public static String getFileName(String path) {
      if (path == null) {
         return "System";
      } else {
         int lastIndex = path.lastIndexOf(SEPARATOR_CHAR);
         if (lastIndex < 0) {
            return path;
         } else if (lastIndex == path.length() - 1) {
            int previousIndex = path.lastIndexOf(SEPARATOR_CHAR, lastIndex - 1);
            return previousIndex < 0 ? path : path.substring(previousIndex + 1, lastIndex);
         } else {
            return path.substring(lastIndex + 1);
         }
      }
   }

   /**
    * Returns null only when the connection cannot be made; an exception while reading leaves the
    * remaining fields at their defaults.
    */
   private static FileBrowser stat(String path) {
      FileBrowser info = new FileBrowser();
      FileConnection connection = connect(path);
      if (connection == null) {
         return null;
      } else {
         try {
            if (connection.isDirectory()) {
               info.isDriveRoot = isDriveRootPath(path);
               info.isRoot = true;
               info.freeSpace = connection.availableSize();
               info.totalSize = connection.totalSize();
            } else {
               info.totalSize = connection.fileSize();
               connection.isHidden();
               info.lastModified = connection.lastModified();
            }

            info.readable = connection.canRead();
            info.writable = connection.canWrite();
         } catch (Throwable e) {
         }

         try {
            connection.close();
         } catch (Throwable e) {
         }

         return info;
      }
   }

   private static String describePath(String path) {
      FileBrowser info = stat(path);
      if (info == null) {
         return null;
      } else {
         return describe(info);
      }
   }

   /**
    * Returns null when no storage root can be found; the folder is created if missing and the file
    * name appended without checking that creation worked.
    */
   public static String getStoragePath(String folder, String fileName) {
      if (getStorageRoot() == null) {
         return null;
      } else {
         String directory = rootFolder + folder + SEPARATOR;
         createDirectory(directory);
         return directory + fileName;
      }
   }

   public static String getStorageRoot() {
      if (rootFolder == null) {
         long[] freeSpaces = new long[3];
         String[] candidates = new String[3];
         // A previous search already ran and found nothing.
         if (rootsScanned) {
            return null;
         }

         rootsScanned = true;
         // Without the file API, storage falls back to an "RS:" prefix, which is cached and
         // returned without any search.
         if (!DeviceInfo.fileApiFlag) {
            rootFolder = "RS:" + SEPARATOR;
            return rootFolder;
         }

         Navigator.beginBusy();
         String stored;
         // This model code gets a fixed folder under "fs", created at once.
         if (DeviceInfo.modelCode == 205) {
            stored = "fs" + SEPARATOR + "Nav4All" + SEPARATOR;
            createDirectory(stored);
         } else {
            stored = getRoot();
         }

         // The stored path wins only when it still exists, so a removed card makes the search run
         // again.
         if (stored != null && exists(stored)) {
            rootFolder = stored;
         } else {
            // Candidates are preferred in index order: an existing app folder first,
            // then one below "other(s)", then a readable and writable root.
            try {
               Enumeration roots = FileSystemRegistry.listRoots();

               // Indexes below the property count read properties, later ones take listed roots;
               // the loop ends early once slot 0 holds a drive-letter path.
               for (int i = 0; (i < rootProperties.length || roots.hasMoreElements())
                     && (candidates[0] == null || !isAbsolute(candidates[0])); ++i) {
                  String rootPath = i < rootProperties.length
                        ? getRootProperty(i)
                        : (String)roots.nextElement();
                  if (rootPath != null) {
                     String appPath = rootPath + "Nav4All" + SEPARATOR;
                     FileBrowser info = stat(rootPath);
                     if (info != null) {
                        if (!isAbsolute(rootPath)) {
                           // skip a root matching an already found drive with the same free space
                           int j;
                           // Example: root "/private/" with free space 5000 and a drive-letter
                           // candidate also at 5000 makes j stop below the length, and the root is
                           // skipped.
                           for (j = 0; j < candidates.length
                                 && (candidates[j] == null
                                       || freeSpaces[j] != info.freeSpace
                                       || !isAbsolute(candidates[j])); ++j) {
                           }

                           if (j < candidates.length) {
                              continue;
                           }
                        }

                        if (exists(appPath)) {
                           candidates[0] = appPath;
                           freeSpaces[0] = info.freeSpace;
                        }

                        // Slot 2 keeps the readable and writable root with the most free space; a
                        // 0 marks an empty slot, and a tie goes to the later root.
                        if ((freeSpaces[2] == 0L || freeSpaces[2] <= info.freeSpace)
                              && info.readable && info.writable) {
                           candidates[2] = appPath;
                           freeSpaces[2] = info.freeSpace;
                        }

                        String otherPath;
                        if (exists(rootPath + "other" + SEPARATOR)) {
                           otherPath = rootPath + "other" + SEPARATOR + "Nav4All" + SEPARATOR;
                        } else {
                           // Roots without an "other" or "others" folder end here and fill no slot
                           // 1.
                           if (!exists(rootPath + "others" + SEPARATOR)) {
                              continue;
                           }

                           otherPath = rootPath + "others" + SEPARATOR + "Nav4All" + SEPARATOR;
                        }

                        if (exists(otherPath)) {
                           candidates[0] = otherPath;
                           freeSpaces[0] = info.freeSpace;
                        }

                        // Slot 1 keeps the "other(s)" path on the root with the most free space,
                        // whether or not that path exists yet.
                        if (freeSpaces[1] == 0L || freeSpaces[1] <= info.freeSpace) {
                           candidates[1] = otherPath;
                           freeSpaces[1] = info.freeSpace;
                        }
                     }
                  }
               }
            } catch (Throwable e) {
            }

            // Walking down from index 2, the last non-null slot written is the lowest index, so
            // slot 0 beats 1 and 1 beats 2.
            for (int i = candidates.length - 1; i >= 0; --i) {
               if (candidates[i] != null) {
                  rootFolder = candidates[i];
               }
            }

            if (rootFolder == null) {
               // endBusy is called before this return too, so every beginBusy is matched.
               Navigator.endBusy();
               return null;
            }

            createDirectory(rootFolder);
            // Saved so getRoot can offer this path on the next run.
            DataStore.writeStringRecord(0, 16, rootFolder);
         }

         Navigator.endBusy();
      }

      return rootFolder;
   }

   /**
    * Examples: "a/b/c" gives "a/b/", "a/b/" gives "a/", while "a/" and "a/b" give null, the roots
    * level; a path with no separator is returned unchanged.
    */
   private static String getParentPath(String path) {
      if (path == null) {
         return null;
      } else {
         int lastIndex = path.lastIndexOf(SEPARATOR_CHAR);
         if (lastIndex < 0) {
            return path;
         } else {
            if (lastIndex == path.length() - 1) {
               lastIndex = path.lastIndexOf(SEPARATOR_CHAR, lastIndex - 1);
               if (lastIndex < 0) {
                  return null;
               }
            } else if (path.lastIndexOf(SEPARATOR_CHAR, lastIndex - 1) < 0) {
               return null;
            }

            return path.substring(0, lastIndex + 1);
         }
      }
   }

   private static String getRootProperty(int index) {
      String property = System.getProperty(rootProperties[index]);
      if (property == null) {
         return null;
      } else {
         if (property.startsWith("file:///")) {
            property = property.substring(8);
         }

         return property;
      }
   }

   /**
    * Before a search has set rootFolder, returns the path saved by an earlier run.
    */
   public static String getRoot() {
      if (rootFolder == null) {
         return DataStore.readStringField(0, 16);
      }

      return rootFolder;
   }

   private void navigateTo(String path) {
      this.currentPath = path;
      this.parentPath = getParentPath(path);
      this.refresh();
   }

   // true for paths such as "C:..."
   private static boolean isAbsolute(String path) {
      return path.indexOf(58) == 1;
   }

   /**
    * Looks for the extension, dot included, anywhere in the list, case-sensitively: "photo.png"
    * finds ".png", while "photo.PNG" is not found.
    */
   private static boolean hasExtension(String path, String extensions) {
      int dotIndex = path.lastIndexOf('.');
      if (dotIndex < 0) {
         return false;
      } else {
         String extension = path.substring(dotIndex);
         int found = extensions.indexOf(extension);
         return found >= 0;
      }
   }

   private static boolean isMediaFile(String path) {
      return hasExtension(
         path, ".dat.png.jpg.jpeg.gif.bmp.wav.mp3.aac.au.amr.3gp.3gpp.3ggp2.mp4.mpeg4.qcelp.avi.h263"
      );
   }

   /**
    * True when the only separator is the last character, as in "E:/"; "E:/maps/" gives false.
    */
   private static boolean isDriveRootPath(String path) {
      return path.indexOf(SEPARATOR_CHAR) == path.length() - 1;
   }

   /**
    * Folder entries, which hold a separator, always show.
    */
   private boolean isVisible(String name) {
      if (name.indexOf(SEPARATOR_CHAR) >= 0) {
         return true;
      } else if ((this.flags & 2) == 0) {
         return true;
      } else {
         return isMediaFile(name);
      }
   }

   /**
    * A null path lists the storage roots; the true argument also lists hidden entries. Null means
    * the listing failed.
    */
   private static Enumeration listFiles(String path) {
      if (path == null) {
         try {
            return FileSystemRegistry.listRoots();
         } catch (Throwable e) {
            return null;
         }
      } else {
         FileConnection connection = connect(path);
         if (connection == null) {
            return null;
         } else {
            Enumeration entries;
            try {
               entries = connection.list("*", true);
            } catch (Throwable e) {
               entries = null;
            }

            try {
               connection.close();
            } catch (Throwable e) {
            }

            return entries;
         }
      }
   }

   public static byte[] readAll(String path) {
      if (path == null) {
         return null;
      } else {
         // Mode 2 opens for reading only; a size error makes readRemaining return null.
         FileBrowser file = open(path, 2);
         if (file == null) {
            return null;
         } else {
            byte[] data = file.readRemaining();
            file.close();
            return data;
         }
      }
   }

   public final String getLabel() {
      return this.label;
   }

   public final int getOffset() {
      return this.offset;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final void setOffset(String name, int offset) {
      this.offset = offset;
   }

   public static boolean isSupported() {
      return DeviceInfo.fileApiFlag;
   }

   /**
    * The busy indicator covers only the connect call.
    */
   private boolean openStreams() {
      Navigator.beginBusy();
      this.connection = connect(this.target);
      Navigator.endBusy();
      if (this.connection == null) {
         return false;
      } else {
         if ((this.mode & 1) != 0) {
            // Without bit 8 an existing file is deleted first so writing starts from empty; with
            // it the output stream opens at the current size and appends.
            if ((this.mode & 8) == 0) {
               try {
                  if (this.connection.exists()) {
                     this.connection.delete();
                  }
               } catch (Throwable e) {
               }
            }

            try {
               if (!this.connection.exists()) {
                  this.connection.create();
               }
            } catch (Throwable e) {
            }

            long size = this.getSize();
            if (size < 0L) {
               size = 0L;
            }

            try {
               this.output = this.connection.openOutputStream(size);
            } catch (Throwable e) {
               this.close();
               return false;
            }

            // a new text file starts with a byte order mark
            if ((this.mode & 4) != 0 && size == 0L) {
               this.writeString("\ufeff");
            }
         }

         if ((this.mode & 2) != 0) {
            try {
               this.input = this.connection.openInputStream();
            } catch (Throwable e) {
               this.close();
               return false;
            }
         }

         return true;
      }
   }

   private static FileConnection connect(String path) {
      try {
         return (FileConnection)Connector.open("file:///" + path);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * read may return fewer bytes than asked, so the loop repeats until length bytes arrive; end of
    * stream before that gives false.
    */
   private boolean readInto(byte[] buffer, int offset, int length) {
      try {
         int n;
         for (int done = 0; done < length; done += n) {
            if ((n = this.input.read(buffer, offset + done, length - done)) < 0) {
               return false;
            }
         }
         this.bytesTransferred += length;
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * A negative length, such as getSize's -1, gives null before any buffer is made.
    */
   private byte[] readBytes(int offset, int length) {
      if (length < 0) {
         return null;
      } else {
         byte[] buffer = new byte[length];
         return !this.readInto(buffer, offset, length) ? null : buffer;
      }
   }

   private byte[] readRemaining() {
      return this.readBytes(0, this.getSize());
   }

   public static boolean writeFile(String path, byte[] data, int offset, int length) {
      if (path == null) {
         return false;
      } else {
         // Mode 1 without bit 8 replaces any existing file.
         FileBrowser file = open(path, 1);
         if (file == null) {
            return false;
         } else {
            boolean written = file.write(data, offset, length);
            file.close();
            return written;
         }
      }
   }

   public static void browse(String path) {
      (new FileBrowser()).initialize(path, null, 0, null);
   }

   public static void openBrowser(String path, String title, int flags, Callback listener) {
      (new FileBrowser()).initialize(path, title, flags, listener);
   }

   /**
    * One extra row per item is reserved when flag 4 asks for details.
    */
   private void initialize(String path, String title, int flags, Callback listener) {
      this.listener = listener;
      this.startPath = path;
      this.currentPath = path;
      this.title = title;
      this.flags = flags;
      this.parentPath = getParentPath(path);
      this.list = new ListMenu("", this);
      this.list.updateInputMode();
      this.list.setFlag(131201, true);
      this.list.setExtraRows((this.flags & 4) != 0 ? 1 : 0);
      this.refresh();
      this.list.show();
   }

   private void refresh() {
      this.list.setTitle(this.title == null ? getFileName(this.currentPath) : this.title, true, 0);
      this.list.setFooterText(this.currentPath);
      this.list.startMultiTap();
      // ".." is hidden at the roots level, and with flag 1 also at the start path, so browsing
      // cannot go above it.
      if (this.currentPath != null
            && ((this.flags & 1) == 0 || this.currentPath.length() > this.startPath.length())) {
         this.list.addMenuItem(new MenuItem(100, ".."));
      }

      Enumeration entries = listFiles(this.currentPath);
      if (entries == null) {
         this.list.addMenuItem(new MenuItem(118, StringManager.getText(664)));
      } else {
         int shown = 0;
         int index = 0;

         while (entries.hasMoreElements()) {
            String name = (String)entries.nextElement();
            if (this.isVisible(name) && shown < 9800) {
               // Ids use index, which counts hidden entries too, so ids can have gaps; shown stops
               // adding items after 9800.
               MenuItem item = this.list.addMenuItem(new MenuItem(200 + index, name));
               if ((this.flags & 4) != 0) {
                  item.detail = describePath(
                     this.currentPath == null ? name : this.currentPath + name
                  );
               }

               ++shown;
            }

            ++index;
         }

         if (shown == 0) {
            // Item 118 marks an empty or unreadable folder; accept ignores it since its id is
            // below 200.
            this.list.addMenuItem(new MenuItem(118));
         }
      }
   }

   /**
    * Returns false when the write throws, including when no output stream was opened.
    */
   public final boolean write(byte[] data, int offset, int length) {
      try {
         this.output.write(data, offset, length);
         this.bytesTransferred += length;
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   private boolean writeAll(byte[] data) {
      return this.write(data, 0, data.length);
   }

   public final boolean writeString(String text) {
      return this.writeAll(TextUtil.getUtf8Bytes(text));
   }

   static {
      // Runs before any path is built, so SEPARATOR_CHAR is ready for every helper.
      SEPARATOR = System.getProperty("file.separator");
      if (SEPARATOR == null || SEPARATOR.length() == 0) {
         SEPARATOR = "/";
      }

      SEPARATOR_CHAR = SEPARATOR.charAt(0);
      rootProperties = new String[]{
         "fileconn.dir.photos",
         "fileconn.dir.tones",
         "fileconn.dir.memorycard",
         "fileconn.dir.private"
      };
   }
}
