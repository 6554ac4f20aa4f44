import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
   public static final int SAVE_MAGIC = 147472;
   private static final int KEY_CANCEL = 16;
   private static final String[] summonNames = new String[]{"碟妖", "骨女", "小魔头", "雷神"};
   /**
    * Six ints per summon, read as scriptVars * 6. The first int of each row is an image offset
    * from 145. Row 4 (all -1 then zeros) is what fighters[1] gets when there is no second summon.
    */
   private static final int[] summonStats = new int[]{26, 30, 40, 40, 0, -10, 32, 30, 25, 20, 20, 20, 38, 30, 30, 25, 30, 40, 44, 40, 150, 120, 500, -20, -1, -1, -1, -1, 0, 0};
   private static final String[] skillNames = new String[]{"召唤式神", "传送", "水攻咒语", "土攻咒语", "火攻咒语", "增加经验", "恢复咒文"};
   private int screenWidth;
   private int screenHeight;
   private int viewCols;
   private int battleState;
   private int cursor = 0;
   private Font font;
   private int lineHeight;
   private int charWidth;
   private Graphics graphics = null;
   private Image[] images = new Image[220];
   private int difficulty = 4;
   private Unit[] fighters = new Unit[2];
   private Monster[] players = new Monster[2];
   private int blinkPhase = 0;
   private boolean gameOver2 = false;
   private int actorIndex = 0;
   private int animFrames = 5;
   private int animFrame;
   private int activeIndex;
   private int playerCount = 1;
   private int enemyCount = 0;
   private int level2;
   private int offsetY;
   private int[] heroX = new int[2];
   private int[] heroY = new int[2];
   private int[] heroHomeX = new int[2];
   private int[] heroHomeY = new int[2];
   private int[] fighterX = new int[2];
   private int[] fighterY = new int[2];
   private int[] boardX = new int[2];
   private int[] boardY = new int[2];
   private int damage = 0;
   private int selectedIndex = -1;
   private int moveStep = -1;
   private int[] actionTypes = new int[4];
   private int[] actionBuffer = new int[4];
   private int[] scriptVars = new int[2];
   private int firstSummonImage;
   private int secondSummonImage;
   private int attackerIndex = 0;
   private String message = null;
   private int itemIndex = 0;
   private int effectX;
   private int effectY;
   private boolean attacking = false;
   private int targetIndex = -1;

   public void drawCommandMenu() {
      if(this.selectedIndex == 1) {
         // This centres three tiles with 10-pixel gaps. For example, a width of 176 with 40-pixel
         // tiles gives (176 - 120 - 20) / 2 = 18.
         int left = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
         int spacing = this.getTileWidth(198) + 10;
         int top = (this.screenHeight - this.getTileHeight(198)) / 2;
         int textOffsetX = (this.getTileWidth(198) - this.charWidth) / 2;
         int textOffsetY = (this.getTileHeight(198) - this.lineHeight + 2) / 2;
         String[] labels = new String[]{"攻", "物", "术"};

         for(int column = 0; column < 3; ++column) {
            this.graphics.drawImage(this.images[198], left + spacing * column, top, 0);
            this.setColor(this.graphics, 1);
            this.graphics.drawString(labels[column], left + spacing * column + textOffsetX, top + textOffsetY, 0);
         }

         this.setColor(this.graphics, 6);
         this.graphics.drawRect(left + spacing * this.activeIndex, top, this.getTileWidth(198), this.getTileHeight(198));
      } else if(this.selectedIndex == 2) {
         if(this.actorIndex == 0) {
            int leftX = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
            int middleX = leftX + this.getTileWidth(198) + 10;
            int rightX = leftX + this.getTileWidth(198) * 2 + 20;
            int topY = (this.screenHeight - this.getTileHeight(198) * 3 - 20) / 2;
            int middleY = topY + this.getTileHeight(198) + 10;
            int bottomY = topY + this.getTileHeight(198) * 2 + 20;
            int iconOffsetX = (this.getTileWidth(198) - 20) / 2;
            int iconOffsetY = (this.getTileHeight(198) - 20) / 2;
            // The spell grid is a cross: activeIndex 0 is left, 1 is top, 2 is right and 3 is
            // bottom. An index of 4 or more draws no highlight.
            if(this.activeIndex < 4) {
               this.setColor(this.graphics, 6);
               this.graphics.drawRect(this.activeIndex % 2 == 1?middleX:(this.activeIndex == 0?leftX:rightX), this.activeIndex % 2 == 0?middleY:(this.activeIndex == 1?topY:bottomY), this.getTileWidth(198), this.getTileHeight(198));
            }

            // Tile 198 marks a usable slot and 199 an unusable one. 145 + 53 and 145 + 54 pick the
            // same two tiles.
            this.graphics.drawImage(this.images[!this.attacking && this.getSpellCount(0) > 0?198:199], leftX, middleY, 0);
            this.graphics.drawImage(this.images[156], leftX + iconOffsetX, middleY + iconOffsetY, 0);
            this.graphics.drawImage(this.images[145 + (this.getSpellCount(2) > 0?53:54)], middleX, topY, 0);
            this.graphics.drawImage(this.images[158], middleX + iconOffsetX, topY + iconOffsetY, 0);
            // The right slot is shown as unusable while players[1] still has strength, even if
            // spells remain.
            this.graphics.drawImage(this.images[145 + (this.players[1].strength > 0 || this.getSpellCount(3) <= 0?54:53)], rightX, middleY, 0);
            this.graphics.drawImage(this.images[159], rightX + iconOffsetX, middleY + iconOffsetY, 0);
            this.graphics.drawImage(this.images[145 + (this.getSpellCount(4) > 0?53:54)], middleX, bottomY, 0);
            this.graphics.drawImage(this.images[160], middleX + iconOffsetX, bottomY + iconOffsetY, 0);
         } else if(this.actorIndex == 1) {
            Font smallFont = Font.getFont(0, 0, 8);
            this.graphics.setFont(smallFont);
            int fontHeight = smallFont.getHeight();
            int glyphWidth = smallFont.stringWidth("字");
            int left = (this.screenWidth - this.getTileWidth(198) * 3 - 20) / 2;
            int spacing = this.getTileWidth(198) + 10;
            int top = (this.screenHeight - this.getTileHeight(198)) / 2;
            int textOffsetX = (this.getTileWidth(198) - fontHeight * 2) / 2;
            int textOffsetY = (this.getTileHeight(198) - glyphWidth + 2) / 2;
            String[] labels = new String[]{"弦攻", "琴音", "血攻"};

            for(int column = 0; column < 3; ++column) {
               this.graphics.drawImage(this.images[198], left + spacing * column, top, 0);
               this.setColor(this.graphics, 1);
               this.graphics.drawString(labels[column], left + spacing * column + textOffsetX, top + textOffsetY, 0);
            }

            this.setColor(this.graphics, 6);
            this.graphics.drawRect(left + spacing * this.activeIndex, top, this.getTileWidth(198), this.getTileHeight(198));
            // The small font is only for these two-character labels; the shared font must be
            // restored before other text is drawn.
            this.graphics.setFont(this.font);
         }
      }

   }

   public void drawUnits() {
      // While gameOver2 is set, the unit matching actorIndex is hidden: 2 hides fighters[0], 3
      // hides fighters[1], 0 hides players[0] and 1 hides players[1]. Units at zero are never
      // drawn.
      if((this.actorIndex != 2 || !this.gameOver2) && this.fighters[0].maxHp > 0) {
         this.graphics.drawImage(this.images[this.firstSummonImage + 0], this.fighterX[0], this.fighterY[0], 0);
         // The second layer bobs by blinkPhase while the base layer stays fixed.
         this.graphics.drawImage(this.images[this.firstSummonImage + 1], this.fighterX[0], this.fighterY[0] + this.blinkPhase, 0);
         this.setColor(this.graphics, 2);
         this.graphics.drawString(summonNames[this.scriptVars[0]], this.boardX[0] + (50 - this.font.stringWidth(summonNames[this.scriptVars[0]])) / 2, this.boardY[0] + this.getTileHeight(this.firstSummonImage), 0);
      }

      if(this.enemyCount == 2 && (this.actorIndex != 3 || !this.gameOver2) && this.fighters[1].maxHp > 0) {
         this.graphics.drawImage(this.images[this.secondSummonImage + 0], this.fighterX[1], this.fighterY[1], 0);
         this.graphics.drawImage(this.images[this.secondSummonImage + 1], this.fighterX[1], this.fighterY[1] + this.blinkPhase, 0);
         this.setColor(this.graphics, 2);
         this.graphics.drawString(summonNames[this.scriptVars[1]], this.boardX[1] + (50 - this.font.stringWidth(summonNames[this.scriptVars[1]])) / 2, this.boardY[1] + this.getTileHeight(this.firstSummonImage), 0);
      }

      if((this.actorIndex != 0 || !this.gameOver2) && this.players[0].strength > 0) {
         this.graphics.drawImage(this.images[147], this.heroX[0], this.heroY[0], 0);
         this.graphics.drawImage(this.images[145 + this.blinkPhase], this.heroX[0], this.heroY[0], 0);
      }

      if(this.playerCount == 2 && (this.actorIndex != 1 || !this.gameOver2) && this.players[1].strength > 0) {
         this.graphics.drawImage(this.images[161], this.heroX[1], this.heroY[1], 0);
         this.graphics.drawImage(this.images[162], this.heroX[1], this.heroY[1] + this.blinkPhase, 0);
      }

      if(this.attacking && (this.actorIndex <= 1 || this.targetIndex == -1)) {
         this.graphics.drawImage(this.images[155], this.heroHomeX[0] + 40, this.heroHomeY[0] + 20 + this.blinkPhase, 0);
      }

   }

   public void drawHealthBars() {
      int barWidth;
      if((this.actorIndex != 2 || !this.gameOver2) && this.fighters[0].maxHp > 0) {
         // A full 50-pixel bar means maxHp equals hp * 2. For example, maxHp 15 with hp 15 gives
         // 50 * 15 / 30 = 25 pixels. Widths of zero or less are drawn as 1 pixel.
         barWidth = 50 * this.fighters[0].maxHp / (this.fighters[0].hp * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.boardX[0] - (50 - this.getTileWidth(this.firstSummonImage)) / 2, this.boardY[0] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.boardX[0] - (50 - this.getTileWidth(this.firstSummonImage)) / 2, this.boardY[0] - 10, 50, 5);
      }

      if(this.enemyCount == 2 && (this.actorIndex != 3 || !this.gameOver2) && this.fighters[1].maxHp > 0) {
         barWidth = 50 * this.fighters[1].maxHp / (this.fighters[1].hp * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.boardX[1] - (50 - this.getTileWidth(this.secondSummonImage)) / 2, this.boardY[1] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.boardX[1] - (50 - this.getTileWidth(this.secondSummonImage)) / 2, this.boardY[1] - 10, 50, 5);
      }

      if(this.playerCount == 2 && (this.actorIndex != 1 || !this.gameOver2) && this.players[1].strength > 0) {
         barWidth = 50 * this.players[1].strength / (this.players[1].type * 2);
         this.setColor(this.graphics, 2);
         this.graphics.fillRect(this.heroHomeX[1] - (50 - this.getTileWidth(161)) / 2, this.heroHomeY[1] - 10, barWidth > 0?barWidth:1, 5);
         this.setColor(this.graphics, 3);
         this.graphics.drawRect(this.heroHomeX[1] - (50 - this.getTileWidth(161)) / 2, this.heroHomeY[1] - 10, 50, 5);
      }

      this.setColor(this.graphics, 2);
      this.graphics.fillRect(this.heroHomeX[0] - (50 - this.getTileWidth(145)) / 2, this.heroHomeY[0] - 10, 50 * this.players[0].strength / (this.players[0].type * 2) > 0?50 * this.players[0].strength / (this.players[0].type * 2):1, 5);
      this.setColor(this.graphics, 3);
      this.graphics.drawRect(this.heroHomeX[0] - (50 - this.getTileWidth(145)) / 2, this.heroHomeY[0] - 10, 50, 5);
   }

   public boolean drawDamageNumbers() {
      int value = this.damage;
      int x;
      int y;
      if(this.attacking && this.targetIndex != -1 && this.actorIndex >= 2) {
         x = this.boardX[this.targetIndex] + 18;
         y = this.boardY[this.targetIndex] - this.animFrame++;
      } else {
         x = (this.actorIndex > 1?this.heroHomeX[this.actionBuffer[this.actorIndex % 2 * 2 + 1]] + (this.getTileWidth(145) - 24) / 2:this.boardX[this.actionTypes[this.actorIndex * 2 + 1]] + (this.getTileWidth(161) - 24) / 2) + 18;
         y = (this.actorIndex > 1?this.heroHomeY[this.actionBuffer[this.actorIndex % 2 * 2 + 1]] + 6:this.boardY[this.actionTypes[this.actorIndex * 2 + 1]] + 6) - this.animFrame++;
      }

      // The number rises one pixel per frame. After 10 frames the counter resets and true reports
      // the animation finished.
      if(this.animFrame >= 10) {
         this.animFrame = 0;
         return true;
      } else {
         // Damage above 10000 is clamped to 9999 in the field as well, so later reads see the same
         // value.
         if(value > 10000) {
            value = 9999;
            this.damage = 9999;
         }

         // digits are drawn right to left from the 6x6 digit strip
         for(int digitIndex = 0; value > 0; ++digitIndex) {
            int digit = value % 10;
            this.drawImageRegion(this.graphics, this.images[202], x - digitIndex * 6, y, digit * 6, 0, 6, 6);
            value /= 10;
         }

         return false;
      }
   }

   public void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      // Clipping to the destination box and offsetting the image by the source origin shows only
      // that sub-rectangle. The clip is then reset to the full screen so later drawing is not cut
      // off.
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 0);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   public void computeMoveStep() {
      if(this.actorIndex < 2) {
         this.level2 = this.distanceX(this.actorIndex, this.actionTypes[this.actorIndex * 2 + 1]);
         this.offsetY = -this.distanceY(this.actorIndex, this.actionTypes[this.actorIndex * 2 + 1]);
      } else {
         this.level2 = this.distanceX(this.actionBuffer[this.actorIndex % 2 * 2 + 1], this.actorIndex % 2);
         this.offsetY = -this.distanceY(this.actionBuffer[this.actorIndex % 2 * 2 + 1], this.actorIndex % 2);
      }

      // The enemy side moves the opposite way to the player side, so both strides are negated.
      if(this.actorIndex >= 2) {
         this.level2 = -this.level2;
         this.offsetY = -this.offsetY;
      }

   }

   public void initPositions() {
      // With scriptVars[0] at -1, fighters[0] is not replaced and keeps whatever Unit it already
      // held.
      if(this.scriptVars[0] != -1) {
         this.fighters[0] = new Unit(this.scriptVars[0], summonStats, this.players[0].agility - 1);
         // For example, scriptVars[0] = 1 reads summonStats[6] = 32, so the image index is 177.
         this.firstSummonImage = 145 + summonStats[this.scriptVars[0] * 6];
      }

      if(this.scriptVars[1] != -1) {
         this.secondSummonImage = 145 + summonStats[this.scriptVars[1] * 6];
         this.fighters[1] = new Unit(this.scriptVars[1], summonStats, this.players[0].agility - 1);
      } else {
         this.fighters[1] = new Unit(4, summonStats, 0);
      }

      if(this.playerCount == 1) {
         this.heroX[0] = this.screenWidth / 8;
         this.heroHomeX[0] = this.heroX[0];
         // The division happens before the multiplication, so positions snap to whole eighths or
         // sixths. For example, a height of 208 gives 192 / 8 * 4 = 96.
         this.heroY[0] = (this.screenHeight - 16) / 8 * 4;
         this.heroHomeY[0] = this.heroY[0];
      } else if(this.playerCount == 2) {
         this.heroX[0] = this.screenWidth / 8;
         this.heroHomeX[0] = this.heroX[0];
         this.heroY[0] = (this.screenHeight - 16) / 6 * 2;
         this.heroHomeY[0] = this.heroY[0];
         this.heroX[1] = this.screenWidth / 8 * 2;
         this.heroHomeX[1] = this.heroX[1];
         this.heroY[1] = (this.screenHeight - 16) / 6 * 3;
         this.heroHomeY[1] = this.heroY[1];
      }

      if(this.enemyCount == 1) {
         this.boardX[0] = this.screenWidth / 8 * 5;
         this.fighterX[0] = this.boardX[0];
         this.boardY[0] = (this.screenHeight - 16) / 6 * 1;
         this.fighterY[0] = this.boardY[0];
      } else if(this.enemyCount == 2) {
         this.boardX[0] = this.screenWidth / 8 * 4;
         this.fighterX[0] = this.boardX[0];
         this.boardY[0] = (this.screenHeight - 16) / 6 * 1;
         this.fighterY[0] = this.boardY[0];
         this.boardX[1] = this.screenWidth / 8 * 5;
         this.fighterX[1] = this.boardX[1];
         this.boardY[1] = (this.screenHeight - 16) / 6 * 2;
         this.fighterY[1] = this.boardY[1];
      }

   }

   public int distanceX(int heroIndex, int enemyIndex) {
      int heroCenter = this.heroHomeX[heroIndex] + this.getTileWidth(145) / 2;
      int enemyCenter = this.boardX[enemyIndex] + this.getTileWidth(161) / 2;
      // The absolute centre distance is split into animFrames strides. With 5 frames, centres 40
      // pixels apart give an 8-pixel stride; any remainder is dropped.
      return (heroCenter >= enemyCenter?heroCenter - enemyCenter:enemyCenter - heroCenter) / this.animFrames;
   }

   public int distanceY(int heroIndex, int enemyIndex) {
      int heroCenter = this.heroHomeY[heroIndex] + this.getTileHeight(145) / 2;
      int enemyCenter = this.boardY[enemyIndex] + this.getTileHeight(161) / 2;
      return (heroCenter >= enemyCenter?heroCenter - enemyCenter:enemyCenter - heroCenter) / this.animFrames;
   }

   /**
    * This is a two-call move. Step 0 shifts the unit by one stride and step 1 snaps it back home,
    * then true is returned and moveStep resets to 0. Because moveStep starts at -1, the very first
    * call only snaps home and returns false.
    */
   public boolean advanceMove() {
      int index;
      if(this.attacking && this.targetIndex != -1 && this.actorIndex >= 2) {
         index = this.targetIndex;
         this.fighterX[index] = this.moveStep == 0?this.fighterX[index] + 10:this.boardX[index];
         this.fighterY[index] = this.moveStep == 0?this.fighterY[index] - 5:this.boardY[index];
      } else if(this.actorIndex > 1) {
         index = this.actionBuffer[this.actorIndex % 2 * 2 + 1];
         this.heroX[index] = this.moveStep == 0?this.heroX[index] + this.level2:this.heroHomeX[index];
         this.heroY[index] = this.moveStep == 0?this.heroY[index] + this.offsetY:this.heroHomeY[index];
      } else if(this.actorIndex < 2) {
         index = this.actionTypes[this.actorIndex * 2 + 1];
         this.fighterX[index] = this.moveStep == 0?this.fighterX[index] + this.level2:this.boardX[index];
         this.fighterY[index] = this.moveStep == 0?this.fighterY[index] + this.offsetY:this.boardY[index];
      }

      ++this.moveStep;
      if(this.moveStep > 1) {
         this.moveStep = 0;
         return true;
      } else {
         return false;
      }
   }

   public int calculateDamage(int attackType) {
      int baseDamage = 0;
      int missChance;
      int stat;
      if(this.actorIndex <= 1) {
         stat = this.fighters[this.actionTypes[this.actorIndex == 0?1:3]].speed;
         // Capping at 1000 before dividing by 10 keeps missChance at 100 or less. For example, a
         // speed of 200 gives 300, so a 30 percent miss.
         missChance = stat * 3 / 2 > 1000?1000:stat * 3 / 2;
         missChance /= 10;
      } else {
         // The clamp to 1000 is written back into the player's exp, so it persists beyond this
         // call.
         this.players[this.actionBuffer[this.actorIndex == 2?1:3]].exp = this.players[this.actionBuffer[this.actorIndex == 2?1:3]].exp > 1000?1000:this.players[this.actionBuffer[this.actorIndex == 2?1:3]].exp;
         missChance = this.players[this.actionBuffer[this.actorIndex == 2?1:3]].exp / 10;
      }

      switch(attackType) {
      case 0:
         if(this.actorIndex == 0) {
            baseDamage = this.players[0].speed - this.fighters[this.actionTypes[1]].hp * 3 / 2;
         } else if(this.actorIndex == 1) {
            baseDamage = this.players[1].speed - this.fighters[this.actionTypes[3]].hp * 3 / 2;
         } else if(this.actorIndex >= 2) {
            baseDamage = this.fighters[this.actorIndex % 2].attack * 2 - this.players[this.actionBuffer[this.actorIndex == 2?1:3]].mp - this.players[this.actionBuffer[this.actorIndex == 2?1:3]].luck;
         }
         break;
      case 1:
         baseDamage = this.players[0].hp * 8 / 10 - this.fighters[this.targetIndex].hp * 3 / 2;
         stat = this.fighters[this.targetIndex].speed;
         missChance = stat * 3 / 2 > 1000?1000:stat * 3 / 2;
         missChance /= 10;
         break;
      case 2:
         baseDamage = this.players[0].hp + this.players[0].luck;
         break;
      case 4:
         baseDamage = this.players[0].hp + this.players[0].luck - this.fighters[this.actionTypes[1]].hp * 3 / 2;
         break;
      case 5:
         baseDamage = this.players[1].speed + this.players[1].luck - this.fighters[this.actionTypes[3]].hp * 3 / 2;
         break;
      case 6:
         baseDamage = this.players[1].speed + this.players[1].luck;
         break;
      case 7:
         if(this.actorIndex <= 1) {
            // For actors 0 and 1, strength is halved before it is added into the base, so this
            // attack costs the actor half its strength.
            this.players[this.actorIndex].strength /= 2;
         }

         baseDamage = this.players[this.actorIndex].speed + this.players[this.actorIndex].hp + this.players[this.actorIndex].strength;
         break;
      case 8:
         baseDamage = this.fighters[this.actorIndex % 2].speed * 2 - this.players[this.actionBuffer[this.actorIndex % 2 == 0?1:3]].gold;
         break;
      case 9:
         baseDamage = this.fighters[this.actorIndex % 2].speed * 2;
         break;
      default:
         break;
      }

      // A positive base above 10 gives base minus 10 plus randomInt(11), a base of 1 to 10 is used
      // as is, and a base of zero or less falls back to randomInt(6) plus 5. Attack type 3 has no
      // case, so its base stays 0 and takes that fallback.
      int result = baseDamage - 10 > 0?baseDamage - 10 + this.randomInt(11):(baseDamage > 0?baseDamage:this.randomInt(6) + 5);
      // missChance is a percentage from 0 to 100, so a miss turns any result into 0 and skips the
      // hit sound below.
      result = this.randomInt(100) < missChance?0:result;
      if(result > 0) {
         this.setMusic(4);
      }

      return result;
   }

   /**
    * Returns 0 when the target survives, 1 when it falls but another side member remains, 2 when
    * every enemy is down (always 2 when enemyCount is 1), and 3 when players[0] falls.
    */
   public int applyDamage() {
      if(this.attacking && this.targetIndex != -1 && this.actorIndex >= 2) {
         this.fighters[this.targetIndex].maxHp -= this.damage;
         if(this.fighters[this.targetIndex].maxHp <= 0) {
            this.fighters[this.targetIndex].maxHp = 0;
            // This branch always hands the turn back to actorIndex 1 and clears targetIndex,
            // whether or not the target fell.
            this.actorIndex = 1;
            if(this.enemyCount == 2 && this.fighters[(this.targetIndex + 1) % 2].maxHp <= 0 || this.enemyCount == 1) {
               this.targetIndex = -1;
               return 2;
            }

            this.targetIndex = -1;
            return 1;
         }

         this.targetIndex = -1;
         this.actorIndex = 1;
      } else if(this.actorIndex < 2) {
         // The odd slots of actionTypes hold each actor's target: actor 0 uses slot 1 and actor 1
         // uses slot 3. The same scheme applies to actionBuffer for actors 2 and 3.
         this.fighters[this.actionTypes[this.actorIndex * 2 + 1]].maxHp -= this.damage;
         if(this.fighters[this.actionTypes[this.actorIndex * 2 + 1]].maxHp <= 0) {
            this.fighters[this.actionTypes[this.actorIndex * 2 + 1]].maxHp = 0;
            if(this.enemyCount == 2 && this.fighters[(this.actionTypes[this.actorIndex * 2 + 1] + 1) % 2].maxHp <= 0 || this.enemyCount == 1) {
               return 2;
            }

            return 1;
         }
      } else if(this.actorIndex >= 2) {
         this.players[this.actionBuffer[this.actorIndex % 2 * 2 + 1]].strength -= this.damage;
         if(this.players[this.actionBuffer[this.actorIndex % 2 * 2 + 1]].strength <= 0) {
            this.players[this.actionBuffer[this.actorIndex % 2 * 2 + 1]].strength = 0;
            if(this.actionBuffer[this.actorIndex % 2 * 2 + 1] == 0) {
               return 3;
            }

            return 1;
         }
      }

      return 0;
   }

   /**
    * Overlays 167, 168 and 169 stack in on frames 0, 2 and 4. Frame 6 shows only the base image,
    * and the overlays stack again on frames 7, 9 and 11. The call at frame 13 draws nothing,
    * resets the counter and returns true.
    */
   public boolean drawHitEffect() {
      if(this.animFrame < 6) {
         if(this.animFrame >= 0) {
            this.graphics.drawImage(this.images[167], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 2) {
            this.graphics.drawImage(this.images[168], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 4) {
            this.graphics.drawImage(this.images[169], this.effectX + 38, this.effectY - 8, 0);
         }

         ++this.animFrame;
      } else {
         if(this.animFrame > 12) {
            this.animFrame = 0;
            return true;
         }

         if(this.animFrame >= 7) {
            this.graphics.drawImage(this.images[167], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 9) {
            this.graphics.drawImage(this.images[168], this.effectX + 38, this.effectY - 8, 0);
         }

         if(this.animFrame >= 11) {
            this.graphics.drawImage(this.images[169], this.effectX + 38, this.effectY - 8, 0);
         }

         ++this.animFrame;
      }

      this.graphics.drawImage(this.images[165], this.effectX, this.effectY, 0);
      return false;
   }
}
