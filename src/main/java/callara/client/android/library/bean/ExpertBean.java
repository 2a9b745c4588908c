/*
 * Serializable expert profile: a uid plus strings for name, introduction, avatar, title, company,
 * specialty and company introduction.
 */
package callara.client.android.library.bean;

import java.io.Serializable;

/** 宠物专家bean */
public class ExpertBean implements Serializable {
    private static final long serialVersionUID = -942982199757636324L;

    public long uid;
    //名字
    public String name;
    //简介
    public String introduction;
    //头像
    public String icon;
    //职位
    public String title;
    //所属公司
    public String companyName;
    //专业
    public String specialty;
    //所在公司介绍
    public String companyIntroduction;

}
