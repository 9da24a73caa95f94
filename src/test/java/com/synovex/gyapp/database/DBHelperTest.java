/*
 * Exercises DBManager on the tables DBHelper creates: the -1 id for an empty account table, unread
 * counts, newest-first order, and adding then updating the single account.
 */
package com.synovex.gyapp.database;

import static org.junit.Assert.assertEquals;

import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.entity.MessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** DBManager's positional SQL on the tables DBHelper makes: flags, order, the empty account. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void readFlagsCountNewestFirstAndNoAccountIsMinusOne() {
        DBManager db = DBManager.instance(RuntimeEnvironment.getApplication());
        try {
            // An empty table gives an account with id -1, not null.
            assertEquals(-1, db.selectAccount().getId());
            for (String time : new String[]{"2017-05-25 09:00:00", "2017-05-26 09:00:00"}) {
                MessageBean msg = new MessageBean();
                msg.setSender("示例公司");
                msg.setContent("内容 " + time);
                msg.setTime(time);
                db.addMessage(msg);
            }
            // New messages count as unread.
            assertEquals(2, db.selectUnreadMessageCount());
            List<MessageBean> list = db.selectMessageList();
            // Newest first: the message dated a day later comes back at index 0.
            assertEquals("2017-05-26 09:00:00", list.get(0).getTime());
            list.get(0).setRead(true);
            db.updateMessage(list.get(0));
            assertEquals(1, db.selectUnreadMessageCount());

            AccountBean account = new AccountBean();
            account.setName("李四");
            account.setTel("13900000000");
            // addAccount returns the new id. The test copies it onto the bean before calling
            // updateAccount, and selectAccount then shows the changed tel.
            int id = db.addAccount(account);
            assertEquals(id, db.selectAccount().getId());
            assertEquals("13900000000", db.selectAccount().getTel());
            account.setId(id);
            account.setTel("13700000000");
            db.updateAccount(account);
            assertEquals("13700000000", db.selectAccount().getTel());
        } finally {
            // Closed in finally, so a failed check still releases the database.
            db.closeDB();
        }
    }
}
