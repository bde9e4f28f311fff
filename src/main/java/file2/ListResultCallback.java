/*
 * Single-method callback, usable as a lambda, that receives one raw ArrayList.
 */
package file2;

import java.util.ArrayList;

public interface ListResultCallback {
    void onResult(ArrayList list);
}
