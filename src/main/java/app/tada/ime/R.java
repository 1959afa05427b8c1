package app.tada.ime;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int tada_surface = 0x7f01000f;
        public static int tada_ink = 0x7f010006;
        public static int tada_ink_secondary = 0x7f010007;
        public static int tada_card = 0x7f010005;
        public static int tada_outline = 0x7f01000c;
        public static int tada_blue = 0x7f010002;
        public static int tada_blue_bright = 0x7f010003;
        public static int tada_accent_purple = 0x7f010000;
        public static int tada_bar_bg = 0x7f010001;
        public static int tada_key = 0x7f010008;
        public static int tada_key_pressed = 0x7f010009;
        public static int tada_key_special = 0x7f01000a;
        public static int tada_selection = 0x7f01000e;
        public static int tada_on_selection = 0x7f01000b;
        public static int tada_candidate_bg = 0x7f010004;
        public static int tada_private_bg = 0x7f01000d;
    }

    public static final class dimen {
        private dimen() {}
        public static int keyboard_row_height = 0x7f020004;
        public static int keyboard_row_height_short = 0x7f020005;
        public static int keyboard_gap = 0x7f020003;
        public static int key_min_touch = 0x7f020002;
        public static int key_corner = 0x7f020001;
        public static int candidate_bar_height = 0x7f020000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
        public static int ime_name = 0x7f05000a;
        public static int key_space = 0x7f050011;
        public static int key_delete = 0x7f05000b;
        public static int key_enter = 0x7f05000d;
        public static int key_shift = 0x7f050010;
        public static int key_symbols = 0x7f050012;
        public static int key_letters = 0x7f05000e;
        public static int key_emoji = 0x7f05000c;
        public static int key_options = 0x7f05000f;
        public static int subtype_double_microsoft = 0x7f05003a;
        public static int subtype_double_xiaohe = 0x7f05003b;
        public static int subtype_full = 0x7f05003d;
        public static int subtype_t9 = 0x7f05003e;
        public static int subtype_english = 0x7f05003c;
        public static int first_run_title = 0x7f050009;
        public static int first_run_body = 0x7f050006;
        public static int first_run_no_auto = 0x7f050007;
        public static int first_run_open_settings = 0x7f050008;
        public static int settings_title = 0x7f050037;
        public static int settings_version = 0x7f050039;
        public static int settings_mode = 0x7f05002d;
        public static int settings_learning = 0x7f050027;
        public static int settings_learning_on = 0x7f05002a;
        public static int settings_learning_off = 0x7f050029;
        public static int settings_learning_hint = 0x7f050028;
        public static int settings_incognito = 0x7f050024;
        public static int settings_incognito_hint = 0x7f050025;
        public static int settings_first_run = 0x7f050022;
        public static int settings_upgrade_hint = 0x7f050038;
        public static int settings_privacy_section = 0x7f050032;
        public static int settings_privacy_summary = 0x7f050033;
        public static int settings_keyboard_section = 0x7f050026;
        public static int settings_sound = 0x7f050035;
        public static int settings_sound_hint = 0x7f050036;
        public static int settings_height = 0x7f050023;
        public static int settings_one_hand = 0x7f05002e;
        public static int settings_one_hand_off = 0x7f050030;
        public static int settings_one_hand_left = 0x7f05002f;
        public static int settings_one_hand_right = 0x7f050031;
        public static int settings_memory_entry = 0x7f05002b;
        public static int settings_memory_hint = 0x7f05002c;
        public static int memory_title = 0x7f05001f;
        public static int memory_empty = 0x7f050019;
        public static int memory_add = 0x7f050015;
        public static int memory_add_hint = 0x7f050017;
        public static int memory_add_code_hint = 0x7f050016;
        public static int memory_saved = 0x7f05001e;
        public static int memory_delete = 0x7f050018;
        public static int memory_pin = 0x7f05001b;
        public static int memory_unpin = 0x7f050020;
        public static int memory_private_blocked = 0x7f05001c;
        public static int memory_save_failed = 0x7f05001d;
        public static int memory_load_failed = 0x7f05001a;
        public static int settings_about_section = 0x7f050021;
        public static int settings_save_failed = 0x7f050034;
        public static int candidate_more = 0x7f050003;
        public static int candidate_less = 0x7f050002;
        public static int candidate_next = 0x7f050004;
        public static int candidate_previous = 0x7f050005;
        public static int candidate_empty = 0x7f050001;
        public static int keyboard_learning_banner = 0x7f050013;
        public static int keyboard_private_banner = 0x7f050014;
        public static int synth_host_title = 0x7f05003f;
    }

    public static final class style {
        private style() {}
        public static int TadaTheme = 0x7f060003;
        public static int TadaBody = 0x7f060000;
        public static int TadaSectionTitle = 0x7f060002;
        public static int TadaRow = 0x7f060001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_tada_ime = 0x7f030000;
    }

    public static final class raw {
        private raw() {}
        public static int key_clear = 0x7f040003;
        public static int key_medium = 0x7f040004;
        public static int key_soft = 0x7f040005;
        public static int space_clear = 0x7f040006;
        public static int space_medium = 0x7f040007;
        public static int space_soft = 0x7f040008;
        public static int enter_clear = 0x7f040000;
        public static int enter_medium = 0x7f040001;
        public static int enter_soft = 0x7f040002;
    }

    public static final class xml {
        private xml() {}
        public static int method = 0x7f070002;
        public static int backup_rules = 0x7f070000;
        public static int data_extraction_rules = 0x7f070001;
    }
}
