package com.valnovel.mobile.caller;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 2130837504;

        private drawable() {}
    }

    public static final class anim {
        public static int chat_sheet_enter = 2130771968;
        public static int chat_sheet_exit = 2130771969;

        private anim() {}
    }

    public static final class style {
        public static int AppTheme = 2130903040;
        public static int ChatSheetAnimation = 2130903041;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2130968576;

        private xml() {}
    }
}
