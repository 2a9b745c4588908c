/*
 * Serializable pet profile in which every field carries @Expose. A Gson instance that excludes
 * fields without @Expose still reads and writes all of them.
 */
package callara.client.android.library.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** 宠物bean */
public class PetBean implements Serializable {

    private static final long serialVersionUID = 1749926413307790848L;

    /**
     {
     "id":"211",
     "icon":"http://fb...jpg",
     "isDefault":"1", (1:默认,0:否)
     "gender":"0", (0:母,1:公)
     "age":"1",
     "birthday":"1233333332",
     "name":"罗密罗",
     "breed":{id,name,icon,color},
     }
     */

    @Expose
    public long id;

    @Expose
    public String icon;

    @Expose
    public boolean isDefault;

    @Expose
    public int gender;

    @Expose
    public int age;

    @Expose
    public long birthday;

    @Expose
    public String name;

    @Expose
    public PetBreedBean breed;

    /**
     * Returns true only for gender 1, so the unset default 0 or any other value reads as not a
     * boy.
     */
    public boolean isBoy() {
        return gender == 1;
    }
}
