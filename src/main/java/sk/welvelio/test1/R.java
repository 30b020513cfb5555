package sk.welvelio.test1;

public final class R {
    public static final class drawable {
        public static final int demo_car = 2130771968;
        public static final int demo_classroom = 2130771969;
        public static final int demo_interior = 2130771970;
        public static final int demo_simulator = 2130771971;
        public static final int ic_alert_status = 2130771972;
        public static final int ic_app = 2130771973;
        public static final int ic_arrow = 2130771974;
        public static final int ic_back = 2130771975;
        public static final int ic_badge = 2130771976;
        public static final int ic_bell = 2130771977;
        public static final int ic_calendar = 2130771978;
        public static final int ic_checklist = 2130771979;
        public static final int ic_chevron = 2130771980;
        public static final int ic_copy = 2130771981;
        public static final int ic_courses = 2130771982;
        public static final int ic_document = 2130771983;
        public static final int ic_download = 2130771984;
        public static final int ic_home = 2130771985;
        public static final int ic_info = 2130771986;
        public static final int ic_mail = 2130771987;
        public static final int ic_menu = 2130771988;
        public static final int ic_phone = 2130771989;
        public static final int ic_pin = 2130771990;
        public static final int ic_refresh = 2130771991;
        public static final int ic_share = 2130771992;
        public static final int ic_shield = 2130771993;
        public static final int ic_wheel = 2130771994;
    }

    public static final class string {
        public static final int about = 2130837504;
        public static final int add_calendar = 2130837505;
        public static final int alert_channel = 2130837506;
        public static final int alert_explanation = 2130837507;
        public static final int alert_title = 2130837508;
        public static final int alerts = 2130837509;
        public static final int alerts_blocked = 2130837510;
        public static final int alerts_disable = 2130837511;
        public static final int alerts_enable = 2130837512;
        public static final int alerts_failed = 2130837513;
        public static final int alerts_off = 2130837514;
        public static final int alerts_on = 2130837515;
        public static final int alerts_settings = 2130837516;
        public static final int app_name = 2130837517;
        public static final int back = 2130837518;
        public static final int calendar_confirm_term = 2130837519;
        public static final int calendar_event = 2130837520;
        public static final int calendar_month_only = 2130837521;
        public static final int calendar_no_term = 2130837522;
        public static final int calendar_reminder = 2130837523;
        public static final int checking_term = 2130837524;
        public static final int checklist = 2130837525;
        public static final int checklist_delivery = 2130837526;
        public static final int checklist_documents = 2130837527;
        public static final int checklist_form = 2130837528;
        public static final int checklist_progress = 2130837529;
        public static final int checklist_term = 2130837530;
        public static final int contact = 2130837531;
        public static final int contact_address = 2130837532;
        public static final int contact_email = 2130837533;
        public static final int contact_phone = 2130837534;
        public static final int copied = 2130837535;
        public static final int copy_address = 2130837536;
        public static final int copy_contact = 2130837537;
        public static final int copy_email = 2130837538;
        public static final int copy_phone = 2130837539;
        public static final int course_b = 2130837540;
        public static final int courses_and_applications = 2130837541;
        public static final int email = 2130837542;
        public static final int home = 2130837543;
        public static final int map = 2130837544;
        public static final int menu = 2130837545;
        public static final int no_handler = 2130837546;
        public static final int offline_copy = 2130837547;
        public static final int pdf_loading = 2130837548;
        public static final int pdf_preview = 2130837549;
        public static final int pdf_preview_failed = 2130837550;
        public static final int pdf_save_failed = 2130837551;
        public static final int pdf_saved = 2130837552;
        public static final int phone = 2130837553;
        public static final int practice_course = 2130837554;
        public static final int privacy = 2130837555;
        public static final int refresh_term = 2130837556;
        public static final int refresher_course = 2130837557;
        public static final int save_pdf = 2130837558;
        public static final int share_pdf = 2130837559;
        public static final int term_and_calendar = 2130837560;
        public static final int term_bundled = 2130837561;
        public static final int term_check_failed = 2130837562;
        public static final int term_checked = 2130837563;
        public static final int term_heading = 2130837564;
        public static final int toolbar_title = 2130837565;
        public static final int zoom_hint = 2130837566;
    }

    public static final class style {
        public static final int AppTheme = 2130903040;
    }

    public static final class xml {
        public static final int locales = 2130968576;
    }
}
