package com.cydedex.data;

import java.io.Serializable;

/**
 * What the register, verify and activation screens collect, handed from one step to the next.
 */
public class AccountData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String email;
    public String password;
    public String verify_id;
    public String verify_code;
    /** 1 = e-mail, 2 = phone. */
    public int login_type;
    public int type;
    public String phone_region;
    public String phone_number;
    public String firstname;
    public String lastname;
    public String birthday;
    public int gender;
    public int keep_informed;
    public String country;
    public String location_level1;
    public String location_level2;
    public String location_level3;
    public String zip_code;

    public AccountData() {
    }
}
