/*
 * Draws a three-column soft-key bar and runs the pop-up command menus opened from it. showMenu
 * reads the top screen's command list and chooses which commands sit on the soft keys. The rest
 * are kept in menuItems. openMenu and openSubMenu build ItemScreen menus from those lists and push
 * them on screenStack, with itemsByScreen recording which list each menu shows. Selections come
 * back through onCommand, which either opens a submenu or closes every menu before routing the
 * chosen command to the screen that opened them, while handleKey maps keypad letters to digits and
 * fires commands registered through setKeyCommands.
 */
package email40.app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import email40.app.html.BaseController;
import email40.app.lang.LocalizedStrings;
import email40.app.util.StringUtils;

public final class MenuManager extends Widget implements FormListener
{
  /**
   * Commands not placed on a soft key: each element is a Command or a Vector whose first element
   * is a submenu's heading Command, followed by its entries.
   */
  private Vector menuItems;
  /**
   * Open menu screens, bottom first; the last element is the menu on top.
   */
  private Vector screenStack = new Vector();
  /**
   * Maps each open menu screen to the Vector its rows were built from, so a selected row's link
   * label can be matched back to a Command.
   */
  private Hashtable itemsByScreen = new Hashtable();
  /**
   * Gradient filling the whole bar; rightScroll is the reversed gradient drawn over bounds3 when
   * that rectangle is not empty.
   */
  private GradientFill leftScroll;
  private GradientFill rightScroll;
  /**
   * paint draws leftCommand in the first column, rightCommand in bold in the centre column and
   * middleCommand in the third column.
   */
  private Command leftCommand = null;
  private Command rightCommand = null;
  private Command middleCommand = null;
  /**
   * The command that opens the menu; isMenuCommand compares by identity, so only this instance
   * counts.
   */
  private Command menuCommand = null;
  private Command backCommand = null;
  private ItemScreen currentScreen = null;
  /**
   * The initialisers run in order: charIndex takes 0, numIndex 2 and keyArrayLength 3, so a key
   * entry is an Object[3] holding a Character at 0 and an Integer at 2.
   */
  private static int counter = 0;
  public static final int charIndex = counter++;
  // index 1 of a key entry is skipped
  public static final int numIndex = ++counter;
  public static final int keyArrayLength = ++counter;
  /**
   * Key entries (Object[]) mapped to Commands; arrays don't override equals or hashCode, so the
   * code scans the table instead of looking entries up.
   */
  private Hashtable keyCommands;
  private Rect bounds3 = new Rect();
  /**
   * Each row lists the characters sharing one keypad key; handleKey maps any of them to the
   * character at the position given by the matching keyLetterIndex row.
   */
  private static char[][] keyLetters = new char[][] {
    new char[] { 'm', '0' }, new char[] { 'r', '1' }, new char[] { 't', '2' }, 
      new char[] { 'y', '3', 'z' }, new char[] { 'f', '4' }, 
      new char[] { 'g', '5' }, new char[] { 'h', '6' }, 
      new char[] { 'v', '7' }, new char[] { 'b', '8' }, new char[] { 'n', '9' } };
  /**
   * Only element 2 of each row is read: a one-element array naming the target column, here 1, the
   * digit; for 'y' in row 3 that gives '3', and 'z' maps to '3' too.
   */
  private static int[][][] keyLetterIndex = new int[][][] {
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } }, 
    new int[][] { null, { 0, 1 }, { 1 } } };
  /**
   * Same scheme for the star and hash keys: 'u' maps to '*' and 'j' maps to '#'.
   */
  private static char[] starChars = { 'u', '*' };
  private static int[][] starIndex = { null, { 0, 1 }, { 1 } };
  private static char[] hashChars = { 'j', '#' };
  private static int[][] hashIndex = { null, { 0, 1 }, { 1 } };

  public MenuManager()
  {
    initScrollers();
    this.menuCommand = new Command(LocalizedStrings.getString((short)780), 1, 1);
  }

  /**
   * Example: fonts 14 and 16 pixels high give max(16 + 3, 18) = 19; with no plain font loaded the
   * height falls back to 18.
   */
  public static Size preferredSize()
  {
    int i = 0;
    if ((ItemScreen.boldFont != null) && (ItemScreen.plainFont != null))
      i = Math.max(ItemScreen.boldFont.getHeight(), ItemScreen.plainFont.getHeight());
    else if (ItemScreen.plainFont != null)
      i = ItemScreen.plainFont.getHeight();
    i = Math.max(i + 3, 18);
    return new Size(200, i);
  }

  protected final void paint(Graphics graphics)
  {
    try
    {
      graphics.setFont(ItemScreen.plainFont);

      // The background gradient is drawn from the local origin over the whole widget, whatever the
      // widget's position.
      Rect screenRect = new Rect(new Point(0, 0), this.bounds.getSize());
      this.leftScroll.paint(screenRect.x, screenRect.y, screenRect.width, screenRect.height, graphics);

      if (!this.bounds3.isEmpty())
      {
        Rect highlightRect = new Rect(this.bounds3);
        this.rightScroll.paint(highlightRect.x, highlightRect.y, highlightRect.width, highlightRect.height, graphics);
      }

      // Example for a 240 by 18 bar with a 14-pixel font: textY = 9 - 7 = 2, separators run from y
      // 1 to 16, columns are 80 wide, and labels centre at x 40, 120 and 200.
      int textY = this.bounds.height / 2 - graphics.getFont().getHeight() / 2;
      int lineTop = this.bounds.height / 10;
      int lineBottom = this.bounds.height - this.bounds.height * 15 / 100;
      int leftX = 0; int centerX = 0; int rightX = 0;
      int columnWidth = this.bounds.width / 3;
      int doubleWidth = this.bounds.width << 1;
      int secondColumnX = doubleWidth / 3;
      leftX = columnWidth / 2;
      centerX = columnWidth + leftX;
      rightX = secondColumnX + leftX;
      graphics.setColor(ItemScreen.itemColor);

      if (this.leftCommand != null)
      {
        new Rect(this.bounds.x, 0, columnWidth, this.bounds.height);
        // Labels are cut by fitText to 2 pixels less than a column; anchor 17 is Graphics.HCENTER
        // | Graphics.TOP, so x is the label's centre.
        FormItem.drawText(graphics, ItemScreen.fitText(graphics.getFont(), this.leftCommand.getLabel(), columnWidth - 2), leftX, textY, 17);
      }
      if (this.middleCommand != null)
      {
        new Rect(this.bounds.x + secondColumnX, 0, columnWidth, this.bounds.height);
        FormItem.drawText(graphics, ItemScreen.fitText(graphics.getFont(), this.middleCommand.getLabel(), columnWidth - 2), rightX, textY, 17);
      }
      if (this.rightCommand != null)
      {
        new Rect(this.bounds.x + columnWidth, 0, columnWidth, this.bounds.height);
        // The bold font stays set for the rest of this paint call.
        graphics.setFont(ItemScreen.boldFont);
        FormItem.drawText(graphics, ItemScreen.fitText(graphics.getFont(), this.rightCommand.getLabel(), columnWidth - 2), centerX, textY, 17);
      }

      graphics.setColor(ItemScreen.separatorColor);
      // The first separator is always drawn; the second, between the centre and third columns, is
      // drawn only when a centre command exists.
      graphics.drawLine(columnWidth, lineTop, columnWidth, lineBottom);

      if (this.rightCommand != null)
        graphics.drawLine(secondColumnX, lineTop, secondColumnX, lineBottom);
    }
    catch (Exception e)
    {
    }
  }

  private void initScrollers()
  {
    int steps = 50;
    // The third GradientFill argument is taken from softMenuBgColor; both fills share it and
    // differ only in the order of their two colours.
    int size = ItemScreen.softMenuBgColor;

    this.leftScroll = new GradientFill(ItemScreen.softMenuTextColor, ItemScreen.softMenuBorderColor, size, true, steps);

    this.rightScroll = new GradientFill(ItemScreen.softMenuBorderColor, ItemScreen.softMenuTextColor, size, true, steps);
  }

  public final void reset()
  {
    // Rebuilding picks up any change made to the ItemScreen colour fields since construction.
    initScrollers();
    requestRedraw();
  }

  public final void showMenu(ItemScreen screen, Vector commands, Vector exitCommands, boolean flag)
  {
    // Calls from a screen that DisplayManager does not report as the top screen leave the bar
    // unchanged.
    if (!DisplayManager.getInstance().isTop(screen)) {
      return;
    }
    try
    {
      // For an open menu screen the soft keys are still recomputed, but currentScreen and
      // menuItems keep the values set for the screen that opened the menu.
      boolean alreadyOpen = this.screenStack.contains(screen);

      if (!alreadyOpen)
      {
        this.currentScreen = screen;
      }

      Command primary = null;
      Command left = null;
      Command middle = null;

      Vector items = new Vector();
      // Single entry: a plain Command goes to the centre key. A group with a heading and two or
      // more entries becomes the menu. A group with exactly one entry puts that entry on the
      // centre key.
      if (commands.size() == 1)
      {
        Object first = commands.elementAt(0);
        if ((first instanceof Command)) {
          primary = (Command)first;
        } else if ((first instanceof Vector))
        {
          Vector group = (Vector)first;
          if (group.size() > 2)
          {
            left = this.menuCommand;
            for (int j = 1; j < group.size(); j++)
            {
              group.elementAt(j);
              items.addElement(group.elementAt(j));
            }
          }
          else
          {
            primary = (Command)group.elementAt(1);
          }
        }
      }
      else
      {
        if (commands.size() > 0)
        {
          // The first entry, or a group's heading, is the centre command unless a focused text
          // input supplies its own secondary command.
          primary = getCommandAt(commands, 0);

          FormItem focusItem = screen.getFocusItem();
          if ((focusItem instanceof TextInputItem))
          {
            Command secondary = focusItem.getSecondaryCommand();
            if (secondary != null) {
              primary = secondary;
            }

          }

        }

        commands.size();
        // Dialogs with several commands put the second one straight on the left key, or, when it
        // is a group, offer that group's entries as the menu.
        if ((screen.isBaseDialog()) && (commands.size() > 1))
        {
          if ((commands.elementAt(1) instanceof Command) && (screen.isBaseDialog())) {
            left = (Command)commands.elementAt(1);
          }
          else
          {
            commands.elementAt(1);
            left = this.menuCommand;
            Vector group = (Vector)commands.elementAt(1);
            for (int n = 1; n < group.size(); n++)
            {
              items.addElement(group.elementAt(n));
            }
          }
        }
        else
        {
          commands.size();
          // Otherwise two or more commands open a menu holding all of them except a leading group;
          // the centre command stays in the list and buildMenu skips its row.
          if (commands.size() >= 2)
          {
            left = this.menuCommand;
            int start = commands.elementAt(0) instanceof Vector ? 1 : 0;
            for (int n = start; n < commands.size(); n++) {
              items.addElement(commands.elementAt(n));
            }
          }
        }
      }

      // The third column takes the first exit command, or else a dialog's third command.
      if (exitCommands.size() > 0) {
        middle = (Command)exitCommands.elementAt(0);
      } else if (screen.isBaseDialog() && commands.size() > 2 && commands.elementAt(2) instanceof Command) {
        // A dialog's third choice takes the free right soft key.
        middle = (Command)commands.elementAt(2);
      }
      this.rightCommand = primary;
      this.middleCommand = middle;
      try {
        // With exactly two menu entries the second goes straight onto the left key instead of the
        // menu command: plain commands A and B give items [A, B], so A takes the centre key and B
        // the left key. A group there fails the cast and the menu command is kept.
        if (items.size() == 2)
          this.leftCommand = ((Command)items.elementAt(1));
        else
          this.leftCommand = left;
      }
      catch (Exception e) {
        this.leftCommand = left;
      }
      if (!alreadyOpen) {
        this.menuItems = items;
      }
      requestRedraw();
    }
    catch (Exception e)
    {
      // Any malformed command list leaves the bar with no commands.
      this.leftCommand = null;
      this.rightCommand = null;
      this.middleCommand = null;
      requestRedraw();
    }
  }

  /**
   * Raw key codes -6, -7 and -5 select the left, third-column and centre commands, and 10000
   * selects the third-column command; any other code yields null.
   */
  public final Command getCommandForKey(int keyCode)
  {
    int i = keyCode;
    Command command = null;
    if (i == -6)
    {
      command = this.leftCommand;
    }
    else
      if (i == -7)
      {
        command = this.middleCommand;
      }
      else
        if (i == -5)
        {
          command = this.rightCommand;
        }
        else
          if (i == 10000)
          {
            command = this.middleCommand;
          }
          else
            if (i == 10000)
            {
              command = this.leftCommand;
            }
    return command;
  }

  public final boolean isMenuCommand(Command command)
  {
    if (command == this.menuCommand)
      return true;
    return false;
  }

  /**
   * Ignored for non-top screens and for the menu screens themselves, so an open menu keeps using
   * the shortcut table of the screen underneath.
   */
  public final void setKeyCommands(ItemScreen screen, Hashtable commands)
  {
    if ((!DisplayManager.getInstance().isTop(screen)) || (this.screenStack.contains(screen))) {
      return;
    }

    this.keyCommands = commands;
  }

  /**
   * Builds a menu screen with one row per command in items, after first reordering items in place
   * by command priority.
   */
  private ItemScreen buildMenu(Vector items, boolean showShortcuts)
  {
    ItemScreen menu = new ItemScreen(this, "menu");
    menu.setRightCommand(ItemScreen.cmdDefault);
    // The back key closes the menu (see onCommand).
    menu.setLeftCommand(ItemScreen.cmdBack, false);
    menu.enableWrap(true);
    menu.setFocusColor(ItemScreen.backgroundColor);
    menu.circular = true;

    Vector source = items;

    // entries are placed by priority, later ones move to the next free slot
    Vector sorted = new Vector();
    // 198 slots indexed by priority, with collisions moved to the next free slot. Example:
    // priorities 3, 3 and 1 land in slots 3, 4 and 1, giving the order p1, first p3, second p3.
    sorted.setSize(198);
    for (int i = 0; i < source.size(); i++)
    {
      Object element = source.elementAt(i);
      if ((element instanceof Command))
      {
        Command command = (Command)element;
        int slot = command.getPriority();
        while (sorted.elementAt(slot) != null) {
          slot++;
        }
        sorted.setElementAt(command, slot);
      }
      else if ((element instanceof Vector))
      {
        Command command = (Command)((Vector)element).elementAt(0);
        int slot = command.getPriority();
        while (sorted.elementAt(slot) != null) {
          slot++;
        }
        sorted.setElementAt(element, slot);
      }
    }
    // Dropping empty slots and refilling source rewrites the caller's Vector, so menuItems or
    // subItems keep the sorted order that later label matching walks.
    for (int j = sorted.size() - 1; j >= 0; j--) {
      if (sorted.elementAt(j) == null) {
        sorted.removeElementAt(j);
      }
    }
    source.removeAllElements();
    for (int k = 0; k < sorted.size(); k++)
      source.addElement(sorted.elementAt(k));
    sorted.removeAllElements();

    // Only rows within the first eight entries count toward the fitted size; skipping the centre
    // command raises the limit by one so the skipped entry uses no place.
    int visibleLimit = 8;
    TableItem lastVisible = null;
    for (int i = 0; i < items.size(); i++)
    {
      Command command = getCommandAt(items, i);

      if (command == null) {
        continue;
      }
      if (command == this.rightCommand)
      {
        visibleLimit++;
      }
      else {
        // Rows show the long label when it has text, and onCommand, openSubMenu and containsItem
        // compare row links against the same choice.
        String label = StringUtils.hasText(command.getLongLabel()) ? command.getLongLabel() : command.getLabel();

        int arrowIcon = -1;
        // Groups get a submenu arrow whose icon depends on right-to-left layout.
        if ((items.elementAt(i) instanceof Vector))
          if (ItemScreen.isRtlLayout())
            arrowIcon = 1121296;
          else {
            arrowIcon = 1179152;
          }
        int[] icons = null;
        int[] alignments;
        short[] styles;
        int shortcutId = -1;
        Object[] entry;
        // The shortcut icon is the Integer at numIndex of the command's key entry, used only when
        // showShortcuts is set and the value is positive.
        if (((entry = findKeyEntry(command)) != null) && 
          (showShortcuts)) {
          shortcutId = ((Integer)entry[numIndex]).intValue();
        }

        // Alignments and styles hold one more element than icons, the first cell being the label.
        if (shortcutId > 0)
        {
          if (arrowIcon > 0)
          {
            icons = new int[] { shortcutId, arrowIcon };
            alignments = new int[] { 0, 2, 2 };

            styles = new short[] { 4, 8, 8 };
          }
          else
          {
            icons = new int[] { shortcutId };
            alignments = new int[] { 0, 2 };

            styles = new short[] { 4, 8 };
          }
        }
        else if (arrowIcon > 0)
        {
          icons = new int[] { arrowIcon };
          alignments = new int[] { 0, 2 };

          styles = new short[] { 4, 8 };
        }
        else
        {
          alignments = new int[] { 0 };

          styles = new short[] { 4 };
        }

        TableItem row = new TableItem(menu, new String[] { label }, icons, alignments, false, false, styles);

        row.setLink(label);

        row.setColors(ItemScreen.errorColor, ItemScreen.errorColor);

        menu.addItem(row);

        if (i < visibleLimit) lastVisible = row; 
      }
    }
    menu.fitBounds(lastVisible, new Size(160, 0));

    Rect bounds = menu.getBounds();

    // Top-level menus open at x 40 and move left when their right edge would pass the usable
    // width; a 200-wide menu on a 220-wide display opens at x 20.
    Point position = new Point(40, 0);

    Size usable = DisplayManager.getInstance().getUsableSize();
    if (position.x + bounds.width > usable.width)
      position.x = (usable.width - bounds.width);
    menu.getBounds().setPosition(position);
    return menu;
  }

  public final void openMenu(ItemScreen screen)
  {
    ItemScreen menu = buildMenu(this.menuItems, true);
    // Layout flag 32 is set on top-level menus only, not on submenus.
    menu.setLayoutFlags(32);
    this.currentScreen = screen;
    if (this.currentScreen != null) {
      // The opening screen gets item event 128 for its focused item; removeScreen sends it 64 when
      // a menu closes.
      this.currentScreen.notifyItemEvent(this.currentScreen.getFocusItem(), 128);
    }
    pushScreen(menu, this.menuItems);
  }

  public final void openSubMenu(ItemScreen screen, FormItem item)
  {
    // Acts only for an open menu screen. The row is matched to a group when the group heading's
    // label equals the row's link, and the group's remaining entries become the submenu.
    if ((screen == null) || (item == null) || 
      (!this.screenStack.contains(screen))) {
      return;
    }
    Vector entries;
    if ((entries = (Vector)this.itemsByScreen.get(screen)) == null) {
      return;
    }

    Vector subItems = null;

    for (int i = 0; i < entries.size(); i++)
    {
      if ((entries.elementAt(i) instanceof Vector))
      {
        Vector group = (Vector)entries.elementAt(i);
        Command command = (Command)group.firstElement();
        String label = StringUtils.hasText(command.getLongLabel()) ? command.getLongLabel() : command.getLabel();

        if (label.equals(item.getLink()))
        {
          subItems = new Vector();
          for (int k = 1; k < group.size(); k++) {
            subItems.addElement(group.elementAt(k));
          }
          break;
        }
      }
    }
    if (subItems == null) {
      return;
    }
    ItemScreen menu = buildMenu(subItems, screen.showCommands);

    menu.showCommands = screen.showCommands;

    // Submenus open at the chosen row's position inside the parent menu, moved 10 down and 10 left
    // (10 right in right-to-left layout), then clamped to the usable width.
    Point position = screen.getBounds().getPosition();

    position.add(item.getBounds().getPosition());
    position.translate(ItemScreen.isRtlLayout() ? 10 : -10, 10);
    Rect bounds = menu.getBounds();

    Size usable = DisplayManager.getInstance().getUsableSize();
    if (position.x + bounds.width > usable.width)
      position.x = (usable.width - bounds.width);
    menu.getBounds().setPosition(position);
    pushScreen(menu, subItems);
  }

  /**
   * Closes every open menu from the top down without sending the opening screen any event, unlike
   * removeScreen.
   */
  public final void clearScreens()
  {
    if ((this.screenStack == null) || (this.itemsByScreen == null) || 
      (this.screenStack.size() <= 0)) {
      return;
    }
    Object top = this.screenStack.lastElement();
    while (top != null)
    {
      if ((top instanceof ItemScreen))
      {
        ItemScreen screen = (ItemScreen)top;
        this.screenStack.removeElement(screen);
        this.itemsByScreen.remove(screen);
        DisplayManager.getInstance().remove(screen);
      }
      if (this.screenStack.size() > 0)
        top = this.screenStack.lastElement();
      else
        top = null;
    } }

  /**
   * Screens not on the stack are ignored and no event is sent.
   */
  public final void removeScreen(ItemScreen screen) {
    if ((screen != null) && 
      (this.screenStack.contains(screen))) {
      this.screenStack.removeElement(screen);
      this.itemsByScreen.remove(screen);

      DisplayManager.getInstance().remove(screen);
    } else {
      return;
    }
    if (this.currentScreen != null)
      this.currentScreen.notifyItemEvent(this.currentScreen.getFocusItem(), 64);
  }

  /**
   * True for submenus, meaning any open menu other than the first one pushed.
   */
  public final boolean hasPreviousScreen(ItemScreen screen)
  {
    if ((this.screenStack.contains(screen)) && (this.screenStack.firstElement() != screen))
      return true;
    return false;
  }

  /**
   * Registers the menu in both collections and shows it; removeScreen undoes all three steps.
   */
  private void pushScreen(ItemScreen screen, Vector items)
  {
    this.screenStack.addElement(screen);
    this.itemsByScreen.put(screen, items);
    DisplayManager.getInstance().show(screen);
  }

  /**
   * Reports whether item's link names a submenu group in the list shown by screen; for submenus
   * the first stored entry is not checked.
   */
  public final boolean containsItem(ItemScreen screen, FormItem item)
  {
    Vector group = null;

    if ((screen == null) || (item == null) || 
      (!this.screenStack.contains(screen))) {
      return false;
    }
    int start = hasPreviousScreen(screen) ? 1 : 0;
    Vector entries = null;
    Object stored = this.itemsByScreen.get(screen);
    if ((stored instanceof Vector)) {
      entries = (Vector)stored;
    }

    for (int j = start; (entries != null) && (j < entries.size()); j++) {
      if (!(entries.elementAt(j) instanceof Vector))
        continue;
      group = (Vector)entries.elementAt(j);
      Command command = (Command)group.firstElement();
      String label = StringUtils.hasText(command.getLongLabel()) ? command.getLongLabel() : command.getLabel();

      if (label.equals(item.getLink())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reverse lookup by value identity; gives null when no table is set or the command has no key
   * entry.
   */
  private Object[] findKeyEntry(Command command) {
    if (this.keyCommands == null) return null;
    for (Enumeration keys = this.keyCommands.keys(); keys.hasMoreElements(); ) {
      Object[] entry = (Object[])keys.nextElement();
      if (this.keyCommands.get(entry) == command) {
        return entry;
      }
    }
    return null;
  }

  /**
   * Example: key code 116 ('t') matches row 2, whose index 1 gives '2', so digit becomes 50 and
   * the command whose entry holds Character '2' runs.
   */
  public final boolean handleKey(int keyCode)
  {
    if (this.keyCommands == null) {
      return false;
    }
    int i = keyCode;

    // maps a letter key to the digit or symbol on the same key
    int mapped;
    lookup:
    {
      // The first matching character wins; a digit matches its own row and maps to itself.
      if (keyLetters != null) {
        for (int m = 0; m < keyLetters.length; m++)
          for (int n = 0; n < keyLetters[m].length; n++) {
            int[] indexes;
            if ((keyLetters[m][n] == i) && ((indexes = keyLetterIndex[m][2]) != null) && (indexes.length == 1)) {
              mapped = keyLetters[m][indexes[0]];

              break lookup;
            }
          }

      }

      if (starChars != null) {
        for (int n = 0; n < starChars.length; n++) {
          int[] indexes;
          if ((starChars[n] == i) && ((indexes = starIndex[2]) != null) && (indexes.length == 1)) {
            mapped = starChars[indexes[0]];

            break lookup;
          }
        }

      }

      if (hashChars != null) {
        for (int n = 0; n < hashChars.length; n++) {
          int[] indexes;
          if ((hashChars[n] == i) && ((indexes = hashIndex[2]) != null) && (indexes.length == 1)) {
            mapped = hashChars[indexes[0]];

            break lookup;
          }
        }

      }

      mapped = -1;
    }

    if (mapped > -1) {
      i = mapped;
    }
    int digit = 0;
    // Codes 48 to 57 are '0' to '9', 42 is '*' and 35 is '#'; any other code leaves digit at 0.
    switch (i)
    {
    case 48:
      digit = 48;
      break;
    case 49:
      digit = 49;
      break;
    case 50:
      digit = 50;
      break;
    case 51:
      digit = 51;
      break;
    case 52:
      digit = 52;
      break;
    case 53:
      digit = 53;
      break;
    case 54:
      digit = 54;
      break;
    case 55:
      digit = 55;
      break;
    case 56:
      digit = 56;
      break;
    case 57:
      digit = 57;
      break;
    case 42:
      digit = 42;
      break;
    case 35:
      digit = 35;
    }

    for (Enumeration keys = this.keyCommands.keys(); keys.hasMoreElements(); )
    {
      Object[] entry = (Object[])keys.nextElement();

      // Entries of the wrong length or without a Character at charIndex are skipped.
      if ((entry == null) || (entry.length != keyArrayLength) || (
        (!(entry[charIndex] instanceof Character)) || (((Character)entry[charIndex]).charValue() != digit)))
      {
        continue;
      }
      Command command = (Command)this.keyCommands.get(entry);
      // The command goes to the container of currentScreen with that screen's focused item;
      // without currentScreen nothing runs and false is returned.
      if (this.currentScreen != null) {
        this.currentScreen.getScreenContainer().onCommand(command, this.currentScreen
          .getFocusItem(), this.currentScreen);

        return true;
      }
    }
    return false;
  }

  /**
   * Returns the Command at index, or the heading of a group there; null for an index out of range
   * or any other element.
   */
  private static Command getCommandAt(Vector items, int index)
  {
    if ((items == null) || (index < 0) || (index >= items.size()))
      return null;
    if ((items.elementAt(index) instanceof Command))
      return (Command)items.elementAt(index);
    if ((items.elementAt(index) instanceof Vector))
    {
      Vector group = (Vector)items.elementAt(index);

      if ((group.elementAt(0) instanceof Command))
        return (Command)group.elementAt(0);
    }
    return null;
  }

  public final void onCommand(Command command, FormItem item, ItemScreen screen)
  {
    // The third-column command closes only the menu it was chosen in.
    if (command == this.middleCommand)
    {
      this.screenStack.size();

      removeScreen(screen);
    } else {
      if (item != null) {
        // A row naming a group opens its submenu and leaves the current menus open.
        if (containsItem(screen, item))
        {
          openSubMenu(screen, item);
          return;
        }

        Command found = null;
        Vector entries = null;

        Object stored = this.itemsByScreen.get(screen);
        if ((stored instanceof Vector)) {
          entries = (Vector)stored;
        }

        // Only plain Commands in this menu's own list are matched here, since groups were handled
        // above.
        for (int i = 0; (entries != null) && (i < entries.size()); i++) {
          Object element = entries.elementAt(i);

          if ((element instanceof Command)) {
            Command candidate = (Command)entries.elementAt(i);
            String label = StringUtils.hasText(candidate.getLongLabel()) ? candidate.getLongLabel() : candidate.getLabel();
            if (label.equals(item.getLink())) {
              found = candidate;
              break;
            }
          }
        }

        if (found != null) {
          // Every menu is closed top-down before the command is routed to the opening screen, and
          // each removal also sends that screen event 64.
          for (int i = this.screenStack.size() - 1; i >= 0; i--) {
            removeScreen((ItemScreen)this.screenStack.elementAt(i));
          }

          this.currentScreen.routeCommand(found);
        }
      }
    }
  }

  /**
   * Item events from menu screens are ignored.
   */
  public final void onItemEvent(FormItem item, int event)
  {
  }

  /**
   * Menu screens contribute no item commands.
   */
  public final Vector getCommands(FormItem item, ItemScreen screen)
  {
    return null;
  }

  protected final void onStart()
  {
    // When backCommand is set and the top screen's focused item is being edited, it becomes that
    // item's default command, which the item then handles.
    if (this.backCommand != null)
    {
      Widget top = DisplayManager.getInstance().getTop();
      if ((top instanceof ItemScreen))
      {
        FormItem focusItem = ((ItemScreen)top).getFocusItem();
        if ((focusItem != null) && (focusItem.isEditing()))
        {
          this.backCommand = focusItem.getDefaultCommand();

          focusItem.handleCommand(this.backCommand);
        }
      }
    }
  }

  public final void setFocused(boolean focused)
  {
  }
}
