/**
 * Per-hill constants for four hills. Paired tables hold two values per hill, at 2*index and
 * 2*index+1. Single tables hold one value per hill, and layers holds eight, as four tileset/map
 * pairs. Most values are fixed-point with 10 fractional bits.
 */
final class HillData {
	
	/**
	 * count() comes from this array, so every table needs entries for each name.
	 */
	private static final String[] names = new String[] { "VILLACH", "ZAKOPANE", "FALUN", "PLANICA" };
	private static final int[] starts = new int[] { 30<<10, 40<<10, 30<<10, 40<<10, 30<<10, 40<<10, 30<<10, 40<<10 };
	private static final int[] mapSizes = new int[] { 608<<10, 384<<10, 672<<10, 416<<10, 672<<10, 416<<10, 736<<10, 448<<10 };
	private static final int[] inruns = new int[] { 30<<10, 145<<10, 30<<10, 169<<10, 30<<10, 169<<10, 30<<10, 204<<10 };
	private static final int[] tableHeights = new int[] { 150<<10, 179<<10, 179<<10, 211<<10 };
	private static final int[] takeoffZones = new int[] { 137<<10, 187<<10, 169<<10, 219<<10, 169<<10, 219<<10, 204<<10, 251<<10 };
	private static final int[] knollHeights = new int[] { 169<<10, 201<<10, 201<<10, 233<<10 };
	private static final int[] outrunHeights = new int[] { 300<<10, 364<<10, 364<<10, 396<<10 };
	private static final int[] takeoffAngles = new int[] { 96, 96, 96, 96 };
	private static final int[] landingSlopes = new int[] { 203<<10, 473<<10, 235<<10, 569<<10, 235<<10, 569<<10, 267<<10, 601<<10 };
	private static final int[] kPoints = new int[] { 60<<10, 120<<10, 90<<10, 180<<10 };
	private static final int[] kPointPositions = new int[] { 402<<10, 466<<10, 466<<10, 498<<10 };
	private static final int[] layers = new int[] {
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
	 * Width and height of the hill's tile map.
	 */
	public final int getMapWidth() {
		return mapSizes[2*index];
	}

	public final int getMapHeight() {
		return mapSizes[2*index + 1];
	}

	public final int getStartX() {
		return starts[2*index];
	}

	public final int getStartY() {
		return starts[2*index + 1];
	}

	public final int getInrunTopX() {
		return inruns[2*index];
	}

	public final int getInrunBottomX() {
		return inruns[2*index + 1];
	}

	public final int getTakeoffStartX() {
		return takeoffZones[2*index];
	}

	public final int getTakeoffEdgeX() {
		return takeoffZones[2*index + 1];
	}

	public final int getTableY() {
		return tableHeights[index];
	}

	public final int getLandingStartX() {
		return landingSlopes[2*index];
	}

	public final int getLandingEndX() {
		return landingSlopes[2*index + 1];
	}

	public final int getKnollY() {
		return knollHeights[index];
	}

	public final int getKPoint() {
		return kPoints[index];
	}

	public final int getOutrunY() {
		return outrunHeights[index];
	}

	public final int getKPointX() {
		return kPointPositions[index];
	}

	public final int getTakeoffAngle() {
		return takeoffAngles[index];
	}
	
	/**
	 * i runs 0..3. For hill 1 and i 2, layers[12] is 11 and layers[13] is 40.
	 */
	public final int getLayerTileset(int i) {
		return layers[i * 2 + index * 8];
	}
	
	public final int getLayerMap(int i) {
		return layers[i * 2 + 1 + index * 8];
	}

	/**
	 * Piecewise in x: the start height to the in-run's top, linear to the table at its bottom, the
	 * table to the take-off edge, the knoll to the landing slope, linear down it, then the out-run.
	 */
	public final int getSurfaceY(final int distance) {
		if (distance <= getInrunTopX()) {
			return getStartY();
		} else if (distance <= getInrunBottomX()) {
			// The long cast is needed because for hill 0 the product reaches (115 << 10) * (110 <<
			// 10), about 1.3e10. Halfway, at 87.5 << 10, the result is 95 << 10.
			return (int) (getStartY() + (long) (distance - this.getInrunTopX()) * (getTableY() - getStartY()) / (getInrunBottomX() - this.getInrunTopX()));
		} else if (distance <= getTakeoffEdgeX()) {
			return getTableY();
		} else if (distance <= getLandingStartX()) {
			return getKnollY();
		} else if (distance <= getLandingEndX()) {
			return (int) (getKnollY() + (long) (distance - this.getLandingStartX()) * (getOutrunY() - getKnollY()) / (getLandingEndX() - this.getLandingStartX()));
		} else {
			return getOutrunY();
		}
	}
	
	/**
	 * Uses the same boundaries as getSurfaceY; only the codes 0, 1, 3, 4, 9, 10 and 11 are
	 * returned.
	 */
	public final int zoneAt(final int distance, final boolean perfect) {
		if (distance <= this.getInrunTopX()) {
			return 0;
		} else if (distance <= this.getInrunBottomX()) {
			return 1;
		} else if (distance <= this.getTakeoffEdgeX()) {
			return 3;
		} else if (distance <= this.getLandingStartX()) {
			return 4;
		} else if (distance <= this.getLandingEndX()) {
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
