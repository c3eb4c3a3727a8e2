/*
 * Gathers the identity check screen's one layout id and four view ids in two nested holders; each
 * constant only aliases an id from oracle.live.ui.R or IdResources, so both names resolve to one
 * resource.
 */
package app.res.android.generated;

import app.res.ids.IdResources;

/**
 * The identity check screen's layout and the views VerifyStatusActivity looks up.
 */
public final class AppResources {

    public static final class LayoutIds {
        public static final int verifyStatus = oracle.live.ui.R.layout.verify_status_activity;
    }

    public static final class IdRes {
        public static final int contentContainer = IdResources.netverify_content_container;
        public static final int almostDoneContainer = IdResources.netverify_container;
        public static final int continueButton = IdResources.continue_btn;
        public static final int toolbar = IdResources.top_toolbar;
    }
}
