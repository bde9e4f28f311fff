package app.util;

/**
 * Global utility class
 */
public abstract class TypeChecks
{
	
	
	/*
	 * Check whether the type id is one of the listed ids
	 */
	public static boolean isTargetType(int nTypeId)
	{
		// True only for the fifteen ids listed; any other value, including zero and negatives,
		// gives false.
		return nTypeId == 9 ||
				nTypeId == 10 ||
				nTypeId == 11 ||
				nTypeId == 12 ||
				nTypeId == 13 ||
				nTypeId == 17 ||
				nTypeId == 18 ||
				nTypeId == 20 ||
				nTypeId == 21 ||
				nTypeId == 24 ||
				nTypeId == 25 ||
				nTypeId == 28 ||
				nTypeId == 29 ||
				nTypeId == 32 ||
				nTypeId == 33;
	}

	
}
