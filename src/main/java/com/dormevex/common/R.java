package com.dormevex.common;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int create_data_dir = 0x7f020000;
        public static final int grant_data_dir = 0x7f020001;
        public static final int open_rom_dir = 0x7f020003;
        }

    public static final class id {
        private id() {}
        public static final int imageView = 0x7f030000;
        public static final int imageViewTitle = 0x7f030001;
        public static final int textViewMessage = 0x7f030004;
        public static final int textViewTitle = 0x7f030005;
        }

    public static final class layout {
        private layout() {}
        public static final int dialog_grant_dir = 0x7f040000;
        }

    public static final class mipmap {
        private mipmap() {}
        public static final int grant_create_datadir = 0x7f060000;
        public static final int grant_open_datadir = 0x7f060001;
        }

    public static final class string {
        private string() {}
        public static final int button_cancel = 0x7f070001;
        public static final int button_next = 0x7f070003;
        public static final int button_ok = 0x7f070004;
        public static final int grant_format_create_datadir = 0x7f070005;
        public static final int grant_format_open_datadir = 0x7f070006;
        public static final int grant_format_open_romdir = 0x7f070007;
        public static final int grant_message_change_location = 0x7f070008;
        public static final int grant_message_change_name = 0x7f070009;
        public static final int grant_title_create_datadir = 0x7f07000a;
        public static final int grant_title_open_datadir = 0x7f07000b;
        public static final int grant_title_open_romdir = 0x7f07000c;
        }

    public static final class style {
        private style() {}
        public static final int TextAppearanceDialogText = 0x7f080001;
        public static final int TextAppearanceDialogTitle = 0x7f080002;
        }
}
