/*
 * Checks that AccountDatabaseHelper upgrades a hand-made version-1 database named SMARTLINK and
 * returns both stored accounts in insertion order. Each account's userId comes back through
 * getModel. The old file is written with plain SQLite and closed before the helper is created, so
 * the helper's open finds version 1 and must upgrade it.
 */
package smartlink.appliance;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An account database of version 1 (no loginId, with BoxIdInfo) is upgraded when it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseHelperTest {
    @Test
    public void upgradesTwoAccountsOfVersionOne() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("SMARTLINK"), null);
        old.execSQL("create table AccountInfo(userId text primary key, terminalAppId text, nickname text)");
        old.execSQL("create table BoxIdInfo(boxId text)");
        old.execSQL("insert into AccountInfo values('first@example.com', 'T1', 'one')");
        old.execSQL("insert into AccountInfo values('second@example.com', 'T2', 'two')");
        // Version 1 makes the helper take its upgrade path when it opens the file, rather than
        // creating the tables fresh.
        old.setVersion(1);
        old.close();

        ArrayList accounts = new AccountDatabaseHelper(context).getAccountInfoList(null);
        assertEquals(2, accounts.size());
        assertEquals("first@example.com", ((ApplianceInfo) accounts.get(0)).getModel());
        assertEquals("second@example.com", ((ApplianceInfo) accounts.get(1)).getModel());
    }
}
