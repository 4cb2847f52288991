/*
 * Models the player character for one play session: stats, equipment slots, a 30-entry bag, twelve
 * skills, quests, per-frame behaviour, menus and persistence. GameCanvas code drives it by calling
 * update once per frame and draw once per rendered frame, and both read the static key flags on
 * GameCanvas. update runs one of two branches: a scripted tutorial path keyed on
 * GameCanvas.questStage while storyMode is set, or normal play. In normal play, movement
 * tentatively moves the hero, tests blockers in a fixed cascade, and rolls back the hero and
 * camera if anything blocks. Attacks route through castSkill against two sprite lists. saveGame
 * and loadGame serialize the same fields in the same fixed order, so the two must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 玩家角色实体，包含属性、装备系统、技能、物品栏、任务系统、渲染和存档
public final class Hero
    extends Sprite {
  /**
   * Set to 8 by takeDamage only when the hero survives. draw counts it down and uses the remaining
   * value to choose where the damage number floats.
   */
  private int hitFlash;            // 伤害数字显示剩余帧
  /**
   * Clamped to the hp left before the hit, so the floating number never exceeds what was actually
   * lost.
   */
  private int damageDealt;         // 上次受到的伤害
  /**
   * Restored to 4 at the end of update once the stun timer is zero, so any slow-down lasts exactly
   * as long as that timer.
   */
  public int moveSpeed = 4;        // 移动速度（像素/帧），减速结束后恢复为4
  /**
   * Capped at 99 by levelUp, which stops advancing once this value is reached.
   */
  public int level;                // 玩家等级（1-99）
  public int maxMp;                // 最大真气
  public int mp;                   // 当前真气
  public int attack;               // 普通攻击基础伤害
  private int skillPower;          // 技能基础威力
  /**
   * Rewritten by both updateStats and applyEquipBonus with the same 7 + vitality + bonusDefense
   * formula; only updateStats applies the 9999 cap.
   */
  private int defense;             // 防御力（7 + vitality + bonusDefense）
  private int bonusDefense;        // 装备带来的防御加成
  /**
   * Changed only by applyEquipBonus and clamped at zero when equipment is removed; saved and
   * loaded with the other stats.
   */
  public int bonusAttack;          // 装备附加加成
  public int vitality;             // 加点属性：提升防御和血量上限
  public int strength;             // 加点属性：提升基础攻击
  public int luck;                 // 加点属性
  public int spirit;               // 加点属性：提升技能威力和真气上限
  /**
   * Always getExpForLevel(level + 1); for example level 1 gives 100 + 2*2*2 = 108.
   */
  public int nextLevelExp;         // 升到下一级所需经验
  public int expGained;            // 当前已获得经验
  public String name = "\u609f\u7a7a";  // 角色名
  public int money;                // 金钱（纹银）
  /**
   * Index 0..2 is chosen by the skill row (selectedSkill >> 2) when upgrading and by pickup kind -
   * 1 when collecting; each count is capped at 999.
   */
  public int[] materials;          // 魂魄数量 [佛魂, 仙魂, 妖魂]
  public int skillMaterial;
  private String[] elementNames = {
      "\u4f5b\u9b42", "\u4ed9\u9b42", "\u5996\u9b42"}; // 魂魄名称
  public int totalLevelUps;        // 累计升级次数
  /**
   * Indexes a 3-row by 4-column grid, so the row (index >> 2) is also the material index spent on
   * upgrades.
   */
  public int selectedSkill;        // 技能界面光标（0-11）
  /**
   * Selects which charged skill the fire key charges: 0 uses skill 4 and state 10, 1 uses skill 5
   * and state 11, 2 uses skill 11 and state 12.
   */
  public int skillMode;            // 当前蓄力技能模式（0-2）
  /**
   * Entry i is built with ItemData(i), so array position and skill id coincide.
   */
  public ItemData[] skills;        // 12个技能，3组×4个
  /**
   * Only element 0 survives a save, and the kill-quest hand-in removes element 0, so code treats
   * the first entry as the tracked kill quest.
   */
  public Vector quests;            // 已接取的任务列表
  public int selectedQuest;        // 当前选中任务索引
  /**
   * Holds the same Equipment objects referenced from the equipment array, so a count change made
   * through a slot shows in the bag as well.
   */
  private Vector items;            // 物品栏（最多30个）
  private int selectedItem;        // 当前选中物品索引
  /**
   * Slot index comes from Equipment.getCategory; slots 3 and 4 are consumed by the key3 and key1
   * quick-use keys.
   */
  public Equipment[] equipment;    // 装备槽（0-2为装备，3/4为快捷道具）
  public Quest currentQuest;       // 当前剧情任务
  private Box attackBox;           // 脚下判定框（16x16）
  private Box facingBox;           // 按朝向计算的攻击判定框
  private Box screenBox;           // 全屏攻击判定框
  private Image dragonImage;       // 飞龙图像
  private Image ballImage;         // 球图像
  private GameCanvas owner;        // 游戏画布引用
  /**
   * Reset to -1 whenever a kill quest is handed in or abandoned; a value of 20 or more lets the
   * reward be claimed.
   */
  public int questKills = -1;      // 任务击杀计数（-1=无任务进行中）
  private int questsDone;          // 已完成任务总数
  /**
   * Cooldown timers like this one are set to 15 when their skill fires and count down in
   * updateSkillCooldowns. While a timer is positive its key flag is cleared every frame, so the
   * skill cannot fire again.
   */
  private int fireTimer;           // 技能8冷却剩余帧
  private int iceTimer;            // 技能9冷却剩余帧
  private int thunderTimer;        // 技能7冷却剩余帧
  private int shieldTimer;         // 技能6冷却剩余帧
  /**
   * Counts down in draw, not update. While it is positive, normal attacks get extra damage in
   * castSkill.
   */
  private int shieldBonusTimer;    // 技能6增益剩余帧
  /**
   * Created lazily on first use and then moved in place, so callers receive the same instance
   * every time.
   */
  private Box hitBoxCache = null;  // 身体判定框缓存（28x32）
  /**
   * Grows while fire is held. Past 10 the hero pays mp and enters state 2, and past 20 it releases
   * the charged skill and resets. draw also uses it as the width of the charge bar.
   */
  private int chargeTime;          // 蓄力计数
  /**
   * Set to 2 by setState(3) and counted down by the state-3 handler in update, which returns the
   * hero to standing at zero.
   */
  private int recoilTimer;         // 受击硬直剩余帧
  /**
   * These four flags only ever become true. skillMenuUntried and itemMenuUntried report whether
   * both a cursor move and a confirm have happened on each screen.
   */
  private boolean skillCursorMoved; // 技能界面光标是否移动过
  private boolean itemCursorMoved; // 物品栏光标是否移动过
  private boolean skillConfirmed;  // 技能界面是否按过确认
  private boolean itemConfirmed;   // 物品栏是否按过确认
  private boolean itemSubMenu;     // 子菜单是否展开
  /**
   * Shared by the bag submenu (range 0..2) and the quest submenu (range 0..1); resetMenu sets it
   * back to 0.
   */
  private byte itemCursor;         // 子菜单光标位置
  private boolean confirmDialog;   // 确认对话框是否显示
  /**
   * 0 is the first row of the confirm dialog and confirms the action; 1 is the second row and
   * cancels.
   */
  private byte confirmCursor;      // 确认框光标位置（0/1）
  private String[] menuLabels = {
      "\u88c5\u3000\u5907", "\u8fd4\u3000\u56de", "\u5356\u3000\u51fa"}; // 物品子菜单选项
  /**
   * Set to 20 by acceptQuest. draw counts it down and blinks an icon above the hero; it takes
   * precedence over hintIconTimer.
   */
  private int questIconTimer;      // 接受任务提示图标剩余帧
  private int hintIconTimer;       // 第二种提示图标剩余帧

  // 构造角色，初始化所有属性默认值、装备、物品和技能数组
  public Hero(String resource, Image image, GameCanvas owner) {
    // The sprite's own size is set below to 16x24. Hit boxes are derived from posX/posY with fixed
    // offsets, not from this size.
    super(resource, image);
    this.owner = owner;

    // 初始化基础属性
    this.width = 16;
    this.height = 24;
    this.level = 1;
    this.hp = 350;
    this.maxHp = 350;
    this.mp = 350;
    this.maxMp = 350;
    this.attack = 80;
    this.skillPower = 10;
    this.defense = 7;
    // Level 1 needs getExpForLevel(2) = 108 experience to advance.
    this.nextLevelExp = Hero.getExpForLevel(this.level + 1);
    this.expGained = 0;
    this.strength = 0;
    this.vitality = 0;
    this.luck = 0;
    this.spirit = 0;
    this.money = 0;
    this.materials = new int[3];
    // Sets the standing animation, then stays inactive so update does nothing until loadGame or a
    // script activates the hero.
    this.setState((byte)0);
    this.setActive(false);

    // 没有存档时给予初始快捷道具
    this.equipment = new Equipment[5];

    // A fresh game gets a starter kit: item 3 in quick slot 3 and item 0 in quick slot 4, five of
    // each, both marked as equipped.
    if (!GameCanvas.hasSave) {
      this.equipment[3] = new Equipment(3);
      this.equipment[3].setCount(5);
      this.equipment[3].setSelected(true);
      this.equipment[4] = new Equipment(0);
      this.equipment[4].setCount(5);
      this.equipment[4].setSelected(true);
    }

    // 初始化物品栏（30格）
    this.items = new Vector(30);
    if (!GameCanvas.hasSave) {
      // The same objects go into the bag. Using a quick item lowers the count seen in both places,
      // and the bag entry is removed by identity when the count hits zero.
      this.items.addElement(this.equipment[3]);
      this.items.addElement(this.equipment[4]);
      this.items.addElement(new Equipment(27));
    }

    // 初始化12个技能
    this.skills = new ItemData[12];
    // Each skill is built with its own index as its id.
    for (byte i = 0; i < 12; i++)
      this.skills[i] = new ItemData(i);

    this.quests = new Vector(7);
    // The initial sizes are overwritten by getBox and getSkillBox on every call; the -1 tag puts
    // castSkill on its default branch.
    this.attackBox = new Box(20, 16, -1);
    this.facingBox = new Box(20, 16, -1);
    // Sized 240x320 to match the camera view. The sizes in the camera clamps and scroll thresholds
    // below assume the same screen.
    this.screenBox = new Box(0, 0, 240, 320, -2); // 全屏大小

    if (this.dragonImage == null) {
      this.dragonImage = GraphicsUtil.loadImage("/hero/feilong"); // 飞龙
      this.ballImage = GraphicsUtil.loadImage("/hero/qiu"); // 球
    }
    // Runs last so saved values replace the defaults above. When a save exists the starter items
    // were skipped, so the bag holds only loaded entries.
    this.loadGame(GameCanvas.hasSave); // 从RMS加载存档
  }

  // 获取任务完成数
  public final int getQuestsDone() { return this.questsDone; }

  // 按效果编号返回对应技能的冷却计时
  public final int getEffectTimer(int effectIndex) {
    // Maps effect indices 6..9 to the shield, thunder, fire and ice cooldowns; any other index
    // reports 0.
    switch (effectIndex) {
      case 6: return this.shieldTimer;
      case 7: return this.thunderTimer;
      case 8: return this.fireTimer;
      case 9: return this.iceTimer;
      default: return 0;
    }
  }

  // 根据加点和装备加成重新计算攻防、血量与真气上限
  public final void updateStats() {
    // Example: strength 5 gives attack 80 + 50 = 130. Equipment attack bonus is kept separately in
    // bonusAttack and is not part of this value.
    this.attack = 80 + 10 * this.strength;
    if (this.attack > 9999) this.attack = 9999;
    this.defense = 7 + this.vitality + this.bonusDefense;
    if (this.defense > 9999) this.defense = 9999;
    // Example: vitality 4 gives maxHp 350 + 100 = 450. Current hp is clipped afterwards so it
    // never exceeds a lowered maximum.
    this.maxHp = 350 + this.vitality * 25;
    if (this.maxHp > 99999) this.maxHp = 99999;
    if (this.hp > this.maxHp) this.hp = this.maxHp;
    // Example: spirit 2 gives skillPower 16 and maxMp 400. mp is clipped to the new maximum the
    // same way as hp.
    this.skillPower = 10 + this.spirit * 3;
    if (this.skillPower > 9999) this.skillPower = 9999;
    this.maxMp = 350 + this.spirit * 25;
    if (this.maxMp > 99999) this.maxMp = 99999;
    if (this.mp > this.maxMp) this.mp = this.maxMp;
  }

  // 获取脚下判定框（16x16）
  public final Box getBox() {
    // Reuses one box instance, so a caller must read it before calling getBox again. It is placed
    // 12 px below posY, which is the lower part of the 24 px tall hero.
    this.attackBox.setX(this.posX);
    this.attackBox.setY(this.posY + 12); // 底部对齐脚部
    this.attackBox.setHeight(16);
    this.attackBox.setWidth(16);
    return this.attackBox;
  }

  // 获取角色身体命中框（28x32）
  public final Box getBodyBox() {
    if (this.hitBoxCache == null) {
      this.hitBoxCache = new Box(0, 0, 28, 32, 0);
    }
    // Only the position is refreshed; the 28x32 size is fixed when the box is created.
    this.hitBoxCache.setX(this.posX - 4);
    this.hitBoxCache.setY(this.posY - 4);
    return this.hitBoxCache;
  }

  // 拾取与脚下判定框相交的掉落物（金钱或魂魄），显示浮动文字
  public final void pickUpItems(Vector effects) {
    // Scans the pickups with an index that advances only when nothing is taken, so every entry is
    // tested even after removals.
    ImageEffect effect = null;
    if (effects.size() > 0) {
      int elementIndex = 0;
      while (true) {
        if (elementIndex >= effects.size())
          return;
        effect = (ImageEffect) effects.elementAt(elementIndex);
        // getBox is re-evaluated on each test, but the hero does not move inside the loop, so the
        // box stays the same.
        if (this.getBox().intersects(effect.getBox())) {
          int kind = effect.getKind();
          switch (kind) {
          case 0:
            // 类型0=金钱
            int amount = effect.getAmount();
            this.addMoney(amount);
            GameCanvas.showTitle(new StringBuffer(
                "\u91d1+").append(amount).toString());
            break;
          default:
            // 其他类型=魂魄
            this.materials[kind - 1]++;
            if (this.materials[kind - 1] > 999)
              this.materials[kind - 1] = 999;
            GameCanvas.showTitle(new StringBuffer(this.elementNames[
                kind - 1]).append("+1").toString());
          }
          // After the removal the next pickup shifts into elementIndex, so the loop continues
          // without incrementing.
          effects.removeElementAt(elementIndex); // 从列表中移除已拾取物品
          continue; // 下一件已移到当前位置
        }
        ++elementIndex;
      }
    }
  }

  // 按道具种类恢复血量和/或真气
  private void useItem(int itemType) {
    // Fixed amounts or fractions of the maximum; for example with maxHp 450, type 1 heals 45, type
    // 2 heals 225, and type 8 heals 112 hp plus a quarter of maxMp. Ids outside 0..8 have no
    // effect.
    switch (itemType) {
    case 0: this.restoreHp(600); return;
    case 1: this.restoreHp(this.maxHp / 10); return;
    case 2: this.restoreHp(this.maxHp >> 1); return;
    case 3: this.restoreMp(500); return;
    case 4: this.restoreMp(this.maxMp / 10); return;
    case 5: this.restoreMp(this.maxMp >> 1); return;
    case 6: this.restoreHp(500); this.restoreMp(300); return;
    case 7: this.restoreHp(this.maxHp / 10); this.restoreMp(this.maxMp / 10); return;
    case 8: this.restoreHp(this.maxHp >> 2); this.restoreMp(this.maxMp >> 2); break;
    }
  }

  // 装备/卸下时应用/移除装备属性加成
  private void applyEquipBonus(int equipType, boolean add) {
    if (add) {
      // Ids 27 and above read armorDefense[id - 27]; ids 14..19 read both bonus tables at id - 14;
      // every other id changes nothing.
      if (equipType > 26) { // 27及以上
        this.bonusDefense += GameData.armorDefense[equipType - 27];
      } else if (equipType > 13 && equipType < 20) { // 14-19
        this.bonusDefense += GameData.defenseBonuses[equipType - 14];
        this.bonusAttack += GameData.attackBonuses[equipType - 14];
      }
    } else {
      if (equipType > 26) {
        this.bonusDefense -= GameData.armorDefense[equipType - 27];
      } else if (equipType > 13 && equipType < 20) {
        this.bonusDefense -= GameData.defenseBonuses[equipType - 14];
        this.bonusAttack -= GameData.attackBonuses[equipType - 14];
      }
      // Removal clamps the bonuses at zero, so removing an item that was never added cannot drive
      // them negative.
      if (this.bonusDefense < 0) this.bonusDefense = 0;
      if (this.bonusAttack < 0) this.bonusAttack = 0;
    }
    // Defense is recomputed here without the 9999 cap that updateStats applies.
    this.defense = 7 + this.vitality + this.bonusDefense; // 重新计算防御力
  }

  // 主更新方法：处理所有状态的移动、攻击、碰撞、技能释放、任务推进
  public final void update(GameMap map, Vector sprites, Vector wanders,
      Vector projectiles, TileMap tileMap, Vector props, Vector projectiles2,
      Vector pickups, Vector enemies) {
    // Inactive heroes skip everything, including the stun-timer countdown at the end.
    if (!this.isActive())
      return;
    // The camera and map extents are captured before any movement. The rollback below compares
    // these pre-move values against the camera limits.
    int cameraX = map.getCameraX();
    int cameraY = map.getCameraY();
    int mapWidth = map.pixelWidth();
    int mapHeight = map.pixelHeight();
    // Story mode is the scripted tutorial. Stages in questStage[3] take priority over
    // questStage[1], which takes priority over questStage[0].
    if (GameCanvas.storyMode) {
      // Most questStage[0] cases leave this labelled block with break scriptStep or return. Only
      // cases 64 and 65 use a plain break and reach the skill-level reset after the switch.
      scriptStep: {
        if (GameCanvas.questStage[3] > 0) {
          switch (GameCanvas.questStage[3]) {
          case 6:
            // Scripts walk the hero by faking a held key. The state-0 movement code further down
            // reads upPressed like real input, and the flag is cleared once the target height is
            // reached.
            GameCanvas.upPressed = true;
            if (this.posY < 96) {
              GameCanvas.upPressed = false;
              GameCanvas.questStage[3]++;
            }
            break;
          }
        } else if (GameCanvas.questStage[1] > 0) {
          switch (GameCanvas.questStage[1]) {
          case 12:
            // 自动向上移动至Y=112
            GameCanvas.upPressed = true;
            if (this.posY < 112) {
              GameCanvas.upPressed = false;
              GameCanvas.questStage[1]++;
            }
            break;
          case 25:
            // 获得5000银两
            this.addMoney(5000);
            GameCanvas.showMessage(
                "\u83b7\u5f97\u7eb9\u94f6\u4e94\u5343\u4e24");
            GameCanvas.questStage[1]++;
            break;
          }
        } else {
          // Each case waits for a condition and then advances questStage[0] by one, so the
          // tutorial steps form a linear chain.
          switch (GameCanvas.questStage[0]) {
          case 43:
            // 向上移动至Y=-20后隐藏角色
            if (!GameCanvas.inScript)
              GameCanvas.upPressed = true;
            // The hero is hidden only after walking above y = -20, which puts it fully above the
            // top of the map.
            if (this.posY < -20) {
              GameCanvas.questStage[0]++;
              this.setActive(false);
              GameCanvas.upPressed = false;
            }
            break scriptStep;
          case 50:
            // This stage does not itself set upPressed. It stops the hero at y 208, advances the
            // stage, shows a prompt and returns, so no movement runs on that frame.
            if (this.posY < 208) {
              GameCanvas.upPressed = false;
              GameCanvas.questStage[0]++;
              GameCanvas.showMessage("\u63095\u952e\u666e\u901a\u653b\u51fb");
              return;
            }
            break scriptStep;
          case 52:
            // Only the fire key advances this step and starts an attack. Any other held key just
            // shows a message and leaves the stage unchanged.
            if (GameCanvas.firePressed) {
              GameCanvas.clearMessages();
              GameCanvas.questStage[0]++;
              this.setState((byte)1);
            } else if (GameCanvas.keyHeld) {
              GameCanvas.showMessage("\u64cd\u4f5c\u9519\u8bef");
            }
            break scriptStep;
          case 55:
            // Fires four dragon projectiles upward, two straight and two angled with dx of -2 and
            // +2, each with the hero's attack as damage and 15 as the last argument.
            if (GameCanvas.key9) {
              GameCanvas.clearMessages();
              GameCanvas.questStage[0]++;
              // 向上发射四道飞龙
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 20, this.posY - 16,
                  0, -4, 0, this.attack, 5, 15));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 4, this.posY - 16,
                  0, -4, 0, this.attack, 5, 15));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 28, this.posY - 16,
                  -2, -4, 0, this.attack, 5, 15));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 12, this.posY - 16,
                  2, -4, 0, this.attack, 5, 15));
            } else if (GameCanvas.keyHeld) {
              GameCanvas.showMessage("\u64cd\u4f5c\u9519\u8bef");
            }
            break scriptStep;
          case 56:
            // Waits until every projectile, including those just fired, has left the projectile
            // list.
            if (projectiles.size() == 0)
              GameCanvas.questStage[0]++;
            break scriptStep;
          case 57:
            if (this.posY < 128) {
              GameCanvas.questStage[0]++;
              GameCanvas.upPressed = false;
            }
            break scriptStep;
          case 58:
            // 激活所有精灵并按类型放到画面外的指定位置
            for (int spriteIndex = 0; spriteIndex < sprites.size();
                ++spriteIndex) {
              Sprite sprite = (Sprite) sprites.elementAt(spriteIndex);
              sprite.setActive(true);
              sprite.setState((byte)0);
              switch (sprite.getTypeId()) {
              case 0:
                sprite.setPosition(96, -30);
                sprite.setAnimState(5);
                break;
              case 1:
                sprite.setPosition(128, -30);
                sprite.setAnimState(5);
                break;
              case 2:
                sprite.setPosition(64, -30);
                sprite.setAnimState(5);
                break;
              case 3:
                sprite.setPosition(160, -30);
                sprite.setAnimState(5);
                break;
              case 4:
                sprite.setPosition(96, 304);
                sprite.setAnimState(0);
                break;
              case 5:
                sprite.setPosition(128, 304);
                sprite.setAnimState(0);
                break;
              case 6:
                sprite.setPosition(256, 128);
                sprite.setAnimState(8);
                break;
              case 7:
                sprite.setPosition(-30, 128);
                sprite.setAnimState(12);
              }
            }
            GameCanvas.questStage[0]++;
            break scriptStep;
          case 60: case 61:
            // 按0键切换技能模式
            if (GameCanvas.key0) {
              GameCanvas.clearMessages();
              GameCanvas.key0 = false;
              if (GameCanvas.questStage[0] == 60)
                GameCanvas.showMessage("\u7ee7\u7eed\u63090\u952e\u5207\u6362");
              ++this.skillMode;
              GameCanvas.questStage[0]++;
            } else if (GameCanvas.keyHeld) {
              GameCanvas.showMessage("\u64cd\u4f5c\u9519\u8bef");
            }
            break scriptStep;
          case 63:
            // 练习蓄力，真气保持全满
            this.updateSkillCooldowns();
            if (this.mp < this.maxMp)
              this.mp = this.maxMp;
            break scriptStep;
          case 64:
            if (sprites.size() == 0)
              GameCanvas.questStage[0]++;
            break;
          case 65:
            break;
          case 84:
            // 自动向上移动，摄像机跟随
            GameCanvas.upPressed = true;
            GameCanvas.statusBarOnTop = false;
            GameCanvas.quickBarShown = false;
            map.setCameraPos(this.posX, this.posY - 100);
            if (this.posY < 144) {
              GameCanvas.upPressed = false;
              GameCanvas.questStage[0]++;
            }
            break scriptStep;
          // State 12 plays charge mode 2. In story mode its handler advances questStage[0] itself
          // when the animation reaches frame 14.
          case 96: case 138:
            GameCanvas.questStage[0]++;
            this.setState((byte)12);
            break scriptStep;
          case 97:
            // 等待所有精灵消失后朝上
            if (sprites.size() == 0) {
              GameCanvas.questStage[0]++;
              this.variant = 0;
            }
            break scriptStep;
          case 173:
            // 向下移动，离开地图后隐藏角色
            this.posY += 8;
            if (this.posY > map.pixelHeight()) {
              GameCanvas.questStage[0]++;
              this.setActive(false);
              return;
            }
            break scriptStep;
          case 214:
            // 朝下
            this.variant = 1;
            break scriptStep;
          case 218:
            // 向下移动
            GameCanvas.downPressed = true;
            break scriptStep;
          case 238:
            // Y>192时向右上斜向移动，之后切换到地图24
            if (this.posY > 192) {
              this.posX += 2;
              this.posY -= 3;
              this.animState = ++this.animState > 3 ? 0 : this.animState;
              return;
            }
            map.loadMap(24);
            map.focusOn(this, 7, 14);
            GameCanvas.questStage[0]++;
            break scriptStep;
          case 241:
            // 获得500银两
          {
            this.addMoney(500);
            GameCanvas.showMessage("\u83b7\u5f97\u7eb9\u94f6\u4e94\u767e\u4e24");
            GameCanvas.questStage[0]++;
          }
            break scriptStep;
          case 252:
            // 接取黑风洞任务
            GameCanvas.showMessage("\u63a5\u53d7\u65b0\u4efb\u52a1");
            this.currentQuest = null;
            // The story quest gets type 1. The pickup trigger of type 4 later checks this type to
            // choose which script entry to run.
            this.currentQuest =
                new Quest(1, "\u8ba8\u4f10\u9ed1\u98ce\u6d1e",
                    "\u524d\u5f80\u9ed1\u98ce\u6d1e\uff0c\u6551\u51fa\u6751\u6c11\u3002\u6d88\u706d\u5934\u9886\u3002");
            GameCanvas.questStage[0]++;
            break scriptStep;
          case 267:
            // 结束新游戏序列，奖励5000银两
          {
            this.currentQuest = null;
            this.addMoney(5000);
            GameCanvas.showMessage("\u83b7\u5f97\u7eb9\u94f6\u4e94\u5343\u4e24");
            GameCanvas.questStage[0]++;
            // Clearing storyMode ends the scripted branch; from the next frame update takes the
            // normal-play branch.
            GameCanvas.storyMode = false;
            break scriptStep;
          }
          default:
            break scriptStep;
          }
          // 重置技能等级：只有技能9设为1级
          for (int i = 0; i < 12; i++) {
            if (i == 9) {
              this.skills[i].setLevel(1);
            } else {
              this.skills[i].setLevel(0);
            }
          }
        }
      }
      // 新游戏脚本阶段的角色状态
      switch (this.state) {
      case 0: // 站立/移动
        if (GameCanvas.upPressed) {
          this.variant = 0;
          if (this.animState > 3)
            this.animState = 0;
          this.animState = ++this.animState > 3 ? 0 : this.animState;
          this.posY -= this.moveSpeed;
          switch (GameCanvas.questStage[0]) {
          case 50: case 57:
            // The camera scrolls up only at stages 50 and 57, when the hero is within 160 px of
            // the camera top, and never above 0.
            if (this.posY - cameraY < 160) {
              int camY = map.getCameraY() - this.moveSpeed;
              map.setCameraY(camY < 0 ? 0 : camY);
            }
          }
        } else if (GameCanvas.downPressed) {
          this.variant = 1;
          if (this.animState < 4 || this.animState > 7)
            this.animState = 4;
          this.animState = ++this.animState > 7 ? 4 : this.animState;
          this.posY += this.moveSpeed;
        } else if (GameCanvas.rightPressed) {
          this.variant = 3;
          if (this.animState < 12 || this.animState > 15)
            this.animState = 12;
          this.animState = ++this.animState > 15 ? 12 : this.animState;
          this.posX += this.moveSpeed;
        } else {
          // Standing frame is the second frame of the facing's four-frame block: up 1, down 5,
          // left 9, right 13.
          this.animState = (this.variant << 2) + 1;
        }
        break;
      case 1: // 攻击
        // setState(1) starts at variant*3, and the hit lands on the block's last frame,
        // (variant+1)*3 - 1. For variant 2 that is frames 6, 7, 8 with the hit at 8. Here frames
        // advance every update.
        if (this.animState
            == (this.variant + 1) * 3 - 1)
          this.castSkill(map, sprites, wanders);
        this.animState++;
        if (this.animState > (this.variant + 1) * 3 - 1) {
          this.setState((byte)0);
          return;
        }
        break;
      case 2: // 蓄力
        // Toggles between frames 0 and 1 on even blink phases while fire stays held; releasing
        // fire returns the hero to standing facing down.
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState = ++this.animState > 1 ? 0 : this.animState;
        }
        if (!GameCanvas.fireHeld) {
          this.variant = 1;
          this.setState((byte)0);
          return;
        }
        break;
      case 5:
        if (GameCanvas.blinkPhase % 3 == 0)
          this.animState++;
        if (this.animState > 1)
          this.setState((byte)0);
        break;
      // Frames advance on even blink phases from 0. Frame 11 fires along the even direction
      // vectors at double speed, and frame 14 fires along the odd ones and ends the step. Damage
      // is 10 + level11*(skillPower >> 2), so 10 at skill level 0.
      case 12:
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState++;
          if (this.animState > 14) {
            this.variant = 1;
            this.setState((byte)0);
            return;
          }
          if (this.animState == 11) {
            Image image = GraphicsUtil.loadImage("/hero/fire1");
            for (int i = 0; i < 4; i++) {
              projectiles.addElement(new Projectile(image,
                  this.posX - 10, this.posY - 15,
                  GameData.directionVectors[i << 1][0] << 1,
                  GameData.directionVectors[i << 1][1] << 1, 0,
                  10 + this.skills[11].getLevel() * (this.skillPower >> 2), 9, 15));
            }
            break;
          }
          if (this.animState == 14) {
            Image image = GraphicsUtil.loadImage("/hero/fire1");
            for (int i = 0; i < 4; i++) {
              projectiles.addElement(new Projectile(image,
                  this.posX - 10, this.posY - 15,
                  GameData.directionVectors[(i << 1) + 1][0],
                  GameData.directionVectors[(i << 1) + 1][1], 0,
                  10 + this.skills[11].getLevel() * (this.skillPower >> 2), 9, 15));
            }
            GameCanvas.questStage[0]++;
            this.variant = 0;
            this.setState((byte)0);
            return;
          }
        }
        break;
      }
    } else {
      // Charging and cooldowns run before key handling. A skill still on cooldown has its key flag
      // cleared there, so the checks below never see that press.
      this.updateSkillCooldowns();
      switch (this.state) {
      case 0: // 站立/移动
        // Active scripts block attacks and item use, but the movement and collision code after
        // this block still runs.
        if (!GameCanvas.inScript) {
          if (GameCanvas.firePressed) { // 普通攻击
            GameCanvas.firePressed = false;
            this.setState((byte)1);
            return;
          }
          if (GameCanvas.key7) { // 技能8
            GameCanvas.key7 = false;
            if (this.skills[8].getLevel() == 0) {
              GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
              return;
            }
            // For active skills, getUpgradeCost serves as the mp cost. The mp is only deducted
            // when enough is available, and the state change sets the cooldown.
            int activeTransition = this.skills[8].getUpgradeCost();
            if (activeTransition <= this.mp) {
              this.mp -= activeTransition;
              this.setState((byte)6);
              return;
            }
            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
          } else if (GameCanvas.key9) { // 技能9
            GameCanvas.key9 = false;
            if (this.skills[9].getLevel() == 0) {
              GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
              return;
            }
            int activeTransition = this.skills[9].getUpgradeCost();
            if (activeTransition <= this.mp) {
              this.mp -= activeTransition;
              this.setState((byte)7);
              return;
            }
            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
          } else if (GameCanvas.starPressed) { // 技能7
            GameCanvas.starPressed = false;
            if (this.skills[7].getLevel() == 0) {
              GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
              return;
            }
            int activeTransition = this.skills[7].getUpgradeCost();
            if (activeTransition <= this.mp) {
              this.thunderTimer = 15;
              this.mp -= activeTransition;
              // Both values grow with skill level; for example level 3 with skillPower 10 gives
              // 3*4 + 30 = 42 and 10 + 3*5 = 25.
              int projX = (this.skills[7].getLevel() << 2) + 30;
              int projY = 10
                  + this.skills[7].getLevel()
                      * (this.skillPower >> 1);
              // 清除已有的同类飞弹
              for (int j = 0; j < projectiles.size(); j++) {
                Projectile existing = (Projectile) projectiles
                    .elementAt(j);
                if (existing.getType() == 6) {
                  projectiles.removeElementAt(j);
                  j--;
                }
              }
              byte skillLevel;
              // Level thresholds: below 6 spawns one ball, 6..16 spawns two (last argument 0 and
              // 6), and 17 or more spawns three (0, 4 and 8).
              if ((skillLevel = this.skills[7].getLevel()) < 6) {
                // 等级低于6：一颗
                projectiles.addElement(new Projectile(
                    this.ballImage, projX, projY, 6, 0));
                return;
              }
              if (skillLevel < 17) {
                // 等级低于17：两颗
                projectiles.addElement(new Projectile(
                    this.ballImage, projX, projY, 6, 0));
                projectiles.addElement(new Projectile(
                    this.ballImage, projX, projY, 6, 6));
                return;
              }
              // 更高等级：三颗
              projectiles.addElement(new Projectile(
                  this.ballImage, projX, projY, 6, 0));
              projectiles.addElement(new Projectile(
                  this.ballImage, projX, projY, 6, 4));
              projectiles.addElement(new Projectile(
                  this.ballImage, projX, projY, 6, 8));
              return;
            }
            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
          } else if (GameCanvas.hashPressed) { // 技能6
            GameCanvas.hashPressed = false;
            if (this.skills[6].getLevel() == 0) {
              GameCanvas.showMessage("\u5c1a\u672a\u4fee\u70bc\u8be5\u6280\u80fd");
              return;
            }
            int activeTransition = this.skills[6].getUpgradeCost();
            if (activeTransition <= this.mp) {
              this.shieldTimer = 15;
              this.mp -= activeTransition;
              // The buff length grows with level; level 5 gives 200 + 10 = 210. It is counted down
              // in draw and read by castSkill for normal attacks.
              this.shieldBonusTimer = 200
                  + (this.skills[6].getLevel() << 1);
              return;
            }
            GameCanvas.showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
          } else if (GameCanvas.key1) { // 使用快捷道具槽4
            GameCanvas.key1 = false;
            if (this.equipment[4] != null) {
              this.useItem(this.equipment[4].getItemId());
              this.equipment[4]
                  .setCount(this.equipment[4].getCount() - 1);
              if (this.equipment[4].getCount() == 0) {
                this.items.removeElement(this.equipment[4]);
                this.equipment[4] = null;
              }
            } else {
              GameCanvas.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
            }
          } else if (GameCanvas.key3) { // 使用快捷道具槽3
            GameCanvas.key3 = false;
            if (this.equipment[3] != null) {
              this.useItem(this.equipment[3].getItemId());
              this.equipment[3]
                  .setCount(this.equipment[3].getCount() - 1);
              if (this.equipment[3].getCount() == 0) {
                this.items.removeElement(this.equipment[3]);
                this.equipment[3] = null;
              }
            } else {
              GameCanvas.showMessage("\u8bf7\u53ca\u65f6\u88c5\u5907\u9053\u5177");
            }
          }
        }
        // The pre-move position is stored so that restorePosition can undo this frame's move if
        // the collision cascade below finds a blocker.
        this.savePosition(); // 保存位置（碰撞时回退）
        if (GameCanvas.upPressed) { // 向上移动
          this.variant = 0;
          if (this.animState > 3)
            this.animState = 0;
          this.animState = ++this.animState > 3 ? 0 : this.animState;
          // Upward moves are clamped at y 0. The camera follows once the hero is within 160 px of
          // its top, which is half of the 320 px view.
          this.posY = this.posY - this.moveSpeed < 0 ? 0
              : this.posY - this.moveSpeed;
          if (this.posY - cameraY < 160) {
            int camY = map.getCameraY() - this.moveSpeed;
            map.setCameraY(camY < 0 ? 0 : camY);
          }
          // The quick bar shows once the hero is more than 76 px (52 + 24) above the map bottom,
          // and hides again on the way down below the same line.
          if (!GameCanvas.quickBarShown
              && this.posY < mapHeight - 52 - 24) {
            GameCanvas.quickBarShown = true;
          }
          // The status bar sits on top unless the hero is within 20 px of the map top, where it
          // would cover the hero.
          if (GameCanvas.statusBarOnTop && this.posY < 20) {
            GameCanvas.statusBarOnTop = false;
          }
        } else if (GameCanvas.downPressed) { // 向下移动
          this.variant = 1;
          if (this.animState < 4 || this.animState > 7)
            this.animState = 4;
          this.animState = ++this.animState > 7 ? 4 : this.animState;
          // Keeps posY + height + 8 within the map; for mapHeight 480 and height 24 the lowest
          // posY is 448. The camera stops at mapHeight - 320.
          this.posY = this.posY + this.moveSpeed + this.height + 8 > mapHeight
              ? mapHeight - this.height - 8
              : this.posY + this.moveSpeed;
          if (this.posY - cameraY > 160) {
            int camY = map.getCameraY() + this.moveSpeed;
            map.setCameraY(camY > mapHeight - 320
                ? mapHeight - 320
                : camY);
          }
          if (GameCanvas.quickBarShown
              && this.posY > mapHeight - 52 - 24) {
            GameCanvas.quickBarShown = false;
          }
          if (!GameCanvas.statusBarOnTop && this.posY > 20) {
            GameCanvas.statusBarOnTop = true;
          }
        } else if (GameCanvas.leftPressed) { // 向左移动
          this.variant = 2;
          if (this.animState < 8 || this.animState > 11)
            this.animState = 8;
          this.animState = ++this.animState > 11 ? 8 : this.animState;
          // Horizontal moves use the same scheme as vertical ones, with a 120 px threshold, half
          // the 240 px view. Right moves are clamped at mapWidth - width - 4.
          this.posX = this.posX - this.moveSpeed < 0 ? 0
              : this.posX - this.moveSpeed;
          if (this.posX - cameraX < 120) {
            int camX = map.getCameraX() - this.moveSpeed;
            map.setCameraX(camX < 0 ? 0 : camX);
          }
        } else if (GameCanvas.rightPressed) { // 向右移动
          this.variant = 3;
          if (this.animState < 12 || this.animState > 15)
            this.animState = 12;
          this.animState = ++this.animState > 15 ? 12 : this.animState;
          this.posX = this.posX + this.moveSpeed + this.width + 4 > mapWidth ? mapWidth - this.width - 4
              : this.posX + this.moveSpeed;
          if (this.posX - cameraX > 120) {
            int camX = map.getCameraX() + this.moveSpeed;
            map.setCameraX(camX > mapWidth - 240 ? mapWidth - 240
                : camX);
          }
        } else {
          this.animState = (this.variant << 2) + 1;
        }
        // Blockers are tested in a fixed order: other sprites, then trigger pickups, visible
        // enemies, blocking tiles, props and finally projectile2 entries. Only when none of them
        // blocks does the break further down keep the new position; every other path falls through
        // to the rollback.
        boolean collision = false;
        int spriteCount;
        if ((spriteCount = sprites.size()) > 0) {
          for (int j = 0; j < spriteCount; j++) {
            Sprite otherSprite = (Sprite) sprites.elementAt(j);
            if (this.getBox().intersects(otherSprite.getBox())) {
              collision = true;
              break;
            }
          }
        }
        if (!collision) { // 与其他角色无碰撞
          // 检测触发点碰撞
          boolean pickupCollision = false;
          int pickupCount;
          if ((pickupCount = pickups.size()) > 0) {
            for (int j = 0; j < pickupCount; j++) {
              Pickup pickup = (Pickup) pickups.elementAt(j);
              if (this.getBox().intersects(pickup.getHitBox())) {
                // During a script the trigger's action is skipped, but the pickup still counts as
                // a blocker below.
                if (!GameCanvas.inScript) {
                  // 根据触发点类型播放脚本或显示提示
                  switch (pickup.getType()) {
                  case 0:
                    this.owner.loadScript("-2.s", 0);
                    break;
                  case 1:
                    this.owner.loadScript("-2.s", 1);
                    break;
                  case 2:
                    GameCanvas.showMessage(
                        "\u5f80\u5317\u2014\u2014\u3009\u4e94\u6307\u5c71\uff1b \u4e1c\u5317\u2014\u2014\u3009\u4e94\u6307\u6751");
                    break;
                  case 3:
                    GameCanvas.showMessage(
                        "\u5317 \u4e94\u6307\u6751      \u897f \u4e94\u6307\u5c71      \u4e1c \u9ed1\u98ce\u6d1e");
                    break;
                  case 4:
                    if (this.currentQuest != null
                        && this.currentQuest.getType() == 1)
                      this.owner.loadScript("-1.s", 7);
                    else
                      this.owner.loadScript("-1.s", 9);
                    break;
                  case 5:
                    this.owner.loadScript("-1.s", 8);
                    break;
                  case 6:
                    GameCanvas.showMessage(
                        "\u4e25\u7981\u5782\u9493 \u5982\u4e0d\u542c\u529d \u4f1a\u906d\u62a5\u5e94 \u540e\u679c\u81ea\u8d1f");
                    break;
                  case 7:
                    GameCanvas.showMessage(
                        "\u4e1c\u5317 \u82b1\u679c\u5c71    \u5357   \u4e94\u6307\u6751");
                    break;
                  case 8:
                    GameCanvas.showMessage(
                        "    \u5371\u9669    \u5c71\u4e0a\u6709\u98df\u4eba\u7334\u51fa\u6ca1  \u6e38\u5ba2\u6b62\u6b65");
                    break;
                  case 9:
                    GameCanvas.showMessage(
                        "\u5317   \u82b1\u679c\u5c71   \u897f\u5357  \u4e94\u6307\u6751   \u4e1c\u5317   \u6c34\u5e18\u6d1e");
                    break;
                  case 10:
                    GameCanvas.showMessage(
                        "\u6c34\u5e18\u6d1e\u5165\u53e3");
                    break;
                  case 11:
                    this.owner.loadScript("-1.s", 10);
                    break;
                  case 12:
                    this.owner.loadScript("-1.s", 11);
                    break;
                  case 13:
                    this.owner.loadScript("-1.s", 12);
                    break;
                  case 14:
                    this.owner.loadScript("-1.s", 13);
                    break;
                  case 16:
                    GameCanvas.state = 9;
                    break;
                  case 17:
                    this.owner.loadScript("-1.s", 14);
                    break;
                  case 18:
                    this.owner.loadScript("-1.s", 15);
                    break;
                  case 19:
                    this.owner.loadScript("-1.s", 16);
                    break;
                  case 20:
                    GameCanvas.showMessage(
                        "\u3000\u3000\u3000\u3000\u5371\u9669\u3000\u3000\u3000\u3000\u3000\u6ee1\u5341\u7ea7\u8005\u65b9\u53ef\u5165\u5185");
                    break;
                  case 21:
                    GameCanvas.showMessage(
                        "\u3000\u3000\u3000\u9ed1\u98ce\u6d1e\u53e3\u3000\u3000\u3000");
                    break;
                  case 32: // 领取/提交击杀任务
                    // Five completed quests exhaust the giver. With no active kill quest, state 11
                    // lets the player accept one; fewer than 20 kills cannot be handed in.
                    if (this.questsDone > 4) {
                      GameCanvas.showMessage(
                          "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1\u4e86");
                    } else if (this.questKills < 0) {
                      GameCanvas.state = 11;
                    } else if (this.questKills < 20) {
                      GameCanvas.showMessage(
                          "\u5c1a\u672a\u5b8c\u6210\u4efb\u52a1");
                    } else {
                      // 完成任务，领取奖励
                      GameCanvas.showMessage(
                          "\u83b7\u5f97\u5956\u52b1");
                      // The reward grows with completed quests: the first pays 500 and the fifth
                      // pays 2500. The quest at index 0 is then dropped.
                      this.addMoney(500 + this.questsDone * 500);
                      this.questsDone++;
                      this.questKills = -1;
                      this.quests.removeElementAt(0);
                    }
                    break;
                  }
                }
                pickupCollision = true;
                break;
              }
            }
          }
          boolean enemyCollision = false;
          int enemyCount;
          // Invisible enemies are skipped. Touching a visible one blocks the move and may start a
          // script or a scene depending on its type id.
          if (!pickupCollision && (enemyCount = enemies.size()) > 0) {
            for (int j = 0; j < enemyCount; j++) {
              Enemy otherEnemy = (Enemy) enemies.elementAt(j);
              if (!otherEnemy.isVisible())
                continue;
              if (this.getBox().intersects(otherEnemy.getBox())) {
                switch (otherEnemy.getTypeId()) {
                case -6: case -5:
                  this.owner.loadScript("-1.s", 3);
                  break;
                case 9:
                  this.owner.loadScript("-1.s", 5);
                  break;
                case 15:
                  GameCanvas.enterScene(14);
                  // The enemy is put back at its saved position, presumably so it no longer
                  // overlaps the hero when the scene returns.
                  otherEnemy.restorePosition();
                  break;
                }
                enemyCollision = true;
                break;
              }
            }
          }
          if (!pickupCollision && !enemyCollision
              && !this.getBox().overlapsTiles(tileMap)) {
            boolean propCollision = false;
            int propCount;
            if ((propCount = props.size()) > 0) {
              for (int j = 0; j < propCount; j++) {
                Prop prop = (Prop) props.elementAt(j);
                if (this.getBox().intersects(prop.getLabel())) {
                  propCollision = true;
                  break;
                }
              }
            }
            if (!propCollision) {
              boolean skillEffectCollision = false;
              int skillEffectCount;
              // The first intersecting projectile2 ends the scan. It blocks only when its type
              // equals the current map id. A live one is then killed, and when its life counter is
              // 8 it also grants item 8 with a count of 3.
              if ((skillEffectCount = projectiles2.size()) > 0) {
                for (int j = 0; j < skillEffectCount; j++) {
                  Projectile2 projectile2 = (Projectile2) projectiles2
                      .elementAt(j);
                  if (this.getBox()
                      .intersects(projectile2.getHitBox())) {
                    if (projectile2.getType() == map.getMapId()) {
                      if (!projectile2.isDead()) {
                        switch (projectile2.getLifeCounter()) {
                        case 8:
                          this.addEquipment(
                              new Equipment(8), 3);
                          GameCanvas.showMessage(
                              "\u83b7\u5f97\u82b1\u9732\u6c34");
                          break;
                        }
                        projectile2.kill(true);
                      }
                      skillEffectCollision = true;
                    }
                    break;
                  }
                }
              }
              if (!skillEffectCollision) {
                // This break leaves the state switch and keeps the moved position, because no test
                // in the cascade found a blocker.
                break; // 无任何碰撞，保留新位置
              }
            }
          }
        }
        // 发生碰撞时回退位置
        switch (this.variant) {
        case 0: case 1:
          if (cameraY == 0 || cameraY == mapHeight - 320) {
            this.restorePosition();
          } else {
            map.restoreCamera();
            this.restorePosition();
          }
          break;
        case 2: case 3:
          if (cameraX == 0 || cameraX == mapWidth - 240) {
            this.restorePosition();
          } else {
            map.restoreCamera();
            this.restorePosition();
          }
          break;
        }
        break;
      case 1: // 攻击
        // In normal play attack frames advance only on every third blink phase, and the hit is
        // dealt when the frame count reaches the block's last frame.
        if (GameCanvas.blinkPhase % 3 == 0) {
          this.animState++;
          if (this.animState
              == (this.variant + 1) * 3 - 1)
            this.castSkill(map, sprites, wanders);
          if (this.animState > (this.variant + 1) * 3 - 1) {
            this.setState((byte)0);
            return;
          }
        }
        break;
      case 2: // 蓄力
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState = ++this.animState > 1 ? 0 : this.animState;
        }
        if (!GameCanvas.fireHeld) {
          this.variant = 1;
          this.setState((byte)0);
          return;
        }
        break;
      case 3:
        // 受击硬直结束后恢复站立
        this.recoilTimer--;
        if (this.recoilTimer == 0)
          this.setState((byte)0);
        break;
      case 5:
        if (GameCanvas.blinkPhase % 2 == 0)
          this.animState++;
        if (this.animState > 1) {
          this.setState((byte)0);
          return;
        }
        break;
      // castSkill runs on every update while the frame runs from variant<<3 to (variant<<3) + 2 +
      // level/19. Facing down at level 20 gives frames 8..11, which means four damage passes.
      case 6:
        // 技能8：每帧判定伤害
        this.castSkill(map, sprites, wanders);
        this.animState++;
        if (this.animState
            > (this.variant << 3) + 2 + this.skills[8].getLevel() / 19)
          this.setState((byte)0);
        break;
      case 7: {
        // 技能9：按等级和朝向发射飞龙
        int length = (this.skills[11].getLevel() << 1) + 15;
        byte skillLevel;
        // Below level 18 the skill uses the plain dragon image. From 18 on it uses a recoloured
        // copy and doubles the damage. Either way projectiles spawn only on the facing block's
        // last frame, variant*3 + 2.
        if ((skillLevel = this.skills[9].getLevel()) < 18) {
          if (this.animState == this.variant * 3 + 2) {
            // With skillPower 10, skillPower >> 3 is 1, so level 5 deals 10 + 5 = 15 per dragon.
            int damage = 10
                + this.skills[9].getLevel()
                    * (this.skillPower >> 3);
            switch (this.variant) {
            case 0:
              // 向上两道
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 20, this.posY - 16,
                  0, -4, 0, damage, 5, length));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 4, this.posY - 16,
                  0, -4, 0, damage, 5, length));
              break;
            case 1:
              // 向下两道
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 20, this.posY + 24,
                  0, 4, 0, damage, 5, length));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 4, this.posY + 24,
                  0, 4, 0, damage, 5, length));
              break;
            case 2:
              // 向左两道
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 24, this.posY - 12,
                  -4, 0, 0, damage, 5, length));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX - 24, this.posY + 12,
                  -4, 0, 0, damage, 5, length));
              break;
            case 3:
              // 向右两道
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 16, this.posY - 12,
                  4, 0, 0, damage, 5, length));
              projectiles.addElement(new Projectile(
                  this.dragonImage, this.posX + 16, this.posY + 12,
                  4, 0, 0, damage, 5, length));
              break;
            }
          }
        } else if (this.animState == this.variant * 3 + 2) {
          // 等级18以上：换色图像，伤害加倍
          int damage = 10
              + this.skills[9].getLevel()
                  * (this.skillPower >> 3);
          Image image = GraphicsUtil
              .recolorImage(
                  this.dragonImage,
                  GameData.recolorParams[0],
                  GameData.recolorParams[1]);
          switch (this.variant) {
          case 0:
            projectiles.addElement(
                new Projectile(image,
                    this.posX - 20, this.posY - 16, 0, -4, 0,
                    damage << 1, 5, length));
            projectiles.addElement(
                new Projectile(image,
                    this.posX + 4, this.posY - 16, 0, -4, 0,
                    damage << 1, 5, length));
            break;
          case 1:
            projectiles.addElement(
                new Projectile(image,
                    this.posX - 20, this.posY + 24, 0, 4, 0,
                    damage << 1, 5, length));
            projectiles.addElement(
                new Projectile(image,
                    this.posX + 4, this.posY + 24, 0, 4, 0,
                    damage << 1, 5, length));
            break;
          case 2:
            projectiles.addElement(
                new Projectile(image,
                    this.posX - 24, this.posY - 12, -4, 0, 0,
                    damage << 1, 5, length));
            projectiles.addElement(
                new Projectile(image,
                    this.posX - 24, this.posY + 12, -4, 0, 0,
                    damage << 1, 5, length));
            break;
          case 3:
            projectiles.addElement(
                new Projectile(image,
                    this.posX + 16, this.posY - 12, 4, 0, 0,
                    damage << 1, 5, length));
            projectiles.addElement(
                new Projectile(image,
                    this.posX + 16, this.posY + 12, 4, 0, 0,
                    damage << 1, 5, length));
            break;
          }
        }
        // Above level 6 two angled dragons are added. They always use the plain image and
        // undoubled damage, even when the main pair is recoloured.
        if (skillLevel > 6
            && this.animState == this.variant * 3 + 2) {
          // 等级大于6时追加两道斜向飞龙
          int damage = 10
              + this.skills[9].getLevel()
                  * (this.skillPower >> 3);
          switch (this.variant) {
          case 0:
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX - 28, this.posY - 16,
                -2, -4, 0, damage, 5, length));
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX + 12, this.posY - 16,
                2, -4, 0, damage, 5, length));
            break;
          case 1:
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX - 28, this.posY + 24,
                -2, 4, 0, damage, 5, length));
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX + 12, this.posY + 24,
                2, 4, 0, damage, 5, length));
            break;
          case 2:
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX - 24, this.posY - 20,
                -4, -2, 0, damage, 5, length));
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX - 24, this.posY + 20,
                -4, 2, 0, damage, 5, length));
            break;
          case 3:
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX + 16, this.posY - 20,
                4, -2, 0, damage, 5, length));
            projectiles.addElement(new Projectile(
                this.dragonImage, this.posX + 16, this.posY + 20,
                4, 2, 0, damage, 5, length));
            break;
          }
        }
        // Entered at variant*3, the state lasts three updates; for example facing down it runs
        // frames 3, 4, 5 with the volley at 5.
        this.animState++;
        if (this.animState > this.variant * 3 + 2)
          this.setState((byte)0);
        break;
      }
      case 10: // 蓄力技能（模式0）
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState++;
          if (this.animState > 14) {
            this.variant = 1;
            // castSkill reads this.state to choose the full-screen hit, so it must run before
            // setState(0) changes the state.
            this.castSkill(map, sprites, wanders);
            this.setState((byte)0);
            return;
          }
          switch (this.animState) {
          // Frames 10, 11 and 12 each drop five ice projectiles: x is a random offset from cameraX
          // + 5 up to a 220 bound, and y is a random offset above the camera top.
          case 10: case 11: case 12:
            // 第10-12帧各在画面内随机位置放5个冰弹
            Image image = GraphicsUtil
                .loadImage("/hero/ice");
            for (int projectileIndex = 0; projectileIndex < 5; ++projectileIndex) {
              projectiles.addElement(new Projectile(image, cameraX + 5
                      + GraphicsUtil.randomInt(220, true),
                  cameraY - GraphicsUtil.randomInt(320, true),
                  7));
            }
          }
        }
        break;
      case 11: // 蓄力技能（模式1）
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState++;
          if (this.animState > 14) {
            this.variant = 1;
            this.castSkill(map, sprites, wanders);
            this.setState((byte)0);
            return;
          }
          // The twelve fire projectiles carry 0 damage and are spread three per screen quarter;
          // the damage itself comes from castSkill once the animation ends.
          if (this.animState == 13) {
            // 画面四块区域各放3个火焰
            Image image = GraphicsUtil
                .loadImage("/hero/fire1");
            // 左上
            for (int i = 0; i < 3; i++) {
              projectiles.addElement(new Projectile(image,
                  cameraX + GraphicsUtil.randomInt(80, true),
                  cameraY + GraphicsUtil.randomInt(100, true),
                  0, 0, 0, 0, 8,
                  20));
            }
            // 右上
            for (int i = 0; i < 3; i++) {
              projectiles.addElement(new Projectile(image,
                  cameraX + 120
                      + GraphicsUtil.randomInt(80, true),
                  cameraY + GraphicsUtil.randomInt(100, true),
                  0, 0, 0, 0, 8,
                  20));
            }
            // 左下
            for (int i = 0; i < 3; i++) {
              projectiles.addElement(new Projectile(image,
                  cameraX
                      + GraphicsUtil.randomInt(80, true),
                  cameraY + 160 - 30
                      + GraphicsUtil.randomInt(160, true),
                  0, 0, 0, 0, 8,
                  20));
            }
            // 右下
            for (int i = 0; i < 3; i++) {
              projectiles.addElement(new Projectile(image,
                  cameraX + 120
                      + GraphicsUtil.randomInt(80, true),
                  cameraY + 160 - 30
                      + GraphicsUtil.randomInt(160, true),
                  0, 0, 0, 0, 8,
                  20));
            }
          }
        }
        break;
      // Unlike modes 0 and 1 this mode never calls castSkill; its damage rides on the projectiles.
      // Their length here is level + 15, not the doubled value used by state 7.
      case 12: // 蓄力技能（模式2），第11/14帧向四周发射火焰
        if (GameCanvas.blinkPhase % 2 == 0) {
          this.animState++;
          if (this.animState > 14) {
            this.variant = 1;
            this.setState((byte)0);
            return;
          }
          int length = this.skills[11].getLevel() + 15;
          if (this.animState == 11) {
            int damage = 10
                + this.skills[11].getLevel()
                    * (this.skillPower >> 2);
            Image image = GraphicsUtil
                .loadImage("/hero/fire1");
            for (int j1 = 0; j1 < 4; j1++)
              projectiles.addElement(new Projectile(image,
                  this.posX - 10, this.posY - 15,
                  GameData.directionVectors[j1 << 1][0] << 1,
                  GameData.directionVectors[j1 << 1][1] << 1, 0, damage, 9, length));
          } else if (this.animState == 14) {
            int damage = 10
                + this.skills[11].getLevel()
                    * (this.skillPower >> 2);
            Image image = GraphicsUtil.loadImage("/hero/fire1");
            for (int i = 0; i < 4; i++)
              projectiles.addElement(new Projectile(image,
                  this.posX - 10, this.posY - 15,
                  GameData.directionVectors[(i << 1) + 1][0],
                  GameData.directionVectors[(i << 1) + 1][1], 0, damage, 9, length));
          }
        }
        break;
      }
    }
    // Paths that return early skip this block, so the stun timer only decreases on frames that
    // reach the end. moveSpeed resets only once the timer is already zero.
    int state2 = this.getStunTimer();
    if (state2 > 0) {
      state2--;
      this.setStunTimer(state2);
      return;
    }
    this.moveSpeed = 4; // 计时结束后恢复默认速度
  }

  // 蓄力技能处理（按住蓄力，满后施放）及各技能冷却递减
  private void updateSkillCooldowns() {
    if (GameCanvas.fireHeld && !GameCanvas.inScript) {
      // 当前模式对应的技能未修炼时不蓄力
      switch (this.skillMode) {
      case 0:
        if (this.skills[4].getLevel() == 0)
          return;
        break;
      case 1:
        if (this.skills[5].getLevel() == 0)
          return;
        break;
      case 2:
        if (this.skills[11].getLevel() == 0)
          return;
        break;
      }
      this.chargeTime++;
      // With skill 2 learned, every third blink phase adds an extra count, so the charge
      // thresholds are reached sooner.
      if (this.skills[2].getLevel() > 0
          && GameCanvas.blinkPhase % 3 == 0)
        this.chargeTime++; // 技能2已修炼时蓄力加速
      // The state-2 check makes the mp payment happen once per charge. Without enough mp the
      // charge is cancelled and fire is treated as released.
      if (this.chargeTime > 10
          && this.state != 2) {
        int cost;
        switch (this.skillMode) {
        case 0:
          cost = this.skills[4].getUpgradeCost();
          if (this.mp < cost) {
            GameCanvas.showMessage(
                "\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
            this.chargeTime = 0;
            GameCanvas.fireHeld = false;
            return;
          }
          this.mp -= cost;
          break;
        case 1:
          cost = this.skills[5].getUpgradeCost();
          if (this.mp < cost) {
            GameCanvas.showMessage(
                "\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
            this.chargeTime = 0;
            GameCanvas.fireHeld = false;
            return;
          }
          this.mp -= cost;
          break;
        case 2:
          cost = this.skills[11].getUpgradeCost();
          if (this.mp < cost) {
            GameCanvas.showMessage(
                "\u6ca1\u6709\u8db3\u591f\u7684\u771f\u6c14\uff01");
            this.chargeTime = 0;
            GameCanvas.fireHeld = false;
            return;
          }
          this.mp -= cost;
          break;
        }
        this.setState((byte)2); // 进入蓄力状态
      }
      // Past 20 the charge resets and enters state 10, 11 or 12. Letting go earlier sends state 2
      // back to standing in update, and the else branch then zeroes the count.
      if (this.chargeTime > 20) {
        this.chargeTime = 0;
        GameCanvas.fireHeld = false;
        switch (this.skillMode) {
        case 0:
          this.setState((byte)10);
          return;
        case 1:
          this.setState((byte)11);
          return;
        case 2:
          this.setState((byte)12);
          return;
        }
      }
    } else {
      this.chargeTime = 0;
    }
    // Each timer drops by one per call, plus one more on every third blink phase when skill 3 is
    // learned. A press of the matching key during cooldown shows a message and is consumed.
    if (this.fireTimer > 0) { // 技能8冷却中
      if (GameCanvas.key7)
        GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
      this.fireTimer--;
      if (this.fireTimer > 0 && this.skills[3].getLevel() > 0
          && GameCanvas.blinkPhase % 3 == 0) {
        this.fireTimer--; // 技能3已修炼时冷却加快
      }
      GameCanvas.key7 = false;
    }
    if (this.iceTimer > 0) {
      if (GameCanvas.key9)
        GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
      this.iceTimer--;
      if (this.iceTimer > 0 && this.skills[3].getLevel() > 0
          && GameCanvas.blinkPhase % 3 == 0) {
        this.iceTimer--;
      }
      GameCanvas.key9 = false;
    }
    if (this.thunderTimer > 0) {
      if (GameCanvas.starPressed)
        GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
      this.thunderTimer--;
      if (this.thunderTimer > 0 && this.skills[3].getLevel() > 0
          && GameCanvas.blinkPhase % 3 == 0) {
        this.thunderTimer--;
      }
      GameCanvas.starPressed = false;
    }
    if (this.shieldTimer > 0) {
      if (GameCanvas.hashPressed)
        GameCanvas.showMessage("\u8fd8\u6ca1\u6709\u51c6\u5907\u597d\uff01");
      this.shieldTimer--;
      if (this.shieldTimer > 0 && this.skills[3].getLevel() > 0
          && GameCanvas.blinkPhase % 3 == 0) {
        this.shieldTimer--;
      }
      GameCanvas.hashPressed = false;
    }
  }

  // 根据当前状态计算伤害，并对判定框内的目标造成伤害
  private void castSkill(GameMap map, Vector others, Vector wanders) {
    byte skillLevel = 0;
    int k = others.size();
    Box skillWindow = null;
    int damage;
    if (GameCanvas.storyMode) {
      // In story mode every hit uses a fixed 1000 base, so tutorial enemies go down regardless of
      // stats.
      damage = 1000; // 新游戏固定伤害
    } else {
      damage = this.attack;
    }
    switch (this.state) {
    case 1: // 普通攻击：技能6增益期间伤害增加 等级*伤害/4
      // The normal-attack box is 32 wide with a reach of 32 plus 8 per level of skill 10.
      skillWindow = this.getSkillBox(
          32, 32 + (this.skills[10].getLevel() << 3));
      if (this.shieldBonusTimer > 0)
        damage += this.skills[6].getLevel() * damage >> 2;
      break;
    case 6: // 技能8：伤害 = 等级 * skillPower
      skillLevel = this.skills[8].getLevel();
      // Reach grows 12 px per level and damage is skillPower * level; skillPower 10 at level 3
      // gives 30 damage with a reach of 68.
      skillWindow = this.getSkillBox(24, 32 + (skillLevel * 12));
      damage = this.skillPower * skillLevel;
      break;
    case 10: // 全屏判定（tag=-2）
      skillLevel = this.skills[4].getLevel();
      // The full-screen modes reuse screenBox placed at the camera. Its tag selects which timer is
      // applied after the hit, and the tag stays on screenBox between casts.
      this.screenBox.setX(map.getCameraX());
      this.screenBox.setY(map.getCameraY());
      skillWindow = this.screenBox;
      skillWindow.setTag(-2);
      damage = this.skillPower * skillLevel;
      break;
    case 11: // 全屏判定（tag=-3）
      skillLevel = this.skills[5].getLevel();
      this.screenBox.setX(map.getCameraX());
      this.screenBox.setY(map.getCameraY());
      skillWindow = this.screenBox;
      skillWindow.setTag(-3);
      damage = this.skillPower * skillLevel;
      break;
    }
    // The random extra is bounded by damage >> 2 and rolled once, so every target hit by this cast
    // takes the same amount; a base of 120 allows up to 30 extra.
    int finalDamage = damage + GraphicsUtil.randomInt(damage >> 2, false); // 伤害浮动
    if (k > 0) {
      for (int spriteIndex = 0; spriteIndex < k; spriteIndex++) {
        Sprite sprite = (Sprite) others.elementAt(spriteIndex);
        // Targets in state 4 are skipped. Every hit target is put in state 3 and told to start
        // attacking before it takes the damage.
        if (skillWindow.intersects(sprite.getBox())
            && sprite.getState() != 4) {
          // 类型7在状态0时无敌（新游戏阶段除外）
          if (!GameCanvas.storyMode
              && sprite.getTypeId() == 7
              && sprite.getState() == 0) {
            GameCanvas.showMessage("\u5bf9\u65b9\u4e3a\u65e0\u654c\u72b6\u6001");
          } else {
            switch (skillWindow.getTag()) {
            case -3: // 附加计时 (等级+20)*4
              sprite.setState((byte)3);
              sprite.startAttack();
              sprite.takeDamage(this, finalDamage);
              // + binds before <<, so the timer is (level + 20) * 4; level 3 gives 92. Tag -3 sets
              // the hurt timer and tag -2 the stun timer.
              sprite.setHurtTimer(skillLevel + 20 << 2);
              break;
            case -2: // 附加计时 (等级+20)*4
              sprite.setState((byte)3);
              sprite.startAttack();
              sprite.takeDamage(this, finalDamage);
              sprite.setStunTimer(skillLevel + 20 << 2);
              break;
            default:
              sprite.setState((byte)3);
              sprite.startAttack();
              sprite.takeDamage(this, finalDamage);
            }
          }
        }
      }
    }
    int k2;
    // Wanderers receive the same hits, but without the type-7 immunity check.
    if ((k2 = wanders.size()) > 0) {
      for (int spriteIndex = 0; spriteIndex < k2; spriteIndex++) {
        Sprite sprite = (Wanderer) wanders
            .elementAt(spriteIndex);
        if (skillWindow.intersects(sprite.getBox())
            && sprite.getState() != 4) {
          switch (skillWindow.getTag()) {
          case -3:
            sprite.setState((byte)3);
            sprite.startAttack();
            sprite.takeDamage(this, finalDamage);
            sprite.setHurtTimer(skillLevel + 20 << 2);
            break;
          case -2:
            sprite.setState((byte)3);
            sprite.startAttack();
            sprite.takeDamage(this, finalDamage);
            sprite.setStunTimer(skillLevel + 20 << 2);
            break;
          default:
            sprite.setState((byte)3);
            sprite.startAttack();
            sprite.takeDamage(this, finalDamage);
          }
        }
      }
      return;
    }
  }

  // 根据朝向更新技能判定框（facingBox）
  private Box getSkillBox(int width, int height) {
    // width runs across the facing and height along it, so left and right swap them. Up ends at
    // posY, down starts 24 px below it, left ends at posX and right starts 16 px past it. The
    // single facingBox instance is reused.
    switch (this.variant) {
    case 0:
      this.facingBox.setX(this.posX - 4);
      this.facingBox.setY(this.posY - height);
      this.facingBox.setHeight(height);
      this.facingBox.setWidth(width);
      break;
    case 1:
      this.facingBox.setX(this.posX - 4);
      this.facingBox.setY(this.posY + 24);
      this.facingBox.setHeight(height);
      this.facingBox.setWidth(width);
      break;
    case 2:
      this.facingBox.setX(this.posX - height);
      this.facingBox.setY(this.posY - 4);
      this.facingBox.setHeight(width);
      this.facingBox.setWidth(height);
      break;
    case 3:
      this.facingBox.setX(this.posX + 16);
      this.facingBox.setY(this.posY - 4);
      this.facingBox.setHeight(width);
      this.facingBox.setWidth(height);
      break;
    }
    return this.facingBox;
  }

  // 绘制左右对称的选择光标
  public static void drawCursor(Graphics g, Image arrow, Image frame, int x, int y, int offset) {
    // The arrow is drawn at x + offset and again rotated 180 degrees at x + 21 - offset, so the
    // pair stays symmetric about the frame; changing offset moves the two arrows in opposite
    // directions.
    g.drawImage(frame, x + 3, y - 5, 0);
    g.drawImage(arrow, x + offset, y, 0);
    g.drawRegion(arrow, 0, 0, 8, 11, 3, x + 21 - offset, y, 0);
  }

  // 技能界面中既移动过光标又按过确认时返回false
  public final boolean skillMenuUntried() {
    // Stays true until the player has both moved the skill cursor and pressed confirm at least
    // once.
    return !(this.skillCursorMoved && this.skillConfirmed);
  }

  // 物品栏中既移动过光标又按过确认时返回false
  public final boolean itemMenuUntried() {
    return !(this.itemCursorMoved && this.itemConfirmed);
  }

  // 技能界面输入：确认键升级技能，方向键移动光标
  public final void upgradeSkill() {
    if (GameCanvas.firePressed) {
      this.skillConfirmed = true;
      int cost = this.skills[this.selectedSkill].getCost();
      // Upgrading needs enough of the row's material (skills 0..3 use material 0, 4..7 material 1,
      // 8..11 material 2) and a level below the maximum.
      if (this.materials[this.selectedSkill >> 2] >= cost
          && this.skills[this.selectedSkill].getLevel()
              < this.skills[this.selectedSkill].getMaxLevel()) {
        // 技能4/7/11首次修炼时转到专门场景
        switch (this.selectedSkill) {
        // The first level of skills 4, 7 and 11 is not bought here; scene 10 is entered instead
        // and no material is spent.
        case 4: case 7: case 11:
          if (this.skills[this.selectedSkill].getLevel() == 0) {
            GameCanvas.enterScene(10);
            GameCanvas.clearKeys();
            return;
          }
        }
        this.materials[this.selectedSkill >> 2] -= cost;
        this.skills[this.selectedSkill].setLevel(
            this.skills[this.selectedSkill].getLevel() + 1);
        GameCanvas.showMessage("\u5347\u7ea7\u6210\u529f");
      } else if (this.skills[this.selectedSkill].getLevel()
          == this.skills[this.selectedSkill].getMaxLevel()) {
        GameCanvas.showMessage("\u6280\u80fd\u6ee1\u7ea7");
      } else {
        // When materials are short, the row picks which of scenes 15, 16 or 17 opens.
        switch (this.selectedSkill >> 2) {
        case 0:
          GameCanvas.enterScene(15);
          break;
        case 1:
          GameCanvas.enterScene(16);
          break;
        case 2:
          GameCanvas.enterScene(17);
          break;
        }
      }
    } else if (GameCanvas.upPressed) {
      GraphicsUtil.resetScroll();
      this.skillCursorMoved = true;
      // Up and down wrap across the three rows; for example up from 1 goes to 9, and down from 9
      // goes back to 1.
      this.selectedSkill =
          -4 + this.selectedSkill < 0
              ? this.selectedSkill + 8 : this.selectedSkill - 4;
    } else if (GameCanvas.downPressed) {
      GraphicsUtil.resetScroll();
      this.skillCursorMoved = true;
      this.selectedSkill =
          4 + this.selectedSkill > 11
              ? this.selectedSkill - 8 : this.selectedSkill + 4;
    } else if (GameCanvas.leftPressed) {
      GraphicsUtil.resetScroll();
      this.skillCursorMoved = true;
      // Left and right wrap within a row: left from 4 gives 3, which is in the previous row, so 4
      // is added to land on 7; right from 3 gives 4, and subtracting 4 wraps to 0.
      this.selectedSkill--;
      if ((this.selectedSkill + 1) % 4 == 0)
        this.selectedSkill += 4;
    } else if (GameCanvas.rightPressed) {
      GraphicsUtil.resetScroll();
      this.skillCursorMoved = true;
      this.selectedSkill++;
      if (this.selectedSkill % 4 == 0)
        this.selectedSkill -= 4;
    }
    // Keys are cleared every call, so each press performs at most one action.
    GameCanvas.clearKeys();
  }

  // 渲染任务界面：显示任务图标、详情和子菜单
  public final void drawQuests(Graphics g, Image icons, Image arrow, Image frame, byte offset) {
    int questCount = this.quests.size();
    if (this.currentQuest == null && questCount == 0) {
      GraphicsUtil.drawWrappedText(g, "\u6ca1\u6709\u4efb\u52a1\u53ef\u505a", 38, 184);
      return;
    }
    if (this.currentQuest != null) {
      // The story quest icon sits at x 47 and the list icons at 66 + 19*i, which lines up with the
      // cursor x of 58 + 19*selectedQuest: index -1 is the story quest and index 0 the first list
      // quest.
      GraphicsUtil.drawImageClipped(g, icons, 47, 116, 0, 0, 14, 12); // 剧情任务图标
    }
    // 绘制已接任务图标
    for (int qi = 0; qi < questCount; qi++) {
      GraphicsUtil.drawImageClipped(g, icons, 34 + qi * 19 + 32, 116, 14, 0, 14, 12);
    }
    // A negative selection draws the story quest; otherwise the selected list quest is drawn
    // together with its kill count, or a completion label once 20 kills are reached.
    if (this.selectedQuest < 0) {
      this.currentQuest.draw(g); // 绘制剧情任务详情
    } else {
      ((Quest) this.quests.elementAt(this.selectedQuest)).draw(g);
      if (this.questKills < 20) {
        GraphicsUtil.drawWrappedText(g,
            new StringBuffer("\u6740\u602a\uff1a").append(this.questKills).toString(), 8, 234);
      } else {
        GraphicsUtil.drawWrappedText(g, "\u5b8c\u6210", 8, 239);
      }
    }
    if (!this.itemSubMenu) {
      Hero.drawCursor(g, arrow, frame, this.selectedQuest * 19 + 26 + 32, 116, offset);
    } else {
      // The Back button is always shown, and the Abandon button only for list quests. The arrows
      // sit at y 159 + 30*itemCursor, matching the buttons at 151 and 181.
      int frameH = GameData.fontHeight + 10;
      Hero.drawCursor(g, arrow, frame, this.selectedQuest * 19 + 26 + 32, 116, 3);
      GraphicsUtil.drawFrame(g, 42, 151, 70, frameH);
      GraphicsUtil.drawOutlinedString(g, "\u8fd4\u3000\u56de",
          10 + (70 - GameData.cjkCharWidth * 3 >> 1) + 32, 156, 6316128, 16768815, 0);
      if (this.selectedQuest > -1) {
        GraphicsUtil.drawFrame(g, 42, 181, 70, frameH);
        GraphicsUtil.drawOutlinedString(g, "\u653e\u5f03\u4efb\u52a1",
            10 + (70 - (GameData.cjkCharWidth << 2) >> 1) + 32, 186, 6316128, 16768815, 0);
      }
      g.drawImage(arrow, offset + 8 + 32, 159 + this.itemCursor * 30, 0);
      g.drawRegion(arrow, 0, 0, 8, 11, 2,
          75 - offset + 32, 159 + this.itemCursor * 30, 0);
    }
    if (this.confirmDialog) {
      drawConfirmDialog(g, arrow, false);
    }
  }

  // 绘制确认对话框（isSell区分卖出与放弃）
  private void drawConfirmDialog(Graphics g, Image arrow, boolean isSell) {
    // The prompt text depends on isSell. The arrow moves 20 px per confirmCursor step, between the
    // two answer rows.
    GraphicsUtil.drawFrame(g, 2, 160, 236, 156);
    if (isSell) {
      GraphicsUtil.drawWrappedText(g, "\u786e\u8ba4\u5356\u51fa\uff1f", 5, 170);
    } else {
      GraphicsUtil.drawWrappedText(g, "\u786e\u8ba4\u653e\u5f03\uff1f", 5, 170);
    }
    GraphicsUtil.drawWrappedText(g, "\u662f", 1, 190);
    GraphicsUtil.drawWrappedText(g, "\u5426", 1, 210);
    g.drawImage(arrow, 100, 193 + (this.confirmCursor * 20), 0);
  }

  // 重置所有菜单状态
  public final void resetMenu() {
    this.itemSubMenu = false;
    this.confirmDialog = false;
    this.itemCursor = 0;
    this.confirmCursor = 0;
  }

  // 任务界面输入（左右切换任务，确认键打开子菜单）
  public final void updateMenu() {
    int questCount;
    // With neither a story quest nor list quests there is nothing to select, and keys are left
    // uncleared.
    if ((questCount = this.quests.size()) == 0
        && this.currentQuest == null)
      return; // 没有任务可选
    if (!this.confirmDialog) {
      if (!this.itemSubMenu) {
        // Without a story quest the cursor wraps over 0..count-1. With one it wraps over
        // -1..count-1, so with one list quest it alternates between -1 and 0.
        if (this.currentQuest == null) {
          // 无剧情任务，仅在任务列表中切换
          if (GameCanvas.leftPressed) {
            this.selectedQuest--;
            this.selectedQuest =
                this.selectedQuest < 0
                    ? questCount - 1 : this.selectedQuest;
          } else if (GameCanvas.rightPressed) {
            this.selectedQuest++;
            this.selectedQuest =
                this.selectedQuest > questCount - 1
                    ? 0 : this.selectedQuest;
          } else if (GameCanvas.firePressed) {
            this.itemSubMenu = true;
          }
        } else if (GameCanvas.leftPressed) {
          this.selectedQuest--;
          this.selectedQuest =
              this.selectedQuest < -1
                  ? questCount - 1 : this.selectedQuest;
        } else if (GameCanvas.rightPressed) {
          this.selectedQuest++;
          this.selectedQuest =
              this.selectedQuest > questCount - 1
                  ? -1 : this.selectedQuest;
        } else if (GameCanvas.firePressed) {
          this.itemSubMenu = true;
        }
      } else {
        switch (this.selectedQuest) {
        // The story quest's submenu has only Back, so fire simply closes it.
        case -1: // 剧情任务只能返回
          if (GameCanvas.firePressed) {
            this.itemSubMenu = false;
          }
          break;
        default:
          if (GameCanvas.upPressed) {
            this.itemCursor--;
            if (this.itemCursor < 0)
              this.itemCursor = 1;
          } else if (GameCanvas.downPressed) {
            this.itemCursor++;
            if (this.itemCursor > 1)
              this.itemCursor = 0;
          } else if (GameCanvas.firePressed) {
            // Cursor 0 is Back and resets every menu flag; cursor 1 asks for confirmation before
            // abandoning.
            switch (this.itemCursor) {
            case 0:
              this.resetMenu();
              break;
            case 1:
              this.confirmDialog = true;
              break;
            }
          }
        }
      }
    } else if (GameCanvas.upPressed) {
      this.confirmCursor--;
      if (this.confirmCursor < 0)
        this.confirmCursor = 1;
    } else if (GameCanvas.downPressed) {
      this.confirmCursor++;
      if (this.confirmCursor > 1)
        this.confirmCursor = 0;
    } else if (GameCanvas.firePressed) {
      switch (this.confirmCursor) {
      case 0:
        // 放弃选中的任务
        this.quests.removeElementAt(this.selectedQuest--);
        this.questKills = -1;
        break;
      case 1:
        break; // 取消
      default:
        GameCanvas.clearKeys();
        return;
      }
      this.resetMenu();
      // An emptied list parks the cursor at -1, the story quest's position.
      if (this.quests.size() == 0)
        this.selectedQuest = -1;
    }
    GameCanvas.clearKeys();
  }

  // 绘制物品子菜单选项（装备/返回/卖出）
  private void drawMenuOptions(Graphics g, Image arrow, byte offset) {
    // Three 70 px buttons stacked 30 px apart from y 220 for the equip, back and sell labels, with
    // the label x centred for three CJK characters.
    int textX = 10 + (70 - (GameData.cjkCharWidth * 3) >> 1);
    int frameH = GameData.fontHeight + 10;
    for (int i = 0; i < 3; i++) {
      GraphicsUtil.drawFrame(g, 10, 220 + i * 30, 70, frameH);
      GraphicsUtil.drawOutlinedString(g, this.menuLabels[i],
          textX, 220 + i * 30 + 5, 6316128, 16768815, 0);
    }
    g.drawImage(arrow, offset + 8, 228 + (this.itemCursor * 30), 0);
    // Transform 2 is the MIDP mirror transform, so the right arrow faces the left one across the
    // highlighted button.
    g.drawRegion(arrow, 0, 0, 8, 11, 2,
        75 - offset, 228 + (this.itemCursor * 30), 0);
  }

  // 渲染物品栏和装备槽
  public final void drawInventory(Graphics g, Image mark, Image numbers, Image[] itemIcons, Image arrow, Image frame, byte offset) {
    int itemCount = this.items.size();
    // The marker moves 3 px per row of the selection; selecting item 13 (row 4) puts it at 39 + 12
    // + 56 = 107.
    int selY = 39 + (this.selectedItem / 3 * 3) + 56;
    if (itemCount > 0) {
      g.drawImage(mark, 105, selY, 0);
      // The grid shows three rows of three. Rows 0..2 are shown when the selection is in row 0 and
      // rows 7..9 when it is past 26; otherwise the view starts one row above the selection,
      // keeping it in the middle row.
      if (this.selectedItem < 3) {
        // 从头显示
        for (int i = 0; i < itemCount && i < 9; i++) {
          Equipment equip = (Equipment) this.items.elementAt(i);
          try {
            equip.drawBadge(g, numbers,
                itemIcons[GraphicsUtil.iconIndex(equip.getItemId())],
                14 + i % 3 * 19 + 32, 35 + (i / 3 * 19) + 56, true);
          } catch (Exception ex1) {
            System.out.println(ex1);
          }
          // The selected item also gets its stats, a large icon at (43, 154), a centred name and a
          // scrolling description.
          if (i == this.selectedItem) {
            byte kind = equip.getItemId();
            equip.drawStat(g);
            equip.drawBadge(g, numbers,
                itemIcons[GraphicsUtil.iconIndex(kind)], 43, 154, false);
            GraphicsUtil.drawOutlinedString(g, GameData.itemTable[kind][0],
                35 + (70 - GameData.itemTable[kind][0].length() * GameData.cjkCharWidth >> 1) + 32,
                153, 13079144, 12846855, 0);
            GraphicsUtil.drawScrollableText(g, GameData.itemTable[kind][1], 10, 204, 3, true);
          }
        }
        if (!this.itemSubMenu) {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + (this.selectedItem / 3 * 19) + 2 + 56, offset);
        } else {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + (this.selectedItem / 3 * 19) + 2 + 56, 3);
          drawMenuOptions(g, arrow, offset);
        }
      } else if (this.selectedItem > 26) {
        // 显示最后三行
        for (int i = 21; i < itemCount && i < 30; i++) {
          Equipment equip = (Equipment) this.items.elementAt(i);
          equip.drawBadge(g, numbers,
              itemIcons[GraphicsUtil.iconIndex(equip.getItemId())],
              14 + i % 3 * 19 + 32, 35 + ((i - 21) / 3 * 19) + 56, true);
          if (i == this.selectedItem) {
            byte kind = equip.getItemId();
            equip.drawStat(g);
            equip.drawBadge(g, numbers,
                itemIcons[GraphicsUtil.iconIndex(kind)], 43, 154, false);
            GraphicsUtil.drawOutlinedString(g, GameData.itemTable[kind][0],
                35 + (70 - GameData.itemTable[kind][0].length() * GameData.cjkCharWidth >> 1) + 32,
                153, 13079144, 12846855, 0);
            GraphicsUtil.drawScrollableText(g, GameData.itemTable[kind][1], 10, 204, 3, true);
          }
        }
        if (!this.itemSubMenu) {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + ((this.selectedItem - 21) / 3 * 19) + 2 + 56, offset);
        } else {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + ((this.selectedItem - 21) / 3 * 19) + 2 + 56, 3);
          drawMenuOptions(g, arrow, offset);
        }
      } else {
        // 显示中间部分
        int startSlot = (this.selectedItem - 3) / 3 * 3;
        int i2 = startSlot;
        while (i2 < itemCount && i2 < startSlot + 9) {
          Equipment equip = (Equipment) this.items.elementAt(i2);
          equip.drawBadge(g, numbers,
              itemIcons[GraphicsUtil.iconIndex(equip.getItemId())],
              14 + i2 % 3 * 19 + 32, 35 + ((i2 - startSlot) / 3 * 19) + 56, true);
          if (i2 == this.selectedItem) {
            byte kind = equip.getItemId();
            equip.drawStat(g);
            equip.drawBadge(g, numbers,
                itemIcons[GraphicsUtil.iconIndex(kind)], 43, 154, false);
            GraphicsUtil.drawOutlinedString(g, GameData.itemTable[kind][0],
                35 + (70 - GameData.itemTable[kind][0].length() * GameData.cjkCharWidth >> 1) + 32,
                153, 13079144, 12846855, 0);
            GraphicsUtil.drawScrollableText(g, GameData.itemTable[kind][1], 10, 204, 3, true);
          }
          ++i2;
        }
        if (!this.itemSubMenu) {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + ((this.selectedItem - startSlot) / 3 * 19) + 2 + 56, offset);
        } else {
          Hero.drawCursor(g, arrow, frame,
              14 + (this.selectedItem % 3 * 19) - 7 + 32, 35 + ((this.selectedItem - startSlot) / 3 * 19) + 2 + 56, 3);
          drawMenuOptions(g, arrow, offset);
        }
      }
    }
    // 显示装备槽
    for (int slot = 0; slot < 3; slot++) {
      if (this.equipment[slot] != null) {
        this.equipment[slot].drawBadge(g, numbers,
            itemIcons[GraphicsUtil.iconIndex(this.equipment[slot].getItemId())],
            120, 34 + slot * 20 + 56, true);
      }
    }
    if (this.equipment[3] != null) {
      this.equipment[3].drawBadge(g, numbers,
          itemIcons[GraphicsUtil.iconIndex(this.equipment[3].getItemId())],
          183, 109, true);
    }
    if (this.equipment[4] != null) {
      this.equipment[4].drawBadge(g, numbers,
          itemIcons[GraphicsUtil.iconIndex(this.equipment[4].getItemId())],
          183, 89, true);
    }
    if (this.confirmDialog) {
      drawConfirmDialog(g, arrow, true);
    }
  }

  // 物品栏输入（确认对话框、物品子菜单、物品选择导航）
  public final void updateBag() {
    int itemCount = this.items.size();
    // While the sell dialog is open it takes all input, and the method returns before the submenu
    // or grid navigation.
    if (this.confirmDialog) {
      if (GameCanvas.downPressed) {
        this.confirmCursor++;
        if (this.confirmCursor > 1)
          this.confirmCursor = 0;
      } else if (GameCanvas.upPressed) {
        this.confirmCursor--;
        if (this.confirmCursor < 0)
          this.confirmCursor = 1;
      } else if (GameCanvas.firePressed) {
        GameCanvas.firePressed = false;
        switch (this.confirmCursor) {
        case 0:
          // 确认卖出物品
          Equipment equip;
          // An equipped item is unequipped before it is removed, so its bonus does not outlive it.
          if ((equip = (Equipment) this.items
              .elementAt(this.selectedItem)).isSelected())
            this.equipment[equip.getCategory()] = null;
          if (equip.isSelected()) this.applyEquipBonus(equip.getItemId(), false);
          this.items.removeElementAt(this.selectedItem);
          byte kind;
          // Items with ids below 16 always sell for 1; others sell for a fifth of their listed
          // price, for example 500 gives 100.
          if ((kind = equip.getItemId()) < 16) {
            this.addMoney(1);
          } else {
            // 卖出价为价格表中的1/5
            this.addMoney(GameData.itemPrices[kind] / 5);
          }
          this.resetMenu();
          break;
        case 1:
          this.resetMenu();
        }
      }
      GameCanvas.clearKeys();
      return;
    }
    if (this.itemSubMenu) {
      if (GameCanvas.downPressed) {
        this.itemCursor++;
        this.itemCursor =
            this.itemCursor > 2 ? 0 : this.itemCursor;
      } else if (GameCanvas.upPressed) {
        this.itemCursor--;
        this.itemCursor =
            this.itemCursor < 0 ? 2 : this.itemCursor;
      } else if (GameCanvas.firePressed) {
        GameCanvas.firePressed = false;
        switch (this.itemCursor) {
        case 0:
          // 装备当前物品到对应槽位
          Equipment equip;
          int category;
          // Whatever occupies the target slot is unequipped first and its bonus removed.
          // Re-equipping the already-equipped item therefore removes and re-adds the same bonus, a
          // net change of zero.
          if (this.equipment[category = (equip =
              (Equipment) this.items.elementAt(this.selectedItem)).
              getCategory()] != null) {
            this.applyEquipBonus(
                this.equipment[category].getItemId(), false);
            this.equipment[category].setSelected(false);
            this.equipment[category] = null;
          }
          this.equipment[category] = equip;
          equip.setSelected(true);
          this.applyEquipBonus(
              this.equipment[category].getItemId(), true);
          this.resetMenu();
          break;
        case 1:
          this.resetMenu();
          break;
        // Sell only opens the confirm dialog; the sale itself happens when the dialog is
        // confirmed.
        case 2:
          this.confirmDialog = true;
        }
      }
      GameCanvas.clearKeys();
      return;
    }
    // The cursor moves over all 30 cells even when fewer items exist. Confirm opens the submenu
    // only on an occupied cell.
    if (itemCount > 0) {
      if (GameCanvas.downPressed) {
        GraphicsUtil.resetScroll();
        this.itemCursorMoved = true;
        // Vertical moves wrap within the column: down from 28 goes to 28 % 3 = 1, and up from 1
        // goes to 1 + 27 = 28.
        this.selectedItem =
            this.selectedItem + 3 > 29
                ? this.selectedItem % 3
                : this.selectedItem + 3;
      } else if (GameCanvas.upPressed) {
        GraphicsUtil.resetScroll();
        this.itemCursorMoved = true;
        this.selectedItem =
            this.selectedItem - 3 < 0
                ? this.selectedItem + 30 - 3
                : this.selectedItem - 3;
      } else if (GameCanvas.rightPressed) {
        GraphicsUtil.resetScroll();
        this.itemCursorMoved = true;
        this.selectedItem++;
        if (this.selectedItem % 3 == 0)
          this.selectedItem -= 3;
      } else if (GameCanvas.leftPressed) {
        GraphicsUtil.resetScroll();
        this.itemCursorMoved = true;
        // Java's -1 % 3 is -1, not 2, so moving left from cell 0 needs the extra check for a
        // negative index to wrap to 2.
        this.selectedItem--;
        if (this.selectedItem % 3 == 2 || this.selectedItem < 0)
          this.selectedItem += 3;
      } else if (GameCanvas.firePressed) {
        this.itemConfirmed = true;
        if (this.selectedItem < itemCount) {
          this.itemSubMenu = true;
        }
      }
    }
    GameCanvas.clearKeys();
  }

  // 将物品添加到物品栏并设置数量
  public final void addEquipment(Equipment equip, int count) {
    // The bag size is not checked here; callers can use isBagFull first.
    this.items.addElement(equip);
    equip.setCount(count);
  }

  // 物品栏是否已满（最多30个）
  public final boolean isBagFull() {
    if (this.items.size() < 30)
      return false;
    return true;
  }

  // 角色底部的Y坐标
  public final int getRenderY() { return this.posY + this.getHeight(); }

  // 升到指定等级所需经验（100 + level^3）
  private static int getExpForLevel(int targetLevel) {
    // The cost rises steeply; reaching level 2 needs 108 and reaching level 10 needs 1100.
    return 100 + targetLevel * targetLevel * targetLevel;
  }

  // 增减真气（限制在0到最大值之间）
  public final void restoreMp(int amount) {
    // Negative amounts spend mp, and the result is clamped to 0..maxMp.
    this.mp += amount;
    if (this.mp < 0) {
      this.mp = 0;
    } else if (this.mp > this.maxMp)
      this.mp = this.maxMp;
  }

  // 增减血量（限制在0到最大值之间）
  private void restoreHp(int amount) {
    this.hp += amount;
    if (this.hp < 0) {
      this.hp = 0;
    } else if (this.hp > this.maxHp)
      this.hp = this.maxHp;
  }

  // 设置朝向（0=上，1=下，2=左，3=右）
  public final void setDirection(int attackDirection) {
    this.variant = attackDirection;
  }

  // 经验达到要求时升级，回满血量与真气
  public final void levelUp() {
    // Levels up only when experience equals the requirement exactly. At level 99 nothing changes,
    // not even the experience counter.
    if (this.expGained != this.nextLevelExp)
      return;
    if (this.level < 99) {
      this.totalLevelUps++;
      this.level++;
      // Leveling alone does not raise maxHp or maxMp, since those come from updateStats; it only
      // refills to the current maxima.
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      GameCanvas.showTitle("\u5347\u7ea7");
      this.expGained = 0;
      this.nextLevelExp = Hero.getExpForLevel(this.level + 1);
    }
  }

  // 接受任务（显示提示图标，并按脚本阶段分配剧情任务）
  public final void acceptQuest(int questType) {
    // The icon timer is set for any quest type, but a story quest is assigned only when
    // questStage[0] is 231.
    this.questIconTimer = 20;
    switch (GameCanvas.questStage[0]) {
    case 231: // 护送小宝
      this.currentQuest = new Quest(0, "\u62a4\u9001\u5c0f\u5b9d",
          "\u671d\u4e1c\u5317\u65b9\u5411\u884c\u8fdb\uff0c\u627e\u5230\u4e94\u6307\u6751\uff0c\u5c06\u5b9d\u513f\u9001\u56de\u5bb6\u3002");
      break;
    }
  }

  // 设置角色状态，设置动画并重置计时器
  public final void setState(byte state) {
    this.state = state;
    switch (state) {
    case 0: // 站立
      this.setAnimation(0);
      // Each state chooses its frame block from the facing: standing uses variant*4, attacks
      // variant*3, and skill 8 uses variant*8.
      this.animState = this.variant << 2;
      break;
    case 1: // 普通攻击
      this.setAnimation(2);
      this.animState = this.variant * 3;
      break;
    case 2: // 蓄力
    case 10:
    case 11:
    case 12:
      // The charge and charged states start from frame 0, which the frame checks in update
      // (10..14) count from.
      this.animState = 0;
      this.setAnimation(3);
      break;
    case 3: // 受击硬直（2帧后恢复）
      // Recoil keeps the current animation and only arms the two-update timer.
      this.recoilTimer = 2;
      break;
    case 5:
      this.animState = 0;
      this.setAnimation(5);
      break;
    case 6: // 技能8，冷却15帧
      this.setAnimation(6);
      this.animState = this.variant << 3;
      // Entering states 6, 7 and 8 starts that skill's 15-frame cooldown, so setState is the point
      // where those cooldowns begin.
      this.fireTimer = 15;
      break;
    case 7: // 技能9，冷却15帧
      this.setAnimation(2);
      this.animState = this.variant * 3;
      this.iceTimer = 15;
      break;
    case 8: // 技能7，冷却15帧
      this.setAnimation(2);
      this.animState = this.variant * 3;
      this.thunderTimer = 15;
      break;
    }
  }

  // 添加或扣除金钱（上限99999，不足则撤销并返回false）
  public final boolean addMoney(int amount) {
    // Gains are clamped at 99999 and still return true. A spend that would go negative is undone;
    // for example 300 - 500 restores 300 and returns false.
    this.money += amount;
    if (this.money > 99999) {
      this.money = 99999;
    } else if (this.money < 0) {
      this.money -= amount;
      return false;
    }
    return true;
  }

  // 受到伤害（可能闪避；计算防御后扣血，血量归零切换场景）
  public final void takeDamage(int attack, int attackerLevel) {
    // The dodge chance grows with skill 0 at twice its level; a dodge skips recoil and damage
    // entirely.
    if (GraphicsUtil.chance(this.skills[0].getLevel() << 1)) {
      GameCanvas.showTitle("\u4e22\u5931"); // 闪避
      return;
    }
    this.setState((byte)3);
    // Attacker level counts 4/3 against the hero's level; an attacker at level 9 against hero
    // level 5 gives 3 + 9 - 5 = 7.
    int levelDiff = attackerLevel / 3 + attackerLevel - this.level;
    int damage;
    // Example: attack 200, defense 20 and bonusDefense 10 give (180 >> 2) = 45 plus (190 >> 6) * 7
    // = 14, then a random extra bounded by 200/50 = 4. Any result below 1 becomes 1.
    if ((damage = (attack - this.defense >> 2)
        + (attack - this.bonusDefense >> 6)
            * (levelDiff < 1 ? 1 : levelDiff)
        + GraphicsUtil.randomInt(attack / 50, false)) < 1)
      damage = 1;
    this.damageDealt = damage > this.hp ? this.hp : damage;
    this.hp -= this.damageDealt;
    // At zero hp the hero returns to standing and the scene changes to 18 in a boss fight or 13
    // otherwise; hitFlash is not set.
    if (this.hp <= 0) {
      this.setState((byte)0);
      if (GameCanvas.bossFight) {
        GameCanvas.enterScene(18);
        return;
      }
      GameCanvas.enterScene(13);
      return;
    }
    this.hitFlash = 8;
  }

  // 回满血量与真气，状态设为站立
  public final void resetStats() {
    this.hp = this.maxHp;
    this.mp = this.maxMp;
    // The state is set directly, bypassing setState, so the animation and animState are left as
    // they were.
    this.state = 0;
  }

  // 渲染角色（身体、蓄力条、伤害数字、提示图标、新手提示文字）
  public final void draw(Graphics g, GameMap map) {
    int cameraX = map.getCameraX();
    int cameraY = map.getCameraY();
    // During recoil the hero is drawn only on even blink phases, which makes it flicker.
    if (this.state != 3
        || GameCanvas.blinkPhase % 2 == 0)
      this.drawFrames(g, this.posX - cameraX, this.posY - cameraY);
    // Counted down once per draw call, so the buff length is measured in rendered frames.
    if (this.shieldBonusTimer > 0)
      this.shieldBonusTimer--;
    // 蓄力条（计数大于3时显示）
    if (this.chargeTime > 3) {
      int barX = this.posX - map.getCameraX();
      int barY = this.posY - map.getCameraY();
      g.setColor(0);
      g.fillRect(barX, barY - 10, 22, 4);
      g.setColor(-1);
      g.fillRect(barX + 1, barY - 9, this.chargeTime, 2);
    }
    // 按剩余帧把伤害数字画在不同位置
    if (this.hitFlash > 0) {
      int damage = this.damageDealt;
      int drawX = this.posX - map.getCameraX();
      int drawY = this.posY - map.getCameraY();
      // The damage number moves across frames 8, 7, 5..6, 3..4 and 1..2: it rises to 30 px above
      // the hero, then drops back while drifting right from +10 to +28.
      switch (this.hitFlash) {
      case 1: case 2:
        GraphicsUtil.drawSmallNumber(g, damage, drawX + 28, drawY - 13);
        break;
      case 3: case 4:
        GraphicsUtil.drawSmallNumber(g, damage, drawX + 24, drawY - 22);
        break;
      case 5: case 6:
        GraphicsUtil.drawSmallNumber(g, damage, drawX + 20, drawY - 30);
        break;
      case 7:
        GraphicsUtil.drawSmallNumber(g, damage, drawX + 16, drawY - 20);
        break;
      case 8:
        GraphicsUtil.drawSmallNumber(g, damage, drawX + 10, drawY - 8);
        break;
      }
      this.hitFlash--;
      // Once fewer than six display frames remain, the hero is forced back to standing on each
      // draw.
      if (this.hitFlash < 6)
        this.setState((byte)0);
    }
    // 头顶闪烁的提示图标
    if (this.questIconTimer > 0) {
      this.questIconTimer--;
      if (GameCanvas.blinkPhase % 2 != 0) {
        GraphicsUtil.drawImageClipped(g, this.owner.hintImg,
            this.posX - cameraX,
            this.posY - 15 - cameraY, 0, 0, 14, 12);
      }
    } else if (this.hintIconTimer > 0) {
      this.hintIconTimer--;
      if (GameCanvas.blinkPhase % 2 != 0) {
        GraphicsUtil.drawImageClipped(g, this.owner.hintImg,
            this.posX - cameraX,
            this.posY - 15 - cameraY, 14, 0, 14, 12);
      }
    }
    // 新游戏阶段在角色脚下显示操作提示文字
    if (GameCanvas.questStage[0] < 64) {
      int tipX = this.posX - cameraX;
      int tipY = this.posY - cameraY + this.height;
      switch (GameCanvas.questStage[0]) {
      case 52: // 按5
        if (GameCanvas.blinkPhase < 3) {
          GraphicsUtil.drawOutlinedString(g, "\u63095",
              tipX, tipY, 16768815, 12846855, 0);
        } else {
          GraphicsUtil.drawOutlinedString(g, "\u63095",
              tipX, tipY, 12846855, 16768815, 0);
        }
        break;
      case 55: // 按9
        if (GameCanvas.blinkPhase < 3) {
          GraphicsUtil.drawOutlinedString(g, "\u63099",
              tipX, tipY, 16768815, 12846855, 0);
        } else {
          GraphicsUtil.drawOutlinedString(g, "\u63099",
              tipX, tipY, 12846855, 16768815, 0);
        }
        break;
      case 60: case 61: case 62: // 按0
        if (GameCanvas.blinkPhase < 3) {
          GraphicsUtil.drawOutlinedString(g, "\u63090",
              tipX, tipY, 16768815, 12846855, 0);
        } else {
          GraphicsUtil.drawOutlinedString(g, "\u63090",
              tipX, tipY, 12846855, 16768815, 0);
        }
        break;
      case 63: // 按住5
        if (GameCanvas.blinkPhase < 3) {
          GraphicsUtil.drawOutlinedString(g,
              "\u6309\u4f4f5",
              tipX - 5, tipY, 16768815, 12846855, 0);
        } else {
          GraphicsUtil.drawOutlinedString(g,
              "\u6309\u4f4f5",
              tipX - 5, tipY, 12846855, 16768815, 0);
        }
        break;
      }
    }
  }

  // 返回技能6增益剩余时间
  public final int getShieldBonusTimer() { return this.shieldBonusTimer; }

  // 返回防御力
  public final int getDefense() { return this.defense; }

  // 增加指定魂魄数量（上限999）
  public final void addMaterial(int materialIndex, int amount) {
    // Only the upper cap is applied; a negative amount can drive a count below zero.
    this.materials[materialIndex] += amount;
    if (this.materials[materialIndex] > 999)
      this.materials[materialIndex] = 999;
  }

  // 将角色属性、物品、任务进度序列化保存到RMS
  public final void saveGame() {
    RecordStore rms = null;
    try {
      // Every field below is written in the same order that loadGame reads it, so adding or
      // reordering a field needs the matching change there.
      rms = RecordStore.openRecordStore("bx", true);
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      // 写入基础属性和状态
      out.writeInt(this.posX);
      out.writeInt(this.posY);
      out.writeInt(this.variant);
      out.writeInt(this.animState);
      out.writeInt(this.level);
      out.writeInt(this.hp);
      out.writeInt(this.maxHp);
      out.writeInt(this.mp);
      out.writeInt(this.maxMp);
      out.writeInt(this.attack);
      out.writeInt(this.skillPower);
      out.writeInt(this.defense);
      out.writeInt(this.bonusDefense);
      out.writeInt(this.bonusAttack);
      out.writeInt(this.expGained);
      out.writeInt(this.strength);
      out.writeInt(this.vitality);
      out.writeInt(this.luck);
      out.writeInt(this.spirit);
      out.writeInt(this.money);
      out.writeInt(this.totalLevelUps);
      out.writeInt(this.materials[0]);
      out.writeInt(this.materials[1]);
      out.writeInt(this.materials[2]);

      // 写入技能等级
      for (int prof = 0; prof < this.skills.length; prof++) {
        ItemData skill = this.skills[prof];
        out.writeInt(skill.getLevel());
      }

      // 写入物品
      int itemCount = this.items.size();
      // Each item is written as id, count and equipped flag. The equipment slots are not written;
      // loadGame rebuilds them from the flags.
      out.writeInt(itemCount);
      Equipment equip = null;
      for (int i = 0; i < itemCount; i++) {
        equip = (Equipment) this.items.elementAt(i);
        out.writeInt(equip.getItemId());
        out.writeInt(equip.getCount());

        // 写入是否已装备
        if (equip.isSelected()) {
          out.writeBoolean(true);
        } else {
          out.writeBoolean(false);
        }
      }

      // 写入剧情任务
      Quest quest = null;
      if (this.currentQuest != null) {
        out.writeBoolean(true);
        out.writeInt(this.currentQuest.getType());
        out.writeUTF(this.currentQuest.getTitle());
        out.writeUTF(this.currentQuest.getDescription());
      } else {
        out.writeBoolean(false);
      }

      // 写入第一个已接任务
      if (this.quests.size() > 0) {
        // Only the first list quest is saved, matching the single kill quest that questKills
        // tracks.
        quest = (Quest) this.quests.elementAt(0);
        out.writeBoolean(true);
        out.writeInt(quest.getType());
        out.writeUTF(quest.getTitle());
        out.writeUTF(quest.getDescription());
      } else {
        out.writeBoolean(false);
      }

      // 写入任务统计
      out.writeInt(this.questKills);
      out.writeInt(this.questsDone);

      byte[] data = byteStream.toByteArray();
      // RMS numbers records from 1 in insertion order, so adding while fewer than three exist
      // gives id 3 only when two records are already present; after that record 3 is overwritten.
      if (rms.getNumRecords() < 3) {
        // 创建新记录
        rms.addRecord(data, 0, data.length);
      } else {
        // 更新记录 3
        rms.setRecord(3, data, 0, data.length);
      }

      byteStream.close();
      out.close();
      rms.closeRecordStore();
      GameCanvas.showMessage("\u4fdd\u5b58\u6210\u529f");
    } catch (Exception ex) {
      System.out.println("save hero rms error");
      try { if (rms != null) rms.closeRecordStore(); } catch (Exception closeEx) { }
      GameCanvas.showMessage("\u4fdd\u5b58\u5931\u8d25");
    }
  }

  // 有存档时从RMS加载数据，恢复所有属性和物品
  private void loadGame(boolean hasSave) {
    if (!hasSave) return;
    RecordStore rms = null;
    try {
      // Opening with create=true makes an empty store when none exists; an empty store then counts
      // as no save.
      rms = RecordStore.openRecordStore("bx", true);
      if (rms.getNumRecords() == 0) {
        rms.closeRecordStore();
        return;
      }
      byte[] data = rms.getRecord(3);

      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      // savedX and savedY are set too, so an early restorePosition does not jump to a stale
      // position.
      this.savedX = this.posX = in.readInt();
      this.savedY = this.posY = in.readInt();
      this.setActive(true);
      // The standing state is set before variant and animState are read, so the saved animation
      // values replace the ones setState chose.
      this.setState((byte)0);

      // 读取基础属性和状态
      this.variant = in.readInt();
      this.animState = in.readInt();
      this.level = in.readInt();
      this.hp = in.readInt();
      this.maxHp = in.readInt();
      this.mp = in.readInt();
      this.maxMp = in.readInt();
      this.attack = in.readInt();
      this.skillPower = in.readInt();
      this.defense = in.readInt();
      this.bonusDefense = in.readInt();
      this.bonusAttack = in.readInt();
      this.expGained = in.readInt();
      // The experience requirement is not stored; it is recomputed from the loaded level.
      this.nextLevelExp = Hero.getExpForLevel(this.level + 1);
      this.strength = in.readInt();
      this.vitality = in.readInt();
      this.luck = in.readInt();
      this.spirit = in.readInt();
      this.money = in.readInt();
      this.totalLevelUps = in.readInt();
      this.materials[0] = in.readInt();
      this.materials[1] = in.readInt();
      this.materials[2] = in.readInt();

      // 读取技能等级
      for (int skillIndex = 0; skillIndex < this.skills.length; skillIndex++) {
        ItemData skill = this.skills[skillIndex];
        skill.setLevel(in.readInt());
      }

      // 读取物品，已装备的放回装备槽
      int itemCount = in.readInt();
      Equipment equip = null;
      for (int i = 0; i < itemCount; i++) {
        equip = new Equipment(in.readInt());
        equip.setCount(in.readInt());
        equip.setSelected(in.readBoolean());
        this.items.addElement(equip);
        if (equip.isSelected()) {
          // Equipped items are placed back into their slots. Bonuses are not re-applied, because
          // bonusDefense and bonusAttack were read directly above.
          this.equipment[equip.getCategory()] = equip;
        }
      }

      // 读取剧情任务
      if (in.readBoolean()) {
        this.currentQuest = new Quest(in.readInt(), in.readUTF(),
            in.readUTF());
      }

      // 读取已接任务
      if (in.readBoolean()) {
        this.quests.addElement(new Quest(in.readInt(),
            in.readUTF(), in.readUTF()));
      }

      // 读取任务统计
      this.questKills = in.readInt();
      this.questsDone = in.readInt();
      byteStream.close();
      in.close();
      rms.closeRecordStore();
    } catch (Exception ex) {
      // On failure whatever fields were already read stay as loaded, and the store is closed if it
      // was opened.
      System.out.println("load hero rms error");
      try { if (rms != null) rms.closeRecordStore(); } catch (Exception closeEx) { }
    }
  }
}
