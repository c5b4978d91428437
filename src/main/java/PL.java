/**
 * Plain holder of three int fields, x, mapx and mapy, without behavior.
 */
class PL {
	int x, mapx, mapy;
}
