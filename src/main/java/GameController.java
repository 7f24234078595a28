/*
 * Runs a poker-style card table as a state machine that advances once per frame. tick calls
 * updateFrame, which moves the camera, animates the fighters and reads keys, then hands control to
 * one update method chosen by state; each of those methods walks its own step counter. setState
 * records the previous state, resets step to zero and does the entry work for the new state:
 * dealing, opening a betting street, splitting the pot into side groups and choosing winners. All
 * table data lives in shared static fields, and most steps wait on the single deadline set by
 * scheduleDelay unless fastMode is on. paint draws the same fields every frame, and saveState and
 * loadState must write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController 
{
    /* 游戏模式 */
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_GAME = 1;
    
    /* 每种玩法下每人的手牌数 */
    public static final byte[] holeCardCounts = {2, 2, 4, 4, 3, 3, 3};
    /**
     * Also indexed by gameType, with one entry for each of the seven game types that
     * holeCardCounts covers.
     */
    public static final byte[] altStepSizes = {5, 5, 3, 3, 5, 5, 5};
    
    /* 文字宽度上限（屏幕宽度的1/3） */
    public static final int maxTextWidth = GameCanvas.screenWidth / 3;
    /**
     * paint draws the dealer icon at this height, 32 pixels above the bottom edge, only while seat
     * 0 holds the dealer button.
     */
    public static final int dealerIconY = GameCanvas.screenHeight - 32;
    /* 玩家所在纵坐标 */
    public static final int playerY = GameCanvas.screenHeight - 78;
    
    /* 公共牌区横坐标（水平居中） */
    public static final int boardX = (GameCanvas.screenWidth - 129) >> 1;
    
    /**
     * Fixed screen positions for the pot chips and the pot amount text; drawWorld draws both
     * without subtracting cameraLeft, so they stay put while the table scrolls.
     */
    public static int potX = 70 * 2;
    public static int potY = 145 * 2;
    public static int potTextX = 90 * 2;
    public static int potTextY = 130 * 2;
    /* 镜头开始减速的距离 */
    public static int scrollSlowDistance;
    /* 地面底部 */
    public static int groundBottom;
    
    /** 相机参数 */
    public static int cameraX;      // camera center X
    public static int cameraLeft;        // camera left X
    /**
     * Pixels moved per frame; updateScroll ramps it in steps of 4 between 4 and 16 while
     * scrollState is 0.
     */
    public static int scrollSpeed;        // 当前移动速度
    public static int scrollState;        // 相机状态: 0=移动, 1=停止, 2=到达后等待, 3=出发前等待
    public static int scrollTarget;        // 目标位置
    /**
     * enterStage sets this to 480; half of it is the X where the deal marker starts each walk.
     */
    public static int sceneWidth;        // 场景宽度
    /**
     * The seat selectSeat last aimed the camera at; the left and right keys step from this seat.
     */
    public static int currentSeat;        // 当前座位
    
    /* 镜头等待计时器 */
    public static long lastUpdateTime;
    /**
     * True from setTarget until the camera comes within scrollSlowDistance of the target; while
     * true the speed ramps up, afterwards it ramps down.
     */
    public static boolean scrollStarted;
    
    /* 提示模式 */
    public static int hintMode;
    
    
    /* 缓冲 */
    public static StringBuffer textBuffer = new StringBuffer();
    
    /* 玩家牌力占比（百分比） */
    public static int strengthPercent;
    /* 最高持有金额 */
    public static int bestScore;
    /* 当前派奖序号 */
    public static int payoutIndex;
    
    /**
     * Checked only through isLimitMode, so it has no effect in MODE_GAME; when it applies,
     * clampBet caps the human's bet at fighters[0].potLimit().
     */
    public static boolean limitBets;
    /**
     * Y of the human hand panel. screenHeight means hidden; update methods slide it up 5 pixels
     * per frame to screenHeight - 51, and paint slides it down again after seat 0 folds.
     */
    public static int slideY;
    /**
     * Seat the deal marker is walking toward; startMove sets it, and 0 means no walk.
     */
    public static int targetIndex;
    /* 动画用 */
    public static int markerX;
    /**
     * Current marker position in world X and screen Y; isWalkDone moves it 18 pixels up per call.
     */
    public static int markerY;
    public static int markerBaseX;
    /**
     * Y where the walk ends, 100 pixels below the target seat's posY.
     */
    public static int markerEnd;
    /**
     * Completed deal laps around the table; the deal ends when this reaches
     * holeCardCounts[gameType].
     */
    public static int dealCount;
    
    /**
     * Animation frame 0 to 3 for the marker, picked by isWalkDone from how far the walk has to go.
     */
    public static int markerFrame;
    /**
     * First seat removeBroke emptied this hand, or -1; state 13 shows that seat leaving.
     */
    public static int bustSeat;
    
    /** 每人手牌数 */
    public static int cardsPerSeat;
    /**
     * Hole cards plus the five board cards; evaluateHands uses it to size full-runout scoring.
     */
    public static int cardsWithBoard;
    /**
     * Wherever it is set it is smallBlind shifted left by one, so it is always twice the small
     * blind.
     */
    public static int bigBlind;

    public static int smallBlind;
    /**
     * 0 makes nextBlind grow blinds of 25 or more by one half; any other value doubles them. A
     * fresh game in enterStage sets 1.
     */
    public static byte raiseMode = 0;
    /**
     * Bit 0x1000 raises blinds every N hands, bit 0x2000 every N minutes, with N in the low 12
     * bits; beginRound reads it.
     */
    public static short raiseRule;
    public static byte settingByte;
    public static int pendingIndex;
    /**
     * updateFinish will not leave its last step until this vector is empty.
     */
    public static Vector pendingEvents = new Vector(10);
    /* 玩家总数 */
    public static int totalSlots;
    /* 候补玩家数 */
    public static int reserveCount;

    /**
     * X and Y for seats 1 to 5, stored at seat minus one; seat 0 uses the values coded in seatX
     * and seatY.
     */
    public static final short[][] seatPositions = new short[][]{
        {66, 97},   {154, 89},  {240, 87},
        {326, 89},  {414, 97}
    };
    /**
     * Seats in the order enterStage fills them and drawWorld draws them, starting from the middle
     * seat 3.
     */
    public static final byte[] seatOrder = new byte[]{3, 2, 4, 1, 5};
    
    /* 玩法 */
    public static byte gameType = 0;
    /* 游戏模式 */
    public static byte gameMode;
    
    /* 首次游戏与重启逻辑处理 */
    public static boolean isFirstRun;
    /**
     * Selects the update method in updateFrame: 0 betting, 1 dealing, 5 board cards, 7 showdown, 8
     * settlement, 9 discards, 11 blind notice, 12 newcomers, 13 leaving seat, 15 idle, 16 split
     * payout, 17 end script, 18 and 19 bonus hands, 20 intro. beginGame briefly sets -1.
     */
    public static int state;
    /**
     * Written only by setState; states 17 and 19 use it to resume their script after a nested
     * state.
     */
    public static int previousState;
    /**
     * Sub-step inside the current state; setState resets it to 0, and each update method moves it
     * forward.
     */
    public static int step;
    /**
     * Step updateEndScreen jumps to after seat 1 has spoken; a value of 4 also makes that seat use
     * showFinale.
     */
    public static int endStep;
    /**
     * Row and position in GameState.bonusHands; entering state 19 sets row 1 and index -1, so the
     * first pre-increment gives index 0.
     */
    public static int bonusTable;
    public static int bonusIndex;
    
    /**
     * A new shuffled deck is made each hand in beginRound; tutorial and bonus code remove preset
     * cards from it or push them onto its top.
     */
    public static Deck deck;
    /* 公共牌 */
    public static MoveHistory tableCards;
    /**
     * Board cards dealt so far, from 0 to 5; it is also the slot index passed to
     * tableCards.setCard.
     */
    public static int dealtCount;
    /* 发牌 */
    public static Card[] boardCards;
    
    /* 公共牌牌力 */
    public static long tableScore;
    /**
     * Scores of the board alone, from evaluateHands: Full for the complete runout, the other for
     * cardsPerSeat cards.
     */
    public static long tableScoreFull;
    /**
     * Betting street from 0 to 3. Each entry into state 5 raises it, so 1 deals three board cards
     * at once, and closing street 3 leads to showdown.
     */
    public static int stageNumber;
    /**
     * Chips put in so far this street; beginRound seeds it with the pot value carried into the
     * hand.
     */
    public static int roundBets;
    /**
     * Amount each seat must match on this street; raises add to it and later streets reset it to
     * 0.
     */
    public static int currentBet;
    /**
     * The human's pending amount in the bet menu, kept legal by clampBet.
     */
    public static int betAmount;
    /**
     * Smallest allowed raise step; setState(0) sets it to bigBlind on every street.
     */
    public static int minRaise;
    public static int raiseCount;
    /* 奖池 */
    public static ScoreMeter pot;
    /**
     * Sum of every share assigned in setState(8); updateFinish subtracts it from the pot in one
     * go.
     */
    public static int payoutTotal;
    /**
     * Seats that receive chips, in seat order, rebuilt by each settlement.
     */
    public static byte[] winners;
    /**
     * Chips each seat receives, indexed by seat, main pot and side groups added together.
     */
    public static int[] payouts;
    
    /**
     * Kept across enterStage calls, so seat 0 reuses the same Fighter for a new session.
     */
    public static Fighter humanFighter;
    public static Fighter[] fighters;
    public static int currentFighter;
    public static int dealer;
    /**
     * Betting on a street ends when the turn comes back round to this seat; a bet or raise in
     * applyAction moves it to the acting seat.
     */
    public static int lastRaiser;
    /**
     * enterStage sets 6, and after that it always equals fighters.length.
     */
    public static int fighterCount;
    /**
     * Seats still holding cards this hand; a fold or muck lowers it, and 1 ends the hand early.
     */
    public static int activeCount;
    /**
     * Seats with chips at the table; removeBroke lowers it and newcomers raise it.
     */
    public static int aliveCount;
    /**
     * Seats whose stack has reached 0 this hand; updateBoard skips betting once fewer than two
     * seats can still bet.
     */
    public static int allInCount;
    /**
     * Set only when a single seat collects; the human going broke sets -1.
     */
    public static int soleWinner;
    /**
     * When true, the human's next turn plays Fighter.actionCodes[2] without opening a menu.
     */
    public static boolean autoAction;
    /**
     * Seat that acted last. Betting waits while it is busy, and drawWorld keeps its name
     * highlighted meanwhile.
     */
    public static int previousFighter;
    /**
     * Fighters waiting for a free seat; state 12 seats them one per step.
     */
    public static Vector newcomers = new Vector(5);
    /**
     * While non-null, updateBetting does nothing and the cancel key does not cycle hints.
     */
    public static MenuItem activeMenu;
    /**
     * Index into Fighter.actionCodes that the human picked, or -1 while nothing is chosen.
     */
    public static int selectedAction = -1;
    /**
     * Hands settled this session; raiseRule and the MODE_GAME win and fold rates divide by it.
     */
    public static int handsPlayed;
    
    /* 累计游戏时长 */
    public static long totalPlayTime;
    /**
     * roundTime measures the current hand from roundStartTime; updateFinish adds it to
     * totalPlayTime and raiseTimer.
     */
    public static long roundTime;
    public static long roundStartTime;
    /* 按时间提升盲注用的计时 */
    public static long raiseTimer;
    
    /*背景*/
    public static Image groundImage;
    public static SpriteSheet background;
    
    /**
     * -1 fills the screen with a flat colour, any other value draws the parallax layers.
     */
    public static int backgroundMode;
    /**
     * [0] is the world width, twice the ground image; [1] is the width of background layer 0 used
     * for parallax; [2] is a layer width less 30.
     */
    public static short[] sceneBounds = new short[3];
    /**
     * Makes isDelayOver always true, drops camera waits and lets the human skip the discard state.
     */
    public static boolean fastMode = false;
    /**
     * Hand every showdown seat is compared against; state 7 entry sets it to the first seat shown.
     */
    public static MoveHistory compareHand;
    public static boolean dialogFlag = false;
    public static boolean cancelPressed = false;
    /**
     * Tutorial scripts run only while this is true; advanceMessage clears it when a script runs
     * out.
     */
    public static boolean tutorialActive = false;
    /**
     * Set by enterStage for mode 2 and turned into tutorialActive by the next beginRound, so the
     * tutorial starts with a hand.
     */
    public static boolean tutorialPending;
    
    /** 教程语言包 */
    public static TextTable tutorialText;
    /**
     * Current step in GameState.tutorialScripts[tutorialIndex]; tutorialLine and tutorialRemaining
     * track the lines inside that step.
     */
    public static int tutorialStep;
    public static int tutorialRemaining;
    public static int tutorialLine;
    /**
     * Seat whose speech bubble shows tutorial lines; beginRound sets seat 3.
     */
    public static int tutorialFighter;
    /**
     * Script row in use; beginRound sets it to gameType.
     */
    public static int tutorialIndex;
    
    /**
     * 1 shows the once-per-gameType intro in every mode, 2 only in MODE_GAME.
     */
    public static int introMode;
    /**
     * Set when the human's menu opens so the next human action can trigger its tutorial hint
     * first.
     */
    public static boolean tutorialWaiting;

    /**
     * -1 at the start of each betting street, raised each time the human's menu opens.
     */
    public static int tutorialRound;
    /**
     * Turns taken since the turn last passed the dealer.
     */
    public static int turnCount;
    /**
     * Marks a session started from mode 2, so updateFinish steps through the tutorial ending.
     */
    public static boolean tutorialGame;
    
    public static TextTable speechText;
    /**
     * Set by updateFinish when the session ends: true for a win, false when the human busted.
     */
    public static boolean lastWin = false;
    
    /* 提示计时 */
    public static long turnStartTime;
    /**
     * Time the hint last rotated; hintIndex cycles 1 to 3 every 5 seconds in buildHud.
     */
    public static long hintTime;
    public static byte hintIndex;
    
    /**
     * Lowered each time a betting street closes, while it is above zero.
     */
    public static short roundsLeft;

    /**
     * When set and seat 0 is still in the hand, collectWinners returns seat 0 alone.
     */
    public static boolean forceHumanWin;
    public static boolean revealFlag = false;
    /**
     * When true, drawSeat draws every live hand face up in any state.
     */
    public static boolean revealCards = false;
    /**
     * Stack each seat starts with; a revived human and the blind size are based on it.
     */
    public static int startMoney;
    /**
     * Set by settlement when seat 0 is among the winners; removeBroke reads it for goals.
     */
    public static boolean humanWon = false;
    /**
     * Percentage of hands the human won, updated in MODE_GAME after each settlement.
     */
    public static int winRate = 0;
    /* Read by Fighter.say: 1 mutes opponents outside MODE_GAME, 2 mutes them always. */
    public static int speechMode;
    /* Lifetime hand count, saved first in USER_STATS by Fighter.saveStats. */
    public static short roundCount;
    public static boolean hudHidden;
    

    
    /**
     * Indexed by GameFlow.language, five entries each: decimal marks for formatMoney, group marks
     * for formatNumber.
     */
    public static final String[] decimalSeparators = new String[]{".", ",", ",", ",", ","};
    public static final String[] thousandSeparators = new String[]{",", ".", " ", ".", "."};
    
    /* 各语言货币符号是否放在金额之后 */
    public static final boolean[] currencyAfter = new boolean[]{
        false, false, true,
        false, false
    };
        
    
    /**
     * One shared deadline; each scheduleDelay call replaces the previous one.
     */
    private static long delayUntil;
    /* 随机数生成器 */
    public static Random random = new Random();
    
    /**
     * Place values for amountForOption: the option's tens digit picks an entry here.
     */
    public static final int[] scoreSteps = {
        100, 1000, 10000, 100000, 1000000
    };
    
    /**
     * Adds 16, 12, 8 and 4 to get 40, the distance from the target at which updateScroll stops
     * speeding up and begins to brake.
     */
    static
    {
        scrollSlowDistance = 0;
        for (int amount = 16; amount > 0; amount -= 4)
        {
            scrollSlowDistance += amount;
        }
    }
    
    /**
     * Keeps the human's bet legal: capped at the pot limit in limit mode, then at the stack; a bet
     * within the stack is raised to the minimum raise, still capped by the stack. Example:
     * currentBet 100, spent 40, minRaise 50, stack 500 and request 30 gives a minimum of 110, so
     * 110 is returned.
     */
    private static int clampBet(int amount)
    {
        if (isLimitMode()) 
        {
            int limit = fighters[0].potLimit();
            if ( amount > limit ) amount = limit; 
        }
        if ( amount > fighters[0].meter.value) 
        {
            amount = fighters[0].meter.value; 
        }
        else
        {
            int minimum = currentBet - fighters[0].spent + minRaise;
            if ( amount < minimum ) 
            { 
                amount = minimum; 
                if (amount > fighters[0].meter.value) { amount = fighters[0].meter.value; }
            }
        }
        return amount;
    }
    
    /**
     * Jumps the camera with no animation; setTarget clamps the target, then the position is placed
     * on it at once and marked stopped, which cancels the waits setTarget set.
     */
    private static void snapCameraTo(int target)
    {
        setTarget(target);
        scrollSpeed = 0;
        cameraX = scrollTarget;
        scrollState = 1;
        cameraLeft = cameraX - GameCanvas.centerX;
    }
    
    /**
     * Starts a camera move: state 3 waits 250 ms before moving unless fastMode, then updateScroll
     * takes over. A target closer than half a screen plus 20 pixels to either end of the world is
     * pulled inward so the view never passes the edge.
     */
    private static void setTarget(int target)
    {
        // Speed is kept only when the camera is already moving, so retargeting in mid-move does
        // not restart from rest.
        if (scrollState != 0) scrollSpeed = 0;
        scrollState = 3;
        scrollStarted = true;
        
        if (!fastMode) lastUpdateTime = System.currentTimeMillis() + 250;
        
        if ( target - GameCanvas.centerX  < 20) target = GameCanvas.centerX + 20;
        else if ( target + GameCanvas.centerX  > sceneBounds[0] - 20 ) target = sceneBounds[0] - GameCanvas.centerX - 20;
        
        scrollTarget = target;
    }
    
    /** 选择座位 */
    private static void selectSeat(int seat)
    {
        // State 15 accepts any seat, seat 0 included; the camera then heads to the chosen
        // fighter's posX.
        if (state != 15)
        {
            if (seat == 0) return;
            // Outside state 15, seat 0 is ignored, and the other seats are clamped to 1..5 because
            // seat 0 has no camera target.
            if(seat < 2) seat = 1;
            else if( seat > 4 ) seat = 5;
        }
        currentSeat = seat;
        setTarget(fighters[seat].posX);
        
    }
    
    /** 镜头是否已停止 */
    private static boolean isCameraStopped()
    {
        // True only in the stopped state; the wait states after arrival and before departure count
        // as not stopped.
        if (scrollState == 1) return true;
        return false;
    }
    
    /** 镜头正在移动且不在快速模式 */
    private static boolean isScrolling()
    {
        // fastMode makes this false even while moving, so updateBoard does not wait for the
        // camera.
        if (scrollState == 0 && !fastMode) return true;
        else return false;
    }
    
    /**
     * Runs every frame but pauses while any fighter message is showing. While moving, it speeds up
     * by 4 per frame to 16, brakes inside scrollSlowDistance to a floor of 4, and lands exactly on
     * the target; then it waits 400 ms before reporting stopped. Example: from rest 100 pixels
     * away, the moves are 4, 8, 12, 16, 16, then braking steps of 12, 8 and so on.
     */
    private static void updateScroll()
    {
        if(Fighter.isMessageActive()) return;
        
        if ( scrollState == 0 )
        {
            int distance;
            // Distance is measured before this frame's move, so the braking decision uses the old
            // position.
            if ( (distance = Math.abs(scrollTarget - cameraX)) <= scrollSlowDistance ) 
            { 
                scrollStarted = false;
            }
            
            if ( scrollStarted  ) 
            { 
                if ( scrollSpeed < 16) 
                { 
                    scrollSpeed += 4; 
                    if ( scrollSpeed > 16 ) { scrollSpeed = 16; } 
                }
            }
            else 
            { 
                if ( scrollSpeed > 4 ) 
                { 
                    scrollSpeed -= 4; 
                    if ( scrollSpeed < 4 ) { scrollSpeed = 4; } 
                }
                else { scrollSpeed = 4; } 
            }
            
            // Snapping when the remaining distance fits in one step keeps the camera from
            // overshooting and oscillating.
            if ( distance <= scrollSpeed ) 
            { 
                cameraX = scrollTarget; 
                scrollState = 2; 
                if ( !fastMode ) lastUpdateTime = System.currentTimeMillis() + 400;
                scrollSpeed = 0; 
            }
            else if( scrollTarget > cameraX ) 
            { 
                cameraX += scrollSpeed; 
            }
            else { 
                cameraX -= scrollSpeed; 
            }
            
            cameraLeft = cameraX - GameCanvas.centerX;
        }
        else if ( scrollState == 2)
        {
            if ( lastUpdateTime <= System.currentTimeMillis()) { scrollState = 1; }
        }
        else if ( scrollState == 3)
        {
            if ( lastUpdateTime <= System.currentTimeMillis()) { scrollState = 0; }
        }   
    }
    
    /**
     * Opens the discard screen for seat 0 with its first card marked state 1 and selection reset;
     * phase 0 means the human is choosing.
     */
    private static void startDiscard()
    {
        // 发牌区状态重置
        GameState.openScreen(0, 2);
        fighters[0].history.cardAt(0).state = 1;
        fighters[0].history.selected = 0;
        fighters[0].history.phase = 0;
    }
    
    /** 计算各家牌力 */
    private static void evaluateHands(boolean full, boolean unused)
    {
            // Derives each active seat's score from its hole cards and the board dealt so far;
            // remaining is the deck count minus one hand and the board, passed as the unseen card
            // count.
            boardCards = tableCards.toArray();
            int remaining = deck.remaining - cardsPerSeat - boardCards.length;
            if (full)
            {
                tableCards.prepare();
                // With full set, the board alone is scored twice: once with the hole-plus-board
                // size less the dealt board, giving tableScoreFull, and once with the hole card
                // count, giving tableScore.
                tableCards.evaluate(new Card[0], cardsWithBoard - boardCards.length, remaining, true);
                tableScoreFull = tableCards.score;
                tableCards.evaluate(new Card[0], cardsPerSeat, remaining, true);
                tableScore = tableCards.score;
            }
            // strengthPercent first holds the sum of all active scores, then becomes seat 0's
            // share of it.
            strengthPercent = 0;
            for (int i = 0; i != fighterCount; i ++) 
            {
                if (fighters[i].active)
                {
                    MoveHistory hand = fighters[i].history;
                    hand.prepare();
                    if (full)
                    {
                        // Full scoring asks for enough cards to complete the board, so
                        // handScoreFull rates the finished hand.
                        hand.evaluate(boardCards, cardsWithBoard - cardsPerSeat - boardCards.length, remaining, false);
                        fighters[i].handScoreFull = hand.score;
                    }
                    hand.evaluate(boardCards, 0, remaining, false);
                    fighters[i].handScore = hand.score;
                    strengthPercent += fighters[i].handScore;
                }
            }
            // A zero sum returns before the division and leaves the percentage at 0.
            if (strengthPercent == 0) return;
            // Example: human 30, two others 50 and 20 give 30 * 100 / 100 = 30 percent; on the
            // last street the hint is cleared to 0 instead.
            if( stageNumber == 3) { strengthPercent = 0; } 
            else { strengthPercent = (int)fighters[0].handScore*100/strengthPercent; }
    }
    
    /**
     * history.phase -1 means the seat must discard and -2 means it is done. Seat 0 gets the
     * discard screen, other seats throw away card 0 at once; when the next active seat is also
     * done, every seat has discarded and the board state follows, or state 17 resumes at step 5.
     */
    private static void updateDiscard()
    {
            if (fastMode && currentFighter == 0) { setState(5); return; }
            // The entry frame only advances step, so state 9 waits one frame before acting.
            if (step == 0) { step ++; return; }
            else if (step == 1)
            {
                if (fighters[currentFighter].history.phase == -1)
                {
                    if (currentFighter == 0) startDiscard();
                    else { fighters[currentFighter].history.discard(0); fighters[currentFighter].history.phase = -2; }
                }
                if (fighters[currentFighter].history.phase == -2)
                {
                    currentFighter = nextActiveSeat(currentFighter, dealer);
                    // nextActiveSeat stops at the dealer, so after a full lap the seat checked
                    // here is already done and the loop ends.
                    if (fighters[currentFighter].history.phase == -2)
                    {
                        if (previousState == 17) { setState(previousState); step = 5; }
                        else setState(5);
                    }
                }
            }
    }
    
    /**
     * Scripted hand for state 17: step 0 jumps to 2, step 2 stacks the preset board on the deck,
     * step 3 deals five board cards 400 ms apart, and step 6 returns to state 2. Steps 7 to 9,
     * reached from elsewhere, run scripted speeches around the human's action menu.
     */
    private static void updateEndScreen()
    {
        if (!isDelayOver()) return;
        Card card;
        if (step == 0) 
        {
            step = 2;
            return;
        }
        if (step == 1)
        {
            int limit = GameCanvas.screenHeight - 51;
            // Slides the hand panel up 5 pixels per frame; only after it stops does the step
            // advance.
            if (slideY > limit) { slideY -= 5; if (slideY <= limit) slideY = limit; }
            else { step ++; advanceMessage(-1); }
            return;
        }
        if (step == 2)
        {
            insertPresetCards(tutorialIndex);
            step ++; return;
        }
        if (step == 3)
        {
            (card = deck.drawCard()).visible = true;
            card.animated = true;
            tableCards.setCard(dealtCount, card);
            dealtCount ++;
            if (dealtCount < 5) { scheduleDelay(400); }
            else { scheduleDelay(1200); step ++; advanceMessage(-1); }
            return; 
        }
        if (step == 4)
        {
            step ++; return;
        }
        if (step == 5)
        {
            step ++; return;
        }
        if (step == 6)
        {
            setState(2); return;
        }
        if (step == 7)
        {
            step ++;
            scheduleDelay(1000); return;
        }
        if (step == 8)
        {
            // The human gets the action menu and step 9, which shows help and drops back to step
            // 8.
            if (currentFighter == 0)
            {
                fighters[0].computeChances();
                showActionMenu();
                step ++;
            }
            else 
            {
                selectSeat(currentFighter);
                if ( endStep == 4 ) { fighters[currentFighter].showFinale(); }
                else { fighters[currentFighter].showEnding(); }
                // After seat 1 has spoken, the script jumps to endStep.
                if ( currentFighter == 1 ) { step = endStep; }
            }
            // Turn order walks seats that can still act, with lastRaiser as the stopping seat.
            currentFighter = nextSeatToAct(currentFighter, lastRaiser);
            scheduleDelay(1000); return;
        }
        if (step == 9)
        {
            GameState.showHelp(0);
            step = 8; return;
        }
    }
    
    /**
     * State 18 plays preset hand bonusIndex of row bonusTable. Step 0 gives seat 0 the preset hole
     * cards, 1 slides the panel, 2 stacks the preset board and clears the table, 3 deals five
     * cards, 4 and 5 reveal the best cards, and 6 returns to the bonus loop or state 2.
     */
    private static void updateBonusHand()
    {
        if (!isDelayOver()) return;
        boardCards = tableCards.toArray();
        // boardCards is read at the top of each call, so steps 4 and 5 score against the board as
        // it stood at the start of the frame.
        int remaining = deck.remaining - cardsPerSeat - boardCards.length;
        Card card;
        byte preset = GameState.bonusHands[bonusTable][bonusIndex];
        
        if (step == 0)
        {
            fighters[0].history.clear();
            
            // A preset without hole cards skips the panel and goes straight to the board.
            if (GameState.presetCards[preset][0].length == 0) { step = 2; return; }
            for (int i = 0; i < cardsPerSeat; i ++)
                fighters[0].history.add(createCard(0, preset, i));
            slideY = GameCanvas.screenHeight;
            step ++; return;
        }
        if (step == 1)
        {
            int limit = GameCanvas.screenHeight - 51;
            if (slideY > limit) { slideY -= 5; if (slideY <= limit) slideY = limit; }
            else { step ++; }
            return;
        }
        if (step == 2)
        {
            dealtCount = 0;
            insertPresetCards(preset);
            tableCards = new MoveHistory(5);
            boardCards = new Card[0];
            step ++;
            return;
        }
        if (step == 3)
        {
            (card = deck.drawCard()).visible = true;
            card.animated = true;
            tableCards.add(card);
            dealtCount ++;
            if (dealtCount < 5) { scheduleDelay(350); }
            else { tableCards.dim(); scheduleDelay(600);
                // With no hole cards there is nothing to reveal, so steps 4 and 5 are skipped.
                if (GameState.presetCards[preset][0].length != 0) step ++;
                else step = 6;
                advanceMessage(-1);
            }
            return; 
        }
        if (step == 4)
        {
            fighters[0].history.prepare();
            fighters[0].history.evaluate(boardCards, 0, remaining, false);
            fighters[0].history.revealUpTo(2);
            advanceMessage(-1);
            step ++;
            return;
        }
        if (step == 5)
        {
            fighters[0].history.prepare();
            fighters[0].history.evaluate(boardCards, 0, remaining, false);
            // Category 10 or above leaves only two cards revealed; categoryName also has no text
            // for those categories.
            if ( fighters[0].history.category < 10) fighters[0].history.revealUpTo(3);
            advanceMessage(-1);
            step ++;
            return;
        }
        if (step == 6)
        {
            if (previousState == 19) 
            { 
                // Setting state directly skips setState, so previousState and bonusIndex are kept;
                // updateBonusStage then moves to the next preset.
                state = previousState;
                step = 0; return;
            }
            advanceMessage(-1);
            setState(2);
            return;
        }
    }
    
    private static void updateBonusStage()
    {
        if (step == 0)
        {
            // Pre-increment from -1 gives 0 on the first entry. Example: a row of three presets
            // plays indexes 0, 1 and 2, then the fourth visit goes to state 2.
            if (++bonusIndex < GameState.bonusHands[bonusTable].length)
            {
                setState(18);
            }
            else setState(2);
        }
    }
    
    /**
     * Runs one betting step per frame. Step 0 plays one seat's turn: it waits for the previous
     * seat's animation, takes the human's choice from the menu or the auto action, lets
     * fighter.update act, and passes the turn on. When the turn returns to lastRaiser the street
     * closes, to showdown after the last street and to the board state otherwise. Step 2 opens the
     * human menu after the delay.
     */
    private static void updateBetting()
    {
            if(activeMenu != null) return;
            if (step == 0)
            {
                // While the seat that just acted is still animating, the turn waits; the waiting
                // seat may play fidget effect 9.
                if (previousFighter > 0 && fighters[previousFighter].isBusy())
                {
                    if (currentFighter > 0 && !fighters[currentFighter].isBusy() && System.currentTimeMillis() > fighters[currentFighter].effectEnd && fighters[currentFighter].active)
                    {
                        // On the first street it always fidgets; later, randomInt(100) > 90
                        // succeeds for 91 to 99, about 9 times in 100.
                        if(stageNumber == 0 || randomInt(100) > 90) fighters[currentFighter].triggerEffect(9);
                    }
                    return;
                }
                
                if(currentFighter == 0)
                {
                    if(tutorialActive && tutorialWaiting)
                    {
                        switch(stageNumber)
                        {
                            case 0:
                                if(tutorialRound == 0) advanceMessage(-1);
                                step = 3;
                                break;
                            case 1:
                                GameState.showHelp(1);
                                break;
                            case 2:
                                GameState.showHelp(0);
                                advanceMessage(-1);
                                break;
                            case 3:
                                GameState.showHelp(0);
                                break;
                        }
                            
                    }
                    tutorialWaiting = false;
                    // An auto action uses actionCodes[2] once and clears the flag, so the next
                    // turn asks again.
                    if( autoAction )
                    {
                        autoAction = false;
                        fighters[0].action = Fighter.actionCodes[2];
                        if( tutorialActive && stageNumber < 2 ) advanceMessage(-1);
                    }
                    else
                    {
                        // Nothing chosen yet: return and poll again next frame.
                        if( selectedAction < 0 )
                        {
                            System.gc();
                            return;
                        }
                        byte code = Fighter.actionCodes[selectedAction];
                        selectedAction = -1;
                        
                        // Codes 0 and 4 need an amount, so the bet menu opens instead;
                        // adjustBet(0) clamps betAmount and builds its label.
                        if(code == 0 || code == 4){
                            activeMenu = GameState.openBetMenu(adjustBet(0), 3);

                            char[][] lines = new char[3][];
                            lines[0] = GameFlow.textBundle.getLine(77);
                            lines[1] = GameFlow.textBundle.getLine(78);
                            lines[2] = GameFlow.textBundle.getLine(80);
                            
                            GameState.showLines(lines, null, -1L);
                            return;
                        }

                        // Other codes are stored for fighters[0].update to carry out.
                        fighters[0].action = code;
                    }
                }
                
                turnStartTime = System.currentTimeMillis();
                // The seat acts through its update; folds and bets go through applyAction, which
                // changes activeCount, the pot and lastRaiser.
                fighters[currentFighter].update(currentFighter);
                
                // Everyone else has folded, so settlement starts without more turns.
                if(activeCount == 1){
                    setState(8); return;
                }
                
                /* 教程提示 */
                if(tutorialActive && currentFighter > 0)
                {
                    // dealerNext is true when the next seat in the hand is the dealer, which is
                    // the cue for some tutorial lines.
                    boolean dealerNext = nextActiveSeat(currentFighter, dealer) == dealer;
                    switch(stageNumber)
                    {
                        case 1:
                            if(tutorialRound == 0)
                            {
                                if(turnCount == 3) advanceMessage(-1);
                                else if(dealerNext) advanceMessage(-1);
                            }
                            break;
                        case 2:
                            if(tutorialRound < 0)
                            {
                                if(turnCount <= 2) advanceMessage(-1);
                            }
                            break;
                    }
                        
                }
                previousFighter = currentFighter;
                currentFighter = nextSeatToAct(currentFighter, lastRaiser);
                
                selectSeat(currentFighter);
                // Resetting every effectEnd lets updateFrame's idle animations fire again at once
                // for the new turn.
                for(int i = 0; i < fighterCount; i++){
                    fighters[i].effectEnd = 0;
                }
                turnCount++;
                
                // turnCount restarts when the turn reaches the dealer.
                if(currentFighter == dealer){
                    turnCount = 0;
                }
                if ( currentFighter == lastRaiser)
                {
                    if (activeCount == 1) { setState(8); return;}
                    // Closing the last street waits 1.5 seconds and step 1 then opens the
                    // showdown.
                    if(stageNumber == 3) { scheduleDelay(1500); step ++; return;}
                    if ( roundsLeft > 0 ) { roundsLeft -- ; }
                    setState(5);
                    return;
                }
                fighters[currentFighter].computeChances();
                
                // When the human is next, step 2 opens the action menu once the delay passes.
                if(currentFighter == 0){
                    step = 2;
                    scheduleDelay(2500);
                }
                scheduleDelay(1400);
                selectSeat(currentFighter);
                return;
            }
            // Steps 1 and 2 run only after the delay, so the closing pause and the menu opening
            // both wait their turn.
            if( step == 1 && isDelayOver() )
            {
                setState(7);
                return;
            }
            else if( step == 2 && isDelayOver() )
            {
                showActionMenu();
                step = 0;
                tutorialWaiting = true;
                tutorialRound ++;
                return;
            }
            else if( step == 3)
            {
                GameState.showHelp(0);
                step = 0; return;
            }
    }
    
    /** 发手牌并收取盲注 */
    private static void updateDeal()
    {
            // The marker walks every frame while laps remain; once dealing is done, the human
            // panel slides up. The blind steps below then run only when the delay is over: small
            // blind, camera to the next seat, big blind, first player chosen, wait for the panel,
            // then betting.
            if (dealCount < holeCardCounts[gameType] && step > 0)
            {
                if (isWalkDone())
                {
                    // After each arrival the next live seat is chosen; a target of seat 0 starts
                    // no walk, so the loop moves past it in the same frame.
                    do
                    {
                        // The marker walks from seat to seat. Reaching the dealer again counts one
                        // completed card lap, and the deal ends after holeCardCounts laps.
                        if (targetIndex == dealer && ++dealCount == holeCardCounts[gameType])
                        {
                            scheduleDelay(800); slideY = GameCanvas.screenHeight;
                            break; 
                        } 
                        startMove(nextAliveSeat(targetIndex));
                    } while (targetIndex == 0);
                }
            }
            else if (dealCount == holeCardCounts[gameType]){
                int limit = GameCanvas.screenHeight - 51;
                // The frame in which the panel reaches its stop returns early, so step 4 sees the
                // final position on the next frame.
                if (slideY > limit) { slideY -= 5; if (slideY <= limit) { slideY = limit; return; } }
            }
            
            if (!isDelayOver() ) return;
            
            if (step == 0)
            {
                if (isCameraStopped())
                {
                    // The value putIn returns is what goes into the pot and roundBets.
                    int blind = fighters[currentFighter].putIn(smallBlind);
                    // A blind that empties a stack counts the seat as all-in.
                    if ( fighters[currentFighter].meter.value < 1 ) allInCount ++;
                    roundBets += blind; pot.set(pot.value + blind);
                    if (currentFighter == 0) showText(GameFlow.textBundle.getString(175));
                    else fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(68), -1L, 0);
                    startMove(currentFighter);
                    scheduleDelay(800); step ++;
                    return;
                }
            }
            else
            {
                if (step == 1)
                {
                    selectSeat(nextAliveSeat(currentFighter)); step ++;
                    return;
                }
                else
                {
                    if (step == 2)
                    {
                        if (isCameraStopped())
                        {
                            currentFighter = nextAliveSeat(currentFighter);
                            int blind = fighters[currentFighter].putIn(bigBlind);
                            if ( fighters[currentFighter].meter.value < 1 ) allInCount ++;
                            roundBets += blind; pot.set(pot.value + blind);
                            if (currentFighter == 0) showText(GameFlow.textBundle.getString(174));
                            else fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(67), -1L, 0);
                            // After the big blind the amount to match and the minimum raise both
                            // equal the big blind.
                            currentBet = bigBlind; minRaise = bigBlind;
                            scheduleDelay(2500); step ++;
                            return;
                        }
                    }
                    else
                    {
                        if (step == 3)
                        {
                            // Passing the big-blind seat as the stop means that, if no other seat
                            // can act, the turn comes back to it.
                            currentFighter = nextSeatToAct(currentFighter, currentFighter);
                            selectSeat(currentFighter);
                            // Making the first player lastRaiser closes the street only after the
                            // turn has gone fully round.
                            lastRaiser = currentFighter;
                            step ++;
                            return;
                        }
                        else 
                        {
                            // Step 4 waits until the panel is exactly at its stop, screenHeight -
                            // 51.
                            if (step == 4 && slideY == GameCanvas.screenHeight - 51)
                            {
                                if(tutorialActive)advanceMessage(-1);
                                step ++;
                                return;
                            }
                            else if (step == 5)
                            {
                                // A deal started from the end script returns to state 17 at step 1
                                // instead of opening betting.
                                if (previousState == 17) 
                                { 
                                    setState(previousState);
                                    step = 1; 
                                    return;
                                }
                                setState(0); 
                                evaluateHands(false, false); 
                                return;
                            }
                        }
                    }
                }
            }
    }
    
    /** 发公共牌 */
    private static void updateBoard()
    {
            // Deals the cards of the current street. Stage 1 deals three cards 350 ms apart, later
            // stages one card; step 2 plays the sound and rescores hands, and step 3 picks the
            // next state. Steps fall through in one call, but each scheduleDelay holds the next
            // step to a later frame unless fastMode is on.
            Card card;
            if (!isDelayOver()) return;
            if (isScrolling()) return;
            
            if (step == 0 && isDelayOver() )
            {
                // Stage 1 waits 250 ms first and deals its three cards in step 1.
                if (stageNumber == 1) { scheduleDelay(250); step++; }
                else
                {
                    (card = deck.drawCard()).visible = true;
                    card.animated = true;
                    tableCards.setCard(dealtCount, card);
                    dealtCount ++;
                    scheduleDelay(1200); step = 2;
                }
            }
            
            if (step == 1 && isDelayOver())
            {
                (card = deck.drawCard()).visible = true;
                card.animated = true;
                tableCards.setCard(dealtCount, card);
                dealtCount ++;
                if (dealtCount == 3) { scheduleDelay(1200); step ++; }
                else scheduleDelay(350);
            }
            
            if (step == 2)
            {
                if (!fastMode) GameFlow.playSound();
                if (dealtCount < 4)
                { if(tutorialActive) advanceMessage(-1); }
                else{ if(tutorialActive) advanceMessage(-1); }
                // Full scoring updates every active seat's handScore and handScoreFull for the new
                // board.
                evaluateHands(true, false); step ++;
            }
            
            if (step == 3 && isDelayOver())
            {
                // With fewer than two seats able to bet there is no betting; the board keeps
                // coming until showdown.
                if (activeCount - allInCount < 2) 
                { 
                    if(stageNumber == 3) setState(7);
                    else setState(5);
                }
                else setState(0);
                return;
            }
    }
    
    /** 结算并派奖 */
    private static void updateFinish()
    {
            // Step 0 takes the whole payout out of the pot, step 1 credits each winner, step 3
            // books time, removes broke seats, saves and decides what comes next, and step 4 waits
            // for pending events before state 2. Split pots reach here at step 2 from
            // updatePayout, which has already moved the chips.
            if (step == 0 && isDelayOver())
            {
                pot.value -= payoutTotal;
                pot.update();
                System.gc();
                step ++;
                scheduleDelay(1000); return;
            }
            else if (step == 1)
            {
                if (isDelayOver())
                {
                    // winners and payouts were filled by setState(8); both indexes are seat
                    // numbers.
                    for (int i = 0; i != winners.length; i ++) 
                    {
                        byte index = winners[i];
                        fighters[index].meter.value += payouts[index];  
                        fighters[index].lifetimeGain += payouts[index];
                        fighters[index].meter.update();
                    }
                    scheduleDelay(1000); step ++;
                    return;
                }
            }
            else if (step == 2)
            {
                if (isDelayOver())
                {
                    step ++; return;
                }
            }
            else if (step == 3)
            {
                if (isDelayOver())
                {
                    // Play time for the hand feeds both the session total and the timer used for
                    // time-based blind raises.
                    roundTime += System.currentTimeMillis() - roundStartTime;
                    totalPlayTime += roundTime;
                    raiseTimer += roundTime;

                    // removeBroke runs before the save, so seats at zero are already gone in the
                    // saved data.
                    removeBroke();
                    GameState.autoSave();

                    if ( gameMode == MODE_NORMAL && fighters[0].meter.value > bestScore) bestScore = fighters[0].meter.value;
                    
                    // The session ends when one seat remains with no one queued, when the human
                    // busts, or when the human reaches 1,000,000,000 chips.
                    if ((aliveCount == 1 && newcomers.isEmpty()) || !fighters[0].alive || fighters[0].meter.value >= 1000000000)
                    {
                        if (!fighters[0].alive) 
                        { 
                            // soleWinner -1 and previousFighter -1 mark that the human has lost.
                            soleWinner = -1; currentFighter = 0; previousFighter = -1; 
                            if (gameMode == MODE_GAME && GameState.careerLevel < 6) { fighters[0].say(speechText.getLine(249), 5000); }
                            GameState.announce(4, null, null);
                            lastWin = false;
                            Fighter.saveStats(fighters[0]);
                            GameState.endGame(false);
                        }
                        else
                        {
                            // In normal mode with reserves left, the session goes on through state
                            // 13 when a seat was emptied; otherwise the human is announced as the
                            // winner.
                            if (gameMode == MODE_NORMAL && reserveCount > 0)
                            { if (bustSeat != -1) setState(13); }
                            else { GameState.announce(3, fighters[0].meter.text, null); lastWin = true; } 
                            Fighter.saveStats(fighters[0]);
                            GameState.endGame(true);
                        }
                        
                        scheduleDelay(3000);
                        step ++;
                        return;
                    }
                    // Checks run in order: leaving seats first, then the tutorial ending, then
                    // newcomers, and finally a new hand.
                    if ( bustSeat != -1 ) { setState(13); return;  }
                    if ( tutorialGame ) 
                    {
                        if(tutorialActive) advanceMessage(-1);
                        step ++;
                        return;
                    }
                    if ( !newcomers.isEmpty() ) { setState(12); return;  }
                    beginGame(false, false); return;
                }
            }
            else if (step == 4)
            {
                // Waits for both the delay and an empty pendingEvents before closing the session
                // screen.
                if (isDelayOver() && pendingEvents.size() == 0)
                {
                    if( tutorialActive || !Fighter.isMessageActive() )
                    {
                        if( tutorialActive ) advanceMessage(-1);
                        setState(2); return;
                    }
                }
            }
    }
    
    /** 摊牌：逐个亮牌 */
    private static void updateShowdown()
    {
        StringBuffer buffer = new StringBuffer();
        boolean show;
        // Each pass handles the seat in currentFighter, starting from the first in-hand seat after
        // the dealer as set on entering state 7.
        Fighter fighter = fighters[currentFighter];
        if (step == 0) { scheduleDelay(1000); step ++; if(tutorialActive) advanceMessage(-1); }
        if (step == 1 && isDelayOver())
        {
            scheduleDelay(3000);
            show = false;
            compareHand.prepare();
            fighter.history.prepare();
            // A hand is shown for the human, when compareHand does not beat it (compare returns 1
            // only when compareHand is better), when the seat always reveals, or for a
            // same-category tie above category 1; any other hand is mucked through applyAction.
            if (currentFighter == 0 || compareHand.compare(fighter.history) != 1 || fighter.revealsHand || (fighter.revealsOnTie && fighter.history.category == compareHand.category && compareHand.category > 1)) show = true;
            tableCards.dim();
            fighter.history.dim();
            if (show) { fighter.history.highlight();  fighter.history.reveal(); }
            else applyAction(3+2, 666);
            
            if (show) 
            {
                TextTable.appendChars(buffer, categoryName(fighter.history.category));
                TextTable.appendChars(buffer, TextTable.SEP);
                TextTable.appendString(buffer, fighter.history.handName);
                showTextPair(fighter.nameChars, TextTable.toChars(buffer));
            }
            else showTextPair(fighter.nameChars, GameFlow.textBundle.getLine(3 +58));
            step ++;
        }
        if (step == 2 && isDelayOver())
        {
            // The dealer is the last seat shown, after which the result follows in 500 ms.
            if (currentFighter == dealer)
            {
                step = 3; scheduleDelay(500);
            }
            else
            {
                step = 0;     
                currentFighter = nextActiveSeat(currentFighter, dealer);
                // Reaching a dealer who folded also ends the showing, because nextActiveSeat
                // returns the stop seat even when it is out.
                if (currentFighter == dealer && !fighters[currentFighter].active) 
                {
                    step = 3; scheduleDelay(500);
                }
                else selectSeat(currentFighter);
            }
        }
        if (step == 3 && isDelayOver())
        {
            if(tutorialActive) advanceMessage(-1);
            setState(8);
            return;
        }
        if (step == 4 && isDelayOver())
        {
            // Steps 4 and 5 reveal the human's best two and then three cards and return to step 3.
            fighters[0].history.prepare();
            fighters[0].history.revealUpTo(2);
            step ++; 
            advanceMessage(-1);
            return;
        }
        if (step == 5 && isDelayOver())
        {
            fighters[0].history.prepare();
            if (fighters[0].history.category < 10) fighters[0].history.revealUpTo(3);
            step = 3; 
            advanceMessage(-1);
            return;
        }
    }

    private static void updateNewcomers()
    {
        if(!isDelayOver()) return;
        if(step == 0)
        {
            if(!newcomers.isEmpty())
            {
                // Each step-0 pass takes the oldest queued fighter and seats it; the next pass
                // waits for this one's 1.5 second delay.
                Fighter fighter = (Fighter)newcomers.firstElement();
                newcomers.removeElementAt(0);
                int seat;
                // When no seat is free the function returns, after the fighter has already been
                // taken from the queue.
                if((seat = firstFreeSeat()) < 0) return;
                // Character graphics are chosen only for fighters that have none yet.
                if(fighter.sprite == null) fighter.chooseCharacter();
                fighter.posX = seatX(seat);
                fighter.posY = seatY(seat);
                fighter.sprite.y = fighter.posY;
                // A newly seated fighter counts as alive at once, so the next hand deals to it.
                aliveCount++;
                fighters[seat] = fighter;
                setTarget(fighter.posX);
                showTextPair(GameFlow.textBundle.getLine(67+2), fighter.nameChars);
                scheduleDelay(1500);
            }
            else
            {
                beginGame(false, false);
            }
        }
        if(step == 1 && !GameState.busy ) { setState(13); }
    }

    private static void updateBustSeat()
    {
        if (!isDelayOver()) return;
        if(step == 0)
        {
            // Step 0 gives the leaving seat's speech 3 seconds before it is cleared.
            scheduleDelay(3000);
            step++;
        }
        else if(step == 1)
        {
            System.gc();
            // Index -1 makes drawSeat and drawWorld skip the seat from now on.
            fighters[bustSeat].index = -1;
            // The test reads reserveCount before the decrement, so a replacement is queued only
            // while reserves were above zero.
            if (gameMode == MODE_NORMAL && reserveCount-- > 0) addNewcomer(null);
            int found = -1;
            for (int i = 1; i < fighterCount; i++) 
            {
                    // The next seat that went bust this hand but has not yet been shown leaving is
                    // found. Such seats still have index 0 or more.
                    if (!fighters[i].alive && fighters[i].index >= 0) { found = i; break; }
            }
            if (found >= 0)
            { 
                bustSeat = found; setState(13); 
            } 
            else
            {
                if (!newcomers.isEmpty()) 
                { 
                    setState(12);
                    return; 
                }
                beginGame(false, false); 
            } 
        }
    }

    private static void updatePayout()
    {
        if (!isDelayOver()) return;
        // Walks winners from payoutIndex; setState(16) set the index to 0 and sent the camera to
        // the first winner.
        byte index = winners[payoutIndex];
        Fighter fighter = fighters[index];
        // Each winner is announced only after the camera has reached them.
        if (step == 0 && isCameraStopped())
        {
            GameState.announce(2, fighter.nameChars, formatMoney(payouts[index]));
            scheduleDelay(1250); step ++;
            return;
        }
        if (step == 1)
        {
            // Chips move from the pot to the winner one winner at a time, so the displayed pot
            // shrinks in stages.
            pot.value -= payouts[index]; 
            pot.update();
            fighter.meter.value += payouts[index];
            fighter.lifetimeGain += payouts[index];
            fighter.meter.update();
            payoutIndex ++;
            if (payoutIndex < winners.length)
            {
                selectSeat(winners[payoutIndex]); 
                step = 0;
                return;
            }
            // Direct assignment skips setState(8), which would settle the pot again; step 2 also
            // skips updateFinish's own crediting steps.
            state = 8; step = 2; return;
        }
    }

    private static void updateIdle()
    {
        if(!isDelayOver()) return;
        if(step == 0){
            // State 15 turns the camera to the human once and then does nothing.
            selectSeat(0);
            step ++;
            return;
        }
        
        if (GameCanvas.isKeyHeld(196640)) return;
    }
    
    public static void tick()
    {
        updateFrame(state);
    }

    
    private static void updateFrame(int current) 
    {
        // Every frame: camera, labels and fighter animations first, then random speech, then keys,
        // and finally the handler for the current state.
        updateScroll();
        Label.updateAll();
        int seat;
        for(int i = 0; i < fighterCount; i++)
        {
            fighters[i].tick();
            // Fidget effects go only to live seats other than the human and the seat that just
            // acted, once each is idle and its effect timer has expired.
            if(i != 0 && i != previousFighter && fighters[i].alive && !fighters[i].isBusy() && System.currentTimeMillis() > fighters[i].effectEnd)
            {
                int chance = 99;
                if(currentFighter != 0) chance = 95;
                if(!fighters[i].active) chance = 65;
                // Example with the human on turn and seat 3 active: chance is 99, so effect 7
                // comes when the first roll fails, 1 in 100; effect 8 when the second fails; and
                // effect 9 when the third roll is 99 or more.
                if((currentFighter >= i && currentFighter != 0) || i <= 1 || randomInt(100) < chance)
                {
                    if((currentFighter <= i && currentFighter != 0) || i >= 5 || randomInt(100) < chance)
                    {
                        if(fighters[i].active && randomInt(100) >= chance) fighters[i].triggerEffect(9);
                    }
                    else fighters[i].triggerEffect(8);
                }
                else fighters[i].triggerEffect(7);
            }
        }

        if(!Fighter.isMessageActive())
        {
            if(state != 20 && state != 7 && state != 8)
            {
                // One frame in 500 on average, the seat on turn says a random line, outside
                // showdown, settlement and the intro.
                if(randomInt(500) == 42) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(-1), 3000);
            }
        }

        // While GameState blocks, keys and state handlers wait, but camera and animations keep
        // running.
        if(GameState.isBlocking()) return;
        if(GameCanvas.isKeyHeld(196640))
        {

        }

        if(GameCanvas.isKeyHeld(16400))
        {

        }

        if(GameCanvas.isKeyHeld(32832))
        {

        }

        if(GameCanvas.isKeyHeld(1024))
        {

        }
        cancelPressed = GameCanvas.consumeKey(2048);
        if(cancelPressed && activeMenu == null)
        {
            // The cancel key steps through hint modes 0 to 4; past 4, resetHints returns to the
            // automatic rotation.
            hintMode++;
            if( hintMode > 4 ) { resetHints(); }
            cancelPressed = false;
        }

        if(GameCanvas.consumeKey(128))
        {
            seat = -1;
            // Left and right jump the camera between seats 1, 3 and 5.
            if(currentSeat > 3) seat = 3;
            else if(currentSeat > 1) seat = 1;
            if(seat != -1) selectSeat(seat);
        }  else if(GameCanvas.consumeKey(512)){
            seat = -1;
            if(currentSeat < 3) seat = 3;
            else if(currentSeat < 5) seat = 5;
            if(seat != -1) selectSeat(seat);
        }

        // The first checks test current, which was captured on entry; the checks for 8, 17, 18 and
        // 19 read state itself, so a switch into one of those made earlier in this frame runs its
        // handler in the same frame.
        if(current == 16){
            updatePayout();
        } else if(current == 15) {
            updateIdle();
        }


        if(current == 13) {
            updateBustSeat();
        }

        if(current == 12){
            updateNewcomers();
        }

        if(current == 1)
        {
            updateDeal();
        } 
        else if(current == 9)
        {
            updateDiscard();
        }
        
        if(current == 11)
        {
            // beginRound already ran before the notice, so skipRaise stops the dealer moving and
            // the deck being rebuilt a second time.
            if(isDelayOver()) beginGame(false, true);
            return;
        }
        
        if(current == 0)
        {
            if (!fastMode)
            {
                // At normal speed the human's turn is not held by the delay, but a computer seat's
                // turn is, and both wait for the camera.
                if(!isDelayOver() && currentFighter != 0) return;
                if (!isCameraStopped()) return;
            }
            
            updateBetting();
            if (gameMode == MODE_GAME && fighters[currentFighter].index == 9)
            {
                // In MODE_GAME, when the seat on turn has index 9, goal 4 is 1, its stack is under
                // a quarter of startMoney and winRate is above 75 percent of targetRate, a quarter
                // of the human's stack moves to it and goal 4 becomes 2. Example: startMoney 2000
                // makes the threshold 500.
                if (GameState.goals[4] == 1 && fighters[currentFighter].meter.value < startMoney >> 2 && winRate > GameState.targetRate*75/100)
                {
                    int share = fighters[0].meter.value >> 2;
                    fighters[currentFighter].meter.value += fighters[0].meter.take(share);
                    fighters[currentFighter].meter.update();
                    GameState.goals[4] = 2;
                }


            }
        }
        
        if(current == 7)
        {
            updateShowdown();
        }
        
        if(current == 5)
        {
            updateBoard();
        }
        
        if(state == 8)
        {
            updateFinish();
        }
        
        if(state == 17)
        {
            updateEndScreen();
        }
        
        if(state == 18)
        {
            updateBonusHand();
        }
        
        if(state == 19)
        {
            updateBonusStage();
        }
    }
    
   
   
    
    /** 找空闲座位 */
    private static int firstFreeSeat()
    {
        // Only seats 1 and up are checked, so the human's seat is never offered; -1 means all are
        // taken.
        for (int i = 1; i < fighterCount; i ++) 
        {
            if (!fighters[i].alive) return i;
        }
        return -1;
    }
    
    private static void addNewcomer(Fighter fighter)
    {
        if (fighter == null)
        {
            int slot;
            if ((slot = Fighter.pickFreeSlot()) >= 0)
            {
                Fighter.ensureLoaded(slot);
            }
            
            fighter = new Fighter(1, slot, 0, 0, false);
            
            int total = 0;
            for (int i = 0; i < fighterCount; i++)
            {
                if(fighters[i].alive){
                    total += fighters[i].meter.value;
                }
            }

            int average;
            // A generated newcomer starts with the average of the live stacks, capped at 1,000,000
            // and at least ScoreMeter.defaultAmount. Example: live stacks of 3000, 1000 and 2000
            // give 2000.
            if((average = total/aliveCount) > 1000000){
                average = 1000000;
            }

            fighter.meter.value = average > ScoreMeter.defaultAmount ? average : ScoreMeter.defaultAmount;
            fighter.meter.update();
        }


        // The fighter waits in the queue until state 12 finds it a seat.
        newcomers.addElement(fighter);
    }
    
    public static char[] adjustBet(int keys)
    {
        // Key bits are grouped: one group adds minRaise, one takes it away, one adds four times
        // minRaise, and one bets the whole stack; any change repaints at once.
        if ( (keys & 0xcc50) != 0 )
        {
            if ( (keys & 0x8040) != 0 )
            {
                betAmount += minRaise;
            }
            else if ((keys & 0x4010) != 0) 
            {
                betAmount -= minRaise;
            }
            else if ((keys & 0x800) != 0) 
            { 
                betAmount += (minRaise << 2);
            }
            else if ((keys & 0x400) != 0) 
            {
                betAmount = fighters[0].meter.value;
            }
            GameFlow.repaintNow();
        }
        // The result is always clamped, so a call with no keys just makes betAmount legal.
        betAmount = clampBet(betAmount);
        
        int canLower, canRaise;
        canLower = 0; canRaise = 0;
        // The arrows appear only when a step of minRaise either way would change the clamped
        // amount. Example: stack 220, bet 200, minRaise 50: going up clamps to 220, which is
        // higher, so a right arrow is shown.
        if ( clampBet(betAmount - minRaise) < betAmount ) { canLower = 1; }
        if ( clampBet(betAmount + minRaise) > betAmount ) { canRaise = 1; }
        
        StringBuffer buffer = new StringBuffer(formatNumber(betAmount));
                                            
        if ( canLower != 0 ) { TextTable.prependString("< ", buffer); }
        if ( canRaise != 0 ) { TextTable.appendString(buffer, " >"); }
        
        return TextTable.toChars(buffer);
    }
    
    public static char[] formatScore(int option)
    {
        return TextTable.toChars(new StringBuffer(formatNumber(amountForOption(option))));
    }
    
    public static int amountForOption(int option)
    {
        // The option is capped at 49, so tens stays within 0..4 and always indexes scoreSteps.
        if ( option > 49 ) option = 49;
        // A whole-ten option of 10 or more is bumped by one. Otherwise the units digit would be
        // zero and the score would be 0. For example, 20 becomes 21, which scores 1*10000.
        if ( option >= 10 && option % 10 == 0) option ++;
        // The tens digit picks the place value and the units digit the multiplier. Example: 23
        // gives 3 * 10000 = 30000 and 7 gives 7 * 100 = 700.
        int tens = option/10;
        return (option - (tens * 10)) * scoreSteps[tens];
    }
    
    private static int nextBlind(int value)
    {
        int raised;
        // Example in raiseMode 0: 100 grows by half to 150, already a multiple of 25; a value of
        // 10 doubles to 20 instead.
        if ( raiseMode == 0 && value >= 25 )
        {
            raised = value + ( (value) >> 1 );
        }
        else raised = value << 1;
        
        return roundToStep(raised);
    }
    
    private static int roundToStep(int value)
    {
        int scale, head, unit, stepSize, result;
        // Multiples of 25 are returned unchanged.
        if ( value / 25 * 25 == value ) return value;
        
        scale = 1; head = value;
        // head keeps the top two or three digits and scale the power of ten removed; the step size
        // then grows with the amount's size.
        while ( head > 100 ) { head  /= 10; scale *= 10; }
        
        unit = 2;
        if ( head > 75 ) unit = 50;
        else if ( head >= 40 ) unit = 25;
        else if ( head > 25 ) unit = 10;
        else if ( head >= 10 ) unit = 5;
        
        stepSize = unit * scale;
        
        // Rounds to the nearest step, half up. Example: 3333 gives head 33 and scale 100, unit 10,
        // step 1000, so (3333 + 500) / 1000 * 1000 = 3000. 7 gives step 2 and 8.
        result = (value + ( stepSize  >> 1)) / stepSize;
        result *= stepSize;
        
        return result;
    }
    
    public static void applyAction(int kind, int amount)
    {
        // Applies the current seat's action by kind. Kinds 0 and 4 add to currentBet and make the
        // seat lastRaiser, 3 adds chips without raising, 1 moves no chips, 2 folds and 5 mucks at
        // showdown. Only the pot and the round totals change; the seat's stack is not reduced
        // here.
        if ( kind == 0 )
        { 
            StringBuffer buffer = new StringBuffer();
            TextTable.appendChars(buffer, GameFlow.textBundle.getLine(11+46));
            TextTable.appendString(buffer, " ");
            TextTable.appendChars(buffer, formatMoney(amount));
            char[] text = TextTable.toChars(buffer);
            // When the label plus amount is wider than a third of the screen, only the label is
            // shown.
            if ( GameFlow.fontLarge.measureWidth(text, 0, text.length) > maxTextWidth )
            {
                text = GameFlow.textBundle.getLine(11+46);
            }
            
            fighters[currentFighter].setMessage(text, -1L, 0);
            
            // Speech rolls: randomInt(100) > 75 succeeds 24 times in 100; folds use 80, checks 85,
            // raises 60 and all-ins 50.
            if(!Fighter.isMessageActive() && randomInt(100) > 75) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(0), 3000);
            
            lastRaiser = currentFighter;
            currentBet += amount; roundBets += amount; 
            pot.set(pot.value + amount);
        } 
        else if ( kind == 1 )
        {
            fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(65), 3000L, 0);
            if(!Fighter.isMessageActive() && randomInt(100) > 85) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(2), 3000);
        }
        else if ( kind == 5 )
        {
            // A muck takes the seat out and hides its cards without speech, and the all-in check
            // below skips it.
            activeCount --;
            fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(3+58), -1L, 0);
            for (int i = 0; i < fighters[currentFighter].history.cards.size(); i ++)
            {
                fighters[currentFighter].history.cardAt(i).visible = false;
            }
            fighters[currentFighter].active = false;
        }
        else if ( kind == 2 )
        {
            // A fold hides the cards; for the human it opens screen 1 instead of a bubble.
            activeCount --;
            if (currentFighter != 0) 
            { 
                fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(64), -1L, 1); 
                if(!Fighter.isMessageActive() && randomInt(100) > 80) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(3), 3000);
            }
            else GameState.openScreen(1, -1);
            for (int i = 0; i < fighters[currentFighter].history.cards.size(); i ++)
            {
                fighters[currentFighter].history.cardAt(i).visible = false;
            }
            fighters[currentFighter].active = false;
        }
        else if ( kind == 3 )
        {
            StringBuffer buffer = new StringBuffer();
            TextTable.appendChars(buffer, GameFlow.textBundle.getLine(13+46));
            TextTable.appendString(buffer, " ");
            TextTable.appendChars(buffer, formatMoney(amount));
            char[] text = TextTable.toChars(buffer);
            if ( GameFlow.fontLarge.measureWidth(text, 0, text.length) > maxTextWidth )
            {
                text = GameFlow.textBundle.getLine(13+46);
            }
            fighters[currentFighter].setMessage(text, -1L, 0);
            roundBets += amount; pot.set(pot.value + amount);
        }
        else if ( kind == 4 )
        {
            StringBuffer buffer = new StringBuffer();
            TextTable.appendChars(buffer, GameFlow.textBundle.getLine(12+46));
            TextTable.appendString(buffer, " ");
            TextTable.appendChars(buffer, formatMoney(amount));
            char[] text = TextTable.toChars(buffer);
            if ( GameFlow.fontLarge.measureWidth(text, 0, text.length) > maxTextWidth )
            {
                text = GameFlow.textBundle.getLine(12+46);
            }
            fighters[currentFighter].setMessage(text, -1L, 0);
            if(!Fighter.isMessageActive() && randomInt(100) > 60) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(0), 3000);
            lastRaiser = currentFighter;
            currentBet += amount; roundBets += amount; pot.set(pot.value + amount);
            // Only kind 4 counts toward raiseCount, which setState(0) resets each street.
            raiseCount ++;
        }
        
        /* 爆仓 */
        if ( kind != 5 && fighters[currentFighter].meter.value == 0 )
        {
            // Any action except a muck that leaves the stack at 0 counts the seat as all-in and
            // labels it.
            allInCount ++;
            fighters[currentFighter].setMessage(GameFlow.textBundle.getLine(14+46), -1L, 0);

            if(!Fighter.isMessageActive() && randomInt(100) > 50)fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(1), 3000);
        }
    }
    
    /** 座位 GFX 坐标 */
    public static int seatX(int seat)
    {
        // Seat 0 sits at a quarter of the screen width and at playerY; seats 1 to 5 come from
        // seatPositions.
        if ( seat == 0 ) { return (GameCanvas.screenWidth >> 2); }
        else return seatPositions[seat-1][0];
    }
    public static int seatY(int seat)
    {
        if ( seat == 0 ) { return playerY; }
        else return seatPositions[seat-1][1];
    }
    
    private static int nextAliveSeat(int seat)
    {
        do
        {
            // Wraps from the last seat to 0 and returns the start seat itself when no other seat
            // is alive.
            seat ++; if ( seat == fighterCount ) seat = 0;
        } while( !fighters[seat].alive);
        return seat;
    }
    
    public static int nextActiveSeat(int seat, int stop)
    {
        do
        {
            // The stop seat is returned even when it is not in the hand; a stop of -1 never
            // matches.
            seat ++; if ( seat == fighterCount ) seat = 0;
        } while( seat != stop && !fighters[seat].active);
        return seat;
    }
    
    private static int nextSeatToAct(int seat, int stop)
    {
        do
        {
            // Also skips seats with no chips left, because they cannot bet.
            seat ++; if ( seat == fighterCount ) seat = 0;
        } while( seat != stop && (!fighters[seat].active || fighters[seat].meter.value <= 0));
        return seat;
    }
    
    private static void showActionMenu()
    {
        // Lines are fold, then check or call, then bet or raise; the middle line is selected by
        // default.
        char[][] lines = new char[3][];
        lines[0] = GameFlow.textBundle.getLine(64);
        if(Fighter.actionCodes[1] == 1) lines[1] = GameFlow.textBundle.getLine(65);
        else
        {
            int toCall;
            // The amount to call is currentBet minus the seat's spent this street; when it reaches
            // the human's stack, the all-in line replaces the call line.
            if((toCall = currentBet - fighters[currentFighter].spent) >= fighters[0].meter.value) lines[1] = GameFlow.textBundle.getLine(14+46);
            else lines[1] = TextTable.concat(GameFlow.textBundle.getLine(13+46), TextTable.concat(TextTable.SEP, formatAmount(toCall)));
        }
        // A null third line leaves the menu with two options.
        if(Fighter.actionCodes[2] == 0) lines[2] = TextTable.concat(GameFlow.textBundle.getLine(11+46), "...".toCharArray());
        else if(Fighter.actionCodes[2] == 4) lines[2] = TextTable.concat(GameFlow.textBundle.getLine(12+46), "...".toCharArray());
        else lines[2] = null;
        
        MenuItem menu = GameState.openMenu(lines, 2);
        menu.setSelectedIndex(1);
    }
    
    public static char[] categoryName(int category)
    {
        if (category < 10) return GameFlow.textBundle.getLine(54 - category);
        else return null;
    }


    /** 格式与千分隔符 */
    private static String formatNumber(int value)
    {
        String separator;
        StringBuffer buffer;
        
        // Below 9999 no group marks are added, so 9999 itself is written with one.
        if (value < 9999)
        {
            if (currencyAfter[GameFlow.language]) return value+"$";
            else  return "$"+value;
        }
        
        separator = thousandSeparators[GameFlow.language];
        int last, position;
        
        buffer = new StringBuffer(""+value);
        
        last = buffer.length() - 1;
        // Marks go in every three digits from the right. Example: 1234567 gets marks at 4 and then
        // 1, giving "$1,234,567" with the first language's marks.
        position = last - 2;
        
        while ( position > 0)
        {
            buffer.insert(position, separator);
            position -= 3;
        }
        
        // The currency sign goes before or after the number according to the language.
        if (currencyAfter[GameFlow.language]) buffer.append("$");
        else buffer.insert(0, "$");
        
        return buffer.toString();
    }
    
    /** 显示金额 */
    private static char[] formatAmount(int value)
    {
        // One million and up uses the short K/M/B form, anything smaller the full grouped form.
        if ( value >= 1000000 ) return formatMoney(value);
        else
        {
            return formatNumber(value).toCharArray();
        }
    }
    
    /** 四舍五入整除 */
    private static int divideRound(long dividend, long divisor)
    {
        // Half-up rounding for positive amounts. Example: 12345 / 100 gives (12345 + 50) / 100 =
        // 123.
        return (int) ((dividend + (divisor >> 1)) / divisor);
    }
    
    /**
     * 格式化金额显示，较大金额以 K / M / B 缩写。
     */
    public static char[] formatMoney(long amount)
    {
        StringBuffer buffer;
        String separator = decimalSeparators[GameFlow.language];
        int part;
        
        // The shared TextTable.buffer is reused, so the result is copied to chars before anything
        // else writes to it.
        TextTable.clear(buffer = TextTable.buffer);
        if (!currencyAfter[GameFlow.language]) buffer.insert(0, "$");
        if(amount < 10000) 
        {
            TextTable.appendLong(buffer, amount);
        }
        else if (amount < 1000000)
        {
            // 999999 rounds to 10000 hundreds and prints as 1000.0K, because the M branch starts
            // only at 1,000,000.
            TextTable.appendLong(buffer, divideRound(amount, 100) / 10);
            TextTable.appendString(buffer, separator);
            // This shows one decimal of thousands, rounded as a whole. 12345 gives 12.3K and
            // 12960 gives 13.0K.
            TextTable.appendLong(buffer, divideRound(amount, 100) % 10);
            TextTable.appendString(buffer, "K");
        }
        else if (amount < 1000000000)
        {
            // Both figures come from the amount rounded to tens of thousands. Example: 1234567
            // gives 123, printed as 1.23M.
            TextTable.appendLong(buffer, divideRound(amount, 10000) / 100);
            TextTable.appendString(buffer, separator);
            part = divideRound(amount, 10000) % 100;
            // Below 10 a zero is added so the two-digit part lines up. 1050000 gives 1.05M.
            if (part < 10) TextTable.appendString(buffer, "0");
            TextTable.appendLong(buffer, part);
            TextTable.appendString(buffer, "M");
        }
        else
        {
            // Amounts are capped below one trillion, so the B figure shows at most 1000.00.
            if (amount >= 1000000000000L) amount = 999999000000L;
            TextTable.appendLong(buffer, divideRound(amount, 10000000) / 100);
            TextTable.appendString(buffer, separator);
            part = divideRound(amount, 10000000) % 100;
            if (part < 10) TextTable.appendString(buffer, "0");
            TextTable.appendLong(buffer, part);
            TextTable.appendString(buffer, "B");
        }
        if (currencyAfter[GameFlow.language]) buffer.append("$");
        return TextTable.toChars(buffer);
    }
    
    public static void enterStage(boolean resume, byte[] settings)
    {
        int loaded, count;
        // loaded stays 0 unless a saved game is restored, and then the fresh setup below is
        // skipped.
        loaded = 0;
        
        // The camera is snapped to world X 0 before the scene bounds are set below.
        snapCameraTo(0);
        
        sceneWidth = 480; 
        
        fighterCount = 6;
        backgroundMode = 0;
        
        Fighter.trimNameCache(0x0);
        Fighter.setHumanName(GameFlow.playerName);
        
        // Mode 2 becomes a normal game with the tutorial pending; the tutorial itself switches on
        // at the next beginRound.
        if (gameMode == 2) { gameMode = MODE_NORMAL; tutorialGame = true; tutorialPending = true; }
        else {  tutorialActive = false; tutorialGame = false; }
        
        GameState.menuOpen = false;
        GameState.dialogOpen = false;
        
        if (gameMode == MODE_GAME)
        {
            // The first run forces game type 0, otherwise the type comes from settings[3].
            if (isFirstRun) gameType = 0;
            else gameType = settings[3];
        }
        
        if( !tutorialActive )
        {
            // The tutorial never resumes a saved game.
            if( resume ) if( GameState.loadSaved() ) { loaded = 1; } 
        }
        
        tableCards = new MoveHistory(5);
        
        startMoney = ScoreMeter.defaultAmount;
        
        if ( loaded == 0 )
        {
            aliveCount = 0;
            
            bestScore = 0;
            
            if ( gameMode == MODE_GAME ) startMoney = GameState.startAmounts[settings[4]];
            
            if (gameMode == MODE_NORMAL)
            {
                // At most six seats are used, and the rest wait as reserves. Example: 9 slots give
                // 6 seated and 3 reserves.
                count = totalSlots > 6 ? 6 : totalSlots;
                reserveCount = totalSlots - count;
            }
            else
            {
                // In MODE_GAME the seat count comes from settings[2].
                count = settings[2];
            }
            
            fighters = new Fighter[fighterCount];
            
            if (gameMode != MODE_GAME) Fighter.resetAll();
            Fighter.clearUsedFlags();
            for( int i = fighters.length - 1; i >= 1; i-- )
            {
                fighters[i] = null;
            }
            
            System.gc(); Thread.yield();
            
            int[] slots = new int[fighterCount];
            for ( int i = 1; i < fighterCount; i++) slots[i] = -1;
            
            for (int i = 1; i < count; i ++)
            {
                // Seats are filled in seatOrder, so a small table fills the middle seats first.
                byte seat = seatOrder[i - 1];
                
                int slot = -1;
                // Only the first four opponents can take a configured slot from settings[5] to
                // settings[8]; a negative value asks for a free slot, which only modes other than
                // MODE_GAME pick.
                if (i <= 4) slot = settings[5 + i - 1];
                
                if( slot < 0 )
                {
                    if ( gameMode != MODE_GAME && (slot = Fighter.pickFreeSlot()) >= 0) Fighter.ensureLoaded(slot);
                    slots[seat] = slot; 
                }
                else
                {
                    slots[seat] = slot;
                    Fighter.ensureLoaded(slot);
                }
                
            }
            
            Fighter fighter;
            for (int i = 0; i < fighterCount; i ++)
            {
                if ( i > 0)
                {
                    fighter = new Fighter(1, slots[i], seatX(i), seatY(i), false);
                }
                else  
                {
                    // The human Fighter is created once and reused, keeping its stats across
                    // sessions.
                    if( humanFighter != null ) { fighter = humanFighter; }
                    else
                    {
                        fighter = humanFighter = new Fighter(0, -1, seatX(0), seatY(0), false);
                    }
                }
                
                fighter.winCount = 0;
                fighter.meter.value = startMoney;
                fighter.meter.update();
                fighters[i] = fighter;
                aliveCount ++;
            }
            
            // Unused seats are made like the rest and then emptied: stack 0, released and index -1
            // so they are not drawn. Example: 3 players fill seats 3 and 2 and empty seats 4, 1
            // and 5.
            if (count < 6)
            {
                for (int i = 1; i < fighterCount; i ++)
                {
                    if (i >= count) 
                    {
                        byte seat = seatOrder[i - 1];
                        
                        fighter = fighters[seat];
                        fighter.meter.value = 0;
                        fighter.meter.update();
                        fighter.release();
                        fighter.index = -1;
                        aliveCount --;
                    }
                }
            }
        }
        
        // The world is two ground images wide, matching the two copies drawWorld draws.
        sceneBounds[0] = (short)(groundImage.getWidth() << 1);
        sceneBounds[1] = (short)background.getRectWidth(0);
        sceneBounds[2] = (short)(background.getRectWidth(0x2) - 30);
        
        // The ground is drawn at Y 182, so this is its bottom edge; the deal marker starts 32
        // pixels above it.
        groundBottom = 182 + groundImage.getHeight();
        
        fighterCount = fighters.length;
        
        newcomers.removeAllElements();
        
        if ( loaded == 0 )
        {
            totalPlayTime = 0;
            raiseTimer = 0;
            
            dealer = 0;
                
            pot = new ScoreMeter(0);
            
            raiseMode = 1;
            // Blinds start at startMoney / 80, rounded. Example: 2000 gives 25, so blinds of 25
            // and 50.
            smallBlind = roundToStep(startMoney/80);
            bigBlind = smallBlind << 1;
        }
        
        ScoreMeter.setUnit(bigBlind);
        
        GameFlow.showLoading = false;

        autoAction = false;
    }
    
    /** 是否限制下注上限 */
    public static boolean isLimitMode()
    {
        if (limitBets && gameMode != MODE_GAME) return true;
        else return false;
    }
    
    /** 清除破产座位 */
    private static void removeBroke()
    {
        bustSeat = -1;
        for (int i = 0; i != fighterCount; i++) 
        {
            // Seats with nothing left leave the table; in MODE_GAME the human is refilled to
            // startMoney while revives remain and stays seated.
            if (fighters[i].alive && fighters[i].meter.value == 0)
            {
                if ( gameMode == MODE_GAME)
                {
                    if(i == 0 && GameState.revives > 0)
                    {
                        fighters[i].say(GameFlow.textBundle.getLine(258), 5000);
                        fighters[i].meter.set(startMoney);
                        GameState.revives--;
                        scheduleDelay(5000);
                        continue;
                    }
                    else if(GameState.goals[0] == 1 && fighters[i].index == 5 && humanWon) GameState.goals[0] = 2;
                    else if(GameState.goals[1] == 1 && fighters[i].index == 11 && humanWon) GameState.goals[1] = 2;
                }
                fighters[i].release();
                aliveCount --;
                // Only the first seat removed is kept; updateBustSeat finds any others later by
                // their index.
                if ( bustSeat == -1 ) { bustSeat = i; }
            }
        }
    }

    private static void startMove(int target) 
    {
        targetIndex = target;
        // Seat 0 gets no walk; targetIndex is still set so updateDeal's loop moves past it.
        if(target == 0) return;
        markerY = (groundBottom - 32);
        markerX = (sceneWidth >> 1 );
        markerBaseX = fighters[targetIndex].posX;
        markerEnd = fighters[targetIndex].posY + 100;
        // The first call makes the first step at once.
        isWalkDone();
    }

    private static boolean isWalkDone() 
    {
        if (markerY > markerEnd) 
        {
            int speed = 18;
            // Since markerEnd is above markerY, the divisor is negative and X moves toward the
            // seat by its gap times 18 over the height left, keeping a straight line. Example: X
            // gap 120 with 180 pixels to go moves 12.
            markerX += (markerX - markerBaseX) * speed / (markerEnd - markerY);
            markerY -= speed;
            int quarter;
            quarter = ((groundBottom - 32) - markerEnd)/4;
            // The total height is split into quarters; the frame rises from 0 at the start toward
            // 3 near the seat.
            markerFrame = 3 - (markerY - markerEnd) / quarter;
            return false;
        }
        // Arrival snaps Y exactly onto markerEnd and reports the walk as done.
        markerY = markerEnd;
        return true;
    }

    private static void resetHints() {
        hintMode = 0;
        hintTime = System.currentTimeMillis();
        hintIndex = 1;
    }

    public static char[] buildHud() {
        // No HUD text from showdown onward.
        if(state >= 7) { return null; }
        int mode = hintMode;
        long currentTimeMillis = System.currentTimeMillis();
        if(mode == 0) {
            // Automatic mode shows the call prompt after 10 seconds of the human's betting turn,
            // otherwise rotates modes 1 to 3 every 5 seconds.
            if(state == 0 && currentFighter == 0 && currentTimeMillis >= turnStartTime + 10000) { mode = 5; }
            else {
                if(currentTimeMillis >= hintTime + 5000) {
                    if(++hintIndex > 3) { hintIndex = 1; }
                    hintTime = currentTimeMillis;
                }
                mode = hintIndex;
            }
        }
        // The shared textBuffer is cleared each call, so the returned chars are the only copy of
        // the text.
        TextTable.clear(textBuffer);
        if(mode == 1) {
            if(strengthPercent > 0) {
                TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(86));
                TextTable.appendString(textBuffer, " - ");
                TextTable.appendString(textBuffer, strengthPercent+"%");
            }
        } else if(mode == 2) {
            TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(70));
            TextTable.appendString(textBuffer, ":\n");
            String handName = fighters[0].history.handName;
            if(handName != null) {
                TextTable.appendChars(textBuffer, categoryName(fighters[0].history.category));
                TextTable.appendChars(textBuffer, TextTable.SEP);
                TextTable.appendString(textBuffer, handName);
            }
        } else if(mode == 3) {
            TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(72));
            int ratio;
            if((ratio = fighters[0].accumulated) > 0) {
                // Pot odds are pot over the human's accumulated stake this hand. Example: pot 600
                // and stake 200 show 3 : 1.
                ratio = pot.value / ratio;
                TextTable.appendString(textBuffer, " - ");
                TextTable.appendString(textBuffer, ratio+" : 1");
            } else {
                TextTable.appendString(textBuffer, " - 0 : 0");
            }
        }
        else if(mode == 4) {
            TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(81));
        }
        else if(mode == 5) {
            int toCall;
            // With something to call the prompt shows the amount; otherwise it shows the two check
            // lines.
            if((toCall = currentBet - fighters[0].spent) > 0) {
                TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(84));
                TextTable.appendChars(textBuffer, TextTable.SEP);
                TextTable.appendChars(textBuffer, formatMoney(toCall));
                TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(85));
            }
            else {
                TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(82));
                TextTable.appendString(textBuffer, "\n");
                TextTable.appendChars(textBuffer, GameFlow.textBundle.getLine(83));
            }
        }
        return TextTable.toChars(textBuffer);
    }
    
    private static void showText(String text)
    {
        // Messages stay for 2.4 seconds.
        GameState.showMessage(text.toCharArray(), null, 2400L);
    }
    
    private static void showTextPair(char[] first, char[] second)
    {
        GameState.showMessage(first, second, 2400L);
    }

    private static char[] appendScore(char[] text, int amount)
    {
        StringBuffer buffer;
        
        // A null name or one starting with a zero char is returned as it is.
        if (text == null || text[0] == 0) return text;
        
        (buffer = new StringBuffer()).insert(0, text[0]);
        
        for (int i = 1; i < text.length; i++)
        {
            if (text[i] == 0) break;
            else buffer.append(text[i]);
        }
        
        TextTable.appendChars(buffer, TextTable.SEP);
        TextTable.appendChars(buffer, GameFlow.textBundle.getLine(62));
        TextTable.appendChars(buffer, TextTable.SEP);
        
        if (amount >= 0) 
        {
            TextTable.appendChars(buffer, formatMoney(amount));
        }
        
        return TextTable.toChars(buffer);
    }
    
    /** 卡牌工厂 */
    private static Card createCard(int source, int preset, int index)
    {
        Card card;
        // Source 0 reads preset row 0 and source 2 row 1, two bytes per card at index * 2; the
        // card is then taken out of the deck so it cannot be drawn again. Any other source draws
        // from the deck.
        switch (source)
        {
            case 0x0:
                card = new Card(GameState.presetCards[preset][0][(index << 1)], GameState.presetCards[preset][0][(index << 1) + 1]);
                deck.remove(card);
                break;
            case 0x2:
                card = new Card(GameState.presetCards[preset][1][(index << 1)], GameState.presetCards[preset][1][(index << 1) + 1]);
                deck.remove(card);
                break;
            default:
                card = deck.drawCard();
                break;
        }
        return card;
    }
    
    /** 把预设的公共牌放到牌堆顶 */
    private static void insertPresetCards(int preset)
    {
        Card card;
        // Inserting at index 0 from card 4 down leaves preset card 0 first and card 4 fifth, so
        // the board comes out in preset order.
        for (int i = 4; i >= 0; i--)
        {
                card = new Card(GameState.presetCards[preset][2][(i << 1)], GameState.presetCards[preset][2][(i << 1) + 1]);
                deck.cards.insertElementAt(card, 0);
        }
    }
    
    public static void setState(int next)
    {
        // Every change resets step to 0 and keeps the state left behind in previousState.
        previousState = state;
        state = next;
        step = 0;
        
        // Leaving for state 2 drops the tutorial text table.
        if (state == 2) { tutorialText = null; System.gc(); }
        else if (state == 16) 
        { 
            payoutIndex = 0;
            currentFighter = winners[payoutIndex];
            selectSeat(currentFighter);
        }
        else if(state == 15)
        {
            // fighterCount >> 1 is 3, so the idle screen places the human at seat 3's position.
            fighters[0].posX = seatX(fighterCount >> 1);
            fighters[0].posY = seatY(fighterCount >> 1);
            snapCameraTo(0);
            scheduleDelay(1000);
        }
        else if( state == 13 )
        {
            setTarget(fighters[bustSeat].posX);
            if(!Fighter.isMessageActive()) fighters[bustSeat].say(fighters[bustSeat].getSpeechLine(5), 3000);
            scheduleDelay(800);
        }
        else if(state != 12)
        {
            if (state == 11)
            {
                // State 11 shows the new blinds for 4 seconds and returns early, skipping the
                // state-0 to state-20 handling below.
                char[] text = formatAmount(smallBlind);
                text = TextTable.concat(text, ", ".toCharArray());
                text = TextTable.concat(text, formatAmount(bigBlind));
                showTextPair(GameFlow.textBundle.getLine(56), text);
                scheduleDelay(4000);
                return;
            }
            if (state == 1) 
            {
                // In the tutorial, seat 2's and the board's preset cards leave the deck before
                // anyone is dealt, so no other hand can hold one of them.
                if (tutorialActive)
                    for (int k = 1; k <= 2; k ++)
                        for (int j = 0; j < GameState.presetCards[tutorialIndex][k].length; j += 2)
                            deck.remove(new Card(GameState.presetCards[tutorialIndex][k][j], GameState.presetCards[tutorialIndex][k][j + 1]));
                // Real hole cards are dealt here, one seat's whole hand at a time; the marker walk
                // in state 1 is only animation. In the tutorial, seats 0 and 2 get their preset
                // hands.
                for (int i = 0; i != fighterCount; i ++)
                {
                    if (i == 0 && tutorialActive)
                    {
                        for (int j = 0; j < cardsPerSeat; j ++)
                        {
                            Card card = new Card(GameState.presetCards[tutorialIndex][0][(j << 1)], GameState.presetCards[tutorialIndex][0][(j << 1) + 1]);
                            deck.remove(card);
                        
                            fighters[i].history.add(card);
                        }
                    }
                    else if (i == 2 && tutorialActive)
                    {
                        for (int j = 0; j < cardsPerSeat; j ++)
                        {
                            Card card = new Card(GameState.presetCards[tutorialIndex][1][(j << 1)], GameState.presetCards[tutorialIndex][1][(j << 1) + 1]);
                            deck.remove(card);
                            fighters[i].history.add(card);
                        }
                    }
                    else if (fighters[i].alive)
                    {
                        for (int j = 0; j < cardsPerSeat; j ++)
                        {
                            Card card = deck.drawCard();
                            fighters[i].history.add(card);
                        }
                    }
                }
                
                // The tutorial board is stacked last, after hole cards are drawn, so the first
                // board draws give the preset cards.
                if (tutorialActive) insertPresetCards(tutorialIndex);
                
                dealCount = 0;
                
                // With three or more live seats the small blind is the seat after the dealer;
                // heads-up the dealer posts it.
                if (aliveCount > 2) { targetIndex = currentFighter = nextAliveSeat(dealer); }
                else  { targetIndex = currentFighter = dealer; }
                
                if (tutorialActive) { selectSeat(3); }
                else selectSeat(currentFighter);
                
                if (dealer == 0)
                { if(!tutorialActive) { showText(GameFlow.textBundle.getString(176)); } }
                else fighters[currentFighter].showMessage(GameFlow.textBundle.getString(177), -1L, 0, 9);
            }
            else if (state == 7)
            {
                scheduleDelay(1000);
                // Showdown starts at the first in-hand seat after the dealer, and that seat's hand
                // becomes compareHand.
                currentFighter = nextActiveSeat(dealer, dealer);
                selectSeat(currentFighter);
                compareHand = fighters[currentFighter].history;
            }
            else if (state == 9)
            {
                fighters[0].history.phase = -1;
            }
        } 
        if (state == 0)
        {
            raiseCount = 0;
            scheduleDelay(1400);
            
            /* 重置教程计数 */
            tutorialWaiting = false;
            // Each street restarts the tutorial counters.
            tutorialRound = -1;
            turnCount = 0;
            
            // The first street keeps the blinds and the first player from updateDeal; later
            // streets reset bets and start after the dealer.
            if( stageNumber != 0 )
            {
                currentBet = roundBets = 0;
                // A stop of -1 makes the walk continue until it finds a seat able to act.
                currentFighter = nextSeatToAct(dealer, -1);
                lastRaiser = currentFighter;
                minRaise = bigBlind;
                for (int i = 0; i != fighterCount; i ++) 
                { 
                    // spent counts one street; accumulated, which settlement uses, runs for the
                    // whole hand and is not reset here.
                    fighters[i].spent = 0; 
                    if (fighters[i].active)
                    {
                        fighters[i].messageChars = null;
                    }
                }
            }
            else minRaise = bigBlind;
            
            fighters[currentFighter].computeChances();
            if (currentFighter == 0) 
            {
                showActionMenu();
            }
            
            // Actions are cleared so no seat's last-street choice carries over.
            for (int i = 0; i != fighterCount; i ++) 
            {
                fighters[i].action = -1;
                
                fighters[i].lastAction = -1;
                fighters[i].roundRaiseCount = 0;
            }
            selectSeat(currentFighter);
        }
        if (state == 5)
        {
            scheduleDelay(500); stageNumber ++;
            // Entering the first street counts each seat still in the hand as having seen it.
            if(stageNumber == 1)
                    { for (int i = 0; i != fighterCount; i ++)
                    {
                        if( fighters[i].active ) fighters[i].sawFlopCount++;
                    } }
            
        }
        // Settles the pot. Stakes are peeled from the top: a lone top stake is cut down to the
        // next one and the difference refunded, while tied top stakes form a side group. The rest
        // goes to the best hands overall, each group to its best members, and winners are listed
        // with their payouts.
        if (state == 8)
        {
            int remaining = pot.value;
            
            int[] groupAmounts = new int[fighterCount - 1];
            int groups = 0;
            int[][] groupMembers = new int[fighterCount - 1][];
            int[] stakes = new int[fighterCount];
            
            /* 按下注额分层结算：超出第二高下注的部分退还给下注最多者，
             * 并列的部分单独成池。
             */
            
            for (int i = 0; i < fighterCount; i++)
            {
                // Seats count only if still in the hand or if they put chips in this street.
                if( fighters[i].active || fighters[i].spent > 0 ) stakes[i] = fighters[i].accumulated;
            }
            
            int second;
            do
            {
                // Example: A and B staked 100, C 40, all in the hand. Top is 100 with two tied and
                // second 40, so 60 each makes a group of 120 for A and B; the next pass finds no
                // lower stake and stops. The main pot is the rest.
                int top = 0;
                int topIndex = -1;
                
                for (int i = 0; i < fighterCount; i++)
                {
                    if (stakes[i] > top) { top = stakes[i]; topIndex = i; }
                }
                
                int tied = 0;
                second = 0;
                
                for (int i = 0; i < fighterCount; i++)
                {
                    if (stakes[i] < top && stakes[i] > second) { second = stakes[i]; }
                    if (stakes[i] == top) tied ++;
                }
                
                if (second > 0)
                {
                    int excess = top - second;
                    // Without a tie, the single top stake gets its excess back, as for a bet
                    // nobody matched.
                    if ( tied > 1 )
                    {
                        groupMembers[groups] = new int[tied];
                        
                        int members = 0;
                        for (int i = 0; i < fighterCount; i++)
                        {
                            if (stakes[i] == top)
                            {
                                remaining -= excess;
                                groupAmounts[groups] += excess;
                                stakes[i] -= excess;
                                
                                groupMembers[groups][members++] = i;
                            }
                        }
                        
                        boolean anyActive = false;
                        for (int i = 0; i < members; i ++)
                        {
                            if (fighters[groupMembers[groups][i]].active) { anyActive = true; break; }
                        }
                        
                        // A group with at least one member still in the hand is kept as a side
                        // pot.
                        if (anyActive) { groups ++; continue; }
                        
                        /* 并列者都已弃牌时直接退还 */
                        for (int i = 0; i < members; i ++)
                        {
                            int index = groupMembers[groups][i];
                            fighters[index].meter.value += excess;
                            fighters[index].lifetimeGain += excess;
                            fighters[index].meter.update();
                            pot.value -= excess;
                        }
                        // A refunded group is not counted in groups. Its slot is reused by the
                        // next pass, so its amount is cleared here.
                        groupAmounts[groups] = 0;
                        continue;
                    }
                    // Example: A 100 and B 60 return 40 to A, leaving both at 60.
                    stakes[topIndex] -= excess;
                    fighters[topIndex].meter.value += excess;
                    fighters[topIndex].lifetimeGain += excess;
                    fighters[topIndex].meter.update();
                    remaining -= excess;
                    pot.value -= excess;
                }
            } while (second > 0);
            
            for (int i = 0; i != fighterCount; i++) 
            { 
                if ( fighters[i].active)
                {
                    fighters[i].showdownCount ++; 
                    Fighter.recordResult(fighters[i]);
                }
            }
            
            byte[] mainWinners = pickWinners(null);
            
            // Integer division; a remainder is not paid out.
            int share = remaining / mainWinners.length;
            
            payoutTotal = 0;
            payouts = new int[fighterCount];
            for (int i = 0; i < fighterCount; i ++) { payouts[i] = 0; }
            
            for (int i = 0; i < mainWinners.length; i ++)
            {
                payouts[mainWinners[i]] += share; payoutTotal += share;
            }
            
            for (int group = 0; group < groups; group ++)
            { 
                boolean[] allowed = new boolean[fighterCount];
                for (int i = 0; i < groupMembers[group].length; i ++)
                {
                    int index = groupMembers[group][i];
                    if (fighters[index].active) { allowed[index] = true; }
                }
                
                // Only group members still in the hand can win that group.
                byte[] groupWinners = pickWinners(allowed);
                int groupShare = groupAmounts[group] / groupWinners.length;
                for (int i = 0; i < groupWinners.length; i ++)
                {
                    byte winner = groupWinners[i];
                    payouts[winner] += groupShare; payoutTotal += groupShare;
                }
            }
            
            int winnerCount = 0;
            for (int i = 0; i < fighterCount; i ++) 
            {
                if (payouts[i] > 0) { winnerCount ++; }
            }
            
            // Winners are listed in seat order, not in rank order, and payouts from the main pot
            // and side pots are merged per seat first.
            winners = new byte[winnerCount];
            int filled = 0;
            for (int i = 0; i < fighterCount; i ++) 
            {
                if( payouts[i] > 0 ) { winners[filled++] = (byte) i; }
            }
            
            // soleWinner is set only when a single seat collects. With a split, currentFighter
            // starts at the first listed winner, and state 16 walks the rest.
            if ( winners.length == 1) { soleWinner = winners[0]; currentFighter = soleWinner; }
            else currentFighter = winners[0];
            
            scheduleDelay(1000);
            
            humanWon = false;

            // Winning stats are counted: split pots and outright wins separately, plus showdown
            // wins and wins after the first street.
            for (int i = 0; i != winners.length; i ++)
            {
                if (winners.length > 1) fighters[winners[i]].splitPotCount ++;
                else fighters[winners[i]].winCount ++;
                
                if( previousState == 7 ) fighters[winners[i]].showdownWinCount ++;
                
                if( stageNumber >= 1 ) fighters[winners[i]].wonAfterFlopCount ++;
                int amount = payouts[winners[i]];

                if( amount > fighters[winners[i]].biggestWin ) fighters[winners[i]].biggestWin = amount;
                if( winners[i] == 0) humanWon = true;
            } 
            
            Fighter.updateStreaks(fighters, winners);
            
            handsPlayed ++;
            roundCount ++;
            // handsPlayed is raised first, so these divisions never divide by zero.
            if (gameMode == MODE_GAME )
            {
                winRate = fighters[0].winCount * 100 / handsPlayed;
                if (GameState.goals[4] != 1) GameState.targetRate = winRate;
                GameState.foldRate = fighters[0].foldCount * 100 / handsPlayed;
            }
            
            // A single winner is announced here; more than one goes to state 16 for one
            // announcement each.
            if (winners.length == 1)
            {
                selectSeat(currentFighter);
                
                if (currentFighter > 0)
                {
                    char[] text = appendScore(fighters[currentFighter].nameChars, -1);
                    
                    if (fighters[0].active)
                    {
                        GameState.announce(1, text, formatMoney(payouts[currentFighter]));
                    }
                    else
                    {
                        showTextPair(text, formatMoney(payoutTotal));
                        // A win above 40 big blinds uses a different speech line.
                        if(payouts[currentFighter] > bigBlind * 40) fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(8), 3000);
                        else fighters[currentFighter].say(fighters[currentFighter].getSpeechLine(7), 3000);
                    }
                }
                else
                {
                     GameState.announce(0, appendScore(GameFlow.defaultName.toCharArray(), -1), formatMoney(payouts[currentFighter]));
                }
                GameState.showPending();
            }
            else setState(16);
        }
        
        if(state == 19) 
        { 
            // bonusIndex starts at -1 so updateBonusStage's pre-increment starts at 0.
            bonusTable = 1; 
            bonusIndex = -1; 
        }
        
        if(state == 20)
        {
            fighters[0].say(GameFlow.textBundle.getLine(53+208), -1);
            GameState.openScreen(3, 2);
        }
    }
    
    private static boolean beginRound(boolean keepDealer)
    {
        boolean raiseBlinds;
        // Sets up a new hand and returns true when the blinds were raised.
        strengthPercent = 0;
        raiseBlinds = false; 
        
        /* 按局数或按时间提升盲注 */
        if ((raiseRule & 0x1000) != 0) 
        {
            // Example: raiseRule 0x1005 raises the blinds after hands 5, 10, 15 and so on.
            if ( handsPlayed > 0 && handsPlayed % (raiseRule & 0xfff) == 0 ) { raiseBlinds = true; }
        }
        else if ((raiseRule & 0x2000) != 0) 
        {
            long interval = (raiseRule & 0xfff) * 60 * 1000;
            // Example: 0x2003 means 180000 ms; the remainder is kept, so extra time counts toward
            // the next raise.
            if (raiseTimer  >= interval) { raiseTimer %= interval; raiseBlinds = true; }
        }
        
        if (raiseBlinds) { smallBlind = nextBlind(smallBlind); bigBlind = smallBlind << 1; }
        if (gameMode != MODE_GAME) 
        {
            gameType = GameFlow.gameType;
        }
        // Outside MODE_GAME the game type follows GameFlow and can change between hands.
        cardsPerSeat = holeCardCounts[gameType];
        // cardsWithBoard is the hole cards plus the five board cards, so 2 becomes 7.
        cardsWithBoard = cardsPerSeat + 5;
        
        if (Fighter.trimNameCache(0x64)) Fighter.setHumanName(GameFlow.playerName);
        
        if (tutorialPending) { tutorialActive = true; tutorialPending = false; } else tutorialActive = false;
        
        if( tutorialActive ) 
        {
            // The tutorial text is loaded once and kept until state 2 drops it.
            if (tutorialText == null) tutorialText = TextTable.load(MIDletMM.m_MIDlet, "R7.PAK", 4, 73);
            tutorialStep = 0; tutorialRemaining = 0; tutorialLine = 0;
            tutorialFighter = 3;
            fighters[tutorialFighter].nameChars = GameFlow.textBundle.getLine(86+2);
            fighters[tutorialFighter].name = String.valueOf(fighters[tutorialFighter].nameChars);
            tutorialIndex = gameType;
        }
        deck = new Deck();
        deck.shuffle();
        
        // keepDealer leaves the button where it is; otherwise it moves to the next live seat.
        if (!keepDealer) dealer = nextAliveSeat(dealer);
        currentFighter = nextAliveSeat(dealer);
        previousFighter = dealer;
        pot.update();
        
        // roundBets starts from whatever the pot still holds.
        roundBets = pot.value;
        
        // Every live seat starts the hand in it.
        activeCount = aliveCount;
        
        allInCount = 0;
        for (int i = 0; i != fighterCount; i ++) 
        {
            fighters[i].history.clear();
            
            fighters[i].spent = 0;
            fighters[i].accumulated = 0;
            fighters[i].messageChars = null;
            // Only live seats are dealt in. Seats that have left keep their earlier active value
            // untouched here.
            if (fighters[i].alive) fighters[i].active = true;
            
            fighters[i].postedSmallBlind = false;
            fighters[i].postedBigBlind = false;
        }
        
        // Blind flags mark the two seats after the dealer, whatever the heads-up rule chooses
        // later.
        fighters[currentFighter].postedSmallBlind = true;
        fighters[nextAliveSeat(currentFighter)].postedBigBlind = true;
        
        dealtCount = 0;
        // Five blank cards let setCard fill board slots by dealtCount.
        Card[] blanks = new Card[5];
        for (int i = 0; i != 5; i ++) blanks[i] = new Card();
        tableCards = new MoveHistory(blanks, 5);
        boardCards = new Card[0];
        // Hiding the hand panel lets it slide up again after dealing.
        slideY = GameCanvas.screenHeight;
        
        stageNumber = 0;
        return raiseBlinds;
    }
    
    /** 开始新一局 */
    public static void beginGame(boolean keepDealer, boolean skipRaise)
    {
        // When the blinds rise, state 11 shows them and calls back here with skipRaise, so
        // beginRound runs once per hand.
        if (!skipRaise && beginRound(keepDealer))
        {
            setState(11);
            return;
        }
        roundTime = 0;
        roundStartTime = System.currentTimeMillis();
        // Setting -1 first makes setState record -1 as previousState, so updateDeal's return to
        // state 17 does not fire.
        state = -1;
        if ( !tutorialActive )
        {
            // Only outside the tutorial does the once-per-type intro interrupt.
            GameState.prepareRound();
            // The intro is shown once per gameType. introMode 1 shows it in every mode, and
            // introMode 2 shows it only in MODE_GAME.
            if (!GameFlow.introShown[gameType] && (introMode == 1 || (introMode == 2 && gameMode == MODE_GAME)))
            {
                GameFlow.introShown[gameType] = true;
                GameFlow.saveSettings();
                setState(20);
                return;
            }
        }
        setState(1);
    }
    
    /**
     * 从庄家下一位开始查找牌力最大的玩家，结果写入 result。
     * allowed 不为 null 时只考虑标记为 true 的玩家。
     */
    private static int collectWinners(byte[] result, boolean checkQualified, boolean[] allowed)
    {
        MoveHistory best;
        int count;
        
        // The forced human win is checked before any hand comparison.
        if (forceHumanWin && fighters[0].active && ( allowed == null || allowed[0]))
        {
            result[0] = 0;
            return 1;
        }
        
        // The search starts at the first in-hand seat after the dealer. Passing -1 as the stop
        // means the walk never stops early on a seat.
        currentFighter = nextActiveSeat(dealer, -1);
        
        // With a filter, it walks forward to the first allowed seat. This needs at least one
        // allowed in-hand seat, or the walk never ends.
        if (allowed != null) { while (!allowed[currentFighter]) { currentFighter = nextActiveSeat(currentFighter, dealer); } }
        
        best = fighters[currentFighter].history;
        // Unused entries of result are -1.
        for (int i = 0; i < fighterCount; i++) { result[i] = -1; }
        count = 0;
        

        if (checkQualified) fighters[currentFighter].history.prepare();
        
        // With checkQualified, the first seat counts only if its hand qualifies.
        if (!checkQualified || best.isQualified())
        {
            count ++;
            result[0] = (byte) currentFighter;
        }
        
        /* 扫描后续的潜在赢家 */
        if (activeCount > 1)
        {
            do
            {
                currentFighter = nextActiveSeat(currentFighter, dealer);
                
                // The dealer seat ends the loop. When the dealer has folded it is skipped, but the
                // while condition still stops the scan there.
                if (currentFighter == dealer && !fighters[dealer].active) continue;
                
                if ( allowed != null)
                {
                    if( !allowed[currentFighter]) continue;
                }
                
                // Both hands are prepared before each compare; compare returns 1 when the left
                // hand is better and 0 for a tie.
                best.prepare();
                fighters[currentFighter].history.prepare();
                
                int compared;
                
                // A strictly better hand resets the list to that one seat. An equal hand is
                // appended, which gives split pots.
                if ((compared = fighters[currentFighter].history.compare(best)) == 1)
                {
                    result[0] = (byte) currentFighter;
                    for (int i = 1; i < fighterCount; i++) { result[i] = -1; }
                    count = 1;
                    best = fighters[currentFighter].history;
                }
                else if (compared == 0 && (!checkQualified || best.isQualified()))
                {
                    result[count++] = (byte) currentFighter;
                }
                
            } while (currentFighter != dealer);
        }
        
        return count;
    }
    
    private static byte[] pickWinners(boolean[] allowed)
    {
        int winnerCount;
        winnerCount = 0;
        // Winners are collected unfiltered or filtered by allowed, then all hands are dimmed and
        // winners highlighted.
        byte[] order = new byte[fighterCount];
        int found = collectWinners(order, false, allowed);
        
        int[] hits = new int[fighterCount];
        
        for (int i = 0; i < fighterCount; i ++) { fighters[i].history.dim(); }
        
        for (int i = 0; i < found; i++) 
        {
            // hits removes duplicate seats in case the scan reports the same seat more than once.
            // The result is then rebuilt in seat order.
            hits[order[i]]++; fighters[order[i]].history.highlight(); 
        }
        
        for (int i = 0; i < fighterCount; i++) { if (hits[i] > 0) { winnerCount++; } }
        
        byte[] result = new byte[winnerCount]; 
        winnerCount = 0;
        // Rebuilt in seat order from hits, so the result is sorted.
        for (int i = 0; i < fighterCount; i++) { if (hits[i] > 0)  result[winnerCount++] = (byte) i; }
        
        return result;
    }

    /** 启动气泡对话 */
    public static void advanceMessage(int reset)
    {
        // Reset 0 restarts the script; any other value goes to the next step, and running past the
        // last step turns the tutorial off.
        if (reset == 0) { tutorialStep = 0; }
        else tutorialStep ++;
        
        if (tutorialStep >= GameState.tutorialScripts[tutorialIndex].length)
        {
            tutorialActive = false; 
            return;
        }
        tutorialLine = 0;
        tutorialRemaining = GameState.tutorialScripts[tutorialIndex][tutorialStep].length;
        // A step with no lines shows nothing and waits for the next advance.
        if ( tutorialRemaining > 0 ) pollMessage();
    }
    
    private static void pollMessage()
    {
        int line = tutorialLine++;
        int textId;
        short entry = GameState.tutorialScripts[tutorialIndex][tutorialStep][line];
        // The low 12 bits are the text line number.
        textId = (entry) & 0xFFF;
        fighters[tutorialFighter].say(tutorialText.getLine(textId), 0);
        tutorialRemaining --;
        // Bit 0x1000 means the next entry is an argument for openScreenAt, so it is used up here
        // too.
        if ((entry & 0x1000) != 0) 
        {
            tutorialRemaining --;
            GameState.openScreenAt(3, 2, -1, GameState.tutorialScripts[tutorialIndex][tutorialStep][tutorialLine++]);
        }
        else
        {
            GameState.showPending();
        }
        
    }
    
    public static void nextMessage()
    {
        // Each call clears the bubble and shows the next line of the step while any remain.
        fighters[tutorialFighter].clearMessage();
        if ( tutorialRemaining > 0 ) pollMessage();
    }
    
    public static int randomInt(int bound)
    {
        // The absolute value of the remainder gives 0 to bound - 1. Example: -7 % 100 is -7,
        // giving 7.
        return Math.abs(random.nextInt() % bound);
    }
    
    private static void scheduleDelay(int milliseconds)
    {
        // One deadline for all states; a later call replaces an earlier one.
        delayUntil = System.currentTimeMillis() + milliseconds;
        System.gc();
    }
    
    /** 快速模式下或延时已过时返回 true */
    private static boolean isDelayOver()
    {
        // fastMode makes every wait end at once.
        if (fastMode) return true;
        if ( delayUntil < System.currentTimeMillis() ) return true;
        else return false;
    }
    
    /** 保存状态到永久存储 */
    public static void saveState(DataOutputStream stream) 
    {
        // The field order here must match loadState exactly; startMoney is written only in
        // MODE_GAME, so the same mode must be set when reading.
        Fighter.saveStats(fighters[0]);
        try
        {
            stream.writeByte(currentFighter);
            stream.writeByte(dealer);
            
            stream.writeByte(aliveCount);
            stream.writeByte(allInCount);

            stream.writeShort(handsPlayed);
            
            stream.writeLong(totalPlayTime);
            
            stream.writeByte(raiseMode);
            
            stream.writeShort(raiseRule);
            
            stream.writeInt(smallBlind);
            stream.writeInt(bigBlind);
            
            switch (gameMode)
            {
                case MODE_GAME:
                    stream.writeInt(startMoney);
                    break;
                case MODE_NORMAL:
                    break;
                case 0x2:
                    break;
            }
            
            pot.write(stream);
            
            for (int i = 0x0; i != fighterCount; i++) fighters[i].write(stream);
        }
        catch (Exception e)
        {
            // Failures are only printed, so the stream may hold a partial record.
            e.printStackTrace();
        }
    }
    
    /** 将游戏数据持久存储加载到 RAM */
    public static boolean loadState(DataInputStream stream)
    {
        try
        {
            // readByte is signed, which is enough for seat numbers and counts.
            currentFighter = stream.readByte();
            dealer = stream.readByte();
            
            aliveCount = stream.readByte();
            allInCount = stream.readByte();
            
            handsPlayed = stream.readShort();
            
            totalPlayTime = stream.readLong();
            
            raiseMode = stream.readByte();
            
            raiseRule = stream.readShort();
            
            smallBlind = stream.readInt();
            bigBlind = stream.readInt();
            
            switch (gameMode)
            {
                case MODE_GAME:
                    startMoney = stream.readInt();
                    break;
                case MODE_NORMAL: break;
                case 0x2: break;
            }
            
            // The pot and all fighters are rebuilt from the stream; fighterCount must already hold
            // the seat count, since it sizes the array.
            pot = new ScoreMeter(0);
            pot.read(stream);
            
            fighters = new Fighter[fighterCount];
            
            for (int i = 0; i != fighterCount; i++)
            {
                fighters[i] = new Fighter();
                fighters[i].read(stream);
            }
        }
        catch (Exception e)
        {
            // On failure the fields read so far stay overwritten and false is returned.
            e.printStackTrace(); return false;
        }
        return true;
    }
    
    /*画座位*/
    private static void drawSeat(Graphics graphics, int index, int left) 
    {
        Fighter fighter;
        int halfWidth, seatX, seatY;
        // Empty seats that have left are skipped, but seat 0 is always drawn.
        if ((!(fighter = fighters[index]).alive && index != 0) && fighter.index < 0) return;
        halfWidth = fighter.getSpriteWidth() >> 1;
        
        // Seats wholly outside the visible strip are not drawn.
        if (fighter.posX + halfWidth < left) { return; }
        else if (left + GameCanvas.screenWidth < fighter.posX - halfWidth) { return; }
        
        seatX = fighter.posX;
        seatY = fighter.posY;
        fighter.drawMeter(graphics, index, left);
        fighter.drawStatus(graphics, left);
        
        // The idle and state-4 screens show only meters and status, not cards.
        if ( state == 4 || state == 15) { return; }
        if ( !fighter.alive ) { return; }
        // Hands face up during showdown, settlement after step 1, split payout, or whenever
        // revealCards is set.
        if ( revealCards || (state == 7) || ( state == 8 && step > 1)
        || state == 16) 
        { 
            if (fighter.history.count > 0) 
                fighter.history.draw(graphics, seatX - 25 - left, seatY - 25, false, revealCards);
        }
    }
    
    public static void drawText(Graphics graphics, char[] text, int x, int y, int color, int anchor) 
    {
        int width;
        // Measured with the large font; size[0] is the width and size[2] the height.
        int[] size = GameFlow.fontLarge.getTextMetrics(text, 0, text.length);
        
        width = size[0];
        
        // Centre and right anchors shift x left by half or all of the width.
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) x -= (width >> 1);
        else if (anchor == (Graphics.TOP | Graphics.RIGHT)) x -= width;

        // Text entirely off screen is not drawn; colour -1 means no background box.
        if (x < GameCanvas.screenWidth && x + width > 0) {
            if(color != -1) {
                graphics.setColor(color);
                graphics.fillRect(x - 1, (y + 2) + 1, width + 2, size[2] - 2);
            }
            GameFlow.fontLarge.drawSimple(graphics, text, x, y);
        }
    }
    
    private static void drawBackground(Graphics graphics)
    {
        if (backgroundMode > -1)
        {
            int range, offset;
            // Layer 0 scrolls slower than the world in proportion. Example: world 960, screen 480
            // and layer 720 give offset 240 * 240 / 480 = 120 at cameraLeft 240.
            range = (sceneBounds[0]) - GameCanvas.screenWidth;
            offset = cameraLeft * ((sceneBounds[1]) - GameCanvas.screenWidth) / range;
            background.drawFrame(graphics, 0, -offset, 0, Graphics.TOP | Graphics.LEFT, 0);
            background.drawFrame(graphics, 1, -offset, 0, Graphics.TOP | Graphics.LEFT, 0);
        }
        else
        {
            graphics.setColor(2823256);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
    
    private static void drawWorld(Graphics graphics)
    {
        Fighter fighter;
        if (groundImage != null)
        {
            // The ground is drawn twice side by side at Y 182, the second copy with transform 2.
            SpriteSheet.drawImage(graphics, groundImage, -cameraLeft, 182, 0, 0, groundImage.getWidth(), groundImage.getHeight(), Graphics.TOP | Graphics.LEFT, 0);
            SpriteSheet.drawImage(graphics, groundImage, -cameraLeft + ((groundImage).getWidth()), 182, 0, 0, groundImage.getWidth(), groundImage.getHeight(), Graphics.TOP | Graphics.LEFT, 2);
        }
        
        
        // While dealing, the marker's start icon and the walking marker are drawn.
        if (state == 1)
        {
            GameState.iconSheet.drawFrame(graphics, 0, (sceneWidth >> 1) - cameraLeft, groundBottom - 32, Graphics.TOP | Graphics.HCENTER, 0);
            if (dealCount < holeCardCounts[gameType] && step > 0) 
            {
                GameState.iconSheet.drawFrame(graphics, markerFrame, markerX - cameraLeft, markerY, Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
        else if (state == 15)
        {
            // The idle screen draws only the human seat.
            drawSeat(graphics, 0, cameraLeft);
            return;
        }
        
        for (int i = 1; i < fighterCount; i++) 
        {
            fighters[i].drawSprite(graphics, i, cameraLeft);
        }
        
        for (int i = 1; i < fighterCount; i++) 
        {
            drawSeat(graphics, seatOrder[i - 1], cameraLeft);
        }
        
        boolean highlight;
        for (int i = 1; i < fighterCount; i++) 
        {
            if ((fighter = fighters[i]).alive || fighter.index >= 0) 
            {
                highlight = false;
                if (state == 0)
                {
                    // The seat that just acted stays highlighted while busy, and the seat on turn
                    // is highlighted after that.
                    if (i == previousFighter && fighters[previousFighter].isBusy()) highlight = true;
                    else if (currentFighter == i && !fighters[previousFighter].isBusy()) highlight = true;
                }
                fighters[i].drawName(graphics, i, cameraLeft, highlight);
            }
        }
            
        // Board and pot are hidden on the blind notice, newcomer and leaving screens.
        if ( state != 11 && state != 13 && state != 12) 
        {
            tableCards.draw(graphics, boardX, 208, false, false);
            
            if(pot.value > 0)
            {
                pot.draw(graphics, potX, potY);
                /* 奖池金额 */
                drawText(graphics, pot.text, potTextX, potTextY, -1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /* 绘制分数板 */
    public static void paintMessages(Graphics graphics)
    {
        for (int i = 1; i < fighterCount; i++)
            fighters[i].drawMessage(graphics, cameraLeft);
        Label bubble;
        // The human's bubble is centred horizontally, 10 pixels above seat 2's Y.
        if( fighters[0].bubble != null && (bubble = fighters[0].bubble).drawHeight > 0 )
            bubble.paintLabel(graphics, GameCanvas.screenWidth >> 1, fighters[0x2].posY - 10);
    }
    
    /* 绘制游戏画面 */
    public static void paint(Graphics graphics)
    {
        // The idle screen is black with only the world layer.
        if (state == 15)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawWorld(graphics);
            return;
        }
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawBackground(graphics);
        drawWorld(graphics);
        
        if (dealer == 0)
        {
            GameState.iconSheet.drawFrame(graphics, 51, 54, dealerIconY, Graphics.TOP | Graphics.LEFT, 0);
        }
        
        if (slideY < GameCanvas.screenHeight)
        {
            // paint moves the panel down once the human folds, so the slide-out runs at the frame
            // rate.
            if (!fighters[0].active) slideY += 5;
            
            fighters[0].history.draw(graphics, 68, slideY, true, true);
            
            // The icon goes 12 pixels per card minus 20 right of the panel. Example: two cards
            // give 4, so X 72.
            int offset = 12*fighters[0].history.cards.size()+1;
            offset -= 6;

            offset -= 15;
            
            GameState.iconSheet.drawFrame(graphics, 50, 68 + offset, slideY + 30, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
}
