package text.format;

import formatting.FormatContext;

public interface Formatter2
{
	/**
	 * dv carries context that an implementation may ignore.
	 */
	public String format(float value, FormatContext dv);
}
