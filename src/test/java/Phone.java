import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs CPool in MicroEmulator's headless host inside the test JVM and presses its commands as a
 * user would. MicroEmulator holds one MIDlet per JVM.
 */
final class Phone {

	// Folder c: of the phone's file system, which file:///c:/ points at
	static File drive;

	// Starts the MIDlet with the phone's file system under a new home folder and returns its form
	static Displayable start() throws Exception {
		File home = Files.createTempDirectory("cpool").toFile();
		System.setProperty("user.home", home.getPath());
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "CPool"});
		drive = new File(home, ".microemulator/filesystem/c:");
		return waitFor(null);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// A new screen arrives asynchronously, so this waits until the current one is no longer old
	static Displayable waitFor(Displayable old) throws InterruptedException {
		for (int i = 0; i < 500; ++i) {
			Displayable d = display().getCurrent();
			if (d != null && d != old)
				return d;
			Thread.sleep(10);
		}
		throw new AssertionError("the screen stays " + old);
	}

	static Command command(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); ++i) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
				return c;
		}
		return null;
	}

	// Presses the current screen's command with this label and returns the next screen
	static Displayable press(String label) throws InterruptedException {
		Displayable d = display().getCurrent();
		Command c = command(label);
		if (c == null)
			throw new AssertionError("no command " + label + " on " + d.getTitle());
		display().commandAction(c, d);
		return waitFor(d);
	}

	// Selects the list item at index and returns the next screen
	static Displayable select(int index) throws InterruptedException {
		List list = (List) display().getCurrent();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
		return waitFor(list);
	}
}
