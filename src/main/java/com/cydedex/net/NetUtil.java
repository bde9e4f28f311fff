/*
 * Interprets server replies, whose JSON carries a "result" field, and turns numeric result codes
 * into user-facing text. The JSON helpers read that field and either test it against a
 * token-invalid constant or "redirect", or convert it to an int with parseResult, where "ok" in
 * any case becomes 0 and anything unreadable becomes -3. The int predicates then classify such
 * codes, and errorDetail maps a code to a string resource through the application context from
 * CydedexApp.getInstance(). Nothing is kept between calls, and each JSON helper swallows
 * exceptions and falls back to false or -3.
 */
package com.cydedex.net;

import android.content.Context;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.json.JSONObject;

/**
 * Holds no fields, so each static method depends only on its argument, apart from errorDetail
 * reading resources.
 */
public final class NetUtil {

    /**
     * Token是否失效
     * @return 失效：true, 否则:false
     */
    public static boolean isTokenInvalid(JSONObject jsonObj) {
        // A missing "result" key makes getString throw, and a null jsonObj throws a
        // NullPointerException; both land in the catch below, so the method answers false instead
        // of failing.
        try {
            String result = jsonObj.getString("result");
            // Matches the NetDef.Result.TokenInvalid constant in any letter case.
            if (NetDef.Result.TokenInvalid.equalsIgnoreCase(result)) {
                return true;
            }
        } catch (Exception e) {
            // The trace is printed and the error swallowed, so a malformed reply counts as a valid
            // token.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Token是否失效
     * @param result 命令返回值
     * @return 失效:true,否则：false
     */
    public static boolean isTokenInvalid(int result) {
        // Works on the int form of the result, such as a result string "1002" converted by
        // parseResult; no other code matches.
        return result == 1002;
    }

    /**
     * Same pattern for 1003: a reply whose result is "1003" gives 1003 from parseResult, which is
     * true here and false for isTokenInvalid(int).
     */
    public static boolean isForceOffline(int result) {
        return result == 1003;
    }


    /**
     * 是否重定向指令返回
     * @param object 返回的json对象
     * @return true = 重定向命令
     */
    public static boolean isRedirect(JSONObject object) {
        // Mirrors isTokenInvalid(JSONObject): a missing key, a null object or any other exception
        // while reading gives false.
        try {
            String result = object.getString("result");
            // Only the word redirect in any letter case matches, so "Redirect" is true but
            // "redirect " with a trailing space is false.
            if ("redirect".equalsIgnoreCase(result)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 转换解析json命令结果
     * @param object json对象
     * @return 返回错误码，成功：0<br>
     * 解析异常：-3
     */
    public static int parseResult(JSONObject object) {
        int result;
        try {
            String strResult = object.getString("result");
            // "ok" is tested first because Integer.valueOf would throw on it. Examples: "OK" gives
            // 0, "1002" gives 1002, "-65281" gives -65281, while "fail", " 12" or the out-of-range
            // "3000000000" throw NumberFormatException and end as -3.
            result = "ok".equalsIgnoreCase(strResult) ? 0 : Integer.valueOf(strResult);
        } catch (Exception e) {
            e.printStackTrace();
            // -3 is the code errorDetail maps to errcode_req_exception, so a parse failure cannot
            // be told apart from a server that sent "-3".
            result = -3;
        }
        return result;
    }

    /**
     * Pairs with parseResult, which maps "ok" in any case to 0; every other value, including the
     * -3 parse failure, is not success.
     */
    public static boolean IsSuccess(int errcode) {
        return 0 == errcode;
    }

    /**
     * Only -5 matches; parseResult produces it only when the result string is literally "-5".
     */
    public static boolean IsCancelled(int errode) {
        return -5 == errode;
    }

    /**
     * Unlike parseResult this is case-sensitive: "ok" is true, but "OK" is false here even though
     * parseResult turns it into 0. It does accept the "ok" returned by errorDetail(0).
     */
    public static boolean IsSuccess(String strResult) {
        return "ok".equals(strResult);
    }

    /**
     * Returns "ok" for 0 without touching resources. Every other code becomes a localized string
     * from CydedexApp.getInstance(), so that context must be usable whenever a non-zero code is
     * looked up. Codes with no case fall to errcode_default_tip, including the -5 tested by
     * IsCancelled and the 1002 and 1003 tested above.
     */
    public static String errorDetail(int errcode) {
        String error;
        // Tested before the switch so that 0 gives the plain, unlocalized "ok", which
        // IsSuccess(String) accepts.
        if (IsSuccess(errcode)) {
            error = "ok";
        } else {
            Context context = CydedexApp.getInstance();
            // Each group of stacked labels shares one message, and each group ends with break, so
            // control never falls from one message into the next; the order of the groups does not
            // change the result.
            switch (errcode) {
                // The large negative codes select the resources named for sharing and login.
                case -65297:
                    error = context.getString(R.string.errcode_share_cancel);
                    break;
                case -65296:
                    error = context.getString(R.string.errcode_share_error);
                    break;
                case -65285:
                // -65285 and -65284 give the same text, while -65283 has no case and so falls to
                // errcode_default_tip.
                case -65284:
                    error = context.getString(R.string.errcode_login_google_fail);
                    break;
                case -65282:
                    error = context.getString(R.string.errcode_login_cancel);
                    break;
                case -65281:
                    error = context.getString(R.string.errcode_login_error);
                    break;
                // -3 is what parseResult returns when a reply cannot be read, so such failures
                // show errcode_req_exception; -2 and -1 pick their own request resources.
                case -3:
                    error = context.getString(R.string.errcode_req_exception);
                    break;
                case -2:
                    error = context.getString(R.string.errcode_req_timeout);
                    break;
                case -1:
                    error = context.getString(R.string.errcode_req_failed);
                    break;
                case 1:
                    error = context.getString(R.string.errcode_req_busy);
                    break;
                // Code 2 is grouped with the four server codes 100000165 to 100000168, so all five
                // share errcode_req_params.
                case 2:
                case 100000165:
                case 100000166:
                case 100000167:
                case 100000168:
                    error = context.getString(R.string.errcode_req_params);
                    break;
                // In this range most codes load a resource named after the code itself; codes with
                // no case, such as 100000005 or 100000013, reach the default tip.
                case 100000000:
                    error = context.getString(R.string.errcode_100000000);
                    break;
                case 100000001:
                    error = context.getString(R.string.errcode_100000001);
                    break;
                case 100000002:
                    error = context.getString(R.string.errcode_100000002);
                    break;
                case 100000003:
                    error = context.getString(R.string.errcode_100000003);
                    break;
                case 100000004:
                    error = context.getString(R.string.errcode_100000004);
                    break;
                case 100000006:
                    error = context.getString(R.string.errcode_100000006);
                    break;
                case 100000007:
                    error = context.getString(R.string.errcode_100000007);
                    break;
                case 100000008:
                    error = context.getString(R.string.errcode_100000008);
                    break;
                case 100000009:
                    error = context.getString(R.string.errcode_100000009);
                    break;
                case 100000010:
                    error = context.getString(R.string.errcode_100000010);
                    break;
                case 100000011:
                    error = context.getString(R.string.errcode_100000011);
                    break;
                case 100000012:
                    error = context.getString(R.string.errcode_100000012);
                    break;
                case 100000014:
                    error = context.getString(R.string.errcode_100000014);
                    break;
                case 100000015:
                    error = context.getString(R.string.errcode_100000015);
                    break;
                case 100000016:
                    error = context.getString(R.string.errcode_100000016);
                    break;
                case 100000017:
                    error = context.getString(R.string.errcode_100000017);
                    break;
                case 100000020:
                    error = context.getString(R.string.errcode_100000020);
                    break;
                case 100000021:
                    error = context.getString(R.string.errcode_100000021);
                    break;
                case 100000022:
                    error = context.getString(R.string.errcode_100000022);
                    break;
                case 100000023:
                    error = context.getString(R.string.errcode_100000023);
                    break;
                case 100000024:
                    error = context.getString(R.string.errcode_100000024);
                    break;
                case 100000027:
                    error = context.getString(R.string.errcode_100000027);
                    break;
                case 100000028:
                    error = context.getString(R.string.errcode_100000000);
                    break;
                case 100000029:
                    error = context.getString(R.string.errcode_100000001);
                    break;
                case 100000030:
                    error = context.getString(R.string.errcode_100000030);
                    break;
                case 100000034:
                    error = context.getString(R.string.errcode_100000034);
                    break;
                case 100000035:
                    error = context.getString(R.string.errcode_100000035);
                    break;
                // 100000037 and 100000038 both use the resource named for 100000037.
                case 100000037:
                case 100000038:
                    error = context.getString(R.string.errcode_100000037);
                    break;
                case 100000169:
                    error = context.getString(R.string.errcode_100000169);
                    break;
                case 100000170:
                    error = context.getString(R.string.errcode_100000170);
                    break;
                case 100000171:
                    error = context.getString(R.string.errcode_100000171);
                    break;
                // Adding a code to one of these shared-message groups only needs another case
                // label above the group's getString call.
                case 100100000:
                case 100100002:
                case 100100004:
                    error = context.getString(R.string.errcode_add_fail);
                    break;
                // This group reads a tip_ resource instead of an errcode_ one.
                case 100100001:
                case 100100030:
                case 100100036:
                    error = context.getString(R.string.tip_device_name_empty);
                    break;
                case 100100005:
                    error = context.getString(R.string.errcode_100100005);
                    break;
                case 100100006:
                    error = context.getString(R.string.errcode_100100006);
                    break;
                // The largest group spans codes beginning 1001, 1002, 1003 and 1004 and gives all
                // of them errcode_invalid_id; Java rejects a duplicate case label at compile time,
                // so a code can sit in only one group.
                case 100100009:
                case 100100013:
                case 100100018:
                case 100100023:
                case 100100024:
                case 100100029:
                case 100100035:
                case 100100050:
                case 100100052:
                case 100100058:
                case 100100059:
                case 100100061:
                case 100100081:
                case 100100089:
                case 100100098:
                case 100100120:
                case 100100132:
                case 100100138:
                case 100100142:
                case 100100150:
                case 100100151:
                case 100100157:
                case 100100162:
                case 100100170:
                case 100100178:
                case 100100182:
                case 100100190:
                case 100100200:
                case 100100205:
                case 100100212:
                case 100100216:
                case 100100222:
                case 100100228:
                case 100100230:
                case 100100238:
                case 100100240:
                case 100200005:
                case 100200007:
                case 100300601:
                case 100300616:
                case 100300639:
                case 100300643:
                case 100400201:
                    error = context.getString(R.string.errcode_invalid_id);
                    break;
                // From here each code has its own resource named after it, apart from the three
                // shared groups that follow further down.
                case 100100017:
                    error = context.getString(R.string.errcode_100100017);
                    break;
                case 100100039:
                    error = context.getString(R.string.errcode_100100039);
                    break;
                case 100100047:
                    error = context.getString(R.string.errcode_100100047);
                    break;
                case 100100048:
                    error = context.getString(R.string.errcode_100100048);
                    break;
                case 100100049:
                    error = context.getString(R.string.errcode_100100049);
                    break;
                case 100100057:
                    error = context.getString(R.string.errcode_100100057);
                    break;
                case 100100062:
                    error = context.getString(R.string.errcode_100100062);
                    break;
                case 100100065:
                    error = context.getString(R.string.errcode_100100065);
                    break;
                case 100100066:
                    error = context.getString(R.string.errcode_100100066);
                    break;
                case 100100067:
                    error = context.getString(R.string.errcode_100100067);
                    break;
                case 100100074:
                    error = context.getString(R.string.errcode_100100074);
                    break;
                case 100100077:
                    error = context.getString(R.string.errcode_100100077);
                    break;
                case 100100085:
                    error = context.getString(R.string.errcode_100100085);
                    break;
                case 100100086:
                    error = context.getString(R.string.errcode_100100086);
                    break;
                case 100100087:
                    error = context.getString(R.string.errcode_100100087);
                    break;
                case 100100107:
                    error = context.getString(R.string.errcode_100100107);
                    break;
                case 100100109:
                    error = context.getString(R.string.errcode_100100109);
                    break;
                case 100100115:
                    error = context.getString(R.string.errcode_100100115);
                    break;
                case 100100131:
                    error = context.getString(R.string.errcode_100100131);
                    break;
                // Like the invalid-id group, this one mixes codes beginning 1001 and 1003 under
                // errcode_device_not_exist.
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
                    error = context.getString(R.string.errcode_device_not_exist);
                    break;
                // 100200000 to 100200002 plus 100200020 and 100200021 share
                // errcode_delete_message; 100200003 has no case and gets the default tip.
                case 100200000:
                case 100200001:
                case 100200002:
                case 100200020:
                case 100200021:
                    error = context.getString(R.string.errcode_delete_message);
                    break;
                case 100200016:
                case 100200017:
                    error = context.getString(R.string.errcode_get_picture);
                    break;
                // Any code not listed, positive or negative, lands here, so a new server code
                // shows this generic tip until a case is added for it.
                default:
                    error = context.getString(R.string.errcode_default_tip);
                    break;
            }
        }
        // Each branch assigns error before this return, and Java's definite-assignment check
        // enforces it: a new case that forgets the assignment will not compile.
        return error;
    }
}
