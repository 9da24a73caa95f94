/*
 * Holds one user profile as plain fields with getters and setters; the id stays at -1 until the
 * caller assigns a stored row id. toString prints every field.
 */
package com.synovex.gyapp.entity;

/**
 * 用户资料，对应表 user_list（id, head_img_url, name, company, position, tel, email）。
 * id 为 -1 表示还没有账户。
 */
public class AccountBean {
    /**
     * -1 means no stored account; AccountView counts any id of 0 or above as having one.
     */
    private int id = -1;
    /**
     * A local file path, which AccountView decodes with BitmapFactory.decodeFile.
     */
    private String headImgPath;
    private String name;
    private String company;
    private String position;
    private String tel;
    private String email;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getHeadImgPath() { return headImgPath; }
    public void setHeadImgPath(String headImgPath) { this.headImgPath = headImgPath; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getPosition() { return position; }
    public void setPosition(String position) { this.position = position; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    @Override
    public String toString() {
        return "AccountBean{id=" + id + ", headImgPath=" + headImgPath + ", name=" + name
                + ", company=" + company + ", position=" + position + ", tel=" + tel
                + ", email=" + email + "}";
    }
}
