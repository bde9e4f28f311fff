/*
 * A serializable FAQ entry with a key, text, type and click flags; key starts at -1 and type at 1,
 * and toString leaves out allClickable.
 */
package com.cydedex.bean.service;

import java.io.Serializable;

public class FaqItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public int key = -1;
	public String value = "";
	public int type = 1;
	public boolean clicked = false;
	public boolean allClickable = false;

	@Override
	public String toString() {
		return "FaqItem{" +
				"key=" + key +
				", value='" + value + '\'' +
				", type=" + type +
				", clicked=" + clicked +
				'}';
	}
}
