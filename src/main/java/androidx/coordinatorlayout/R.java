package androidx.coordinatorlayout;

public final class R {

    private R() {}

    public static final class attr {

        public static  int coordinatorLayoutStyle = 2130968846;

        public static  int keylines = 2130969107;

        public static  int layout_anchor = 2130969118;

        public static  int layout_anchorGravity = 2130969119;

        public static  int layout_behavior = 2130969120;

        public static  int layout_dodgeInsetEdges = 2130969165;

        public static  int layout_insetEdge = 2130969174;

        public static  int layout_keyline = 2130969175;

        public static  int statusBarBackground = 2130969453;

        private attr() {}
    }

    public static final class id {

        public static  int bottom = 2131361899;

        public static  int end = 2131361996;

        public static  int left = 2131362067;

        public static  int none = 2131362143;

        public static  int right = 2131362179;

        public static  int start = 2131362241;

        public static  int top = 2131362292;

        private id() {}
    }

    public static final class style {

        public static  int Widget_Support_CoordinatorLayout = 2131887189;

        private style() {}
    }

    public static final class styleable {

        public static  int[] CoordinatorLayout;

        public static  int CoordinatorLayout_Layout_android_layout_gravity;

        public static  int CoordinatorLayout_Layout_layout_anchor;

        public static  int CoordinatorLayout_Layout_layout_anchorGravity;

        public static  int CoordinatorLayout_Layout_layout_behavior;

        public static  int CoordinatorLayout_Layout_layout_dodgeInsetEdges;

        public static  int CoordinatorLayout_Layout_layout_insetEdge;

        public static  int CoordinatorLayout_Layout_layout_keyline;

        public static  int CoordinatorLayout_keylines;

        public static  int CoordinatorLayout_statusBarBackground;

        public static  int[] CoordinatorLayout_Layout;

        private styleable() {}

        static {
            CoordinatorLayout = new int[]{
                    0x7f040213, 0x7f04036d
            };
            CoordinatorLayout_keylines = 0;
            CoordinatorLayout_statusBarBackground = 1;
            CoordinatorLayout_Layout = new int[]{
                    0x10100b3, 0x7f04021e, 0x7f04021f, 0x7f040220, 0x7f04024d,
                    0x7f040256, 0x7f040257
            };
            CoordinatorLayout_Layout_android_layout_gravity = 0;
            CoordinatorLayout_Layout_layout_anchor = 1;
            CoordinatorLayout_Layout_layout_anchorGravity = 2;
            CoordinatorLayout_Layout_layout_behavior = 3;
            CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
            CoordinatorLayout_Layout_layout_insetEdge = 5;
            CoordinatorLayout_Layout_layout_keyline = 6;
        }
    }
}
