package com.dormevex.dbxsync;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f010000;
        public static final int colorPrimary = 0x7f010001;
        public static final int colorPrimaryDark = 0x7f010002;
        public static final int icon_background = 0x7f010003;
    }
    public static final class drawable {
        private drawable() {}

        public static final int create_data_dir = 0x7f020000;
        public static final int grant_data_dir = 0x7f020001;
        public static final int icon_notify = 0x7f020002;
        public static final int open_rom_dir = 0x7f020003;
    }
    public static final class id {
        private id() {}

        public static final int imageView = 0x7f030000;
        public static final int imageViewTitle = 0x7f030001;
        public static final int menu_about = 0x7f030002;
        public static final int menu_open_dropbox = 0x7f030003;
        public static final int textViewMessage = 0x7f030004;
        public static final int textViewTitle = 0x7f030005;
    }
    public static final class layout {
        private layout() {}

        public static final int dialog_grant_dir = 0x7f040000;
    }
    public static final class menu {
        private menu() {}

        public static final int pref_menu = 0x7f050000;
    }
    public static final class mipmap {
        private mipmap() {}

        public static final int grant_create_datadir = 0x7f060000;
        public static final int grant_open_datadir = 0x7f060001;
        public static final int ic_launcher = 0x7f060002;
        public static final int icon2 = 0x7f060003;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f070000;
        public static final int button_cancel = 0x7f070001;
        public static final int button_continue = 0x7f070002;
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
        public static final int menu_about = 0x7f07000d;
        public static final int menu_open_dropbox = 0x7f07000e;
        public static final int msg_cancel_auto_sync = 0x7f07000f;
        public static final int msg_comparing = 0x7f070010;
        public static final int msg_completed = 0x7f070011;
        public static final int msg_confirm_unlink = 0x7f070012;
        public static final int msg_delete = 0x7f070013;
        public static final int msg_download = 0x7f070014;
        public static final int msg_error_auto_sync = 0x7f070015;
        public static final int msg_error_dbx_savedir = 0x7f070016;
        public static final int msg_error_delete = 0x7f070017;
        public static final int msg_error_download = 0x7f070018;
        public static final int msg_error_earlier_app = 0x7f070019;
        public static final int msg_error_no_permission = 0x7f07001a;
        public static final int msg_error_not_installed = 0x7f07001b;
        public static final int msg_error_synchronize = 0x7f07001c;
        public static final int msg_error_upload = 0x7f07001d;
        public static final int msg_format_synchronize = 0x7f07001e;
        public static final int msg_format_time_remaining = 0x7f07001f;
        public static final int msg_initialize = 0x7f070020;
        public static final int msg_loading = 0x7f070021;
        public static final int msg_notify_acvtivity = 0x7f070022;
        public static final int msg_upload = 0x7f070023;
        public static final int notify_channel_name = 0x7f070024;
        public static final int pref_key_account_link = 0x7f070025;
        public static final int pref_key_advanced_force_overwrite = 0x7f070026;
        public static final int pref_key_autosync_enable = 0x7f070027;
        public static final int pref_key_autosync_ignore_failure = 0x7f070028;
        public static final int pref_key_sync_download_data = 0x7f070029;
        public static final int pref_key_sync_download_game = 0x7f07002a;
        public static final int pref_key_sync_upload_data = 0x7f07002b;
        public static final int pref_key_sync_upload_game = 0x7f07002c;
        public static final int pref_summary_account_link1 = 0x7f07002d;
        public static final int pref_summary_account_link2 = 0x7f07002e;
        public static final int pref_summary_advanced_force_overwrite = 0x7f07002f;
        public static final int pref_summary_autosync_enable = 0x7f070030;
        public static final int pref_summary_autosync_ignore_failure = 0x7f070031;
        public static final int pref_summary_sync_download_data = 0x7f070032;
        public static final int pref_summary_sync_download_game = 0x7f070033;
        public static final int pref_summary_sync_upload_data = 0x7f070034;
        public static final int pref_summary_sync_upload_game = 0x7f070035;
        public static final int pref_title_account = 0x7f070036;
        public static final int pref_title_account_link1 = 0x7f070037;
        public static final int pref_title_account_link2 = 0x7f070038;
        public static final int pref_title_advanced_force_overwrite = 0x7f070039;
        public static final int pref_title_autosync = 0x7f07003a;
        public static final int pref_title_autosync_enable = 0x7f07003b;
        public static final int pref_title_autosync_ignore_failure = 0x7f07003c;
        public static final int pref_title_sync = 0x7f07003d;
        public static final int pref_title_sync_download_data = 0x7f07003e;
        public static final int pref_title_sync_download_game = 0x7f07003f;
        public static final int pref_title_sync_upload_data = 0x7f070040;
        public static final int pref_title_sync_upload_game = 0x7f070041;
        public static final int svc_msg_format_progress = 0x7f070042;
        public static final int svc_msg_initialize = 0x7f070043;
        public static final int svc_title_delete_data = 0x7f070044;
        public static final int svc_title_synchronize_data = 0x7f070045;
        public static final int svc_title_upload_game = 0x7f070046;
        public static final int title_download_data = 0x7f070047;
        public static final int title_download_game = 0x7f070048;
        public static final int title_notice = 0x7f070049;
        public static final int title_notify_channel = 0x7f07004a;
        public static final int title_upload_data = 0x7f07004b;
        public static final int title_upload_game = 0x7f07004c;
    }
    public static final class style {
        private style() {}

        public static final int AppTheme = 0x7f080000;
        public static final int TextAppearanceDialogText = 0x7f080001;
        public static final int TextAppearanceDialogTitle = 0x7f080002;
        public static final int Theme_ProgressActivity = 0x7f080003;
    }
    public static final class xml {
        private xml() {}

        public static final int pref = 0x7f090000;
    }
}
