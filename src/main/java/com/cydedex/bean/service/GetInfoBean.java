/*
 * Holds a session's token, status, wait text, and the greeting and closing texts, each with its
 * own option list. fromJsonObj fills the plain fields through Nson and then parses both option
 * lists itself with getFaqItems. MessageBean.createFromItem later copies these lists into
 * messages.
 */
package com.cydedex.bean.service;

import com.cydedex.data.base.BaseBean;
import com.nine.nson.Nson;
import com.nine.nson.annotation.ExcluderAnnotation;

import java.util.TreeMap;

import org.json.JSONObject;

public class GetInfoBean extends BaseBean
{
	private static final long serialVersionUID = 1L;

	public static int STATUS_ISOVER = 3;

	/**
	 * 会话令牌
	 */
	public String token;

	/**
	 * 用户状态
	 */
	public int status;

	/**
	 * 欢迎语
	 */
	public String welcome;

	/**
	 * 结束时呈现的结束语
	 */
	public String conclusion;

	public String wait;

	@ExcluderAnnotation public TreeMap<Integer, FaqItem> typetemp;
	@ExcluderAnnotation public TreeMap<Integer, FaqItem> gradetemp;

	@Override
	public boolean fromJsonObj(JSONObject obj) {
		try {

			Nson.fromJson(this, obj);
			// getFaqItems catches its own errors, so a bad option string gives an empty or partial
			// map here rather than a false result.
			typetemp = GetInfoBean.getFaqItems(obj, "typetemp");
			gradetemp = GetInfoBean.getFaqItems(obj, "gradetemp");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Parses text shaped like {"1":"A","2":"B"} by hand. The outer brackets are cut off, entries
	 * are split at commas and each entry at its colon, and each part loses its first and last
	 * character. With that example, position 0 holds key 1 and value A. A missing key or an
	 * unparsable number stops parsing and keeps the entries already added.
	 */
	public static TreeMap<Integer, FaqItem> getFaqItems(JSONObject jsonObj, String key) {
		TreeMap<Integer, FaqItem> map = new TreeMap<Integer, FaqItem>();
		try {

			String typetempstr = jsonObj.getString(key);
			String noBorderStr = typetempstr.substring(1, typetempstr.length() - 1);
			String temps[] = noBorderStr.split(",");

			int count = 0;
			for (String temp : temps) {
				temp.trim();
				String data[] = temp.split(":");
				int withoutQuot = 0;
				FaqItem info = new FaqItem();
				for (String d : data) {
					d = d.trim();
					d = d.substring(1, d.length() - 1);
					if (withoutQuot == 0) {
						info.key = Integer.parseInt(d);
					} else if (withoutQuot == 1) {
						info.value = d;
					}
					withoutQuot++;
				}
				map.put(count, info);
				count++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	@Override
	public String toString() {
		return "GetInfoBean{" +
				"token='" + token + '\'' +
				", status=" + status +
				", welcome='" + welcome + '\'' +
				", conclusion='" + conclusion + '\'' +
				", wait='" + wait + '\'' +
				", typetemp=" + typetemp +
				", gradetemp=" + gradetemp +
				'}';
	}
}
