import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only owner, icons, done, pendingCounts and detailLines belong to an instance; every other field
 * is static, so all MenuScreen instances share one cursor, one screen id and one prompt.
 */
public final class MenuScreen {
    /**
     * The owner whose selectOption receives requests from the system, special-list, featured-list
     * and lottery screens; the constructor sets it.
     */
    MainGameScreen game = null;
    /**
     * Vertical inset that centres one line of text in a 20-pixel row: (20 - fontHeight) >> 1, or 2
     * when the font is taller than 20. Shift binds looser than minus, so for fontHeight 12 this
     * gives 8 >> 1 = 4, and for fontHeight 24 the test is negative and the result is 2.
     */
    public static final int textOffset = 20 - RandomUtil.fontHeight < 0 ? 2 : 20 - RandomUtil.fontHeight >> 1;

 // menu images
 public Image[] icons = new Image[3];

 /**
  * Current screen. 0 to 6 are the tabs, matching mainCursor. update() and render() dispatch 8, 9,
  * 10, 12 to 20 by value, and any other id goes to the tab branch.
  */
 public static byte screenId = 0;
 /**
  * Step within the current screen's state machine. Each handler gives the numbers its own meaning,
  * and enterScreen sets it back to 0.
  */
 public static byte subState = 0;
 /**
  * While true, left and right change tabs and render draws the blinking arrows beside the strip.
  * While false, input goes to the content of the current tab. Every enterScreen call sets it back
  * to true.
  */
 public static boolean tabStripFocused = true;
 /**
  * Selected tab, 0 to 6. Content handlers leave their tab by calling enterScreen(mainCursor),
  * which re-enters the same tab with fresh cursors and focus on the strip.
  */
 public static byte mainCursor = 0;
 /**
  * Cursor position, whose meaning depends on the screen: a cell 0 to 17 in the 6x3 grids, an
  * equipment slot 0 to 4, a skill-tree row 0 to 3, a list row, or a column 0 to 5 in the featured
  * lists.
  */
 public static byte cursorIndex = 0;
 /**
  * Scroll or column state. In the grids it is the first visible row, so a bag index is pageIndex *
  * 6 + cursorIndex. In the skill tree it is the column, and in the featured lists it is a one-item
  * scroll offset. The save pauses and the lottery draw also use it as a frame counter.
  */
 public static byte pageIndex = 0;
 /**
  * Equipment slot 0 to 4 chosen to receive a gem during the inlay steps of the item tab.
  */
 public static byte inlaySlot = 0;
 /**
  * Frames elapsed in the inlay animation. updateItemGrid applies the gem once it reaches 15, and
  * paintItems uses it for the slide and the two flashes. It goes back to 0 after the result
  * message.
  */
 public static byte inlayTicks = 0;
 /**
  * Set by finish(); update() returns it so the owner knows the menu wants to close. setScreen
  * clears it.
  */
 public boolean done = false;
 /**
  * Points given to the four base stats on the status tab but not yet applied. Each point is taken
  * from MainGameScreen.statPoints and returned when removed. They are added to the real stats only
  * when the confirm prompt is answered with choice 0.
  */
 public short[] pendingCounts = new short[4];
 /**
  * Description of the selected item wrapped to 156 pixels. It is rebuilt by showDetail after each
  * cursor move and is null when the cell is empty or on entry.
  */
 public String[] detailLines = null;
 /**
  * Current drawing origin of the skill tree. paintSkillTree moves it halfway toward the target
  * every frame, so the tree glides to the selected node.
  */
 public static int skillTreeX = 0;
 public static int skillTreeY = 0;
 // ---- text prompt state ----
 public static byte promptMode = 0;
 /**
  * Prompt state, with promptMode choosing the layout: 0 closed, 1 opening, 2 waiting for input, 3
  * blinking the confirmed choice, 4 closing. Handlers wait for 0 before they read choiceResult.
  */
 public static byte dialogPhase = 0;
 /**
  * Frames spent in the current dialogPhase. It times each phase change, the width of the opening
  * and closing bar, and the blink on odd ticks.
  */
 public static int phaseTicks = 0;
 /**
  * Body lines of the prompt. In option mode (3) they are the option labels, unwrapped. In quantity
  * modes (4 to 6) only the first line, the wrapped label, is drawn.
  */
 public static String[] promptLines = null;
 /**
  * Wrapped question text. When non-null, paintPrompt adds the question plus two answer rows under
  * the body.
  */
 public static String[] questionLines = null;
 /**
  * Prompt box width in pixels. The message, text and quantity prompts set it to 200; showOptions
  * uses the width the caller passes.
  */
 public static short promptWidth = 150;
 /**
  * Highlighted entry. It is the option index in mode 3, the answer in yes/no modes (0 first row, 1
  * second), and the quantity (starting at 1) in modes 4 to 6.
  */
 public static byte selection = 0;
 /**
  * Answer of the last prompt. It holds selection when confirmed in a choosing mode, and stays -1
  * after back, after a mode-0 confirm, and while the prompt is still open.
  */
 public static int choiceResult = -1;
 /**
  * Item id the quantity prompt shows, prices and uses for its upper limit.
  */
 public static int promptItemId = 0;

    /**
     * Keeps the owner and opens the status tab, then loads two sprites: the tab-icon strip
     * (icons[0], cut into 16x15 frames by paintTabs) and the hand pointer (icons[1], drawn by
     * drawPointer). A loading exception is swallowed and leaves that slot null.
     */
    public MenuScreen(MainGameScreen owner) {
        this.game = owner;
        setScreen((byte)0);
        try {
            if (icons[0] == null)
                icons[0] = ImageLoader.loadImage("menu_0" + Display2.imageSuffix, Display2.imagePack, 0, 0);
            if (icons[1] == null)
                icons[1] = ImageLoader.loadImage("hand" + Display2.imageSuffix, Display2.imagePack, 0, 0);
        } catch (Exception ignored) {}
    }

 /**
  * Switches to another screen in three steps. The first switch runs the cleanup for the screen
  * still in screenId. The shared cursor state is then reset. The second switch runs the entry hook
  * of the new screen. Cleanup must come before the assignment, because afterwards screenId no
  * longer names the old screen. Ids without a case simply skip both hooks.
  */
 private void enterScreen(int screen) {
  switch(screenId) {
  case 0:
   clearPending();
   break;
  case 1:
   clearDetail();
   break;
  case 9:
   clearBuyDetail();
   break;
  case 10:
   clearSellDetail();
   break;
  case 17:
   clearExchangeDetail();
   break;
  case 18:
   clearFeaturedEquipmentDetail();
   break;
  case 19:
   clearFeaturedItemsDetail();
  }

  // Every entry starts clean: focus on the tab strip, step 0, cursor and scroll at the first cell,
  // no inlay in progress. This is why backing out of a tab's content returns the cursor to the
  // top.
  screenId = (byte)screen;
  tabStripFocused = true;
  subState = 0;
  cursorIndex = 0;
  pageIndex = 0;
  inlaySlot = 0;
  inlayTicks = 0;
  switch(screenId) {
  case 0:
   resetPending();
   break;
  case 1:
   initItemPage();
   break;
  case 2:
   // The equipment tab starts on slot 1, the top cell in the slot layout that paintEquip draws.
   resetCursorOne();
   break;
  case 3:
  default:
   break;
  case 4:
   break;
  case 5:
   showStoryText();
   break;
  case 6:
   break;
  case 9:
   initBuyDetail();
   break;
  case 10:
   initSellDetail();
   break;
  case 12:
   // The equipment-sale screen opens directly in its bag grid (subState 1), because its step 0
   // ignores all input.
   focusEquipBag();
   break;
  case 17:
   initExchangeDetail();
   break;
  case 18:
   initFeaturedEquipmentDetail();
   break;
  case 19:
   initFeaturedItemsDetail();
   break;
  case 20:
   // The lottery opens on its rules text, which updateLottery scrolls in step 0.
   showLotteryRules();
  }

 }

 private static void setSubState(int state) {
  subState = (byte)state;
 }

 /**
  * Public entry used by the owner to open a screen. Besides what enterScreen resets, it returns
  * mainCursor to the first tab and clears done. screenId is written before enterScreen runs, so
  * the cleanup switch sees the new id; each cleanup only nulls detailLines or zeroes
  * pendingCounts.
  */
 public final void setScreen(byte screen) {
  screenId = screen;
  tabStripFocused = true;
  mainCursor = 0;
  done = false;
  enterScreen(screenId);
 }

 private void finish() {
  done = true;
 }

 /**
  * Per-frame input step. Non-tab screens are matched first by id. For the tabs, input goes either
  * to the tab strip or, once focus has moved down, to the tab's own handler. The result tells the
  * owner whether finish() was called this frame.
  */
 public final boolean update() {
  if(screenId == 8) {
   updateShopMenu();
  } else if(screenId == 9) {
   updateBuy();
  } else if(screenId == 10) {
   updateSell();
  } else if(screenId == 12) {
   updateSellEquipment();
  } else if(screenId == 13) {
   updatePressAnyKey();
  } else if(screenId == 14) {
   updateSpecialMenu();
  } else if(screenId == 15) {
   updateInn();
  } else if(screenId == 16) {
   updateStoryQuestion();
  } else if(screenId == 17) {
   updateExchange();
  } else if(screenId == 18) {
   updateFeaturedEquipment();
  } else if(screenId == 19) {
   updateFeaturedItems();
  } else if(screenId == 20) {
   updateLottery();
  } else if(tabStripFocused) {
   // While tabStripFocused is set, left and right cycle through the 7 tabs, wrapping around.
   // Confirm or down moves into the current tab.
   if(Stats.isKeyPressed(8)) {
    // Tab selection wraps around and enterScreen runs immediately, so the content changes while
    // the player scrolls tabs; from tab 6, key 8 gives 7, which wraps to 0.
    ++mainCursor;
    if(mainCursor >= 7) {
     mainCursor = 0;
    }

    enterScreen(mainCursor);
   } else if(Stats.isKeyPressed(4)) {
    // mainCursor is a signed byte, so decrementing from 0 gives -1, which the check wraps to the
    // last tab, 6.
    --mainCursor;
    if(mainCursor < 0) {
     mainCursor = 6;
    }

    enterScreen(mainCursor);
   } else if(!Stats.isConfirmPressed() && !Stats.isKeyPressed(2)) {
    if(Stats.isBackPressed()) {
     this.finish();
    }
   } else {
    // Only focus changes here; the tab's cursor and step are kept from its enterScreen reset.
    tabStripFocused = false;
   }
  } else {
   // Only the seven tabs have content handlers here; any other id that reaches this branch does
   // nothing once focus leaves the strip.
   switch(screenId) {
   case 0:
    updateStatus();
    break;
   case 1:
    updateItemGrid();
    break;
   case 2:
    updateEquip();
    break;
   case 3:
    updateSkill();
    break;
   case 4:
    updateMap();
    break;
   case 5:
    updateStory();
    break;
   case 6:
    updateSystemMenu();
   }
  }

  return this.done;
 }

 /**
  * Full-screen screens draw themselves. The tabs share a 176x208 panel centred on the display,
  * e.g. a 240x320 display gives an origin of (32, 56).
  */
 public final void render(Graphics g) {
  if(screenId == 8) {
   this.paintShopMenu(g);
  } else if(screenId == 9) {
   this.paintBuy(g);
  } else if(screenId == 10) {
   this.paintSell(g);
  } else if(screenId == 12) {
   this.paintSellEquipment(g);
  } else if(screenId == 13) {
   this.paintPressAnyKey(g);
  } else if(screenId == 14) {
   this.paintSpecialMenu(g);
  } else if(screenId == 15) {
   this.paintInn(g);
  } else if(screenId == 16) {
   this.paintStoryQuestion(g);
  } else if(screenId == 17) {
   this.paintExchange(g);
  } else if(screenId == 18) {
   this.paintFeaturedEquipment(g);
  } else if(screenId == 19) {
   this.paintFeaturedItems(g);
  } else if(screenId == 20) {
   this.paintLottery(g);
  } else {
   int menuX = (Display2.screenWidth - 176) >> 1;
   int menuY = (Display2.screenHeight - 208) >> 1;

   switch(screenId) {
    case 0: paintStatus(g, menuX, menuY, 176, 208); break;
    case 1: paintItems(g, menuX, menuY, 176, 208); break;
    case 2: paintEquip(g, menuX, menuY, 176, 208); break;
    case 3: this.paintSkill(g, menuX, menuY, 176, 208); break;
    case 4: this.paintMap(g, menuX, menuY, 176, 208); break;
    case 5: this.paintStory(g, menuX, menuY, 176, 208); break;
    case 6: this.paintSystemMenu(g, menuX, menuY, 176, 208); break;
   }

   if(tabStripFocused) {
    // The two arrows beside the tab strip move one pixel in and out, following frameCount & 1, to
    // show that left and right change tabs.
    RandomUtil.drawArrow(g, menuX - 8 + (Stats.frameCount & 1), menuY + 10, 6, 16777215, 0);
    RandomUtil.drawArrow(g, menuX + 176 + 8 - (Stats.frameCount & 1), menuY + 10, 2, 16777215, 0);
   }
  }

 }

 /**
  * Zeroes the pending points when the status tab is entered. It loops over the whole array, so it
  * still works if pendingCounts grows.
  */
 private void resetPending() {
  for(int index = 0; index < this.pendingCounts.length; ++index) {
   this.pendingCounts[index] = 0;
  }

 }

 private void clearPending() {
  for(int index = 0; index < this.pendingCounts.length; ++index) {
   this.pendingCounts[index] = 0;
  }

 }

 /**
  * Status tab. In step 0 key 2 and key 1 move between rows 0 to 3, and keys 8 and 4 move one point
  * between statPoints and pendingCounts for that row. Leaving with points pending opens a yes/no
  * prompt (step 1) instead of leaving.
  */
 private void updateStatus() {
  if(subState == 0) {
   if(Stats.isKeyPressed(2)) {
    if(cursorIndex < 3) {
     ++cursorIndex;
    }
   } else if(Stats.isKeyPressed(1) && cursorIndex > 0) {
    --cursorIndex;
   } else if(Stats.isKeyPressed(4)) {
    // Removing a point only works while the row has one pending, and it goes back to statPoints.
    // With 2 pending and 0 free, key 4 gives 1 pending and 1 free.
    if(this.pendingCounts[cursorIndex] > 0) {
     --this.pendingCounts[cursorIndex];
     ++MainGameScreen.statPoints;
    }
   } else if(Stats.isKeyPressed(8)) {
    if(MainGameScreen.statPoints > 0) {
     --MainGameScreen.statPoints;
     ++this.pendingCounts[cursorIndex];
    }
   } else if(Stats.isConfirmPressed() || Stats.isBackPressed() || cursorIndex == 0 && Stats.isKeyPressed(1)) {
    boolean anyPending = false;

    for(int index = 0; index < this.pendingCounts.length; ++index) {
     if(this.pendingCounts[index] > 0) {
      anyPending = true;
     }
    }

    // With nothing pending, re-entering the current tab resets the cursor and returns focus to the
    // strip.
    if(!anyPending) {
     this.enterScreen(mainCursor);
    } else {
     // A null text with a question gives a prompt that holds only the question and its two
     // answers.
     this.showMessage(null, GameData.systemMessages[1]);
     setSubState(1);
    }
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() == 0) {
    // Only answer 0 applies the points. Any other answer, or back, keeps the pending counts and
    // returns to editing. recalcStats then rebuilds the derived stats from the new base values.
    if(getChoice() != -1 && getChoice() == 0) {
     MainGameScreen.baseAttack += this.pendingCounts[0];
     this.pendingCounts[0] = 0;
     MainGameScreen.baseDefense += this.pendingCounts[1];
     this.pendingCounts[1] = 0;
     MainGameScreen.baseAgility += this.pendingCounts[2];
     this.pendingCounts[2] = 0;
     MainGameScreen.bonusStat += this.pendingCounts[3];
     this.pendingCounts[3] = 0;
     MainGameScreen.recalcStats();
    }

    setSubState(0);
   }
  }

 }

 /**
  * Draws three frames below the tab strip: the HP, energy and experience bars at the top right,
  * the base stats with free points at the bottom left, and the derived stats at the bottom right.
  * Pending points are added to every value shown, and the last drawDigits argument (1 instead of
  * 0) marks values that include them.
  */
 private void paintStatus(Graphics g, int menuX, int menuY, int menuW, int menuH) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, menuX, menuY, menuW, menuH, 0);
  menuY += 20;
  menuH -= 20;
  int barX = menuX + menuW - 110 - 7;
  int barY = menuY + 7;
  drawFrame(g, barX, barY, 110, 64, 3);
  barX += 27;
  barY += 2;
  // Shows the HP limit the pending defense points would give, 20 per point. A maximum of 100 with
  // 2 pending is shown as 120.
  int maxHealth = GameWorld.player.maxStamina + this.pendingCounts[1] * 20;
  MainGameScreen.drawDigits(g, barX + 40, barY, GameWorld.player.stamina + "/" + maxHealth, 0, this.pendingCounts[1] > 0 ? 1 : 0);
  MainGameScreen.drawProgressBar(g, barX, barY + 8, 80, GameWorld.player.stamina, maxHealth, 0);
  MainGameScreen.drawLetters(g, barX - 25, barY + 4, "HP");
  barY += 22;
  MainGameScreen.drawDigits(g, barX + 40, barY, MainGameScreen.energy + "/" + MainGameScreen.maxEnergy, 0, 0);
  MainGameScreen.drawProgressBar(g, barX, barY + 8, 80, MainGameScreen.energy, MainGameScreen.maxEnergy, 1);
  MainGameScreen.drawLetters(g, barX - 25, barY + 4, "EN");
  barY += 22;
  MainGameScreen.drawDigits(g, barX + 40, barY, String.valueOf(MainGameScreen.exp), 0, 0);
  MainGameScreen.drawProgressBar(g, barX, barY + 8, 80, MainGameScreen.exp, MainGameScreen.expNeeded, 2);
  MainGameScreen.drawLetters(g, barX - 25, barY + 4, "EXP");
  int figureX = menuX + 32;
  int figureY = menuY + 50;
  GameWorld.player.animation.drawFrame(g, 0, figureX, figureY, false, false);
  figureX -= 20;
  figureY += 5;
  MainGameScreen.drawLetters(g, figureX, figureY, "LV");
  MainGameScreen.drawDigits(g, figureX + 30, figureY + 1, String.valueOf(MainGameScreen.level), 0, 0);

  int leftX = menuX + 7;
  int leftY = menuY + menuH - 100 - 7;
  drawFrame(g, leftX, leftY, 82, 100, 1);
  g.setColor(16312520);
  g.drawLine(leftX, leftY + 80, leftX + 82, leftY + 80);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(16777215);
  ++leftX;
  int rowY = leftY + textOffset;

  // Left column: rows 0 to 3 show base stat plus pending points, row 4 the free statPoints. Their
  // labels are statLabels[5] to [9].
  for(int row = 0; row < 5; ++row) {
   g.setColor(0);
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   g.drawString(GameData.statLabels[5 + row], leftX, rowY + (20 - RandomUtil.fontHeight >> 1), 20);
   // The row-0 value is the default, and the checks below replace it for the other rows.
   String value = String.valueOf(MainGameScreen.baseAttack + this.pendingCounts[0]);
   if(row == 1) {
    value = String.valueOf(MainGameScreen.baseDefense + this.pendingCounts[1]);
   } else if(row == 2) {
    value = String.valueOf(MainGameScreen.baseAgility + this.pendingCounts[2]);
   } else if(row == 3) {
    value = String.valueOf(MainGameScreen.bonusStat + this.pendingCounts[3]);
   } else if(row == 4) {
    value = String.valueOf(MainGameScreen.statPoints);
   }

   int valueX = leftX + 82 - 24;
   MainGameScreen.drawDigits(g, valueX, rowY + 6, value, 0, (row < 4 && this.pendingCounts[row] > 0) ? 1 : 0);
   // The selection box and side arrows are drawn only while the content, not the strip, has focus.
   if(cursorIndex == row && !tabStripFocused) {
    RandomUtil.drawArrow(g, valueX - 21 + (Stats.frameCount & 1), rowY + 9, 6, 16777215, 0);
    RandomUtil.drawArrow(g, valueX + 21 - (Stats.frameCount & 1), rowY + 9, 2, 16777215, 0);
    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    g.setColor(16776960);
    g.drawRect(valueX - 21 - 1, rowY + 3 - 1, 43, 15);
   }

   rowY += 20;
  }

  int rightX = menuX + menuW - 72 - 7;
  int rightY = menuY + menuH - 100 - 7;
  drawFrame(g, rightX, rightY, 72, 100, 2);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(16777215);
  ++rightX;
  rowY = rightY + textOffset;

  // Right column shows the derived stats with labels statLabels[0] to [4]. critRate is kept in
  // tenths of a percent and shown after integer division, e.g. 120 plus 5 pending points gives 125
  // / 10 = "12%". Pending points of index 3 are added to both the crit rate and the crit damage
  // rows.
  for(int row = 0; row < 5; ++row) {
   g.setColor(0);
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   g.drawString(GameData.statLabels[row], rightX, rowY + (20 - RandomUtil.fontHeight >> 1), 0);
   String value = String.valueOf(MainGameScreen.attack + this.pendingCounts[0]);
   if(row == 1) {
    value = String.valueOf(MainGameScreen.defense + this.pendingCounts[1]);
   } else if(row == 2) {
    value = String.valueOf(MainGameScreen.agility + this.pendingCounts[2]);
   } else if(row == 3) {
    value = String.valueOf((MainGameScreen.critRate + this.pendingCounts[3]) / 10) + "%";
   } else if(row == 4) {
    value = String.valueOf(MainGameScreen.critDamage + this.pendingCounts[3]) + "%";
   }

   // Row 4 has no pending entry of its own, so it is marked when index 3 has points, matching the
   // value it shows.
   MainGameScreen.drawDigits(g, rightX - 1 + 72 - 1, rowY + 6, value, -1, (row < 4 && this.pendingCounts[row] > 0 || row == 4 && this.pendingCounts[3] > 0) ? 1 : 0);
   rowY += 20;
  }

  if(subState == 1) {
   this.paintPrompt(g);
  }
 }

 /**
  * Shows the description of bag slot 0, the cell the cursor is on after enterScreen's reset.
  */
 private void initItemPage() {
  this.detailLines = null;
  this.showDetail(MainGameScreen.itemBag.itemAt(0));
 }

 private void clearDetail() {
  this.detailLines = null;
 }

 /**
  * itemTexts holds two strings per item: the name at id*2 and the description at id*2 + 1. Item 3
  * therefore takes its description from index 7, wrapped to 156 pixels. An id of -1 (empty cell)
  * prints a line to the console and clears the lines.
  */
 private void showDetail(int id) {
  if(id != -1) {
   String description = GameData.itemTexts[(id << 1) + 1];
   this.detailLines = RandomUtil.wrapText(description, null, 156);
  } else {
   System.out.println("null");
   this.detailLines = null;
  }

 }

 /**
  * Item tab state machine. Step 0 browses the bag. Steps 1 and 2 are the option lists for
  * consumables and for other items. 3, 4 and 5 confirm use, choose a shortcut and confirm
  * discarding. Steps 6 to 10 insert a gem: choose slot, show refusal, confirm fee, animate, show
  * result.
  */
 private void updateItemGrid() {
  if(subState == 0) {
   // The grid shows 3 rows of 6 cells. Moving right past cell 17 scrolls one row while keeping the
   // same bag position: cursor 17 on page 0 becomes cursor 12 on page 1, which is index 18.
   // Scrolling stops once cursorIndex / 6 + pageIndex + 1 reaches 5, so pages 0 to 2 show rows 0
   // to 4.
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(4)) {
    // Left from cell 0 on a scrolled page goes to cell 5 of the row above: on page p, index p*6
    // becomes (p-1)*6 + 5 = p*6 - 1.
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(2)) {
    // Moving down adds 6 to the index: inside the view the cursor moves a row, and on the bottom
    // row the page scrolls instead with the cursor kept.
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(1)) {
    // Up from the top row on page 0 leaves the content and returns focus to the tab strip through
    // enterScreen.
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
    } else {
     if(pageIndex <= 0) {
      this.enterScreen(mainCursor);
      return;
     }

     --pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isConfirmPressed()) {
    int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
    if(itemId != -1) {
     int itemType = GameData.getItemType(itemId);
     // Item types 0 and 1 open consumableOptions. Type 8 ignores confirm. Every other type opens
     // gemOptions, whose first entry leads to the gem steps.
     if(itemType == 0 || itemType == 1) {
      this.showOptions(GameData.consumableOptions, 64);
      setSubState(1);
      return;
     }

     if(itemType == 8) {
      return;
     }

     this.showOptions(GameData.gemOptions, 64);
     setSubState(2);
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(mainCursor);
    return;
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // Choice 0 opens a use confirmation showing the current HP or energy and the amount from
   // itemData[3*id + 1]. Choice 1 opens the shortcut list. Choice 2 opens a discard confirmation.
   // Back (-1) returns to browsing.
   if(getChoice() != -1) {
    int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
    if(getChoice() == 0) {
     if(GameData.getItemType(itemId) == 0) {
      this.showMessage(GameData.itemUseTexts[0] + GameData.itemUseTexts[1] + GameWorld.player.stamina + "/" + GameWorld.player.maxStamina, GameData.itemUseTexts[2] + GameData.itemData[3 * itemId + 1] + GameData.itemUseTexts[1] + GameData.itemUseTexts[4]);
     } else if(GameData.getItemType(itemId) == 1) {
      this.showMessage(GameData.itemUseTexts[0] + GameData.itemUseTexts[3] + MainGameScreen.energy + "/" + MainGameScreen.maxEnergy, GameData.itemUseTexts[2] + GameData.itemData[3 * itemId + 1] + GameData.itemUseTexts[3] + GameData.itemUseTexts[4]);
     }

     setSubState(3);
     return;
    } else if(getChoice() == 1) {
     this.showOptions(GameData.shortcutOptions, 64);
     setSubState(4);
     return;
    }

    if(getChoice() == 2) {
     this.showMessage(GameData.itemTexts[itemId << 1], GameData.equipMessages[1]);
     setSubState(5);
    }
    return;
   }

   setSubState(0);
  } else if(subState == 2) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
   if(getChoice() != -1) {
    if(getChoice() == 0) {
     // The gem's slot choice always starts on slot 1, the top cell.
     inlaySlot = 1;
     setSubState(6);
    } else if(getChoice() == 1) {
     this.showMessage(GameData.itemTexts[itemId << 1], GameData.equipMessages[1]);
     setSubState(5);
    }
   } else {
    setSubState(0);
   }
  } else if(subState == 3) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // After use the stack may shrink or empty, so the description is rebuilt from the same bag
   // index.
   if(getChoice() == 0) {
    int bagIndex = pageIndex * 6 + cursorIndex;
    MainGameScreen.useBagItem(bagIndex);
    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   }

   setSubState(0);
  } else if(subState == 4) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    int bagIndex = pageIndex * 6 + cursorIndex;
    int itemId = MainGameScreen.itemBag.itemAt(bagIndex);
    // The chosen shortcut index and the item id go to MainGameScreen.setSkillBar.
    MainGameScreen.setSkillBar(getChoice(), itemId);
   }

   setSubState(0);
  } else if(subState == 5) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // Only one item of the stack is discarded per confirmation, and the description is refreshed
   // since the cell may now be empty.
   if(getChoice() == 0) {
    int bagIndex = pageIndex * 6 + cursorIndex;
    MainGameScreen.itemBag.removeOneAt(bagIndex);
    this.showDetail(MainGameScreen.itemBag.itemAt(bagIndex));
   }

   setSubState(0);
  } else if(subState == 6) {
   // choose the equipment slot that receives the gem
   if(inlaySlot == 1) {
    // Arrow keys move between the five slot cells as paintItems places them: slot 1 top centre,
    // slots 0 and 2 in the middle row, slots 3 and 4 at the bottom.
    if(!Stats.isKeyPressed(8)) {
     if(Stats.isKeyPressed(4) || Stats.isKeyPressed(2)) {
      inlaySlot = 0;
     }
    } else {
     inlaySlot = 2;
    }
   } else if(inlaySlot == 0) {
    if(!Stats.isKeyPressed(8)) {
     if(Stats.isKeyPressed(1)) {
      inlaySlot = 1;
     } else if(Stats.isKeyPressed(2)) {
      inlaySlot = 3;
     }
    } else {
     inlaySlot = 2;
    }
   } else if(inlaySlot == 2) {
    if(Stats.isKeyPressed(4)) {
     inlaySlot = 0;
    } else if(Stats.isKeyPressed(1)) {
     inlaySlot = 1;
    } else if(Stats.isKeyPressed(2)) {
     inlaySlot = 4;
    }
   } else if(inlaySlot == 3) {
    if(Stats.isKeyPressed(8)) {
     inlaySlot = 4;
    } else if(Stats.isKeyPressed(1)) {
     inlaySlot = 0;
    }
   } else if(inlaySlot == 4) {
    if(Stats.isKeyPressed(4)) {
     inlaySlot = 3;
    } else if(Stats.isKeyPressed(1)) {
     inlaySlot = 2;
    }
   }

   // Confirm on an empty slot does nothing. Otherwise the equipment's hole count is read from
   // equipmentStats, nine shorts per equipment with the hole count at offset 8, and gems are
   // stored in equipSlots[slot][1..3].
   if(Stats.isConfirmPressed()) {
    if(MainGameScreen.equipSlots[inlaySlot][0] != -1) {
     int equipId = MainGameScreen.equipSlots[inlaySlot][0];
     short holes = GameData.equipmentStats[equipId * 9 + 8];
     boolean hasFreeHole = false;

     // Only the first `holes` gem entries are checked: for a two-hole item, entries 1 and 2.
     for(int hole = 0; hole < holes; ++hole) {
      if(MainGameScreen.equipSlots[inlaySlot][1 + hole] == -1) {
       hasFreeHole = true;
       break;
      }
     }

     // A full item shows inlayTexts[2] through step 7, which returns to slot choice when the
     // message closes.
     if(!hasFreeHole) {
      this.showText(GameData.inlayTexts[2]);
      setSubState(7);
     } else {
      this.showMessage(GameData.equipmentNames[MainGameScreen.equipSlots[inlaySlot][0]], GameData.itemUseTexts[5]);
      setSubState(8);
     }
    }
   } else if(Stats.isBackPressed()) {
    setSubState(0);
   }
  } else if(subState == 7) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   setSubState(6);
  } else if(subState == 8) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() == 0) {
    // Gem insertion costs 100 gold. With less, inlayTexts[4] is shown and the player goes back to
    // slot choice.
    if(MainGameScreen.gold < 100) {
     this.showText(GameData.inlayTexts[4]);
     setSubState(7);
    } else {
     setSubState(9);
    }
   } else {
    setSubState(6);
   }
  } else if(subState == 9) {
   // inlay animation, then the gem goes into the first free hole
   ++inlayTicks;
   if(inlayTicks < 15) {
    return;
   }

   // The animation is over. The gem is taken from the bag before it is placed, using the cell the
   // cursor still points at.
   int bagIndex = pageIndex * 6 + cursorIndex;
   int gemId = MainGameScreen.itemBag.itemAt(bagIndex);
   MainGameScreen.itemBag.removeOneAt(bagIndex);

   // The scan runs over holes 1 to 3. Step 6 confirmed a free hole among the first `holes`, and
   // the scan starts at 1, so it stops at or before that hole.
   for(int hole = 1; hole < 4; ++hole) {
    if(MainGameScreen.equipSlots[inlaySlot][hole] == -1) {
     MainGameScreen.equipSlots[inlaySlot][hole] = gemId;
     break;
    }
   }

   // The 100-gold fee matches the check in step 8, and recalcStats rebuilds the stats that depend
   // on the gems.
   MainGameScreen.gold -= 100;
   MainGameScreen.recalcStats();
   this.showText(GameData.inlayTexts[3]);
   setSubState(10);
  } else if(subState == 10) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // The bag cell may now be empty or hold another stack, so the description is rebuilt before
   // browsing resumes.
   inlayTicks = 0;
   this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   setSubState(0);
  }

 }

 /**
  * Two views: the bag grid with details and gold for steps 0 to 5, or the gem view for steps 6 to
  * 10. The gem view shows the five slots, the gem sliding onto the target slot and the gem's
  * description.
  */
 private void paintItems(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 1);
  y += 20;
  h -= 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  if(subState != 6 && subState != 7 && subState != 8 && subState != 9 && subState != 10) {
   int innerW = w - 14;
   int gridX = x + 7;
   int gridY = y + 7;
   drawFrame(g, gridX, gridY, innerW, 79, 4);
   gridY += 5;
   gridX += 5;

   for(int row = 0; row < 3; ++row) {
    for(int col = 0; col < 6; ++col) {
     // Cells whose bag index reaches GameData.itemCapacity are drawn as unusable: with capacity
     // 20, page 1 row 2 column 3 is index 21 and shows the cross.
     drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, !tabStripFocused && cursorIndex == row * 6 + col, (pageIndex + row) * 6 + col < GameData.itemCapacity);
     MainGameScreen.drawBagSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, (pageIndex + row) * 6 + col);
    }
   }

   MainGameScreen.drawScrollBar(g, x + w - 20, gridY, 7, 69, 3, 5, pageIndex);
   int infoY = y + h - 64 - 7;
   int infoX = x + 7;
   drawFrame(g, infoX, infoY + 20 + 4, innerW, 40, 2);
   drawFrame(g, infoX, infoY, innerW, 20, 4);
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   // The name comes from itemTexts and the body from detailLines, which showDetail must have
   // rebuilt for the same index after the last cursor move.
   int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
   if(itemId != -1) {
    g.setColor(16777215);
    g.drawString(GameData.itemTexts[itemId << 1], infoX + 5, infoY + textOffset, 20);
    infoY += 24;

    for(int line = 0; line < this.detailLines.length; ++line) {
     g.setColor(0);
     g.drawString(this.detailLines[line], infoX + 5, infoY + textOffset, 20);
     infoY += 20;
    }
   }

   int goldY = y + 7 + 80 + 7 + 2;
   int goldX = x + w - 7 - 97;
   drawFrame(g, goldX, goldY, 97, 12, 3);
   int goldTextY = goldY + 2;
   MainGameScreen.drawLetters(g, goldX + 2, goldTextY, "GOLD");
   MainGameScreen.drawDigits(g, goldX + 97 - 2, goldTextY + 1, String.valueOf(MainGameScreen.gold), -1, 0);
   if(subState == 1 || subState == 2 || subState == 3 || subState == 4 || subState == 5) {
    this.paintPrompt(g);
   }
   return;
  }

  // gem inlay view
  int panelX = x + 7;
  int panelY = y + 7;
  int innerW = w - 14;
  g.setColor(0);
  // Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP in MIDP's Graphics, so titles here are centred on
  // the x passed.
  g.drawString(GameData.inlayTexts[0], panelX + (innerW >> 1), panelY, 17);
  int boxY = panelY + (RandomUtil.fontHeight + RandomUtil.lineSpacing);
  drawFrame(g, panelX, boxY, innerW, 100, 3);
  GameWorld.player.animation.drawFrame(g, 0, panelX + 45, boxY + 80, false, false);
  // Same five-cell layout as the equipment tab, with the highlight following inlaySlot instead of
  // cursorIndex.
  drawCell(g, panelX + 33, boxY + 10, 22, 22, inlaySlot == 1, true);
  if(MainGameScreen.equipSlots[1][0] != -1) {
   MainGameScreen.drawEquipCell(g, panelX + 33 + 11, boxY + 10 + 11, MainGameScreen.equipSlots[1]);
  }

  drawCell(g, panelX + 7, boxY + 40, 22, 22, inlaySlot == 0, true);
  if(MainGameScreen.equipSlots[0][0] != -1) {
   MainGameScreen.drawEquipCell(g, panelX + 7 + 11, boxY + 40 + 11, MainGameScreen.equipSlots[0]);
  }

  drawCell(g, panelX + 59, boxY + 40, 22, 22, inlaySlot == 2, true);
  if(MainGameScreen.equipSlots[2][0] != -1) {
   MainGameScreen.drawEquipCell(g, panelX + 59 + 11, boxY + 40 + 11, MainGameScreen.equipSlots[2]);
  }

  drawCell(g, panelX + 7, boxY + 70, 22, 22, inlaySlot == 3, true);
  if(MainGameScreen.equipSlots[3][0] != -1) {
   MainGameScreen.drawEquipCell(g, panelX + 7 + 11, boxY + 70 + 11, MainGameScreen.equipSlots[3]);
  }

  drawCell(g, panelX + 59, boxY + 70, 22, 22, inlaySlot == 4, true);
  if(MainGameScreen.equipSlots[4][0] != -1) {
   MainGameScreen.drawEquipCell(g, panelX + 59 + 11, boxY + 70 + 11, MainGameScreen.equipSlots[4]);
  }

  // Slide offset grows 2 pixels per frame up to 20. Taking boxY after the += 20 below, the gem
  // starts at boxY and the target slot at boxY + 40. At 20 both sit at boxY + 20, so they meet
  // halfway.
  int slide = inlayTicks <= 10 ? inlayTicks * 2 : 20;
  panelX += 120;
  boxY += 20;
  int gemY = boxY + slide;
  drawCell(g, panelX, gemY, 22, 22, false, true);
  int bagIndex = pageIndex * 6 + cursorIndex;
  MainGameScreen.drawBagSlot(g, panelX + 11, gemY + 11, bagIndex);
  gemY += 20;
  // Before the animation starts, a plus sign sits between the gem and the target slot.
  if(inlayTicks == 0) {
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   g.setColor(0);
   g.drawLine(panelX + 11 - 5, gemY + 11, panelX + 11 + 5, gemY + 11);
   g.drawLine(panelX + 11, gemY + 11 - 5, panelX + 11, gemY + 11 + 5);
  }

  int targetY = gemY + (20 - slide * 2);
  drawCell(g, panelX, targetY, 22, 22, false, true);
  MainGameScreen.drawEquipCell(g, panelX + 11, targetY + 11, MainGameScreen.equipSlots[inlaySlot]);
  int nameY = y + 7 + 100 + RandomUtil.fontHeight + RandomUtil.lineSpacing + 7;
  int nameX = x + 7;
  drawFrame(g, nameX, nameY, innerW, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  // The whole screen flashes on ticks 11 and 13, after the cells have met.
  if(inlayTicks == 11 || inlayTicks == 13) {
   g.setColor(16777215);
   g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
  }

  // The gem description is hidden while the result message is up, because by then the gem has left
  // that bag cell.
  if(subState != 10) {
   g.setColor(16777215);
   int itemId = MainGameScreen.itemBag.itemAt(bagIndex);
   g.drawString(GameData.itemTexts[(itemId << 1) + 1], nameX + (innerW >> 1), nameY + textOffset, 17);
  }

  if(subState == 7 || subState == 8 || subState == 10) {
   this.paintPrompt(g);
  }

 }

 private static void resetCursorOne() {
  cursorIndex = 1;
 }

 /**
  * Equipment tab state machine. Step 0 moves between the five worn slots and step 1 browses the
  * equipment bag. 2 and 4 are the option lists for a slot and a bag item, 3 and 6 scroll a
  * description. 5 is the option list for an empty cell, 7 shows a refusal and 8 confirms
  * discarding.
  */
 private void updateEquip() {
  if(subState == 0) {
   if(cursorIndex == 1) {
    if(Stats.isKeyPressed(8)) {
     cursorIndex = 2;
    } else if(Stats.isKeyPressed(4) || Stats.isKeyPressed(2)) {
     cursorIndex = 0;
    } else if(Stats.isKeyPressed(1)) {
     // Up from the top slot leaves the content and focuses the tab strip.
     this.enterScreen(mainCursor);
    }
   } else if(cursorIndex == 0) {
    if(Stats.isKeyPressed(8)) {
     cursorIndex = 2;
    } else if(Stats.isKeyPressed(1)) {
     cursorIndex = 1;
    } else if(Stats.isKeyPressed(2)) {
     cursorIndex = 3;
    }
   } else if(cursorIndex == 2) {
    if(Stats.isKeyPressed(4)) {
     cursorIndex = 0;
    } else if(Stats.isKeyPressed(1)) {
     cursorIndex = 1;
    } else if(Stats.isKeyPressed(2)) {
     cursorIndex = 4;
    }
   } else if(cursorIndex == 3) {
    if(Stats.isKeyPressed(8)) {
     cursorIndex = 4;
    } else if(Stats.isKeyPressed(1)) {
     cursorIndex = 0;
    } else if(Stats.isKeyPressed(2)) {
     // Down from a bottom slot goes to the bag grid at cell 0 while keeping the current page.
     cursorIndex = 0;
     setSubState(1);
    }
   } else if(cursorIndex == 4) {
    if(Stats.isKeyPressed(4)) {
     cursorIndex = 3;
    } else if(Stats.isKeyPressed(1)) {
     cursorIndex = 2;
    } else if(Stats.isKeyPressed(2)) {
     cursorIndex = 0;
     setSubState(1);
    }
   }

   // Confirm is checked after movement in the same frame, on the cursor's new slot. Empty slots
   // ignore it, and slot 0 has its own option list.
   if(Stats.isConfirmPressed()) {
    if(MainGameScreen.equipSlots[cursorIndex][0] == -1) {
     return;
    }

    if(cursorIndex == 0) {
     this.showOptions(GameData.weaponSlotOptions, 64);
    } else {
     this.showOptions(GameData.armorSlotOptions, 64);
    }

    setSubState(2);
   } else if(Stats.isBackPressed()) {
    this.enterScreen(mainCursor);
    return;
   }
  } else if(subState == 1) {
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
    }
   } else if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
    }
   } else if(Stats.isKeyPressed(2)) {
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
    }
   } else if(Stats.isKeyPressed(1)) {
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
    } else {
     // Up from the grid's top row on page 0 returns to slot 3, the bottom-left slot, instead of
     // leaving the tab.
     if(pageIndex <= 0) {
      setSubState(0);
      cursorIndex = 3;
      return;
     }

     --pageIndex;
    }
   } else if(Stats.isConfirmPressed()) {
    int bagIndex = pageIndex * 6 + cursorIndex;
    if(MainGameScreen.equipBag[bagIndex][0] != -1) {
     this.showOptions(GameData.equipItemOptions, 64);
     setSubState(4);
    } else {
     this.showOptions(GameData.emptyItemOptions, 64);
     setSubState(5);
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(mainCursor);
    return;
   }
  } else if(subState == 2) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // Slot options: 0 opens the slot's description in a scroll view, 1 passes the slot index to
   // MainGameScreen.equipItem and shows equipMessages[0] when it returns false.
   if(getChoice() != -1) {
    if(getChoice() == 0) {
     setSubState(3);
     MainGameScreen.initDialog(describeItem(MainGameScreen.equipSlots[cursorIndex]), 156);
    } else if(getChoice() == 1) {
     if(MainGameScreen.equipItem(cursorIndex)) {
      setSubState(0);
     } else {
      this.showText(GameData.equipMessages[0]);
      setSubState(7);
     }
    }
   } else {
    setSubState(0);
   }
  } else if(subState == 3) {
   MainGameScreen.scrollDialog();
   if(Stats.isConfirmPressed() || Stats.isBackPressed()) {
    setSubState(0);
   }
  } else if(subState == 4) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // Bag options: 0 calls unequipItem and moves the slot cursor to the slot the item belongs to, 1
   // opens its description, 2 sorts the bag, 3 asks to discard it.
   if(getChoice() != -1) {
    int bagIndex = pageIndex * 6 + cursorIndex;
    int equipId = MainGameScreen.equipBag[bagIndex][0];
    if(getChoice() == 0) {
     MainGameScreen.unequipItem(bagIndex);
     setSubState(0);
     cursorIndex = (byte)GameData.getEquipmentSlot(equipId);
    } else if(getChoice() == 1) {
     setSubState(6);
     MainGameScreen.initDialog(describeItem(MainGameScreen.equipBag[bagIndex]), 156);
    } else if(getChoice() == 2) {
     MainGameScreen.sortBag();
     setSubState(1);
    } else if(getChoice() == 3) {
     setSubState(8);
     this.showMessage(GameData.equipmentNames[equipId], GameData.equipMessages[1]);
    }
   } else {
    setSubState(1);
   }
  } else if(subState == 5) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() == -1) {
    setSubState(1);
   } else if(getChoice() == 0) {
    MainGameScreen.sortBag();
    setSubState(1);
   }
  } else if(subState == 6) {
   MainGameScreen.scrollDialog();
   if(Stats.isConfirmPressed() || Stats.isBackPressed()) {
    setSubState(1);
   }
  } else if(subState == 7) {
   // This message closes on the first confirm or back, which is also what updateDialog reacts to
   // in the same frame.
   this.updateDialog();
   if(!Stats.isConfirmPressed() && !Stats.isBackPressed()) {
    return;
   }

   setSubState(0);
  } else if(subState == 8) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    if(getChoice() == 0) {
     int bagIndex = pageIndex * 6 + cursorIndex;
     // Discarding writes -1 into the id and all three gem holes, so any gems inside are lost with
     // it.
     MainGameScreen.equipBag[bagIndex][0] = -1;
     MainGameScreen.equipBag[bagIndex][1] = -1;
     MainGameScreen.equipBag[bagIndex][2] = -1;
     MainGameScreen.equipBag[bagIndex][3] = -1;
    }

    setSubState(1);
   } else {
    setSubState(1);
   }
  }

 }

 /**
  * Two views. For most steps: the worn slots, a stats column and the 6x3 equipment bag. During
  * steps 3 and 6: a title bar with the item name and a box with its scrolling description.
  */
 private void paintEquip(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 2);
  y += 20;
  h -= 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  if(subState != 3 && subState != 6) {
   int panelX = x + 7;
   int panelY = y + 7;
   int innerW = w - 14;
   drawFrame(g, panelX, panelY, innerW, 100, 3);
   GameWorld.player.animation.drawFrame(g, 0, panelX + 45, panelY + 80, false, false);
   drawCell(g, panelX + 33, panelY + 10, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 1, true);
   if(MainGameScreen.equipSlots[1][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 33 + 11, panelY + 10 + 11, MainGameScreen.equipSlots[1]);
   }

   drawCell(g, panelX + 7, panelY + 40, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 0, true);
   if(MainGameScreen.equipSlots[0][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 7 + 11, panelY + 40 + 11, MainGameScreen.equipSlots[0]);
   }

   drawCell(g, panelX + 59, panelY + 40, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 2, true);
   if(MainGameScreen.equipSlots[2][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 59 + 11, panelY + 40 + 11, MainGameScreen.equipSlots[2]);
   }

   drawCell(g, panelX + 7, panelY + 70, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 3, true);
   if(MainGameScreen.equipSlots[3][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 7 + 11, panelY + 70 + 11, MainGameScreen.equipSlots[3]);
   }

   drawCell(g, panelX + 59, panelY + 70, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 4, true);
   if(MainGameScreen.equipSlots[4][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 59 + 11, panelY + 70 + 11, MainGameScreen.equipSlots[4]);
   }

   panelX += 90;
   int rowY = panelY + textOffset;
   int newAttack = MainGameScreen.attack;
   int newDefense = MainGameScreen.defense;
   int newAgility = MainGameScreen.agility;
   int newCritRate = MainGameScreen.critRate;
   int newCritDamage = MainGameScreen.critDamage;
   // While browsing the bag, the stats show what equipping the selected item would give. The
   // current item of that slot and its agility and crit gems (types 6 and 7) are taken off, then
   // the candidate and its gems are added. Attack 50 with a +10 weapon and a +15 candidate shows
   // 55, marked as a rise.
   if(subState == 1) {
    // preview the stats with the selected bag equipment swapped in
    int bagIndex = pageIndex * 6 + cursorIndex;
    int equipId = MainGameScreen.equipBag[bagIndex][0];
    if(equipId != -1) {
     int slot = GameData.getEquipmentSlot(equipId);
     int currentId = MainGameScreen.equipSlots[slot][0];
     if(currentId != -1) {
      newAttack -= GameData.equipmentStats[currentId * 9 + 1];
      newDefense -= GameData.equipmentStats[currentId * 9 + 2];
      newAgility -= GameData.equipmentStats[currentId * 9 + 3];
      // Equipment lists crit rate in whole percent, while critRate is kept in tenths, hence the
      // factor 10: a +3 entry moves 120 to 150.
      newCritRate -= GameData.equipmentStats[currentId * 9 + 4] * 10;
      newCritDamage -= GameData.equipmentStats[currentId * 9 + 5];

      for(int hole = 1; hole < 4; ++hole) {
       int gemId = MainGameScreen.equipSlots[slot][hole];
       if(gemId != -1) {
        int gemType = GameData.getItemType(gemId);
        if(gemType == 6) {
         newAgility -= GameData.itemData[gemId * 3 + 1];
        } else if(gemType == 7) {
         newCritRate -= GameData.itemData[gemId * 3 + 1] * 10;
        }
       }
      }
     }

     newAttack += GameData.equipmentStats[equipId * 9 + 1];
     newDefense += GameData.equipmentStats[equipId * 9 + 2];
     newAgility += GameData.equipmentStats[equipId * 9 + 3];
     newCritRate += GameData.equipmentStats[equipId * 9 + 4] * 10;
     newCritDamage += GameData.equipmentStats[equipId * 9 + 5];

     for(int hole = 1; hole < 4; ++hole) {
      int gemId = MainGameScreen.equipBag[bagIndex][hole];
      if(gemId != -1) {
       int gemType = GameData.getItemType(gemId);
       if(gemType == 6) {
        newAgility += GameData.itemData[gemId * 3 + 1];
       } else if(gemType == 7) {
        newCritRate += GameData.itemData[gemId * 3 + 1] * 10;
       }
      }
     }
    }
   }

   // drawDigits receives change 0 when the value is unchanged, 1 when higher and 2 when lower than
   // the current stat.
   for(int row = 0; row < 5; ++row) {
    g.setColor(16777215);
    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    g.drawString(GameData.statLabels[row], panelX, rowY + (20 - RandomUtil.fontHeight >> 1), 0);
    String value = "";
    int change = 0;
    if(row == 0) {
     if(newAttack > MainGameScreen.attack) {
      change = 1;
     } else if(newAttack < MainGameScreen.attack) {
      change = 2;
     }

     value = String.valueOf(newAttack);
    } else if(row == 1) {
     if(newDefense > MainGameScreen.defense) {
      change = 1;
     } else if(newDefense < MainGameScreen.defense) {
      change = 2;
     }

     value = String.valueOf(newDefense);
    } else if(row == 2) {
     if(newAgility > MainGameScreen.agility) {
      change = 1;
     } else if(newAgility < MainGameScreen.agility) {
      change = 2;
     }

     value = String.valueOf(newAgility);
    } else if(row == 3) {
     if(newCritRate > MainGameScreen.critRate) {
      change = 1;
     } else if(newCritRate < MainGameScreen.critRate) {
      change = 2;
     }

     value = String.valueOf(newCritRate / 10) + "%";
    } else if(row == 4) {
     if(newCritDamage > MainGameScreen.critDamage) {
      change = 1;
     } else if(newCritDamage < MainGameScreen.critDamage) {
      change = 2;
     }

     value = String.valueOf(newCritDamage) + "%";
    }

    MainGameScreen.drawDigits(g, panelX + 70, rowY + 6, value, -1, change);
    rowY += 20;
   }

   int bagX = x + 7;
   int bagY = y + h - 70 - 7;
   drawFrame(g, bagX, bagY, innerW, 70, 4);
   ++bagY;
   bagX += 5;

   for(int row = 0; row < 3; ++row) {
    for(int col = 0; col < 6; ++col) {
     drawCell(g, bagX + col * 23, bagY + row * 23, 22, 22, !tabStripFocused && subState == 1 && cursorIndex == row * 6 + col, (pageIndex + row) * 6 + col < GameData.equipmentCapacity);
     int[] equipment = MainGameScreen.equipBag[(pageIndex + row) * 6 + col];
     if(equipment[0] != -1) {
      MainGameScreen.drawEquipCell(g, bagX + col * 23 + 11, bagY + row * 23 + 11, equipment);
     }
    }
   }

   MainGameScreen.drawScrollBar(g, x + w - 20, bagY, 7, 69, 3, 5, pageIndex);
   if(subState == 2 || subState == 4 || subState == 5 || subState == 7 || subState == 8) {
    this.paintPrompt(g);
   }
   return;
  }

  int panelX = x + 7;
  int panelY = y + 7;
  int innerW = w - 14;
  drawFrame(g, panelX, panelY, innerW, 20, 4);
  int[][] source;
  int index;
  // Step 3 describes a worn slot, step 6 a bag cell, so the name is looked up in the matching
  // array.
  if(subState == 3) {
   source = MainGameScreen.equipSlots;
   index = cursorIndex;
  } else {
   source = MainGameScreen.equipBag;
   index = pageIndex * 6 + cursorIndex;
  }

  int equipId = source[index][0];
  String name = GameData.equipmentNames[equipId];
  // Quality is equipId % 3 and picks the name colour. describeItem uses the same rule for its
  // colour tag.
  int quality = equipId % 3;
  if(quality == 0) {
   g.setColor(16777215);
  } else if(quality == 1) {
   g.setColor(21670);
  } else if(quality == 2) {
   g.setColor(16711935);
  }

  g.drawString(name, panelX + (innerW >> 1), panelY + textOffset, 17);
  panelY += 24;
  int boxH = h - 7 - 20 - 4 - 7;
  drawFrame(g, panelX, panelY, innerW, boxH, 2);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  // drawBox draws the text that MainGameScreen.initDialog prepared and scrollDialog scrolls.
  MainGameScreen.drawBox(g, panelX, panelY, innerW, boxH);
 }

 /**
  * Skill tab. GameData.skillTree is a 4x9 table indexed row*9 + col, with -1 for empty cells;
  * cursorIndex is the row and pageIndex the column. Step 1 is the option list, 2 the description,
  * 3 the shortcut choice, 4 the level-up confirmation, 5 a refusal message.
  */
 private void updateSkill() {
  if(subState == 0) {
   if(Stats.isKeyPressed(1)) {
    // Up from row 0 gives focus back to the tab strip without calling enterScreen, so the tree
    // keeps its position.
    --cursorIndex;
    if(cursorIndex < 0) {
     cursorIndex = 0;
     tabStripFocused = true;
    }
   } else if(!Stats.isKeyPressed(2)) {
    if(Stats.isKeyPressed(4)) {
     // jump to the nearest skill on the left
     int step = 1;
     for(int col = pageIndex - 1; col >= 0; --col) {
      if(GameData.skillTree[cursorIndex * 9 + col] != -1) {
       pageIndex -= step;
       break;
      }

      ++step;
     }

     if(pageIndex < 0) {
      pageIndex = 0;
     }
    } else if(Stats.isKeyPressed(8)) {
     // jump to the nearest skill on the right
     int step = 1;
     for(int col = pageIndex + 1; col < 9; ++col) {
      if(GameData.skillTree[cursorIndex * 9 + col] != -1) {
       pageIndex += step;
       break;
      }

      ++step;
     }

     if(pageIndex >= 9) {
      pageIndex = 8;
     }
    }
   } else {
    // Down stops at row 3. When the new cell is empty, the column snaps to a filled one: on row 2
    // columns 0 to 1 go to 1, 2 to 4 go to 3, and higher ones go to 6; on row 3 it is always
    // column 3.
    ++cursorIndex;
    if(cursorIndex >= 4) {
     cursorIndex = 3;
    }

    if(GameData.skillTree[cursorIndex * 9 + pageIndex] == -1) {
     if(cursorIndex == 2) {
      pageIndex = (byte)(pageIndex <= 1 ? 1 : pageIndex <= 4 ? 3 : 6);
     } else if(cursorIndex == 3) {
      pageIndex = 3;
     }
    }
   }

   // Skills whose skillData[id*4] is 1 get the full option list with the shortcut entry. Others
   // get only its first two entries.
   if(Stats.isConfirmPressed()) {
    byte skillId = GameData.skillTree[cursorIndex * 9 + pageIndex];
    if(GameData.skillData[skillId * 4] == 1) {
     this.showOptions(GameData.skillOptions, 84);
    } else {
     this.showOptions(new String[]{GameData.skillOptions[0], GameData.skillOptions[1]}, 84);
    }

    setSubState(1);
   }

   if(Stats.isBackPressed()) {
    this.enterScreen(mainCursor);
    return;
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   // A skill is unlocked when every prerequisite cell holds a skill with a level above 0. An empty
   // prerequisite list counts as unlocked.
   if(getChoice() != -1) {
    int cell = cursorIndex * 9 + pageIndex;
    byte skillId = GameData.skillTree[cell];
    boolean unlocked = true;

    for(int k = 0; k < GameData.skillPrerequisites[cell].length; ++k) {
     byte prerequisiteCell = GameData.skillPrerequisites[cell][k];
     byte prerequisiteId = GameData.skillTree[prerequisiteCell];
     if(GameData.skillLevels[prerequisiteId] == 0) {
      unlocked = false;
      break;
     }
    }

    int next;
    // Raising a level is checked in order: locked, no skill points, already at 9. Each refusal
    // shows its own message through step 5. Otherwise the confirmation question leads to step 4.
    if(getChoice() == 0) {
     if(!unlocked) {
      this.showText(GameData.skillMessages[0]);
      next = 5;
     } else if(MainGameScreen.skillPoints <= 0) {
      this.showText(GameData.skillMessages[1]);
      next = 5;
     } else if(GameData.skillLevels[skillId] >= 9) {
      this.showText(GameData.skillMessages[2]);
      next = 5;
     } else {
      this.showMessage(GameData.skillTexts[skillId << 1], GameData.skillMessages[3]);
      next = 4;
     }
    } else {
     if(getChoice() == 1) {
      setSubState(2);
      MainGameScreen.initDialog(GameData.skillTexts[(skillId << 1) + 1], 156);
      return;
     }

     if(getChoice() != 2) {
      return;
     }

     // A shortcut needs the skill at level 1 or more and unlocked.
     if(GameData.skillLevels[skillId] < 1) {
      this.showText(GameData.skillMessages[4]);
      next = 5;
     } else if(!unlocked) {
      this.showText(GameData.skillMessages[0]);
      next = 5;
     } else {
      this.showOptions(GameData.skillShortcutOptions, 64);
      next = 3;
     }
    }

    setSubState(next);
    return;
   }

   setSubState(0);
  } else if(subState == 2) {
   MainGameScreen.scrollDialog();
   if(!Stats.isConfirmPressed() && !Stats.isBackPressed()) {
    return;
   }

   setSubState(0);
  } else if(subState == 3) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    byte skillId = GameData.skillTree[cursorIndex * 9 + pageIndex];
    MainGameScreen.setSkillShortcut(getChoice(), skillId);
   }

   setSubState(0);
  } else if(subState == 4) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    byte skillId = GameData.skillTree[cursorIndex * 9 + pageIndex];
    // The point and level limits are checked again when the confirmation closes, before the level
    // rises and a point is spent.
    if(getChoice() == 0 && MainGameScreen.skillPoints > 0 && GameData.skillLevels[skillId] < 9) {
     ++GameData.skillLevels[skillId];
     --MainGameScreen.skillPoints;
     MainGameScreen.recalcStats();
    }
   }

   setSubState(0);
  } else if(subState == 5) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   setSubState(0);
  }
 }

 /**
  * Draws the skill tab: either the description view (step 2) or the points counter, the tree and
  * the selected skill's name, with any open prompt on top.
  */
 private void paintSkill(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 3);
  y += 20;
  h -= 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  byte skillId = GameData.skillTree[cursorIndex * 9 + pageIndex];
  if(subState == 2) {
   int panelX = x + 7;
   int panelY = y + 7;
   int innerW = w - 14;
   drawFrame(g, panelX, panelY, innerW, 20, 4);
   g.setColor(16777215);
   g.drawString(GameData.skillTexts[skillId << 1], panelX + (innerW >> 1), panelY + textOffset, 17);
   panelY += 24;
   int boxH = h - 7 - 20 - 4 - 7;
   drawFrame(g, panelX, panelY, innerW, boxH, 2);
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   MainGameScreen.drawBox(g, panelX, panelY, innerW, boxH);
   return;
  }

  int pointsX = x + w - 116 - 7;
  int pointsY = y + 7;
  drawFrame(g, pointsX, pointsY, 116, 20, 3);
  pointsY += 6;
  MainGameScreen.drawLetters(g, pointsX + 2, pointsY, "SKILL POINT");
  MainGameScreen.drawDigits(g, pointsX + 116 - 1, pointsY + 1, String.valueOf(MainGameScreen.skillPoints), -1, 0);
  int treeX = x + 7;
  int treeY = y + 7 + 20 + 7 + 3;
  int treeW = w - 14;
  drawFrame(g, treeX, treeY, treeW, 114, 3);
  paintSkillTree(g, treeX, treeY, treeW, 114);
  int nameY = y + h - 7 - 20;
  int nameX = x + (w - 140 >> 1);
  drawFrame(g, nameX, nameY, 140, 20, 4);
  g.setColor(16777215);
  g.drawString(GameData.skillTexts[skillId << 1], nameX + 70, nameY + textOffset, 17);
  if(subState == 1 || subState == 3 || subState == 4 || subState == 5) {
   this.paintPrompt(g);
  }

 }

 /**
  * The target origin puts the selected node in the middle of the viewport. Rows are 64 pixels
  * apart, columns 40, and nodes 24 pixels square.
  */
 private void paintSkillTree(Graphics g, int x, int y, int w, int h) {
  // the view eases towards the selected skill
  int targetY = y + (h - 24 >> 1) - cursorIndex * 64;
  // Each frame moves the origin halfway toward the target: from 0 toward 40 it goes 20, 30, 35,
  // and so on.
  skillTreeY = skillTreeY + targetY >> 1;
  int targetX = x + (w - 24 >> 1) - pageIndex * 40;
  skillTreeX = skillTreeX + targetX >> 1;
  int nodeX = skillTreeX;
  int nodeY = skillTreeY;

  for(int row = 0; row < 4; ++row) {
   for(int col = 0; col < 9; ++col) {
    g.setClip(x, y, w, h);
    int cell = row * 9 + col;
    byte skillId = GameData.skillTree[cell];
    if(skillId != -1) {
     // Every skill except the last one in skillTexts gets a stub going down from its node. It is
     // drawn in the learned colour once the skill has a level.
     if(skillId != GameData.skillTexts.length / 2 - 1) {
      if(GameData.skillLevels[skillId] == 0) {
       g.setColor(88, 92, 92);
      } else {
       g.setColor(226, 233, 29);
      }

      drawLine(g, nodeX + 12, nodeY + 24, nodeX + 12, nodeY + 24 + 20);
     }

     boolean unlocked = true;

     for(int k = 0; k < GameData.skillPrerequisites[cell].length; ++k) {
      byte prerequisiteCell = GameData.skillPrerequisites[cell][k];
      byte prerequisiteId = GameData.skillTree[prerequisiteCell];
      if(GameData.skillLevels[prerequisiteId] == 0) {
       unlocked = false;
       break;
      }
     }

     if(!unlocked) {
      g.setColor(88, 92, 92);
     } else {
      g.setColor(226, 233, 29);
     }

     // Prerequisites are joined by a horizontal bar 44 pixels below their row (24 for the node
     // plus the 20-pixel stub), spanning their leftmost to rightmost column. A stub then rises
     // from this node to the bar. The bar's height comes from the last prerequisite listed.
     if(GameData.skillPrerequisites[cell].length > 0) {
      int minX = Integer.MAX_VALUE;
      int maxX = -2147483647;
      int prerequisiteY = 0;

      for(int k = 0; k < GameData.skillPrerequisites[cell].length; ++k) {
       byte prerequisiteCell = GameData.skillPrerequisites[cell][k];
       // A cell becomes a position by row = cell / 9 and column = cell % 9: cell 21 is row 2,
       // column 3, drawn 128 pixels down and 120 across from the origin.
       prerequisiteY = prerequisiteCell / 9 * 64 + skillTreeY;
       int prerequisiteX = prerequisiteCell % 9 * 40 + skillTreeX;
       if(prerequisiteX > maxX) {
        maxX = prerequisiteX;
       }

       if(prerequisiteX < minX) {
        minX = prerequisiteX;
       }
      }

      drawLine(g, minX + 12, prerequisiteY + 24 + 20, maxX + 12 + 1, prerequisiteY + 24 + 20);
      drawLine(g, nodeX + 12, nodeY - 1, nodeX + 12, nodeY - 20);
     }

     this.drawSkillNode(g, skillId, nodeX, nodeY, unlocked);
    }

    nodeX += 40;
   }

   nodeY += 64;
   nodeX = skillTreeX;
  }

  if(!tabStripFocused) {
   this.drawPointer(g, skillTreeX + pageIndex * 40 - 12, skillTreeY + cursorIndex * 64 + 12, true);
  }

 }

 /**
  * Draws a two-pixel-wide line by repeating it one pixel right for vertical lines, one pixel down
  * for horizontal ones, and up and right for diagonals.
  */
 private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
  g.drawLine(x1, y1, x2, y2);
  if(x1 == x2) {
   g.drawLine(x1 + 1, y1, x2 + 1, y2);
  } else if(y1 == y2) {
   g.drawLine(x1, y1 + 1, x2, y2 + 1);
  } else {
   g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
  }

 }

 /**
  * Draws a 24-pixel node: two outlines, a background whose colour tells whether the skill is
  * unlocked, then the skill icon. The icon comes from images[5], a vertical strip of 16-pixel
  * frames shifted by skillId*16 under a clip. The level is one 5x7 glyph from images[6] shifted by
  * level*5, so level 3 shifts the image 15 pixels left.
  */
 private void drawSkillNode(Graphics g, int skillId, int x, int y, boolean unlocked) {
  g.setColor(0);
  g.drawRect(x, y, 24, 24);
  g.setColor(16777215);
  g.drawRect(x + 1, y + 1, 22, 22);
  x += 2;
  y += 2;
  if(unlocked) {
   g.setColor(216, 200, 160);
  } else {
   g.setColor(157, 8, 13);
  }

  g.fillRect(x, y, 20, 20);
  x += 2;
  y += 2;
  // clipRect intersects with the clip set by paintSkillTree, so nodes are also cut off at the
  // tree's frame.
  g.clipRect(x, y, 16, 16);
  g.drawImage(MainGameScreen.images[5], x, y - skillId * 16, 20);
  if(GameData.skillLevels[skillId] >= 0) {
   x += 11;
   y += 9;
   g.clipRect(x, y, 5, 7);
   g.drawImage(MainGameScreen.images[6], x - GameData.skillLevels[skillId] * 5, y, 20);
  }

 }

 /**
  * The map tab takes no input of its own, so entering its content hands focus straight back to the
  * strip.
  */
 private static void updateMap() {
  tabStripFocused = true;
 }

 private void paintMap(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 4);
  y += 20;
  h -= 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int panelX = x + 7;
  int panelY = y + 7;
  int innerW = w - 14;
  drawFrame(g, panelX, panelY, innerW, 20, 4);
  g.setColor(16777215);
  String areaName = "\u672a\u77e5\u533a\u57df";
  // Out-of-range area numbers keep the built-in fallback name. Without a minimap, a fixed text is
  // centred in the box instead.
  if(GameWorld.currentArea >= 0 && GameWorld.currentArea < GameData.areaNames.length) {
   areaName = GameData.areaNames[GameWorld.currentArea];
  }

  g.drawString(areaName, panelX + (innerW >> 1), panelY + textOffset, 17);
  panelY += 24;
  int boxH = h - 7 - 20 - 4 - 7;
  drawFrame(g, panelX, panelY, innerW, boxH, 2);
  if(MainGameScreen.minimap != null) {
   MainGameScreen.drawMinimap(g, panelX + (innerW - MainGameScreen.minimap.getWidth() >> 1), panelY + (boxH - MainGameScreen.minimap.getHeight() >> 1));
   return;
  }

  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(0);
  g.drawString("\u65e0", panelX + (innerW >> 1), panelY + (boxH >> 1), 17);
 }

 private void showStoryText() {
  // storyTexts holds title and body pairs, indexed by Stats.storyStep * 2 and * 2 + 1.
  MainGameScreen.initDialog(GameData.storyTexts[(Stats.storyStep << 1) + 1], 156);
 }

 /**
  * Story tab. The text scrolls each frame, and focus returns to the tab strip when the text needs
  * no scrolling, when key 1 is pressed with nothing above, or on left, right, confirm or back.
  * Whenever this method reaches the assignment, focus is true.
  */
 private void updateStory() {
  MainGameScreen.scrollDialog();
  boolean focus;
  if((MainGameScreen.hasMoreAbove || MainGameScreen.hasMoreBelow) && (!Stats.isKeyPressed(1) || MainGameScreen.hasMoreAbove)) {
   if(Stats.isKeyPressed(4) || Stats.isKeyPressed(8)) {
    focus = true;
   } else {
    if(!Stats.isConfirmPressed() && !Stats.isBackPressed()) {
     return;
    }

    focus = true;
   }
  } else {
   focus = true;
  }

  tabStripFocused = focus;
 }

 private void paintStory(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 5);
  y += 20;
  h -= 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int panelX = x + 7;
  int panelY = y + 7;
  int innerW = w - 14;
  drawFrame(g, panelX, panelY, innerW, 20, 4);
  g.setColor(16777215);
  g.drawString(GameData.storyTexts[Stats.storyStep << 1], panelX + (innerW >> 1), panelY + textOffset, 17);
  panelY += 24;
  int boxH = h - 7 - 20 - 4 - 7;
  drawFrame(g, panelX, panelY, innerW, boxH, 2);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  MainGameScreen.drawBox(g, panelX, panelY, innerW, boxH);
 }

 /**
  * System list with rows 0 to 4. Row 0 opens the special list (screen 14). Row 1 saves, or calls
  * selectOption(7) while MainGameScreen.unlockSave is false. Row 2 opens sound settings (step 5)
  * and row 3 the help text (step 2). Row 4 asks systemMessages[0] and, on answer 0, calls
  * MainGameScreen.setPendingState(2).
  */
 private void updateSystemMenu() {
  if(subState == 0) {
   if(Stats.isKeyPressed(2)) {
    if(cursorIndex < 4) {
     ++cursorIndex;
    }

    return;
   }

   if(Stats.isKeyPressed(1)) {
    if(cursorIndex != 0) {
     if(cursorIndex > 0) {
      --cursorIndex;
     }

     return;
    }

    // Up on row 0 re-enters the tab, resetting it and focusing the strip.
    this.enterScreen(mainCursor);
   } else if(Stats.isBackPressed()) {
    this.enterScreen(mainCursor);
   } else if(Stats.isConfirmPressed()) {
    if(cursorIndex == 1) {
     if(!MainGameScreen.unlockSave) {
      this.game.selectOption(7);
      return;
     }

     // pageIndex becomes a frame counter for the short pause in step 3, while systemMessages[2] is
     // shown.
     pageIndex = 0;
     this.showText(GameData.systemMessages[2]);
     setSubState(3);
     return;
    }

    if(cursorIndex == 2) {
     setSubState(5);
     return;
    }

    if(cursorIndex == 3) {
     // The help text uses the dialog's own markup, [C:RRGGBB]...[/C] for colour and | for line
     // breaks, the same format describeItem produces.
     MainGameScreen.initDialog(
      "[C:0000FF]\u6e38\u620f\u4ecb\u7ecd[/C]:|\u73a9\u5bb6\u6240\u8981\u626e\u6f14\u7684\u662f\u4e00\u4e2a\u5728\u8299\u857e\u96c5\u5927\u9646\u5723\u9c81\u5361\u6751\u957f\u5927\u7684\u5b64\u513f\uff0c\u4ece\u5c0f\u88ab\u6751\u957f\u9886\u517b\uff0c\u521a\u521a\u6210\u5e74\u7684\u4ed6\u51ed\u501f\u5bf9\u67aa\u68b0\u7684\u5929\u8d4b\u800c\u6210\u4e3a\u4e86\u9b54\u7269\u730e\u4eba\uff0c\u51fa\u73b0\u5728\u8299\u857e\u96c5\u5927\u9646\u7684\u9b54\u6cd5\u9635\u5230\u5e95\u662f\u4ec0\u4e48\uff1f\u73a9\u5bb6\u626e\u6f14\u7684\u730e\u4eba\u4f1a\u9047\u5230\u600e\u6837\u5f3a\u608d\u7684\u9b54\u517d\uff1f|[C:0000FF]\u6e38\u620f\u89c4\u5219[/C]:|\u6e38\u620f\u4e2d\u53ef\u8c03\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u9009\u62e9\u72b6\u6001\u9009\u9879\u53ef\u4ee5\u7528\u6765\u63d0\u5347\u4f60\u7684\u5c5e\u6027(\u6bcf\u53471\u7ea7\u80fd\u83b7\u5f973\u70b9\u5c5e\u6027\u70b9\uff0c\u5c04\u51fb\u53ef\u63d0\u9ad8\u653b\u51fb\u529b\uff0c\u5f3a\u58ee\u53ef\u63d0\u9ad8\u9632\u5fa1\u529b\uff0c\u654f\u6377\u53ef\u63d0\u9ad8\u56de\u907f\u7387\uff0c\u7cbe\u51c6\u53ef\u63d0\u9ad8\u66b4\u51fb\u51e0\u7387\u4e0e\u66b4\u51fb\u500d\u6570)\uff0c\u9009\u62e9\u6b66\u5668\u9009\u9879\u53ef\u4ee5\u628a\u6b66\u5668\u88c5\u5907\u5230\u8eab\u4e0a\uff0c\u9009\u62e9\u9053\u5177\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u5df2\u83b7\u5f97\u7684\u9053\u5177\u6216\u8005\u5c06\u9053\u5177\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a\uff0c\u9009\u62e9\u6280\u80fd\u9009\u9879\u53ef\u4ee5\u5347\u7ea7\u559c\u6b22\u7684\u6280\u80fd\u6216\u8005\u5c06\u6280\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u952e\u4e0a(\u6bcf\u5347\u4e00\u7ea7\u80fd\u83b7\u5f97\u4e00\u70b9\u6280\u80fd\u70b9)\uff0c\u9009\u62e9\u7cfb\u7edf\u9009\u9879\u5219\u53ef\u4ee5\u4fdd\u5b58\u6e38\u620f\u6216\u8bbe\u7f6e\u6e38\u620f\u6216\u67e5\u770b\u5e2e\u52a9\u6216\u9000\u51fa\u6e38\u620f\u3002|[C:0000FF]\u64cd\u4f5c\u65b9\u6cd5[/C]:|\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u3002\u5728\u6218\u6597\u72b6\u6001\u65f6\uff0c\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u8fdb\u884c\u653b\u51fb\uff0c\u5c4f\u5e55\u4e0b\u65b9\u6709\u6280\u80fd\u5feb\u6377\u952e\u53ef\u4ee5\u70b9\u51fb\u4f7f\u7528\uff0c\u5206\u522b\u5bf9\u5e94\u6570\u5b571\u7684\u6846\u6570\u5b573\u7684\u6846\u6570\u5b577\u7684\u6846\u6570\u5b579\u7684\u6846\uff0c\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u6280\u80fd\u5feb\u6377\u952e\uff0c*\u7684\u6846#\u7684\u6846\u53ef\u4ee5\u7528\u6765\u8bbe\u7f6e\u6210\u9053\u5177\u5feb\u6377\u952e\u3002\u4e2d\u95f4\u786e\u8ba4\u952e\u53ef\u4ee5\u4e0e\u4eba\u7269\u5bf9\u8bdd\u3002"
       , 157);
     setSubState(2);
     return;
    }

    if(cursorIndex == 4) {
     this.showMessage(null, GameData.systemMessages[0]);
     setSubState(1);
     return;
    }

    if(cursorIndex == 0) {
     this.enterScreen(14);
    }
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    if(getChoice() == 0) {
     System.out.println("yes");
     MainGameScreen.setPendingState((byte)2);
    } else if(getChoice() == 1) {
     System.out.println("no");
    }
   }

   setSubState(0);
  } else if(subState == 2) {
   MainGameScreen.scrollDialog();
   if(!Stats.isBackPressed() && !Stats.isConfirmPressed()) {
    return;
   }

   setSubState(0);
  } else if(subState == 3) {
   // short pause before saving, skippable with confirm
   this.updateDialog();
   // Counting from 0, the fifth frame brings pageIndex to 5 and the save runs, or sooner if
   // confirm is pressed. systemMessages[3] then follows in step 4.
   ++pageIndex;
   if(pageIndex <= 4 && !Stats.isConfirmPressed()) {
    return;
   }

   MainGameScreen.saveGame();
   setSubState(4);
   this.showText(GameData.systemMessages[3]);
  } else if(subState == 4) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   setSubState(0);
  } else if(subState == 5) {
   // MainGameScreen handles the volume keys until confirm or back returns to the list.
   MainGameScreen.adjustVolumeByKey();
   if(!Stats.isBackPressed() && !Stats.isConfirmPressed()) {
    return;
   }

   setSubState(0);
  }

 }

 /**
  * Draws the system tab: the help box in step 2, the sound panel in step 5, and otherwise the
  * five-row list, with the prompt on top for steps 1, 3 and 4.
  */
 private void paintSystemMenu(Graphics g, int x, int y, int w, int h) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  paintTabs(g, x, y, w, h, 6);
  y += 20;
  h -= 20;
  if(subState == 2) {
   int boxW = w - 14;
   int boxH = h - 14;
   int boxX = x + 7;
   int boxY = y + 7;
   drawFrame(g, boxX, boxY, boxW, boxH, 2);
   MainGameScreen.drawBox(g, boxX, boxY, boxW, boxH);
  } else if(subState == 5) {
   int panelX = x + 7;
   int panelY = y + 7;
   int innerW = w - 14;
   drawFrame(g, panelX, panelY, innerW, 20, 4);
   g.setColor(0);
   g.drawString(GameData.systemMenuLabels[2], panelX + (innerW >> 1), panelY + textOffset, 17);
   panelY += 24;
   drawFrame(g, panelX, panelY, innerW, h - 7 - 20 - 4 - 7, 2);
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   MainGameScreen.drawSoundSettings(g, Display2.screenWidth >> 1, Display2.screenHeight >> 1);
  } else {
   int listW = w - 20;
   int listX = x + 10;
   // The five rows sit 30 pixels apart in a 160-pixel frame centred in the area below the strip:
   // an area 188 pixels high starts the frame 14 pixels down.
   int listY = y + (h - 160 >> 1);
   drawFrame(g, listX, listY, listW, 160, 3);
   int rowY = listY + 10;
   listX += 10;
   listW -= 20;

   for(int row = 0; row < 5; ++row) {
    drawFrame(g, listX, rowY, listW, 20, 4);
    if(!tabStripFocused && cursorIndex == row) {
     drawFrame(g, listX, rowY, listW, 20, 5);
    }

    g.setColor(16777215);
    g.drawString(GameData.systemMenuLabels[row], x + (w >> 1), rowY + textOffset, 17);
    rowY += 30;
   }
  }

  if(subState == 1 || subState == 3 || subState == 4) {
   this.paintPrompt(g);
  }

 }

 /**
  * Draws a panel as three stacked rounded rectangles: an outer edge 3 pixels out, an inner edge 1
  * pixel out, and the fill. style picks the colour triple; 0 and unknown styles keep the defaults.
  * The clip is reset first so earlier clips do not cut the frame.
  */
 private static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
  int innerColor = 14211240;
  int outerColor = 2703715;
  int fillColor = 14072452;
  switch(style) {
  case 1:
   innerColor = 14211240;
   outerColor = 10254715;
   fillColor = 13676163;
   break;
  case 2:
   innerColor = 16312520;
   outerColor = 7891032;
   fillColor = 14211240;
   break;
  case 3:
   innerColor = 14540202;
   outerColor = 7891032;
   fillColor = 6838344;
   break;
  case 4:
   innerColor = 14211240;
   outerColor = 2703715;
   fillColor = 6838344;
   break;
  case 5:
   innerColor = 16777215;
   outerColor = 16776960;
   fillColor = 4354460;
   break;
  case 6:
   innerColor = 16777215;
   outerColor = 4339757;
   fillColor = 4339757;
  }

  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(outerColor);
  g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 3, 3);
  g.setColor(innerColor);
  g.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 3, 3);
  g.setColor(fillColor);
  g.fillRoundRect(x, y, w, h, 3, 3);
 }

 /**
  * Draws the tab strip and the content frame below it. Each tab is w / 8 wide, and the active tab
  * is twice as wide and shows its name instead of an icon. With w = 176 that gives six 22-pixel
  * tabs and one of 44, filling exactly 176.
  */
 private void paintTabs(Graphics g, int x, int y, int w, int h, int activeTab) {
  drawFrame(g, x, y + 20, w, h - 20, 6);
  int activeColor = 4339757;
  int tabW = w / 8;
  int tabX = x;
  g.setClip(x, y, w, 20);

  for(int tab = 0; tab < 7; ++tab) {
   if(tab == activeTab) {
    drawTab(g, tabX, y, tabW << 1, 20);
    g.setColor(activeColor);
    g.fillRect(tabX, y + 20 - 2, tabW << 1, 2);
    if(tabStripFocused) {
     g.setColor(16777215);
    } else {
     g.setColor(0);
    }

    // The active tab's label colour shows whether the strip or the content has focus.
    g.drawString(GameData.tabNames[tab], tabX + tabW, y + textOffset, 17);
    tabX += tabW << 1;
   } else {
    drawTab(g, tabX, y, tabW, 20);
    // Inactive tabs show their 16x15 icon, frame tab from icons[0], centred in the tab.
    Stats.drawRegion(g, this.icons[0], tab * 16, 0, 16, 15, 0, tabX + (tabW - 16 >> 1), y + 2, 20);
    tabX += tabW;
   }
  }

 }

 /**
  * Draws one tab as a filled rounded rectangle with a 2-pixel border. The extra bottom row squares
  * off the lower corners so the tab joins the panel below.
  */
 private static void drawTab(Graphics g, int x, int y, int w, int h) {
  int borderColor = 16777215;
  int fillColor = 4339757;
  g.setClip(x, y, w, h);
  g.setColor(borderColor);
  g.fillRoundRect(x, y, w, h, 3, 3);
  g.fillRect(x, y + h - 1, w, 1);
  g.setColor(fillColor);
  g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 3, 3);
 }

 /**
  * Draws a 22-pixel grid cell. Usable cells get a plain fill. Unusable ones get another fill and a
  * cross. Two outlines are drawn after w and h are reduced by 1, because drawRect covers one pixel
  * more than its size. A selected cell gets a double highlight border.
  */
 private static void drawCell(Graphics g, int x, int y, int w, int h, boolean selected, boolean usable) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  if(usable) {
   g.setColor(8);
   g.fillRect(x + 3, y + 3, w - 6, h - 6);
  } else {
   g.setColor(16711680);
   g.fillRect(x + 3, y + 3, w - 6, h - 6);
   g.setColor(0);
   g.drawLine(x + 3, y + 3, x + w - 3, y + h - 3);
   g.drawLine(x + 3, y + h - 3, x + w - 3, y + 3);
  }

  --w;
  --h;
  g.setColor(7891032);
  g.drawRect(x + 2, y, w - 4, h);
  g.drawRect(x, y + 2, w, h - 4);
  g.setColor(14540202);
  g.drawRect(x + 1, y + 1, w - 2, h - 2);
  if(selected) {
   g.setColor(16776960);
   g.drawRect(x, y, w, h);
   g.drawRect(x + 1, y + 1, w - 2, h - 2);
  }

 }

 /**
  * Opens a message in mode 0, or mode 1 when a question is given. Both texts are wrapped to 190
  * pixels minus one character, and either may be null. The new prompt starts in the opening phase.
  */
 public final void showMessage(String text, String question) {
  promptMode = 0;
  if(question != null) {
   promptMode = 1;
  }

  promptWidth = 200;
  promptLines = null;
  questionLines = null;
  if(text != null) {
   promptLines = RandomUtil.wrapText(text, null, 190 - RandomUtil.charWidth);
  }

  if(question != null) {
   questionLines = RandomUtil.wrapText(question, null, 190 - RandomUtil.charWidth);
  }

  resetDialog();
 }

 /**
  * An information message: in mode 0 confirm closes the prompt without storing a choice, so
  * getChoice() stays -1.
  */
 public final void showText(String text) {
  promptMode = 0;
  promptWidth = 200;
  promptLines = null;
  questionLines = null;
  if(text != null) {
   promptLines = RandomUtil.wrapText(text, null, 190 - RandomUtil.charWidth);
  }

  resetDialog();
 }

 /**
  * The labels are used as given, without wrapping, so they must fit width on one line each.
  */
 private void showOptions(String[] options, int width) {
  promptMode = 3;
  promptWidth = (short)width;
  promptLines = options;
  questionLines = null;
  resetDialog();
 }

 /**
  * Opens a quantity prompt: mode 4 for buying, 5 for selling, 6 for the third label. selection is
  * set to 1 after resetDialog, because resetDialog clears it to 0.
  */
 private void showQuantityPrompt(int itemId, int mode) {
  questionLines = null;
  promptLines = null;
  if(mode == 0) {
   promptMode = 4;
   promptLines = RandomUtil.wrapText("\u8d2d\u4e70\u6570\u91cf", null, 190 - RandomUtil.charWidth);
  } else if(mode == 1) {
   promptMode = 5;
   promptLines = RandomUtil.wrapText("\u5356\u51fa\u6570\u91cf", null, 190 - RandomUtil.charWidth);
  } else if(mode == 2) {
   promptMode = 6;
   promptLines = RandomUtil.wrapText("\u4e22\u5f03\u6570\u91cf", null, 190 - RandomUtil.charWidth);
  }

  promptWidth = 200;
  promptItemId = itemId;
  resetDialog();
  selection = 1;
 }

 private static void resetDialog() {
  selection = 0;
  dialogPhase = 1;
  phaseTicks = 0;
  choiceResult = -1;
 }

 private static void clearPromptText() {
  promptLines = null;
  questionLines = null;
 }

 public static int getDialogPhase() {
  return dialogPhase;
 }

 public static int getChoice() {
  return choiceResult;
 }

 /**
  * Advances the prompt one frame. Opening lasts three frames (the phase changes when phaseTicks
  * passes 2). Input is read in phase 2. A confirmed choice blinks for five frames in phase 3.
  * Closing lasts three frames. Reaching phase 0 clears the texts, and from then on handlers may
  * read choiceResult.
  */
 public final void updateDialog() {
  ++phaseTicks;
  if(dialogPhase == 1) {
   if(phaseTicks > 2) {
    dialogPhase = 2;
    phaseTicks = 0;
   }
  } else if(dialogPhase == 2) {
   // In modes 0 to 2, key 2 selects the second answer (1) and key 1 the first (0).
   if(promptMode != 0 && promptMode != 1 && promptMode != 2) {
    if(promptMode == 3) {
     if(!Stats.isKeyPressed(2)) {
      if(Stats.isKeyPressed(1)) {
       --selection;
       if(selection < 0) {
        selection = 0;
       }
      }
     } else {
      ++selection;
      if(selection >= promptLines.length) {
       selection = (byte)(promptLines.length - 1);
      }
     }
    } else if(promptMode == 4 || promptMode == 5 || promptMode == 6) {
     // Quantity: key 2 lowers it to no less than 1, key 1 raises it to the limit. A purchase is
     // limited by gold / price and by 99 minus the count already owned: 250 gold at 30 each allows
     // 8, and owning 95 lowers that to 4. A sale is limited by the stack size, and mode 6 by 1.
     if(Stats.isKeyPressed(2)) {
      --selection;
      if(selection < 1) {
       selection = 1;
      }
     } else if(Stats.isKeyPressed(1)) {
      int limit = 1;
      if(promptMode == 4) {
       limit = MainGameScreen.gold / GameData.itemData[promptItemId * 3 + 2];
       int slot = MainGameScreen.itemBag.findSlot(promptItemId);
       int owned = 0;
       if(slot >= 0) {
        owned = MainGameScreen.itemBag.countAt(slot);
       }

       if(limit > 99 - owned) {
        limit = 99 - owned;
       }
      } else if(promptMode == 5) {
       int slot = MainGameScreen.itemBag.findSlot(promptItemId);
       limit = MainGameScreen.itemBag.countAt(slot);
      }

      ++selection;
      // When the limit is 0, e.g. too little gold, one press of key 1 puts selection at 0.
      if(selection >= limit) {
       selection = (byte)limit;
      }
     }
    }
   } else if(Stats.isKeyPressed(2)) {
    selection = 1;
   } else if(Stats.isKeyPressed(1)) {
    selection = 0;
   }

   // Mode 0 closes at once without a choice. Other modes store the selection and blink it first.
   if(Stats.isConfirmPressed()) {
    if(promptMode == 0) {
     dialogPhase = 4;
     phaseTicks = 0;
     return;
    }

    dialogPhase = 3;
    phaseTicks = 0;
    choiceResult = selection;
    return;
   }

   // Back always closes with choice -1, which every handler here treats as cancel.
   if(Stats.isBackPressed()) {
    dialogPhase = 4;
    phaseTicks = 0;
    choiceResult = -1;
    return;
   }
  } else if(dialogPhase == 3) {
   if(phaseTicks > 4) {
    dialogPhase = 4;
    phaseTicks = 0;
   }
  } else if(dialogPhase == 4 && phaseTicks > 2) {
   dialogPhase = 0;
   phaseTicks = 0;
   clearPromptText();
  }

 }

 /**
  * Draws the prompt for the current phase. The box height depends on the mode. The box is centred
  * on the display, and its content appears only from the second frame of phase 2 and during phase
  * 3. Phases 1 and 4 draw only the growing or shrinking bar.
  */
 public final void paintPrompt(Graphics g) {
  int spacing = RandomUtil.lineSpacing;
  int fontH = RandomUtil.fontHeight;
  if(dialogPhase != 1 && dialogPhase != 4) {
   if(dialogPhase == 2 || dialogPhase == 3) {
    int boxH = 10;
    if(promptMode != 0 && promptMode != 1) {
     if(promptMode == 2) {
      boxH = 10 + (spacing + fontH) + spacing + 30 + spacing;
      if(questionLines != null) {
       boxH += spacing + (2 + questionLines.length) * (spacing + fontH);
      }
     } else if(promptMode == 3) {
      if(promptLines != null) {
       boxH = 10 + (spacing + promptLines.length * (spacing + fontH));
      }
     } else if(promptMode == 4 || promptMode == 5 || promptMode == 6) {
      boxH = 10 + (spacing + fontH);
      boxH += spacing;
      boxH += spacing + fontH;
      boxH += spacing;
      boxH += spacing + fontH;
      boxH += spacing;
      boxH += spacing + fontH;
     }
    } else {
     // Example with spacing 2 and font height 12: two body lines give 10 + 2 + 2*14 = 40. A
     // one-line question adds 2 + 3*14 = 44 for the question and both answers, and the divider
     // between them adds 2, giving 86.
     if(promptLines != null) {
      boxH = 10 + (spacing + promptLines.length * (spacing + fontH));
     }

     if(questionLines != null) {
      boxH += spacing + (2 + questionLines.length) * (spacing + fontH);
     }

     if(promptLines != null && questionLines != null) {
      boxH += spacing;
     }
    }

    short width = promptWidth;
    int boxX = Display2.screenWidth - width >> 1;
    int boxY = Display2.screenHeight - boxH >> 1;
    drawFrame(g, boxX, boxY, width, boxH, 0);
    if(phaseTicks > 0 || dialogPhase == 3) {
     if(promptMode != 0 && promptMode != 1) {
      if(promptMode != 2) {
       if(promptMode == 3) {
        boxY += 5 + spacing;
        if(promptLines != null) {
         for(int line = 0; line < promptLines.length; ++line) {
          g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
          // In phase 3 the confirmed option is drawn only on odd ticks, so it blinks. Other
          // options are drawn steadily, and the pointer marks the selection while input is open.
          if(dialogPhase == 3 && selection == line) {
           // the chosen option blinks
           if((phaseTicks & 1) == 1) {
            drawText(g, promptLines[line], boxX + (width >> 1), boxY, 17, false);
           }
          } else {
           drawText(g, promptLines[line], boxX + (width >> 1), boxY, 17, false);
           if(selection == line) {
            drawPointer(g, boxX + 2, boxY + 9, true);
           }
          }

          boxY += spacing + fontH;
         }
        }
       } else if(promptMode == 4 || promptMode == 5 || promptMode == 6) {
        // Quantity layout: icon and name, current gold, the quantity as selection/limit with up
        // and down arrows, then the total. Selling halves the unit price as updateSell does: price
        // 31 becomes 15, and 3 of them total 45.
        int rowY = boxY + (5 + spacing);
        int itemId = promptItemId;
        int unitPrice = GameData.itemData[itemId * 3 + 2];
        if(promptMode == 5) {
         unitPrice >>= 1;
        }

        MainGameScreen.drawItemIcon(g, boxX + 5 + spacing, rowY + (fontH - 14 >> 1), itemId);
        drawText(g, GameData.itemTexts[itemId << 1], boxX + 5 + spacing + 14 + 2, rowY, 20, false);
        rowY += spacing + fontH;
        drawDivider(g, boxX + 10, rowY - 1, width - 20);
        rowY += spacing;
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawText(g, GameData.shopTexts[2], boxX + 5 + spacing, rowY, 20, false);
        MainGameScreen.drawDigits(g, boxX + 5 + spacing + RandomUtil.charWidth * GameData.shopTexts[2].length(), rowY + (fontH >> 1) - 3, String.valueOf(MainGameScreen.gold), 1, 0);
        rowY += spacing + fontH;
        drawDivider(g, boxX + 10, rowY - 1, width - 20);
        rowY += spacing;
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawText(g, promptLines[0], boxX + 5 + spacing + 14 + 2, rowY, 20, false);
        // The limit is computed with the same rules as in updateDialog, so the number shown is the
        // one the keys stop at.
        int limit = 1;
        if(promptMode == 4) {
         limit = MainGameScreen.gold / GameData.itemData[promptItemId * 3 + 2];
         int slot = MainGameScreen.itemBag.findSlot(promptItemId);
         int owned = 0;
         if(slot >= 0) {
          owned = MainGameScreen.itemBag.countAt(slot);
         }

         if(limit > 99 - owned) {
          limit = 99 - owned;
         }
        } else if(promptMode == 5) {
         int slot = MainGameScreen.itemBag.findSlot(promptItemId);
         limit = MainGameScreen.itemBag.countAt(slot);
        }

        MainGameScreen.drawDigits(g, boxX + width - 10, rowY + (fontH >> 1) - 3, selection + "/" + limit, -1, 0);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        // The arrows and pointer sit left of the selection/limit digits, moved 7 pixels further
        // left for each digit of the limit.
        int arrowX = boxX + width - 10 - 7 * String.valueOf(limit).length() - 21;
        if(dialogPhase != 3) {
         if(selection < limit) {
          RandomUtil.drawArrow(g, arrowX + 4, rowY + (fontH >> 1) - 3 - 7, 0, 16777215, 0);
         }

         if(selection > 1) {
          RandomUtil.drawArrow(g, arrowX + 4, rowY + (fontH >> 1) - 3 + 14, 4, 16777215, 0);
         }
        }

        if(dialogPhase != 3) {
         drawPointer(g, arrowX - 22, rowY + (fontH >> 1) - 1, true);
        } else if((phaseTicks & 1) == 1) {
         drawPointer(g, arrowX - 22, rowY + (fontH >> 1) - 1, false);
        }

        rowY += spacing + fontH;
        drawDivider(g, boxX + 10, rowY - 1, width - 20);
        boxY = rowY + spacing;
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        drawText(g, GameData.shopTexts[3], boxX + 5 + spacing + 14 + 2, boxY, 20, false);
        MainGameScreen.drawDigits(g, boxX + width - 5 - 5, boxY + (fontH >> 1) - 3, String.valueOf(selection * unitPrice), -1, 0);
       }
      }
     } else {
      boxY += 5 + spacing;
      if(promptLines != null) {
       for(int line = 0; line < promptLines.length; ++line) {
        drawText(g, promptLines[line], boxX + (width >> 1), boxY, 17, false);
        boxY += spacing + fontH;
       }
      }

      if(promptLines != null && questionLines != null) {
       drawDivider(g, boxX + 10, boxY - 1, width - 20);
       boxY += spacing;
      }
     }

     if(questionLines != null) {
      for(int line = 0; line < questionLines.length; ++line) {
       drawText(g, questionLines[line], boxX + (width >> 1), boxY, 17, false);
       boxY += spacing + fontH;
      }

      // The two answers are fixed labels. In phase 3 the chosen one blinks, and while input is
      // open the pointer sits left of the selected answer.
      if(dialogPhase != 3 || selection != 0 || (phaseTicks & 1) == 1) {
       drawText(g, "\u662f", boxX + (width >> 1), boxY, 17, false);
      }

      int noY = boxY + (spacing + fontH);
      if(dialogPhase != 3 || selection != 1 || (phaseTicks & 1) == 1) {
       drawText(g, "\u5426", boxX + (width >> 1), noY, 17, false);
      }

      int pointerY = noY + (fontH >> 1);
      if(selection == 0) {
       pointerY -= spacing + fontH;
      }

      if(dialogPhase != 3) {
       drawPointer(g, boxX + (width >> 1) - RandomUtil.charWidth - 16, pointerY, true);
      }
     }
    }
   }
   return;
  }

  // opening / closing animation
  int halfWidth = promptWidth / 2;
  int barW = phaseTicks * halfWidth;
  if(dialogPhase == 4) {
   barW = (2 - phaseTicks) * halfWidth;
  }

  drawFrame(g, Display2.screenWidth - barW >> 1, Display2.screenHeight - 20 >> 1, barW, 20, 0);
 }

 /**
  * Draws a two-tone rule, one pixel row in each colour, between prompt sections.
  */
 private static void drawDivider(Graphics g, int x, int y, int w) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(144, 112, 72);
  g.drawLine(x, y, x + w, y);
  g.setColor(184, 152, 104);
  g.drawLine(x, y + 1, x + w, y + 1);
 }

 /**
  * Draws outlined prompt text. selected picks another colour pair, but every call in this class
  * passes false.
  */
 private static void drawText(Graphics g, String text, int x, int y, int anchor, boolean selected) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int textColor = 12097640;
  int outlineColor = 5781512;
  if (selected) {
    textColor = 12626040;
    outlineColor = 10518600;
  }

  RandomUtil.drawOutlinedText(g, text, x, y, anchor, textColor, outlineColor, 0);
 }

 /**
  * Draws the hand pointer from icons[1], clipped to 16x11 and raised 4 pixels so y is its middle.
  * When animated, it moves 0 to 3 pixels left following frameCount & 3.
  */
 private void drawPointer(Graphics g, int x, int y, boolean animated) {
  y -= 4;
  if(animated) {
   x -= Stats.frameCount & 3;
  }

  g.setClip(x, y, 16, 11);
  g.drawImage(this.icons[1], x, y, 20);
 }

 /**
  * Builds the description text for one equipment entry (id plus three gem holes). It uses the
  * dialog markup: | separates lines, and quality 1 and 2 (id % 3) wrap the text in a
  * [C:RRGGBB]...[/C] colour tag. The text gives the hole count, the slot with its main stat, other
  * non-zero stats, and for items with holes each gem's bonus.
  */
 private static String describeItem(int[] equipment) {
  StringBuffer buffer = new StringBuffer();
  int equipId = equipment[0];
  short holes = GameData.equipmentStats[equipId * 9 + 8];
  int slot = GameData.getEquipmentSlot(equipId);
  short attackBonus = GameData.equipmentStats[equipId * 9 + 1];
  short defenseBonus = GameData.equipmentStats[equipId * 9 + 2];
  short agilityBonus = GameData.equipmentStats[equipId * 9 + 3];
  short critRateBonus = GameData.equipmentStats[equipId * 9 + 4];
  short critDamageBonus = GameData.equipmentStats[equipId * 9 + 5];
  short hpBonus = GameData.equipmentStats[equipId * 9 + 6];
  short mpBonus = GameData.equipmentStats[equipId * 9 + 7];
  int quality = 0;
  if(equipId % 3 == 1) {
   quality = 1;
  } else if(equipId % 3 == 2) {
   quality = 2;
  }

  if(quality != 0) {
   if(quality == 1) {
    buffer.append("[C:0054A6]");
   } else {
    buffer.append("[C:FF00FF]");
   }
  }

  if(holes > 0) {
   buffer.append("(" + holes + "\u5b54)");
  }

  if(slot == 0) {
   buffer.append("\u6b66\u5668|\u653b\u51fb\uff1a" + attackBonus);
  } else if(slot == 1) {
   buffer.append("\u5934\u76d4|\u56de\u907f\uff1a" + agilityBonus);
  } else if(slot == 2) {
   buffer.append("\u9632\u5177|\u9632\u5fa1\uff1a" + defenseBonus);
  } else if(slot == 3) {
   buffer.append("\u978b\u5b50");
  } else if(slot == 4) {
   buffer.append("\u9970\u54c1");
  }

  buffer.append("|\u9644\u52a0\u5c5e\u6027\uff1a");
  boolean hasBonus = false;
  // A slot's main stat is already on the first line and is left out of the extra list: attack for
  // slot 0, agility for slot 1, defense for slot 2.
  if(attackBonus != 0 && slot != 0) {
   buffer.append("|\u653b\u51fb\uff1a+" + attackBonus);
   hasBonus = true;
  }

  if(defenseBonus != 0 && slot != 2) {
   buffer.append("|\u9632\u5fa1\uff1a+" + defenseBonus);
   hasBonus = true;
  }

  if(agilityBonus != 0 && slot != 1) {
   buffer.append("|\u56de\u907f\uff1a+" + agilityBonus);
   hasBonus = true;
  }

  if(critRateBonus != 0) {
   buffer.append("|\u66b4\u51fb\u51e0\u7387\uff1a+" + critRateBonus + "%");
   hasBonus = true;
  }

  if(critDamageBonus != 0) {
   buffer.append("|\u66b4\u51fb\u500d\u6570\uff1a+" + critDamageBonus + "%");
   hasBonus = true;
  }

  if(hpBonus != 0) {
   buffer.append("|\u8840\u91cf\uff1a+" + hpBonus);
   hasBonus = true;
  }

  if(mpBonus != 0) {
   buffer.append("|\u9b54\u91cf\uff1a+" + mpBonus);
   hasBonus = true;
  }

  // When no extra stat was added, a fixed text follows the heading instead.
  if(!hasBonus) {
   buffer.append("\u65e0");
  }

  if(holes > 0) {
   buffer.append("|\u5b9d\u77f3\u9644\u52a0\u5c5e\u6027\uff1a");
   boolean hasGem = false;

   for(int hole = 1; hole < 4; ++hole) {
    if(equipment[hole] != -1) {
     int gemType = GameData.getItemType(equipment[hole]);
     if(gemType == 2) {
      buffer.append("|\u8840\u91cf\uff1a+");
     } else if(gemType == 3) {
      buffer.append("|\u9b54\u91cf\uff1a+");
     } else if(gemType == 4) {
      buffer.append("|\u6389\u5b9d\u7387\uff1a+");
     } else if(gemType == 5) {
      buffer.append("|\u7ecf\u9a8c\u503c\uff1a+");
     } else if(gemType == 6) {
      buffer.append("|\u56de\u907f\uff1a+");
     } else if(gemType == 7) {
      buffer.append("|\u66b4\u51fb\u7387\uff1a+");
     }

     // The gem value is itemData[gem*3 + 1]. Types 4, 5 and 7 get a percent sign after it.
     buffer.append(GameData.itemData[equipment[hole] * 3 + 1]);
     if(gemType == 4 || gemType == 5 || gemType == 7) {
      buffer.append("%");
     }

     hasGem = true;
    }
   }

   if(!hasGem) {
    buffer.append("\u65e0");
   }
  }

  if(quality != 0) {
   buffer.append("[/C]");
  }

  return buffer.toString();
 }

 /**
  * Shop menu: step 0 opens the option list, step 1 waits for it to close. Choices 0 to 4 open buy,
  * sell, equipment sale, exchange and lottery. Back closes the menu through finish. Each of those
  * screens returns here with enterScreen(8), which sets step 0 again so the list reopens.
  */
 private void updateShopMenu() {
  if(subState == 0) {
   this.showOptions(GameData.shopMenuOptions, 200);
   setSubState(1);
  } else {
   if(subState == 1) {
    this.updateDialog();
    if(dialogPhase == 0) {
     if(choiceResult != -1) {
      if(choiceResult == 0) {
       this.enterScreen(9);
       return;
      }

      if(choiceResult == 1) {
       this.enterScreen(10);
       return;
      }

      if(choiceResult == 2) {
       this.enterScreen(12);
       return;
      }

      if(choiceResult == 3) {
       this.enterScreen(17);
       return;
      }

      if(choiceResult == 4) {
       this.enterScreen(20);
       return;
      }
     } else {
      this.finish();
     }
    }
   }

  }
 }

 private void paintShopMenu(Graphics g) {
  this.paintPrompt(g);
 }

 /**
  * Shows the description of the shop's first item, where the reset cursor stands, if the shop list
  * has one.
  */
 private void initBuyDetail() {
  this.detailLines = null;
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.shopItems.length) {
   this.showDetail(GameData.shopItems[index]);
  }

 }

 private void clearBuyDetail() {
  this.detailLines = null;
 }

 /**
  * Buy screen, over GameData.shopItems with the same grid movement as the item tab. Up at the top
  * of page 0 does nothing. Cells past the end of the list are ignored: the description is only
  * rebuilt when the index is inside the list.
  */
 private void updateBuy() {
  if(subState == 0) {
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.shopItems.length) {
     this.showDetail(GameData.shopItems[index]);
    }
   } else if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.shopItems.length) {
     this.showDetail(GameData.shopItems[index]);
    }
   } else if(Stats.isKeyPressed(2)) {
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.shopItems.length) {
     this.showDetail(GameData.shopItems[index]);
    }
   } else if(Stats.isKeyPressed(1)) {
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
    } else {
     if(pageIndex <= 0) {
      return;
     }

     --pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.shopItems.length) {
     this.showDetail(GameData.shopItems[index]);
    }
   } else if(Stats.isConfirmPressed()) {
    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.shopItems.length) {
     byte itemId = GameData.shopItems[index];
     short price = GameData.itemData[itemId * 3 + 2];
     int slot = MainGameScreen.itemBag.findSlot(itemId);
     int owned = 0;
     if(slot >= 0) {
      owned = MainGameScreen.itemBag.countAt(slot);
     }

     // One unit must be affordable and fewer than 99 must be owned before the quantity prompt
     // opens. Otherwise shopTexts[0] or [1] is shown through step 2.
     if(MainGameScreen.gold < price) {
      this.showText(GameData.shopTexts[0]);
      setSubState(2);
     } else if(owned >= 99) {
      this.showText(GameData.shopTexts[1]);
      setSubState(2);
     } else {
      this.showQuantityPrompt(itemId, 0);
      setSubState(1);
     }
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(8);
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() != -1) {
    int index = pageIndex * 6 + cursorIndex;
    byte itemId = GameData.shopItems[index];
    short price = GameData.itemData[itemId * 3 + 2];
    // When the bag accepts the item, gold drops by price times quantity, never below 0, and the
    // items are added one at a time: 4 at 30 costs 120 and calls addItem four times.
    if(MainGameScreen.itemBag.hasRoomFor(itemId, 0)) {
     MainGameScreen.gold -= price * choiceResult;
     if(MainGameScreen.gold < 0) {
      MainGameScreen.gold = 0;
     }

     for(int count = 0; count < choiceResult; ++count) {
      MainGameScreen.itemBag.addItem(itemId);
     }
    } else {
     this.showText(GameData.shopTexts[9]);
     setSubState(2);
     return;
    }
   }

   setSubState(0);
  } else if(subState == 2) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   setSubState(0);
  }

 }

 /**
  * Draws the buy screen in a fixed 176x208 panel: title, item grid, scroll bar, gold and the
  * selected item's name and description. Icons are placed 8 pixels up and left of the cell centre,
  * which centres a 16-pixel icon in a 22-pixel cell.
  */
 private void paintBuy(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.shopMenuOptions[0], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int gridX = x + 7;
  int gridY = y + 7;
  drawFrame(g, gridX, gridY, 162, 79, 4);
  gridY += 5;
  gridX += 5;

  for(int row = 0; row < 3; ++row) {
   for(int col = 0; col < 6; ++col) {
    drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, cursorIndex == row * 6 + col, true);
    int index = (pageIndex + row) * 6 + col;
    if(index < GameData.shopItems.length) {
     MainGameScreen.drawItemIcon(g, gridX + col * 23 + 11 - 8, gridY + row * 23 + 11 - 8, GameData.shopItems[index]);
    }
   }
  }

  MainGameScreen.drawScrollBar(g, x + 176 - 20, gridY, 7, 69, 3, 5, pageIndex);
  // y already includes the 20-pixel title, so 188 is the height left and the info boxes end 7
  // pixels above the bottom.
  int infoY = y + 188 - 64 - 7;
  int infoX = x + 7;
  drawFrame(g, infoX, infoY + 20 + 4, 162, 40, 2);
  drawFrame(g, infoX, infoY, 162, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.shopItems.length) {
   byte itemId = GameData.shopItems[index];
   g.setColor(16777215);
   g.drawString(GameData.itemTexts[itemId << 1], infoX + 5, infoY + textOffset, 20);
   infoY += 24;

   for(int line = 0; line < this.detailLines.length; ++line) {
    g.setColor(0);
    g.drawString(this.detailLines[line], infoX + 5, infoY + textOffset, 20);
    infoY += 20;
   }
  }

  int goldY = y + 7 + 80 + 7 + 2;
  int goldX = x + 176 - 7 - 97;
  drawFrame(g, goldX, goldY, 97, 12, 3);
  int goldTextY = goldY + 2;
  MainGameScreen.drawLetters(g, goldX + 2, goldTextY, "GOLD");
  MainGameScreen.drawDigits(g, goldX + 97 - 2, goldTextY + 1, String.valueOf(MainGameScreen.gold), -1, 0);
  if(subState == 1 || subState == 2) {
   this.paintPrompt(g);
  }

 }

 private void initSellDetail() {
  this.detailLines = null;
  this.showDetail(MainGameScreen.itemBag.itemAt(0));
 }

 private void clearSellDetail() {
  this.detailLines = null;
 }

 /**
  * Sell screen, over the bag with the grid movement of the item tab. Up at the top of page 0 only
  * rebuilds the description. Confirm on a filled cell opens the quantity prompt in sell mode.
  */
 private void updateSell() {
  if(subState == 0) {
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(2)) {
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isKeyPressed(1)) {
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
    } else if(pageIndex > 0) {
     --pageIndex;
    }

    this.showDetail(MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex));
   } else if(Stats.isConfirmPressed()) {
    int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
    if(itemId != -1) {
     this.showQuantityPrompt(itemId, 1);
     setSubState(1);
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(8);
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(dialogPhase == 0) {
    if(choiceResult != -1) {
     // items sell for half their price
     int bagIndex = pageIndex * 6 + cursorIndex;
     int itemId = MainGameScreen.itemBag.itemAt(bagIndex);
     short price = GameData.itemData[itemId * 3 + 2];
     short sellPrice = (short)(price >> 1);
     // Example: a price of 45 sells for 22 each, so selling 3 adds 66 gold before three items are
     // removed from the same cell.
     MainGameScreen.gold += sellPrice * choiceResult;

     for(int count = 0; count < choiceResult; ++count) {
      MainGameScreen.itemBag.removeOneAt(bagIndex);
     }
    }

    setSubState(0);
   }
  }

 }

 private void paintSell(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.shopMenuOptions[1], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int gridX = x + 7;
  int gridY = y + 7;
  drawFrame(g, gridX, gridY, 162, 79, 4);
  gridY += 5;
  gridX += 5;

  for(int row = 0; row < 3; ++row) {
   for(int col = 0; col < 6; ++col) {
    drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, cursorIndex == row * 6 + col, true);
    MainGameScreen.drawBagSlot(g, gridX + col * 23 + 11, gridY + row * 23 + 11, (pageIndex + row) * 6 + col);
   }
  }

  MainGameScreen.drawScrollBar(g, x + 176 - 20, gridY, 7, 69, 3, 5, pageIndex);
  int infoY = y + 188 - 64 - 7;
  int infoX = x + 7;
  drawFrame(g, infoX, infoY + 20 + 4, 162, 40, 2);
  drawFrame(g, infoX, infoY, 162, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int itemId = MainGameScreen.itemBag.itemAt(pageIndex * 6 + cursorIndex);
  if(itemId != -1) {
   g.setColor(16777215);
   g.drawString(GameData.itemTexts[itemId << 1], infoX + 5, infoY + textOffset, 20);
   infoY += 24;

   for(int line = 0; line < this.detailLines.length; ++line) {
    g.setColor(0);
    g.drawString(this.detailLines[line], infoX + 5, infoY + textOffset, 20);
    infoY += 20;
   }
  }

  int goldY = y + 7 + 80 + 7 + 2;
  int goldX = x + 176 - 7 - 97;
  drawFrame(g, goldX, goldY, 97, 12, 3);
  int goldTextY = goldY + 2;
  MainGameScreen.drawLetters(g, goldX + 2, goldTextY, "GOLD");
  MainGameScreen.drawDigits(g, goldX + 97 - 2, goldTextY + 1, String.valueOf(MainGameScreen.gold), -1, 0);
  if(subState == 1 || subState == 2) {
   this.paintPrompt(g);
  }

 }

 private void focusEquipBag() {
  setSubState(1);
 }

 /**
  * Equipment sale. Step 1 browses the equipment bag, 4 is the option list, 6 the description and 8
  * the sale confirmation. Steps 0, 2, 3, 5 and 7 take no input. Each move returns at once, so
  * confirm and back are handled only in a frame with no direction key.
  */
 private void updateSellEquipment() {
  if(subState == 0) {
   return;
  }

  if(subState == 1) {
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
     return;
    }

    if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
     return;
    }
   } else if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
     return;
    }

    if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
     return;
    }
   } else if(Stats.isKeyPressed(2)) {
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
     return;
    }

    if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
     return;
    }
   } else if(Stats.isKeyPressed(1)) {
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
     return;
    }

    if(pageIndex > 0) {
     --pageIndex;
     return;
    }
   } else {
    if(Stats.isConfirmPressed()) {
     int bagIndex = pageIndex * 6 + cursorIndex;
     if(MainGameScreen.equipBag[bagIndex][0] != -1) {
      this.showOptions(GameData.sellEquipOptions, 64);
      setSubState(4);
     }
     return;
    }

    if(Stats.isBackPressed()) {
     this.enterScreen(8);
     return;
    }
   }
  } else {
   if(subState == 2) {
    return;
   }

   if(subState == 3) {
    return;
   }

   int next;
   if(subState == 4) {
    this.updateDialog();
    if(getDialogPhase() != 0) {
     return;
    }

    if(getChoice() != -1) {
     int bagIndex = pageIndex * 6 + cursorIndex;
     int equipId = MainGameScreen.equipBag[bagIndex][0];
     if(getChoice() == 0) {
      setSubState(8);
      // The confirmation shows half the price from equipmentPrices[id / 3], so three consecutive
      // ids share one entry: id 7 reads entry 2, and a price of 500 is offered at 250.
      this.showMessage(GameData.equipmentNames[equipId], GameData.shopTexts[4] + GameData.equipmentPrices[equipId / 3] / 2 + GameData.shopTexts[5]);
      return;
     }

     if(getChoice() == 1) {
      setSubState(6);
      MainGameScreen.initDialog(describeItem(MainGameScreen.equipBag[bagIndex]), 156);
     }
     return;
    }

    // Back on the option list returns to browsing.
    next = 1;
   } else {
    if(subState == 5) {
     return;
    }

    if(subState == 6) {
     MainGameScreen.scrollDialog();
     if(!Stats.isConfirmPressed() && !Stats.isBackPressed()) {
      return;
     }

     next = 1;
    } else {
     if(subState == 7) {
      return;
     }

     if(subState != 8) {
      return;
     }

     this.updateDialog();
     if(getDialogPhase() != 0) {
      return;
     }

     if(getChoice() != -1) {
      if(getChoice() == 0) {
       // equipment sells for half its price
       int bagIndex = pageIndex * 6 + cursorIndex;
       int equipId = MainGameScreen.equipBag[bagIndex][0];
       // The seller gets the half price quoted above, and the cell is cleared including its three
       // gem holes.
       MainGameScreen.gold += GameData.equipmentPrices[equipId / 3] / 2;
       MainGameScreen.equipBag[bagIndex][0] = -1;
       MainGameScreen.equipBag[bagIndex][1] = -1;
       MainGameScreen.equipBag[bagIndex][2] = -1;
       MainGameScreen.equipBag[bagIndex][3] = -1;
      }

      next = 1;
     } else {
      next = 1;
     }
    }
   }

   setSubState(next);
  }

 }

 /**
  * Draws the equipment sale in a fixed 176x208 panel: worn slots, a stats column with the same
  * swap preview as the equipment tab, and the bag grid, or a description view in steps 3 and 6.
  * Slot cells highlight only in step 0, which this screen leaves for step 1 on entry.
  */
 private void paintSellEquipment(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.shopMenuOptions[2], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  if(subState != 3 && subState != 6) {
   int panelX = x + 7;
   int panelY = y + 7;
   drawFrame(g, panelX, panelY, 162, 100, 3);
   GameWorld.player.animation.drawFrame(g, 0, panelX + 45, panelY + 80, false, false);
   drawCell(g, panelX + 33, panelY + 10, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 1, true);
   if(MainGameScreen.equipSlots[1][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 33 + 11, panelY + 10 + 11, MainGameScreen.equipSlots[1]);
   }

   drawCell(g, panelX + 7, panelY + 40, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 0, true);
   if(MainGameScreen.equipSlots[0][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 7 + 11, panelY + 40 + 11, MainGameScreen.equipSlots[0]);
   }

   drawCell(g, panelX + 59, panelY + 40, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 2, true);
   if(MainGameScreen.equipSlots[2][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 59 + 11, panelY + 40 + 11, MainGameScreen.equipSlots[2]);
   }

   drawCell(g, panelX + 7, panelY + 70, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 3, true);
   if(MainGameScreen.equipSlots[3][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 7 + 11, panelY + 70 + 11, MainGameScreen.equipSlots[3]);
   }

   drawCell(g, panelX + 59, panelY + 70, 22, 22, !tabStripFocused && subState == 0 && cursorIndex == 4, true);
   if(MainGameScreen.equipSlots[4][0] != -1) {
    MainGameScreen.drawEquipCell(g, panelX + 59 + 11, panelY + 70 + 11, MainGameScreen.equipSlots[4]);
   }

   panelX += 90;
   int rowY = panelY + textOffset;
   int newAttack = MainGameScreen.attack;
   int newDefense = MainGameScreen.defense;
   int newAgility = MainGameScreen.agility;
   int newCritRate = MainGameScreen.critRate;
   int newCritDamage = MainGameScreen.critDamage;
   if(subState == 1) {
    // preview the stats with the selected bag equipment swapped in
    int bagIndex = pageIndex * 6 + cursorIndex;
    int equipId = MainGameScreen.equipBag[bagIndex][0];
    if(equipId != -1) {
     int slot = GameData.getEquipmentSlot(equipId);
     int currentId = MainGameScreen.equipSlots[slot][0];
     if(currentId != -1) {
      newAttack -= GameData.equipmentStats[currentId * 9 + 1];
      newDefense -= GameData.equipmentStats[currentId * 9 + 2];
      newAgility -= GameData.equipmentStats[currentId * 9 + 3];
      newCritRate -= GameData.equipmentStats[currentId * 9 + 4] * 10;
      newCritDamage -= GameData.equipmentStats[currentId * 9 + 5];

      for(int hole = 1; hole < 4; ++hole) {
       int gemId = MainGameScreen.equipSlots[slot][hole];
       if(gemId != -1) {
        int gemType = GameData.getItemType(gemId);
        if(gemType == 6) {
         newAgility -= GameData.itemData[gemId * 3 + 1];
        } else if(gemType == 7) {
         newCritRate -= GameData.itemData[gemId * 3 + 1] * 10;
        }
       }
      }
     }

     newAttack += GameData.equipmentStats[equipId * 9 + 1];
     newDefense += GameData.equipmentStats[equipId * 9 + 2];
     newAgility += GameData.equipmentStats[equipId * 9 + 3];
     newCritRate += GameData.equipmentStats[equipId * 9 + 4] * 10;
     newCritDamage += GameData.equipmentStats[equipId * 9 + 5];

     for(int hole = 1; hole < 4; ++hole) {
      int gemId = MainGameScreen.equipBag[bagIndex][hole];
      if(gemId != -1) {
       int gemType = GameData.getItemType(gemId);
       if(gemType == 6) {
        newAgility += GameData.itemData[gemId * 3 + 1];
       } else if(gemType == 7) {
        newCritRate += GameData.itemData[gemId * 3 + 1] * 10;
       }
      }
     }
    }
   }

   for(int row = 0; row < 5; ++row) {
    g.setColor(0);
    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    g.drawString(GameData.statLabels[row], panelX, rowY + (20 - RandomUtil.fontHeight >> 1), 0);
    String value = "";
    int change = 0;
    if(row == 0) {
     if(newAttack > MainGameScreen.attack) {
      change = 1;
     } else if(newAttack < MainGameScreen.attack) {
      change = 2;
     }

     value = String.valueOf(newAttack);
    } else if(row == 1) {
     if(newDefense > MainGameScreen.defense) {
      change = 1;
     } else if(newDefense < MainGameScreen.defense) {
      change = 2;
     }

     value = String.valueOf(newDefense);
    } else if(row == 2) {
     if(newAgility > MainGameScreen.agility) {
      change = 1;
     } else if(newAgility < MainGameScreen.agility) {
      change = 2;
     }

     value = String.valueOf(newAgility);
    } else if(row == 3) {
     if(newCritRate > MainGameScreen.critRate) {
      change = 1;
     } else if(newCritRate < MainGameScreen.critRate) {
      change = 2;
     }

     value = String.valueOf(newCritRate / 10) + "%";
    } else if(row == 4) {
     if(newCritDamage > MainGameScreen.critDamage) {
      change = 1;
     } else if(newCritDamage < MainGameScreen.critDamage) {
      change = 2;
     }

     value = String.valueOf(newCritDamage) + "%";
    }

    MainGameScreen.drawDigits(g, panelX + 70, rowY + 6, value, -1, change);
    rowY += 20;
   }

   int bagX = x + 7;
   int bagY = y + 188 - 70 - 7;
   drawFrame(g, bagX, bagY, 162, 70, 4);
   ++bagY;
   bagX += 5;

   for(int row = 0; row < 3; ++row) {
    for(int col = 0; col < 6; ++col) {
     drawCell(g, bagX + col * 23, bagY + row * 23, 22, 22, subState == 1 && cursorIndex == row * 6 + col, true);
     int[] equipment = MainGameScreen.equipBag[(pageIndex + row) * 6 + col];
     if(equipment[0] != -1) {
      MainGameScreen.drawEquipCell(g, bagX + col * 23 + 11, bagY + row * 23 + 11, equipment);
     }
    }
   }

   MainGameScreen.drawScrollBar(g, x + 176 - 20, bagY, 7, 69, 3, 5, pageIndex);
   if(subState == 2 || subState == 4 || subState == 5 || subState == 7 || subState == 8) {
    this.paintPrompt(g);
   }
   return;
  }

  int panelX = x + 7;
  int panelY = y + 7;
  drawFrame(g, panelX, panelY, 162, 20, 4);
  int[][] source;
  int index;
  if(subState == 3) {
   source = MainGameScreen.equipSlots;
   index = cursorIndex;
  } else {
   source = MainGameScreen.equipBag;
   index = pageIndex * 6 + cursorIndex;
  }

  int equipId = source[index][0];
  String name = GameData.equipmentNames[equipId];
  int quality = equipId % 3;
  if(quality == 0) {
   g.setColor(16777215);
  } else if(quality == 1) {
   g.setColor(21670);
  } else if(quality == 2) {
   g.setColor(16711935);
  }

  g.drawString(name, panelX + 81, panelY + textOffset, 17);
  panelY += 24;
  drawFrame(g, panelX, panelY, 162, 150, 2);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  MainGameScreen.drawBox(g, panelX, panelY, 162, 150);
 }

 private void initExchangeDetail() {
  this.detailLines = null;
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.exchangeItems.length) {
   this.showDetail(GameData.exchangeItems[index]);
  }

 }

 private void clearExchangeDetail() {
  this.detailLines = null;
 }

 /**
  * Exchange screen over GameData.exchangeItems, with the grid movement of the buy screen. Items
  * cost bag item 38, which the exchange panel counts under the TICKET label; the cost is
  * itemData[id*3 + 2], the field the shop uses as price.
  */
 private void updateExchange() {
  if(subState == 0) {
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 18) {
     ++cursorIndex;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     cursorIndex -= 5;
     ++pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.exchangeItems.length) {
     this.showDetail(GameData.exchangeItems[index]);
    }
   } else if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     cursorIndex += 5;
     --pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.exchangeItems.length) {
     this.showDetail(GameData.exchangeItems[index]);
    }
   } else if(Stats.isKeyPressed(2)) {
    if(cursorIndex + 6 < 18) {
     cursorIndex += 6;
    } else if(cursorIndex / 6 + pageIndex + 1 < 5) {
     ++pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.exchangeItems.length) {
     this.showDetail(GameData.exchangeItems[index]);
    }
   } else if(Stats.isKeyPressed(1)) {
    if(cursorIndex - 6 >= 0) {
     cursorIndex -= 6;
    } else {
     if(pageIndex <= 0) {
      return;
     }

     --pageIndex;
    }

    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.exchangeItems.length) {
     this.showDetail(GameData.exchangeItems[index]);
    }
   } else if(Stats.isConfirmPressed()) {
    int index = pageIndex * 6 + cursorIndex;
    if(index < GameData.exchangeItems.length) {
     byte itemId = GameData.exchangeItems[index];
     short ticketCost = GameData.itemData[itemId * 3 + 2];
     int slot = MainGameScreen.itemBag.findSlot(itemId);
     int owned = 0;
     if(slot >= 0) {
      owned = MainGameScreen.itemBag.countAt(slot);
     }

     // Holding 99 of an item refuses the exchange. Otherwise a yes/no prompt shows the name and
     // the ticket cost.
     if(owned >= 99) {
      this.showText(GameData.shopTexts[1]);
      setSubState(2);
     } else {
      this.showMessage(GameData.itemTexts[itemId << 1], GameData.shopTexts[7] + ticketCost + GameData.shopTexts[8]);
      setSubState(1);
     }
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(8);
   }
  } else if(subState == 1) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   if(getChoice() == 0) {
    int index = pageIndex * 6 + cursorIndex;
    byte itemId = GameData.exchangeItems[index];
    short ticketCost = GameData.itemData[itemId * 3 + 2];
    // A missing ticket stack counts as 0 tickets, so any cost of 1 or more is refused.
    int ticketSlot = MainGameScreen.itemBag.findSlot(38);
    int tickets = 0;
    if(ticketSlot != -1) {
     tickets = MainGameScreen.itemBag.countAt(ticketSlot);
    }

    if(tickets < ticketCost) {
     this.showText(GameData.shopTexts[6]);
     setSubState(2);
     return;
    }

    // A full bag refuses the gem, unless the last tickets free their slot for it
    if(tickets > ticketCost && !MainGameScreen.itemBag.hasRoomFor(itemId, 0)) {
     this.showText(GameData.shopTexts[9]);
     setSubState(2);
     return;
    }

    // Tickets come off the stack one at a time, then a single unit of the chosen item is added.
    for(int count = 0; count < ticketCost; ++count) {
     MainGameScreen.itemBag.removeOneAt(ticketSlot);
    }

    MainGameScreen.itemBag.addItem(itemId);
   }

   setSubState(0);
  } else if(subState == 2) {
   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   setSubState(0);
  }

 }

 /**
  * Draws the exchange screen in the shop layout, with the ticket count in place of gold. The count
  * is found with findSlotFrom(38, 0).
  */
 private void paintExchange(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.shopMenuOptions[3], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int gridX = x + 7;
  int gridY = y + 7;
  drawFrame(g, gridX, gridY, 162, 79, 4);
  gridY += 5;
  gridX += 5;

  for(int row = 0; row < 3; ++row) {
   for(int col = 0; col < 6; ++col) {
    drawCell(g, gridX + col * 23, gridY + row * 23, 22, 22, cursorIndex == row * 6 + col, true);
    int index = (pageIndex + row) * 6 + col;
    if(index < GameData.exchangeItems.length) {
     MainGameScreen.drawItemIcon(g, gridX + col * 23 + 11 - 8, gridY + row * 23 + 11 - 8, GameData.exchangeItems[index]);
    }
   }
  }

  MainGameScreen.drawScrollBar(g, x + 176 - 20, gridY, 7, 69, 3, 5, pageIndex);
  int infoY = y + 188 - 64 - 7;
  int infoX = x + 7;
  drawFrame(g, infoX, infoY + 20 + 4, 162, 40, 2);
  drawFrame(g, infoX, infoY, 162, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.exchangeItems.length) {
   byte itemId = GameData.exchangeItems[index];
   g.setColor(16777215);
   g.drawString(GameData.itemTexts[itemId << 1], infoX + 5, infoY + textOffset, 20);
   infoY += 24;

   for(int line = 0; line < this.detailLines.length; ++line) {
    g.setColor(0);
    g.drawString(this.detailLines[line], infoX + 5, infoY + textOffset, 20);
    infoY += 20;
   }
  }

  int ticketY = y + 7 + 80 + 7 + 2;
  int ticketX = x + 176 - 7 - 97;
  drawFrame(g, ticketX, ticketY, 97, 12, 3);
  int ticketTextY = ticketY + 2;
  MainGameScreen.drawLetters(g, ticketX + 2, ticketTextY, "TICKET");
  int ticketSlot = MainGameScreen.itemBag.findSlotFrom(38, 0);
  int tickets = 0;
  if(ticketSlot != -1) {
   tickets = MainGameScreen.itemBag.countAt(ticketSlot);
  }

  MainGameScreen.drawDigits(g, ticketX + 97 - 2, ticketTextY + 1, String.valueOf(tickets), -1, 0);
  if(subState == 1 || subState == 2) {
   this.paintPrompt(g);
  }
 }

 /**
  * Inn: step 0 opens innOptions. Back closes the menu. Choice 0 heals fully and closes. Choice 1
  * saves after the same five-frame pause as the system tab, shows systemMessages[3], then returns
  * to step 0, which reopens the options.
  */
 private void updateInn() {
  int next;
  if(subState == 0) {
   this.showOptions(GameData.innOptions, 200);
   next = 1;
  } else if(subState == 1) {
   this.updateDialog();
   if(dialogPhase != 0) {
    return;
   }

   if(choiceResult == -1) {
    this.finish();
    return;
   }

   if(choiceResult == 0) {
    MainGameScreen.healFully();
    this.finish();
    return;
   }

   if(choiceResult != 1) {
    return;
   }

   pageIndex = 0;
   this.showText(GameData.systemMessages[2]);
   next = 3;
  } else {
   if(subState == 3) {
    // short pause before saving, skippable with confirm
    this.updateDialog();
    ++pageIndex;
    if(pageIndex <= 4 && !Stats.isConfirmPressed()) {
     return;
    }

    MainGameScreen.saveGame();
    setSubState(4);
    this.showText(GameData.systemMessages[3]);
    return;
   }

   if(subState != 4) {
    return;
   }

   this.updateDialog();
   if(getDialogPhase() != 0) {
    return;
   }

   next = 0;
  }

  setSubState(next);
 }

 /**
  * Question screen: step 0 moves to 1 without opening a prompt, so updateDialog works on whatever
  * prompt is current when the screen is entered. Answer 0 or back moves the story on by one.
  * Answer 1 moves it on by two and loads a fixed map. The menu closes afterwards.
  */
 private void updateStoryQuestion() {
  if(subState == 0) {
   setSubState(1);
   return;
  }

  if(subState == 1) {
   this.updateDialog();
   if(dialogPhase == 0) {
    if(choiceResult != -1 && choiceResult != 0) {
     if(choiceResult == 1) {
      Stats.storyStep += 2;
      GameWorld.loadMap(24, 2, 17, 18, 0, 0, false, 0);
     }
    } else {
     ++Stats.storyStep;
    }

    this.finish();
   }
  }

 }

 private void paintInn(Graphics g) {
  paintPrompt(g);
 }

 /**
  * Closes the menu on any key.
  */
 private void updatePressAnyKey() {
     if (Stats.isAnyKeyPressed()) {
         finish();
     }
 }

 private void paintStoryQuestion(Graphics g) {
  paintPrompt(g);
 }

 /**
  * Fills the screen, draws a border 4 pixels inside the edges and a fixed message centred
  * vertically, then the soft key labels.
  */
 private void paintPressAnyKey(Graphics g) {
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  g.setColor(168, 136, 64);
  g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
  RandomUtil.drawBorder(g, 4, 4, Display2.screenWidth - 8, Display2.screenHeight - 8);
  drawText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Display2.screenWidth >> 1, (Display2.screenHeight - RandomUtil.fontHeight) >> 1, 17, false);
  MainGameScreen.drawSoftKeys(g, 0, 1, GameData.softKeyLabels);
 }

 /**
  * Special list over GameData.specialMenuLabels with the cursor kept in range. Row 0 opens
  * featured equipment (18), row 1 featured items (19). Other rows call selectOption(row - 2),
  * except row 7 (option 5), which opens the shop when MainGameScreen.unlockShop is set. Back goes
  * to the system tab.
  */
 private void updateSpecialMenu() {
  byte lastIndex = (byte)(GameData.specialMenuLabels.length - 1);
  if(subState == 0) {
   if(Stats.isKeyPressed(2)) {
    ++cursorIndex;
    if(cursorIndex > lastIndex) {
     cursorIndex = lastIndex;
    }
   } else if(Stats.isKeyPressed(1)) {
    --cursorIndex;
    if(cursorIndex < 0) {
     cursorIndex = 0;
    }
   }

   if(Stats.isConfirmPressed()) {
    if(cursorIndex == 0) {
     this.enterScreen(18);
    } else if(cursorIndex == 1) {
     this.enterScreen(19);
    } else if(cursorIndex - 2 != 5 || !MainGameScreen.unlockShop) {
     this.game.selectOption(cursorIndex - 2);
    } else {
     this.enterScreen(8);
    }
   } else if(Stats.isBackPressed()) {
    this.enterScreen(6);
   }

  }
 }

 /**
  * The list frame grows 30 pixels per row plus 10 and is centred in the 208-pixel panel: five
  * labels give 160.
  */
 private void paintSpecialMenu(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int count = GameData.specialMenuLabels.length;
  if(subState == 0) {
   int listH = 30 * count + 10;
   int listX = x + 10;
   int listY = y + (208 - listH >> 1);
   drawFrame(g, listX, listY, 156, listH, 3);
   int rowY = listY + 10;
   listX += 10;

   for(int row = 0; row < count; ++row) {
    drawFrame(g, listX, rowY, 136, 20, 4);
    if(cursorIndex == row) {
     drawFrame(g, listX, rowY, 136, 20, 5);
    }

    g.setColor(16777215);
    g.drawString(GameData.specialMenuLabels[row], x + 88, rowY + textOffset, 17);
    rowY += 30;
   }

   MainGameScreen.drawSoftKeys(g, 0, 1, GameData.softKeyLabels);
  }
 }

 /**
  * Prepares the description of the first featured item, shown without gems (all holes -1).
  */
 private void initFeaturedEquipmentDetail() {
  this.detailLines = null;
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.featuredEquipment.length) {
   short equipId = GameData.featuredEquipment[index];
   MainGameScreen.initDialog(describeItem(new int[]{equipId, -1, -1, -1}), 156);
  }

 }

 private void clearFeaturedEquipmentDetail() {
  this.detailLines = null;
 }

 /**
  * Featured equipment, a single row of six cells that scrolls one item at a time, so the index is
  * pageIndex + cursorIndex. Right at the last column scrolls while the index stays below max(6,
  * length): with 9 items pageIndex stops at 3, showing items 3 to 8. Up and down scroll the
  * description.
  */
 private void updateFeaturedEquipment() {
  if(subState == 0) {
   int limit = GameData.featuredEquipment.length < 6 ? 6 : GameData.featuredEquipment.length;
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 6) {
     ++cursorIndex;
    } else if(cursorIndex + pageIndex + 1 < limit) {
     ++pageIndex;
    }

    int index = cursorIndex + pageIndex;
    if(index < GameData.featuredEquipment.length) {
     short equipId = GameData.featuredEquipment[index];
     MainGameScreen.initDialog(describeItem(new int[]{equipId, -1, -1, -1}), 156);
    }
    return;
   }

   if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     --pageIndex;
    }

    int index = cursorIndex + pageIndex;
    if(index < GameData.featuredEquipment.length) {
     short equipId = GameData.featuredEquipment[index];
     MainGameScreen.initDialog(describeItem(new int[]{equipId, -1, -1, -1}), 156);
    }
    return;
   }

   if(Stats.isKeyPressed(2) || Stats.isKeyPressed(1)) {
    MainGameScreen.scrollDialog();
    return;
   }

   // Confirm on a valid entry passes 9 + index to the owner's selectOption and then returns to the
   // special list, as back does. Confirm on an empty cell does nothing.
   if(Stats.isConfirmPressed()) {
    if(cursorIndex + pageIndex >= GameData.featuredEquipment.length) {
     return;
    }

    this.game.selectOption(9 + cursorIndex + pageIndex);
   } else if(!Stats.isBackPressed()) {
    return;
   }

   this.enterScreen(14);
  }
 }

 /**
  * Draws the row of featured equipment with arrows when more items lie left or right, and the
  * selected item's name, coloured by id % 3, above its description.
  */
 private void paintFeaturedEquipment(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.specialMenuLabels[0], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int panelX = x + 7;
  int panelY = y + 7;
  drawFrame(g, panelX, panelY, 162, 33, 4);
  panelY += 5;
  int cellX = panelX + 12;

  for(int col = 0; col < 6; ++col) {
   drawCell(g, cellX + col * 23, panelY, 22, 22, cursorIndex == col, true);
   int index = pageIndex + col;
   if(index < GameData.featuredEquipment.length) {
    MainGameScreen.drawEquipCell(g, cellX + col * 23 + 11, panelY + 11, new int[]{GameData.featuredEquipment[index], -1, -1, -1});
   }
  }

  if(pageIndex > 0) {
   RandomUtil.drawArrow(g, x + 8 + (Stats.frameCount & 1), panelY + 10, 6, 16777215, 0);
  }

  if(pageIndex + 6 < GameData.featuredEquipment.length) {
   RandomUtil.drawArrow(g, x + 176 - 8 - (Stats.frameCount & 1), panelY + 10, 2, 16777215, 0);
  }

  int infoY = y + 188 - 124 - 7;
  int infoX = x + 7;
  drawFrame(g, infoX, infoY + 20 + 4, 162, 100, 2);
  drawFrame(g, infoX, infoY, 162, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int index = pageIndex + cursorIndex;
  if(index < GameData.featuredEquipment.length) {
   short equipId = GameData.featuredEquipment[index];
   int quality = equipId % 3;
   if(quality == 0) {
    g.setColor(16777215);
   } else if(quality == 1) {
    g.setColor(21670);
   } else if(quality == 2) {
    g.setColor(16711935);
   }

   g.drawString(GameData.equipmentNames[equipId], infoX + 5, infoY + textOffset, 20);
   infoY += 24;
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   MainGameScreen.drawBox(g, infoX, infoY, 162, 93);
  }

  if(subState == 1 || subState == 2) {
   this.paintPrompt(g);
  }
 }

 /**
  * Prepares the description of the first featured item from its itemTexts entry.
  */
 private void initFeaturedItemsDetail() {
  this.detailLines = null;
  int index = pageIndex * 6 + cursorIndex;
  if(index < GameData.featuredItems.length) {
   byte itemId = GameData.featuredItems[index];
   MainGameScreen.initDialog(GameData.itemTexts[(itemId << 1) + 1], 156);
  }

 }

 private void clearFeaturedItemsDetail() {
  this.detailLines = null;
 }

 /**
  * Featured items, with the same one-row scrolling as featured equipment. Confirm on a valid entry
  * passes 14 + index to selectOption, and confirm or back returns to the special list.
  */
 private void updateFeaturedItems() {
  if(subState == 0) {
   int limit = GameData.featuredItems.length < 6 ? 6 : GameData.featuredItems.length;
   if(Stats.isKeyPressed(8)) {
    if(cursorIndex + 1 < 6) {
     ++cursorIndex;
    } else if(cursorIndex + pageIndex + 1 < limit) {
     ++pageIndex;
    }

    int index = cursorIndex + pageIndex;
    if(index < GameData.featuredItems.length) {
     byte itemId = GameData.featuredItems[index];
     MainGameScreen.initDialog(GameData.itemTexts[(itemId << 1) + 1], 156);
    }
    return;
   }

   if(Stats.isKeyPressed(4)) {
    if(cursorIndex > 0) {
     --cursorIndex;
    } else if(pageIndex > 0) {
     --pageIndex;
    }

    int index = cursorIndex + pageIndex;
    if(index < GameData.featuredItems.length) {
     byte itemId = GameData.featuredItems[index];
     MainGameScreen.initDialog(GameData.itemTexts[(itemId << 1) + 1], 156);
    }
    return;
   }

   if(Stats.isKeyPressed(2) || Stats.isKeyPressed(1)) {
    MainGameScreen.scrollDialog();
    return;
   }

   if(Stats.isConfirmPressed()) {
    if(cursorIndex + pageIndex >= GameData.featuredItems.length) {
     return;
    }

    this.game.selectOption(14 + cursorIndex + pageIndex);
   } else if(!Stats.isBackPressed()) {
    return;
   }

   this.enterScreen(14);
  }
 }

 /**
  * Draws the featured items row with scroll arrows, and the selected item's name above its
  * description.
  */
 private void paintFeaturedItems(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.specialMenuLabels[1], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int panelX = x + 7;
  int panelY = y + 7;
  drawFrame(g, panelX, panelY, 162, 33, 4);
  panelY += 5;
  int cellX = panelX + 12;

  for(int col = 0; col < 6; ++col) {
   drawCell(g, cellX + col * 23, panelY, 22, 22, cursorIndex == col, true);
   int index = pageIndex + col;
   if(index < GameData.featuredItems.length) {
    MainGameScreen.drawItemIcon(g, cellX + col * 23 + 11 - 8, panelY + 11 - 8, GameData.featuredItems[index]);
   }
  }

  if(pageIndex > 0) {
   RandomUtil.drawArrow(g, x + 8 + (Stats.frameCount & 1), panelY + 10, 6, 16777215, 0);
  }

  if(pageIndex + 6 < GameData.featuredItems.length) {
   RandomUtil.drawArrow(g, x + 176 - 8 - (Stats.frameCount & 1), panelY + 10, 2, 16777215, 0);
  }

  int infoY = y + 188 - 124 - 7;
  int infoX = x + 7;
  drawFrame(g, infoX, infoY + 20 + 4, 162, 100, 2);
  drawFrame(g, infoX, infoY, 162, 20, 4);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int index = pageIndex + cursorIndex;
  if(index < GameData.featuredItems.length) {
   byte itemId = GameData.featuredItems[index];
   g.setColor(16777215);
   g.drawString(GameData.itemTexts[itemId << 1], infoX + 5, infoY + textOffset, 20);
   infoY += 24;
   g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
   MainGameScreen.drawBox(g, infoX, infoY, 162, 93);
  }

  if(subState == 1 || subState == 2) {
   this.paintPrompt(g);
  }
 }

 private void showLotteryRules() {
  MainGameScreen.initDialog(GameData.lotteryTexts[0], 156);
 }

 /**
  * Lottery. Step 0 scrolls the rules, and back returns to the shop menu. Confirm with under 30000
  * gold calls selectOption(3) and returns to the shop. Otherwise lotteryTexts[1] is shown while
  * pageIndex counts frames. On the eleventh, 30000 gold is taken and a prize is drawn from
  * lotteryPool, placed in the bag or dropped, saved, and announced. Step 2 returns to the rules
  * when the message closes.
  */
 private void updateLottery() {
  int next;
  if(subState == 0) {
   MainGameScreen.scrollDialog();
   if(!Stats.isConfirmPressed()) {
    if(Stats.isBackPressed()) {
     this.enterScreen(8);
    }
    return;
   }

   if(MainGameScreen.gold < 30000) {
    this.game.selectOption(3);
    this.enterScreen(8);
    return;
   }

   pageIndex = 0;
   this.showText(GameData.lotteryTexts[1]);
   next = 1;
  } else {
   if(subState == 1) {
    this.updateDialog();
    ++pageIndex;
    if(pageIndex > 10) {
     MainGameScreen.gold -= 30000;
     // The prize is an entry of lotteryPool picked with RandomUtil.randomInt(0, length). The
     // announcement looks its name up in equipmentNames.
     short prizeId = GameData.lotteryPool[RandomUtil.randomInt(0, GameData.lotteryPool.length)];
     boolean added = MainGameScreen.addBagItem(prizeId);
     if(!added) {
      // bag full: the prize is dropped at the player's feet
      GameWorld.spawnObject(-1, -1, -7, prizeId, 0, 0, 0, GameWorld.player.x, GameWorld.player.y);
     }

     // The game is saved right after the gold is taken and the prize placed, before the result
     // message appears. When the bag was full, lotteryTexts[5] is added as a second line.
     MainGameScreen.saveGame();
     setSubState(2);
     String message = GameData.lotteryTexts[2] + GameData.equipmentNames[prizeId];
     if(!added) {
      message = message + "|" + GameData.lotteryTexts[5];
     }

     this.showText(message);
     return;
    }
    return;
   }

   if(subState == 2) {
    this.updateDialog();
    if(getDialogPhase() != 0) {
     return;
    }
   } else {
    if(subState != 3) {
     return;
    }

    this.updateDialog();
    if(getDialogPhase() != 0) {
     return;
    }
   }

   next = 0;
  }

  setSubState(next);
 }

 /**
  * Draws the lottery panel: title, heading bar and the rules box. Any prompt from the draw is
  * drawn over it whenever the step is not 0.
  */
 private void paintLottery(Graphics g) {
  int x = (Display2.screenWidth - 176) >> 1;
  int y = (Display2.screenHeight - 208) >> 1;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  drawFrame(g, x, y, 176, 208, 0);
  g.setColor(0);
  g.drawString(GameData.shopMenuOptions[4], x + 88, y + textOffset, 17);
  y += 20;
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  int panelX = x + 7;
  int panelY = y + 7;
  drawFrame(g, panelX, panelY, 162, 20, 4);
  g.setColor(16777215);
  g.drawString(GameData.lotteryTexts[3], panelX + 81, panelY + textOffset, 17);
  panelY += 24;
  drawFrame(g, panelX, panelY, 162, 150, 2);
  g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  MainGameScreen.drawBox(g, panelX, panelY, 162, 150);
  if(subState != 0) {
   this.paintPrompt(g);
  }

 }
}
