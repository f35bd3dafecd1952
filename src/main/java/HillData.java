/**
 * Per-hill constants for four hills. Paired tables hold two values per hill, at 2*index and
 * 2*index+1. Single tables hold one value per hill, and landingTable holds eight, as four low/high
 * pairs. Most values are fixed-point with 10 fractional bits.
 */
final class HillData {
	
	/**
	 * count() comes from this array, so every table needs entries for each name.
	 */
	private static final String[] names = new String[] { "VILLACH", "ZAKOPANE", "FALUN", "PLANICA" };
	private static final int[] pointsLow = new int[] { 30<<10, 40<<10, 30<<10, 40<<10, 30<<10, 40<<10, 30<<10, 40<<10 };
	private static final int[] pointsHigh = new int[] { 608<<10, 384<<10, 672<<10, 416<<10, 672<<10, 416<<10, 736<<10, 448<<10 };
	private static final int[] zoneLow = new int[] { 30<<10, 145<<10, 30<<10, 169<<10, 30<<10, 169<<10, 30<<10, 204<<10 };
	private static final int[] zoneMid = new int[] { 150<<10, 179<<10, 179<<10, 211<<10 };
	private static final int[] zoneHigh = new int[] { 137<<10, 187<<10, 169<<10, 219<<10, 169<<10, 219<<10, 204<<10, 251<<10 };
	private static final int[] mixMid = new int[] { 169<<10, 201<<10, 201<<10, 233<<10 };
	private static final int[] mixHigh = new int[] { 300<<10, 364<<10, 364<<10, 396<<10 };
	private static final int[] paddings = new int[] { 96, 96, 96, 96 };
	private static final int[] distances = new int[] { 203<<10, 473<<10, 235<<10, 569<<10, 235<<10, 569<<10, 267<<10, 601<<10 };
	private static final int[] distancesMid = new int[] { 60<<10, 120<<10, 90<<10, 180<<10 };
	private static final int[] distancesEnd = new int[] { 402<<10, 466<<10, 466<<10, 498<<10 };
	private static final int[] landingTable = new int[] {
		12, 47, 11, 36, 11, 37, 11, 38,
		12, 45, 11, 39, 11, 40, 11, 41,
		12, 46, 11, 39, 11, 40, 11, 41,
		12, 47, 11, 42, 11, 43, 11, 44 };
	
	public static final int count() {
		return names.length;
	}
	
	/**
	 * Returns a new object on every call, so compare hills by getIndex, not by identity.
	 */
	public static final HillData forIndex(final int index) {
		return new HillData(index);
	}
	
	private final int index;
	
	private HillData(int index) {
		this.index = index;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final String getName() {
		return names[index];
	}
	
	public final int getRecordDistance() {
		return SkiJumpMidlet.getHighScore(this, 0);
	}
	
	public final String getRecordHolder() {
		return SkiJumpMidlet.getHighScoreName(this, 0);
	}

	/**
	 * The A getters read pointsHigh and the B getters read pointsLow.
	 */
	public final int getLowA() {
		return pointsHigh[2*index];
	}

	public final int getHighA() {
		return pointsHigh[2*index + 1];
	}

	public final int getLowB() {
		return pointsLow[2*index];
	}

	public final int getHighB() {
		return pointsLow[2*index + 1];
	}

	public final int getLowC() {
		return zoneLow[2*index];
	}

	public final int getHighC() {
		return zoneLow[2*index + 1];
	}

	public final int getLowD() {
		return zoneHigh[2*index];
	}

	public final int getHighD() {
		return zoneHigh[2*index + 1];
	}

	public final int getMidE() {
		return zoneMid[index];
	}

	public final int getLowF() {
		return distances[2*index];
	}

	public final int getHighF() {
		return distances[2*index + 1];
	}

	public final int getMidF() {
		return mixMid[index];
	}

	public final int getMidG() {
		return distancesMid[index];
	}

	public final int getHighG() {
		return mixHigh[index];
	}

	public final int getValueH() {
		return distancesEnd[index];
	}

	public final int getValueI() {
		return paddings[index];
	}
	
	/**
	 * i runs 0..3. For hill 1 and i 2, landingTable[12] is 11 and landingTable[13] is 40.
	 */
	public final int getBoundLow(int i) {
		return landingTable[i * 2 + index * 8];
	}
	
	public final int getBoundHigh(int i) {
		return landingTable[i * 2 + 1 + index * 8];
	}

	/**
	 * Piecewise in distance: HighB up to LowC, then linear to MidE at HighC, then MidE until
	 * HighD, then MidF until LowF, then linear to HighG at HighF, and HighG beyond that.
	 */
	public final int interpolatePoints(final int distance) {
		if (distance <= getLowC()) {
			return getHighB();
		} else if (distance <= getHighC()) {
			// The long cast is needed because for hill 0 the product reaches (115 << 10) * (110 <<
			// 10), about 1.3e10. Halfway, at 87.5 << 10, the result is 95 << 10.
			return (int) (getHighB() + (long) (distance - this.getLowC()) * (getMidE() - getHighB()) / (getHighC() - this.getLowC()));
		} else if (distance <= getHighD()) {
			return getMidE();
		} else if (distance <= getLowF()) {
			return getMidF();
		} else if (distance <= getHighF()) {
			return (int) (getMidF() + (long) (distance - this.getLowF()) * (getHighG() - getMidF()) / (getHighF() - this.getLowF()));
		} else {
			return getHighG();
		}
	}
	
	/**
	 * Uses the same boundaries as interpolatePoints; only the codes 0, 1, 3, 4, 9, 10 and 11 are
	 * returned.
	 */
	public final int zoneAt(final int distance, final boolean perfect) {
		if (distance <= this.getLowC()) {
			return 0;
		} else if (distance <= this.getHighC()) {
			return 1;
		} else if (distance <= this.getHighD()) {
			return 3;
		} else if (distance <= this.getLowF()) {
			return 4;
		} else if (distance <= this.getHighF()) {
			if (perfect) {
				return 9;
			} else {
				return 10;
			}
		} else {
			return 11;
		}
	}

}
