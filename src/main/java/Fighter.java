/*
 * Runs one combatant's side of a turn-based battle: loading its stats from a data stream, deriving
 * working stats, resolving attacks, skills and items, and drawing its sprites with floating damage
 * numbers. Stats live in tiers: base values are read or copied in, resetStats rebuilds the cur
 * tier from them, and applyStats and updateBuff copy cur (plus any buff) into the shown and prev
 * tiers that combat reads. A turn enters at takeAction, which runs chooseAction's loop of subclass
 * choices unless the fighter is dead or chilled, then counts down confusion, burn and chill. Hits
 * go through attack or applySkillHit and end in takeDamage, which records pendingDelta and
 * popupTimer for draw to display. GameState.battle, GameState.flowState, GameState.battleFlags and
 * GameUi are shared with the rest of the battle loop throughout.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Fighter {
  public short kind;
  public String name;
  public String description;
  /**
   * Loaded maximum HP; resetStats copies it into hpCap, which is the cap combat actually enforces.
   */
  public int maxHp;
  public int hp;
  
  /**
   * Working caps used by healing, clamping and percentage costs; set only by resetStats.
   */
  public int hpCap;
  public int maxMpBase;
  public int mp;
  public int mpCap;
  public int maxRageBase;
  public int rage;
  public int rageCap;
  
  /**
   * Each triple holds the loaded base value, the cur value rebuilt from base by resetStats, and
   * the shown value combat reads, which updateBuff raises by any active buff.
   */
  public int baseMinDamage;
  public int shownMinDamage;
  public int curMinDamage;
  public int baseMaxDamage;
  public int shownMaxDamage;
  public int curMaxDamage;
  public int baseArmour;
  public int shownArmour;
  public int curArmour;
  public int baseDodge;
  public int shownDodge;
  public int curDodge;
  public int baseCritChance;
  public int shownCritChance;
  public int curCritChance;
  /**
   * Short triples keep base, a prev snapshot copied from cur by applyStats, and cur; attack and
   * applySkillHit overwrite prevHitChance and prevReduction for each hit.
   */
  public short baseHitChance;
  public short prevHitChance;
  public short curHitChance;
  public short baseArmourDivisor;
  public short prevArmourDivisor;
  public short curArmourDivisor;
  public short baseReduction;
  public short prevReduction;
  public short curReduction;
  public short baseChillChance;
  public short prevChillChance;
  public short curChillChance;
  public short baseChillTurns;
  public short prevChillTurns;
  public short curChillTurns;
  public short baseChillResist;
  public short prevChillResist;
  public short curChillResist;
  public short baseBurnChance;
  public short prevBurnChance;
  public short curBurnChance;
  public short baseBurnTurns;
  public short prevBurnTurns;
  public short curBurnTurns;
  public short baseBurnResist;
  public short prevBurnResist;
  public short curBurnResist;
  public short baseConfuseChance;
  public short prevConfuseChance;
  public short curConfuseChance;
  public short baseConfuseTurns;
  public short prevConfuseTurns;
  public short curConfuseTurns;
  public short baseConfuseResist;
  public short prevConfuseResist;
  public short curConfuseResist;
  public short baseLevel;
  public short level;
  
  /**
   * Read as an unsigned short, so a loaded value falls in 0 to 65535.
   */
  public int exp = 0;
  
  public short[] skillIds = new short[0];
  public String spriteName;
  public short statusSlot = -1;
  public String battleCry;
  /**
   * 0 shouts the battle cry before a normal attack and 1 after it; battleCryChance is compared
   * with GameUtils.randomBelow(99).
   */
  public short battleCryTiming;
  public short battleCryChance;
  public short width;
  public short height;
  /**
   * Home position on screen; moveToward and placeAtSide move sprite.posX/posY away from it without
   * changing these.
   */
  public short screenX = 20;
  public short screenY = 20;
  public boolean waitingAnim;
  public Actor sprite;
  public Actor effectSprite;
  public Actor actionSprite;
  public boolean acted;
  public boolean showAction;
  public boolean alive = true;
  /**
   * Status counters; applyStatusEffect and applyStatus set at most one and zero the other two.
   */
  public short confusedTurns;
  public short burnTurns;
  public short chillTurns;
  /**
   * Rage added per normal attack made and per hit taken; normalAttack uses 30 instead when rageCap
   * is 300.
   */
  private static int rageGain = 10;
  /**
   * -1 (set by beginTurn and revives) or 0 means no buff; a positive value is counted down by
   * updateBuff.
   */
  public short buffTurnsLeft;
  public int buffMaxDamage;
  public int buffMinDamage;
  public int buffArmour;
  public boolean lastHitCritical;
  /**
   * Set true at the start of every attack and cleared by takeDamage, so it stays true after a miss
   * or dodge and draw then shows the dodge text.
   */
  private boolean dodged;
  /**
   * Last HP change to display; applySkillHit parks skill damage here before castSkill applies it.
   */
  private int pendingDelta;
  /**
   * Frames the floating text has left; draw decrements it once per call.
   */
  public int popupTimer;
  /**
   * Reason text left by checkCost when a cost cannot be paid.
   */
  public String lastMessage;
  boolean turnTaken = false;
  
  public Fighter() {
  }
  
  /**
   * Copies identity, skills, battle cry, layout, level, exp and base stats; hp, mp, rage, the
   * cur/shown/prev tiers and the effect and action sprites keep their defaults, so refreshStats
   * and beginTurn must run before the copy fights.
   */
  public Fighter(Fighter base) {
    this.name = base.name;
    this.description = base.description;
    this.kind = base.kind;
    this.spriteName = base.spriteName;
    this.statusSlot = base.statusSlot;
    // Skill ids go through GameUtils.cloneShorts and the body sprite through duplicate() rather
    // than sharing the reference.
    this.skillIds = GameUtils.cloneShorts(base.skillIds);
    if (base.sprite != null) {
      this.sprite = base.sprite.duplicate();
    }
    
    this.level = base.level;
    this.exp = base.exp;
    this.battleCry = base.battleCry;
    this.battleCryTiming = base.battleCryTiming;
    this.battleCryChance = base.battleCryChance;
    this.width = base.width;
    this.height = base.height;
    this.screenX = base.screenX;
    this.screenY = base.screenY;
    this.baseMinDamage = base.baseMinDamage;
    this.baseMaxDamage = base.baseMaxDamage;
    this.baseArmour = base.baseArmour;
    this.baseDodge = base.baseDodge;
    this.baseCritChance = base.baseCritChance;
    this.maxHp = base.maxHp;
    this.maxMpBase = base.maxMpBase;
    this.maxRageBase = base.maxRageBase;
    this.baseHitChance = base.baseHitChance;
    this.baseReduction = base.baseReduction;
    this.baseArmourDivisor = base.baseArmourDivisor;
    this.baseChillChance = base.baseChillChance;
    this.baseChillTurns = base.baseChillTurns;
    this.baseChillResist = base.baseChillResist;
    this.baseBurnChance = base.baseBurnChance;
    this.baseBurnTurns = base.baseBurnTurns;
    this.baseBurnResist = base.baseBurnResist;
    this.baseConfuseChance = base.baseConfuseChance;
    this.baseConfuseTurns = base.baseConfuseTurns;
    this.baseConfuseResist = base.baseConfuseResist;
  }
  
  /**
   * Fields must be read in exactly this order, since the stream carries no tags.
   */
  public void readFrom(DataInputStream stream) {
    try {
      this.name = stream.readUTF();
      this.description = stream.readUTF();
      this.kind = stream.readShort();
      // Read and discarded so the fields after it stay aligned; the same holds for the other
      // unassigned readShort calls.
      stream.readShort();
      this.baseMinDamage = stream.readInt();
      this.baseMaxDamage = stream.readInt();
      this.baseArmour = stream.readInt();
      this.baseDodge = stream.readInt();
      this.baseCritChance = stream.readInt();
      this.maxHp = stream.readInt();
      stream.readShort();
      this.baseHitChance = stream.readShort();
      this.baseReduction = stream.readShort();
      this.baseArmourDivisor = stream.readShort();
      stream.readShort();
      stream.readShort();
      this.baseChillResist = stream.readShort();
      this.baseChillChance = stream.readShort();
      this.baseChillTurns = stream.readShort();
      this.baseBurnResist = stream.readShort();
      this.baseBurnChance = stream.readShort();
      this.baseBurnTurns = stream.readShort();
      this.baseConfuseResist = stream.readShort();
      this.baseConfuseChance = stream.readShort();
      this.baseConfuseTurns = stream.readShort();
      this.baseLevel = stream.readShort();
      // A freshly loaded fighter starts at its base level.
      this.level = this.baseLevel;
      this.exp = stream.readUnsignedShort();
      this.spriteName = stream.readUTF();
      this.statusSlot = stream.readShort();
      this.battleCry = stream.readUTF();
      this.battleCryTiming = stream.readShort();
      this.battleCryChance = stream.readShort();
      this.width = stream.readShort();
      this.height = stream.readShort();
      
      // The skill list is a short count followed by that many short ids.
      this.skillIds = new short[stream.readShort()];
      
      for (int i = 0; i < this.skillIds.length; i++)
        this.skillIds[i] = stream.readShort();
    } catch (IOException ioe) {
      // A read failure stops silently: fields read before it keep their new values and the rest
      // keep whatever they held.
      return;
    } 
  }
  
  /**
   * Rebuilds every cur stat and the three caps from the loaded values, dropping earlier changes;
   * applyStats must follow for combat to see them.
   */
  public void resetStats() {
    this.hpCap = this.maxHp;
    this.mpCap = this.maxMpBase;
    this.rageCap = this.maxRageBase;
    
    this.curMinDamage = this.baseMinDamage;
    this.curMaxDamage = this.baseMaxDamage;
    this.curArmour = this.baseArmour;
    this.curDodge = this.baseDodge;
    this.curCritChance = this.baseCritChance;
    this.curHitChance = this.baseHitChance;
    this.curArmourDivisor = this.baseArmourDivisor;
    this.curReduction = this.baseReduction;
    
    // Armour adds to the flat reduction only when the divisor is positive, which also avoids
    // dividing by zero; e.g. reduction 5, armour 30, divisor 10 gives 5 + 3 = 8.
    if (this.curArmourDivisor > 0)
      this.curReduction = (short)(this.curReduction + this.curArmour / this.curArmourDivisor);
    
    this.curChillChance = this.baseChillChance;
    this.curChillTurns = this.baseChillTurns;
    this.curChillResist = this.baseChillResist;
    this.curBurnChance = this.baseBurnChance;
    this.curBurnTurns = this.baseBurnTurns;
    this.curBurnResist = this.baseBurnResist;
    this.curConfuseChance = this.baseConfuseChance;
    this.curConfuseTurns = this.baseConfuseTurns;
    this.curConfuseResist = this.baseConfuseResist;
  }
  
  /**
   * Publishes cur into the shown and prev tiers and clamps hp and mp down to their caps; rage is
   * not clamped here.
   */
  public void applyStats() {
    this.shownMinDamage = this.curMinDamage;
    this.shownMaxDamage = this.curMaxDamage;
    
    if (this.hp > this.hpCap)
      this.hp = this.hpCap;
    
    if (this.mp > this.mpCap)
      this.mp = this.mpCap;
    
    this.shownArmour = this.curArmour;
    this.shownDodge = this.curDodge;
    this.shownCritChance = this.curCritChance;
    this.prevHitChance = this.curHitChance;
    this.prevArmourDivisor = this.curArmourDivisor;
    this.prevReduction = this.curReduction;
    this.prevChillChance = this.curChillChance;
    this.prevChillTurns = this.curChillTurns;
    this.prevChillResist = this.curChillResist;
    this.prevBurnChance = this.curBurnChance;
    this.prevBurnTurns = this.curBurnTurns;
    this.prevBurnResist = this.curBurnResist;
    this.prevConfuseChance = this.curConfuseChance;
    this.prevConfuseTurns = this.curConfuseTurns;
    this.prevConfuseResist = this.curConfuseResist;
  }
  
  /**
   * Fully restores the fighter for a fresh start: revives it, refills hp and mp to the caps, drops
   * buffs and statuses, then republishes stats; rage and exp are left as they are.
   */
  public void beginTurn() {
    this.alive = true;
    this.hp = this.hpCap;
    this.mp = this.mpCap;
    this.buffTurnsLeft = -1;
    this.confusedTurns = 0;
    this.chillTurns = 0;
    this.burnTurns = 0;
    applyStats();
  }
  
  /**
   * Order matters: applyStats copies cur, so resetStats has to rebuild cur first.
   */
  public void refreshStats() {
    resetStats();
    applyStats();
  }
  
  /**
   * Each mode bit adds a requirement: 0x2 alive, 0x4 not confused, 0x8 not burning, 0x10 not
   * chilled; other bits are ignored. E.g. mode 0x6 on a living but confused fighter returns false.
   */
  public boolean canAct(int mode) {
    if (!this.alive && (mode & 0x2) != 0)
      return false;
    
    if (this.confusedTurns > 0 && (mode & 0x4) != 0)
      return false;
    
    if (this.burnTurns > 0 && (mode & 0x8) != 0)
      return false;
    
    if (this.chillTurns > 0 && (mode & 0x10) != 0)
      return false;
    
    return true;
  }
  
  /**
   * Dead fighters are skipped; a living one returns to animation 0, clears its per-turn flags and
   * ticks its buff.
   */
  public void endTurn() {
    if (this.alive) {
      this.acted = false;
      this.showAction = false;
      
      setAnimation(0);
      this.lastHitCritical = false;
      updateBuff();
    } 
  }
  
  /**
   * Decrements first, then applies the bonus; with buffTurnsLeft 2 the bonus holds through two
   * calls and the third call restores shown to cur.
   */
  private void updateBuff() {
    if (this.buffTurnsLeft > 0) {
      this.buffTurnsLeft--;
      this.shownMinDamage = this.curMinDamage + this.buffMinDamage;
      this.shownMaxDamage = this.curMaxDamage + this.buffMaxDamage;
      this.shownArmour = this.curArmour + this.buffArmour;
    } else {
      this.shownMinDamage = this.curMinDamage;
      this.shownMaxDamage = this.curMaxDamage;
      this.shownArmour = this.curArmour;
    } 
  }
  
  /**
   * Returns 1 when the turn is done, 2 when flowState reaches 2, and passes through any other
   * chooseAction result such as 0 for a cancel. A dead or chilled fighter skips choosing but still
   * runs the counter ticks below.
   */
  public int takeAction(UnitGroup hero, UnitGroup enemy, boolean automatic) {
    if (this.alive && this.chillTurns <= 0) {
      // Confusion swaps the sides and forces automatic play, so the fighter picks random targets
      // among its own allies.
      if (this.confusedTurns > 0) {
        automatic = true;
        UnitGroup temp = hero;
        hero = enemy;
        enemy = temp;
      } 
      
      this.effectSprite.setIdle(false);
      int action = chooseAction(hero, enemy, automatic);
      
      if (action != 1)
        return action;
      
      this.showAction = false; 
    } 
    
    // finished is set by a fleeing item in applyItemEffect; the turn then ends without ticking
    // statuses.
    if (hero.finished) {
      this.acted = true;
      return 1;
    }
    
    if (this.confusedTurns > 0)
      this.confusedTurns--;
    
    // Burn decrements before it bites, so burnTurns 3 deals two ticks of 10% of hpCap, e.g. 20
    // each at hpCap 200; it only ticks while the other side has someone alive.
    if (this.burnTurns > 0 && enemy.countAlive() > 0) {
      this.burnTurns--;
      
      if (this.burnTurns > 0) {
        this.effectSprite.setState(2, true, false, true, false, this.screenX, this.screenY - this.height);
        takeDamage(-this.hpCap * 10 / 100);
        GameUi.drawTransition(8);
        this.effectSprite.setIdle(false);
        onAttacked(hero, enemy, null);
        GameUi.drawTransition(5);
      } 
      
      GameState.battle.advance();
      
      if (GameState.flowState == 2)
        return 2;
      
      if (GameState.flowState == 2)
        return 2;
    } 
    
    if (this.chillTurns > 0)
      this.chillTurns--;
    
    this.acted = true;
    return 1;
  }

  /**
   * Loops until a handler reports the action as done; a handler returning false (a cancelled
   * target pick, an unpayable choice, the shop) brings the menu back. An unlisted action code also
   * repeats the loop.
   */
  public int chooseAction(UnitGroup hero, UnitGroup enemy, boolean automatic) {
    boolean finished = false;
    
    while (!finished) {
      int action = selectActionType(automatic);
      
      if (!automatic) {
        this.actionSprite.setAnim(1, false);
        this.showAction = true;
      } else {
        this.showAction = false;
      } 
      
      switch (action) {
        case -2:
          GameUi.setHudTitle("未出手");
          finished = true;
          break;
        case 0:
          GameUi.setHudTitle("普通攻击");
          finished = normalAttack(hero, enemy, automatic);
          break;
        case 3:
          GameUi.setHudTitle("释放技能");
          finished = useSkill(hero, enemy, automatic);
          break;
        case 2:
          GameUi.setHudTitle("使用物品");
          finished = useItem(hero, enemy, automatic);
          break;
        case 4:
          GameUi.setHudTitle("商店购物");
          finished = flee(hero);
          break;
        case 1:
          GameUi.setHudTitle("使用招魂七杀");
          finished = useUltimate();
          break;
        // A cancel returns 0 straight away, skipping the advance and flowState check below.
        case -1:
          GameUi.setHudTitle("取消出手");
          return 0;
      } 
      if (!finished) {
        GameUi.selectedHero = (Hero)this;
        this.showAction = true;
      } 
      // The battle advances after every pass, and flowState 2 aborts the whole turn with 2.
      GameState.battle.advance();
      
      if (GameState.flowState == 2)
        return 2;
    } 
    
    return 1;
  }
  
  public abstract int selectActionType(boolean automatic);
  
  public abstract Item selectSkill(boolean automatic);
  
  public abstract Item selectItem(UnitGroup ownSide, boolean automatic);
  
  /**
   * Only mode 2 checks costs; each cost is flat plus a percentage of the current value and fails
   * when the result would go negative, e.g. mp 40 with mpFlat -30 and mpPct -50 gives 40 - 30 - 20
   * = -10 and fails. Other modes always pass.
   */
  public boolean checkCost(int mode, Item skill) {
    if (mode == 2) {
      if (this.hp + skill.hpFlat + skill.hpPct * this.hp / 100 < 0) {
        this.lastMessage = "生命不足";
        return false;
      } 
      if (this.mp + skill.mpFlat + skill.mpPct * this.mp / 100 < 0) {
        this.lastMessage = "精气不足";
        return false;
      } 
      if (this.rage + skill.rageFlat + skill.ragePct * this.rage / 100 < 0) {
        this.lastMessage = "怒气不足";
        return false;
      } 
    } 
    return true;
  }
  
  public boolean normalAttack(UnitGroup hero, UnitGroup enemy, boolean automatic) {
    GameUi.setHudTitle("选择被打的对象");
    Fighter[] targets;
    
    if (automatic) {
      targets = enemy.pickRandomTargets(2, this, 1);
    } else {
      targets = enemy.pickTargets(2, this, 1);
    } 
    
    // null means the pick was cancelled, so chooseAction offers the menu again; an empty array
    // instead ends the action without attacking.
    if (targets == null)
      return false;
    
    if (targets.length > 0) {
      if (this instanceof Hero)
        GameUi.selectedHero = (Hero)this;
      else if (targets[0] instanceof Hero)
        GameUi.selectedHero = (Hero)targets[0];
      
      GameUi.setHudTitle(this.name + "开始攻击");
      
      if (this.battleCry != null && this.battleCryTiming == 0 && GameUtils.randomBelow(99) < this.battleCryChance)
        GameUi.setHudTitle(this.battleCry);
      
      boolean savedFlip = this.sprite.flipX;
      
      // While confused, the sprite is mirrored when this fighter stands nearer the screen centre x
      // 120 than its target does.
      if (this.confusedTurns > 0) {
        int centerX = 120;
        
        if (Math.abs(this.screenX - centerX) < Math.abs(targets[0].screenX - centerX)) {
          this.sprite.flipX = true;
        }
      } 
      
      setAnimation(12);
      moveToward(targets[0]);
      
      // Crit uses a roll from randomBelow(9999), not the randomBelow(99) hit roll. Damage is a
      // roll in the shown range plus the shown maximum on a crit, e.g. range 10 to 20, roll 15,
      // crit gives 35; every target gets this same base.
      boolean critHit = GameUtils.randomBelow(9999) < this.shownCritChance;
      int baseDamage = GameUtils.randomInt(this.shownMinDamage, this.shownMaxDamage) + (critHit ? this.shownMaxDamage : 0);
      
      setAnimation(critHit ? 13 : 3);
      targets[0].playAnim(critHit ? 5 : 7);
      GameUi.drawTransition(2);
      
      for (int i = 0; i < targets.length; i++) {
        targets[i].showAction = false;
        attack(targets[i], baseDamage, critHit);
      } 
      
      // Only the first target's dodged flag decides the crit flash.
      if (critHit && !targets[0].dodged)
        GameUi.showFlash(3, 16711680);
      
      int gain = rageGain;
      if (this.rageCap == 300)
        gain = 30;
      
      addRage(gain);
      waitForAnim(targets);
      GameUi.setHudTitle(null);
      
      if (this.battleCry != null && this.battleCryTiming == 1 && GameUtils.randomBelow(99) < this.battleCryChance)
        GameUi.setHudTitle(this.battleCry);
      
      // Reactions run after every hit has landed and the animations have finished.
      for (int j = 0; j < targets.length; j++) {
        targets[j].onAttacked(enemy, hero, this);
      } 
      
      this.sprite.flipX = savedFlip;
      GameUi.drawTransition(5);
    } 
    
    GameUi.selectedHero = null;
    return true;
  }
  
  /**
   * Resolves one hit: a hit roll, then a dodge roll, then damage reduced by the target's armour,
   * with rage and a status roll for the target on a landed hit.
   */
  public void attack(Fighter target, int base, boolean critical) {
    target.dodged = true;
    target.popupTimer = 4;
    
    // Level difference shifts the hit chance by a third, e.g. hit 90, level 12 against level 6
    // gives 92.
    this.prevHitChance = (short)(this.curHitChance + (this.level - target.level) / 3);
    
    // Battle flag 0x40 makes every enemy attack hit; the dodge roll still applies.
    if ((GameState.battleFlags & 0x40) != 0 && this instanceof Enemy)
      this.prevHitChance = 999;
    
    if (GameUtils.randomBelow(99) < this.prevHitChance) {
      // A chilled target cannot dodge.
      if (GameUtils.randomBelow(9999) < target.shownDodge && target.chillTurns <= 0) {
        target.setAnimation(2);
        GameUi.setHudTitle(target.name + "躲过攻击");
      } else {
        // Reduction is rebuilt per hit from shownArmour, so armour buffs count; e.g. base 35 with
        // reduction 8 deals 35 * 92 / 100 = 32.
        if (target.prevArmourDivisor > 0)
          target.prevReduction = (short)(target.curReduction + target.shownArmour / target.prevArmourDivisor);
        
        int damage = base * (100 - target.prevReduction) / 100;
        
        // another party member wearing item 80 takes a lethal blow in the target's place
        for (int i = 0; i < GameData.battleParty.memberCount; i++) {
          if (target instanceof Hero && damage >= target.hp && target != GameData.heroes[i] 
            && GameData.heroes[i].getEquip(0) != null 
            && 80 == GameData.heroes[i].getEquip(0).itemId) {
            GameUi.showFlash(3, 16711680);
            
            if (target.hp != 1)
              damage = target.hp - 1; 
            
            GameData.heroes[i].hp = 1;
          } 
        } 
        
        // A reduction above 100 makes damage negative and it becomes 1; damage of exactly 0 stays
        // 0.
        if (damage < 0)
          damage = 1; 
        
        target.lastHitCritical = critical;
        target.takeDamage(-damage);
        target.addRage(rageGain);
        target.applyStatusEffect(this);
        target.setAnimation(1);
        target.playAnim(6);
      } 
    } else {
      target.setAnimation(2);
      GameUi.setHudTitle(target.name + "未命中");
    } 
  }
  
  /**
   * Computes skill damage and rolls its status now but only stores the damage in pendingDelta;
   * castSkill applies it after the animation.
   */
  public void applySkillHit(Fighter target, int base, boolean critical, Item skill) {
    target.playAnim(skill.hitAnimId);
    
    // Armour is lowered by curArmour times defenseIgnore before dividing, e.g. shownArmour 30,
    // curArmour 30, defenseIgnore 1 leaves 0 armour.
    if (target.prevArmourDivisor > 0)
      target.prevReduction = (short)(target.curReduction + (target.shownArmour - target.curArmour * skill.defenseIgnore) / target.prevArmourDivisor);
    
    int damage = base * (100 - target.prevReduction) / 100;
    
    // Unlike attack, any result of 0 or below becomes 1.
    if (damage <= 0)
      damage = 1;
    
    target.lastHitCritical = critical;
    target.pendingDelta = -damage;
    target.applyStatus(skill);
  }
  
  /**
   * Positive delta heals and negative damages; under battle flag 0x40 an enemy's hp does not
   * change, yet the popup still shows the delta.
   */
  public void takeDamage(int delta) {
    if ((GameState.battleFlags & 0x40) == 0 || !(this instanceof Enemy))
      this.hp += delta;
    
    this.pendingDelta = delta;
    
    if (this.hp <= 0) {
      this.hp = 0;
      this.alive = false;
    } else if (this.hp > this.hpCap) {
      this.pendingDelta -= this.hp - this.hpCap;
      this.hp = this.hpCap;
    } 
    
    this.dodged = false;
    this.popupTimer = 4;
  }
  
  public abstract void onAttacked(UnitGroup ownSide, UnitGroup attackerSide, Fighter attacker);
  
  /**
   * Both adders clamp the result to 0 through the cap, so overspending or overfilling is silently
   * cut off.
   */
  public void addMp(int delta) {
    this.mp += delta;
    this.mp = GameUtils.clamp(this.mp, 0, this.mpCap);
  }
  
  public void addRage(int delta) {
    this.rage += delta;
    this.rage = GameUtils.clamp(this.rage, 0, this.rageCap);
  }
  
  /**
   * Three rolls in order (chill, burn, confuse), each chance minus the target's resist; the first
   * success wins and clears the other statuses. A resist at or above the chance blocks that
   * status, and when nothing lands the current statuses stay.
   */
  public void applyStatusEffect(Fighter attacker) {
    if (GameUtils.randomBelow(99) < attacker.prevChillChance - this.prevChillResist) {
      this.chillTurns = attacker.prevChillTurns;
      this.burnTurns = 0;
      this.confusedTurns = 0;
      GameUi.setHudTitle(this.name + "冰冻" + this.chillTurns + "回合");
    } else if (GameUtils.randomBelow(99) < attacker.prevBurnChance - this.prevBurnResist) {
      this.burnTurns = attacker.prevBurnTurns;
      this.confusedTurns = 0;
      this.chillTurns = 0;
      GameUi.setHudTitle(this.name + "灼烧" + this.burnTurns + "回合");
    } else if (GameUtils.randomBelow(99) < attacker.prevConfuseChance - this.prevConfuseResist) {
      this.confusedTurns = attacker.prevConfuseTurns;
      this.burnTurns = 0;
      this.chillTurns = 0;
      GameUi.setHudTitle(this.name + "混乱" + this.confusedTurns + "回合");
    } 
  }
  
  /**
   * Same three-roll order as applyStatusEffect, but the chances and turns come from the skill
   * instead of the attacker's stats.
   */
  public void applyStatus(Item skill) {
    if (GameUtils.randomBelow(99) < skill.freezeChance - this.prevChillResist) {
      this.chillTurns = (short)skill.freezeTurns;
      this.burnTurns = 0;
      this.confusedTurns = 0;
      GameUi.setHudTitle(this.name + "冰冻" + this.chillTurns + "回合");
    } else if (GameUtils.randomBelow(99) < skill.burnChance - this.prevBurnResist) {
      this.burnTurns = (short)skill.burnTurns;
      this.confusedTurns = 0;
      this.chillTurns = 0;
      GameUi.setHudTitle(this.name + "灼烧" + this.burnTurns + "回合");
    } else if (GameUtils.randomBelow(99) < skill.confuseChance - this.prevConfuseResist) {
      this.confusedTurns = (short)skill.confuseTurns;
      this.burnTurns = 0;
      this.chillTurns = 0;
      GameUi.setHudTitle(this.name + "混乱" + this.confusedTurns + "回合");
    } 
  }
  
  public Fighter[] selectTargets(UnitGroup hero, UnitGroup enemy, boolean automatic, Item skill) {
    UnitGroup group = null;
    int count = 1;
    
    // modes 0-2 aim at the own side, 3-5 at the other: one unit, several, or all
    switch (skill.targetMode) {
      case 0:
        group = hero;
        count = 1;
        break;
      case 1:
        group = hero;
        count = skill.targetCount;
        break;
      case 2:
        group = hero;
        count = hero.units.length;
        // Whole-side modes skip manual picking.
        automatic = true;
        break;
      case 3:
        group = enemy;
        count = 1;
        break;
      case 4:
        group = enemy;
        count = skill.targetCount;
        break;
      case 5:
        group = enemy;
        count = enemy.units.length;
        automatic = true;
        break;
      default:
        break;
    } 
    
    int flags = 0;
    
    // Flag 2 is passed unless the item revives; revive items pick with flags 0.
    if (!skill.reviveFlag)
      flags |= 2;
    
    if (automatic)
      return group.pickRandomTargets(flags, null, count);
    
    return group.pickTargets(flags, null, count);
  }
  
  // returns -1 without targets, 1 when the follow-up ultimate skill is due, else 0
  public int castSkill(UnitGroup hero, UnitGroup enemy, Fighter[] targets, boolean automatic, boolean triggered, Item skill) {
    if (targets != null && targets.length > 0) {
      if (skill.hpPct != 0 || skill.hpFlat != 0)
        takeDamage(skill.hpPct * this.hp / 100 + skill.hpFlat);
      
      addMp(skill.mpPct * this.mp / 100 + skill.mpFlat);
      addRage(skill.ragePct * this.rage / 100 + skill.rageFlat);
      
      if (!triggered) {
        GameUi.setHudTitle("使用技能" + skill.itemName);
      } else {
        GameUi.setHudTitle("触发技能" + skill.itemName);
      } 
      
      for (int i = 0; i < targets.length; i++)
        targets[i].showAction = false;
      
      setAnimation(13);
      playAnim(skill.castAnimId);
      GameUi.drawTransition(this.sprite.totalDuration() / 2);
      
      // hitOrder 2 applies the sprite effects before the damage roll and hitOrder 1 after the
      // animation delay.
      if (skill.hitOrder == 2)
        applyEffects(skill, hero, enemy, targets[0]);
      
      if (skill.type == 0) {
        boolean critical = GameUtils.randomBelow(9999) < this.shownCritChance;
        int base = GameUtils.randomInt(this.shownMinDamage, this.shownMaxDamage) + (critical ? this.shownMaxDamage : 0);
        // Bonus scales the rolled base, e.g. 35 at damageBonusPct 50 gives 52.
        int adjusted = base * (100 + skill.damageBonusPct) / 100;
        
        for (int i = 0; i < targets.length; i++)
          applySkillHit(targets[i], adjusted, critical, skill); 
      } else if (skill.type == 1) {
        GameUi.drawTransition(this.effectSprite.totalDuration() / 2);
        
        for (int i = 0; i < targets.length; i++) {
          targets[i].applyBuff(skill);
          targets[i].playAnim(skill.hitAnimId);
        } 
      } 
      
      // Timing follows the first target's effect animation.
      int animLength = targets[0].effectSprite.totalDuration();
      
      GameUi.drawTransition(skill.animDelay);
      
      if (skill.hitOrder == 1)
        applyEffects(skill, hero, enemy, targets[0]);
      
      if (skill.screenEffect == 1) {
        GameUi.setEffect(true, false);
      } else if (skill.screenEffect == 2) {
        GameUi.setEffect(false, true);
      } else if (skill.screenEffect == 3) {
        GameUi.setEffect(true, true);
      } 
      
      if (skill.textColorMode == 1) {
        GameUi.showFlash(animLength - skill.animDelay, 16711680);
      } else if (skill.textColorMode == 2) {
        GameUi.showFlash(animLength - skill.animDelay, 16777215);
      } 
      
      GameUi.drawTransition(animLength - skill.animDelay);
      
      // Damage stored by applySkillHit lands here, after the animation has played out.
      if (skill.type == 0)
        for (int i = 0; i < targets.length; i++) {
          targets[i].takeDamage(targets[i].pendingDelta);
          targets[i].onAttacked(enemy, hero, this);
        }  
      GameUi.setBlink(false);
      GameUi.drawTransition(1);
      GameState.battle.prepareTurn();
      
      // For a listed combo skill, the first cast arms comboSkillUsed and the next cast returns 1
      // while enemies live; with none alive it disarms instead.
      if (GameUtils.indexOfInt(skill.itemId, GameState.comboSkillIds) >= 0) {
        if (!GameState.battle.comboSkillUsed) {
          GameState.battle.comboSkillUsed = true;
        }
        else if (GameState.battle.comboSkillUsed) {
          if (enemy.countAlive() > 0)
            return 1;
          
          GameState.battle.comboSkillUsed = false;
        } 
      } 
    } else {
      return -1;
    } 
    
    return 0;
  }
  
  public boolean useSkill(UnitGroup hero, UnitGroup enemy, boolean automatic) {
    GameUi.setHudTitle("选择技能");
    
    Item selectedSkill = selectSkill(automatic);
    
    // No skill picked lets the menu come back.
    if (selectedSkill == null)
      return false;
    
    Fighter[] targets = selectTargets(hero, enemy, automatic, selectedSkill);
    
    switch (castSkill(hero, enemy, targets, automatic, false, selectedSkill)) {
      case -1:
        return false;
      case 0:
        return true;
      // A due combo casts record 111 automatically as a triggered skill.
      case 1:
        GameUi.setHudTitle("触发技能");
        Item autoSkill = StageData.loadRecord(2, 111);
        GameUi.showMessage(GameData.graphics, "终极技能" + autoSkill.itemName, 10, 3);
        
        targets = selectTargets(hero, enemy, true, autoSkill);
        
        if (castSkill(hero, enemy, targets, automatic, true, autoSkill) == -1)
          return false; 
        return true;
    } 
    
    return true;
  }
  
  public boolean useItem(UnitGroup hero, UnitGroup enemy, boolean automatic) {
    GameUi.setHudTitle("选择物品");
    Item selectedItem = selectItem(hero, automatic);
    
    if (selectedItem == null)
      return false;
    
    GameUi.setHudTitle("使用物品" + selectedItem.itemName);
    
    // A fleeing item is blocked by battle flag 0x4; otherwise it acts on this fighter, which sets
    // the side's finished flag through applyItemEffect, and one is removed from the party.
    if (selectedItem.fleeable) {
      if ((GameState.battleFlags & 0x4) != 0) {
        GameUi.showMessage(GameData.graphics, "不允许逃跑", -1, 3);
        return false;
      } 
      
      applyItemEffect(hero, selectedItem);
      setAnimation(5);
      playAnim(9);
      GameUi.drawTransition(this.effectSprite.totalDuration());
      setAnimation(0);
      GameUi.drawTransition(2);
      GameData.battleParty.removeItem(selectedItem.itemId, 1);
      return true;
    } 
    
    Fighter[] targets = selectTargets(hero, enemy, automatic, selectedItem);
    
    // A cancelled or empty pick returns before the item is removed.
    if (targets == null)
      return false; 
    if (targets.length == 0)
      return false;
    
    // Only one item is removed however many targets it affects.
    GameData.battleParty.removeItem(selectedItem.itemId, 1);
    setAnimation(5);
    
    for (int i = 0; i < targets.length; i++) {
      targets[i].applyItemEffect(hero, selectedItem);
      
      if (!selectedItem.skipReset) {
        this.actionSprite.setAnim(1, false);
        this.showAction = true;
      } 
      
      if (selectedItem.hpDeltaPct > 0 || selectedItem.hpDeltaFlat > 0)
        targets[i].popupTimer = 4;
      
      targets[i].playAnim(8);
    } 
    
    waitForAnim(targets);
    // Returning skipReset means an item without it leaves chooseAction looping, so the fighter
    // then chooses another action.
    return selectedItem.skipReset;
  }
  
  /**
   * Blocked under battle flag 0x40. When GameUi.hasMessage accepts, every enemy unit gets hp
   * -99999, is marked dead and receives onAttacked, and the action ends; otherwise the menu
   * returns.
   */
  public boolean useUltimate() {
    if ((GameState.battleFlags & 0x40) == 0) {
      if (GameUi.hasMessage(GameUtils.shopItemDescriptions[11], 11)) {
        GameUi.showMessage(GameData.graphics, GameUtils.successMessages[11], -1, 3);
        
        for (int i = 0; i < ((UnitGroup)GameState.battle.enemySide).units.length; i++) {
          ((Fighter)((UnitGroup)GameState.battle.enemySide).units[i]).hp = -99999;
          ((UnitGroup)GameState.battle.enemySide).units[i].alive = false;
          ((UnitGroup)GameState.battle.enemySide).units[i].onAttacked(GameState.battle.enemySide, GameState.battle.partySide, this);
        } 
        
        return true;
      } 
      
      GameUi.showMessage(GameData.graphics, "未使用招魂七杀", -1, 3);
      return false;
    } 
    
    GameUi.showMessage(GameData.graphics, "招魂七杀使用无效", -1, 3);
    return false;
  }
  
  /**
   * Opens the battle shop for this hero with the item loaded from itemCodes[0][1]; always returns
   * false so the action menu comes back.
   */
  public boolean flee(UnitGroup hero) {
    Item fleeItem = StageData.loadRecord(1, GameData.itemCodes[0][1]);
    GameUi.showBattleShop((Hero)this, fleeItem);
    return false;
  }
  
  /**
   * Layers body, action icon, effect and floating text in that order; the body only animates when
   * not chilled, so chill freezes its frame.
   */
  public void draw(Graphics canvas) {
    // setIdle(false) hides a sprite, since draw needs both alive and idle.
    if (this.sprite.alive && this.sprite.idle)
      this.sprite.draw(canvas, 0, 0);
    
    if (this.showAction) {
      this.actionSprite.alive = true;
      this.actionSprite.idle = true;
      this.actionSprite.loopAnim = true;
      this.actionSprite.draw(canvas, 0, 0);
      this.actionSprite.advanceFrame();
    } else {
      this.actionSprite.alive = false;
      this.actionSprite.idle = false;
    } 
    
    if (this.effectSprite.alive) {
      this.effectSprite.draw(canvas, 0, 0);
      this.effectSprite.advanceFrame();
    } 
    
    if (this.popupTimer > 0) {
      if (this.dodged) {
        GameUi.drawFloatText(canvas, 5, 0, GameUi.textFor("闪和避"), this.screenX, this.screenY - this.height - 20 + this.popupTimer - 7, 2);
      } else if (this.pendingDelta != 0) {
        // The text alternates between two heights 11 pixels apart on even and odd frames; a
        // pendingDelta of 0 shows nothing.
        if (this.popupTimer % 2 == 0) {
          GameUi.drawFloatText(canvas, 5, 0, GameUi.textFor((this.pendingDelta >= 0 ? '+' : '-') + String.valueOf(Math.abs(this.pendingDelta))), this.screenX, this.screenY - this.height - 20 + this.popupTimer - 18, 2);
        } else {
          GameUi.drawFloatText(canvas, 5, 0, GameUi.textFor((this.pendingDelta >= 0 ? '+' : '-') + String.valueOf(Math.abs(this.pendingDelta))), this.screenX, this.screenY - this.height - 20 + this.popupTimer - 7, 2);
        } 
      } 
      
      this.popupTimer--;
    } 
    
    if (this.chillTurns <= 0)
      this.sprite.advanceFrame();
  }
  
  public abstract void setAnimation(int state);
  
  public void playAnim(int id) {
    // Anchored at the body sprite's current position, which moveToward may have shifted.
    this.effectSprite.setState(id, true, true, false, false, this.sprite.posX, this.sprite.posY);
  }
  
  public void updateStatusAnim() {
    if (!this.alive)
      return;
    
    // Priority is chill, then confusion, then burn; chill is drawn at the feet and the others
    // above the head.
    if (this.chillTurns > 0) {
      this.effectSprite.setState(4, true, false, true, false, this.screenX, this.screenY);
    } else if (this.confusedTurns > 0) {
      this.effectSprite.setState(3, true, false, true, false, this.screenX, this.screenY - this.height);
    } else if (this.burnTurns > 0) {
      this.effectSprite.setState(2, true, false, true, false, this.screenX, this.screenY - this.height);
    } else {
      this.effectSprite.setIdle(false);
    } 
  }
  
  public void applyEffects(Item skill, UnitGroup hero, UnitGroup enemy, Fighter target) {
    // Hides the caster's whole side and shows only the caster; the foe branch likewise hides the
    // other side and shows only the target.
    if (skill.resetOwnSprites) {
      for (int i = 0; i < hero.units.length; i++)
        hero.units[i].sprite.setIdle(false);
      
      this.sprite.setIdle(true);
    } 
    
    if (skill.resetFoeSprites) {
      for (int i = 0; i < enemy.units.length; i++)
        enemy.units[i].sprite.setIdle(false);
      
      if (skill.followUp) {
        target.placeAtSide();
      }
      
      target.sprite.setIdle(true);
    } 
    
    if (skill.followUp)
      placeAtSide();
  }
  
  public void moveToward(Fighter target) {
    if (target != null) {
      int offsetX = target.screenX - this.screenX;
      int offsetY = target.screenY - this.screenY;
      // Stops 10 pixels short of touching; e.g. at x 40 (width 20) toward x 200 (width 30) the
      // path is 125 and the three frames put the sprite at 40, 102 and 164.
      int desiredPathX = (Math.abs(offsetX) - target.width / 2 - this.width / 2 - 10) * (offsetX > 0 ? 1 : -1);
      int pathX = desiredPathX >> 1;
      int pathY = offsetY >> 1;
      int step;
      
      for (step = 0; step < 3; step++) {
        this.sprite.posX = this.screenX + GameUtils.clamp(pathX * step, 0, desiredPathX);
        this.sprite.posY = this.screenY + GameUtils.clamp(pathY * step, 0, offsetY) + 1;
        GameUi.drawTransition(1);
      } 
    } 
  }
  
  private void placeAtSide() {
    int defaultX = 60;
    int defaultY = 192;
    
    // Fighters left of x 120 go to (60, 192) and the rest to (180, 192), with the effect sprite
    // following.
    if (this.screenX < 120) {
      this.sprite.posX = (short)defaultX;
      this.sprite.posY = (short)defaultY;
      this.effectSprite.posX = this.sprite.posX;
      this.effectSprite.posY = this.sprite.posY;
    } else {
      this.sprite.posX = 180;
      this.sprite.posY = (short)defaultY;
      this.effectSprite.posX = this.sprite.posX;
      this.effectSprite.posY = this.sprite.posY;
    } 
  }
  
  /**
   * Waits at most 31 frames for the caster's animation to end while no target effect is still
   * playing, idling targets whose animation ends; targets must not be empty.
   */
  private void waitForAnim(Fighter[] targets) {
    boolean finished = false;
    short loops = 0;
    
    while (!finished && loops++ <= 30) {
      GameUi.drawTransition(1);
      
      if (this.sprite.animFinished) {
        setAnimation(0);
        finished = true;
      } 
      
      for (int i = 0; i < targets.length; i++) {
        if (targets[i].sprite.animFinished)
          targets[i].setAnimation(0); 
        
        if (targets[i].effectSprite.alive && !targets[i].effectSprite.animFinished)
          finished = false; 
      } 
    } 
    
    // Then holds for the first target's remaining popup frames.
    GameUi.drawTransition(targets[0].popupTimer);
  }
  
  public void applyItemEffect(UnitGroup hero, Item item) {
    switch (item.type) {
      case 0:
        // Type 0 changes hp, mp and rage by a percentage of each cap plus a flat part; healing
        // alone does not revive, only reviveFlag sets alive.
        takeDamage(this.hpCap * item.hpDeltaPct / 100 + item.hpDeltaFlat);
        addMp(this.mpCap * item.mpDeltaPct / 100 + item.mpDeltaFlat);
        addRage(this.rageCap * item.rageDeltaPct / 100 + item.rageDeltaFlat);
        
        if (item.reviveFlag) {
          this.alive = true;
          this.buffTurnsLeft = -1;
          this.confusedTurns = 0;
          this.chillTurns = 0;
          this.burnTurns = 0;
          
          // Unless skipReset, a revive clears acted across the whole side and hides this unit's
          // action icon.
          if (!item.skipReset && hero.units != null) {
            for (int i = 0; i < hero.units.length; i++) {
              hero.units[i].acted = false;
              
              if (this == hero.units[i])
                hero.units[i].showAction = false; 
            } 
          } 
        } 
        return;
      
      case 2:
        if (item.clearsChill)
          this.chillTurns = 0;
        
        if (item.clearsBurn)
          this.burnTurns = 0;
        
        if (item.clearsFreeze)
          this.confusedTurns = 0;
        
        // Sets the side's finished flag, which ends takeAction before statuses tick.
        if (item.fleeable)
          hero.finished = true;
        
        return;
    } 
  }
  
  public void applyBuff(Item item) {
    // hp moves by buffHp terms of hpCap, while mp moves by the buffRage terms applied to mpCap.
    takeDamage(this.hpCap * item.buffHpPct / 100 + item.buffHpFlat);
    addMp(this.mpCap * item.buffRagePct / 100 + item.buffRageFlat);
    
    if (item.reviveFlag) {
      this.alive = true;
      this.buffTurnsLeft = -1;
      this.confusedTurns = 0;
      this.chillTurns = 0;
      this.burnTurns = 0;
    } 
    
    // Bonuses scale cur stats, e.g. curMaxDamage 40 at damageRatePct 25 adds 10; updateBuff counts
    // one turn at once, so buffTurns 3 holds the bonus through three updates.
    if (item.buffTurns > 0) {
      this.buffTurnsLeft = (short)item.buffTurns;
      this.buffArmour = this.curArmour * item.armourRatePct / 100;
      this.buffMaxDamage = this.curMaxDamage * item.damageRatePct / 100;
      this.buffMinDamage = this.curMinDamage * item.damageRatePct / 100;
      updateBuff();
    } 
  }
}
