package br.com.garmero.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background=0x7f050040;
        public static int kis_accent=0x7f050041;
        public static int kis_accent_ink=0x7f050042;
        public static int kis_bg=0x7f050043;
        public static int kis_ink=0x7f050044;
        public static int kis_line=0x7f050045;
        public static int kis_muted=0x7f050046;
        public static int kis_notif_red=0x7f050047;
        public static int kis_online=0x7f050048;
        public static int kis_panel=0x7f050049;
        public static int kis_panel_strong=0x7f05004a;
        public static int kis_read=0x7f05004b;
        public static int kis_white=0x7f05004c;
    }
    public static final class drawable {
        private drawable() {}
        public static int avatar_circle=0x7f070056;
        public static int bubble_mine=0x7f07005f;
        public static int bubble_theirs=0x7f070060;
        public static int capture_recording=0x7f070061;
        public static int capture_ring=0x7f070062;
        public static int chip_bg=0x7f070063;
        public static int ic_notification=0x7f07007f;
        public static int ic_notification_large=0x7f070080;
        public static int ic_voice_play=0x7f070081;
        public static int input_bg=0x7f070082;
        public static int online_dot=0x7f070090;
        public static int send_btn_bg=0x7f070091;
    }
    public static final class id {
        private id() {}
        public static int audioPlay=0x7f08004f;
        public static int audioPlayer=0x7f080050;
        public static int audioSeek=0x7f080051;
        public static int audioTime=0x7f080052;
        public static int avatar=0x7f080057;
        public static int badge=0x7f080058;
        public static int body=0x7f08005f;
        public static int bottomNav=0x7f080061;
        public static int btnBack=0x7f080066;
        public static int cancelRec=0x7f08006a;
        public static int captureButton=0x7f08006b;
        public static int closeButton=0x7f080076;
        public static int empty=0x7f08009e;
        public static int flipButton=0x7f0800a9;
        public static int galleryButton=0x7f0800ad;
        public static int input=0x7f0800c4;
        public static int inputBar=0x7f0800c5;
        public static int list=0x7f0800d3;
        public static int media=0x7f0800d8;
        public static int messages=0x7f0800da;
        public static int mic=0x7f0800db;
        public static int modePhoto=0x7f0800dd;
        public static int modeRow=0x7f0800de;
        public static int modeVideo=0x7f0800df;
        public static int name=0x7f0800e2;
        public static int online=0x7f0800f0;
        public static int preview=0x7f0800fd;
        public static int previewView=0x7f0800fe;
        public static int root=0x7f080109;
        public static int send=0x7f08011a;
        public static int sender=0x7f08011b;
        public static int status=0x7f080136;
        public static int swipe=0x7f08013b;
        public static int tabAmigos=0x7f08013c;
        public static int tabConversas=0x7f08013d;
        public static int tabGrupos=0x7f08013e;
        public static int ticks=0x7f080151;
        public static int time=0x7f080152;
        public static int timerText=0x7f080153;
        public static int wsDot=0x7f08016f;
    }
    public static final class layout {
        private layout() {}
        public static int activity_camera=0x7f0b001c;
        public static int activity_chat_list=0x7f0b001d;
        public static int activity_chat_thread=0x7f0b001e;
        public static int item_conversation=0x7f0b0022;
        public static int item_message_mine=0x7f0b0023;
        public static int item_message_theirs=0x7f0b0024;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
    }
    public static final class string {
        private string() {}
        public static int app_name=0x7f0e001c;
        public static int gcm_defaultSenderId=0x7f0e0037;
        public static int google_api_key=0x7f0e0038;
        public static int google_app_id=0x7f0e0039;
        public static int google_crash_reporting_api_key=0x7f0e003a;
        public static int google_storage_bucket=0x7f0e003b;
        public static int project_id=0x7f0e003c;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f0f0005;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths=0x7f110000;
    }
}
