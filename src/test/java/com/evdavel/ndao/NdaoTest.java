package com.evdavel.ndao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.database.DatabaseHelper;

import com.cydedex.data.ContactInfo;
import com.cydedex.data.ImageItem;
import com.evdavel.ndao.dao.AbstractDao;
import com.evdavel.ndao.dao.BaseDao;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/** Rows of the user database written and read back through Ndao's DAOs. */
@RunWith(RobolectricTestRunner.class)
public class NdaoTest {

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
    }

    private static BaseDao daoOf(Class itemClass) {
        DatabaseHelper helper = DatabaseHelper.open(RuntimeEnvironment.getApplication(), "u1");
        BaseDao dao = Ndao.getBaseDao(itemClass, helper);
        dao.createTable(helper.getWritableDatabase());
        return dao;
    }

    @Test
    public void contactRowKeepsColumnsAndJsonDataThroughUpdateAndDelete() {
        BaseDao dao = daoOf(ContactInfo.class);
        ContactInfo contact = new ContactInfo();
        contact.id = "f1";
        contact.nickname = "Ann";
        contact.about = "no column: kept in _json_data";
        contact.create_time = 1700000000L;
        assertTrue(dao.insertItem(contact));

        ContactInfo back = (ContactInfo) dao.queryItem(dao.getSelectionOfUniqueFields(), new String[]{"f1"}, null);
        assertEquals("Ann", back.nickname);
        assertEquals("no column: kept in _json_data", back.about);
        assertEquals(1700000000L, back.create_time);

        back.note = "neighbour";
        assertTrue(dao.updateItem(back));
        assertEquals("neighbour", ((ContactInfo) dao.queryItems().get(0)).note);

        int[] deleted = new int[1];
        dao.deleteAllItems(Collections.singletonList(back), true, deleted);
        assertEquals(1, deleted[0]);
        assertNull(dao.queryItem(dao.getSelectionOfUniqueFields(), new String[]{"f1"}, null));
    }

    @Test
    public void renamedColumnIsReadBackIntoItsField() {
        BaseDao dao = daoOf(ImageItem.class);
        ImageItem image = new ImageItem();
        image.physical_id = "cam1";
        image.image_url = "[{\"1\":\"a.jpg\"}]";
        assertTrue(dao.insertItem(image));

        ImageItem back = (ImageItem) dao.queryItems().get(0);
        assertEquals("cam1", back.physical_id);
        assertEquals("a.jpg", back.getUrl());
    }

    @Test
    public void openQueryCursorStillReadsAfterAnotherDaoInsertsItems() throws Exception {
        BaseDao contacts = daoOf(ContactInfo.class);
        BaseDao images = Ndao.getBaseDao(ImageItem.class, contacts.getOpenHelper());
        images.createTable(contacts.getWritableDatabase());
        ContactInfo contact = new ContactInfo();
        contact.id = "f1";
        assertTrue(contacts.insertItem(contact));

        Method query = AbstractDao.class.getDeclaredMethod("query",
                String[].class, String.class, String[].class, String.class);
        query.setAccessible(true);
        Cursor cursor = (Cursor) query.invoke(contacts, contacts.getAllColumns(), null, null, null);
        try {
            ImageItem first = new ImageItem();
            first.physical_id = "cam1";
            ImageItem second = new ImageItem();
            second.physical_id = "cam2";
            assertTrue(images.insertAllItems(Arrays.asList(first, second)));

            assertTrue(cursor.moveToFirst());
            assertEquals("f1", ((ContactInfo) contacts.fromCursor(cursor)).id);
        } finally {
            cursor.close();
        }
    }
}
