/*
 * Drives CPool through Phone, which starts the MIDlet once for the whole class, so start keeps the
 * form, its default path and the file that path names in static fields. Before each test, showForm
 * brings the form back and writes the default path into the field again. A test copies a compiled
 * test class to that file with put and presses OK to open it, then checks the listed strings or
 * the alert text. Save tests read the written file back and either load it as a class or compare
 * it byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of CPool, from its form as MicroEmulator starts it. Exit is in CPoolExitTest, since it
 * ends the one MIDlet that a JVM holds.
 */
public class CPoolTest {

	private static Form form;
	private static String defaultPath;
	// The file that the default path names
	private static File file;

	@BeforeClass
	public static void start() throws Exception {
		// The form is the first screen that Phone.start waits for, and every test reuses this one
		// instance.
		form = (Form) Phone.start();
		// Read before any test edits the field, so showForm can put it back after a test changes
		// the path.
		defaultPath = path().getString();
		file = new File(Phone.drive, "other/cpool.class");
	}

	// Each test begins on the form with the default path
	@Before
	public void showForm() throws Exception {
		// setCurrent takes effect asynchronously, so the loop waits until the form is really
		// current before a test presses anything on it.
		if (Phone.display().getCurrent() != form) {
			Phone.display().setCurrent(form);
			while (Phone.display().getCurrent() != form)
				Thread.sleep(10);
		}
		path().setString(defaultPath);
	}

	private static TextField path() {
		// The path field sits at index 0 and the gauge at index 1, as startShowsTheForm checks.
		return (TextField) form.get(0);
	}

	// Copies the class file of c to the default path and returns its bytes
	private static byte[] put(Class c) throws Exception {
		// Ru and Q3 are in the default package, so the class name alone gives the resource beside
		// the class.
		byte[] bytes = Files.readAllBytes(new File(c.getResource(c.getName() + ".class").toURI()).toPath());
		// The folder may be missing, because saveAlertsWhenItsFolderIsGone deletes it.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	private static String alert(Displayable d) {
		return ((Alert) d).getString();
	}

	private static String[] items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; ++i)
			items[i] = list.getString(i);
		return items;
	}

	@Test
	public void startShowsTheForm() {
		assertEquals("CPool", form.getTitle());
		assertEquals("Path:", path().getLabel());
		assertEquals("file:///c:/other/cpool.class", defaultPath);
		assertTrue(form.get(1) instanceof Gauge);
		assertEquals("Progress:", form.get(1).getLabel());
		assertNotNull(Phone.command("OK"));
		assertNotNull(Phone.command("Exit"));
	}

	@Test
	public void openListsTheUtf8StringsInPoolOrder() throws Exception {
		put(Ru.class);
		List list = (List) Phone.press("OK");
		assertEquals("Constant Pool", list.getTitle());
		// Only the text entries are listed, and the class's own string constants keep their place
		// in the pool.
		assertArrayEquals(new String[] {"java/lang/Object", "<init>", "()V", "Привет, мир", "plain", "Ru", "Code",
				"LineNumberTable", "LocalVariableTable", "this", "LRu;", "greeting", "()Ljava/lang/String;", "text",
				"SourceFile", "Ru.java"}, items(list));
		assertNotNull(Phone.command("Cancel"));
		assertNotNull(Phone.command("Save"));
	}

	@Test
	public void openAlertsOnAFileThatIsNotAClassOrIsMissing() throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "not a class file".getBytes("UTF-8"));
		assertEquals("Incorrect format", alert(Phone.press("OK")));
		showForm();
		path().setString("file:///c:/other/missing.class");
		assertEquals("Error of  openning", alert(Phone.press("OK")));
		// A class file that ends inside its pool fails after the gauge's thread has started,
		// and that thread ends with the read
		showForm();
		// The first 30 bytes keep the 10-byte header (magic, two versions, pool count), so the
		// read gets past those checks and then runs out 20 bytes into the pool.
		Files.write(file.toPath(), Arrays.copyOf(put(Ru.class), 30));
		assertEquals("Error of  openning", alert(Phone.press("OK")));
		// Any WorkerThread still alive gets one second to finish before the test fails.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof WorkerThread) {
				t.join(1000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void editPutsTheTextInPlaceAndCancelKeepsTheItem() throws Exception {
		put(Ru.class);
		List list = (List) Phone.press("OK");
		// The index is found by text, because the item's position depends on the pool order.
		int plain = Arrays.asList(items(list)).indexOf("plain");
		int size = list.size();
		TextBox editor = (TextBox) Phone.select(plain);
		assertEquals("Editor", editor.getTitle());
		assertEquals("plain", editor.getString());
		editor.setString("edited");
		assertSame(list, Phone.press("OK"));
		assertEquals("edited", list.getString(plain));
		// An edit replaces the item in place, so the list keeps its size.
		assertEquals(size, list.size());
		((TextBox) Phone.select(plain)).setString("dropped");
		assertSame(list, Phone.press("Cancel"));
		assertEquals("edited", list.getString(plain));
	}

	@Test
	public void saveWritesAClassFileThatLoadsWithTheEdit() throws Exception {
		put(Ru.class);
		List list = (List) Phone.press("OK");
		((TextBox) Phone.select(Arrays.asList(items(list)).indexOf("plain"))).setString("Пока, мир");
		Phone.press("OK");
		assertEquals("Successful", alert(Phone.press("Save")));
		final byte[] saved = Files.readAllBytes(file.toPath());
		// The subclass exposes the protected defineClass, and a null name lets the class take its
		// name from the saved bytes.
		Class c = new ClassLoader() {
			Class define() {
				return defineClass(null, saved, 0, saved.length);
			}
		}.define();
		assertEquals("Пока, мир", c.getMethod("text").invoke(null));
		// The untouched greeting shows that the save left the other constants intact.
		assertEquals("Привет, мир", c.getMethod("greeting").invoke(null));
	}

	@Test
	public void saveAlertsWhenItsFolderIsGone() throws Exception {
		put(Ru.class);
		Phone.press("OK");
		file.delete();
		// The folder can be deleted only once it is empty, so the file goes first. Then the save
		// has nowhere to write.
		file.getParentFile().delete();
		assertEquals("Error of preservation", alert(Phone.press("Save")));
	}

	@Test
	public void openAndSaveKeepAPoolWithLongConstants() throws Exception {
		byte[] bytes = put(Q3.class);
		assertArrayEquals(new String[] {"java/lang/Number", "<init>", "()V", "Q3", "v", "J", "java/lang/Comparable",
				"size", "I", "Code", "LineNumberTable", "LocalVariableTable", "this", "LQ3;", "m1", "(J)J", "x", "m2",
				"m3", "SourceFile", "Q3.java"}, items((List) Phone.press("OK")));
		assertEquals("Successful", alert(Phone.press("Save")));
		// Each long constant takes two pool slots, so an unchanged save must still reproduce the
		// original bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelOnTheListShowsTheFormAndOpenStartsAfresh() throws Exception {
		put(Ru.class);
		String[] items = items((List) Phone.press("OK"));
		assertSame(form, Phone.press("Cancel"));
		assertArrayEquals(items, items((List) Phone.press("OK")));
	}
}
