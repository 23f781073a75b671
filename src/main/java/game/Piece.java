/*
 * Describes a piece by kind, owner variant and fixed per-kind numbers, and decides whether a piece
 * can repair or be captured by a unit. Pieces are built only through the two create factories.
 * They choose defense, repair amount, the repairTypes mask and five values for each kind 0 to 13,
 * and return null for any other kind. For the ownable kinds 0 to 4, the side is encoded in the
 * variant id. canRepair, canCapture and getSpriteFrame compare it against ownerVariants using the
 * unit's player flag.
 */
package game;

public class Piece
{
    /**
     * True only for pieces made by the create overload that takes a stats array; the variant-only
     * overload leaves it false and stats null.
     */
    public boolean hasStats;
    private int[] stats;
    /**
     * Slot passed to create; set only by the stats-array constructor.
     */
    private int slot;
    private int mode;
    private int phase;
    public int kind;
    public int defense;
    public int repair;
    public int repairTypes;
    /**
     * Always length 5, filled from the last five constructor arguments; for example kind 9 gets 1,
     * 3, 2, 1, 0.
     */
    public int values[];
    /**
     * Owner-specific id; for kinds 0 to 4 it must equal one of the three ownerVariants entries of
     * its row for repair or capture to apply.
     */
    public int variant;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    // Variant ids per kind; column 0 is the player's, column 1 neutral, column 2 the enemy's
    private static final int ownerVariants[][] = 
    {
        {
            98, 97, 99
        }, {
            101, 100, 102
        }, {
            104, 103, 105
        }, {
            28, 27, 29
        }, {
            31, 30, 32
        }
    };
    /**
     * Maps a kind to a tier; several kinds share one, for example kinds 1 to 4 all give tier 1.
     */
    public static final int tierByKind[] = 
    {
        0, 1, 1, 1, 1, 2, 2, 3, 4, 5, 
        6, 7, 7, 5, 8
    };

    /**
     * Takes the variant from pieceStats[0], so the array needs at least one element. The array
     * itself is kept as stats rather than copied.
     */
    private Piece(int kind, int pieceStats[], int slot, int defense, int repair, int repairTypes, int value0, int value1, int value2, int value3, int value4)
    {
        this(kind, pieceStats[0], defense, repair, repairTypes, value0, value1, value2, value3, value4);
        stats = pieceStats;
        this.slot = slot;
        hasStats = true;
    }

    private Piece(int kind, int variant, int defense, int repair, int repairTypes, int value0, int value1, int value2, int value3, int value4)
    {
        this.kind = kind;
        this.variant = variant;
        this.defense = defense;
        this.repair = repair;
        this.repairTypes = repairTypes;
        // A new five-slot array per piece, so changing one piece's values leaves other pieces
        // untouched.
        values = new int[5];
        values[0] = value0;
        values[1] = value1;
        values[2] = value2;
        values[3] = value3;
        values[4] = value4;
    }

    public void update()
    {
    }

    /**
     * Example: kind 2 with variant 104 and a player unit of type 4 at 60 hit points passes,
     * because 504 has bit 4 (16) set.
     */
    public static boolean canRepair(Piece piece, GameLevel unit)
    {
        // A piece repairs only if its kind indexes ownerVariants (0 to 4) and its variant is the
        // column of the unit's side. The unit's hitPoints must also be under 100, and the piece's
        // repairTypes bit for unit.type must be set.
        return piece.kind >= 0 && piece.kind < ownerVariants.length && (unit.player && ownerVariants[piece.kind][0] == piece.variant || !unit.player && ownerVariants[piece.kind][2] == piece.variant) && unit.hitPoints < 100 && (piece.repairTypes & 1 << unit.type) != 0;
    }

    /**
     * Example: for kind 3 an enemy unit can take variant 28 or 27 but not its own 29.
     */
    public static boolean canCapture(Piece piece, GameLevel unit)
    {
        // A neutral building (column 1) or one of the other side can be taken over. Kinds 5 and
        // up always return false.
        if(piece.kind >= 0 && piece.kind < ownerVariants.length)
            if(unit.player && (ownerVariants[piece.kind][1] == piece.variant || ownerVariants[piece.kind][2] == piece.variant))
                return true;
            else
            if(!unit.player && (ownerVariants[piece.kind][1] == piece.variant || ownerVariants[piece.kind][0] == piece.variant))
                return true;
        return false;
    }

    /**
     * Builds a piece tied to a stats array and slot. An unknown kind matches no case and returns
     * null, so callers must check the result.
     */
    public static Piece create(int kind, int pieceStats[], int slot)
    {
        Piece piece = null;
        switch(kind)
        {
        case 0:
            // repairTypes is a bit mask over unit types, tested in canRepair as 1 << unit.type. For
            // example, 7 sets bits 0 to 2, 504 sets bits 3 to 8, 512 sets bit 9, and 3072 sets
            // bits 10 and 11.
            piece = new Piece(kind, pieceStats, slot, 25, 5, 7, 1, 1, 1, 2, 0);
            break;

        case 1:
            piece = new Piece(kind, pieceStats, slot, 15, 3, 7, 1, 1, 2, 1, 0);
            break;

        case 2:
            piece = new Piece(kind, pieceStats, slot, 20, 4, 504, 1, 1, 1, 1, 0);
            break;

        case 3:
            piece = new Piece(kind, pieceStats, slot, 10, 5, 512, 1, 1, 1, 1, 0);
            break;

        case 4:
            piece = new Piece(kind, pieceStats, slot, 15, 3, 3072, 1, 1, 1, 1, 1);
            break;

        case 5:
            // Zero repairTypes means canRepair always returns false for this piece.
            piece = new Piece(kind, pieceStats, slot, 0, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 6:
            piece = new Piece(kind, pieceStats, slot, 0, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 7:
            piece = new Piece(kind, pieceStats, slot, 5, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 8:
            piece = new Piece(kind, pieceStats, slot, 0, 0, 0, 2, 0, 0, 1, 0);
            break;

        case 9:
            piece = new Piece(kind, pieceStats, slot, 10, 0, 0, 1, 3, 2, 1, 0);
            break;

        case 10:
            piece = new Piece(kind, pieceStats, slot, 20, 0, 0, 2, 0, 0, 1, 0);
            break;

        case 11:
            piece = new Piece(kind, pieceStats, slot, 0, 0, 0, 0, 0, 0, 1, 1);
            break;

        case 12:
            piece = new Piece(kind, pieceStats, slot, 15, 0, 0, 0, 0, 0, 1, 2);
            break;

        case 13:
            piece = new Piece(kind, pieceStats, slot, 5, 0, 0, 1, 2, 1, 1, 0);
            break;
        }
        return piece;
    }

    /**
     * Uses the same per-kind defense, repair and repairTypes as the other create, but takes the
     * variant directly and records no stats or slot, so hasStats stays false.
     */
    public static Piece create(int kind, int variant)
    {
        Piece piece = null;
        switch(kind)
        {
        case 0:
            piece = new Piece(kind, variant, 25, 5, 7, 1, 1, 1, 2, 0);
            break;

        case 1:
            piece = new Piece(kind, variant, 15, 3, 7, 1, 1, 2, 1, 0);
            break;

        case 2:
            piece = new Piece(kind, variant, 20, 4, 504, 1, 1, 1, 1, 0);
            break;

        case 3:
            piece = new Piece(kind, variant, 10, 5, 512, 1, 1, 1, 1, 0);
            break;

        case 4:
            piece = new Piece(kind, variant, 15, 3, 3072, 1, 1, 1, 1, 0);
            break;

        case 5:
            piece = new Piece(kind, variant, 0, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 6:
            piece = new Piece(kind, variant, 0, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 7:
            piece = new Piece(kind, variant, 5, 0, 0, 1, 1, 1, 1, 0);
            break;

        case 8:
            piece = new Piece(kind, variant, 0, 0, 0, 2, 0, 0, 1, 0);
            break;

        case 9:
            piece = new Piece(kind, variant, 10, 0, 0, 1, 3, 2, 1, 0);
            break;

        case 10:
            piece = new Piece(kind, variant, 20, 0, 0, 2, 0, 0, 1, 0);
            break;

        case 11:
            piece = new Piece(kind, variant, 0, 0, 0, 0, 0, 0, 1, 1);
            break;

        case 12:
            piece = new Piece(kind, variant, 15, 0, 0, 0, 0, 0, 1, 2);
            break;

        case 13:
            piece = new Piece(kind, variant, 5, 0, 0, 1, 2, 1, 1, 0);
            break;
        }
        return piece;
    }

    /**
     * There is no bounds check, so a kind of 5 or more throws ArrayIndexOutOfBoundsException.
     * Example: kind 0 for a player's unit gives 98 + 1 = 99.
     */
    public static int getSpriteFrame(Piece piece, GameLevel unit)
    {
        // The piece's own variant is not read, so the frame depends only on its kind and the
        // unit's side.
        if(unit.player)
            return ownerVariants[piece.kind][0] + 1;
        else
            return ownerVariants[piece.kind][2] + 1;
    }
}
