/*
 * Plain holder for a contact's name, phone number and sort letter.
 */
package com.cydedex.data;

public class ContactPhoneInfo {
	
	public String name;
	
	public String phone;
	
	public String sortLetters;  //显示数据拼音的首字母

}
