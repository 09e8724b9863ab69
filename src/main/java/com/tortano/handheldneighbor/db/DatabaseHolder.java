/*
 * Keeps one shared xUtils DbManager that every table access uses. The static block opens it when
 * the class is first used. Opening turns on write-ahead logging, and an upgrade adds
 * LifeServiceBean columns depending on the old version.
 */
package com.tortano.handheldneighbor.db;

import com.tortano.handheldneighbor.bean.LifeServiceBean;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DatabaseHolder {
    // 数据库对象
    public static DbManager db;

    static{
        initDb();
    }

    private static void initDb() {
        //数据库
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("zhanglian.db")
                .setDbVersion(20170109)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // 开启WAL
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) { // 数据库版本跟新
                        // Independent ifs, not else-if: an install older than both thresholds gets
                        // both columns in one upgrade.
                        if (oldVersion<20161227){ // 数据表升级  addColumn   tip_num
                            try {
                                // A failing addColumn is only logged, and the upgrade goes on to
                                // the next step.
                                db.addColumn(LifeServiceBean.class,"tip_num");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                        if (oldVersion<20170109){ // 数据表升级  addColumn   position
                            try {
                                db.addColumn(LifeServiceBean.class,"position");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        db = x.getDb(daoConfig);
    }

}
