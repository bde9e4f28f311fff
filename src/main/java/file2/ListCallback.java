/*
 * Single-method callback, usable as a lambda, that receives a raw ArrayList of results.
 */
package file2;

import java.util.ArrayList;

public interface ListCallback {
    // 当操作完成，返回结果时调用此方法
    void onResult(ArrayList files);
}
