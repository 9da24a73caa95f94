/*
 * Checks that Logger writes each module's lines to its own CSV file under the manager's log path,
 * and only while logging is enabled.
 */
package com.talbelix.ips;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	@Test
	public void writesOneFilePerModuleOnlyWhileEnabled() throws Exception {
		File dir = Files.createTempDirectory("ipslog").toFile();
		IPSManager manager = new IPSManager(null);
		manager.setLogPath(new File(dir, "Log").getPath());
		// Logged before setEnableLog(true), so track.csv must not contain it.
		Logger.log(1, "track", "before");
		manager.setEnableLog(true);
		Logger.log(1, "track", "pdr,1.0,2.0,3.0,4");
		Logger.log(1, "track", "wifi,1.0,2.0,1,3.0");
		Logger.log(1, "bt", "hit");
		// As the assertions show, setting parameter 2 to "false" turns logging off again, so
		// "after" is dropped.
		Logger.setParameter(1, 2, "false");
		Logger.log(1, "track", "after");
		assertEquals(Arrays.asList("pdr,1.0,2.0,3.0,4", "wifi,1.0,2.0,1,3.0"),
				Files.readAllLines(new File(dir, "Log/track.csv").toPath(), StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("hit"), Files.readAllLines(new File(dir, "Log/bt.csv").toPath(), StandardCharsets.UTF_8));
	}
}
