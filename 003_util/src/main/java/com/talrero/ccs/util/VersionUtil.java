package com.talrero.ccs.util;

/**
 * Handy static methods for comparing version strings
 * 
 *
 */
public class VersionUtil {

	/**
	 * Regular expression to validate a 4 segment version. i.e. 10.3.0.0
	 */
	public static final String VERSION_REGEXP = "\\d+[.]\\d+[.]\\d+[.]\\d+";
	

	/**
	 * Compares the two given versions and returns true if the first one is greater than or equal to the second.
	 * 
	 * i.e.
	 * <pre>
	 * isVersionGreaterThanOrEqualTo("10.2.0.0", MigratorsUtil.VERSION_10000) == true
	 * isVersionGreaterThanOrEqualTo("9.9.0.0", MigratorsUtil.VERSION_9900) == true
	 * isVersionGreaterThanOrEqualTo("9.12.0.0", MigratorsUtil.VERSION_9900) == true
	 * isVersionGreaterThanOrEqualTo("9.8.0.0", MigratorsUtil.VERSION_9900) == false
	 * </pre>
	 * 
	 * @param version1 the version to validate
	 * @param version2 the boundary version to validate against
	 * @return true if version1 is greater than or equal to version2
	 */
	public static boolean isVersionGreaterThanOrEqualTo(String version1, String version2) {
		// True whenever the result is 0 or 1. Validation runs first, so a malformed version throws
		// instead of returning false.
		return compareVersions(version1, version2) != -1;
	}

	/**
	 * Validates for N. N . N . N
	 */
	public static boolean validateVersion(String version) {
		// A leading or trailing space, or a three-segment version like "10.3.0", fails the check.
		return version != null && version.matches(VERSION_REGEXP);
	
	}
	/**
	 * Compare two versions, returning -1,0,1 when version1 is less than, equals to or greater than version2
	 * @param version1 the version to evaluate
	 * @param version2 the version to use as baseline
	 * @return -1 0 1
	 */
	public static int compareVersions(String version1, String version2) throws RuntimeException {
		
		if (!validateVersion(version1)) {
			throw new RuntimeException(
					"compareVersions(" + version1 + ", " + version2 +"): Invalid version1 operand!");
		}
		
		if (!validateVersion(version2)) {
			throw new RuntimeException(
					"compareVersions(" + version1 + ", " + version2 +"): Invalid version2 operand!");
		}
		
		int[] version1Array = versionToIntArray(version1);
		int[] version2Array = versionToIntArray(version2);
		
		return compareVersionArrays(version1Array, version2Array, 0);
	}
	



	/**
	 * Segments are compared from left to right as integers, so 9.12 is greater than 9.9. Each call
	 * moves one index forward until the last of the four segments, which decides the result.
	 */
	private static int compareVersionArrays(int[] version1Array, int[] version2Array, int currentNdx) {
		
		if (currentNdx < version1Array.length - 1) {
			
			if (version1Array[currentNdx] == version2Array[currentNdx]) {
				return compareVersionArrays(version1Array, version2Array, currentNdx + 1);
			} else if (version1Array[currentNdx] > version2Array[currentNdx]) {
				return 1;
			} else {
				return -1;
			}
			
		} else {
			if (version1Array[currentNdx] > version2Array[currentNdx]) {
				return 1;
			} else if (version1Array[currentNdx] < version2Array[currentNdx]) {
				return -1;
			} else {
				return 0;
			}
			
		}
	}




	private static int[] versionToIntArray(String version) {
		
		// Validation guarantees exactly four numeric segments. A segment beyond int range, such as
		// 99999999999, still makes parseInt throw NumberFormatException.
		int[] intArray = new int[4];
		String[] digitsArray = version.split("[.]");
		
		for (int i = 0; i < digitsArray.length; i++) {
			intArray[i] = Integer.parseInt(digitsArray[i]);
		}
		
		return intArray;
	}
	
	
}
