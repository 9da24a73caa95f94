/*
 * Wraps one SQLite database opened through DBHelper and offers insert, delete, update and query
 * calls for three tables: schedule_list, user_list and message_list. Callers share a single
 * instance obtained from instance(context), and the constructor opens a writable database that the
 * object keeps for its whole lifetime. Each add method runs its INSERT inside a transaction, then
 * takes column 0 of the last row of a SELECT * on the same table as the new id. Reads copy cursor
 * columns by position into ScheduleBean, AccountBean or MessageBean objects, so each table's
 * column order must match the indexes used here. closeDB closes the connection and clears the
 * shared instance, so the next instance() call opens a fresh one.
 */
package com.synovex.gyapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.entity.MessageBean;
import com.synovex.gyapp.entity.ScheduleBean;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    private static final String TAG = "DBManager";
    /**
     * Shared instance: null until the first instance() call, and set back to null by closeDB.
     */
    private static DBManager dbManager = null;
    private DBHelper helper = null;
    private SQLiteDatabase db = null;

    /**
     * Private so that construction only happens through instance(); the database is opened here
     * once and held in db.
     */
    private DBManager(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call cannot both build a manager; once the
     * instance exists, the context passed on later calls is ignored.
     */
    public static synchronized DBManager instance(Context context) {
        if (dbManager == null) {
            dbManager = new DBManager(context);
        }
        return dbManager;
    }

    /**
    * @Description 查询整表数据
    * @param [table]
    * @return android.database.Cursor
    **/
    private Cursor getCursor(String table){
        // No ORDER BY, so rows come back in whatever order SQLite returns them; the add methods
        // read the last row of this result as the row just inserted.
        return db.rawQuery("SELECT * FROM " + table, null);
    }

    /**
    * @Description 查询整表数据，并指定某个字段排序
    * @param [tableName, columnName, sortType]
    * @return android.database.Cursor
    **/
    public Cursor getCursor(String tableName, String columnName, String sortType){
        // Column name and sort direction are pasted into the SQL text, e.g. ("message_list",
        // "time", "DESC") gives SELECT * FROM message_list ORDER BY time DESC.
        return db.rawQuery("SELECT * FROM " + tableName + " ORDER BY " + columnName + " " + sortType, null);
    }

    /**
    * @Description 指定某字段值查询数据
    * @param [table, column, value]
    * @return android.database.Cursor
    **/
    private Cursor getCursor(String table, String column, int value){
        // The int value is written as a quoted literal, e.g. column id and value 5 give where id =
        // '5'.
        return db.rawQuery("SELECT * FROM " + table + " where " + column + " = '" + value + "'", null);
    }

    /**
    * @Description 指定某字段值查询数据,并指定某个字段排序
    * @param [table, column, value, orderBy, sort]
    * @return android.database.Cursor
    **/
    private Cursor getCursor(String table, String column, int value, String orderBy, String sort){
        // Same filter as the three-argument form with an ORDER BY appended, e.g. ... where id =
        // '5' ORDER BY date ASC.
        return db.rawQuery("SELECT * FROM " + table + " where " + column + " = '" + value + "' ORDER BY " + orderBy + " " + sort, null);
    }

    /**
     * @Description 新建日程
     * @return 新记录的id
     **/
    public int addSchedule(ScheduleBean scheduleBean) {
        // The insert and the id read-back share one transaction; if anything throws before
        // setTransactionSuccessful, the finally block ends the transaction without marking it
        // successful and the insert is rolled back.
        db.beginTransaction(); // 开始事务
        try {
            // No column list, so the values must follow the table's column order: null for the id
            // column first, then the nine bean fields. The two booleans go into columns 8 and 9,
            // and the select methods read 0 there as false and any other value as true.
            db.execSQL("INSERT INTO schedule_list VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?,?)",
                    new Object[]{
                scheduleBean.getScheduleId(), // 某日程的专属ID
                scheduleBean.getTheme(), // 日程主题名称
                scheduleBean.getAddress(), // 日程地址
                scheduleBean.getDate(), // 日程日期
                scheduleBean.getWeek(), // 日程为当周的第几天
                scheduleBean.getBegainTime(), // 日程具体的开始时间
                scheduleBean.getEndTime(), // 日程具体的结束时间
                scheduleBean.isCollected(), // 是否收藏
                scheduleBean.isOverdue() // 是否过期
            });
            Cursor cursor = getCursor("schedule_list");
            // The table holds at least the row just inserted, so moveToLast has a row to land on
            // before getInt(0) reads its id.
            cursor.moveToLast();
            int id = cursor.getInt(0);//获取刚插入的某条记录id
            cursor.close();
            // Must run before return, because the finally block commits only when the transaction
            // has already been marked successful.
            db.setTransactionSuccessful(); // 事务执行成功
            return id;
        } finally {
            db.endTransaction(); // 结束事务
        }
    }

    /**
     * @Description 新建用户
     * @return 新记录的id
     **/
	public int addAccount(AccountBean accountBean) {
		db.beginTransaction();
		try { 
			// Seven columns in total: null for id, then head image, name, company, position, tel
			// and email, the same fields updateAccount writes by name.
			db.execSQL("INSERT INTO user_list VALUES(null, ?, ?, ?, ?, ?, ?)", new Object[] { 
					accountBean.getHeadImgPath(),//用户头像
					accountBean.getName(),//用户名
                    accountBean.getCompany(),
					accountBean.getPosition(),
					accountBean.getTel(),
					accountBean.getEmail()
					});
			// Same read-back as addSchedule: column 0 of the last row returned is handed back as
			// the new id.
			Cursor cursor = getCursor("user_list");
			cursor.moveToLast();
			int id = cursor.getInt(0);//获取刚插入的某条记录id
			cursor.close();
			db.setTransactionSuccessful(); 
			return id;
		} finally {
			db.endTransaction(); 
		}
	}

    /**
     * @Description 新建消息
     * @return 新记录的id
     **/
    public int addMessage(MessageBean messageBean) {
        db.beginTransaction(); // 开始事务
        try {
            // Six columns: null for id, then sender, sender image, content, time and the read
            // flag, in the order selectMessageList reads them back.
            db.execSQL("INSERT INTO message_list VALUES(null, ?, ?, ?, ?, ?)",
                    new Object[]{
                            messageBean.getSender(), // 消息发送者
                            messageBean.getSenderImgUrl(), // 发送者头像
                            messageBean.getContent(), // 消息内容
                            messageBean.getTime(), // 消息时间
                            messageBean.isRead() // 是否已读
                    });
            Cursor cursor = getCursor("message_list");
            cursor.moveToLast();
            int id = cursor.getInt(0);//获取刚插入的某条记录id
            cursor.close();
            db.setTransactionSuccessful(); // 事务执行成功
            return id;
        } finally {
            db.endTransaction(); // 结束事务
        }
    }

    /**
     * @Description 删除用户
     * @param [id]
     * @return int
     **/
    public int deleteAccount(int id) {
         // Returns the number of rows removed, which is 0 when no user row has that id.
         return db.delete("user_list", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
    * @Description 删除日程
    * @param [id]
    * @return int
    **/
    public int deleteSchedule(int id){
        // Returns the number of schedule rows removed; 0 means no row had that id.
        return db.delete("schedule_list", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * @Description 删除消息
     * @param [id]
     * @return int
     **/
    public int deleteMessgae(int id){
        return db.delete("message_list", "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * @Description 删除列表中的日程
     * @return 列表为空时返回false
     **/
    public boolean deleteScheduleList(List<ScheduleBean> scheduleList){
        // Returns true for any non-empty list, whatever each delete actually removed; every bean
        // is deleted by its own statement, with no transaction wrapping the loop.
        boolean flag = false;
        if (scheduleList != null && scheduleList.size() != 0){
            for (ScheduleBean bean : scheduleList){
                deleteSchedule(bean.getId());
            }
            flag = true;
        }
        return flag;
    }

    /**
     * @Description 删除列表中的消息
     * @return 列表为空时返回false
     **/
    public boolean deleteMessageList(List<MessageBean> messageList){
        // Same rule as deleteScheduleList: null or empty gives false, and beans whose id matches
        // no row still count as handled.
        boolean flag = false;
        if (messageList != null && messageList.size() != 0){
            for (MessageBean bean : messageList){
                deleteMessgae(bean.getId());
            }
            flag = true;
        }
        return flag;
    }

    /**
     * @Description 清空日程
     **/
    public void clearScheduleList(){
        // Loads every row and then deletes them one by one by id; on an empty table nothing is
        // deleted and the false result is discarded.
        List<ScheduleBean> scheduleBeanList = selectScheduleList();
        deleteScheduleList(scheduleBeanList);
    }

    /**
     * @Description 根据id更新用户
     **/
    public void updateAccount(AccountBean accountBean) {
        // Overwrites all six user columns with the bean's values, so a field left null on the bean
        // becomes null in the row.
        ContentValues cv = new ContentValues();
        cv.put("head_img_url",accountBean.getHeadImgPath());
        cv.put("name",accountBean.getName());
        cv.put("company",accountBean.getCompany());
        cv.put("position",accountBean.getPosition());
        cv.put("tel",accountBean.getTel());
        cv.put("email",accountBean.getEmail());
        // Rows are matched on the bean's id; if none match, update changes nothing and its row
        // count is ignored.
        db.update("user_list", cv, "id = ?", new String[] { "" + accountBean.getId() });
    }

    /**
     * @Description 根据id更新日程
     **/
    public void updateSchedule(ScheduleBean scheduleBean) {
        ContentValues cv = new ContentValues();
        // Only the two flags are written; any other field changed on the bean is not saved by this
        // method.
        cv.put("isCollected",scheduleBean.isCollected());
        cv.put("isOverdue",scheduleBean.isOverdue());
        db.update("schedule_list", cv, "id = ?", new String[] { "" + scheduleBean.getId() });
    }

    /**
     * @Description 根据id更新消息
     **/
    public void updateMessage(MessageBean messageBean) {
        ContentValues cv = new ContentValues();
        cv.put("isRead",messageBean.isRead());
        // Only the read flag is saved, which changes the count that selectUnreadMessageCount
        // returns.
        db.update("message_list", cv, "id = ?", new String[] { "" + messageBean.getId() });
    }

    /**
     * @Description 查询用户
     **/
	public AccountBean selectAccount() {
		// Only the first row is read. On an empty table the method still returns a new, unfilled
		// AccountBean rather than null, so callers cannot spot a missing account with a null
		// check.
		Cursor c = getCursor("user_list");
		AccountBean record = new AccountBean();
		if (c.moveToNext()) {
			record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
			record.setHeadImgPath(c.getString(1));//获取第2列的值
            record.setName(c.getString(2));
            record.setCompany(c.getString(3));
			record.setPosition(c.getString(4));
			record.setTel(c.getString(5));
			record.setEmail(c.getString(6));
		}
        c.close();
		return record;
	}

    /**
     * @Description 查询某条日程
     **/
    public ScheduleBean selectSchedule(int mId){
        // Id matched as a quoted literal; when no row matches, the returned bean keeps its default
        // field values instead of being null.
        Cursor c = db.rawQuery("SELECT * FROM schedule_list where id = '" + mId + "'", null);
        ScheduleBean record = new ScheduleBean();
        if (c.moveToNext()){
            record.setId(c.getInt(0));
            record.setScheduleId(c.getInt(1));
            record.setTheme(c.getString(2));
            record.setAddress(c.getString(3));
            record.setDate(c.getString(4));
            record.setWeek(c.getString(5));
            record.setBegainTime(c.getString(6));
            record.setEndTime(c.getString(7));
            // Stored flag 0 maps to false; any other value, such as 1, maps to true.
            record.setCollected((c.getInt(8) == 0) ? false : true);
            record.setOverdue((c.getInt(9) == 0) ? false : true);
        }
        c.close();
        return record;
    }

    /**
     * @Description 查询消息列表
     **/
    public List<MessageBean> selectMessageList() {
        List<MessageBean> records = new ArrayList<MessageBean>();
        // Sorted on the time column in descending order, so the list order follows however SQLite
        // compares the stored time values.
        Cursor c = getCursor("message_list","time","DESC");
        while (c.moveToNext()) {
            MessageBean record = new MessageBean();
            record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
            record.setSender(c.getString(1));//获取第2列的值
            record.setSenderImgUrl(c.getString(2));
            record.setContent(c.getString(3));
            record.setTime(c.getString(4));
            record.setRead((c.getInt(5) == 0) ? false : true);
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
    * @Description 查询未读消息的数量
    * @param []
    * @return int
    **/
    public int selectUnreadMessageCount() {
        // Only counts rows whose isRead equals '0'; getCount walks the whole result before the
        // cursor is closed.
        Cursor c = db.rawQuery("SELECT * FROM message_list where isRead = '0'", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * @Description 查询所有日程
     **/
    public List<ScheduleBean> selectScheduleList() {
        List<ScheduleBean> records = new ArrayList<ScheduleBean>();
        // Returns every schedule in the table's natural order; clearScheduleList uses this list to
        // find the ids to delete.
        Cursor c = getCursor("schedule_list");
        while (c.moveToNext()) {
            ScheduleBean record = new ScheduleBean();
            record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
            record.setScheduleId(c.getInt(1));
            record.setTheme(c.getString(2));
            record.setAddress(c.getString(3));
            record.setDate(c.getString(4));
            record.setWeek(c.getString(5));
            record.setBegainTime(c.getString(6));
            record.setEndTime(c.getString(7));
            record.setCollected((c.getInt(8) == 0) ? false : true);
            record.setOverdue((c.getInt(9) == 0) ? false : true);
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
     * @Description 按星期查询日程
     **/
    public List<ScheduleBean> selectScheduleListByWeek(String week) {
        List<ScheduleBean> records = new ArrayList<ScheduleBean>();
        // The week is bound as a parameter. Because String.valueOf on a null String reference
        // returns the text "null", a null argument matches rows whose week column holds that text.
        Cursor c = db.rawQuery("SELECT * FROM schedule_list where week = ?", new String[]{String.valueOf(week)});
        while (c.moveToNext()) {
            ScheduleBean record = new ScheduleBean();
            record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
            record.setScheduleId(c.getInt(1));
            record.setTheme(c.getString(2));
            record.setAddress(c.getString(3));
            record.setDate(c.getString(4));
            record.setWeek(c.getString(5));
            record.setBegainTime(c.getString(6));
            record.setEndTime(c.getString(7));
            record.setCollected((c.getInt(8) == 0) ? false : true);
            record.setOverdue((c.getInt(9) == 0) ? false : true);
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
     * @Description 按是否收藏得到日程集合
     **/
    public List<ScheduleBean> selectScheduleListByCollected(boolean isCollected) {
        List<ScheduleBean> records = new ArrayList<ScheduleBean>();
        // The boolean becomes 1 or 0 in the SQL text, e.g. true gives where isCollected = '1'.
        Cursor c = db.rawQuery("SELECT * FROM schedule_list where isCollected = '" + (isCollected?1:0) + "'", null);
        while (c.moveToNext()) {
            ScheduleBean record = new ScheduleBean();
            record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
            record.setScheduleId(c.getInt(1));
            record.setTheme(c.getString(2));
            record.setAddress(c.getString(3));
            record.setDate(c.getString(4));
            record.setWeek(c.getString(5));
            record.setBegainTime(c.getString(6));
            record.setEndTime(c.getString(7));
            record.setCollected((c.getInt(8) == 0) ? false : true);
            record.setOverdue((c.getInt(9) == 0) ? false : true);
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
     * @Description 按是否过期得到日程集合
     **/
    public List<ScheduleBean> selectScheduleListByOverdue(int isOverdue) {
        List<ScheduleBean> records = new ArrayList<ScheduleBean>();
        // The int goes into the SQL text as given, so callers pass the same 0 or 1 the column
        // stores.
        Cursor c = db.rawQuery("SELECT * FROM schedule_list where isOverdue = '" + isOverdue + "'", null);
        while (c.moveToNext()) {
            ScheduleBean record = new ScheduleBean();
            record.setId(c.getInt(0)); //获取第一列的值,第一列的索引从0开始
            record.setScheduleId(c.getInt(1));
            record.setTheme(c.getString(2));
            record.setAddress(c.getString(3));
            record.setDate(c.getString(4));
            record.setWeek(c.getString(5));
            record.setBegainTime(c.getString(6));
            record.setEndTime(c.getString(7));
            record.setCollected((c.getInt(8) == 0) ? false : true);
            record.setOverdue((c.getInt(9) == 0) ? false : true);
            records.add(record);
        }
        c.close();
        return records;
    }

    /**
    * @Description 关闭数据库
    * @param []
    * @return void
    **/
    public void closeDB() {
        // After the connection is closed, helper and the shared instance are cleared, so the next
        // instance() call builds a new manager and reopens the database.
        if (db != null){
            db.close();
        }
        helper = null;
        dbManager = null;
    }

}
