/*
 * Plain field holder for one goods item: id, name, icon.
 */
package callara.client.android.library.bean;

/** 商品bean */
public class GoodsInfoBean {

    public long id;

    public String name;

    public String icon;

}
