/*
 * Base page type with show and hide hooks that do nothing by default.
 */
package callara.client.android.petstar.ui.guide;

import callara.client.android.library.BaseFragment;

public class GuideFragment extends BaseFragment {
    public void showAnim(){

    }

    public void hideAnim(){

    }
}
