package acti.tool.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchEventDBHelperTest {

	@Test
	public void snapshotOfAnEventIsKeptPerDeviceAndTime() {
		SearchEventDBHelper db = new SearchEventDBHelper(RuntimeEnvironment.getApplication());
		db.createTable();
		db.addSnapshotToPortTable("3", 1000L, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, db.getSnapshotFromPortTable("3", 1000L));
		assertNull(db.getSnapshotFromPortTable("3", 2000L));
		assertNull(db.getSnapshotFromPortTable("4", 1000L));
	}
}
