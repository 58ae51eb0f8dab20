import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/**
 * Exit, in a JVM of its own: it ends the one MIDlet that MicroEmulator holds there.
 */
public class CPoolExitTest {

	@Test
	public void exitDestroysTheMIDletAndShowsTheLauncher() throws Exception {
		Phone.start();
		Phone.press("Exit");
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
