/**
 * Nine int fields in three groups, a, b and c, without methods.
 */
class mat {
	int a1, a2, a3, b1, b2, b3, c1, c2, c3;
}
