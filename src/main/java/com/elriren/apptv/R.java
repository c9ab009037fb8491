package com.elriren.apptv;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f060021;
        public static int ic_banner_background = 0x7f060067;
        public static int ic_launcher__background = 0x7f060068;
        public static int ic_launcher_background = 0x7f060069;
        public static int ic_launcher_foreground_background = 0x7f06006a;
        public static int purple_200 = 0x7f0602e5;
        public static int purple_500 = 0x7f0602e6;
        public static int purple_700 = 0x7f0602e7;
        public static int teal_200 = 0x7f0602f4;
        public static int teal_700 = 0x7f0602f5;
        public static int white = 0x7f0602fa;

        private color() {}
    }

    public static final class drawable {
        public static int epg_overlay_bg = 0x7f080086;
        public static int ic_launcher_background = 0x7f0800e2;
        public static int ic_launcher_foreground = 0x7f0800e3;
        public static int logo_iptv = 0x7f0800ec;
        public static int logo_leer = 0x7f0800ed;
        public static int tv_banner = 0x7f08013a;

        private drawable() {}
    }

    public static final class id {
        public static int channelListView = 0x7f0a0062;
        public static int channelLogo = 0x7f0a0063;
        public static int channelName = 0x7f0a0064;
        public static int channelOverlay = 0x7f0a0065;
        public static int chatInput = 0x7f0a0066;
        public static int chatMessageText = 0x7f0a0067;
        public static int chatOverlay = 0x7f0a0068;
        public static int chatPrivateMessageText = 0x7f0a0069;
        public static int chatPrivateTimestamp = 0x7f0a006a;
        public static int chatPrivateUser = 0x7f0a006b;
        public static int chatRecyclerView = 0x7f0a006c;
        public static int chatSendButton = 0x7f0a006d;
        public static int chatTimestamp = 0x7f0a006e;
        public static int chatTitle = 0x7f0a006f;
        public static int chatUser = 0x7f0a0070;
        public static int epgChannelLogo = 0x7f0a00af;
        public static int epgChannelName = 0x7f0a00b0;
        public static int epgOverlay = 0x7f0a00b1;
        public static int epgProgramInfo = 0x7f0a00b2;
        public static int itemEpg = 0x7f0a0118;
        public static int itemLogo = 0x7f0a0119;
        public static int itemName = 0x7f0a011a;
        public static int nextTitleTextView = 0x7f0a016b;
        public static int nowPlayingOverlay = 0x7f0a0172;
        public static int permissionAllow = 0x7f0a0191;
        public static int permissionDeny = 0x7f0a0192;
        public static int permissionText = 0x7f0a0193;
        public static int playerView = 0x7f0a0195;
        public static int uhrTitleTextView = 0x7f0a0211;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        public static int chat_overlay = 0x7f0d001d;
        public static int item_channel = 0x7f0d003a;
        public static int item_chat_message = 0x7f0d003b;
        public static int item_chat_private = 0x7f0d003c;
        public static int permission_dialog = 0x7f0d0076;

        private layout() {}
    }

    public static final class mipmap {
        public static int app_tv_lounger = 0x7f0f0000;
        public static int ic_launcher = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int epg_item_format = 0x7f110035;
        public static int epg_overlay_format = 0x7f110036;
        public static int no_epg_info = 0x7f110113;

        private string() {}
    }

    public static final class style {
        public static int Theme_ElrirenAppTV = 0x7f120295;

        private style() {}
    }

    public static final class xml {
        public static int activity_player = 0x7f140000;
        public static int backup_rules = 0x7f140001;
        public static int data_extraction_rules = 0x7f140002;
        public static int network_security_config = 0x7f140003;

        private xml() {}
    }
}
