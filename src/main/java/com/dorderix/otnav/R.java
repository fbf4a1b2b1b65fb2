package com.dorderix.otnav;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int circular_progress_bar = 2131165271;
        public static int img_permissions_screen = 2131165299;
        public static int placeholder = 2131165313;

        private drawable() {
        }
    }

    public static final class id {
        public static int activity_setup = 2131230778;
        public static int progressBar = 2131230849;
        public static int progressBarForScopedStorageMigration = 2131230850;
        public static int progressBarHolder = 2131230851;
        public static int textMigrationToScopedStorageStatus = 2131230904;
        public static int textView = 2131230907;

        private id() {
        }
    }

    public static final class integer {
        public static int google_play_services_version = 2131296260;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_setup = 2131427356;
        public static int orientation_changed_loading = 2131427366;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int app_running = 2131558429;
        public static int background_location_access_required = 2131558430;
        public static int change_to_allow_all_the_time = 2131558438;
        public static int content_action = 2131558457;
        public static int content_text = 2131558458;
        public static int content_title = 2131558459;
        public static int continue_migration = 2131558460;
        public static int dismiss = 2131558461;
        public static int key_internal_uri_extsdcard_input = 2131558462;
        public static int key_internal_uri_extsdcard_photos = 2131558463;
        public static int loading_orientation_please_wait = 2131558464;
        public static int location_permissions_message = 2131558465;
        public static int more_space_required = 2131558466;
        public static int msg_install_unknown_packages_permission_body = 2131558467;
        public static int msg_install_unknown_packages_permission_title = 2131558468;
        public static int msg_migration_need_to_start = 2131558469;
        public static int msg_migration_need_user_action = 2131558470;
        public static int msg_overlay_permission_body = 2131558471;
        public static int msg_overlay_permission_title = 2131558472;
        public static int need_release_space = 2131558473;
        public static int dorderix_navigation = 2131558474;
        public static int settings = 2131558476;
        public static int starting_migration = 2131558477;

        private string() {
        }
    }

    public static final class style {
        public static int DialogTheme = 2131624097;
        public static int PermsAlertDialogStyle = 2131624098;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2131755008;

        private xml() {
        }
    }
}
