/*
 * Models one seat at the table: its profile flags, lifetime counters, meter, sprite and speech
 * bubble, plus static caches that every seat shares. The constructor builds a seat. For the user
 * (type 0) it tries loadStats, and for a computer seat (type 1) it picks a character and calls
 * initFlags, which turns rollType and rollSkill into profile booleans. On each turn computeChances
 * fills the shared actionCodes, canCheck and canBet, and update then acts on them. For a computer
 * seat update first runs planTurn and computeAmount to choose lastAction and
 * GameController.betAmount, and it then calls an action method that takes points through putIn.
 * allocateCaches, loadAllPackages and loadSideSprites must run before any seat builds a sprite,
 * release hands a seat's slot back, write and read persist one seat, and saveStats and loadStats
 * keep the user's counters in a separate record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A player at the table, either the user (type 0) or a computer opponent
 * (type 1), with its stats, score meter, animated sprite and speech bubble.
 */
public final class Fighter {
    /**
     * For the user this starts as GameFlow.defaultName and setHumanName may replace it; computer
     * seats take it from playerNames or pickName, and read restores it from a save.
     */
    public String name;
    /**
     * Char copy of name that drawName draws; each method here that changes name also rebuilds this
     * array, and the constructor converts it after its switch.
     */
    public char[] nameChars;

    /**
     * Cards of the current hand and their evaluated category and strength. planTurn reads the
     * cards in stage 0 and the category and strength on later stages, and recordResult builds its
     * entries from it.
     */
    public MoveHistory history;

    /**
     * 0 for the user and 1 for a computer seat; update, say, getSpeechLine and the meter style all
     * branch on it.
     */
    public int type;
    /**
     * When fromPool is set this is both a characterTable row and a fixed slot number, otherwise it
     * is a generated 4-bit sprite id. A negative value means no character yet, and write saves a
     * seat that is not alive as -1.
     */
    public int index;
    /**
     * Tells release, rollType, rollSkill and getSpeechLine whether index is a fixed slot with a
     * table row or a generated id; setSprite clears it.
     */
    public boolean fromPool;

    /** Streak counters, see updateStreaks. */
    public int dryRun;
    /**
     * bestWinStreak and longestDryRun are all-time highs that updateStreaks only ever raises;
     * saveStats stores both as ints.
     */
    public int bestWinStreak;
    public int winStreak;
    public int longestDryRun;

    /** Turns where the displayed amount exceeded a share of the meter. */
    public int overBudget;

    /** Best recent results, kept sorted. */
    public static final int MAX_RESULTS = 5;
    /**
     * Kept best first by MoveHistory.compare and filled from index 0 without gaps, so saveStats
     * can count entries up to the first null.
     */
    public MoveHistory[] recentResults = new MoveHistory[MAX_RESULTS];

    /** Profile flags set at init. */
    public boolean isCasual, isMedium, isHard, isElite;
    /**
     * Set only by initFlags from skillRoll: isTight for cautious and average rolls, one flag each
     * for the skilled, agile and brave rolls, and all three of those for SKILL_ALL.
     */
    public boolean isSkilled, isTight, isAgile, isBrave, isCautious;
    /**
     * Copied from isCasual and isMedium in initFlags; nothing else in this class writes them.
     */
    public boolean revealsHand, revealsOnTie;

    // -------- turn state --------
    public byte lastAction;
    /**
     * Holds the choice from this seat's previous turn, since planTurn copies lastAction here
     * before choosing again; -1 means none, and the tutorial script in update tests it.
     */
    public byte prevAction;
    /** The user's chosen action code, set by GameController before update runs. */
    public byte action;
    /**
     * Shared by every seat and rewritten by computeChances on each turn. Slot 0 is always 2, slot
     * 1 is 1 or 3, and slot 2 is 0, 4 or 6.
     */
    public static byte[] actionCodes = new byte[3];
    /**
     * True when actionCodes holds 1; planTurn uses it to turn a zero amount into a check rather
     * than a fold, and update uses slot 1 for the same swap.
     */
    public static boolean canCheck;
    /**
     * True only when actionCodes holds 0, which computeChances sets only when roundBets is zero;
     * planTurn then labels an amount past currentBet as action 0 instead of 4.
     */
    public static boolean canBet;
    /**
     * One-turn markers that planTurn reads and clears; while one is set, a positive planned amount
     * is reduced by spent.
     */
    public boolean postedSmallBlind;
    public boolean postedBigBlind;

    /**
     * Values of skillRoll as returned by rollSkill; getSpeechLine also uses them to pick a block
     * of nine speech lines for seats outside story mode.
     */
    public static final int SKILL_CAUTIOUS = 0;
    public static final int SKILL_AVERAGE = 1;
    public static final int SKILL_SKILLED = 2;
    public static final int SKILL_AGILE = 3;
    public static final int SKILL_BRAVE = 4;
    public static final int SKILL_ALL = 5;

    // -------- sprite resources --------
    public final static int MAX_SLOTS = 13;

    /** Sprite sheets, one per fixed slot. */
    public static SpriteSheet[] spriteSheets;
    /** Shared images, indexed by image id. */
    public static Image[] images;
    /** Image id used to draw each fixed slot (maps multiple slots to one image). */
    public static final byte[] slotToImage = {1, 1, 0, 4, 4, 2, 3, 7, 5, 8, 9, 6, 4};
    /** Which fixed slots are busy right now. */
    public static boolean[] slotUsed;
    /** Which slots have their gfx loaded. */
    public static boolean[] slotLoaded;
    /** Which generated sprite combinations are in use. */
    public static boolean[] spriteUsed;
    /**
     * Marks variant-and-body combinations held by generated sprites. flagIndex maps an id to
     * entries 0 to 7 and ignores bit 2, so two ids that differ only in that bit share one entry.
     */
    public static boolean[] usedFlags = new boolean[4 * 2];

    /**
     * Filled by loadSideSprites with eleven sheets; setSprite reads base sheets 0, 1, 6 and 7 and
     * body sheets 2 to 5 and 8 to 10.
     */
    public static SpriteSheet[] sideSheets;

    /**
     * Null until initSprites or setSprite builds it; triggerEffect and drawSprite return early
     * while it is null.
     */
    public SpriteView sprite;
    /**
     * Set only by setSprite for generated sprites; when it is not null, drawSprite draws it in
     * place of the body sheet and drawStatus draws it under the body.
     */
    public SpriteSheet sideSprite;

    /**
     * Results of rollType and rollSkill stored by initFlags; skillRoll also selects
     * getSpeechLine's text block for seats outside story mode.
     */
    public int typeRoll, skillRoll;

    // Message display
    public char[] messageChars;
    /**
     * Absolute time in ms after which drawName stops showing messageChars, or -1 to keep showing
     * it.
     */
    public long messageEndTime;
    public byte messageStyle;
    /**
     * Static, so one end time is shared by every seat: say sets it, clearMessage zeroes it and
     * isMessageActive compares it with the clock.
     */
    public static long messageEnd;

    /**
     * Label built by say; tick and drawMessage both drop it once its drawHeight is no longer
     * positive.
     */
    public Label bubble;

    /**
     * Vertical position of the moving marker that drawStatus draws; while it is positive, isBusy
     * reports the seat as busy.
     */
    public short bonusBar;
    /**
     * Far end of the marker's travel; drawStatus divides by bonusMax minus (posY + 118) to get the
     * fraction covered.
     */
    public short bonusMax;

    /**
     * Cleared by release; write saves a seat that is not alive with index -1, so read builds no
     * sprite for it.
     */
    public boolean alive;
    /**
     * When false, drawName draws the inactive icon once the fold animation has advanced far
     * enough.
     */
    public boolean active;

    /**
     * Points this seat has put in toward currentBet; computeChances, planTurn, actionCall and
     * potLimit subtract it from currentBet to get the amount still owed.
     */
    public int spent;
    public int accumulated;
    /**
     * actionRaise counts the first raise as firstRaiseCount and later ones as reRaiseCount,
     * whether or not the raise emptied the meter.
     */
    public int roundRaiseCount;
    /**
     * World coordinates; every draw method subtracts cameraLeft from posX and places the meter,
     * name and icons at fixed offsets below posY.
     */
    public int posX;
    public int posY;
    /**
     * Holds the seat's points: putIn takes from it, and its value caps every amount planTurn
     * chooses. It is built with 1 for the user and 2 for computer seats.
     */
    public ScoreMeter meter;

    /**
     * planTurn divides this by GameController.tableScore to get the percentage that sets the
     * level.
     */
    public long handScore;
    /**
     * planTurn divides this by GameController.tableScoreFull to get the percentage that sets
     * projectedLevel.
     */
    public long handScoreFull;

    /**
     * Lifetime counters. The constructor zeroes most of them unless the user's stats were
     * restored, and saveStats and loadStats must keep one shared field order.
     */
    public int winCount;
    public int splitPotCount;
    public int sawFlopCount;
    public int showdownCount;
    public int showdownWinCount;
    public int foldCount;
    public int checkCount;
    public int callCount;
    public int betCount;
    public int firstRaiseCount;
    public int reRaiseCount;
    /**
     * Raised once per call to update, after the chosen action has been carried out.
     */
    public int turnCount;
    public int preflopFoldCount;
    public int flopFoldCount;
    public int turnFoldCount;
    public int riverFoldCount;
    public int wonAfterFlopCount;
    /**
     * Counted by actionBet and actionRaise in place of their usual counter when the meter is empty
     * after putting in.
     */
    public int allInBetCount;
    public long lifetimeGain;
    public int biggestWin;

    /**
     * Set by triggerEffect after an animation starts, to a multiple of 3000 ms ahead of the clock.
     */
    public long effectEnd;

    ///////////////////////////////////////////////////
    // Name pools
    ///////////////////////////////////////////////////
    public static TextTable primaryNames;
    /**
     * pickName reads primaryNames for variant 0 sprites and for rows with pool value 0, and
     * secondaryNames otherwise.
     */
    public static TextTable secondaryNames;
    /**
     * Holds every name handed out so that registerName refuses duplicates; trimNameCache empties
     * it all at once when it grows past a limit.
     */
    public static Hashtable usedNames = new Hashtable(16);
    /**
     * Single shared placeholder value, since only key presence matters in usedNames.
     */
    private static Object usedMarker = new Object();

    ///////////////////////////////////////////////////
    // Character table: [type, skill, name pool, sprite offset]
    public final static String[] playerNames = {
            "LACROIX", "ALEX", "AMBRA", "EROL", "ARKADIY", "YURI", "MORETTI", "CPT. KEMAL", "BABRAK", "BADASU", "CHEN", "TULTUK", "THE WOLF"
    };
    /**
     * Rows line up with playerNames and with the fixed slot numbers. Column 0 is read by rollType
     * and column 1 by rollSkill, and a column 2 of 0 makes pickName use primaryNames.
     */
    public final static byte[][] characterTable = {
            {1, 4, 0, 5},  // LACROIX
            {3, 5, 0, 5},  // ALEX
            {2, 1, 1, 3},  // AMBRA
            {2, 0, 0, 0},  // EROL
            {3, 3, 0, 0},  // ARKADIY
            {1, 1, 0, 0},  // YURI
            {1, 3, 0, 0},  // MORETTI
            {2, 1, 0, 0},  // CPT. KEMAL
            {2, 5, 0, 0},  // BABRAK
            {2, 3, 0, 0},  // BADASU
            {2, 4, 0, 10}, // CHEN
            {0, 2, 0, 0},  // TULTUK
            {2, 1, 0, 0}   // THE WOLF
    };

    /**
     * winners holds the indices of this round's winners, and duplicates stop at the first match. For a
     * winner, dryRun is reset and winStreak grows by one. For everyone else, winStreak is reset and
     * dryRun counts rounds without a win. Both best values track their highs.
     */
    public static void updateStreaks(Fighter[] players, byte[] winners) {
        // Every seat first assumes a loss: its streak is saved and zeroed and dryRun grows, so a
        // winner only has to undo those steps.
        for (int i = 0; i < players.length; i++) {
            int lastStreak = players[i].winStreak;
            players[i].winStreak = 0;
            players[i].dryRun++;

            // winner
            loop:
            {
                // Example: winners {2, 2} with seat 2 on winStreak 1 gives 2, not 3, because the
                // labelled break leaves after the first match.
                for (int j = 0; j < winners.length; j++) {
                    if (winners[j] == i) {
                        {
                            players[i].dryRun = 0;
                            players[i].winStreak = lastStreak + 1;

                            if (players[i].winStreak > players[i].bestWinStreak) {
                                players[i].bestWinStreak = players[i].winStreak;
                            }
                            break loop;
                        }
                    }
                }
            }

            // Checked for every seat; for a winner dryRun is 0 at this point, so its longestDryRun
            // stays as it was.
            if (players[i].dryRun > players[i].longestDryRun) {
                players[i].longestDryRun = players[i].dryRun;
            }
        }
    }

    /** Inserts the current history into the sorted recent results, dropping the last one. */
    public static void recordResult(Fighter player) {
        // The first null slot means the list is not full yet, so a new MoveHistory built from
        // history goes there without shifting anything.
        for (int i = 0; i < player.recentResults.length; i++) {
            if (player.recentResults[i] == null) {
                player.recentResults[i] = new MoveHistory(player.history);
                return;
            }
            // The first entry comparing at or below the current history is the insert point: later
            // entries move down one and the last falls off. If the list is full and no entry
            // qualifies, nothing is stored.
            if (player.recentResults[i].compare(player.history) <= 0) {
                for (int j = player.recentResults.length - 1; j > i; j--) {
                    player.recentResults[j] = player.recentResults[j - 1];
                }
                player.recentResults[i] = new MoveHistory(player.history);
                return;
            }
        }
    }

    /**
     * No meter, flags, sprite or name are set here; read supplies them from a save.
     */
    public Fighter() {
        initHistory();
    }

    /**
     * Creates a player of the given type (0 user, 1 computer) at the given
     * position. A negative id on a computer player picks a character.
     */
    public Fighter(int type, int id, int posX, int posY, boolean deferCharPick) {
        // Only the user path sets this, and it keeps counters restored by loadStats from being
        // zeroed below.
        boolean restored = false;
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        initHistory();

        switch (type) {
            case 0: {
                name = GameFlow.defaultName;
                index = id;

                prevAction = -1;
                meter = new ScoreMeter(1);

                // try to restore saved stats
                restored = loadStats(this);
                break;
            }
            case 1: {
                // A negative id leaves the pick to chooseCharacter, which tries a fixed slot and
                // then a generated id; deferCharPick skips that call so it can be made later.
                if (id < 0) {
                    index = id;
                    if (!deferCharPick) {
                        chooseCharacter();
                    }
                    // Runs after chooseCharacter, so rollType and rollSkill see its fromPool and
                    // index; after a deferred pick fromPool is still false and both rolls are
                    // random.
                    initFlags(index);
                } else {
                    // fromPool is set before initFlags, so rollType and rollSkill read
                    // characterTable[id].
                    fromPool = true;
                    initFlags(id);

                    // In story mode the character's fixed name is used without registering it;
                    // other modes draw a registered name from the pool that the table row selects.
                    if (GameController.gameMode == GameController.MODE_GAME) {
                        name = playerNames[id];
                    } else {
                        name = pickName(characterTable[id][2] == 0);
                    }
                    initSprites(id);
                }
                meter = new ScoreMeter(2);
                break;
            }
            default:
                break;
        }

        // name is still null for an unknown type or a deferred pick, and nameChars then stays
        // unset.
        if (name != null) {
            nameChars = name.toCharArray();
        }

        alive = true;
        active = true;
        // -1 in both means nothing has been played yet; update only carries out codes 0 to 4.
        prevAction = -1;
        lastAction = -1;

        // reset counters only if we didn't restore stats
        if (type != 0 || !restored) {
            winCount = 0;
            sawFlopCount = 0;
            showdownCount = 0;
            showdownWinCount = 0;
            foldCount = 0;
            checkCount = 0;
            callCount = 0;
            betCount = 0;
            firstRaiseCount = 0;
            reRaiseCount = 0;

            preflopFoldCount = 0;
            flopFoldCount = 0;
            turnFoldCount = 0;
            riverFoldCount = 0;
            wonAfterFlopCount = 0;

            turnCount = 0;
            allInBetCount = 0;
            overBudget = 0;
        }
    }

    /**
     * index must be set first, because rollType and rollSkill read characterTable[index] when
     * fromPool is set.
     */
    private void initFlags(int id) {
        index = id;

        // Clearing every flag first means a second call, as read makes, replaces the earlier
        // profile instead of adding to it.
        isElite = isHard = isMedium = isCasual = isCautious = isBrave = isAgile = isTight = isSkilled = false;
        typeRoll = rollType();

        // Example: typeRoll 2 sets only isHard, which planTurn maps to the cut-offs 25, 90 and
        // 180.
        switch (typeRoll) {
            case 0:
                isCasual = true;
                break;
            case 1:
                isMedium = true;
                break;
            case 2:
                isHard = true;
                break;
            case 3:
                isElite = true;
                break;
            default:
                break;
        }
        // At showdown a casual player shows every hand, and a medium player shows a losing hand
        // of the same category above one pair.
        revealsHand = isCasual;
        revealsOnTie = isMedium;

        skillRoll = rollSkill();

        // Example: skillRoll 1 sets no skill flag and leaves the switch to reach isTight, while
        // skillRoll 4 sets isBrave and returns before it.
        switch (skillRoll) {
            case SKILL_CAUTIOUS:
                isCautious = true;
                break;
            case SKILL_AVERAGE:
                break;
            case SKILL_SKILLED:
                isSkilled = true;
                // Returning here means only cautious and average rolls fall through to set
                // isTight.
                return;
            case SKILL_AGILE:
                isAgile = true;
                return;
            case SKILL_BRAVE:
                isBrave = true;
                return;
            case SKILL_ALL:
                isSkilled = true;
                isBrave = true;
                isAgile = true;
                return;
            default:
                return;
        }
        // only cautious and average players get this flag
        isTight = true;
    }

    private void initHistory() {
        // The history is sized from GameController.cardsPerSeat as it stands when the seat is
        // built.
        history = new MoveHistory(GameController.cardsPerSeat);
    }

    ///////////////////////////////////////////////////
    // Sprite sheet management
    ///////////////////////////////////////////////////

    public static void allocateCaches(int num) {
        // Must run before any slot or sprite call, since it sizes the per-slot arrays from num;
        // sideSheets stays full of null entries until loadSideSprites fills it.
        images = new Image[num];
        slotUsed = new boolean[num];
        slotLoaded = new boolean[num];
        imageRefs = new byte[num];
        // 16 entries cover every 4-bit id that mapIndex returns and setSprite marks.
        spriteUsed = new boolean[16];
        sideSheets = new SpriteSheet[11];
    }

    /** Picks a random free fixed slot; returns -1 if the roll misses or the slot is taken. */
    public static int pickFreeSlot() {
        int slot;
        // Any roll at or above MAX_SLOTS returns -1 at once, so a caller can get -1 while free
        // slots remain.
        if ((slot = GameController.randomInt(29)) >= MAX_SLOTS) {
            return -1;
        }
        // A slot is refused when it is already taken as a fixed slot or when its flagIndex entry
        // is held by a generated sprite, and slot 6 is refused in every case.
        if (slotUsed[slot] || usedFlags[flagIndex(slot)]) return -1;
        if (slot == 6) return -1;
        // The slot is marked busy here, and it stays busy until release clears it.
        slotUsed[slot] = true;
        return slot;
    }

    /** Loads a fixed slot if needed and marks it used. */
    public static boolean ensureLoaded(int slot) {
        // loadImages with init true clears slotUsed, so the mark has to come after it; the method
        // returns true in every case.
        if (!slotLoaded[slot]) {
            loadImages(slot, "R3.PAK", "R5.PAK", true);
        }
        slotUsed[slot] = true;
        return true;
    }

    /** Per-image reference counts. */
    public static byte[] imageRefs;

    /** Load images and animation header for one fixed slot into spriteSheets[slot]. */
    public static void loadImages(int slot, String animPack, String imagePack, boolean init) {
        // A slot that is already loaded is skipped, so a second load does not count its image
        // twice.
        if (!slotLoaded[slot]) {
            // Header data is read only when no sheet exists, so sheets already parsed by
            // loadAllPackages are kept.
            if (spriteSheets[slot] == null) {
                spriteSheets[slot] = new SpriteSheet();
                spriteSheets[slot].load(MIDletMM.m_MIDlet, animPack, slot);
            }
            // With init false only the animation data is prepared; the image, its count and the
            // loaded flag stay as they were.
            if (init) {
                // Slots share images through slotToImage, so each image is fetched once and
                // counted once per slot. Example: slots 3, 4 and 12 all map to image 4, whose
                // count reaches 3 once all three load.
                byte imageId = slotToImage[slot];
                if (images[imageId] == null) {
                    images[imageId] = ResourceLoader.loadImage(imagePack, imageId, MIDletMM.m_MIDlet);
                }
                spriteSheets[slot].image = images[imageId];
                imageRefs[imageId]++;
                // Loading also frees the slot; ensureLoaded marks it used again right after.
                slotUsed[slot] = false;
                slotLoaded[slot] = true;
            }
        }
    }

    /** Parses the animation data of every fixed slot from R3.PAK. */
    public static void loadAllPackages() {
        // Reads one chunk per slot in order from the start of R3.PAK; a slot whose chunk comes
        // back null keeps a null sheet.
        InputStream stream = null;
        try {
            stream = ResourceLoader.open("R3.PAK", 0, MIDletMM.m_MIDlet);
            SpriteSheet[] sheets = new SpriteSheet[slotToImage.length];
            for (int i = 0; i < slotToImage.length; i++) {
                byte[] chunk;
                if ((chunk = ResourceLoader.readChunk(stream)) != null) {
                    sheets[i] = new SpriteSheet();
                    sheets[i].parse(chunk);
                }
            }
            stream.close();
            // The array is published only after every chunk is read, so an exception leaves the
            // previous spriteSheets in place.
            spriteSheets = sheets;
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
    }

    public static void unloadSlot(int slot) {
        // Both flags are cleared before freeing, so a later ensureLoaded loads the slot again.
        slotLoaded[slot] = slotUsed[slot] = false;
        if (spriteSheets[slot] != null) {
            spriteSheets[slot].unloadImage();
            spriteSheets[slot] = null;
        }
        // The shared image is dropped only when no other slot still counts it, and the count is
        // kept from going below 0.
        byte imageId = slotToImage[slot];
        if (imageRefs[imageId] > 0) {
            imageRefs[imageId]--;
        }
        if (imageRefs[imageId] <= 0) {
            images[imageId] = null;
            imageRefs[imageId] = 0;
        }
        // Requests a collection and yields the thread after dropping the image references.
        System.gc();
        Thread.yield();
    }

    public static void loadSideSprites(String pack) {
        // Replaces the whole array, so sheets from an earlier call are no longer held here.
        sideSheets = new SpriteSheet[11];
        for (int i = 0; i < 11; i++) {
            sideSheets[i] = new SpriteSheet();
            // Sheet i reads header entry 2i of the pack and records 2i+1 as its image id, so
            // headers and images alternate. Example: sheet 3 uses header 6 and image 7, which
            // setSprite later loads from R6.PAK.
            sideSheets[i].load(MIDletMM.m_MIDlet, pack, i << 1);
            sideSheets[i].imageId = (byte) ((i << 1) + 1);
        }
    }

    /**
     * This splits a 4-bit id into bit 3 (variant), bit 2 and bits 0 to 1. Variant 1 allows only
     * bodies 0 to 2, so body 3 wraps to 0. At story level 4 the variant is forced to 0.
     */
    private static int mapIndex(int i) {
        int variant = 0;
        variant = 0 + ((i >> 3) & 1);
        int base = 0;
        base = (base) + ((i >> 2) & 1);
        int body = 0;
        body = (body) + (i & 3);
        if (variant == 1 && body >= 3) {
            body = 0;
        }
        if ((GameController.gameMode == GameController.MODE_GAME) && GameState.careerLevel == 0x4) variant = 0;
        // Example: i 15 gives variant 1, base 1 and body 3; body wraps to 0, so the id is 12, or 4
        // when career level 4 in story mode forces the variant to 0.
        int id = 0;
        id = 0 | (variant << 3);
        id = (id) | (base << 2);
        id = (id) | body;
        return id;
    }

    public static void unloadSideSprites() {
        // Frees only the images and keeps the sheets, so setSprite can load an image again when it
        // finds one missing.
        for (int i = 0; i < 11; i++) {
            sideSheets[i].unloadImage();
        }
        System.gc();
        Thread.yield();
    }

    private static int flagIndex(int i) {
        // Bit 3 moves to bit 2 and the low two bits stay, while bit 2 is dropped. Example: 13
        // (1101) and 9 (1001) both give 4 | 1 = 5.
        int flag = 0;
        flag = 0 | (((i >> 3) & 1) << 2);
        flag = (flag) | (i & 3);
        return flag;
    }

    public static void clearUsedFlags() {
        // Only usedFlags is cleared; spriteUsed and slotUsed are reset by release and resetAll.
        for (int i = 0; i < usedFlags.length; i++) {
            usedFlags[i] = false;
        }
    }

    private void setSprite(int i, boolean skip) {
        // fromPool is cleared even when skip is set, so release, rollType and getSpeechLine then
        // treat the seat as a generated one.
        fromPool = false;
        if (skip) return;
        int variant = 1;
        // The id is split as in mapIndex: bit 3 is the variant, bit 2 the base and bits 0 to 1 the
        // body.
        variant = i >> 3 & 1;
        int body = 1;
        body = i & 3;
        int base = 0;
        base = i >> 2 & 1;

        if (!skip) {
            int offset = 0;
            // Offset 6 moves variant 1 into the second half of sideSheets, and body 3 wraps to 0
            // there because that half has only three bodies.
            offset = variant == 0 ? 0 : 6;
            if (variant == 1 && body >= 3) {
                body = 0;
            }

            // The body sheet index is 2+body, or 8+body for variant 1, so the range is 2 to 10. The
            // base sheet is index 0 or 1, plus 6 for variant 1. Images load on first use.
            if (sideSheets[offset + 2 + body].image == null) {
                sideSheets[offset + 2 + (body)].loadImage(MIDletMM.m_MIDlet, "R6.PAK", sideSheets[offset + 2 + (body)].imageId);
            }

            sprite = new SpriteView(sideSheets[offset + 2 + (body)]);

            if (sideSheets[offset + 0 + (base)].image == null) {
                sideSheets[offset + 0 + (base)].loadImage(MIDletMM.m_MIDlet, "R6.PAK", sideSheets[offset + 0 + (base)].imageId);
            }

            // The base sheet is not part of sprite; drawSprite and drawStatus draw it on their
            // own.
            sideSprite = sideSheets[offset + 0 + (base)];

            // Plays animation 1 now that sprite exists, since triggerEffect does nothing while
            // sprite is null.
            triggerEffect(0);

            sprite.y = (posY - (fromPool ? characterTable[index][3] : 0));
        }

        // Variant 0 draws from primaryNames and variant 1 from secondaryNames.
        name = pickName(variant == 0);
        nameChars = name.toCharArray();
        // Both the exact id and its flagIndex group are marked, so chooseCharacter and
        // pickFreeSlot avoid them until release.
        spriteUsed[(i)] = true;
        usedFlags[flagIndex(i)] = true;
    }

    private static String pickName(boolean primary) {
        int person;
        String name;
        // Rolls again until registerName accepts a name that is not in usedNames; that same call
        // reserves the accepted name.
        do {
            person = GameController.randomInt(76);
        } while (!registerName(name = primary ? primaryNames.getString(person) : secondaryNames.getString(person)));
        return name;
    }

    public final void chooseCharacter() {
        // Outside story mode a seat with no character first tries a fixed slot, and a miss returns
        // -1, which keeps index negative for the generated path below.
        if (index < 0 && GameController.gameMode != GameController.MODE_GAME) {
            index = pickFreeSlot();
            // On a -1 miss this also sets fromPool, but the generated path then calls setSprite,
            // which clears it.
            if (index < MAX_SLOTS) fromPool = true;
        }

        if (index < 0) {
            // Up to 100 draws look for an id whose exact value and flagIndex group are both free;
            // after the last try the id is used even if it is taken.
            int tries = 100;
            do {
                index = mapIndex(GameController.randomInt(4 * (4)));
                tries--;
            } while ((spriteUsed[(index)]
                    || usedFlags[flagIndex(index)]) && tries > 0);
            setSprite(index, false);
            return;
        }

        // A non-negative index without fromPool is a generated id set before the call, and
        // setSprite rebuilds it.
        if (!fromPool) {
            setSprite(index, false);
            return;
        }

        // A pool slot loads its gfx, builds the sprite and takes a registered name from the pool
        // that its row selects.
        ensureLoaded(index);
        initSprites(index);

        name = pickName(characterTable[index][2] == 0);
        nameChars = name.toCharArray();
    }

    /** Determine type based on context. */
    private int rollType() {
        // Pool characters use column 0 of their row, except that in story mode character 10
        // becomes 1 while GameState.eventFlag is set; generated seats roll at random.
        if (fromPool) {
            if (GameController.gameMode == GameController.MODE_GAME && index == 10 && GameState.eventFlag) {
                return 1;
            }
            return characterTable[index][0];
        }
        return GameController.randomInt(4);
    }

    /** Determine play style based on context. */
    private int rollSkill() {
        if (fromPool) {
            if (GameController.gameMode == GameController.MODE_GAME) {
                // In story mode modifier 5 makes character 9 SKILL_ALL, modifier 2 moves the skill
                // one step up with SKILL_ALL as the cap, and modifier 3 moves it one step down
                // with 0 as the floor. Modifier 2 is checked first. Example: row skill 4 with
                // modifier 2 gives 5.
                if (index == 9 && GameState.modifiers[5] == 1) {
                    return SKILL_ALL;
                }

                byte skill = characterTable[index][1];
                if (GameState.modifiers[2] == 1) {
                    return skill < SKILL_ALL ? ++skill : skill;
                }
                if (GameState.modifiers[3] == 1) {
                    return skill > 0 ? --skill : skill;
                }
            }
            return characterTable[index][1];
        }
        return GameController.randomInt(SKILL_ALL + 1);
    }

    ///////////////////////////////////////////////////
    // Name management
    ///////////////////////////////////////////////////

    public static boolean registerName(String name) {
        // A duplicate returns false and leaves the table as it was, so callers can retry; true
        // means the name is now reserved.
        if (usedNames.containsKey(name)) return false;
        usedNames.put(name, usedMarker);
        return true;
    }

    /**
     * Gives the typed name (8 characters padded with spaces, or null when none was typed) to the
     * user's player and reserves it, so no computer player is handed the same name.
     */
    public static void setHumanName(char[] typed) {
        // A typed name is trimmed, so its padding becomes neither part of the name nor part of the
        // reserved key.
        String name = typed == null ? GameFlow.defaultName : String.valueOf(typed).trim();
        Fighter human = GameController.humanFighter;
        if (human != null) {
            human.name = name;
            human.nameChars = name.toCharArray();
        }
        // Registered even when no user seat exists yet, so computer seats created later skip the
        // name.
        registerName(name);
    }

    public static boolean trimNameCache(int maxEntries) {
        // Clears every entry rather than the oldest ones, so names still on screen can be handed
        // out again; returns true only when it cleared.
        if (usedNames.size() > maxEntries) {
            usedNames.clear();
            return true;
        }
        return false;
    }

    public final void release() {
        // A negative index holds no sprite, so only the flags change. A pool slot frees its fixed
        // slot but keeps its gfx loaded, while a generated id frees both its id and its flagIndex
        // group.
        if (index >= 0) {
            if (fromPool) {
                slotUsed[index] = false;
            } else {
                spriteUsed[index] = false;
                usedFlags[flagIndex(index)] = false;
            }
        }
        alive = false;
        active = false;
    }

    public final void showMessage(String message, long time, int style, int drawY) {
        // Converts the string and passes time on as the duration.
        setMessage(message.toCharArray(), time, style);
    }

    public final void setMessage(char[] text, long duration, int style) {
        this.messageChars = text;
        messageStyle = (byte) style;
        if (duration >= 0) {
            // Example: a duration of 2000 at clock T gives a deadline of T + 2000, which drawName
            // compares with the clock.
            messageEndTime = System.currentTimeMillis() + duration;
        } else {
            messageEndTime = -1; // persist until replaced
        }
    }

    public static boolean isMessageActive() {
        // Reads the static messageEnd, so it tells whether the latest bubble set by say on any
        // seat is still within its time.
        return messageEnd <= System.currentTimeMillis() ? false : true;
    }

    /**
     * Returns the speech text for an event, or null for the user or when
     * there is nothing to say.
     */
    public final char[] getSpeechLine(int action) {
        if (type == 0) return null;

        int textId;
        // A negative action asks for a random idle line, offered only to pool characters in story
        // mode. Each such character owns 15 entries starting at 54 + 15 * index, and the idle
        // lines start 9 entries in. Example: index 2 rolls from 93 upward.
        if (action < 0) {
            if (!fromPool || GameController.gameMode != GameController.MODE_GAME) return null;
            textId = 63 + index * 15 + GameController.randomInt(6);
        } else {
            if (fromPool && GameController.gameMode == GameController.MODE_GAME) {
                textId = 54 + index * 15 + action;
            } else {
                // Other seats use nine lines per skill value, starting at 0. Example: skillRoll 2
                // with action 3 gives 21.
                textId = 0 + skillRoll * 9 + action;
            }

            if (action == 5) {
                textId += rollChance() ? 0 : 1;
            } else if (action == 3) {
                textId += rollChance() ? 0 : 1;
            }
        }

        return GameController.speechText.getLine(textId);
    }

    public static void resetAll() {
        // Unloads every fixed slot, frees every generated id and drops the side images; usedFlags
        // and usedNames are left for clearUsedFlags and trimNameCache.
        for (int i = 0; i < MAX_SLOTS; i++) {
            unloadSlot(i);
            slotUsed[i] = false;
        }
        for (int i = 0; i < spriteUsed.length; i++) {
            spriteUsed[i] = false;
        }
        for (int i = 0; i < 11; i++) {
            sideSheets[i].unloadImage();
        }
    }

    ///////////////////////////////////////////////////
    // Core actions
    ///////////////////////////////////////////////////

    public final int putIn(int points) {
        // Starts animation 5 before the points are taken.
        triggerEffect(3);

        // the meter returns the amount actually taken
        points = meter.take(points);

        // The counters and lifetimeGain move by the amount the meter returned rather than the
        // amount asked, so a short meter is charged only what it gave.
        accumulated += points;
        spent += points;
        // lifetimeGain is lowered by the amount put in; winnings and refunded stakes raise it
        // again.
        lifetimeGain -= points;

        return points;
    }

    /** Action 0: puts in the displayed amount. */
    private void actionBet() {
        // putIn runs first, so applyAction receives the points that were actually taken.
        GameController.applyAction(0, putIn(GameController.betAmount));

        // An empty meter afterwards counts as an all-in instead of a bet.
        if (meter.value == 0) {
            allInBetCount++;
        } else {
            betCount++;
        }
    }

    /** Action 3: calls the current bet. */
    public final void actionCall() {
        // The amount owed is currentBet minus spent. Example: currentBet 40 and spent 15 put in
        // 25.
        GameController.applyAction(3, putIn(GameController.currentBet - spent));
        // Inside actionRaise lastAction is still 4, so the call half of a raise is not counted as
        // a call.
        if (lastAction != 4) callCount++;
    }

    /** Action 4: calls the current bet, then adds the displayed amount on top. */
    private void actionRaise() {
        int stackBefore = meter.value;

        actionCall();

        // stackBefore minus meter.value is what the call just took, so only the remainder of the displayed
        // amount is added on top. Example: displayed 30 and call 10 give 20 more.
        GameController.applyAction(4, putIn(GameController.betAmount - (stackBefore - meter.value)));
        // An emptied meter counts as an all-in, and otherwise roundRaiseCount decides between
        // first raise and re-raise; roundRaiseCount grows in both cases.
        if (meter.value == 0) {
            allInBetCount++;
        } else {
            if (roundRaiseCount == 0) {
                firstRaiseCount++;
            } else {
                reRaiseCount++;
            }
        }
        roundRaiseCount++;
    }

    /** Action 2: counted per stage. */
    private void actionFold() {
        // Animation 7 is the one that drawName waits on before drawing the inactive icon.
        triggerEffect(1);
        GameController.applyAction(2, 666);
        foldCount++;
        int stage;
        // The stage picks one of four counters; a stage outside 0 to 3 counts only in foldCount.
        if ((stage = GameController.stageNumber) == 0) preflopFoldCount++;
        else if (stage == 1) flopFoldCount++;
        else if (stage == 2) turnFoldCount++;
        else if (stage == 3) riverFoldCount++;
    }

    /** Action 1. */
    public final void actionCheck() {
        // Unlike the putIn paths, the action is reported before the animation starts.
        GameController.applyAction(1, 666);
        triggerEffect(2);
        checkCount++;
    }

    ///////////////////////////////////////////////////
    // Per-turn compute
    ///////////////////////////////////////////////////

    /** Works out which actions are available this turn. */
    public final void computeChances() {
        // The first branch offers codes 2, 1 and 0, which sets both canCheck and canBet.
        // After three raises code 4 is not offered.
        if (GameController.roundBets == 0) {
            actionCodes[0] = 2;
            actionCodes[1] = 1;
            actionCodes[2] = 0;
        } else if (GameController.raiseCount >= 3) {
            actionCodes[0] = 2;
            actionCodes[1] = 3;
            actionCodes[2] = 6;
        } else {
            int toCall;
            // When nothing is owed, check is offered, and a raise only if the meter is not empty
            // and not all the other active seats are all in. Example: 4 active seats with 3 all in
            // leave only fold or check.
            if ((toCall = GameController.currentBet - spent) == 0) {
                actionCodes[0] = 2;
                actionCodes[1] = 1;
                if (meter.value > 0) {
                    if (GameController.allInCount == GameController.activeCount - 1) {
                        actionCodes[2] = 6;
                    } else {
                        actionCodes[2] = 4;
                    }
                } else actionCodes[2] = 6;
            } else if (toCall < meter.value && GameController.allInCount != GameController.activeCount - 1) {
                actionCodes[0] = 2;
                actionCodes[1] = 3;
                actionCodes[2] = 4;
            } else {
                actionCodes[0] = 2;
                actionCodes[1] = 3;
                actionCodes[2] = 6;
            }
        }

        // Both flags are rebuilt from the new codes, so nothing carries over from another seat's
        // turn.
        canCheck = false;
        canBet = false;
        for (int i = 0; i != actionCodes.length; i++) {
            if (actionCodes[i] == 1) {
                canCheck = true;
            } else if (actionCodes[i] != 3) {
                if (actionCodes[i] == 0) {
                    canBet = true;
                }
            }
        }
    }

    public final void update(int seat) {
        // The user's choice arrives through action, while a computer seat's comes from planTurn,
        // which also sets GameController.betAmount.
        if (type == 0) lastAction = action;
        if (type == 1) planTurn();

        if (type == 1) {
            // If planTurn chose fold while check is on offer, the seat checks instead.
            if (lastAction == 2 && actionCodes[1] == 1) {
                lastAction = 1;
            }

            // During the tutorial a fixed script overrides the plan for each stage, using
            // turnCount and tutorialRound; only the scripted stage 2 bet changes
            // GameController.betAmount.
            if (GameController.tutorialActive) {
                int nextSeat = GameController.nextActiveSeat(GameController.currentFighter, GameController.dealer);
                int nextIsDealer = nextSeat == GameController.dealer ? 1 : 0;
                switch (GameController.stageNumber) {
                    // Stage 0: check when offered, fold when the next seat is the dealer and this
                    // seat has already acted, and call otherwise.
                    case 0:
                        if (actionCodes[1] == 1) lastAction = 1;
                        else if (nextIsDealer != 0 && prevAction >= 0) lastAction = 2;
                        else lastAction = 3;
                        break;
                    case 1:
                        if (GameController.tutorialRound < 0) lastAction = 1;
                        else if (GameController.tutorialRound == 0) {
                            if (nextIsDealer != 0) lastAction = 2;
                            else lastAction = 3;
                        }
                        break;
                    case 2:
                        if (GameController.tutorialRound < 0) {
                            switch (GameController.turnCount) {
                                case 0:
                                    lastAction = 1;
                                    break;
                                case 1:
                                    lastAction = 0;
                                    // The scripted bet is twice minRaise. Example: minRaise 10
                                    // gives 20.
                                    GameController.betAmount = GameController.minRaise << 1;
                                    break;
                                default:
                                    lastAction = 2;
                                    break;
                            }
                        } else lastAction = 2;

                        break;
                    case 3:
                        lastAction = 1;
                        break;
                    default:
                        break;
                }
            }
        }

        // Counts turns whose amount is over an eighth of the meter in limit mode, or over a fifth
        // otherwise. Example: a meter of 100 outside limit mode gives a limit of 20, so a
        // displayed 25 counts.
        int budgetLimit = GameController.isLimitMode() ? meter.value / 8 : meter.value / 5;
        if (GameController.betAmount > budgetLimit) overBudget++;

        // Only codes 0 to 4 are carried out; -1 or any other code does nothing but still counts a
        // turn.
        if (lastAction == 0) actionBet();
        else if (lastAction == 1) actionCheck();
        else if (lastAction == 4) actionRaise();
        else if (lastAction == 2) actionFold();
        else if (lastAction == 3) actionCall();

        turnCount++;
    }

    /** Shared amount logic for player AI. */
    private int computeAmount(int toCall, int max, int level, int projectedLevel) {
        // This divides by max, so an empty meter (max 0) would throw. The result can go above 100
        // when toCall exceeds max.
        int pct = (toCall * 100) / max;
        // callOverStack is 1 only when the call is larger than the whole meter.
        int callOverStack = toCall > max ? 1 : 0;
        // Sizes are whole multiples of bigBlind, and later stages reach for larger multiples.
        // Example: bigBlind 10 gives 10 to 50.
        int oneBet = GameController.bigBlind;
        int twoBets = oneBet * 2;
        int threeBets = oneBet * 3;
        int fourBets = oneBet * 4;
        int fiveBets = oneBet * 5;
        // A meter at or below four minimum bets is treated as short-stacked, and the higher tiers
        // then push it all in. Example: minRaise 5 gives a threshold of 20.
        int shortStack = max <= GameController.minRaise << 2 ? 1 : 0;
        // nothingToCall is 1 when nothing is owed, so checking costs nothing.
        int nothingToCall = toCall == 0 ? 1 : 0;
        int amount = 0;

        // Level 3 and above in stage 0 never falls below toCall, so a strong start at least calls.
        if (GameController.stageNumber == 0) {
            if (level >= 3) {
                if (shortStack != 0) amount = max;
                else if (isAgile) amount = twoBets;
                else if (rollChance() && rollChance()) amount = twoBets;
                else amount = oneBet;
                if (amount < toCall) amount = toCall;
            } else if (level == 2) {
                if (shortStack != 0 && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = twoBets;
                else if (rollChance() && rollChance() && rollChance()) amount = twoBets;
                else amount = oneBet;
                // When the plan is below the call, a chain decides between calling and giving up.
                // A call within two bets is met, a call beyond the whole meter only by a brave
                // seat winning two rolls, and otherwise pct, projectedLevel and the profile flags
                // decide.
                if (amount < toCall) {
                    if (amount > 0 && toCall <= twoBets) amount = toCall;
                    else if (callOverStack != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = toCall;
                        else amount = 0;
                    } else if (pct < 30 && projectedLevel >= 3) amount = toCall;
                    else if (pct > 15 && isBrave == false) amount = 0;
                    else if (isBrave && rollChance()) amount = toCall;
                    else if (isTight && isCautious == false && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = toCall;
                }
            } else if (level == 1) {
                // Level 1 in stage 0 opens with one bet only when check is not on offer; a tight
                // or short seat puts in nothing.
                if (canCheck == false && shortStack == 0 && isTight == false) {
                    if (isBrave) amount = oneBet;
                    else if (rollChance()) amount = oneBet;
                    else amount = 0;
                } else amount = 0;
                // A zero plan stays 0 even when a call is owed, and planTurn turns that into check
                // or fold.
                if (amount < toCall) {
                    if (amount > 0 && toCall <= twoBets) amount = toCall;
                    else amount = 0;
                }
            } else if (level == 0) amount = 0;
        } else if (GameController.stageNumber == 1) {
            // From stage 1 on, level 4 always plays at least three bets.
            if (level == 4) {
                amount = threeBets;
                if (amount < toCall) amount = toCall;
            } else if (level == 3) {
                if (shortStack != 0 || (isBrave && rollChance())) amount = max;
                else if (isSkilled && nothingToCall != 0 && rollChance()) amount = 0;
                else if (nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (isAgile) amount = threeBets;
                else if (rollChance() && rollChance()) amount = threeBets;
                else amount = twoBets;
                if (amount < toCall) amount = toCall;
            } else if (level == 2) {
                if (shortStack != 0 && rollChance()) amount = max;
                else if (nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (isAgile && rollChance()) amount = threeBets;
                else if (rollChance() && rollChance() && rollChance()) amount = threeBets;
                else amount = twoBets;
                if (amount < toCall) {
                    if (amount > 0 && toCall <= threeBets) amount = toCall;
                    else if (callOverStack != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = toCall;
                        else amount = 0;
                    } else if (pct < 50 && projectedLevel >= 3) amount = toCall;
                    else if (pct > 15) amount = 0;
                    else if (isBrave && rollChance()) amount = toCall;
                    else if (isTight && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = toCall;
                }
            } else if (level == 1) {
                if (shortStack != 0 || isTight) amount = 0;
                else if (isBrave) amount = twoBets;
                else if (rollChance() && rollChance()) amount = twoBets;
                else amount = 0;
                if (amount < toCall) {
                    if (amount > 0 && toCall <= threeBets) amount = toCall;
                    else amount = 0;
                }
            } else if (level == 0) amount = 0;
        } else if (GameController.stageNumber == 2) {
            if (level == 4) {
                if (isAgile || (isBrave && rollChance())) amount = max;
                else if (rollChance() && rollChance()) amount = max;
                else if (rollChance() && rollChance()) amount = (max / oneBet >> 1) * oneBet;
                else amount = oneBet * 5;
                if (amount < toCall) amount = toCall;
            } else if (level == 3) {
                if (shortStack != 0) amount = max;
                else if (isSkilled && nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (nothingToCall != 0 && rollChance() && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance()) amount = max;
                else if (isAgile) amount = fourBets;
                else if (rollChance() && rollChance()) amount = fourBets;
                else amount = threeBets;
                if (amount < toCall) amount = toCall;
            } else if (level == 2) {
                if (shortStack != 0 && rollChance()) amount = max;
                else if (nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance() && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = fourBets;
                else if (rollChance() && rollChance() && rollChance()) amount = fourBets;
                else amount = threeBets;
                if (amount < toCall) {
                    if (amount > 0 && toCall <= fourBets) amount = toCall;
                    else if (callOverStack != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = toCall;
                        else amount = 0;
                    } else if (pct < 50 && projectedLevel >= 3) amount = toCall;
                    else if (pct > 30) amount = 0;
                    else if (isBrave && rollChance()) amount = toCall;
                    else if (isTight && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = toCall;
                }
            } else if (level == 1) {
                if (shortStack != 0 || isTight) amount = 0;
                else if (isBrave && rollChance()) amount = threeBets;
                else if (rollChance() && rollChance() && rollChance()) amount = threeBets;
                else amount = 0;
                if (amount < toCall) {
                    if (amount > 0 && toCall <= fourBets) amount = toCall;
                    else amount = 0;
                }
            } else if (level == 0) amount = 0;
        } else if (GameController.stageNumber == 3) {
            if (level == 4) {
                // On the last stage a brave or agile seat puts in the whole meter, and the others
                // do so on one roll or else bet half the meter.
                if (isAgile || isBrave) amount = max;
                else if (rollChance()) amount = max;
                else amount = (max / oneBet >> 1) * oneBet;
                if (amount < toCall) amount = toCall;
            } else if (level == 3) {
                if (shortStack != 0) amount = max;
                else if (isSkilled && nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (nothingToCall != 0 && rollChance() && rollChance() && rollChance()) amount = 0;
                else if (isBrave) amount = max;
                else if (isAgile) amount = fiveBets;
                else if (rollChance() && rollChance()) amount = fiveBets;
                else amount = fourBets;
                if (amount < toCall) amount = toCall;
            } else if (level == 2) {
                if (shortStack != 0 && rollChance()) amount = max;
                else if (nothingToCall != 0 && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = fiveBets;
                else if (rollChance() && rollChance() && rollChance()) amount = fiveBets;
                else amount = fourBets;
                // Here the rescue by pct and projectedLevel used on earlier stages is missing, so
                // any call over 30 percent of the meter is dropped.
                if (amount < toCall) {
                    if (amount > 0 && toCall <= fiveBets) amount = toCall;
                    else if (callOverStack != 0) {
                        if (isBrave && rollChance()) amount = toCall;
                        else amount = 0;
                    } else if (pct > 30) amount = 0;
                    else if (isBrave && rollChance()) amount = toCall;
                    else if (isTight && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = toCall;
                }
            } else if (level == 1) {
                if (shortStack != 0 || isTight) amount = 0;
                else if (isBrave && rollChance()) amount = fourBets;
                else if (rollChance() && rollChance() && rollChance()) amount = fourBets;
                else amount = 0;
                if (amount < toCall) {
                    if (amount > 0 && toCall <= fiveBets) amount = toCall;
                    else amount = 0;
                }
            } else if (level == 0) amount = 0;
        }

        // Levels a stage does not list, and stages past 3, return 0.
        return amount;
    }

    private void planTurn() {
        // lastAction is -1 until the end of this method picks a code.
        prevAction = lastAction;
        lastAction = -1;

        int level = -1;
        int projectedLevel = -1;
        long tableScore = GameController.tableScore;
        long tableScoreFull = GameController.tableScoreFull;

        byte tableCategory = GameController.tableCards.category;
        byte tableStrength = GameController.tableCards.strength;

        boolean matchesBoard = false;
        if (GameController.stageNumber > 0) {
            // Both percentages are integer divisions. Example: handScore 57 against a base of 20
            // gives 285, which sets level 4 no matter which profile flag is set.
            int scorePct = (int) ((handScore * 100) / tableScore);
            int fullScorePct = (int) ((handScoreFull * 100) / tableScoreFull);

            // The profiles differ only in their cut-offs: a low bound for level 0, a middle bound
            // for level 2 and double that for level 3. Example: isMedium with scorePct 170 gives
            // 3, 100 gives 2, 50 gives 1 and 20 gives 0.
            if (scorePct >= 285) {
                level = 4;
                projectedLevel = 3;
            } else if (isElite) {
                if (scorePct > 95) {
                    level = scorePct >= 190 ? 3 : 2;
                } else level = scorePct <= 30 ? 0 : 1;

                if (fullScorePct > 95) {
                    projectedLevel = fullScorePct >= 190 ? 3 : 2;
                } else projectedLevel = fullScorePct <= 30 ? 0 : 1;
            } else if (isHard) {
                if (scorePct > 90) {
                    level = scorePct >= 180 ? 3 : 2;
                } else level = scorePct <= 25 ? 0 : 1;

                if (fullScorePct > 90) {
                    projectedLevel = fullScorePct >= 180 ? 3 : 2;
                } else projectedLevel = fullScorePct <= 25 ? 0 : 1;
            } else if (isMedium) {
                if (scorePct > 80) {
                    level = scorePct >= 170 ? 3 : 2;
                } else level = scorePct <= 20 ? 0 : 1;

                if (fullScorePct > 80) {
                    projectedLevel = fullScorePct >= 170 ? 3 : 2;
                } else projectedLevel = fullScorePct <= 20 ? 0 : 1;
            } else if (isCasual) {
                if (scorePct > 75) {
                    level = scorePct >= 150 ? 3 : 2;
                } else level = scorePct <= 15 ? 0 : 1;

                if (fullScorePct > 75) {
                    projectedLevel = fullScorePct >= 150 ? 3 : 2;
                } else projectedLevel = fullScorePct <= 15 ? 0 : 1;
            }
            // Set when the hand scores exactly the table's score on both measures; later in
            // planTurn this fixes the amount at a call.
            matchesBoard = scorePct == 100 && fullScorePct == 100;
        } else {
            // In stage 0 the level comes from the seat's own cards instead of the score
            // percentages.
            boolean sameSuit = true;
            boolean sameRank = true;
            boolean hasHighCard = false;
            byte lastSuit = history.cardAt(0).suit;
            byte lastRank = history.cardAt(0).rank;
            // lowest starts at 20 and highest at -1, so a first card whose rank lies between them
            // replaces both.
            byte lowest = 20;
            byte highest = -1;

            for (int i = 0; i < history.cards.size(); i++) {
                if (history.cardAt(i).rank >= 9) hasHighCard = true;
                if (history.cardAt(i).suit != lastSuit) sameSuit = false;
                if (history.cardAt(i).rank != lastRank) sameRank = false;
                // Each entry is compared with the one before it, not with entry 0. So "sameSuit"
                // means every neighbouring pair shares a group, and "sameRank" means every
                // neighbouring pair shares a value.
                lastSuit = history.cardAt(i).suit;
                if ((lastRank = history.cardAt(i).rank) < lowest) lowest = lastRank;
                if (lastRank > highest) highest = lastRank;
            }

            // Example: a pair of rank 9 gives level 3 for any profile, while rank 7 gives 3 only
            // for a casual seat.
            if (sameRank) {
                if (isCasual) {
                    level = lastRank >= 6 ? 3 : 2;
                } else level = lastRank >= 9 ? 3 : 2;
            } else if (hasHighCard) {
                // A rank of 9 or more is present here. With highest 11 or more, lowest 9 or more
                // gives 3 and else 2; with a lower highest, lowest 7 or more gives 2 and else 1.
                if (highest >= 11) {
                    level = lowest >= 9 ? 3 : 2;
                } else level = lowest >= 7 ? 2 : 1;
            } else if (sameSuit) {
                level = 1;
            } else {
                // Ranks of the first two cards within 4 of each other give 1, and a wider gap
                // gives 0 except for casual seats.
                if (Math.abs(history.cardAt(0).rank - history.cardAt(1).rank) <= 4) {
                    level = 1;
                } else level = isCasual ? 1 : 0;
            }
        }

        int amount = 0;
        // The whole meter is the largest amount the seat can put in, and it bounds both toCall and
        // the final amount.
        int max = meter.value;

        int currentBet;
        int toCall;
        // Clamp the call amount to the meter. Example: currentBet 40, spent 10, meter 20 gives 30,
        // which is cut to 20.
        if ((toCall = (currentBet = GameController.currentBet) - spent) > max) toCall = max;
        boolean onTurn = false;
        boolean onRiver = false;
        if (GameController.stageNumber == 0 || GameController.stageNumber == 1) {
        } else {
            if (GameController.stageNumber == 2) onTurn = true;
            else onRiver = true;
        }

        // This demotion applies only in stages 2 and 3.
        if ((onTurn || onRiver) && history.category == 1
                && tableCategory == 0 && history.strength < tableStrength && history.strength < 9) {
            level--;
            if (level < 0) level = 0;
        }

        amount = computeAmount(toCall, max, level, projectedLevel);

        // While GameController.roundsLeft is positive the seat plans the whole meter, overriding
        // its profile.
        if (GameController.roundsLeft > 0) {
            amount = max;
        }
        // matchesBoard comes after that override, so such a hand only calls.
        if (matchesBoard) {
            amount = toCall;
        }
        // postedSmallBlind and postedBigBlind do the same thing. Each takes the amount already spent off a
        // positive amount, floors it at 0, and lasts for one turn only.
        if (postedSmallBlind) {
            if (amount > 0) {
                if ((amount -= spent) < 0) amount = 0;
            }
            postedSmallBlind = false;
        } else if (postedBigBlind) {
            if (amount > 0) {
                if ((amount -= spent) < 0) amount = 0;
            }
            postedBigBlind = false;
        }

        // The caps apply in order: the meter, then potLimit in limit mode, then the three-raise
        // cap below.
        if (amount > max) amount = max;

        if (GameController.isLimitMode()) {
            // potLimit is the call owed plus the pot. Example: currentBet 40, spent 10 and a pot
            // of 100 allow 130.
            int left = potLimit();
            if (amount > left) amount = left;
        }

        int desiredAmount = amount;
        // After three raises, the amount is capped so that spent plus amount never goes past the
        // currentBet. Only a call is then allowed.
        if (GameController.raiseCount >= 3 && spent + desiredAmount > currentBet)
            desiredAmount = currentBet - spent;

        // Example: currentBet 40, spent 10 and amount 30 give futureSpent 40, a call; amount 50
        // gives 60, a bet or raise.
        int futureSpent = spent + desiredAmount;
        // A zero amount means check if that is on offer, otherwise action 2. If the amount
        // reaches the currentBet it is action 3. If it goes past, it is action 0 when canBet is
        // set, otherwise action 4.
        if (desiredAmount == 0) {
            if (canCheck) {
                lastAction = 1;
            } else lastAction = 2;
        } else if (futureSpent == currentBet) {
            lastAction = 3;
        } else if (futureSpent < currentBet) {
            // Falling short of currentBet still counts as a call, and actionCall then puts in the
            // full amount owed, not the planned amount.
            lastAction = 3;
        } else if (canBet) {
            lastAction = 0;
        } else lastAction = 4;

        // Written for a check or fold as well, and update's overBudget check reads it right after.
        GameController.betAmount = desiredAmount;
    }

    public final int potLimit() {
        return (GameController.currentBet - spent) + GameController.pot.value;
    }

    private static boolean rollChance() {
        // Chains such as rollChance() && rollChance() need every roll to come up 0.
        return GameController.randomInt(2) == 0 ? true : false;
    }

    /**
     * Saves player (type 0) lifetime stats.
     * Format: short GameController.roundCount, short winCount, short splitPotCount, short sawFlopCount,
     * short showdownCount, short showdownWinCount, short foldCount, short checkCount,
     * short callCount, short betCount, short firstRaiseCount, short reRaiseCount,
     * short preflopFoldCount, short flopFoldCount, short turnFoldCount, short riverFoldCount,
     * short wonAfterFlopCount, short turnCount, short allInBetCount, long lifetimeGain,
     * int biggestWin, int bestWinStreak, int longestDryRun
     * Then: byte resultCount + serialized MoveHistory results.
     */
    public static void saveStats(Fighter player) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            // GameController.roundCount is stored with the user's counters, and loadStats writes
            // it back.
            dout.writeShort(GameController.roundCount);
            dout.writeShort(player.winCount);
            dout.writeShort(player.splitPotCount);
            dout.writeShort(player.sawFlopCount);
            dout.writeShort(player.showdownCount);
            dout.writeShort(player.showdownWinCount);
            dout.writeShort(player.foldCount);
            dout.writeShort(player.checkCount);
            dout.writeShort(player.callCount);
            dout.writeShort(player.betCount);
            dout.writeShort(player.firstRaiseCount);
            dout.writeShort(player.reRaiseCount);
            dout.writeShort(player.preflopFoldCount);
            dout.writeShort(player.flopFoldCount);
            dout.writeShort(player.turnFoldCount);
            dout.writeShort(player.riverFoldCount);
            dout.writeShort(player.wonAfterFlopCount);
            dout.writeShort(player.turnCount);
            dout.writeShort(player.allInBetCount);
            dout.writeLong(player.lifetimeGain);
            dout.writeInt(player.biggestWin);
            dout.writeInt(player.bestWinStreak);
            dout.writeInt(player.longestDryRun);

            // save recent results
            int count = 0;
            // Counting up to the first null works because recordResult fills the list from index 0
            // without gaps.
            for (int i = 0; i < player.recentResults.length; i++) {
                if (player.recentResults[i] == null) break;
                count++;
            }
            dout.writeByte(count);
            for (int i = 0; i < count; i++) {
                player.recentResults[i].write(dout);
            }

            // loadStats reads record 1 under USER_STATS and must read the fields in exactly this
            // order.
            SaveStore.write("USER_STATS", 1, bout.toByteArray());
            dout.close();
            bout.close();
        } catch (Exception e) {
            // save failure is non-fatal
        }
    }

    /** Returns true if stats were successfully restored. */
    private static boolean loadStats(Fighter player) {
        byte[] data;
        // With no record this returns false, so the constructor zeroes the counters.
        if ((data = SaveStore.read("USER_STATS", 1)) == null)
            return false;

        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try {
            // Fields are set as they are read, so a record cut short keeps the earlier fields and
            // returns false; the constructor then zeroes most counters again.
            GameController.roundCount = din.readShort();
            player.winCount = din.readShort();
            player.splitPotCount = din.readShort();
            player.sawFlopCount = din.readShort();
            player.showdownCount = din.readShort();
            player.showdownWinCount = din.readShort();
            player.foldCount = din.readShort();
            player.checkCount = din.readShort();
            player.callCount = din.readShort();
            player.betCount = din.readShort();
            player.firstRaiseCount = din.readShort();
            player.reRaiseCount = din.readShort();
            player.preflopFoldCount = din.readShort();
            player.flopFoldCount = din.readShort();
            player.turnFoldCount = din.readShort();
            player.riverFoldCount = din.readShort();
            player.wonAfterFlopCount = din.readShort();
            player.turnCount = din.readShort();
            player.allInBetCount = din.readShort();
            player.lifetimeGain = din.readLong();
            player.biggestWin = din.readInt();
            player.bestWinStreak = din.readInt();
            player.longestDryRun = din.readInt();

            // restore recent results
            byte count = din.readByte();
            // count comes from the record; entries past it keep whatever recentResults already
            // held.
            for (int i = 0; i < count; i++) {
                player.recentResults[i] = new MoveHistory();
                player.recentResults[i].read(din);
            }

            din.close();
            bin.close();
            return true;
        } catch (Exception e) {
            // restore failure is non-fatal
        }
        return false;
    }

    ///////////////////////////////////////////////////
    // Save / Load
    ///////////////////////////////////////////////////

    public final void write(DataOutputStream dos) {
        try {
            // A seat that went bust is saved as one already shown leaving (index -1), so a
            // continued game neither draws it nor deals it in.
            int savedIndex = alive ? index : -1;
            // Layout: alive, type, index, fromPool, the meter, then the name and position only for
            // a seat with a character or for the user; read follows the same order.
            dos.writeBoolean(alive);
            dos.writeByte(type);
            dos.writeByte(savedIndex);
            dos.writeBoolean(fromPool);

            meter.write(dos);

            if (savedIndex >= 0 || type == 0) {
                dos.writeUTF(name);
                dos.writeShort(posX);
                dos.writeShort(posY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void read(DataInputStream dis) {
        try {
            alive = dis.readBoolean();
            type = dis.readByte();
            index = dis.readByte();
            fromPool = dis.readBoolean();

            // A pool slot has its flags cleared so it is loaded again and its gfx attached afresh,
            // while a generated id rebuilds its sprite through setSprite.
            if (index >= 0) {
                initFlags(index);
                if (fromPool) {
                    slotUsed[index] = false;
                    slotLoaded[index] = false;
                    ensureLoaded(index);
                    initSprites(index);
                } else setSprite(index, false);
            }

            meter = new ScoreMeter(type == 0 ? 1 : 2);
            meter.read(dis);

            // The saved name replaces the one setSprite drew and is registered so new seats avoid
            // it.
            if (index >= 0 || type == 0) {
                name = dis.readUTF();
                nameChars = name.toCharArray();
                registerName(name);

                posX = dis.readShort();
                posY = dis.readShort();

                // The position is read after the sprite was built, so its y is worked out again
                // here.
                if (sprite != null) sprite.y = posY - spriteOffset();
            }

            // With lastAction at -1 the restored seat carries no action over from the save.
            lastAction = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSprites(int id) {
        // Needs spriteSheets[id] already filled, which loadAllPackages or loadImages does.
        sprite = new SpriteView(spriteSheets[id]);
        triggerEffect(0);
        sprite.y = posY - spriteOffset();
    }

    private int spriteOffset() {
        // Example: a sheet whose first frame y is 100 gives 9, so the sprite sits at posY - 9.
        return sprite.sheet.getFrameY(0, 0) - 91;
    }

    public final int getSpriteWidth() {
        return sprite.sheet.maxWidth;
    }

    public final void say(char[] saying, int dur) {
        if (saying == null) return;

        // During the tutorial only messages with no timeout are shown. speechMode 2 mutes
        // opponents, and speechMode 1 mutes them outside story mode.
        if (GameController.tutorialActive && dur > 0) return;
        if (GameCanvas.paused) return;
        if (type == 1) {
            if (!GameController.tutorialActive && GameController.speechMode == 2) return;
            if (!GameController.tutorialActive && GameController.speechMode == 1 && GameController.gameMode != GameController.MODE_GAME) return;
        }

        String text;
        // Computer lines get the name and a separator in front and start animation 8, while the
        // user's text is shown as it is.
        if (type == 1) {
            triggerEffect(4);
            StringBuffer sb;
            TextTable.appendString(sb = new StringBuffer(name), " :  ");
            TextTable.appendChars(sb, saying);
            text = sb.toString();
        } else {
            text = String.valueOf(saying);
        }

        // The new label replaces any bubble still showing.
        bubble = new Label(text, null, 180, -1, GameFlow.fontSmall, dur, 0xFFFF9E, -1, 257);

        // messageEnd is static, so the latest say on any seat sets it.
        messageEnd = System.currentTimeMillis() + dur;
    }

    public final void clearMessage() {
        bubble = null;
        messageEnd = 0;
    }

    /** Speaks this player's win line in the finale of the scripted end screen. */
    public final void showFinale() {
        say(getSpeechLine(7), 3000);
    }

    /** Speaks this player's leaving line in the ending of the scripted end screen. */
    public final void showEnding() {
        // Action 5 owns two lines, so one of them is chosen at random.
        say(getSpeechLine(5), 3000);
    }

    ///////////////////////////////////////////////////
    // Rendering
    ///////////////////////////////////////////////////

    public final void tick() {
        if (sprite != null) {
            sprite.update();
            // Once a one-shot animation ends, the sprite goes back to looping animation 6.
            if (!sprite.busy) {
                sprite.loop(6);
            }
        }

        if (bubble != null && bubble.drawHeight <= 0) bubble = null;
    }

    public final boolean isBusy() {
        // Busy while the marker is moving or sprite.busy is set; a seat with no sprite and no
        // marker is not busy.
        return bonusBar > 0 ? true :
                sprite != null ? sprite.busy : false;
    }

    /**
     * Plays the sprite animation mapped to the given event and sets the time
     * of the next effect.
     */
    public final void triggerEffect(int effect) {
        // Event 0 plays animation 1, fold 7, check 4, putIn 5 and speech 8, and events 7 to 9 play
        // for a fixed duration; 5 and other values start nothing.
        if (sprite == null || GameCanvas.paused) return;
        int anim = -1;
        int duration = 0;
        switch (effect) {
            case 0:
                anim = 1;
                break;
            case 1:
                anim = 7;
                break;
            case 2:
                anim = 4;
                break;
            case 3:
                anim = 5;
                break;
            case 4:
                anim = 8;
                break;
            case 6:
                anim = 0;
                break;
            case 7:
                anim = 2;
                duration = 30;
                break;
            case 8:
                anim = 3;
                duration = 30;
                break;
            case 9:
                anim = 1;
                duration = 25;
                break;
            default:
                break;
        }
        if (anim >= 0) {
            if (duration == 0) sprite.play(anim);
            else sprite.playFor(anim, duration);
            // Only refreshed when an animation starts. Example: a roll of 2 puts effectEnd 9000 ms
            // ahead.
            effectEnd = System.currentTimeMillis() + 3000 * (GameController.randomInt(4) + 1);
        }
    }

    /** Draws the floating speech bubble, if any. */
    public final void drawMessage(Graphics g, int cameraLeft) {
        int x = posX - cameraLeft;

        if (bubble != null) {
            if (bubble.drawHeight > 0) bubble.paintLabel(g, x, posY);
            else bubble = null;
        }
    }

    /** Draws the body sprite. */
    public final void drawSprite(Graphics g, int seat, int cameraLeft) {
        if (sprite == null) return;
        int x = posX - cameraLeft;
        // A generated seat draws its base sheet here in place of the body sheet, with seat - 1 as
        // the animation argument.
        if (sideSprite == null) {
            sprite.sheet.drawAnimation(g, seat - 1, x, sprite.y, 0);
        } else {
            sideSprite.drawAnimation(g, seat - 1, x, sprite.y, 0);
        }
    }

    /** Draws the moving marker, if any, then the overlay and the sprite. */
    public final void drawStatus(Graphics g, int cameraLeft) {
        int x = posX - cameraLeft;
        if (bonusBar > 0) {
            // The marker's sideways offset is found in 8-bit fixed point from how far its height
            // has moved between posY + 118 and bonusMax. Example: halfway gives fraction 128, so
            // with x 60 it moves (160 - 60) * 128 >> 8 = 50 to the right.
            int min = posY + 118;
            int fraction = ((bonusBar - min) << 8) / (bonusMax - min);
            int offsetX = (((160 - x) * fraction) >> 8);
            GameState.iconSheet.drawAnimation(g, 27, x + offsetX, bonusBar, Graphics.TOP | Graphics.LEFT);
        }

        // The body's x is set again each frame from the camera so it follows scrolling.
        sprite.x = x;
        if (sideSprite != null) {
            // While the body plays an animation, the side sheet follows it through getAnchorX;
            // otherwise it shows animation 5.
            if (sprite.busy) {
                sideSprite.drawAnimation(g, sideSprite.getAnchorX(sprite.animation, sprite.frame),
                        x, sprite.y, 0);
            } else {
                sideSprite.drawAnimation(g, 5, x, sprite.y, 0);
            }
        }
        sprite.draw(g, 0);
    }

    /** Draws the score meter next to the sprite. */
    public final void drawMeter(Graphics g, int seat, int cameraLeft) {
        int x = posX - cameraLeft;
        meter.draw(g, x - 25, posY + 135);
        // The dealer icon sits at the meter's left edge, 5 pixels above it.
        if (seat == GameController.dealer) {
            GameState.iconSheet.drawFrame(g, 51, x - 25, posY + 130, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /** Draws the name, the score, the message text and the inactive marker. */
    public final void drawName(Graphics g, int seat, int cameraLeft, boolean enemy) {
        // Seat 0 or below draws nothing.
        if (seat <= 0) return;

        int x = posX - cameraLeft;
        int y = posY + 100 - 36;
        int lineHeight = GameFlow.fontLarge.lineHeight - 2;

        // Names of seats flagged enemy are drawn in red, and other seats pass -1.
        GameController.drawText(g, nameChars, x, y, enemy ? 0xC04040 : -1, Graphics.TOP | Graphics.HCENTER);
        GameController.drawText(g, meter.text, x, y + lineHeight, -1, Graphics.TOP | Graphics.HCENTER);

        // Shown while no deadline is set (-1) or until the deadline passes.
        if (messageChars != null && (messageEndTime < 0 || System.currentTimeMillis() < messageEndTime)) {
            GameController.drawText(g, messageChars, x, y + (lineHeight << 1), -1, Graphics.TOP | Graphics.HCENTER);
        }

        // The inactive icon waits until the fold animation (7) is past frame 5, so it does not
        // cover the fold.
        if (!active && (!sprite.busy || sprite.animation != 7
                || sprite.frame > 5)) {
            GameState.iconSheet.drawAnimation(g, 18, x - 5, posY + 118, Graphics.TOP | Graphics.LEFT);
        }
    }
}
