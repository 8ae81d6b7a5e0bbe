/*
 * Checks License.verify against codes made by License.crypt and stored for app id 2, with each
 * kind of mismatch giving its own result code. Also checks how server replies map to
 * LicenseResults.
 */
package se.zenmelix.rrcnano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zenmelix.shared.LicenseResults;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	static final long DAY = 24 * 3600 * 1000L;
	final Context ctx = RuntimeEnvironment.getApplication();
	final long now = System.currentTimeMillis();

	int verifyStored(String device, int appid, long time) {
		// The code is built from the given device, app id and time, but verify always checks for
		// dev1, app 2 and now.
		License.store(ctx, 2, License.crypt(device, appid, time));
		return License.verify(ctx, "dev1", 2, now);
	}

	@Test
	public void verifyRefusesEveryStoredCodeButAValidOne() {
		assertEquals(608, License.verify(ctx, "dev1", 2, now));
		assertFalse(License.exist(ctx, 2));
		// The plain text is the app id as two digits, the device, a space, then the time in
		// seconds, here 02dev1 followed by now/1000.
		assertEquals("02dev1 " + now / 1000, License.decrypt(License.crypt("dev1", 2, now)));
		assertEquals(602, verifyStored("dev2", 2, now));
		assertEquals(602, verifyStored("dev1", 3, now));
		// 603 is for a code a day ahead of now and 604 for one 31 days old; 602 covers both a
		// wrong device and a wrong app id.
		assertEquals(603, verifyStored("dev1", 2, now + DAY));
		assertEquals(604, verifyStored("dev1", 2, now - 31 * DAY));
	}

	@Test
	public void serverRepliesAndCodes() {
		assertEquals("abcd", License.trimCode("ab\r\ncd\n"));
		assertEquals(LicenseResults.UNLICENSED, LicenseResults.toInt(""));
		assertEquals(LicenseResults.MYSQL_ERROR, LicenseResults.toInt("#x"));
		assertEquals(2, LicenseResults.toInt("#@2"));
		assertEquals(LicenseResults.VALID, LicenseResults.toInt("012345678901234567890123456789"));
		assertEquals(LicenseResults.UNKNOWN, LicenseResults.toInt("short code"));
	}
}
