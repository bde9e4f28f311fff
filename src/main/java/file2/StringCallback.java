/*
 * Reports the outcome as strings: a result on success, error text otherwise.
 */
package file2;

public interface StringCallback {
    // 当字符串操作完成，返回结果时调用此方法
    void onResult(String result);

    // 当发生错误时调用此方法
    void onError(String error);
}
