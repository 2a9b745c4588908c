/*
 * Serializable holder for one device location: coordinates, province, city and district names and
 * ids, street, address, and the list positions used when picking a city. Callers set the public
 * fields directly.
 */
package callara.client.android.library.location;

import java.io.Serializable;

/**
 * 经度（x）、纬度（y）、省（province）、市(city)、区(district)、街道（street）
 */
public class ClientLocation implements Serializable {

    private static final long serialVersionUID = 1633007309269442436L;

    public double longitude;//经度
    public double latitude;//纬度

    /** 省 */
    public String provinceName;
    public int provinceId;
    public String district;
    /** 街道 */
    public String street;
    /** 市 */
    public String cityName;
    public int cityId;

    public String addr;
    public int cityPosition; //选择城市时滑动到的位置
    public int provincePosition; //选择城市时滑动到的位置

    @Override
    public String toString() {
        // Joins a fixed country prefix with province, city, district and addr, separated by
        // commas. Street is left out, and a null field appears as the text null.
        return "中国," + provinceName + "," + cityName + "," + district + "," + addr;
    }
}
