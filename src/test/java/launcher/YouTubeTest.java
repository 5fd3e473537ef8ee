/*
 * Starts the YouTube launcher MIDlet and checks the one URL it passes to the platform.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;

public class YouTubeTest {

	@Before
	public void clear() {
		// platformRequests is static, so it is cleared before each test.
		Midp.platformRequests.clear();
	}

	@Test
	public void opensTheJadUrlOnceAndExits() {
		// A null answer means the MIDlet had already ended when start returned.
		assertNull(Midp.start("YouTube", "002_part/YouTube.jad"));
		assertEquals("[http://127.0.0.1:8080/watch]", Midp.platformRequests.toString());
	}

	@Test
	public void oneCharacterUrlKeepsTheDefault() throws Exception {
		Properties jad = new Properties();
		jad.setProperty("MIDlet-1", "YouTube, , YouTube");
		jad.setProperty("URL", "x");
		Midp.start("YouTube", jad);
		assertEquals("[http://m.youtube.com/?client=mv-nokia-mmicon]", Midp.platformRequests.toString());
	}
}
