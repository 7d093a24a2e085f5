/*
 * Compares dotted four-part version strings numerically, field by field, rather than as text.
 * compareVersions checks both operands against VERSION_REGEXP, turns each into an int array, and
 * recurses from the first field until two fields differ or the last field is reached.
 * isVersionGreaterThanOrEqualTo turns that result into a boolean.
 */
package com.talrero.ccs.common.definition;

public class VersionUtil {
	/**
	 * Requires exactly four runs of digits joined by dots; String.matches tests the whole string,
	 * so "9.5.0" and "9.5.0.0.1" both fail.
	 */
	public static final String VERSION_REGEXP = "\\d+[.]\\d+[.]\\d+[.]\\d+";
	
    public static boolean isVersionGreaterThanOrEqualTo(String version1, String version2) {
    	// Only -1 means less, so equal (0) and greater (1) both give true; invalid input throws
    	// rather than returning false.
    	return compareVersions(version1, version2) != -1;
    }
    
    public static boolean validateVersion(String version) {
    	return version != null && version.matches(VERSION_REGEXP);
    }
    
    /**
     * compareVersions
     * 
     * @param version1
     * @param version2
     * @return 1 if version1 is greater than version2, -1 if version1 is less than version2, and 0 if version1 is equal to version2
     * @throws RuntimeException if either "version1" or "version2" are invalid version operands
     */
    public static int compareVersions(String version1, String version2) throws RuntimeException 
    {
    	if (!validateVersion(version1)) {
    		throw new RuntimeException("compareVersions(" + version1 + ", " + version2 + "): Invalid version1 operand!");
    	}
    	if (!validateVersion(version2)) {
    		throw new RuntimeException("compareVersions(" + version1 + ", " + version2 + "): Invalid version2 operand!");
    	}

    	int[] version1Array = versionToIntArray(version1);
    	int[] version2Array = versionToIntArray(version2);
        return compareVersionArrays(version1Array, version2Array, 0);
    }
    
    private static int compareVersionArrays(int[] version1Array, int[] version2Array, int currentNdx) {

    	if (currentNdx < version1Array.length-1)
    	{
    		if (version1Array[currentNdx] == version2Array[currentNdx])
    		{
    			return compareVersionArrays(version1Array, version2Array, currentNdx+1);
    		}
    		else
    		{
    			if (version1Array[currentNdx] > version2Array[currentNdx])
    			{
    				return 1;
    			}
    			else
    			{
    				return -1;
    			}
    		}
    	}
    	else
    	{
    		// Reaching 0 here means all four fields matched.
    		if (version1Array[currentNdx] > version2Array[currentNdx])
    		{
    			return 1;
    		}
    		else if (version1Array[currentNdx] < version2Array[currentNdx])
    		{
    			return -1;
    		}
    		else
    		{
    			return 0;
    		}
    	}
    }
    
    private static int[] versionToIntArray(String version)
    {
    	int[] intArray = new int[4];
    	String[] digitsArray = version.split("[.]");
    	for (int i=0; i<digitsArray.length; ++i)
    	{
    		// The pattern accepts digit runs of any length, but Integer.parseInt throws
    		// NumberFormatException for a field beyond int range.
    		intArray[i] = Integer.parseInt(digitsArray[i]);
    	}
    	return intArray;
    }

    public static void main(String[] args)
    {
    	String version1 = "9.5.0.0";
    	String version2 = "9.0.0.0";
    	boolean result = isVersionGreaterThanOrEqualTo(version1, version2);
    	if (result) {
    		System.out.println("This version (" + version1 + ") is greather than or equal to (" + version2 + ")");
    	}
    	else
    	{
    		System.out.println("This version (" + version1 + ") is less than (" + version2 + ")");
    	}

    	version1 = "9.10.0.0";
    	version2 = "9.0.0.0";
    	result = isVersionGreaterThanOrEqualTo(version1, version2);
    	if (result) {
    		System.out.println("This version (" + version1 + ") is greather than or equal to (" + version2 + ")");
    	}
    	else
    	{
    		System.out.println("This version (" + version1 + ") is less than (" + version2 + ")");
    	}

    	version1 = "10.0.0.0";
    	version2 = "9.10.0.0";
    	result = isVersionGreaterThanOrEqualTo(version1, version2);
    	if (result) {
    		System.out.println("This version (" + version1 + ") is greather than or equal to (" + version2 + ")");
    	}
    	else
    	{
    		System.out.println("This version (" + version1 + ") is less than (" + version2 + ")");
    	}
    }

}
