package text.format;

import formatting.FormatContext;

public interface Formatter2
{
	/**
	 * context carries data that an implementation may ignore.
	 */
	public String format(float value, FormatContext context);
}
