/*
 * Maps firmware version records between the "FirmwareVersionInfo" table and
 * CheckVersionResult.VersionInfo beans, each of which nests a CheckVersionResult.Version that
 * holds the file and version details. Reads go through queryAll, which gets a cursor from
 * DatabaseManager and has fillFromCursor turn each row into one bean. Writes go through
 * toContentValues, which flattens a bean and its nested version into column values for insert or
 * insertAll. Every data method is static, so the singleton instance carries no state that they
 * use.
 */
package com.welvetec.sqldatabase.firmware;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvetec.opendoor.Logger;
import com.welvetec.qdaccess.firmware.CheckVersionResult;
import com.welvetec.sqldatabase.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class FirmwareVersionDao{

    private static final String TAG = FirmwareVersionDao.class.getSimpleName();

    private static final class InstanceHolder {
      static  FirmwareVersionDao instance = new FirmwareVersionDao();
    }

    public static FirmwareVersionDao getInstance() {
        return InstanceHolder.instance;
    }

    public   FirmwareVersionDao() {

    }


    /**
     * Never returns null: when the query or a row read throws, the exception is printed and
     * swallowed, and the list holds whatever rows were read before the failure, possibly none. The
     * finally block closes the cursor on both paths.
     */
    public static List<CheckVersionResult.VersionInfo> queryAll() {

        ArrayList<CheckVersionResult.VersionInfo> beans = new ArrayList<>();

        Cursor cursor = null;
        try {

            cursor = DatabaseManager.getInstance().queryCursor("FirmwareVersionInfo", null, null);
            fillFromCursor(beans, cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.log(TAG, "queryAll size == " + beans.size());

        return beans;
    }


    /**
     * Appends one bean per row, from the first row to the last; a null cursor or an empty result
     * leaves the list unchanged. Each column index is looked up by name on every row, and
     * getColumnIndex returns -1 for a missing column, so a schema without one of these columns
     * throws here and queryAll catches it.
     */
    private static void fillFromCursor(ArrayList<CheckVersionResult.VersionInfo> beans, Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    CheckVersionResult.VersionInfo bean = new CheckVersionResult.VersionInfo();
                    final int idIndex = cursor.getColumnIndex("id");
                    final int projectIndex = cursor.getColumnIndex("project");
                    bean.setId(cursor.getLong(idIndex));
                    bean.setProject(cursor.getString(projectIndex));

                    final CheckVersionResult.Version versionInfo = new CheckVersionResult.Version();
                    versionInfo.setFile_path(cursor.getString(cursor.getColumnIndex("file_path")));
                    versionInfo.setFile_size(cursor.getInt(cursor.getColumnIndex("file_size")));
                    versionInfo.setFile_uri(cursor.getString(cursor.getColumnIndex("file_uri")));
                    versionInfo.setMd5sum(cursor.getString(cursor.getColumnIndex("md5sum")));
                    versionInfo.setVersion(cursor.getString(cursor.getColumnIndex("version")));
                    versionInfo.setVersion_code(cursor.getInt(cursor.getColumnIndex("version_code")));
                    versionInfo.setLowest_version_code(cursor.getInt(cursor.getColumnIndex("lowest_version_code")));

                    bean.setVersion_info(versionInfo);

                    beans.add(bean);
                    cursor.moveToNext();
                }
            }
        }
    }


    /**
     * Returns whatever DatabaseManager.insertRow returns for the values built from this bean.
     */
    public static long insert(CheckVersionResult.VersionInfo bean){
        ContentValues cv = toContentValues(bean);
        return DatabaseManager.getInstance().insertRow("FirmwareVersionInfo", cv);
    }

    /**
     * Returns false for a null or empty list, and also when no item has version info, since
     * toContentValues returns null for those and they are skipped. Otherwise the whole batch is
     * handed to insertAllOrReplace in one call, and its result is returned.
     */
    public static boolean insertAll(List<CheckVersionResult.VersionInfo> list){

        if(list == null || list.isEmpty())
            return false;

        List<ContentValues> cvs = new ArrayList<>(list.size());
        for(CheckVersionResult.VersionInfo item : list) {
            final ContentValues cv = toContentValues(item);
            if(cv != null)
              cvs.add(cv);
        }

        if(cvs.size() > 0)
            return DatabaseManager.getInstance().insertAllOrReplace("FirmwareVersionInfo", cvs);

        return false;
    }


    /**
     * Returns null when the bean has no nested version, so callers must check for it. The id
     * column is only included when the bean has an id; a bean without one produces a row that
     * leaves id out, while project comes from the outer bean and all other columns come from the
     * nested version.
     */
    private static ContentValues toContentValues(CheckVersionResult.VersionInfo bean) {
        ContentValues values = new ContentValues();

        if ((bean.getVersionInfo()== null))
            return null;

        if (bean.getId() != null)
            values.put("id", bean.getId());

         values.put("lowest_version_code", bean.getVersionInfo().getLowest_version_code());
         values.put("file_path", bean.getVersionInfo().getFile_path());
         values.put("file_size", bean.getVersionInfo().getFile_size());
         values.put("file_uri", bean.getVersionInfo().getFile_uri());
         values.put("md5sum", bean.getVersionInfo().getMd5sum());
         values.put("project", bean.getProject());
         values.put("version", bean.getVersionInfo().getVersion());
         values.put("version_code", bean.getVersionInfo().getVersion_code());

        return values;
    }



}
