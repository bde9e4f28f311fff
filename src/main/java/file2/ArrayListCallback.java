/*
 * Single-method callback, usable as a lambda, that receives a raw ArrayList.
 */
package file2;

import java.util.ArrayList;

public interface ArrayListCallback {
    // 当操作完成时调用此方法，返回结果
    void onResult(ArrayList list);
}
