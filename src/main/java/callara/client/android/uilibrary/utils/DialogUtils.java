/*
 * Declares a public class that has no declared members.
 */
package callara.client.android.uilibrary.utils;

public class DialogUtils {
}
