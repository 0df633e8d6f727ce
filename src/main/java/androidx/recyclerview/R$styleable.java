/*
 * Pairs an array of attribute ids with named index constants into that array. Each index constant
 * gives one attribute's position in the array. For example, RecyclerView_layoutManager = 8 selects
 * the ninth entry, and RecyclerView_android_orientation = 0 selects the first. The indices and the
 * array order must change together, or lookups read the wrong attribute.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int RecyclerView_android_clipToPadding = 1;
  
  public static final int RecyclerView_android_descendantFocusability = 2;
  
  public static final int RecyclerView_android_orientation = 0;
  
  public static final int RecyclerView_fastScrollEnabled = 3;
  
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  public static final int RecyclerView_layoutManager = 8;
  
  public static final int RecyclerView_reverseLayout = 9;
  
  public static final int RecyclerView_spanCount = 10;
  
  public static final int RecyclerView_stackFromEnd = 11;
  
  /**
   * Entries are in ascending numeric order; the index constants above depend on this exact order.
   */
  public static final int[] RecyclerView = new int[] { 
      16842948, 16842987, 16842993, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 
      2130969117, 2130969348, 2130969393, 2130969399
    };
}
