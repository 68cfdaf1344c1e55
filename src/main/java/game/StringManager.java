package game;

import game.IO.ConnectionListener;
import game.IO.Connection;
import game.UI.Callback;
import game.UI.CommandListener2;
import game.UI.ListMenu;
import game.UI.MenuItem;
import game.UI.TextField2;
import game.ADR.DamageReport;
import game.ADR.FeedbackInfo;
import game.ADR.MenuNode;
import game.ADR.Place;

public final class StringManager implements ConnectionListener, CommandListener2, Callback
{
    private int phraseCount;
    private int stringCount;
    private int entryCount;
    private int tableCount;
    private int itemCount;
    private int helpCount;
    private int groupCount;
    private String language;
    private String pendingLanguage;
    public static String appId;
    private String buildId;
    private boolean bundled;
    private boolean fallback;
    private boolean packed;
    private boolean compressed;
    private boolean unready = true;
    private boolean ready;
    private byte[] indexData;
    private byte[] data;
    private byte[] rawData;
    private boolean hasHelp;
    private boolean rightToLeft;
    private int[] offsets = new int[16];
    private int[] sizes = new int[16];
    private FeedbackInfo[] entries;
    private String[] stringCache;
    private char[][] helpCache;
    public MenuNode[] items;
    public MenuNode rootItem;
    public MenuNode[] remoteItems;
    public int remoteTime;
    private Place[] groups;
    private Connection downloader;
    private Connection helpDownloader;
    public static ListMenu helpMenu;
    private TextField2 dialog;
    private String pendingName;
    private boolean succeeded;
    private boolean inMenu;
    private boolean loading;
    private boolean dirty;
    private boolean fetching;
    private TextField2 progressDialog;
    private ConnectionListener listener;
    private int cachedId;
    private int cachedParent;
    private String cachedIdText, cachedText;
    private int cachedIdKey;
    private int cachedSub;
    private Object lock = new Object();
    private static StringManager instance;

    public StringManager() {
    }

    private void applyChoice(boolean paramBoolean)
    {
        DataStore.saveState = paramBoolean;
        DataStore.saveProfile();

        if (inMenu)
        {
            if (paramBoolean)
                CMidlet.runStep();
            else
                CMidlet.forceExit();
        }
    }

    public static boolean addHelpItems(ListMenu menuitem, int flags)
    {
        return getInstance().readItemRecords(menuitem, flags);
    }

    private boolean readItemRecords(ListMenu menu, int mask)
    {
        byte[] bs = readSection(5);
        if (bs == null)
        {
            return false;
        }

        MenuItem item;
        int pos = 0;
        try
        {
            for (int idx = 0; idx < helpCount; idx++)
            {
                int titleLen = bs[pos++] & 0xff;
                int labelLen = bs[pos++] & 0xff;
                int hintLen = bs[pos++] & 0xff;
                int targetId = bs[pos++] & 0xff;
                int sourceId = (bs[pos++] & 0xff) - 1;
                String title = TextUtil.decodeUtf8(bs, pos, titleLen);
                String label = TextUtil.decodeUtf8(bs, pos + titleLen, labelLen);
                String hint = TextUtil.decodeUtf8(bs, pos + titleLen + labelLen, hintLen);
                pos += titleLen + labelLen + hintLen;
                if ((targetId & mask) == 0)
                    continue;

                item = menu.addMenuItem(new MenuItem(9000 + idx, -1, label, sourceId, 2, title, targetId));
                item.detail = hint;
            }
        }
        catch (RuntimeException _ex)
        {
            return false;
        }
        return true;
    }

    private boolean scanStrings(boolean findFolder)
    {
        byte[] bs = readSection(4);
        if (bs == null)
        {
            return false;
        }
        int pos = 0;
        try
        {
            for (int idx = 0; idx < tableCount; idx++)
            {
                int titleLen = bs[pos++] & 0xff;
                int labelLen = bs[pos++] & 0xff;
                int sourceId = (bs[pos++] & 0xff) - 1;
                String title = TextUtil.decodeUtf8(bs, pos, titleLen);
                String label = TextUtil.decodeUtf8(bs, pos + titleLen, labelLen);
                pos += titleLen + labelLen;
                if (findFolder)
                {
                    if (pendingLanguage.equals(title))
                    {
                        pendingName = label;
                        return true;
                    }
                    continue;
                }
                helpMenu.addMenuItem(new MenuItem(9000 + idx, label, sourceId, 2, title));
            }
        }
        catch (RuntimeException _ex)
        {
            return false;
        }
        return true;
    }

    private void showUpdatePrompt()
    {
        inMenu = true;
        pendingLanguage = null;
        TextField2.createFromString(getText(161), getText(163), 1025, this);
    }

    public final void startUpdate()
    {
        if (hasExtraData() && !DataStore.saveState)
            showVersionDialog(true);
        else
            CMidlet.runStep();
    }

    public final void checkStartup()
    {
        if (!DataStore.exitFlag && DataStore.showStartup)
            TextField2.createFromString(getText(619), "", 1039, this);
        else
            CMidlet.runStep();
    }

    public final void accept(MenuItem menuItem)
    {
        if (menuItem.id >= 9000 && menuItem.id < 9999)
        {
            pendingName = menuItem.describe(true);
            pendingLanguage = (String) menuItem.data;
            if (pendingLanguage == null)
                return;
            if (!inMenu && language != null && pendingLanguage.equals(language))
            {
                TextField2.createFromString(new StringBuffer().append("\u0005").append(pendingName).append("\u0006\n").append(getText(147)).toString(), getText(163), 1025, this);
                return;
            }
            startDownload();
            return;
        }
        else
        {
            switch (menuItem.id)
            {
            case 160: // '\240'
                retryLoad();
                return;
            case 21: // '\025'
            case 16001:
                exitOrBack();
                break;
            default:
                break;
            }
            return;
        }
    }

    private void afterLoad(boolean paramBoolean)
    {
        if (succeeded)
        {
            if (paramBoolean)
                Navigator.reset(false);

            exitOrBack();
        }
        else
        {
            updateHelpMenuSelection();
        }
    }

    private void exitOrBack()
    {
        if (inMenu) {
            CMidlet.runStep();
        } else if (loading) {
            Navigator.refreshScreen();
        }
    }

    private void onDownloadDone(Connection connection, int errorCode)
    {
        StringBuffer msgBuf = new StringBuffer();

        succeeded = errorCode == 0;

        if (data == null)
            succeeded = false;

        listener = null;
        downloader = null;
        unready = fallback = bundled = false;

        if (fetching)
        {
            unready = !succeeded;
            fallback = true;
            synchronized (this)
            {
                notifyAll();
            }
            return;
        }

        if (!succeeded)
        {
            clearData();

            if (dirty)
                DataStore.deleteRecord(1, 1);

            initStrings();
            DataStore.closeStore(1);

            msgBuf.append("\u0005");
            msgBuf.append(pendingName);
            msgBuf.append("\u0006\n");

            if (errorCode == 10012)
            {
                msgBuf.append(Connection.errorText());
                TextField2.createStyled(msgBuf.toString(), 18, this);
            }
            else
            {
                if (errorCode == 10002)
                    msgBuf.append(getText(165));
                else if (errorCode == 10013)
                    msgBuf.append(getText(166));
                else
                {
                    msgBuf.append(getText(167));
                    msgBuf.append(":\n\n");
                    msgBuf.append(connection.getMessage());
                }

                TextField2.create(msgBuf.toString(), this);
            }
        }
        else
        {
            DataStore.closeStore(1);

            if (compressed)
                GuiResources.getInstance().load(this);

            scanStrings(true);

            msgBuf.append("\u0005");
            msgBuf.append(pendingName);
            msgBuf.append("\u0006\n");
            msgBuf.append(getText(168));
            TextField2.createFromString(msgBuf.toString(), getText(163), 768, this);
        }

        progressDialog.resetBlink();
        progressDialog = null;
    }

    private void onFetchDone(Connection connection, int errorCode)
    {
        TextField2.createFromString(errorCode != 0 ? connection.getMessage() : TextUtil.decodeUtf8(rawData, 0, rawData.length), null, 0, null);
    }

    public static FeedbackInfo[] getEntries()
    {
        return getInstance().entries;
    }

    public static String getEntryName(int id, boolean defaultName)
    {
        return getInstance().getEntryText(id, defaultName);
    }
    public static int getEntryValue(int paramInt)
    {
        return getInstance().lookupValue(paramInt);
    }
    private int lookupValue(int paramInt) {
        if (unready || !ready)
            return 0;
        int i = indexOfEntry(paramInt);
        return i < 0 ? 0 : entries[i].id;
    }
    public static int findEntryId(String paramString, boolean paramBoolean)
    {
        return getInstance().searchEntryId(paramString, paramBoolean);
    }
    private int searchEntryId(String paramString, boolean paramBoolean) {
        if (unready || !ready || paramString == null)
            return -1;
        paramString = paramString.toUpperCase();
        int i;
        if (paramBoolean)
        {
            for (i = 0; i < entries.length; i++)
            {
                if (entries[i].text.toUpperCase().equals(paramString))
                    return entries[i].count;
            }
            return -1;
        }
        for (i = 0; i < entries.length; i++)
        {
            if (entries[i].title.toUpperCase().equals(paramString))
                return entries[i].count;
        }
        return -1;
    }
    private int indexOfEntry(int paramInt) {
        if (unready || !ready)
            return -1;
        int i = 0;
        for (; i < entries.length; i++)
        {
            if (entries[i].count == paramInt)
                return i;
        }
        return -1;
    }
    public static FeedbackInfo getEntry(int paramInt)
    {
        return getInstance().getEntryDetails(paramInt);
    }
    private String getEntryText(int paramInt, boolean paramBoolean) {
        if (unready)
            return "??";
        int i = indexOfEntry(paramInt);
        if (i < 0)
            return "??";
        if (paramBoolean)
            return entries[i].text;
        return entries[i].title;
    }
    private String readVersion()
    {
        byte[] arrayOfByte = readSection(8);
        if (arrayOfByte == null)
            return "";
        return TextUtil.decodeUtf8(arrayOfByte, 0, arrayOfByte.length);
    }
    private static String getStringsVersion()
    {
        return CMidlet.instance.getAppProperty("AppStringsVersion");
    }
    public static char[] getHelpText(int paramInt, boolean paramBoolean)
    {
        return getInstance().loadHelpText(paramInt);
    }
    private char[] loadHelpText(int paramInt) {
        if (unready || !ready)
            return null;
        if (paramInt < 1 || paramInt > stringCount)
            return null;
        int i = paramInt - 1;
        char[] help = helpCache == null ? null : helpCache[i];
        if (help != null)
            return help;
        synchronized (lock)
        {
            try
            {
                byte[] arrayOfByte = readSection(1);
                if (arrayOfByte == null)
                    return null;
                byte[] slice = null;
                String s = null;
                int o = 0;
                int l = 0;

                // a missing text falls back to help text 14 once
                for (int k = 0; k < 2; k++)
                {
                    if (i >= 0 && i < stringCount)
                    {
                        l = Connection.readShort(arrayOfByte, 2 * i);
                        if (packed)
                        {
                            int m = l / 1024;
                            o = l % 1024;
                            slice = readSection(48 + m);
                            if (slice == null)
                                return null;
                        }
                        else
                        {
                            o = l + 2 * stringCount;
                            slice = arrayOfByte;
                        }
                        l = 0;
                        while ((o + l < slice.length) && (slice[(o + l)] != 0))
                            l++;
                    }
                    if (l != 0)
                        break;
                    if ((k != 0) || (paramInt == 14))
                        return new StringBuffer().append("HelpID: ").append(paramInt).toString().toCharArray();
                    i = 13;
                }
                s = TextUtil.decodeUtf8(slice, o, l);
                help = s.toCharArray();
                helpCache[i] = help;
                return help;
            } catch (Throwable localThrowable) {
            }
            return null;
        }
    }
    public static MenuNode getItem(int paramInt)
    {
        return getInstance().findItem(paramInt);
    }
    private int findItemIndex(int paramInt) {
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (items[i].id == paramInt)
                    return i;
            }
            return -1;
        }
        return -1;
    }
    public static MenuNode[] getItems()
    {
        return getInstance().listItems();
    }
    public static int getItemGroup(int paramInt)
    {
        return getInstance().resolveGroup(paramInt);
    }
    private int resolveGroup(int paramInt) {
        int i = -1;
        int j;
        if (paramInt == 0)
            return -1;
        if (cachedId == paramInt)
            return cachedParent;
        if (loadItems())
        {
            j = findItemIndex(paramInt);
            if (j >= 0)
                i = items[j].slot;
        }
        cachedId = paramInt;
        cachedParent = i;
        return i;
    }
    public static String getItemName(int paramInt)
    {
        return getInstance().resolveItemName(paramInt);
    }
    private String resolveItemName(int paramInt) {
        if (paramInt == 0)
            return "";
        if (cachedIdKey == paramInt && cachedIdText != null)
            return cachedIdText;
        int j;
        String s = !loadItems() ? "" : (j = findItemIndex(paramInt)) < 0 ? new StringBuffer().append("(").append(paramInt).append(")").toString() : items[j].label;
        cachedIdKey = paramInt;
        cachedSub = 0;
        cachedIdText = s;
        return s;
    }
    private MenuNode[] listItems()
    {
        if (!loadItems())
            return null;
        return items;
    }
    private MenuNode findItem(int paramInt) {
        if (!loadItems())
            return null;
        int i = findItemIndex(paramInt);
        if (i < 0)
            return null;
        return items[i];
    }
    public static String getFieldText(int paramInt1, int paramInt2)
    {
        return getInstance().resolveFieldText(paramInt1, paramInt2);
    }
    private String resolveFieldText(int paramInt1, int paramInt2) {
        if (paramInt1 == 0 || paramInt2 == 0)
            return "";
        if (cachedIdKey == paramInt1 && cachedSub == paramInt2)
            return cachedText;
        String s = null;
        if (loadItems())
        {
            MenuNode menuNode = loadItem(paramInt1);
            if (menuNode == null) {
                s = new StringBuffer().append("(").append(paramInt1).append(",").append(paramInt2).append(")").toString();
            } else {
                int k = menuNode.indexOfId(paramInt2);
                if (k < 0) {
                    s = new StringBuffer().append("(").append(paramInt1).append(",").append(paramInt2).append(")").toString();
                } else {
                    s = menuNode.children[k].label;
                }
            }
        }
        else
        {
            s = "";
        }
        cachedIdKey = paramInt1;
        cachedIdText = null;
        cachedSub = paramInt2;
        cachedText = s;
        return s;
    }
    public static String getPhrase(int paramInt1, int paramInt2, boolean paramBoolean)
    {
        return getInstance().findPhrase(paramInt1, paramInt2);
    }
    private String findPhrase(int paramInt1, int paramInt2) {
        if (unready || !ready)
            return "";
        FeedbackInfo j = getEntryDetails(paramInt1);
        if (j == null)
            return "";
        for (int i = 0; i < j.ranks.length; i++)
        {
            if (j.ranks[i] == paramInt2) {
                return j.tags[i];
            }
        }
        return "";
    }
    private FeedbackInfo getEntryDetails(int paramInt) {
        int i = indexOfEntry(paramInt);
        if (i < 0)
            return null;
        FeedbackInfo j = entries[i];
        if (j.tags != null)
            return j;
        int k = j.total;
        int m = j.score;

        j.tags = new String[m];
        j.ranks = new int[m];
        j.sizes = new int[m];
        if (m <= 0)
            return j;
        byte[] bs = readSection(2);
        if (bs == null)
        {
            j.tags = null;
            return null;
        }
        try
        {
            for (i = 0; i < m; i++)
            {
                int rank = bs[(k++)] & 0xff;
                int n = bs[(k++)] & 0xff;
                String str = TextUtil.decodeUtf8(bs, k, n);
                k += n;
                j.tags[i] = str;
                j.ranks[i] = rank;
                j.sizes[i] = -1;
            }
        }
        catch (RuntimeException _ex)
        {
            j.tags = null;
            return null;
        }
        return j;
    }
    private static String getLanguageName()
    {
        return DataStore.readStringField(1, 0);
    }
    public static String getText(int idx)
    {
        return getInstance().readString(idx);
    }
    public static String getBuildId()
    {
        return getInstance().buildId;
    }
    public static synchronized StringManager getInstance()
    {
        if (instance == null)
            instance = new StringManager();
        return instance;
    }
    private String readString(int paramInt) {
        if (unready || !ready)
            return "";

        if (paramInt == 11111)
            paramInt = 13;

        if (--paramInt < 0 || paramInt >= phraseCount)
            return "";
        if (stringCache == null)
            return "";
        String slice = stringCache[paramInt];
        if (slice != null)
            return slice;
        synchronized (lock)
        {
            try
            {
                byte[] slot = null;
                int off = Connection.readShort(indexData, 3 * paramInt);
                int k = Connection.readByte(indexData, 3 * paramInt + 2);
                if (packed)
                {
                    int i = off / 1024;
                    off %= 1024;
                    slot = readSection(16 + i);
                    if (slot == null)
                        return null;
                }
                else
                {
                    off += 3 * phraseCount;
                    slot = indexData;
                }
                // length 255 means the text is zero-terminated
                if (k == 255)
                {
                    k = 0;
                    while (slot[(off + k)] != 0)
                        k++;
                }
                slice = TextUtil.decodeUtf8(slot, off, k);
                stringCache[paramInt] = slice;
                return slice;
            }
            catch (Throwable localThrowable)
            {
            }
            return "---";
        }
    }
    public static MenuNode getItemById(int paramInt)
    {
        return getInstance().loadItem(paramInt);
    }
    private MenuNode loadItem(int paramInt) {
        System.out.println("p-1");
        MenuNode m2;
        if ((paramInt == 255) && (rootItem != null))
            return rootItem;
        if (!loadItems())
            return null;
        System.out.println("p-2");
        int p = findItemIndex(paramInt);
        if (p < 0)
            return null;
        System.out.println("p-3");
        MenuNode m1 = items[p];

        if (m1.children == null)
        {
            MenuNode m3;
            if (paramInt == 9999)
            {
                if (remoteItems == null)
                    return null;
                m1.childCount = remoteItems.length;
                m1.children = new MenuNode[m1.childCount];
                for (int i = 0; i < m1.childCount; i++)
                {
                    m3 = m1.children[i] = remoteItems[i];
                    m3.parent = m1;
                }
            } else if (paramInt == 9998) {
                m1.children = DamageReport.createCauses();
                m1.childCount = m1.children.length;
                for (int i = 0; i < m1.childCount; i++)
                {
                    m1.children[i].parent = m1;
                }
            } else {
                m1.children = new MenuNode[m1.childCount];
                try
                {
                    if (m1.childCount > 0)
                    {
                        int j = 0;
                        for (int k = 0; k < items.length; k++)
                        {
                            m2 = null;
                            if (m1.expanded)
                            {
                                if ((k == p) || (items[k].pageNumber != m1.id)) continue;
                                m2 = items[k];
                            }
                            else
                            {
                                if (k > 0)
                                    break;
                                m2 = m1;
                            }
                            int i1 = m2.pageSize;
                            byte[] arrayOfByte = readSection(6);
                            if (arrayOfByte == null)
                                return null;
                            for (int i2 = 0; i2 < m2.childCount; i2++)
                            {
                                MenuNode m4 = m1.children[(j++)] = new MenuNode();
                                m4.parent = m2;
                                m4.id = Connection.readShort(arrayOfByte, i1);
                                i1 += 2;
                                int i3 = arrayOfByte[(i1++)] & 0xff;
                                m4.slot = ((arrayOfByte[(i1++)] & 0xff) - 1);
                                m4.label = TextUtil.decodeUtf8(arrayOfByte, i1, i3);
                                i1 += i3;
                            }
                        }
                    }
                }
                catch (RuntimeException _ex)
                {
                    m1.children = null;
                    return null;
                }

                if (m1.expanded)
                {
                    for (int k = 0; k < m1.childCount; k++)
                        for (int i2 = k + 1; i2 < m1.childCount; i2++)
                        {
                            if (m1.children[k].label.compareTo(m1.children[i2].label) > 0)
                            {
                                MenuNode m5 = m1.children[k];
                                m1.children[k] = m1.children[i2];
                                m1.children[i2] = m5;
                            }
                        }
                    // equal labels get their parent's label appended
                    for (int k = 0; k < m1.childCount; )
                    {
                        int i2 = k + 1;
                        while ((i2 < m1.childCount) && (m1.children[k].label.equals(m1.children[i2].label)))
                            i2++;
                        if (i2 - k > 1)
                        {
                            for (int i3 = k; i3 < i2; i3++)
                            {
                                StringBuffer sb = new StringBuffer();
                                m1.children[i3].label = (sb.append(m1.children[i3].label).append(" (").append(m1.children[i3].parent.label).append(")").toString());
                            }
                        }
                        k = i2;
                    }
                }
            }
        }
        if (paramInt == 255)
            rootItem = m1;
        return m1;
    }
    public static Place[] getGroups()
    {
        return getInstance().loadGroups();
    }
    private Place[] loadGroups() {
        if (groups != null)
            return groups;
        byte[] arrayOfByte = readSection(7);
        if (arrayOfByte == null)
            return null;
        Place[] arrayOfPlace = new Place[groupCount];
        int i = 0;
        try
        {
            for (int j = 0; j < groupCount; j++)
            {
                arrayOfPlace[j] = new Place();
                arrayOfPlace[j].kindCode = (arrayOfByte[(i++)] & 0xff);

                int k = Connection.readInt(arrayOfByte, i);
                i += 4;
                int m = Connection.readInt(arrayOfByte, i);
                i += 4;
                int n = arrayOfByte[(i++)] & 0xff;
                int i1 = arrayOfByte[(i++)] & 0xff;
                int i2 = arrayOfByte[(i++)] & 0xff;
                int i3 = arrayOfByte[(i++)] & 0xff;

                arrayOfPlace[j].position.setOffsets(k, m);
                arrayOfPlace[j].profiles = TextUtil.decodeUtf8(arrayOfByte, i, n);
                i += n;
                arrayOfPlace[j].street = TextUtil.decodeUtf8(arrayOfByte, i, i1);
                i += i1;
                arrayOfPlace[j].city = TextUtil.decodeUtf8(arrayOfByte, i, i2);
                i += i2;
                arrayOfPlace[j].phone = TextUtil.decodeUtf8(arrayOfByte, i, i3);
                i += i3;
                arrayOfPlace[j].pocketPcFlag = 9;
            }
        }
        catch (RuntimeException _ex)
        {
            return null;
        }
        groups = arrayOfPlace;
        return arrayOfPlace;
    }
    public static boolean isUnloaded()
    {
        return getInstance().unready;
    }
    private boolean hasExtraData() {
        boolean hasExtra = (sizes[8] > 0) ? true : false;
        return hasExtra;
    }
    public static boolean isRemoteFresh()
    {
        return getInstance().checkRemoteFresh();
    }
    private boolean checkRemoteFresh() {
        if (remoteItems == null)
            return false;
        int fresh = TextUtil.currentTimeInt() - remoteTime;
        if (fresh >= 3600000)
            return false;
        return true;
    }
    public static boolean hasGroups()
    {
        if (getInstance().groupCount > 0)
        {
            return true;
        }
        return false;
    }
    public static void initialize()
    {
        getInstance().initStrings();
    }
    public final void onUpdateCheck()
    {
        String s = getLanguageName();
        if (!bundled && fallback && (s == null || !s.equals("default")))
            showUpdatePrompt();
        else
            CMidlet.runStep();
    }

    private void clearData()
    {
        data = null;
    }
    /** Set by flag 0x40 of the strings header: the texts read from right to left. */
    public static boolean isRightToLeft()
    {
        return getInstance().rightToLeft;
    }
    public static boolean isHelpAvailable()
    {
        return getInstance().hasHelp;
    }
    private boolean loadLanguage() {
        language = DataStore.readStringField(1, 0);
        data = DataStore.readRecordQuiet(1, 1);
        packed = false;
        if ((language != null) && (language.equals("default")))
            data = null;
        if (!parseStrings())
        {
            clearData();
        }

        if (data != null)
            return true;
        return false;
    }
    private byte[] readSection(int paraInt) {
        if (data == null)
            return null;
        // a complete file in memory holds all sections; otherwise they are stored in slots
        if (data.length > 76)
        {
            if (paraInt < 0 || paraInt >= offsets.length || offsets[paraInt] + sizes[paraInt] > data.length)
                return null;
            return TextUtil.copyBytes(data, offsets[paraInt], sizes[paraInt]);
        }
        if (paraInt >= 48)
        {
            return DataStore.readRecordQuiet(3, paraInt - 48);
        }
        if (paraInt >= 16)
        {
            return DataStore.readRecordQuiet(2, paraInt - 16);
        }
        return DataStore.readRecordQuiet(1, 3 + paraInt);
    }

    private boolean initStrings()
    {
        unready = fallback = bundled = false;

        if (!loadAppStrings())
        {
            if (!loadLanguage())
            {
                if (!loadDefaultStrings())
                    unready = true;
                else
                    fallback = true;
            }
        }
        else
            bundled = true;

        if (!unready)
            return true;
        return false;
    }

    private boolean loadDefaultStrings()
    {
        data = Connection.readResource("/res/strings.dat");
        language = "default";
        packed = false;
        if (!parseStrings())
        {
            clearData();
        }
        if (data != null)
            return true;
        return false;
    }
    private boolean loadAppStrings() {
        String str = CMidlet.instance.getAppProperty("AppStringFile");
        if ((str == null) || (str.length() == 0) || (str.equals("null")))
            return false;
        str = new StringBuffer().append("/n4adata/strings_").append(getStringsVersion()).append("/").append(str).toString();
        Connection conn = new Connection(str, null, false, null);
        if (!conn.isOk())
        {
            System.out.println("error getting stringdata");
            CMidlet.forceExit();
            return false;
        }
        data = conn.payload;
        language = "default";
        packed = false;
        if (!parseStrings())
            clearData();
        if (data != null)
            return true;
        return false;
    }
    public final void onAction(TextField2 msgbox, int action)
    {
        switch (action)
        {
        case 8: // '\b'
            applyChoice(true);
            return;
        case 20: // '\024'
            afterLoad(true);
            return;
        case 21: // '\025'
            if (msgbox == dialog)
            {
                applyChoice(false);
                return;
            }
            if (downloader != null)
            {
                downloader.cancel();
                return;
            }
            break;
        case 22: // '\026'
            if (pendingLanguage != null)
                startDownload();
            else
            {
                showHelpMenu();
            }
            return;
        case 23: // '\027'
            if (pendingLanguage != null)
                return;
            succeeded = true;
            afterLoad(false);
            return;
        case 652:
            exitWithCode(0);
            return;
        case 653:
            exitWithCode(1);
            return;
        case 2: // '\002'
            CMidlet.forceExit();
            return;
        default:
            break;
        }
    }

    public final boolean isUnready()
    {
        return unready;
    }

    private boolean loadItems()
    {
        if (items != null)
            return true;
        if (unready || !ready)
            return false;
        CMidlet.collectGarbage();
        items = new MenuNode[itemCount + (DataStore.devBuild ? 2 : 0)];
        byte[] table = readSection(6);

        if (table == null)
        {
            items = null;
            return false;
        }

        MenuNode m;
        int pos = 0;

        int i = 0;
        try
        {
            for (i = 0; i < itemCount; i++)
            {
                items[i] = new MenuNode();
                m = items[i];
                m.id = (table[(pos++)] & 0xff);
                m.pageNumber = (table[(pos++)] & 0xff);
                int sz = table[(pos++)] & 0xff;
                m.childCount = Connection.readShort(table, pos);
                pos += 2;
                m.slot = ((table[(pos++)] & 0xff) - 1);
                m.label = TextUtil.decodeUtf8(table, pos, sz);
                m.expanded = MenuNode.isPublic(m.id);
                if (items[i].expanded)
                    m.label = (new StringBuffer().append(m.label).append(" *").toString());
                pos += sz;
                m.pageSize = pos;
                // skip the child records
                for (int k = 0; k < m.childCount; k++)
                {
                    pos += 4 + (table[(pos + 2)] & 0xff);
                }
            }
        }
        catch (RuntimeException _ex)
        {
            items = null;
            return false;
        }

        MenuNode n;

        if (DataStore.devBuild)
        {
            items[i++] = n = new MenuNode();
            n.id = 9999;
            n.label = getText(415);
            n.slot = -1;
            items[i] = n = new MenuNode();
            n.id = 9998;
            n.label = "Melding feedback";
            n.slot = -1;
        }

        for (int idx = 0; idx < items.length; idx++)
            if (items[idx].expanded)
            {
                int childCount = 0;
                for (int j = 0; j < items.length; j++)
                    if (items[idx].id == items[j].pageNumber)
                        childCount += items[j].childCount;
                items[idx].childCount = childCount;
            }

        DataStore.loadMenuState(items);
        return true;
    }
    private boolean loadEntries() {
        entries = new FeedbackInfo[entryCount];
        byte[] arrayOfByte = readSection(3);
        if (arrayOfByte == null)
            return false;
        int i = 0;
        for (int j = 0; j < entryCount; j++)
        {
            entries[j] = new FeedbackInfo();
            entries[j].count = (arrayOfByte[(i++)] & 0xff);
            entries[j].id = (arrayOfByte[(i++)] & 0xff);
            entries[j].total = Connection.readShort(arrayOfByte, i);
            i += 2;
            entries[j].score = (arrayOfByte[(i++)] & 0xff);
            int k = arrayOfByte[(i++)] & 0xff;
            int m = arrayOfByte[(i++)] & 0xff;
            entries[j].kind = ((arrayOfByte[(i++)] & 0xff) - 1);
            entries[j].title = TextUtil.decodeUtf8(arrayOfByte, i, k);
            i += k;
            entries[j].text = TextUtil.decodeUtf8(arrayOfByte, i, m);
            i += m;
        }
        return true;
    }

    private int loadPackage(Connection conn)
    {
        int r = 0;
        byte[] buf = null;
        int maxSize = 0;
        int sz = 0;

        if ((buf = conn.readBytes(76)) == null)
            return 10016;

        if (!validateHeader(buf))
            return 10014;

        data = buf;
        packed = false;
        loading = true;
        if (!applyLanguage(pendingLanguage))
            return 10013;
        dirty = true;

        compressed = GuiResources.getInstance().isOutdated();
        for (int i = 0; i < sizes.length; i++)
            if (maxSize < sizes[i])
                maxSize = sizes[i];

        CMidlet.collectGarbage();
        try
        {
            buf = new byte[maxSize];
        }
        catch (Throwable _ex)
        {
            r = 10015;
        }
        for (int i = 0; (i < sizes.length) && (r == 0); i++)
        {
            sz = sizes[i];
            if (!conn.readFully(buf, 0, sz))
            {
                r = 10016;
                break;
            }
            conn.advance();
            if (!writeSection(i, buf, 0, sz))
            {
                r = 10013;
                break;
            }
        }

        if ((r == 0) && (!parseStrings()))
            r = -1;

        return r;
    }
    private int readHelpFile(Connection paramConnection) {
        rawData = paramConnection.getData();
        if (rawData == null)
            return 10016;
        return 0;
    }
    private boolean onDataChunk(Connection paramConnection, int i, int j) {
        if (fetching)
            return listener.onProgress(paramConnection, i, j);
        int k;
        int m;
        if (compressed)
        {
            if (paramConnection.totalLength == 0)
                return true;
            if (downloader != null)
            {
                k = paramConnection.receivedLength;
                m = 2 * paramConnection.totalLength;
            }
            else
            {
                k = paramConnection.totalLength + paramConnection.receivedLength;
                m = 2 * paramConnection.totalLength;
            }
        }
        else
        {
            k = paramConnection.receivedLength;
            m = paramConnection.totalLength;
        }
        progressDialog.setProgress(k, m);
        return true;
    }
    private void retryLoad() {
        if (!loadDefaultStrings()) {
            return;
        }
        applyLanguage(language);
        loading = true;
        succeeded = true;
        afterLoad(true);
    }
    private static void exitWithCode(int paramInt) {
        DataStore.exitFlag = true;
        DataStore.exitCode = paramInt;
        DataStore.saveProfile();
        CMidlet.runStep();
    }
    public static void setItems(MenuNode[] paramArrayOfMenuNode)
    {
        getInstance().setRemoteItems(paramArrayOfMenuNode);
    }
    private void setRemoteItems(MenuNode[] paramArrayOfMenuNode) {
        remoteItems = paramArrayOfMenuNode;
        remoteTime = TextUtil.currentTimeInt();
        int i = findItemIndex(9999);
        if (i >= 0)
        {
            items[i].children = null;
            items[i].childCount = (paramArrayOfMenuNode == null ? 0 : paramArrayOfMenuNode.length);
        }
    }
    public static void showVersion()
    {
        getInstance().showVersionDialog(false);
    }
    private void showVersionDialog(boolean paramBoolean) {
        inMenu = paramBoolean;
        dialog = TextField2.createFromString(readVersion(), "", 71303181, this);
    }

    private void showHelpMenu()
    {
        if (helpMenu == null)
        {
            helpMenu = new ListMenu(301, this);
            helpMenu.setFlag(37748737, true);
            helpMenu.updateInputMode();
            helpMenu.setIconSet(GuiResources.getFrame0(), true);
            helpMenu.addMenuItem(new MenuItem(160, 2));
            scanStrings(false);
        }
        helpMenu.insertSelectedChar();
        updateHelpMenuSelection();
        helpMenu.setFlag(4, !inMenu);
        helpMenu.show();
    }
    public static boolean checkHelpUrl(String paramString)
    {
        return Connection.isReachable(new StringBuffer().append("http://www.mapsupport.example/help/").append(paramString).toString(), 2);
    }
    public static void fetchHelp(String paramString)
    {
        getInstance().startHelpFetch(paramString);
    }
    private void startHelpFetch(String paramString) {
        progressDialog = TextField2.createFromString("Getting help...", null, 17827330, this);
        helpDownloader = new Connection(new StringBuffer().append("http://www.mapsupport.example/help/").append(paramString).toString(), null, false, this);
        helpDownloader.start();
    }
    public static boolean checkNews()
    {
        return Connection.isReachable("http://www.mapsupport.example/news/index.php", 2);
    }
    private void startDownload() {
        StringBuffer sb = new StringBuffer();
        compressed = false;
        dirty = false;
        if (!fetching)
            progressDialog = TextField2.createFromString(new StringBuffer().append("\u0005").append(pendingName).append("\u0006\n").append(getText(164)).toString(), getText(204), 17827330, this);
        sb.append("/n4adata/strings_");
        sb.append(getStringsVersion());
        sb.append("/");
        sb.append(pendingLanguage);
        sb.append(".dat");
        downloader = new Connection(sb.toString(), null, false, this);
        downloader.enableProgress();
        downloader.start();
    }
    public final void loadWithListener(ConnectionListener paramConnectionListener)
    {
        StringBuffer sb = new StringBuffer();
        listener = paramConnectionListener;
        fetching = true;
        pendingLanguage = "default";
        synchronized (this)
        {
            startDownload();
            try
            {
                wait();
            }
            catch (Throwable _ex)
            {
            }
        }
        fetching = false;
    }
    private boolean applyLanguage(String langName)
    {
        DataStore.deleteStore(1);
        if (!DataStore.writeStringRecord(1, 0, langName))
            return false;
        if (langName.equals("default")) {
            DataStore.deleteRecord(1, 1);
        } else {
            if (!DataStore.writeBytesRecord(1, 1, data))
                return false;
        }
        language = langName;
        return true;
    }
    private static boolean writeSection(int slot, byte[] data, int offset, int len)
    {
        if (data == null)
            return false;
        if (slot >= 48)
        {
            return DataStore.writeBytes(3, slot - 48, data, offset, len);
        }
        if (slot >= 16)
        {
            return DataStore.writeBytes(2, slot - 16, data, offset, len);
        }
        return DataStore.writeBytes(1, 3 + slot, data, offset, len);
    }
    private void updateHelpMenuSelection() {
        if (helpMenu == null)
        {
            return;
        }
        String langName = getLanguageName();
        int id = (langName == null) || (langName.equals("default")) ? 160 : helpMenu.indexOfData(langName);
        helpMenu.selectItemById(id, true);
    }
    public final void onResume()
    {
        if ((downloader != null) && (progressDialog != null))
        {
            progressDialog.deleteOrClear();
            return;
        }
        inMenu = loading = false;
        showHelpMenu();
    }
    private boolean parseStrings() {
        if (data == null)
            return false;
        ready = false;
        if (!validateHeader(data))
            return false;
        stringCache = new String[phraseCount];
        helpCache = new char[stringCount][];
        indexData = readSection(0);
        if (indexData == null)
            return false;
        groups = null;
        items = null;
        rootItem = null;
        cachedIdKey = 0;
        cachedSub = 0;
        cachedId = 0;
        try
        {
            if (!loadEntries())
                return false;
        }
        catch (Throwable _ex)
        {
            return false;
        }
        ready = true;
        return true;
    }
    private boolean validateHeader(byte[] data)
    {
        if (data == null)
        {
            return false;
        }
        if (data.length < 76)
        {
            return false;
        }
        // magic "GSTR" followed by the format version
        if ((data[0] != 71) || (data[1] != 83) || (data[2] != 84) || (data[3] != 82))
        {
            return false;
        }
        if ((data[4] != 24) || (data[5] != 1))
        {
            return false;
        }
        String r = TextUtil.decodeAscii(data, 6, 8);
        if (!r.equals(getStringsVersion()))
        {
            return false;
        }
        appId = TextUtil.decodeAscii(data, 14, 8);
        buildId = TextUtil.decodeAscii(data, 22, 8);
        hasHelp = (data[30] & 0x80) != 0;
        rightToLeft = (data[30] & 0x40) != 0;
        phraseCount = Connection.readShort(data, 31);
        stringCount = Connection.readShort(data, 33);
        entryCount = Connection.readShort(data, 37);
        tableCount = data[39] & 0xff;
        helpCount = data[40] & 0xff;
        itemCount = data[41] & 0xff;
        groupCount = data[42] & 0xff;
        int off = 76;
        for (int i = 0; i < sizes.length; i++)
        {
            offsets[i] = off;
            sizes[i] = Connection.readShort(data, 44 + 2 * i);
            off += sizes[i];
        }
        return true;
    }

    public final void onConnectionDone(Connection connection, int errorCode)
    {
        if (connection == helpDownloader)
            onFetchDone(connection, errorCode);
        else if (connection == downloader)
            onDownloadDone(connection, errorCode);
    }

    public final int onConnectionData(Connection connection)
    {
        if (connection == helpDownloader)
            return readHelpFile(connection);

        return loadPackage(connection);
    }

    public final boolean onProgress(Connection connection, int offset, int len)
    {
        return onDataChunk(connection, offset, len);
    }
}
