/*
 * Abstract application base that adds nothing beyond BaseApplication.
 */
package callara.client.android.uilibrary;

import callara.client.android.library.BaseApplication;

public abstract class ClientApplication extends BaseApplication {

}
