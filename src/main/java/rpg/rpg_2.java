/*
 * Runs a tile-based role-playing game as a MIDlet. The constructor builds a 96 by 60 tile world
 * from packed strings and fixed placements, loads any saved game and shows the main menu. Starting
 * a game creates a GameThread whose loop reads the movement flags written by GameCanvas key
 * handlers, steps the player a tile at a time, places and moves up to four enemies per 8 by 6 tile
 * room, resolves hits and warps, and repaints. Conversations and story progress run through
 * pushInto, advanceDialog and triggerEvent, which change the shared tile and object maps and the
 * quest counter. The thread and all three canvases read and write the same rpg_2 fields, so
 * gameMode, messageScreen and dialogPages decide both what paint draws and which branch the loop
 * takes.
 */
package rpg;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps all game state in instance fields, so the game thread and the three canvases, each handed
 * this instance, work on one shared copy.
 */
public class rpg_2 extends MIDlet implements CommandListener {

  /**
   * Raw key codes compared with keyCode directly, next to getGameAction. On the main menu, fire
   * and softright quit and -6 selects; in the game, all three open the in-game menu.
   */
  final int fire = -5;
  final int softright = -7;
  final int softleft = -6;
  /**
   * Milliseconds run() sleeps after each play or menu frame.
   */
  int frameDelay = 1;
  int screenWidth;
  int screenHeight;
  /**
   * A room is 8 by 6 tiles, so 128 by 108 pixels. Pixel positions divided by these give tile
   * indices, and tile indices divided by 8 and 6 give the room.
   */
  final int tileWidth = 16;
  final int tileHeight = 18;
  /**
   * loadGame and saveGame each open the store into the static handle and close it in a finally
   * block.
   */
  static String saveName = "wcsave";
  static RecordStore recordStore = null;
  int menuPage = 0;
  /**
   * Each value keeps one meaning whatever rows are shown: 0 continues a running game, 1 loads the
   * save or continues, 2 starts a new game, 3 opens help. paint shifts the arrow per layout so it
   * lands on the matching row.
   */
  int menuSelection = 2;
  /**
   * Set to 1 by the in-game Exit entry. The loop's menu branch then shows the main menu and
   * returns, which ends that thread; startGame clears it.
   */
  int returnToMenu = 0;
  int pendingFlag = 0;
  int menuLimit = 5;
  int spareFlag;
  int spareState;
  /**
   * 10 selects the in-game menu, both for drawing and for the loop branch. run() sets 1 on start,
   * the menu's Cont. entry sets it back to 1, and pauseApp forces 10.
   */
  int gameMode = 0;
  int centerX;
  int topOffset;
  /**
   * tick toggles between 0 and 1 every frame, and animFrame flips whenever tick wraps to 0, so
   * sprites change every second frame; arrowBlink does the same while a dialog is open.
   */
  int animFrame;
  int tick;
  int arrowBlink;
  /**
   * -1, 0 or 1 per axis while a direction key is held. keyPressed sets them, keyReleased clears
   * them, and the loop starts a one-tile step only when the player is aligned to the grid.
   */
  int moveX;
  int moveY;
  /**
   * Counts down once per frame during a swing. It also indexes swordOffsets in pairs, so one value
   * places both the sword's hit box and its drawn cell.
   */
  int attackTimer;
  /**
   * Last nonzero moveX and moveY. They are kept after the key is released, so a step already begun
   * still reaches the next tile.
   */
  int stepX;
  int stepY;
  /**
   * Nonzero replaces the map with a full-screen text of messages[messageIndex]. The loop lowers it
   * only while a move key is held or a swing runs, so the next key press dismisses it.
   */
  int messageScreen;
  /**
   * 1 while the save confirmation is shown; the next key press only clears it.
   */
  int saveMessage = 0;
  /**
   * hasSave becomes 1 once a record is known to exist, and gameStarted becomes 1 after a game
   * thread has started. Together they choose the main menu rows and the lowest selectable entry.
   */
  int hasSave = 0;
  int gameStarted = 0;
  long lastTime;
  int spareIndex;
  int spareCount;
  /**
   * attack is shown on the menu and set to 3 by event 13. defense is raised by buying armor and
   * lowers the damage taken in checkEnemyHits.
   */
  int attack = 1;
  int defense = 1;
  /**
   * dialogPages counts the pages still to show and dialogTotal the pages of the current message.
   * Their difference is the page drawPagedText draws.
   */
  int dialogPages;
  int dialogTotal;
  /**
   * Indexes into messages and speakerNames for the dialog box or the full-screen text.
   */
  int messageIndex;
  int speaker;
  /**
   * triggerEvent(n) sets this to n + 1, and pushInto picks lines and events by its value. Reaching
   * 28 with no dialog open ends the game with the win image.
   */
  int quest = 0;
  /**
   * dialogChoice 1 marks a Yes/No question, which advanceDialog handles when its last page closes.
   * choice is 0 for Yes and 1 for No, and left and right toggle it.
   */
  int dialogChoice;
  int choice;
  /**
   * Route picked by stepping on certain cells, read and cleared by applyTile. It is saved in the
   * low byte of the third record int.
   */
  int warpState;
  /**
   * playerHit is set in a frame where an enemy touches the player with no swing running. hitLatch
   * limits damage to one hit per contact and makes paint show the hit overlay.
   */
  int playerHit;
  int hitLatch;
  /**
   * playerX and playerY are in pixels. tileX, tileY, roomX and roomY are recomputed from them at
   * the start of each loop frame.
   */
  int playerX;
  int playerY;
  int tileX;
  int tileY;
  int roomX;
  int roomY;
  int scratch;
  int maxHp;
  int hp;
  /**
   * Pixel offset into the sprite sheet: 0 after moving right, 32 after moving left. keyPressed
   * also uses it to pick the swing direction.
   */
  int facing;
  int gold = 15;
  int exp = 0;
  /**
   * 0 to 2 are the bottom row entries Save, Cont. and Exit. Adding 10 moves to the potion row, so
   * 10, 11 and 12 all mean drink a potion.
   */
  int menuCursor = 0;
  int potions = 1;
  /**
   * Index into itemNames for the in-game menu. triggerEvent sets it from the quest value as it was
   * before the event.
   */
  int item = 0;
  /**
   * Four enemy slots for the current room. A slot counts only while enemyActive is 1, and
   * enemyType 100 marks an enemy just defeated, which the next hit check switches off.
   */
  int[] enemyX = new int[4];
  int[] enemyY = new int[4];
  int[] enemyActive = new int[4];
  int[] enemyType = new int[4];
  int[] enemyDir = new int[4];
  /**
   * Slot 0 holds the tile sheet, 1 the overlay used for defeated enemies, hits and the sword, 2
   * the arrow, and 5 to 8 the menu icons. Slot 3 holds whatever background the current screen
   * needs and is swapped at runtime.
   */
  Image[] images = new Image[10];
  Image titleImage;
  Random random = new Random();
  Image bufferImage;
  Graphics bufferGraphics;
  /**
   * World size in rooms. The tile maps are 8 and 6 times larger, 96 by 60 tiles, so x + 96 * y
   * gives every tile a distinct key in pushInto and applyTile.
   */
  int mapWidth = 12;
  int mapHeight = 10;
  String[] helpText = {
    "Info:",
    "Save the kingdom of",
    "Meridia from evil",
    "playing the role of a",
    "young boy who",
    "becomes a hero.",
    "Gain experience",
    "and gold by",
    "defeating monsters!",
    "Buy armor in",
    "shops to increase",
    "your defense!",
    "Max. HP depends",
    "on experience",
    "points. Heal your",
    "wounds with potions!",
    "In the game menu",
    "you can see your",
    "attack, defense, gold",
    "and exp. values.",
    "If your HP runs out,",
    "the game is over.",
    "You can save the",
    "game anywhere,",
    "except in the",
    "dungeons!",
    "",
    "Control:",
    "4-left, 6-right,",
    "8-down, 2-up,",
    "5-attack",
    "",
    "Copyright:",
    "2003(c) Example Studio",
    "All rights reserved."
    };
  /**
   * 0 and 11 form the title, 1 to 3 are menu rows, 4 to 6 soft key labels, 7 and 8 the save
   * confirmation, 9 the end screen label and 10 the continue row.
   */
  String[] menuText = {
  "WARRIORS",
  "Load Game",
  "New Game",
  "Help",
  "Select",
  "Quit",
  "Back",
  "Game saved",
  "successfully!",
  "Menu",
  "Continue",
  "CHRONICLE"};
  String[] itemNames = {"None","Letter","Crystal"};
  /**
   * '\n' separates lines, and each dialog page shows three of them. For example, messages[0] has
   * six lines and pushInto's case 101 gives it two pages.
   */
  String[] messages = {
  "Don't play at home\nwhole day! You know\nthat we need money.\nYou should find a job.\nMaybe at the castle\nyou'll get an offer...",
  "",
  "Go away kid!\nThis area is\nprohibited!",
  "The road is too\ndangerous.\nBegone!",
  "",
  "",
  "Wanna stay?\n6 Gold for a night.\n  Yes        No",
  "Wanna buy better\narmor for 30 gold?\n  Yes        No",
  "Wanna buy potion\nfor 10 gold?\n  Yes        No",
  "Wanna train?\nFirst you need a\nsword, lad!",
  "You can train here\nto increase your\nskills.",
  "So you are the new\nsoilder, eh?\nTake this sword...",
  "Welcome to our town!\nYou want to be a\nsoilder, don't you? If\nyou are interested,\nget your equipment\nat the town shop.",
  "Your first task will be\nto deliver this letter\nto Norwille.\nLook for Gohar.\nNorwille lies to\nthe south.",
  "Village of\nNorwille.",
  "It\u2019s weird. Monsters\nare gathering\nin the area lately.",
  "Good job, soilder!\nNow let me see\nthis letter...\nDamn it! The\ngeneral can't send\nhelp...",
  "Without help,\nwe are overwhelmed\nby evil...",
  "My husband sailed\naway some days ago.\nI'm worried about him.",
  "Crossing the bridge,\ncosts 100 gold.\n  Yes        No",
  "You've turned\nthe switch...",
  "Oh, thank you...\nI was lost and\nI thought I'll never\nsee my family again.\nPlease visit us\nsometime!",
  "My wife was\nkidnapped last night.\nPlease found her!",
  "Thank you for\nsaving my wife!\nAs a gift, please\ntake this 100 pieces\nof gold.",
  "You are always\nwelcome here.",
  "Without help we\ncannot fight against\nso many monsters.\nI hope the General will\nsend help soon...",
  "If you want to cross\nthe bridge you\nneed more money!",
  "Hey! Over here!\nRumors for 30 gold?\n  Yes        No",
  "North: Dark Forest\nEast: Darksyth castle\nSouth: Bridge",
  "Castle of Darksyth.",
  "The Dark Forest\nis too dangerous.\nI can't let you in...",
  "Hmmm... You should\ndeliver it a lot\nfaster! And if Gohar\nneeds help, then go\nthere and make\nyourself useful...",
  "Men are so\nimpolite nowdays...\nI can't stand it!",
  "Hey, move along!\nIt's not for your\nears!",
  "Look at this amazing\nsword! I bought it\nyesterday.",
  "Welcome to Darksyth,\nthe biggest city\nin the kingdom!",
  "Good day, fellow\nsoilder! Wanna join\nto drink a beer?",
  "Nothing is better,\nthan a good drink in\nthese hard times...",
  "Graveyard.",
  "Don't disturb the\nking, unless it\nis really important!",
  "Long live\nthe King!",
  "I have a quest\nfor you, young\nsoilder! Please sail to\nthe Nillia island with\nGohar! People need\nhelp there...\n",
  "Meet Gohar in\nNorville. He'll \ndirect you.",
  "Gohar waits you\non his ship in\nthe harbor.",
  "Our scouts reported,\nthere is a bunch of\nrobbers on the island\nof Nillia! No time to\nwaste! If you're ready\ngo down the cabin.",
  "First time on the\nsea. I hope we will\narrive safely...",
  "Are you ready for\nthe cruise?\n  Yes        No",
  "Do you want to rest\nfor the night?\n  Yes        No",
  "Nillia is east from\nNorville. Go, get some\nrest, we will arrive at\nthe island tomorrow\nmorning...",
  "While the ship sailed,\nyou rested the night!\n",
  "We arrived at Nillia!\nLet's take a\nlook aroud! Be\ncareful, the robbers\nare dangerous!",
  "Island of Nillia.",
  "I heard that they\nhide in a nearby\ncave...",
  "The robbers took\neverything! We\ncouldn't do anything.",
  "You and the soldiers\nhave found the\nstolen chest,\nand delivered\nit back to\nthe people...",
  "Our job is done\nhere. I hope we can\nreturn to Norwille.",
  "Thanks for helping\nus brave soilder.\nWe are grateful!",
  "Soilders! Good\njob! Tonight\nwe'll set sail\nto Norwille.\nEveryone will get\na week vacation!",
  "Be careful...\nIt's easy to get\nlost in this cave!",
  "So, are you ready\nto sail home?\n  Yes        No",
  "We are at home\nat last! Maybe we\nshould rest first\nsoilders! We've\nearned it!",
  "It's terrible! Someone\nhas kidnapped\nthe King!",
  "Did you hear it?\nThe King has\nbeen kidnapped...",
  "I hope the King\nwill be rescued\nsoon...",
  "Hurry up!\nGohar wants to speak\nwith you in his house!",
  "We have bad news!\nThe King's kidnapped,\nand the General\ntook the throne!\nWe must act quickly!\nMy best man, Bohar\nwent to the rocky\nfields near Gwyfold.\nFind him and tell\nhim to return\nat once!",
  "Arr... skeletons...\nThey attacked us...\nArr...too many of\nthem... Arrgh...\nEverybody died...\nTell Gohar, I'm sorry..\nPlease take my\nsword! It will help\nyou... Arr... ...",
  "My God... Bohar\nfought like a great\nwarrior. We must\nfind the\nKing and defeat\nthe General!\nWith Bohar\u2019s sword\nyou may do it...\nJoin me at Darksyth!",
  "You slept the night...\nHP Recovered!",
  "The General closed\nthe castle gate!\nNobody can enter...\nBut I heard, that\nmaybe the King is in\nthe dark forest...",
  "A sorceress lives\nin the forest, who\nmight help you...",
  "Tower of secrets.",
  "Welcome! My name\nis Adryia. Yes, I can\nhelp you finding the\nKing, if you recover\nmy stolen crystal!",
  "My crystal was\nstolen...\nIt was hidden\nin the caves\nnearby... ... But\nI'm not sure...",
  "You found the\ncrystal.",
  "Oh, you found\nit... Thank you!\nThe king is locked\nin the tower of\nsecrets! Go, I will\nwait for you there!",
  "With my spell I\ncan open the gates!\n ... ... ...\n ... ... ...\nYes! The gate\nopened!",
  "Good luck in the\nTower of Secrets!\nYou will need it!",
  "Thank you my friend!\nI was hopeless, I will\nnever forget your\nrescue! But now we\nmust defeat the\nGeneral! Let's\nmeet at Darksyth!",
  "The castle is full\nof the General men!\nBe careful!",
  "Thank you my friend!\nI knew you would\ncome to help us...\nWe must prepare the\nattack! When you\nare ready, tell me!",
  "Are you ready for\nthe fight?\n  Yes        No",
  "Hey, potions\nfor 10 gold?\n  Yes        No",
  "It will be a tought\nday! But we must\nfight on!",
  "You bought an armor.",
  "You bought a potion.",
  "The ship set sail\nfrom the harbor...",
  "While you slept, the\nship arrived\nat the island of Nillia.",
  "Old man whispers:\nBeware the General,\nhe has evil plans...",
  "Hurry to the throne\nroom! We must\ndefeat the General!",
  "You will never\ndefeat me! Guards,\nATTACK HIM!",
  "You thought that\nyou can defeat me\nso easily? Hahaha...",
  "Guards!!!\nKILL HIM!\n",
  "Ahh... I almost...\nhad you... You\nwon this time...\nBut there... will be\nalways... evil...\nahh.. in this...\nworld... ahh...\n... ... ...",
  "You defeated the evil\nGeneral. The King\nreclaimed his throne.\n",
  "My friend! Thanks for\nsaving our kingdom!\nYou proved that\nyou are a brave\nwarrior! Now I \ndub thee knight!\nCongratulations!",
  "Congrats! The king\nis waiting for\nyou...",
  "Thank you brave\nwarrior for saving\nour kingdom!",
  "The king would\nlike to speak\nwith you...",
  "We must get in\nthe throne room!\nHurry...",
  "Congrats soilder!",
  "The door is\nclosed.",
  "While you slept the\nnight, you arrived\nback at Norville.",
  "I can't stand\nsailing...",
  "My husband arrived\nhome with the ship.\nI'm so happy!"};
  /**
   * Name drawn above the dialog text, selected by speaker.
   */
  String[] speakerNames = {
  "",
  "Mother:",
  "Soilder:",
  "",
  "Girl:",
  "General:",
  "Gohar:",
  "King:",
  "Bohar:",
  "Adryia:",
  "Woman:"
  };
  /**
   * Labels for the in-game menu and the status bar.
   */
  String[] gameText =
  {"Start",
  "Info",
  "END OF DEMO",
  "Item: ",
  "Use potion: ",
  "Save",
  "Cont.",
  "Exit",
  "",
  "Gold:"};
  /**
   * Four characters per block code, in top-left, top-right, bottom-left, bottom-right order. The
   * constructor subtracts 32 from each, so 24 characters give block codes 0 to 5.
   */
  String tileData = "%%%%NNNNN%N%%N%NNN%%%%NN";
  /**
   * One character per 2 by 2 tile block. The constructor's loop fills an 8 by 6 tile room from
   * every 12 characters and a row of 12 rooms from every 144.
   */
  String worldLayout =
    "\1\4\4\4\2\0\0\0\2\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\4\0\0\0\0\0\0\0\0\4\4\4\1\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\3\0\0\0\3\0\0\0\3" +
    "\2\0\0\0\2\0\0\0\1\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\0\0\0\0\0\5\5\5\5\0\0\0\3\0\0\0\3\5\5\5\1";
  /**
   * One digit per room, row by row. The digit is copied into roomEnemies, where value % 5 is the
   * enemy count and value / 5 the enemy type.
   */
  String mapData = "000000000000000000000000000000000000000000000000000002200000000000000000000000000000000000000000000000000000000000000000";
  /**
   * x and y offset pairs indexed by attackTimer. Pair 0 is no offset, timers 1 to 6 put the sword
   * one tile to the left, and 7 to 12 one tile to the right.
   */
  int[] swordOffsets = {0,0, -16,0, -16,0, -16,0, -16,0, -16,0, -16,0, 16,0, 16,0, 16,0, 16,0, 16,0, 16,0};
  /**
   * tileMap holds the drawn tile of each cell and decides passability; values of 46 and up block
   * both the player and enemies. objectMap holds what a cell does: 0 is nothing, 1 to 32 block
   * movement, and larger values are warp targets.
   */
  byte[][] tileMap;
  int[][] objectMap;
  int[][] roomEnemies;
  private GameCanvas gameCanvas;
  private MenuCanvas menuCanvas;
  private InfoCanvas infoCanvas;
  private long startTime;
  /**
   * Recreated by every startGame, since a Java Thread can only be started once.
   */
  private GameThread gameThread;
  /**
   * The loop runs only while this is false. It starts true, startGame clears it, and death or
   * destroyApp set it again.
   */
  private boolean gameOver = true;
  private int spareTotal;
  private Display display;

  public static void main(String[] argv) {}

  /**
   * Builds the world, loads images and any save, picks the default menu entry and shows the main
   * menu.
   */
  public rpg_2() {
    // One spare column and row beyond 96 by 60; the spare cells keep Java's default 0.
    tileMap = new byte[mapWidth * 8 + 1][mapHeight * 6 + 1];
    objectMap = new int[mapWidth * 8 + 1][mapHeight * 6 + 1];
    roomEnemies = new int[mapWidth][mapHeight];

    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(this);
    menuCanvas = new MenuCanvas(this);
    infoCanvas = new InfoCanvas(this);
    // One try covers all the loads, so a failure is printed and the images after it in this block
    // are not loaded.
    try {
      images[0] = Image.createImage("/tiles.png");
      images[1] = Image.createImage("/kard2.png");
      images[2] = Image.createImage("/arrow.png");
      images[5] = Image.createImage("/sword.png");
      images[6] = Image.createImage("/shield.png");
      images[7] = Image.createImage("/gold.png");
      images[8] = Image.createImage("/light.png");
    } catch(Exception e) {
      System.out.println(e);
      }

    // Subtracting 48 turns a digit character into 0 to 9. The index j * 12 + i reads the string
    // row by row, so character 53 feeds room column 5 of room row 4.
    for (int i = 0; i < mapWidth; i++) {
      for (int j = 0; j < mapHeight; j++) {
        roomEnemies[i][j] = mapData.charAt(j*mapWidth+i)-48;
      }
    }

    // Clears the 96 by 60 area that the placements and the layout loop then fill.
    for (int i = 0; i < mapWidth*8; i++) {
      for (int j = 0; j < mapHeight*6; j++) {
        tileMap[i][j] = 0;
        objectMap[i][j] = 0;
      }
    }

    // object values above 32 are warps: (value - 32) is row * 96 + column of the target tile
    objectMap[3][5] = 1003;
    // 419 leaves 387 after subtracting 32, which is row 4 and column 3, so run() places the player
    // at pixel 48, 72. Values 2 to 31 are also drawn as sprites, while 51 marks a block that
    // pushInto can push.
    objectMap[11][9] = 419;
    objectMap[5][1] = 2;
    objectMap[19][20] = 1;
    objectMap[22][22] = 4;
    objectMap[10][28] = 4;
    objectMap[11][28] = 1;
    objectMap[13][21] = 3;
    objectMap[13][4] = 3;
    objectMap[11][5] = 1961;
    objectMap[9][19] = 427;
    objectMap[19][5] = 1577;
    objectMap[9][15] = 435;
    objectMap[27][5] = 1581;
    objectMap[13][15] = 443;
    objectMap[20][3] = 4;
    objectMap[28][3] = 2;
    objectMap[4][25] = 4;
    objectMap[4][15] = 3876;
    objectMap[4][41] = 1572;
    objectMap[3][15] = 3875;
    objectMap[3][41] = 1571;
    objectMap[13][39] = 4;
    objectMap[3][46] = 1;
    objectMap[3][21] = 451;
    objectMap[35][5] = 2052;
    objectMap[6][56] = 3;
    objectMap[3][57] = 461;
    objectMap[45][5] = 5603;
    objectMap[43][2] = 4;
    objectMap[41][2] = 4;
    objectMap[43][3] = 3;
    objectMap[7][51] = 427;
    objectMap[21][51] = 435;
    objectMap[18][57] = 2;
    objectMap[13][55] = 443;
    objectMap[43][50] = 3;
    objectMap[36][38] = 50;
    objectMap[34][34] = 50;
    objectMap[13][51] = 467;
    objectMap[51][5] = 5037;
    objectMap[28][25] = 2;
    objectMap[52][2] = 3;
    objectMap[85][38] = 3;
    objectMap[59][44] = 1;
    objectMap[77][40] = 1;
    objectMap[75][39] = 3371;
    objectMap[75][35] = 3947;
    objectMap[76][39] = 3372;
    objectMap[76][35] = 3948;
    objectMap[60][32] = 4;
    objectMap[79][33] = 427;
    objectMap[11][5] = 3375;
    objectMap[85][27] = 435;
    objectMap[19][5] = 2805;
    objectMap[73][27] = 443;
    objectMap[27][5] = 2697;
    objectMap[70][25] = 492;
    objectMap[76][5] = 2598;
    objectMap[69][25] = 491;
    objectMap[75][5] = 2597;
    objectMap[75][1] = 499;
    objectMap[83][5] = 299;
    objectMap[76][1] = 500;
    objectMap[84][5] = 300;
    objectMap[67][33] = 485;
    objectMap[69][5] = 3363;
    objectMap[79][25] = 475;
    objectMap[59][5] = 2607;
    objectMap[85][33] = 2;
    objectMap[85][32] = 2;
    objectMap[82][28] = 3;
    objectMap[74][33] = 3;
    objectMap[67][28] = 4;
    objectMap[67][27] = 4;
    objectMap[91][46] = 1;
    objectMap[74][2] = 4;
    objectMap[82][3] = 4;
    objectMap[85][3] = 4;
    objectMap[83][1] = 5;
    objectMap[36][54] = 5674;
    objectMap[74][59] = 5348;
    objectMap[72][56] = 3389;
    objectMap[93][35] = 5576;
    objectMap[76][56] = 3;
    objectMap[67][54] = 4;
    objectMap[76][49] = 4;
    objectMap[90][32] = 4;
    objectMap[75][59] = 5354;
    objectMap[42][54] = 5675;
    objectMap[53][57] = 443;
    objectMap[51][56] = 1;
    objectMap[61][57] = 507;
    objectMap[91][5] = 5661;
    objectMap[60][54] = 4498;
    objectMap[50][47] = 5372;
    objectMap[52][36] = 1;
    objectMap[52][36] = 50;
    objectMap[42][33] = 50;
    objectMap[44][33] = 50;
    objectMap[46][33] = 50;
    objectMap[52][24] = 50;
    objectMap[89][3] = 3;
    objectMap[90][2] = 2;
    objectMap[52][24] = 50;
    objectMap[42][20] = 51;
    objectMap[53][32] = 1;
    objectMap[58][55] = 4;
    objectMap[30][8] = 4;
    objectMap[60][12] = 1619;
    objectMap[51][17] = 1340;
    objectMap[61][21] = 4;
    objectMap[50][12] = 50;
    objectMap[42][6] = 50;
    objectMap[44][6] = 50;
    objectMap[43][6] = 50;
    objectMap[85][10] = 1;
    objectMap[59][15] = 1083;
    objectMap[91][11] = 1627;
    objectMap[90][7] = 2;
    objectMap[83][9] = 1051;
    objectMap[84][9] = 1051;
    objectMap[59][11] = 1075;
    objectMap[62][7] = 961;
    objectMap[65][10] = 862;
    objectMap[70][7] = 1561;
    objectMap[89][16] = 870;
    objectMap[59][9] = 764;
    objectMap[59][7] = 857;
    objectMap[58][8] = 859;
    objectMap[60][8] = 953;
    objectMap[61][7] = 1053;
    objectMap[61][9] = 857;
    objectMap[66][8] = 867;
    objectMap[67][7] = 964;
    objectMap[67][9] = 772;
    objectMap[66][10] = 770;
    objectMap[68][8] = 964;
    objectMap[68][10] = 869;
    objectMap[69][7] = 865;
    objectMap[69][9] = 772;
    objectMap[90][14] = 1372;
    objectMap[90][16] = 1564;
    objectMap[91][15] = 1372;
    objectMap[91][13] = 1562;
    objectMap[92][16] = 1662;
    objectMap[92][14] = 1465;
    objectMap[93][15] = 1659;
    objectMap[93][13] = 1467;
    objectMap[83][25] = 1;

    System.out.println(worldLayout.length());

    System.out.println("tmplength:"+tileData.length());

    // each character of the layout picks a 2x2 block of tiles from the tile data
    int blockX = -2;
    // Trace of the loop: at i = 0 the two resets leave blockX 0 and blockY 0, and i = 1 to 3 move
    // right to x 2, 4, 6. At i = 4 x goes back to 0 and y to 2, and at i = 12 the next room starts
    // at x 8, y 0. At i = 144 the room-row reset moves to x 0, y 6. So every four characters form
    // one block row, every twelve one room, and every 144 one row of rooms.
    int blockY = 4;
    for (int i = 0; i < worldLayout.length(); i++) {
      if (i % 4 == 0) {
        blockX -= 6;
        blockY += 2;
      } else if (i != 0)
        blockX += 2;

      if (i % 12 == 0) {
        blockX += 8;
        blockY -= 6;
      }
      if (i % 144 == 0 && i != 0) {
        blockX -= 96;
        blockY += 6;
      }
      char block = worldLayout.charAt(i);
      for (int j = 0; j < 4; j++) {
        // j % 2 and j / 2 map j = 0 to 3 onto the block's four cells. Block code c uses characters
        // c * 4 to c * 4 + 3.
        tileMap[blockX+j%2][blockY+j/2] = (byte)tileData.charAt(block*4+j);
        // Subtracting 32 turns each printable character into the stored tile value.
        tileMap[blockX+j%2][blockY+j/2] -= 32;
      }
    }
    // Single tiles written after the layout replace what the blocks put there.
    tileMap[42][33] = 67;
    tileMap[44][33] = 67;
    tileMap[46][33] = 67;
    tileMap[44][38] = 6;
    tileMap[44][39] = 6;
    tileMap[44][40] = 6;
    tileMap[44][41] = 6;
    tileMap[42][20] = 79;
    tileMap[53][32] = 80;
    tileMap[40][9] = 71;
    tileMap[43][9] = 69;
    tileMap[40][11] = 71;
    tileMap[84][9] = 59;
    tileMap[83][9] = 59;
    tileMap[5][41] = 50;
    tileMap[14][23] = 50;
    tileMap[15][28] = 61;
    tileMap[15][11] = 61;
    tileMap[16][14] = 62;
    tileMap[16][15] = 64;
    tileMap[32][19] = 46;
    tileMap[24][18] = 46;
    tileMap[23][53] = 61;
    tileMap[8][57] = 0;
    tileMap[9][56] = 47;
    tileMap[40][51] = 46;
    tileMap[27][42] = 68;
    tileMap[31][44] = 5;
    tileMap[31][45] = 70;
    tileMap[32][41] = 70;
    tileMap[32][42] = 68;
    tileMap[34][42] = 5;
    tileMap[35][42] = 69;
    tileMap[38][35] = 5;
    tileMap[39][35] = 69;
    tileMap[12][53] = 61;
    tileMap[13][53] = 62;
    tileMap[91][31] = 18;
    tileMap[79][54] = 72;
    tileMap[82][59] = 76;
    tileMap[86][57] = 73;
    tileMap[85][58] = 76;
    tileMap[87][57] = 76;
    tileMap[63][43] = 47;
    tileMap[64][41] = 61;
    tileMap[65][41] = 62;
    tileMap[79][41] = 61;
    tileMap[91][41] = 1;
    tileMap[72][19] = 47;
    tileMap[78][11] = 61;
    tileMap[79][11] = 62;
    tileMap[84][17] = 46;
    tileMap[85][17] = 46;
    tileMap[65][17] = 61;
    tileMap[66][17] = 62;
    tileMap[67][17] = 46;
    tileMap[48][9] = 71;
    tileMap[47][41] = 70;
    tileMap[48][30] = 68;
    tileMap[48][29] = 70;
    tileMap[44][19] = 79;
    // The cell gets both a tile and object 51, so it draws as a block and pushInto can move it.
    objectMap[44][19] = 51;
    tileMap[46][6] = 68;
    tileMap[43][6] = 67;
    tileMap[46][55] = 76;
    tileMap[75][55] = 81;
    tileMap[81][57] = 81;
    tileMap[83][55] = 81;
    tileMap[85][55] = 81;
    tileMap[81][51] = 81;
    tileMap[75][51] = 81;

    // Failure here is ignored.
    try {
      titleImage = Image.createImage("/title.png");
      } catch(Exception e) {}

    // loadGame sets playerX to 0 before reading and only a read record changes it, so 0 afterwards
    // means no save was loaded.
    loadGame();
    // Without a save: the start position and values, with New Game preselected. hp is set later by
    // resetStats when that entry is chosen.
    if (playerX == 0) {
      playerX = 48;
      playerY = 162;
      tileX = 3;
      tileY = 9;
      gold = 0;
      exp = 0;
      quest = 0;
      menuSelection = 2;
    } else {
      // With a save, Load Game is preselected.
      hasSave = 1;
      menuSelection = 1;
    }

    // The size comes from the full-screen game canvas; centerX is used to center the title image
    // and the save confirmation.
    screenWidth = gameCanvas.getWidth();
    screenHeight = gameCanvas.getHeight();
    centerX = screenWidth/2;
    topOffset = 0;

    display.setCurrent(menuCanvas);
  }

  protected void startApp() {}

  /**
   * The game loop then stays in its menu branch until the player chooses Cont.
   */
  protected void pauseApp() {
    gameMode = 10;
  }

  /**
   * Setting gameOver ends the game thread's loop before the MIDlet reports itself destroyed.
   */
  protected void destroyApp(boolean unconditional) {
    gameOver = true;
    display.setCurrent(null);
    notifyDestroyed();
  }

  /**
   * Reads record 1 as four ints, each packing two or three values, and recomputes maxHp from exp.
   * attack and item are not in the record; startGame restores them by replaying quest events.
   */
  public void loadGame() {
    // Stays 0 unless a record is read, which the constructor uses to tell that no save exists.
    playerX = 0;
    System.out.println("haho");
    try {
      // false means a missing store is not created; the open then throws
      // RecordStoreNotFoundException, caught below.
      recordStore = RecordStore.openRecordStore(saveName, false);
      try {
        byte[] data = recordStore.getRecord(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        // Position is stored as x * 2048 + y. For example, 98466 gives y = 98466 % 2048 = 162 and
        // x = 98466 / 2048 = 48. Each low field must stay below 2048 to read back unchanged.
        playerX = dis.readInt();
        playerY = playerX%2048;
        playerX /= 2048;
        // The second int is exp * 2048 + gold, split the same way.
        exp = dis.readInt();
        gold = exp%2048;
        exp /= 2048;
        // The third int is quest * 65536 + potions * 256 + warpState: the low byte is warpState,
        // the next byte potions, the next byte quest.
        quest = dis.readInt();
        warpState = quest%256;
        quest /= 256;
        potions = quest%256;
        quest /= 256;
        quest %= 256;
        // The fourth int is hp * 2048 + defense.
        hp = dis.readInt();
        defense = hp%2048;
        hp /= 2048;
        // Not stored; it follows the same 20 + exp / 40 rule that checkEnemyHits applies every
        // frame.
        maxHp = 20+exp/40;
      } catch(IOException e1) {
        System.out.println(e1);
      } finally {
        // Runs whether or not the read fails; a failure while closing is caught by the outer
        // handlers.
        recordStore.closeRecordStore();
      }
    } catch(RecordStoreNotFoundException e2) {
      System.out.println(e2);
    } catch(RecordStoreException e3) {
      System.out.println(e3);
    }
  }

  /**
   * Packs the state into four ints in the layout loadGame reads and stores them as record 1.
   * hasSave is set first, so the main menu offers Load Game from now on.
   */
  public void saveGame() {
    hasSave = 1;
    try {
      // true creates the store on the first save.
      recordStore = RecordStore.openRecordStore(saveName, true);
      // The record count decides between adding the first record and overwriting record 1.
      int numRecords = recordStore.getNumRecords();
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        int savex = playerX;
        int savey = playerY;
        // inside these areas a fixed position is stored instead of the current one
        if (savex > 384 && savex < 624 && savey > 432 && savey < 864)
          {
          // A player at 500, 600 lies inside this first rectangle and is stored at 448, 882.
          savex = 448;
          savey = 882;
          }
        if (savex > 640 && savex < 880 && savey > 324 && savey < 846)
          {
          savex = 960;
          savey = 990;
          }
        if (savex > 640 && savex < 880 && savey > 108 && savey < 306)
          {
          savex = 960;
          savey = 234;
          }
        // 448, 882 becomes 448 * 2048 + 882 = 918386. The largest x on the 96-tile-wide map, 1536,
        // still fits an int after the shift.
        dos.writeInt(savex*2048+savey);
        dos.writeInt(exp*2048+gold);
        // quest and potions each get one byte, so values up to 255 read back intact.
        dos.writeInt(quest*256*256+potions*256+warpState);
        dos.writeInt(hp*2048+defense);
        byte[] data = baos.toByteArray();
        // In a new store, addRecord creates record 1, which getRecord(1) and setRecord(1) use
        // afterwards.
        if(numRecords == 0)
          recordStore.addRecord(data, 0, data.length);
        else
          recordStore.setRecord(1, data, 0, data.length);
      } catch(IOException e1) {
        System.out.println("IOException: "+e1);
      } finally {
        recordStore.closeRecordStore();
      }
    } catch(RecordStoreFullException e2) {
      System.out.println(e2);
    } catch(RecordStoreNotFoundException e3) {
      System.out.println(e3);
    } catch(RecordStoreException e4) {
      System.out.println(e4);
    }
  }

  public void commandAction(Command command, Displayable displayable) {}

  /**
   * New Game values. attack is reset here because replaying from quest 0 never reaches event 13,
   * the event that raises it.
   */
  public void resetStats() {
    playerX = 48;
    playerY = 162;
    tileX = 3;
    tileY = 9;
    gold = 15;
    exp = 0;
    potions = 1;
    hp = 20;
    quest = 0;
    attack = 1;
    defense = 1;
    }

  /**
   * Creates a fresh game thread, replays quest events onto the current state, shows the game
   * canvas and starts the loop. gameOver and returnToMenu must be cleared before start, or the
   * loop would leave at once.
   */
  public void startGame() {
    gameThread = new GameThread(this);

    gameStarted = 1;
    System.gc();
    System.out.println("memstart:"+Runtime.getRuntime().freeMemory());

    startTime = System.currentTimeMillis();

    // Most events only assign tiles, objects and room enemies, so running them again on a world
    // where they already ran leaves the same maps.
    gameThread.replayQuest();

    display.setCurrent(gameCanvas);
    gameOver = false;
    returnToMenu = 0;
    gameThread.start();
  }

  /**
   * Game loop and story logic. It keeps no state of its own beyond the MIDlet reference, so every
   * change it makes is visible to paint and the key handlers.
   */
  static class GameThread extends Thread {
        private final rpg_2 m;

        public GameThread(rpg_2 m)
        {
            this.m = m;
            replayQuest();
        }

        // replays every quest event up to the current quest; the gold, the position and the message screen stay as they are
        void replayQuest()
            {
          // The loop calls triggerEvent(-1) and then 0 up to quest - 1. Each call sets quest to
          // event + 1, so quest ends at its starting value; quest 3, for example, runs events -1,
          // 0, 1 and 2. Events 5 and 6 change gold, and event 26 moves the player and opens a
          // message screen, which is why those saved values are written back afterwards.
          int lastQuest = m.quest;
          int lastGold = m.gold;
          int lastX = m.playerX;
          int lastY = m.playerY;
          int lastMessage = m.messageScreen;
          for (int i = -1; i < lastQuest; i++)
            triggerEvent(i);
          m.gold = lastGold;
          m.playerX = lastX;
          m.playerY = lastY;
          m.messageScreen = lastMessage;
            }

        /**
         * Fills up to roomEnemies % 5 slots for room mapx, mapy with enemies of type roomEnemies /
         * 5 on random interior cells. A value of 22, for example, gives two enemies of type 4.
         */
        void placeEnemies(int mapx, int mapy)
            {
            int column = 0;
            int row = 0;
            // Clearing every slot first means a room with fewer enemies keeps none left over from
            // the previous room.
            for (int i = 0; i < 4; i++)
              m.enemyActive[i] = 0;

            for (int i = 0; i < m.roomEnemies[mapx][mapy]%5; i++)
                {
              int found = 0;
              // Up to five random tries per enemy. If none finds an open cell the slot stays
              // inactive, so a crowded room can show fewer enemies than its count.
              for (int j = 0; found == 0 && j < 5; j++) // retry if fail
              {
                // Math.abs of a remainder by 6 gives 0 to 5. After the increments, columns 1 to 6
                // and rows 1 to 4 are tried, never the room's border cells.
                column = Math.abs(m.random.nextInt()%6);
                column++;
                row = Math.abs(m.random.nextInt()%4);
                row++;
                // An enemy may start only on a tile value below 45 other than 6.
                if (m.tileMap[column+mapx*8][row+mapy*6] < 45 && m.tileMap[column+mapx*8][row+mapy*6] != 6)
                  found = 1;
              }
              if (found == 1)
              {
                m.enemyActive[i] = 1;
                // Stored in world pixels and aligned to the tile grid, which moveEnemies needs
                // before it chooses a direction.
                m.enemyX[i] = (column+mapx*8)*m.tileWidth;
                m.enemyY[i] = (row+mapy*6)*m.tileHeight;
                m.enemyType[i] = m.roomEnemies[mapx][mapy]/5;
              }
              else
                {
                m.enemyActive[i] = 0;
                }
              }
            }

        /**
         * Moves each active enemy by whole tiles. A new direction is chosen only when the enemy
         * sits exactly on a tile; it then moves one pixel per frame until it is aligned again.
         */
        void moveEnemies()
            {
            for (int i = 0; i < 4; i++)
                {
                if (m.enemyActive[i] == 1)
                {
                  // 2 - |r % 4| gives 2, 1, 0 or -1, and values below 1 are lowered once, so the
                  // direction ends as 2, 1, -1 or -2. ±1 moves along x; ±2 moves along y by dir /
                  // 2, and integer division makes that 0 for ±1.
                  if (m.enemyX[i]%m.tileWidth == 0 && m.enemyY[i]%m.tileHeight == 0)
                  {
                    // In tile columns 0 and 1 or tile rows 0 and 1 of the world, the direction is
                    // always 2.
                    if (m.enemyX[i]/m.tileWidth > 1 && m.enemyY[i]/m.tileHeight > 1)
                      m.enemyDir[i] = 2-Math.abs(m.random.nextInt()%4);
                    else
                      m.enemyDir[i] = 2;
                    if (m.enemyDir[i] < 1)
                      m.enemyDir[i]--;
                    // The first pixel is taken only if the next tile is below 46. Otherwise the
                    // enemy stays aligned and picks again next frame.
                    if (Math.abs(m.enemyDir[i]) < 2 && m.tileMap[m.enemyX[i]/m.tileWidth+m.enemyDir[i]][m.enemyY[i]/m.tileHeight] < 46)
                        m.enemyX[i] += m.enemyDir[i];
                    if (m.tileMap[m.enemyX[i]/m.tileWidth][m.enemyY[i]/m.tileHeight+m.enemyDir[i]/2] < 46 && (m.enemyDir[i] == 2 || m.enemyDir[i] == -2))
                        m.enemyY[i] += m.enemyDir[i]/2;
                  }
                  // Once off the grid, the enemy keeps moving in the same frame and every later
                  // frame until it lands on the next tile. Going left from x 32, it reaches 31 and
                  // then 30 in the first frame and 16 after 14 more frames.
                  if (m.enemyX[i]%m.tileWidth != 0)
                    m.enemyX[i] += m.enemyDir[i];
                  if (m.enemyY[i]%m.tileHeight != 0)
                    m.enemyY[i] += m.enemyDir[i]/2;
                  // Keeps enemies from leaving the room to the left or top.
                  if (m.enemyX[i]/m.tileWidth < m.roomX*8)
                    m.enemyX[i] = m.roomX*m.tileWidth*8;
                  if (m.enemyY[i]/m.tileHeight < m.roomY*6)
                    m.enemyY[i] = m.roomY*m.tileHeight*6;
                }
                }
            }

        /**
         * Resolves contact between the player, the sword and each enemy, pays exp and gold for
         * defeats, updates maxHp and applies damage once per contact. With hp below 1, it keeps
         * lowering hp each frame until the game ends.
         */
        void checkEnemyHits()
            {
            m.playerHit = 0;
            for (int i = 0; i < 4; i++)
            {
              // A slot defeated in an earlier frame is switched off here, so its defeated sprite
              // is drawn for one frame.
              if (m.enemyType[i] == 100)
                m.enemyActive[i] = 0;
              if (m.enemyActive[i] == 1)
                {
                // Contact means the enemy's corner is less than a tile from the player's
                // horizontally, and from 17 pixels above to 16 below vertically.
                if (m.enemyX[i] > m.playerX-m.tileWidth && m.enemyX[i] < m.playerX+m.tileWidth && m.enemyY[i] > m.playerY-m.tileHeight && m.enemyY[i] < m.playerY+m.tileHeight-1)
                  {
                  // Touching with no swing running hurts the player and turns the enemy around;
                  // touching during a swing defeats it.
                  if (m.attackTimer == 0)
                  {
                    m.playerHit = 1;
                    m.enemyDir[i] = -1*m.enemyDir[i];
                  }
                  else
                    {
                    // Types above 3 are worth 2 exp and 2 gold, the others 1 each.
                    if (m.enemyType[i] > 3)
                      {
                      m.exp += 2;
                      m.gold += 2;
                      }
                    else
                      {
                      m.exp++;
                      m.gold++;
                      }
                    m.enemyType[i] = 100;
                    }
                  }
                else if (m.attackTimer > 0 && m.enemyX[i] > m.playerX+m.swordOffsets[m.attackTimer*2]-m.tileWidth && m.enemyX[i] < m.playerX+m.swordOffsets[m.attackTimer*2]+m.tileWidth && m.enemyY[i] > m.playerY+m.swordOffsets[m.attackTimer*2+1]-m.tileHeight && m.enemyY[i] < m.playerY+m.swordOffsets[m.attackTimer*2+1]+m.tileHeight)
                  {
                    // An enemy out of contact but inside the sword's tile, placed by the pair for
                    // the current attackTimer, is defeated with the same rewards.
                    if (m.enemyType[i] > 3)
                      {
                      m.exp += 2;
                      m.gold += 2;
                      }
                    else
                      {
                      m.exp++;
                      m.gold++;
                      }
                    m.enemyType[i] = 100;
                  }
                }
            }
            // Recomputed every frame, so gains show at once: exp 85 gives 20 + 85 / 40 = 22.
            m.maxHp = 20+m.exp/40;
            // Damage depends on the room's enemy type, roomEnemies / 5, and on defense. Types 0
            // and 1 take 1 hp with defense above 1, otherwise 2. Type 2 takes 2 or 3. Higher types
            // take 4 with defense below 2, 3 at defense 2, and 2 above that.
            if (m.playerHit == 1 && m.hitLatch == 0)
            {
              m.hitLatch = 1;
              if (m.roomEnemies[m.roomX][m.roomY]/5 < 2)
              {
                if (m.defense > 1)
                  m.hp--;
                else
                  m.hp -= 2;
              }
              else if (m.roomEnemies[m.roomX][m.roomY]/5 < 3)
              {
                if (m.defense > 1)
                  m.hp -= 2;
                else
                  m.hp -= 3;
                }
              else if (m.defense < 2)
                m.hp -= 4;
              else if (m.defense == 2)
                m.hp -= 3;
              else
                m.hp -= 2;
            }
            // The latch clears only after a frame with no contact, so staying in contact costs no
            // further hp.
            if (m.playerHit == 0)
              m.hitLatch = 0;
            // From 0 hp, hp falls by one per frame while paint blinks the player. At -7, seven
            // frames later, gameOver ends the loop with the lose image.
            if (m.hp < 1)
              m.hp--;
            if (m.hp < -6)
              m.gameOver = true;
            }

        // pushes a movable block away from the player, otherwise starts the conversation bound to the tile
        void pushInto(int x, int y)
            {
            // Object 51 moves one cell away from the player if the cell beyond has no object and
            // tile value 5. The old cell gets tile 5, and the new cell gets tile 79 and object 51.
            // If that cell is not free, the block stays and no dialog opens.
            if (m.objectMap[x][y] == 51)
              {
              if (m.tileX < x && m.objectMap[x+1][y] == 0 && m.tileMap[x+1][y] == 5)
                {
                m.objectMap[x][y] = 0;
                m.tileMap[x][y] = 5;
                m.tileMap[x+1][y] = 79;
                m.objectMap[x+1][y] = 51;
                return;
                }
              if (m.tileX > x && m.objectMap[x-1][y] == 0 && m.tileMap[x-1][y] == 5)
                {
                m.objectMap[x][y] = 0;
                m.tileMap[x][y] = 5;
                m.tileMap[x-1][y] = 79;
                m.objectMap[x-1][y] = 51;
                return;
                }
              if (m.tileY > y && m.objectMap[x][y-1] == 0 && m.tileMap[x][y-1] == 5)
                {
                m.objectMap[x][y] = 0;
                m.tileMap[x][y] = 5;
                m.tileMap[x][y-1] = 79;
                m.objectMap[x][y-1] = 51;
                return;
                }
              if (m.tileY < y && m.objectMap[x][y+1] == 0 && m.tileMap[x][y+1] == 5)
                {
                m.objectMap[x][y] = 0;
                m.tileMap[x][y] = 5;
                m.tileMap[x][y+1] = 79;
                m.objectMap[x][y+1] = 51;
                return;
                }
              return;
              }
            // Every other call resets the dialog fields, so an unlisted position opens nothing,
            // then picks the conversation by the key x + 96 * y. Case 101, for example, is cell 5,
            // 1, where the constructor puts object 2.
            m.messageIndex = 0;
            m.speaker = 0;
            m.dialogPages = 0;
            m.dialogChoice = 0;
            switch (x+96*y)
              {
              case 101:
                m.messageIndex = 0;
                m.speaker = 1;
                m.dialogPages = 2;
                break;
              case 179:
                // Key 179 is cell 83, 1. The quest 8 to 9 test comes before the quest 7 branch,
                // whose triggerEvent(7) raises quest to 8, so one press never shows both lines.
                if (m.quest > 7 && m.quest < 10)
                  {
                  m.messageIndex = 42;
                  m.dialogPages = 1;
                  }
                if (m.quest == 7)
                  {
                  m.messageIndex = 41;
                  m.dialogPages = 2;
                  triggerEvent(7);
                  }
                m.speaker = 7;
                if (m.quest == 22)
                  {
                  m.messageIndex = 90;
                  m.dialogPages = 1;
                  m.speaker = 5;
                  triggerEvent(22);
                  }
                if (m.quest == 25)
                  {
                  m.messageIndex = 93;
                  m.dialogPages = 3;
                  m.speaker = 5;
                  triggerEvent(25);
                  }
                if (m.quest == 27)
                  {
                  m.messageIndex = 95;
                  m.dialogPages = 3;
                  m.speaker = 7;
                  triggerEvent(27);
                  }
                break;
              case 233:
                if (m.quest < 13)
                  m.messageIndex = 17;
                else
                  m.messageIndex = 61;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 235:
                m.messageIndex = 15;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 244:
                if (m.quest < 5)
                  {
                  m.messageIndex = 22;
                  m.dialogPages = 1;
                  }
                if (m.quest > 5)
                  {
                  m.messageIndex = 24;
                  m.dialogPages = 1;
                  }
                // Placed after the quest > 5 test because triggerEvent(5) raises quest to 6, which
                // that test would otherwise also match in this call.
                if (m.quest == 5)
                  {
                  m.messageIndex = 23;
                  triggerEvent(5);
                  m.dialogPages = 2;
                  }
                m.speaker = 3;
                break;
              case 245:
                m.messageIndex = 24;
                m.speaker = 10;
                m.dialogPages = 1;
                break;
              case 266:
                m.speaker = 2;
                m.dialogPages = 1;
                // A break inside each branch keeps only the first matching quest range.
                if (m.quest < 20)
                  {
                  m.messageIndex = 39;
                  break;
                  }
                if (m.quest < 26)
                  {
                  m.messageIndex = 89;
                  break;
                  }
                m.messageIndex = 100;
                break;
              case 282:
                if (m.quest < 11)
                  m.messageIndex = 53;
                if (m.quest > 10)
                  m.messageIndex = 56;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 308:
                // At quest 1 this hands over event 1. At any other quest it asks the armor
                // question, which advanceDialog settles under message 7.
                if (m.quest == 1)
                  {
                  m.messageIndex = 11;
                  triggerEvent(1);
                  }
                else
                  {
                  m.messageIndex = 7;
                  m.dialogChoice = 1;
                  }
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 316:
                m.messageIndex = 8;
                m.speaker = 4;
                m.dialogPages = 1;
                m.dialogChoice = 1;
                break;
              case 331:
                if (m.quest > 3 && m.quest < 12) {
                  m.messageIndex = 25;
                  m.dialogPages = 2;
                  }
                // The quest 3 branch comes last: its triggerEvent(3) sets quest to 4, and the 4 to
                // 11 range test has already run by then.
                if (m.quest == 13) {
                  m.messageIndex = 65;
                  m.dialogPages = 4;
                  }
                if (m.quest == 14) {
                  triggerEvent(14);
                  m.messageIndex = 67;
                  m.dialogPages = 3;
                  }
                if (m.quest == 3) {
                  m.messageIndex = 16;
                  m.dialogPages = 2;
                  triggerEvent(3);
                  }
                m.speaker = 6;
                break;
              case 370:
              case 373:
                m.messageIndex = 40;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 377:
                if (m.quest < 11)
                  m.messageIndex = 52;
                if (m.quest > 10)
                  m.messageIndex = 56;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 397:
                m.messageIndex = 6;
                m.speaker = 3;
                m.dialogPages = 1;
                m.dialogChoice = 1;
                break;
              case 465:
                if (m.quest == 23)
                  {
                  m.speaker = 5;
                  m.messageIndex = 91;
                  m.dialogPages = 1;
                  triggerEvent(23);
                  }
                break;
              case 467:
                if (m.quest == 26)
                  {
                  // triggerEvent(26) then sets messageIndex to 94 itself, so the full-screen text
                  // shows message 94.
                  m.messageScreen = 1;
                  m.messageIndex = 95;
                  triggerEvent(26);
                  }
                break;
              case 468:
                if (m.quest == 26)
                  {
                  m.messageScreen = 1;
                  m.messageIndex = 95;
                  triggerEvent(26);
                  }
                break;
              case 470:
                if (m.quest == 24)
                  {
                  m.speaker = 5;
                  m.messageIndex = 92;
                  m.dialogPages = 1;
                  triggerEvent(24);
                  }
                break;
              case 618:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                // Toggles the tile at 41, 9 between 70 and 5. Case 619 toggles both 41, 11 and 41,
                // 9, and case 620 sets a fixed pattern.
                if (m.tileMap[41][9] == 70)
                  {
                  m.tileMap[41][9] = 5;
                  break;
                  }
                m.tileMap[41][9] = 70;
                break;
              case 619:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                if (m.tileMap[41][11] == 70)
                  m.tileMap[41][11] = 5;
                else
                  m.tileMap[41][11] = 70;
                if (m.tileMap[41][9] == 70)
                  {
                  m.tileMap[41][9] = 5;
                  break;
                  }
                m.tileMap[41][9] = 70;
                break;
              case 620:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[41][9] = 70;
                m.tileMap[42][9] = 5;
                m.tileMap[41][11] = 70;
                break;
              case 762:
                m.speaker = 9;
                m.dialogPages = 2;
                // Tests run in descending quest order. Quest 17 is raised to 18 before the 16 and
                // 15 tests, which then fail, and quest 15 is tested last, after 16, so its raise
                // to 16 cannot change the chosen line.
                if (m.quest == 17)
                  {
                  m.messageIndex = 75;
                  triggerEvent(17);
                  }
                if (m.quest == 16)
                  m.messageIndex = 73;
                if (m.quest == 15)
                  {
                  m.messageIndex = 72;
                  triggerEvent(15);
                  }
                break;
              case 798:
                m.messageIndex = 66;
                m.speaker = 8;
                m.dialogPages = 3;
                triggerEvent(13);
                break;
              case 849:
                m.speaker = 9;
                m.dialogPages = 1;
                m.messageIndex = 77;
                if (m.quest == 18)
                  {
                  m.messageIndex = 76;
                  m.dialogPages = 2;
                  triggerEvent(18);
                  }
                break;
              case 1045:
                m.messageIndex = 71;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 1202:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[54][12] = 5;
                m.tileMap[55][12] = 69;
                break;
              case 1292:
                m.messageIndex = 74;
                m.speaker = 0;
                m.dialogPages = 1;
                triggerEvent(16);
                break;
              case 1342:
                m.speaker = 7;
                m.dialogPages = 3;
                m.messageIndex = 78;
                triggerEvent(19);
                break;
              case 1939:
                m.messageIndex = 1;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 1969:
              case 2636:
                m.messageIndex = 55;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2029:
                m.messageIndex = 4;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 2077:
                m.messageIndex = 70;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2134:
                m.messageIndex = 2;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2356:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[54][28] = 5;
                m.tileMap[55][28] = 69;
                break;
              case 2404:
                if (m.quest > 1)
                  m.messageIndex = 10;
                else
                  m.messageIndex = 9;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2428:
                m.messageIndex = 21;
                m.speaker = 10;
                m.dialogPages = 2;
                triggerEvent(4);
                break;
              case 2483:
                m.speaker = 0;
                m.dialogPages = 1;
                m.messageIndex = 101;
                break;
              case 2563:
              case 2663:
              case 2854:
                m.speaker = 3;
                m.dialogPages = 1;
                m.messageIndex = 98;
                break;
              case 2567:
              case 2853:
                m.speaker = 2;
                m.dialogPages = 1;
                m.messageIndex = 96;
                break;
              case 2659:
                if (m.quest < 20)
                  {
                  m.messageIndex = 37;
                  m.speaker = 2;
                  m.dialogPages = 1;
                  break;
                  }
                if (m.quest < 27)
                  {
                  m.messageIndex = 99;
                  m.speaker = 2;
                  m.dialogPages = 1;
                  break;
                  }
                m.messageIndex = 96;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2698:
                m.messageIndex = 3;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 2699:
                m.messageIndex = 5;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 2755:
                if (m.quest < 27)
                  {
                  m.messageIndex = 36;
                  m.speaker = 2;
                  m.dialogPages = 1;
                  }
                if (m.quest == 27)
                  {
                  m.messageIndex = 96;
                  m.speaker = 2;
                  m.dialogPages = 1;
                  }
                break;
              case 2759:
              case 2852:
              case 2855:
                m.speaker = 4;
                m.dialogPages = 1;
                m.messageIndex = 97;
                break;
              case 2770:
                m.messageIndex = 34;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 3125:
                m.messageIndex = 54;
                m.speaker = 0;
                m.dialogPages = 2;
                triggerEvent(10);
                break;
              case 3132:
                m.messageIndex = 30;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 3157:
                m.messageIndex = 32;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 3162:
                if (m.quest < 9)
                  {
                  m.messageIndex = 46;
                  m.dialogChoice = 1;
                  }
                if (m.quest == 9)
                  {
                  m.messageIndex = 47;
                  m.dialogChoice = 1;
                  }
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 3210:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                // Each of the three keys toggles two of the cells 42, 31, 44, 31 and 46, 31
                // between tile values 5 and 69, and case 3214 toggles one.
                if (m.tileMap[42][31] == 5)
                  m.tileMap[42][31] = 69;
                else
                  m.tileMap[42][31] = 5;
                if (m.tileMap[46][31] == 5)
                  {
                  m.tileMap[46][31] = 69;
                  break;
                  }
                m.tileMap[46][31] = 5;
                break;
              case 3212:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                if (m.tileMap[42][31] == 5)
                  m.tileMap[42][31] = 69;
                else
                  m.tileMap[42][31] = 5;
                if (m.tileMap[44][31] == 5)
                  {
                  m.tileMap[44][31] = 69;
                  break;
                  }
                m.tileMap[44][31] = 5;
                break;
              case 3214:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                if (m.tileMap[44][31] == 5)
                  {
                  m.tileMap[44][31] = 69;
                  break;
                  }
                m.tileMap[44][31] = 5;
                break;
              case 3242:
                m.messageIndex = 35;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 3253:
                m.messageIndex = 33;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 3298:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[38][32] = 5;
                m.tileMap[39][32] = 69;
                break;
              case 3354:
                m.messageIndex = 59;
                m.speaker = 2;
                m.dialogPages = 1;
                m.dialogChoice = 1;
                break;
              case 3508:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[50][38] = 5;
                m.tileMap[50][39] = 5;
                break;
              case 3684:
                m.messageIndex = 20;
                m.speaker = 0;
                m.dialogPages = 1;
                m.tileMap[38][38] = 5;
                m.tileMap[39][38] = 69;
                break;
              case 3733:
                m.messageIndex = 27;
                m.speaker = 3;
                m.dialogPages = 1;
                m.dialogChoice = 1;
                break;
              // The tests for quest 3 and 1 come before the branches for 2 and 0, whose events
              // raise quest to 3 and 1, so one press shows only one line. The final quest > 3 test
              // therefore sees at most 3 after a raise.
              case 3757:
                if (m.quest == 3)
                  m.messageIndex = 13;
                if (m.quest == 1)
                  m.messageIndex = 12;
                if (m.quest == 2)
                  {
                  m.messageIndex = 13;
                  triggerEvent(2);
                  }
                if (m.quest == 0)
                  {
                  m.messageIndex = 12;
                  triggerEvent(0);
                  }
                if (m.quest > 3)
                  m.messageIndex = 31;
                m.speaker = 5;
                m.dialogPages = 2;
                break;
              case 3817:
                m.speaker = 6;
                if (m.quest < 20)
                  {
                  m.messageIndex = 69;
                  m.speaker = 6;
                  m.dialogPages = 2;
                  }
                if (m.quest >= 20)
                  {
                  m.messageIndex = 79;
                  m.dialogPages = 1;
                  }
                break;
              case 3819:
                // Only quest 20 or 21 opens anything. At quest 21 it asks a question, and Yes runs
                // event 21 through advanceDialog.
                if (m.quest != 20 && m.quest != 21)
                  break;
                m.speaker = 7;
                if (m.quest == 21)
                  {
                  m.messageIndex = 81;
                  m.dialogPages = 1;
                  m.dialogChoice = 1;
                  }
                if (m.quest < 21)
                  {
                  m.messageIndex = 80;
                  m.dialogPages = 2;
                  triggerEvent(20);
                  }
                break;
              case 3820:
                if (m.quest != 20 && m.quest != 21)
                  break;
                m.speaker = 2;
                m.messageIndex = 83;
                m.dialogPages = 1;
                break;
              case 3917:
                m.messageIndex = 29;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 3918:
                m.speaker = 2;
                m.messageIndex = 82;
                m.dialogPages = 1;
                m.dialogChoice = 1;
                break;
              case 4283:
                m.messageIndex = 28;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 4419:
                m.messageIndex = 14;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 4507:
                m.messageIndex = 38;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 4780:
              case 5251:
                if (m.quest < 11)
                  {
                  m.messageIndex = 45;
                  m.speaker = 2;
                  m.dialogPages = 1;
                  break;
                  }
                m.messageIndex = 103;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 4804:
                m.messageIndex = 61;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 4843:
                if (m.quest < 6)
                  m.messageIndex = 26;
                else
                  {
                  m.messageIndex = 19;
                  m.dialogChoice = 1;
                  }
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 4913:
                m.messageIndex = 62;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 4914:
                m.messageIndex = 63;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 5011:
              case 5493:
                m.messageIndex = 43;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 5015:
                m.messageIndex = 64;
                m.speaker = 2;
                m.dialogPages = 1;
                if (m.quest == 12)
                  triggerEvent(12);
                break;
              case 5338:
                m.messageIndex = 58;
                m.speaker = 2;
                m.dialogPages = 1;
                break;
              case 5382:
                m.messageIndex = 15;
                m.speaker = 3;
                m.dialogPages = 1;
                break;
              case 5388:
                m.messageIndex = 63;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 5427:
                m.messageIndex = 51;
                m.speaker = 0;
                m.dialogPages = 1;
                break;
              case 5452:
                if (m.quest < 9)
                  m.messageIndex = 44;
                if (m.quest == 9)
                  m.messageIndex = 48;
                if (m.quest == 10)
                  m.messageIndex = 50;
                if (m.quest == 11)
                  m.messageIndex = 57;
                if (m.quest == 12)
                  m.messageIndex = 60;
                m.speaker = 6;
                m.dialogPages = 2;
                break;
              case 5490:
                if (m.quest < 13)
                  {
                  m.messageIndex = 18;
                  m.speaker = 4;
                  m.dialogPages = 1;
                  break;
                  }
                m.messageIndex = 104;
                m.speaker = 4;
                m.dialogPages = 1;
                break;
              case 5590:
                triggerEvent(12);
                break;
              default:
                break;
              }
            // Records the page count, so drawPagedText can tell which page is showing as presses
            // lower dialogPages.
            m.dialogTotal = m.dialogPages;
            }

        // runs the purchase or action confirmed with "Yes" in a dialog
        public void advanceDialog()
            {
            // Called only when the last page of a question closes, and choice 0 means Yes. Each
            // price test requires gold greater than the price minus one, so 6 gold is enough for
            // the 6 gold stay.
            switch (m.messageIndex)
              {
              case 6:
                if (m.choice == 0 && m.gold > 5)
                  {
                  m.gold -= 6;
                  // Resting refills hp to maxHp and replaces the dialog with message 68 on a full
                  // screen.
                  m.hp = m.maxHp;
                  m.messageScreen = 1;
                  m.messageIndex = 68;
                  }
                break;
              case 7:
                if (m.choice == 0 && m.gold > 29)
                  {
                  m.gold -= 30;
                  m.messageScreen = 1;
                  m.messageIndex = 84;
                  m.defense++;
                  }
                break;
              case 8:
              // Both potion questions share the price and the result.
              case 82:
                if (m.choice == 0 && m.gold > 9)
                  {
                  m.gold -= 10;
                  m.potions++;
                  m.messageScreen = 1;
                  m.messageIndex = 85;
                  }
                break;
              case 19:
                // triggerEvent(6) takes the 100 gold itself and clears the object at 43, 50.
                if (m.choice == 0 && m.gold > 99)
                  triggerEvent(6);
                break;
              case 27:
                if (m.choice == 0 && m.gold > 29)
                  {
                  m.gold -= 30;
                  m.messageScreen = 1;
                  m.messageIndex = 88;
                  }
                break;
              case 46:
                if (m.choice == 0)
                  {
                  m.messageScreen = 1;
                  m.messageIndex = 86;
                  triggerEvent(8);
                  }
                break;
              case 47:
                if (m.choice == 0)
                  {
                  m.messageScreen = 1;
                  m.messageIndex = 87;
                  triggerEvent(9);
                  }
                break;
              case 59:
                if (m.choice == 0)
                  {
                  m.messageScreen = 1;
                  m.messageIndex = 102;
                  triggerEvent(11);
                  }
                break;
              case 81:
                if (m.choice == 0)
                  triggerEvent(21);
                break;
              default:
                break;
              }
            }

        /**
         * Applies one story event's changes to the maps, room enemies, gold or stats. It then sets
         * item from the quest value before the event and sets quest to event + 1. Event numbers
         * with no case, such as -1, 0, 3 and 20, do only the item and quest part.
         */
        public void triggerEvent(int event)
            {
            switch (event)
                {
                case 1:
                  // Room 0, 4 gets one enemy of type 0.
                  m.roomEnemies[0][4] = 1;
                  break;
                case 2:
                  m.objectMap[10][28] = 0;
                  break;
                case 4:
                  m.objectMap[28][25] = 0;
                  m.objectMap[53][2] = 2;
                  break;
                case 5:
                  m.gold += 100;
                  break;
                case 6:
                  m.gold -= 100;
                  m.objectMap[43][50] = 0;
                  break;
                case 7:
                  m.tileMap[35][55] = 73;
                  m.tileMap[35][54] = 73;
                  m.tileMap[34][55] = 73;
                  m.tileMap[34][54] = 73;
                  m.tileMap[33][55] = 73;
                  m.tileMap[33][54] = 73;
                  m.tileMap[32][55] = 73;
                  m.tileMap[32][54] = 73;
                  m.tileMap[37][55] = 73;
                  m.tileMap[37][54] = 73;
                  m.tileMap[38][55] = 73;
                  m.tileMap[38][54] = 73;
                  m.tileMap[39][54] = 73;
                  m.tileMap[39][55] = 73;
                  m.tileMap[36][55] = 8;
                  m.tileMap[36][54] = 8;
                  m.objectMap[19][52] = 4;
                  m.objectMap[21][57] = 4;
                  m.objectMap[43][3] = 0;
                  m.tileMap[31][55] = 73;
                  m.tileMap[31][54] = 73;
                  m.tileMap[30][55] = 73;
                  m.tileMap[30][54] = 73;
                  m.tileMap[29][54] = 73;
                  m.tileMap[28][54] = 73;
                  break;
                case 8:
                  m.tileMap[74][59] = 73;
                  break;
                case 9:
                  m.tileMap[74][58] = 74;
                  m.tileMap[75][58] = 8;
                  m.tileMap[75][59] = 8;
                  m.tileMap[43][54] = 73;
                  m.objectMap[90][32] = 0;
                  m.tileMap[44][43] = 79;
                  m.tileMap[43][43] = 79;
                  m.tileMap[42][44] = 79;
                  m.tileMap[42][45] = 79;
                  m.tileMap[41][46] = 79;
                  m.tileMap[46][46] = 79;
                  m.tileMap[45][45] = 79;
                  m.tileMap[45][44] = 79;
                  m.tileMap[45][46] = 79;
                  m.tileMap[42][46] = 79;
                  m.objectMap[44][43] = 51;
                  m.objectMap[43][43] = 51;
                  m.objectMap[42][44] = 51;
                  m.objectMap[42][45] = 51;
                  m.objectMap[41][46] = 51;
                  m.objectMap[46][46] = 51;
                  m.objectMap[45][45] = 51;
                  m.objectMap[45][44] = 51;
                  m.objectMap[45][46] = 51;
                  m.objectMap[42][46] = 51;
                  m.tileMap[29][55] = 75;
                  m.tileMap[27][54] = 75;
                  break;
                case 10:
                  m.tileMap[53][32] = 5;
                  m.objectMap[53][32] = 0;
                  m.objectMap[49][20] = 4;
                  m.objectMap[44][27] = 4;
                  m.objectMap[58][55] = 0;
                  m.objectMap[90][34] = 4;
                  // 21 means one enemy of type 4 in each of these rooms; rooms 5, 4 and 6, 4 lose
                  // theirs.
                  m.roomEnemies[6][3] = 21;
                  m.roomEnemies[5][3] = 21;
                  m.roomEnemies[5][4] = 0;
                  m.roomEnemies[6][4] = 0;
                  break;
                case 11:
                  m.objectMap[90][34] = 0;
                  m.tileMap[75][58] = 74;
                  m.tileMap[75][59] = 73;
                  m.tileMap[74][58] = 8;
                  m.tileMap[74][59] = 8;
                  m.objectMap[19][52] = 0;
                  m.objectMap[21][57] = 0;
                  m.objectMap[13][39] = 0;
                  m.objectMap[23][52] = 4;
                  m.objectMap[18][51] = 3;
                  m.objectMap[12][56] = 2;
                  m.objectMap[4][50] = 3;
                  m.objectMap[17][51] = 2;
                  m.objectMap[22][58] = 1;
                  break;
                case 12:
                  m.objectMap[43][3] = 3;
                  m.objectMap[76][56] = 0;
                  m.objectMap[22][22] = 0;
                  m.objectMap[22][58] = 0;
                  break;
                case 13:
                  m.objectMap[30][8] = 0;
                  m.attack = 3;
                  break;
                case 14:
                  m.objectMap[23][52] = 0;
                  m.objectMap[43][3] = 0;
                  m.objectMap[73][39] = 3;
                  m.tileMap[75][39] = 59;
                  m.tileMap[76][39] = 59;
                  m.objectMap[60][32] = 0;
                  break;
                case 15:
                  m.objectMap[44][13] = 1;
                  m.tileMap[44][13] = 80;
                  break;
                case 16:
                  m.tileMap[44][13] = 5;
                  m.objectMap[44][13] = 0;
                  break;
                case 17:
                  m.objectMap[90][7] = 0;
                  m.objectMap[81][8] = 2;
                  break;
                case 18:
                  m.tileMap[83][9] = 6;
                  m.tileMap[84][9] = 6;
                  m.objectMap[94][13] = 5;
                  break;
                case 19:
                  m.objectMap[94][13] = 0;
                  m.objectMap[75][39] = 5;
                  m.objectMap[76][39] = 4;
                  m.objectMap[78][40] = 4;
                  break;
                case 21:
                  m.objectMap[75][39] = 3371;
                  m.objectMap[76][39] = 3372;
                  m.tileMap[75][39] = 6;
                  m.tileMap[76][39] = 6;
                  m.objectMap[74][33] = 0;
                  m.objectMap[85][32] = 0;
                  m.objectMap[85][33] = 0;
                  m.objectMap[82][28] = 0;
                  m.objectMap[83][1] = 4;
                  m.objectMap[67][28] = 0;
                  m.objectMap[82][3] = 0;
                  m.objectMap[85][3] = 0;
                  // 22 puts two enemies of type 4 in each listed room.
                  m.roomEnemies[8][4] = 22;
                  m.roomEnemies[9][4] = 22;
                  m.roomEnemies[10][4] = 22;
                  m.roomEnemies[8][5] = 22;
                  m.roomEnemies[9][5] = 22;
                  m.roomEnemies[10][5] = 22;
                  m.roomEnemies[9][0] = 22;
                  break;
                case 22:
                  // 23 and 24 put three and four enemies of type 4 in room 10, 0. placeEnemies
                  // runs at once because the loop places enemies only when the player changes
                  // room.
                  m.roomEnemies[10][0] = 23;
                  placeEnemies(10,0);
                  m.objectMap[83][1] = 0;
                  m.objectMap[81][4] = 4;
                  break;
                case 23:
                  m.roomEnemies[10][0] = 24;
                  placeEnemies(10,0);
                  m.objectMap[81][4] = 0;
                  m.objectMap[86][4] = 4;
                  break;
                case 24:
                  m.roomEnemies[10][0] = 24;
                  placeEnemies(10,0);
                  m.objectMap[86][4] = 0;
                  m.objectMap[83][1] = 4;
                  break;
                case 25:
                  m.objectMap[83][1] = 0;
                  m.objectMap[83][4] = 1;
                  m.objectMap[84][4] = 1;
                  break;
                case 26:
                  m.messageScreen = 1;
                  m.moveX = 0;
                  m.moveY = 0;
                  m.messageIndex = 94;
                  // Moves the player to pixel 1104, 504, which is tile 69, 28, and shows message
                  // 94 full screen. moveX and moveY are cleared, so a held key does not close the
                  // message in the next frame.
                  m.objectMap[83][1] = 5;
                  m.playerX = 1104;
                  m.playerY = 504;
                  m.objectMap[68][29] = 2;
                  m.objectMap[67][28] = 4;
                  m.objectMap[67][26] = 3;
                  m.objectMap[71][26] = 4;
                  m.objectMap[71][27] = 3;
                  m.objectMap[71][28] = 2;
                  m.objectMap[71][29] = 2;
                  m.objectMap[70][29] = 3;
                  m.objectMap[69][29] = 4;
                  m.objectMap[67][29] = 4;
                  m.objectMap[82][3] = 4;
                  m.objectMap[85][3] = 4;
                  m.objectMap[83][4] = 0;
                  m.objectMap[84][4] = 0;
                  m.roomEnemies[10][0] = 0;
                  m.roomEnemies[9][0] = 0;
                  m.roomEnemies[8][4] = 0;
                  break;
                default:
                  break;
                }
              // Compared with the quest before it is raised: after event 2 the item is the letter,
              // after event 16 the crystal, and after any other event it is none.
              switch(m.quest)
              {
            case 2:
              m.item = 1;
              break;
            case 16:
              m.item = 2;
              break;
            default:
              m.item = 0;
              break;
              }
            // Setting quest to event + 1, rather than adding one, lets replayQuest run events in
            // order from any starting state.
            m.quest = event+1;
            }

        // returns a warp target when the player steps on an exit whose route was chosen earlier
        public int applyTile(int value, int x, int y)
            {
            // Key 491 is cell 11, 5, 499 is cell 19, 5 and 507 is cell 27, 5. With a route
            // recorded, each returns its own target and clears warpState; with warpState 0 the
            // value from objectMap is returned.
            switch (x+96*y)
            {
              case 491:
                if (m.warpState == 1)
                  {
                  m.warpState = 0;
                  // As with objectMap warps, 5031 - 32 = 4999 is row 52, column 7, so the player
                  // lands at pixel 112, 936.
                  return 5031;
                  }
                if (m.warpState == 2)
                  {
                  m.warpState = 0;
                  return 3375;
                  }
                if (m.warpState == 3)
                  {
                  m.warpState = 0;
                  return 1961;
                  }
                break;
              case 499:
                if (m.warpState == 1)
                  {
                  m.warpState = 0;
                  return 5045;
                  }
                if (m.warpState == 2)
                  {
                  m.warpState = 0;
                  return 2805;
                  }
                if (m.warpState == 3)
                  {
                  m.warpState = 0;
                  return 1577;
                  }
                break;
              case 507:
                if (m.warpState == 1)
                  {
                  m.warpState = 0;
                  return 5421;
                  }
                if (m.warpState == 2)
                  {
                  m.warpState = 0;
                  return 2793;
                  }
                if (m.warpState == 3)
                  {
                  m.warpState = 0;
                  return 5653;
                  }
                if (m.warpState == 4)
                  {
                  m.warpState = 0;
                  return 1581;
                  }
                break;
              // These cells only record a route; one of the three exit cells above later uses and
              // clears it.
              case 1449:
                m.warpState = 3;
                break;
              case 1453:
                m.warpState = 4;
                break;
              case 1833:
                m.warpState = 3;
                break;
              case 2665:
                m.warpState = 2;
                break;
              case 2677:
                m.warpState = 2;
                break;
              case 3247:
                m.warpState = 2;
                break;
              case 4903:
                m.warpState = 1;
                break;
              case 4917:
                m.warpState = 1;
                break;
              case 5293:
                m.warpState = 1;
                break;
              case 5525:
                m.warpState = 3;
                break;
            default:
              break;
            }
          // Returns the value unchanged, which keeps the ordinary warp. run() ignores object
          // values of 32 or less.
          return value;
          }

        /**
         * Frame loop. Each pass recomputes the tile and room, then takes one of the menu, message,
         * dialog or play branches. Only the play branch moves the player and enemies, checks hits
         * and may end the game with the info canvas.
         */
        public void run()
            {
            int lastRoomX = 0;
            int lastRoomY = 0;

            m.animFrame = 0;
            m.gameMode = 1;
            // Ends when death or destroyApp sets gameOver, or through the returns for the menu's
            // Exit and for the end screen.
            while (!m.gameOver)
              {
              m.tileX = m.playerX/m.tileWidth;
              m.tileY = m.playerY/m.tileHeight;
              m.roomX = m.tileX/8;
              m.roomY = m.tileY/6;
              // Entering a new room places that room's enemies.
              if (lastRoomX != m.roomX || lastRoomY != m.roomY)
                placeEnemies(m.roomX, m.roomY);
              lastRoomX = m.roomX;
              lastRoomY = m.roomY;

              // menu screen
              if (m.gameMode == 10)
                {
                m.tick = (m.tick+1)%2;
                if (m.tick == 0)
                  m.animFrame = (m.animFrame+1)%2;
                // serviceRepaints waits until the frame is drawn before the loop continues.
                if (m.returnToMenu == 0)
                  {
                  m.gameCanvas.repaint();
                  m.gameCanvas.serviceRepaints();
                  }
                // Exit from the in-game menu: this thread ends here, and startGame creates a new
                // one.
                if (m.returnToMenu > 0) {
                  m.display.setCurrent(m.menuCanvas);
                  return;
                  }
                try  {
                  Thread.sleep(m.frameDelay);
                  } catch (Exception e) {return;}
                continue;
                }

              // A full-screen message skips all movement. A held move key or a running swing
              // counts the screen down.
              if (m.messageScreen > 0) {
                if (m.attackTimer > 0 || m.moveX != 0 || m.moveY != 0)
                  m.messageScreen--;
                m.gameCanvas.repaint();
                m.gameCanvas.serviceRepaints();
                continue;
                }

              // While a dialog is open the world stands still; keyPressed turns pages, and the
              // loop only animates the choice arrow.
              if (m.dialogPages > 0) {
                m.tick = (m.tick+1)%2;
                if (m.tick == 0)
                  m.arrowBlink = (m.arrowBlink+1)%2;
                m.gameCanvas.repaint();
                m.gameCanvas.serviceRepaints();
                continue;
                }

              while (m.gameMode == 20) {
                try  {
                  Thread.sleep(m.frameDelay*5);
                  } catch (Exception e) {}
                }

              // A right swing starts at 12 and runs 11 down to 7 before 6 resets it to 0. A left
              // swing starts at 6 and runs 5 down to 1. Both last five frames and use the matching
              // half of swordOffsets.
              if (m.attackTimer > 0)
                m.attackTimer--;
              if (m.attackTimer == 6)
                m.attackTimer = 0;

              if (m.moveX != 0)
                m.stepX = m.moveX;
              if (m.moveY != 0)
                m.stepY = m.moveY;

              // facing changes only on horizontal input, so vertical moves keep the last side.
              if (m.moveX == 1)
                  m.facing = 0;
              if (m.moveX == -1)
                  m.facing = 32;

              // move
              if (m.moveX != 0 && m.playerY%m.tileHeight == 0 && m.playerX%m.tileWidth == 0) {
                // A step is tried only when the player is aligned on both axes. It starts if the
                // next tile is below 46 and the next object is empty or a warp. Any nonzero object
                // there, a warp included, is passed to pushInto, which may push a block or open a
                // dialog.
                if (m.moveX == 1 && m.tileMap[m.tileX+1][m.tileY] < 46 && (m.objectMap[m.tileX+1][m.tileY] > 32 || m.objectMap[m.tileX+1][m.tileY] < 1))
                  m.playerX += m.moveX;
                if (m.moveX == 1 && m.objectMap[m.tileX+1][m.tileY] > 0)
                  pushInto(m.tileX+1, m.tileY);

                if (m.moveX == -1 && m.tileMap[m.tileX-1][m.tileY] < 46 && (m.objectMap[m.tileX-1][m.tileY] > 32 || m.objectMap[m.tileX-1][m.tileY] < 1))
                  m.playerX += m.moveX;
                if (m.moveX == -1 && m.objectMap[(m.playerX-1)/m.tileWidth][m.tileY] > 0)
                  pushInto(m.tileX-1, m.tileY);
                }
              if (m.moveY != 0 && m.playerX%m.tileWidth == 0 && m.playerY%m.tileHeight == 0) {
                if (m.moveY == 1 && m.tileMap[m.tileX][m.tileY+1] < 46 && (m.objectMap[m.tileX][m.tileY+1] > 32 || m.objectMap[m.tileX][m.tileY+1] < 1))
                  m.playerY += m.moveY;
                if (m.moveY == 1 && m.objectMap[m.tileX][m.tileY+1] > 0)
                  pushInto(m.tileX, m.tileY+1);

                if (m.moveY == -1 && m.tileMap[m.tileX][m.tileY-1] < 46 && (m.objectMap[m.tileX][m.tileY-1] > 32 || m.objectMap[m.tileX][m.tileY-1] < 1))
                  m.playerY += m.moveY;
                if (m.moveY == -1 && m.objectMap[m.tileX][(m.playerY-1)/m.tileHeight] > 0)
                  pushInto(m.tileX, m.tileY-1);
                }
              // Finishes a started step. Going down from y 0, the first frame reaches 1 and then
              // 3, and later frames reach 8, 13 and 18, so one tile takes four frames. Going
              // right, x reaches 1 then 4 in the first frame, then 8, 12 and 16. Remainders 1 and
              // 17, or 1 and 15, get the smaller steps, so every step adds up to exactly one tile
              // in either direction.
              if (m.playerY%m.tileHeight != 1 && m.playerY%m.tileHeight != 17)
                {
                if (m.playerY%m.tileHeight != 0)
                  m.playerY += 5*m.stepY;
                }
              else m.playerY += 2*m.stepY;
              if (m.playerX%m.tileWidth != 1 && m.playerX%m.tileWidth != 15)
                {
                if (m.playerX%m.tileWidth != 0)
                  m.playerX += 4*m.stepX;
                }
              else m.playerX += 3*m.stepX;

              // tileX and tileY still hold the cell from the start of the frame, and its object
              // goes through applyTile.
              if (m.objectMap[m.tileX][m.tileY] != 0) {
                int target = applyTile(m.objectMap[m.tileX][m.tileY], m.tileX, m.tileY);

                // A warp target of 3375 leaves 3343 after subtracting 32, which is row 34 and
                // column 79, so the player moves to pixel 1264, 612.
                if (target > 32) {
                  m.playerY = (target-32)/96*m.tileHeight;
                  m.playerX = (target-32)%96*m.tileWidth;
                  }
                }

              // detect hit, and move monsters
              if (m.dialogPages == 0)
                moveEnemies();

              // Hits are checked even in a frame where pushInto has just opened a dialog, while
              // enemy movement is skipped in that frame.
              checkEnemyHits();

              m.tick = (m.tick+1)%2;
              if (m.tick == 0)
                m.animFrame = (m.animFrame+1)%2;

              // && binds tighter than ||, so a win needs quest 28 with no dialog open, while
              // gameOver ends the game at once.
              if (m.dialogPages == 0 && m.quest == 28 || m.gameOver) {
                // Replacing the background with a 1 by 1 image and collecting before the load lets
                // the old image's memory be reused for the end image.
                m.images[3] = Image.createImage(1,1);
                System.gc();
                try {
                  if (m.quest == 28)
                    m.images[3] = Image.createImage("/win2.png");
                  else
                    m.images[3] = Image.createImage("/lose2.png");
                  } catch(Exception e) {}
                System.gc();
                // InfoCanvas draws images[3]; its softleft handler swaps the background back and
                // returns to the main menu.
                m.display.setCurrent(m.infoCanvas);
                return;
              }

              m.gameCanvas.repaint();
              m.gameCanvas.serviceRepaints();

              try  {
                Thread.sleep(m.frameDelay);
                } catch (Exception e) {}
              }
            }
      }

  /**
   * Draws the game, the in-game menu, dialogs and full-screen messages from the shared fields, and
   * turns key events into those fields. The game thread calls repaint and serviceRepaints on it
   * every frame.
   */
  static class GameCanvas extends FullCanvas {
        Font font;
        private final rpg_2 m;

        GameCanvas(rpg_2 m) {
            this.m = m;
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        /**
         * Key presses only set fields; the loop and paint act on them in the next frame.
         */
        public void keyPressed(int keyCode) {
            int gameAction = 0;
            // getGameAction throws for codes it does not know, which leaves gameAction at 0, so
            // only the raw code checks can match.
            try  { gameAction = getGameAction(keyCode); } catch (Exception e) {}

            if (m.saveMessage == 1)
                {
                m.saveMessage = 0;
                return;
                }
            // No input is taken while dying, so the menu cannot open either.
            if (m.hp < 1)
                return;
            if (gameAction == Canvas.FIRE) {
                if (m.gameMode == 10) {
                    // The same actions as the soft key branch below: 0 saves and shows the
                    // confirmation, 1 resumes, 2 asks the loop to return to the main menu, and 10
                    // to 12 drink a potion, which restores hp to maxHp.
                    switch (m.menuCursor) {
                    case 0:
                        m.saveGame();
                        m.saveMessage = 1;
                        break;
                    case 1:
                        m.gameMode = 1;
                        break;
                    case 2:
                        m.returnToMenu = 1;
                        break;
                    default:
                      if (m.potions > 0)
                        {
                        m.potions--;
                        m.hp = m.maxHp;
                        }
                      break;
                    }
                  return;
                  }
                if (m.dialogPages > 0)
                    {
                        m.dialogPages--;

                        // Closing the last page of a question runs its result; advanceDialog is
                        // called here, on the thread that delivers key events.
                        if (m.dialogPages == 0 && m.dialogChoice == 1)
                          m.gameThread.advanceDialog();
                        return;
                    }

                // Swings are allowed from quest 2 on. The start value picks the right or left half
                // of swordOffsets, as traced in run().
                if (m.quest > 1)
                {
                if (m.facing == 0)
                  m.attackTimer = 12;
                else
                  m.attackTimer = 6;
                }
                } else if (gameAction == Canvas.RIGHT) {
                  // A plain dialog also turns pages on direction keys. A question keeps its page,
                  // and left and right move the choice instead.
                  if (m.dialogPages > 0 && m.dialogChoice == 0)
                      {
                      m.dialogPages--;
                      return;
                      }
                  if (m.dialogChoice == 1)
                    m.choice = (m.choice+1)%2;
                  // Direction keys move the player and the menu cursor together. The loop ignores
                  // movement while the menu is open, and the cursor is drawn only there.
                  m.moveX = 1;

                  // Right stops at 2 on the bottom row and at 12 on the potion row.
                  if (m.menuCursor != 2 && m.menuCursor != 12)
                    m.menuCursor++;
                } else if (gameAction == Canvas.LEFT && keyCode != m.softleft) {
                  if (m.dialogPages > 0 && m.dialogChoice == 0)
                      {
                      m.dialogPages--;
                      return;
                      }
                  if (m.dialogChoice == 1)
                    m.choice = (m.choice+1)%2;
                  m.moveX = -1;

                  // Left stops at 0 and at 10. A LEFT action sent with the softleft code never
                  // reaches here; it is handled by the soft key branch below.
                  if (m.menuCursor != 0 && m.menuCursor != 10)
                    m.menuCursor--;
                } else if (gameAction == Canvas.DOWN) {
                    if (m.dialogPages > 0 && m.dialogChoice == 0)
                        {
                        m.dialogPages--;
                        return;
                        }
                    m.moveY = 1;
                    // Down leaves the potion row and up enters it, so the cursor stays within 0 to
                    // 2 or 10 to 12.
                    if (m.menuCursor > 9)
                        m.menuCursor -= 10;
                } else if (gameAction == Canvas.UP) {
                    if (m.dialogPages > 0 && m.dialogChoice == 0)
                        {
                        m.dialogPages--;
                        return;
                        }
                    m.moveY = -1;

                    if (m.menuCursor < 10)
                        m.menuCursor += 10;
                } else if (keyCode == m.softleft || keyCode == m.fire || keyCode == m.softright) {
                    // When playing with no dialog open and hp left, a soft key opens the menu with
                    // Cont. selected. Inside the menu, a soft key acts like FIRE on the selected
                    // entry.
                    if (m.gameMode != 10 && m.dialogPages == 0 && m.hp > 0)
                    {
                    m.menuCursor = 1;
                    m.gameMode = 10;
                    return;
                    }

                    if (m.gameMode == 10)
                    {
                    switch (m.menuCursor) {
                    case 0:
                        m.saveGame();
                        m.saveMessage = 1;
                        break;
                    case 1:
                        m.gameMode = 1;
                        break;
                    case 2:
                        m.returnToMenu = 1;
                        break;
                    default:
                      if (m.potions > 0)
                        {
                        m.potions--;
                        m.hp = m.maxHp;
                        }
                      break;
                    }
                   }
                }
            }

        /**
         * Clears only the axis of the released key, so a direction still held on the other axis
         * keeps moving.
         */
        public void keyReleased(int keyCode) {
            int gameAction = 0;
            try  { gameAction = getGameAction(keyCode); } catch (Exception e) {}

            if (gameAction != Canvas.RIGHT && gameAction != Canvas.LEFT) {
                if (gameAction == Canvas.UP || gameAction == Canvas.DOWN)
                    m.moveY = 0;
            } else {
                m.moveX = 0;
            }
        }

        // draws the current three-line page of a multi-line text
        private void drawPagedText(Graphics g, String text, int x, int y, int anchor, int height)
        {
          int length = text.length();
          int line = 0;
          int end;
          for (int index = 0; index < length; index = end+1)
            {
            line++;
            end = text.indexOf("\n", index);
            if (end < 0) end = length;
            if (line > (m.dialogTotal-m.dialogPages)*3 && line < (m.dialogTotal-m.dialogPages)*3+4)
            { g.drawSubstring(text, index, end-index, x, y, anchor); y += height; }
            }
          }

        /**
         * Picks its screen from the shared fields in this order: the in-game menu, then a
         * full-screen message, then the room with its objects, enemies, player, sword, status bar
         * and any dialog box on top.
         */
        public void paint(Graphics g) {
            if (m.gameMode == 10) {
                // The save confirmation replaces the menu until the next key press.
                if (m.saveMessage == 1) {
                  // The background is drawn at y 0, then again at y 52 and y 59 with clips
                  // starting at 66 and 73. From screen row 66 downward, the image's rows from 14
                  // on are shown again; other screens repeat this pattern.
                  g.setClip(0, 0, m.screenWidth, m.screenHeight);
                  g.drawImage(m.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
                  g.setClip(0, 66, m.screenWidth, m.screenHeight);
                  g.drawImage(m.images[3], 0, 52, Graphics.LEFT | Graphics.TOP);
                  g.setClip(0, 73, m.screenWidth, m.screenHeight);
                  g.drawImage(m.images[3], 0, 59, Graphics.LEFT | Graphics.TOP);
                  g.setClip(0, 0, m.screenWidth, m.screenHeight);
                  g.setColor(115, 34, 0);
                  g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                  g.drawString(m.menuText[7], m.centerX, 40, Graphics.HCENTER | Graphics.TOP);
                  g.drawString(m.menuText[8], m.centerX, 62, Graphics.HCENTER | Graphics.TOP);
                  return;
                }
                g.setClip(0, 0, m.screenWidth, m.screenHeight);
                g.drawImage(m.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 66, m.screenWidth, m.screenHeight);
                g.drawImage(m.images[3], 0, 52, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 73, m.screenWidth, m.screenHeight);
                g.drawImage(m.images[3], 0, 59, Graphics.LEFT | Graphics.TOP);
                g.setColor(0, 0, 64);
                // The cell at 6, 28 shows tile sheet column 0 or 1, chosen by animFrame.
                g.setClip(6, 28, m.tileWidth, m.tileHeight);
                g.drawImage(m.images[0], 6-m.tileWidth*m.animFrame, 28, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, m.screenWidth, m.screenHeight);

                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawImage(m.images[5], m.screenWidth/3-10, 18, Graphics.LEFT | Graphics.TOP);
                g.drawImage(m.images[6], 2*m.screenWidth/3-7, 18, Graphics.LEFT | Graphics.TOP);
                g.drawImage(m.images[7], m.screenWidth/3-10, 49, Graphics.LEFT | Graphics.TOP);
                g.drawImage(m.images[8], 2*m.screenWidth/3-7, 49, Graphics.LEFT | Graphics.TOP);

                g.setColor(255, 255, 255);
                g.drawString(""+m.attack, m.screenWidth/3+4, 16, Graphics.LEFT | Graphics.TOP);
                g.drawString(""+m.defense, 2*m.screenWidth/3+8, 16, Graphics.LEFT | Graphics.TOP);
                g.drawString(""+m.gold, m.screenWidth/3+4, 49, Graphics.LEFT | Graphics.TOP);
                g.drawString(""+m.exp, 2*m.screenWidth/3+8, 49, Graphics.LEFT | Graphics.TOP);
                g.drawString(m.itemNames[m.item], m.screenWidth/3+8, 70, Graphics.LEFT | Graphics.TOP);
                g.drawString(""+m.potions, 2*m.screenWidth/3, 86, Graphics.LEFT | Graphics.TOP);

                g.setColor(0, 0, 0);

                // Each label is drawn in black at x - 1 and x + 1, then in cyan on top, which
                // gives it an outline.
                for (int i = -1; i < 2; i += 2) {
                  g.drawString(m.gameText[5], 8+i, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                  g.drawString(m.gameText[6], 51+i, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                  g.drawString(m.gameText[7], 94+i, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                  g.drawString(m.gameText[4], 8+i, 86, Graphics.LEFT | Graphics.TOP);
                }
                g.drawString(m.gameText[3], 8, 70, Graphics.LEFT | Graphics.TOP);

                g.setColor(0, 255, 255);
                g.drawString(m.gameText[4], 8, 86, Graphics.LEFT | Graphics.TOP);
                g.drawString(m.gameText[5], 8, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(m.gameText[6], 51, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(m.gameText[7], 94, m.screenHeight-4, Graphics.LEFT | Graphics.BOTTOM);
                // On the bottom row the arrow moves 43 pixels per entry, matching the labels at 8,
                // 51 and 94. Any potion row value points at the potion line, and subtracting tick
                // makes the arrow jitter.
                if (m.menuCursor < 10)
                  g.drawImage(m.images[2], 2+m.menuCursor*43-m.tick, m.screenHeight-14, Graphics.LEFT | Graphics.TOP);
                else
                  g.drawImage(m.images[2], 2-m.tick, 89, Graphics.LEFT | Graphics.TOP);
                return;
            }
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if (m.messageScreen > 0) {
              g.setClip(0, 0, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 66, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 52, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 73, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 59, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 0, m.screenWidth, m.screenHeight);
              g.setColor(115, 34, 0);
              m.dialogTotal = 1;
              m.dialogPages = 1;
              drawPagedText(g, m.messages[m.messageIndex], 8, 28, Graphics.LEFT | Graphics.TOP, 14);
              m.dialogPages = 0;
              g.setColor(0, 0, 0);
              return;
              }

            // draw map
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 6; j++) {
                    // The room origin in tiles is roomX * 8, roomY * 6. Each cell is clipped to
                    // one tile, and the whole sheet is drawn offset so only the chosen sheet cell
                    // shows.
                    int tile = m.tileMap[m.roomX*8+i][m.roomY*6+j];
                    g.setClip(i*m.tileWidth, j*m.tileHeight, m.tileWidth, m.tileHeight);

                    // Value 66 alternates with 77 as animFrame changes.
                    if (tile == 66 && m.animFrame == 0)
                      tile += 11;
                    int row;
                    // Maps a tile value to a sheet cell. Values 0 to 19 use sheet row 1. Values of
                    // 46 and up subtract 46 and move one row down. Negative values use sheet row
                    // 0, four columns apart per value plus animFrame. Columns past 19 wrap to the
                    // next row. For example, 67 becomes 21 on row 2, which then wraps to column 2
                    // of sheet row 3.
                    if (tile > 45) {
                      tile -= 46;
                      row = m.tileHeight;
                    } else if (tile < 0) {
                      tile = (tile+1)*-1*4+m.animFrame;
                      row = -m.tileHeight;
                    } else {
                      row = 0;
                    }
                    if (tile > 19) {
                      tile -= 19;
                      row += m.tileHeight;
                    }
                    g.drawImage(m.images[0], i*m.tileWidth-tile*m.tileWidth, j*m.tileHeight-row-m.tileHeight, Graphics.LEFT | Graphics.TOP);
                    }
                }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 6; j++) {
                  // Object values 2 to 31 are drawn over the tile. Value v picks column (v - 1) *
                  // 4 + animFrame on sheet row 0 while that stays below 20, so object 2 shows
                  // column 4 or 5.
                  if (m.objectMap[m.roomX*8+i][m.roomY*6+j] > 1 && m.objectMap[m.roomX*8+i][m.roomY*6+j] < 32)
                  {
                      int sprite = -m.objectMap[m.roomX*8+i][m.roomY*6+j];
                      g.setClip(i*m.tileWidth, j*m.tileHeight, m.tileWidth, m.tileHeight);
                      if (sprite == 66 && m.animFrame == 0)
                        sprite += 11;
                      int row;
                      if (sprite > 45) {
                        sprite -= 46;
                        row = 36;
                      } else if (sprite < 0) {
                        sprite = (sprite+1)*-1*4+m.animFrame;
                        row = -m.tileHeight;
                      } else {
                        row = 0;
                      }
                      if (sprite > 19) {
                        sprite -= 19;
                        row += m.tileHeight;
                      }
                      g.drawImage(m.images[0], i*m.tileWidth-sprite*m.tileWidth, j*m.tileHeight-row-m.tileHeight, Graphics.LEFT | Graphics.TOP);
                      }
                }
              }
            // Enemies are drawn relative to the room's pixel origin. Their sheet column adds the
            // player's facing, the animation frame and four columns per enemy type, on sheet row
            // 4. A defeated enemy shows the overlay image instead.
            for (int i = 0; i < m.roomEnemies[m.roomX][m.roomY]%5; i++)
            {
              if (m.enemyActive[i] == 1)
                {
                g.setClip(m.enemyX[i]-m.roomX*m.tileWidth*8, m.enemyY[i]-m.roomY*m.tileHeight*6, m.tileWidth, m.tileHeight);
                if (m.enemyType[i] != 100)
                  g.drawImage(m.images[0], m.enemyX[i]-m.roomX*m.tileWidth*8-m.facing-m.tileWidth*m.animFrame-m.enemyType[i]*m.tileWidth*4, m.enemyY[i]-m.roomY*m.tileHeight*6-72, Graphics.LEFT | Graphics.TOP);
                else
                  g.drawImage(m.images[1], m.enemyX[i]-m.roomX*m.tileWidth*8-m.tileWidth, m.enemyY[i]-m.roomY*m.tileHeight*6-m.tileHeight, Graphics.LEFT | Graphics.TOP);
                }
            }

            // The player comes from sheet row 0, in the columns chosen by facing and animFrame.
            g.setClip(m.playerX-m.roomX*m.tileWidth*8, m.playerY-m.roomY*m.tileHeight*6, m.tileWidth, m.tileHeight);

            // blink the player while dying
            if (m.hp > 0 || m.hp < 1 && m.tick == 0) {
              g.drawImage(m.images[0], m.playerX-m.roomX*m.tileWidth*8-m.facing-m.tileWidth*m.animFrame, m.playerY-m.roomY*m.tileHeight*6, Graphics.LEFT | Graphics.TOP);
            }
            // The hit overlay shows on every other animation frame while hitLatch is set.
            if (m.hitLatch > 0 && m.animFrame == 0)
            {
              g.setClip(m.playerX-m.roomX*m.tileWidth*8, m.playerY-m.roomY*m.tileHeight*6, m.tileWidth, m.tileHeight);
              g.drawImage(m.images[1], m.playerX-m.tileWidth-m.roomX*m.tileWidth*8, m.playerY-m.tileHeight-m.roomY*m.tileHeight*6, Graphics.LEFT | Graphics.TOP);
            }
            // The sword cell is clipped at the same swordOffsets pair that checkEnemyHits uses for
            // its hit box, so what is drawn matches what hits.
            if (m.attackTimer > 0)
            {
              g.setClip(m.playerX+m.swordOffsets[m.attackTimer*2]-m.roomX*m.tileWidth*8, m.playerY+m.swordOffsets[m.attackTimer*2+1]-m.roomY*m.tileHeight*6, m.tileWidth, m.tileHeight);
              g.drawImage(m.images[1], m.playerX-m.tileWidth-m.roomX*m.tileWidth*8, m.playerY-m.tileHeight-m.roomY*m.tileHeight*6, Graphics.LEFT | Graphics.TOP);
            }
            // The status bar fills the bottom 20 pixels, with hp over maxHp on the right and gold
            // on the left.
            g.setClip(0, m.screenHeight-20, m.screenWidth, m.screenHeight);
            g.drawImage(m.images[3], 0, m.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(m.images[3], 0, m.screenHeight-17, Graphics.LEFT | Graphics.BOTTOM);
            g.setColor(115, 34, 0);
            g.drawString(m.gameText[8]+m.hp+"/"+m.maxHp, m.screenWidth-10, m.screenHeight-5, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawString(m.gameText[9]+m.gold, 10, m.screenHeight-5, Graphics.LEFT | Graphics.BOTTOM);

            // The dialog box is drawn at the top or 20 pixels lower, depending on the player's
            // height in the room.
            if (m.dialogPages > 0)
            {
              int py;
              if (m.playerY-m.roomY*72 > 32)
                py = 0;
              else
                py = 20;
              g.setClip(0, 0, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, py, Graphics.LEFT | Graphics.TOP);
              g.setColor(0, 255, 255);
              g.drawString(m.speakerNames[m.speaker], 10, py+2, Graphics.LEFT | Graphics.TOP);
              g.setColor(0, 0, 0);
              drawPagedText(g, m.messages[m.messageIndex], 6, py+16, Graphics.LEFT | Graphics.TOP, 14);
              // The Yes/No arrow shows only while the first page is up, placed 39 pixels further
              // right for No than for Yes.
              if (m.dialogChoice == 1 && m.dialogTotal == m.dialogPages)
                g.drawImage(m.images[2], 6+m.choice*39-m.arrowBlink, py+44, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

  /**
   * End screen that shows the win or lose image the game thread loaded into images[3], with a Menu
   * label for softleft.
   */
  static class InfoCanvas extends FullCanvas {
      Font font;
      private final rpg_2 m;

      InfoCanvas(rpg_2 m) {
          this.m = m;
          font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

      /**
       * softleft clears gameStarted, so the main menu no longer offers Continue, reloads the menu
       * background with the same release-then-load step, and shows the main menu.
       */
      public void keyPressed(int keyCode) {
          if (keyCode == m.softleft)
              {
                m.gameStarted = 0;
                m.images[3] = Image.createImage(1,1);
                System.gc();
                try {m.images[3] = Image.createImage("/talk2_16.png");} catch(Exception e) {}
                System.gc();
                m.display.setCurrent(m.menuCanvas);
              }
            }

      /**
       * Grey background, the end image from y 20, and an outlined label at the bottom left.
       */
      public void paint(Graphics g) {
          g.setColor(64,64,64);
          g.fillRect(0, 0, m.screenWidth, m.screenHeight);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          g.drawImage(m.images[3], 0, 20, Graphics.LEFT | Graphics.TOP);
          g.setColor(0, 0, 0);
          for (int i = -1; i < 2; i++)
          {
          for (int j = -1; j < 2; j++)
              g.drawString(m.menuText[9], 2+i, m.screenHeight-10+j, Graphics.LEFT | Graphics.TOP);
          }
          g.setColor(0, 255, 255);
          g.drawString(m.menuText[9], 2, m.screenHeight-10, Graphics.LEFT | Graphics.TOP);
        }
  }

  /**
   * Title screen, main menu and help pages in one canvas, chosen by menuPage; games are started
   * through startGame.
   */
  static class MenuCanvas extends FullCanvas {

      Font font;
      private final rpg_2 m;

      MenuCanvas(rpg_2 m) {
          this.m = m;
          font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

      public void keyPressed(int keyCode) {
          int gameAction = 0;
          try  { gameAction = getGameAction(keyCode); } catch (Exception e) {}

          // leave the title screen
          if (m.menuPage == 0) {
            // Any key leaves the title. titleImage and images[4] become 1 by 1 images so their
            // memory can be reclaimed, and the menu background is loaded.
            m.menuPage = 100;
            m.titleImage = Image.createImage(1,1);
            m.images[4] = Image.createImage(1,1);
            try {m.images[3] = Image.createImage("/talk2_16.png");} catch(Exception e) {}
            m.menuCanvas.repaint();
            return;
          }

          if (m.menuPage == 100) {
              // Navigation branch for every key except FIRE and code -6; those two select the
              // highlighted entry below.
              if (gameAction != Canvas.FIRE && keyCode != -6)
              {
              // The fire and softright codes quit the application when they reach this branch.
              if (keyCode == m.fire || keyCode == m.softright)
                  m.destroyApp(true);
              if (gameAction == Canvas.DOWN && m.menuSelection < 3)
                  m.menuSelection++;
              if (gameAction == Canvas.UP && m.menuSelection > 0)
                  {
                  m.menuSelection--;
                  // UP's lower limit follows the rows on screen: 2 (New Game) with neither a save
                  // nor a running game, 1 with exactly one of them, and 0 (Continue) with both.
                  if (m.hasSave == 0 && m.gameStarted == 0 && m.menuSelection < 2)
                      m.menuSelection = 2;
                  if (m.gameStarted+m.hasSave > 0 && m.gameStarted+m.hasSave < 2 && m.menuSelection < 1)
                      m.menuSelection = 1;
                  }
              m.menuCanvas.repaint();
              return;
              }
              // 0 continues the running game. 1 continues when no save exists, or loads and then
              // starts when one does. 2 resets the stats for a new game, and 3 opens help at its
              // first line.
              if (m.menuSelection == 0)
                  m.startGame();
              if (m.menuSelection == 1 && m.hasSave == 0)
                  m.startGame();
              if (m.menuSelection == 1 && m.hasSave == 1)
                  {
                  // loadGame overwrites the position and stats, then startGame replays events up
                  // to the loaded quest.
                  m.loadGame();
                  m.startGame();
                  }
              if (m.menuSelection == 2)
                  {
                  m.resetStats();
                  m.startGame();
                  }
              if (m.menuSelection == 3)
                  {
                  m.menuPage = 1;
                  m.menuCanvas.repaint();
                  }
              return;
              }

          // menuPage runs from 1 to helpText.length - 6, which is 29 for 35 lines, so the lowest
          // view shows the last six lines. Any select or soft key returns to the main menu.
          if (gameAction == Canvas.DOWN && m.menuPage+6 < m.helpText.length)
            m.menuPage++;
          else if (gameAction == Canvas.UP && m.menuPage > 1)
            m.menuPage--;
          else if (gameAction == Canvas.FIRE || keyCode == m.softleft || keyCode == m.fire || keyCode == m.softright)
            m.menuPage = 100;
          m.menuCanvas.repaint();
          }

      public void paint(Graphics g) {
          g.setColor(255,255,255);
          g.fillRect(0, 0, m.screenWidth, m.screenHeight);
          g.setColor(0, 0, 0);
          switch (m.menuPage) {
            case 0:
              g.setColor(0, 0, 0);
              g.fillRect(0, 0, m.screenWidth, m.screenHeight);
              g.drawImage(m.titleImage, m.centerX, 30, Graphics.HCENTER | Graphics.TOP);
              return;
            case 100:
              g.drawImage(m.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 66, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 52, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 73, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 59, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 0, m.screenWidth, m.screenHeight);
              g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
              g.setColor(0, 0, 0);
              for (int i = -1; i < 2; i++)
              {
              for (int j = -1; j < 2; j++)
                  {
                  g.drawString(m.menuText[0], 10+i, 4+j, Graphics.LEFT | Graphics.TOP);
                  g.drawString(m.menuText[11], 50+i, 20+j, Graphics.LEFT | Graphics.TOP);
                  }
              }
              g.setColor(255, 255, 0);
              g.drawString(m.menuText[0], 10, 4, Graphics.LEFT | Graphics.TOP);
              g.drawString(m.menuText[11], 50, 20, Graphics.LEFT | Graphics.TOP);
              g.setColor(115, 34, 0);
              if (m.tick == 0) m.animFrame = (m.animFrame+1)%2;
              // Row layout: with no save, New Game and Help sit at 53 and 71, unless a game is
              // running, in which case Continue takes 53 and the other two move down. With a save,
              // Load Game is at 53 and Continue, when a game is running, at 35.
              if (m.hasSave == 0)
                {
                if (m.gameStarted == 0)
                  {
                  for (int i = 1; i < 3; i++)
                    g.drawString(m.menuText[i+1], 15, 35+i*18, Graphics.LEFT | Graphics.TOP);
                  }
                else {
                  g.drawString(m.menuText[10], 15, 53, Graphics.LEFT | Graphics.TOP);
                  for (int i = 1; i < 3; i++)
                    g.drawString(m.menuText[i+1], 15, 53+i*18, Graphics.LEFT | Graphics.TOP);
                  }
                }
              if (m.hasSave == 1)
                {
                if (m.gameStarted == 1)
                  g.drawString(m.menuText[10], 15, 35, Graphics.LEFT | Graphics.TOP);
                g.drawString(m.menuText[1], 15, 53, Graphics.LEFT | Graphics.TOP);
                for (int i = 1; i < 3; i++)
                  g.drawString(m.menuText[i+1], 15, 53+i*18, Graphics.LEFT | Graphics.TOP);
                }
              g.setColor(0, 0, 0);
              g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

              for (int i = -1; i < 2; i++)
                  {
                  for (int j = -1; j < 2; j++)
                  {
                  g.drawString(m.menuText[4], 5+i, m.screenHeight-14+j, Graphics.LEFT | Graphics.TOP);
                  g.drawString(m.menuText[5], m.screenWidth-5+i, m.screenHeight-14+j, Graphics.RIGHT | Graphics.TOP);
                  }
                  }

              g.setColor(0, 255, 255);
              g.drawString(m.menuText[4], 5, m.screenHeight-14, Graphics.LEFT | Graphics.TOP);
              g.drawString(m.menuText[5], m.screenWidth-5, m.screenHeight-14, Graphics.RIGHT | Graphics.TOP);
              // The arrow sits 3 pixels below its text row: selection 2 draws at 56 beside New
              // Game in the shortest menu and at 74 beside it in the others.
              if (m.hasSave == 1)
                g.drawImage(m.images[2], 6, 38+m.menuSelection*18, Graphics.LEFT | Graphics.TOP);
              else if (m.gameStarted == 0)
                g.drawImage(m.images[2], 6, 20+m.menuSelection*18, Graphics.LEFT | Graphics.TOP);
              else
                g.drawImage(m.images[2], 6, 38+m.menuSelection*18, Graphics.LEFT | Graphics.TOP);
              return;
            default:
              g.drawImage(m.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 66, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 52, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 73, m.screenWidth, m.screenHeight);
              g.drawImage(m.images[3], 0, 59, Graphics.LEFT | Graphics.TOP);
              g.setClip(0, 0, m.screenWidth, m.screenHeight);
              g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
              g.setColor(0, 0, 0);
              for (int i = -1; i < 2; i += 2)
                g.drawString(m.helpText[0], 6+i, 3, Graphics.LEFT | Graphics.TOP);
              g.setColor(255, 255, 128);
              g.drawString(m.helpText[0], 6, 3, Graphics.LEFT | Graphics.TOP);
              g.setColor(115, 34, 0);
              // Six help lines from menuPage, 14 pixels apart. Arrows appear when more lines lie
              // above or below.
              for (int i = m.menuPage; i < m.menuPage+6; i++) {
                  g.drawString(m.helpText[i], 6, 20+(i-m.menuPage)*14, Graphics.LEFT | Graphics.TOP);
              }
              if (m.menuPage > 1)
                g.drawString("/\\", m.screenWidth/2-10, m.screenHeight-14, Graphics.LEFT | Graphics.TOP);
              if (m.menuPage+6 < m.helpText.length)
                g.drawString("\\/", m.screenWidth/2+5, m.screenHeight-14, Graphics.LEFT | Graphics.TOP);
              g.setColor(0, 0, 0);
              for (int i = -1; i < 2; i++)
                  {
                  for (int j = -1; j < 2; j++)
                    g.drawString(m.menuText[6], 5+i, m.screenHeight-14+j, Graphics.LEFT | Graphics.TOP);
                  }
              g.setColor(0, 255, 255);
              g.drawString(m.menuText[6], 5, m.screenHeight-14, Graphics.LEFT | Graphics.TOP);
              return;
            }
        }
    }

}
