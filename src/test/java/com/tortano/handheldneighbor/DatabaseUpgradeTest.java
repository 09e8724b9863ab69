package com.tortano.handheldneighbor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortano.handheldneighbor.db.DatabaseHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void upgradeFromAnOldInstallAddsLifeServiceColumns() throws Exception {
        DatabaseHolder.db.close();
        File file = RuntimeEnvironment.getApplication().getDatabasePath("zhanglian.db");
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE life_service (id TEXT PRIMARY KEY, img_url TEXT, cname TEXT, url TEXT)");
        // The file is marked with an older user version, so the app sees an upgrade is due.
        old.setVersion(20161201);
        old.close();

        Method init = DatabaseHolder.class.getDeclaredMethod("initDb");
        init.setAccessible(true);
        // The null target works because initDb is static; the call reopens DatabaseHolder.db over
        // the old file.
        init.invoke(null);

        List<String> columns = new ArrayList<>();
        Cursor cursor = DatabaseHolder.db.getDatabase().rawQuery("PRAGMA table_info(life_service)", null);
        while (cursor.moveToNext()) columns.add(cursor.getString(1));
        cursor.close();
        // On failure the message lists the columns that were found.
        assertTrue(columns.toString(), columns.contains("tip_num") && columns.contains("position"));
    }
}
