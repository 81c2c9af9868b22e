import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;

public final class GameView extends BaseScreen {
  public DirectGraphics directGraphics;
  public GameCanvas canvas;
  public String counterText = "0";
  public MapScene scene;
  public Unit[] party;
  public Unit[] otherPets;
  public Unit[] storage;
  public Image[] petImages = null;
  private int infoTicker;
  private int tick;
  private int animFrame;
  private int animStep;
  public int gold = 1000;
  public byte modeFlag = 0;
  public byte listMode = 0;
  public byte tab;
  public byte selected;
  public byte savedSelection;
  public byte scrollTop;
  public byte viewMode;
  public byte partyCount;
  public byte storageCount;
  public byte menuCursor = -1;
  public byte animPhase;
  public static byte state = 1;
  private byte[] itemIndices;
  private byte subState = 0;
  private byte targetSlot;
  private byte resumeFlag = 0;
  private byte savedScrollTop;
  private byte extraState;
  private byte stepSize = 2;
  private byte shopTab;
  private byte listCount;
  private byte blinkState = 0;
  private byte[][][] inventory;
  private byte[] categoryCounts;
  private byte[] discovered;
  public String[] menuOptions;
  private String detailText;
  public byte selectionState = -2;
  public int counter = 0;
  private byte effectStep;
  private byte shopScroll;
  private byte effectFrame;
  private byte animDelay = 40;
  private byte shopRows;
  public byte confirmPending = 0;
  private byte visibleRows = 8;
  private byte flashStep = 0;
  private byte flashCount = 0;
  private byte shakeX = 0;
  private byte shakeY = 0;
  private byte fadeLevel = 20;
  private byte slideX = 0;
  private byte slideY = 0;
  private byte slideStep = 0;
  private byte pageScroll = 0;
  public int price = 0;
  private byte lastItemIndex = 0;
  private Unit currentPet;
  public int keyCode;
  private Image cachedImage = null;
  private byte optionChoice = -1;
  public byte waitFlag = 0;
  public Image[] icons = null;
  private Image panelImage = null;
  private byte itemTab;
  private byte itemIndex;
  private byte[] expCaps = {100, 110, 115, 120};
  private byte swapFlag = 0;
  private byte[] choiceIds;
  public byte[][] speciesData;
  public String[] texts;
  private String[] attributeNames;
  private byte[][] shopEntries;
  public byte battleType;
  public byte layer;

  private void computePrice(int level, int factor) {
    price = 0;
    // Level 10 with factor 4 gives 150 + 10 * (12 + 5) = 320.
    price = 150 + level * (factor * 3 + 5);
  }

  private void releaseSelected() {
    // In the party list, removeFromParty returns -1 when the pet cannot be removed.
    if (state == 35) {
      if (removeFromParty(selected) == -1) {
        showMessage(holyeyed.str(new StringBuffer().append(texts[96]).append(texts[54]).append("v\u1eadt c\u01b0ng")), 1);
      }
      listCount = partyCount;
    } else {
      storage[selected] = null;
      // Shift later entries down so storage stays packed with no null gaps before storageCount.
      for (int slot = selected; slot < storageCount - 1; slot++) {
        storage[slot] = storage[slot + 1];
      }
      storageCount--;
      listCount = storageCount;
    }
    clampSelection();
  }

  private void clampSelection() {
    // When the removed row was the last one, step back and keep it in view.
    if (selected == listCount) {
      selected--;
      if (selected < scrollTop) {
        scrollTop = selected;
      }
    }
    // An empty list resets the cursor and skips updateList.
    if (listCount == 0) {
      selected = 0;
      scrollTop = 0;
      return;
    }
    updateList();
  }

  private void moveToStorage() {
    // Storage holds at most 70 pets.
    if (storageCount >= 70) {
      showMessage(holyeyed.str(new StringBuffer().append(texts[43]).append("v\u1eadt c\u01b0ng").append(texts[44])), 0);
      return;
    }
    // Another living pet must stay in the party
    int found = 0;
    for (int slot = 0; slot < partyCount; slot++) {
      if (slot != selected && party[slot].vitals[0] > 0) {
        found = 1;
        break;
      }
    }
    if (found == 1) {
      // A held item goes back to the inventory and the slot is set to -1 before the pet is stored.
      if (party[selected].stats[8] != -1) {
        addItem(party[selected].stats[8], 1);
        party[selected].stats[8] = -1;
      }
      restorePet(party[selected]);
      storage[storageCount] = party[selected];
      storageCount++;
      // Close the gap so the party stays packed from slot 0.
      for (int slot = selected; slot < partyCount - 1; slot++) {
        party[slot] = party[slot + 1];
      }
      partyCount--;
      listCount = partyCount;
      // If the last row was moved out, step back so selected stays inside the shorter list.
      if (selected == partyCount) {
        selected--;
      }
      updateList();
      currentPet = party[selected];
      return;
    }
    showMessage(holyeyed.str(new StringBuffer().append(texts[96]).append(texts[54]).append("v\u1eadt c\u01b0ng")), 0);
  }

  /**
   * Swaps the field contents, not the array slots, so each Unit object stays where it is and
   * anything holding party[0] now sees the other pet's data.
   */
  private static void swapPets(Unit first, Unit second) {
    Unit temp;
    (temp = new Unit()).stats = first.stats;
    temp.details = first.details;
    temp.vitals = first.vitals;
    first.stats = second.stats;
    first.details = second.details;
    first.vitals = second.vitals;
    second.stats = temp.stats;
    second.details = temp.details;
    second.vitals = temp.vitals;
  }

  private void moveToParty() {
    // The party holds at most 5; the pet is appended after the last member.
    if (partyCount < 5) {
      party[partyCount] = storage[selected];
      partyCount++;
      for (int slot = selected; slot < storageCount - 1; slot++) {
        storage[slot] = storage[slot + 1];
      }
      storageCount--;
      listCount = storageCount;
      if (selected == storageCount) {
        selected--;
      }
      // With storage empty there is no pet to show, so selection resets and the list is not
      // rebuilt.
      if (storageCount == 0) {
        selected = 0;
        return;
      }
      currentPet = storage[selected];
      updateList();
      return;
    }
    showMessage(holyeyed.str(new StringBuffer().append(texts[8]).append(texts[20]).append("v\u1eadt c\u01b0ng")), 1);
  }

  private void resetAnimation() {
    animFrame = 0;
    animStep = 0;
    animPhase = 0;
    effectFrame = 0;
  }

  private void openMainMenu() {
    if (state == 25) {
      tab = 1;
      selected = 0;
      // Coming from the item list, the pet image set aside in cachedImage is put back.
      petImages[0] = cachedImage;
      cachedImage = null;
    } else if (state == 35) {
      tab = 0;
      selected = 1;
    } else {
      tab = 0;
      selected = 0;
    }
    scrollTop = 0;
    shopScroll = 0;
    shopRows = 5;
    state = -70;
    shopTab = 0;
    menuOptions = new String[]{texts[54], texts[55], "v\u1eadt c\u01b0ng", texts[56], "c\u1eeda ti\u1ec7m"};
  }

  private void resolvePending() {
    if (subState == 10) {
      // Pick the next living pet to continue with
      for (byte slot = 1; slot < partyCount; slot++) {
        if (party[slot].vitals[0] > 0) {
          subState = 0;
          resumeFlag = 1;
          // openPartyList resets selected, so the living pet's slot must be assigned after it.
          // Slot 0 is never chosen here.
          openPartyList();
          selected = slot;
          currentPet = party[selected];
          return;
        }
      }
      // No other living pet: battle type 2 ends the encounter, and every other type shows a
      // dialog.
      if (battleType == 2) {
        endEncounter(false);
        return;
      }
      showDialog(3, 1);
      return;
    }
    if (subState == 16 && viewMode == 1) {
      startBattle(0);
      return;
    }
    if (subState == 16 && viewMode == 3) {
      finishBattle();
      return;
    }
    if (subState == 32 && viewMode == 3) {
      drawNotice(holyeyed.str(new StringBuffer().append(texts[40]).append(texts[41]).append("v\u1eadt c\u01b0ng")), 8, 252);
      delay(800);
      finishBattle();
      return;
    }
    if (subState == 48 && viewMode == 3) {
      drawNotice(holyeyed.str(new StringBuffer().append(texts[40]).append(texts[41]).append("v\u1eadt c\u01b0ng")), 8, 252);
      delay(800);
      resumeFlag = 1;
      finishBattle();
    }
  }

  private void openItemScreen(boolean reset) {
    state = 68;
    loadPanel(false);
    if (reset) {
      tab = 0;
      selected = 0;
      scrollTop = 0;
      pageScroll = 0;
    }
    // Each item tab has a fixed row count; tab 4, for example, has 16.
    listCount = (new byte[]{14, 14, 15, 14, 16})[tab];
    visibleRows = 8;
    menuCursor = -1;
  }

  private void openDetailPanel() {
    state = 67;
    panelImage = GameCanvas.loadImage("/12.png");
    visibleRows = 9;
    menuCursor = -1;
  }

  private void openPurchasePanel() {
    state = 66;
    panelImage = GameCanvas.loadImage("/12.png");
    selected = 0;
    scrollTop = 0;
    visibleRows = 7;
    menuCursor = -1;
    confirmPending = 0;
    checkRequirements(selected);
    loadPanel(false);
  }

  private void checkRequirements(byte entry) {
    subState = 0;
    if (null == itemIndices) {
      return;
    }
    byte requirement = 0;
    byte row = itemIndices[entry];
    // Preview the image of the entry being checked.
    petImages[0] = petImage(shopEntries[row][0]);
    // Each entry lists up to two required items with their amounts
    for (; requirement < 2; requirement++) {
      // The row layout is [0] image id, then pairs (item id, amount) at 1-2 and 3-4. An item id of
      // -1 means that slot has no requirement.
      if (shopEntries[row][1 + requirement * 2] != -1 && itemCount((int) shopEntries[row][1 + (requirement << 1)]) < shopEntries[row][2 + (requirement << 1)]) {
        // subState 1 marks the entry as not buyable; it stays 0 when itemIndices is null or every
        // requirement is met.
        subState = 1;
        return;
      }
    }
  }

  private void openPartyList() {
    // subStates 9, 7 and 13 survive reopening the list; every other value is cleared.
    if (subState != 9 && subState != 7 && subState != 13) {
      subState = 0;
    }
    if (state == -70) {
      listMode = 1;
      scrollTop = 0;
      selected = 0;
    } else if (state == 65) {
      listMode = 2;
      scrollTop = 0;
      selected = 0;
    } else if (state != 25) {
      if (state == 55) {
        selected = savedSelection;
        // Back from the detail screen, restore the row and scroll so it is the bottom visible
        // line; selected 9 with 7 rows gives scrollTop 3.
        if (selected < visibleRows) {
          scrollTop = 0;
        } else {
          scrollTop = (byte) (selected - visibleRows + 1);
        }
      } else {
        scrollTop = 0;
        listMode = 0;
        selected = 0;
      }
    }
    visibleRows = 7;
    state = 35;
    currentPet = party[selected];
    if (partyCount <= 0) {
      viewMode = 3;
    }
    viewMode = 1;
    buildOptions();
    menuCursor = -1;
  }

  private void openStorageList() {
    selected = 0;
    visibleRows = 7;
    if (state == 55) {
      selected = savedSelection;
      if (selected < visibleRows) {
        scrollTop = 0;
      } else {
        scrollTop = (byte) (selected - visibleRows + 1);
      }
    }
    listMode = 3;
    state = 45;
    if (state == 45) {
      currentPet = storage[selected];
    }
    buildOptions();
    if (storageCount == 0) {
      viewMode = 3;
    }
    menuCursor = -1;
  }

  public final void openStorageMenu() {
    state = 65;
    refreshList();
    buildOptions();
    menuCursor = 0;
  }

  private void showPetDetail(Unit[] pets) {
    if (currentPet != null) {
      viewMode = 1;
    }
    currentPet = pets[selected];
    savedSelection = selected;
    state = 55;
    subState = 0;
    scrollTop = 0;
    tab = 0;
    selected = 0;
    menuCursor = -1;
  }

  private void returnToList() {
    scrollTop = 0;
    updateList();
    // Go back to whichever list opened the detail screen; list mode 3 is storage.
    if (listMode == 3) {
      openStorageList();
      return;
    }
    openPartyList();
  }

  private void refreshList() {
    updateList();
  }

  private void closeMenu() {
    animPhase = 0;
    resetAnimation();
    menuCursor = -1;
    releaseImages();
    // Images are released first so the collection can reclaim them before the next screen loads.
    System.gc();
    state = -11;
  }

  private void openItemList() {
    visibleRows = 6;
    if (state == 35) {
      if (subState != 6) {
        subState = 0;
      }
    } else if (state == -70) {
      listMode = 1;
      subState = 0;
      itemTab = 0;
      itemIndex = lastItemIndex;
    } else if (state == 97) {
      itemTab = 0;
      itemIndex = lastItemIndex;
    } else {
      subState = 0;
    }
    tab = itemTab;
    selected = itemIndex;
    // Keep the saved index inside the current category; negative values go to 0.
    if (selected >= categoryCounts[tab] && categoryCounts[tab] > 0) {
      selected = (byte) (categoryCounts[tab] - 1);
    } else if (selected < 0) {
      selected = 0;
    }
    // Near the end of a long list, pin the view to the last page. With 10 entries, 6 rows and
    // selected 8, scrollTop becomes 4.
    if (categoryCounts[tab] > visibleRows && selected > categoryCounts[tab] - visibleRows) {
      scrollTop = (byte) (categoryCounts[tab] - visibleRows);
    } else {
      scrollTop = selected;
    }
    detailText = null;
    state = 25;
    menuCursor = -1;
  }

  private void buildOptions() {
    if (state == 45) {
      menuOptions = new String[]{texts[50], texts[57], "b\u00e1n"};
      return;
    }
    if (state == 35) {
      if (listMode == 1) {
        menuOptions = new String[]{texts[10], texts[50], texts[49]};
        return;
      }
      if (listMode == 2) {
        menuOptions = new String[]{texts[50], texts[59], "b\u00e1n"};
        return;
      }
      if (partyCount > 1) {
        menuOptions = new String[]{texts[50], texts[60], texts[36]};
        return;
      }
      menuOptions = new String[]{texts[50], texts[36], texts[49]};
      return;
    }
    if (state == 25) {
      menuOptions = new String[]{texts[59], texts[61], texts[49]};
      return;
    }
    if (state == 65) {
      menuOptions = new String[]{texts[59], texts[61]};
    }
  }

  public final void handleKey() {
    // Moving the cursor is blocked while a sale waits for confirmation, so the second press acts
    // on the same option.
    if (confirmPending == 0 && keyCode == -2 && menuCursor < menuOptions.length - 1) {
      menuCursor++;
      return;
    }
    if (confirmPending == 0 && keyCode == -1 && menuCursor > 0) {
      menuCursor--;
      return;
    }
    // 53 is the MIDP code for the 5 key. It and the other two codes confirm, and -7 backs out.
    if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
      if (keyCode == -7) {
        if (scene != null && scene.actors[0].action == 22) {
          scene.actors[0].action = 0;
          menuCursor = -2;
          resumeScene();
        }
        if (state == 45 || state == 35) {
          if (confirmPending != 0) {
            confirmPending = 0;
          } else {
            menuCursor = -1;
          }
        }
        if (state == 65) {
          closeMenu();
        }
        if (subState == 2) {
          subState = 0;
          buildOptions();
          menuCursor = 0;
        }
      }
    } else {
      if (scene != null && scene.actors[0].action == 16) {
        if (menuCursor == 0) {
          if (!canAfford(price)) {
            showDialog(1, 0);
            return;
          }
          gold -= price;
          applyPurchase();
        } else {
          scene.mode = 2;
        }
        scene.actors[0].action = 11;
        menuCursor = -1;
      } else if (scene != null && scene.actors[0].action == 22) {
        menuCursor += 2;
      }
      if (state == 35) {
        // Options are matched by their text, so the texts entries here must match the ones
        // buildOptions puts into menuOptions.
        if (menuOptions[menuCursor].equals(texts[50])) {
          showPetDetail(party);
          return;
        }
        if (menuOptions[menuCursor].equals(texts[60])) {
          subState = 1;
          savedSelection = selected;
          menuCursor = -1;
          return;
        }
        if (menuOptions[menuCursor].equals(texts[36])) {
          subState = 2;
          savedSelection = selected;
          menuCursor = 0;
          menuOptions = new String[]{texts[62], texts[63], texts[49]};
          return;
        }
        if (menuOptions[menuCursor].equals(texts[59])) {
          moveToStorage();
          menuCursor = -1;
          return;
        }
        if (menuOptions[menuCursor].equals(texts[62])) {
          subState = 6;
          itemTab = 1;
          itemIndex = 0;
          savedSelection = selected;
          savedScrollTop = scrollTop;
          menuCursor = -1;
          openItemList();
          return;
        }
        if (menuOptions[menuCursor].equals(texts[63])) {
          if (party[selected].stats[8] != -1) {
            // Only a pet holding an item (stats[8] not -1) gets past this check; otherwise a
            // message is shown.
            useItem(inventory[itemTab][itemIndex][0], selected, false);
            return;
          }
          showMessage(holyeyed.str(new StringBuffer().append(speciesName(party[selected].stats[0])).append(texts[39]).append(texts[36])), 1);
          return;
        }
        if (menuOptions[menuCursor].equals("b\u00e1n")) {
          // Selling takes two presses. The first computes and shows the price, and the second pays
          // it and removes the pet.
          if (confirmPending == 1) {
            confirmPending = 0;
            if (partyCount > 1) {
              gold += price;
              showMessage(holyeyed.str(new StringBuffer().append(texts[25]).append("v\u00e0ng").append(price)), 0);
            } else {
              showMessage(holyeyed.str(new StringBuffer().append(texts[96]).append(texts[54])
                  .append("v\u1eadt c\u01b0ng")), 0);
            }
            canvas.refresh();
            delay(600);
            removeFromParty(selected);
            listCount = partyCount;
            clampSelection();
            menuCursor = -1;
            currentPet = party[selected];
            return;
          }
          confirmPending = 1;
          computePrice(party[selected].stats[2], speciesData[party[selected].stats[0]][5]);
          return;
        }
        if (menuOptions[menuCursor].equals(texts[10])) {
          if (party[selected].vitals[0] <= 0) {
            showMessage(holyeyed.str(new StringBuffer().append(speciesName(party[selected].stats[0])).append(texts[8]).append(texts[10])), 1);
            menuCursor = -1;
            return;
          }
          // Slot 0 is the leader, so the leader and fainted pets cannot be swapped in.
          if (selected == 0) {
            showMessage(holyeyed.str(new StringBuffer().append(speciesName(party[selected].stats[0])).append(texts[9]).append(texts[10])), 1);
            menuCursor = -1;
            return;
          }
          swapFlag = 0;
          swapPets(party[0], party[selected]);
          menuCursor = -1;
          updateList();
          // Record the new leader's kind if it has not been seen yet
          for (int index = 1; index <= discovered[0] && discovered[index] != party[0].stats[1]; index++) {
            if (index == discovered[0]) {
              discovered[0]++;
              discovered[discovered[0]] = party[0].stats[1];
              break;
            }
          }
          subState = 16;
          openMainMenu();
          return;
        }
        if (menuOptions[menuCursor].equals(texts[49])) {
          if (subState == 2) {
            subState = 0;
            buildOptions();
            menuCursor = 0;
            return;
          }
          menuCursor = -1;
          return;
        }
      } else if (state == 45) {
        if (menuOptions[menuCursor].equals(texts[50])) {
          showPetDetail(storage);
          return;
        }
        if (menuOptions[menuCursor].equals(texts[57])) {
          moveToParty();
          menuCursor = -1;
          // When the last stored pet moves out, go back to the storage menu, since the list would
          // be empty.
          if (storageCount < 1) {
            selected = 0;
            openStorageMenu();
            return;
          }
        } else {
          if (menuOptions[menuCursor].equals("b\u00e1n")) {
            if (confirmPending == 1) {
              confirmPending = 0;
              gold += price;
              showMessage(holyeyed.str(new StringBuffer().append(texts[25]).append("v\u00e0ng").append(price)), 0);
              canvas.refresh();
              delay(600);
              releaseSelected();
              menuCursor = -1;
              if (storageCount < 1) {
                selected = 0;
                openStorageMenu();
              }
              currentPet = storage[selected];
              return;
            }
            confirmPending = 1;
            computePrice(storage[selected].stats[2], speciesData[storage[selected].stats[0]][5]);
            return;
          }
          if (menuOptions[menuCursor].equals(texts[49])) {
            menuCursor = -1;
            return;
          }
        }
      } else if (state == 65) {
        if (menuOptions[menuCursor].equals(texts[59])) {
          openPartyList();
          return;
        }
        if (menuOptions[menuCursor].equals(texts[61])) {
          // Taking pets out of storage needs at least one stored pet.
          if (storageCount == 0) {
            showMessage("Hi\u1ec7n t\u1ea1i kh\u00f4ng c\u00f3 qu\u00e1i v\u1eadt n\u00e0o c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c tr\u00edch xu\u1ea5t\u3002",
                0);
            return;
          }
          openStorageList();
          scrollTop = 0;
          selected = 0;
          return;
        }
        if (menuOptions[menuCursor].equals(texts[49])) {
          closeMenu();
          return;
        }
      } else if (state == -15) {
        if (menuOptions[menuCursor].equals(texts[113])) {
          // Confirming applies the chosen item and sets subState 3; any other option rebuilds the
          // menu from choiceIds.
          applyItem(party[targetSlot], choiceIds[optionChoice]);
          menuCursor = -1;
          optionChoice = -1;
          subState = 3;
          return;
        }
        menuOptions = new String[choiceIds.length];
        for (int index = 0; index < menuOptions.length; index++) {
          menuOptions[index] = itemName(choiceIds[index]);
        }
        menuCursor = 0;
        optionChoice = -1;
        return;
      }
    }
  }

  private void drawExpBar(Unit pet, int x, int y) {
    byte segment = 0;
    byte tier = pet.stats[7];
    // Tier indexes expCaps, so stats[7] must be 0 to 3; tier 0 gives 100 / 26 + 1 = 4 segments.
    byte segments = (byte) (expCaps[tier] / 26 + 1);
    // Each segment stands for 26 points and is 13 px wide; with stats[9] = 52, filled is 2, so
    // segments 0 to 2 use icon 10 and the rest use icon 12.
    byte filled = (byte) (pet.stats[9] / 26);
    if (pet.stats[9] > expCaps[0]) {
      filled++;
    }
    for (; segment < segments; segment++) {
      graphics.drawImage(icons[segment > filled ? 12 : 10], x + segment * 13, y, 0);
    }
  }

  private void drawDetail() {
    // Only view modes 3 and 4 draw this screen; any other mode switches to screen 0.
    if (viewMode != 3 && viewMode != 4) {
      GameCanvas.changeScreen(0);
      return;
    }
    drawBackground();
    drawTitleBar(135, 20, 98);
    graphics.setColor(16777215);
    graphics.drawString(speciesName(currentPet.stats[0]), 40, 25, 33);
    drawFrame(true, true);
    if (tab == 0) {
      drawStats();
    } else if (tab == 1) {
      drawSkills();
    }
    drawScrollBar(147, 35, 76, true, false);
    drawScrollBar(180, 71, 142, false, true);
  }

  private void updateDetail() {
    if (subState == 0 && pollKeys(2, 16, 1, 0) != 0) {
      if (keyCode != -6 && keyCode != 53 && keyCode != -5) {
        if (keyCode == -7) {
          subState = 0;
          // Leaving the detail screen resets the info ticker and clears the cached description.
          infoTicker = 120;
          detailText = null;
          returnToList();
          return;
        }
        // The row bound is 10 on the stats tab; on the skills tab it is 1 + stats[13], for example
        // 5 rows when stats[13] is 4.
        moveCursor(0, 10 - tab * (9 - currentPet.stats[13]), visibleRows);
      } else if (tab == 1 && subState == 0) {
        infoTicker = 120;
        detailText = null;
        return;
      }
    }
  }

  private void drawStats() {
    String[] labels;
    short[] values = new short[(labels = new String[]{"\u0111\u1eddi s\u1ed1ng", "\u0110i\u1ec3m k\u1ef9 n\u0103ng",
        "l\u1edbp", "nhanh nh\u1eb9n", "s\u1ee9c m\u1ea1nh", "ph\u00f2ng th\u1ee7",
        "thu\u1ed9c t\u00ednh ch\u00ednh", "Thu\u1ed9c t\u00ednh ph\u1ee5", "l\u1edbp",
        "Trang thi\u1ebft b\u1ecb"}).length];
    Object entry = null;
    for (byte index = 0; index < 2; index++) {
      values[index] = currentPet.vitals[0 + index];
    }
    for (byte index = 0; index < labels.length - 2; index++) {
      values[index + 2] = (short) currentPet.stats[2 + index];
    }
    // The sub-attribute is shown right after the main attribute
    for (byte index = (byte) (labels.length - 1); index > 7; index--) {
      values[index] = values[index - 1];
    }
    values[7] = (short) currentPet.stats[10];
    for (byte row = scrollTop; row < scrollTop + visibleRows && row < labels.length; row++) {
      String text;
      // Rows 6 and 7 show attribute names instead of numbers; a sub-attribute of 0 shows
      // texts[71].
      if (row == 6) {
        text = attributeNames[currentPet.stats[6]];
      } else if (row == 7) {
        if (currentPet.stats[10] == 0) {
          text = texts[71];
        } else {
          text = attributeNames[currentPet.stats[10]];
        }
      } else {
        text = holyeyed.str(new StringBuffer().append("").append(values[row]));
      }
      if (row == selected) {
        // The highlighted row is drawn 3 px further right and 2 px higher than plain rows.
        drawHighlightedText(labels[row], 139, 70 + 20 * (row - scrollTop), 29879, 16777215, 20);
        // The last row shows the held item's icon, or texts[71] when nothing is held.
        if (row != labels.length - 1) {
          drawHighlightedText(text, 224, 70 + 20 * (row - scrollTop), 29879, 16777215, 24);
        } else if (currentPet.stats[8] != -1) {
          drawItemIcon(currentPet.stats[8], 208, 70 + 20 * (row - scrollTop));
        } else {
          drawHighlightedText(texts[71], 224, 70 + 20 * (row - scrollTop), 29879, 16777215, 24);
        }
      } else {
        graphics.setColor(16773571);
        graphics.drawString(labels[row], 136, 72 + 20 * (row - scrollTop), 20);
        if (row < labels.length - 1) {
          graphics.drawString(text, 221, 72 + 20 * (row - scrollTop), 24);
        } else if (currentPet.stats[8] != -1) {
          drawItemIcon(currentPet.stats[8], 205, 72 + 20 * (row - scrollTop));
        } else {
          graphics.drawString(texts[71], 221, 72 + 20 * (row - scrollTop), 24);
        }
      }
    }
    drawHighlightedText(holyeyed.str(new StringBuffer().append(texts[72]).append(texts[75])), 185, 27, 0, 16777215, 17);
    drawWrappedText(descriptions[selected], 15, 252, 16773571, 13);
  }
}
