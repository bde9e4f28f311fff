/*
 * Holds a DecimalFormat with grouping and a fixed decimal count, which setDigits rebuilds.
 */
package text.format;

import java.text.DecimalFormat;

/**
 * 带小数位的格式化数据.
 * 
 */
public class DigitsFormatter implements NumberFormatter
{

	protected DecimalFormat formatter;

	protected int digits = 0;

	public DigitsFormatter(int digits)
	{
		setDigits(digits);
	}

	public void setDigits(int digits)
	{
		this.digits = digits;
		StringBuffer buffer = new StringBuffer();
		// With digits = 3 the suffix is ".000"; zero or negative digits give an integer-only
		// pattern.
		for (int i = 0; i < digits; i++)
		{
			if (i == 0)
				buffer.append(".");
			buffer.append("0");
		}

		formatter = new DecimalFormat("###,###,###,##0" + buffer.toString());
	}

}
