/*
 * Formats floats with thousands grouping and a fixed number of decimals; the pattern is built once
 * from the digit count given to the constructor.
 */
package text.format;

import java.text.DecimalFormat;

import formatting.FormatContext;

public class DecimalFormatter implements Formatter2 {
	protected DecimalFormat formatter;
	protected int digits = 0;

	public DecimalFormatter(int digits)
	{
		this.digits = digits;
		StringBuffer buffer = new StringBuffer();
		// With digits = 2 the pattern is "###,###,###,##0.00", so 1234.5 becomes "1,234.50"; with
		// digits zero or less there is no decimal part.
		for (int i = 0; i < digits; i++) {
			if (i == 0) {
				buffer.append(".");
			}
			buffer.append("0");
		}

		formatter = new DecimalFormat("###,###,###,##0" + buffer.toString());
	}

	@Override
	public String format(float value, FormatContext context) {
		// context is not used here.
		return formatter.format(value);
	}

	public int getDigits() {
		return digits;
	}
}
