/*
 * Menu tree node with an id, a label and child nodes, plus lookups among its children and two
 * in-place sorts for arrays of nodes. Both sorts put any node with id 0xFF ahead of the rest and
 * break remaining ties by label.
 */
package game.ADR;

import game.TextUtil;

public final class MenuNode {

    public int id;
    public int childCount;
    public String label;
    public MenuNode[] children;
    public boolean selected;
    public MenuNode parent;
    public int slot;
    public boolean fresh;
    public int timestamp;
    public int pageNumber;
    public int pageSize;
    public boolean expanded;


    public MenuNode () {
    
        // New nodes start fresh; sortByAge treats a node that is no longer fresh as having no age.
        fresh = true;
    }

    /**
     * Searches only the first childCount children; returns -1 when none matches or when there are
     * no children.
     */
    public final int indexOfId (int target) {
    
        if (children == null) {
        
            return -1;
        }

        for (int i = 0; i < childCount; i++) {
        
            if (children[i].id == target) {
            
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Returns an empty string when there are no children or the id is 0, and the child's label
     * when a child matches. Otherwise it returns a placeholder built from both ids: node 4 with
     * target 7 gives (4,7).
     */
    public final String labelOf (int targetId) {
    
        if (children == null || targetId == 0) {
        
            return "";
        }

        for (int i = 0; i < childCount; i++) {
        
            if (children[i].id == targetId) {
            
                return children[i].label;
            }
        }
        
        return new StringBuffer()
            .append("(").append(id)
            .append(",").append(targetId).append(")")
            .toString();
    }

    public static boolean isPublic (int kind) {
    
        return kind < 100;
    }

    public static void sortByLabel (MenuNode[] root) {
    
        int i;
        
        int j;

        int cmp;
        int len = root.length;

        for (i = 0; i < len; i++) {
        
            for (j = i + 1; j < len; j++) {
            
                MenuNode nd1 = root[i];
                MenuNode nd2 = root[j];
                // The first term puts id 0xFF first: ids 3 and 0xFF give 1 - 0 = 1, so the two
                // swap. This is an exchange sort with O(n²) comparisons.
                cmp = ((nd1.id == 0xFF) ? 0 : 1) - ((nd2.id == 0xFF) ? 0 : 1);
                if (cmp == 0) {
                
                    cmp = nd1.label.compareTo(nd2.label);
                }

                if (cmp > 0) {
                
                    root[i] = nd2;
                    root[j] = nd1;
                }
            }
        }
    }

    public static void sortByAge (MenuNode[] root) {
    
        int now = TextUtil.currentTimeInt();
        int i;
        
        int j;

        int cmp;
        int len = root.length;

        for (i = 0; i < len; i++) {
        
            for (j = i + 1; j < len; j++) {
            
                MenuNode nd1 = root[i];
                MenuNode nd2 = root[j];
                cmp = ((nd1.id == 0xFF) ? 0 : 1) - ((nd2.id == 0xFF) ? 0 : 1);
                if (cmp == 0) {
                
                    // Age is now minus timestamp. A missing timestamp or a node that is not fresh
                    // counts as 9999999, so such nodes sort after dated ones, and the newest come
                    // first.
                    int a1 = (nd1.timestamp == 0 || !nd1.fresh) ? 9999999 : (now - nd1.timestamp);
                    int a2 = (nd2.timestamp == 0 || !nd2.fresh) ? 9999999 : (now - nd2.timestamp);
                    cmp = a1 - a2;
                }

                if (cmp == 0) {
                
                    cmp = nd1.label.compareTo(nd2.label);
                }

                if (cmp > 0) {
                
                    root[i] = nd2;
                    root[j] = nd1;
                }
            }
        }
    }
}
