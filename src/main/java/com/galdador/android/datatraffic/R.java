package com.galdador.android.datatraffic;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int dark_gray=0x7f050000;
        public static final int orange=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon_sim=0x7f020001;
        public static final int icon_sim1=0x7f020002;
        public static final int icon_sim2=0x7f020003;
        public static final int icon_sim3=0x7f020004;
        public static final int icon_sim4=0x7f020005;
        public static final int preview_additional=0x7f020006;
        public static final int preview_monthly=0x7f020007;
        public static final int progress_bar_background=0x7f020008;
        public static final int progress_bar_green=0x7f020009;
        public static final int progress_bar_red=0x7f02000a;
        public static final int progress_bar_yellow=0x7f02000b;
        public static final int widget_background=0x7f02000c;
    }
    public static final class id {
        public static final int histogram=0x7f080005;
        public static final int mode=0x7f080001;
        public static final int sim_icon=0x7f080003;
        public static final int sim_info=0x7f080002;
        public static final int sim_name=0x7f080004;
        public static final int total=0x7f080007;
        public static final int usage=0x7f080006;
        public static final int widget_frame=0x7f080000;
    }
    public static final class layout {
        public static final int dtm_main=0x7f030000;
        public static final int dtm_main_keyguard=0x7f030001;
    }
    public static final class string {
        public static final int dtm_app_name=0x7f060000;
        public static final int dtm_daily=0x7f060002;
        public static final int dtm_mb=0x7f060009;
        public static final int dtm_monthly=0x7f060005;
        public static final int dtm_monthly_warning=0x7f060008;
        public static final int dtm_period=0x7f060004;
        public static final int dtm_period_hint=0x7f06000a;
        public static final int dtm_warning_title=0x7f060001;
        public static final int dtm_weekly=0x7f060003;
        public static final int dtm_widget_additional_reminder=0x7f060007;
        public static final int dtm_widget_monthly=0x7f060006;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int additional_reminder_widget_provider=0x7f040000;
        public static final int monthly_widget_provider=0x7f040001;
    }
}
