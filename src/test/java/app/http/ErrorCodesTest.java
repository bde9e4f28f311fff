package app.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cydedex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A reply's result code, and the message each failure shows. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest {

    @Test
    public void failureCodesMapToTheirMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, ErrorCodes.parseResultCode(new JSONObject("{\"result\":\"OK\"}")));
        assertEquals(100000003, ErrorCodes.parseResultCode(new JSONObject("{\"result\":\"100000003\"}")));
        // no result at all counts as a request exception
        assertEquals(-3, ErrorCodes.parseResultCode(new JSONObject("{}")));

        assertEquals(context.getString(R.string.errcode_100000003), ErrorCodes.getErrorMessage(100000003));
        assertEquals(context.getString(R.string.tip_network_unavailable), ErrorCodes.getErrorMessage(-6));
        assertEquals(context.getString(R.string.errcode_req_exception), ErrorCodes.getErrorMessage(-3));
        assertEquals(context.getString(R.string.errcode_default_tip), ErrorCodes.getErrorMessage(1300));
    }
}
