/*
 * Declares no fields, so an instance carries no data from a response.
 */
package callara.client.android.library.http.bean;

public class FileUploadResponse {

}
