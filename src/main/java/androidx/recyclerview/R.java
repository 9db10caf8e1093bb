package androidx.recyclerview;

public final class R {

    private R() {}

    public static final class attr {

        public static  int fastScrollEnabled = 2130968971;

        public static  int fastScrollHorizontalThumbDrawable = 2130968972;

        public static  int fastScrollHorizontalTrackDrawable = 2130968973;

        public static  int fastScrollVerticalThumbDrawable = 2130968974;

        public static  int fastScrollVerticalTrackDrawable = 2130968975;

        public static  int layoutManager = 2130969117;

        public static  int recyclerViewStyle = 2130969366;

        public static  int reverseLayout = 2130969373;

        public static  int spanCount = 2130969433;

        public static  int stackFromEnd = 2130969440;

        private attr() {}
    }

    public static final class dimen {

        public static  int fastscroll_default_thickness = 2131165333;

        public static  int fastscroll_margin = 2131165334;

        public static  int fastscroll_minimum_range = 2131165335;

        public static  int item_touch_helper_max_drag_scroll_per_frame = 2131165349;

        public static  int item_touch_helper_swipe_escape_max_velocity = 2131165350;

        public static  int item_touch_helper_swipe_escape_velocity = 2131165351;

        private dimen() {}
    }

    public static final class id {

        public static  int item_touch_helper_previous_elevation = 2131362061;

        private id() {}
    }

    public static final class styleable {

        public static  int[] RecyclerView;

        public static  int RecyclerView_android_clipToPadding;

        public static  int RecyclerView_android_descendantFocusability;

        public static  int RecyclerView_android_orientation;

        public static  int RecyclerView_fastScrollEnabled;

        public static  int RecyclerView_fastScrollHorizontalThumbDrawable;

        public static  int RecyclerView_fastScrollHorizontalTrackDrawable;

        public static  int RecyclerView_fastScrollVerticalThumbDrawable;

        public static  int RecyclerView_fastScrollVerticalTrackDrawable;

        public static  int RecyclerView_layoutManager;

        public static  int RecyclerView_reverseLayout;

        public static  int RecyclerView_spanCount;

        public static  int RecyclerView_stackFromEnd;

        private styleable() {}

        static {
            RecyclerView = new int[]{
                    0x10100c4, 0x10100eb, 0x10100f1, 0x7f04018b, 0x7f04018c, 0x7f04018d,
                    0x7f04018e, 0x7f04018f, 0x7f04021d, 0x7f04031d, 0x7f040359, 0x7f040360
            };
            RecyclerView_android_orientation = 0;
            RecyclerView_android_clipToPadding = 1;
            RecyclerView_android_descendantFocusability = 2;
            RecyclerView_fastScrollEnabled = 3;
            RecyclerView_fastScrollHorizontalThumbDrawable = 4;
            RecyclerView_fastScrollHorizontalTrackDrawable = 5;
            RecyclerView_fastScrollVerticalThumbDrawable = 6;
            RecyclerView_fastScrollVerticalTrackDrawable = 7;
            RecyclerView_layoutManager = 8;
            RecyclerView_reverseLayout = 9;
            RecyclerView_spanCount = 10;
            RecyclerView_stackFromEnd = 11;
        }
    }
}
