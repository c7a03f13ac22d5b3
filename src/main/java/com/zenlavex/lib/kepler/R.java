package com.zenlavex.lib.kepler;

public final class R {
    public static final class color {
        public static final int black=0x7f060003;
        public static final int blue=0x7f060004;
        public static final int bg_common_popup=0x7f06000c;
        public static final int gray=0x7f060002;
        public static final int green=0x7f060007;
        public static final int indigo=0x7f060008;
        public static final int purple=0x7f060009;
        public static final int red=0x7f060005;
        public static final int refresh_color_1=0x7f06000d;
        public static final int refresh_color_2=0x7f06000e;
        public static final int refresh_color_3=0x7f06000f;
        public static final int refresh_color_4=0x7f060010;
        public static final int transparent=0x7f06000b;
        public static final int vermilion=0x7f06000a;
        public static final int white=0x7f060000;
        public static final int white_alpha=0x7f060001;
        public static final int yellow=0x7f060006;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f070000;
        public static final int activity_vertical_margin=0x7f070001;
        public static final int kepler_itemtext=0x7f070003;
        public static final int kepler_radiobutton=0x7f070002;
        public static final int kepler_statustext=0x7f070004;
    }
    public static final class drawable {
    	public static final int back_selector=0x7f02000b;
        public static final int bg_kepler_radiobutton_n=0x7f020010;
        public static final int font_white_green_selector=0x7f020034;
        public static final int font_white_red_selector=0x7f020035;
        public static final int font_white_yellow_selector=0x7f020036;
        public static final int font_yellow_white_selector=0x7f020037;
        public static final int ic_launcher=0x7f020042;
        public static final int icon_back=0x7f020043;
        public static final int icon_back_clicked=0x7f020044;
        public static final int notify_icon=0x7f02007d; //任务栏图片
        public static final int icon_kelper=0x7f020046;
        public static final int icon_kelper_co_danger=0x7f020047;
        public static final int icon_kelper_co_unormal=0x7f020048;
        public static final int icon_kelper_gas_danger=0x7f020049;
        public static final int icon_kelper_gas_unormal=0x7f02004a;
        public static final int icon_kelper_timer=0x7f02004c;
        public static final int icon_logo=0x7f02004d;
        public static final int icon_kelper_safe=0x7f02004b;
        public static final int kepler_co_icon=0x7f020053;
        public static final int kepler_gas_icon=0x7f020056;
        public static final int kepler_radiobutton_check=0x7f020063;
        public static final int kepler_cancel_alarm_selector=0x7f020051;
    }
    public static final class id {
    	public static final int parent_ll=0x7f0b0010;
        public static final int log_tv=0x7f0b0009; 
        public static final int ssid_et=0x7f0b0007;
        public static final int pwd_et=0x7f0b0008;
        public static final int progress_layout=0x7f0b0006;
        public static final int title_tv=0x7f0b0035;
        public static final int radioGroup=0x7f0b000b;
        public static final int day_rb=0x7f0b000c; 
        public static final int hour_rb=0x7f0b0011; 
        public static final int now_rb=0x7f0b0012;
        public static final int graphLayout=0x7f0b0013;
        public static final int gas_tv=0x7f0b0015;
        public static final int icon_gas_iv=0x7f0b0014;
        public static final int icon_co_iv=0x7f0b0016;
        public static final int co_tv=0x7f0b0017;
        public static final int icon_cd_iv=0x7f0b0018;
        public static final int time_tv=0x7f0b0019;
        public static final int cancel_tv=0x7f0b001b;
        public static final int cancelAlarm_ll=0x7f0b001a;
        public static final int right_tv=0x7f0b0068;
    
        public static final int container=0x7f0b0025;
    }
    public static final class layout {
    	public static final int bar=0x7f030011;
    	public static final int bar_back=0x7f030012;
        public static final int activity_main=0x7f030008;
        public static final int fragment_main=0x7f03001e;

        public static final int activity_kepler=0x7f030006;
        public static final int activity_debug=0x7f030002;
    }
    public static final class string {
    	 public static final int kepler_notify_ticker_cd_set=0x7f080015;
         public static final int kepler_notify_title=0x7f08001b;
         public static final int kepler_notify_gas_content=0x7f08001c;
         public static final int kepler_notify_cd_content=0x7f08001d;
         public static final int kepler_notify_low_battery_content=0x7f08001e;
         public static final int kepler_cancel_alarm=0x7f08001f;
    	public static final int app_name=0x7f080000;
        public static final int hello_world=0x7f080001;
        public static final int action_settings=0x7f080002;
        public static final int kepler=0x7f080003;
        
        public static final int kepler_gas=0x7f080005;
        public static final int kepler_countdown_none=0x7f080004;
        public static final int kepler_countdown=0x7f080007;
        public static final int kepler_safe=0x7f080008;
        public static final int kepler_abnormal=0x7f080009;
        public static final int kepler_co=0x7f080006;
        public static final int kepler_danger=0x7f08000a;
        public static final int kepler_day=0x7f08000b;
        public static final int kepler_hour=0x7f08000c;
        public static final int kepler_now=0x7f08000d;
        public static final int kepler_min=0x7f08000e;
        public static final int kepler_s=0x7f08000f;
        
        public static final int kepler_notify_co_danger=0x7f080010;
        public static final int kepler_notify_gas_abnormal=0x7f080013;
        public static final int kepler_notify_gas_danger=0x7f080011;
        public static final int kepler_notify_cd_finish=0x7f080017;
        public static final int kepler_notify_cd_set=0x7f080018;
        public static final int kepler_notify_co_abnormal=0x7f080012;
        public static final int kepler_notify_ticker_cd_finish=0x7f080014;
        public static final int kepler_notify_ticker_low_battery=0x7f080016;
        public static final int kepler_notify_ticker_gas_abnormal=0x7f080019;
        public static final int kepler_notify_ticker_gas_danger=0x7f08001a;
       
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
        public static final int kepler_radio_button=0x7f090002;
    }
}
