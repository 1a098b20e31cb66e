/*
 * Data Matrix ECC 200 symbol sizes: each symbol's rows and columns and the size of its data
 * regions (the symbol less the finder and timing patterns around each region). The 24 square
 * and 6 rectangular sizes of ISO/IEC 16022, then the 18 rectangular extensions (DMRE) of
 * ISO/IEC 21471.
 */
package datamatrix;

public final class SymbolVersion {
    /**
     * There are 48 entries: 24 square sizes in rising order, then 6 rectangular, then 18 DMRE
     * sizes. The number of regions per side is the symbol size divided by (region size + 2). For
     * example, 32x32 with 14x14 regions gives 32/16 = 2, so 2x2 regions and a 28x28 data matrix.
     * 8x32 with 6x14 gives 1 row of 2 regions.
     */
    public static final SymbolVersion[] VERSIONS = {
            // square
            new SymbolVersion(10, 10, 8, 8), new SymbolVersion(12, 12, 10, 10),
            new SymbolVersion(14, 14, 12, 12), new SymbolVersion(16, 16, 14, 14),
            new SymbolVersion(18, 18, 16, 16), new SymbolVersion(20, 20, 18, 18),
            new SymbolVersion(22, 22, 20, 20), new SymbolVersion(24, 24, 22, 22),
            new SymbolVersion(26, 26, 24, 24), new SymbolVersion(32, 32, 14, 14),
            new SymbolVersion(36, 36, 16, 16), new SymbolVersion(40, 40, 18, 18),
            new SymbolVersion(44, 44, 20, 20), new SymbolVersion(48, 48, 22, 22),
            new SymbolVersion(52, 52, 24, 24), new SymbolVersion(64, 64, 14, 14),
            new SymbolVersion(72, 72, 16, 16), new SymbolVersion(80, 80, 18, 18),
            new SymbolVersion(88, 88, 20, 20), new SymbolVersion(96, 96, 22, 22),
            new SymbolVersion(104, 104, 24, 24), new SymbolVersion(120, 120, 18, 18),
            new SymbolVersion(132, 132, 20, 20), new SymbolVersion(144, 144, 22, 22),
            // rectangular
            new SymbolVersion(8, 18, 6, 16), new SymbolVersion(8, 32, 6, 14),
            new SymbolVersion(12, 26, 10, 24), new SymbolVersion(12, 36, 10, 16),
            new SymbolVersion(16, 36, 14, 16), new SymbolVersion(16, 48, 14, 22),
            // rectangular extensions (DMRE)
            new SymbolVersion(8, 48, 6, 22), new SymbolVersion(8, 64, 6, 14),
            new SymbolVersion(8, 80, 6, 18), new SymbolVersion(8, 96, 6, 22),
            new SymbolVersion(8, 120, 6, 18), new SymbolVersion(8, 144, 6, 22),
            new SymbolVersion(12, 64, 10, 14), new SymbolVersion(12, 88, 10, 20),
            new SymbolVersion(16, 64, 14, 14), new SymbolVersion(20, 36, 18, 16),
            new SymbolVersion(20, 44, 18, 20), new SymbolVersion(20, 64, 18, 14),
            new SymbolVersion(22, 48, 20, 22), new SymbolVersion(24, 48, 22, 22),
            new SymbolVersion(24, 64, 22, 14), new SymbolVersion(26, 40, 24, 18),
            new SymbolVersion(26, 48, 24, 22), new SymbolVersion(26, 64, 24, 14),
    };

    /**
     * These totals include the finder and timing patterns around every region, e.g. 144 for the
     * largest square symbol, which holds 6x6 regions of 22.
     */
    public final int symbolSizeRows;
    public final int symbolSizeColumns;
    /**
     * Rows of one region's data area only. Two module rows per region are left for the patterns,
     * e.g. 24 - 2 = 22 for 26x26.
     */
    public final int dataRegionSizeRows;
    public final int dataRegionSizeColumns;

    /**
     * The values are stored as given, with no check that the symbol size is a multiple of region
     * size plus 2.
     */
    public SymbolVersion(int symbolSizeRows, int symbolSizeColumns, int dataRegionSizeRows, int dataRegionSizeColumns) {
        this.symbolSizeRows = symbolSizeRows;
        this.symbolSizeColumns = symbolSizeColumns;
        this.dataRegionSizeRows = dataRegionSizeRows;
        this.dataRegionSizeColumns = dataRegionSizeColumns;
    }
}
