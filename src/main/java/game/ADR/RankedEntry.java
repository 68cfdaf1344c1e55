/*
 * Sortable entry with title, author, subtitle, description, notes, a sort key and two numeric
 * ranks, plus grid coordinates copied to and from a Place. The compare methods chain the same
 * small comparisons in different orders, and each moves on to the next step only on a tie.
 * sortVector orders a Vector of entries with compareByTitle.
 */
package game.ADR;

import game.TextUtil;

import java.util.Vector;

public class RankedEntry {

    public String title;
    public String subtitle;
    public String author;
    public String sortKey;
    public int order = 0;
    public int priority = 0;
    public int flags;
    public int level;
    public int gridX;
    public int gridY;
    public String description;
    public String notes;


    /**
     * Strings start empty rather than null, so that the null checks in the compare methods let
     * these fields take part.
     */
    public RankedEntry () {
    
        title = "";
        description = "";
        sortKey = "";
        author = "";
        flags = 0;
        subtitle = "";
        level = 0;
        notes = "";
    }

    /**
     * Copies the ranked fields from the Place and takes its longitude and latitude as gridX and
     * gridY.
     */
    public RankedEntry (Place obj) {
    
        title = "";
        description = "";
        sortKey = "";
        author = "";
        flags = 0;
        subtitle = "";
        level = 0;
        notes = "";
        loadFrom(obj);
    }

    /**
     * Compares numbers, then text, then detail, then the sort key ignoring case.
     */
    public final int compareAll (RankedEntry other) {
    
        int c = 0;
        c = compareByNumber(other);
        if (c == 0) {
        
            c = compareByText(other);
        }

        if (c == 0) {
        
            c = compareByDetail(other);
        }

        if (c == 0 && sortKey != null && other.sortKey != null) {
        
            c = TextUtil.compareIgnoreCase(sortKey, other.sortKey);
        }

        return c;
    }

    /**
     * Same chain as compareAll without the numeric step.
     */
    public final int compareByDate (RankedEntry other) {
    
        int c = 0;
        c = compareByText(other);
        if (c == 0) {
        
            c = compareByDetail(other);
        }

        if (c == 0 && sortKey != null && other.sortKey != null) {
        
            c = TextUtil.compareIgnoreCase(sortKey, other.sortKey);
        }

        return c;
    }

    /**
     * Compares text first, then numbers, detail and the sort key.
     */
    public final int compareByTitle (RankedEntry other) {
    
        int c = 0;
        c = compareByText(other);
        if (c == 0) {
        
            c = compareByNumber(other);
        }

        if (c == 0) {
        
            c = compareByDetail(other);
        }

        if (c == 0 && sortKey != null && other.sortKey != null) {
        
            c = TextUtil.compareIgnoreCase(sortKey, other.sortKey);
        }

        return c;
    }

    /**
     * Compares title, author and subtitle in turn, ignoring case; a field is skipped when either
     * side is null.
     */
    public final int compareByText (RankedEntry other) {
    
        int c = 0;
        if (title != null && other.title != null) {
        
            c = TextUtil.compareIgnoreCase(title, other.title);
        }

        if (c == 0 && author != null && other.author != null) {
        
            c = TextUtil.compareIgnoreCase(author, other.author);
        }

        if (c == 0 && subtitle != null && other.subtitle != null) {
        
            c = TextUtil.compareIgnoreCase(subtitle, other.subtitle);
        }

        return c;
    }

    /**
     * Numbers, then text; nextItem in the contact scanner uses this to spot a repeated entry.
     */
    public final int compareByKey (RankedEntry other) {
    
        int c = 0;
        c = compareByNumber(other);
        if (c == 0) {
        
            c = compareByText(other);
        }

        return c;
    }

    /**
     * Zero means unset, and a pair is compared only when both values are non-zero. For example,
     * priority 3 against 0 ties, so order decides, while 3 against 5 gives -2.
     */
    public final int compareByNumber (RankedEntry other) {
    
        int c = 0;
        if (priority != 0) {
        
            if (other.priority != 0) {
            
                c = priority - other.priority;
            }
        }

        if (c == 0 && order != 0) {
        
            if (other.order != 0) {
            
                c = order - other.order;
            }
        }

        return c;
    }

    /**
     * An entry with a description sorts before one without, and that result is returned at once
     * without looking at notes. Notes count only when both sides have them.
     */
    public final int compareByDetail (RankedEntry other) {
    
        int c = 0;
        if (description != null && other.description != null) {
        
            c = TextUtil.compareIgnoreCase(description,
                other.description);
        } else if (description != null) {
        
            return -1;
        } else if (other.description != null) {
        
            return 1;
        }

        if (c == 0 && notes != null && other.notes != null) {
        
            c = TextUtil.compareIgnoreCase(notes, other.notes);
        }

        return c;
    }

    public final void loadFrom (Place src) {
    
        copyFrom(src);
        gridX = src.position.getLon();
        gridY = src.position.getLat();
    }

    /**
     * Writes the ranked fields into the Place, then writes gridX and gridY back into its position.
     */
    public final void saveTo (Place dst) {
    
        dst.copyFrom(this);
        dst.position.set(gridX, gridY);
    }

    /**
     * Shallow copy of the ten ranked fields; the grid coordinates are not included.
     */
    final void copyFrom (RankedEntry src) {
    
        priority = src.priority;
        order = src.order;
        title = src.title;
        description = src.description;
        sortKey = src.sortKey;
        author = src.author;
        flags = src.flags;
        subtitle = src.subtitle;
        level = src.level;
        notes = src.notes;
    }

    /**
     * In-place exchange sort by compareByTitle with O(n²) comparisons; elements are swapped
     * directly in the Vector.
     */
    public static void sortVector (Vector vec) {
    
        int i;
        
        int j;
        
        RankedEntry node1;
        
        RankedEntry node2;

        int cmp;
        int len = vec.size();

        for (i = 0; i < len; i++) {
        
            for (j = i + 1; j < len; j++) {
            
                node1 = (RankedEntry) vec.elementAt(i);
                node2 = (RankedEntry) vec.elementAt(j);
                cmp = node1.compareByTitle(node2);
                if (cmp > 0) {
                
                    vec.setElementAt(node2, i);
                    vec.setElementAt(node1, j);
                }
            }
        }
    }
}
