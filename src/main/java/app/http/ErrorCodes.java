/*
 * Turns integer result codes into user-facing text, and reads the "result" field of JSON responses
 * into those codes. parseResultCode yields 0 for "ok" or "redirect", the parsed integer for a
 * numeric string, and -3 when the field is missing or not a number. getErrorMessage then maps such
 * a code to a string resource loaded through AppUtils.getStringRes. The other predicates compare a
 * code or the result field against one fixed value each, and the class holds no state.
 */
package app.http;

import com.cydedex.AppResources;

import org.json.JSONObject;

import app.util2.AppUtils;

/**
 * Declared abstract with only static members, so it is used as a holder of helpers and never
 * instantiated.
 */
public abstract class ErrorCodes {
	/**
	 * Returns "ok" for the success code; otherwise picks one string resource per code through the
	 * switch below, with a generic tip for any unlisted code.
	 */
	public static String getErrorMessage(int result) {
		// Zero short-circuits to the literal word that isOk accepts, with no resource lookup.
		if (ErrorCodes.isSuccess(result)) {
			return "ok";
		}
		String textResult;

		// Codes that share a message are grouped by fall-through, so case order does not matter;
		// listing a code twice is a duplicate-label compile error, so check the existing groups
		// before adding one.
		switch (result) {
		// -3 is also the fallback that parseResultCode returns when a response cannot be read, so
		// an unreadable response shows errcode_req_exception.
		case -1:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_req_failed);
			break;
		case -2:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_req_timeout);
			break;
		case -3:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_req_exception);
			break;
		// The same value that isNetworkUnavailable tests.
		case -6:
			textResult = AppUtils
					.getStringRes(AppResources.string.tip_network_unavailable);
			break;
		case -65297:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_share_cancel);
			break;
		case -65296:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_share_error);
			break;
		case -65285:
		case -65284:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_login_google_fail);
			break;
		case -65282:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_login_cancel);
			break;
		case -65281:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_login_error);
			break;
		case 1:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_req_busy);
			break;
		// Code 2 and the four codes 100000165 to 100000168 all share the errcode_req_params
		// message.
		case 2:
		case 100000168:
		case 100000167:
		case 100000166:
		case 100000165:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_req_params);
			break;
		case 100000000:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000000);
			break;
		case 100000001:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000001);
			break;
		case 100000002:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000002);
			break;
		case 100000003:
			textResult = AppUtils.getStringRes(AppResources.string.errcode_100000003);
			break;
		case 100000004:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000004);
			break;
		case 100000005:
			textResult = AppUtils
					.getStringRes(AppResources.string.txt_2_factor_loginerror);
			break;
		case 100000006:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000006);
			break;
		case 100000007:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000007);
			break;
		case 100000008:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000008);
			break;
		case 100000009:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000009);
			break;
		case 100000010:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000010);
			break;
		case 100000011:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000011);
			break;
		case 100000012:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000012);
			break;
		case 100000014:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000014);
			break;
		case 100000015:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000015);
			break;
		case 100000016:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000016);
			break;
		case 100000017:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000017);
			break;
		case 100000020:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000020);
			break;
		case 100000021:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000021);
			break;
		case 100000022:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000022);
			break;
		case 100000023:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000023);
			break;
		case 100000024:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000024);
			break;
		case 100000026:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000026);
			break;
		case 100000027:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000027);
			break;
		// 100000028 and 100000029 reuse the resources of 100000000 and 100000001 rather than
		// having resources of their own.
		case 100000028:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000000);
			break;
		case 100000029:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000001);
			break;
		case 100000030:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000030);
			break;
		case 100000034:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000034);
			break;
		case 100000035:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000035);
			break;
		case 100000171:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000171);
			break;
		case 100000170:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000170);
			break;
		case 100000169:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000169);
			break;
		case 100000038:
		case 100000037:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100000037);
			break;
		case 100100005:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100005);
			break;
		case 100100006:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100006);
			break;
		case 100100017:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100017);
			break;
		case 100100019:
			// This case returns fixed English text containing the number instead of a resource, so
			// it is the same in every locale.
			textResult = "error code: 100100019";
			break;
		case 100100039:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100039);
			break;
		case 100100047:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100047);
			break;
		case 100100048:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100048);
			break;
		case 100100049:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100049);
			break;
		case 100100057:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100057);
			break;
		case 100100062:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100062);
			break;
		case 100100065:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100065);
			break;
		case 100100066:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100066);
			break;
		case 100100067:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100067);
			break;
		case 100100074:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100074);
			break;
		case 100100077:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100077);
			break;
		case 100100085:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100085);
			break;
		case 100100086:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100086);
			break;
		case 100100087:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100087);
			break;
		case 100100107:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100107);
			break;
		case 100100109:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100109);
			break;
		case 100100115:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100115);
			break;
		case 100100131:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100100131);
			break;
		case 100200002:
		case 100200001:
		case 100200000:
		case 100200021:
		case 100200020:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_delete_message);
			break;
		case 100200017:
		case 100200016:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_get_picture);
			break;
		case 100500020:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_100500020);
			break;

		case 100100000:
		case 100100002:
		case 100100004:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_add_fail);
			break;

		// Every code in this group, across the 1001, 1002 and 1003 ranges, shows
		// errcode_invalid_id.
		case 100100035:
		case 100100009:
		case 100100013:
		case 100100029:
		case 100100018:
		case 100100024:
		case 100100023:
		case 100200007:
		case 100200005:
		case 100100240:
		case 100100238:
		case 100100230:
		case 100100228:
		case 100100059:
		case 100100222:
		case 100100162:
		case 100100058:
		case 100100216:
		case 100100157:
		case 100100212:
		case 100100178:
		case 100100120:
		case 100100132:
		case 100100200:
		case 100100050:
		case 100100052:
		case 100100061:
		case 100100081:
		case 100100089:
		case 100100098:
		case 100100138:
		case 100100142:
		case 100100150:
		case 100100151:
		case 100100170:
		case 100100182:
		case 100100190:
		case 100100205:
		case 100300601:
		case 100300616:
		case 100300639:
		case 100300643:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_invalid_id);
			break;

		// Maps to the same resource as the group above, in a case of its own.
		case 100400201:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_invalid_id);
			break;

		case 100100161:
		case 100100164:
		case 100100185:
		case 100100188:
		case 100100189:
		case 100100229:
		case 100100231:
		case 100300619:
		case 100300634:
		case 100300641:
		case 100300644:
		case 100300647:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_device_not_exist);
			break;
			
		case 100100001:
		case 100100030:
		case 100100036:
			textResult = AppUtils
					.getStringRes(AppResources.string.tip_device_name_empty);
			break;

		// Reached by every code not listed, including 1002, 1003, 1004, 1300 and -65283, which the
		// predicates below test; callers that treat those codes specially must check for them
		// before asking for this message.
		default:
			textResult = AppUtils
					.getStringRes(AppResources.string.errcode_default_tip);
			break;
		}
		return textResult;
	}

	/**
	 * Only exactly 0 counts as success; positive server codes and negative codes are both
	 * failures.
	 */
	public static boolean isSuccess(int result) {
		return 0 == result;
	}

	/**
	 * A null result is false, and the comparison ignores case, so "OK" and "Ok" both pass.
	 */
	public static boolean isOk(String result) {
		if (result == null) {
			return false;
		}
		return result.equalsIgnoreCase("ok");
	}

	/**
	 * Reads "result" once and turns it into a code; every exception is printed and swallowed, so
	 * the method never throws. For example, {"result":"100000005"} gives 100000005 and
	 * {"result":"OK"} gives 0.
	 */
	public static int parseResultCode(JSONObject json) {
		// Kept when the field is missing, not numeric, or json is null; any of these exceptions
		// skips every assignment below.
		int errCode = -3;
		try {
			// A missing key makes getString throw, and a null json throws here too; both end in
			// the catch with -3.
			String result = json.getString("result");
			if (isOk(result)) {
				errCode = 0;
			} else if (ErrorCodes.isRedirect(json)){
				return 0;
			}else {
				// Text such as "fail" makes Integer.valueOf throw NumberFormatException, so the
				// result stays -3.
				errCode = Integer.valueOf(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return errCode;
	}

	/**
	 * True only when "result" equals "redirect" ignoring case; a missing key or null json prints
	 * the exception and returns false.
	 */
	public static boolean isRedirect(JSONObject json) {
		try {
			String result = json.getString("result");
			if ("redirect".equalsIgnoreCase(result)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Compares the result field, ignoring case, with Constants.CODE_STRING; a missing key or null
	 * json prints the exception and gives false.
	 */
	public static boolean isResultMatch(JSONObject json) {
		try {
			String result = json.getString("result");
			// The constant is the receiver, so a null from getString gives false rather than a
			// NullPointerException.
			if (Constants.CODE_STRING.equalsIgnoreCase(result)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same value that getErrorMessage maps to tip_network_unavailable.
	 */
	public static boolean isNetworkUnavailable(int code) {
		return -6 == code;
	}

	/**
	 * 1002, 1003, 1004 and 1300 have no case in getErrorMessage, so these predicates are how
	 * callers single them out before showing the default tip.
	 */
	public static boolean isCode1003(int code) {
		return 1003 == code;
	}

	public static boolean isCode1004(int code) {
		return 1004 == code;
	}

	public static boolean isCode1002(int code) {
		return 1002 == code;
	}

	public static boolean isCode1300(int code) {
		return 1300 == code;
	}

	/**
	 * Unlike the codes tested above, this one also has its own message, errcode_100000003, in
	 * getErrorMessage.
	 */
	public static boolean isCode100000003(int code) {
		return 100000003 == code;
	}

	/**
	 * 1003: the account signed in elsewhere and this session was forced offline (same as isCode1003).
	 */
	public static boolean isForceOffline(int code) {
		return 1003 == code;
	}

	/**
	 * -65283: the social sign-in platform is not supported (see SocialAuthorize).
	 */
	public static boolean isNotSupported(int code) {
		// getErrorMessage lists -65284 and -65282 but has no case for this value, so its message
		// is the default tip.
		return -65283 == code;
	}
}
