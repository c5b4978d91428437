/**
 * Keeps float coordinates fx, fy, fz beside int copies sx, sy, sz; each add call sums into the
 * float, then truncates, so fractional steps accumulate. The setRot methods only store angles, and
 * every instance allocates its own three mat objects.
 */
class Particle {
	float fx, fy, fz;
	// in display viewport
	int sx, sy, sz, px, py, pz;
	// phi for rot
	int phix, phiy, phiz;
	// rot matrix
	mat rotx = new mat();
	mat roty = new mat();
	mat rotz = new mat();

	public Particle(int x, int y, int z) {
		fx = x;
		fy = y;
		fz = z;
		sx = x;
		sy = y;
		sz = z;
	}

	public void addx(float d) {
		fx += d;
		sx = (int) fx;
	}

	public void addy(float d) {
		fy += d;
		sy = (int) fy;
	}

	public void addz(float d) {
		fz += d;
		sz = (int) fz;
	}

	public void setRotx(int phi) {
		phix = phi;
	}

	public void setRoty(int phi) {
		phiy = phi;
	}

	public void setRotz(int phi) {
		phiz = phi;
	}
}
