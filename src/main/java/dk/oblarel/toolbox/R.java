package dk.oblarel.toolbox;

public final class R {
    public static final class drawable {
        public static final int ic_about_image=0x7f0200d0;
        public static final int ic_launcher=0x7f0200dd;
    }
    public static final class layout {
        public static final int activity_about=0x7f030015;
        public static final int fragment_about=0x7f03002b;
    }
    public static final class id {
        public static final int aboutVersionTextView=0x7f0c0076;
        public static final int fragmentAbout=0x7f0c0048;
    }
    public static final class string {
        public static final int about_description_text=0x7f0500c4;
        public static final int about_header_text=0x7f0500c5;
        public static final int about_version_text=0x7f0500c6;
        public static final int dnature_app_name=0x7f0500dd;
        public static final int never_show_again=0x7f05008c;
        public static final int rate_message=0x7f050098;
        public static final int rate_title=0x7f050099;
        public static final int remind_me_later=0x7f05009a;
    }
}
