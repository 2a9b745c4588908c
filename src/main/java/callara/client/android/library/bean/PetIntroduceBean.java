/*
 * Holds a single introduction address string and nothing else.
 */
package callara.client.android.library.bean;

public class PetIntroduceBean {

    public String introduceUrl;

}
