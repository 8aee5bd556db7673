/*
 * Static tables, tags and counters that a static initializer sets up once when the class loads.
 * The label and row tables get only their outer arrays, so every inner slot starts null.
 */
import java.util.Hashtable;

public class DeviceProfile {
	private static Hashtable cacheTable = new Hashtable();
	private static String[][] labelsA;
	private static String[][] labelsB;
	private static String[][] labelsC;
	private static String[][] labelsD;
	private static String frTag;
	private static String secTag;
	private static String modelCode;
	private static String modelSuffix;
	private static String fullCode;
	private static String idxTag;
	private static String zeroValue;
	private static int[] counters;
	private static int counter;
	private static int[][] rowsData;

	static {
		labelsA = new String[2][];
		labelsB = new String[2][];
		labelsC = new String[1][];
		labelsD = new String[1][];
		frTag = "Fr";
		secTag = "Sec";
		modelCode = "N7610";
		modelSuffix = "299";
		// Built once at class load by appending modelSuffix, so later changes to modelSuffix do
		// not alter it.
		fullCode = "10600000" + modelSuffix;
		idxTag = "Idx";
		zeroValue = "0";
		counters = new int[3];
		counter = 0;
		rowsData = new int[2][];
	}
}
