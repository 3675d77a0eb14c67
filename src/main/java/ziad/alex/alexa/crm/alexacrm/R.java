package ziad.alex.alexa.crm.alexacrm;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int button_outline = 0x7f070000;
        public static int button_rounded = 0x7f070001;
        public static int card_bg = 0x7f070002;
        public static int close_button_bg = 0x7f070003;
        public static int edittext_bg = 0x7f070017;
        public static int ic_calendar = 0x7f07001b;
        public static int ic_call_notification = 0x7f070022;
        public static int ic_close = 0x7f070023;
        public static int ic_open_client = 0x7f070024;
        public static int ic_save = 0x7f070025;
        public static int ic_timer = 0x7f070026;
        public static int ic_whatsapp = 0x7f070027;
        public static int launch_background = 0x7f070028;
        public static int logo = 0x7f070029;
        public static int overlay_bg = 0x7f070038;
        public static int send_note = 0x7f070039;
        public static int spinner_bg = 0x7f07003a;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_logo = 0x7f08002e;
        public static int btn_1_hour = 0x7f080038;
        public static int btn_3_days = 0x7f080039;
        public static int btn_3_hours = 0x7f08003a;
        public static int btn_tomorrow = 0x7f08003b;
        public static int caller_number = 0x7f08003c;
        public static int cards_container = 0x7f08003e;
        public static int close_button = 0x7f080040;
        public static int comment_input = 0x7f080041;
        public static int follow_up_buttons = 0x7f080046;
        public static int follow_up_text = 0x7f080047;
        public static int left_card = 0x7f080050;
        public static int loadingSpinner = 0x7f080054;
        public static int noteInput = 0x7f08005b;
        public static int numberInfo = 0x7f08005f;
        public static int open_client_button = 0x7f080060;
        public static int right_card = 0x7f080062;
        public static int sendButton = 0x7f080066;
        public static int send_button = 0x7f080067;
        public static int status_count = 0x7f08006b;
        public static int status_percent = 0x7f08006c;
        public static int status_progress = 0x7f08006d;
        public static int status_spinner = 0x7f08006e;
        public static int status_title = 0x7f08006f;
        public static int toggle_button = 0x7f080083;
        public static int total_clients = 0x7f080085;
        public static int whatsapp_button = 0x7f08008c;
        public static int widget_logo = 0x7f08008e;
        public static int widget_root = 0x7f08008f;

        private id() {
        }
    }

    public static final class layout {
        public static int my_widget_layout = 0x7f0a0005;
        public static int overlay_layout = 0x7f0a0015;
        public static int widget_card = 0x7f0a0016;
        public static int widget_card_row = 0x7f0a0017;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int notify = 0x7f0c0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d0001;
        public static int gcm_defaultSenderId = 0x7f0d0020;
        public static int google_api_key = 0x7f0d0021;
        public static int google_app_id = 0x7f0d0022;
        public static int google_crash_reporting_api_key = 0x7f0d0023;
        public static int google_storage_bucket = 0x7f0d0024;
        public static int project_id = 0x7f0d0025;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e0000;
        public static int NormalTheme = 0x7f0e0001;

        private style() {
        }
    }

    public static final class xml {
        public static int my_widget_info = 0x7f100001;

        private xml() {
        }
    }
}
