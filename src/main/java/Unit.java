/**
 * One pet: the player's, one in storage or a foe in battle.
 *
 * stats (22 bytes): [0] species, [1] slot, [2] level, [3] speed, [4] attack, [5] defence,
 * [6] element, [7] star rank 0..3, [8] held item (-1 none), [9] mood, [10] second element
 * (0 none), [13] skill count, [14..18] skills, [19] badge ability (52 none), [20] equipment
 * bonus, [21] mode (where the pet came from; setMode). writeUnit/readUnit save and load stats
 * and vitals only.
 * vitals (5 shorts): HP, MP, max HP, max MP, EXP.
 * status ([n][3]): effect (6 none), turns, parameter.
 */
public class Unit {
	public byte[] stats;
	public short[] vitals;
	public byte[][] status;

	/**
	 * An empty pet, filled by readUnit or used to hold another pet's arrays during a swap. It
	 * starts with a single status slot and no effect.
	 */
	public Unit() {
		status = new byte[1][3];
		status[0][0] = 6;
	}

	/**
	 * A pet of the given species and level. Its stats are worked out from the species row as
	 * levelUp does: base + growth * level / 10 with the same random adjustments, and HP and MP
	 * start full. Source is where the pet comes from (2 a battle foe, 1 and 0 given to the player)
	 * and is kept in stats[21].
	 */
	public Unit(GameView view, int species, int level, int source) {
		this();
		stats = new byte[22];
		vitals = new short[5];
		byte[] row = view.speciesTable[species];
		stats[0] = (byte) species;
		stats[2] = (byte) level;
		stats[3] = (byte) (row[2] + row[9] * level / 10 - GameCanvas.randomInt(3));
		stats[4] = (byte) (row[3] + row[10] * level / 10 - GameCanvas.randomInt(5));
		stats[5] = (byte) (row[4] + row[11] * level / 10 - GameCanvas.randomInt(4));
		vitals[2] = (short) (row[0] + row[7] * level / 10 + GameCanvas.randomInt(11));
		vitals[3] = (short) (row[1] + row[8] * level / 10 + GameCanvas.randomInt(11));
		vitals[0] = vitals[2];
		vitals[1] = vitals[3];
		stats[6] = row[6];
		stats[7] = row[5];
		stats[8] = -1;
		// Mood is a damage percentage; 100 is full strength.
		stats[9] = 100;
		stats[19] = 52;
		setMode(this, source);
		// Mode 0 fills skills 14.. for every tier the level has reached and counts them in stats[13].
		view.assignSkills(this, 0);
	}

	/**
	 * Marks where the pet is kept: a caught or given pet becomes the player's with mode 1.
	 */
	public static void setMode(Unit unit, int mode) {
		unit.stats[21] = (byte) mode;
	}
}
