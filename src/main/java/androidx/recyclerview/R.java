package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static int fastScrollEnabled = 0x7f01008a;
    public static int fastScrollHorizontalThumbDrawable = 0x7f01008b;
    public static int fastScrollHorizontalTrackDrawable = 0x7f01008c;
    public static int fastScrollVerticalThumbDrawable = 0x7f01008d;
    public static int fastScrollVerticalTrackDrawable = 0x7f01008e;
    public static int layoutManager = 0x7f0100b5;
    public static int recyclerViewStyle = 0x7f0100fe;
    public static int reverseLayout = 0x7f010104;
    public static int spanCount = 0x7f010123;
    public static int stackFromEnd = 0x7f010129;

    private attr() {}
  }

  public static final class dimen {
    public static int fastscroll_default_thickness = 0x7f070081;
    public static int fastscroll_margin = 0x7f070082;
    public static int fastscroll_minimum_range = 0x7f070083;
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f070093;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f070094;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f070095;

    private dimen() {}
  }

  public static final class id {
    public static int item_touch_helper_previous_elevation = 0x7f0a00dc;

    private id() {}
  }

  public static final class styleable {
    public static int[] RecyclerView = {0x010100c4, 0x010100eb, 0x010100f1, 0x7f01008a, 0x7f01008b, 0x7f01008c, 0x7f01008d, 0x7f01008e, 0x7f0100b5, 0x7f010104, 0x7f010123, 0x7f010129};
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
