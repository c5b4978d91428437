/**
 * Pairs a depth value z with sequence number nr so items can be sorted by z.
 */
class idx {
	// coordinate for sort
	int z;
	// sequence nr
	int nr;

}
