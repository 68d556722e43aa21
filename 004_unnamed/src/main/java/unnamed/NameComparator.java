package unnamed;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders file names by their text without digits, then by the number their digits make, a name
 * without digits counting as 1: classes.dex, classes2.dex, ..., classes9.dex, classes10.dex.
 */
public class NameComparator implements Comparator<String> {

	@Override
	public int compare(String name1, String name2) {
		int result = name1.replaceAll("\\d", "").compareTo(name2.replaceAll("\\d", ""));
		return result != 0 ? result : number(name1).compareTo(number(name2));
	}

	private static BigInteger number(String name) {
		String digits = name.replaceAll("\\D", "");
		return digits.isEmpty() ? BigInteger.ONE : new BigInteger(digits);
	}
}
