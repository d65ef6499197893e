package com.talnotia.skazka.update.android;

/** Resource identifiers of the update UI. */
public final class R {
    private R() { }

    public static final class id {
        public static int skazka_update_action_back = 2131034167;
        public static int skazka_update_action_cancel = 2131034168;
        public static int skazka_update_action_check = 2131034169;
        public static int skazka_update_action_details = 2131034170;
        public static int skazka_update_action_download = 2131034171;
        public static int skazka_update_action_export = 2131034172;
        public static int skazka_update_action_history = 2131034173;
        public static int skazka_update_action_history_more = 2131034174;
        public static int skazka_update_action_install = 2131034175;
        public static int skazka_update_action_notes_details = 2131034176;
        public static int skazka_update_action_preferences = 2131034177;
        public static int skazka_update_action_refresh = 2131034178;
        public static int skazka_update_action_support = 2131034179;
        public static int skazka_update_auto_check = 2131034180;
        public static int skazka_update_auto_download = 2131034181;
        public static int skazka_update_auto_prompt = 2131034182;
        public static int skazka_update_gallery_close = 2131034183;
        public static int skazka_update_gallery_counter = 2131034184;
        public static int skazka_update_gallery_image = 2131034185;
        public static int skazka_update_gallery_next = 2131034186;
        public static int skazka_update_gallery_previous = 2131034187;
        public static int skazka_update_history_notes_0 = 2131034188;
        public static int skazka_update_history_release_0 = 2131034189;
        public static int skazka_update_title = 2131034190;
        private id() { }
    }

    public static final class string {
        public static int update_access_unavailable = 2131230731;
        public static int update_allow_install = 2131230732;
        public static int update_allow_install_help = 2131230733;
        public static int update_auto_check = 2131230734;
        public static int update_auto_download = 2131230735;
        public static int update_auto_prompt = 2131230736;
        public static int update_automation_help = 2131230737;
        public static int update_available = 2131230738;
        public static int update_back = 2131230739;
        public static int update_busy = 2131230740;
        public static int update_cancel = 2131230741;
        public static int update_cancel_download = 2131230742;
        public static int update_channel = 2131230743;
        public static int update_channel_preview = 2131230744;
        public static int update_channel_private = 2131230745;
        public static int update_channel_private_test = 2131230746;
        public static int update_channel_public = 2131230747;
        public static int update_channel_stable = 2131230748;
        public static int update_check = 2131230749;
        public static int update_checked = 2131230750;
        public static int update_close = 2131230751;
        public static int update_copy_node = 2131230752;
        public static int update_current = 2131230753;
        public static int update_date_missing = 2131230754;
        public static int update_details = 2131230755;
        public static int update_download = 2131230756;
        public static int update_error_cancelled = 2131230757;
        public static int update_error_failed = 2131230758;
        public static int update_error_history = 2131230759;
        public static int update_error_screenshot = 2131230760;
        public static int update_export = 2131230761;
        public static int update_external_dispatched = 2131230762;
        public static int update_external_install = 2131230763;
        public static int update_gallery = 2131230764;
        public static int update_gallery_item = 2131230765;
        public static int update_gallery_locale_missing = 2131230766;
        public static int update_gallery_next = 2131230767;
        public static int update_gallery_previous = 2131230768;
        public static int update_hide_details = 2131230769;
        public static int update_history = 2131230770;
        public static int update_history_empty = 2131230771;
        public static int update_history_more = 2131230772;
        public static int update_history_offline = 2131230773;
        public static int update_history_refresh = 2131230774;
        public static int update_incompatible = 2131230775;
        public static int update_install = 2131230776;
        public static int update_install_incomplete = 2131230777;
        public static int update_install_ready = 2131230778;
        public static int update_install_success = 2131230779;
        public static int update_install_waiting = 2131230780;
        public static int update_installed = 2131230781;
        public static int update_latest = 2131230782;
        public static int update_managed_channel = 2131230783;
        public static int update_no_newer = 2131230784;
        public static int update_no_release = 2131230785;
        public static int update_node_id = 2131230786;
        public static int update_notes = 2131230787;
        public static int update_notes_missing = 2131230788;
        public static int update_notification_channel = 2131230789;
        public static int update_notification_ready = 2131230790;
        public static int update_open_settings = 2131230791;
        public static int update_release_changes = 2131230792;
        public static int update_release_fixed = 2131230793;
        public static int update_release_important = 2131230794;
        public static int update_release_improved = 2131230795;
        public static int update_release_new = 2131230796;
        public static int update_rollout_pending = 2131230797;
        public static int update_runtime = 2131230798;
        public static int update_settings = 2131230799;
        public static int update_show_details = 2131230800;
        public static int update_status_checking = 2131230801;
        public static int update_status_downloading = 2131230802;
        public static int update_status_verifying = 2131230803;
        public static int update_support = 2131230804;
        public static int update_title = 2131230805;
        public static int update_version_label = 2131230806;
        private string() { }
    }
}
