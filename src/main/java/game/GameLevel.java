package game;

public class GameLevel
{
    public static final int KIND_0 = 0;
    public static final int KIND_6 = 6;
    public static final int KIND_1 = 1;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_2E = 2;
    public static final int KIND_0M = 0;
    public static final int KIND_1O = 1;
    public static final int KIND_3Z = 3;
    public static final int KIND_4P = 4;
    public static final int KIND_2F = 2;
    public static final int KIND_1H = 1;
    public static final int KIND_0D = 0;
    public static final int KIND_3A = 3;
    public static final int KIND_9 = 9;
    public static final int KIND_12 = 12;
    public static final int KIND_10 = 10;
    public static final int KIND_2W = 2;
    public static final int KIND_4U = 4;
    public static final int KIND_0B = 0;
    public static final int KIND_11 = 11;
    public static final int KIND_8 = 8;
    public static final int KIND_7 = 7;
    public static final int KIND_5V = 5;
    public static final int KIND_1O_UNUSED = 1;
    public static final int KIND_6T = 6;
    int code;
    int kind;
    int limit;
	 /**
	  * Each row has the form {from, to, value}, and findTransition searches it linearly. Pairs
	  * that are not listed yield 0. For example, (9, 3) gives 20 and (3, 9) gives 0.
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
    GameLevel next;
    int count;
    int repeat;
    boolean player;
    boolean special;
    int width;
    int level;
    int type;
    int mask;
	int[] weights = new int[3];
	int hitPoints;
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
        level.hitPoints = 100;
        level.active = true;
        switch( entityType )
        {
        case KIND_0D:
            level.level = KIND_0B;
            level.width = 3;
            level.code = 107;
            level.kind = KIND_0M;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            // weights is indexed 0 to 2. The 1-1, 2-1 and 3-1 forms count from one.
            level.weights[1-1] = 10;
            level.weights[2-1] = 20;
            level.weights[3-1] = 20;
            break;

        case KIND_1H:
            level.level = KIND_0B;
            level.width = 3;
            level.code = 105;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 3583;
            level.weights[1-1] = 0;
            level.weights[2-1] = 20;
            level.weights[3-1] = 10;
            break;

        case KIND_2F:
            level.level = KIND_0B;
            level.width = 2;
            level.code = 111;
            level.kind = KIND_2W;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            level.weights[1-1] = 20;
            level.weights[2-1] = 10;
            level.weights[3-1] = 50;
            break;

        case KIND_3A:
            level.special = true;
            level.level = KIND_1O;
            level.width = 5;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 2;
            level.count = 4;
            level.limit = 100;
            level.mask = 3583;
            level.weights[1-1] = 20;
            level.weights[2-1] = KIND_0B;
            level.weights[3-1] = 20;
            break;
        case KIND_4:
            level.level = 2;
            level.width = 5;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 4095;
            level.weights[1-1] = 30;
            level.weights[2-1] = 10;
            level.weights[3-1] = 20;
            break;
        case KIND_5V:
            level.level = KIND_1O;
            level.width = 8;
            level.code = 97;
            level.kind = KIND_0M;
            level.repeat = 1;
            level.count = 1;
            level.limit = 50;
            level.mask = 511;
            level.weights[1-1] = 30;
            level.weights[2-1] = KIND_0B;
            level.weights[3-1] = 30;
            break;
        case KIND_6T:
            level.level = KIND_1O;
            level.width = KIND_6;
            level.code = 113;
            level.kind = KIND_0M;
            level.repeat = 1;
            level.count = 1;
            level.limit = 40;
            level.mask = 1023;
            level.weights[1-1] = 35;
            level.weights[2-1] = 30;
            level.weights[3-1] = KIND_0B;
            break;
        case KIND_7:
            level.level = 2;
            level.width = KIND_6;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 70;
            level.mask = 3583;
            level.weights[1-1] = 45;
            level.weights[2-1] = 30;
            level.weights[3-1] = 40;
            break;
        case KIND_8:
            level.level = 2;
            level.width = KIND_4P;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 100;
            level.mask = 3583;
            level.weights[1-1] = 50;
            level.weights[2-1] = 45;
            level.weights[3-1] = 50;

            break;
        case KIND_9:
            level.level = KIND_3Z;
            level.width = 7;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 80;
            level.mask = 3583;
            level.weights[1-1] = 30;
            level.weights[2-1] = KIND_0B;
            level.weights[3-1] = KIND_0B;
            break;
        case KIND_10:
            level.level = KIND_4P;
            level.width = KIND_8;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 1;
            level.count = 1;
            level.limit = 100;
            level.mask = 3608;
            level.weights[1-1] = 50;
            level.weights[2-1] = 30;
            level.weights[3-1] = KIND_0B;
            break;
        case KIND_11:
            level.special = true;
            level.level = KIND_4P;
            level.width = KIND_6;
            level.code = 97;
            level.kind = KIND_1O;
            level.repeat = 3;
            level.count = 6;
            level.limit = 120;
            level.mask = 3583;
            level.weights[1-1] = 50;
            level.weights[2-1] = 40;
            level.weights[3-1] = KIND_0B;
            break;
        default:
            break;
        }
        return level;
    }
	 // returns the value of the transition from p0 to p1, or 0 if there is none
	 public static int findTransition(int p0, int p1){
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
