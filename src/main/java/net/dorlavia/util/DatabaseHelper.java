/*
 * Opens the app's SQLite database through ORMLite, with tables for compositions and shapes, and
 * hands out cached DAOs for them. A static helper is fetched once from OpenHelperManager and
 * reused, and setHelper replaces or clears that cached instance. onUpgrade alters the shape table
 * and then calls onCreate, which creates any tables that are still missing.
 */
package net.dorlavia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.data.Composition;
import net.dorlavia.data.Shape;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  private static final String DATABASE_NAME = "cutoutcam.db";
  private static final int DATABASE_VERSION = 8;

  /**
   * Process-wide instance returned by getHelper, kept until setHelper changes it.
   */
  private static DatabaseHelper helper;

  private RuntimeExceptionDao<Composition, Integer> mCompositionDao = null;
  private RuntimeExceptionDao<Shape, Integer> mShapeDao = null;

  public DatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
  }

  public static DatabaseHelper getHelper(Context _context) {
    if (helper == null) {
      helper = OpenHelperManager.getHelper(_context, DatabaseHelper.class);
    }
    return helper;
  }

  public static void setHelper(DatabaseHelper helper) {
    DatabaseHelper.helper = helper;
  }

  @Override
  public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    try {
      Log.i(DatabaseHelper.class.getName(), "onCreate");
      // createTableIfNotExists lets onUpgrade call this again without failing on tables that
      // already exist.
      TableUtils.createTableIfNotExists(connectionSource, Composition.class);
      TableUtils.createTableIfNotExists(connectionSource, Shape.class);

    } catch (SQLException e) {
      Log.v(DatabaseHelper.class.getName(), "Can't create database", e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
      int oldVersion, int newVersion) {

    Log.i(DatabaseHelper.class.getName(), "onUpgrade");

    // Only an old version of exactly 6 gets this column; e.g. upgrading from 6 runs four ALTER
    // statements, from 7 only the three below.
    if (oldVersion == 6) {
      getShapeDao().executeRaw("ALTER TABLE `shape` ADD COLUMN createdByUser BOOLEAN;");
    }

    if (oldVersion < 8) {
      getShapeDao().executeRaw("ALTER TABLE `shape` ADD COLUMN title TEXT;");
      getShapeDao().executeRaw("ALTER TABLE `shape` ADD COLUMN backgroundColor TEXT;");
      getShapeDao().executeRaw("ALTER TABLE `shape` ADD COLUMN displayOrder INTEGER;");
    }

    // Creates tables added since the old version, keeping existing tables and rows.
    onCreate(database, connectionSource);
  }

  public RuntimeExceptionDao<Composition, Integer> getCompositionDao() {
    // Created on first use and then reused for the life of this helper.
    if (mCompositionDao == null) {
      mCompositionDao = getRuntimeExceptionDao(Composition.class);
    }
    return mCompositionDao;
  }

  public RuntimeExceptionDao<Shape, Integer> getShapeDao() {
    if (mShapeDao == null) {
      mShapeDao = getRuntimeExceptionDao(Shape.class);
    }
    return mShapeDao;
  }

  @Override
  public void close() {
    super.close();
  }

  public void createShape(Shape shape) {
    // Shapes that are null or have no paths are not stored, without any error.
    if (shape != null && shape.getPaths().size() > 0) {
      getShapeDao().create(shape);
    }
  }

  public List<Shape> getAllShapes() {
    List<Shape> shapeList;
    try {
      // Ascending displayOrder; if the query fails the error is printed and an empty list is
      // returned, so callers never get null.
      shapeList = getShapeDao().queryBuilder().orderBy("displayOrder", true).query();
    } catch (SQLException e) {
      e.printStackTrace();
      shapeList = new ArrayList<Shape>();
    }
    return shapeList;
  }

}
