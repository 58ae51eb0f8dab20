/**
 * A small class file for the tests to open in CPool: its strings hold non-ASCII text.
 */
public class Ru {
	public static String greeting() {
		return "Привет, мир";
	}

	public static String text() {
		return "plain";
	}
}
