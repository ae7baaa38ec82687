/**
 * Interface holding one constant table of seven two-int rows.
 */
interface StateTable {

	public static final int[][] table = {
		{ 0, 1 },
		{ 15, 1 },
		{ 12, 1 },
		{ 10, 1 },
		{ 11, 1 },
		{ 13, 0 },
		{ 14, 0 }
	};
	
}
