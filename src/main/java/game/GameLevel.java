/*
 * Builds per-type stat records for game entities and answers lookups in a fixed table of weighted
 * transitions between type codes. The static factory create takes a type constant from 0 to 11,
 * fills movement, armor, repeat/count, limit, mask and the three weights for that type, and gives
 * every instance 100 hit points and active set to true. The static findTransition scans the
 * transitions table for an ordered pair of codes and returns the value stored for it. The other
 * fields (moved, next, player) are not changed after create returns.
 */
package game;

public class GameLevel
{
    public static final int KIND_0 = 0;
    public static final int KIND_6 = 6;
    public static final int KIND_1 = 1;
    public static final int TYPE_ANTI_AIR = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_2E = 2;
    public static final int KIND_0M = 0;
    public static final int KIND_1O = 1;
    public static final int KIND_3Z = 3;
    public static final int KIND_4P = 4;
    public static final int TYPE_MACHINE_GUN = 2;
    public static final int TYPE_ANTI_TANK = 1;
    public static final int TYPE_INFANTRY = 0;
    public static final int TYPE_HOWITZER = 3;
    public static final int TYPE_FIGHTER = 9;
    public static final int KIND_12 = 12;
    public static final int TYPE_DESTROYER = 10;
    public static final int KIND_2W = 2;
    public static final int KIND_4U = 4;
    public static final int KIND_0B = 0;
    public static final int TYPE_BATTLESHIP = 11;
    public static final int TYPE_HEAVY_TANK = 8;
    public static final int TYPE_MEDIUM_TANK = 7;
    public static final int TYPE_ARMORED_CAR = 5;
    public static final int KIND_1O_UNUSED = 1;
    public static final int TYPE_LIGHT_TANK = 6;
    /**
     * code, armor and limit are set per type by create; a type outside 0 to 11 leaves them at 0.
     */
    int code;
    int armor;
    int limit;
	 /**
	  * Each row is {from, to, value}, and the pair is ordered: findTransition(9, 7) returns 40,
	  * but findTransition(7, 9) returns 0 because no row starts 7, 9. No pair occurs twice, so row
	  * order never changes a result.
	  */
	 public static final int[][] transitions = {
		 {1, 7, 40},
		 {1, 8, 40},
		 {5, 0, 40},
		 {5, 1, 30},
		 {5, 2, 50},
		 {4, 9, 50},
		 {4, 5, 50},
		 {2, 6, 30},
		 {7, 4, 30},
		 {3, 11, 40},
		 {9, 3, 20},
		 {9, 4, 30},
		 {9, 7, 40},
		 {9, 8, 40},
		 {10, 11, 30}
	 };
    boolean moved;
    boolean active;
    /**
     * Reference to another GameLevel; create leaves it null.
     */
    GameLevel next;
    /**
     * count and repeat are 1 for most types; only the howitzer (repeat 2, count 4) and the
     * battleship (repeat 3, count 6) set them higher.
     */
    int count;
    int repeat;
    boolean player;
    boolean special;
    int movePoints;
    int moveClass;
    int type;
    /**
     * Read as bits: 511 sets bits 0 to 8, 1023 sets bits 0 to 9, 4095 sets bits 0 to 11, and 3583
     * sets bits 0 to 11 except bit 9.
     */
    int mask;
	/**
	 * create fills indices 0 to 2; the 1-1, 2-1 and 3-1 forms in create evaluate to exactly those
	 * indices.
	 */
	int[] weights = new int[3];
	int hitPoints;
    /**
     * Private, so instances come only from create and always get its common defaults.
     */
    private GameLevel(){
		 super();
	 }

    /**
     * This factory fills a level from its type. Types outside 0 to 11 skip the switch and keep
     * only type, player, hitPoints=100, active=true and zeroed fields. Types 3 and 11 alone set
     * special and use repeat/count above 1.
     */
    public static GameLevel create(int entityType, boolean player)
    {
        GameLevel level = new GameLevel();
        level.type = entityType;
        level.player = player;
        // These defaults are written before the switch, so they hold even for an unknown type that
        // falls to default.
        level.hitPoints = 100;
        level.active = true;
        switch( entityType )
        {
        case TYPE_INFANTRY:
            level.moveClass = 0;
            level.movePoints = 3;
            level.code = 107;
            level.armor = 0;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            level.weights[1-1] = 10;
            level.weights[2-1] = 20;
            level.weights[3-1] = 20;
            break;

        case TYPE_ANTI_TANK:
            level.moveClass = 0;
            level.movePoints = 3;
            level.code = 105;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 3583;
            level.weights[1-1] = 0;
            level.weights[2-1] = 20;
            level.weights[3-1] = 10;
            break;

        case TYPE_MACHINE_GUN:
            level.moveClass = 0;
            level.movePoints = 2;
            level.code = 111;
            level.armor = 2;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            level.weights[1-1] = 20;
            level.weights[2-1] = 10;
            level.weights[3-1] = 50;
            break;

        case TYPE_HOWITZER:
            level.special = true;
            level.moveClass = 1;
            level.movePoints = 5;
            level.code = 97;
            level.armor = 1;
            level.repeat = 2;
            level.count = 4;
            level.limit = 100;
            level.mask = 3583;
            level.weights[1-1] = 20;
            level.weights[2-1] = 0;
            level.weights[3-1] = 20;
            break;
        case TYPE_ANTI_AIR:
            level.moveClass = 2;
            level.movePoints = 5;
            level.code = 97;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 4095;
            level.weights[1-1] = 30;
            level.weights[2-1] = 10;
            level.weights[3-1] = 20;
            break;
        case TYPE_ARMORED_CAR:
            level.moveClass = 1;
            level.movePoints = 8;
            level.code = 97;
            level.armor = 0;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            level.weights[1-1] = 30;
            level.weights[2-1] = 0;
            level.weights[3-1] = 30;
            break;
        case TYPE_LIGHT_TANK:
            level.moveClass = 1;
            level.movePoints = 6;
            level.code = 113;
            level.armor = 0;
            level.repeat = 1;
            level.count = 1;
            level.limit = 40;
            level.mask = 1023;
            level.weights[1-1] = 35;
            level.weights[2-1] = 30;
            level.weights[3-1] = 0;
            break;
        case TYPE_MEDIUM_TANK:
            level.moveClass = 2;
            level.movePoints = 6;
            level.code = 97;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 70;
            level.mask = 3583;
            level.weights[1-1] = 45;
            level.weights[2-1] = 30;
            level.weights[3-1] = 40;
            break;
        case TYPE_HEAVY_TANK:
            level.moveClass = 2;
            level.movePoints = 4;
            level.code = 97;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 100;
            level.mask = 3583;
            level.weights[1-1] = 50;
            level.weights[2-1] = 45;
            level.weights[3-1] = 50;

            break;
        case TYPE_FIGHTER:
            level.moveClass = 3;
            level.movePoints = 7;
            level.code = 97;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 80;
            level.mask = 3583;
            level.weights[1-1] = 30;
            level.weights[2-1] = 0;
            level.weights[3-1] = 0;
            break;
        case TYPE_DESTROYER:
            level.moveClass = 4;
            level.movePoints = 8;
            level.code = 97;
            level.armor = 1;
            level.repeat = 1;
            level.count = 1;
            level.limit = 100;
            // This is the only mask with the low three bits clear; 3608 sets bits 3, 4, 9, 10 and
            // 11.
            level.mask = 3608;
            level.weights[1-1] = 50;
            level.weights[2-1] = 30;
            level.weights[3-1] = 0;
            break;
        case TYPE_BATTLESHIP:
            level.special = true;
            level.moveClass = 4;
            level.movePoints = 6;
            level.code = 97;
            level.armor = 1;
            level.repeat = 3;
            level.count = 6;
            level.limit = 120;
            level.mask = 3583;
            level.weights[1-1] = 50;
            level.weights[2-1] = 40;
            level.weights[3-1] = 0;
            break;
        default:
            break;
        }
        return level;
    }
	 // returns the value of the transition from p0 to p1, or 0 if there is none
	 public static int findTransition(int p0, int p1){
		 // The bounds check comes first, so an empty table returns 0. The first matching row wins.
		 // No row stores 0, so a return of 0 always means no match.
		 int i = 0;
		 do{
			 if(i >= transitions.length)
				 break;
			 if((GameLevel.transitions[i][0] == p0) && 
				 (GameLevel.transitions[i][1] == p1)){
				 return GameLevel.transitions[i][2];
			 }
			 i += 1;
		 }while(true);
		 return 0;
	 }
}
