/*
 * Stores lights, light groups and device timers in a local SQLite file through the SQLiteOperater
 * singleton. Groups are T_Group rows keyed by name, and each T_Light row links a Bluetooth address
 * to a group through its GroupType text, so renaming or deleting a group needs matching calls on
 * both tables. Read methods run queryBySQL, copy cursor rows into beans, close the cursor, then
 * close and clear the operater's shared query connection. Write methods pass SQL and bind
 * arguments to the operater, which opens and closes its own connection per call. Timer methods use
 * T_TimerList, which SQLiteOperater.initDatabas_Timer creates when absent.
 */
package com.bluetooth.smart.light.sqlite;

import android.database.Cursor;

import com.bluetooth.smart.light.bean.Group;
import com.bluetooth.smart.light.bean.Light;
import com.smart.light.core.model.TimerObject;
import com.smart.light.core.parameter.DefaultValue;
import com.smart.light.core.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class SQLiteDataController {
    /**
     * Table name used by every timer method; it matches the create statement in
     * SQLiteOperater.initDatabas_Timer.
     */
    public static final String TABLE_TIMERLIST = "T_TimerList";

    /**
     * Renames only the T_Group row; lights keep the old name in GroupType until updateLight is
     * called with the same pair of names.
     */
    public static void updateGroupName(String oldGroupName,String newGroupName){
        String querlSql = "update T_Group set GroupName = ? " +
                "where GroupName = ?";
        SQLiteOperater.getDbInstance().updateBySQL(querlSql, new String[]{newGroupName, oldGroupName});
    }
    /**
     * Moves every light whose GroupType equals oldGroupName exactly, so a group rename pairs this
     * with updateGroupName.
     */
    public static void updateLight(String oldGroupName,String newGroupName){
        String querlSql="update T_Light set GroupType = ? " +
                "where GroupType = ?";
        SQLiteOperater.getDbInstance().updateBySQL(querlSql, new String[]{newGroupName, oldGroupName});
    }
    /**
     * When newGroup is non-empty and the device has no row in it yet, a new row is inserted and
     * the row under oldGroup is kept, so the device sits in both groups. Otherwise only the row
     * for this address under oldGroup is rewritten to newGroup, which also happens when the device
     * is already in newGroup.
     */
    public static void updateLightGroup(String newGroup,String oldGroup,String Bluetooth,String DeviceName){
        if(newGroup!=null && !newGroup.isEmpty() && !(isGroupItem(newGroup,Bluetooth))){
            Util.showLog("SQLiteDataController","Group addLight:"+newGroup+",Bluetooth:"+Bluetooth);
                    // addLight repeats the isGroupItem check, so this path runs the membership
                    // query twice.
                    addLight(DeviceName,newGroup,Bluetooth);
        }else {
            Util.showLog("SQLiteDataController","updateLightGroup GroupType:"+newGroup+",Bluetooth:"+Bluetooth);
            String querlSql="update T_Light set GroupType = ? " +
                    "where Bluetooth = ? and GroupType=?";
            SQLiteOperater.getDbInstance().updateBySQL(querlSql, new String[]{newGroup, Bluetooth, oldGroup});
        }
    }
    /**
     * Returns every group in table order, each Group carrying only Id and GroupName.
     */
    public static List<Group> selectGroupList() {
        List<Group> list = new ArrayList<>();
        String findSql = "select * from T_Group";
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, null);
        System.out.println("cursor:"+(cursor != null ? cursor.getColumnCount() : null));
        // A null cursor means queryBySQL failed, and the result is an empty list.
        while (cursor != null && cursor.moveToNext()) {
            Group group = new Group();
            group.setId(cursor.getInt(cursor.getColumnIndex("Id")));
            group.setGroupName(cursor.getString(cursor.getColumnIndex("GroupName")));
            list.add(group);
        }
        if (cursor != null) {
            cursor.close();
        }

        // queryBySQL leaves its connection open in the operater so the cursor can read; it is
        // closed only after the cursor, then cleared so the next query opens a fresh one.
        if (SQLiteOperater.getDbInstance().getQueryDatabase() != null) {
            SQLiteOperater.getDbInstance().getQueryDatabase().close();
            SQLiteOperater.getDbInstance().setQueryDatabase(null);
        }

        return list;
    }

    /**
     * Returns distinct Bluetooth addresses in one group; rows with addresses [A, B, A] give [A,
     * B], because contains skips repeats.
     */
    public static List<String> selectLightGroupList(String GroupName) {
        List<String> list = new ArrayList<>();
        String findSql = "select * from T_Light where GroupType = ?";
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, new String[]{GroupName});
        while (cursor != null && cursor.moveToNext()) {
            String address = cursor.getString(cursor.getColumnIndex("Bluetooth"));
            if (!list.contains(address)) {
                list.add(address);
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (SQLiteOperater.getDbInstance().getQueryDatabase() != null) {
            SQLiteOperater.getDbInstance().getQueryDatabase().close();
            SQLiteOperater.getDbInstance().setQueryDatabase(null);
        }

        return list;
    }

    /**
     * True when at least one T_Group row has this exact name; only the first row is looked at.
     */
    public static boolean isGroup(String GroupName) {
        boolean flg = false;
        String findSql = "select * from T_Group where GroupName = ?";
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, new String[]{GroupName});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                flg = true;
            }
            cursor.close();
        }

        if (SQLiteOperater.getDbInstance().getQueryDatabase() != null) {
            SQLiteOperater.getDbInstance().getQueryDatabase().close();
            SQLiteOperater.getDbInstance().setQueryDatabase(null);
        }

        return flg;
    }

    /**
     * True when the device with this address already has a T_Light row in the given group.
     */
    public static boolean isGroupItem(String GroupName, String bluetooth) {
        boolean flg = false;
        String findSql = "select * from T_Light " +
                "where GroupType = ? and Bluetooth = ?";
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, new String[]{GroupName, bluetooth});
        if (cursor != null) {
            if (cursor.moveToNext()) {
                flg = true;
            }
            cursor.close();
        }

        if (SQLiteOperater.getDbInstance().getQueryDatabase() != null) {
            SQLiteOperater.getDbInstance().getQueryDatabase().close();
            SQLiteOperater.getDbInstance().setQueryDatabase(null);
        }
        return flg;
    }

    /**
     * Builds full Light beans for one group; unlike selectLightGroupList, duplicate rows are kept.
     * The key column here is "_Id", not "Id" as in T_Group.
     */
    public static List<Light> selectLightList(String GroupName) {
        List<Light> list = new ArrayList<>();
        String findSql = "select * from T_Light where GroupType = ?";
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, new String[]{GroupName});
        while (cursor != null && cursor.moveToNext()) {
            Light light = new Light();
            light.set_Id(cursor.getInt(cursor.getColumnIndex("_Id")));
            light.setLightName(cursor.getString(cursor.getColumnIndex("LightName")));
            light.setGroupType(cursor.getString(cursor.getColumnIndex("GroupType")));
            light.setBluetooth(cursor.getString(cursor.getColumnIndex("Bluetooth")));
            list.add(light);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (SQLiteOperater.getDbInstance().getQueryDatabase() != null) {
            SQLiteOperater.getDbInstance().getQueryDatabase().close();
            SQLiteOperater.getDbInstance().setQueryDatabase(null);
        }

        return list;
    }

    /**
     * The isGroup check means repeated calls with the same name add one row; the check and the
     * insert use separate connections.
     */
    public static void addGroup(String GroupName) {
        if (!isGroup(GroupName)) {
            String insertSql = "insert into T_Group (GroupName) values (?)";
            SQLiteOperater.getDbInstance().insertBySQL(insertSql, new String[]{GroupName});
        }
    }
    /**
     * Only the (group, address) pair is checked, so a second call with a different LightName keeps
     * the earlier name.
     */
    public static void addLight(String LightName, String GroupName, String bluetooth) {
        if (!isGroupItem(GroupName, bluetooth)) {
            String insertSql = "insert into T_Light (LightName,GroupType,Bluetooth) " +
                    "values (?,?,?)";
            SQLiteOperater.getDbInstance().insertBySQL(insertSql, new String[]{LightName, GroupName, bluetooth});
        }
    }

    /**
     * Removes the group row only; deleteLight(GroupName) removes its lights.
     */
    public static void deleteGroup(String GroupName) {
        String deleteSql = "delete from T_Group where GroupName = ?";
        SQLiteOperater.getDbInstance().deleteBySQL(deleteSql, new String[]{GroupName});
    }

    /**
     * Removes every light row in the group, for all addresses.
     */
    public static void deleteLight(String GroupName) {
        String deleteSql = "delete from T_Light where GroupType = ?";
        SQLiteOperater.getDbInstance().deleteBySQL(deleteSql, new String[]{GroupName});
    }
    /**
     * Removes one device's row from one group, leaving its rows in other groups.
     */
    public static void deleteLight(String GroupName,String Bluetooth) {
        String deleteSql = "delete from T_Light where GroupType = ? and Bluetooth=?";
        SQLiteOperater.getDbInstance().deleteBySQL(deleteSql, new String[]{GroupName, Bluetooth});
    }

    // TimerObject operate
    public static boolean addDeviceTimer(TimerObject timerObject) {
        // Counts timers across all addresses, so the limit below is shared by every device.
        String findSql = "select id from " + TABLE_TIMERLIST;
        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, null);

        boolean isGo = true;
        if (cursor != null) {
            // With TIMER_COUNT_MAX rows already stored, nothing is inserted and false is returned.
            // A null cursor leaves isGo true and the insert is tried.
            if (cursor.getCount() >= DefaultValue.TIMER_COUNT_MAX)
                isGo = false;
            cursor.close();
        }
        // Numbers and the week string are written into the SQL text; only the address is bound.
        // isRun is stored as 1 or 0, and state as its getValue().
        if (isGo) {
            // @formatter:off
            String insertSql = new StringBuilder()
                    .append("insert into ").append(TABLE_TIMERLIST).append(" (id,time,state,isRun,delayed,week,address)")
                    .append(" values (")
                    .append(Long.toString(timerObject.id))
                    .append(",")
                    .append(Long.toString(timerObject.time))
                    .append(",")
                    .append(Integer.toString(timerObject.state.getValue()))
                    .append(",")
                    .append(Integer.toString(timerObject.isRun ? 1 : 0))
                    .append(",")
                    .append(Integer.toString(timerObject.delayed))
                    .append(",")
                    .append("'")
                    .append(timerObject.weekToString())
                    .append("'")
                    .append(",")
                    .append("?)")
                    .toString();
            // @formatter:on

            SQLiteOperater.getDbInstance().insertBySQL(insertSql, new String[]{timerObject.address});
        }

        // True means the limit was not reached, not that the row was written, since insertBySQL
        // catches and prints its errors.
        return isGo;
    }

    /**
     * Deletes by id alone, whatever the timer's address.
     */
    public static void delDeviceTimer(long id) {
        String deleteSql = "delete from " + TABLE_TIMERLIST + " where id = " + Long.toString(id);

        SQLiteOperater.getDbInstance().deleteBySQL(deleteSql);
    }

    /**
     * Rewrites every field except address for rows matching the id; all rows sharing that id
     * change.
     */
    public static void updateDeviceTimer(TimerObject timerObject) {

        // @formatter:off
        String querlSql = new StringBuilder()
                .append("update ").append(TABLE_TIMERLIST)
                .append(" set ").append("time=").append(Long.toString(timerObject.time))
                .append(",").append("state=").append(Integer.toString(timerObject.state.getValue()))
                .append(",").append("isRun=").append(Integer.toString(timerObject.isRun ? 1 : 0))
                .append(",").append("delayed=").append(Integer.toString(timerObject.delayed))
                .append(",").append("week=").append("'").append(timerObject.weekToString()).append("'")
                .append(" where ").append("id=").append(Long.toString(timerObject.id))
                .toString();
        // @formatter:on

        SQLiteOperater.getDbInstance().updateBySQL(querlSql);
    }

    /**
     * Returns one address's timers sorted by time ascending, or an empty list when the query
     * fails.
     */
    public static ArrayList<TimerObject> getDeviceTimerList(String address) {
        ArrayList<TimerObject> timerList = new ArrayList<>();

        // @formatter:off
        String findSql = new StringBuilder()
                .append("select id,time,state,isRun,week,delayed from ").append(TABLE_TIMERLIST)
                .append(" where ").append("address=?")
                .append(" order by time asc").toString();
        // @formatter:on

        Cursor cursor = SQLiteOperater.getDbInstance().queryBySQL(findSql, new String[]{address});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The TimerObject constructor reads the selected columns; address is not selected,
                // so it is set from the argument.
                TimerObject item = new TimerObject(cursor);
                item.address = address;
                timerList.add(item);
            }

            cursor.close();
        }
        return timerList;
    }

}
