package com.evdavel.ndao;

import android.database.sqlite.SQLiteOpenHelper;

import com.evdavel.ndao.annotation.DBTableAnnotation;
import com.evdavel.ndao.dao.BaseDao;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds and caches the DAO of a model class: for a class with {@link DBTableAnnotation} it is
 * "tableName_Dao" in the model's package; other models are looked up among the DAOs listed in
 * EXTRA_DAOS by the class they map.
 */
public final class Ndao {

    /** DAOs whose model class has no table annotation. */
    private static final String[] EXTRA_DAOS = {"com.cydedex.cloud_memory.cloud_memory_Dao"};

    private static final Map<Class, BaseDao> daos = new HashMap<>();

    private Ndao() {
    }

    /** The DAO of itemClass on the given database, or null when it has none. */
    public static synchronized BaseDao getBaseDao(Class itemClass, SQLiteOpenHelper helper) {
        if (itemClass == null || helper == null) {
            return null;
        }
        BaseDao dao = daos.get(itemClass);
        if (dao != null && dao.getOpenHelper() == helper) {
            return dao;
        }
        dao = null;
        DBTableAnnotation table = (DBTableAnnotation) itemClass.getAnnotation(DBTableAnnotation.class);
        if (table != null) {
            String pkg = itemClass.getPackage() == null ? "" : itemClass.getPackage().getName() + ".";
            dao = newDao(pkg + table.tableName() + "_Dao", helper);
        }
        for (int i = 0; dao == null && i < EXTRA_DAOS.length; i++) {
            BaseDao candidate = newDao(EXTRA_DAOS[i], helper);
            if (candidate != null && candidate.getGenericClass() == itemClass) {
                dao = candidate;
            }
        }
        if (dao != null) {
            daos.put(itemClass, dao);
        }
        return dao;
    }

    /** Forgets every cached DAO (the database they were made for is closing). */
    public static synchronized void removeDaos() {
        daos.clear();
    }

    private static BaseDao newDao(String className, SQLiteOpenHelper helper) {
        try {
            Class<?> cls = Class.forName(className);
            return (BaseDao) cls.getConstructor(SQLiteOpenHelper.class).newInstance(helper);
        } catch (Exception e) {
            return null;
        }
    }
}
