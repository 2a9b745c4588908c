/*
 * Declares no members, so it behaves exactly as ShareOtherFragment.
 */
package callara.client.android.petstar;

import callara.client.android.sharelib.ShareOtherFragment;

public class PetstarFragment extends ShareOtherFragment {

}
