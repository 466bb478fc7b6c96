/*
 * Runs a multiplayer lobby on a 208-by-208 full-screen canvas as a state machine held in
 * screenState. keyPressed and commandAction move between screens and post numeric request codes
 * into midlet.client, and paint draws whichever screen the state names. The public onLoginResult,
 * onRoomsReceived, onGameResponse, onRankingReceived and onTournamentReceived methods take reply
 * arrays, store them in shared fields such as roomList, rankData and players, stop the loading
 * animation and pick the next state. While a reply is awaited, startAnimation runs a thread that
 * repaints about every 30 ms so the LOADING screen can cycle its colored dots. The dirty flags,
 * cursor and prevCursor let the main menu redraw only the cells a move touches, and two
 * RecordStores keep the player profile and the tournament email.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LobbyCanvas extends FullCanvas implements CommandListener, Runnable
{
    /**
     * Owning MIDlet; request codes and the client's active flag, failure counter and reply are
     * read and written through its client field, and exitLobby and startGame hand control back to
     * it.
     */
    private final MahjonggDrop midlet;

    // Screen states
    private static final int ERROR = -1;
    /**
     * LOBBY, WAITROOM, TIMEOUT, ALREADY_RUNNING and BROWSE_FORM are package-visible. Within this
     * class TIMEOUT, ALREADY_RUNNING and BROWSE_FORM are only tested, never assigned to
     * screenState.
     */
    private static final int WELCOME = 0;
    private static final int NAME_ENTRY = 1;
    private static final int NAME_INPUT = 2;
    static final int LOBBY = 3;
    private static final int ROOM_NAME_INPUT = 4;
    private static final int ROOM_LIST = 6;
    static final int WAITROOM = 7;
    private static final int LOADING = 8;
    private static final int ALL_RANK = 9;
    private static final int TOURNAMENTRANK = 10;
    static final int TIMEOUT = 11;
    static final int ALREADY_RUNNING = 12;
    static final int BROWSE_FORM = 13;
    private static final int BROWSE_CONFIRM = 14;

    // Raw key codes of the soft and arrow keys
    private static final int UP_KEY = -1;
    /**
     * These are matched against the raw keyCode, while arrow movement is read through
     * getGameAction, so one press can be handled by both the keyCode switch and the action switch
     * of the same state.
     */
    private static final int DOWN_KEY = -2;
    /**
     * SELECT_KEY and LEFT_SOFT confirm together in every state that reacts to them, except
     * BROWSE_CONFIRM, where only LEFT_SOFT opens the browser.
     */
    private static final int SELECT_KEY = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * Chooses both the paint branch and the key handling; it is public, so any change to it takes
     * effect on the next key press and repaint.
     */
    public int screenState;
    /**
     * Sub-kind posted with request 11: 0 and 1 come from the tournament menu, 2 asks for the
     * selected entry, 3 and 4 submit a new or updated registration. onTournamentReceived reads it
     * to decide how to parse the reply.
     */
    public int requestType;

    /**
     * Limited to four characters by its text box; while it is empty, NAME_ENTRY keeps the cursor
     * off the login row.
     */
    public String playerName = "";
    private static final int MAX_PLAYERS = 6;
    /**
     * Six fixed slots, filled from reply entries 4 to 9 by onGameResponse and passed whole to
     * startGame.
     */
    public String[] players = new String[MAX_PLAYERS];

    // Room list data arrays
    public String[] roomList;
    /**
     * Holds the current room block's names in ROOM_LIST (the value later sent as roomName) and the
     * tournament ids at tournament level 2; both uses write the same array.
     */
    public String[] roomIds;
    /**
     * Whole reply array: ALL_RANK reads entries 0 to 14 as five triples, and the tournament
     * screens read entries 0 to 3 or test entry 0 for a marker.
     */
    public String[] rankData;
    public String[] tournamentNames;
    /**
     * Taken from roomIds at the list cursor just before request 11 with requestType 2.
     */
    public String selectedRoomId;

    // Tournament registration fields
    public String emailAddress = "";
    public String emailConfirm = "";
    public String password = "";
    public String passwordConfirm = "";
    /**
     * Set when the tournament store already holds a record; it picks requestType 4 over 3 and
     * setRecord over addRecord.
     */
    public boolean registered = false;
    /**
     * Has two uses: an address mismatch at tournament level 5, cleared by paint after one frame,
     * and an error reply at level 7, where it also enables going back to level 5.
     */
    public boolean emailError = false;
    public boolean passwordError = false;

    /**
     * Total rooms the server reports in ROOM_LIST, but the number of listed tournaments at
     * tournament level 2.
     */
    public int roomCount = 0;
    /**
     * A reply holds one block of 20 rooms and a screen shows 5, so each block spans four views.
     */
    private static final int ROOMS_PER_PAGE = 20;
    private static final int ROOMS_PER_VIEW = 5;
    /**
     * ROOM_LIST uses it as a 1-based view number, view n showing rooms (n-1)*5 to n*5-1; ALL_RANK
     * uses 0 for its menu and 1 to 4 for results; TOURNAMENTRANK uses 0 to 7 for its sub-screens.
     */
    public int menuLevel = 1;
    /**
     * Index of the 20-room block held in roomList; view 6 lies in block 1, since rooms 25 to 29
     * divided by 20 give 1.
     */
    public int pageBase = 0;
    /**
     * Both come from the room reply (entries 3 and 2); a roomStatus of 0 sets canStart.
     */
    public int playerCount;
    public int roomStatus;
    public String userId = "";
    public String roomName = "";

    /**
     * Scratch image recreated for every menu cell and dropped after use so the heap can reclaim
     * it.
     */
    private Image cellImage;
    public boolean canStart;
    /**
     * Row or cell index whose meaning depends on the state: NAME_ENTRY 0 field, 1 login; LOBBY
     * cells 0 to 4; ROOM_LIST 0 back row, 1 to 5 rooms, 6 next row; menus use a plain row index.
     */
    public int cursor;
    /**
     * Cell selected before the last LOBBY move, so paint can restore its dim look while
     * highlighting cursor.
     */
    public int prevCursor = 0;

    /**
     * LOBBY paint clears lobbyDirty and backgroundDirty once it has drawn them, and several LOBBY
     * key branches do nothing while either is still set.
     */
    public boolean lobbyDirty = true;       // Main menu needs full redraw
    public boolean backgroundDirty = true;  // Background image needs redraw
    public boolean overlayDirty = true;     // Translucent overlay needs redraw

    /**
     * Text shown by the ERROR screen; every failure path writes it before switching to ERROR.
     */
    public String statusMessage = "";

    /**
     * pointerY also keeps its last value between frames, so at tournament levels 5 and 6 a cursor
     * outside 0 to 2 draws the pointer where it was.
     */
    private int pointerX;
    private int pointerY;
    private Image pointerImage;

    /**
     * Set only at construction; the first LOADING frame after the dot animation starts clears it
     * and forces one full redraw.
     */
    public boolean firstVisit = true;
    /**
     * Welcome text page, kept in the range 0 to 1 by the arrow keys.
     */
    public int helpPage = 0;
    /**
     * noticeText is appended to the browse form when non-empty; browseUrl, when non-empty, adds
     * the browse command and is what platformRequest opens.
     */
    public String noticeText = null;
    public String browseUrl = null;

    /**
     * Loading-dot state: history[k] receives k+1 as frames advance, and orderedHistory receives a
     * reversed prefix of it that picks the six dot colors.
     */
    private int[] history = {0, 0, 0, 0, 0, 0};
    private int[] orderedHistory = {0, 0, 0, 0, 0, 0};
    /**
     * Starts at -1 so the first LOADING frame only initialises the animation.
     */
    private int historyIndex = -1;

    /**
     * Each prompt builds a new box; commandAction reads its text according to screenState,
     * menuLevel and cursor at the moment OK is chosen.
     */
    private TextBox inputBox;
    /**
     * The same command objects are added to every text box and the form, and commandAction tells
     * them apart by identity.
     */
    private Command okCommand = new Command("确定", Command.OK, 1);
    /**
     * promptRoomName swaps this for a CANCEL-type command, and every later text box and form gets
     * that replacement.
     */
    private Command backCommand = new Command("返回", Command.BACK, 1);

    // Fonts: plain for body text, bold for headers
    private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * running is the loop flag of the animation thread. roomListShown records that onGameResponse
     * has already moved to WAITROOM, and keyReady limits LOBBY to one cursor move per repaint.
     */
    private Thread thread;
    private boolean running = false;
    private boolean roomListShown = false;
    private boolean keyReady = true;

    /**
     * resultForm and browseCommand exist only while the browse form is built or shown;
     * commandAction sets them back to null on leaving it.
     */
    public Form resultForm = null;
    private Command browseCommand = null;

    /**
     * Starts on the welcome screen; a failed pointer image load is only printed, leaving
     * pointerImage null.
     */
    public LobbyCanvas(MahjonggDrop drop)
    {
        midlet = drop;
        screenState = WELCOME;

        try {
            pointerImage = Image.createImage("/pointer.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Dispatches one key press by screenState, first on the raw keyCode for soft and select keys,
     * then, in navigating states, on the game action. Screens that post a request show LOADING and
     * start the animation until a callback answers. Every path ends in repaint.
     */
    public final void keyPressed(int keyCode)
    {
        // Computed once before dispatch; states without an action switch ignore it.
        int action = getGameAction(keyCode);

        switch (screenState) {
        case ERROR: // Error message screen
            switch (keyCode) {
            case RIGHT_SOFT:
                // Setting all three dirty flags and both cursors to 0 is the reset used before
                // leaving a screen, so the next LOBBY paint redraws everything with cell 0
                // selected.
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.exitLobby(false);
                break;
            }
            break;

        case WELCOME: // Welcome/instructions screen
            switch (keyCode) {
            case RIGHT_SOFT:
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.exitLobby(false);
                break;
            case LEFT_SOFT:
            case SELECT_KEY:
                cursor = 0;
                // Record 1 holds the user id bytes and record 2 the encoded name, decoded by
                // Util.toText; a stored non-empty name puts the cursor on the login row.
                screenState = NAME_ENTRY;
                // Load saved player profile
                try {
                    // Passing true creates an empty store on first run, which is why the record
                    // count is checked before reading; a RecordStoreException is swallowed,
                    // keeping the previous values.
                    RecordStore rs = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
                    if (rs.getNumRecords() == 0) {
                        cursor = 0;
                    } else {
                        userId = new String(rs.getRecord(1)).trim();
                        byte[] nameData = rs.getRecord(2);
                        if (nameData.length > 0) {
                            playerName = Util.toText(nameData, 0, nameData.length);
                            cursor = 1;
                        } else {
                            playerName = "";
                            cursor = 0;
                        }
                    }
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                break;
            case DOWN_KEY:
                if (helpPage < 1)
                    helpPage++;
                break;
            case UP_KEY:
                if (helpPage > 0)
                    helpPage--;
                break;
            }
            break;

        case NAME_ENTRY: // Name entry screen
            switch (keyCode) {
            case RIGHT_SOFT: // back to welcome screen
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                screenState = WELCOME;
                break;
            case LEFT_SOFT: // enter/login
            case SELECT_KEY:
                // Row 0 opens the name text box, and row 1 posts request 2 and shows LOADING until
                // onLoginResult answers.
                if (cursor == 0) {
                    // Prompt for name entry
                    screenState = NAME_INPUT;
                    // Names are limited to 4 characters.
                    inputBox = new TextBox("请输入姓名:", playerName, 4, TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(backCommand);
                    inputBox.setCommandListener(this);
                    // Showing the text box hides this canvas, so key events stop until
                    // commandAction sets it current again.
                    Display.getDisplay(midlet).setCurrent(inputBox);
                } else {
                    // Log in with the entered name
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 2;
                }
                break;
            }
            switch (action) {
            case UP:
                // UP and DOWN both toggle between the two rows, but row 1 is reachable only when a
                // name has been entered.
                if (cursor == 0 && !playerName.equals("")) {
                    cursor = 1;
                } else if (cursor == 1) {
                    cursor = 0;
                }
                break;
            case DOWN:
                if (cursor == 0 && !playerName.equals("")) {
                    cursor = 1;
                } else if (cursor == 1) {
                    cursor = 0;
                }
                break;
            case FIRE:
                // FIRE repeats the select-key handling above for keys that map to the fire action.
                if (cursor == 0) {
                    screenState = NAME_INPUT;
                    inputBox = new TextBox("请输入姓名:", playerName, 4, TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(backCommand);
                    inputBox.setCommandListener(this);
                    Display.getDisplay(midlet).setCurrent(inputBox);
                } else {
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 2;
                }
                break;
            }
            break;

        // Cells are 0 top-left, 1 top-right, 2 middle-left, 3 middle-right and 4 bottom-right; the
        // bottom-left area is a darkened blank.
        case LOBBY: // Main menu grid (create room / find room / ranking / tournament / 5th cell)
            switch (keyCode) {
            case RIGHT_SOFT:
                // The reset is refused while a LOBBY redraw is still pending, and it never leaves
                // LOBBY.
                if (screenState != LOBBY || lobbyDirty || backgroundDirty) {
                    break;
                }
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                break;
            case LEFT_SOFT:
            case SELECT_KEY:
                // Cleared so that the next reply in onGameResponse moves the screen into WAITROOM
                // again.
                roomListShown = false;
                switch (cursor) {
                case 0:
                    promptRoomName();
                    break;
                case 1:
                    // Request 6 with menuLevel 1 and pageBase 0 fetches the first block and opens
                    // its first view.
                    backgroundDirty = true;
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 6;
                    menuLevel = 1;
                    pageBase = 0;
                    break;
                case 2:
                    // The ranking and tournament cells change screens locally; their requests are
                    // posted later from those menus.
                    screenState = ALL_RANK;
                    cursor = 0;
                    menuLevel = 0;
                    break;
                case 3:
                    screenState = TOURNAMENTRANK;
                    cursor = 0;
                    menuLevel = 0;
                    break;
                case 4:
                    backgroundDirty = true;
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 25;
                    break;
                }
                if (screenState != LOBBY || lobbyDirty || backgroundDirty) {
                    break;
                }
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                break;
            }

            // Only one cursor move per repaint
            if (keyReady) {
                switch (action) {
                // UP moves 0 to 2, 1 to 4, 2 to 0, 3 to 1 and 4 to 3, wrapping within each column,
                // with cell 4 standing at the bottom of the right column.
                case UP:
                    prevCursor = cursor;
                    if (cursor == 2 || cursor == 3) {
                        cursor -= 2;
                    } else if (cursor == 1) {
                        cursor += 3;
                    } else if (cursor == 0) {
                        cursor += 2;
                    } else if (cursor == 4) {
                        cursor--;
                    }
                    break;
                // LEFT steps backwards through cells 0 to 4 in reading order, so cell 0 wraps to
                // 4.
                case LEFT:
                    prevCursor = cursor;
                    if (cursor == 0) {
                        cursor += 4;
                    } else if (cursor == 1) {
                        cursor--;
                    } else if (cursor == 2) {
                        cursor--;
                    } else if (cursor == 3) {
                        cursor--;
                    } else if (cursor == 4) {
                        cursor--;
                    }
                    break;
                // RIGHT steps forwards through the same order, so cell 4 wraps to 0.
                case RIGHT:
                    prevCursor = cursor;
                    if (cursor == 0) {
                        cursor++;
                    } else if (cursor == 1) {
                        cursor++;
                    } else if (cursor == 2) {
                        cursor++;
                    } else if (cursor == 3) {
                        cursor++;
                    } else if (cursor == 4) {
                        cursor = 0;
                    }
                    break;
                // DOWN moves 0 to 2, 1 to 3, 2 to 0, 3 to 4 and 4 to 1.
                case DOWN:
                    prevCursor = cursor;
                    if (cursor == 0 || cursor == 1) {
                        cursor += 2;
                    } else if (cursor == 2) {
                        cursor -= 2;
                    } else if (cursor == 4) {
                        cursor -= 3;
                    } else if (cursor == 3) {
                        cursor++;
                    }
                    break;
                case FIRE:
                    switch (cursor) {
                    case 0:
                        // Create room selected - prompt for room name, unless the select key has
                        // already left LOBBY from another cell (the ranking cells set cursor 0)
                        if (screenState == LOBBY)
                            promptRoomName();
                        break;
                    default:
                        if (screenState != LOBBY || lobbyDirty || backgroundDirty) {
                            break;
                        }
                        backgroundDirty = true;
                        overlayDirty = true;
                        lobbyDirty = true;
                        cursor = 0;
                        prevCursor = 0;
                        break;
                    }
                    break;

                // For any other action, including none, a fully drawn menu with cell 0 both
                // current and previous is marked for a full background and cell redraw without
                // touching the overlay flag.
                default:
                    if (screenState != LOBBY || lobbyDirty || backgroundDirty) {
                        break;
                    }
                    if (cursor == 0 && prevCursor == 0) {
                        backgroundDirty = true;
                        lobbyDirty = true;
                        cursor = 0;
                        prevCursor = 0;
                        break;
                    }
                    break;
                }
                keyReady = false;
            }
            break;

        case ROOM_LIST: // Paged room list
            switch (keyCode) {
            // Request 24 is posted, and the lobby flags are reset first so the menu repaints fully
            // when it returns.
            case RIGHT_SOFT: // leave the room list
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.client.request = 24;
                startAnimation();
                screenState = LOADING;
                break;
            case LEFT_SOFT:
            case SELECT_KEY: {
                // Row 0 is the back row, row 6 the next row and rows 1 to 5 are rooms; with no
                // rooms listed, only the two dirty flags change.
                backgroundDirty = true;
                overlayDirty = true;
                if (roomCount > 0) {
                    if (cursor == 0) {
                        // Previous page; fetch the previous block of rooms when leaving it
                        if (menuLevel % 4 == 1) {
                            // Leaving the first view of a block needs the previous block. For
                            // example, menuLevel 5 gives (5 − 2) / 4 = 0, so rooms 0–19 are
                            // fetched and view 4 is shown.
                            pageBase = (menuLevel - 2) / 4;
                            startAnimation();
                            screenState = LOADING;
                            midlet.client.request = 6;
                            menuLevel--;
                            cursor = 1;
                            break;
                        }
                        // Inside a block the previous view is already held, so only the view
                        // number changes.
                        menuLevel--;
                        cursor = 1;
                        break;
                    }
                    if (cursor == 6) {
                        // Next page; fetch the next block of rooms when leaving it
                        if (menuLevel % 4 == 0) {
                            // Leaving the last view of a block needs the next block; menuLevel 4
                            // gives pageBase 1, so rooms 20 to 39 are fetched and view 5 is shown.
                            pageBase = menuLevel / 4;
                            startAnimation();
                            screenState = LOADING;
                            midlet.client.request = 6;
                            menuLevel++;
                            cursor = 1;
                            break;
                        }
                        menuLevel++;
                        cursor = 1;
                    } else {
                        startAnimation();
                        screenState = LOADING;
                        // The global index minus the block start gives the array slot; menuLevel
                        // 6, cursor 3 and pageBase 1 give 25 - 20 + 2 = 7. Request 7 then sends
                        // that name.
                        roomName =
                            roomIds[(menuLevel - 1) * ROOMS_PER_VIEW - pageBase * ROOMS_PER_PAGE + (cursor - 1)];
                        midlet.client.request = 7;
                    }
                }
            }
            break;
            }
            switch (action) {
            case UP:
                // UP from the top row wraps to the bottom: row 6 when rooms remain past this view,
                // else the last room row. With 12 rooms on view 3, 15 is not below 12, so cursor
                // becomes 12 - 10 = 2.
                if (cursor == 0 || (cursor == 1 && menuLevel == 1)) {
                    if (menuLevel * ROOMS_PER_VIEW < roomCount) {
                        cursor = 6;
                    } else {
                        cursor = roomCount - (menuLevel - 1) * ROOMS_PER_VIEW;
                    }
                } else {
                    cursor--;
                }
                break;

            case DOWN:
                // DOWN from the bottom row wraps to the top, row 1 on view 1 where no back row is
                // drawn and row 0 on later views.
                if (menuLevel * ROOMS_PER_VIEW < roomCount) {
                    if (cursor == 6) {
                        if (menuLevel == 1) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                    } else {
                        cursor++;
                    }
                } else if (cursor == roomCount - (menuLevel - 1) * ROOMS_PER_VIEW) {
                    if (menuLevel == 1) {
                        cursor = 1;
                    } else {
                        cursor = 0;
                    }
                } else {
                    cursor++;
                }
                break;
            }
            break;

        case WAITROOM: // Waiting for players in room
            switch (keyCode) {
            case RIGHT_SOFT: // Leave the room
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.client.request = 24;
                startAnimation();
                screenState = LOADING;
                break;
            case LEFT_SOFT: // Start the game
            case SELECT_KEY:
                backgroundDirty = true;
                overlayDirty = true;
                // Start is offered only when the last room update reported status 0.
                if (canStart) {
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 26;
                }
                break;
            }
            break;

        case ALL_RANK: // Ranking menu and results
            switch (keyCode) {
            case RIGHT_SOFT:
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;

                // From a result screen the back key returns to the ranking menu; from the menu it
                // returns to LOBBY.
                if (menuLevel == 0) {
                    screenState = LOBBY;
                    cursor = 0;
                } else {
                    menuLevel = 0;
                }
                break;
            case LEFT_SOFT:
            case SELECT_KEY:
                // Request 9 is posted only from the menu, and the chosen row stays in cursor.
                if (menuLevel == 0) {
                    startAnimation();
                    screenState = LOADING;
                    midlet.client.request = 9;
                    break;
                }
                break;
            }
            switch (action) {
            case UP:
                // Only the four-row menu moves the cursor, wrapping between rows 0 and 3.
                switch (menuLevel) {
                case 0:
                    if (cursor == 0) {
                        cursor = 3;
                    } else {
                        cursor--;
                    }
                    break;
                default:
                    break;
                }
                break;

            case DOWN:
                switch (menuLevel) {
                case 0:
                    if (cursor == 3) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                    break;
                default:
                    break;
                }
                break;
            }
            break;

        case TOURNAMENTRANK: // Tournament menu, lists and registration
            switch (keyCode) {
            case RIGHT_SOFT: // Back
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;

                // Back goes from level 0 to LOBBY, from levels 1, 2 and 4 to the menu, and from
                // levels 3, 5 and 6 one level down; at level 7 it acts only after an error reply,
                // going back to email entry.
                if (menuLevel == 0) {
                    // Return to main menu
                    screenState = LOBBY;
                    cursor = 0;

                } else if (menuLevel != 1 && menuLevel != 2 && menuLevel != 4) {
                    if (menuLevel != 7) {
                        menuLevel--;
                    } else if (emailError) {
                        menuLevel = 5;
                        cursor = 0;
                        emailError = false;
                    }
                } else {
                    menuLevel = 0;
                }
                break;
            case LEFT_SOFT:
            case SELECT_KEY:
                // Confirm / Next
                overlayDirty = true;
                // Levels 1 and 3 only display a reply, so select is ignored there.
                if (menuLevel != 1 && menuLevel != 3) {
                    activateSelection();
                }
                break;
            }
            switch (action) {
            case UP:
                // These levels wrap over three rows; at level 4 the pointer is drawn at a fixed
                // place and activateSelection ignores cursor.
                if (menuLevel == 0 || menuLevel == 4 || menuLevel == 5 || menuLevel == 6) {
                    if (cursor == 0) {
                        cursor = 2;
                    } else {
                        cursor--;
                    }
                } else if (menuLevel == 2 && roomCount > 0) {
                    if (cursor == 0) {
                        cursor = roomCount - 1;
                    } else {
                        cursor--;
                    }
                }
                break;

            case DOWN:
                if (menuLevel == 0 || menuLevel == 4 || menuLevel == 5 || menuLevel == 6) {
                    if (cursor == 2) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                } else if (menuLevel == 2 && roomCount > 0) {
                    if (cursor == roomCount - 1) {
                        cursor = 0;
                    } else {
                        cursor++;
                    }
                }
                break;
            }
            break;

        case TIMEOUT: // Connection timeout screen
            switch (keyCode) {
            case RIGHT_SOFT:
                // The client is marked inactive before control goes back to the MIDlet.
                midlet.client.active = false;
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.exitLobby(false);
                break;
            }
            break;

        case ALREADY_RUNNING: // Game already running
            switch (keyCode) {
            case RIGHT_SOFT:
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                // Right soft posts request 24 and left soft request 6; request 6 uses whatever
                // menuLevel and pageBase are already set.
                midlet.client.request = 24;
                startAnimation();
                screenState = LOADING;
                break;
            case LEFT_SOFT:
            case SELECT_KEY:
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                midlet.client.request = 6;
                startAnimation();
                screenState = LOADING;
                break;
            }
            break;

        case BROWSE_CONFIRM: // Confirm leaving the game for the phone browser
            switch (keyCode) {
            // Declining posts request 29 and marks the client active again.
            case RIGHT_SOFT:
                startAnimation();
                screenState = LOADING;
                overlayDirty = true;
                midlet.client.request = 29;
                midlet.client.active = true;
                break;
            case LEFT_SOFT: // open the browser and close the game
                // platformRequest is followed by destroyApp(true); any exception is only printed
                // and the confirm screen stays up.
                try {
                    System.out.println("GO TO wml = " + browseUrl);
                    midlet.platformRequest(browseUrl);
                    midlet.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            break;
        }

        repaint();
    }

    /**
     * Routes a command from a text box or the browse form by the current screenState, then returns
     * display to this canvas and repaints.
     */
    public final void commandAction(Command command, Displayable display)
    {
        switch (screenState) {
        case NAME_INPUT: // Name text box
            if (command == okCommand) {
                // OK stores the typed name and back keeps the old one; either way a non-empty name
                // selects the login row.
                playerName = inputBox.getString();
                screenState = NAME_ENTRY;
                if (!playerName.equals(""))
                    cursor = 1;
                else
                    cursor = 0;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == backCommand) {
                screenState = NAME_ENTRY;
                if (!playerName.equals(""))
                    cursor = 1;
                else
                    cursor = 0;
                Display.getDisplay(midlet).setCurrent(this);
            }
            break;

        case ROOM_NAME_INPUT: // Room name entry — create the room
            // OK posts request 4 with the typed room name; back returns to a fully redrawn LOBBY.
            if (command == okCommand) {
                backgroundDirty = true;
                roomName = inputBox.getString();
                cursor = 0;
                startAnimation();
                screenState = LOADING;
                midlet.client.request = 4;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == backCommand) {
                backgroundDirty = true;
                overlayDirty = true;
                lobbyDirty = true;
                cursor = 0;
                prevCursor = 0;
                screenState = LOBBY;
                cursor = 0;
                Display.getDisplay(midlet).setCurrent(this);
            }
            break;

        case TOURNAMENTRANK: // Tournament registration data
            if (command == okCommand) {
                // OK stores the box text into the field named by cursor, then advances cursor so
                // entry, confirmation and the next row follow in order; back stores nothing.
                switch (menuLevel) {
                case 5: // Email entry
                    if (cursor == 0) {
                        emailAddress = inputBox.getString();
                        cursor = 1;
                        Display.getDisplay(midlet).setCurrent(this);
                    } else if (cursor == 1) {
                        emailConfirm = inputBox.getString();
                        cursor = 2;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    break;
                case 6: // Password entry
                    if (cursor == 0) {
                        password = inputBox.getString();
                        cursor = 1;
                        Display.getDisplay(midlet).setCurrent(this);
                    } else if (cursor == 1) {
                        passwordConfirm = inputBox.getString();
                        cursor = 2;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    break;
                }
            } else if (command == backCommand) {
                Display.getDisplay(midlet).setCurrent(this);
            }
            break;

        case BROWSE_FORM: // Notice form with optional browse command
            // OK and back act the same: request 29 is posted, the client is reactivated and the
            // form is dropped.
            if (command == okCommand) {
                startAnimation();
                screenState = LOADING;
                overlayDirty = true;
                backgroundDirty = true;
                midlet.client.request = 29;
                midlet.client.active = true;
                resultForm = null;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == backCommand) {
                startAnimation();
                screenState = LOADING;
                overlayDirty = true;
                backgroundDirty = true;
                midlet.client.request = 29;
                midlet.client.active = true;
                resultForm = null;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (command == browseCommand) {
                screenState = BROWSE_CONFIRM;
                midlet.client.bannerImage = null;
                resultForm = null;
                browseCommand = null;
                Display.getDisplay(midlet).setCurrent(this);
            }
            break;
        }
        repaint();
    }

    /**
     * Draws one frame in three layers: background, dark translucent overlay, then the screen for
     * screenState. LOBBY and LOADING skip layers that have not changed, relying on the pixels
     * already on screen.
     */
    public final void paint(Graphics g)
    {
        // The Nokia DirectGraphics wrapper supplies alpha-blended polygon fills and rotated image
        // drawing.
        DirectGraphics d = DirectUtils.getDirectGraphics(g);
        g.setFont(plainFont);

        // === Background handling ===
        // Main menu uses dirty-region clipping to only repaint the changed cell
        if (screenState == LOBBY) {
            // A full background is drawn only when flagged; otherwise it is redrawn inside the
            // previous cell, then inside the new one. Cells are 104 by 68, so cell 3 covers x 104
            // to 207 and y 68 to 135.
            if (backgroundDirty) {
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
                backgroundDirty = false;
            } else {
                // Clip to only the previously selected cell, redraw bg there,
                // then clip to the newly selected cell
                switch (prevCursor) {
                case 0:
                    g.setClip(0, 0, 104, 68);
                    break;
                case 1:
                    g.setClip(104, 0, 104, 68);
                    break;
                case 2:
                    g.setClip(0, 68, 104, 68);
                    break;
                case 3:
                    g.setClip(104, 68, 104, 68);
                    break;
                case 4:
                    g.setClip(104, 136, 104, 68);
                    break;
                default:
                    g.setClip(0, 0, 104, 68);
                    break;
                }

                g.drawImage(midlet.backgroundImage, 0, 0, 20);
                // The clip set here stays in force for the rest of the frame, so the overlay and
                // cell drawing below touch only the new cell.
                switch (cursor) {
                case 0:
                    g.setClip(0, 0, 104, 68);
                    break;
                case 1:
                    g.setClip(104, 0, 104, 68);
                    break;
                case 2:
                    g.setClip(0, 68, 104, 68);
                    break;
                case 3:
                    g.setClip(104, 68, 104, 68);
                    break;
                case 4:
                    g.setClip(104, 136, 104, 68);
                    break;
                }
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
            }
            // Re-enables one LOBBY cursor move now that a frame has been drawn.
            keyReady = true;
        } else if (screenState == LOADING) {
            // LOADING keeps the last frame's background, so the dots and text repaint over it
            // without a flicker-causing clear.
            if (backgroundDirty) {
                g.drawImage(midlet.backgroundImage, 0, 0, 20);
                backgroundDirty = false;
            }
        } else {
            // Other screens redraw everything each frame, and set the flag so the next LOBBY or
            // LOADING frame starts from a full background.
            backgroundDirty = true;
            g.drawImage(midlet.backgroundImage, 0, 0, 20);
        }

        // === Dark translucent overlay ===
        int[] edgeX = {0, 0, 208, 208};
        // Corners of the whole 208-pixel-square screen, used for the full-screen overlay fill.
        int[] edgeY = {0, 208, 208, 0};

        if (screenState == LOBBY) {
            // The top byte is alpha: 0x66 is 102 of 255, lighter for the menu, and 0xB2 is 178 of
            // 255, darker for other screens.
            d.fillPolygon(edgeX, 0, edgeY, 0, 4, 0x66000000);
        } else if (screenState == LOADING) {
            if (overlayDirty) {
                d.fillPolygon(edgeX, 0, edgeY, 0, 4, 0xB2000000);
                overlayDirty = false;
            }
        } else {
            d.fillPolygon(edgeX, 0, edgeY, 0, 4, 0xB2000000);
        }

        switch (screenState) {
        case ERROR: // Error message
            g.setColor(16777215);
            // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER; 16777215 is 0xFFFFFF, white.
            g.drawString(statusMessage, 4, 14, 20);
            // Buttons are 40 wide at y 184, so x 168 puts the back button flush with the right
            // edge and x 0 puts the confirm button at the left.
            drawButton(g, 168, 184, 3);
            break;

        case WELCOME: // Welcome screen / instructions
        {
            g.setColor(16777215);

            switch (helpPage) {
            case 0:
                g.drawString("友情提示", 104, 20, 17);
                g.drawString("为了节省您在多人", 104, 50, 17);
                g.drawString("游戏过程中的流量", 104, 80, 17);
                g.drawString("费用，建议您使用", 104, 110, 17);
                // Rotation values 270 and 90 turn the pointer image into a down or up scroll hint,
                // pointing to the other help page.
                d.drawImage(pointerImage, 104, 140, 17, 270);
                break;
            case 1:
                d.drawImage(pointerImage, 104, 5, 17, 90);
                g.drawString("GPRS包月套餐业务", 104, 20, 17);
                g.drawString("收费详情请咨询中", 104, 50, 17);
                g.drawString("国移动1860热线", 104, 80, 17);
                break;
            }

            drawButton(g, 0, 184, 4);
            drawButton(g, 168, 184, 3);
            break;
        }

        case NAME_ENTRY: // Name entry screen
            g.setColor(0);
            g.fillRect(20, 54, 90, 24);
            g.setColor(16777215);
            g.drawString("请输入姓名:", 20, 30, 20);
            g.drawRect(20, 54, 91, 25);
            g.drawString(playerName, 23, 57, 20);
            g.drawString("登陆", 20, 81, 20);
            pointerX = 10;
            // Row 0 puts the pointer at y 31 beside the field label and row 1 at y 82 beside the
            // login text.
            pointerY = cursor * 51 + 31;
            g.drawImage(pointerImage, pointerX, pointerY, 20);
            drawButton(g, 0, 184, 4);
            drawButton(g, 168, 184, 3);
            break;

        case LOBBY: // Main menu
        {
            try {
                // Darken the empty bottom-left cell
                int[] px = {0, 0, 103, 103};
                int[] py = {136, 208, 208, 136};
                d.fillPolygon(px, 0, py, 0, 4, 0x7F000000);
                // The resource is a strip of 96-pixel-wide graphics; cell i copies the strip
                // starting at x 96*i into a transparent 96 by 64 image.
                Image decorImage = Image.createImage("/lobby.png");

                if (lobbyDirty) {
                    // Full redraw: draw all decorative cells
                    for (int i = 0; i < 5; i++) {
                        cellImage = DirectUtils.createImage(96, 64, 0);
                        cellImage.getGraphics().drawImage(decorImage, -96 * i, 0, 20);

                        switch (i) {
                        case 0: // top-left
                        {
                            int[] px2 = {0, 0, 103, 103};
                            int[] py2 = {0, 67, 67, 0};
                            // Each cell is darkened with 0x7F; unselected cells are drawn first
                            // and then darkened, while the selected cell is darkened behind and
                            // drawn on top so only it looks bright.
                            if (cursor != 0) {
                                g.drawImage(cellImage, 4, 2, 20);
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                            } else {
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                g.drawImage(cellImage, 4, 2, 20);
                            }
                            break;
                        }
                        case 1: // top-right
                        {
                            int[] px2 = {104, 104, 208, 208};
                            int[] py2 = {0, 67, 67, 0};
                            if (cursor != 1) {
                                g.drawImage(cellImage, 108, 2, 20);
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                            } else {
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                g.drawImage(cellImage, 108, 2, 20);
                            }
                            break;
                        }
                        case 2: // middle-left
                        {
                            int[] px2 = {0, 0, 103, 103};
                            int[] py2 = {68, 135, 135, 68};
                            if (cursor != 2) {
                                g.drawImage(cellImage, 4, 70, 20);
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                            } else {
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                g.drawImage(cellImage, 4, 70, 20);
                            }
                            break;
                        }
                        case 3: // middle-right
                        {
                            int[] px2 = {104, 104, 208, 208};
                            int[] py2 = {68, 135, 135, 68};
                            if (cursor != 3) {
                                g.drawImage(cellImage, 108, 70, 20);
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                            } else {
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                g.drawImage(cellImage, 108, 70, 20);
                            }
                            break;
                        }
                        case 4: // bottom-right
                        {
                            int[] px2 = {104, 104, 208, 208};
                            int[] py2 = {136, 208, 208, 136};
                            if (cursor != 4) {
                                g.drawImage(cellImage, 108, 140, 20);
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                            } else {
                                d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                g.drawImage(cellImage, 108, 140, 20);
                            }
                            break;
                        }
                        }
                    }

                    lobbyDirty = false;

                } else {
                    if (!lobbyDirty) {
                        // Redraw only the previously and newly selected cells
                        for (int i = 0; i < 5; i++) {
                            cellImage = DirectUtils.createImage(96, 64, 0);
                            cellImage.getGraphics().drawImage(decorImage, -96 * i, 0, 20);

                            switch (i) {
                            case 0:
                            {
                                int[] px2 = {0, 0, 103, 103};
                                int[] py2 = {0, 68, 68, 0};
                                // The previous cell first gets the menu overlay back, then its
                                // graphic, then the dimming; the new cell gets dimming behind its
                                // graphic.
                                if (prevCursor == 0) {
                                    g.setClip(0, 0, 108, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x66000000);
                                    g.drawImage(cellImage, 4, 2, 20);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                } else if (cursor == 0) {
                                    g.setClip(0, 0, 108, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                    g.drawImage(cellImage, 4, 2, 20);
                                }
                                break;
                            }
                            case 1:
                            {
                                int[] px2 = {104, 104, 208, 208};
                                int[] py2 = {0, 68, 68, 0};
                                if (prevCursor == 1) {
                                    g.setClip(104, 0, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x66000000);
                                    g.drawImage(cellImage, 108, 2, 20);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                } else if (cursor == 1) {
                                    g.setClip(104, 0, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                    g.drawImage(cellImage, 108, 2, 20);
                                }
                                break;
                            }
                            case 2:
                            {
                                int[] px2 = {0, 0, 104, 104};
                                int[] py2 = {68, 136, 136, 68};
                                if (prevCursor == 2) {
                                    g.setClip(0, 68, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x66000000);
                                    g.drawImage(cellImage, 4, 70, 20);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                } else if (cursor == 2) {
                                    g.setClip(0, 68, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                    g.drawImage(cellImage, 4, 70, 20);
                                }
                                break;
                            }
                            case 3:
                            {
                                int[] px2 = {104, 104, 208, 208};
                                int[] py2 = {68, 136, 136, 68};
                                if (prevCursor == 3) {
                                    g.setClip(104, 68, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x66000000);
                                    g.drawImage(cellImage, 108, 70, 20);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                } else if (cursor == 3) {
                                    g.setClip(104, 68, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                    g.drawImage(cellImage, 108, 70, 20);
                                }
                                break;
                            }
                            case 4:
                            {
                                int[] px2 = {104, 104, 208, 208};
                                int[] py2 = {136, 208, 208, 136};
                                if (prevCursor == 4) {
                                    g.setClip(104, 136, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x66000000);
                                    g.drawImage(cellImage, 108, 140, 20);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                } else if (cursor == 4) {
                                    g.setClip(104, 136, 104, 68);
                                    d.fillPolygon(px2, 0, py2, 0, 4, 0x7F000000);
                                    g.drawImage(cellImage, 108, 140, 20);
                                }
                                break;
                            }
                            }
                        }
                    }
                }

                // Dropping the scratch image before asking for collection keeps heap use low on
                // each frame.
                cellImage = null;
                System.gc();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            drawButton(g, 0, 184, 4);
            break;
        }

        case ROOM_LIST: // Room list
        {
            g.setColor(16777215);
            if (roomCount == 0) {
                g.drawString("目前没有房间.", 20, 52, 20);
            } else {
                if (menuLevel == 1) {
                    g.drawString("所有的房间: " + roomCount, 5, 6, 20);
                } else {
                    g.drawString("返回", 11, 6, 20);
                }

                int numToShow;
                // The last view shows only the remainder; with 12 rooms, view 3 shows 12 - 10 = 2
                // rows and earlier views show 5.
                if (menuLevel * ROOMS_PER_VIEW >= roomCount) {
                    numToShow = roomCount - (menuLevel - 1) * ROOMS_PER_VIEW;
                } else {
                    numToShow = ROOMS_PER_VIEW;
                }
                for (int i = 0; i < numToShow; i++) {
                    int index = i + (menuLevel - 1) * ROOMS_PER_VIEW;
                    // Row labels are 1-based global numbers, and roomList holds only the current
                    // block, so global index 27 reads roomList[7].
                    g.drawString((index + 1) + ": " +
                                 roomList[index % ROOMS_PER_PAGE], 11, i * 24 + 30, 20);
                }

                // The next row appears only after a full view with more rooms beyond it.
                if (numToShow == ROOMS_PER_VIEW && roomCount > menuLevel * ROOMS_PER_VIEW) {
                    // "Next" sits on the row after the last room
                    g.drawString("下一步", 11, 30 + ROOMS_PER_VIEW * 24, 20);
                }

                drawButton(g, 0, 184, 4);
                // Row y is 7 + cursor*24, so cursor 1 meets the first room at y 30 and cursor 6
                // the next row at y 150.
                g.drawImage(pointerImage, 5, 7 + cursor * 24, 20);
            }
            drawButton(g, 168, 184, 3);
            // Count failed responses; give up after three
            if (midlet.client.response != null && midlet.client.response.length >= 1) {
                if (midlet.client.response[0].compareTo("ioe") == 0) {
                    midlet.client.failCount++;
                } else if (midlet.client.response[0].length() >= 4) {
                    if (midlet.client.response[0].substring(1, 4).compareTo("xml") == 0) {
                        midlet.client.failCount++;
                    } else {
                        midlet.client.active = false;
                        statusMessage = "与服务器连接失败";
                        screenState = ERROR;
                    }
                }
            }
            // After three counted failures the counter is reset, the client stops, and repaint
            // draws the error screen in place of the list.
            if (midlet.client.failCount >= 3) {
                midlet.client.failCount = 0;
                statusMessage = "与服务器连接失败";
                screenState = ERROR;
                midlet.client.active = false;
                repaint();
            }
            break;
        }

        case WAITROOM: // Waiting room - players joined
        {
            g.setColor(16777215);
            g.drawString(roomName, 18, 6, 20);

            // Slots up to playerCount show names, and the rest of the six show only their numbers;
            // rows are 24 pixels apart from y 24.
            for (int i = 0; i < playerCount; i++) {
                g.drawString((i + 1) + ": " + players[i], 11, i * 24 + 24, 20);
            }

            for (int i = playerCount; i < MAX_PLAYERS; i++) {
                g.drawString((i + 1) + ": ", 11, i * 24 + 24, 20);
            }
            drawButton(g, 168, 184, 3);

            if (canStart) {
                drawButton(g, 0, 184, 0);
            }
            break;
        }

        case LOADING: // Loading screen / network progress
        {
            g.setColor(0xFFFFFF);
            g.drawString("浏览全国排行榜请访问", 104, 70, 17);
            g.drawString("rankings.example", 104, 90, 17);

            // On the first frame historyIndex goes from -1 to 0. Later frames first evaluate the
            // array slot, then the increment, so history[k] = k+1; after six frames history holds
            // 1 to 6 and the dots show 6, 5, 4, 3, 2, 1 from the left.
            if (historyIndex >= 0) {
                // Forces one full redraw plus an extra repaint on the first animated frame.
                if (firstVisit) {
                    backgroundDirty = true;
                    overlayDirty = true;
                    firstVisit = false;
                    repaint();

                }
                if (historyIndex < 6) {
                    history[historyIndex] = ++historyIndex;
                    drawColorHistory(historyIndex - 1, g);
                } else {
                    // The lap restarts at 1 without drawing dots this frame; dots not rewritten by
                    // later frames keep their earlier colors.
                    historyIndex = 1;
                    orderedHistory[5] = 4;
                }
            } else {
                historyIndex = 0;
                drawColorHistory(historyIndex, g);
            }
        }
        break;

        case ALL_RANK: // Ranking selection (my total / my weekly / top 5 / weekly top 5)
        {
            g.setColor(16777215);
            switch (menuLevel) {
            case 0:

                try {
                    Image decorImage = Image.createImage("/lobby.png");
                    cellImage = DirectUtils.createImage(96, 68, 0);
                    // The menu header is the third strip of the lobby graphics, copied into a 96
                    // by 68 scratch image.
                    cellImage.getGraphics().drawImage(decorImage, -96 * 2, 0, 20);
                    g.drawImage(cellImage, 5, 5, 20);
                    cellImage = null;
                } catch (IOException e) {
                }
                System.gc();
                g.drawString("1. 我的总排名", 15, 80, 20);
                g.drawString("2. 我的周排名", 15, 104, 20);
                g.drawString("3. 玩家前5名", 15, 128, 20);
                g.drawString("4. 本周前5名", 15, 152, 20);
                // Rows are 24 pixels apart from y 80, and the pointer sits 2 pixels lower at
                // cursor*24 + 82.
                g.drawImage(pointerImage, 5, cursor * 24 + 82, 20);

                drawButton(g, 0, 184, 4);
                drawButton(g, 168, 184, 3);
                break;
            default: {
                g.setFont(boldFont);
                switch (menuLevel) {
                case 1:
                    g.drawString("我的总排名", 10, 8, 20);
                    break;
                case 2:
                    g.drawString("我的周排名", 10, 8, 20);
                    break;
                case 3:
                    g.drawString("玩家前5名", 10, 8, 20);
                    break;
                case 4:
                    g.drawString("本周前5名", 10, 8, 20);
                    break;
                }

                g.setFont(plainFont);
                // rankData is read as five triples at indices 0 to 14, so a reply needs at least
                // 15 entries; a triple whose first entry is empty is skipped, and triple 2 at
                // index 6 lands at y 78.
                for (int i = 0; i < 15; i += 3) {
                    if (rankData[i].compareTo("") != 0) {
                        g.drawString(rankData[i] + ". " + rankData[i + 1] + " - " + rankData[i + 2],
                                     10, (i / 3) * 24 + 30, 20);
                    }
                }
                drawButton(g, 168, 184, 3);
                break;
            }
            }
            break;
        }

        case TOURNAMENTRANK: // Tournament screens
        {
            g.setColor(16777215);
            switch (menuLevel) {
            case 0:
                try {
                    Image decorImage = Image.createImage("/lobby.png");
                    cellImage = DirectUtils.createImage(96, 68, 0);
                    cellImage.getGraphics().drawImage(decorImage, -96 * 2, 0, 20);
                    g.drawImage(cellImage, 5, 5, 20);
                    cellImage = null;
                } catch (IOException e) {
                }
                System.gc();
                g.drawString("1. 当前竞赛", 15, 80, 20);
                g.drawString("2. 即将来临的竞赛", 15, 104, 20);
                g.drawString("3. 注册", 15, 128, 20);
                g.drawImage(pointerImage, 5, cursor * 24 + 82, 20);

                drawButton(g, 0, 184, 4);
                drawButton(g, 168, 184, 3);
                break;

            case 1:
                g.setFont(boldFont);
                // Levels 1 and 3 show entry 0 in bold and entries 1 to 3 below it, the last two
                // with their labels.
                g.drawString(rankData[0], 1, 2, 20);
                g.setFont(plainFont);
                g.drawString(rankData[1], 1, 26, 20);
                g.drawString("开始:" + rankData[2], 1, 26 + 24, 20);
                g.drawString("结束:" + rankData[3], 1, 26 + 48, 20);

                g.drawString("更多的详细资料:", 104, 98, 17);
                g.drawString("rankings.example", 104, 122, 17);
                drawButton(g, 168, 184, 3);
                break;

            case 2:
                g.setFont(boldFont);
                g.drawString("即将来临的", 10, 8, 20);
                g.drawString("竞赛", 10, 32, 20);
                g.setFont(plainFont);
                // A "none" marker in entry 0 shows a notice instead of the list; otherwise
                // roomCount names are listed with the pointer at 54 + cursor*24.
                if (rankData[0].compareTo("none") == 0) {
                    g.drawString("竞赛尚未开始", 104, 42, 17);
                    g.drawString("具体开赛时间", 104, 56, 17);
                    g.drawString("敬请关注:", 104, 70, 17);
                    g.drawString("rankings.example", 104, 85, 17);

                } else {
                    for (int i = 0; i < roomCount; i++) {
                        g.drawString((i + 1) + ": " + tournamentNames[i], 10, i * 24 + 52, 20);
                    }
                    g.drawImage(pointerImage, 4, 54 + cursor * 24, 20);
                    drawButton(g, 0, 184, 4);
                }
                drawButton(g, 168, 184, 3);
                break;

            case 3:
                g.setFont(boldFont);
                g.drawString(rankData[0], 1, 2, 20);
                g.setFont(plainFont);
                g.drawString(rankData[1], 1, 26, 20);
                g.drawString("开始:" + rankData[2], 1, 26 + 24, 20);
                g.drawString("结束:" + rankData[3], 1, 26 + 48, 20);
                g.drawString("更多的详细资料:", 104, 98, 17);
                g.drawString("rankings.example", 104, 122, 17);
                drawButton(g, 168, 184, 3);
                break;

            case 4:
                g.setFont(plainFont);
                // Both variants keep the pointer at a fixed row; the registered variant adds one
                // more line of text above it.
                if (registered) {
                    g.drawString("已注册", 15, 12, 20);
                    g.drawString("改变信息 ", 15, 36, 20);
                    g.drawString("如果要参加竞赛和", 104, 56, 17);
                    g.drawString("获得奖品，请先注", 104, 76, 17);
                    g.drawString("册，详情请访问：", 104, 96, 17);
                    g.drawString("rankings.example", 116, 90, 17);
                } else {
                    g.drawString("注册信息", 15, 36, 20);
                    g.drawString("如果要参加竞赛和", 104, 56, 17);
                    g.drawString("获得奖品，请先注", 104, 76, 17);
                    g.drawString("册，详情请访问：", 104, 96, 17);
                    g.drawString("rankings.example", 116, 90, 17);
                }
                g.drawImage(pointerImage, 5, 38, 20);
                drawButton(g, 0, 184, 4);
                drawButton(g, 168, 184, 3);
                break;

            case 5: // Email entry/confirmation
            {
                g.setFont(boldFont);
                g.setFont(plainFont);
                // The mismatch warning is shown for one frame only, since the flag is cleared as
                // soon as it is drawn.
                if (emailError) {
                    g.setColor(0xFF0000);
                    g.drawString("Email地址不匹配", 15, 8, 20);
                    emailError = false;
                }

                g.setColor(0);
                g.fillRect(15, 68 - 24, 110, 24);
                g.fillRect(15, 68 + 32, 110, 24);
                g.setColor(16777215);
                g.drawString("请输入Email地址:", 15, 68 - 48, 20);
                g.drawRect(15, 68 - 24, 110 + 1, 24);
                g.drawString("效验Email地址:", 15, 74, 20);
                g.drawRect(15, 68 + 32, 110 + 1, 24);

                // Truncate long addresses with up to three dots
                int dot = 0;
                int maxLen = 90;
                StringBuffer text = new StringBuffer();
                char buffer[] = emailAddress.toCharArray();
                for (int i = 0; i < emailAddress.length(); i++) {
                    if (plainFont.stringWidth(text.toString()) > maxLen) {
                        if (dot++ < 3) text.append('.');
                        continue;
                    }
                    text.append(buffer[i]);
                }
                g.drawString(text.toString(), 19, 46, 20);

                dot = 0;
                text = new StringBuffer();
                buffer = emailConfirm.toCharArray();
                for (int i = 0; i < emailConfirm.length(); i++) {
                    if (plainFont.stringWidth(text.toString()) > maxLen) {
                        if (dot++ < 3) text.append('.');
                        continue;
                    }
                    text.append(buffer[i]);
                }
                g.drawString(text.toString(), 19, 102, 20);
                g.drawString("下一步", 15, 122 + 4, 20);
                // Rows 0, 1 and 2 put the pointer at y 22, 76 and 128, beside the two field labels
                // and the next row.
                switch (cursor) {
                case 0:
                    pointerY = 14 + 8;
                    break;
                case 1:
                    pointerY = 68 + 8;
                    break;
                case 2:
                    pointerY = 122 + 6;
                    break;
                }
                g.drawImage(pointerImage, 4, pointerY, 20);

                drawButton(g, 168, 184, 3);
                drawButton(g, 0, 184, 4);
                break;
            }

            case 6: // Password entry/confirmation
            {
                g.setFont(boldFont);
                g.setFont(plainFont);
                if (passwordError) {
                    g.setColor(0xFF0000);
                    g.drawString("密码不匹配", 15, 8, 20);
                    passwordError = false;
                }

                // Draw two password input fields
                g.setColor(0);
                g.fillRect(15, 68 - 24, 110, 24);
                g.fillRect(15, 68 + 32, 110, 24);
                g.setColor(16777215);
                g.drawString("请输入密码:", 15, 68 - 48, 20);
                g.drawRect(15, 68 - 24, 110 + 1, 24 + 1);
                g.drawString("效验密码:", 15, 74, 20);
                g.drawRect(15, 68 + 32, 110 + 1, 24 + 1);

                // A fixed run of asterisks is drawn whatever the length, so the field shows only
                // whether something was entered.
                if (password.length() > 0) {
                    g.drawString("*********", 19, 46, 20);
                }
                if (passwordConfirm.length() > 0) {
                    g.drawString("*********", 19, 102, 20);
                }

                g.drawString("下一步", 15, 122 + 4, 20);

                switch (cursor) {
                case 0:
                    pointerY = 14 + 8;
                    break;
                case 1:
                    pointerY = 68 + 8;
                    break;
                case 2:
                    pointerY = 122 + 6;
                    break;
                }
                g.drawImage(pointerImage, 4, pointerY, 20);

                drawButton(g, 168, 184, 3);
                drawButton(g, 0, 184, 4);
                break;
            }

            case 7: // Registration confirmation
                g.setFont(boldFont);
                g.drawString("确认", 15, 8, 20);
                g.setFont(plainFont);
                // The error variant draws both buttons because the back key acts at this level
                // only when emailError is set; the success variant shows only the confirm button.
                if (emailError) {
                    g.setFont(boldFont);
                    g.drawString("Email地址已存在", 104, 14 + 12, 17);
                    g.setFont(plainFont);
                    g.drawString("注册信息详情请查询", 104, 46 + 12, 17);
                    g.drawString("rankings.example", 104, 61 + 12, 17);
                    drawButton(g, 168, 184, 3);
                    drawButton(g, 0, 184, 4);
                } else {
                    g.setFont(boldFont);
                    g.drawString("注册成功", 104, 20 + 12, 17);
                    g.setFont(plainFont);
                    g.drawString("注册信息详情请查询", 104, 52 + 12, 17);
                    g.drawString("rankings.example", 104, 67 + 12, 17);
                    drawButton(g, 0, 184, 4);
                }
                break;
            }

            break;
        }

        case TIMEOUT: // Timeout screen
            g.setColor(0xFFFFFF);
            g.drawString("连接超时错误！", 20, 52, 20);
            drawButton(g, 168, 184, 3);
            break;
        case ALREADY_RUNNING: // Game already running
            g.setColor(0xFFFFFF);
            g.drawString("游戏已经运行！", 20, 52, 20);
            drawButton(g, 0, 184, 4);
            drawButton(g, 168, 184, 3);
            break;

        case BROWSE_CONFIRM: // Confirm opening the browser
        {
            g.setColor(0xFFFFFF);
            g.drawString("您确定要浏览信息吗？", 104, 20, 17);
            g.drawString("选择确定按钮将会关闭", 104, 50, 17);
            g.drawString("游戏进入手机浏览器", 104, 80, 17);
        }

        // These two buttons belong to the browse confirmation screen only, since the case ends
        // with the break below.
        drawButton(g, 0, 184, 4);
        drawButton(g, 168, 184, 3);

        break;
        }
        // A collection is requested after each frame to keep the heap low.
        System.gc();
    }

    /**
     * Animation loop: queues a repaint, then sleeps whatever is left of a 30 ms frame, so 4 ms of
     * work gives a 26 ms sleep. It exits after running turns false, at most one frame later.
     */
    public final void run()
    {
        long lastFrame = System.currentTimeMillis();

        // Repaint at most every 30 ms while the loading animation runs
        while (running) {
            repaint();
            int elapsed = (int)(System.currentTimeMillis() - lastFrame);
            if (elapsed < 30)
                try {
                    Thread.sleep(30 - elapsed);
                }

                catch (Exception exception) {
                    exception.printStackTrace();
                }

            lastFrame = System.currentTimeMillis();
        }
    }


    /**
     * Draws a 40 by 24 soft-key button with its label picked by type (0, 1, 2, 3, 4 or 8); any
     * other type draws an empty button.
     */
    private void drawButton(Graphics g, int x, int y, int type)
    {
        // Border
        g.setColor(5410937);
        g.drawRect(x - 1, y - 1, 41, 24);
        // Fill
        g.setColor(2904390);
        g.fillRect(x, y, 40, 24);
        // White text
        g.setColor(0xFFFFFF);
        g.setFont(plainFont);
        switch (type) {
        case 8:
            g.drawString("浏览", x + 4, y + 2, 20);
            break;
        case 3:
            g.drawString("返回", x + 4, y + 2, 20);
            break;
        case 2:
            g.drawString("退出", x + 4, y + 2, 20);
            break;
        case 1:
            g.drawString("继续", x + 4, y + 2, 20);
            break;
        case 0:
            g.drawString("开始", x + 4, y + 2, 20);
            break;
        case 4:
            g.drawString("确定", x + 4, y + 2, 20);
            break;
        }
    }

    /**
     * screenState is set before the box is shown so commandAction routes its OK and back to room
     * creation.
     */
    private void promptRoomName()
    {
        screenState = ROOM_NAME_INPUT;
        // This replacement command is also what later text boxes and the browse form receive.
        backCommand = new Command("返回", Command.CANCEL, 0);
        // Room names are limited to 8 characters.
        inputBox = new TextBox("请输入房间名称:", "", 8, TextField.ANY);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(inputBox);
    }

    /**
     * Acts on select within the tournament screens by menuLevel and cursor. Levels that send
     * request 11 set the next menuLevel first, because onTournamentReceived decides how to parse
     * the reply from menuLevel and requestType.
     */
    private void activateSelection()
    {
        switch (menuLevel) {
        case 0: // Tournament menu
            switch (cursor) {
            case 0: // Current tournament
                startAnimation();
                screenState = LOADING;
                requestType = 0;
                midlet.client.request = 11;
                menuLevel = 1;
                break;
            case 1: // Upcoming tournaments
                startAnimation();
                screenState = LOADING;
                requestType = 1;
                midlet.client.request = 11;
                menuLevel = 2;
                cursor = 0;
                break;
            case 2: // Register
                try {
                    // Record 1 of the tournament store holds the saved email; it fills both
                    // address fields so they match. A store error leaves registered unchanged, and
                    // the registration screen needs no request.
                    RecordStore rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
                    if (rs.getNumRecords() == 0) {
                        registered = false;
                    } else {
                        String email = new String(rs.getRecord(1));
                        emailConfirm = email;
                        emailAddress = email;
                        registered = true;
                    }
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {
                }
                menuLevel = 4;
                break;
            }
            break;
        case 2: // Upcoming tournament list
            // An empty upcoming list ignores select; otherwise the chosen id goes out with request
            // 11 and requestType 2.
            if (roomCount > 0) {
                selectedRoomId = roomIds[cursor];
                requestType = 2;
                startAnimation();
                screenState = LOADING;
                requestType = 2;
                midlet.client.request = 11;
                menuLevel = 3;
            }
            break;

        case 4: // Registration info
            menuLevel = 5;
            cursor = 0;
            break;
        case 5: // Email entry
            switch (cursor) {
            case 0: {
                inputBox = new TextBox("请输入Email地址:", emailAddress, 100, TextField.EMAILADDR);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(backCommand);
                inputBox.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(inputBox);
                break;
            }
            case 1: {
                inputBox = new TextBox("效验Email地址:", emailConfirm, 100, TextField.EMAILADDR);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(backCommand);
                inputBox.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(inputBox);
                break;
            }
            case 2: // Both addresses must match
                // Two empty addresses do nothing, a mismatch sets emailError for the warning, and
                // matching addresses move on to password entry.
                if (emailAddress.length() > 0 || emailConfirm.length() > 0) {
                    if (emailAddress.compareTo(emailConfirm) != 0) {
                        emailError = true;
                    } else {
                        menuLevel = 6;
                        cursor = 0;
                    }
                }
                break;
            }
            break;
        case 6: // Password entry
            switch (cursor) {
            case 0: {
                inputBox = new TextBox("请输入密码:", password, 100, TextField.PASSWORD);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(backCommand);
                inputBox.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(inputBox);
                break;
            }
            case 1: {
                inputBox = new TextBox("效验密码:", passwordConfirm, 100, TextField.PASSWORD);
                inputBox.addCommand(okCommand);
                inputBox.addCommand(backCommand);
                inputBox.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(inputBox);
                break;
            }
            case 2: // Next - submit
                // Only matching passwords submit; the registered flag read at level 0 chooses
                // update (4) or new (3), and emailError is cleared so level 7 reflects only the
                // reply.
                if (password.length() > 0 || passwordConfirm.length() > 0) {
                    if (password.compareTo(passwordConfirm) != 0) {
                        passwordError = true;
                    } else {
                        if (registered) {
                            requestType = 4; // Update registration
                        } else {
                            requestType = 3; // New registration
                        }
                        startAnimation();
                        screenState = LOADING;
                        midlet.client.request = 11;
                        menuLevel = 7;
                        cursor = 0;

                        emailError = false;
                    }
                }
                break;
            }
            break;
        case 7: // Registration confirmation
            menuLevel = 0;
            cursor = 0;
            emailError = false;
            break;
        }
    }

    /**
     * Copies history from index down to 0 into the front of orderedHistory, then draws six
     * 10-pixel dots 12 pixels apart from x 15; values 0 to 6 pick the colors, and any other value
     * keeps the previous color.
     */
    private void drawColorHistory(int index, Graphics g)
    {
        System.gc();
        int pos = 0;
        for (int j = index; j >= 0; j--) {
            orderedHistory[pos] = history[j];
            pos++;
        }

        for (int i = 0; i < 6; i++) {
            switch (orderedHistory[i]) {
            case 0:
                g.setColor(255, 255, 255);
                break;
            case 1:
                g.setColor(225, 0, 225);
                break;
            case 2:
                g.setColor(255, 255, 0);
                break;
            case 3:
                g.setColor(0, 255, 0);
                break;
            case 4:
                g.setColor(255, 0, 0);
                break;
            case 5:
                g.setColor(0, 0, 255);
                break;
            case 6:
                g.setColor(125, 125, 125);
                break;
            }
            g.fillRoundRect(15 + i * 12, 50, 10, 10, 5, 5);
            g.setColor(16777215);
            g.setFont(plainFont);
            g.drawString("连接中...", 5, 30, 20);
        }
    }

    /**
     * Stops the animation; a failed login shows the error screen with the client inactive, and
     * success opens the main menu with cell 0 selected.
     */
    public final void onLoginResult(boolean success, String message)
    {
        stopAnimation();
        if (!success) {
            screenState = ERROR;
            statusMessage = "登陆错误";
            midlet.client.active = false;
        } else {
            backgroundDirty = true;
            overlayDirty = true;
            screenState = LOBBY;
            prevCursor = 0;
            cursor = 0;
        }
        repaint();
    }

    public final void returnToMenu()
    {
        stopAnimation();
        midlet.exitLobby(false);
    }

    /**
     * Reply layout: entry 0 is the kind, "0" a room update or "1" the game start, entry 1 the room
     * name, 2 the status, 3 the player count, and 4 to 9 six names, so at least ten entries are
     * needed. A non-numeric status or count throws NumberFormatException.
     */
    public final void onGameResponse(String data[])
    {
        if (data != null) {
            // The first reply after a LOBBY select leaves LOADING for WAITROOM, whatever its kind.
            if (!roomListShown) {
                stopAnimation();
                screenState = WAITROOM;
                roomListShown = true;
            }
            if (data[0].compareTo("0") == 0 && data.length > 9) {
                // Room state update
                roomName = data[1];
                for (int i = 0; i < MAX_PLAYERS; i++) {
                    players[i] = data[i + 4];
                }
                roomStatus = Integer.parseInt(data[2]);

                if (roomStatus == 0) {
                    canStart = true;
                } else {
                    canStart = false;
                }
                playerCount = Integer.parseInt(data[3]);
                repaint();
            } else if (data[0].compareTo("1") == 0 && data.length > 9) {
                // Game starts
                if (!Util.isInitialized())
                    Util.initialize();
                roomName = data[1];
                for (int i = 0; i < MAX_PLAYERS; i++) {
                    players[i] = data[i + 4];
                }
                roomStatus = Integer.parseInt(data[2]);

                playerCount = Integer.parseInt(data[3]);
                // Request 23 is posted, then joinRoom hands names, count, status and ids to the
                // MIDlet's startGame.
                midlet.client.request = 23;
                joinRoom();
            } else {
                // An unrecognised reply raises failCount once, as a failed reply below does.
                if (data.length >= 1) {
                    midlet.client.failCount++;
                }

                if (midlet.client.failCount >= 3) {
                    midlet.client.failCount = 0;
                    midlet.client.active = false;
                    statusMessage = "与服务器连接失败";
                    screenState = ERROR;
                }
            }
        } else {
            // A null reply counts as a failure, and three failures send the screen to ERROR.
            midlet.client.failCount++;
            if (midlet.client.failCount >= 3) {
                midlet.client.failCount = 0;
                midlet.client.active = false;
                statusMessage = "与服务器连接失败";
                screenState = ERROR;
            }
        }
        repaint();
    }

    /**
     * Reply entry 0 is a room count or a marker: "ioe" and "timeout" are errors and "0" means no
     * rooms. Then each room i uses entries 2i+1 (players, shown out of 6) and 2i+2 (name), so room
     * 0 reads entries 1 and 2. menuLevel and pageBase stay as the key handler set them.
     */
    public final void onRoomsReceived(String rooms[])
    {
        if (rooms != null) {
            stopAnimation();
            screenState = ROOM_LIST;
            int i = 0;
            if (rooms[0].compareTo("ioe") == 0) {
                midlet.client.active = false;
                statusMessage = "与服务器连接失败";
                screenState = ERROR;
            } else if (rooms[0].compareTo("0") == 0) {
                roomCount = 0;
            } else if (rooms[0].compareTo("timeout") == 0) {
                midlet.client.active = false;
                statusMessage = "与服务器连接超时";
                screenState = ERROR;
            } else {
                roomCount = Integer.parseInt(rooms[0]);

                // Only one 20-room block is held at a time. For example, 47 rooms with pageBase 2
                // gives 47 − 40 = 7 entries, and 47 with pageBase 0 is capped at 20. The reply
                // must hold 2 × roomsInBlock + 1 entries: a count, then (players, name) pairs.
                int roomsInBlock = roomCount - (pageBase * ROOMS_PER_PAGE);
                if (roomsInBlock > ROOMS_PER_PAGE) roomsInBlock = ROOMS_PER_PAGE;
                roomList = new String[roomsInBlock];
                roomIds = new String[roomsInBlock];
                for (i = 0; i < roomsInBlock; i++) {
                    roomIds[i] = rooms[(i + 1) * 2];
                    roomList[i] = "[" + rooms[i * 2 + 1] + "/6] - " + rooms[(i + 1) * 2];
                }
                // The first room row is selected after every successful fetch.
                cursor = 1;
            }
        } else {
            midlet.client.active = false;
            statusMessage = "与服务器连接失败";
            screenState = ERROR;
        }
        repaint();
    }

    /**
     * Hands the room's data to the MIDlet, then stops the loading animation.
     */
    public final void joinRoom()
    {
        midlet.startGame(playerName, players, playerCount, roomStatus, userId, roomName);
        stopAnimation();
    }

    public final void loadSavedProfile()
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
            // Unlike the welcome path, this reads record 1 without checking the count. On an empty
            // store, getRecord throws InvalidRecordIDException, a RecordStoreException, both
            // fields stay unchanged, and the store is closed.
            userId = new String(rs.getRecord(1)).trim();
            byte nameData[] = rs.getRecord(2);
            if (nameData.length > 0) {
                playerName = Util.toText(nameData, 0, nameData.length);
            } else {
                playerName = "";
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException closeError) {
            }
        }
    }

    /**
     * level becomes menuLevel for the result screen; a one-entry reply is treated as a failure.
     */
    public final void onRankingReceived(String data[], int level)
    {
        stopAnimation();
        if (data != null) {
            menuLevel = level;
            if (data.length == 1) {
                midlet.client.active = false;
                statusMessage = "与服务器连接失败";
                screenState = ERROR;
            } else {
                rankData = data;
                screenState = ALL_RANK;
            }
        } else {
            midlet.client.active = false;
            statusMessage = "与服务器连接失败";
            screenState = ERROR;
        }
        repaint();
    }

    public final void onTournamentReceived(String data[])
    {
        stopAnimation();
        if (data != null) {
            // Level 1 was set by the menu just before the request, so here a one-entry reply is a
            // failure and anything else is shown as the current tournament.
            if (menuLevel == 1) {
                if (data.length == 1) {
                    midlet.client.active = false;
                    statusMessage = "与服务器连接失败";
                    screenState = ERROR;
                } else {
                    rankData = data;
                    screenState = TOURNAMENTRANK;
                }
            } else if (menuLevel != 1 && data[0] != "ioe") {
                rankData = data;
                if (requestType == 1) {
                    if (rankData[0].compareTo("none") != 0) {
                        // Entries come in (id, name) pairs, so six entries give three tournaments
                        // and an odd last entry is dropped.
                        roomCount = data.length / 2;
                        roomIds = new String[roomCount];
                        tournamentNames = new String[roomCount];
                        for (int i = 0; i < roomCount; i++) {
                            roomIds[i] = data[i * 2];
                            tournamentNames[i] = data[i * 2 + 1];
                        }
                    } else {
                        roomCount = 0;
                    }
                } else if (requestType == 3 || requestType == 4) {
                    // An "ie" marker flags the email error; otherwise the address is saved, added
                    // as the first record of a new store or written over record 1 when already
                    // registered.
                    if (rankData[0].compareTo("ie") == 0) {
                        emailError = true;
                    } else {
                        try {
                            RecordStore rs = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
                            if (!registered) {
                                rs.addRecord(emailAddress.getBytes(), 0, emailAddress.getBytes().length);
                            } else {
                                rs.setRecord(1, emailAddress.getBytes(), 0, emailAddress.getBytes().length);
                            }
                            rs.closeRecordStore();
                        } catch (RecordStoreException e) {
                        }
                    }
                }
                screenState = TOURNAMENTRANK;
            } else if (data[0] == "ioe") {
                midlet.client.active = false;
                statusMessage = "与服务器连接失败";
                screenState = ERROR;
            }
        } else {
            midlet.client.active = false;
            statusMessage = "与服务器连接失败";
            screenState = ERROR;
        }
        repaint();
    }

    /**
     * Starts a new thread each call; any threads still running share the running flag and stop
     * together.
     */
    public final void startAnimation()
    {
        thread = new Thread(this);
        running = true;
        thread.start();
    }

    public final void stopAnimation()
    {
        running = false;
    }

    /**
     * Builds a form with an optional centered banner, the notice text, a browse command when a URL
     * is set or back otherwise, and always OK. screenState is left unchanged, so commandAction
     * handles these commands only while it equals BROWSE_FORM.
     */
    public final void showBrowseForm()
    {
        resultForm = new Form(null);

        browseCommand = new Command("浏览", Command.BACK, 1);

        if (midlet.client.bannerImage != null) {
            resultForm.append(new ImageItem(null,
                                            midlet.client.bannerImage, ImageItem.LAYOUT_CENTER |
                                            ImageItem.LAYOUT_NEWLINE_AFTER, null));
        }
        if (noticeText != null && noticeText.length() > 0) {
            resultForm.append(midlet.lobby.noticeText);
        }

        if (browseUrl != null && browseUrl.length() > 0) {
            resultForm.addCommand(browseCommand);
        } else {
            resultForm.addCommand(backCommand);
        }

        resultForm.addCommand(okCommand);

        resultForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(resultForm);
    }

    /**
     * While hidden the menu's pixels may be replaced, and its partial repaint assumes they are
     * not, so LOBBY is marked for a full redraw with cell 0 selected.
     */
    protected final void hideNotify()
    {
        if (screenState == LOBBY) {
            backgroundDirty = true;
            overlayDirty = true;
            lobbyDirty = true;
            cursor = 0;
            prevCursor = 0;
        }
    }

    protected final void showNotify()
    {
        repaint();
    }
}
