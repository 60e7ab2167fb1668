/*
 * Holds a 3x3 float matrix as nine public row-major fields. It can be filled as a rotation from an
 * axis and angle, a Rotation, a Quat4f or a single coordinate axis. Products with vectors and
 * matrices either return new objects or, in the two-argument mul, overwrite this matrix. Row and
 * column access writes into a caller-supplied Vector3f and logs, rather than throws, on a bad
 * index or a null target. eigen hands the matrix to a private Jacobi solver whose working fields
 * are shared between its solve and rotate steps, so each call builds a fresh solver.
 */
package com.milaren.util.geometry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Matrix3f {
	/**
	 * Static and shared by all instances; the nested EigenSystem also uses it to report
	 * non-convergence.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Matrix3f.class.getName());
	
	// Data
	public float m00= 1, m01= 0, m02= 0,
	             m10= 0, m11= 1, m12= 0,
	             m20= 0, m21= 0, m22= 1;

	// Construction
	public Matrix3f() {
		this(1, 0, 0,
			 0, 1, 0,
			 0, 0, 1);
	}
	public Matrix3f(Matrix3f that) {
		this(that.m00, that.m01, that.m02,
			 that.m10, that.m11, that.m12,
 			 that.m20, that.m21, that.m22);
	}
	/**
	 * Field initializers run before this body, so a null Rotation, which set ignores, leaves the
	 * identity in place.
	 */
	public Matrix3f(Rotation that) {
		set(that);
	}
	public Matrix3f(float m00, float m01, float m02,
					 float m10, float m11, float m12,
					 float m20, float m21, float m22) {
		this.m00= m00; this.m01= m01; this.m02= m02;
		this.m10= m10; this.m11= m11; this.m12= m12;
		this.m20= m20; this.m21= m21; this.m22= m22;
	}
	
	// Manipulation
	public void set(Matrix3f M) {
		this.m00= M.m00; this.m01= M.m01; this.m02= M.m02;
		this.m10= M.m10; this.m11= M.m11; this.m12= M.m12;
		this.m20= M.m20; this.m21= M.m21; this.m22= M.m22;
	}
	public void set(float m00, float m01, float m02,
	                float m10, float m11, float m12,
	                float m20, float m21, float m22) {
		this.m00= m00; this.m01= m01; this.m02= m02;
		this.m10= m10; this.m11= m11; this.m12= m12;
		this.m20= m20; this.m21= m21; this.m22= m22;
	}
	public void set(Rotation R) {
		if(R==null) return;
		set(R.angle, R.x, R.y, R.z);
	}
	
	/**
	 * Diagonal entries are u_i² + c(1 - u_i²) and off-diagonal ones u_i·u_j(1 - c) ∓ s·u_k, giving
	 * a rotation by rad about the normalised axis. For rad = π/2 about (0, 0, 1), c = 0 and s = 1,
	 * so m00 = 0, m01 = -1, m10 = 1 and m22 = 1, the same result as rZ(π/2).
	 */
	public void set(float rad, float x, float y, float z) {
		float c= (float) Math.cos(rad);
		float s= (float) Math.sin(rad);
		
		Vector3f u= new Vector3f(x, y, z);
		u.unit(); // normalising the vector u
		
		m00= u.x*u.x + c*(1 - u.x*u.x);
		m11= u.y*u.y + c*(1 - u.y*u.y);
		m22= u.z*u.z + c*(1 - u.z*u.z);
		
		m01= u.x*u.y*(1 - c) - s*u.z;
		m10= u.x*u.y*(1 - c) + s*u.z;
		
		m02= u.x*u.z*(1 - c) + s*u.y;
		m20= u.x*u.z*(1 - c) - s*u.y;
		
		m12= u.y*u.z*(1 - c) - s*u.x;
		m21= u.y*u.z*(1 - c) + s*u.x;
	}
	

	/**
	 * Q is not normalised here, and the diagonal form 1 - 2(...) gives a rotation only when s² +
	 * x² + y² + z² = 1. The identity quaternion (1, 0, 0, 0) yields the identity matrix, and a
	 * null Q leaves every entry unchanged.
	 */
	public void set(Quat4f Q) {
		if(Q==null) return;
		m00= 1.0f - 2.0f*(Q.y*Q.y + Q.z*Q.z); 
		m11= 1.0f - 2.0f*(Q.x*Q.x + Q.z*Q.z); 
		m22= 1.0f - 2.0f*(Q.y*Q.y + Q.x*Q.x); 
		
		m10=2.0f*(Q.x*Q.y + Q.s*Q.z);
		m01=2.0f*(Q.x*Q.y - Q.s*Q.z); 
		m20=2.0f*(-Q.s*Q.y + Q.x*Q.z); 
		m02=2.0f*(Q.s*Q.y + Q.x*Q.z); 
		m21=2.0f*(Q.z*Q.y + Q.s*Q.x);
		m12=2.0f*(Q.z*Q.y - Q.s*Q.x); 
	}
	
	/**
	 * counter clockwise rotation around x-Axis
	 */
	public void rX(float rad) {
		float cosinus= (float) Math.cos(rad);
		float sinus= (float) Math.sin(rad);
		
		m00=	1; m01=	0;			m02= 0;
		m10=	0; m11=	cosinus;	m12= -sinus;
		m20=	0; m21=	sinus;		m22= cosinus;
	}
	
	/**
	 * counter clockwise rotation around y-Axis
	 */
	public void rY(float rad) {
		float cosinus= (float) Math.cos(rad);
		float sinus= (float) Math.sin(rad);
		
		m00=	cosinus;	m01= 0;		m02= sinus;
		m10=	0; 			m11= 1;		m12= 0;
		m20=	-sinus;		m21= 0;		m22= cosinus;
	}
	
	/**
	 * counter clockwise rotation around z-Axis
	 */
	public void rZ(float rad) {
		float cosinus= (float) Math.cos(rad);
		float sinus= (float) Math.sin(rad);
		
		m00=	cosinus;	m01= -sinus;	m02= 0;
		m10=	sinus; 		m11= cosinus;	m12= 0;
		m20=	0;			m21= 0;			m22= 1;
	}
	
	/**
	 * Swaps the three off-diagonal pairs in place and leaves the diagonal alone; for a pure
	 * rotation the result is its inverse.
	 */
	public void transposeThis() {
		float temp= 0;
		
		temp= m01; m01= m10; m10= temp;	
		temp= m12; m12= m21; m21= temp;	
		temp= m02; m02= m20; m20= temp;	
	}
	
	public Matrix3f transpose() {
		return(new Matrix3f(m00, m10, m20,
					        m01, m11, m21,
					        m02, m12, m22));
	}
	
	// Maths
	public Vector3f mul(Vector3f V) {
		float tx = m00*V.x + m01*V.y + m02*V.z;
		float ty = m10*V.x + m11*V.y + m12*V.z;
		float tz = m20*V.x + m21*V.y + m22*V.z;
		
		return(new Vector3f(tx, ty, tz));
	}
	
	/**
	 * Returns this × R with this on the left; neither operand is modified.
	 */
	public Matrix3f mul(Matrix3f R) {
		float t00 = m00 * R.m00 + m01 * R.m10 + m02 * R.m20;
        float t01 = m00 * R.m01 + m01 * R.m11 + m02 * R.m21;
        float t02 = m00 * R.m02 + m01 * R.m12 + m02 * R.m22;

        float t10 = m10 * R.m00 + m11 * R.m10 + m12 * R.m20;
        float t11 = m10 * R.m01 + m11 * R.m11 + m12 * R.m21;
        float t12 = m10 * R.m02 + m11 * R.m12 + m12 * R.m22;

        float t20 = m20 * R.m00 + m21 * R.m10 + m22 * R.m20;
        float t21 = m20 * R.m01 + m21 * R.m11 + m22 * R.m21;
        float t22 = m20 * R.m02 + m21 * R.m12 + m22 * R.m22;
        
        return(new Matrix3f(t00, t01, t02, t10, t11, t12, t20, t21, t22));
	}
	
	/**
	 * Stores R1 × R2 in this. All nine products go into locals before set, so this may itself be
	 * passed as R1 or R2.
	 */
	public void mul(Matrix3f R1, Matrix3f R2) {
		float t00 = R1.m00 * R2.m00 + R1.m01 * R2.m10 + R1.m02 * R2.m20;
		float t01 = R1.m00 * R2.m01 + R1.m01 * R2.m11 + R1.m02 * R2.m21;
        float t02 = R1.m00 * R2.m02 + R1.m01 * R2.m12 + R1.m02 * R2.m22;

        float t10 = R1.m10 * R2.m00 + R1.m11 * R2.m10 + R1.m12 * R2.m20;
        float t11 = R1.m10 * R2.m01 + R1.m11 * R2.m11 + R1.m12 * R2.m21;
        float t12 = R1.m10 * R2.m02 + R1.m11 * R2.m12 + R1.m12 * R2.m22;

        float t20 = R1.m20 * R2.m00 + R1.m21 * R2.m10 + R1.m22 * R2.m20;
        float t21 = R1.m20 * R2.m01 + R1.m21 * R2.m11 + R1.m22 * R2.m21;
        float t22 = R1.m20 * R2.m02 + R1.m21 * R2.m12 + R1.m22 * R2.m22;
        
        set(t00, t01, t02, t10, t11, t12, t20, t21, t22);
	}
	
	
	// access (No get/set-methods)
	public void extractColumn(int cno, Vector3f ret) {
		// A null target only logs; an index outside 0..2 also logs and leaves ret unchanged.
		if(ret == null) {
			logger.error("no return vector given");
			return;
		}

		switch(cno) {
		case 0: ret.set(m00, m10, m20);
			break;
		case 1: ret.set(m01, m11, m21);
			break;
		case 2: ret.set(m02, m12, m22);
			break;
		default: logger.error("column number out of bounds : {}",cno);
			break;
		}
	}
	
	public void extractRow(int rno, Vector3f ret) {
		if(ret == null) {
			logger.error("no return vector given");
			return;
		}
		
		switch(rno) {
		case 0: ret.set(m00, m01, m02);
			break;
		case 1: ret.set(m10, m11, m12);
			break;
		case 2: ret.set(m20, m21, m22);
			break;
		default: logger.error("row number out of bounds : {}",rno);
			break;
		}
	}
	
	/**
	 * Returns v1 dotted with column cno. An index outside 0..2 logs and returns 0, which matches a
	 * genuine zero product.
	 */
	public float dotColumn(int cno, Vector3f v1) {
		switch(cno) {
		case 0: return (v1.x*m00 + v1.y*m10 + v1.z*m20); 
		case 1: return (v1.x*m01 + v1.y*m11 + v1.z*m21); 
		case 2: return (v1.x*m02 + v1.y*m12 + v1.z*m22); 
		}
		
		logger.error("column number out of bounds : {}",cno);
		return 0;
	}
	
	public float dotRow(int rno, Vector3f v1) {
		switch(rno) {
		case 0: return (v1.x*m00 + v1.y*m01 + v1.z*m02);
		case 1: return (v1.x*m10 + v1.y*m11 + v1.z*m12);
		case 2: return (v1.x*m20 + v1.y*m21 + v1.z*m22);
		}
		
		logger.error("row number out of bounds : {}",rno);
		return 0;
	}
	
	// some additional functions for some fun
	@Override
	public String toString() {
		String str= "(" +m00+ ", " +m01+ ", " +m02+ ", " 
						+m10+ ", " +m11+ ", " +m12+ ", " 
						+m20+ ", " +m21+ ", " +m22+ ")";
		
		return (str);
	}
	
	/**
	 * Each of the nine entries must differ by strictly less than Limits.accuracy. There is no
	 * early exit, so every entry is compared.
	 */
	public boolean equals(Matrix3f M) {
		boolean compare = true;
		
		compare &= Math.abs(m00- M.m00) < Limits.accuracy;
		compare &= Math.abs(m01- M.m01) < Limits.accuracy;
		compare &= Math.abs(m02- M.m02) < Limits.accuracy;
		compare &= Math.abs(m10- M.m10) < Limits.accuracy;
		compare &= Math.abs(m11- M.m11) < Limits.accuracy;
		compare &= Math.abs(m12- M.m12) < Limits.accuracy;
		compare &= Math.abs(m20- M.m20) < Limits.accuracy;
		compare &= Math.abs(m21- M.m21) < Limits.accuracy;
		compare &= Math.abs(m22- M.m22) < Limits.accuracy;
		
		if(compare) return(true);

		return(false);
	}
	
	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}
	
	/**
	 * Represents the eigen system, solved with the Jacobi
	 * transformation algorithm.
	 */
	private static final class EigenSystem {
		private float thresh= 0; // holds the threshhold
		/**
		 * solve sets sinus and tau before it calls rotate. rotate overwrites g and h, so solve
		 * recomputes both for each pair before using them.
		 */
		private float sinus= 0; // holds the sinus
		private float cosinus= 0; // holds the cosinus
		private float tau= 0; // holds the tau
		private float g= 0; // holds a auxilary variable
		private float t= 0; // holds a auxilary variable
		private float h= 0; // holds a auxilary variable
		private float theta= 0; // holds a auxilary variable
		
		/**
		 * Counts full sweeps over the three upper off-diagonal pairs, not single rotations.
		 */
		private static final int MAX_ITERATIONS = 50;
		private static final int N = 3;
		
		/**
		 * Solves the eigen system of the given matrix.
		 * 
		 * @param 	a The input matrix where the eigensystem is contained.
		 * @param 	v Contains the eigenvectors according to the indizes.
		 * 			(Colum i -> eigenvector i)
		 * @param 	d Holds the corresponding eigenvalues.
		 */
		public void solve(Matrix3f a, Matrix3f v, Vector3f d) {
			// Only entries above the diagonal of Aentry are read or rotated. The input is
			// therefore treated as symmetric, and its lower triangle is ignored.
			float[][] Aentry = new float[N][N]; // working copy of the input matrix
			float[][] Ventry = new float[N][N];  // gets eigenvector
			float[] Bentry = new float[N];  // diagonals from Aentry
			float[] Dentry = new float[N];  // diagonals from Aentry
			float[] Zentry = new float[N]; // only auxilary variable
			
			// Core implementation
			Aentry[0][0]= a.m00; Aentry[0][1]= a.m01; 	Aentry[0][2]= a.m02;
			Aentry[1][0]= a.m10; Aentry[1][1]= a.m11; 	Aentry[1][2]= a.m12;
			Aentry[2][0]= a.m20; Aentry[2][1]= a.m21; 	Aentry[2][2]= a.m22;

			// V starts as the identity so that it accumulates the product of every Jacobi
			// rotation; its columns end up as the eigenvectors.
			Ventry[1][1] = Ventry[0][0]= 
			Ventry[2][2] = 1;
			Ventry[1][2] = Ventry[0][1] = 
			Ventry[2][0] = Ventry[2][1] = Ventry[0][2] = 
			Ventry[1][0] = 0;
			
			// some auxilary variables
			int iteration, row, colum, c;
			float sum;
			
			for(c= 0; c < N; c++) {
				// Dentry is the running diagonal and changes at once during a sweep. At the end of
				// each sweep, Bentry plus that sweep's accumulated Zentry shifts resets it.
				Bentry[c]= Dentry[c]= Aentry[c][c];
				Zentry[c]= 0;
			}
			
			// start rotation max_iteration times
			for(iteration= 0; iteration < MAX_ITERATIONS; iteration++) {
				// Convergence requires |a01| + |a02| + |a12| to be exactly zero.
				sum= 0;
				for(row= 0; row < N - 1; row++) {
					for(colum= row + 1; colum < N; colum++) {
						sum+= Math.abs(Aentry[row][colum]);
					}
				}
				
				// if ready jump out
				if(sum == 0) {
					// v and d are written only here. After MAX_ITERATIONS sweeps without
					// convergence they keep their previous contents, and only an error is logged.
					v.set(Ventry[0][0], Ventry[0][1], Ventry[0][2],
						  Ventry[1][0], Ventry[1][1], Ventry[1][2],
						  Ventry[2][0], Ventry[2][1], Ventry[2][2]);
					d.set(Dentry[0], Dentry[1], Dentry[2]);
					return; // we're done
				}
				
				// 0.2f * sum of the off-diagonal elements temporarily only on the first three iterations
				if(iteration < 3) {
					thresh= (0.2f * sum) / (N * N); 
				} else {
					thresh= 0;
				}
				
				// should schedule the calculations
				for(row= 0; row < N-1; row++){
					for(colum= row + 1; colum<N; colum++){
						g= 100.0f * (Math.abs(Aentry[row][colum]));
						//termination condition if the aij <= threshhold condition
						if(iteration > 3 
						 && (Math.abs(Dentry[row]) + g) == Math.abs(Dentry[row])
						 && (Math.abs(Dentry[colum]) + g) == Math.abs(Dentry[colum])){
							Aentry[row][colum]= 0.0f;
						} 
						else if(Math.abs(Aentry[row][colum]) > thresh) {
							h= Dentry[colum] - Dentry[row];
							// When h dwarfs the element, t = a/h avoids squaring a huge theta.
							// Otherwise t is the smaller root of t² + 2θt - 1 = 0, which keeps the
							// rotation angle at or below π/4.
							if((Math.abs(h) + g) == Math.abs(h)) {
								t= Aentry[row][colum] / h;
							} else { 
								theta= 0.5f * h / Aentry[row][colum];
								t= (float) (1.0 / (Math.abs(theta) + Math.sqrt(1.0f + theta * theta)));
								if(theta < 0.0f) t= -t;
							}
							// For [[2,1,0],[1,2,0],[0,0,3]], pair (0,1) has h = 0, so theta = 0, t
							// = 1, cos = sin ≈ 0.707 and tau ≈ 0.414. The diagonals become 1 and
							// 3, V's first two columns become (0.707, -0.707, 0) and (0.707,
							// 0.707, 0), and the next sweep finds sum = 0.
							cosinus= (float) (1.0f / Math.sqrt(1 + (t * t)));
							sinus= t * cosinus;
							tau= sinus/(1.0f + cosinus);
							
							// h is reused as the amount moved between the two diagonals. It must
							// be computed before the rotate loops, because rotate overwrites h.
							h= t * Aentry[row][colum];
							
							// Rotate
							Zentry[row] -= h; 
							Zentry[colum] += h;
							Dentry[row] -= h; 
							Dentry[colum] += h;
							Aentry[row][colum]= 0.0f;
							
							// The three loops cover the remaining upper-triangle entries of rows
							// and columns row and colum, split by whether c lies before row,
							// between the two, or after colum; every index pair has its first
							// index smaller. V then has its whole columns row and colum rotated.
							for(c= 0; c <= row - 1; c++) {
								rotate(Aentry, c, row, c, colum);
							}
							for (c= row + 1; c <= colum - 1; c++) {
								rotate(Aentry, row, c, c, colum);
							}
							for (c= colum + 1; c < N; c++) {
								rotate(Aentry, row, c, colum, c);
							}
							for (c= 0; c < N; c++) {
								rotate(Ventry, c, row, c, colum);
							}
						}
					}
				}
				for(c= 0; c < N; c++){
					Bentry[c]+= Zentry[c];
					Dentry[c]= Bentry[c];
					Zentry[c]= 0.0f;
				}
			}
			com.milaren.util.geometry.Matrix3f.logger.error("solve: To many iterations");			
		}
		
		/**
		 * Applies the current rotation to the entries [i][j] and [k][l].
		 * @param Mentry The matrix entries to rotate
		 */
		private void rotate(float[][] Mentry, int i, int j, int k, int l) {
			// Since s² = (1 - c)(1 + c) and tau = s/(1 + c), these lines equal c·g - s·h and c·h +
			// s·g.
			g= Mentry[i][j];
			h= Mentry[k][l];
			
			Mentry[i][j]= g - sinus * (h + g * tau);
			Mentry[k][l]= h + sinus * (g - h * tau);
		}
	}
	
	/**
	 * D receives the eigenvalues and V's columns the matching eigenvectors, in the order the
	 * rotations leave them, not sorted.
	 */
	public void eigen(Matrix3f V, Vector3f D) {
		EigenSystem esystem= new EigenSystem();
		esystem.solve(this, V, D);
	}	
}
