/**
 * A class file with long constants, whose pool entries take two numbers each.
 */
public abstract class Q3 extends Number implements Comparable {
	private long v; private int size;
	long m1(long x) { return x * 100000000000L + v; }
	long m2(long x) { return x * 200000000000L + v; }
	long m3(long x) { return x * 300000000000L + v; }
}
