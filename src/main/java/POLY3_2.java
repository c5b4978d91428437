/**
 * Screen corners of one triangle: x[i], y[i] is corner i, for the triangle fillers.
 */
class POLY3_2 {
	/**
	 * Always exactly three entries, indexed 0 to 2, in both arrays.
	 */
	int x[] = new int[3];
	int y[] = new int[3];
}
