/*
 * Runs a timed sequence of software-rendered image effects in an applet, advancing one frame per
 * repaint. A thread calls repaint about 30 times a second. update then steps the current part by
 * dispatching on partnr: odd values run a loader that prepares files, pictures and buffers and
 * then sets the next even value, and even values run an effect that counts frames in timer and,
 * except for the last one, moves partnr on when its time is up. Effects write int planes (red,
 * green, blue, difx, dispic) and combine them into packed pixels in pix. update rebuilds Img from
 * the MemoryImageSource over pix each frame and copies it through an offscreen buffer. The 3D
 * parts share vertex arrays, 7-bit fixed-point rotation matrices, one perspective projection,
 * scanline triangle fillers, and a closing filter that turns edge strength into a smeared gray
 * picture.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Coal extends Applet implements Runnable {
   /**
    * Shared counters whose meaning changes per part: offX and offY are loop indices in init and
    * cloud lookup coordinates in the tunnels, while cnt, cnt1, cnt2, cnter and timer are per-part
    * counters reset by most loaders. Load_Part2 resets neither cnter nor cnter1, so Part2 starts
    * them from their earlier values; cval starts at 1 as Cloud_1's threshold.
    */
   int offX, offY, x, y, color, cnt=1, xpos, timer, cnter,cnter1,cval=1;
   /**
    * scrx..scrx3 and sx are slide positions for the Pic_ screens and are reset after each one.
    * camerax, cameray and cameraz feed the projection; only Set3dPixel2 uses cameraz as the eye
    * distance, and the other projectors use a fixed 100.
    */
   int scrx=120,scrx1=120,scrx2=200,scrx3=200,sx=60,cameray=120,camerax,cameraz=100;
   double tstval, xadd, xval, yval;
   int cnt1,cnt2,cnt3;
   /**
    * Ring of 250 particles written by Part3: each frame stores 125 and the write index wraps at
    * 250, so it holds the points of the last two frames.
    */
   Particle[] stars=new Particle[250];
   /**
    * Light direction for Part4's vertex intensities. Its length is about 0.81, so a unit normal
    * pointing straight along it gives about 207 rather than 255.
    */
   double lightx=0.1f,lighty=0.1f,lightz=0.8f;
   /**
    * Depth-sort entries for the faces visible this frame: z is the mean depth and nr the face
    * index. Only the first nxfaces entries are valid.
    */
   idx[] indx=new idx[520];
   int maxverts,maxface;
   /**
    * Sine and cosine over 256 entries scaled by 128, a fixed-point form with 7 fraction bits,
    * which is why every rotation product is shifted right by 7. One period spans 255 steps, so
    * index 64 gives sin(128π/255) ≈ 0.99998 → 127 after truncation.
    */
   int[] SinTab=new int[256];
   int[] CosTab=new int[256];
   /**
    * Reused for every transform; each Calrot call overwrites all nine entries, and the transform
    * code reads only some of them.
    */
   mat rotz=new mat();
   mat roty=new mat();
   mat rotx=new mat();
   /**
    * Model-space vertices, either scaled integers from the scene files or generated grids and
    * particles; pointz2 is Part2's clamped copy of pointz.
    */
   int pointx[]=new int[1290];  
   int pointy[]=new int[1290];
   int pointz[]=new int[300];
   int pointz2[]=new int[300];
   /**
    * Per-face normals from Calcnorm, indexed by face number and not normalised; only the sign of
    * normz is used, as the facing test.
    */
   double normx[]=new double[900];  
   double normy[]=new double[900];
   double normz[]=new double[900];
   /**
    * Per-vertex normals: the sum of the normals of every face that uses the vertex, then scaled to
    * unit length by Normvek.
    */
   double gnormx[]=new double[520];  
   double gnormy[]=new double[520];
   double gnormz[]=new double[520];	
   /**
    * View-space vertex positions recomputed each frame from pointx, pointy and pointz; the
    * projectors and Calcnorm read them.
    */
   int px[]=new int[300];
   int py[]=new int[300];
   int pz[]=new int[300];
   /**
    * Output pixels in 0xAARRGGBB form. 48000 is 240×200, the largest layout; smaller layouts reuse
    * the start of each plane with picxsize as the row width.
    */
   int pix[]=new int[48000];
   /**
    * Holds the grabbed picture pixels in most parts; Part5 keeps a 64×64 mask in it, Part6 a
    * staging frame, and EndPart a brightness field painted by Circle1.
    */
   int pix1[]=new int[48000];
   /**
    * Scratch planes whose meaning changes per part: a height or brightness map, the tunnel's depth
    * and angle, or an accumulation target for drops and strokes.
    */
   int difx[]=new int[48000];
   int dispic[]=new int[48000];
   /**
    * Channel planes (0..255) split from the loaded pictures. In the 3D parts red also receives the
    * lines and filled triangles before filtering.
    */
   int blue[]=new int[48000];
   int red[]=new int[48000];
   int green[]=new int[48000];
   /**
    * 256×256 single-channel texture, allocated only by Load_Part5_1.
    */
   int[] tex;
   /**
    * Random values 0..15 that refill difx under dark logo pixels in Opening_1.
    */
   int[] noise=new int[3000];
   /**
    * 128×128 plasma maps taken from CalcMarble output; index is x + y·128.
    */
   int[] cloud=new int[16384];
   int[] cloud1=new int[16384];
   /**
    * Sine and cosine by whole degree. Callers wrap their angles at 360, and entry 360 is never
    * filled, so it stays 0.
    */
   double Stab[]=new double[361];
   double Ctab[]=new double[361];
   Image Img,Img1,Shows[];
   int frameNumber=-1;
   /**
    * Wraps pix; update makes a new Img from it every frame so the latest pixel values appear.
    */
   MemoryImageSource source;
   Toolkit t=getToolkit();
   /**
    * Frame thread. start creates one only when this is null, and run keeps looping while it stays
    * non-null.
    */
   Thread killme;
   PixelGrabber grab;
   Dimension offDimension;
   Image offImage;
   Graphics offGraphics;
   int delay;
   /**
    * Current step of the sequence; the mapping from values to methods is the switch in update.
    */
   int partnr;
   /**
    * Positions reused per part: raindrops in Opening_1, caption x in TextPart1, burst centres in
    * Tunnel2, random walkers in Part6, and ring centres and the shrinking picture box at the end.
    */
   int sxpos[]=new int[240];
   int sypos[]=new int[240];
   /**
    * Angles reused per part: burst directions, lens phases and orbit phases. Load_Part3 fills all
    * 125 slots.
    */
   int scnt[]=new int[125];
   /**
    * Width and height of the active frame layout. Loaders change them, and most plane indexing
    * uses picxsize as the row stride.
    */
   int picxsize=240,picysize=100;
   double brnval=0.2f;
   boolean pos=false;
   /**
    * Per-part flags: stage switches in the Pic_ screens and direction flags in Part2 and
    * TextPart1.
    */
   boolean pos1[]=new boolean[121];
   String s;
   String[] text=new String[4];
   MediaTracker tracker=new MediaTracker(this);
   /**
    * Triangles as three vertex indices, per-corner intensities (clr) and texture coordinates (nx,
    * ny). The loaders set nr to the face's own index.
    */
   face[] facelist=new face[520];
   AudioClip music;
   /**
    * Left (xs) and right (xe) span entries, indexed directly by screen row. The fillers write each
    * triangle edge into one of them, so the screen y of every vertex must stay within 0..2999;
    * only the final pixel writes are clipped.
    */
   PL[] poly_hullxs=new PL[3000];
   PL[] poly_hullxe=new PL[3000];
   /**
    * Black, used for the applet background and to clear the offscreen buffer each frame.
    */
   Color c=new Color(0.0f,0.0f,0.0f);

   /**
    * Returns a plus a random offset of roughly ±b/2, clamped to 0..255. Example: a=100, b=40 gives
    * 100 + (0..39) − 20, that is 80..119.
    */
   public int Rand1 (int a, int b)
   {
      int a1;
      a1 = a+(int)(Math.random()*b)-(b/2);
      if (a1 < 0) a1 = 0;
      if (a1 > 255) a1 = 255;
      return a1;
   }

   /**
    * The index must be 0..255; callers keep their angles modulo 256.
    */
   public int Sinus(int i)
   {
      return SinTab[i];
   }

   public int Cosinus(int i)
   {
      return CosTab[i];
   }

   /**
    * Rotation about x. The transforms read only b2, b3, c2 and c3, and they apply the minus sign
    * themselves (pz uses c3·z − c2·y).
    */
   public void Calrotxmat(int angle, mat mat)
   {
      mat.a1 = 0;
      mat.a2 = 0;
      mat.a3 = 0;

      mat.b1 = 0;
      mat.b2 = Cosinus(angle);
      mat.b3 = Sinus(angle);

      mat.c1 = 0;
      mat.c2 = Sinus(angle);
      mat.c3 = Cosinus(angle);
   }

   /**
    * Rotation about y. The transforms read a1, a3, c1 and c3, with the negative sine stored in a3.
    */
   public void Calrotymat(int angle, mat mat)
   {
      mat.a1 = Cosinus(angle);
      mat.a2 = 0;
      mat.a3 = -Sinus(angle); 
   
      mat.b1 = 0;
      mat.b2 = 0;
      mat.b3 = 0;     
 
      mat.c1 = Sinus(angle); 
      mat.c2 = 0; 
      mat.c3 = Cosinus(angle); 
   }

   /**
    * Rotation about z. The transforms read a1, a2, b1 and b2, and they subtract the b1 term
    * themselves.
    */
   public void Calrotzmat(int angle, mat mat)
   {
      mat.a1 = Cosinus(angle);
      mat.a2 = Sinus(angle);
      mat.a3 = 0;  
 
      mat.b1 = Sinus(angle);
      mat.b2 = Cosinus(angle);
      mat.b3 = 0;
      
      mat.c1 = 0;
      mat.c2 = 0;
      mat.c3 = 0;
   }

   /**
    * Scales entry p of the three arrays to unit length; a zero vector is left unchanged.
    */
   void Normvek(double x[], double y[], double z[], int p)
   {
      double almag;
      // Compute magnitude
      almag = (x[p]*x[p]) +
              (y[p]*y[p]) +
              (z[p]*z[p]);

      // Prevent divide by zero
      if (almag > 0)
      {
         // Calculate reciprocal of magnitude
         almag = 1 / Math.sqrt(almag);

         // Calculate unit vector
         x[p] *= almag;
         y[p] *= almag;
         z[p] *= almag;
      }
   }

   /**
    * Sums (yi−yj)(zi+zj) and its cyclic forms over the face's three edges, using the view-space
    * arrays px, py and pz. The result is perpendicular to the face with a length of twice its
    * area, and its z sign tells which way the face points. It must run after the frame's vertex
    * transform.
    */
   void Calcnorm(face lface, double x[], double y[],double z[], int p)
   {
      z[p]=0;
      y[p]=0;
      x[p]=0;
      x[p]+=(py[lface.p]-py[lface.p1])*(pz[lface.p]+pz[lface.p1]);
      y[p]+=(pz[lface.p]-pz[lface.p1])*(px[lface.p]+px[lface.p1]);
      z[p]+=(px[lface.p]-px[lface.p1])*(py[lface.p]+py[lface.p1]);
      x[p]+=(py[lface.p1]-py[lface.p2])*(pz[lface.p1]+pz[lface.p2]);
      y[p]+=(pz[lface.p1]-pz[lface.p2])*(px[lface.p1]+px[lface.p2]);
      z[p]+=(px[lface.p1]-px[lface.p2])*(py[lface.p1]+py[lface.p2]);
      x[p]+=(py[lface.p2]-py[lface.p])*(pz[lface.p2]+pz[lface.p]);
      y[p]+=(pz[lface.p2]-pz[lface.p])*(px[lface.p2]+px[lface.p]);
      z[p]+=(px[lface.p2]-px[lface.p])*(py[lface.p2]+py[lface.p]);
   }

   /**
    * Builds a 256×256 tileable height map by midpoint displacement. Starting from zeros, each pass
    * halves the cell size w from 256 down to 2. It sets each cell's centre and edge midpoints to
    * the mean of the cell's corners plus Rand1 noise of width w·graininess + deviation. Indices
    * wrap with & 0xff, so the last cell's right and bottom neighbours are the first column and
    * row. Example for (4,6): the first pass uses width 1030, spreading values over all of 0..255,
    * and the last pass (w=2) uses 14.
    */
   public int[] CalcMarble(int graininess, int deviation) 
// Berechnungen einer neuen MarbleTexture
   {
      int[] buffer = new int[65536];
      int half;
      for (int w = 256; w > 1; w = half) 
      {   
      		half=w/2;
      		int dev=(w*graininess)+deviation;              // Berechnung der Vari.
      		for (int row = 0; row < 256; row += w) 
      		{
         		int row2 = (row+w) & 0xff;                 // Rand abfangen
         		for (int col = 0; col < 256; col += w) 
         		{
            		int col2 = (col+w) & 0xff;             // Rand abfangen
            		int rowm = row+half;                   // Mittelpunkt
            		int colm = col+half;
            		int c1 = buffer[(row<<8)+col];         // Farbe abholen
            		int c2 = buffer[(row2<<8)+col];
            		int c3 = buffer[(row<<8)+col2];
            		int c4 = buffer[(row2<<8)+col2];
            		buffer[(rowm<<8)+colm] = Rand1((c1+c2+c3+c4)/4, dev); // Mittelwert
            		// The left-edge midpoint is written only for the first row of cells and the
            		// top-edge midpoint only for the first column; the bottom and right midpoints
            		// of every cell are always written.
            		if (row == 0)
            			buffer[(rowm<<8)+col] = Rand1((c1+c2)/2, dev);
            		if (col == 0)
               			buffer[(row<<8)+colm] = Rand1((c1+c3)/2, dev);
            		buffer[(row2<<8)+colm] = Rand1((c2+c4)/2, dev);
            		buffer[(rowm<<8)+col2] = Rand1((c3+c4)/2, dev);
         		}
      		}
    	}
      return buffer;
   }

	/**
	 * Fills a screen triangle into the red plane with samples from tex. Each edge is first walked
	 * row by row into poly_hullxs (left) or poly_hullxe (right), storing x and the texture u and v
	 * with 8 fraction bits. Then every row from the top vertex to the bottom one is filled left to
	 * right, with u and v interpolated in 16 fraction bits.
	 */
	void Texture_poly3(POLY3_2 poly, int mx0, int my0, int mx1, int my1, int mx2, int my2)  
	{
		int index,r,a,rfx1,rfx2,rcx1,rdx1,rdx2,deltax,ls,ty1,ty2,cx1,y,dx1,dx2,temp,flags=0;
		int vert[]=new int[3];
// Sorting vertices by y-index (Bubble sort).  
		vert[2] = 2;
		// Three compare-and-swap steps leave vert[0] as the top vertex and vert[2] as the bottom
		// one. Only these two are needed below, to identify the long edge.
		if (poly.y[0] < poly.y[1])
		{
   			vert[0] = 0;
   			vert[1] = 1;
		}
			else
		{
   			vert[0] = 1;
   			vert[1] = 0;
		}
		if (poly.y[vert[1]] > poly.y[vert[2]]) 
		{
   			temp = vert[2];
   			vert[2] = vert[1];
   			vert[1] = temp;
		}
		if (poly.y[vert[0]] > poly.y[vert[1]]) 
		{
   			temp = vert[0];
   			vert[0] = vert[1];
   			vert[1] = temp;  
		}    
		ty1 = poly.y[vert[0]];
		ty2 = poly.y[vert[2]];
      	// Slopes from the top vertex to the middle vertex and to the bottom vertex, in 16.16 fixed
      	// point. The +1 keeps a flat edge from dividing by zero, and only the order of the two
      	// slopes is used.
      	dx1 = ((poly.x[vert[1]] - poly.x[vert[0]]) << 16) / (poly.y[vert[1]] - poly.y[vert[0]]+1);	    //initial delta1
		dx2 = ((poly.x[vert[2]] - poly.x[vert[0]]) << 16) / (poly.y[vert[2]] - poly.y[vert[0]]+1);	  	//initial delta2
		// bit n set: edge n bounds the spans on the right side
		switch(vert[0]*3+vert[2])  
		{
   			// The key names the long top-to-bottom edge: 1 or 3 is edge 0 (vertices 0–1), 5 or 7
   			// is edge 1 (1–2), and 2 or 6 is edge 2 (2–0). The flags put the two short edges on
   			// the right and the long edge on the left. Example: top 0 and bottom 2 give key 2 and
   			// flags 3.
   			case 1:
            case 3: flags = 6; break;
   			case 5:
           	case 7: flags = 5; break;
   			case 2:
            case 6: flags = 3; break;
			default: break;
		}  
		// If the long edge runs further right from the top vertex than the short one, it is the
		// right boundary instead, so every bit flips.
		if (dx2 > dx1) flags ^= 0xff;
		// Edge 0 runs from vertex 0 to vertex 1: rfx1 is its x run and rcx1 its height in rows.
		rfx1 = (poly.x[1] - poly.x[0]);
        rcx1 = Math.abs(poly.y[1] - poly.y[0]);
    	if ((flags & 1) == 0) 
		{
        	// Walks from vertex 0's row to vertex 1's row one row per step, in either direction,
        	// so the edge is stored the same way whichever end is higher.
        	index = poly.y[0];
       		poly_hullxs[index].x = poly.x[0];
        	// start of x
			r = mx0<<8;
			a = my0<<8;
			// build left x-vertex array
        	poly_hullxs[index].mapx=r;
        	poly_hullxs[index].mapy=a;
        	if (rcx1 > 0) 
			{
            	// x step per row with 8 fraction bits. Example: a run of 30 over 10 rows gives
            	// (30<<8)/10 = 768, that is 3 pixels per row; u and v step the same way.
            	rdx2 = (rfx1 << 8) / rcx1;
            	if ((poly.y[1]-poly.y[0])>0) rdx1=1;
        		   else rdx1=-1;
       			rfx2 = poly.x[0] << 8;
       			deltax = ((mx1 - mx0) << 8) / rcx1;
       			ls = ((my1 - my0) << 8) / rcx1;
            	while (index != poly.y[1])  
				{
               		index += rdx1;
               		rfx2 += rdx2;
               		poly_hullxs[index].x = rfx2 / 256;
               		r+=deltax;
               		a+=ls;
               		poly_hullxs[index].mapx = r;
               		poly_hullxs[index].mapy = a;
           		}
        	} 
    	} 
		else 
		{
        	// Same walk as above, but this edge bounds the spans on the right.
        	index = poly.y[0];
        	poly_hullxe[index].x = poly.x[0];
        	// start of x
			r = mx0<<8;
			a = my0<<8;
			// build right x-vertex array
        	poly_hullxe[index].mapx  = r;
        	poly_hullxe[index].mapy  = a;
        	if (rcx1 > 0) 
			{
	   	        rdx2 = (rfx1 << 8) / rcx1;
			    if ((poly.y[1]-poly.y[0])>0) rdx1=1;
        		   else rdx1=-1;
       			rfx2 = poly.x[0] << 8;
       			deltax = ((mx1 - mx0) << 8) / rcx1;
       			ls = ((my1 - my0) << 8) / rcx1;
            	while (index != poly.y[1]) 
				{
               		index += rdx1;
               		rfx2 += rdx2;
               		poly_hullxe[index].x = rfx2 / 256;
               		r+=deltax;
               		a+=ls;
               		poly_hullxe[index].mapx = r;
               		poly_hullxe[index].mapy  = a;
	       	 	}
	    	} 
		}
		// Edge 1, from vertex 1 to vertex 2, handled the same way.
		rfx1 = (poly.x[2] - poly.x[1]);
		rcx1 = Math.abs(poly.y[2] - poly.y[1]);
    	if ((flags & 2) == 0) 
		{
        	index = poly.y[1];
        	poly_hullxs[index].x = poly.x[1];
        	// start of x
			r = mx1<<8;
			a = my1<<8;
 			// build left x-vertex array
			poly_hullxs[index].mapx = r;
			poly_hullxs[index].mapy = a;

			if (rcx1 > 0) 
			{

            	rdx2 = (rfx1 << 8) / rcx1;
				if ((poly.y[2]-poly.y[1])>0) rdx1=1;
        		   else rdx1=-1;
            	rfx2 = poly.x[1] << 8;
				deltax = ((mx2 - mx1) << 8) / rcx1;
				ls = ((my2 - my1) << 8) / rcx1;
            
				while (index != poly.y[2]) 
				{
               		index += rdx1;
               		rfx2 += rdx2;
               		poly_hullxs[index].x = rfx2 / 256;
               		r+=deltax;
               		a+=ls;
               		poly_hullxs[index].mapx = r;
               		poly_hullxs[index].mapy  = a;
	       	 	}
			} 
    	} 
		else 
		{
        	index = poly.y[1];
        	poly_hullxe[index].x = poly.x[1];
        	// start of x
			r = mx1<<8;
			a = my1<<8;
			// build right x-vertex array
			poly_hullxe[index].mapx  = r;
			poly_hullxe[index].mapy  = a;

	        if (rcx1 > 0) 
			{
	   			rdx2 = (rfx1 << 8) / rcx1;
				if ((poly.y[2]-poly.y[1])>0) rdx1=1;
        		   else rdx1=-1;
            	rfx2 = poly.x[1] << 8;
				deltax = ((mx2 - mx1) << 8) / rcx1;
				ls = ((my2 - my1) << 8) / rcx1;
            
				while (index != poly.y[2]) 
				{
               		index += rdx1;
               		rfx2 += rdx2;
               		poly_hullxe[index].x = rfx2 / 256;
               		r+=deltax;
               		a+=ls;
               		poly_hullxe[index].mapx = r;
               		poly_hullxe[index].mapy  = a;
           		}
	    	} 
		}
		// Edge 2, from vertex 2 back to vertex 0, closes the triangle.
		rfx1 = (poly.x[0] - poly.x[2]);
	    rcx1 = Math.abs(poly.y[0] - poly.y[2]);
    	if ((flags & 4) == 0) 
		{
        	index = poly.y[2];
        	poly_hullxs[index].x = poly.x[2];
			// start of x
			r = mx2<<8;
			a = my2<<8;
            // build left x-vertex array
            poly_hullxs[index].mapx  = r;
            poly_hullxs[index].mapy  = a;
        	if (rcx1 > 0) 
			{
            	rdx2 = (rfx1 << 8) / rcx1;
				if ((poly.y[0]-poly.y[2])>0) rdx1=1;
        		   else rdx1=-1;
            	rfx2 = poly.x[2] << 8;
				deltax = ((mx0 - mx2) << 8) / rcx1;
				ls = ((my0 - my2) << 8) / rcx1;
            
	    		while (index != poly.y[0]) 
				{
		    		index += rdx1;
		    		rfx2 += rdx2;
		    		poly_hullxs[index].x = rfx2 / 256;
		    		r+=deltax;
                    a+=ls;
                    poly_hullxs[index].mapx = r;
                    poly_hullxs[index].mapy  = a;
	        	}
	    	} 
		} 
		else 
		{
        	index = poly.y[2];
        	poly_hullxe[index].x= poly.x[2];
			// start of x
			r = mx2<<8;
			a = my2<<8;
           // build right x-vertex array
            poly_hullxe[index].mapx  = r;
            poly_hullxe[index].mapy  = a;

        	if (rcx1 > 0) 
			{
	    		rdx2 = (rfx1 << 8) / rcx1;
				if ((poly.y[0]-poly.y[2])>0) rdx1=1;
        		   else rdx1=-1;
            	rfx2 = poly.x[2] << 8;
				deltax = ((mx0 - mx2) << 8) / rcx1;
				ls = ((my0 - my2) << 8) / rcx1;
            
	    		while (index != poly.y[0]) 
				{
		    		index += rdx1;
		    		rfx2 += rdx2;
		    		poly_hullxe[index].x = rfx2 / 256;
		    		r+=deltax;
					a+=ls;
                    poly_hullxe[index].mapx = r;
                    poly_hullxe[index].mapy  =a;
	        	}
	    	} 
		} 
		// Every row from top to bottom now has both a left and a right entry. The long edge covers
		// all of them on one side, and the two short edges together cover them on the other.
		for (index = ty1; index <= ty2; index++)
		//from upper to lower
		{
	    	y=index*picxsize;
	   		// Adding 127, about half a texel at 8 fraction bits, rounds the start coordinate.
	   		// After the shift to 16 fraction bits, r>>16 and a>>16 are the texel column and row.
	   		r=(poly_hullxs[index].mapx+127)<<8;
	   		a=(poly_hullxs[index].mapy+127)<<8;
	    	// Span width in pixels; a span of one pixel or less keeps constant texture
	    	// coordinates.
	    	cx1=poly_hullxe[index].x - poly_hullxs[index].x;
	    	if(cx1 > 0) 
			{
	        	deltax=((poly_hullxe[index].mapx - poly_hullxs[index].mapx) << 8) / cx1;
				ls=((poly_hullxe[index].mapy - poly_hullxs[index].mapy) << 8) / cx1;
	   		} 
			else 
			{
				deltax=0;
	        	ls=0; 
			}
	        for (int x = poly_hullxs[index].x; x <= poly_hullxe[index].x; x++)
            {
               // Clips to the frame and also skips column 0 and row 0; the lookup u + v·256
               // addresses the 256×256 tex.
               if ((x>0) && (x<picxsize) && (index>0) && (index<picysize)) 
			   {
                  red[x+y]=tex[(r>>16)+(a>>16<<8)];
               }
               r+=deltax;
               a+=ls;
            }
		}
	}

   /**
    * Draws a circle outline into blue with the midpoint method. Starting at (0, radius), each step
    * moves x right and, when the decision value p is not negative, y down, plotting all eight
    * symmetric points. Example for radius 3: p=−2 plots (1,3), p=1 plots (2,2), then x reaches y
    * and the loop stops. Points on row or column 0 or outside the frame are skipped, and axis
    * points are assigned twice.
    */
   public void Bubble(int x00, int y00, int radius, int col)
   {
      int xb = 0;
      int yb = radius;
 
      if ((x00+xb>0) && (x00+xb<picxsize) && (y00+yb>0) && (y00+yb<picysize))
         blue[(x00+xb)+(y00+yb)*picxsize]=col;
      if ((x00-xb>0) && (x00-xb<picxsize) && (y00+yb>0) && (y00+yb<picysize))
         blue[(x00-xb)+(y00+yb)*picxsize]=col;
      if ((x00+xb>0) && (x00+xb<picxsize) && (y00-yb>0) && (y00-yb<picysize))
         blue[(x00+xb)+(y00-yb)*picxsize]=col;
      if ((x00-xb>0) && (x00-xb<picxsize) && (y00-yb>0) && (y00-yb<picysize))
         blue[(x00-xb)+(y00-yb)*picxsize]=col;
      if ((x00+yb>0) && (x00+yb<picxsize) && (y00+xb>0) && (y00+xb<picysize))
         blue[(x00+yb)+(y00+xb)*picxsize]=col;
      if ((x00-yb>0) && (x00-yb<picxsize) && (y00+xb>0) && (y00+xb<picysize))
         blue[(x00-yb)+(y00+xb)*picxsize]=col;
      if ((x00+yb>0) && (x00+yb<picxsize) && (y00-xb>0) && (y00-xb<picysize))
         blue[(x00+yb)+(y00-xb)*picxsize]=col;
      if ((x00-yb>0) && (x00-yb<picxsize) && (y00-xb>0) && (y00-xb<picysize))
         blue[(x00-yb)+(y00-xb)*picxsize]=col;
      int p = 1 - radius;
      while (xb < yb)
      {
         if (p < 0)
            xb++;
    	 else
      	 {
      	    xb++;
            yb--;
         }
         if (p < 0)
            p += 2 * xb + 1;
         else
            p += 2 * (xb - yb) + 1;
            
         if (x00+xb>0 && x00+xb<picxsize && y00+yb>0 && y00+yb<picysize)
            blue[(x00+xb)+(y00+yb)*picxsize]=col;
		 if (x00-xb>0 && x00-xb<picxsize && y00+yb>0 && y00+yb<picysize)
            blue[(x00-xb)+(y00+yb)*picxsize]=col;
		 if (x00+xb>0 && x00+xb<picxsize && y00-yb>0 && y00-yb<picysize)
            blue[(x00+xb)+(y00-yb)*picxsize]=col;
		 if (x00-xb>0 && x00-xb<picxsize && y00-yb>0 && y00-yb<picysize)
            blue[(x00-xb)+(y00-yb)*picxsize]=col;
		 if (x00+yb>0 && x00+yb<picxsize && y00+xb>0 && y00+xb<picysize)
            blue[(x00+yb)+(y00+xb)*picxsize]=col;
		 if (x00-yb>0 && x00-yb<picxsize && y00+xb>0 && y00+xb<picysize)
            blue[(x00-yb)+(y00+xb)*picxsize]=col;
		 if (x00+yb>0 && x00+yb<picxsize && y00-xb>0 && y00-xb<picysize)
            blue[(x00+yb)+(y00-xb)*picxsize]=col;
		 if (x00-yb>0 && x00-yb<picxsize && y00-xb>0 && y00-xb<picysize)
            blue[(x00-yb)+(y00-xb)*picxsize]=col;
      }
   }

   /**
    * Same circle outline as Bubble, assigned into pix1 using the active frame size; EndPart paints
    * its rings with it.
    */
   public void Circle1(int x00, int y00,int radius,int col)
   {
      int xb = 0;
      int yb = radius;
 
      if ((x00+xb>0) && (x00+xb<picxsize) && (y00+yb>0) && (y00+yb<picysize))
         pix1[(x00+xb)+(y00+yb)*picxsize]=col;
      if ((x00-xb>0) && (x00-xb<picxsize) && (y00+yb>0) && (y00+yb<picysize))
         pix1[(x00-xb)+(y00+yb)*picxsize]=col;
      if ((x00+xb>0) && (x00+xb<picxsize) && (y00-yb>0) && (y00-yb<picysize))
         pix1[(x00+xb)+(y00-yb)*picxsize]=col;
      if ((x00-xb>0) && (x00-xb<picxsize) && (y00-yb>0) && (y00-yb<picysize))
         pix1[(x00-xb)+(y00-yb)*picxsize]=col;
      if ((x00+yb>0) && (x00+yb<picxsize) && (y00+xb>0) && (y00+xb<picysize))
         pix1[(x00+yb)+(y00+xb)*picxsize]=col;
      if ((x00-yb>0) && (x00-yb<picxsize) && (y00+xb>0) && (y00+xb<picysize))
         pix1[(x00-yb)+(y00+xb)*picxsize]=col;
      if ((x00+yb>0) && (x00+yb<picxsize) && (y00-xb>0) && (y00-xb<picysize))
         pix1[(x00+yb)+(y00-xb)*picxsize]=col;
      if ((x00-yb>0) && (x00-yb<picxsize) && (y00-xb>0) && (y00-xb<picysize))
         pix1[(x00-yb)+(y00-xb)*picxsize]=col;
      int p = 1 - radius;
      while (xb < yb)
      {
         if (p < 0)
            xb++;
    	 else
      	 {
      	    xb++;
            yb--;
         }
         if (p < 0)
            p += 2 * xb + 1;
         else
            p += 2 * (xb - yb) + 1;
            
         if (x00+xb>0 && x00+xb<picxsize && y00+yb>0 && y00+yb<picysize)
            pix1[(x00+xb)+(y00+yb)*picxsize]=col;
		 if (x00-xb>0 && x00-xb<picxsize && y00+yb>0 && y00+yb<picysize)
            pix1[(x00-xb)+(y00+yb)*picxsize]=col;
		 if (x00+xb>0 && x00+xb<picxsize && y00-yb>0 && y00-yb<picysize)
            pix1[(x00+xb)+(y00-yb)*picxsize]=col;
		 if (x00-xb>0 && x00-xb<picxsize && y00-yb>0 && y00-yb<picysize)
            pix1[(x00-xb)+(y00-yb)*picxsize]=col;
		 if (x00+yb>0 && x00+yb<picxsize && y00+xb>0 && y00+xb<picysize)
            pix1[(x00+yb)+(y00+xb)*picxsize]=col;
		 if (x00-yb>0 && x00-yb<picxsize && y00+xb>0 && y00+xb<picysize)
            pix1[(x00-yb)+(y00+xb)*picxsize]=col;
		 if (x00+yb>0 && x00+yb<picxsize && y00-xb>0 && y00-xb<picysize)
            pix1[(x00+yb)+(y00-xb)*picxsize]=col;
		 if (x00-yb>0 && x00-yb<picxsize && y00-xb>0 && y00-xb<picysize)
            pix1[(x00-yb)+(y00-xb)*picxsize]=col;
      }
   }

   /**
    * Circle outline in the fixed 240×200 layout, written into dispic. A point is written only
    * where difx is above 15 and the new colour is higher than the stored one, so overlapping rings
    * keep the brightest value.
    */
   public void Circle(int x00, int y00,int radius,int col)
   {
      int xb = 0;
      int yb = radius;
 
      if (x00+xb>0 && x00+xb<240 && y00+yb>0 && y00+yb<200 && difx[(x00+xb)+(y00+yb)*240] > 15 && dispic[(x00+xb)+(y00+yb)*240]<col)
         dispic[(x00+xb)+(y00+yb)*240]=col;
      if (x00-xb>0 && x00-xb<240 && y00+yb>0 && y00+yb<200 && difx[(x00-xb)+(y00+yb)*240] > 15 && dispic[(x00-xb)+(y00+yb)*240]<col)
         dispic[(x00-xb)+(y00+yb)*240]=col;
      if (x00+xb>0 && x00+xb<240 && y00-yb>0 && y00-yb<200 && difx[(x00+xb)+(y00-yb)*240] > 15 && dispic[(x00+xb)+(y00-yb)*240]<col)
         dispic[(x00+xb)+(y00-yb)*240]=col;
      if (x00-xb>0 && x00-xb<240 && y00-yb>0 && y00-yb<200 && difx[(x00-xb)+(y00-yb)*240] > 15 && dispic[(x00-xb)+(y00-yb)*240]<col)
         dispic[(x00-xb)+(y00-yb)*240]=col;
      if (x00+yb>0 && x00+yb<240 && y00+xb>0 && y00+xb<200 && difx[(x00+yb)+(y00+xb)*240] > 15 && dispic[(x00+yb)+(y00+xb)*240]<col)
         dispic[(x00+yb)+(y00+xb)*240]=col;
      if (x00-yb>0 && x00-yb<240 && y00+xb>0 && y00+xb<200 && difx[(x00-yb)+(y00+xb)*240] > 15 && dispic[(x00-yb)+(y00+xb)*240]<col)
         dispic[(x00-yb)+(y00+xb)*240]=col;
      if (x00+yb>0 && x00+yb<240 && y00-xb>0 && y00-xb<200 && difx[(x00+yb)+(y00-xb)*240] > 15 && dispic[(x00+yb)+(y00-xb)*240]<col)
         dispic[(x00+yb)+(y00-xb)*240]=col;
      if (x00-yb>0 && x00-yb<240 && y00-xb>0 && y00-xb<200 && difx[(x00-yb)+(y00-xb)*240] > 15 && dispic[(x00-yb)+(y00-xb)*240]<col)
         dispic[(x00-yb)+(y00-xb)*240]=col;
      int p = 1 - radius;
      while (xb < yb)
      {
         if (p < 0)
            xb++;
    	 else
      	 {
      	    xb++;
            yb--;
         }
         if (p < 0)
            p += 2 * xb + 1;
         else
            p += 2 * (xb - yb) + 1;
            
         if (x00+xb>0 && x00+xb<240 && y00+yb>0 && y00+yb<200 && difx[(x00+xb)+(y00+yb)*240] > 15 && dispic[(x00+xb)+(y00+yb)*240]<col)
            dispic[(x00+xb)+(y00+yb)*240]=col;
		 if (x00-xb>0 && x00-xb<240 && y00+yb>0 && y00+yb<200 && difx[(x00-xb)+(y00+yb)*240] > 15 && dispic[(x00-xb)+(y00+yb)*240]<col)
            dispic[(x00-xb)+(y00+yb)*240]=col;
		 if (x00+xb>0 && x00+xb<240 && y00-yb>0 && y00-yb<200 && difx[(x00+xb)+(y00-yb)*240] > 15 && dispic[(x00+xb)+(y00-yb)*240]<col)
            dispic[(x00+xb)+(y00-yb)*240]=col;
		 if (x00-xb>0 && x00-xb<240 && y00-yb>0 && y00-yb<200 && difx[(x00-xb)+(y00-yb)*240] > 15 && dispic[(x00-xb)+(y00-yb)*240]<col)
            dispic[(x00-xb)+(y00-yb)*240]=col;
		 if (x00+yb>0 && x00+yb<240 && y00+xb>0 && y00+xb<200 && difx[(x00+yb)+(y00+xb)*240] >15 && dispic[(x00+yb)+(y00+xb)*240]<col)
            dispic[(x00+yb)+(y00+xb)*240]=col;
		 if (x00-yb>0 && x00-yb<240 && y00+xb>0 && y00+xb<200 && difx[(x00-yb)+(y00+xb)*240] > 15 && dispic[(x00-yb)+(y00+xb)*240]<col)
            dispic[(x00-yb)+(y00+xb)*240]=col;
		 if (x00+yb>0 && x00+yb<240 && y00-xb>0 && y00-xb<200 && difx[(x00+yb)+(y00-xb)*240] > 15 && dispic[(x00+yb)+(y00-xb)*240]<col)
            dispic[(x00+yb)+(y00-xb)*240]=col;
		 if (x00-yb>0 && x00-yb<240 && y00-xb>0 && y00-xb<200 && difx[(x00-yb)+(y00-xb)*240] > 15 && dispic[(x00-yb)+(y00-xb)*240]<col)
            dispic[(x00-yb)+(y00-xb)*240]=col;
      }
   }

   /**
    * Gouraud fill of a screen triangle into red. It uses the same edge walk and flag logic as
    * Texture_poly3, but each edge entry carries a single intensity in mapx (8 fraction bits)
    * interpolated between c1, c2 and c3. Each span then interpolates that intensity again with 16
    * fraction bits.
    */
   void Shade_poly3(POLY3_2 poly,int c1, int c2, int c3)  
   {
      int color,index,rfx1,rfx2,rcx1,rdx1,rdx2,ty1,ty2,y,cx1,bcx1,bcx2,dx1,dx2,temp,flags=0;
      int vert[]=new int[3];
      vert[2] = 2;
      if (poly.y[0] < poly.y[1])
      {
         vert[0] = 0;
         vert[1] = 1;
      }
      else
      {
         vert[0] = 1;
         vert[1] = 0;
      }
      if (poly.y[vert[1]] > poly.y[vert[2]]) 
      {
         temp = vert[2];
         vert[2] = vert[1];
         vert[1] = temp;
      }
      if (poly.y[vert[0]] > poly.y[vert[1]]) 
      {
         temp = vert[0];
         vert[0] = vert[1];
         vert[1] = temp;  
      }    
      ty1 = poly.y[vert[0]];
      ty2 = poly.y[vert[2]];
      dx1 = ((poly.x[vert[1]] - poly.x[vert[0]]) << 16) / (poly.y[vert[1]] - poly.y[vert[0]]+1);	    //initial delta1
      dx2 = ((poly.x[vert[2]] - poly.x[vert[0]]) << 16) / (poly.y[vert[2]] - poly.y[vert[0]]+1);	  	//initial delta2
      // bit n set: edge n bounds the spans on the right side
      switch(vert[0]*3+vert[2])  
      {
         // Same long-edge key and flags as in Texture_poly3.
         case 1:
         case 3:  flags = 6; break;
         case 5:
         case 7:  flags = 5; break;
         case 2:
         case 6:  flags = 3; break;
         default:   break;
      }
      if (dx2 > dx1) flags ^= 0xff;
      rfx1 = (poly.x[1] - poly.x[0]);
      rcx1 = Math.abs(poly.y[1] - poly.y[0]);
      // Edge 0 goes into the left or right array according to its flag bit.
      if ((flags & 1) == 0) 
      {
         index = poly.y[0];
         poly_hullxs[index].x = poly.x[0];
         // start of x
         color=c1<<8;
         // build left x-vertex array
         poly_hullxs[index].mapx=color;
         if (rcx1 > 0) 
         {
            rdx2 = (rfx1 << 8) / rcx1;
            if ((poly.y[1]-poly.y[0])>0) rdx1=1;
            else rdx1=-1;
            rfx2 = poly.x[0] << 8;
            // Intensity step per row with 8 fraction bits. Example: c1 100 to c2 200 over 50 rows
            // gives (100<<8)/50 = 512, two levels per row.
            bcx1 = ((c2 - c1) << 8) / rcx1;
            while (index != poly.y[1]) {
               index += rdx1;
               rfx2 += rdx2;
               poly_hullxs[index].x = rfx2 / 256;
               color+=bcx1;
               poly_hullxs[index].mapx = color;
            }
         } 
      } else 
      {
            index = poly.y[0];
            poly_hullxe[index].x = poly.x[0];
            // start of x
            color=c1<<8;
            // build right x-vertex array
            poly_hullxe[index].mapx  = color;
            if (rcx1 > 0) {
               rdx2 = (rfx1 << 8) / rcx1;
               if ((poly.y[1]-poly.y[0])>0) rdx1=1;
               else rdx1=-1;
               rfx2 = poly.x[0] << 8;
               bcx2 = ((c2-c1) << 8) / rcx1;

               while (index != poly.y[1]) {
                  index += rdx1;
                  rfx2 += rdx2;
                  poly_hullxe[index].x = rfx2 / 256;
                  color+=bcx2;
                  poly_hullxe[index].mapx = color;
               }
            } 
      }
      rfx1 = (poly.x[2] - poly.x[1]);
      rcx1 = Math.abs(poly.y[2] - poly.y[1]);
      if ((flags & 2) == 0) 
      {
            index = poly.y[1];
            poly_hullxs[index].x = poly.x[1];
            // start of x
            color=c2<<8;
            // build left x-vertex array
            poly_hullxs[index].mapx = color;
            if (rcx1 > 0) {
               rdx2 = (rfx1 << 8) / rcx1;
               if ((poly.y[2]-poly.y[1])>0) rdx1=1;
               else rdx1=-1;
               rfx2 = poly.x[1] << 8;
               bcx1 = ((c3 - c2) << 8) / rcx1;
               while (index != poly.y[2]) {
                  index += rdx1;
                  rfx2 += rdx2;
                  poly_hullxs[index].x = rfx2 / 256;
                  color+=bcx1;
                  poly_hullxs[index].mapx = color;
               }
            } 
      } else 
      {
         index = poly.y[1];
         poly_hullxe[index].x = poly.x[1];
         // start of x
         color=c2<<8;
         // build right x-vertex array
         poly_hullxe[index].mapx  = color;
         if (rcx1 > 0) 
         {
            rdx2 = (rfx1 << 8) / rcx1;
            if ((poly.y[2]-poly.y[1])>0) rdx1=1;
            else rdx1=-1;
            rfx2 = poly.x[1] << 8;
            bcx2 = ((c3-c2) << 8) / rcx1;
            while (index != poly.y[2]) {
               index += rdx1;
               rfx2 += rdx2;
               poly_hullxe[index].x = rfx2 / 256;
               color+=bcx2;
               poly_hullxe[index].mapx = color;
            }
         }
      }
      rfx1 = (poly.x[0] - poly.x[2]);
      rcx1 = Math.abs(poly.y[0] - poly.y[2]);
      if ((flags & 4) == 0) 
      {
            index = poly.y[2];
            poly_hullxs[index].x = poly.x[2];
            // start of x
            color=c3<<8;
            // build left x-vertex array
            poly_hullxs[index].mapx  = color;
            if (rcx1 > 0) {
               rdx2 = (rfx1 << 8) / rcx1;
               if ((poly.y[0]-poly.y[2])>0) rdx1=1;
               else rdx1=-1;
               rfx2 = poly.x[2] << 8;
               bcx1 = ((c1 - c3) << 8) / rcx1;
               while (index != poly.y[0]) {
                  index += rdx1;
                  rfx2 += rdx2;
                  poly_hullxs[index].x = rfx2 / 256;
                  color+=bcx1;
                  poly_hullxs[index].mapx = color;
               }
            } 
      } 
      else 
      {
         index = poly.y[2];
                 poly_hullxe[index].x = poly.x[2];
                 // start of x
                 color=c3<<8;
                 // build right x-vertex array
                 poly_hullxe[index].mapx  = color;
                 if (rcx1 > 0) {
                    rdx2 = (rfx1 << 8) / rcx1;
                    if ((poly.y[0]-poly.y[2])>0) rdx1=1;
                    else rdx1=-1;
                    rfx2 = poly.x[2] << 8;
                    bcx2 = ((c1 - c3) << 8) / rcx1;
                    while (index != poly.y[0]) {
                       index += rdx1;
                       rfx2 += rdx2;
                       poly_hullxe[index].x = rfx2 / 256;
                       color+=bcx2;
                       poly_hullxe[index].mapx = color;
                    }
                 } 
      }
// end of prestep, start draw loop
      for (index = ty1; index <= ty2; index++)
      //from upper to lower
      {
         y=index*picxsize;
         // The +127 rounds the start value, and color>>16 below is the 0..255 intensity.
         color=(poly_hullxs[index].mapx+127)<<8;
         cx1=poly_hullxe[index].x - poly_hullxs[index].x;
         if (cx1 > 0) 
         {
            bcx2=((poly_hullxe[index].mapx - poly_hullxs[index].mapx) << 8) / cx1;
         } else 
         {
            bcx2=0;
         }
         // Pixels in row 0, column 0 or outside the frame are skipped.
         for (int x = poly_hullxs[index].x; x <= poly_hullxe[index].x; x++)
         {
            if ((x>0) && (x<picxsize) && (index>0) && (index<picysize)) 
            {
               red[x+y]=color>>16;
            }
            color+=bcx2;
         }
      }
   }

   /**
    * Quicksort of indx[l..r] by z in ascending order, swapping nr along with z. Callers sort
    * visible faces by mean view depth. The projectors divide by z−100, so smaller z lies farther
    * from the eye, and ascending order draws far faces first for near ones to overwrite.
    */
   void sort(int l,int r)
   {
      int i=l,j=r,p,t;
      p=indx[(l+r)>>1].z;
      while (i<j)
      {
         while (indx[i].z<p) i++;
         while (p<indx[j].z) j--;
         // Once i and j cross, l..j and i..r are sorted recursively.
         if (i<=j)
         {
            t=indx[i].z;
            indx[i].z=indx[j].z;
            indx[j].z=t;
            t=indx[i].nr;
            indx[i].nr=indx[j].nr;
            indx[j].nr=t;
            i++; j--;
         }
      }
      if (l<j) sort(l,j);
      if (i<r) sort(i,r);
   }

   void quicksort(int l, int r)
   {
      sort(l,r);
   }

   /**
    * Projects the face's three view-space vertices and fills the triangle with its corner
    * intensities. Screen x = 100 + (camerax − px)·100/(pz − 100) and y = 84 + (cameray −
    * py)·100/(pz − 100). Visible points have pz below 100, so the negative divisor flips the sign.
    * Example: camerax 0, px 20 and pz 50 give 100 + (−2000)/(−50) = 140. No vertex may sit at pz =
    * 100, where the divisor is zero.
    */
   void Shade_tria3d(face lface, int c)
   {
	  POLY3_2 poly=new POLY3_2();
	  int i1,i2,i3,i4,i5,i6,i7,i8,i9;
	  i1=(camerax-px[lface.p])*100;
	  i2=pz[lface.p]-100;
	  i3=(cameray-py[lface.p])*100;
	  i4=(camerax-px[lface.p1])*100;
	  i5=pz[lface.p1]-100;
	  i6=(cameray-py[lface.p1])*100;
	  i7=(camerax-px[lface.p2])*100;
	  i8=pz[lface.p2]-100;
	  i9=(cameray-py[lface.p2])*100;
      poly.x[0]=100+i1/i2;
      poly.y[0]=84+i3/i2;
      poly.x[1]=100+i4/i5;
      poly.y[1]=84+i6/i5;
      poly.x[2]=100+i7/i8;
      poly.y[2]=84+i9/i8;
      Shade_poly3(poly,lface.clr,lface.clr1,lface.clr2);
	}

   /**
    * Same projection as Shade_tria3d; the face's nx/ny pairs become the texture coordinates of its
    * three corners.
    */
   void Texture_tria3d(face lface)
   {
      POLY3_2 poly=new POLY3_2();
	  int i1,i2,i3,i4,i5,i6,i7,i8,i9;
	  i1=(camerax-px[lface.p])*100;
	  i2=pz[lface.p]-100;
	  i3=(cameray-py[lface.p])*100;
	  i4=(camerax-px[lface.p1])*100;
	  i5=pz[lface.p1]-100;
	  i6=(cameray-py[lface.p1])*100;
	  i7=(camerax-px[lface.p2])*100;
	  i8=pz[lface.p2]-100;
	  i9=(cameray-py[lface.p2])*100;

      poly.x[0]=100+i1/i2;
      poly.y[0]=84+i3/i2;
      poly.x[1]=100+i4/i5;
      poly.y[1]=84+i6/i5;
      poly.x[2]=100+i7/i8;
      poly.y[2]=84+i9/i8;
      Texture_poly3(poly,lface.nx,lface.ny,lface.nx1,lface.ny1,lface.nx2,lface.ny2);
   }

   /**
    * Integer line from (x0,y0) to (x1,y1) that adds col to dispic at each point, so crossings
    * brighten; the start point itself is not plotted. rest is the error term. With dx ≥ dy the
    * line steps x every time and y when rest is positive. Example (0,0)→(4,2): d=4 and dd=−4,
    * which plot (1,0), (2,1), (3,1), (4,2).
    */
   public void X_line(int x0,int y0,int x1,int y1,int col)
   {
      int rest,dx,dy,d,dd,tempx,tempy;
      dx=x1-x0;
      dy=y1-y0;
      if(dx<0) dx*=-1;
      if(dy<=0) dy*=-1;
      if(dx>dy) rest=2*dy-dx; else rest=2*dx-dy;
      if(dx>dy) d=2*dy; else d=2*dx;
      tempx=x0;
      tempy=y0;
      dd=(dy-dx)*2;
      if(dx>=dy) 
      {
         if(x0<x1)
            while(tempx<x1)
            {
               if(rest<=0) {rest+=d; tempx++;} else {rest+=dd; tempx++; if(y0<y1) tempy++; else tempy--;}
               // These bounds allow row and column 0, unlike the circle routines.
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) dispic[tempx+tempy*picxsize]+=col;
            }
         if(x0>x1)
            while(tempx>x1)
            {
               if(rest<=0) {rest+=d; tempx--;} else {rest+=dd; tempx--; if(y0<y1) tempy++; else tempy--;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) dispic[tempx+tempy*picxsize]+=col;
            }
      }
      // A line with dx equal to dy is handled only by the x-major branch above, since this test is
      // strict.
      if(dy>dx) 
      {
         if(tempy<y1)
            while(tempy<y1)
            {
               if(rest<=0) {rest+=d; tempy++;} else {rest-=dd; tempy++; if(x0>x1) tempx--; else tempx++;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize) )dispic[tempx+tempy*picxsize]+=col;
            }
         if(tempy>y1)
            while(tempy>y1)
            {
               if(rest<=0) {rest+=d; tempy--;} else {rest-=dd; tempy--; if(x0>x1) tempx--; else tempx++;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) dispic[tempx+tempy*picxsize]+=col;
            }
      }
   }

   /**
    * Same stepping as X_line, but the colour is assigned into red; the 3D wireframes use it.
    */
   public void line(int x0,int y0,int x1,int y1,int col)
   {
      int rest,dx,dy,d,dd,tempx,tempy;
      dx=x1-x0;
      dy=y1-y0;
      if(dx<0) dx*=-1;
      if(dy<=0) dy*=-1;
      if(dx>dy) rest=2*dy-dx; else rest=2*dx-dy;
      if(dx>dy) d=2*dy; else d=2*dx;
      tempx=x0;
      tempy=y0;
      dd=(dy-dx)*2;
      if(dx>=dy) 
      {
         if(x0<x1)
            while(tempx<x1)
            {
               if(rest<=0) {rest+=d; tempx++;} else {rest+=dd; tempx++; if(y0<y1) tempy++; else tempy--;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) red[tempx+tempy*picxsize]=col;
            }
         if(x0>x1)
            while(tempx>x1)
            {
               if(rest<=0) {rest+=d; tempx--;} else {rest+=dd; tempx--; if(y0<y1) tempy++; else tempy--;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) red[tempx+tempy*picxsize]=col;
            }
      }
      if(dy>dx) 
      {
         if(tempy<y1)
            while(tempy<y1)
            {
               if(rest<=0) {rest+=d; tempy++;} else {rest-=dd; tempy++; if(x0>x1) tempx--; else tempx++;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize) )red[tempx+tempy*picxsize]=col;
            }
         if(tempy>y1)
            while(tempy>y1)
            {
               if(rest<=0) {rest+=d; tempy--;} else {rest-=dd; tempy--; if(x0>x1) tempx--; else tempx++;}
               if ((tempx>=0)&&(tempx<picxsize&&tempy>=0&&tempy<picysize)) red[tempx+tempy*picxsize]=col;
            }
      }
   }

   /**
    * Circle outline assigned into red in the fixed 200×167 layout of the 3D parts.
    */
   public void LensCircle(int x00, int y00,int radius,int col)
   {
      int xb = 0;
      int yb = radius;
 
      if (x00+xb>0 && x00+xb<200 && y00+yb>0 && y00+yb<167)
         red[(x00+xb)+(y00+yb)*200]=col;
      if (x00-xb>0 && x00-xb<200 && y00+yb>0 && y00+yb<167)
         red[(x00-xb)+(y00+yb)*200]=col;
      if (x00+xb>0 && x00+xb<200 && y00-yb>0 && y00-yb<167)
         red[(x00+xb)+(y00-yb)*200]=col;
      if (x00-xb>0 && x00-xb<200 && y00-yb>0 && y00-yb<167)
         red[(x00-xb)+(y00-yb)*200]=col;
      if (x00+yb>0 && x00+yb<200 && y00+xb>0 && y00+xb<167)
         red[(x00+yb)+(y00+xb)*200]=col;
      if (x00-yb>0 && x00-yb<200 && y00+xb>0 && y00+xb<167)
         red[(x00-yb)+(y00+xb)*200]=col;
      if (x00+yb>0 && x00+yb<200 && y00-xb>0 && y00-xb<167)
         red[(x00+yb)+(y00-xb)*200]=col;
      if (x00-yb>0 && x00-yb<200 && y00-xb>0 && y00-xb<167)
         red[(x00-yb)+(y00-xb)*200]=col;
      int p = 1 - radius;
      while (xb < yb)
      {
         if (p < 0)
            xb++;
    	 else
      	 {
      	    xb++;
            yb--;
         }
         if (p < 0)
            p += 2 * xb + 1;
         else
            p += 2 * (xb - yb) + 1;
            
         if (x00+xb>0 && x00+xb<200 && y00+yb>0 && y00+yb<167)
            red[(x00+xb)+(y00+yb)*200]=col;
		 if (x00-xb>0 && x00-xb<200 && y00+yb>0 && y00+yb<167)
            red[(x00-xb)+(y00+yb)*200]=col;
		 if (x00+xb>0 && x00+xb<200 && y00-yb>0 && y00-yb<167)
            red[(x00+xb)+(y00-yb)*200]=col;
		 if (x00-xb>0 && x00-xb<200 && y00-yb>0 && y00-yb<167)
            red[(x00-xb)+(y00-yb)*200]=col;
		 if (x00+yb>0 && x00+yb<200 && y00+xb>0 && y00+xb<167)
            red[(x00+yb)+(y00+xb)*200]=col;
		 if (x00-yb>0 && x00-yb<200 && y00+xb>0 && y00+xb<167)
            red[(x00-yb)+(y00+xb)*200]=col;
		 if (x00+yb>0 && x00+yb<200 && y00-xb>0 && y00-xb<167)
            red[(x00+yb)+(y00-xb)*200]=col;
		 if (x00-yb>0 && x00-yb<200 && y00-xb>0 && y00-xb<167)
            red[(x00-yb)+(y00-xb)*200]=col;
      }
   }

   /**
    * Projects both endpoints with the eye at z=100 and draws the segment into red with value 192.
    * It draws only when both ends lie in front of the eye (z below 100).
    */
   void Line3d(int x0,int y0,int z0,int x1,int y1,int z1) 
   {
      int xf[]=new int[2];
      int yf[]=new int[2];
      int i1,i2,i3,i4,i5,i6;
      i1=(camerax-x0)*100;
      i2=z0-100;
      i3=(cameray-y0)*100;
      i4=(camerax-x1)*100;
      i5=z1-100;
      i6=(cameray-y1)*100;
      if(z0<100 && z1<100) 
      {
         xf[0]=100+i1/i2;
         yf[0]=83+i3/i2;
         xf[1]=100+i4/i5;
         yf[1]=83+i6/i5;
         line(xf[0],yf[0],xf[1],yf[1],192);
      }
   }

   /**
    * Draws a disc as rings of radius 0..i−1, where i = 4 + z0/8 grows for nearer points. Ring r
    * gets |col − 8r|, so the centre is brightest. Example: z0=40 and col 128 give 9 rings, the
    * outermost at 64. Each ring is drawn again one pixel to the right, which covers more of the
    * gaps between neighbouring outlines.
    */
   void Lens3d(int x0,int y0,int z0,int col) 
   {
      int i;
      int x0s,y0s;
      int i1,i2,i3;
      i1=(camerax-x0)*100;
      i2=z0-100;
      i3=(cameray-y0)*100;
      x0s=100+i1/i2;
      y0s=83+i3/i2;
      i=4+(z0>>3);
      for (int r=0; r<i; r++)
      {
         LensCircle(x0s,y0s,r,Math.abs(col-(r<<3)));
         LensCircle(x0s+1,y0s,r,Math.abs(col-(r<<3)));
      }
   }

   /**
    * Projects a point using cameraz as the eye distance and draws three rings (radius 0..2) into
    * red with colours col, col−16 and col−32. Points at or behind the eye are skipped.
    */
   void Set3dPixel2(int x0, int y0,int z0,int col)   
   {
      int xf,yf;
      int i1,i2,i3;
	  if (z0<cameraz)
	  {
          i1=(camerax-x0)*cameraz;
		  i2=z0-cameraz;
		  i3=(cameray-y0)*cameraz;

          xf=100+i1/i2;
          yf=84+i3/i2;
          for (int i=0; i<3; i++)
          {
             LensCircle(xf,yf,i,col-(i<<4));
             LensCircle(xf+1,yf,i,col-(i<<4));
          }
       }
   }

   /**
    * Wireframe triangle: projects the three vertices, with centre row 83 rather than the 84 of the
    * filled versions, and joins them with line.
    */
   void Tria3d(face lface, int col) 
   {
      int xf[]=new int[3];
      int yf[]=new int[3];
	  int i1,i2,i3,i4,i5,i6,i7,i8,i9;
      i1=(camerax-px[lface.p])*100;
	  i2=pz[lface.p]-100;
	  i3=(cameray-py[lface.p])*100;
	  i4=(camerax-px[lface.p1])*100;
	  i5=pz[lface.p1]-100;
	  i6=(cameray-py[lface.p1])*100;
	  i7=(camerax-px[lface.p2])*100;
	  i8=pz[lface.p2]-100;
	  i9=(cameray-py[lface.p2])*100;

      xf[0]=100+i1/i2;
      yf[0]=83+i3/i2;
      xf[1]=100+i4/i5;
      yf[1]=83+i6/i5;
      xf[2]=100+i7/i8;
      yf[2]=83+i9/i8;
      line(xf[0],yf[0],xf[1],yf[1],col);
      line(xf[1],yf[1],xf[2],yf[2],col);
      line(xf[2],yf[2],xf[0],yf[0],col);
   }

   /**
    * Adds add to green along a circle outline in the fixed 240×200 layout. On the first step x and
    * −x coincide, so the four axis points gain 2·add, and radius 0 adds 8·add to the centre.
    */
   public void ClearCircle(int x00, int y00,int radius,int add)
   {
      int xb = 0;
      int yb = radius;
 
      if (x00+xb>0 && x00+xb<240 && y00+yb>0 && y00+yb<200)
         green[(x00+xb)+(y00+yb)*240]+=add;
      if (x00-xb>0 && x00-xb<240 && y00+yb>0 && y00+yb<200)
         green[(x00-xb)+(y00+yb)*240]+=add;
      if (x00+xb>0 && x00+xb<240 && y00-yb>0 && y00-yb<200)
         green[(x00+xb)+(y00-yb)*240]+=add;
      if (x00-xb>0 && x00-xb<240 && y00-yb>0 && y00-yb<200)
         green[(x00-xb)+(y00-yb)*240]+=add;
      if (x00+yb>0 && x00+yb<240 && y00+xb>0 && y00+xb<200)
         green[(x00+yb)+(y00+xb)*240]+=add;
      if (x00-yb>0 && x00-yb<240 && y00+xb>0 && y00+xb<200)
         green[(x00-yb)+(y00+xb)*240]+=add;
      if (x00+yb>0 && x00+yb<240 && y00-xb>0 && y00-xb<200)
         green[(x00+yb)+(y00-xb)*240]+=add;
      if (x00-yb>0 && x00-yb<240 && y00-xb>0 && y00-xb<200)
         green[(x00-yb)+(y00-xb)*240]+=add;
      int p = 1 - radius;
      while (xb < yb)
      {
         if (p < 0)
            xb++;
    	 else
      	 {
      	    xb++;
            yb--;
         }
         if (p < 0)
            p += 2 * xb + 1;
         else
            p += 2 * (xb - yb) + 1;
            
         if (x00+xb>0 && x00+xb<240 && y00+yb>0 && y00+yb<200)
            green[(x00+xb)+(y00+yb)*240]+=add;
		 if (x00-xb>0 && x00-xb<240 && y00+yb>0 && y00+yb<200)
            green[(x00-xb)+(y00+yb)*240]+=add;
		 if (x00+xb>0 && x00+xb<240 && y00-yb>0 && y00-yb<200)
            green[(x00+xb)+(y00-yb)*240]+=add;
		 if (x00-xb>0 && x00-xb<240 && y00-yb>0 && y00-yb<200)
            green[(x00-xb)+(y00-yb)*240]+=add;
		 if (x00+yb>0 && x00+yb<240 && y00+xb>0 && y00+xb<200)
            green[(x00+yb)+(y00+xb)*240]+=add;
		 if (x00-yb>0 && x00-yb<240 && y00+xb>0 && y00+xb<200)
            green[(x00-yb)+(y00+xb)*240]+=add;
		 if (x00+yb>0 && x00+yb<240 && y00-xb>0 && y00-xb<200)
            green[(x00+yb)+(y00-xb)*240]+=add;
		 if (x00-yb>0 && x00-yb<240 && y00-xb>0 && y00-xb<200)
            green[(x00-yb)+(y00-xb)*240]+=add;
      }
   }

   /**
    * Builds the tables, plasma maps and first picture, reads the first scene and starts the music.
    * The applet calls init before start, so all of this is ready before the first frame.
    */
   public void init() 
   {
	  offX = 0;
      while (offX < 256)
      {
         // 2π spread over 255 steps, scaled by 128 and truncated toward zero.
         SinTab[offX] = (int)(Math.sin(2*offX*Math.PI/255.0)*128.0);
         offX += 1;
      }

      offX = 0;  
      while (offX < 256)
      {
         CosTab[offX] = (int)(Math.cos(2*offX*Math.PI/255.0)*128.0);
         offX += 1;
      }
   
      music=getAudioClip(getCodeBase(),"data/music.au");
      setBackground(c);
      int fps=30;
      offGraphics=null;
      // 33 ms per frame for 30 fps; run schedules its sleeps against this.
      delay = (fps > 0) ? (1000 / fps) : 100;
      s=getParameter("Variante");
      // Two plasma maps with different base noise. Each 128×128 map takes every second sample of
      // the 256×256 result in both directions: cloud[x + y·128] = pix2[2x + 2y·256].
      int[] pix2=CalcMarble(4,6);
      for(int y=0; y<128; y++) 
      {
         for(int x=0; x<128; x++) 
         {
            cloud[x+(y<<7)]=pix2[(x<<1)+(y<<1<<8)];
         }
      }
      int[] pix3=CalcMarble(4,8);
      for(int y=0; y<128; y++) 
      {
         for(int x=0; x<128; x++) 
         {
            cloud1[x+(y<<7)]=pix3[(x<<1)+(y<<1<<8)];
         }
      }
      getAppletContext().showStatus("Applet from OnyxLab loaded pure REALTIME!");
      Img=getImage(getCodeBase(),"data/logo.gif");
      // grabPixels blocks until the logo's 240×200 pixels are in pix1.
      grab = new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for(int y=0; y<200; y++) 
      {
         for(int x=0; x<240; x++) 
         {
            red[x+y*240]=(pix1[x+y*240]>>16)&0xff;
            green[x+y*240]=(pix1[x+y*240]>>8)&0xff;
            blue[x+y*240]=pix1[x+y*240] & 0xff;
            // Mean brightness. Opening_1 treats it as a height map that the drops run down.
            difx[x+y*240]=(red[x+y*240]+green[x+y*240]+blue[x+y*240])/3;
            dispic[x+y*240]=0;
         }
      }
      offX = 0; 
      while (offX < 360)
      {
         Stab[offX] = Math.sin(Math.PI*offX/180.0);
         Ctab[offX] = Math.cos(Math.PI*offX/180.0);
         offX +=1;
      }
      offX = 0; 
      while (offX < 5)
      {
         // These five angles are overwritten again below once the vertex count is known.
         scnt[offX]=(int)(Math.random()*360);
         offX +=1;
      }
      offX = 0; 
      while (offX < 3000)
      {
         noise[offX]=(int)(Math.random()*16);
         offX +=1;
      }
      // 240×200 output for Opening_1.
      source = new MemoryImageSource(240,200,pix,0,240);
      Img=createImage(source);
      // Every slot gets an object up front, so the loaders and fillers only assign fields.
      for(int i=0; i<520; i++) facelist[i]=new face();
      for(int i=0; i<3000; i++) {poly_hullxs[i]=new PL(); poly_hullxe[i]=new PL();}
      for(int i=0; i<520; i++) indx[i]=new idx();
      boolean trig=true;
      cnt1=0;
      cnt=0; 
      // Scene file format: a VERTEX block of x, y, z lines, then a line starting with "FACE" (only
      // 4 characters are compared). Face lines of three vertex indices come right after it.
      // readLine returning null ends the loop.
      try
      {
         // Opens data/scene1.3D relative to the code base. On an IOException only a status message
         // is shown, and whatever was read so far is used.
         URL url = new URL(getCodeBase(), "data/scene1.3D");
         DataInputStream d = new DataInputStream((InputStream) url.getContent());  
         try
         {
            String s="a";
            // trig says whether lines are vertex coordinates (true) or face indices (false). It
            // starts true, so the file must begin directly with coordinate lines; the VERTEX check
            // fires only after a face block. Each pass reads three lines, forming one vertex or
            // one face.
            while (s!=null) 
            {
               s=d.readLine();  
               // Only the first four characters are compared, so any line starting with FACE
               // switches to faces, and the header is skipped by reading the next line. A null
               // line also lands here and ends the loop.
               if (s==null || s.regionMatches(false,0,"FACES",0,4)) 
               {
                  trig=false;
                  if (s!=null) s=d.readLine();   
               }
               if (s!=null && trig==false && s.compareTo("VERTEX")==0) 
               {
                  trig=true;
                  s=d.readLine();   
               }
               if(trig==true) 
               {
                  String s1=d.readLine();
                  String s2=d.readLine();
                  // Coordinates are scaled by 25 and truncated to ints; pointz2 starts as a copy
                  // for Part2.
                  pointx[cnt]=(int)(Float.valueOf(s).doubleValue()*25.0);
                  pointy[cnt]=(int)(Float.valueOf(s1).doubleValue()*25.0);
                  pointz[cnt]=(int)(Float.valueOf(s2).doubleValue()*25.0);
                  pointz2[cnt]=pointz[cnt];
                  cnt++;
               }
               if(trig==false) 
               {
                  if (s!=null) 
                  {
                     String s1=d.readLine();
                     String s2=d.readLine();
                     // Face indices are parsed as numbers and truncated. nr is the face's own
                     // index and is later used to look up its normal.
                     facelist[cnt1].p=(int)Float.valueOf(s).doubleValue();
                     facelist[cnt1].p1=(int)Float.valueOf(s1).doubleValue();
                     facelist[cnt1].p2=(int)Float.valueOf(s2).doubleValue();
                     facelist[cnt1].nr=cnt1;
                     cnt1++;
                  }
               }
            }  
         } 
         catch (EOFException e)
         {
         }
         d.close();
      }
      catch(IOException e) {getAppletContext().showStatus("FILE-ERROR");}
      // Ten extra vertices after the scene, all at (30,30,20), become Part2's lens discs. scnt is
      // seeded here, but Load_Part1 and Tunnel2 change entries 1..10 before Part2 reads them.
      for (int i=cnt; i<cnt+10; i++)
      {
         pointx[i]=30;
         pointy[i]=30;
         pointz[i]=20;
         scnt[i-cnt]=i*36;
      }
      // Counts of the first scene; cnt and cnt1 go back to 0 for use as frame counters.
      maxverts=cnt;
      maxface=cnt1;
      cnt1=0;
      cnt=0;
      Font f=new Font("TimesRoman",Font.BOLD,24);
      getFontMetrics(f);
      setFont(f);
      sxpos[0]=80; sypos[0]=0;
      sxpos[1]=60; sypos[1]=0;
      timer=0;
      partnr=0; 
      music.loop();
   }

   /**
    * Starts the frame thread only if none is running; stop clears killme, so a later start creates
    * a new thread.
    */
   public void start() 
   {
      if (killme == null) 
      {
         killme = new Thread(this);
         killme.start();
      }
   }

   /**
    * Prepares the zoom: a 240×100 strip of pic1 is split into channel planes, and pix1 keeps the
    * packed pixels for samples that fall outside the frame. waitForAll blocks until the picture
    * has loaded.
    */
   public void LoadOp_2()
   {
      Img=getImage(getCodeBase(),"data/pic1.jpg");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      grab = new PixelGrabber(Img,0,0,240,100,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for(int y=0; y<picysize; y++) 
      {
         for(int x=0; x<picxsize; x++) 
         {
            blue[x+y*picxsize]=pix1[x+y*picxsize]&0xff;
            red[x+y*picxsize]=(pix1[x+y*picxsize]>>16)&0xff;
            green[x+y*picxsize]=(pix1[x+y*picxsize]>>8)&0xff;
         }
      }
      // picysize is still 100 here, so the output is 240×100; update draws it at y=50.
      source = new MemoryImageSource(picxsize,picysize,pix,0,picxsize);
      Img=createImage(source); 
      // xval is the horizontal crop offset as a double, starting at 8·2.4 = 19.2; cnt1 = 8 is the
      // vertical offset.
      xadd=(double)picxsize/100.0f;
      xval=xadd*8;
      yval=0.0f;
      cnt=0;
      cnt1=8;
      timer=0;
      partnr=2;
   }

   /**
    * Prepares the edge effect with the 240×200 pic2: channel planes, difx as mean brightness, and
    * pix1 as the untouched packed pixels. cnt1 = 255 is the starting brightness threshold, and no
    * pixel lies above it yet.
    */
   public void LoadOp_3() 
   {
      Img=getImage(getCodeBase(),"data/pic2.jpg");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      grab = new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      picysize=200;
      for(int y=0; y<picysize; y++) 
      {
         for(int x=0; x<picxsize; x++) 
         {
            blue[x+y*picxsize]=pix1[x+y*picxsize]&0xff;
            red[x+y*picxsize]=(pix1[x+y*picxsize]>>16)&0xff;
            green[x+y*picxsize]=(pix1[x+y*picxsize]>>8)&0xff;
            difx[x+y*picxsize]=(blue[x+y*picxsize]+green[x+y*picxsize]+red[x+y*picxsize])/3;
         }
      }
      source = new MemoryImageSource(picxsize,picysize,pix,0,picxsize);
      Img=createImage(source);  
      cnt1=255;
      partnr=4;
      timer=0;
      cnt2=0;
   }

   /**
    * Stores 125-pixel-wide crops (columns 50..174) of three pictures as packed pixels in red,
    * green and pix, each with row width 125. pix becomes Img1 for the first credits screen, and
    * Pic_1 and Pic_2 turn the other two into images when they hand over. Img stays the full pic3
    * for Pic_1's first frames, because update skips rebuilding Img while partnr is 6.
    */
   public void Load_Op4()   
   {
      Img=getImage(getCodeBase(),"data/pic4.jpg");
      grab=new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for(int y=0; y<200; y++)
         for(int x=0; x<125; x++)
         {
            red[x+y*125]=pix1[(x+50)+y*240];
         }

      Img=getImage(getCodeBase(),"data/pic5.jpg");
      grab=new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for(int y=0; y<200; y++)
         for(int x=0; x<125; x++)
         {
            green[x+y*125]=pix1[(x+50)+y*240];
         }
      Img=getImage(getCodeBase(),"data/pic3.jpg");
      grab=new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for(int y=0; y<200; y++)
         for(int x=0; x<125; x++)
         {
            pix[x+y*125]=pix1[(x+50)+y*240];
         }
      cnt=0;
      source = new MemoryImageSource(125,200,pix,0,125);
      Img1=createImage(source);  
      pos1[0]=false;
      pos1[1]=false;
      pos1[2]=false;
      timer=0;
      cnt2=0;
      cnt1=0;
      cnt=0;
      partnr=6;
   }

   /**
    * Builds the tunnel maps with x and y measured from the centre (120,100). dispic gets the angle
    * atan(y/x) in degrees (−90..90). difx gets about 2048·sign(x)/r, an inverse distance from the
    * centre, since cos(atan(y/x)) = |x|/r. Example: (−64,0) gives angle 0 and depth −32. Tunnel1
    * reads only the left half, where x is negative, and mirrors it.
    */
   public void Load_Part1()   
   {
      source = new MemoryImageSource(240,200,pix,0,240);
      Img=createImage(source);            
      for(y=-100; y<100; y++) 
      {
         for(x=-120; x<120; x++) 
         {
            tstval=Math.atan((double)y/x);
            red[(x+120)+(y+100)*240]=0;
            green[(x+120)+(y+100)*240]=0;
            difx[(x+120)+(y+100)*240]=(int)((Math.sin(tstval)+Math.cos(tstval)*32*64)/x);
            dispic[(x+120)+(y+100)*240]=(int)((tstval*180)/Math.PI);
         }
      }
      timer=0;
      cnt2=0;
      cnt1=0;
      cnt=0;
	  partnr=8;
      // The two captions TextPart1 blends. Both are 16 characters long, which its substring calls
      // rely on.
      text[0]="Oh no not again!";
      text[1]="Yes thats better";
      // The caption starts off the right edge; pos1[0] turns true once it has slid in.
      sxpos[0]=260; 
      pos1[0]=false;
      // Burst directions for Tunnel2, 36 degrees apart.
      for(int i=1; i<11; i++) scnt[i]=(i-1)*36; 
   }

   /**
    * Switches to the 200×167 layout and clears all 240×200 of the planes and pix to opaque black,
    * so no earlier picture remains anywhere in them.
    */
   public void Load_Part2() 
   {
      source = new MemoryImageSource(200,167,pix,0,200);
      Img=createImage(source);            
      timer=0; cnt2=0; cnt1=0; cnt=0;
      partnr=10;
      picxsize=200; picysize=167;
      for (int y=0; y<200; y++)
      {
         int y1=y*240;
         for (int x=0; x<240; x++)
         {
            red[x+y1]=0;
            green[x+y1]=0;
            dispic[x+y1]=0;
            pix[x+y1]=0xff000000;
         }
      }
   }

   /**
    * Reads the second scene at scale 40, with the camera at (−80,−80), and clears the planes. A
    * VERTEX line after a face block records dev, the index of the next object's first vertex. That
    * value is added to the object's face indices, so each object's faces count from 0 in the file.
    */
   public void Load_Part4() 
   {
      timer=0; cnter=0; cnt2=0; cnt1=0; cnt=0;
      partnr=14;
      picxsize=200; picysize=167;
      camerax=-80; cameray=-80;
      cameraz=100;
      boolean trig=true; 
      int dev=0;
      try
      {
         URL url = new URL(getCodeBase(), "data/scene2.3D");
         DataInputStream d = new DataInputStream((InputStream) url.getContent());  
         try
         {
            String s="a";
            while (s!=null) 
            {
               s=d.readLine();  
               if (s==null || s.regionMatches(false,0,"FACES",0,4)) 
               {
                  trig=false;
                  if (s!=null) s=d.readLine();   
               }
               if (s!=null && trig==false && s.compareTo("VERTEX")==0) 
               {
                  trig=true;
                  // dev becomes the index of the first vertex of the object that starts here.
                  dev=cnt;
                  s=d.readLine();   
               }
               if(trig==true) 
               {
                  String s1=d.readLine();
                  String s2=d.readLine();
                  pointx[cnt]=(int)(Float.valueOf(s).doubleValue()*40.0);
                  pointy[cnt]=(int)(Float.valueOf(s1).doubleValue()*40.0);
                  pointz[cnt]=(int)(Float.valueOf(s2).doubleValue()*40.0);
                  cnt++;
               }
               if (trig==false) 
               {
                  if (s!=null) 
                  {
                     String s1=d.readLine();
                     String s2=d.readLine();
                     // Shifts the face indices by the first vertex of their object.
                     facelist[cnt1].p=(int)Float.valueOf(s).doubleValue()+dev;
                     facelist[cnt1].p1=(int)Float.valueOf(s1).doubleValue()+dev;
                     facelist[cnt1].p2=(int)Float.valueOf(s2).doubleValue()+dev;
                     facelist[cnt1].nr=cnt1;
                     cnt1++;
                  }
               }
            }  
         } 
         catch (EOFException e)
         {
         }
         d.close();
      }
      catch(IOException e) {getAppletContext().showStatus("FILE-ERROR");}
      maxverts=cnt;
      maxface=cnt1;
      cnt1=0;
      cnt=0;
      for (int y=0; y<200; y++)
      {
         int y1=y*240;
         for (int x=0; x<240; x++)
         {
            red[x+y1]=0;
            green[x+y1]=0;
            dispic[x+y1]=0;
            pix[x+y1]=0xff000000;
         }
      }
   }

   /**
    * Loads the 256×256 texture and reads the third scene at scale 15, in the same multi-object
    * format as Load_Part4. It then clears the planes, with the camera at x = 120.
    */
   public void Load_Part5_1()
   {
      timer=0; cnter=0; cnt2=0; cnt1=0; cnt=0;
      partnr=16;
      picxsize=200; picysize=167;
      camerax=120; cameray=0;
      cameraz=100;
      tex=new int[256*256];
      Img=getImage(getCodeBase(),"data/texture.jpg");
      grab=new PixelGrabber(Img,0,0,256,256,tex,0,256);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for (int y=0; y<256; y++)
         for (int x=0; x<256; x++)
         {
            // Reduces each packed pixel to its red byte, so tex holds 0..255 values that the
            // filler writes straight into red.
            tex[x+(y<<8)]=(tex[x+(y<<8)]>>16)&0xff;
         }
      boolean trig=true; 
      int dev=0;
      try
      {
         URL url = new URL(getCodeBase(), "data/scene3.3D");
         DataInputStream d = new DataInputStream((InputStream) url.getContent());  
         try
         {
            String s="a";
            while (s!=null) 
            {
               s=d.readLine();  
               if (s==null || s.regionMatches(false,0,"FACES",0,4)) 
               {
                  trig=false;
                  if (s!=null) s=d.readLine();   
               }
               if (s!=null && trig==false && s.compareTo("VERTEX")==0) 
               {
                  trig=true;
                  dev=cnt;
                  s=d.readLine();   
               }
               if(trig==true) 
               {
                  String s1=d.readLine();
                  String s2=d.readLine();
                  pointx[cnt]=(int)(Float.valueOf(s).doubleValue()*15.0);
                  pointy[cnt]=(int)(Float.valueOf(s1).doubleValue()*15.0);
                  pointz[cnt]=(int)(Float.valueOf(s2).doubleValue()*15.0);
                  cnt++;
               }
               if(trig==false) 
               {
                  if (s!=null) 
                  {
                     String s1=d.readLine();
                     String s2=d.readLine();
                     facelist[cnt1].p=(int)Float.valueOf(s).doubleValue()+dev;
                     facelist[cnt1].p1=(int)Float.valueOf(s1).doubleValue()+dev;
                     facelist[cnt1].p2=(int)Float.valueOf(s2).doubleValue()+dev;
                     facelist[cnt1].nr=cnt1;
                     cnt1++;
                  }
               }
            }  
         } 
         catch (EOFException e)
         {
         }

         d.close();

      }

      catch(IOException e) {getAppletContext().showStatus("FILE-ERROR");}

      maxverts=cnt;
      maxface=cnt1;
      cnt1=0;
      cnt=0;
      for (int y=0; y<200; y++)
      {
         int y1=y*240;
         for (int x=0; x<240; x++)
         {
            red[x+y1]=0;
            green[x+y1]=0;
            dispic[x+y1]=0;
            pix[x+y1]=0xff000000;
         }
      }
   }

   /**
    * Sets up the underwater effect. green takes pic6's green channel, red and blue are cleared,
    * and 25 walkers get random positions. 20 bubbles start below the frame at y 200..229, with
    * size offset 0..4 in pointz and speed 3..5 in py.
    */
   public void Load_Part6() 
   {
      Img=getImage(getCodeBase(),"data/pic6.jpg");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      grab = new PixelGrabber(Img,0,0,240,200,pix1,0,240);
      try {grab.grabPixels();} catch(InterruptedException e){}
      for (int i=0; i<25; i++)
      {
         sxpos[i]=(int)(Math.random()*240);
         sypos[i]=(int)(Math.random()*140);
      }
      for(int y=0; y<picysize; y++) 
      {
         for(int x=0; x<picxsize; x++) 
         {
            red[x+y*picxsize]=0;
            green[x+y*picxsize]=(pix1[x+y*picxsize]>>8)&0xff;
            blue[x+y*picxsize]=0;
         }
      }
      for (int i=0; i<20; i++)
      {
         pointx[i]=(int)(Math.random()*240);
         pointy[i]=200+(int)(Math.random()*30);
         pointz[i]=(int)(Math.random()*5);
         py[i]=3+(int)(Math.random()*3);
      }
      timer=0;
      cnter=0;
      cnt2=0;
      cnt1=0;
      cnt=0;
      partnr=20; 
   }
     
   /**
    * Prepares the closing screen. It loads pic7 and seven small pictures, fills text with 49 lines
    * placed at y = 300 + 10·i for scrolling, and takes the frame size from pic7. pic7's red
    * channel goes into red, and pix1 is cleared for the rings. pic7's width times height must fit
    * the 48000-entry planes.
    */
   public void Load_EndPart() 
   {
      Img=getImage(getCodeBase(),"data/pic7.gif");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      Shows=new Image[7];
      text=new String[49];
      text[0]="You have";
      text[1]="experienced";
      text[2]="COAL from";
      text[3]="OnyxLab";
      text[4]="A JAVA-Demo";
      text[5]="made in 1998";
      text[6]="for the";
      text[7]="TakeOver '98";
      text[8]="Party in";
      text[9]="Eindhoven";
      text[10]="in";
      text[11]="Netherland";
      text[12]="This is";
      text[13]="the first";
      text[14]="Demo or";
      text[15]="Intro, etc";
      text[16]="Which uses";
      text[17]="a realtime";
      text[18]="coaldraw -";
      text[19]="filter";
      text[20]="Coaldraw and";
      text[21]="Coal3D is";
      text[22]="an OnyxLab";
      text[23]="development.";
      text[24]="Our goal was";
      text[25]="to demonstrate";
      text[26]="some new code";
      text[27]="not seen"; 
      text[28]="before!";
      text[29]="We hope you";
      text[30]="enjoyed it";
      text[31]="Thanks for";
      text[32]="watching!";
      text[33]="And thanks";
      text[34]="to the";
      text[35]="organisers";
      text[36]="especially";
      text[37]="Brimlow from";
      text[38]="Lanternfish";
      text[39]="who considered";
      text[40]="a JAVA-Compo";
      text[41]="in the last";
      text[42]="minute.";
      text[43]=" ";
      text[44]="C'YA";
      text[45]=" ";
      text[46]="Furuike ya";
      text[47]="kawazu tobikamu";
      text[48]="mizu no oto";
      for(int i=0; i<50; i++) pointy[i]=300+i*10;
	  Shows[0]=getImage(getCodeBase(),"data/end1.jpg");
      Shows[1]=getImage(getCodeBase(),"data/end2.jpg");
      Shows[2]=getImage(getCodeBase(),"data/end3.jpg");
      Shows[3]=getImage(getCodeBase(),"data/end4.jpg");
      Shows[4]=getImage(getCodeBase(),"data/end5.jpg");
      Shows[5]=getImage(getCodeBase(),"data/end6.jpg");
      Shows[6]=getImage(getCodeBase(),"data/end7.jpg");
      for(int i=0; i<7; i++) tracker.addImage(Shows[i],i);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      // The tracker wait above makes the picture's size available here.
      picxsize=Img.getWidth(null);
      picysize=Img.getHeight(null);
      grab = new PixelGrabber(Img,0,0,picxsize,picysize,pix1,0,picxsize);
      try {grab.grabPixels();} catch(InterruptedException e){}
      source = new MemoryImageSource(picxsize,picysize,pix,0,picxsize);
      Img=createImage(source);            
      for(int y=0; y<picysize; y++) 
      {
         for(int x=0; x<picxsize; x++) 
         {
            red[x+y*picxsize]=(pix1[x+y*picxsize]>>16)&0xff;
            pix1[x+y*picxsize]=0;
         }
      }
      Img=createImage(source);            
      Font f=new Font("Arial",Font.BOLD,10);
      getFontMetrics(f);
      offGraphics.setFont(f);
      sxpos[0]=picxsize>>1;
      sypos[0]=picysize>>1;
      sxpos[1]=30+picxsize>>1;
      sypos[1]=-15+(picysize>>1);
      // Orbit phases: the two ring centres start 120 degrees apart and the seven pictures 50
      // degrees apart.
      scnt[0]=40;
      scnt[1]=160;
      for (int i=2; i<9; i++) scnt[i]=(i-2)*50;
      timer=0; cnter=0; cnt2=0; cnt1=0; cnt=0;
      partnr=22;
      // Picture box for ShowEndPart: position (0,6), width 240, height 188.
      sxpos[2]=0;sypos[2]=6;
      sxpos[3]=240;sypos[3]=188;
   }
   
   /**
    * Prepares the cloud and greetings effect in the 240×200 layout. It loads a 64×64 mask from
    * greetz.gif, reduced to its red byte in pix1, puts the red byte of greetz2.gif in difx, and
    * clears the planes.
    */
   public void Load_Part5() 
   {
      timer=0; cnter=0; cnt2=0; cnt1=0; cnt=0;
      partnr=18;
      picxsize=240; picysize=200;
      cnt1=0; cnt=0;
      Img=getImage(getCodeBase(),"data/greetz.gif");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
      grab = new PixelGrabber(Img,0,0,64,64,pix1,0,64);
           try {grab.grabPixels();} catch(InterruptedException e){}
           for (int i=0; i<64; i++)
           {
              int i1=i<<6;
         for (int j=0; j<64; j++)
           {
           pix1[j+i1]=(pix1[j+i1]>>16)&0xff;
           }
           }
         Img=getImage(getCodeBase(),"data/greetz2.gif");
      tracker.addImage(Img,0);
      try {tracker.waitForAll();}catch(InterruptedException e){};
         grab = new PixelGrabber(Img,0,0,240,200,difx,0,240);       
         try {grab.grabPixels();} catch(InterruptedException e){}
         for (int i=0; i<200; i++)
         {
            int i1=i*240;
            for (int j=0; j<240; j++)
            {
      		difx[j+i1]=(difx[j+i1]>>16)&0xff;
      }
         }
         cnt1=0; cnt=0;
         Font f=new Font("Arial",Font.BOLD,24);
         getFontMetrics(f);
         offGraphics.setFont(f);
         // pos false makes Part5 raise cnt3 first. If pos were still true from an earlier part,
         // cnt3 would drop below 0 on the first Cloud_2 frame and end the part at once.
         pos=false;
         for (int y=0; y<200; y++)
         {
            int y1=y*240;
            for (int x=0; x<240; x++)
            {
      		red[x+y1]=0;
      		green[x+y1]=0;
      		pix[x+y1]=0xff000000;
      }
         }
         cnt3=0;
         // timer starts at 1, so Part5 shows Cloud_1 for 74 frames.
         timer=1;
         Img.flush();
         source = new MemoryImageSource(240,200,pix,0,240);
         Img=createImage(source);           
   }

   /**
    * Sets up the particle cube: a 5×5×5 grid of 125 points, 5 units apart from −10 to 10, with the
    * camera at the origin and the planes cleared.
    */
   public void Load_Part3() 
   {
      timer=0;cnter=0;cnt2=0;cnt1=0;cnt=0;
      partnr=12;
      picxsize=200;picysize=167;
      camerax=0;cameray=0;cameraz=100;
      for (int i=0; i<200; i++)
      {
         int i1=i*240;
         for (int j=0; j<240; j++)
         {
            red[j+i1]=0;
            green[j+i1]=0;
            dispic[j+i1]=0;
            pix[j+i1]=0xff000000;
         }
      }
      for (int i=0; i<125; i++)
      {
         scnt[i]=(int)(Math.random()*100);
      }
      for (int z=0; z<5; z++)
      {
         for (int y=0; y<5; y++)
         {
            for (int x=0; x<5; x++)
            {
               pointx[x+y*5+z*25]=-10+x*5;
               pointy[x+y*5+z*25]=-10+y*5;
               pointz[x+y*5+z*25]=-10+z*5;
            }
         }
      }                 
   } 

   /**
    * Redraws by calling update, so every paint also advances the current part one step.
    */
   public void paint(Graphics g) 
   {
      update(g);
   }

   /**
    * Credits screen driven by timer. Frames 1–10 show the full picture in Img. After that, the
    * 125-wide crop in Img1 is drawn at x = sx with width 80, sliding left 8 pixels per frame until
    * it reaches 0. Then two zoomed crops of it widen while the captions appear.
    */
   public void Pic_1() 
   {
      offGraphics.setColor(Color.black);
      if (!pos1[0]) offGraphics.drawImage(Img,0,0,this);
      if (pos1[0])
      {
         offGraphics.drawImage(Img1,sx,0,80,200,this);
         if (!pos1[1]) sx-=8;
         if (sx<0) {sx=0; pos1[1]=true;}

         // Source rectangle (20,30)–(100,130) of Img1 stretched into the band from scrx to scrx1.
         // scrx falls and scrx1 rises by 4 per frame, widening the band around x = 120.
         offGraphics.drawImage(Img1,scrx,0,scrx1,200,20,30,100,130,this);
         offGraphics.drawImage(Img1,scrx2,0,scrx3,200,55,60,85,90,this);

         if(pos1[1]) 
         {
            offGraphics.drawString("Code",10,65);
            offGraphics.drawString("  & ",10,95);
            offGraphics.drawString("Ideas",10,125);
            if(scrx>80) {scrx-=4; scrx1+=4;}
            if(scrx<80) scrx=125;
         }
         // The second caption and band start once the first band is nearly fully widened.
         if(scrx<90) pos1[2]=true; 
         if(pos1[2]) 
         {
            offGraphics.drawString("By",100,95);
            if(scrx2>160) {scrx2-=4; scrx3+=4;}
            if(scrx2<=160) offGraphics.drawString("Korvax",160,95);
         }
      }
      timer++;
      if (timer>10) pos1[0]=true;
      // After 60 frames the next screen is prepared: the crop in red becomes Img1, the full pic4
      // becomes Img, and the slide positions and flags are reset.
      if (timer>60) 
      {
         source = new MemoryImageSource(125,200,red,0,125);
         Img1=createImage(source);  
         Img=getImage(getCodeBase(),"data/pic4.jpg");
         tracker.addImage(Img,0);
         try {tracker.waitForAll();}catch(InterruptedException e){};
         // Raising cnt makes Opening_4 run Pic_2 within this same frame.
         cnt=1;
         scrx=120;scrx1=120;scrx2=200;
         scrx3=200;sx=60;
         timer=0;
         pos1[0]=false;
         pos1[1]=false;
         pos1[2]=false;
      }
   }
 
   /**
    * Same timing and slides as Pic_1, with other captions and crop rectangles. At the end it
    * prepares the green crop and pic5 and sets cnt to 2.
    */
   public void Pic_2() 
   {
      offGraphics.setColor(Color.black);
      if (!pos1[0]) offGraphics.drawImage(Img,0,0,this);
      if (pos1[0])
      {
         offGraphics.drawImage(Img1,sx,0,80,200,this);
         if (!pos1[1]) sx-=8;
         if (sx<0) {sx=0; pos1[1]=true;}

         offGraphics.drawImage(Img1,scrx,0,scrx1,200,20,30,100,130,this);
         offGraphics.drawImage(Img1,scrx2,0,scrx3,200,35,65,85,105,this);

         if(pos1[1]) 
         {
            offGraphics.drawString("Music",10,95);
            if(scrx>80) {scrx-=4; scrx1+=4;}
            if(scrx<80) scrx=125;
         }
         if(scrx<90) pos1[2]=true; 
         if(pos1[2]) 
         {
            offGraphics.drawString("From",100,95);
            if(scrx2>160) {scrx2-=4; scrx3+=4;}
            if(scrx2<=160) 
            {
               offGraphics.drawString("Tumblers",160,75);
               offGraphics.drawString("  &    ",160,95);
               offGraphics.drawString("Korvax",160,115);
            }
         }
      }
      timer++;
      if (timer>10) pos1[0]=true;
      if (timer>60) 
      {
         source = new MemoryImageSource(125,200,green,0,125);
         Img1=createImage(source);  
         Img=getImage(getCodeBase(),"data/pic5.jpg");
         tracker.addImage(Img,0);
         try {tracker.waitForAll();}catch(InterruptedException e){};
         cnt=2;
         scrx=120;scrx1=120;scrx2=200;
         scrx3=200;sx=60;
         timer=0;
         pos1[0]=false;
         pos1[1]=false;
         pos1[2]=false;
      }
   }

   /**
    * Last credits screen, with the same layout; after 60 frames partnr 7 starts the tunnel.
    */
   public void Pic_3() 
   {
      offGraphics.setColor(Color.white);
      if (!pos1[0]) offGraphics.drawImage(Img,0,0,this);
      if (pos1[0])
      {
         offGraphics.drawImage(Img1,sx,0,80,200,this);
         if (!pos1[1]) sx-=8;
         if (sx<0) {sx=0; pos1[1]=true;}

         offGraphics.drawImage(Img1,scrx,0,scrx1,200,12,56,65,125,this);
         offGraphics.drawImage(Img1,scrx2,0,scrx3,200,17,108,57,153,this);

         if(pos1[1]) 
         {
            offGraphics.drawString("Guest",10,65);
            offGraphics.drawString("Stars",10,95);

            if(scrx>80) {scrx-=4; scrx1+=4;}
            if(scrx<80) scrx=125;
         }
         if(scrx<90) pos1[2]=true; 
         if(pos1[2]) 
         {
            if(scrx2>160) {scrx2-=4; scrx3+=4;}
            if(scrx2<=160) 
            {
               offGraphics.drawString("The",155,65);
               offGraphics.drawString("Tumblers",155,95);
               offGraphics.drawString("Crew",155,125);
            }
         }
      }
      timer++;
      if (timer>10) pos1[0]=true;
      if (timer>60) partnr=7;
   }

   /**
    * Raindrops on the logo. Each frame two drops start at random columns on the top row and run
    * downhill on difx. Each step moves to the lowest of the pixels below, below-left, below-right,
    * right and left, and adds 2 to the pixel the drop leaves, so spots it has passed rise. A drop
    * stops at the frame edge or on a value of 48 or more. If it stops above 20 it leaves 30 rings
    * in dispic.
    */
   public void Opening_1()
   {
      for(int i11=0; i11<2; i11++)         // Tropfenanzahl
      {
         sxpos[i11]=(int)(Math.random()*240);
         sypos[i11]=0;
      }
      for(int i12=0; i12<2; i12++)         // Tropfenanzahl
      {
         // Keeps at least one pixel from the left, right and bottom edges, so the neighbour reads
         // stay inside the 240×200 plane.
         while(sxpos[i12]<239 && sxpos[i12]>1 && sypos[i12]<199 && difx[sxpos[i12]+sypos[i12]*240]<48)  // wenn nicht am Bildrand angelangt
         {
            dispic[sxpos[i12]+sypos[i12]*240]=128;          // Farbe fuer Tropfen
            difx[sxpos[i12]+sypos[i12]*240]+=2;            //   Tropfengewicht
            int i1=difx[sxpos[i12]+(sypos[i12]+1)*240];        // untere Farbwerte
            int i2=i1;
            int i3=difx[sxpos[i12]-1+(sypos[i12]+1)*240];
            int i4=difx[sxpos[i12]+1+(sypos[i12]+1)*240];
            int i5=difx[sxpos[i12]+1+sypos[i12]*240];
            int i6=difx[sxpos[i12]-1+sypos[i12]*240];
            // A neighbour that is not below the current minimum is set to minimum+1, so it cannot
            // match later. The lowest direction wins, and ties go to the earlier one in the order
            // below, below-left, below-right, right, left.
            if (i3<i2) i2=i3;
               else i3=i2+1;
            if (i4<i2) i2=i4;
               else i4=i2+1;
            if (i5<i2) i2=i5;
               else i5=i2+1;
            if (i6<i2) i2=i6;
               else i6=i2+1;
            if (i2==i1) sypos[i12]++;  // Wenn am unteren Wert orientieren
            if (i2==i3) {sxpos[i12]--; sypos[i12]++;}
            if (i2==i4) {sxpos[i12]++; sypos[i12]++;}
            if (i2==i5) sxpos[i12]++;
            if (i2==i6) sxpos[i12]--;
         }
         // Rings of radius 0..29 with colour falling from 128 to 12, each drawn again one pixel to
         // the right.
         if(difx[sxpos[i12]+sypos[i12]*240]>20) for (int r=0; r<30; r++)
         {					    // Kreise durch Tropfen
            Circle(sxpos[i12],sypos[i12],r,128-(r<<2));
            Circle(sxpos[i12]+1,sypos[i12],r,128-(r<<2));
         }
      }
      for(int j1=0; j1<200; j1++)       // Bildumrechnen
      {
	     int j2=j1*240;
         for(int i1=0; i1<240; i1++)
         {
            // Blue and green get 3/8 of the logo channel plus twice the drop value, and red gets
            // 3/8 minus it. With no drop, a pixel shows the logo at 3/8 brightness.
            int i2=(3*blue[i1+j2]>>3)+(dispic[i1+j2]<<1);      // blue Farbe mit Wert addieren
            int i3=(3*green[i1+j2]>>3)+(dispic[i1+j2]<<1);     // green Farbe mit Wert addieren
            int i4=(3*red[i1+j2]>>3)-(dispic[i1+j2]<<1);       // und von red Farbe Wert subtrahieren !!!
            if(i3>255) i3=255;                    // grenzen weil sonst
            if(i4<0) i4=0;                        // ueberlauf passiert
            if(i2>255) i2=255;
            pix[i1+j2]=0xff000000+((i4)<<16)+(i3<<8)+i2;
            // Bright logo pixels reset the height map to their red value; dark ones (16 or less)
            // get noise 0..15 taken from noise in turn.
            if(red[i1+j2]>16) difx[i1+j2]=red[i1+j2];
               else difx[i1+j2]=noise[cnt++%3000];
            // Drops and rings are drawn afresh every frame.
            dispic[i1+j2]=0;               // Tropfen loeschen
         }
      }
      timer++;                             // Kontrollzeit updaten
      if(timer>75) partnr=1;               // bei 75 Bildern -> next
   }

   /**
    * Zoom with a radial blur. Destination pixel (i, j) maps to source point (cnt + (i+1)·i3, cnt1
    * + (j+1)·j3), which crops cnt columns and cnt1 rows from each side and stretches the rest. It
    * then averages eight samples along the line from the destination to that point. Example:
    * cnt=19 and width 240 give i3 = 202/240 ≈ 0.84, so columns 0..239 read source x from about
    * 19.8 to 221.
    */
   public void Opening_2()   
   {
      double y1=cnt1;          // Loop aktueller Y-Wert
	  // Scale factors below 1: the source window is 2·cnt columns narrower and 2·cnt1 rows shorter
	  // than the frame.
	  double i3=(double)(picxsize-(cnt<<1))/picxsize;  // Vergroesserungswert in x
	  double j3=(double)(picysize-(cnt1<<1))/picysize; // Vergroesserungswert in y
	  for(int j=0; j<picysize; j++)      // Bildumrechnen
      {
	     double x1=cnt;                  // Loop aktueller X-Wert
	     y1+=j3;                         // y-Wert vergroessern
         int j2=j*picxsize;
         for(int i=0; i<picxsize; i++)
         {
	        x1+=i3;                      // x-Wert vergroessern
            int sx0=(int)x1;
		    int sy0=(int)y1;
		    // When the source point lies in row or column 0 or outside the frame, the destination
		    // keeps its original packed pixel from pix1.
		    if (sx0>0&&sx0<picxsize&&sy0>0&&sy0<picysize)
            {
               int sy=sy0*picxsize;
               // Offsets at 1/2, 3/4, 1/4, 3/8, 5/8 and 7/8 of the way to the source point. With
               // the destination and the source point itself that makes eight samples, hence >>3.
               int k2=(sx0-i)>>1;
		       int j4=(sy0-j)>>1;
               int k3=3*(sx0-i)>>2;
		       int j5=3*(sy0-j)>>2;
               int k4=(sx0-i)>>2;
		       int j6=(sy0-j)>>2;
               int k5=3*(sx0-i)>>3;
		       int j7=3*(sy0-j)>>3;
               int k6=5*(sx0-i)>>3;
		       int j8=5*(sy0-j)>>3;
               int k7=7*(sx0-i)>>3;
		       int j9=7*(sy0-j)>>3;
		    
		       int r=(red[i+j2]+
                red[(i+k2)+(j+j4)*picxsize]+
                red[(i+k3)+(j+j5)*picxsize]+
                red[sx0+sy]+
                red[(i+k4)+(j+j6)*picxsize]+
                red[(i+k5)+(j+j7)*picxsize]+
                red[(i+k6)+(j+j8)*picxsize]+
                red[(i+k7)+(j+j9)*picxsize])>>3;

               int g=(green[i+j2]+
                green[(i+k2)+(j+j4)*picxsize]+
                green[(i+k3)+(j+j5)*picxsize]+
                green[sx0+sy]+
                green[(i+k4)+(j+j6)*picxsize]+
                green[(i+k5)+(j+j7)*picxsize]+
                green[(i+k6)+(j+j8)*picxsize]+
                green[(i+k7)+(j+j9)*picxsize])>>3;

	           int b=(blue[i+j2]+
                blue[(i+k2)+(j+j4)*picxsize]+
                blue[(i+k3)+(j+j5)*picxsize]+
                blue[sx0+sy]+
                blue[(i+k4)+(j+j6)*picxsize]+
                blue[(i+k5)+(j+j7)*picxsize]+
                blue[(i+k6)+(j+j8)*picxsize]+
                blue[(i+k7)+(j+j9)*picxsize])>>3;
			
            pix[i+j*picxsize]=0xff000000+(r<<16)+(g<<8)+b;    
            }
            else
            {
			   pix[i+j*picxsize]=pix1[i+j*picxsize];
            } 
         }
      }
      // cnt1 swings between 6 and 26 rows, two per frame, and xval follows by twice the current x
      // factor; cnt takes its integer part for the next frame.
      if(!pos)                        // Fahrtzeiger
      {
         cnt1+=2;
		 xval+=2.0*i3;
      } 
      else 
      {
         cnt1-=2;
		 xval-=2.0*i3;
	  }
	
	  timer++;                        // Kontrollzeit updaten
      if(timer>55) partnr=3;          // bei 55 Bildern -> next
	  cnt=(int)xval;
	  if(cnt1>25) pos=true;
      if(cnt1<8) pos=false;
   }

   /**
    * Charcoal reveal of the picture. red gets 255 minus the brightness gradient of difx, with
    * gradient weight 2 at cnt2 0 and 1 at cnt2 1, halving with each step after that. Pixels
    * brighter than the threshold cnt1 then show the smeared red plane in gray, and the rest show
    * the original picture.
    */
   public void Opening_3()   
   {
      int i2=0,i3=0;
      for(int y=1; y<picysize-1; y++)        // Kantenfilter 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++)
         {
            if(cnt2==0) 
            {
               // The shift binds more loosely than the minus, so the whole difference is doubled.
               i2=difx[x+1+i1]-difx[x-1+i1]<<1;
               i3=difx[x+(y+1)*picxsize]-difx[x+(y-1)*picxsize]<<1;
            }
            if(cnt2==1) 
            {
               i2=difx[x+1+i1]-difx[x-1+i1];
               i3=difx[x+(y+1)*picxsize]-difx[x+(y-1)*picxsize];
            }
            if(cnt2>1) 
            {
               i2=(difx[x+1+i1]-difx[x-1+i1])>>(cnt2-1);
               i3=(difx[x+(y+1)*picxsize]-difx[x+(y-1)*picxsize])>>(cnt2-1);
            }
            red[x+i1]=255-(Math.abs(i2)+Math.abs(i3));// Errechnen der Bildfarbe
            if(red[x+i1]<0) red[x+i1]=0;           // grenzen weil sonst
         }                                         // ueberlauf passiert
      }
      for(int y=1; y<picysize-1; y++) 
      {      // Bild Glaettung
         int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            // cnt1 starts at 255, so at first every pixel keeps the original. From frame 21 the
            // threshold drops by 8 per frame, and more pixels switch over, brightest first.
            if(difx[x+i1]>cnt1) 
            {
               int k2=x+1,k3=x+2,k4=x+3;
               int j2=y-1,j3=y-2,j4=y-3;
               int k5=x+4,j9=y-4;
               if(k2>picxsize-1) k2=picxsize-1;
               if(k3>picxsize-1) k3=picxsize-1;
               if(k4>picxsize-1) k4=picxsize-1;
               if(k5>picxsize-1) k5=picxsize-1;
               if(j2<0) j2=0;
               if(j3<0) j3=0;
               if(j4<0) j4=0;
               if(j9<0) j9=0;
               int j5=j2*picxsize, j6=j3*picxsize;
               int j7=j4*picxsize, j8=j9*picxsize;
               // Smear: the pixel counts four times and four pixels along the up-right diagonal
               // once each, clamped to the frame, then the sum is divided by 8. Example: centre
               // 200 and diagonal 0, 0, 0, 40 give (800+40)/8 = 105.
               int j0=(4*red[x+i1]+
		           red[k2+j5] +
		           red[k3+j6] +
		           red[k4+j7] +
		           red[k5+j8])>>3;
               pix[x+i1]=0xff000000+(j0<<16)+(j0<<8)+j0;
            } 
            else pix[x+i1]=pix1[x+i1]; // Bild uebernehmen
            }
        }
        timer++;
        // From frame 72 every third frame weakens the edges one step; cnt2 reaches 9 at frame 96,
        // which ends the part.
        if(timer>20) cnt1-=8;
        if(timer>70) if(timer%3==0) cnt2++;
        if(cnt2>8) partnr=5;
      }

   /**
    * Runs the credits screen selected by cnt. Because the tests are separate ifs, a screen that
    * raises cnt hands over within the same frame.
    */
   public void Opening_4()
   {
      if (cnt==0) Pic_1();
      if (cnt==1) Pic_2();
      if (cnt==2) Pic_3();
   }

   /**
    * Until frame 300 the tunnel texture goes into red, using the same lookup as Tunnel1, and its
    * edge strength into green, giving a charcoal tunnel. From frame 300 red and green are no
    * longer rebuilt. Instead ten points move out from (120,100) along the angles in scnt, two
    * pixels per frame while turning 4 degrees per frame. ClearCircle adds 8 to green on rings of
    * radius 0..15 around each point, brightening the frozen picture along their paths. The part
    * ends after frame 385.
    */
   public void Tunnel2() 
   {
      if(timer>299) 
      {
         for(int i=1; i<11; i++) 
         {
            sxpos[i]=120+(int)(((timer-300)<<1)*Ctab[scnt[i]]);
            sypos[i]=100+(int)(((timer-300)<<1)*Stab[scnt[i]]);
            for(int l=0; l<16; l++) 
            {		
               ClearCircle(sxpos[i],sypos[i],l,8);
               ClearCircle(sxpos[i]+1,sypos[i],l,8);
            }
            scnt[i]+=4;
            scnt[i]%=360;
         }
      }
      if (timer<300) 
      {
         for (int y=0; y<200; y++) 
         {
            int y1=y*240;
            for (int x=0; x<120; x++) 
            {
               offX=(dispic[x+y1]-cnt)&127;
               offY=(difx[x+y1]-cnt)&127;
               red[x+y1]=cloud[offY+(offX<<7)];  
               red[(239-x)+y1]=cloud[offY+(offX<<7)];
            }
         }
         for (int y=1; y<199; y++) 
         {
            int y1=y*240;
            for (int x=1; x<239; x++) 
            {
               int i2=(red[(x+1)+y1]-red[(x-1)+y1])<<1;
               int i3=(red[x+((y+1)*240)]-red[x+((y-1)*240)])<<1;
               green[x+y1]=255-(Math.abs(i2)+Math.abs(i3));
               if(green[x+y1]<0) green[x+y1]=0;
            }
         }
      }
      for (int y=1; y<199; y++) 
      {
         int y1=y*240;
         for (int x=1; x<239; x++) 
         {
            int i3=x+1,
            i4=x+2,i5=x+3,j2=y-1,j3=y-2,
            j4=y-3,i9=x+4,j9=y-4;
            if(i3>239) i3=239;
            if(i4>239) i4=239;
            if(i5>239) i5=239;
            if(i9>239) i9=239;
            if(j2<0) j2=0;
            if(j3<0) j3=0;
            if(j4<0) j4=0;
            if(j9<0) j9=0;
            int i0=(4*green[x+y1]+
	        green[i3+j2*240] +
	        green[i4+j3*240] +
	        green[i5+j4*240] +
	        green[i9+j9*240])>>3;
	        // From frame 300 the added light can push green above 255, so the result is clamped to
	        // one byte.
	        if(timer>299) if(i0>255)i0=255;
            pix[x+y1]=0xff000000+(i0<<16)+(i0<<8)+i0;
         }
      }
      // The scroll stops when the bursts start, freezing the tunnel under them.
      if(timer<300) cnt=(cnt+4)%256;
      if(timer>385) partnr=9;
   }

   /**
    * Textured tunnel. For each left-half pixel, the angle (dispic) and depth (difx) minus the
    * scroll value cnt pick a texel of cloud. It is read as given for red and transposed at half
    * strength for green, and the pixel is mirrored to the right half. cnt grows by 4 per frame, so
    * the texture moves in both depth and angle.
    */
   public void Tunnel1()
   {
      for(int y=0; y<200; y++) 
      {
	     int j1=y*240;
         for(int x=0; x<120; x++) 
         {
            // & 127 also wraps negative values into 0..127; for example −32 & 127 = 96.
            offX=(dispic[x+j1]-cnt)&127;
            offY=(difx[x+j1]-cnt)&127;
            int i2=cloud[offY+(offX<<7)];
			int i3=cloud[offX+(offY<<7)];
            pix[x+j1]=0xff000000+(i2<<16)+(((i3>>1)<<8));
            pix[(239-x)+j1]=0xff000000+(i2<<16)+(((i3>>1)<<8));
         }
      }   
      cnt=(cnt+4)%256;
   }

   /**
    * Plain tunnel for 200 frames, then Tunnel2. On the frame where timer reaches 200 both run, and
    * Tunnel2's pixels replace Tunnel1's.
    */
   public void Part1() 
   {
      if(timer<200) Tunnel1();
      timer++;
      if (timer>=200) Tunnel2();
   }

   /**
    * Wireframe of the first scene with charcoal filtering. Each frame clears red, rotates every
    * vertex, and draws face outlines, a polyline and lens discs into red. It then turns red into
    * green edge strength and smears that into pix. The scene's z and y coordinates swing back and
    * forth while the camera rises and sways.
    */
   public void Part2() 
   {
      for(int y=0; y<picysize; y++) 
      {
	     int i1=y*picxsize;
         for(int x=0; x<picxsize; x++) 
         {
            red[x+i1]=0;
         }
      }
      // Angle 192 of the 255-step table is close to −90°: Cosinus gives 2 and Sinus −127, so py ≈
      // −tz and pz ≈ ty, which turns the model's y axis into view depth.
      Calrotxmat(192, rotx);
      Calrotymat(0, roty);
      Calrotzmat(cnt, rotz);
      for(int i=0; i<maxverts; i++) 
      {
         // Fixed-point rotation about y, then z, then x. Each product of a table value (128
         // standing for 1.0) and a coordinate is shifted right by 7. Example at angle 0: a1 = 128,
         // so tx = 128·x >> 7 = x. px uses the unrotated pointy, not ty.
         int tx=roty.a1*pointx[i]+roty.a3*pointz2[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz2[i]+roty.c1*pointx[i]>>7;
         px[i] =rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i] =rotx.b2*ty+rotx.b3*tz>>7;
         pz[i] =rotx.c3*tz-rotx.c2*ty>>7;
         // pointz moves 2 per frame in the direction set by pos, and pointz2 copies it. During the
         // first 200 frames pointz2 is clamped to −20..60, which flattens both ends of the swing.
         if(!pos) pointz[i] =pointz[i]-2;
         else pointz[i] =pointz[i]+2;
         pointz2[i] =pointz[i]; 
         if (timer<200) 
         {
            if(!pos1[0]) pointy[i] =pointy[i]-1;
            else pointy[i] =pointy[i]+1;
            if(pointz2[i] <-20) pointz2[i] =-20;
            if(pointz2[i] >60) pointz2[i] =60;
         }		
      }
      Calrotxmat(192, rotx);
      Calrotymat(0, roty);
      // Each of the ten lens vertices uses its own z angle, (scnt[k] + cnt) mod 256, so they
      // circle at different phases.
      for(int i=maxverts; i<maxverts+10; i++) 
      {
         Calrotzmat((scnt[i-maxverts]+cnt)%256, rotz);
         int tx=roty.a1*pointx[i]+roty.a3*pointz[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz[i]+roty.c1*pointx[i]>>7;
         px[i] =rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i] =rotx.b2*ty+rotx.b3*tz>>7;
         pz[i] =rotx.c3*tz-rotx.c2*ty>>7;
         if (timer<200) 
         {
            if(!pos) pointz[i] =pointz[i]-2;
            else pointz[i] =pointz[i]+2;
            if(!pos1[0]) pointy[i] =pointy[i]-1;
            else pointy[i] =pointy[i]+1;
         }		
      }
      // pos flips when cnter passes ±20 and pos1[0] when cnter1 passes ±15. After the first swing,
      // each z swing lasts 42 frames and each y swing 32.
      if(!pos) cnter++;
      else cnter--;
      if(!pos1[0]) cnter1++;
      else cnter1--;
      if(cnter>20) pos=true;
      if(cnter1>15) pos1[0]=true;
      if(cnter<-20) pos=false;
      if(cnter1<-15) pos1[0]=false;
      for(int i=0; i<maxface; i++) Tria3d(facelist[i],192);
      // Joins consecutive vertices from index 8 onward into one polyline.
      for(int i=8; i<maxverts-1; i++) Line3d(px[i],py[i],pz[i],px[i+1],py[i+1],pz[i+1]);
      for(int i=maxverts; i<maxverts+10; i++) Lens3d(px[i],py[i],pz[i],128);
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            // Edge strength with weight 4; 255 minus it gives light areas with dark outlines,
            // clamped at 0.
            int i2=(red[x+1+i1]-red[x-1+i1])<<2;
            int i3=(red[x+((y+1)*picxsize)]-red[x+((y-1)*picxsize)])<<2;
            green[x+i1]=255-(Math.abs(i2)+Math.abs(i3));
            if(green[x+i1]<0) green[x+i1]=0;
         }
      }
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
			int i3=x+1,
            i4=x+2,i5=x+3,j2=y-1,j3=y-2,
            j4=y-3,i9=x+4,j9=y-4;
            if(i3>picxsize-1) i3=picxsize-1;
            if(i4>picxsize-1) i4=picxsize-1;
            if(i5>picxsize-1) i5=picxsize-1;
            if(i9>picxsize-1) i9=picxsize-1;
            if(j2<0) j2=0;
            if(j3<0) j3=0;
            if(j4<0) j4=0;
            if(j9<0) j9=0;
            j2*=picxsize; j3*=picxsize;
            j4*=picxsize; j9*=picxsize;
            int i0=(4*green[x+i1]+
		    green[i3+j2] +
	        green[i4+j3] +
		    green[i5+j4] +
	        green[i9+j9])>>3;
            pix[x+i1]=0xff000000+(i0<<16)+(i0<<8)+i0;
         }
      }
      cnt=(cnt+4)%256;
      timer++;                                          // Kontrollzeit updaten
	  // cameray starts at the field value 120, since no loader before this resets it. Frames 1–59
	  // take it down to 2, and frames 60–199 sway camerax. From frame 200 it drops 4 per frame and
	  // passes −120 at frame 230, which ends the part.
	  if(timer<60) cameray-=2;
	  if(timer>=200) cameray-=4;
	  if((timer>60)&&(timer<200)) 
      {
	     // cnt1 runs 0..712 in steps of 8. Below 360 it adds 3·sin, above 360 it subtracts 3·sin
	     // of cnt1 mod 360, and exactly 360 does neither.
	     if(cnt1<360) camerax+=(int)(3.0*Stab[cnt1]);
	     if(cnt1>360) camerax-=(int)(3.0*Stab[(cnt1)%360]);
	     cnt1=(cnt1+8)%720;
      }
      if(cameray<-120) partnr=11;      					                       
   }

   /**
    * Particle cube. The grid spreads while cnter grows by 2 per frame up to 40, and contracts
    * after frame 80. Its 125 rotated points are stored as new particles each frame, and particles
    * from earlier frames are drawn as small discs into red. red then fades by 32 per frame,
    * leaving trails, and goes through the edge and smear filter at a fixed 200×167.
    */
   public void Part3()  
   {
      if (cnter<40 && timer<80) 
      {
         for (int z=0; z<5; z++)
         {
            for (int y=0; y<5; y++)
            {
               for (int x=0; x<5; x++)
               {
                  // Grid spacing cnter/2 starting at −cnter: cnter 20 gives −20, −10, 0, 10, 20 on
                  // each axis.
                  pointx[x+y*5+z*25]=-cnter+x*(cnter>>1);
                  pointy[x+y*5+z*25]=-cnter+y*(cnter>>1);
                  pointz[x+y*5+z*25]=-cnter+z*(cnter>>1);
               }
            }
         }                 
         cnter+=2;
      }
      if (timer>80) 
      {
         for (int z=0; z<5; z++)
         {
            for (int y=0; y<5; y++)
            {
               for (int x=0; x<5; x++)
               {
                  pointx[x+y*5+z*25]=-cnter+x*(cnter>>1);
                  pointy[x+y*5+z*25]=-cnter+y*(cnter>>1);
                  pointz[x+y*5+z*25]=-cnter+z*(cnter>>1);
               }
            }
         }                 
         cnter-=2;
      }
      Calrotxmat(0, rotx);
      Calrotymat(cnt, roty);
      Calrotzmat(cnt3, rotz);   
      for(int i=0; i<125; i++) 
      {
         int tx=roty.a1*pointx[i]+roty.a3*pointz[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz[i]+roty.c1*pointx[i]>>7;
         px[i] =rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i] =rotx.b2*ty+rotx.b3*tz>>7;
         pz[i] =rotx.c3*tz-rotx.c2*ty>>7;
      }
      // cnt2 is 0 on the first frame, 125 on the second and 250 after that, so only particles
      // stored in earlier frames are drawn. Each one is rotated by its own phix, phiy and phiz and
      // drawn with brightness 255 − |pz|.
      for(int i=0; i<cnt2; i++) 
      {
         stars[i].setRotx(0);
         stars[i].setRoty(0);
         stars[i].setRotz(0);
         Calrotxmat(stars[i].phix, stars[i].rotx);
         Calrotymat(stars[i].phiy, stars[i].roty);
         Calrotzmat(stars[i].phiz, stars[i].rotz);
         int tx=((stars[i].roty.a1*stars[i].sx)+(stars[i].roty.a3*stars[i].sz))>>7;
         int ty=((stars[i].rotz.b2*stars[i].sy)-(stars[i].rotz.b1*tx))>>7;
         int tz=((stars[i].roty.c3*stars[i].sz)+(stars[i].roty.c1*stars[i].sx))>>7;
         stars[i].px=((stars[i].rotz.a1*tx)+(stars[i].rotz.a2*stars[i].sy))>>7;
         stars[i].py=((stars[i].rotx.b2*ty)+(stars[i].rotx.b3*tz))>>7;
         stars[i].pz=((stars[i].rotx.c3*tz)-(stars[i].rotx.c2*ty))>>7;
         Set3dPixel2(stars[i].px,stars[i].py,stars[i].pz,255-Math.abs(stars[i].pz));
      }
      if(cnt2<250) cnt2+=125;
      cnt=(cnt+2)%256;
      cnt3=(cnt3+1)%256;
      // Stores this frame's points at cnt1, which advances 125 slots per frame and wraps at 250.
      for (int i=0; i<125; i++)
      {
         stars[cnt1]=new Particle(px[i],py[i],pz[i]);
         cnt1=(cnt1+1)%250;
      }
      for(int y=1; y<166; y++) 
      {
	     int i1=y*200;
         for(int x=1; x<199; x++) 
         {
            int i2=(red[x+1+i1]-red[x-1+i1])<<1;
            int i3=(red[x+((y+1)*200)]-red[x+((y-1)*200)])<<1;
            green[x+i1]=255-(Math.abs(i2)+Math.abs(i3));
            if(green[x+i1]<0) green[x+i1]=0;
         }
      }
      for(int y=1; y<166; y++) 
      {
	     int i1=y*200;
         for(int x=1; x<199; x++) 
         {
            int i3=x+1,
            i4=x+2,i5=x+3,j2=y-1,j3=y-2,
            j4=y-3,i9=x+4,j9=y-4;
            if(i3>199) i3=199;
            if(i4>199) i4=199;
            if(i5>199) i5=199;
            if(i9>199) i9=199;
            if(j2<0) j2=0;
            if(j3<0) j3=0;
            if(j4<0) j4=0;
            if(j9<0) j9=0;
            j2*=200; j3*=200;
            j4*=200; j9*=200;
            int i0=(4*green[x+i1]+
		    green[i3+j2] +
            green[i4+j3] +
            green[i5+j4] +
            green[i9+j9])>>3;
            pix[x+i1]=0xff000000+(i0<<16)+(i0<<8)+i0;
            // Fading by 32 per frame takes a 255 pixel to 0 in eight frames, which sets the trail
            // length.
            red[x+i1]-=32;
            if(red[x+i1]<0) red[x+i1]=0;  
         }
      }
      timer++; // Kontrollzeit updaten
      if(timer>105) partnr=13;
   }

   /**
    * Gouraud-shaded scene. It rotates the vertices, computes face normals and averaged vertex
    * normals, and lights each vertex. It then sorts the front-facing faces back to front, fills
    * them into red, and applies the charcoal filter.
    */
   public void Part4()                                  
   {
      for(int y=0; y<picysize; y++) 
      {
	     int i1=y*picxsize;
         for(int x=0; x<picxsize; x++) 
         {
            red[x+i1]=0;
         }
      }
      Calrotxmat(192, rotx);
      if (timer<100) 
	     Calrotymat(0,roty);
      else 
	     Calrotymat(cnt2, roty);
      Calrotzmat(cnt, rotz);
      // The first half of the vertex array turns about z at rate cnt and the second half at twice
      // that rate. From frame 100 both also turn about y with cnt2.
      for(int i=0; i<maxverts>>1; i++) 
      {
         int tx=roty.a1*pointx[i]+roty.a3*pointz[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz[i]+roty.c1*pointx[i]>>7;
         px[i] =rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i] =rotx.b2*ty+rotx.b3*tz>>7;
         pz[i] =rotx.c3*tz-rotx.c2*ty>>7;
      }
      Calrotxmat(192, rotx);
      if (timer<100) 
	     Calrotymat(0, roty);
      else 
	     Calrotymat(cnt2, roty);
      Calrotzmat((cnt<<1)%256, rotz);
      for(int i=(maxverts>>1); i<maxverts; i++) 
      {
         int tx=roty.a1*pointx[i]+roty.a3*pointz[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz[i]+roty.c1*pointx[i]>>7;
         px[i] =rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i] =rotx.b2*ty+rotx.b3*tz>>7;
         pz[i] =rotx.c3*tz-rotx.c2*ty>>7;
      }
      for(int i=0; i<maxface; i++) Calcnorm(facelist[i],normx,normy,normz,i);
      for(int i=0; i<maxverts; i++) 
      {
         gnormx[i] =gnormz[i] =gnormy[i] =0.0f;
      }
      // Each face adds its normal to its three vertices; nr equals the face's own index, so
      // normx[nr] is this face's normal.
      for(int i=0; i<maxface; i++) 
      {
         gnormx[facelist[i].p]+=normx[facelist[i].nr];
         gnormy[facelist[i].p]+=normy[facelist[i].nr];
         gnormz[facelist[i].p]+=normz[facelist[i].nr];
         gnormx[facelist[i].p1]+=normx[facelist[i].nr];
         gnormy[facelist[i].p1]+=normy[facelist[i].nr];
         gnormz[facelist[i].p1]+=normz[facelist[i].nr];
         gnormx[facelist[i].p2]+=normx[facelist[i].nr];
         gnormy[facelist[i].p2]+=normy[facelist[i].nr];
         gnormz[facelist[i].p2]+=normz[facelist[i].nr];
      }
      for(int i=0; i<maxverts; i++) Normvek(gnormx,gnormy,gnormz,i);
      int nxfaces=0;
      for(int i=0; i<maxface; i++) 
      {
         // Only faces whose normal points toward the viewer (positive z) are lit and sorted.
         if(normz[i] >0.0f) 
         {
            // Vertex intensity is the dot product of the unit vertex normal with the light
            // direction, times 255, with negative values set to 0. Example: normal (0,0,1) gives
            // 0.8·255 = 204.
            double fx=((gnormx[facelist[i].p]*lightx)+
                      (gnormy[facelist[i].p]*lighty)+
                      (gnormz[facelist[i].p]*lightz));
            if(fx>0) facelist[i].clr =(int)(fx*255.0f);
            else facelist[i].clr =0;
            fx=((gnormx[facelist[i].p1]*lightx)+
                      (gnormy[facelist[i].p1]*lighty)+
                      (gnormz[facelist[i].p1]*lightz));
            if(fx>0) facelist[i].clr1 =(int)(fx*255.0f);
            else facelist[i].clr1 =0;
            fx=((gnormx[facelist[i].p2]*lightx)+
                      (gnormy[facelist[i].p2]*lighty)+
                      (gnormz[facelist[i].p2]*lightz));
            if(fx>0) facelist[i].clr2 =(int)(fx*255.0f);
            else facelist[i].clr2 =0;
            // Sort key: the mean view depth of the three vertices.
            indx[nxfaces].z=(pz[facelist[i].p]+pz[facelist[i].p1]+pz[facelist[i].p2])/3;
            indx[nxfaces].nr=i;
            nxfaces++;
         }
      }
      quicksort(0,nxfaces-1);
      for(int i=0; i<nxfaces; i++) Shade_tria3d(facelist[indx[i].nr],120);
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int i2=(red[x+1+i1]-red[x-1+i1])<<2;
            int i3=(red[x+((y+1)*picxsize)]-red[x+((y-1)*picxsize)])<<2;
            green[x+i1]=255-(Math.abs(i2)+Math.abs(i3));
            if(green[x+i1]<0) green[x+i1]=0;
         }
      }
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int i3=x+1,
            i4=x+2,i5=x+3,j2=y-1,j3=y-2,
            j4=y-3,i9=x+4,j9=y-4;
            if(i3>picxsize-1) i3=picxsize-1;
            if(i4>picxsize-1) i4=picxsize-1;
            if(i5>picxsize-1) i5=picxsize-1;
            if(i9>picxsize-1) i9=picxsize-1;
            if(j2<0) j2=0;
            if(j3<0) j3=0;
            if(j4<0) j4=0;
            if(j9<0) j9=0;
            j2*=picxsize; j3*=picxsize;
            j4*=picxsize; j9*=picxsize;
            int i0=(4*green[x+i1]+
		    green[i3+j2] +
            green[i4+j3] +
            green[i5+j4] +
            green[i9+j9])>>3;
            pix[x+i1]=0xff000000+(i0<<16)+(i0<<8)+i0;
         }
      }
      cnt=(cnt+4)%256;                                          
      // camerax and cameray move from −80 to 0 over the first 80 frames. After frame 140 the
      // camera moves off diagonally, and the part ends after frame 190.
      if(timer<80) 
      {
         if(camerax<0) camerax+=1;
         if(cameray<0) cameray+=1;
      }
      timer++;                                          // Kontrollzeit updaten
	  if(timer>100) cnt2=(cnt2+2)%256;
      if(timer>140) {camerax+=2; cameray-=2;}
      if(timer>190) partnr=15;                                                                     
   }

   /**
    * Environment-mapped scene: like Part4, but instead of lighting, each front face's corners get
    * texture coordinates from the x and y of their vertex normals, and the faces are filled from
    * tex.
    */
   public void Part5_1() 
   {
      for(int y=0; y<picysize; y++) 
      {
	     int i1=y*picxsize;
         for(int x=0; x<picxsize; x++) 
         {
            red[x+i1]=0;
         }
      }
      // Angle 63 is close to 90°: Cosinus gives 2 and Sinus 127. The y rotation stays at 127,
      // about 180°, until camerax goes negative, and then turns with cnt.
      Calrotxmat(63, rotx);
      if(camerax<0) Calrotymat((127+cnt)%256,roty);
      else Calrotymat(127,roty);
      Calrotzmat(cnt,rotz);
      for(int i=0; i<maxverts; i++) 
      {
         int tx=roty.a1*pointx[i]+roty.a3*pointz[i]>>7;
         int ty=rotz.b2*pointy[i]-rotz.b1*tx>>7;
         int tz=roty.c3*pointz[i]+roty.c1*pointx[i]>>7;
         px[i]=rotz.a1*tx+rotz.a2*pointy[i]>>7;
         py[i]=rotx.b2*ty+rotx.b3*tz>>7;
         pz[i]=rotx.c3*tz-rotx.c2*ty>>7;
      }
      for(int i=0; i<maxface; i++) Calcnorm(facelist[i],normx,normy,normz,i);
      for(int i=0; i<maxverts; i++) 
      {
         gnormx[i]=gnormz[i]=gnormy[i]=0.0f;
      }
      for(int i=0; i<maxface; i++) 
      {
         gnormx[facelist[i].p]+=normx[facelist[i].nr];
         gnormy[facelist[i].p]+=normy[facelist[i].nr];
         gnormz[facelist[i].p]+=normz[facelist[i].nr];
         gnormx[facelist[i].p1]+=normx[facelist[i].nr];
         gnormy[facelist[i].p1]+=normy[facelist[i].nr];
         gnormz[facelist[i].p1]+=normz[facelist[i].nr];
         gnormx[facelist[i].p2]+=normx[facelist[i].nr];
         gnormy[facelist[i].p2]+=normy[facelist[i].nr];
         gnormz[facelist[i].p2]+=normz[facelist[i].nr];
      }
      for(int i=0; i<maxverts; i++) Normvek(gnormx,gnormy,gnormz,i);
      int nxfaces=0;
      for(int i=0; i<maxface; i++) 
      {
         if(normz[i]>0.0f) 
         {
            indx[nxfaces].z=(pz[facelist[i].p]+pz[facelist[i].p1]+pz[facelist[i].p2])/3;
            indx[nxfaces].nr=i;
            // Coordinates 128 + |n|·127 lie in 128..255, the right and lower half of tex. Example:
            // nx = −0.5 gives 128 + 63 = 191.
            facelist[i].nx=128+(int)Math.abs(gnormx[facelist[i].p]*127.0f);
            facelist[i].ny=128+(int)Math.abs(gnormy[facelist[i].p]*127.0f);
            facelist[i].nx1=128+(int)Math.abs(gnormx[facelist[i].p1]*127.0f);
            facelist[i].ny1=128+(int)Math.abs(gnormy[facelist[i].p1]*127.0f);
            facelist[i].nx2=128+(int)Math.abs(gnormx[facelist[i].p2]*127.0f);
            facelist[i].ny2=128+(int)Math.abs(gnormy[facelist[i].p2]*127.0f);
            nxfaces++;
         }
      }
      quicksort(0,nxfaces-1);
      for(int i=0; i<nxfaces; i++) Texture_tria3d(facelist[indx[i].nr]);

      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int i2=(red[x+1+i1]-red[x-1+i1])<<2;
            int i3=(red[x+((y+1)*picxsize)]-red[x+((y-1)*picxsize)])<<2;
            green[x+i1]=255-(Math.abs(i2)+Math.abs(i3));
            if(green[x+i1]<0) green[x+i1]=0;
         }
      }
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int i3=x+1,
            i4=x+2,i5=x+3,j2=y-1,j3=y-2,
            j4=y-3,i9=x+4,j9=y-4;
            if(i3>picxsize-1) i3=picxsize-1;
            if(i4>picxsize-1) i4=picxsize-1;
            if(i5>picxsize-1) i5=picxsize-1;
            if(i9>picxsize-1) i9=picxsize-1;
            if(j2<0) j2=0;
            if(j3<0) j3=0;
            if(j4<0) j4=0;
            if(j9<0) j9=0;
            j2*=picxsize; j3*=picxsize;
            j4*=picxsize; j9*=picxsize;
            int i0=(4*green[x+i1]+
		    green[i3+j2] +
            green[i4+j3] +
            green[i5+j4] +
            green[i9+j9])>>3;
            pix[x+i1]=0xff000000+(i0<<16)+(i0<<8)+i0;
         }
      }
      cnt=(cnt+4)%256;
      // camerax falls from 120 to 0 by 3 per frame (40 frames), then by 2, and passes −160 after
      // 81 more frames, which ends the part.
      if(camerax>0)
	     camerax-=3;
      else 
	     camerax-=2;
      if(camerax<-160) partnr=17;                                                 
   }
   
   /**
    * Cloud_1 runs first, then Cloud_2 with its threshold cnt3 rising by 4 to 332 and falling back.
    * The part ends when cnt3 drops below 0, 167 frames after Cloud_2 starts. cnt1 scrolls the
    * plasma and cnt2 spins the strokes.
    */
   public void Part5() 
   {
      if(timer<75) 
      {
         Cloud_1();
      } 
      else 
      {
         Cloud_2();
         if(!pos) cnt3+=4;
         else cnt3-=4;
      }
      if(cnt3>330) pos=true;
      if(cnt3<0) partnr=19;
      cnt1=(cnt1+2)%128;
      cnt2=(cnt2+4)%360;
      timer++;
   }

   /**
    * Plasma with greetings drawn as strokes. red is the mean of four plasma samples, two of them
    * scrolled by cnt1 and cnt. Each set pixel of the 64×64 mask, placed at (4x, 20 + 3y), gets ten
    * short spokes turning with cnt2, added into dispic by X_line. A mask pixel draws only where
    * the plasma is below cval, which grows by 4 per frame, so the greetings appear first where the
    * clouds are dark.
    */
   public void Cloud_1() 
   {
      for(int y=0; y<picysize; y++) 
      {
	     int i1=y*picxsize;
         for(int x=0; x<picxsize; x++) 
         {
            red[x+i1]=(cloud[x%128+(y%128<<7)]+(cloud1[x%128+(y%128<<7)])
            +(cloud1[((x+cnt1)%128)+(y%128<<7)])
            +(cloud1[((x+cnt)%128)+(((y+cnt1)%128)<<7)]))>>2;
         }
      }
      for(int y=0; y<64; y++) 
      {
	     int i1=y<<6;
         for(int x=0; x<64; x++) 
         {
            if(pix1[x+i1]>0) 
            {
               int i2=20+y*3;
               int i3=x<<2;
               int i4=i2*picxsize;
               for (int j=0; j<360; j+=36)
               {
                  int i5=i3+(int)(8.0*Ctab[(j+cnt2)%360]);
                  int i6=(int)(8.0*Stab[(j+cnt2)%360]);
                  if(red[i3+i4]<cval) X_line(i3,i2,i5,i2+i6,64);
               }
            }
         }
      }
      for(int y=0; y<picysize; y++) 
      {
	     int i1=picxsize*y;
         for(int x=0; x<picxsize; x++) 
         {
            // Clamps the accumulated stroke value to 255 before use.
            int i2=dispic[x+i1];
            if (i2>255) i2=255;
            dispic[x+i1]=i2;
            int i3=red[x+i1];
            int i4=red[x+i1];
            int i5=red[x+i1];
            if (dispic[x+i1]>0) 
            {
               // Strokes add 3/4 of their value to red and green and leave blue, so they look
               // yellow. dispic then fades by 96 per frame.
               int i6=(3*i2>>2);
               i3=i3+i6;
               i4=i4+i6;
               if (i4>255) i4=255;
               if (i3>255) i3=255;
               pix[x+i1]=0xff000000+(i4<<16)+(i3<<8)+i5;
            } 
            else 
            {
               pix[x+i1]=0xff000000+(i4<<16)+(i3<<8)+i5;
            }
            dispic[x+i1]-=96;
            if(dispic[x+i1]<0) dispic[x+i1]=0;
            red[x+i1]=0;
         }
      }
      if (cval<300) cval+=4;
   }

   /**
    * Blends the plasma into the greetz2 picture. Where the plasma is below cnt3, a pixel shows an
    * eighth of the picture's brightness plus half the combined difference between the plasma and
    * the picture's gradients. Elsewhere it shows the plasma in gray. Example: plasma 100 over a
    * flat area of brightness 200 gives 25 + 200/2 = 125.
    */
   public void Cloud_2() 
   {
      for(int y=1; y<picysize-1; y++) 
      {
	     int i1=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int i2=(cloud[x%128+(y%128<<7)]+cloud1[x%128+(y%128<<7)]
            +cloud1[((x+cnt1)%128)+(y%128<<7)]
            +cloud1[((x+cnt)%128)+(((y+cnt1)%128)<<7)])>>2;
            int i3=difx[x+1+i1]-difx[x-1+i1];
            int i4=difx[x+((y+1)*picxsize)]-difx[x+((y-1)*picxsize)];
            int i5=(Math.abs(i2-i3)+Math.abs(i2-i4));
            if(i2<cnt3) color=(difx[x+i1]>>3)+(i5>>1);
            else color=i2;
            if(color<0) color=0;
            if(color>255) color=255;
            pix[x+i1]=0xff000000+(color<<16)+(color<<8)+color;
         }
      }
   }

   /**
    * Grows bright clusters in green from 25 random walkers. A walker inside the frame that is on a
    * 0 pixel with a lit 4-neighbour sets it to 223. Each walker strictly inside the frame is moved
    * to a new random spot (y below 140) after its test. Walkers on or beyond the border step by
    * −1..2 on each axis and are respawned if they leave the frame.
    */
   public void CheckPoint()
   {
      for(int i=0; i<25; i++)     {
         if((sxpos[i]>0)&&(sxpos[i]<picxsize-1)&&(sypos[i]>0)&&(sypos[i]<picysize-1))         {
            if((green[sxpos[i]+sypos[i]*picxsize]==0)&&((green[(sxpos[i]+1)+sypos[i]*picxsize]>0)||
                    (green[(sxpos[i]-1)+sypos[i]*picxsize]>0)||
                    (green[sxpos[i]+(sypos[i]-1)*picxsize]>0)||
                    (green[sxpos[i]+(sypos[i]+1)*picxsize]>0)))
                    green[sxpos[i]+sypos[i]*picxsize]=255-32;
            sxpos[i]=(int)(Math.random()*240);
            sypos[i]=(int)(Math.random()*140);
         }         
         else         
         {
            sxpos[i]+=-1+(int)(Math.random()*4);         
            sypos[i]+=-1+(int)(Math.random()*4);         
         }         
		 if ((sxpos[i]<0)||(sxpos[i]>picxsize-1)) sxpos[i]=(int)(Math.random()*240);
		 if ((sypos[i]<0)||(sypos[i]>picysize-1)) sypos[i]=(int)(Math.random()*140);
      }
   }
   
   /**
    * Underwater effect. CheckPoint grows the green clusters, twenty rising bubbles are drawn as
    * circles into blue, and each pixel combines green minus half a plasma value with blue plus
    * three quarters of it. The result is shifted by a plasma-driven offset so it ripples.
    */
   public void Part6() 
   {
      CheckPoint();
      for (int i=0; i<20; i++)
      {
         // Bubbles drift sideways by −1..1 and rise by their own speed py. The radius (pointz +
         // 200 − pointy) >> 4 grows as they rise: pointy 100 with pointz 2 gives 102 >> 4 = 6.
         pointx[i]+=-1+(int)(Math.random()*3);
         pointy[i]-=py[i];
         int i3=pointz[i]+(200-pointy[i])>>4;
         Bubble(pointx[i],pointy[i],i3,128);
         // A bubble that rises above y = −20 restarts below the frame with a new size and speed.
         if(pointy[i]<-20) 
         {
            pointx[i]=(int)(Math.random()*240);
            pointy[i]=200+(int)(Math.random()*30);
            pointz[i]=(int)(Math.random()*5);
            py[i]=3+(int)(Math.random()*3);
         }
      }
      for(int y=0; y<picysize; y++) 
      {
	     int i1=y*picxsize;
         for(int x=0; x<picxsize; x++) 
         {
            int i2=(cloud[x%128+(y%128<<7)]+cloud1[x%128+(y%128<<7)]
            +cloud1[((x+cnt1)%128)+(y%128<<7)]
            +cloud1[((x+cnt)%128)+(((y+cnt1)%128)<<7)])>>2;
            int i4=green[x+i1]-(i2>>1);
            int i7=blue[x+i1]+(3*i2>>2);
            if(i7>255) i7=255;
            if(i7<0) i7=0;
            if(i4<0) i4=0;
            // The offset −16 + plasma/16 lies in −16..−1 on both axes. The sampled pixel is
            // therefore up and to the left, or the clamped edge pixel, and pix1 there already
            // holds this frame's value.
            int i8=-16+(i2>>4);
            int i9=x+i8;
            if (i9<0) i9=0;
            if (i9>picxsize-1) i9=picxsize-1;
            int j2=y+i8;
            if (j2<0) j2=0;
            if (j2>picysize-1) j2=picysize-1;
            j2*=picxsize;
            pix1[x+i1]=0xff000000+(i4<<8)+i7;
            // blue is cleared after use because the bubbles are redrawn every frame.
            blue[x+i1]=0;
            pix[x+i1]=pix1[i9+j2];
         }
      }
      cnt=(cnt+2)%256;
      cnt1=(cnt1+3)%256;
      timer++;
      if (timer>200) partnr=21;
   }

   /**
    * Ring field plus charcoal filter. Each frame paints 100 rings (radius 0..99) into pix1 around
    * two centres circling at radius 30, with a colour that steps by 8 up to 72 and back down to
    * −8. blue then gets twice that field minus the gradients of the picture's red channel. The
    * edge and smear passes turn blue into the gray frame.
    */
   public void EndPart()
   {
      for (int k=0; k<100; k++)
      {
         if (!pos) cnt+=8; else cnt-=8;
         if (cnt>64) pos=true;
         if (cnt<0) pos=false;
         for (int i=0; i<2; i++)
         {
            int i1=sxpos[i]+(int)(30.0*Stab[scnt[i]]); 
            int i2=sypos[i]+(int)(30.0*Ctab[scnt[i]]); 
            Circle1(i1,i2,k,cnt);
            Circle1(i1,i2,k,cnt);
         }
      }
      scnt[0]=(scnt[0]+2)%360;
      scnt[1]=(scnt[1]+2)%360;
      for(int y=1; y<picysize-1; y++) 
      {
	     int i=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int k1=(red[x+1+i]-red[x-1+i])<<1;
            int k2=(red[x+((y+1)*picxsize)]-red[x+((y-1)*picxsize)])<<1;
            // Twice the ring value minus both gradients of red, clamped to 0..255. Example: ring
            // value 40 on a flat area gives 80.
            int k3=((pix1[x+i]-k1)+(pix1[x+i]-k2));
            if(k3<0) k3=0;
            if(k3>255) k3=255;
            blue[x+i]=k3;
         }
      }
      for(int y=1; y<picysize-1; y++) 
      {
	     int i=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int k1=(blue[x+1+i]-blue[x-1+i])<<1;
            int k2=(blue[x+((y+1)*picxsize)]-blue[x+((y-1)*picxsize)])<<1;
            green[x+i]=255-(Math.abs(k1)+Math.abs(k2));
            if(green[x+i]<0) green[x+i]=0;
         }
      }
      for(int y=1; y<picysize-1; y++) 
      {
	     int i=y*picxsize;
         for(int x=1; x<picxsize-1; x++) 
         {
            int q1=x+1,q2=x+2,q3=x+3,
            q4=y-1,q5=y-2,q6=y-3,q7=x+4,q8=y-4;  
            if(q1>picxsize-1) q1=picxsize-1;
            if(q2>picxsize-1) q2=picxsize-1;
            if(q3>picxsize-1) q3=picxsize-1;
            if(q7>picxsize-1) q7=picxsize-1;
            if(q4<0) q4=0;
            if(q5<0) q5=0;
            if(q6<0) q6=0;
            if(q8<0) q8=0;
            q4*=picxsize; q5*=picxsize;
            q6*=picxsize; q8*=picxsize;
            int i0=(4*green[x+i]+
		    green[q1+q4] +
            green[q2+q5] +
            green[q3+q6] +
            green[q7+q8])>>3;
            pix[x+i]=0xff000000+(i0<<16)+(i0<<8)+i0;
         }
      }
   }   
   
   public void TextPart2() 
   {
      offGraphics.setColor(Color.yellow);
      offGraphics.drawString(text[cnter],20,150);
   }

   /**
    * Caption for the tunnel. Before frame 200 it shows text[0]; after that each frame takes one
    * more character from text[1] and the rest from text[0]. Example at cnt2 = 4: "Yes " + "o not
    * again!" gives "Yes o not again!". It is hidden from frame 300, slides in from x = 260 at 4
    * pixels per frame, and then sways by 2·sin.
    */
   public void TextPart1() 
   {
      offGraphics.setColor(Color.blue);
      if(timer<200) text[2]=text[0];
      if(timer>=200) 
      {
         text[2]=text[1].substring(0,cnt2);
         if(cnt2<15) text[3]=text[0].substring(cnt2,16);
         else text[3]="";
         text[2]+=text[3];
         if(cnt2<16) cnt2++;
      }
      if(timer<300) offGraphics.drawString(text[2],sxpos[0],60);
      if(!pos1[0]) sxpos[0]-=4;
      if(sxpos[0]<=4) pos1[0]=true;
      if (pos1[0]) 
      {
         sxpos[0]+=(int)(2.0*Stab[cnt1]);  
         cnt1=(cnt1+8)%360;
      }
   }

   /**
    * Draws over the filtered frame. Seven pictures orbit (80,80) at radius 90, moving 4 degrees
    * per frame. The main image is drawn into a box that shrinks around (120,100), and the text
    * lines scroll up one pixel per frame.
    */
   public void ShowEndPart()
   {
      for (int i=0; i<7; i++)
      {
         int j=80+(int)(90.0*Ctab[scnt[i+2]]);
         int j1=80+(int)(90.0*Stab[scnt[i+2]]);
         offGraphics.drawImage(Shows[i],j,j1,this);
         scnt[i+2]=(scnt[i+2]+4)%360;
      }
      // sxpos[3] and sypos[3] are the width and height. Each frame x and y grow by 1 and the size
      // shrinks by 2, so the box stays centred on (120,100) and stops at 120×68 after 60 frames.
      offGraphics.drawImage(Img,sxpos[2],sypos[2],sxpos[3],sypos[3],Color.black,this);
      if (sxpos[2]<60)
      {
         sxpos[2]++; sypos[2]++;
         sxpos[3]-=2; sypos[3]-=2;
      }
      offGraphics.setColor(Color.green);
      for (int i=0; i<49; i++)
      {
         if(pointy[i]>-10) 
         {
            // A line is drawn only between y −10 and 220, but it keeps moving until it passes −10.
            if (pointy[i]<220) offGraphics.drawString(text[i],1,pointy[i]);
            pointy[i]-=1;
         }
      }                
   }

   /**
    * Advances and draws one frame. It recreates the offscreen image when it is missing or the
    * applet size has changed, runs the current part, rebuilds Img from source so pix's new
    * contents appear, and draws it according to the part. partnr is tested again after the switch,
    * so a loader that has just moved it on is drawn by the rule of the part it started.
    */
   public void update(Graphics g) 
   {
      Dimension d = size();
      // The size comparison runs only when offGraphics exists, and offDimension is set together
      // with it.
      if ((offGraphics == null) || (d.width != offDimension.width) || (d.height != offDimension.height)) 
      {
         offDimension = d;
         offImage = createImage(d.width, d.height);
         offGraphics = offImage.getGraphics();
      }
      offGraphics.setColor(c); 
      offGraphics.fillRect(0, 0, d.width, d.height);
      offGraphics.setColor(c);
      // Except in part 6, Img is rebuilt from pix every frame, so the previous one is flushed
      // first. Opening_4 draws Img and Img1 itself and needs them kept.
      if (partnr!=6) Img.flush();
      switch(partnr) 
      {
         case 0: Opening_1(); break;
         case 1: LoadOp_2(); break;
         case 2: Opening_2(); break;
         case 3: LoadOp_3(); break;
         case 4: Opening_3(); break;
         case 5: Load_Op4(); break;
         case 6: Opening_4(); break;
         case 7: Load_Part1(); break;
         case 8: Part1(); break;
         case 9: Load_Part2(); break;
         case 10: Part2(); break;
         case 11: Load_Part3(); break;
         case 12: Part3(); break;
		 case 13: Load_Part4(); break;
         case 14: Part4(); break;
         case 15: Load_Part5_1(); break;
         case 16: Part5_1(); break;
		 case 17: Load_Part5(); break;
         case 18: Part5(); break;
		 case 19: Load_Part6(); break;
		 case 20: Part6(); break;
         case 21: Load_EndPart(); break;
		 case 22: EndPart(); break;
		 default:  break;
      }
      if (partnr!=6) Img=createImage(source);
      // partnr 2 is the 240×100 zoom, drawn at y = 50, and 10 to 17 are 200×167 scene frames
      // stretched to 240×200. The rest are drawn at the origin, except loaders 3 and 7 and parts 6
      // and 22, which draw their own images.
      if (partnr==2) offGraphics.drawImage(Img,0,50,this);
	  if ((partnr>9)&&(partnr<18)) offGraphics.drawImage(Img,0,0,240,200,Color.white,this);
      if ((partnr!=2)&&(partnr!=3)&&(partnr!=6)&&(partnr!=7)&&((partnr<10)||(partnr>17))&&(partnr!=22))
         offGraphics.drawImage(Img,0,0,this);
      if (partnr==8) TextPart1();
      if (partnr==22) ShowEndPart();
      getAppletContext().showStatus("Coal from OnyxLab");
      g.drawImage(offImage, 0, 0, this);
   }

   /**
    * Frame loop: tm moves forward by delay each frame and the thread sleeps until that time, so
    * after a slow frame the sleeps shorten, down to 0, until the schedule catches up. An interrupt
    * ends the loop.
    */
   public void run() 
   {
      long tm = System.currentTimeMillis();
      while (killme != null) 
      {
         frameNumber++;
         repaint();
         try 
         {
            tm += delay;
            Thread.sleep(Math.max(0, tm - System.currentTimeMillis()));
         } 
         catch (InterruptedException e) 
         {
            break;
         }
      }
   }

   /**
    * Stops the thread and drops the offscreen buffer. Clearing offGraphics makes the next update
    * build a new one, and clearing killme lets start create a new thread.
    */
   public void stop() 
   {
      killme.stop();
      offGraphics = null;
      offImage = null;
      killme = null;
   }
}
