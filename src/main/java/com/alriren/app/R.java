package com.alriren.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon = 2131165377;
        public static int push = 2131165401;
        public static int push_no = 2131165402;
        public static int push_small = 2131165404;
        public static int splash = 2131165420;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int dcloud_privacy_prompt_accept_button_text = 2131689738;
        public static int dcloud_privacy_prompt_message = 2131689740;
        public static int dcloud_privacy_prompt_refuse_button_text = 2131689741;
        public static int dcloud_privacy_prompt_title = 2131689742;
        public static int dcloud_second_privacy_prompt_accept_button_text = 2131689749;
        public static int dcloud_second_privacy_prompt_message = 2131689750;
        public static int dcloud_second_privacy_prompt_refuse_button_text = 2131689751;
        public static int dcloud_second_privacy_prompt_title = 2131689752;
    }

    public static final class style {
        private style() {
        }

        public static int DCloudActivityTheme = 2131755173;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
    }
}
