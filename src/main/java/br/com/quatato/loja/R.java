package br.com.quatato.loja;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int cp_logo_oficial = 0x7f040014;

        private drawable() {}
    }

    public static final class mipmap {
        public static int cp_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class raw {
        public static int cp_eletrica_voz_245 = 0x7f090000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0000;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int google_app_id = 0x7f0a0016;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket = 0x7f0a0018;
        public static int project_id = 0x7f0a0019;

        private string() {}
    }
}
