/**
 * Plain holder for one triangle's three point indices, per-point color levels and screen corners.
 */
class face {
	// three point for each face
	int p, p1, p2;
	// sequence nr
	int nr;
	// three level of color for each point
	int clr, clr1, clr2;
	// screen position
	int nx, ny;
	int nx1, ny1;
	int nx2, ny2;
}
