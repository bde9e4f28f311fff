/*
 * Supplies a list of items and creates an object from a Context.
 */
package app.items;

import android.content.Context;

import java.util.List;

public interface ItemSource {

    List getItems();

    Object create(Context context);

}
