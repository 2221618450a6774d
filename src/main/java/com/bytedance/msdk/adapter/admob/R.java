package com.bytedance.msdk.adapter.admob;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int tt_mediation_admob_developer_view_root_tag_key = 2131166212;
        public static final int tt_mediation_admob_developer_view_tag_key = 2131166213;
    }
}
