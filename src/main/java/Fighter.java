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
    public String name;
    public char[] nameChars;

    public MoveHistory history;

    public int type;
    public int index;
    public boolean fromPool;

    /** Streak counters, see updateStreaks. */
    public int combo;
    public int bestCombo;
    public int comboNow;
    public int maxCombo;

    /** Turns where the displayed amount exceeded a share of the meter. */
    public int overBudget;

    /** Best recent results, kept sorted. */
    public static final int MAX_RESULTS = 5;
    public MoveHistory[] recentResults = new MoveHistory[MAX_RESULTS];

    /** Profile flags set at init. */
    public boolean isCasual, isMedium, isHard, isElite;
    public boolean isSkilled, isVeteran, isAgile, isBrave, isCautious;
    public boolean revealsHand, revealsOnTie;

    // -------- turn state --------
    public byte lastAction;
    public byte prevAction;
    /** The user's chosen action code, set by GameController before update runs. */
    public byte action;
    public static byte[] actionCodes = new byte[3];
    public static boolean canRetreat;
    public static boolean canDefend;
    public boolean halfNext;
    public boolean floorNext;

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
    public static boolean[] usedFlags = new boolean[4 * 2];

    public static SpriteSheet[] sideSheets;

    public SpriteView sprite;
    public SpriteSheet sideSprite;

    public int typeRoll, skillRoll;

    // Message display
    public char[] messageChars;
    public long messageEndTime;
    public byte messageStyle;
    public static long messageEnd;

    public Label bubble;

    public short bonusBar;
    public short bonusMax;

    public boolean alive;
    public boolean active;

    public int spent;
    public int accumulated;
    public int repeatCount;
    public int baseY;
    public int posY;
    public ScoreMeter meter;

    public long progress;
    public long altProgress;

    public int winCount;
    public int drawCount;
    public int missCount;
    public int hitCount;
    public int critCount;
    public int dodgeCount;
    public int defendCount;
    public int counterCount;
    public int escapeCount;
    public int failCount;
    public int blockCount;
    public int turnCount;
    public int fleeCount;
    public int reachedCount;
    public int maxCount;
    public int bestCount;
    public int lostCount;
    public int endCount;
    public long lifetimeGain;
    public int bestScore;

    public long effectEnd;

    ///////////////////////////////////////////////////
    // Name pools
    ///////////////////////////////////////////////////
    public static TextTable primaryNames;
    public static TextTable secondaryNames;
    public static Hashtable usedNames = new Hashtable<>(16);
    private static Object usedMarker = new Object();

    ///////////////////////////////////////////////////
    // Character table: [type, skill, name pool, sprite offset]
    public final static String[] playerNames = {
            "LACROIX", "ALEX", "AMBRA", "EROL", "ARKADIY", "YURI", "MORETTI", "CPT. KEMAL", "BABRAK", "BADASU", "CHEN", "TULTUK", "THE WOLF"
    };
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
     * arr holds the indices of this round's winners, and duplicates stop at the first match. For a
     * winner, combo is reset and comboNow grows by one. For everyone else, comboNow is reset and
     * combo counts rounds without a win. Both best values track their highs.
     */
    public static void updateStreaks(Fighter[] statsM, byte[] arr) {
        for (int i = 0; i < statsM.length; i++) {
            int largest = statsM[i].comboNow;
            statsM[i].comboNow = 0;
            statsM[i].combo++;

            // winner
            loop:
            {
                for (int j = 0; j < arr.length; j++) {
                    if (arr[j] == i) {
                        {
                            statsM[i].combo = 0;
                            statsM[i].comboNow = largest + 1;

                            if (statsM[i].comboNow > statsM[i].bestCombo) {
                                statsM[i].bestCombo = statsM[i].comboNow;
                            }
                            break loop;
                        }
                    }
                }
            }

            if (statsM[i].combo > statsM[i].maxCombo) {
                statsM[i].maxCombo = statsM[i].combo;
            }
        }
    }

    /** Inserts the current history into the sorted recent results, dropping the last one. */
    public static void recordResult(Fighter statsM) {
        for (int i = 0; i < statsM.recentResults.length; i++) {
            if (statsM.recentResults[i] == null) {
                // A copy is stored, because history is rebuilt and reused between rounds.
                statsM.recentResults[i] = new MoveHistory(statsM.history);
                return;
            }
            if (statsM.recentResults[i].compare(statsM.history) <= 0) {
                for (int j = statsM.recentResults.length - 1; j > i; j--) {
                    statsM.recentResults[j] = statsM.recentResults[j - 1];
                }
                statsM.recentResults[i] = new MoveHistory(statsM.history);
                return;
            }
        }
    }

    public Fighter() {
        initHistory();
    }

    /**
     * Creates a player of the given type (0 user, 1 computer) at the given
     * position. A negative id on a computer player picks a character.
     */
    public Fighter(int type, int id, int baseY, int posY, boolean deferCharPick) {
        boolean restored = false;
        this.type = type;
        this.baseY = baseY;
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
                if (id < 0) {
                    index = id;
                    if (!deferCharPick) {
                        chooseCharacter();
                    }
                    initFlags(index);
                } else {
                    fromPool = true;
                    initFlags(id);

                    if (GameController.gameMode == 1) {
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

        if (name != null) {
            nameChars = name.toCharArray();
        }

        alive = true;
        active = true;
        prevAction = -1;
        lastAction = -1;

        // reset counters only if we didn't restore stats
        if (type != 0 || !restored) {
            winCount = 0;
            missCount = 0;
            hitCount = 0;
            critCount = 0;
            dodgeCount = 0;
            defendCount = 0;
            counterCount = 0;
            escapeCount = 0;
            failCount = 0;
            blockCount = 0;

            fleeCount = 0;
            reachedCount = 0;
            maxCount = 0;
            bestCount = 0;
            lostCount = 0;

            turnCount = 0;
            endCount = 0;
            overBudget = 0;
        }
    }

    private void initFlags(int id) {
        index = id;

        isElite = isHard = isMedium = isCasual = isCautious = isBrave = isAgile = isVeteran = isSkilled = false;
        typeRoll = rollType();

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

        switch (skillRoll) {
            case SKILL_CAUTIOUS:
                isCautious = true;
                break;
            case SKILL_AVERAGE:
                break;
            case SKILL_SKILLED:
                isSkilled = true;
                // Returning here means only cautious and average rolls fall through to set
                // isVeteran.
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
        isVeteran = true;
    }

    private void initHistory() {
        history = new MoveHistory(GameController.cardsPerLane);
    }

    ///////////////////////////////////////////////////
    // Sprite sheet management
    ///////////////////////////////////////////////////

    public static void allocateCaches(int num) {
        images = new Image[num];
        slotUsed = new boolean[num];
        slotLoaded = new boolean[num];
        imageRefs = new byte[num];
        spriteUsed = new boolean[16];
        sideSheets = new SpriteSheet[11];
    }

    /** Picks a random free fixed slot; returns -1 if the roll misses or the slot is taken. */
    public static int pickFreeSlot() {
        int slot;
        // A roll of 0 to 28 reaches a slot less than half the time, so callers must handle -1.
        // Slot 6 is never handed out here.
        if ((slot = GameController.randomInt(29)) >= MAX_SLOTS) {
            return -1;
        }
        // usedFlags is shared with generated sprites through flagIndex, so a pooled slot and a
        // generated sprite that map to the same flag cannot be on the table together.
        if (slotUsed[slot] || usedFlags[flagIndex(slot)]) return -1;
        if (slot == 6) return -1;
        slotUsed[slot] = true;
        return slot;
    }

    /** Loads a fixed slot if needed and marks it used. */
    public static boolean ensureLoaded(int slot) {
        if (!slotLoaded[slot]) {
            loadImages(slot, "R3.PAK", "R5.PAK", true);
        }
        slotUsed[slot] = true;
        return true;
    }

    /** Per-image reference counts. */
    public static byte[] imageRefs;

    /** Load images and animation header for one fixed slot into spriteSheets[slot]. */
    public static void loadImages(int slot, String animExt, String imageExt, boolean init) {
        if (!slotLoaded[slot]) {
            if (spriteSheets[slot] == null) {
                spriteSheets[slot] = new SpriteSheet();
                spriteSheets[slot].load(MIDletMM.m_MIDlet, animExt, slot);
            }
            if (init) {
                byte read = slotToImage[slot];
                if (images[read] == null) {
                    images[read] = ResourceLoader.loadImage(imageExt, read, MIDletMM.m_MIDlet);
                }
                spriteSheets[slot].image = images[read];
                // Several slots share one image through slotToImage, so the count stops unloadSlot
                // from dropping an image another slot still uses.
                imageRefs[read]++;
                // When a slot has just been loaded it is marked free. ensureLoaded marks it used
                // after this call returns.
                slotUsed[slot] = false;
                slotLoaded[slot] = true;
            }
        }
    }

    /** Parses the animation data of every fixed slot from R3.PAK. */
    public static void loadAllPackages() {
        InputStream stream = null;
        try {
            stream = ResourceLoader.open("R3.PAK", 0, MIDletMM.m_MIDlet);
            // Chunks are read in slot order, so the pack must store exactly one chunk per slot, in
            // slot order. Any failure leaves the old spriteSheets in place.
            SpriteSheet[] spriteSheets1 = new SpriteSheet[slotToImage.length];
            byte[] data = null;
            for (int i = 0; i < slotToImage.length; i++) {
                byte[] dat;
                if ((dat = ResourceLoader.readChunk(stream)) != null) {
                    spriteSheets1[i] = new SpriteSheet();
                    spriteSheets1[i].parse(dat);
                }
            }
            stream.close();
            spriteSheets = spriteSheets1;
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
    }

    public static void unloadSlot(int slot) {
        boolean[] arr;
        // This clears both the loaded and the used flag for the slot.
        slotLoaded[slot] = (arr = slotUsed)[slot] = false;
        if (spriteSheets[slot] != null) {
            spriteSheets[slot].unloadImage();
            spriteSheets[slot] = null;
        }
        byte val = slotToImage[slot];
        if (imageRefs[val] > 0) {
            imageRefs[val]--;
        }
        // At zero references the shared image is dropped, so it can be collected by the System.gc
        // call below.
        if (imageRefs[val] <= 0) {
            images[val] = null;
            imageRefs[val] = 0;
        }
        System.gc();
        Thread.yield();
    }

    public static void loadSideSprites(String stats) {
        sideSheets = new SpriteSheet[11];
        for (int i = 0; i < 11; i++) {
            sideSheets[i] = new SpriteSheet();
            sideSheets[i].load(MIDletMM.m_MIDlet, stats, i << 1);
            // Each side sheet has an even load index and an odd kind. Example: sheet 3 loads 6
            // with kind 7. The kind is the image id used for the lazy load in setSprite.
            sideSheets[i].kind = (byte) ((i << 1) + 1);
        }
    }

    /**
     * This splits a 4-bit id into bit 3 (variant), bit 2 and bits 0 to 1. Variant 1 allows only
     * types 0 to 2, so type 3 wraps to 0. At story level 4 the variant is forced to 0.
     */
    private static int mapIndex(int i) {
        int isExtended = 0;
        isExtended = 0 + ((i >> 3) & 1);
        int isInitialized = 0;
        isInitialized = (isInitialized) + ((i >> 2) & 1);
        int type = 0;
        type = (type) + (i & 3);
        if (isExtended == 1 && type >= 3) {
            type = 0;
        }
        if ((GameController.gameMode == 1) && GameState.careerLevel == 0x4) isExtended = 0;
        int val = 0;
        val = 0 | (isExtended << 3);
        val = (val) | (isInitialized << 2);
        val = (val) | type;
        return val;
    }

    public static void unloadSideSprites() {
        for (int i = 0; i < 11; i++) {
            sideSheets[i].unloadImage();
        }
        System.gc();
        Thread.yield();
    }

    /**
     * This packs bit 3 into bit 2 and keeps bits 0 to 1, giving an index from 0 to 7. Bit 2 of the
     * input is ignored, so two ids share each flag. Example: 5 and 1 both map to 1.
     */
    private static int flagIndex(int i) {
        int read = 0;
        read = 0 | (((i >> 3) & 1) << 2);
        read = (read) | (i & 3);
        return read;
    }

    public static void clearUsedFlags() {
        for (int i = 0; i < usedFlags.length; i++) {
            usedFlags[i] = false;
        }
    }

    private void setSprite(int i, boolean visible) {
        fromPool = false;
        // Callers always pass false. When true, nothing is assigned and only fromPool is cleared.
        if (visible) return;
        int tone = 1;
        tone = i >> 3 & 1;
        int num = 1;
        num = i & 3;
        int muall = 0;
        muall = i >> 2 & 1;

        if (!visible) {
            int inc = 0;
            inc = tone == 0 ? 0 : 6;
            if (tone == 1 && num >= 3) {
                num = 0;
            }

            // The body sheet index is 2+num, or 8+num for variant 1, so the range is 2 to 10. The
            // base sheet is index 0 or 1, plus 6 for variant 1. Images load on first use.
            if (sideSheets[inc + 2 + num].image == null) {
                sideSheets[inc + 2 + (num)].loadImage(MIDletMM.m_MIDlet, "R6.PAK", sideSheets[inc + 2 + (num)].kind);
            }

            sprite = new SpriteView(sideSheets[inc + 2 + (num)]);

            if (sideSheets[inc + 0 + (muall)].image == null) {
                sideSheets[inc + 0 + (muall)].loadImage(MIDletMM.m_MIDlet, "R6.PAK", sideSheets[inc + 0 + (muall)].kind);
            }

            sideSprite = sideSheets[inc + 0 + (muall)];

            triggerEffect(0);

            // fromPool was cleared above, so no characterTable offset is applied here.
            sprite.y = (posY - (fromPool ? characterTable[index][3] : 0));
        }

        name = pickName(tone == 0);
        nameChars = name.toCharArray();
        spriteUsed[(i)] = true;
        usedFlags[flagIndex(i)] = true;
    }

    private static String pickName(boolean primary) {
        int person;
        String name;
        do {
            person = GameController.randomInt(76);
        } while (!registerName(name = primary ? primaryNames.getString(person) : secondaryNames.getString(person)));
        return name;
    }

    public final void chooseCharacter() {
        // Outside mode 1, the pool slot is tried first. If the roll misses it gives -1, and the
        // code falls through to a generated sprite.
        if (index < 0 && GameController.gameMode != 1) {
            index = pickFreeSlot();
            if (index < MAX_SLOTS) fromPool = true;
        }

        if (index < 0) {
            int tries = 100;
            // After 100 failed tries the last id is used even if it is taken.
            do {
                index = mapIndex(GameController.randomInt(4 * (4)));
                tries--;
            } while ((spriteUsed[(index)]
                    || usedFlags[flagIndex(index)]) && tries > 0);
            setSprite(index, false);
            return;
        }

        if (!fromPool) {
            setSprite(index, false);
            return;
        }

        ensureLoaded(index);
        initSprites(index);

        name = pickName(characterTable[index][2] == 0);
        nameChars = name.toCharArray();
    }

    /** Determine type based on context. */
    private int rollType() {
        if (fromPool) {
            // In story mode, character 10 is forced to type 1 while the event flag is set.
            if (GameController.gameMode == 1 && index == 10 && GameState.eventFlag) {
                return 1;
            }
            return characterTable[index][0];
        }
        return GameController.randomInt(4);
    }

    /** Determine play style based on context. */
    private int rollSkill() {
        if (fromPool) {
            if (GameController.gameMode == 1) {
                if (index == 9 && GameState.modifiers[5] == 1) {
                    return SKILL_ALL;
                }

                byte skill = characterTable[index][1];
                if (GameState.modifiers[2] == 1) {
                    // Story modifiers move the table skill by one step, clamped to the range 0 to
                    // SKILL_ALL. Modifier 2 is checked before modifier 3.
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
        if (usedNames.containsKey(name)) return false;
        usedNames.put(name, usedMarker);
        return true;
    }

    /**
     * Gives the typed name (8 characters padded with spaces, or null when none was typed) to the
     * user's player and reserves it, so no computer player is handed the same name.
     */
    public static void setHumanName(char[] typed) {
        String name = typed == null ? GameFlow.defaultName : String.valueOf(typed).trim();
        Fighter human = GameController.humanFighter;
        if (human != null) {
            human.name = name;
            human.nameChars = name.toCharArray();
        }
        registerName(name);
    }

    public static boolean trimNameCache(int maxEntries) {
        if (usedNames.size() > maxEntries) {
            usedNames.clear();
            return true;
        }
        return false;
    }

    public final void release() {
        // A negative index means nothing was reserved, so there is nothing to release.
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
        setMessage(message.toCharArray(), time, style);
    }

    public final void setMessage(char[] text, long duration, int style) {
        this.messageChars = text;
        messageStyle = (byte) style;
        if (duration >= 0) {
            messageEndTime = System.currentTimeMillis() + duration;
        } else {
            messageEndTime = -1; // persist until replaced
        }
    }

    public static boolean isMessageActive() {
        return messageEnd <= System.currentTimeMillis() ? false : true;
    }

    /**
     * Returns the speech text for an event, or null for the user or when
     * there is nothing to say.
     */
    public final char[] getHintText(int action) {
        if (type == 0) return null;

        int textId;
        if (action < 0) {
            if (!fromPool || GameController.gameMode != 1) return null;
            // Entries 63 to 68 of a character's 15-entry text block are idle lines. This branch is
            // used only for story characters.
            textId = 63 + index * 15 + GameController.randomInt(6);
        } else {
            if (fromPool && GameController.gameMode == 1) {
                textId = 54 + index * 15 + action;
            } else {
                // Generic lines are laid out 9 per skill value, with the action as the offset.
                textId = 0 + skillRoll * 9 + action;
            }

            if (action == 5) {
                // Actions 3 and 5 each have two variants, and a coin flip picks between them.
                textId += rollChance() ? 0 : 1;
            } else if (action == 3) {
                textId += rollChance() ? 0 : 1;
            }
        }

        return GameController.extraText.getLine(textId);
    }

    public static void resetAll() {
        for (int i = 0; i < MAX_SLOTS; i++) {
            unloadSlot(i);
            // unloadSlot already clears slotUsed, so this line only repeats it.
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

    public final int gainPoints(int points) {
        triggerEffect(3);

        // the meter returns the amount actually taken
        points = meter.take(points);

        accumulated += points;
        spent += points;
        // lifetimeGain is lowered by the amount put in; winnings and refunded stakes raise it
        // again.
        lifetimeGain -= points;

        return points;
    }

    /** Action 0: puts in the displayed amount. */
    private void actionNormal() {
        GameController.addEvent(0, gainPoints(GameController.betAmount));

        if (meter.value == 0) {
            endCount++;
        } else {
            escapeCount++;
        }
    }

    /** Action 3: matches the current distance. */
    public final void actionWait() {
        GameController.addEvent(3, gainPoints(GameController.currentBet - spent));
        if (lastAction != 4) counterCount++;
    }

    /** Action 4: matches the distance, then adds the displayed amount on top. */
    private void actionDouble() {
        int h = meter.value;

        actionWait();

        // h minus meter.value is what the call just took, so only the remainder of the displayed
        // amount is added on top. Example: displayed 30 and call 10 give 20 more.
        GameController.addEvent(4, gainPoints(GameController.betAmount - (h - meter.value)));
        if (meter.value == 0) {
            endCount++;
        } else {
            if (repeatCount == 0) {
                failCount++;
            } else {
                blockCount++;
            }
        }
        repeatCount++;
    }

    /** Action 2: counted per stage. */
    private void actionSpecial() {
        triggerEffect(1);
        // 666 is sent as the amount for actions that move no points.
        GameController.addEvent(2, 666);
        dodgeCount++;
        int s;
        if ((s = GameController.stageNumber) == 0) fleeCount++;
        else if (s == 1) reachedCount++;
        else if (s == 2) maxCount++;
        else if (s == 3) bestCount++;
    }

    /** Action 1. */
    public final void actionDefend() {
        GameController.addEvent(1, 666);
        triggerEffect(2);
        defendCount++;
    }

    ///////////////////////////////////////////////////
    // Per-turn compute
    ///////////////////////////////////////////////////

    /** Works out which actions are available this turn. */
    public final void computeChances() {
        // The first branch offers codes 2, 1 and 0, which sets both canRetreat and canDefend.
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
            int budgetRemaining;
            if ((budgetRemaining = GameController.currentBet - spent) == 0) {
                actionCodes[0] = 2;
                actionCodes[1] = 1;
                if (meter.value > 0) {
                    // Only a player who is not last may be offered code 4 when nothing is owed.
                    if (GameController.allInCount == GameController.activeCount - 1) {
                        actionCodes[2] = 6;
                    } else {
                        actionCodes[2] = 4;
                    }
                } else actionCodes[2] = 6;
            } else if (budgetRemaining < meter.value && GameController.allInCount != GameController.activeCount - 1) {
                actionCodes[0] = 2;
                actionCodes[1] = 3;
                actionCodes[2] = 4;
            } else {
                actionCodes[0] = 2;
                actionCodes[1] = 3;
                actionCodes[2] = 6;
            }
        }

        canRetreat = false;
        canDefend = false;
        for (int i = 0; i != actionCodes.length; i++) {
            if (actionCodes[i] == 1) {
                canRetreat = true;
            } else if (actionCodes[i] != 3) {
                if (actionCodes[i] == 0) {
                    canDefend = true;
                }
            }
        }
    }

    public final void update(int dt) {
        if (type == 0) lastAction = action;
        if (type == 1) planTurn();

        if (type == 1) {
            // Action 2 becomes action 1 whenever code 1 is on offer.
            if (lastAction == 2 && actionCodes[1] == 1) {
                lastAction = 1;
            }

            // In the tutorial, the opponent's move is scripted by stage and replaces the AI
            // choice.
            if (GameController.tutorialActive) {
                int state = GameController.nextLane(GameController.currentFighter, GameController.dealer);
                int currentLane = state == GameController.dealer ? 1 : 0;
                switch (GameController.stageNumber) {
                    case 0:
                        if (actionCodes[1] == 1) lastAction = 1;
                        else if (currentLane != 0 && prevAction >= 0) lastAction = 2;
                        else lastAction = 3;
                        break;
                    case 1:
                        if (GameController.tutorialRound < 0) lastAction = 1;
                        else if (GameController.tutorialRound == 0) {
                            if (currentLane != 0) lastAction = 2;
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

        // overBudget counts turns where the amount is above one eighth of the meter in normal
        // mode, or one fifth otherwise. Example: a meter of 80 gives 10 or 16.
        int dehydrated = GameController.isLimitMode() ? meter.value / 8 : meter.value / 5;
        if (GameController.betAmount > dehydrated) overBudget++;

        if (lastAction == 0) actionNormal();
        else if (lastAction == 1) actionDefend();
        else if (lastAction == 4) actionDouble();
        else if (lastAction == 2) actionSpecial();
        else if (lastAction == 3) actionWait();

        turnCount++;
    }

    /** Shared amount logic for player AI. */
    private int computeAmount(int safeDistance, int max, int type, int otherType) {
        // This divides by max, so an empty meter (max 0) would throw. The result can go above 100
        // when safeDistance exceeds max.
        int pct = (safeDistance * 100) / max;
        // currentDone is 1 only when the call is larger than the whole meter.
        int currentDone = safeDistance > max ? 1 : 0;
        int mul0 = GameController.doubleStep;
        int mul1 = mul0 * 2;
        int mul2 = mul0 * 3;
        int mul3 = mul0 * 4;
        int mul4 = mul0 * 5;
        // A meter at or below four minimum bets is treated as short-stacked, and the higher tiers
        // then push it all in. Example: minRaise 5 gives a threshold of 20.
        int conservative = max <= GameController.minRaise << 2 ? 1 : 0;
        // noFloat is 1 when nothing is owed, so checking costs nothing.
        int noFloat = safeDistance == 0 ? 1 : 0;
        int amount = 0;

        if (GameController.stageNumber == 0) {
            if (type >= 3) {
                if (conservative != 0) amount = max;
                else if (isAgile) amount = mul1;
                else if (rollChance() && rollChance()) amount = mul1;
                else amount = mul0;
                // In the strong tiers the amount never drops below the call. In the weaker tiers,
                // an amount below the call either becomes the call or 0, which means fold or
                // check.
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 2) {
                if (conservative != 0 && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = mul1;
                else if (rollChance() && rollChance() && rollChance()) amount = mul1;
                else amount = mul0;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul1) amount = safeDistance;
                    else if (currentDone != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = safeDistance;
                        else amount = 0;
                    } else if (pct < 30 && otherType >= 3) amount = safeDistance;
                    else if (pct > 15 && isBrave == false) amount = 0;
                    else if (isBrave && rollChance()) amount = safeDistance;
                    else if (isVeteran && isCautious == false && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = safeDistance;
                }
            } else if (type == 1) {
                if (canRetreat == false && conservative == 0 && isVeteran == false) {
                    if (isBrave) amount = mul0;
                    else if (rollChance()) amount = mul0;
                    else amount = 0;
                } else amount = 0;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul1) amount = safeDistance;
                    else amount = 0;
                }
            } else if (type == 0) amount = 0;
        } else if (GameController.stageNumber == 1) {
            if (type == 4) {
                amount = mul2;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 3) {
                if (conservative != 0 || (isBrave && rollChance())) amount = max;
                else if (isSkilled && noFloat != 0 && rollChance()) amount = 0;
                else if (noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (isAgile) amount = mul2;
                else if (rollChance() && rollChance()) amount = mul2;
                else amount = mul1;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 2) {
                if (conservative != 0 && rollChance()) amount = max;
                else if (noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (isAgile && rollChance()) amount = mul2;
                else if (rollChance() && rollChance() && rollChance()) amount = mul2;
                else amount = mul1;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul2) amount = safeDistance;
                    else if (currentDone != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = safeDistance;
                        else amount = 0;
                    } else if (pct < 50 && otherType >= 3) amount = safeDistance;
                    else if (pct > 15) amount = 0;
                    else if (isBrave && rollChance()) amount = safeDistance;
                    else if (isVeteran && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = safeDistance;
                }
            } else if (type == 1) {
                if (conservative != 0 || isVeteran) amount = 0;
                else if (isBrave) amount = mul1;
                else if (rollChance() && rollChance()) amount = mul1;
                else amount = 0;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul2) amount = safeDistance;
                    else amount = 0;
                }
            } else if (type == 0) amount = 0;
        } else if (GameController.stageNumber == 2) {
            if (type == 4) {
                if (isAgile || (isBrave && rollChance())) amount = max;
                else if (rollChance() && rollChance()) amount = max;
                else if (rollChance() && rollChance()) amount = (max / mul0 >> 1) * mul0;
                else amount = mul0 * 5;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 3) {
                if (conservative != 0) amount = max;
                else if (isSkilled && noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (noFloat != 0 && rollChance() && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance()) amount = max;
                else if (isAgile) amount = mul3;
                else if (rollChance() && rollChance()) amount = mul3;
                else amount = mul2;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 2) {
                if (conservative != 0 && rollChance()) amount = max;
                else if (noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance() && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = mul3;
                else if (rollChance() && rollChance() && rollChance()) amount = mul3;
                else amount = mul2;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul3) amount = safeDistance;
                    else if (currentDone != 0) {
                        if (isBrave && rollChance() && rollChance()) amount = safeDistance;
                        else amount = 0;
                    } else if (pct < 50 && otherType >= 3) amount = safeDistance;
                    else if (pct > 30) amount = 0;
                    else if (isBrave && rollChance()) amount = safeDistance;
                    else if (isVeteran && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = safeDistance;
                }
            } else if (type == 1) {
                if (conservative != 0 || isVeteran) amount = 0;
                else if (isBrave && rollChance()) amount = mul2;
                else if (rollChance() && rollChance() && rollChance()) amount = mul2;
                else amount = 0;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul3) amount = safeDistance;
                    else amount = 0;
                }
            } else if (type == 0) amount = 0;
        } else if (GameController.stageNumber == 3) {
            if (type == 4) {
                if (isAgile || isBrave) amount = max;
                else if (rollChance()) amount = max;
                else amount = (max / mul0 >> 1) * mul0;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 3) {
                if (conservative != 0) amount = max;
                else if (isSkilled && noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (noFloat != 0 && rollChance() && rollChance() && rollChance()) amount = 0;
                else if (isBrave) amount = max;
                else if (isAgile) amount = mul4;
                else if (rollChance() && rollChance()) amount = mul4;
                else amount = mul3;
                if (amount < safeDistance) amount = safeDistance;
            } else if (type == 2) {
                if (conservative != 0 && rollChance()) amount = max;
                else if (noFloat != 0 && rollChance() && rollChance()) amount = 0;
                else if (isBrave && rollChance() && rollChance()) amount = max;
                else if (isAgile && rollChance()) amount = mul4;
                else if (rollChance() && rollChance() && rollChance()) amount = mul4;
                else amount = mul3;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul4) amount = safeDistance;
                    else if (currentDone != 0) {
                        if (isBrave && rollChance()) amount = safeDistance;
                        else amount = 0;
                    } else if (pct > 30) amount = 0;
                    else if (isBrave && rollChance()) amount = safeDistance;
                    else if (isVeteran && rollChance()) amount = 0;
                    else if (rollChance() && rollChance()) amount = 0;
                    else amount = safeDistance;
                }
            } else if (type == 1) {
                if (conservative != 0 || isVeteran) amount = 0;
                else if (isBrave && rollChance()) amount = mul3;
                else if (rollChance() && rollChance() && rollChance()) amount = mul3;
                else amount = 0;
                if (amount < safeDistance) {
                    if (amount > 0 && safeDistance <= mul4) amount = safeDistance;
                    else amount = 0;
                }
            } else if (type == 0) amount = 0;
        }

        return amount;
    }

    private void planTurn() {
        prevAction = lastAction;
        lastAction = -1;

        int level = -1;
        int otherLevel = -1;
        long progressBase = GameController.tableScore;
        long altProgressBase = GameController.tableScoreFull;

        byte tableCategory = GameController.tableCards.category;
        byte tableStrength = GameController.tableCards.strength;

        boolean canWin = false;
        if (GameController.stageNumber > 0) {
            // Both percentages are integer divisions. Example: progress 57 against a base of 20
            // gives 285, which sets level 4 no matter which profile flag is set.
            int apct = (int) ((progress * 100) / progressBase);
            int bpct = (int) ((altProgress * 100) / altProgressBase);

            if (apct >= 285) {
                level = 4;
                otherLevel = 3;
            } else if (isElite) {
                if (apct > 95) {
                    level = apct >= 190 ? 3 : 2;
                } else level = apct <= 30 ? 0 : 1;

                if (bpct > 95) {
                    otherLevel = bpct >= 190 ? 3 : 2;
                } else otherLevel = bpct <= 30 ? 0 : 1;
            } else if (isHard) {
                if (apct > 90) {
                    level = apct >= 180 ? 3 : 2;
                } else level = apct <= 25 ? 0 : 1;

                if (bpct > 90) {
                    otherLevel = bpct >= 180 ? 3 : 2;
                } else otherLevel = bpct <= 25 ? 0 : 1;
            } else if (isMedium) {
                if (apct > 80) {
                    level = apct >= 170 ? 3 : 2;
                } else level = apct <= 20 ? 0 : 1;

                if (bpct > 80) {
                    otherLevel = bpct >= 170 ? 3 : 2;
                } else otherLevel = bpct <= 20 ? 0 : 1;
            } else if (isCasual) {
                if (apct > 75) {
                    level = apct >= 150 ? 3 : 2;
                } else level = apct <= 15 ? 0 : 1;

                if (bpct > 75) {
                    otherLevel = bpct >= 150 ? 3 : 2;
                } else otherLevel = bpct <= 15 ? 0 : 1;
            }
            // This is true only when both percentages come out at exactly 100, and then the amount
            // is forced to the full remaining call further down.
            canWin = apct == 100 && bpct == 100;
        } else {
            boolean extras = true;
            boolean multi = true;
            boolean any_leg10 = false;
            // History entry 0 seeds the comparisons, so the history must not be empty. The else
            // branch below also reads entry 1, so it needs at least two entries.
            byte multiSet = history.cardAt(0).suit;
            byte extraSelection = history.cardAt(0).rank;
            byte lowest = 20;
            byte highest = -1;

            for (int i = 0; i < history.cards.size(); i++) {
                if (history.cardAt(i).rank >= 9) any_leg10 = true;
                if (history.cardAt(i).suit != multiSet) extras = false;
                if (history.cardAt(i).rank != extraSelection) multi = false;
                // Each entry is compared with the one before it, not with entry 0. So "extras"
                // means every neighbouring pair shares a group, and "multi" means every
                // neighbouring pair shares a value.
                multiSet = history.cardAt(i).suit;
                if ((extraSelection = history.cardAt(i).rank) < lowest) lowest = extraSelection;
                if (extraSelection > highest) highest = extraSelection;
            }

            if (multi) {
                if (isCasual) {
                    level = extraSelection >= 6 ? 3 : 2;
                } else level = extraSelection >= 9 ? 3 : 2;
            } else if (any_leg10) {
                if (highest >= 11) {
                    level = lowest >= 9 ? 3 : 2;
                } else level = lowest >= 7 ? 2 : 1;
            } else if (extras) {
                level = 1;
            } else {
                int diff;
                // Two values at most 4 apart give level 1. Wider gaps give level 0, except that a
                // casual player stays at 1.
                if ((diff = Math.abs(history.cardAt(0).rank - history.cardAt(1).rank)) <= 4) {
                    level = 1;
                } else level = isCasual ? 1 : 0;
            }
        }

        int amount = 0;
        int max = meter.value;

        int distance;
        int budgetRemaining;
        // Clamp the call amount to the meter. Example: distance 40, spent 10, meter 20 gives 30,
        // which is cut to 20.
        if ((budgetRemaining = (distance = GameController.currentBet) - spent) > max) budgetRemaining = max;
        boolean restrictNormal = false;
        boolean isHard = false;
        if (GameController.stageNumber == 0 || GameController.stageNumber == 1) {
        } else {
            if (GameController.stageNumber == 2) restrictNormal = true;
            else isHard = true;
        }

        // This demotion applies only in stages 2 and 3. The local isHard here is a stage flag and
        // hides the profile field with the same name.
        if ((restrictNormal || isHard) && history.category == 1
                && tableCategory == 0 && history.strength < tableStrength && history.strength < 9) {
            level--;
            if (level < 0) level = 0;
        }

        amount = computeAmount(budgetRemaining, max, level, otherLevel);

        if (GameController.roundsLeft > 0) {
            amount = max;
        }
        if (canWin) {
            amount = budgetRemaining;
        }
        // halfNext and floorNext do the same thing. Each takes the amount already spent off a
        // positive amount, floors it at 0, and lasts for one turn only.
        if (halfNext) {
            if (amount > 0) {
                if ((amount -= spent) < 0) amount = 0;
            }
            halfNext = false;
        } else if (floorNext) {
            if (amount > 0) {
                if ((amount -= spent) < 0) amount = 0;
            }
            floorNext = false;
        }

        // The clamps run in order: meter first, then the normal-mode budget, then the raise cap.
        // Moving the raise cap earlier would let it be undone.
        if (amount > max) amount = max;

        if (GameController.isLimitMode()) {
            int left = remainingBudget();
            if (amount > left) amount = left;
        }

        int desiredAmount = amount;
        // After three raises, the amount is capped so that spent plus amount never goes past the
        // distance. Only a call is then allowed.
        if (GameController.raiseCount >= 3 && spent + desiredAmount > distance)
            desiredAmount = distance - spent;

        int futureSpent = spent + desiredAmount;
        // A zero amount means retreat if that is on offer, otherwise action 2. If the amount
        // reaches the distance it is action 3. If it goes past, it is action 0 when canDefend is
        // set, otherwise action 4.
        if (desiredAmount == 0) {
            if (canRetreat) {
                lastAction = 1;
            } else lastAction = 2;
        } else if (futureSpent == distance) {
            lastAction = 3;
        } else if (futureSpent < distance) {
            lastAction = 3;
        } else if (canDefend) {
            lastAction = 0;
        } else lastAction = 4;

        // The chosen amount is passed to the action handlers through this shared field, which
        // update reads right after planTurn.
        GameController.betAmount = desiredAmount;
    }

    public final int remainingBudget() {
        // The shared meter is included, so the cap can go past this player's own meter.
        return (GameController.currentBet - spent) + GameController.pot.value;
    }

    private static boolean rollChance() {
        return GameController.randomInt(2) == 0 ? true : false;
    }

    /**
     * Saves player (type 0) lifetime stats.
     * Format: short GameController.roundCount, short winCount, short drawCount, short missCount,
     * short hitCount, short critCount, short dodgeCount, short defendCount,
     * short counterCount, short escapeCount, short failCount, short blockCount,
     * short fleeCount, short reachedCount, short maxCount, short bestCount,
     * short lostCount, short turnCount, short endCount, long lifetimeGain,
     * int bestScore, int bestCombo, int maxCombo
     * Then: byte resultCount + serialized MoveHistory results.
     */
    public static void saveStats(Fighter statsM) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            dout.writeShort(GameController.roundCount);
            dout.writeShort(statsM.winCount);
            dout.writeShort(statsM.drawCount);
            dout.writeShort(statsM.missCount);
            dout.writeShort(statsM.hitCount);
            dout.writeShort(statsM.critCount);
            dout.writeShort(statsM.dodgeCount);
            dout.writeShort(statsM.defendCount);
            dout.writeShort(statsM.counterCount);
            dout.writeShort(statsM.escapeCount);
            dout.writeShort(statsM.failCount);
            dout.writeShort(statsM.blockCount);
            dout.writeShort(statsM.fleeCount);
            dout.writeShort(statsM.reachedCount);
            dout.writeShort(statsM.maxCount);
            dout.writeShort(statsM.bestCount);
            dout.writeShort(statsM.lostCount);
            dout.writeShort(statsM.turnCount);
            dout.writeShort(statsM.endCount);
            dout.writeLong(statsM.lifetimeGain);
            dout.writeInt(statsM.bestScore);
            dout.writeInt(statsM.bestCombo);
            dout.writeInt(statsM.maxCombo);

            // save recent results
            int count = 0;
            for (int i = 0; i < statsM.recentResults.length; i++) {
                if (statsM.recentResults[i] == null) break;
                count++;
            }
            // The count is written so the reader knows how many results follow. Only the results
            // before the first null are saved.
            dout.writeByte(count);
            for (int i = 0; i < count; i++) {
                statsM.recentResults[i].write(dout);
            }

            SaveStore.write("USER_STATS", 1, bout.toByteArray());
            dout.close();
            bout.close();
        } catch (Exception e) {
            // save failure is non-fatal
        }
    }

    /** Returns true if stats were successfully restored. */
    private static boolean loadStats(Fighter statsM) {
        byte[] data;
        if ((data = SaveStore.read("USER_STATS", 1)) == null)
            return false;

        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try {
            GameController.roundCount = din.readShort();
            statsM.winCount = din.readShort();
            statsM.drawCount = din.readShort();
            statsM.missCount = din.readShort();
            statsM.hitCount = din.readShort();
            statsM.critCount = din.readShort();
            statsM.dodgeCount = din.readShort();
            statsM.defendCount = din.readShort();
            statsM.counterCount = din.readShort();
            statsM.escapeCount = din.readShort();
            statsM.failCount = din.readShort();
            statsM.blockCount = din.readShort();
            statsM.fleeCount = din.readShort();
            statsM.reachedCount = din.readShort();
            statsM.maxCount = din.readShort();
            statsM.bestCount = din.readShort();
            statsM.lostCount = din.readShort();
            statsM.turnCount = din.readShort();
            statsM.endCount = din.readShort();
            statsM.lifetimeGain = din.readLong();
            statsM.bestScore = din.readInt();
            statsM.bestCombo = din.readInt();
            statsM.maxCombo = din.readInt();

            // restore recent results
            byte count = din.readByte();
            // A corrupt count above MAX_RESULTS throws here. The catch then returns false, and the
            // constructor zeroes the counters even though some were already overwritten.
            for (int i = 0; i < count; i++) {
                statsM.recentResults[i] = new MoveHistory();
                statsM.recentResults[i].read(din);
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
            dos.writeBoolean(alive);
            dos.writeByte(type);
            dos.writeByte(savedIndex);
            dos.writeBoolean(fromPool);

            meter.write(dos);

            // The name and positions are present only for the user or a player with a chosen
            // index. read must test the same condition.
            if (savedIndex >= 0 || type == 0) {
                dos.writeUTF(name);
                dos.writeShort(baseY);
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

            // The sprite is rebuilt before the meter is read, so every read must follow this field
            // order.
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

            if (index >= 0 || type == 0) {
                name = dis.readUTF();
                nameChars = name.toCharArray();
                // The name is registered again so pickName will not hand it out a second time.
                registerName(name);

                baseY = dis.readShort();
                posY = dis.readShort();

                if (sprite != null) sprite.y = posY - spriteOffset();
            }

            lastAction = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSprites(int id) {
        sprite = new SpriteView(spriteSheets[id]);
        triggerEffect(0);
        sprite.y = posY - spriteOffset();
    }

    private int spriteOffset() {
        // The offset is taken from frame 0 of animation 0 relative to a fixed 91, which aligns
        // every sheet on one baseline.
        return sprite.sheet.getFrameY(0, 0) - 91;
    }

    public final int getFrame() {
        return sprite.sheet.maxWidth;
    }

    public final void say(char[] saying, int dur) {
        if (saying == null) return;

        // During the tutorial only messages with no timeout are shown. speedMode 2 mutes
        // opponents, and speedMode 1 mutes them outside story mode.
        if (GameController.tutorialActive && dur > 0) return;
        if (GameCanvas.paused) return;
        if (type == 1) {
            if (!GameController.tutorialActive && GameController.speedMode == 2) return;
            if (!GameController.tutorialActive && GameController.speedMode == 1 && GameController.gameMode != 1) return;
        }

        String text;
        if (type == 1) {
            triggerEffect(4);
            StringBuffer sb;
            TextTable.appendString(sb = new StringBuffer(name), " :  ");
            TextTable.appendChars(sb, saying);
            text = sb.toString();
        } else {
            text = String.valueOf(saying);
        }

        bubble = new Label(text, null, 180, -1, GameFlow.fontSmall, dur, 0xFFFF9E, -1, 257);

        // messageEnd is static, so isMessageActive reports on the most recent bubble from any
        // player.
        messageEnd = System.currentTimeMillis() + dur;
    }

    public final void clearMessage() {
        bubble = null;
        messageEnd = 0;
    }

    /** Speaks this player's win line in the finale of the scripted end screen. */
    public final void showFinale() {
        say(getHintText(7), 3000);
    }

    /** Speaks this player's leaving line in the ending of the scripted end screen. */
    public final void showEnding() {
        say(getHintText(5), 3000);
    }

    ///////////////////////////////////////////////////
    // Rendering
    ///////////////////////////////////////////////////

    public final void tick() {
        if (sprite != null) {
            sprite.update();
            if (!sprite.busy) {
                sprite.loop(6);
            }
        }

        if (bubble != null && bubble.drawHeight <= 0) bubble = null;
    }

    public final boolean isBusy() {
        return bonusBar > 0 ? true :
                sprite != null ? sprite.busy : false;
    }

    /**
     * Plays the sprite animation mapped to the given event and sets the time
     * of the next effect.
     */
    public final void triggerEffect(int type) {
        if (sprite == null || GameCanvas.paused) return;
        int postvec = -1;
        int spriteV = 0;
        switch (type) {
            case 0:
                postvec = 1;
                break;
            case 1:
                postvec = 7;
                break;
            case 2:
                postvec = 4;
                break;
            case 3:
                postvec = 5;
                break;
            case 4:
                postvec = 8;
                break;
            case 6:
                postvec = 0;
                break;
            case 7:
                postvec = 2;
                spriteV = 30;
                break;
            case 8:
                postvec = 3;
                spriteV = 30;
                break;
            case 9:
                postvec = 1;
                spriteV = 25;
                break;
            default:
                break;
        }
        if (postvec >= 0) {
            if (spriteV == 0) sprite.play(postvec);
            else sprite.playFor(postvec, spriteV);
            // The next effect is scheduled 3, 6, 9 or 12 seconds ahead.
            effectEnd = System.currentTimeMillis() + 3000 * (GameController.randomInt(4) + 1);
        }
    }

    /** Draws the floating speech bubble, if any. */
    public final void drawMessage(Graphics g, int currentY) {
        int y = baseY - currentY;

        if (bubble != null) {
            if (bubble.drawHeight > 0) bubble.paintLabel(g, y, posY);
            else bubble = null;
        }
    }

    /** Draws the body sprite. */
    public final void drawSprite(Graphics g, int startX, int currentY) {
        if (sprite == null) return;
        int y = baseY - currentY;
        if (sideSprite == null) {
            sprite.sheet.drawAnimation(g, startX - 1, y, sprite.y, 0);
        } else {
            sideSprite.drawAnimation(g, startX - 1, y, sprite.y, 0);
        }
    }

    /** Draws the moving marker, if any, then the overlay and the sprite. */
    public final void drawStatus(Graphics g, int currentY) {
        int y = baseY - currentY;
        if (bonusBar > 0) {
            int min = posY + 118;
            // This is an 8.8 fixed-point fraction. Example: bonusBar 200, min 150 and bonusMax 250
            // give 50*256/100 = 128, which is half the travel.
            int ft = ((bonusBar - min) << 8) / (bonusMax - min);
            int bonusY = (((160 - y) * ft) >> 8);
            GameState.iconSheet.drawAnimation(g, 27, y + bonusY, bonusBar, 20);
        }

        sprite.x = y;
        if (sideSprite != null) {
            if (sprite.busy) {
                sideSprite.drawAnimation(g, sideSprite.getAnchorX(sprite.animation, sprite.frame),
                        y, sprite.y, 0);
            } else {
                sideSprite.drawAnimation(g, 5, y, sprite.y, 0);
            }
        }
        sprite.draw(g, 0);
    }

    /** Draws the score meter next to the sprite. */
    public final void drawMeter(Graphics g, int passNum, int currentY) {
        int y = baseY - currentY;
        meter.draw(g, y - 25, posY + 135);
        if (passNum == GameController.dealer) {
            GameState.iconSheet.drawFrame(g, 51, y - 25, posY + 130, 20, 0);
        }
    }

    /** Draws the name, the score, the message text and the inactive marker. */
    public final void drawName(Graphics g, int alignment, int currentY, boolean enemy) {
        if (alignment <= 0) return;

        int y = baseY - currentY;
        int y2 = posY + 100 - 36;
        int lineHeight = GameFlow.fontLarge.lineHeight - 2;

        GameController.drawText(g, nameChars, y, y2, enemy ? 0xC04040 : -1, Graphics.TOP | Graphics.HCENTER);
        GameController.drawText(g, meter.text, y, y2 + lineHeight, -1, Graphics.TOP | Graphics.HCENTER);

        // A negative end time keeps the message on screen until it is replaced.
        if (messageChars != null && (messageEndTime < 0 || System.currentTimeMillis() < messageEndTime)) {
            GameController.drawText(g, messageChars, y, y2 + (lineHeight << 1), -1, Graphics.TOP | Graphics.HCENTER);
        }

        // The inactive marker is hidden while animation 7 plays its first six frames.
        if (!active && (!sprite.busy || sprite.animation != 7
                || sprite.frame > 5)) {
            GameState.iconSheet.drawAnimation(g, 18, y - 5, posY + 118, 20);
        }
    }
}
