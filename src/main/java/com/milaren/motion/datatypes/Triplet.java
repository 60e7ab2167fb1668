/*
 * Holds an immutable, value-compared triple of integer indices, so it can serve as a hash key; the
 * constructor limits each index to at most 1023 so each fits the ten bits the hash gives it.
 */
package com.milaren.motion.datatypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Simple class for defining a uniqe Triplet (Index1,Index2,Index3).
 */
public final class Triplet
{
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.motion.datatypes.Triplet");
	public final int alpha;
	public final int beta;
	public final int gamma;

	// Default constructor
	public Triplet()
	{
		this.alpha = -1;
		this.beta = -1;
		this.gamma = -1;
	}

	// Constructor with parameters
	public Triplet(int alpha, int beta, int gamma)
	{
		// If any index exceeds 1023, all three become -1, the same as the default constructor.
		if (alpha > 1023 || beta > 1023 || gamma > 1023)
		{
			logger.error("set: A triplet sub-index was out of range");
			gamma = -1;
			beta = -1;
			alpha = -1;
		}
			this.alpha = alpha;
			this.beta = beta;
			this.gamma = gamma;

	}

	@Override
	public final String toString()
	{
		return "(" + this.alpha + "," + this.beta + "," + this.gamma + ")";
	}

	@Override
	public final int hashCode()
	{
		// Alpha goes in bits 0-9, beta in 10-19 and gamma in 20-29, so (1,2,3) gives 3<<20 | 2<<10
		// | 1 = 3147777; -1 masks to 1023.
		return ((this.gamma & 0x3ff) << 20) | ((this.beta & 0x3ff) << 10) | (this.alpha & 0x3ff);
	}

	@Override
	public final boolean equals(Object triplet)
	{
		return (triplet instanceof Triplet) && (this.alpha == ((Triplet) (triplet)).alpha)
				&& (this.beta == ((Triplet) (triplet)).beta) && (this.gamma == ((Triplet) (triplet)).gamma);
	}
}
