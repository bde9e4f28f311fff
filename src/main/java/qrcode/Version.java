/*
 * Holds a fixed table of 30 symbol versions and looks a version up by its exact dimensions. Each
 * version has a height and width, two cell counts and an error-correction layout. Versions 1 to 24
 * are square and 25 to 30 are rectangular. Each constructor call derives totalCodewords from its
 * ECBlocks, so the table and its totals are built once when the class initialises.
 */
package qrcode;

import com.google.zxing.FormatException;

public final class Version {

    private final int versionNumber;

    private final int height;

    private final int width;

    private final int verticalCells;

    private final int horizontalCells;

    /**
     * Error-correction codeword count per block, plus one or two groups of blocks.
     */
    private final ECBlocks ecBlocks;

    /**
     * The sum over all groups of count times (data codewords + EC codewords per block).
     */
    private final int totalCodewords;

    /**
     * Version 24 has 62 EC codewords per block, 8 blocks of 156 data and 2 of 155, so the total is
     * 8 × 218 + 2 × 217 = 2178; version 1 gives 1 × (3 + 5) = 8.
     */
    private Version(int versionNumber, int height, int width, int verticalCells, int horizontalCells,
            ECBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.height = height;
        this.width = width;
        this.verticalCells = verticalCells;
        this.horizontalCells = horizontalCells;
        this.ecBlocks = ecBlocks;

        int ecCodewords = ecBlocks.getEcCodewordsPerBlock();
        int total = 0;
        ECBlock[] ecBlockArr = ecBlocks.getBlocks();
        for (ECBlock ecBlock : ecBlockArr) {
            total += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecCodewords);
        }
        totalCodewords = total;
    }

    /**
     * An odd height or width is rejected before the search. Order matters: 8 by 18 finds version
     * 25, while 18 by 8 matches nothing and throws FormatException, as does any even size missing
     * from the table, such as 28 by 28.
     */
    public static Version forDimensions(int height, int width) throws FormatException {
        if ((height & 1) != 0 || (width & 1) != 0) {
            throw FormatException.getFormatInstance();
        }
        for (Version version : VERSIONS) {
            if (version.height == height && version.width == width) {
                return version;
            }
        }
        throw FormatException.getFormatInstance();
    }

    ECBlocks getEcBlocks() {
        return ecBlocks;
    }

    private static final Version[] VERSIONS = buildVersions();

    private static Version[] buildVersions() {
        // Arguments are version number, height, width, vertical cells, horizontal cells and EC
        // layout. For example, version 15 has 2 blocks of 102 data codewords with 42 EC codewords
        // each, 288 codewords in total.
        return new Version[] {
                new Version(1, 10, 10, 8, 8, new ECBlocks(5, new ECBlock(1, 3))),
                new Version(2, 12, 12, 10, 10, new ECBlocks(7, new ECBlock(1, 5))),
                new Version(3, 14, 14, 12, 12, new ECBlocks(10, new ECBlock(1, 8))),
                new Version(4, 16, 16, 14, 14, new ECBlocks(12, new ECBlock(1, 12))),
                new Version(5, 18, 18, 16, 16, new ECBlocks(14, new ECBlock(1, 18))),
                new Version(6, 20, 20, 18, 18, new ECBlocks(18, new ECBlock(1, 22))),
                new Version(7, 22, 22, 20, 20, new ECBlocks(20, new ECBlock(1, 30))),
                new Version(8, 24, 24, 22, 22, new ECBlocks(24, new ECBlock(1, 36))),
                new Version(9, 26, 26, 24, 24, new ECBlocks(28, new ECBlock(1, 44))),
                new Version(10, 32, 32, 14, 14, new ECBlocks(36, new ECBlock(1, 62))),
                new Version(11, 36, 36, 16, 16, new ECBlocks(42, new ECBlock(1, 86))),
                new Version(12, 40, 40, 18, 18, new ECBlocks(48, new ECBlock(1, 114))),
                new Version(13, 44, 44, 20, 20, new ECBlocks(56, new ECBlock(1, 144))),
                new Version(14, 48, 48, 22, 22, new ECBlocks(68, new ECBlock(1, 174))),
                new Version(15, 52, 52, 24, 24, new ECBlocks(42, new ECBlock(2, 102))),
                new Version(16, 64, 64, 14, 14, new ECBlocks(56, new ECBlock(2, 140))),
                new Version(17, 72, 72, 16, 16, new ECBlocks(36, new ECBlock(4, 92))),
                new Version(18, 80, 80, 18, 18, new ECBlocks(48, new ECBlock(4, 114))),
                new Version(19, 88, 88, 20, 20, new ECBlocks(56, new ECBlock(4, 144))),
                new Version(20, 96, 96, 22, 22, new ECBlocks(68, new ECBlock(4, 174))),
                new Version(21, 104, 104, 24, 24, new ECBlocks(56, new ECBlock(6, 136))),
                new Version(22, 120, 120, 18, 18, new ECBlocks(68, new ECBlock(6, 175))),
                new Version(23, 132, 132, 20, 20, new ECBlocks(62, new ECBlock(8, 163))),
                new Version(24, 144, 144, 22, 22, new ECBlocks(62, new ECBlock(8, 156), new ECBlock(2, 155))),

                new Version(25, 8, 18, 6, 16, new ECBlocks(7, new ECBlock(1, 5))),
                new Version(26, 8, 32, 6, 14, new ECBlocks(11, new ECBlock(1, 10))),
                new Version(27, 12, 26, 10, 24, new ECBlocks(14, new ECBlock(1, 16))),
                new Version(28, 12, 36, 10, 16, new ECBlocks(18, new ECBlock(1, 22))),
                new Version(29, 16, 36, 14, 16, new ECBlocks(24, new ECBlock(1, 32))),
                new Version(30, 16, 48, 14, 22, new ECBlocks(28, new ECBlock(1, 49))),

        };

    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getVerticalCells() {
        return verticalCells;
    }

    public int getTotalCodewords() {
        return totalCodewords;
    }

    public int getHorizontalCells() {
        return horizontalCells;
    }

    @Override
    public String toString() {
        // Gives only the version number, for example 24.
        return String.valueOf(versionNumber);
    }

    /**
     * One group of identical blocks: how many there are and how many data codewords each holds.
     */
    static final class ECBlock {
        private final int count;

        private final int dataCodewords;

        private ECBlock(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }

        int getCount() {
            return count;
        }

        int getDataCodewords() {
            return dataCodewords;
        }
    }

    /**
     * The EC codeword count applies to every block in every group. Only one-group and two-group
     * layouts can be built, and the table uses two groups only for version 24.
     */
    static final class ECBlocks {
        private final int ecCodewordsPerBlock;

        private final ECBlock[] blocks;

        private ECBlocks(int ecCodewordsPerBlock, ECBlock ecBlock) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blocks = new ECBlock[] { ecBlock };
        }

        private ECBlocks(int ecCodewordsPerBlock, ECBlock ecBlock1, ECBlock ecBlock2 ) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blocks = new ECBlock[] { ecBlock1, ecBlock2 };
        }

        int getEcCodewordsPerBlock() {
            return ecCodewordsPerBlock;
        }

        ECBlock[] getBlocks() {
            return blocks;
        }
    }
}
