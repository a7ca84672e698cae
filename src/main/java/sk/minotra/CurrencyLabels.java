package sk.minotra;

// the signs drawn before the coin
public final class CurrencyLabels {

	public static final char[] gain = "+".toCharArray();
	public static final char[] loss = "-".toCharArray();
}
